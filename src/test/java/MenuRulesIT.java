/*
 * The menus' cursor rules, driven by keys on real menus: moving before the first enabled row wraps
 * to the last, moving past the last wraps to the first, in vertical lists (UP/DOWN) and horizontal
 * selectors (LEFT/RIGHT) alike, and disabled rows are skipped (row 108 of the help list, item 2,
 * is disabled during a round).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuRulesIT {

    private static int cursor(int item) throws Exception {
        return ((int[]) Emulator.get("MenuScreens", "itemCursor"))[item];
    }

    private static int focusedAction() throws Exception {
        int item = Emulator.getInt("MenuScreens", "selected");
        return ((int[][]) Emulator.get("MenuScreens", "itemActions"))[item][cursor(item)];
    }

    @Test
    public void cursorWrapsAtBothEndsAndSkipsDisabledRows() throws Exception {
        Emulator.toMainMenu();
        assertEquals(1, cursor(0));
        Emulator.press(Emulator.UP);
        assertEquals(6, cursor(0));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, cursor(0));

        // The airfield selector, a horizontal item, starts on 143.
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(105);
        assertEquals(11, Emulator.getInt("MenuScreens", "selected"));
        Emulator.press(Emulator.LEFT);
        assertEquals(142, focusedAction());
        Emulator.press(Emulator.LEFT);
        assertEquals(145, focusedAction());
        Emulator.press(Emulator.RIGHT);
        assertEquals(142, focusedAction());

        // In a round, the pause menu's help row opens item 2 with row 5 (action 108) disabled.
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(70);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(104);
        Emulator.press(Emulator.DOWN);
        assertEquals(147, focusedAction());
        Emulator.press(Emulator.FIRE);
        assertEquals(2, Emulator.getInt("MenuScreens", "selected"));
        assertEquals(109, focusedAction());
        assertEquals(1 << 5, ((int[]) Emulator.get("MenuScreens", "itemFlags"))[2]);
        Emulator.press(Emulator.UP);
        assertEquals(6, cursor(2));
        Emulator.press(Emulator.UP);
        assertEquals(4, cursor(2));
        Emulator.press(Emulator.DOWN);
        assertEquals(6, cursor(2));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, cursor(2));
    }
}
