/*
 * Test support: starts the built suite from its JAD in MicroEmulator's headless launcher, once per
 * test JVM, and drives it through the program's own classes. The emulator's MIDlet class loader
 * holds those classes, so they are reached by name. Keys go through the canvas' own keyPressed and
 * keyReleased.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Emulator {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_5 = 53;
    private static ClassLoader loader;

    private Emulator() {
    }

    static synchronized void start() throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"target/flightct-1.0.0.jad"});
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Calls the static method of that name and argument count. */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    static int screen() throws Exception {
        return getInt("FlightCanvas", "screen");
    }

    /**
     * Presses and releases each key in turn, leaving the game a few frames for each. Each key
     * first waits (up to a second) for the menus' move delay, pendingMoves, to run out, as slow
     * frames can stretch it and a menu drops a move made before.
     */
    static void press(int... codes) throws Exception {
        Object canvas = get("FlightCanvas", "instance");
        for (int code : codes) {
            for (int i = 0; i < 20 && getInt("MenuScreens", "pendingMoves") >= 0; i++) {
                Thread.sleep(50);
            }
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
            Thread.sleep(140);
            canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
            Thread.sleep(260);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Waits until the screen is shown and its loader has finished. */
    static void waitScreen(final int target) throws Exception {
        waitFor("screen " + target, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() == target && !((Boolean) get("FlightCanvas", "loading"));
            }
        }, 20000);
        Thread.sleep(300);
    }

    /** Runs a first start to the main menu: the first language, sound off, splash, key 5 at press start. */
    static void toMainMenu() throws Exception {
        start();
        waitScreen(108);
        press(FIRE);
        waitScreen(20);
        press(FIRE);
        waitScreen(50);
        press(KEY_5);
        waitScreen(80);
    }

    /** Returns to the main menu when a failed test left its round behind (key 5 leaves a pause). */
    static void backToMainMenu() throws Exception {
        if (screen() != 80) {
            press(KEY_5);
            call("MenuScreens", "handleAction", 157);
            waitScreen(80);
        }
    }

    /** Record 1 of the record store, as the program reads it back. */
    static byte[] record() throws Exception {
        ByteArrayInputStream in = (ByteArrayInputStream) call("FlightCanvas", "readRecord", 0);
        byte[] data = new byte[in.available()];
        in.read(data, 0, data.length);
        return data;
    }

    /** The little-endian int at byte offset at of record 1. */
    static int recordInt(int at) throws Exception {
        byte[] data = record();
        return data[at] & 0xFF | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
    }

    /**
     * Starts the suite again in the same emulator, as a phone does after an exit: fresh classes and
     * statics in a new MIDlet class loader, while the record stores are kept.
     */
    static synchronized void restart() throws Exception {
        final Object old = MIDletBridge.getCurrentMIDlet();
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("a new MIDlet", new Callable<Boolean>() {
            public Boolean call() {
                Object now = MIDletBridge.getCurrentMIDlet();
                return now != null && now != old && now.getClass().getName().equals("flightct");
            }
        }, 10000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }
}
