/*
 * Job 8, exit with its confirmation: the main menu's exit row (action 105) opens screen 100 with
 * item 1, whose back row (107) returns to the main menu and whose exit row (106) stops the game,
 * ends the sound worker and destroys the MIDlet. The exit ends the MIDlet, so the job has a test
 * class of its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitIT {

    private static int focusedAction() throws Exception {
        int item = Emulator.getInt("MenuScreens", "selected");
        return ((int[][]) Emulator.get("MenuScreens", "itemActions"))[item][((int[]) Emulator.get("MenuScreens", "itemCursor"))[item]];
    }

    @Test
    public void exitAsksFirstThenBackReturnsAndExitDestroysTheMidlet() throws Exception {
        Emulator.toMainMenu();
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        final Thread sound = (Thread) Emulator.get("FlightCanvas", "soundThread");
        Emulator.press(Emulator.UP);
        assertEquals(105, focusedAction());
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(100);
        assertEquals(1, Emulator.getInt("MenuScreens", "selected"));
        assertEquals(107, focusedAction());
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(80);
        assertEquals(0, Emulator.getInt("MenuScreens", "selected"));
        assertEquals(5, Emulator.getInt("FlightCanvas", "state"));

        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(100);
        Emulator.press(Emulator.LEFT);
        assertEquals(106, focusedAction());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the MIDlet destroyed", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 5000);
        assertEquals(0, Emulator.getInt("FlightCanvas", "state"));
        Emulator.waitFor("the sound worker to end", new Callable<Boolean>() {
            public Boolean call() {
                return !sound.isAlive();
            }
        }, 2000);
        assertNotEquals("flightct", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
