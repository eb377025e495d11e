/*
 * Job 1, start: loading, the language menu on a first start with the choice saved, the sound
 * question, splash and press-start to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT {

    @Test
    public void firstStartAsksLanguageAndSoundThenReachesMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitScreen(108);
        assertEquals(17, Emulator.getInt("MenuScreens", "selected"));
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(20);
        assertEquals(2, Emulator.getInt("FlightCanvas", "languageSetting"));
        Emulator.press(Emulator.LEFT, Emulator.FIRE);
        assertTrue((Boolean) Emulator.get("FlightCanvas", "musicOn"));
        Emulator.waitScreen(50);
        Emulator.press(Emulator.KEY_5);
        Emulator.waitScreen(80);
        assertEquals(0, Emulator.getInt("MenuScreens", "selected"));
    }
}
