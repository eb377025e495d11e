/*
 * Job 2, play a round: the airfield choice, aircraft entering, picking and steering one, a landing
 * scoring on the aircraft's own runway, near misses, a collision ending the round, the results and
 * the statistics in the record store. Every test starts and ends at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test drives a live round through key presses, and reads or changes the session and its
 * aircraft through the reflection helpers at the end of the class.
 */
public class RoundIT {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        // Runs once for the class before any test, bringing the emulator through its start to the
        // main menu.
        Emulator.toMainMenu();
    }

    @Before
    public void atMainMenu() throws Exception {
        Emulator.backToMainMenu();
    }

    @Test
    public void aRoundIsPlayedFromTheMainMenuToItsResults() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(105);
        // Screen 105, item 11, is the airfield choice; FIRE starts the round on airfield 1
        // (gameMode 1).
        assertEquals(11, Emulator.getInt("MenuScreens", "selected"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(70);
        assertEquals(1, Emulator.getInt("FlightCanvas", "gameMode"));
        // Record offset 260 holds the play count of airfield 1, read before the round so its
        // increase can be checked at the end.
        int plays = Emulator.recordInt(256 + 4);
        final int s = waitSelected();
        Object plane = enemy(s);
        int x = num(plane, "headX"), y = num(plane, "headY");
        // steer toward the middle of the field
        int dx = 88 - x, dy = 110 - y;
        // The key follows the larger distance to the point (88, 110); for a head at (20, 150), dx
        // is 68 and dy is -40, so |dy| < |dx| and dx > 0 give RIGHT.
        int key = Math.abs(dy) >= Math.abs(dx) ? (dy < 0 ? Emulator.UP : Emulator.DOWN) : (dx < 0 ? Emulator.LEFT : Emulator.RIGHT);
        Emulator.press(key);
        assertEquals(1, num(plane, "hasPath"));
        assertTrue(num(plane, "count") > 0);
        // key 0 drops the selection, the slot's number key picks it again
        Emulator.press('0');
        assertEquals(-1, num(session(), "selected"));
        assertTrue((Boolean) of(session(), "numberSelect"));
        // The key string maps slots 0 to 7 to the digits without 5, which resumes a paused round;
        // slot 4 gives '6'.
        Emulator.press("12346789".charAt(s));
        assertEquals(s, num(session(), "selected"));
        assertEquals(4, num(plane, "state"));
        // A crash from collideWith ends the round; on the results, lastScores[1] must equal the
        // session's score and the play count must rise by one.
        collideWith(freeSlot());
        toResults();
        assertEquals(num(session(), "score"), ((int[]) Emulator.get("FlightCanvas", "lastScores"))[1]);
        assertEquals(plays + 1, Emulator.recordInt(256 + 4));
        backToMainMenu();
    }

    @Test
    public void onlyALandingOnTheAircraftsOwnRunwayScoresAndANewBestIsSaved() throws Exception {
        startRound();
        int best = ((int[]) Emulator.get("FlightCanvas", "bestScores"))[1];
        int s = waitSelected();
        Object plane = enemy(s);
        // The own runway is the index of the lowest set bit of flags; flags 4 gives 2, and (2 + 1)
        // % 3 gives lane 0, a runway that is not its own.
        int own = Integer.numberOfTrailingZeros(num(plane, "flags"));
        approach(plane, (own + 1) % 3);
        Thread.sleep(600);
        // After 600 ms on the wrong runway the score is still 0 and the aircraft still has its
        // path, so no landing was counted.
        assertEquals(0, num(session(), "score"));
        assertEquals(1, num(plane, "hasPath"));
        // the landing that reaches 10000 still counts the score's leading zero digits
        put(session(), "score", 9999);
        approach(plane, own);
        // From 9999 the wait needs the score to reach exactly 10000, and state 5 then marks the
        // landed aircraft.
        Emulator.waitFor("landing", () -> num(session(), "score") == 10000, 3000);
        assertEquals(5, num(plane, "state"));
        // the landing queues a message page of the airfield's range for the selector
        Emulator.waitFor("message", () -> num(session(), "prevSelected") != -1, 2000);
        int page = num(session(), "prevSelected");
        // The queued page must lie in 59 to 64.
        assertTrue("page " + page, page >= 59 && page < 65);
        // The landed aircraft's slot must return to state 0, for up to 20 s, before collideWith
        // looks for a flying aircraft.
        Emulator.waitFor("aircraft freed", () -> num(plane, "state") == 0, 20000);
        collideWith(freeSlot());
        toResults();
        // A new record is flagged only when the old best was below 10000, and the best for
        // airfield 1 becomes the larger of the two both in memory and at record offset 20.
        assertEquals(best < 10000, Emulator.get("FlightCanvas", "newRecord"));
        assertEquals(Math.max(best, 10000), ((int[]) Emulator.get("FlightCanvas", "bestScores"))[1]);
        assertEquals(Math.max(best, 10000), Emulator.recordInt(16 + 4));
        // Record offset 36 holds the last score of airfield 1.
        assertEquals(10000, Emulator.recordInt(32 + 4));
        backToMainMenu();
    }

    @Test
    public void enteringAircraftOnlyWarnAndACollisionEndsTheRoundWithoutANewBest() throws Exception {
        startRound();
        int best = ((int[]) Emulator.get("FlightCanvas", "bestScores"))[1];
        int s = waitSelected();
        Object plane = enemy(s);
        int k = freeSlot();
        Object other = enemy(k);
        // The second aircraft is spawned on the head of the selected one but stays in its entering
        // state.
        spawn(other, k, num(plane, "headX"), num(plane, "headY"));
        Thread.sleep(300);
        // an aircraft still entering (state 1) on the same spot is a near miss, not a crash
        assertFalse((Boolean) of(session(), "gameOver"));
        assertTrue((Boolean) of(plane, "warned") && (Boolean) of(other, "warned"));
        // Putting it in flying state 3 on the same spot makes the next collision check end the
        // round, leaving both aircraft in state 6.
        put(other, "state", (byte) 3);
        Emulator.waitFor("crash", () -> (Boolean) of(session(), "gameOver"), 2000);
        assertEquals(6, num(plane, "state"));
        assertEquals(6, num(other, "state"));
        toResults();
        assertFalse((Boolean) Emulator.get("FlightCanvas", "newRecord"));
        assertEquals(best, ((int[]) Emulator.get("FlightCanvas", "bestScores"))[1]);
        // The round ends with score 0, so the best is unchanged and the last score at offset 36 is
        // 0.
        assertEquals(0, Emulator.recordInt(32 + 4));
        backToMainMenu();
    }

    @Test
    public void aFreedSelectionHandsOverWithoutRevivingItsSlot() throws Exception {
        startRound();
        int s = waitSelected();
        pause();
        int k = freeSlot();
        // While paused, the selected aircraft is reset and a flying one is placed in a free slot;
        // after KEY_5 the selection must move to slot k and the old slot must not come back as
        // state 3.
        call(enemy(s), "reset");
        spawn(enemy(k), k, 88, 110);
        put(enemy(k), "state", (byte) 3);
        Emulator.press(Emulator.KEY_5);
        Emulator.waitFor("the new selection", () -> num(session(), "selected") == k, 2000);
        assertTrue(num(enemy(s), "state") != 3);
        collideWith(freeSlot());
        toResults();
        backToMainMenu();
    }

    @Test
    public void anAircraftLeavingTheFieldRightAfterItsStartTurnsBack() throws Exception {
        startRound();
        pause();
        // The aircraft starts 3 pixels below layout[5], heading one pixel up; a first path point
        // moved off x = 88 shows that it turned.
        int top = ((int[]) Emulator.get("FlightCanvas", "layout"))[5] + 3;
        int k = freeSlot();
        Object plane = enemy(k);
        spawn(plane, k, 88, top, 88, top - 1);
        put(plane, "state", (byte) 3);
        Emulator.press(Emulator.KEY_5);
        Emulator.waitFor("a turn", () -> ((int[]) of(plane, "xs"))[1] != 88, 2000);
        collideWith(freeSlot());
        toResults();
        backToMainMenu();
    }

    private static void startRound() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(105);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(70);
    }

    /** Waits until an aircraft has entered and is selected, and returns its slot. */
    private static int waitSelected() throws Exception {
        // Waits up to 15 s for a selected slot whose aircraft is in state 4.
        Emulator.waitFor("a selected aircraft", () -> {
            int s = num(session(), "selected");
            return s != -1 && num(enemy(s), "state") == 4;
        }, 15000);
        return num(session(), "selected");
    }

    /** With the game paused, puts the aircraft 20 pixels below the lane's runway, then steers up. */
    private static void approach(Object plane, int lane) throws Exception {
        // lanePoints[lane][2] and [3] give the runway point; the head and the first two path
        // points are placed 20 and 19 pixels below it.
        int[] p = ((int[][]) of(session(), "lanePoints"))[lane];
        pause();
        int[] xs = (int[]) of(plane, "xs"), ys = (int[]) of(plane, "ys");
        xs[0] = xs[1] = p[2];
        ys[0] = p[3] + 20;
        ys[1] = p[3] + 19;
        put(plane, "headX", p[2]);
        put(plane, "headY", p[3] + 20);
        // Clearing hasPath lets the UP press, after KEY_5 resumes, draw a new path from the moved
        // head.
        put(plane, "hasPath", 0);
        Emulator.press(Emulator.KEY_5, Emulator.UP);
    }

    /** Hides the canvas, which pauses the round until key 5. */
    private static void pause() throws Exception {
        // hideNotify is protected on Canvas, so it is looked up there and made accessible.
        java.lang.reflect.Method hide = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(Emulator.get("FlightCanvas", "instance"));
    }

    private static void spawn(Object plane, int slot, int x, int y) throws Exception {
        // The default second point is one pixel above the first, so the aircraft heads up.
        spawn(plane, slot, x, y, x, y - 1);
    }

    private static void spawn(Object plane, int slot, int x, int y, int x2, int y2) throws Exception {
        // The first argument is passed as a byte, and the slot number comes last.
        call(plane, "spawn", (byte) 1, x, y, x2, y2, slot);
    }

    private static void call(Object o, String name, Object... args) throws Exception {
        // Every method declared on the object's own class with this name is invoked with the same
        // arguments; inherited methods are not searched.
        for (java.lang.reflect.Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.invoke(o, args);
            }
        }
    }

    /** Spawns a flying aircraft in slot k on one already flying, which crashes them. */
    private static void collideWith(int k) throws Exception {
        // A one-element array holds the found slot, since the lambda may only capture effectively
        // final locals.
        final int[] on = {-1};
        Emulator.waitFor("a flying aircraft", () -> {
            for (int i = 0; i < 8 && on[0] == -1; i++) {
                // The first slot whose aircraft is in state 3 or 4 is kept, and the loop stops
                // once one is found.
                on[0] = num(enemy(i), "state") == 3 || num(enemy(i), "state") == 4 ? i : -1;
            }
            return on[0] != -1;
        }, 15000);
        Object plane = enemy(on[0]);
        spawn(enemy(k), k, num(plane, "headX"), num(plane, "headY"));
        put(enemy(k), "state", (byte) 3);
        Emulator.waitFor("crash", () -> (Boolean) of(session(), "gameOver"), 2000);
    }

    private static void toResults() throws Exception {
        // The results are reached when endTimer is 0, no result is pending, and either a new
        // record was set or endWait is 0; the results screen is item 16.
        Emulator.waitFor("results", () -> num(session(), "endTimer") == 0 && !(Boolean) of(session(), "resultPending")
                && ((Boolean) Emulator.get("FlightCanvas", "newRecord") || num(session(), "endWait") == 0), 10000);
        assertEquals(16, Emulator.getInt("MenuScreens", "selected"));
    }

    private static void backToMainMenu() throws Exception {
        // RIGHT then FIRE leaves the results for the main menu, screen 80.
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        Emulator.waitScreen(80);
    }

    private static int freeSlot() throws Exception {
        // Returns the first slot in state 0, and fails the test when all eight are in use.
        for (int k = 0; k < 8; k++) {
            if (num(enemy(k), "state") == 0) {
                return k;
            }
        }
        throw new AssertionError("no free slot");
    }

    private static Object session() throws Exception {
        return Emulator.get("FlightCanvas", "session");
    }

    private static Object enemy(int i) throws Exception {
        return ((Object[]) of(session(), "enemies"))[i];
    }

    private static Object of(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int num(Object o, String name) throws Exception {
        // Any Number, including a byte state, is widened to int so it compares with int constants.
        return ((Number) of(o, name)).intValue();
    }

    private static void put(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Field.set allows only widening of a boxed value, so a Byte fits a byte or wider field
        // while an Integer would not fit a byte field; hence the (byte) casts for state.
        f.set(o, value);
    }
}
