/*
 * Shows a full-screen registration prompt until the player acts. The left soft key starts a
 * background thread that sends one HTTP request, reads the reply to the end, stores a "net" record
 * and switches the display to the next canvas. The right soft key, or any failure while
 * connecting, ends the app. The thread and paint share the connecting, ready and message fields:
 * paint sets ready only after it has drawn the connecting screen, and run polls ready every 20 ms,
 * so the request starts only after that screen has been painted at least once.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class RegisterCanvas extends Canvas implements Runnable {
    Display display;
    Canvas nextCanvas;
    /**
     * Set by startConnect; paint uses it to choose between the status screen and the prompt.
     */
    public boolean connecting = false;
    /**
     * Set by paint the first time it draws the status screen; run waits for it before opening the
     * connection.
     */
    public boolean ready = false;
    Main app;
    /**
     * Status text, written by startConnect and run and drawn by paint while connecting is true.
     */
    private String message = "";
    
    public RegisterCanvas(Canvas nextCanvas, Display display, Main app) {
        this.app = app;
    	this.nextCanvas = nextCanvas;
        this.display = display;
        this.connecting = false;
        setFullScreenMode(true);
    }
    
    public final void keyPressed(int keyCode) {
        // -6: left soft key, -7: right soft key
    	if (keyCode == -6) {
            startConnect();
        } else if (keyCode == -7) {
            app.destroyApp(true);
        }
    }
  
    private void startConnect() {
        // The flag and text are set before the thread starts, so the first repaint from run
        // already shows the status screen.
        connecting = true;
        message = "连接中......";
        Thread thread = new Thread(this);
        thread.start();
    }

    protected final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        if (connecting) {
        	 BattleCanvas.drawWrappedText(g, message, 0, 0, (byte) 11, 0xffffff);
            
            // Because this assignment happens inside paint, run's loop cannot start the request
            // before the status text has been drawn once.
            ready = true;
        } else {
        	
        	BattleCanvas.drawWrappedText(g, "感谢您选择晨星产品，本产品第一次运行需要连接一次网络注册，注册过程完全免费！", 0, 0, (byte) 14, 0xffffff);
        	BattleCanvas.drawWrappedText(g, "连接选择“GPRS连接互连网”！", 0, 100, (byte) 50, 0xffcc00);
        	BattleCanvas.drawWrappedText(g, "更多请访问www.studio.example", 0, 120, (byte) 50, 0xffffff);
        	// The soft-key labels sit 17 pixels above the bottom, at the left edge and 30 pixels
        	// from the right; for example, a screen height of 220 puts them at y 203.
        	int y = BattleCanvas.screenHeight - 12 - 5;
        	BattleCanvas.drawWrappedText(g, "确定", 5, y, (byte) 11, 0xffffff);
        	BattleCanvas.drawWrappedText(g, "放弃", BattleCanvas.screenWidth-30, y, (byte) 11, 0xffffff);
        }
    }

    public final void run() {
        try {
            // Each pass asks for a repaint and then checks ready, so the first passes only trigger
            // the paint that sets it.
            while (true) {
                repaint();
                if (ready) {
                    try {
                        System.out.println("0");
                        // Registration counts as done once the reply can be read to the end
                        // without an exception; the reply's content is never checked.
                        final HttpConnection connection = (HttpConnection)Connector.open("http://www.counter.example/jsq/default.asp?User=demo_user&Length=6&x=15&y=20&Mode=002");
                        message = "连接成功！";
                        repaint();
                        System.out.println("1");
                        message = "注册中......";
                        repaint();
                        final DataInputStream in = connection.openDataInputStream();
                        System.out.println("2");
                        // Drain the response; its content is not used
                        for (int value = -1; (value = in.read()) != -1;) {
                            ;
                        }
                        in.close();
                        connection.close();
                        message = "注册成功！";
                        repaint();
                        // The record is written only after the whole reply has been read. Then the
                        // display moves on, and return ends the thread.
                        BattleCanvas.writeRecord("net", "net", "0");
                        this.display.setCurrent(this.nextCanvas);
                    	return;
                    } catch (Exception e) {
                        System.out.println("Connect close!");
                        e.printStackTrace();
                        // Any exception while opening, reading or closing the connection ends the
                        // app instead of showing an error.
                        app.destroyApp(true);
                        return;
                    }
                }
                Thread.sleep(20L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
