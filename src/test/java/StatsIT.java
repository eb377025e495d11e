/*
 * Job 6, statistics: the main menu's row 104 opens screen 103, whose tabs (menu item 12, actions
 * 152..155) choose the airfield (FlightCanvas.gameMode) whose saved figures it draws: best,
 * average, last, best peak and total; up and down (item 13, actions 160/161) scroll its six rows.
 * A finished round adds to the figures of its airfield (FlightCanvas.recordStageStats).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class StatsIT {

    private static void atMainMenu() throws Exception {
        // Starts the emulator if needed and reaches the main menu only when not already on it,
        // then sets the main menu's cursor to 1 so the key counts below start from a known row.
        Emulator.start();
        if (Emulator.screen() != 80) {
            Emulator.toMainMenu();
        }
        ((int[]) Emulator.get("MenuScreens", "itemCursor"))[0] = 1;
    }

    private static int[] stats(String name) throws Exception {
        return (int[]) Emulator.get("FlightCanvas", name);
    }

    private static void setSession(String name, Object value) throws Exception {
        // Writes a field of the current session by reflection on its runtime class.
        Object session = Emulator.get("FlightCanvas", "session");
        Field f = session.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(session, value);
    }

    @Test
    public void statisticsScreenSelectsAirfieldAndScrollsRows() throws Exception {
        atMainMenu();
        // Three DOWN presses from that row reach the statistics row, and FIRE opens screen 103
        // with the tabs item 12.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(103);
        assertEquals(12, Emulator.getInt("MenuScreens", "selected"));
        // The tabs cycle over four airfields: from 1, RIGHT gives 2, two more RIGHT presses wrap
        // through 3 to 0, and LEFT from 0 wraps back to 3.
        assertEquals(1, Emulator.getInt("FlightCanvas", "gameMode"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, Emulator.getInt("FlightCanvas", "gameMode"));
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(0, Emulator.getInt("FlightCanvas", "gameMode"));
        Emulator.press(Emulator.LEFT);
        assertEquals(3, Emulator.getInt("FlightCanvas", "gameMode"));

        // The highest scroll position is six rows minus layout[39]; with layout[39] at 4 it is 2.
        int last = 6 - ((int[]) Emulator.get("FlightCanvas", "layout"))[39];
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("MenuScreens", "listTop"));
        // The first DOWN gives listTop 1, and the further presses must stop at last, so scrolling
        // is clamped.
        for (int i = 0; i < last; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(last, Emulator.getInt("MenuScreens", "listTop"));
        Emulator.press(Emulator.UP);
        assertEquals(last - 1, Emulator.getInt("MenuScreens", "listTop"));
        // Scrolling does not change the chosen airfield.
        assertEquals(3, Emulator.getInt("FlightCanvas", "gameMode"));

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(80);
        assertEquals(0, Emulator.getInt("MenuScreens", "selected"));
    }

    @Test
    public void finishedRoundUpdatesItsAirfieldsFiguresAndSavesThem() throws Exception {
        Emulator.start();
        // Past the start (which loads the saved figures); any screen after it will do.
        if (Emulator.screen() < 80 || Emulator.screen() == 108) {
            Emulator.toMainMenu();
        }
        // Airfield 2 is seeded with two plays totalling 200 (average 100), best 120 and peak 5;
        // best 7 on airfield 1 checks that other airfields are untouched.
        Emulator.set("FlightCanvas", "gameMode", 2);
        stats("playCounts")[2] = 2;
        stats("averageScores")[2] = 100;
        stats("bestScores")[2] = 120;
        stats("totalScores")[2] = 200;
        stats("bestPeaks")[2] = 5;
        stats("bestScores")[1] = 7;
        int[] kills = new int[11];
        kills[4] = 3;
        setSession("killsByType", kills);
        int cat4 = ((int[][]) Emulator.get("FlightCanvas", "categoryTotals"))[2][4];

        setSession("score", 130);
        setSession("peakSpawn", 4);
        Emulator.call("FlightCanvas", "recordStageStats");
        // A score of 130 makes three plays with total 330 and average 330 / 3 = 110, a new best
        // and last of 130, and keeps peak 5 over 4; killsByType[4] adds 3 to category 4.
        assertEquals(3, stats("playCounts")[2]);
        assertEquals(110, stats("averageScores")[2]);
        assertEquals(130, stats("bestScores")[2]);
        assertEquals(130, stats("lastScores")[2]);
        assertEquals(330, stats("totalScores")[2]);
        assertEquals(5, stats("bestPeaks")[2]);
        assertEquals(cat4 + 3, ((int[][]) Emulator.get("FlightCanvas", "categoryTotals"))[2][4]);

        // A lower score leaves the best, lowers the average (370 / 4) and is the last.
        setSession("score", 40);
        setSession("peakSpawn", 9);
        Emulator.call("FlightCanvas", "recordStageStats");
        // Integer division gives 370 / 4 = 92, and peak 9 beats 5.
        assertEquals(92, stats("averageScores")[2]);
        assertEquals(130, stats("bestScores")[2]);
        assertEquals(40, stats("lastScores")[2]);
        assertEquals(370, stats("totalScores")[2]);
        assertEquals(9, stats("bestPeaks")[2]);
        assertEquals(7, stats("bestScores")[1]);

        // Row r of airfield 2 is at record offset 16r + 8, which gives 8, 24, 40, 56 and 72, and
        // its play count, 4, is at 256 + 8 = 264.
        assertArrayEquals(new int[] {92, 130, 40, 370, 9, 4}, new int[] {Emulator.recordInt(2 * 4),
                Emulator.recordInt(6 * 4), Emulator.recordInt(10 * 4), Emulator.recordInt(14 * 4),
                Emulator.recordInt(18 * 4), Emulator.recordInt(66 * 4)});
    }
}
