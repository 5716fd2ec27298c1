/**
 * The tests' MIDlet: Main as the program builds it, with the game canvas shown directly behind
 * the registration screen, whose record it never writes.
 */
public class GameMidlet extends Main {

    public GameMidlet() throws Exception {
        display.setCurrent(engine);
    }
}
