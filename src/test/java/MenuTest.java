/*
 * Drives start-up, the menus and the pause menu of the game in MicroEmulator through Phone,
 * pressing keys with press() and polling with await() until the canvas's screen or a field reaches
 * the value a test expects. Unlike BattleTest, it never holds the game's thread: press waits for
 * inputBusy to clear and then sleeps, and await polls every 10 ms for up to 20 s. Phone.game() and
 * Phone.fresh delete the stored records first, while Phone.start keeps them, so tests that stop
 * and start again check what the first run wrote. BattleTest.battle reaches the main menu through
 * toMenu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 1-8 and 13: registration, start-up, menus, pages, settings, exit, new game, continue. */
class MenuTest {

    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    Phone phone;

    @AfterEach
    void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** From the start to the main menu, answering the sound prompt. */
    static Phone toMenu(Phone phone) throws Exception {
        // Screen -1 is the sound prompt: the first FIRE turns sound on and shows screen 13, and
        // the second leaves it for the main menu, screen 3.
        phone.await(() -> phone.screen() == -1);
        phone.press(FIRE);
        phone.press(FIRE);
        phone.await(() -> phone.screen() == 3);
        return phone;
    }

    /** From the chapter intro, once its text has faded in, into the chapter's script. */
    static void toScript(Phone phone) throws Exception {
        // FIRE is ignored until the intro text has faded in, so fadeDone is awaited first.
        phone.await(() -> phone.screen() == 4 && (Boolean) phone.statics("BattleCanvas", "fadeDone"));
        phone.press(FIRE);
        phone.await(() -> (Boolean) phone.statics("BattleCanvas", "scriptRunning"));
    }


    @Test
    void registrationScreenClosesTheAppOnEitherSoftKey() throws Exception {
        // Without records, Main opens on the registration screen, and either soft key closes it.
        phone = Phone.fresh("Main");
        assertEquals("RegisterCanvas", phone.display.getCurrent().getClass().getName());
        phone.press(RIGHT_SOFT);
        phone.await(phone::closed);

        phone = Phone.fresh("Main");
        phone.press(LEFT_SOFT);
        phone.await(phone::closed);
        // Started again over the same records, it still opens on registration, so neither closing
        // wrote a record that skips it.
        phone = Phone.start("Main");
        assertEquals("RegisterCanvas", phone.display.getCurrent().getClass().getName());
    }

    @Test
    void startUpGoesFromSplashThroughSoundPromptToMainMenu() throws Exception {
        phone = Phone.game();
        assertEquals((byte) 0, phone.screen());
        phone.await(() -> phone.screen() == -1);
        phone.press(FIRE);
        // FIRE on the prompt leaves sound on, and DOWN on screen 13 goes on to the menu.
        assertEquals((byte) 13, phone.screen());
        assertEquals(false, phone.statics("MidiPlayer", "muted"));
        phone.press(DOWN);
        assertEquals((byte) 3, phone.screen());
    }

    @Test
    void mainMenuWrapsAndSkipsContinueWithoutASave() throws Exception {
        phone = toMenu(Phone.game());
        // From 0, UP wraps to the last item, 5, and DOWN wraps back to 0; DOWN from 0 gives 2,
        // because without a save item 1, continue, is skipped.
        phone.press(UP);
        assertEquals((byte) 5, phone.get("menuCursor"));
        phone.press(DOWN);
        assertEquals((byte) 0, phone.get("menuCursor"));
        phone.press(DOWN);
        assertEquals((byte) 2, phone.get("menuCursor"));
        phone.press(UP);
        assertEquals((byte) 0, phone.get("menuCursor"));
    }

    @Test
    void helpPageScrollsNineLinesAtATimeAndGoesBack() throws Exception {
        phone = toMenu(Phone.game());
        // DOWN lands on item 2, skipping continue, and FIRE opens panel page 1 on screen 8.
        phone.press(DOWN);
        phone.press(FIRE);
        assertEquals((byte) 8, phone.screen());
        assertEquals((byte) 1, phone.get("panelPage"));
        // UP at the top leaves textScroll at 0.
        phone.press(UP);
        assertEquals((byte) 0, phone.get("textScroll"));
        // Forty DOWNs reach the bottom, where nine lines are shown, so textScroll + 9 equals
        // textLineCount.
        for (int i = 0; i < 40; i++) {
            phone.press(DOWN);
        }
        byte top = (Byte) phone.get("textScroll");
        assertTrue(top > 0);
        assertEquals((byte) (top + 9), phone.get("textLineCount"));
        phone.press(UP);
        assertEquals((byte) (top - 1), phone.get("textScroll"));
        phone.press(RIGHT_SOFT);
        assertEquals((byte) 3, phone.screen());
    }

