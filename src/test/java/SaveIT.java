/*
 * Job 9, settings and statistics survive a restart: the language and the figures recorded when a
 * round is left are saved in record 1 of record store "fcrms", and a new start of the suite in the
 * same emulator (record stores kept, statics fresh) reads them back and skips the language menu.
 * Then the rules it rests on: saveStats/loadStats's record layout, short records, and the chunk
 * reader that every load goes through, against the real resource files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The job's test runs first, from a first start; the rule tests then work on the restarted game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveIT {
    private static final String[] FIGURES = {"averageScores", "bestScores", "lastScores", "totalScores", "bestPeaks", "playCounts"};

    private static int[] ints(String name) throws Exception {
        return (int[]) Emulator.get("FlightCanvas", name);
    }

    /** Waits until the game is set up and idle, whichever test runs first. */
    private static void idle() throws Exception {
        Emulator.start();
        Emulator.waitFor("an idle screen", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int screen = Emulator.screen();
                return (screen == 108 || screen == 20) && !((Boolean) Emulator.get("FlightCanvas", "loading"));
            }
        }, 20000);
    }

    private static void writeRecord(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, data.length);
        assertTrue((Boolean) Emulator.call("FlightCanvas", "writeRecord", 0, out));
    }

    @Test
    public void a_languageAndStatisticsSurviveARestart() throws Exception {
        Emulator.toMainMenu();
        // A round on airfield 143 (mode 1), left through the pause menu's quit (149, then 150).
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        Emulator.waitScreen(70);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(104);
        Emulator.press(Emulator.UP, Emulator.FIRE, Emulator.LEFT, Emulator.FIRE);
        Emulator.waitScreen(80);
        assertEquals(1, ints("playCounts")[1]);
        // Exit (105, 106) and start again.
        Emulator.press(Emulator.UP, Emulator.FIRE);
        Emulator.waitScreen(100);
        Emulator.press(Emulator.LEFT, Emulator.FIRE);
        Emulator.waitFor("the exit", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.getInt("FlightCanvas", "state") == 0;
            }
        }, 5000);
        Emulator.restart();
        Emulator.waitScreen(20);
        assertEquals(1, Emulator.getInt("FlightCanvas", "languageSetting"));
        assertEquals(1, ints("playCounts")[1]);
        assertEquals(3, Emulator.getInt("MenuScreens", "selected"));
    }

    @Test
    public void b_recordKeepsEveryFigureAndShortRecordsLeaveNoLanguage() throws Exception {
        idle();
        int[][] totals = (int[][]) Emulator.get("FlightCanvas", "categoryTotals");
        for (int r = 0; r < FIGURES.length; r++) {
            for (int i = 0; i < 4; i++) {
                ints(FIGURES[r])[i] = (r * 4 + i) * 0x01010193 - 1000;
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 11; j++) {
                totals[i][j] = i * 0x10000 + j * 257;
            }
        }
        Emulator.set("FlightCanvas", "vibrationOn", false);
        Emulator.set("FlightCanvas", "languageSetting", 6);
        Emulator.call("FlightCanvas", "saveStats");
        byte[] saved = Emulator.record();
        assertEquals(274, saved.length);
        // Little-endian ints: the five figure rows, the 44 category totals, the play counts, then
        // the vibration and language bytes.
        ByteBuffer layout = ByteBuffer.wrap(saved).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4; i++) {
            assertEquals(ints("bestPeaks")[i], layout.getInt(64 + 4 * i));
            assertEquals(totals[i][10], layout.getInt(80 + 44 * i + 40));
            assertEquals(ints("playCounts")[i], layout.getInt(256 + 4 * i));
        }
        assertEquals(0, saved[272]);
        assertEquals(6, saved[273]);

        Emulator.call("FlightCanvas", "initStats");
        Emulator.set("FlightCanvas", "languageSetting", 0);
        Emulator.call("FlightCanvas", "loadStats");
        for (int r = 0; r < FIGURES.length; r++) {
            for (int i = 0; i < 4; i++) {
                assertEquals(FIGURES[r] + i, (r * 4 + i) * 0x01010193 - 1000, ints(FIGURES[r])[i]);
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 11; j++) {
                assertEquals(i * 0x10000 + j * 257, ((int[][]) Emulator.get("FlightCanvas", "categoryTotals"))[i][j]);
            }
        }
        assertFalse((Boolean) Emulator.get("FlightCanvas", "vibrationOn"));
        assertEquals(6, Emulator.getInt("FlightCanvas", "languageSetting"));
        assertFalse((Boolean) Emulator.call("FlightCanvas", "needsLanguageSelection"));

        // Without the language byte the language is -1 and asked again; without the vibration
        // byte vibration is on.
        writeRecord(Arrays.copyOf(saved, 273));
        Emulator.call("FlightCanvas", "loadStats");
        assertEquals(-1, Emulator.getInt("FlightCanvas", "languageSetting"));
        assertFalse((Boolean) Emulator.get("FlightCanvas", "vibrationOn"));
        assertTrue((Boolean) Emulator.call("FlightCanvas", "needsLanguageSelection"));
        writeRecord(Arrays.copyOf(saved, 272));
        Emulator.call("FlightCanvas", "loadStats");
        assertTrue((Boolean) Emulator.get("FlightCanvas", "vibrationOn"));
        assertEquals(-1, Emulator.getInt("FlightCanvas", "languageSetting"));
        // An empty record is replaced by the figures in memory.
        writeRecord(new byte[0]);
        Emulator.call("FlightCanvas", "loadStats");
        assertEquals(274, Emulator.record().length);
    }

    /** Entry index of a chunk file, cut out by its little-endian size header. */
    private static byte[] entry(String file, int count, int index) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get("src/main/resources", file))).order(ByteOrder.LITTLE_ENDIAN);
        int at = 4 * count;
        for (int i = 0; i < index; i++) {
            at += b.getInt(4 * i);
        }
        return Arrays.copyOfRange(b.array(), at, at + b.getInt(4 * index));
    }

    private static byte[] read(int entry) throws Exception {
        return (byte[]) Emulator.call("FlightCanvas", "readChunk", entry);
    }

    @Test
    public void c_chunkReaderFindsEntriesAcrossChunksAndSharesOrReopensStreams() throws Exception {
        idle();
        // chunkOffsets: entries 0..6 are in r0, 7..9 in r1.
        Emulator.call("FlightCanvas", "setChunkTable", "r", 38, Emulator.get("FlightCanvas", "chunkOffsets"));
        assertArrayEquals(entry("r0", 7, 6), read(6));
        assertArrayEquals(entry("r1", 3, 0), read(7));
        assertEquals("r1", Emulator.get("FlightCanvas", "currentResourceName"));
        Object stream = Emulator.get("FlightCanvas", "chunkStream");
        assertArrayEquals(entry("r1", 3, 2), read(9));
        assertSame(stream, Emulator.get("FlightCanvas", "chunkStream"));
        assertArrayEquals(entry("r1", 3, 1), read(8));
        assertNotSame(stream, Emulator.get("FlightCanvas", "chunkStream"));
        // A new table opens its own file even where its chunk number, 1, is the one open.
        Emulator.call("FlightCanvas", "setChunkTable", "fn", 8, Emulator.get("FlightCanvas", "fnChunks"));
        assertArrayEquals(entry("fn1", 1, 0), read(1));
        assertNull(read(8));
        Emulator.call("FlightCanvas", "closeChunk");
    }
}
