/*
 * Job 4, options (screen 90, menu item 6): music on and off (117/118), the language (1 -> screen
 * 107, actions 2..8, saved), and the reset of the statistics with its confirmation (139 -> screen
 * 101 -> 140 -> screen 102). The menus build no vibration row and the record holds no music byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class OptionsIT {
    private static final int DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT, FIRE = Emulator.FIRE;

    /** The main menu on its first row, after a first start when the emulator has just started. */
    private static void atMainMenu() throws Exception {
        Emulator.start();
        if (Emulator.screen() != 80) {
            Emulator.toMainMenu();
        }
        ((int[]) Emulator.get("MenuScreens", "itemCursor"))[0] = 1;
    }

    private static int[] stats(String name) throws Exception {
        return (int[]) Emulator.get("FlightCanvas", name);
    }

    @Test
    public void optionsSwitchMusicSaveLanguageAndResetStatistics() throws Exception {
        atMainMenu();
        Emulator.press(DOWN, FIRE);
        Emulator.waitScreen(90);
        assertEquals(6, Emulator.getInt("MenuScreens", "selected"));
        assertFalse((Boolean) Emulator.get("FlightCanvas", "musicOn"));
        Emulator.press(LEFT);
        assertTrue((Boolean) Emulator.get("FlightCanvas", "musicOn"));
        Emulator.press(RIGHT);
        assertFalse((Boolean) Emulator.get("FlightCanvas", "musicOn"));

        Emulator.press(DOWN, FIRE);
        Emulator.waitScreen(107);
        assertEquals(17, Emulator.getInt("MenuScreens", "selected"));
        Emulator.press(DOWN, DOWN, FIRE);
        Emulator.waitScreen(90);
        assertEquals(3, Emulator.getInt("FlightCanvas", "languageSetting"));
        assertEquals(2, Emulator.getInt("FlightCanvas", "languageIndex"));
        assertEquals(274, Emulator.record().length);
        assertEquals(3, Emulator.record()[273]);

        stats("bestScores")[2] = 500;
        stats("totalScores")[0] = 900;
        Emulator.call("FlightCanvas", "saveStats");
        Emulator.press(DOWN, FIRE);
        Emulator.waitScreen(101);
        assertEquals(10, Emulator.getInt("MenuScreens", "selected"));
        Emulator.press(LEFT, FIRE);
        Emulator.waitScreen(102);
        assertArrayEquals(new int[4], stats("bestScores"));
        assertArrayEquals(new int[4], stats("totalScores"));
        byte[] saved = Emulator.record();
        assertArrayEquals(new byte[272], Arrays.copyOf(saved, 272));
        assertEquals(3, saved[273]);
        Emulator.press(FIRE);
        Emulator.waitScreen(80);
    }

    @Test
    public void declinedResetKeepsStatistics() throws Exception {
        atMainMenu();
        Emulator.press(DOWN, FIRE);
        Emulator.waitScreen(90);
        stats("bestScores")[1] = 321;
        stats("averageScores")[3] = 45;
        Emulator.press(DOWN, DOWN, FIRE);
        Emulator.waitScreen(101);
        // The confirmation opens on its "no" row (141).
        Emulator.press(FIRE);
        Emulator.waitScreen(90);
        assertEquals(6, Emulator.getInt("MenuScreens", "selected"));
        assertEquals(321, stats("bestScores")[1]);
        assertEquals(45, stats("averageScores")[3]);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(80);
    }

    @Test
    public void optionsInRoundOfferOnlyMusicAndReturnToPauseMenu() throws Exception {
        atMainMenu();
        Emulator.press(FIRE);
        Emulator.waitScreen(105);
        Emulator.press(FIRE);
        Emulator.waitScreen(70);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(104);
        Emulator.press(DOWN, DOWN, FIRE);
        Emulator.waitScreen(90);
        assertEquals(6, Emulator.getInt("MenuScreens", "selected"));
        // The language row (2) and the reset row (3) are hidden: moving down stays on music.
        Emulator.press(DOWN);
        assertEquals(1, ((int[]) Emulator.get("MenuScreens", "itemCursor"))[6]);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(104);
        assertEquals(7, Emulator.getInt("MenuScreens", "selected"));
        // Back to the main menu through the pause menu's leave row and its confirmation.
        Emulator.press(DOWN, FIRE, LEFT, FIRE);
        Emulator.waitScreen(80);
    }
}