    @Test
    void settingsAreStoredAndReadBackAtTheNextStart() throws Exception {
        phone = toMenu(Phone.game());
        // Two DOWNs give item 3 (0, then 2, then 3), panel page 2; FIRE toggles mute, and DOWN
        // then FIRE toggles the control scheme.
        phone.press(DOWN);
        phone.press(DOWN);
        phone.press(FIRE);
        assertEquals((byte) 2, phone.get("panelPage"));
        phone.press(FIRE);
        assertEquals(true, phone.statics("MidiPlayer", "muted"));
        phone.press(DOWN);
        phone.press(FIRE);
        assertEquals(false, phone.statics("BattleCanvas", "controlSchemeOne"));
        phone.stop();

        // Started again over the records, both settings are read back before the sound prompt.
        phone = Phone.start("GameMidlet");
        phone.await(() -> phone.screen() == -1);
        assertEquals(true, phone.statics("MidiPlayer", "muted"));
        assertEquals(false, phone.statics("BattleCanvas", "controlSchemeOne"));
    }

    @Test
    void exitAsksFirstAndClosesTheApp() throws Exception {
        phone = toMenu(Phone.game());
        // UP wraps to item 5, which asks first on screen 7; RIGHT_SOFT answers no, the cursor
        // stays there, and two FIREs reopen and confirm.
        phone.press(UP);
        phone.press(FIRE);
        assertEquals((byte) 7, phone.screen());
        phone.press(RIGHT_SOFT);
        assertEquals((byte) 3, phone.screen());
        phone.press(FIRE);
        phone.press(FIRE);
        phone.await(phone::closed);
    }

    @Test
    void newGameSavesProgressAndShowsTheChapterIntro() throws Exception {
        phone = toMenu(Phone.game());
        phone.press(FIRE);
        phone.await(() -> phone.screen() == 4);
        // A new game writes both records as "0" before the intro.
        assertEquals("0", phone.call("decryptText", "rms", "record"));
        assertEquals("0", phone.call("decryptText", "rms", "plan"));
        toScript(phone);
    }

    @Test
    void continueLoadsTheSavedChapterAfterARestart() throws Exception {
        phone = toMenu(Phone.game());
        phone.press(FIRE);
        phone.await(() -> phone.screen() == 4);
        // Chapter 3 is saved from the intro, so the next start has a save and continue can be
        // chosen.
        phone.set("chapter", (byte) 3);
        phone.call("saveProgress");
        phone.stop();

        phone = Phone.start("GameMidlet");
        phone.set("sleepTime", (byte) 2);
        // Frames are sped up before toMenu, so the splash does not use up await's time.
        toMenu(phone);
        phone.press(DOWN);
        assertEquals((byte) 1, phone.get("menuCursor"));
        phone.press(FIRE);
        phone.await(() -> phone.screen() == 4);
        assertEquals((byte) 3, phone.get("chapter"));
    }

    @Test
    void pauseMenuResumesAndItsQuitReturnsToTheMainMenu() throws Exception {
        phone = toMenu(Phone.game());
        phone.press(FIRE);
        toScript(phone);
        // LEFT_SOFT opens the pause menu and FIRE closes it; LEFT_SOFT, UP and FIRE then choose
        // quit, which asks first on screen 7.
        phone.press(LEFT_SOFT);
        assertEquals(true, phone.statics("BattleCanvas", "pauseMenuOpen"));
        phone.press(FIRE);
        assertEquals(false, phone.statics("BattleCanvas", "pauseMenuOpen"));
        phone.press(LEFT_SOFT);
        phone.press(UP);
        phone.press(FIRE);
        assertEquals((byte) 7, phone.screen());
        phone.press(RIGHT_SOFT);
        // RIGHT_SOFT answers no and returns to the game, screen 2; FIRE brings the question back,
        // and FIRE there goes to the main menu.
        assertEquals((byte) 2, phone.screen());
        phone.press(FIRE);
        assertEquals((byte) 7, phone.screen());
        phone.press(FIRE);
        phone.await(() -> phone.screen() == 3);
    }
}
