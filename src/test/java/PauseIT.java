/*
 * Job 3, pause and resume: the pause key opens the pause menu over the frozen round, which
 * resumes, opens help and options and returns from them, and quits to the main menu after its
 * confirmation; hiding the MIDlet pauses the game until key 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PauseIT {

    /**
     * Runs once for the class, before any test, to bring the emulator through its start screens to
     * the main menu, so the per-test hook below only has to return there.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.toMainMenu();
    }

    @Before
    public void atMainMenu() throws Exception {
        // Each test begins in a running round: the first FIRE opens screen 105 from the main
        // menu's first row and the second starts the round on screen 70.
        Emulator.backToMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(105);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(70);
    }

    @Test
    public void thePauseKeyAndHidingPauseTheRoundUntilResumed() throws Exception {
        // RIGHT_SOFT opens the pause menu, screen 104 with menu item 7, whose cursor starts on
        // action 146; FIRE on that row resumes the round.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(104);
        assertEquals(7, Emulator.getInt("MenuScreens", "selected"));
        assertEquals(146, cursorAction());
        assertFrozen();
        Emulator.press(Emulator.FIRE);
        assertRunning();
        // hiding the MIDlet pauses; only key 5 resumes
        for (String hide : new String[] {"pauseApp", "hideNotify"}) {
            // getDeclaredMethod only finds a method declared on the exact class it is asked, so
            // pauseApp is looked up on MIDlet and hideNotify on Canvas, and each is invoked on the
            // matching live object.
            Class<?> owner = hide.equals("pauseApp") ? javax.microedition.midlet.MIDlet.class : javax.microedition.lcdui.Canvas.class;
            Method m = owner.getDeclaredMethod(hide);
            // Both methods are protected, so they must be made accessible before the call.
            m.setAccessible(true);
            m.invoke(hide.equals("pauseApp") ? org.microemu.MIDletBridge.getCurrentMIDlet() : Emulator.get("FlightCanvas", "instance"));
            // Bit 2 of the state stays set while hidden: FIRE and RIGHT_SOFT leave it set and the
            // frame frozen, and only KEY_5 clears it.
            assertEquals(2, Emulator.getInt("FlightCanvas", "state") & 2);
            Emulator.press(Emulator.FIRE, Emulator.RIGHT_SOFT);
            assertEquals(2, Emulator.getInt("FlightCanvas", "state") & 2);
            assertFrozen();
            Emulator.press(Emulator.KEY_5);
            assertEquals(0, Emulator.getInt("FlightCanvas", "state") & 2);
            assertRunning();
        }
        Emulator.press(Emulator.RIGHT_SOFT);
        // Action 149 opens the quit confirmation, where LEFT moves off its opening row before
        // FIRE, which ends on the main menu.
        choose(149);
        Emulator.press(Emulator.LEFT, Emulator.FIRE);
        Emulator.waitScreen(80);
    }

    @Test
    public void thePauseMenuOpensHelpAndOptionsAndQuitsAfterItsConfirmation() throws Exception {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(104);
        // Action 147 opens the screen of menu item 2, and RIGHT_SOFT returns from it to the pause
        // menu, item 7.
        choose(147);
        assertEquals(2, Emulator.getInt("MenuScreens", "selected"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(7, Emulator.getInt("MenuScreens", "selected"));
        // Action 148 opens the options screen 90, item 6.
        choose(148);
        Emulator.waitScreen(90);
        assertEquals(6, Emulator.getInt("MenuScreens", "selected"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(104);
        assertEquals(7, Emulator.getInt("MenuScreens", "selected"));
        // the confirmation's "no" (151) goes back to the pause menu
        choose(149);
        assertEquals(8, Emulator.getInt("MenuScreens", "selected"));
        Emulator.press(Emulator.FIRE);
        assertEquals(7, Emulator.getInt("MenuScreens", "selected"));
        assertEquals(104, Emulator.screen());
        // The int at record offset 260 counts the rounds played on airfield 1; it is read before
        // quitting, so the last assertion can check an increase of exactly one.
        int plays = Emulator.recordInt(256 + 4);
        choose(149);
        Emulator.press(Emulator.LEFT, Emulator.FIRE);
        Emulator.waitScreen(80);
        assertEquals(0, Emulator.getInt("MenuScreens", "selected"));
        assertFalse((Boolean) Emulator.get("FlightCanvas", "inGame"));
        // leaving the round counts it in the statistics
        assertEquals(plays + 1, Emulator.recordInt(256 + 4));
    }

    /** Moves the pause menu's cursor down to the row of action and confirms it. */
    private static void choose(int action) throws Exception {
        // Presses DOWN at most five times and stops as soon as the highlighted row holds the
        // wanted action; if it is never reached, the assertion below fails instead of the loop
        // running on.
        for (int i = 0; i < 5 && cursorAction() != action; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(action, cursorAction());
        Emulator.press(Emulator.FIRE);
    }

    private static int cursorAction() throws Exception {
        int item = Emulator.getInt("MenuScreens", "selected");
        // The action of the highlighted row is itemActions[item][itemCursor[item]] for the menu
        // item now selected.
        return ((int[][]) Emulator.get("MenuScreens", "itemActions"))[item][((int[]) Emulator.get("MenuScreens", "itemCursor"))[item]];
    }

    private static int frame() throws Exception {
        Object session = Emulator.get("FlightCanvas", "session");
        // The session's class is only known at run time, so its frame counter is read from the
        // object's own class by reflection.
        Field f = session.getClass().getDeclaredField("frame");
        f.setAccessible(true);
        return f.getInt(session);
    }

    private static void assertFrozen() throws Exception {
        int frame = frame();
        // A running round would advance the frame counter within 300 ms, so an unchanged value
        // shows the round is frozen.
        Thread.sleep(300);
        assertEquals(frame, frame());
    }

    private static void assertRunning() throws Exception {
        final int frame = frame();
        // Waits up to 2000 ms for screen 70 with the counter at least three frames past the value
        // read first.
        Emulator.waitFor("the round to run", () -> Emulator.screen() == 70 && frame() > frame + 2, 2000);
    }
}
