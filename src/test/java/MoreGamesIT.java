/*
 * Job 7, more games: action 129 arms the JAD's MIDlet-Info-URL, and the code hands it to
 * platformRequest on the way out, in exitGame before notifyDestroyed, not at the end of a frame.
 * The headless emulator answers platformRequest only with an info message, which is what the test
 * listens for: nothing opens a browser or connects. The exit ends the MIDlet, hence its own class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesIT {

    private static int focusedAction() throws Exception {
        int item = Emulator.getInt("MenuScreens", "selected");
        return ((int[][]) Emulator.get("MenuScreens", "itemActions"))[item][((int[]) Emulator.get("MenuScreens", "itemCursor"))[item]];
    }

    @Test
    public void moreGamesArmsTheInfoUrlAndExitHandsItToThePlatform() throws Exception {
        final List<String> messages = new CopyOnWriteArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text.contains("URL:")) {
                    messages.add(text);
                }
            }
        });
        Emulator.toMainMenu();
        Emulator.press(Emulator.UP, Emulator.UP);
        assertEquals(129, focusedAction());
        Emulator.press(Emulator.FIRE);
        Thread.sleep(600);
        assertEquals("http://localhost/", Emulator.get("FlightCanvas", "pendingUrl"));
        assertEquals(80, Emulator.screen());
        assertTrue("no request before the exit: " + messages, messages.isEmpty());

        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(100);
        Emulator.press(Emulator.LEFT, Emulator.FIRE);
        Emulator.waitFor("the platform request", new Callable<Boolean>() {
            public Boolean call() {
                return !messages.isEmpty();
            }
        }, 5000);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).endsWith(": http://localhost/"));
        assertNull(Emulator.get("FlightCanvas", "pendingUrl"));
        assertEquals(0, Emulator.getInt("FlightCanvas", "state"));
    }
}
