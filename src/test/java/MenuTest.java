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
        phone.await(() -> phone.screen() == -1);
        phone.press(FIRE);
        phone.press(FIRE);
        phone.await(() -> phone.screen() == 3);
        return phone;
    }

    byte screen() {
        return phone.screen();
    }

    @Test
    void registrationScreenClosesTheAppOnEitherSoftKey() throws Exception {
        phone = Phone.fresh("Main");
        assertEquals("RegisterCanvas", phone.display.getCurrent().getClass().getName());
        phone.press(RIGHT_SOFT);
        phone.await(phone::closed);

        phone = Phone.fresh("Main");
        phone.press(LEFT_SOFT);
        phone.await(phone::closed);
        phone = Phone.start("Main");
        assertEquals("RegisterCanvas", phone.display.getCurrent().getClass().getName());
    }

    @Test
    void startUpGoesFromSplashThroughSoundPromptToMainMenu() throws Exception {
        phone = Phone.game();
        assertEquals((byte) 0, screen());
        phone.await(() -> phone.screen() == -1);
        phone.press(FIRE);
        assertEquals((byte) 13, screen());
        assertEquals(false, phone.statics("MidiPlayer", "muted"));
        phone.press(DOWN);
        assertEquals((byte) 3, screen());
    }
}
