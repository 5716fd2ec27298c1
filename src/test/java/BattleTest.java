/*
 * Plays tactical battles of the game running in MicroEmulator through Phone, reading and writing
 * the canvas's, battlefield's and units' fields by reflection. battle() reaches the main menu
 * through MenuTest.toMenu, holds the canvas's monitor with pause(), enters the chapter's battle
 * and then advances it with run(), one painted frame per loop. key() and run() both end in sync(),
 * so each assertion sees every key and paint posted before it already handled. The static release
 * latch links pause() to resume(); the @AfterEach calls resume(), and so does any test that must
 * let the game's own thread load the next screen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 10-12: the tactical battle, player side, enemy side, victory and defeat. A battle is
 * entered the way loading stage 2 and finishScript do it (loadMap, saveProgress, startTacticalBattle) and is
 * then paused: the game's thread waits on the canvas's monitor and every frame is one paint run
 * here on MicroEmulator's event thread, where keys are handled too.
 */
class BattleTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    private static CountDownLatch release;

    Phone phone;

    @AfterEach
    void stop() throws Exception {
        // Releases the pause before stopping, so the game's thread is not left blocked on the
        // canvas's monitor when running is cleared.
        resume();
        if (phone != null) {
            phone.stop();
        }
    }

    // ---- harness: pause, frames, keys, reflection through method handles ----

    /** Starts a game, goes to the main menu and opens the chapter's battle at its first bubble. */
    static Phone battle(int chapter) throws Throwable {
        Phone phone = MenuTest.toMenu(Phone.game());
        // Paused before any field is written, so the game's thread cannot run a frame between the
        // writes and the calls below.
        pause(phone);
        phone.set("chapter", (byte) chapter);
        // The same order of calls the game uses to enter a battle; saveProgress here writes the
        // save that a retry after defeat reads back.
        Phone.invoke(phone.game, "loadMap", false);
        Phone.invoke(phone.game, "saveProgress");
        Phone.invoke(phone.game, "startTacticalBattle");
        // Up to 100 frames until state 0, the command bubble every test starts from.
        run(phone, () -> state(phone) == 0, 100);
        return phone;
    }

    /** Holds the canvas's monitor from a thread of its own, so run() makes no frames. */
    static void pause(Phone phone) throws Exception {
        // Counted down once the holder owns the monitor, so pause() returns only while the game's
        // thread is really held.
        CountDownLatch held = new CountDownLatch(1);
        release = new CountDownLatch(1);
        // A local copy, because resume() sets the static field to null while the holder may not
        // yet have reached await().
        CountDownLatch mine = release;
        Thread holder = new Thread(() -> {
            synchronized (phone.game) {
                held.countDown();
                try {
                    mine.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // A daemon, so a holder that is never released cannot keep the JVM alive.
        holder.setDaemon(true);
        holder.start();
        held.await();
        // Then lets the event thread finish whatever was posted before the pause.
        sync(phone);
    }

    static void resume() {
        // Counts down at most once per pause and then forgets the latch, so a test's resume()
        // followed by the @AfterEach's is harmless.
        if (release != null) {
            release.countDown();
            release = null;
        }
    }

    /** Waits until the event thread has handled everything posted before. */
    static void sync(Phone phone) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the runnable after the events already queued on the event thread, so
        // its countdown marks them all handled.
        phone.display.getDisplay().callSerially(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS), "event thread stuck");
    }

    static void key(Phone phone, int keyCode) throws Exception {
        // Phone.press waits for inputBusy to clear; sync then waits until the key itself has been
        // handled.
        phone.press(keyCode);
        sync(phone);
    }

    /** Paints frame after frame until the condition holds; returns the states passed through. */
    static List<Byte> run(Phone phone, BooleanSupplier until, int maxFrames) throws Exception {
        // Records each run of equal states once: frames in states 18, 18, 9, 9, 0 give [18, 9, 0],
        // the form the tests compare against.
        List<Byte> states = new ArrayList<>();
        for (int i = 0; i < maxFrames; i++) {
            ((Canvas) phone.game).repaint();
            sync(phone);
            byte state = state(phone);
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
            // Checked after the frame is painted, so a condition that already holds still costs
            // one frame; run(phone, () -> true, 1) paints exactly one.
            if (until.getAsBoolean()) {
                return states;
            }
        }
        // fail throws; the return only satisfies the compiler.
        fail("not reached after " + states);
        return states;
    }

    static byte state(Phone phone) {
        return (Byte) phone.get("state");
    }

    static int num(Object target, String name) throws Exception {
        // Number covers byte, short and int fields alike, so unit and battlefield fields of any
        // width read the same way.
        return ((Number) Phone.get(target, name)).intValue();
    }

    static Object unit(Phone phone, int id) throws Throwable {
        // Returns null once the unit is gone, which the kill test checks.
        return Phone.invoke(phone.get("battlefield"), "unitById", id);
    }

    /** Stands the unit on a cell, as its walk would leave it. */
    static void place(Phone phone, Object unit, int x, int y) throws Throwable {
        Object field = phone.get("battlefield");
        int width = num(field, "tileWidth");
        int height = num(field, "tileHeight");
        Phone.set(unit, "tileX", x);
        Phone.set(unit, "tileY", y);
        // Rows are staggered: odd rows sit half a tile to the right and each row adds half a
        // tile's height. With 20 by 10 tiles, cell (9, 16) gives pixel (190, 85) and cell (9, 15)
        // gives (200, 80).
        Phone.set(unit, "pixelX", x * width + (y & 1) * width / 2 + width / 2);
        Phone.set(unit, "pixelY", y * height / 2 + height / 2);
        // placeUnits runs after the fields are written, so the battlefield takes in the new cell
        // before the next frame.
        Phone.invoke(field, "placeUnits");
    }

    static byte[] neighbour(Phone phone, int x, int y, int dir) throws Throwable {
        // The cell comes back as {x, y}, which the callers use as traps[cell[0]][cell[1]].
        return (byte[]) Phone.invoke(phone.get("battlefield"), "adjacentTile", x, y, dir, false);
    }

    static void assertMessage(Phone phone, String text) {
        assertEquals(true, phone.get("messageVisible"));
        assertEquals(text, phone.get("messageText"));
        // Clears the flag, so a later assertMessage cannot pass on this same message.
        phone.set("messageVisible", false);
    }

    // ---- job 10: player side ----

    @Test
    void commandBubbleMovesUndoesAttacksAndEndsTheTurn() throws Throwable {
        // Chapter 4 has hero -6, enemy -11 and a second player unit, -7.
        phone = battle(4);
        Object hero = unit(phone, -6);
        Object enemy = unit(phone, -11);
        assertEquals(hero, phone.get("activeUnit"));
        // DOWN in state 0 opens the move marks, state 6, where marks holds 1 on the hero's own
        // cell (9, 15) and on the target (10, 17).
        key(phone, DOWN);
        assertEquals((byte) 6, state(phone));
        byte[][] marks = (byte[][]) Phone.get(phone.get("battlefield"), "marks");
        assertEquals(1, marks[9][15]);
        assertEquals(1, marks[10][17]);
        // showMarks is set only once a frame has been painted.
        run(phone, () -> true, 1);
        assertEquals(true, Phone.get(phone.get("battlefield"), "showMarks"));
        key(phone, DOWN);
        key(phone, DOWN);
        // FIRE starts the walk to (10, 17) in state 2; the walk has ended when state 1 is reached.
        key(phone, FIRE);
        assertEquals((byte) 2, state(phone));
        run(phone, () -> state(phone) == 1, 200);
        assertEquals(10, num(hero, "tileX"));
        assertEquals(17, num(hero, "tileY"));
        // In state 1, DOWN puts back the cell and the facing the hero started with.
        key(phone, DOWN); // undo
        assertEquals((byte) 0, state(phone));
        assertEquals(9, num(hero, "tileX"));
        assertEquals(15, num(hero, "tileY"));
        assertEquals((byte) 0, Phone.get(hero, "facing"));

        // UP opens the act menu, state 4; the second UP tries to attack and, with nothing in
        // range, shows a message and stays in state 4.
        key(phone, UP);
        assertEquals((byte) 4, state(phone));
        key(phone, UP);
        assertMessage(phone, "没有敌人在攻击区域!");
        assertEquals((byte) 4, state(phone));
        // Next to the hero, turned away from it: hit from behind for the full attack.
        place(phone, enemy, 9, 16);
        Phone.set(enemy, "facing", (byte) 2);
        // With the enemy now in range, the attack goes to target choice, state 7, and FIRE plays
        // it in state 8.
        key(phone, UP);
        assertEquals((byte) 7, state(phone));
        assertEquals(enemy, phone.get("focusUnit"));
        key(phone, FIRE);
        assertEquals((byte) 8, state(phone));
        run(phone, () -> state(phone) != 8, 300);
        // Full attack of 10 from behind: 25 hp goes down to 15.
        assertEquals(25 - 10, num(enemy, "hp"));

        // The attack uses up the hero's turn, so the bubble passes to -7; RIGHT in state 0 then
        // ends the player's turn with state 18.
        assertEquals(unit(phone, -7), phone.get("activeUnit"));
        assertEquals((byte) 0, state(phone));
        key(phone, RIGHT);
        assertEquals((byte) 18, state(phone));
    }

    @Test
    void trapAndPetCostEnergyAndPetHitsForFiveALevel() throws Throwable {
        phone = battle(4);
        Object hero = unit(phone, -6);
        byte[][] traps = (byte[][]) Phone.get(phone.get("battlefield"), "traps");
        // UP opens the act menu and LEFT picks the trap, state -2; RIGHT_SOFT backs out, and LEFT
        // picks it again.
        key(phone, UP);
        key(phone, LEFT);
        assertEquals((byte) -2, state(phone));
        key(phone, RIGHT_SOFT);
        assertEquals((byte) 4, state(phone), "back returns to the act menu");
        key(phone, LEFT);
        run(phone, () -> true, 1); // the range and trap cursor, still standing for the next frame
        key(phone, FIRE);
        // The cursor's first cell is refused; after UP it is on (9, 14), where a kind 2 trap is
        // set.
        assertMessage(phone, "不能设置!");
        key(phone, UP);
        key(phone, FIRE);
        assertMessage(phone, "陷阱设置成功!");
        assertEquals(2, traps[9][14]);
        assertEquals(30, num(hero, "energy"));
        // Two frames finish the trap action and hand the bubble to -7.
        run(phone, () -> true, 2);
        assertEquals((byte) 0, state(phone));
        assertEquals(unit(phone, -7), phone.get("activeUnit"));
        // The enemy walks up to the hero onto the trap, and is frozen by it.
        Object enemy = unit(phone, -11);
        // From (8, 12) the enemy's walk toward the hero crosses the trap at (9, 14).
        place(phone, enemy, 8, 12);
        key(phone, LEFT);
        // In these lists state 15 shows up only in runs where an enemy steps on a trap.
        assertEquals(List.of((byte) 18, (byte) 9, (byte) 12, (byte) 15, (byte) 17, (byte) 0),
                run(phone, () -> state(phone) == 0, 3000));
        assertEquals(0, traps[9][14]);
        assertEquals(true, Phone.get(enemy, "frozen"));

        assertEquals(hero, phone.get("activeUnit"));
        place(phone, enemy, 10, 17);
        int hp = num(enemy, "hp");
        key(phone, UP);
        // UP then RIGHT opens the pet choice, state -3; two DOWNs and FIRE pick the panda and play
        // it in state 14.
        key(phone, RIGHT);
        assertEquals((byte) -3, state(phone));
        key(phone, DOWN);
        key(phone, DOWN);
        key(phone, FIRE); // the panda of a level 1 hero
        assertEquals((byte) 14, state(phone));
        run(phone, () -> state(phone) != 14, 300);
        // 5 for each hero level: a level 1 hero's pet takes 5 hp, and its 10 energy brings 30 down
        // to 20.
        assertEquals(hp - 5, num(enemy, "hp"));
        assertEquals(20, num(hero, "energy"));
        assertEquals(unit(phone, -7), phone.get("activeUnit"));
    }

    // ---- job 11: enemy side ----

    @Test
    void enemiesAttackInPlaceWalkOrIdleThenHandTheTurnBack() throws Throwable {
        // Chapter 2 has hero -14 and enemies -17 and -18.
        phone = battle(2);
        Object hero = unit(phone, -14);
        Object a = unit(phone, -17);
        Object b = unit(phone, -18);
        place(phone, a, 5, 10);
        place(phone, b, 5, 13);
        key(phone, RIGHT);
        // In these runs state 9 opens each enemy's move, 10 marks an attack in place, 12 a walk
        // and 13 an idle move; a attacks at once, while b walks and then attacks.
        assertEquals(List.of((byte) 18, (byte) 9, (byte) 10, (byte) 9, (byte) 12, (byte) 10, (byte) 17, (byte) 0),
                run(phone, () -> state(phone) == 0, 3000));
        // a from behind: its full attack 4; b walks to the side: half of it.
        assertEquals(40 - 4 - 2, num(hero, "hp"));
        assertEquals(5, num(b, "tileX"));
        assertEquals(12, num(b, "tileY"));

        // a, on the edge at (12, 15) with its one open neighbour (12, 16) made rock, idles; b walks.
        Object field = phone.get("battlefield");
        ((byte[]) Phone.get(field, "tiles"))[16 * 13 + 12] = (Byte) Phone.get(field, "firstSolid");
        place(phone, a, 12, 15);
        place(phone, b, 11, 20);
        key(phone, RIGHT);
        assertEquals(List.of((byte) 18, (byte) 9, (byte) 13, (byte) 9, (byte) 12, (byte) 17, (byte) 0),
                run(phone, () -> state(phone) == 0, 3000));
        assertEquals(12, num(a, "tileX"));
        // b has left (11, 20), wherever its path took it.
        assertTrue(num(b, "tileY") != 20 || num(b, "tileX") != 11);
        // Neither enemy reached the hero, so its hp stays at 34.
        assertEquals(34, num(hero, "hp"));
    }

    @Test
    void trapsHurtFreezeAndConfuseTheEnemyThatStepsOnThem() throws Throwable {
        phone = battle(2);
        Object a = unit(phone, -17);
        Object b = unit(phone, -18);
        byte[][] traps = (byte[][]) Phone.get(phone.get("battlefield"), "traps");
        // Every neighbour of a's and b's starting cells gets a trap, kind 1 around (10, 20) and
        // kind 2 around (11, 17), so any step each enemy takes lands on one.
        for (int dir = 0; dir < 4; dir++) {
            byte[] cell = neighbour(phone, 10, 20, dir);
            traps[cell[0]][cell[1]] = 1;
            cell = neighbour(phone, 11, 17, dir);
            traps[cell[0]][cell[1]] = 2;
        }
        key(phone, RIGHT);
        assertEquals(List.of((byte) 18, (byte) 9, (byte) 12, (byte) 15, (byte) 9, (byte) 12, (byte) 15, (byte) 17, (byte) 0),
                run(phone, () -> state(phone) == 0, 3000));
        // Kind 1 costs 5 * chapter; kind 2 costs nothing and freezes; each is used up.
        assertEquals(20 - 10, num(a, "hp"));
        assertEquals(20, num(b, "hp"));
        assertEquals(true, Phone.get(b, "frozen"));
        assertEquals(0, traps[num(a, "tileX")][num(a, "tileY")]);
        assertEquals(0, traps[num(b, "tileX")][num(b, "tileY")]);

        // All traps are cleared, then kind 3 traps ring a's new cell for the next enemy turn.
        for (byte[] column : traps) {
            Arrays.fill(column, (byte) 0);
        }
        for (int dir = 0; dir < 4; dir++) {
            byte[] cell = neighbour(phone, num(a, "tileX"), num(a, "tileY"), dir);
            traps[cell[0]][cell[1]] = 3;
        }
        int bx = num(b, "tileX");
        int by = num(b, "tileY");
        key(phone, RIGHT);
        List<Byte> states = run(phone, () -> state(phone) == 0, 3000);
        // a, confused, turns on its own side; b spends its turn frozen and thaws.
        assertEquals(List.of((byte) 18, (byte) 9, (byte) 12, (byte) 15, (byte) 25), states.subList(0, 5));
        assertEquals(List.of((byte) 24, (byte) 17, (byte) 0), states.subList(states.size() - 3, states.size()));
        assertEquals(false, Phone.get(b, "frozen"));
        assertEquals(false, Phone.get(a, "confused"));
        assertEquals(bx, num(b, "tileX"));
        assertEquals(by, num(b, "tileY"));
    }

    @Test
    void aKillGivesExpAndEnergyAndALevelUp() throws Throwable {
        phone = battle(2);
        Object hero = unit(phone, -14);
        Object victim = unit(phone, -17);
        // Next to the hero, with 3 hp so one attack kills it; the hero's exp of 15 is five short
        // of level 1's 20.
        place(phone, victim, 6, 12);
        Phone.set(victim, "hp", 3);
        Phone.set(hero, "exp", 15);
        key(phone, UP);
        key(phone, UP);
        key(phone, FIRE);
        // The kill ends the player's turn; state 20 is passed on the way to 18.
        List<Byte> states = run(phone, () -> state(phone) == 18, 500);
        assertTrue(states.contains((byte) 20), states.toString());
        assertNull(unit(phone, -17));
        assertEquals(1, ((Vector<?>) Phone.get(phone.get("battlefield"), "enemyUnits")).size());
        // Level 1 victim: 10 exp, 5 energy; 25 exp passes level 1's 20: level 2, 50 hp, attack 12.
        assertEquals(25, num(hero, "exp"));
        // 45 after the kill's 5 energy means the hero had 40 before.
        assertEquals(45, num(hero, "energy"));
        assertEquals(2, num(hero, "level"));
        assertEquals(50, num(hero, "hp"));
        assertEquals(12, num(hero, "attack"));
    }

    // ---- job 12: victory and defeat ----

    @Test
    void killingTheLastEnemyWinsAndGoesOnToTheNextChapter() throws Throwable {
        phone = battle(4);
        // The only enemy of chapter 4, so killing it ends the battle.
        Object enemy = unit(phone, -11);
        place(phone, enemy, 9, 16);
        Phone.set(enemy, "hp", 3);
        key(phone, UP);
        key(phone, UP);
        key(phone, FIRE);
        // Screen 6 follows the win, and FIRE leads to the loading screen, 1, for chapter 5.
        run(phone, () -> phone.screen() == 6, 500);
        key(phone, FIRE);
        run(phone, () -> phone.screen() == 1, 100);
        assertEquals((byte) 5, phone.get("chapter"));
        assertEquals((byte) 2, phone.statics("BattleCanvas", "loadStage"));
        // Loading runs on the game's own thread, so it finishes only once the pause is released.
        resume();
        phone.await(() -> phone.screen() != 1);
        // The save now holds chapter 5, read through the static decryptText.
        assertEquals("5", Phone.invoke(phone.game.getClass(), "decryptText", "rms", "plan"));
    }

    /** The enemy behind the hero of chapter 2 kills it with its next attack. */
    static void lose(Phone phone) throws Throwable {
        Object enemy = unit(phone, -17);
        place(phone, enemy, 5, 10);
        // With 1 hp the hero dies to the enemy's attack from behind at (5, 10); RIGHT ends the
        // player's turn.
        Phone.set(unit(phone, -14), "hp", 1);
        key(phone, RIGHT);
        // Runs until defeat, screen 5, has finished fading in; state 19 is passed on the way.
        List<Byte> states = run(phone, () -> phone.screen() == 5 && (Boolean) phone.statics("BattleCanvas", "fadeDone"), 500);
        assertTrue(states.contains((byte) 19), states.toString());
    }

    @Test
    void defeatRetriesFromTheSaveOrGoesBackToTheMainMenu() throws Throwable {
        phone = battle(2);
        // exp 7 is written into the save, so a retry must bring it back.
        Phone.set(unit(phone, -14), "exp", 7);
        Phone.invoke(phone.game, "saveProgress");
        lose(phone);
        // FIRE retries: the loading screen with loadStage 4.
        key(phone, FIRE);
        assertEquals((byte) 1, phone.screen());
        assertEquals((byte) 4, phone.statics("BattleCanvas", "loadStage"));
        resume();
        phone.await(() -> phone.screen() != 1);
        assertEquals((byte) 2, phone.get("chapter"));
        assertEquals(7, num(unit(phone, -14), "exp"));
        // The retry restores the saved exp and a full 40 hp, and keeps chapter 2.
        assertEquals(40, num(unit(phone, -14), "hp"));
        phone.stop();

        phone = battle(2);
        lose(phone);
        // RIGHT_SOFT on the defeat screen leads to the main menu, screen 3, once the game's thread
        // runs.
        key(phone, RIGHT_SOFT);
        resume();
        phone.await(() -> phone.screen() == 3);
    }
}
