/*
 * Checks the battle rules through a running game: the facing tier and the damage it scales, the
 * staggered grid's neighbours, directions and blocked cells, the move range with its routes and
 * refusals, and the order of turns. Each test starts a game with BattleTest.battle and reaches
 * private members by reflection through Phone, so the field and method names used here must match
 * the game's own. The game is kept in the phone field, and the teardown stops it after every test,
 * however the test ended.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules jobs 10-12 rest on: damage by facing, the grid, ranges and paths, turn order. */
class RulesTest {

    /**
     * Set by each test once its game starts; it stays null if a test fails before that, which the
     * teardown checks.
     */
    Phone phone;

    @AfterEach
    void stop() throws Exception {
        // Runs before the phone is stopped, so it runs even when no game was started.
        BattleTest.resume();
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    void damageIsFullFromBehindHalfFromTheSideAndAThirdFromTheFront() throws Throwable {
        // Equal facings give tier 0, the pairs 0 and 1 and 3 and 2 give tier 2, and the pairs 0
        // and 2 and 1 and 3 give tier 1.
        assertEquals(0, Battlefield.tierBetween(2, 2));
        assertEquals(2, Battlefield.tierBetween(0, 1));
        assertEquals(2, Battlefield.tierBetween(3, 2));
        assertEquals(1, Battlefield.tierBetween(0, 2));
        assertEquals(1, Battlefield.tierBetween(1, 3));

        phone = BattleTest.battle(2);
        Object attacker = BattleTest.unit(phone, -14);
        Object defender = BattleTest.unit(phone, -17);
        Phone.set(attacker, "attack", 7);
        Phone.set(attacker, "facing", (byte) 1);
        int[] damage = new int[4];
        // The attacker keeps facing 1 while the defender turns through all four facings; with
        // attack 7 and integer division the expected damages are 2, 7, 3 and 3.
        for (byte facing = 0; facing < 4; facing++) {
            Phone.set(defender, "facing", facing);
            damage[facing] = (Integer) Phone.invoke(phone.game.getClass(), "getDamage", attacker, defender);
        }
        // Facing 1 is hit from behind, 0 face to face, 2 and 3 from the side.
        assertArrayEquals(new int[] {7 / 3, 7, 7 / 2, 7 / 2}, damage);
    }

    @Test
    void neighboursDirectionsAndBlockedCellsOnTheStaggeredGrid() throws Throwable {
        phone = BattleTest.battle(2);
        Object field = phone.get("battlefield");
        // Even row 10 and odd row 11; each neighbour's third byte is the climb.
        assertArrayEquals(new byte[] {3, 9, 0}, BattleTest.neighbour(phone, 4, 10, 0));
        // (4,10) is on an even row, where directions 0 and 2 go one column left and directions 1
        // and 3 keep the column; on odd rows, as from (5,11), directions 1 and 3 go one column
        // right and directions 0 and 2 keep it.
        assertArrayEquals(new byte[] {4, 11, 0}, BattleTest.neighbour(phone, 4, 10, 1));
        assertArrayEquals(new byte[] {3, 11, 0}, BattleTest.neighbour(phone, 4, 10, 2));
        assertArrayEquals(new byte[] {4, 9, 0}, BattleTest.neighbour(phone, 4, 10, 3));
        assertArrayEquals(new byte[] {5, 10, 0}, BattleTest.neighbour(phone, 5, 11, 0));
        assertArrayEquals(new byte[] {6, 12, 0}, BattleTest.neighbour(phone, 5, 11, 1));
        assertArrayEquals(new byte[] {5, 12, 0}, BattleTest.neighbour(phone, 5, 11, 2));
        assertArrayEquals(new byte[] {6, 10, 0}, BattleTest.neighbour(phone, 5, 11, 3));
        // The step from (3,11) to (3,10) climbs 2 and the step from (10,9) to (10,8) climbs 1; the
        // other steps here are level.
        assertArrayEquals(new byte[] {3, 10, 2}, BattleTest.neighbour(phone, 3, 11, 0));
        assertArrayEquals(new byte[] {10, 8, 1}, BattleTest.neighbour(phone, 10, 9, 0));
        // From (0,2) on an even row, direction 0 would reach column -1, and from (12,15) on an odd
        // row, direction 1 would reach column 13; both are off the map, so there is no neighbour.
        assertNull(BattleTest.neighbour(phone, 0, 2, 0));
        assertNull(BattleTest.neighbour(phone, 12, 15, 1));

        Class<?> type = field.getClass();
        // Direction also points toward cells farther than a neighbour: (8,14) is higher in both
        // column and row than (5,11), (3,16) has a lower column and higher row, and (9,6) has a
        // higher column and lower row.
        assertEquals((byte) 0, Phone.invoke(type, "direction", 5, 11, 5, 10));
        assertEquals((byte) 1, Phone.invoke(type, "direction", 5, 11, 8, 14));
        assertEquals((byte) 2, Phone.invoke(type, "direction", 5, 11, 3, 16));
        assertEquals((byte) 3, Phone.invoke(type, "direction", 5, 11, 9, 6));

        // Cells off the map, at column -1, column 13 or row 36, stay blocked even when the last
        // flag is true.
        assertEquals(true, Phone.invoke(field, "isBlocked", -1, 5, false, true));
        assertEquals(true, Phone.invoke(field, "isBlocked", 13, 5, false, true));
        assertEquals(true, Phone.invoke(field, "isBlocked", 4, 36, false, true));
        // The last flag lets through (3,10), the obstacle of the next test, and the third flag
        // blocks (5,11) but not (6,12).
        assertEquals(true, Phone.invoke(field, "isBlocked", 3, 10, false, false));
        assertEquals(false, Phone.invoke(field, "isBlocked", 3, 10, false, true));
        assertEquals(true, Phone.invoke(field, "isBlocked", 5, 11, true, false));
        assertEquals(false, Phone.invoke(field, "isBlocked", 5, 11, false, false));
        assertEquals(false, Phone.invoke(field, "isBlocked", 6, 12, true, false));
    }

    @Test
    void theRangeStopsAtObstaclesAndRoutesWalkAroundThem() throws Throwable {
        phone = BattleTest.battle(2);
        Object hero = BattleTest.unit(phone, -14);
        BattleTest.place(phone, hero, 3, 11);
        Phone.invoke(phone.game, "showMoveRange", hero, (byte) 7);
        byte[][] area = (byte[][]) phone.get("moveArea");
        // A range of 7 gives 49 slots, with the unit's own cell in the middle slot, 24 = 3 * 7 +
        // 3; slots the unit can't reach are null.
        assertEquals(49, area.length);
        assertArrayEquals(new byte[] {3, 11}, area[24]);
        int goal = -1;
        for (int i = 0; i < area.length; i++) {
            if (area[i] != null) {
                assertTrue(area[i][0] != 3 || area[i][1] != 10, "the obstacle is in the range");
                if (area[i][0] == 3 && area[i][1] == 8) {
                    goal = i;
                }
            }
        }
        assertTrue(goal >= 0);

        // Going up-left first, the way to (3, 8) would cross the obstacle at (3, 10).
        Vector<?> path = (Vector<?>) Phone.invoke(phone.game, "findRoute", goal, (byte) 7);
        int x = 3;
        int y = 11;
        for (Object step : path) {
            byte[] cell = (byte[]) step;
            boolean next = false;
            for (int dir = 0; dir < 4; dir++) {
                byte[] n = BattleTest.neighbour(phone, x, y, dir);
                next |= n != null && n[0] == cell[0] && n[1] == cell[1];
            }
            assertTrue(next, "a step is not to a neighbour");
            // Each step must be a slot of the range and must not be blocked when both flags are
            // false, as (3,10) is.
            assertTrue((Integer) Phone.invoke(phone.game.getClass(), "indexOfCell", area, cell[0], cell[1]) >= 0);
            assertEquals(false, Phone.invoke(phone.get("battlefield"), "isBlocked", (int) cell[0], (int) cell[1], false, false));
            x = cell[0];
            y = cell[1];
        }
        assertEquals(3, x);
        assertEquals(8, y);

        // A cell in the range that holds a unit is refused.
        BattleTest.place(phone, BattleTest.unit(phone, -17), 4, 12);
        BattleTest.key(phone, BattleTest.DOWN);
        BattleTest.key(phone, BattleTest.DOWN);
        BattleTest.key(phone, BattleTest.FIRE);
        BattleTest.assertMessage(phone, "不能移动!");
        assertEquals((byte) 6, BattleTest.state(phone));
        assertEquals(3, BattleTest.num(hero, "tileX"));
        assertEquals(11, BattleTest.num(hero, "tileY"));

        // A ranged unit's attack line starts a cell over: on the map's edge there is none.
        BattleTest.key(phone, BattleTest.RIGHT_SOFT);
        Phone.set(hero, "attackRange", (byte) 1);
        // (0,2) has no neighbour in direction 0, as the grid test checks, so with range 1 the
        // attack line has no cell to start from.
        BattleTest.place(phone, hero, 0, 2);
        BattleTest.key(phone, BattleTest.UP);
        BattleTest.key(phone, BattleTest.UP);
        BattleTest.assertMessage(phone, "没有敌人在攻击区域!");
    }

    @Test
    void turnsPassThroughEachUnitInOrderAndAFrozenEnemyThaws() throws Throwable {
        phone = BattleTest.battle(6);
        Vector<?> players = (Vector<?>) Phone.get(phone.get("battlefield"), "playerUnits");
        Vector<?> enemies = (Vector<?>) Phone.get(phone.get("battlefield"), "enemyUnits");
        // Each LEFT press must make the next player unit active, in list order, with the cursor on
        // its tile and the state back to 0; after the last unit the state is 18.
        for (int i = 0; i < players.size(); i++) {
            Object unit = players.elementAt(i);
            assertEquals(unit, phone.get("activeUnit"));
            assertEquals((byte) 0, BattleTest.state(phone));
            assertEquals(BattleTest.num(unit, "tileX"), phone.get("cursorX"));
            assertEquals(BattleTest.num(unit, "tileY"), phone.get("cursorY"));
            BattleTest.key(phone, BattleTest.LEFT);
        }
        assertEquals((byte) 18, BattleTest.state(phone));

        // The second enemy is frozen, so its turn is expected to show as state 24 instead of 9;
        // with three enemies, for example, the expected turns are id:9, id:24, id:9.
        Object frozen = enemies.elementAt(1);
        Phone.set(frozen, "frozen", true);
        List<String> turns = new ArrayList<>();
        List<Object> expected = new ArrayList<>();
        for (int i = 0; i < enemies.size(); i++) {
            expected.add(BattleTest.num(enemies.elementAt(i), "id") + (i == 1 ? ":24" : ":9"));
        }
        // The check is polled until the state reaches 17, so the same enemy and state are seen
        // many times; only a change in either is recorded.
        BattleTest.run(phone, () -> {
            byte state = BattleTest.state(phone);
            if (state == 9 || state == 24) {
                try {
                    String turn = BattleTest.num(phone.get("enemyUnit"), "id") + ":" + state;
                    if (turns.isEmpty() || !turns.get(turns.size() - 1).equals(turn)) {
                        turns.add(turn);
                    }
                } catch (Exception e) {
                    // Reflection here throws checked exceptions, which the callback passes on
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            }
            return state == 17;
        }, 3000);
        assertEquals(expected, turns);
        assertEquals(false, Phone.get(frozen, "frozen"));
        // After the enemy turns, play returns to state 0 with the first player unit active again.
        BattleTest.run(phone, () -> BattleTest.state(phone) == 0, 100);
        assertEquals(players.elementAt(0), phone.get("activeUnit"));
    }
}
