import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 9, 14 and 15: the cut-scene scripts, the ending pages, and the sound switch. */
class ScriptTest {

    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    Phone phone;
    /** Chapters whose script was seen running, and those whose script opened a dialogue. */
    final Set<Byte> scripts = new TreeSet<>(), talks = new TreeSet<>();

    @AfterEach
    void stop() throws Exception {
        BattleTest.resume();
        if (phone != null) {
            phone.stop();
        }
    }

    Object canvas(String name) {
        return phone.statics("BattleCanvas", name);
    }

    byte chapter() {
        return (Byte) phone.get("chapter");
    }

    /**
     * Plays on as a player would until done: the key pages on every dialogue page, and FIRE leaves
     * every chapter intro once its text is shown; the scripts run on by themselves in between.
     */
    void playUntil(int pageKey, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "not there after 30 s: chapter " + chapter()
                    + ", screen " + phone.screen() + ", phase " + canvas("phase") + ", action "
                    + phone.get("actionState"));
            boolean inGame = phone.screen() == 2;
            if (inGame && (Boolean) canvas("scriptRunning")) {
                scripts.add(chapter());
            }
            if (inGame && (Byte) canvas("phase") == 3 && (Boolean) phone.get("dialogActive")) {
                talks.add(chapter());
                phone.press(pageKey);
            } else if (phone.screen() == 4 && (Boolean) canvas("fadeDone") && !(Boolean) phone.get("confirmed")) {
                phone.press(FIRE);
            } else {
                Thread.sleep(5);
            }
        }
    }

    /** The script has ended into the chapter's tactical battle: the player banner or a command bubble. */
    boolean inBattle(int chapter) {
        byte state = (Byte) phone.get("state");
        return chapter() == chapter && phone.screen() == 2 && (Byte) canvas("phase") == 4
                && !(Boolean) canvas("scriptRunning") && phone.get("commandQueue") == null
                && (state == 17 || state == 0);
    }

    void assertScriptsEnded(Set<Byte> expected) {
        assertEquals(expected, scripts, "scripts run");
        assertEquals(expected, talks, "scripts whose dialogue was paged");
        assertNull(phone.get("commandQueue"), "the script's queue left");
        assertEquals(false, canvas("scriptRunning"));
    }

    @Test
    void newGamePlaysChapterZeroAndOneScriptsIntoChapterTwoBattle() throws Exception {
        phone = MenuTest.toMenu(Phone.game());
        phone.press(FIRE);
        playUntil(FIRE, () -> inBattle(2));
        assertScriptsEnded(Set.of((byte) 0, (byte) 1, (byte) 2));
        assertEquals("2", phone.call("decryptText", "rms", "plan"), "progress saved on the way");
    }

    @Test
    void everyLaterScriptRunsToItsEndAndGoesOnAsItsChapterDoes() throws Exception {
        // The right soft key pages the dialogue here.
        phone = MenuTest.toMenu(Phone.game());
        // Chapter 3 through loading stage 2, as every chapter is loaded (intro text, then its
        // script); its script goes on to chapter 4's.
        phone.set("chapter", (byte) 3);
        phone.call("startLoading", (byte) 2);
        playUntil(RIGHT_SOFT, () -> inBattle(4));
        assertScriptsEnded(Set.of((byte) 3, (byte) 4));
        // The others each from the battle before, the way a won battle goes on; 9 and 11 run the
        // default script, and chapter 10's ends in the ending.
        for (int c : List.of(5, 6, 7, 8, 9, 11, 10)) {
            scripts.clear();
            talks.clear();
            phone.set("chapter", (byte) (c - 1));
            phone.call("advanceScreen");
            if (c == 10) {
                playUntil(RIGHT_SOFT, () -> phone.screen() == 12);
            } else {
                playUntil(RIGHT_SOFT, () -> inBattle(c));
            }
            assertScriptsEnded(Set.of((byte) c));
        }
    }

    @Test
    void aDelayedMarkIsSetBeforeItsStepEnds() throws Throwable {
        // The "-98" step of scripts 6 and 7, on its own over a battle's map.
        phone = BattleTest.battle(4);
        Object unit = BattleTest.unit(phone, -11);
        phone.set("commandQueue", new Vector<Object>(List.of("-98", new byte[] {-11}, "-104", "100")));
        phone.set("scriptRunning", true);
        phone.call("processCommands");
        assertEquals(false, Phone.get(unit, "alerted"));
        BattleTest.run(phone, () -> (Byte) phone.get("actionState") != -98, 20);
        assertEquals(true, Phone.get(unit, "alerted"));
    }

    /** The victory screen of the current map, confirmed as if the given chapter was won. */
    void win(int chapter) throws Exception {
        phone.set("chapter", (byte) chapter);
        phone.call("showVictoryScreen");
        assertEquals((byte) 6, phone.screen());
        phone.press(FIRE);
        phone.await(() -> phone.screen() == 4 || phone.screen() == 12);
    }

    @Test
    void endingFollowsOnlyTheLastChapterAndItsPagesLeadToTheMainMenu() throws Exception {
        phone = MenuTest.toMenu(Phone.game());
        phone.press(FIRE);
        phone.await(() -> phone.screen() == 4);
        win(2);
        assertEquals((byte) 4, phone.screen());
        assertEquals((byte) 3, chapter());

        win(11);
        assertEquals((byte) 12, phone.screen());
        assertEquals((byte) 0, phone.get("endingPage"));
        phone.await(() -> (Boolean) canvas("fadeDone"));
        phone.press(FIRE);
        assertEquals((byte) 12, phone.screen());
        assertEquals((byte) 1, phone.get("endingPage"));
        phone.await(() -> (Boolean) canvas("fadeDone"));
        phone.press(FIRE);
        phone.await(() -> phone.screen() == 3);
    }

    @Test
    void soundOffSilencesButtonsAndMusicUntilSwitchedBackOn() throws Exception {
        phone = Phone.game();
        phone.await(() -> phone.screen() == -1);
        phone.press(RIGHT_SOFT);
        assertEquals(true, phone.statics("MidiPlayer", "muted"));
        phone.press(FIRE);
        phone.await(() -> phone.screen() == 3);
        phone.press(FIRE);
        MenuTest.toScript(phone);
        assertNull(Phone.get(phone.get("soundEffects"), "current"), "button sound");
        assertNull(Phone.get(phone.get("introMusic"), "current"), "intro music");
        Object music = phone.get("chapterMusic");
        assertNull(Phone.get(music, "current"), "chapter music");

        // Sound on again in the pause menu's settings; resuming the game starts the chapter music.
        phone.press(LEFT_SOFT);
        phone.press(DOWN);
        phone.press(DOWN);
        phone.press(FIRE);
        phone.press(FIRE);
        assertEquals(false, phone.statics("MidiPlayer", "muted"));
        phone.press(RIGHT_SOFT);
        phone.press(RIGHT_SOFT);
        assertEquals(false, canvas("pauseMenuOpen"));
        phone.await(() -> Phone.get(music, "current") != null);
        assertEquals(((Object[]) Phone.get(music, "players"))[0], Phone.get(music, "current"));
    }
}
