/*
 * Job 5, help and about: the main menu's help row (103) opens the list (menu item 2) on screen 80;
 * its rows 109..113 open the text pages (item 14), whose lines turn with 159/158 (down/up), and
 * its row 108 opens the numbered pages of screen 106 (item 15), turned left and right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpIT {

    private static int cursor(int item) throws Exception {
        return ((int[]) Emulator.get("MenuScreens", "itemCursor"))[item];
    }

    @Test
    public void helpListOpensTextPagesAndTurnsThem() throws Exception {
        Emulator.toMainMenu();
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(2, Emulator.getInt("MenuScreens", "selected"));

        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(14, Emulator.getInt("MenuScreens", "selected"));
        assertEquals(80, Emulator.screen());
        assertEquals(1, Emulator.getInt("MenuScreens", "sliderId"));
        assertEquals(96, Emulator.getInt("MenuScreens", "sliderFrame"));
        assertTrue(Emulator.getInt("MenuScreens", "stepsTotal") >= 2);
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.UP);
        assertEquals(1, Emulator.getInt("MenuScreens", "stepIndex"));
        Emulator.press(Emulator.UP, Emulator.UP);
        assertEquals(0, Emulator.getInt("MenuScreens", "stepIndex"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, Emulator.getInt("MenuScreens", "selected"));

        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(106);
        assertEquals(15, Emulator.getInt("MenuScreens", "selected"));
        assertEquals(1, cursor(15));
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.LEFT);
        assertEquals(2, cursor(15));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(80);
        assertEquals(2, Emulator.getInt("MenuScreens", "selected"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.getInt("MenuScreens", "selected"));
    }
}
