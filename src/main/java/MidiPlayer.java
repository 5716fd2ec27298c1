/*
 * Loads each MIDI resource into a prefetched Player, indexed by its position in the given path
 * array. play records the chosen index and loop count in shared fields and then starts a new
 * thread. That thread's run reads those fields, restarts the chosen player and records it as
 * current, which stop later halts. The static muted flag makes play return early for every
 * instance.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayer implements Runnable {

    public Player[] players;
    public int loopCount;
    public int index;
    public Player current;
    public static boolean muted = false;

    /**
     * The constructor prints an exception instead of rethrowing it. An exception from one resource
     * ends the loop, so that slot and every later slot stay null.
     */
    public MidiPlayer(String[] paths) {
        try {
            this.players = new Player[paths.length];
            for (int i = 0; i < paths.length; i++) {
                InputStream stream = this.getClass().getResourceAsStream(paths[i]);
                this.players[i] = Manager.createPlayer(stream, "audio/midi");
                this.players[i].prefetch();
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns before the thread starts playing. For example, play(2, -1) sets index 2 and loop
     * count -1, and run then loops players[2] without end, as MMAPI treats -1. When muted, the
     * fields and current are left unchanged.
     */
    public final void play(int index, int loopCount) {
        if(muted)
            return;
        this.index = index;
        this.loopCount = loopCount;
        new Thread(this).start();
    }

    public final void prepare(int index) {
        try {
            this.players[index].realize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void run() {
        try {
            // Records which player was last started so stop can stop it.
            this.current = this.players[this.index];
            // MMAPI rejects setLoopCount on a started player, so a running player is stopped
            // before its loop count is reset.
            if (this.current.getState() == Player.STARTED) {
                this.current.stop();
            }
            this.current.setLoopCount(this.loopCount);
            this.current.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        try {
            // current stays null until the first run, so stop does nothing before any play.
            if (this.current == null) {
                return;
            }
            this.current.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
