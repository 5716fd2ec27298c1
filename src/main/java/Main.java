/*
 * Serves as the MIDlet entry point. The constructor gets the Display, builds a BattleCanvas and
 * starts it on its own thread, and stores this MIDlet in the static instance field. It then reads
 * a status value through BattleCanvas.decryptText and uses it to pick the first screen. destroyApp
 * clears the engine's player references before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public static Display display;
    BattleCanvas engine;
    public static Main instance;
    public static String status;

    public Main() throws Exception {
        display = Display.getDisplay(this);
        this.engine = new BattleCanvas();

        Thread engineThread = new Thread(engine);
        engineThread.start();

        
        instance=this;
        status=BattleCanvas.decryptText("net", "net");

        // A null status is handled the same as "1". Both show a RegisterCanvas, which is handed
        // the engine, the display and this MIDlet; any other value shows the engine canvas
        // directly.
        if (status == null || status.equals("1")) {
            display.setCurrent(new RegisterCanvas(this.engine, display, this));
        } else {
            display.setCurrent(this.engine);
        }
    }

    protected final void pauseApp() {
    }

    public static void logException(Exception exception) {
        String message = exception.toString();
    }

    public final void destroyApp(boolean unconditional) {
        try {
            // Drops the engine's music and sound players before notifying destruction; a
            // missing engine skips this.
            if (this.engine != null) {
                this.engine.introMusic = null;
                this.engine.soundEffects = null;
                this.engine.chapterMusic = null;
            }
            this.notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void startApp() {
    }
}
