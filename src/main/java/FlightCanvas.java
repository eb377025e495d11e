/*
 * Runs a fixed 176 by 220 full-screen game canvas. One thread steps update and render about every
 * 65 ms, and input, sound, text and save data all live in static state that every screen shares.
 * Screens form a numbered state machine: requestScreen records a target, and applyScreenChange,
 * run at the end of each update, switches to it and starts a staged loader that loads one asset
 * per frame from chunked resource files through readChunk. Text is stored as indices into a glyph
 * table read from the fn resources, fonts are cached per number and swapped in by restoreFont, and
 * pages come from a per-language PACK file, with inserted strings expanded on first use. Sounds
 * are handed to a worker through queuedSound; pausing releases the players and resuming reloads
 * them, while statistics and options persist as one little-endian record in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class FlightCanvas extends GameCanvas
implements Runnable {
    /**
     * Chunk table for the fn resources: each pair of neighbouring values bounds one chunk, so
     * entry e sits alone in chunk e. fn0 holds the character table, and font f uses fn(1 + 2f) for
     * its header and the next chunk for its image.
     */
    public static final int[] fnChunks = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Chunk table for the loader resource: one chunk, ld0, with entries 0 and 1 (definition, then
     * image), read by buildSprite in loadLoaderAssets.
     */
    public static final int[] ldChunks = {0, 2};
    /**
     * Chunk table for mg: one chunk, mg0, with six entries, the three definition and image pairs
     * loaded by loadStartupAssets and loadLoaderAssets.
     */
    public static final int[] mgChunks = {0, 6};
    /**
     * Chunk table for s: one chunk, s0, with entries 0 and 1, from which the splash sprite is
     * built.
     */
    public static final int[] sChunks = {0, 2};
    /**
     * Chunk boundaries for the r resources, r0, r1 and so on. Entry 8, for example, lies in [7,
     * 10), so readChunk opens r1 and reads its second entry; consecutive entries in one chunk
     * share a single open stream.
     */
    public static final int[] chunkOffsets = {0, 7, 10, 13, 16, 18, 20, 22, 24, 26, 29, 34, 37, 39, 42, 46, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 61, 64, 68, 70, 74, 75, 76, 78, 79, 80, 81, 84, 86};
    public static String resourcePrefix;
    public static String currentResourceName;
    /**
     * offsetTable is the active chunk table. currentChunk is the chunk whose stream and size
     * tables are open, or -1, which makes the next readChunk open a fresh stream.
     */
    public static int[] offsetTable;
    public static int currentChunk;
    public static int chunkEntryCount;
    /**
     * Offset and size of each entry of the open chunk, counted from the start of the resource and
     * so including the size header.
     */
    public static int[] entryOffsets;
    public static int[] entrySizes;
    public static InputStream chunkStream;
    /**
     * Bytes consumed from chunkStream so far; readChunk compares it with an entry's offset to
     * choose between skipping forward and reopening.
     */
    public static int chunkPosition;
    private static boolean exitRequested;
    private static boolean hasInfoUrl;
    public static String pendingUrl;
    public static String infoUrl;
    /**
     * Maps a glyph index to its character. encodeText searches it linearly and decodeText indexes
     * it directly, so every encoded text depends on this order.
     */
    private static char[] charTable;
    public static byte spaceWidth;
    public static byte fontSpacing;
    public static int fontHeight;
    private static int glyphCount;
    private static int compositeCount;
    private static int fontHeaderValue;
    /**
     * Working glyph tables of the selected font, each indexed by glyph index. restoreFont replaces
     * these references with the arrays cached for another font.
     */
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphBaselines;
    private static byte[] glyphSourceX;
    private static byte[] glyphSourceY;
    /**
     * For each glyph, its first index into compositeParts when it is built from two other glyphs,
     * or -1 for a plain glyph cut from the font image.
     */
    private static short[] glyphComposites;
    private static short[] compositeParts;
    private static byte[] compositeOffsetX;
    private static byte[] compositeOffsetY;
    private static ImageSet fontImage;
    private static int fontAscent;
    private static int charSpacing;
    private static int currentFont = -1;
    /**
     * Per-font caches, indexed by font number 0 to 2, that saveFont fills and restoreFont reads
     * back.
     */
    private static byte[][][] fontByteTables;
    private static short[][][] fontPartTables;
    private static byte[][][] fontSourceTables;
    /**
     * Six metrics per font, in this order: space width, spacing, height, ascent, composite count
     * and the last 16-bit header value.
     */
    private static int[][] fontMetrics;
    private static short[][] fontCompositeTables;
    private static ImageSet[] fontImages;
    /**
     * Raw text of pages that contain insert markers, stored by slot. pageIds gives each slot's
     * page number, and builtPages holds the expanded copy that getPage returns.
     */
    public static short[][] pageData;
    public static short[][] builtPages;
    private static short[] pageIds;
    /**
     * Encoded insert strings indexed by insert id. buildPageData builds them on demand, and
     * clearPageCaches drops them when the language changes.
     */
    private static short[][] stringTables;
    private static int pageCount = 0;
    /**
     * Encoded text of each page, indexed by page number. Pages that need inserts are null here,
     * which sends getPage to builtPages instead.
     */
    private static short[][] pages;
    private static byte languageIndex;
    /**
     * State of pack 0: the language index it currently holds (-1 when none), then the first page
     * number and page count read from the pack.
     */
    private static short[] packState = new short[3];
    /**
     * Five cached line tables from splitLines, each tagged with its page number in element 0. When
     * all five are in use, they are replaced round robin starting at lineCacheNext.
     */
    private static short[][] lineCache = new short[5][];
    private static byte lineCacheNext;
    private static int lineSpacing;
    public static short[][] indexTexts;
    public static int[] indexIds;
    public static boolean textLoaded;
    /**
     * Priority per sound resource number, that is the low nine bits of a sound id. A playing sound
     * blocks any new sound whose priority is not strictly higher.
     */
    private static int[] soundPriorities;
    private static byte musicVolume;
    private static byte effectVolume;
    private static long lastSoundTime;
    private static boolean musicEnabled;
    private static boolean effectsEnabled;
    private static boolean vibrationEnabled;
    private static boolean soundSuspended;
    private static boolean soundRestoring;
    private static boolean voiceAcquiring;
    /**
     * Eight voice slots kept in parallel arrays: the player, its input stream, the type bits, the
     * sound id (-1 when empty) and the loop count last set.
     */
    private static Player[] players;
    private static InputStream[] playerStreams;
    private static int[] playerTypes;
    private static int[] playerSounds;
    public static int[] playerLoops;
    /**
     * Number of started players of each of the two playable types, recounted by refreshVoiceStates
     * before each playSound.
     */
    private static byte[] activeCounts;
    /**
     * Slot of the current music voice, or -1. stopAllVoices(false) skips this slot, and
     * acquireVoice never reuses it for another sound.
     */
    private static byte musicSlot;
    /**
     * Music state captured by suspendSound (sound id, remaining loops and media time) so that
     * restoreSoundState can resume from the same point.
     */
    private static int suspendedMusic;
    private static int suspendedLoops;
    private static long suspendedMediaTime;
    private static String[] mimeTypes;
    /**
     * Music requested while sound was suspended. restoreSoundState queues it after the players are
     * reloaded, and stopAllVoices or stopping the same sound cancels it.
     */
    private static int deferredSound;
    private static int deferredLoops;
    public static Thread soundThread;
    private static SoundThread soundRunner;
    /**
     * Handshake with the sound worker: soundThreadHold asks it to stay parked, and soundThreadIdle
     * says it is sleeping between passes and not touching any player.
     */
    private static int restartSlot;
    private static boolean soundThreadIdle;
    private static boolean soundThreadHold;
    private static boolean soundThreadRunning;
    /**
     * Requests for the worker. queuedSound and queuedLoops describe the next sound to play,
     * releaseSound asks it to stop one id, and -1 means no request.
     */
    public static int queuedSound;
    public static int queuedLoops;
    public static int releaseSound;
    /**
     * saveFailed, once set, blocks every later record read and write. saveErrorState is 0 for no
     * error, 1 for a new failure and 2 once the error screen waits for a key.
     */
    public static boolean saveFailed;
    public static byte saveErrorState;
    /**
     * In input mode 1, the key queries test their second mask instead of the first.
     */
    public static int inputMode;
    /**
     * Key bitmasks with one bit per keyCodes row. keysHeld tracks keys that are down, keysPressed
     * collects presses until the next frame, keysFrame is what update sees this frame, and
     * keysRepeat adds held keys for auto repeat.
     */
    public static long keysHeld;
    public static long keysPressed;
    public static long keysFrame;
    public static long keysRepeat;
    private static long lastRepeatTime;
    private static int inputBlockFrames;
    /**
     * The last eight digits typed, kept below cheatModulus (10^8); matching either of two fixed
     * values sets a bit in cheatFlags.
     */
    private static int cheatCode;
    private static int cheatModulus;
    private static boolean cheatEnabled;
    private static long autoReleaseKeys;
    private static final int[][] keyCodes;
    public static int cheatFlags;
    public static FlightCanvas instance;
    public static Display display;
    /**
     * When set, run sleeps so that each frame takes at least 65 ms.
     */
    public static boolean frameLimit;
    private static long frameTime;
    private static long lastFrameTime;
    /**
     * Bit flags tested throughout: 1 keeps run looping, 2 marks the game paused, 4 allows pausing,
     * and 8 makes run wait until the game is paused.
     */
    public static int state;
    private static Graphics screenGraphics;
    public static Random random;
    /**
     * Frame gap in milliseconds that run treats as an interruption and answers by pausing. It
     * stays -1 unless c.p sets it, and then hideNotify no longer pauses.
     */
    public static short pauseThreshold;
    public static boolean soundStarted;
    private static byte renderBlock;
    private static final short[] cosTable;
    public static flightct midlet;
    public static boolean titleInputSeen;
    public static boolean vendorBuild;
    /**
     * Sprite slots 0 to 48, filled by loadSprite and set to null to free them as screens change.
     */
    public static SpriteData[] sprites;
    public static SpriteData splashSprite;
    public static SpriteData loaderSprite;
    /**
     * Makes update and render alternate: update runs only while this is clear and then sets it,
     * and render runs only while it is set and then clears it.
     */
    public static boolean frameUpdated;
    private static int splashFrame;
    /**
     * Current screen number. pendingScreen is the requested one, committed at the end of update,
     * and lastScreen is the one before the last switch.
     */
    public static int screen;
    private static int lastScreen;
    private static int pendingScreen;
    public static boolean inGame;
    /**
     * Offscreen image holding the static menu backdrop, drawn once from sprites 45 and 46 so that
     * those sprites can be freed afterwards.
     */
    public static Image backgroundImage;
    public static int backgroundWidth;
    public static int backgroundHeight;
    public static boolean sessionFlag;
    public static GameSession session;
    public static Animator[] animators;
    public static Animator mainAnimator;
    public static Animator auxAnimator;
    public static Animator arrowAnimator;
    public static int gameMode;
    public static int firstArrowSequence;
    public static int secondArrowSequence;
    public static int planeSlot;
    public static int planeImageEntry;
    public static int planeDefinitionEntry;
    public static int planeDrawFrame;
    public static int hangarSlot;
    public static int hangarImageEntry;
    public static int hangarDefinitionEntry;
    public static int[] laneFrames;
    public static int toggleTimer;
    public static int splashTimer;
    public static int menuX;
    public static int menuY;
    public static int sidebarWidth;
    public static int maskX;
    public static int maskRightX;
    public static int maskHeight;
    public static int panelX;
    public static int panelY;
    public static int stripY;
    public static int markerStep;
    public static int tipY;
    public static boolean splashPending;
    public static int blinkCounter;
    public static boolean pauseDrawn;
    public static int promptTimer;
    public static boolean landscape;
    public static boolean wideScreen;
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * Loader progress: loadStep counts update calls, loadSteps is the screen's step count, and
     * loadStepWidth is how far the bar moves per step.
     */
    public static int loadStep;
    public static int loadSteps;
    public static int loadStepWidth;
    public static boolean loading;
    public static boolean showTip;
    public static int tipText;
    public static int tipLines;
    public static int tipHeight;
    public static boolean startPressed;
    public static byte[] resourceData;
    public static int loaderWidth;
    public static int introStep;
    public static boolean introActive;
    public static boolean showLoadingText;
    /**
     * Screen metrics and positions from computeLayoutValues. Entries 2 and 3 are width and height,
     * 4 and 5 the origin, and 143 and 144 the soft key label widths kept by setSoftKeys.
     */
    public static int[] layout;
    /**
     * Statistics for each of four game modes; saveStats writes them in exactly this order and
     * loadStats reads them back the same way.
     */
    public static int[] averageScores;
    public static int[] bestScores;
    public static int[] lastScores;
    public static int[] bestPeaks;
    public static int[] totalScores;
    public static int[][] categoryTotals;
    public static int[] playCounts;
    public static int languageSetting;
    public static int saveMode;
    public static boolean musicOn;
    public static boolean vibrationOn;

    static {
        // Sound defaults: full music and effect volume, both enabled, no vibration, no voices
        // loaded and nothing queued or deferred.
        soundPriorities = new int[]{6, 5, 6};
        musicVolume = 100;
        effectVolume = 100;
        lastSoundTime = System.currentTimeMillis();
        musicEnabled = true;
        effectsEnabled = true;
        vibrationEnabled = false;
        soundSuspended = false;
        soundRestoring = false;
        voiceAcquiring = false;
        // Eight voice slots, and one active counter for each of the two playable sound types (0
        // and 1).
        players = new Player[8];
        playerStreams = new InputStream[8];
        playerTypes = new int[8];
        playerSounds = new int[8];
        playerLoops = new int[8];
        activeCounts = new byte[2];
        musicSlot = -1;
        suspendedMusic = -1;
        // MIME type per sound type, indexed by bits 13 and 14 of a sound id; types 2 and 3 have no
        // entry and are refused by acquireVoice and playSound.
        mimeTypes = new String[]{"audio/midi", "audio/midi"};
        deferredSound = -1;
        restartSlot = -1;
        soundThreadIdle = false;
        soundThreadHold = false;
        queuedSound = -1;
        queuedLoops = 0;
        releaseSound = -1;
        saveFailed = false;
        saveErrorState = 0;
        keysHeld = 0L;
        keysPressed = 0L;
        keysFrame = 0L;
        keysRepeat = 0L;
        lastRepeatTime = 0L;
        inputBlockFrames = 0;
        // Cheat input is on from the start; initInput later sets the modulus that keeps only the
        // last eight digits.
        cheatEnabled = true;
        // key codes per input bit: digits, '#', '*', soft keys, fire and directions
        keyCodes = new int[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
                {-3}, {-4}, {-1}, {-2}, new int[0], {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        // Starts with the frame cap on and state 1, so run keeps looping; the constructor adds bit
        // 4 once setup is done.
        frameLimit = true;
        lastFrameTime = 0L;
        state = 1;
        screenGraphics = null;
        soundStarted = false;
        renderBlock = 0;
        // cosine of 0..90 degrees in 2 degree steps, scaled by 1000
        cosTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
                809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
                207, 173, 139, 104, 69, 34, 0};
        frameUpdated = false;
    }

    /**
     * Chooses which resource family readChunk reads: the file name is prefix plus chunk number,
     * and table maps entry numbers to chunks. Resetting currentChunk forces the next read to open
     * a new stream, even when the new table uses chunk numbers that were open before.
     */
    private static void setChunkTable(String prefix, int size, int[] table) {
        resourcePrefix = prefix;
        offsetTable = table;
        currentChunk = -1;
    }

    /**
     * Drops the size tables and closes the open chunk stream, ignoring errors from close.
     * currentChunk -1 makes the next readChunk start over.
     */
    private static void closeChunk() {
        entryOffsets = null;
        entrySizes = null;
        try {
            chunkStream.close();
        }
        catch (Exception e) {
        }
        chunkStream = null;
        currentChunk = -1;
    }

    /**
     * Returns the bytes of one entry while keeping the chunk stream open between calls, so
     * consecutive entries cost only a skip. Any failure, including an entry that falls outside the
     * table, ends in the catch and returns null.
     */
    private static byte[] readChunk(int entry) {
        try {
            int chunk = -1;
            // Finds the chunk whose range [table[i], table[i + 1]) holds entry; with chunkOffsets,
            // entry 8 gives chunk 1.
            for (int i = 0; i < offsetTable.length - 1; ++i) {
                if (entry >= offsetTable[i] && entry < offsetTable[i + 1]) {
                    chunk = i;
                    break;
                }
            }
            if (currentChunk != chunk) {
                currentChunk = chunk;
                // Number of entries in this chunk, 10 - 7 = 3 for chunk 1 of chunkOffsets; this is
                // also the number of sizes in the header.
                chunkEntryCount = offsetTable[chunk + 1] - offsetTable[chunk];
                entryOffsets = new int[chunkEntryCount];
                entrySizes = new int[chunkEntryCount];
                // Resource name is the prefix followed by the chunk number, for example r1.
                currentResourceName = new StringBuffer().append(resourcePrefix).append(currentChunk).toString();
                if (chunkStream != null) {
                    chunkStream.close();
                    chunkStream = null;
                }
                chunkStream = openResource(currentResourceName);
                // the chunk starts with one little-endian size per entry
                chunkPosition = 4 * chunkEntryCount;
                // The first entry starts right after the size header, 12 bytes in for a
                // three-entry chunk, and each later offset adds the previous entry's size.
                entryOffsets[0] = chunkPosition;
                for (int i = 0; i < chunkEntryCount; ++i) {
                    entrySizes[i] = readIntLE(chunkStream);
                }
                for (int i = 1; i < chunkEntryCount; ++i) {
                    entryOffsets[i] = entryOffsets[i - 1] + entrySizes[i - 1];
                }
            }
            // Position of entry within its chunk: entry 8 in chunk 1 is index 8 - 7 = 1.
            int index = entry - offsetTable[currentChunk];
            // Reading forward skips the gap. Going backward reopens the resource and skips from
            // its start, because the stream cannot rewind; reading entries in descending order
            // therefore reopens the file each time.
            if (entryOffsets[index] > chunkPosition) {
                chunkStream.skip(entryOffsets[index] - chunkPosition);
            } else if (entryOffsets[index] < chunkPosition) {
                chunkStream.close();
                chunkStream = openResource(currentResourceName);
                chunkStream.skip(entryOffsets[index]);
            }
            int size = entrySizes[index];
            byte[] data = new byte[size];
            chunkStream.read(data, 0, size);
            // Records where the stream now stands so the next call can skip forward from here.
            chunkPosition = entryOffsets[index] + size;
            return data;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static short unsignedByte(byte[] d, int offset) {
        return (short)(d[offset] & 0xFF);
    }

    /**
     * Little-endian 16-bit value, low byte first: bytes 0x34 0x12 give 0x1234.
     */
    public static short readShortLE(byte[] d, int offset) {
        return (short)((d[offset] & 0xFF) + ((d[offset + 1] & 0xFF) << 8));
    }

    /**
     * Big-endian unsigned 16-bit value, high byte first, used for the character and font tables:
     * bytes 0x12 0x34 give 0x1234, in the range 0 to 65535.
     */
    private static int readUnsignedShort(byte[] d, int offset) {
        return (d[offset + 1] & 0xFF) + ((d[offset] & 0xFF) << 8) & 0xFFFF;
    }

    /**
     * Little-endian 32-bit value made from four stream bytes; an IOException yields 0.
     */
    private static int readIntLE(InputStream in) {
        try {
            return (in.read() & 0xFF) + ((in.read() & 0xFF) << 8) + ((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 24);
        }
        catch (IOException e) {
            return 0;
        }
    }

    /**
     * Reads optional tuning from resource c.p: a music volume byte, an effect volume byte, one
     * ignored byte, then a signed short pause threshold. A zero value keeps the default, and a
     * missing or short file leaves whatever was read so far, with pauseThreshold -1 if it was not
     * reached.
     */
    private static void loadSettings() {
        pauseThreshold = -1;
        DataInputStream in = null;
        try {
            in = openResource("c.p");
            byte value = in.readByte();
            if (value != 0) {
                musicVolume = value;
            }
            value = in.readByte();
            if (value != 0) {
                effectVolume = value;
            }
            in.readByte();
            short threshold = in.readShort();
            if (threshold != 0) {
                pauseThreshold = threshold;
            }
            in.close();
        }
        catch (Throwable e) {
            try {
                in.close();
            }
            catch (Throwable e2) {
            }
        }
    }

    public static boolean hasInfoUrl() {
        return hasInfoUrl;
    }

    private static boolean isExiting() {
        return exitRequested;
    }

    /**
     * Hands pendingUrl to the platform once, clearing it first so a second call does nothing. The
     * half-second sleep comes before exitGame goes on to notifyDestroyed.
     */
    private static void openPlatformUrl() {
        if (pendingUrl != null) {
            String url = pendingUrl;
            pendingUrl = null;
            try {
                midlet.platformRequest(url);
                Thread.sleep(500L);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Reads the MIDlet-Info-URL property. hasInfoUrl is set only for a non-empty value, and a
     * missing property fails on trim and lands in the catch.
     */
    private static void loadInfoUrl() {
        try {
            infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim();
            if (infoUrl.length() > 0) {
                hasInfoUrl = true;
            }
        }
        catch (Exception e) {
            hasInfoUrl = false;
        }
    }

    /**
     * Arms the info URL so that exitGame opens it on the way out; without a URL nothing is armed.
     */
    public static void applyPendingUrl() {
        if (hasInfoUrl) {
            pendingUrl = infoUrl;
        }
    }

    /**
     * Loads the character table once and allocates empty caches for three fonts. currentFont -1
     * makes the next selectFont restore from the cache.
     */
    private static void initFontCaches() {
        loadCharTable();
        fontByteTables = new byte[3][5][];
        fontPartTables = new short[3][1][];
        fontSourceTables = new byte[3][2][];
        fontMetrics = new int[3][6];
        fontCompositeTables = new short[3][];
        fontImages = new ImageSet[3];
        currentFont = -1;
    }

    /**
     * Loads a font once. It reads the header entry 1 + 2 * font (fn1 for font 0, fn5 for font 2),
     * fills freshly allocated working glyph arrays indexed by glyph index, reads the image from
     * the next entry and caches everything through saveFont. A font whose image is already cached
     * returns at once.
     */
    private static void loadFont(int font) {
        if (fontImages[font] != null) {
            return;
        }
        setChunkTable("fn", 7, fnChunks);
        int entry = 1 + (font << 1);
        byte[] header = readChunk(entry);
        // Plain header: height, ascent and space width in bytes 0 to 2, with spacing at byte 3.
        int offset = 3;
        byte height = header[0];
        byte ascent = header[1];
        spaceWidth = header[2];
        boolean extended = false;
        // "FAC" marks an extended header that also lists composite glyphs
        if (height == 70 && ascent == 65 && spaceWidth == 67) {
            extended = true;
            height = header[3];
            ascent = header[4];
            spaceWidth = header[5];
            offset = 6;
        }
        // Spacing follows the three metrics. Next comes a big-endian glyph count; extended headers
        // then add the composite count at bytes 9 and 10; one more 16-bit value closes the header.
        fontSpacing = header[offset];
        ++offset;
        fontAscent = ascent;
        fontHeight = height;
        glyphCount = readUnsignedShort(header, offset);
        offset += 2;
        compositeCount = 0;
        if (extended) {
            compositeCount = readUnsignedShort(header, 9);
            offset += 2;
        }
        fontHeaderValue = readUnsignedShort(header, offset);
        offset += 2;
        // The arrays are sized by the whole character table, so each glyph record writes directly
        // at its own glyph index.
        int count = charTable.length;
        glyphWidths = new byte[count];
        glyphHeights = new byte[count];
        glyphSourceX = new byte[count];
        glyphSourceY = new byte[count];
        glyphBaselines = new byte[count];
        glyphComposites = new short[count];
        charSpacing = fontSpacing;
        if (compositeCount > 0) {
            compositeParts = new short[compositeCount * 2];
            compositeOffsetX = new byte[compositeCount * 2];
            compositeOffsetY = new byte[compositeCount * 2];
        }
        fontByteTables[font] = new byte[5][];
        fontPartTables[font] = new short[1][];
        fontMetrics[font] = new int[6];
        fontSourceTables[font] = new byte[2][];
        short part = 0;
        // Each plain glyph record is 7 bytes: a big-endian glyph index, then width, height, source
        // x, source y and baseline offset.
        for (int i = 0; i < glyphCount; ++i) {
            int ch = readUnsignedShort(header, offset);
            offset += 2;
            glyphWidths[ch] = header[offset++];
            glyphHeights[ch] = header[offset++];
            glyphSourceX[ch] = header[offset++];
            glyphSourceY[ch] = header[offset++];
            glyphBaselines[ch] = header[offset++];
            glyphComposites[ch] = -1;
        }
        // Each composite record is 13 bytes: glyph index, width, height and baseline, then two
        // parts of glyph index plus x and y offsets. part therefore grows by two per composite.
        for (int i = 0; i < compositeCount; ++i) {
            int ch = readUnsignedShort(header, offset);
            offset += 2;
            glyphWidths[ch] = header[offset++];
            glyphHeights[ch] = header[offset++];
            glyphBaselines[ch] = header[offset++];
            glyphComposites[ch] = part;
            for (int n = 0; n < 2; ++n) {
                int partGlyph = readUnsignedShort(header, offset);
                offset += 2;
                compositeParts[part] = (short)partGlyph;
                compositeOffsetX[part] = header[offset++];
                compositeOffsetY[part] = header[offset++];
                ++part;
            }
        }
        // Glyph indices 0 and 1 become plain glyphs of space width. splitLines uses index 0 as its
        // soft break point.
        glyphWidths[0] = spaceWidth;
        glyphComposites[0] = -1;
        glyphWidths[1] = spaceWidth;
        glyphComposites[1] = -1;
        // The image is the entry after the header, in the next fn chunk. setFrame(0) picks the
        // first image frame; setFont selects others later through the high byte of its argument.
        byte[] imageData = readChunk(entry + 1);
        fontImage = new ImageSet();
        fontImage.load(imageData, 0);
        fontImage.setFrame(0);
        // Caches before closing: saveFont keeps the array references so restoreFont can swap this
        // font back in later.
        saveFont(font);
        currentFont = font;
        closeChunk();
    }

    /**
     * Makes font active, swapping in its cached tables only when it differs from currentFont, and
     * sets the spacing used by drawing, measuring and line wrapping.
     */
    private static void selectFont(int font, int spacing) {
        if (currentFont != font) {
            restoreFont(font);
        }
        currentFont = font;
        charSpacing = spacing;
    }

    /**
     * Selects font with its own stored spacing (metric 1).
     */
    private static void useFont(int font) {
        selectFont(font, fontMetrics[font][1]);
    }

    /**
     * Reads fn0 once: a big-endian count, then that many big-endian character codes. A character's
     * glyph index is its position in this table.
     */
    private static void loadCharTable() {
        if (charTable == null) {
            setChunkTable("fn", 7, fnChunks);
            byte[] table = readChunk(0);
            int offset = 0;
            int count = readUnsignedShort(table, 0);
            offset += 2;
            charTable = new char[count];
            for (int i = 0; i < count; ++i) {
                charTable[i] = (char)readUnsignedShort(table, offset);
                offset += 2;
            }
            closeChunk();
        }
    }

    /**
     * Encodes the string through the character table and draws all of it. encodeText returns null
     * when any character has no glyph, so the string may use only table characters.
     */
    public static void drawText(Graphics gfx, String text, int x, int y, int anchor) {
        short[] chars = encodeText(text);
        drawChars(gfx, chars, x, y, 0, chars.length - 1, anchor);
    }

    /**
     * Draws chars from start to end inclusive in the current font, honouring the Graphics anchor
     * bits baseline (0x40), bottom (0x20), vertical centre (2), horizontal centre (1) and right
     * (8). Returns without drawing when either index is past the end.
     */
    private static void drawChars(Graphics gfx, short[] chars, int x, int y, int start, int end, int anchor) {
        if (start >= chars.length) {
            return;
        }
        if (end >= chars.length) {
            return;
        }
        if ((anchor & 0x40) != 0) {
            y -= fontAscent;
        } else if ((anchor & 0x20) != 0) {
            y -= fontHeight;
        } else if ((anchor & 2) != 0) {
            y -= fontHeight >> 1;
        }
        // Horizontal anchors measure the range first. measureRange returns the widest
        // newline-separated segment, so centring a range with newlines uses its longest line.
        if ((anchor & 1) != 0) {
            x -= measureRange(chars, start, end) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= measureRange(chars, start, end);
        }
        // Glyphs are placed by baseline, fontAscent below the adjusted top.
        int baseline = y + fontAscent;
        // Saves the clip because drawGlyph narrows it for every glyph; it is restored after the
        // loop.
        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipW = gfx.getClipWidth();
        int clipH = gfx.getClipHeight();
        for (int i = start; i <= end; ++i) {
            int ch = chars[i] & 0xFFFF;
            // 0xFFFF, an insert marker, draws nothing and takes no space. 0xFFFE, a newline, only
            // advances by the space width, because breaking lines is drawPageBody's job.
            if (ch == 65535) continue;
            if (ch != 65534) {
                drawGlyph(gfx, ch, x, baseline);
                x += glyphWidths[ch] + charSpacing;
            } else {
                x += spaceWidth;
            }
        }
        gfx.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws one glyph by narrowing the clip to the glyph's box intersected with the current clip,
     * then drawing the whole font image offset so that the glyph's source rectangle lands exactly
     * on that box.
     */
    private static void drawGlyph(Graphics gfx, int ch, int x, int y) {
        if (glyphComposites[ch] != -1) {
            // a composite glyph is drawn as two other glyphs
            int part = glyphComposites[ch];
            int firstX;
            byte secondX;
            // A negative second x offset moves the first part right by that amount and puts the
            // second at x, so neither part starts left of x. Offsets 2 and -3, for example, draw
            // the parts at x + 3 and x.
            if (compositeOffsetX[part + 1] < 0) {
                firstX = -compositeOffsetX[part + 1];
                secondX = 0;
            } else {
                firstX = compositeOffsetX[part];
                secondX = compositeOffsetX[part + 1];
            }
            drawGlyph(gfx, compositeParts[part], x + firstX, y + compositeOffsetY[part]);
            ++part;
            drawGlyph(gfx, compositeParts[part], x + secondX, y + compositeOffsetY[part]);
            return;
        }
        // The glyph's top is the baseline minus its baseline offset.
        int left = x;
        int top = y - glyphBaselines[ch];
        byte width = glyphWidths[ch];
        byte height = glyphHeights[ch];
        int srcX = glyphSourceX[ch] & 0xFF;
        int srcY = glyphSourceY[ch] & 0xFF;
        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipW = gfx.getClipWidth();
        int clipH = gfx.getClipHeight();
        int nx = left;
        int ny = top;
        boolean skip = false;
        // Left edge of the intersection is the later of the glyph edge and the clip edge. A glyph
        // lying wholly right of, below, left of or above the clip is skipped.
        if (left <= clipX && clipX < left + width) {
            nx = clipX;
        } else if (clipX >= left + width) {
            skip = true;
        }
        if (top <= clipY && clipY < top + height) {
            ny = clipY;
        } else if (clipY >= top + height) {
            skip = true;
        }
        if (clipX + clipW < left || clipY + clipH < top) {
            skip = true;
        }
        // Width runs to the earlier of the glyph's right edge and the clip's right edge. A glyph
        // at x 10 with width 6 and a clip from 0 to 14 gives nx 10 and cw 4; height works the same
        // way.
        int cw = (left + width <= clipW + clipX ? left + width : clipX + clipW) - nx;
        int chh = (top + height <= clipH + clipY ? top + height : clipY + clipH) - ny;
        if (skip) {
            return;
        }
        gfx.setClip(nx, ny, cw, chh);
        // Anchor 20 is TOP|LEFT. Subtracting the source position lines the glyph cell up with left
        // and top.
        fontImage.drawCurrent(gfx, left - srcX, top - srcY, 20);
        gfx.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Width of the widest line in chars, without the trailing spacing.
     */
    public static int getTextWidth(short[] chars) {
        return measureRange(chars, 0, chars.length - 1);
    }

    /**
     * Adds width plus spacing for each glyph from start to end inclusive, restarts at each newline
     * while keeping the widest line, and drops the final spacing. Widths 5 and 6 with spacing 1
     * give (5 + 1) + (6 + 1) - 1 = 12. Null or empty text gives -charSpacing.
     */
    private static int measureRange(short[] text, int start, int end) {
        int maxW = 0;
        int w = 0;
        if (text != null) {
            for (int i = start; i <= end; ++i) {
                int ch = text[i] & 0xFFFF;
                if (ch == 65535) continue;
                if (ch != 65534) {
                    w += glyphWidths[ch] + charSpacing;
                } else {
                    if (w > maxW) {
                        maxW = w;
                    }
                    w = 0;
                }
            }
        }
        if (w > maxW) {
            maxW = w;
        }
        return maxW - charSpacing;
    }

    private static void setFontFrame(int frame) {
        fontImage.setFrame(frame);
    }

    /**
     * Stores references to the working tables under font. loadFont allocates fresh arrays for
     * every font, so cached fonts never share arrays.
     */
    private static void saveFont(int font) {
        fontByteTables[font][0] = glyphHeights;
        fontByteTables[font][1] = glyphWidths;
        fontByteTables[font][2] = glyphBaselines;
        fontByteTables[font][3] = compositeOffsetX;
        fontByteTables[font][4] = compositeOffsetY;
        fontPartTables[font][0] = compositeParts;
        fontSourceTables[font][0] = glyphSourceX;
        fontSourceTables[font][1] = glyphSourceY;
        fontCompositeTables[font] = glyphComposites;
        fontMetrics[font][0] = spaceWidth;
        fontMetrics[font][1] = fontSpacing;
        fontMetrics[font][2] = fontHeight;
        fontMetrics[font][3] = fontAscent;
        fontMetrics[font][4] = compositeCount;
        fontMetrics[font][5] = fontHeaderValue;
        fontImages[font] = fontImage;
    }

    /**
     * Swaps a previously saved font into the working statics. The font must have been loaded by
     * loadFont first, otherwise its cache entries are still null.
     */
    private static void restoreFont(int font) {
        glyphHeights = fontByteTables[font][0];
        glyphWidths = fontByteTables[font][1];
        glyphBaselines = fontByteTables[font][2];
        compositeOffsetX = fontByteTables[font][3];
        compositeOffsetY = fontByteTables[font][4];
        compositeParts = fontPartTables[font][0];
        glyphSourceX = fontSourceTables[font][0];
        glyphSourceY = fontSourceTables[font][1];
        glyphComposites = fontCompositeTables[font];
        spaceWidth = (byte)fontMetrics[font][0];
        fontSpacing = (byte)fontMetrics[font][1];
        fontHeight = fontMetrics[font][2];
        fontAscent = fontMetrics[font][3];
        compositeCount = fontMetrics[font][4];
        fontHeaderValue = fontMetrics[font][5];
        fontImage = fontImages[font];
    }

    /**
     * Linear search of the slots that hold insert pages; returns -1 when page has no slot.
     */
    private static int findPageIndex(int page) {
        for (int i = 0; i < pageCount; ++i) {
            if (pageIds[i] == page) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Expands the page in slot index by replacing each pair of 0xFFFF and insert id with that
     * insert's encoded string. The first pass sizes the output and builds any missing inserts, and
     * the second copies. [5, 0xFFFF, 2, 7] with insert 2 being '*' gives length 4 - 2 + 1 = 3 and
     * the result [5, glyph of '*', 7].
     */
    private static short[] buildPageData(int index) {
        short[] original = pageData[index];
        int len = original.length;
        for (int i = 0; i < original.length; ++i) {
            // 0xFFFF followed by a string id is replaced by that string
            if ((original[i] & 0xFFFF) == 65535) {
                // Removes the marker and id from the length, then adds the insert's length.
                len -= 2;
                ++i;
                short table = original[i];
                if (stringTables[table] == null) {
                    stringTables[table] = buildStringTable(table);
                }
                len += stringTables[table].length;
            }
        }
        int offset = 0;
        short[] out = new short[len];
        for (int i = 0; i < original.length; ++i) {
            if ((original[i] & 0xFFFF) == 65535) {
                ++i;
                for (int j = 0; j < stringTables[original[i]].length; ++j) {
                    out[offset++] = stringTables[original[i]][j];
                }
            } else {
                out[offset++] = original[i];
            }
        }
        return out;
    }

    /**
     * Forgets all expanded pages and insert strings so they are rebuilt from the current
     * language's text. The bounds 46 and 41 equal the array sizes set up in initPages.
     */
    private static void clearPageCaches() {
        if (builtPages != null) {
            for (int i = 0; i < 46; ++i) {
                builtPages[i] = null;
            }
        }
        if (stringTables != null) {
            for (int i = 0; i < 41; ++i) {
                stringTables[i] = null;
            }
        }
    }

    /**
     * Reads a signed 16-bit count and then that many big-endian shorts. On an error it returns the
     * partly filled array, or null when the count itself could not be used.
     */
    private static short[] readShortArray(DataInputStream in) {
        short[] arr = null;
        try {
            short count = in.readShort();
            arr = new short[count];
            for (int i = 0; i < count; ++i) {
                arr[i] = (short)(((in.readByte() & 0xFF) << 8) + (in.readByte() & 0xFF));
            }
        }
        catch (Exception e) {
        }
        return arr;
    }

    /**
     * Returns readUTF's string, or null on any error.
     */
    private static String readUtf(DataInputStream in) {
        String r = null;
        try {
            r = in.readUTF();
        }
        catch (Exception e) {
        }
        return r;
    }

    /**
     * Returns the line table for page at maxWidth, recomputing it when the cached one was made
     * with a different width, spacing or font. splitLines leaves -1 as the page tag, so the page
     * number is written afterwards to make the slot findable.
     */
    private static short[] getPageLines(int page, int maxWidth) {
        int index = findLineCacheSlot(page, true);
        if (lineCache[index] == null || lineCache[index][1] != maxWidth || lineCache[index][2] != charSpacing || lineCache[index][3] != currentFont) {
            lineCache[index] = splitLines(getPage(page), maxWidth);
            lineCache[index][0] = (short)page;
        }
        return lineCache[index];
    }

    /**
     * Greedy word wrap over encoded text: a line ends at a newline, at the last glyph index 0
     * seen, or mid-word when the line has no such break. With a=b=c=d=5, index 0 = 3, spacing 1
     * and maxWidth 20, "ab cd" reaches width 22 > 21 at c, so the first line ends at index 2 with
     * width 12 and the second at index 4 with width 11.
     */
    private static short[] splitLines(short[] text, int maxWidth) {
        // header: page, width, spacing, font; then end index and width of each line
        int[] t = new int[text.length * 2 + 4];
        // -1 is the page tag placeholder that getPageLines overwrites.
        t[0] = -1;
        t[1] = maxWidth;
        t[2] = charSpacing;
        t[3] = currentFont;
        int index = 4;
        int lineStart = 0;
        int w = 0;
        int breakIndex = 0;
        int breakWidth = 0;
        // i is a short, so text must stay below 32768 glyphs.
        for (short i = 0; i < text.length; ++i) {
            if ((text[i] & 0xFFFF) == 65534) {
                t[index++] = i;
                t[index++] = w;
                lineStart = i + 1;
                w = 0;
                breakIndex = i;
                breakWidth = 0;
            } else {
                // Glyph index 0 is a soft break point: remember that the line could end here and
                // how wide it is so far.
                if (text[i] == 0) {
                    breakIndex = i;
                    breakWidth = w;
                }
                w += glyphWidths[text[i] & 0xFFFF] + charSpacing;
                // The limit allows one extra spacing because measuring drops the final spacing.
                if (w > maxWidth + charSpacing) {
                    // No usable break point on this line (none seen yet, or the last one already
                    // ended the previous line), so the line breaks just before the current glyph
                    // and is measured directly.
                    if (breakIndex == 0 || index > 4 && breakIndex == t[index - 2]) {
                        breakIndex = i - 1;
                        breakWidth = measureRange(text, lineStart, i - 1);
                    }
                    t[index++] = breakIndex;
                    t[index++] = breakWidth;
                    lineStart = breakIndex + 1;
                    // The width carried into the new line is measured from its start up to and
                    // including the current glyph.
                    w = measureRange(text, lineStart, i);
                }
            }
        }
        // Closes the last line unless the text ended right after a break.
        if (text.length > 0 && lineStart != text.length) {
            t[index++] = text.length - 1;
            t[index++] = w;
        }
        short[] ret = new short[index];
        for (int i = 0; i < index; ++i) {
            ret[i] = (short)t[i];
        }
        return ret;
    }

    /**
     * Returns the slot that caches page. Otherwise, when allocateNew is set, it returns the first
     * empty slot, or evicts and returns the round-robin victim lineCacheNext; without allocateNew
     * it returns -1.
     */
    private static int findLineCacheSlot(int page, boolean allocateNew) {
        int free = -1;
        for (int i = 0; i < 5; ++i) {
            if (lineCache[i] == null) {
                if (allocateNew && free < 0) {
                    free = i;
                }
            } else if (lineCache[i][0] == page) {
                return i;
            }
        }
        if (free >= 0) {
            return free;
        }
        if (allocateNew) {
            byte oldest = lineCacheNext;
            evictLineCache(lineCacheNext);
            return oldest;
        }
        return -1;
    }

    /**
     * Clears slot, ignoring -1 and empty slots. The round-robin pointer moves past the slot only
     * when it was the next victim.
     */
    private static void evictLineCache(int slot) {
        if (slot >= 0 && slot < 5 && lineCache[slot] != null) {
            if (lineCacheNext == slot) {
                lineCacheNext = (byte)((lineCacheNext + 1) % 5);
            }
            lineCache[slot] = null;
        }
    }

    /**
     * Allocates storage for 228 pages, 46 insert-page slots and 41 insert strings, marks pack 0 as
     * not loaded and empties every slot id. It must run before setLanguage and loadTextPack.
     */
    public static void initPages() {
        loadCharTable();
        pages = new short[228][];
        for (int i = 0; i < 1; ++i) {
            packState[0] = -1;
        }
        builtPages = new short[46][];
        pageData = new short[46][];
        pageIds = new short[46];
        pageCount = 0;
        for (int i = 0; i < 46; ++i) {
            pageIds[i] = -1;
        }
        stringTables = new short[41][];
    }

    /**
     * Reads resource I: a byte count, a byte highest id, then count pairs of id byte and UTF
     * string, stored encoded at their ids. An error stops the reading and keeps what was stored.
     */
    public static void loadIndex() {
        try {
            DataInputStream in = openResource("I");
            byte idCount = in.readByte();
            byte maxId = in.readByte();
            indexTexts = new short[maxId + 1][];
            indexIds = new int[idCount];
            for (int i = 0; i < idCount; ++i) {
                indexIds[i] = in.readByte();
                indexTexts[indexIds[i]] = encodeText(readUtf(in));
            }
            in.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Switches the text language. It empties the insert-page slots, reloads pack 0 if one was
     * loaded (its mark is cleared first, so loadTextPack reads it again and re-registers insert
     * pages even for the same language), then drops line tables and expanded pages so no old
     * text is drawn.
     */
    public static void setLanguage(int language) {
        languageIndex = (byte)language;
        pageCount = 0;
        for (int i = 0; i < 46; ++i) {
            pageIds[i] = -1;
        }
        for (int i = 0; i < 1; ++i) {
            if (packState[0] != -1) {
                packState[0] = -1;
                loadTextPack(0);
            }
        }
        for (int i = 0; i < 5; ++i) {
            lineCache[i] = null;
        }
        clearPageCaches();
    }

    /**
     * Loads a pack's pages from resource PACK followed by the language index. After skipping 2 *
     * pack bytes it reads a 16-bit offset and skips that many bytes, then reads the first page
     * number, the page count and each page as a counted array.
     */
    public static void loadTextPack(int pack) {
        if (packState[pack] == languageIndex) {
            return;
        }
        DataInputStream in = null;
        try {
            in = openResource(new StringBuffer().append("PACK").append(languageIndex).toString());
            in.skip(2 * pack);
            in.skip(in.readUnsignedShort());
            short pageTotal = 0;
            short firstPage = 0;
            // A missing pack header leaves the count 0, so no pages load but the pack is still
            // marked as holding this language.
            try {
                firstPage = in.readShort();
                pageTotal = in.readShort();
            }
            catch (Exception e) {
            }
            packState[pack + 1] = firstPage;
            packState[pack + 2] = pageTotal;
            for (int n = 0; n < pageTotal; ++n) {
                int page = firstPage + n;
                pages[page] = readShortArray(in);
                boolean hasInsert = false;
                for (int k = 0; k < pages[page].length; ++k) {
                    if ((pages[page][k] & 0xFFFF) == 65535) {
                        hasInsert = true;
                        break;
                    }
                }
                if (hasInsert) {
                    // pages with inserted strings are built when first used
                    int slot = -1;
                    // Reuses the slot already assigned to this page, otherwise takes the next of
                    // the 46 slots.
                    for (int k = 0; k < pageCount; ++k) {
                        if (pageIds[k] == page) {
                            slot = k;
                        }
                    }
                    if (slot == -1) {
                        pageData[pageCount] = pages[page];
                        pageIds[pageCount++] = (short)page;
                    } else {
                        pageData[slot] = pages[page];
                        pageIds[slot] = (short)page;
                    }
                    // Null in pages routes getPage to the expanded copy.
                    pages[page] = null;
                }
            }
            in.close();
            // The pack is marked only after the whole file was read, so a read that failed is
            // retried on the next call.
            packState[pack] = languageIndex;
            if (!textLoaded) {
                textLoaded = true;
            }
        }
        catch (Exception e) {
            try {
                in.close();
            }
            catch (Exception e2) {
            }
        }
    }

    /**
     * Draws a whole page on one line through drawCharsAligned.
     */
    public static void drawPageText(Graphics gfx, int page, int x, int y, int anchor) {
        short[] text = getPage(page);
        drawCharsAligned(gfx, text, 0, text.length - 1, x, y, anchor);
    }

    /**
     * Applies the horizontal anchor here and clears its bit, so drawChars handles only the
     * vertical anchor.
     */
    private static void drawCharsAligned(Graphics gfx, short[] text, int start, int end, int x, int y, int anchor) {
        int nx = x;
        int na = anchor;
        if ((anchor & 1) != 0) {
            nx -= measureRange(text, start, end) >> 1;
            na &= ~1;
        } else if ((anchor & 8) != 0) {
            nx -= measureRange(text, start, end);
            na &= ~8;
        }
        drawChars(gfx, text, nx, y, start, end, na | 0x10);
    }

    /**
     * Draws page word-wrapped into a box of width by height, starting at line firstLine. Returns
     * false when lines remain below the box, so a caller can scroll by raising firstLine.
     */
    public static boolean drawPage(Graphics gfx, int page, int x, int y, int width, int height, int firstLine, int anchor) {
        return drawPageBody(gfx, getPage(page), getPageLines(page, width), x, y, width, height, firstLine, anchor);
    }

    /**
     * Draws the lines listed in a splitLines table: four header values, then for each line its
     * inclusive end index and its width.
     */
    private static boolean drawPageBody(Graphics gfx, short[] text, short[] lines, int x, int y, int width, int height, int firstLine, int anchor) {
        int numLines = (lines.length - 4) / 2;
        if (firstLine >= numLines) {
            return true;
        }
        int px = x;
        int lineHeight = fontHeight + lineSpacing;
        int lineStart = 0;
        // Vertical centre moves the text down by half the unused height: with height 110,
        // lineHeight 14 and three lines, (110 - 42) / 2 = 34.
        if ((anchor & 2) != 0) {
            int spacing = (height - numLines * lineHeight) / 2;
            if (spacing > 0) {
                y += spacing;
            } else {
                y += height % lineHeight / 2;
            }
        }
        // Bottom anchor moves the text down by all of the unused height; when the text is taller
        // than the box, firstLine is recomputed from the line count instead.
        if ((anchor & 0x20) != 0) {
            int spacing = height - numLines * lineHeight;
            if (spacing > 0) {
                y += spacing;
            } else if ((firstLine = numLines - height / lineHeight) < 0) {
                firstLine = 0;
            }
        }
        boolean alignCenter = false;
        boolean alignRight = false;
        if ((anchor & 1) != 0) {
            px += width >> 1;
            alignCenter = true;
        } else if ((anchor & 8) != 0) {
            px += width;
            alignRight = true;
        }
        // Last y at which a line may still start. With y 55, height 110 and lineHeight 14 the
        // limit is 151, so lines start at 55 through 139, seven lines, before drawing stops.
        int scrollLimit = height + (y - lineHeight);
        if (firstLine != 0) {
            // Line i starts right after the end index of line i - 1.
            lineStart = lines[2 * (firstLine - 1) + 4] + 1;
        }
        for (int i = firstLine; i < numLines; ++i) {
            int lineWidth = 0;
            int j = 2 * i + 4;
            // Centred lines are shifted left by half their stored width from the box centre, and
            // right-aligned lines by their full width from the right edge.
            if (alignCenter) {
                lineWidth = lines[j + 1] / 2;
            }
            if (alignRight) {
                lineWidth = lines[j + 1];
            }
            // Anchor 20 (TOP|LEFT), since the alignment has already been applied to the x
            // position.
            drawChars(gfx, text, px - lineWidth, y, lineStart, lines[j], 20);
            if ((y += lineHeight) > scrollLimit && i < numLines - 1) {
                return false;
            }
            lineStart = lines[j] + 1;
        }
        return true;
    }

    /**
     * Returns the encoded text of page: straight from pages, or for insert pages the expanded
     * copy, built on first use. Building drops any cached line table for that page so it is not
     * wrapped with stale text. The page must have been loaded by a text pack first.
     */
    public static short[] getPage(int page) {
        if (pages[page] == null) {
            int slot = findPageIndex(page);
            if (builtPages[slot] == null) {
                builtPages[slot] = buildPageData(slot);
                evictLineCache(findLineCacheSlot(pageIds[slot], false));
            }
            return builtPages[slot];
        }
        return pages[page];
    }

    /**
     * Maps each character to its index in charTable by linear search, and newlines to -2 (0xFFFE).
     * Returns null as soon as a character has no entry.
     */
    private static short[] encodeText(String text) {
        int l = text.length();
        char[] chars = text.toCharArray();
        short[] encoded = new short[l];
        for (int i = 0; i < l; ++i) {
            char c = chars[i];
            if (c != '\n') {
                int j;
                for (j = 0; j < charTable.length; ++j) {
                    if (c == charTable[j]) {
                        encoded[i] = (short)(j & 0xFFFF);
                        break;
                    }
                }
                if (j == charTable.length) {
                    return null;
                }
            } else {
                encoded[i] = -2;
            }
        }
        return encoded;
    }

    /**
     * Reverses encodeText: glyph indices become characters again and 0xFFFE becomes a newline.
     * Null gives an empty string.
     */
    private static String decodeText(short[] text) {
        if (text == null) {
            return "";
        }
        int l = text.length;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < l; ++i) {
            int ch = text[i] & 0xFFFF;
            if (ch == 65534) {
                sb.append('\n');
            } else {
                sb.append(charTable[ch]);
            }
        }
        return sb.toString();
    }

    /**
     * Number of wrapped lines, (table length - 4) / 2.
     */
    public static int getLineCount(int page, int maxWidth) {
        return (getPageLines(page, maxWidth).length - 4) / 2;
    }

    private static String getPageText(int page) {
        return decodeText(getPage(page));
    }

    private static int getPageWidth(int page) {
        return getTextWidth(getPage(page));
    }

    /**
     * Empties slot: forgets its sound and type, frees the player, resets its loops, and clears
     * musicSlot if this slot held the music.
     */
    private static void clearVoice(int slot) {
        playerSounds[slot] = -1;
        playerTypes[slot] = -1;
        releasePlayer(slot);
        playerLoops[slot] = 0;
        if (slot == musicSlot) {
            musicSlot = -1;
        }
    }

    /**
     * Outside the paused state the player is deallocated, closed and dropped, then its stream is
     * closed. While paused (state bit 2) the player is only stopped if started and its stream
     * closed, leaving the object in place. Failures are ignored.
     */
    private static void releasePlayer(int slot) {
        try {
            if (players[slot] == null) {
                return;
            }
            if ((state & 2) != 2) {
                players[slot].deallocate();
                players[slot].close();
                players[slot] = null;
                playerStreams[slot].close();
                return;
            }
            if (players[slot].getState() == Player.STARTED) {
                players[slot].stop();
            }
            playerStreams[slot].close();
        }
        catch (Throwable e) {
        }
    }

    /**
     * Sets the slot's volume to musicVolume for type 0 and effectVolume otherwise, then starts it.
     * A player without VolumeControl just starts.
     */
    private static void startVoicePlayback(int slot) {
        try {
            VolumeControl vc = (VolumeControl)players[slot].getControl("VolumeControl");
            if (vc != null) {
                if (playerTypes[slot] == 0) {
                    vc.setLevel(musicVolume);
                } else {
                    vc.setLevel(effectVolume);
                }
            }
            players[slot].start();
        }
        catch (Throwable e) {
        }
    }

    /**
     * Opens resource a followed by the sound's low nine bits (8194 opens a2), creates a player
     * with the MIME type picked by bits 13 and 14, and prefetches it. Any failure sets
     * playerSounds to -1, which callers test.
     */
    private static void loadVoice(int slot) {
        try {
            playerStreams[slot] = openResource(new StringBuffer().append("a").append(playerSounds[slot] & 0x1FF).toString());
        }
        catch (Throwable e) {
            playerSounds[slot] = -1;
            return;
        }
        try {
            playerTypes[slot] = playerSounds[slot] >> 13 & 3;
            players[slot] = Manager.createPlayer(playerStreams[slot], mimeTypes[playerTypes[slot]]);
            players[slot].prefetch();
        }
        catch (Throwable e) {
            playerSounds[slot] = -1;
        }
    }

    private static void rewindVoice(int slot) {
        try {
            players[slot].setMediaTime(0L);
        }
        catch (Throwable e) {
        }
    }

    /**
     * Stops the slot, clears its loop count, and cancels a deferred request for the same sound.
     */
    private static void stopVoiceAndReset(int slot) {
        try {
            players[slot].stop();
        }
        catch (Throwable e) {
        }
        playerLoops[slot] = 0;
        if (deferredSound == playerSounds[slot]) {
            deferredSound = -1;
        }
    }

    /**
     * Recounts started players per type and marks slots without a player as empty.
     */
    private static void refreshVoiceStates() {
        for (int i = 0; i < 2; ++i) {
            activeCounts[i] = 0;
        }
        for (int i = 0; i < 8; ++i) {
            if (players[i] != null) {
                if (players[i].getState() == Player.STARTED) {
                    activeCounts[playerTypes[i]]++;
                }
            } else {
                playerSounds[i] = -1;
            }
        }
    }

    /**
     * Asks the sound worker to park and busy-waits until it reports idle, so the caller can change
     * players while the worker leaves them alone. Every call must be followed by
     * resumeSoundThread, or the worker stays parked.
     */
    private static void pauseSoundThread() {
        soundThreadHold = true;
        while (!soundThreadIdle) {
            try {
                Thread.sleep(1L);
            }
            catch (Exception e) {
            }
        }
    }

    private static void resumeSoundThread() {
        soundThreadHold = false;
    }

    /**
     * Marks every slot empty and starts the worker thread with a SoundThread for this canvas;
     * startup load step 9 runs this once.
     */
    private static void startSoundThread() {
        soundStarted = true;
        for (int i = 0; i < 8; ++i) {
            playerSounds[i] = -1;
        }
        soundRunner = new SoundThread(instance);
        soundThread = new Thread(soundRunner);
        soundThread.start();
    }

    /**
     * Finds or creates a slot for sound. A non-playing, non-music slot already holding that sound
     * is reused without reloading; otherwise the first empty slot is loaded, or else the last idle
     * one after clearing it. Returns -1 when sound is suspended or loading failed, and
     * voiceAcquiring lets suspendSound wait for this to finish.
     */
    private static int acquireVoice(int sound) {
        voiceAcquiring = true;
        waitSoundLock();
        if (soundSuspended) {
            voiceAcquiring = false;
            return -1;
        }
        // Types 2 and 3 have no player; 0 is returned and slot 0 is left untouched.
        if ((sound >> 13 & 3) >= 2) {
            voiceAcquiring = false;
            return 0;
        }
        int free = -1;
        int idle = -1;
        int slot;
        // The scan remembers the first empty slot and the last idle loaded slot; breaking out of
        // it leaves slot below 8 only for an exact match.
        for (slot = 0; slot < 8; ++slot) {
            if (players[slot] == null) {
                if (free < 0) {
                    free = slot;
                }
            } else if (players[slot].getState() != Player.STARTED && slot != musicSlot) {
                idle = slot;
                if (playerSounds[slot] == sound) {
                    break;
                }
            }
        }
        if (slot < 8) {
            voiceAcquiring = false;
            return slot;
        }
        if (free >= 0) {
            slot = free;
        } else {
            slot = idle;
            clearVoice(idle);
        }
        playerSounds[slot] = sound;
        loadVoice(slot);
        // loadVoice sets playerSounds to -1 on failure.
        if (playerSounds[slot] < 0) {
            slot = -1;
        }
        voiceAcquiring = false;
        return slot;
    }

    /**
     * Hands sound to the worker through queuedSound. While suspended only music (bit 15) is
     * remembered for later. An effect arriving within 250 ms of the previous request is dropped,
     * while music never is: effects at 0 and 200 ms keep only the first, and one at 300 ms would
     * pass.
     */
    private static void queueSound(int sound, int repeat) {
        waitSoundLock();
        if (soundSuspended) {
            if ((sound & 0x8000) != 0) {
                deferredSound = sound;
                deferredLoops = repeat;
            }
            return;
        }
        long time = System.currentTimeMillis();
        if (time - lastSoundTime < 250L && (sound & 0x8000) == 0) {
            return;
        }
        lastSoundTime = time;
        // If the worker has not taken the previous request yet, waits a millisecond and then
        // overwrites it anyway.
        if (queuedSound >= 0) {
            try {
                Thread.sleep(1L);
            }
            catch (Exception e) {
            }
        }
        queuedSound = sound;
        queuedLoops = repeat;
    }

    /**
     * Plays a sound on the worker thread. It checks the enable flags, lets the first started voice
     * block the new sound or be stopped by it according to priority, then acquires a slot and
     * starts it from the beginning with repeat loops.
     */
    private static void playSound(int sound, int repeat) {
        if (soundSuspended) {
            if ((sound & 0x8000) != 0) {
                deferredSound = sound;
                deferredLoops = repeat;
            }
            return;
        }
        if ((sound >> 13 & 3) >= 2) {
            return;
        }
        refreshVoiceStates();
        boolean music = (sound & 0x8000) != 0;
        if (music && !musicEnabled || !music && !effectsEnabled) {
            return;
        }
        int playing;
        // Finds the first started player; only that one is compared with the new sound.
        for (playing = 0; playing < 8 && (players[playing] == null || players[playing].getState() != Player.STARTED); ++playing) {
        }
        // A playing sound is replaced only by a sound of strictly higher priority, and an effect
        // never restarts itself. With priorities 6, 5, 6, while music 32768 (index 0, priority 6)
        // plays, effects 8193 (priority 5) and 8194 (priority 6) are both rejected.
        if (playing != 8) {
            if (music) {
                if (isLowerPriority(playerSounds[playing], sound)) {
                    return;
                }
            } else {
                if (playerSounds[playing] == sound) {
                    return;
                }
                if (isLowerPriority(playerSounds[playing], sound)) {
                    return;
                }
            }
            stopVoiceAndReset(playing);
        }
        int slot = acquireVoice(sound);
        if (slot < 0) {
            return;
        }
        // Remembers the music slot so it survives stopAllVoices(false) and can be captured by
        // suspendSound.
        if (music) {
            musicSlot = (byte)slot;
        }
        playerLoops[slot] = repeat;
        try {
            players[slot].setLoopCount(repeat);
        }
        catch (Throwable e) {
        }
        try {
            players[slot].setMediaTime(0L);
        }
        catch (Throwable e) {
        }
        startVoicePlayback(slot);
    }

    /**
     * Spins while restoreSoundState reloads players, so no request interleaves with the reload.
     */
    private static void waitSoundLock() {
        while (soundRestoring) {
            try {
                Thread.sleep(1L);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Undoes suspendSound: reloads every slot that still names a sound, restarts the music at the
     * saved media time, then queues any music requested during the suspension.
     */
    private static void restoreSoundState() {
        if (soundSuspended) {
            soundRestoring = true;
            soundSuspended = false;
            for (int i = 0; i < 8; ++i) {
                if (playerSounds[i] >= 0) {
                    // The paused release kept the old player, which the new one replaces.
                    try {
                        players[i].close();
                    }
                    catch (Throwable e) {
                    }
                    loadVoice(i);
                }
            }
            // Music resumes only when some was captured and its loop count was not 0. Only the
            // infinite count -1 is set again on the new player.
            if (suspendedMusic >= 0 && suspendedLoops != 0) {
                try {
                    players[musicSlot].setMediaTime(suspendedMediaTime);
                    if (suspendedLoops == -1) {
                        try {
                            players[musicSlot].setLoopCount(suspendedLoops);
                        }
                        catch (Throwable e) {
                        }
                    }
                    startVoicePlayback(musicSlot);
                }
                catch (Throwable e) {
                }
                playerLoops[musicSlot] = suspendedLoops;
            }
            // Cleared before queueing, because queueSound waits on soundRestoring and would spin
            // forever on this same thread.
            soundRestoring = false;
            if (deferredSound >= 0) {
                queueSound(deferredSound, deferredLoops);
                deferredSound = -1;
            }
        }
    }

    private static void stopAllSound() {
        stopAllVoices(true);
    }

    /**
     * With the worker parked, clears every loaded slot, keeping the music slot unless includeMusic
     * is set. Does nothing while sound is suspended.
     */
    public static void stopAllVoices(boolean includeMusic) {
        deferredSound = -1;
        waitSoundLock();
        if (soundSuspended) {
            return;
        }
        pauseSoundThread();
        for (int i = 0; i < 8; ++i) {
            if ((i != musicSlot || includeMusic) && players[i] != null) {
                clearVoice(i);
            }
        }
        if (includeMusic) {
            musicSlot = -1;
            suspendedMusic = -1;
        }
        resumeSoundThread();
    }

    /**
     * Waits for any acquireVoice in progress, then captures the music's loops, position and id and
     * releases every player. pauseGame calls this after setting state bit 2, so releasePlayer only
     * stops players and closes their streams.
     */
    private static void suspendSound() {
        while (voiceAcquiring) {
            try {
                Thread.sleep(1L);
            }
            catch (Exception e) {
            }
        }
        waitSoundLock();
        if (!soundSuspended) {
            soundSuspended = true;
            if (musicSlot >= 0) {
                suspendedLoops = playerLoops[musicSlot];
                suspendedMediaTime = players[musicSlot].getMediaTime();
                suspendedMusic = playerSounds[musicSlot];
            }
            for (int i = 0; i < 8; ++i) {
                releasePlayer(i);
            }
        }
    }

    /**
     * Stops every started slot holding sound and zeroes the loop count of idle ones. Each slot
     * naming the sound is expected to have a player.
     */
    private static void releaseVoice(int sound) {
        for (int i = 0; i < 8; ++i) {
            if (playerSounds[i] == sound) {
                if (players[i].getState() == Player.STARTED) {
                    stopVoiceAndReset(i);
                } else {
                    playerLoops[i] = 0;
                }
            }
        }
    }

    /**
     * With the worker parked, stops every started voice, zeroes idle loop counts and forgets the
     * music, but keeps players loaded for reuse. Does nothing while sound is suspended.
     */
    private static void stopPlayingVoices() {
        if (!soundSuspended) {
            pauseSoundThread();
            for (int i = 0; i < 8; ++i) {
                if (playerSounds[i] >= 0) {
                    if (players[i].getState() == Player.STARTED) {
                        stopVoiceAndReset(i);
                    } else {
                        playerLoops[i] = 0;
                    }
                }
            }
            musicSlot = -1;
            suspendedMusic = -1;
            resumeSoundThread();
        }
    }

    /**
     * Sound worker loop. Each pass handles a release request, then a restart request, then the
     * queued sound, and afterwards sleeps in 50 ms steps, staying parked while soundThreadHold is
     * set. It repeats while soundThreadRunning stays true.
     */
    public static void soundLoop() {
        soundThreadRunning = true;
        do {
            if (releaseSound >= 0) {
                releaseVoice(releaseSound);
                if (releaseSound == queuedSound) {
                    queuedSound = -1;
                }
                releaseSound = -1;
            }
            if (restartSlot != -1) {
                restartVoice(restartSlot);
                restartSlot = -1;
            }
            if (queuedSound >= 0) {
                // The request is copied and cleared before playSound, so queueSound can post the
                // next one meanwhile.
                int pending = queuedSound;
                queuedSound = -1;
                playSound(pending, queuedLoops);
            }
            // Idle is raised before sleeping; pauseSoundThread waits for exactly this. A hold
            // raised just as the sleep ended, while idle was still set, parks the worker again.
            do {
                soundThreadIdle = true;
                do {
                    try {
                        Thread.sleep(50L);
                    }
                    catch (Exception e) {
                    }
                } while (soundThreadHold);
                soundThreadIdle = false;
            } while (soundThreadHold);
        } while (soundThreadRunning);
    }

    /**
     * Rewinds slot to the start and plays it again.
     */
    private static void restartVoice(int slot) {
        rewindVoice(slot);
        try {
            players[slot].setMediaTime(0L);
        }
        catch (Throwable e) {
        }
        startVoicePlayback(slot);
    }

    /**
     * Vibrates for duration milliseconds, then queues the sound.
     */
    private static void queueVibratedSound(int sound, int repeat, int duration) {
        vibrate(duration);
        queueSound(sound, repeat);
    }

    /**
     * Vibrates only while vibration is enabled, and ignores platform errors.
     */
    private static void vibrate(int duration) {
        if (vibrationEnabled) {
            try {
                display.vibrate(duration);
            }
            catch (Throwable e) {
            }
        }
    }

    private static void cancelVibration() {
        display.vibrate(0);
    }

    private static void setSoundFlags(boolean music, boolean effects, boolean stopAll) {
        if (stopAll) {
            stopPlayingVoices();
        }
        musicEnabled = music;
        effectsEnabled = effects;
    }

    private static void setSoundFlagsDefault(boolean music, boolean effects) {
        setSoundFlags(music, effects, true);
    }

    /**
     * Turning vibration off also stops any vibration in progress.
     */
    private static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
        if (!vibrationEnabled) {
            cancelVibration();
        }
    }

    /**
     * True when the playing sound's priority is at least the new one's, which means the new sound
     * must yield. Both are looked up by their low nine bits.
     */
    private static boolean isLowerPriority(int current, int sound) {
        if (soundPriorities[current & 0x1FF] >= soundPriorities[sound & 0x1FF]) {
            return true;
        }
        return false;
    }

    private static RecordStore openDefaultRecordStore() {
        return openRecordStore("fcrms");
    }

    /**
     * Opens store name, creating it when absent. Listing first means an existing store is opened
     * without the create flag. Returns null only if every attempt failed.
     */
    private static RecordStore openRecordStore(String name) {
        RecordStore rs = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        }
        catch (Exception e) {
        }
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; ++i) {
                    if (names[i].compareTo(name) == 0) {
                        rs = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (i == names.length) {
                    rs = RecordStore.openRecordStore(name, true);
                }
            }
            catch (Exception e) {
            }
        }
        if (rs == null) {
            try {
                rs = RecordStore.openRecordStore(name, true);
            }
            catch (Exception e) {
            }
        }
        try {
            // Next id 1 means no record was ever added, so one empty record is added to make
            // record 1 exist for setRecord.
            if (rs.getNextRecordID() == 1) {
                initRecordStore(rs);
            }
        }
        catch (Exception e) {
        }
        return rs;
    }

    /**
     * Save error screen flow. State 1 (new failure) becomes 2 on the next frame; in state 2, key
     * bit 13 (code -7) exits the game and bit 12 (code -6) dismisses the message.
     */
    private static void updateSaveError() {
        if (saveErrorState == 1) {
            saveErrorState = 2;
        }
        if (saveErrorState == 2) {
            if (isKeyPressed(8192L, 8192L)) {
                exitGame();
                return;
            }
            if (isKeyPressed(4096L, 4096L)) {
                saveErrorState = 0;
            }
        }
    }

    /**
     * Adds one empty record, which becomes record 1.
     */
    private static void initRecordStore(RecordStore rs) {
        try {
            for (int i = 0; i < 1; ++i) {
                rs.addRecord(new byte[0], 0, 0);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Reads record index + 1, since record ids start at 1. Returns null once a save has failed,
     * and also on any error.
     */
    private static ByteArrayInputStream readRecord(int index) {
        ++index;
        ByteArrayInputStream in = null;
        if (saveFailed) {
            return null;
        }
        RecordStore rs = openDefaultRecordStore();
        try {
            byte[] data = rs.getRecord(index);
            if (data != null) {
                in = new ByteArrayInputStream(data);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            try {
                rs.closeRecordStore();
            }
            catch (Exception e2) {
            }
        }
        return in;
    }

    /**
     * Writes value into record index + 1 and reports success.
     */
    private static boolean writeRecord(int index, ByteArrayOutputStream value) {
        if (saveFailed) {
            return false;
        }
        boolean written = false;
        ++index;
        RecordStore rs = null;
        try {
            byte[] data = value.toByteArray();
            rs = openDefaultRecordStore();
            rs.setRecord(index, data, 0, data.length);
            rs.closeRecordStore();
            written = true;
        }
        catch (Exception e) {
            try {
                rs.closeRecordStore();
            }
            catch (Exception e2) {
            }
        }
        // A failure sets saveFailed for good, which skips all later reads and writes.
        // saveErrorState 1 makes renderFrame show the error, and success clears it.
        saveFailed |= !written;
        saveErrorState = written ? (byte)0 : (byte)1;
        return written;
    }

    /**
     * Builds a bitmask of every keyCodes row that contains code, with bit j for row j. Code 53 is
     * in row 5, giving 32; an unknown code gives 0.
     */
    private static long keyMask(int code) {
        long mask = 0L;
        for (int j = 0; j < keyCodes.length; ++j) {
            for (int k = 0; k < keyCodes[j].length; ++k) {
                if (keyCodes[j][k] == code) {
                    mask |= 1L << j;
                }
            }
        }
        return mask;
    }

    /**
     * Clears the held bits of code; unknown codes change nothing.
     */
    private static void releaseKey(int code) {
        long mask = keyMask(code);
        if (mask == 0L) {
            return;
        }
        keysHeld &= ~mask;
    }

    public final void keyPressed(int code) {
        pressKey(code);
    }

    /**
     * Records a key press in the held, pressed and frame masks.
     */
    private static void pressKey(int code) {
        // Code 0 is rejected first, because the spare rows contain 0 and would otherwise all
        // match.
        if (code == 0) {
            return;
        }
        long mask = keyMask(code);
        if (mask == 0L) {
            return;
        }
        // While paused only key bit 5 (code 53) counts, and it resumes the game; no other bit is
        // recorded.
        if ((state & 2) == 2) {
            if ((mask & selectKeyMask(32L, 32L)) != 0L) {
                resumeGame();
            }
            return;
        }
        // digit keys feed the cheat code sequence
        if (cheatEnabled && mask >= 1L && mask <= 512L) {
            // Appends the digit (its row index minus row 0's) and keeps the last eight digits:
            // pressing 1 then 2 gives 12. A match with one of the two fixed values sets a
            // cheatFlags bit and starts the sequence over.
            cheatCode *= 10;
            cheatCode += keyIndex(mask) - keyIndex(1L);
            cheatCode %= cheatModulus;
            switch (cheatCode) {
                case 61363848:
                    cheatFlags |= 2;
                    cheatCode = 0;
                    break;
                case 84836316:
                    cheatFlags |= 1;
                    cheatCode = 0;
                    break;
                default:
                    break;
            }
        }
        keysHeld |= mask;
        keysPressed |= mask;
        keysFrame |= mask;
    }

    public final void keyReleased(int code) {
        releaseKey(code);
    }

    /**
     * cheatModulus becomes 10^8 = 100000000, so cheatCode holds at most eight digits.
     */
    private static void initInput() {
        cheatModulus = 1;
        cheatFlags = 0;
        cheatCode = 0;
        for (int i = 0; i < 8; ++i) {
            cheatModulus *= 10;
        }
    }

    /**
     * Adds held keys to keysRepeat on a new press or after 15 ms. While inputBlockFrames counts
     * down it discards held and pressed keys, and resets all input when it reaches 0.
     */
    private static void updateInput() {
        if (keysPressed != 0L || System.currentTimeMillis() - lastRepeatTime > 15L) {
            keysRepeat |= keysHeld;
            lastRepeatTime = System.currentTimeMillis();
        }
        if (inputBlockFrames > 0) {
            --inputBlockFrames;
            keysHeld = 0L;
            keysPressed = 0L;
            if (inputBlockFrames == 0) {
                resetInputState();
            }
        }
    }

    /**
     * Ends the frame's one-shot masks, then releases every key whose row is flagged in the low 32
     * bits of autoReleaseKeys.
     */
    private static void releaseAutoKeys() {
        keysPressed = 0L;
        keysRepeat = 0L;
        long held = autoReleaseKeys;
        for (int k = 0; k < 32; ++k) {
            if ((held & 1L) != 0L) {
                for (int j = 0; j < keyCodes[k].length; ++j) {
                    releaseKey(keyCodes[k][j]);
                }
            }
            held >>= 1;
        }
    }

    public static void resetInputState() {
        keysPressed = 0L;
        keysFrame = 0L;
        keysHeld = 0L;
        keysRepeat = 0L;
        lastRepeatTime = System.currentTimeMillis();
    }

    /**
     * Row index of a single-bit mask; a mask with several bits, or none, gives Integer.MIN_VALUE.
     */
    private static int keyIndex(long mask) {
        for (int j = 0; j < keyCodes.length; ++j) {
            if (1L << j == mask) {
                return j;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static boolean hasPressedKeys() {
        if (keysPressed != 0L) {
            return true;
        }
        return false;
    }

    private static boolean hasHeldKeys() {
        if (keysHeld != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Tests this frame's presses (keysFrame) against mask, or against altMask in input mode 1.
     */
    public static boolean isKeyPressed(long mask, long altMask) {
        if (inputMode == 1) {
            if ((keysFrame & altMask) != 0L) {
                return true;
            }
            return false;
        }
        if ((keysFrame & mask) != 0L) {
            return true;
        }
        return false;
    }

    public static boolean isKeyRepeated(long mask, long altMask) {
        if (inputMode == 1) {
            if ((keysRepeat & altMask) != 0L) {
                return true;
            }
            return false;
        }
        if ((keysRepeat & mask) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * The mask that applies in the current input mode.
     */
    private static long selectKeyMask(long mask, long altMask) {
        if (inputMode == 1) {
            return altMask;
        }
        return mask;
    }

    public FlightCanvas() {
        super(false);
    }

    /**
     * Sets up the shared statics and the screen before the loop runs. Settings load first so
     * volumes and the pause threshold are known; then come the random source, full-screen
     * graphics, input state, a CanvasSetup for this canvas and the frame timer. Bit 4 lets pausing
     * work from the start.
     */
    public FlightCanvas(flightct owner, Display screenDisplay) {
        super(false);
        midlet = owner;
        instance = this;
        display = screenDisplay;
        loadSettings();
        random = new Random();
        this.setFullScreenMode(true);
        screenGraphics = this.getGraphics();
        initInput();
        createCanvasSetup();
        resetFrameTimer();
        state |= 4;
    }

    /**
     * Restarts frame timing from now and returns the milliseconds since the previous mark.
     * resumeGame calls it so the time spent paused does not count as one long frame.
     */
    private static long resetFrameTimer() {
        frameTime = System.currentTimeMillis();
        long delta = frameTime - lastFrameTime;
        lastFrameTime = frameTime;
        return delta;
    }

    /**
     * Stops the game, opens any pending URL, then destroys the MIDlet; exceptions are swallowed.
     */
    public static void exitGame() {
        try {
            destroyGame();
            openPlatformUrl();
            midlet.notifyDestroyed();
        }
        catch (Exception e) {
        }
    }

    /**
     * Opens name from the root of the application JAR (leading slash) and throws IOException when
     * it is absent, so callers always get a non-null stream.
     */
    private static DataInputStream openResource(String name) throws Exception {
        String resourcePath = new StringBuffer().append("/").append(name).toString();
        InputStream in = Class.forName("flightct").getResourceAsStream(resourcePath);
        if (in == null) {
            throw new IOException(new StringBuffer().append("File not found: ").append(resourcePath).toString());
        }
        return new DataInputStream(in);
    }

    /**
     * Chooses what to draw: nothing while exiting or blocked, the save error screen above
     * everything else, the pause screen once per pause (guarded by pauseDrawn), otherwise the
     * current screen.
     */
    private static void renderFrame(Graphics g) {
        if (isExiting()) {
            return;
        }
        if (renderBlock == 1) {
            return;
        }
        if (saveErrorState != 0) {
            drawSaveError(g);
            return;
        }
        if ((state & 2) == 2) {
            if (!pauseDrawn) {
                render(g);
                drawDialogBackground(g);
                pauseDrawn = true;
            }
            return;
        }
        render(g);
    }

    /**
     * Game loop, running while state bit 1 is set. Each pass waits out the 65 ms frame budget,
     * updates input and the screen, releases one-shot keys, then renders and flushes. While paused
     * it only redraws every 100 ms.
     */
    public final void run() {
        while ((state & 1) == 1) {
            try {
                if (isExiting()) {
                    exitGame();
                    return;
                }
                if ((state & 2) == 2) {
                    Thread.sleep(100L);
                    renderFrame(screenGraphics);
                    instance.flushGraphics();
                    continue;
                }
            }
            catch (Exception e) {
            }
            frameTime = System.currentTimeMillis();
            // lastFrameTime 0 marks the first frame, which then has a delta of 0.
            if (lastFrameTime == 0L) {
                lastFrameTime = frameTime;
            }
            long delta = frameTime - lastFrameTime;
            // A gap longer than pauseThreshold is taken as an interruption and pauses the game,
            // provided bit 4 allows pausing.
            if (pauseThreshold > 0 && (state & 4) == 4 && delta > pauseThreshold) {
                pauseGame();
            }
            // Frame cap: a delta of 40 ms sleeps 25 ms. The time after the sleep becomes frameTime
            // unless the sleep overran by a second or more.
            if (frameLimit && delta < 65L) {
                try {
                    Thread.sleep(65L - delta);
                }
                catch (Exception e) {
                }
                long now = System.currentTimeMillis();
                if (now - frameTime < 1000L) {
                    frameTime = now;
                }
                delta = frameTime - lastFrameTime;
            }
            // A long stall counts as at most 4 seconds of game time.
            if (delta > 4000L) {
                delta = 4000L;
            }
            updateInput();
            lastFrameTime = frameTime;
            if (saveErrorState != 0) {
                updateSaveError();
            } else if ((state & 2) != 2) {
                // This frame's presses move into keysFrame for update, and new presses collect in
                // keysPressed for the next frame. During a save error keysFrame is not replaced,
                // so presses keep adding to it.
                keysFrame = keysPressed;
                keysPressed = 0L;
                update(delta);
            }
            releaseAutoKeys();
            // Bit 8 holds the loop here until the game is paused.
            if ((state & 8) == 8) {
                while ((state & 2) != 2) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (Exception e) {
                    }
                }
            }
            if ((state & 1) == 1) {
                renderFrame(screenGraphics);
                instance.flushGraphics();
            }
        }
    }

    /**
     * Pauses on hide only when no pause threshold is set; with one, run's gap check does the
     * pausing.
     */
    public final void hideNotify() {
        if (pauseThreshold <= 0) {
            pauseGame();
        }
    }

    /**
     * Clears input and, when pausing is allowed and text is loaded, enters the paused state and
     * suspends sound. Nothing changes if the game is stopped, already paused or in the bit 8
     * state. pauseDrawn false makes renderFrame draw the pause screen once.
     */
    public static void pauseGame() {
        resetInputState();
        if ((state & 4) == 4 && textLoaded) {
            pauseDrawn = false;
            if ((state & 1) == 1 && (state & 2) != 2 && (state & 8) != 8) {
                state |= 2;
                suspendSound();
            }
        }
    }

    /**
     * Leaves the pause: clears input, reloads sound, sets state to 5 (running and pausable, which
     * also clears bit 8) and restarts frame timing.
     */
    private static void resumeGame() {
        if ((state & 2) == 2) {
            resetInputState();
            restoreSoundState();
            state = 1;
            state |= 4;
            resetFrameTimer();
        }
    }

    /**
     * Stops all sound and ends the worker's loop if the worker was started, and sets state to 0,
     * which ends run's loop.
     */
    public static void destroyGame() {
        if ((state & 1) == 1) {
            if (soundStarted) {
                stopAllSound();
                soundThreadRunning = false;
            }
            state = 0;
        }
    }

    private static void createCanvasSetup() {
        new CanvasSetup(instance);
    }

    public static void repaintFrame() {
        renderFrame(screenGraphics);
        instance.flushGraphics();
    }

    /**
     * sin d = cos(90 - d); sinDegrees(30) = cosTable[30] = 500.
     */
    public static final int sinDegrees(int degrees) {
        return cosDegrees(90 - degrees);
    }

    /**
     * Cosine scaled by 1000 from the 2-degree table, folding any angle into the first quadrant; in
     * that quadrant odd degrees use the even entry below. For 120 the angle becomes 30 after
     * subtracting 90, the index (90 - 30) / 2 = 30, and the result -500.
     */
    public static int cosDegrees(int degrees) {
        int angle = degrees % 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle < 90) {
            return cosTable[angle / 2];
        }
        if (angle < 180) {
            angle -= 90;
            return -cosTable[(90 - angle) / 2];
        }
        if (angle < 270) {
            angle -= 180;
            return -cosTable[angle / 2];
        }
        angle -= 270;
        return cosTable[(90 - angle) / 2];
    }

    /**
     * Angle of (x, y) in 2-degree steps from 0 to 358, found through the squared cosine rc = 1000
     * x² / (x² + y²) and the first table entry whose square is at most rc. For (1, 1), rc is 500;
     * entry 22 squares to 516 and entry 23 to 481, so the answer is 46. Negative y and x are
     * mirrored.
     */
    public static int arcTangentDegrees(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        if (y < 0) {
            return 360 - arcTangentDegrees(x, -y);
        }
        if (x < 0) {
            return 180 - arcTangentDegrees(-x, y);
        }
        int ans = 0;
        // 1000 * x * x is computed as an int, so |x| must stay at about 1465 or less for the
        // product to fit.
        long rc = 1000 * x * x / (x * x + y * y);
        for (int i = 0; i < cosTable.length; ++i) {
            if (rc >= cosTable[i] * cosTable[i] / 1000) {
                ans = i * 2;
                break;
            }
        }
        return ans;
    }

    /**
     * Floor square root by the binary digit method, settling one result bit per pass starting from
     * the smallest power of four, at least 16, not below n. For 10: bit 16 does nothing, bit 4
     * subtracts 4 (root 4, n 6), bit 1 subtracts 5 (root 3, n 1), giving 3. Values above 2^30
     * return -1, since bit could not grow past that without overflowing.
     */
    public static int integerSqrt(int n) {
        if (n > 0x40000000) {
            return -1;
        }
        int bit = 4;
        int root = 0;
        // Empty body: the condition itself shifts bit up.
        while (n > (bit <<= 2)) {
        }
        do {
            int trial = bit + root;
            root >>= 1;
            if (trial <= n) {
                n -= trial;
                root |= bit;
            }
        } while ((bit >>= 2) > 0);
        return root;
    }

    /**
     * Pause screen: a white page, sprite 5 frame 0 tiled over the play area with each column
     * overlapping the previous one by a pixel, then a framed panel with page 2 centred in it.
     */
    private static void drawDialogBackground(Graphics gfx) {
        gfx.setClip(0, 0, 176, 220);
        gfx.setColor(0xFFFFFF);
        gfx.fillRect(0, 0, 176, 220);
        int patternW = sprites[5].getFrameWidth(0);
        int patternH = sprites[5].getFrameHeight(0);
        // Ceiling division: a 176-pixel area with 30-pixel tiles needs 6 columns.
        int cols = layout[2] / patternW + (layout[2] % patternW == 0 ? 0 : 1);
        int rows = layout[3] / patternH + (layout[3] % patternH == 0 ? 0 : 1);
        for (int col = 0; col < cols; ++col) {
            for (int row = 0; row < rows; ++row) {
                sprites[5].paintPart(gfx, 0, layout[4] + col * patternW - col, layout[5] + row * patternH, 0);
            }
        }
        // Font value 256 is font 0 with image frame 1.
        setFontAndHeight(256, layout[24]);
        drawPanel(gfx, 11, 55, 154, 110, 3, 0, 1, 2, 3, 0, false);
        gfx.setClip(0, 0, 176, 220);
        drawPage(gfx, 2, 11, 55, 154, 110, 0, 3);
    }

    /**
     * Builds the encoded text for an insert id: a page's own text for id 0, fixed key symbols,
     * hints assembled from other pages' text, or the MIDlet-Version property for id 4. Unknown ids
     * give empty text.
     */
    private static short[] buildStringTable(int id) {
        String text;
        switch (id) {
            case 0:
                // Returns the page's array itself, not a copy.
                return getPage(3);
            case 1:
                text = new StringBuffer().append("[5").append(getPageText(29)).append(" ").append(getPageText(15)).append("]").toString();
                break;
            case 2:
                text = "*";
                break;
            case 3:
                text = "#";
                break;
            case 4: {
                String version = "";
                try {
                    version = midlet.getAppProperty("MIDlet-Version").trim();
                }
                catch (Exception e) {
                }
                boolean hasInternal = true;
                String internal = null;
                try {
                    internal = midlet.getAppProperty("Internal-Version").trim();
                }
                catch (Exception e) {
                    hasInternal = false;
                }
                text = hasInternal && internal.length() > 0 ? version : version;
                break;
            }
            case 5:
                text = "[1]";
                break;
            case 6:
                text = new StringBuffer().append("[").append(getPageText(11)).append(" ").append(getPageText(29)).append(" 2]").toString();
                break;
            case 7:
                text = "[3]";
                break;
            case 8:
                text = new StringBuffer().append("[").append(getPageText(13)).append(" ").append(getPageText(29)).append(" 4]").toString();
                break;
            case 9:
                text = new StringBuffer().append("[").append(getPageText(14)).append(" ").append(getPageText(29)).append(" 6]").toString();
                break;
            case 10:
                text = "[7]";
                break;
            case 11:
                text = new StringBuffer().append("[").append(getPageText(12)).append(" ").append(getPageText(29)).append(" 8]").toString();
                break;
            case 12:
                text = "[9]";
                break;
            case 13:
                text = new StringBuffer().append("[").append(getPageText(15)).append(" ").append(getPageText(29)).append(" 5]").toString();
                break;
            case 14:
                text = "[0]";
                break;
            case 15:
                text = new StringBuffer().append("[").append(getPageText(160)).append("]").toString();
                break;
            case 16:
                text = "[#]";
                break;
            case 17:
                text = new StringBuffer().append("[").append(getPageText(161)).append("]").toString();
                break;
            case 18:
                text = getPageText(159);
                break;
            case 19:
                text = new StringBuffer().append(getPageText(163)).append(" [").append("*").append("] - ").append(getPageText(164)).append(".").toString();
                break;
            default:
                text = "";
                break;
        }
        return encodeText(text);
    }

    /**
     * Full-screen message 10 with soft key labels 31 and 32; setSoftKeys also records the label
     * widths the bars need.
     */
    private static void drawSaveError(Graphics gfx) {
        setSoftKeys(31, 32);
        gfx.setColor(0xFFFFFF);
        gfx.fillRect(0, 0, 176, 220);
        MenuScreens.paintBanner(gfx, 10);
        drawSoftKeys(gfx);
    }

    /**
     * One-time setup run by screen 0. It turns pausing off, computes the layout, resets options,
     * loads statistics (a failing store switches saveMode to 1 here), resets soft keys, loader and
     * screen state and the menus, and allocates the backdrop image, sprite slots, animators and
     * session. Plane and hangar slots start at 31 and 35.
     */
    private static void initGame() {
        // Pausing stays off until startup load step 14 sets bit 4 again.
        state &= ~4;
        titleInputSeen = false;
        resetLayout();
        menuX = 0;
        menuY = 0;
        sidebarWidth = 0;
        maskX = 0;
        maskRightX = 0;
        maskHeight = 0;
        panelX = 0;
        panelY = 0;
        stripY = 0;
        markerStep = 0;
        tipY = 0;
        splashPending = true;
        resetOptions();
        initStats();
        loadStats();
        resetSoftKeys();
        resetLoadState();
        resetScreenState();
        MenuScreens.reset();
        backgroundWidth = layout[2];
        backgroundHeight = layout[3];
        backgroundImage = Image.createImage(backgroundWidth, backgroundHeight);
        sprites = new SpriteData[49];
        animators = new Animator[11];
        for (int i = 0; i < 11; ++i) {
            animators[i] = new Animator();
        }
        mainAnimator = new Animator();
        auxAnimator = new Animator();
        arrowAnimator = new Animator();
        session = new GameSession();
        sessionFlag = false;
        gameMode = 0;
        planeSlot = 31;
        planeImageEntry = 0;
        firstArrowSequence = 1;
        secondArrowSequence = 2;
        planeDefinitionEntry = 0;
        planeDrawFrame = 0;
        hangarSlot = 35;
        hangarImageEntry = 0;
        hangarDefinitionEntry = 0;
        laneFrames = new int[4];
        toggleTimer = 0;
    }

    /**
     * Derives menu, mask, panel and strip positions from frame offsets of sprite 45, and the
     * marker step from sprite 46's height divided by 7. tipY is computed even when those sprites
     * are gone.
     */
    private static void computeMenuLayout() {
        setFontAndHeight(256, layout[24]);
        tipY = (layout[3] - layout[12] - fontHeight >> 1) - (layout[27] + (layout[3] >> 4) >> 1);
        if (sprites != null && sprites[45] != null) {
            SpriteData art = sprites[45];
            menuX = layout[4] - art.getFrameX(8);
            menuY = layout[5] - art.getFrameY(8);
            sidebarWidth = layout[4] - art.getFrameX(3);
            maskX = layout[4] - art.getFrameX(5);
            maskRightX = layout[2] - art.getFrameWidth(1);
            maskHeight = art.getFrameHeight(1);
            panelX = layout[4] - art.getFrameX(6);
            panelY = layout[5] - art.getFrameY(6);
            stripY = layout[5] - art.getFrameY(7);
            if (sprites[46] == null) {
                return;
            }
            markerStep = sprites[46].getFrameHeight(0) / 7;
        }
    }

    private static void resetScreenState() {
        splashSprite = null;
        loaderSprite = null;
        backgroundImage = null;
        backgroundWidth = 0;
        backgroundHeight = 0;
        // vendorBuild is true when the MIDlet-Vendor property equals a fixed vendor name; it makes
        // startup skip the language menu.
        vendorBuild = midlet.getAppProperty("MIDlet-Vendor").trim().equals("Example Vendor Ltd.");
        splashTimer = 0;
        menuX = 0;
        menuY = 0;
        sidebarWidth = 0;
        maskX = 0;
        maskRightX = 0;
        maskHeight = 0;
        panelX = 0;
        panelY = 0;
        stripY = 0;
        markerStep = 0;
        pauseDrawn = true;
        blinkCounter = -1;
        promptTimer = 0;
    }

    private static void resetLoadState() {
        loadStep = 0;
        loadSteps = 0;
        loadStepWidth = 0;
        loading = false;
        showTip = false;
        tipText = 0;
        tipLines = 0;
        tipHeight = 0;
        startPressed = false;
        loaderWidth = 0;
        resourceData = null;
    }

    /**
     * One game step per rendered frame: runs the current screen's logic or loader step, then
     * commits any requested screen change. Exceptions are swallowed so a failing step does not
     * stop the loop, and the frame counter and frameUpdated still advance.
     */
    private static void update(long elapsedMs) {
        if (frameUpdated) {
            return;
        }
        try {
            if (introActive) {
                updateIntro();
            }
            switch (screen) {
                case 0:
                    // Screen 0 runs once: set up, load the loader graphics, then move to the
                    // startup loader.
                    initGame();
                    loadLoaderAssets();
                    requestScreen(10);
                    break;
                case 10:
                    // When the startup loader finishes, the backdrop is drawn and either the
                    // language menu (screen 108) is shown, if no language is saved, or the title.
                    if (loadStartupAssets()) {
                        computeMenuLayout();
                        drawBackgroundImage();
                        MenuScreens.buildMenu(true);
                        if (needsLanguageSelection() && !vendorBuild) {
                            requestScreen(108);
                            MenuScreens.select(17);
                            break;
                        }
                        goToTitle();
                    }
                    break;
                case 20:
                    if (!titleInputSeen) {
                        drawBackgroundImage();
                    }
                    // The first key on the title frees the decor sprites, which by then are
                    // already painted into backgroundImage.
                    if (!titleInputSeen && (hasPressedKeys() || hasHeldKeys())) {
                        titleInputSeen = true;
                        sprites[45] = null;
                        sprites[46] = null;
                    }
                    if (!loading) {
                        MenuScreens.refreshCurrent();
                    }
                    break;
                case 30:
                    if (!loading) {
                        updateSplash(elapsedMs);
                    }
                    break;
                // Screens 50, 70 and 80 run one loader step per frame while loading is set, and
                // their own logic afterwards.
                case 50:
                    if (!loading) {
                        updatePressStart();
                        break;
                    }
                    loadPressStartAssets();
                    break;
                case 70:
                    if (!loading) {
                        session.run();
                        break;
                    }
                    loadGameAssets();
                    break;
                case 80:
                    if (!loading) {
                        MenuScreens.refreshCurrent();
                        break;
                    }
                    loadMainMenuAssets();
                    break;
                case 90:
                    MenuScreens.onShow();
                    break;
                case 100:
                    MenuScreens.onHide();
                    break;
                case 101:
                    MenuScreens.onFocus();
                    break;
                case 102:
                    MenuScreens.handleFire();
                    break;
                case 103:
                    MenuScreens.enter();
                    break;
                case 104:
                    MenuScreens.onBlur();
                    break;
                case 105:
                    MenuScreens.refreshSelected();
                    break;
                case 106:
                    MenuScreens.onClose();
                    break;
                case 107:
                    MenuScreens.onLeave();
                    break;
                case 108:
                    MenuScreens.onReset();
                    break;
                case 110:
                    exitGame();
                    break;
                default:
                    break;
            }
            applyScreenChange();
        }
        catch (Exception e) {
        }
        ++MenuScreens.stepCount;
        frameUpdated = true;
    }

    /**
     * Records target for applyScreenChange at the end of the current update; requesting the
     * current screen does nothing.
     */
    public static void requestScreen(int target) {
        if (target != screen) {
            pendingScreen = target;
        }
    }

    /**
     * Switches at once, without the loader that applyScreenChange would start.
     */
    public static void switchScreen(int target) {
        if (target != screen) {
            pendingScreen = target;
        }
        if (pendingScreen == screen) {
            return;
        }
        lastScreen = screen;
        screen = pendingScreen;
    }

    /**
     * Commits pendingScreen and starts that screen's loader: 15 steps for 10, 6 for 50, 38 for 70,
     * and 12 for 80 unless press start already loaded the menu assets. Screen 30 only clears the
     * soft keys, and other screens need no loading.
     */
    private static void applyScreenChange() {
        if (pendingScreen == screen) {
            return;
        }
        lastScreen = screen;
        screen = pendingScreen;
        int target;
        int steps;
        switch (screen) {
            case 10:
                target = 10;
                steps = 15;
                break;
            case 30:
                setSoftKeys(53, 53);
                return;
            case 50:
                setSoftKeys(53, 53);
                target = 50;
                steps = 6;
                break;
            case 70:
                target = 70;
                steps = 38;
                break;
            case 80:
                if (!startPressed) {
                    target = 80;
                    steps = 12;
                    break;
                }
                return;
            default:
                return;
        }
        startLoading(target, steps);
    }

    public static int previousScreen() {
        return lastScreen;
    }

    public static int currentScreen() {
        return screen;
    }

    /**
     * Language 0, or -1 when no language byte was saved, means no language has been chosen.
     */
    private static boolean needsLanguageSelection() {
        if (languageSetting != -1 && languageSetting != 0) {
            return false;
        }
        return true;
    }

    /**
     * Draws the frame that update prepared: the loading screen while loading, otherwise the
     * screen's view and, for screens 11 to 109, the soft keys, plus the game screen's HUD layers
     * in the order that depends on whether the round has ended.
     */
    private static void render(Graphics gfx) {
        if (!frameUpdated) {
            return;
        }
        try {
            if (loading) {
                drawLoadingScreen(gfx);
                frameUpdated = false;
                return;
            }
            switch (screen) {
                case 0:
                    gfx.setClip(0, 0, 176, 220);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 176, 220);
                    break;
                case 20:
                    drawFrameDecor(gfx, true, true);
                    MenuScreens.paintMenu(gfx);
                    break;
                case 30:
                    drawSplash(gfx);
                    break;
                case 50:
                    drawPressStart(gfx);
                    break;
                case 70:
                    session.paint(gfx);
                    break;
                case 80:
                    MenuScreens.paintWithBackground(gfx);
                    break;
                case 90:
                    MenuScreens.paintOptions(gfx);
                    break;
                case 100:
                    MenuScreens.paintOverlay(gfx);
                    break;
                case 101:
                    MenuScreens.paintTitle(gfx);
                    break;
                case 102:
                    MenuScreens.paintStatsList(gfx);
                    break;
                case 103:
                    MenuScreens.paintSplash(gfx);
                    break;
                case 104:
                    MenuScreens.paintInGame(gfx);
                    break;
                case 105:
                    MenuScreens.paintTitled(gfx);
                    break;
                case 106:
                    MenuScreens.paintCounter(gfx);
                    break;
                case 107:
                case 108:
                    MenuScreens.paintHelp(gfx);
                    break;
                default:
                    break;
            }
            if (screen > 10 && screen < 110) {
                // Once the round has ended (endTimer 0) the entering aircraft go under the soft
                // keys and the results over them; while it runs the entering aircraft and the
                // number labels are both drawn on top.
                if (screen == 70 && session.endTimer == 0) {
                    session.paintQueued(gfx);
                }
                drawSoftKeys(gfx);
                if (screen == 70) {
                    if (session.endTimer != 0) {
                        session.paintQueued(gfx);
                        session.paintCounters(gfx);
                    }
                    if (session.endTimer == 0) {
                        session.paintTitle(gfx);
                    }
                }
            }
        }
        catch (Exception e) {
        }
        frameUpdated = false;
    }

    /**
     * 53 means no label on either soft key.
     */
    private static void resetSoftKeys() {
        leftSoftKey = 53;
        rightSoftKey = 53;
    }

    /**
     * Draws the left and right soft key labels at the bottom corners with font 0, or the special
     * indicator that a label value selects.
     */
    private static void drawSoftKeys(Graphics gfx) {
        setFontAndHeight(0, layout[24]);
        // 53 means no label; 226, 132 and 227 are special indicators
        if (leftSoftKey != 53) {
            if (leftSoftKey == 226) {
                drawProgressGauge(gfx);
            } else if (leftSoftKey == 132) {
                drawRightIndicator(gfx);
            } else if (leftSoftKey != 227) {
                drawSoftKeyBar(gfx, 0, getPageWidth(leftSoftKey));
                drawPageText(gfx, leftSoftKey, 3, layout[3] - 1, 36);
            }
        }
        if (rightSoftKey != 53) {
            if (rightSoftKey == 132) {
                drawRightIndicator(gfx);
                return;
            }
            if (rightSoftKey == 226) {
                drawProgressGauge(gfx);
                return;
            }
            if (rightSoftKey == 227) {
                return;
            }
            drawSoftKeyBar(gfx, 1, layout[20]);
            drawPageText(gfx, rightSoftKey, layout[2] - 3, layout[3] - 1, 40);
        }
    }

    /**
     * Sets the soft key labels and caches their page widths in layout[143] and layout[144] for
     * drawSoftKeyBar; when both are 53 the previous widths stay.
     */
    public static void setSoftKeys(int left, int right) {
        if (left != 53 || right != 53) {
            layout[143] = getPageWidth(left);
            layout[144] = getPageWidth(right);
        }
        if (leftSoftKey != left) {
            leftSoftKey = left;
        }
        if (rightSoftKey != right) {
            rightSoftKey = right;
        }
    }

    /**
     * Draws the vertical gauge from sprite 39 and fills it from the bottom through a clip whose
     * height follows the session gauge. Mode 1 uses value * scale / 240, at least 1 while value is
     * positive, so value 120 with scale 40 fills 20 pixels; other modes use base + value * scale /
     * 120.
     */
    private static void drawProgressGauge(Graphics gfx) {
        int x = layout[4] + 1;
        if (sprites[39] == null) {
            return;
        }
        sprites[9].paintPart(gfx, 8, x, layout[5] + layout[3] - 1, 0);
        sprites[39].paintPart(gfx, 0, x, layout[5] + layout[3] - 1, 0);
        int fill;
        if (session.jumpDir == 1) {
            fill = session.jumpVelocity * session.bonusLimit / 240;
            if (session.jumpVelocity > 0 && fill == 0) {
                fill = 1;
            }
        } else {
            fill = session.jumpOffset + session.jumpVelocity * session.bonusLimit / 120;
        }
        // inset centres the fill frame inside the gauge frame: half the difference of their
        // heights.
        int inset = sprites[39].getFrameHeight(0) - sprites[39].getFrameHeight(1) >> 1;
        if (fill > 0) {
            gfx.setClip(0, layout[5] + layout[3] - 1 - fill - inset, 176, fill);
            sprites[39].paintPart(gfx, 1, x, layout[5] + layout[3] - 1, 0);
            gfx.setClip(0, 0, 176, 220);
        }
    }

    private static void drawRightIndicator(Graphics gfx) {
        sprites[9].paintPart(gfx, 4, layout[4] + layout[2] - 1, layout[5] + layout[3] - 1, 0);
    }

    /**
     * The low byte selects the font and the high byte the image frame: 256 is font 0, frame 1.
     */
    public static void setFont(int font) {
        useFont(font & 0xFF);
        setFontFrame(font >> 8);
    }

    /**
     * Overrides fontHeight after the switch; the next change of font restores that font's stored
     * height.
     */
    public static void setFontAndHeight(int font, int height) {
        setFont(font);
        fontHeight = height;
    }

    /**
     * Draws a three-tone strip layout[21] high under a soft key label, as wide as the width
     * setSoftKeys cached, at the left for side 0 or the right for side 1, capped by a frame from
     * sprite 4.
     */
    private static void drawSoftKeyBar(Graphics gfx, int side, int width) {
        int w = side == 0 ? layout[143] : layout[144];
        int x = 0;
        int y = layout[3] - layout[21];
        if (side == 1) {
            x = layout[2] - w;
        }
        gfx.setColor(2046033);
        gfx.fillRect(x, y, w, layout[21]);
        gfx.setColor(5738175);
        gfx.fillRect(x, y + 1, w, layout[21] - 1);
        gfx.setColor(4293303);
        gfx.fillRect(x, y + 1 + 2, w, layout[21] - 1 - 2);
        if (sprites[4] == null) {
            return;
        }
        sprites[4].paintPart(gfx, side == 0 ? 8 : 9, side == 0 ? x + w : x, y, 0);
    }

    public static void drawMenuLabel(Graphics gfx, int page) {
        drawMenuLabelAt(gfx, page, -1, false);
    }

    public static void drawMenuLabelValue(Graphics gfx, int page, int value) {
        drawMenuLabelAt(gfx, page, value, false);
    }

    /**
     * x is layout[52], except in menu 1006, which uses menuX.
     */
    private static void drawMenuLabelAt(Graphics gfx, int page, int value, boolean framed) {
        int x;
        if (MenuScreens.itemTypes[MenuScreens.selected] != 1006) {
            x = layout[52];
        } else {
            x = menuX;
        }
        drawLabel(gfx, x, menuY, 256, page, value, framed);
    }

    /**
     * Draws a menu label sized by sprite 38's frame. framed wraps the page and centres it in a box
     * 10 pixels wider; a value other than -1 is appended as "label: value"; otherwise the page
     * text is centred at x + layout[53], or within the frame in menu 1006.
     */
    public static void drawLabel(Graphics gfx, int x, int y, int font, int page, int value, boolean framed) {
        if (sprites[38] == null) {
            return;
        }
        SpriteData frame = sprites[38];
        int w = frame.getFrameWidth(0);
        int h = frame.getFrameHeight(0);
        setFontAndHeight(font, layout[24]);
        if (framed) {
            drawPage(gfx, page, x, y, w + 10, h, 0, 3);
            return;
        }
        if (value != -1) {
            drawText(gfx, new StringBuffer().append(getPageText(page)).append(": ").append(value).toString(), x + layout[53], y, 17);
            return;
        }
        if (MenuScreens.itemTypes[MenuScreens.selected] != 1006) {
            drawPageText(gfx, page, x + layout[53], y, 17);
        } else {
            drawPageText(gfx, page, x + (w >> 1), y + (h >> 2), 17);
        }
    }

    /**
     * Paints the static menu backdrop into backgroundImage from sprites 45 and 46, using the
     * positions from computeMenuLayout. It does nothing unless both sprites and the image exist.
     */
    private static void drawBackgroundImage() {
        if (sprites[45] == null) {
            return;
        }
        if (sprites[46] == null) {
            return;
        }
        if (backgroundImage == null) {
            return;
        }
        Graphics gfx = backgroundImage.getGraphics();
        SpriteData decor = sprites[45];
        SpriteData marker = sprites[46];
        gfx.setClip(0, 0, backgroundWidth, backgroundHeight);
        gfx.setColor(12561548);
        gfx.fillRect(layout[4], layout[5], sidebarWidth, layout[3]);
        gfx.setColor(13616575);
        gfx.fillRect(panelX, panelY, layout[2] - panelX, layout[3] - panelY);
        if (layout[1] > layout[22]) {
            gfx.setColor(12561548);
            gfx.fillRect(layout[4], layout[22], sidebarWidth + layout[23], layout[3] - layout[22]);
        }
        gfx.setColor(15067108);
        gfx.fillRect(layout[2] - decor.getFrameWidth(11), stripY, decor.getFrameWidth(11), decor.getFrameHeight(10));
        decor.paintPart(gfx, 2, layout[4], layout[5], 0);
        int hy = layout[5] - decor.getFrameY(9);
        int hw = decor.getFrameWidth(1);
        decor.paintPart(gfx, 1, layout[2] - hw, hy, 0);
        // The marker sits at the bottom edge, but never higher than 20 pixels below menuY.
        int markerY = layout[3] - marker.getFrameHeight(0);
        if (markerY < menuY + 20) {
            markerY = menuY + 20;
        }
        marker.paintPart(gfx, 0, layout[2], markerY, 0);
    }

    /**
     * Blits the prepared backdrop, optionally covers the menu area with the panel colour, and
     * optionally centres the logo from sprite 44 over the area right of panelX.
     */
    public static void drawFrameDecor(Graphics gfx, boolean showLogo, boolean skipMask) {
        gfx.drawImage(backgroundImage, layout[4], layout[5], 0);
        if (!skipMask) {
            gfx.setColor(13616575);
            gfx.fillRect(maskX, menuY, layout[2] - maskX, layout[3] - menuY);
            gfx.fillRect(maskRightX, menuY, layout[2] - maskRightX, maskHeight);
        }
        if (showLogo) {
            if (sprites[44] == null) {
                return;
            }
            SpriteData logo = sprites[44];
            logo.paintPart(gfx, 0, (layout[2] - panelX >> 1) - (logo.getFrameWidth(0) >> 1) + (logo.getFrameWidth(0) >> 4), menuY - (logo.getFrameHeight(0) >> 2), 0);
        }
    }

    /**
     * Starts the digit blink at 19; tickBlink counts it down to 1 and holds it there.
     */
    public static void startBlink() {
        blinkCounter = 19;
    }

    public static void tickBlink() {
        blinkCounter = blinkCounter > 1 ? blinkCounter - 1 : 1;
    }

    /**
     * Draws number as five digits from sprite 6, least significant on the right, positioned by
     * Graphics-style anchor bits. Modes 1 and 2 mask low digits as blinkCounter runs down: a digit
     * greater than blinkCounter / 2 shows itself, others show blank frame 10 on even counts or
     * digit blinkCounter / 2 on odd counts. At count 7, digits above 3 are real and the rest show
     * 3; at count 1 every digit is real.
     */
    public static void drawNumber(Graphics gfx, int mode, int digitLimit, int number, int x, int y, boolean framed, int anchor) {
        if (sprites[6] == null) {
            return;
        }
        int digw = sprites[6].getFrameWidth(0);
        int digh = sprites[6].getFrameHeight(0);
        int dx = x + 5 * digw;
        int dy = y + (digh >> 1);
        if ((anchor & 0x20) != 0) {
            dy -= digh;
        } else if ((anchor & 2) != 0) {
            dy -= digh >> 1;
        }
        if ((anchor & 1) != 0) {
            // Horizontal centre shifts left by three digit widths and right alignment by five.
            dx -= (digw << 1) + digw;
        } else if ((anchor & 8) != 0) {
            dx -= 5 * digw;
        }
        if (framed) {
            drawPanel(gfx, dx - 5 * digw + layout[75], dy - (digh >> 1) - layout[74], 5 * digw + (layout[74] << 1), digh + (layout[74] << 1), 3, 4, 5, 6, 7, 3, false);
        }
        // five digits drawn right to left; modes 1 and 2 blink digits while counting
        int divisor = 1;
        for (int j = 0; j < 5; ++j) {
            int unit = number / divisor % 10;
            int dp = dx - j * digw + 1;
            int frame;
            switch (mode) {
                case 1:
                case 2:
                    // Mode 2 leaves digits at positions above digitLimit unmasked.
                    if (mode == 2 && j > digitLimit) {
                        frame = unit;
                        break;
                    }
                    if (unit > blinkCounter / 2) {
                        frame = unit;
                        break;
                    }
                    if (blinkCounter % 2 == 0) {
                        frame = 10;
                        break;
                    }
                    frame = blinkCounter / 2;
                    break;
                default:
                    frame = unit;
                    break;
            }
            sprites[6].paintPart(gfx, frame, dp, dy, 0);
            divisor *= 10;
        }
    }

    public static int getSpriteWidth(int spriteSlot, int spriteFrame) {
        return sprites[spriteSlot].getFrameWidth(spriteFrame);
    }

    /**
     * Draws a box from four corner frames of sprite spriteSlot, each s pixels wide where s is the
     * topLeft frame's width, then fills the inside with black and nested coloured layers chosen by
     * panelType.
     */
    public static void drawPanel(Graphics gfx, int x, int y, int width, int height, int spriteSlot, int topLeft, int bottomLeft, int topRight, int bottomRight, int panelType, boolean shadow) {
        if (sprites[spriteSlot] == null) {
            return;
        }
        SpriteData panel = sprites[spriteSlot];
        int s = panel.getFrameWidth(topLeft);
        int twos = s << 1;
        // Sizes below two corners are raised to two corners: with s 4 the box is at least 8 by 8.
        if (width < twos) {
            width = twos;
        }
        if (height < twos) {
            height = twos;
        }
        if (shadow) {
            panel.paintPart(gfx, 22, x, y + height - s, 0);
            panel.paintPart(gfx, 23, x + width - s, y + height - s, 0);
        }
        panel.paintPart(gfx, topLeft, x, y, 0);
        panel.paintPart(gfx, topRight, x + width - s, y, 0);
        panel.paintPart(gfx, bottomLeft, x, y + height - s, 0);
        panel.paintPart(gfx, bottomRight, x + width - s, y + height - s, 0);
        gfx.setColor(0);
        // Two overlapping rectangles fill the cross between the corners.
        gfx.fillRect(x + s, y, width - twos, height);
        gfx.fillRect(x, y + s, width, height - twos);
        switch (panelType) {
            case 0:
                gfx.setColor(12853809);
                gfx.fillRect(x + s, y + layout[65], width - twos, height - (layout[65] << 1));
                gfx.fillRect(x + layout[65], y + s, width - (layout[65] << 1), height - twos);
                gfx.setColor(16493888);
                gfx.fillRect(x + s, y + layout[66], width - twos, height - (layout[66] << 1));
                gfx.fillRect(x + layout[66], y + s, width - (layout[66] << 1), height - twos);
                gfx.setColor(13616318);
                gfx.fillRect(x + s, y + layout[67], width - twos, height - (layout[67] << 1));
                gfx.fillRect(x + layout[67], y + s, width - (layout[67] << 1), height - twos);
                return;
            case 1:
            case 2:
                // With a shadow, frame 24 is tiled along the bottom edge under a clip, and the
                // clip is then reset to the play area.
                if (shadow) {
                    gfx.setClip(x + s, y + height, width - twos, s);
                    int w = panel.getFrameWidth(24);
                    int count = (width - twos) / w + ((width - twos) % w != 0 ? 1 : 0);
                    for (int i = 0; i < count; ++i) {
                        panel.paintPart(gfx, 24, x + s + i * w, y + height, 0);
                    }
                    gfx.setClip(layout[4], layout[5], layout[2], layout[3]);
                }
                gfx.setColor(panelType == 1 ? 3756132 : 4922657);
                gfx.drawLine(x + s, y + layout[68], x + width - s, y + layout[68]);
                gfx.setColor(panelType == 1 ? 5475264 : 9905445);
                gfx.fillRect(x + s, y + layout[69], width - twos, height - layout[70]);
                gfx.fillRect(x + layout[69], y + s, width - (layout[69] << 1), height - twos);
                gfx.setColor(panelType == 1 ? 4422834 : 9115421);
                gfx.drawLine(x + s, y + height - layout[71], x + width - s, y + height - layout[71]);
                gfx.setColor(panelType == 1 ? 148359 : 5898242);
                gfx.fillRect(x + s, y + height - layout[72], width - twos, layout[73]);
                gfx.setClip(0, 0, 176, 220);
                return;
            case 3:
                gfx.setColor(12853809);
                gfx.fillRect(x + s, y + layout[75], width - twos, height - 2 * layout[75]);
                gfx.fillRect(x + layout[75], y + s, width - 2 * layout[75], height - twos);
                gfx.setColor(16493888);
                gfx.fillRect(x + s, y + 2 * layout[75], width - twos, height - 4 * layout[75]);
                gfx.fillRect(x + 2 * layout[75], y + s, width - 4 * layout[75], height - twos);
                return;
            default:
                return;
        }
    }

    /**
     * Adds elapsed time, except that the first call only sets 1. After 3000 ms it switches to
     * splash frame 1 and, the second time, clears splashPending. Returns true at the end of each
     * period.
     */
    private static boolean updateSplashTimer(long elapsedMs) {
        splashTimer = splashTimer == 0 ? 1 : (int)(splashTimer + elapsedMs);
        if (splashTimer > 3000) {
            if (splashFrame == 1) {
                splashPending = false;
            }
            splashFrame = 1;
            splashTimer = 0;
            return true;
        }
        return false;
    }

    private static void drawSplashScreen(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 220);
        splashSprite.paintPart(g, splashFrame, 88, 110, 0);
    }

    private static void resetSplash() {
        splashFrame = 0;
    }

    /**
     * Moves to the press-start screen after the second 3-second period, about six seconds in all.
     */
    private static void updateSplash(long elapsedMs) {
        if (updateSplashTimer(elapsedMs) && !splashPending) {
            clearSplash();
            requestScreen(50);
        }
    }

    private static void drawSplash(Graphics g) {
        if (splashSprite != null) {
            drawSplashScreen(g);
        }
    }

    private static void clearSplash() {
        splashSprite = null;
    }

    public static void goToTitle() {
        requestScreen(20);
        MenuScreens.selectCode(3, 116);
    }

    /**
     * Startup loader, one step per frame over 17 calls (15 steps plus 2); steps 6, 8, 13, 15 and
     * 16 only advance the bar. In saveMode 1 loadLoaderAssets has already loaded font 0 and the
     * text, so those parts are skipped here.
     */
    private static boolean loadStartupAssets() {
        switch (loadStep) {
            case 0:
                // mg0 entries are read from the end backwards, so each pair reopens the resource.
                // loadSprite and then loadSpriteData fill one slot from a definition entry and an
                // image entry.
                setChunkTable("mg", 6, mgChunks);
                loadSprite(4, 5);
                loadSpriteData(5, 5);
                if (saveMode == 1) {
                    closeChunk();
                } else {
                    loadSprite(2, 4);
                    loadSpriteData(3, 4);
                    loadSprite(0, 3);
                    loadSpriteData(1, 3);
                    closeChunk();
                    initFontCaches();
                    loadFont(0);
                }
                loadFont(2);
                loadFont(1);
                setFontAndHeight(256, layout[24]);
                break;
            case 1:
                if (saveMode != 1) {
                    initPages();
                    loadIndex();
                    // A saved language n selects language index n - 1, or 0 when none is saved.
                    setLanguage(languageSetting != -1 && languageSetting != 0 ? languageSetting - 1 : 0);
                    // initPages has just reset the pack state, so setLanguage reloads nothing and
                    // this call reads the pack.
                    loadTextPack(0);
                    showLoadingText = true;
                }
                break;
            case 2:
                setChunkTable("r", 86, chunkOffsets);
                loadSprite(76, 44);
                loadSpriteData(77, 44);
                break;
            case 3:
                loadSprite(78, 45);
                loadSpriteData(79, 45);
                break;
            case 4:
                loadSprite(80, 46);
                loadSpriteData(81, 46);
                break;
            case 5:
                loadSprite(64, 38);
                loadSpriteData(65, 38);
                break;
            case 7:
                loadSprite(82, 47);
                loadSpriteData(83, 47);
                closeChunk();
                break;
            case 9:
                // The sound worker starts only after graphics and text are ready.
                startSoundThread();
                break;
            case 10:
                setChunkTable("s", 2, sChunks);
                splashSprite = buildSprite(0, 1);
                closeChunk();
                resetSplash();
                break;
            case 11:
                setChunkTable("r", 86, chunkOffsets);
                loadSprite(72, 42);
                loadSpriteData(73, 42);
                closeChunk();
                break;
            case 12:
                loadInfoUrl();
                break;
            case 14:
                // Pausing becomes allowed again near the end of startup.
                state |= 4;
                break;
            default:
                break;
        }
        return advanceLoadStep();
    }

    /**
     * Loader for the press-start screen, 6 steps over 8 calls: prepares the music, loads the
     * screen's sprites from the r chunks, closes the chunk and starts the music last.
     */
    private static boolean loadPressStartAssets() {
        switch (loadStep) {
            case 0:
                // 32768 is music (bit 15) of type 0 from resource a0; acquiring it here prefetches
                // the player before playMusic.
                acquireVoice(32768);
                break;
            case 1:
                setChunkTable("r", 86, chunkOffsets);
                loadSprite(0, 6);
                loadSpriteData(1, 6);
                break;
            case 2:
                loadSprite(74, 43);
                loadSpriteData(75, 43);
                break;
            case 3:
                loadSprite(84, 48);
                loadSpriteData(85, 48);
                break;
            case 4:
                closeChunk();
                break;
            case 5:
                playMusic();
                break;
            default:
                break;
        }
        return advanceLoadStep();
    }

    /**
     * Loader for returning to the main menu, 12 steps over 14 calls. It frees game sprites and
     * sound, redraws the backdrop from sprites 45 and 46, loads the menu sprites and menu, and
     * starts music.
     */
    private static boolean loadMainMenuAssets() {
        switch (loadStep) {
            case 0:
                setSoftKeys(53, 53);
                clearGameSprites();
                stopSoundAndVibration();
                stopAllVoices(true);
                break;
            case 1:
                acquireVoice(32768);
                break;
            case 2:
                setChunkTable("r", 86, chunkOffsets);
                loadSprite(76, 44);
                loadSpriteData(77, 44);
                break;
            case 3:
                loadSprite(78, 45);
                loadSpriteData(79, 45);
                break;
            case 4:
                loadSprite(80, 46);
                loadSpriteData(81, 46);
                break;
            case 5:
                // The backdrop keeps what these sprites drew, so they are freed in the same step.
                drawBackgroundImage();
                sprites[45] = null;
                sprites[46] = null;
                break;
            case 6:
                loadSprite(0, 6);
                loadSpriteData(1, 6);
                break;
            case 7:
                loadSprite(74, 43);
                loadSpriteData(75, 43);
                break;
            case 8:
                loadSprite(84, 48);
                loadSpriteData(85, 48);
                break;
            case 9:
                closeChunk();
                break;
            case 10:
                MenuScreens.buildMenu(false);
                break;
            case 11:
                playMusic();
                break;
            default:
                break;
        }
        return advanceLoadStep();
    }

    private static void clearMenuSprites() {
        sprites[43] = null;
        sprites[44] = null;
        sprites[48] = null;
        sprites[45] = null;
        sprites[46] = null;
    }

    /**
     * Loader for the game screen, 38 steps over 40 calls. It frees menu sprites and sound,
     * prepares two effects, loads the shared game sprites, the hangar and the chosen plane, then
     * each plane part in animated and static form, and finally prepares the session and menus.
     */
    private static boolean loadGameAssets() {
        switch (loadStep) {
            case 0:
                setSoftKeys(53, 53);
                clearMenuSprites();
                stopSoundAndVibration();
                stopAllVoices(true);
                break;
            case 1:
                // 8193 and 8194 are type 1 effects from resources a1 and a2.
                acquireVoice(8193);
                acquireVoice(8194);
                break;
            case 2:
                setChunkTable("r", 86, chunkOffsets);
                loadSprite(66, 39);
                loadSpriteData(67, 39);
                break;
            case 3:
                loadSprite(2, 7);
                loadSpriteData(3, 7);
                break;
            case 4:
                loadSprite(6, 9);
                loadSpriteData(7, 9);
                break;
            case 5:
                loadSprite(4, 8);
                loadSpriteData(5, 8);
                break;
            case 6:
                loadSprite(68, 40);
                loadSpriteData(69, 40);
                break;
            case 9:
                loadSprite(hangarDefinitionEntry, hangarSlot);
                loadSpriteData(hangarImageEntry, hangarSlot);
                break;
            case 10:
                // The plane is drawn into the backdrop with its labels and then freed; only that
                // copy in backgroundImage remains.
                loadSprite(planeDefinitionEntry, planeSlot);
                loadSpriteData(planeImageEntry, planeSlot);
                drawPlaneInfo();
                sprites[planeSlot] = null;
                break;
            case 11:
                if (planeSlot == 30) {
                    loadSprite(70, 41);
                    loadSpriteData(71, 41);
                }
                break;
            case 12:
                mainAnimator.setSprite(42);
                mainAnimator.setSequence((short)1);
                mainAnimator.setPosition(0, 0);
                break;
            case 13:
                loadPart(true, 1);
                break;
            case 14:
                loadPart(false, 1);
                break;
            case 15:
                loadPart(true, 2);
                break;
            case 16:
                loadPart(false, 2);
                break;
            case 17:
                loadPart(true, 5);
                break;
            case 18:
                loadPart(false, 5);
                break;
            case 19:
                loadPart(true, 10);
                break;
            case 20:
                loadPart(false, 10);
                break;
            case 21:
                loadPart(true, 8);
                break;
            case 22:
                loadPart(false, 8);
                break;
            case 23:
                loadPart(true, 9);
                break;
            case 24:
                loadPart(false, 9);
                break;
            case 25:
                loadPart(true, 3);
                break;
            case 26:
                loadPart(false, 3);
                break;
            case 27:
                loadPart(true, 7);
                break;
            case 28:
                loadPart(false, 7);
                break;
            case 29:
                loadPart(true, 6);
                break;
            case 30:
                loadPart(false, 6);
                break;
            case 31:
                loadPart(true, 4);
                break;
            case 32:
                loadPart(false, 4);
                break;
            case 33:
                closeChunk();
                break;
            case 34:
                session.reset(true);
                break;
            case 36:
                MenuScreens.refresh();
                break;
            default:
                break;
        }
        return advanceLoadStep();
    }

    /**
     * Picks sprite and data entries and slots for part according to the chosen plane (slots 30 to
     * 33); a part the plane lacks returns without loading. The animated and static forms use
     * different slots but the same animator, numbered by part, so the static call made second
     * leaves that animator's spriteIndex on the static slot.
     */
    private static void loadPart(boolean animated, int part) {
        int spriteFrame;
        int slot;
        int dataFrame;
        int altSpriteFrame;
        int altSlot;
        int altDataFrame;
        // each part exists only for some planes
        switch (part) {
            case 1:
                if (planeSlot != 32 && planeSlot != 33 && planeSlot != 30) {
                    return;
                }
                spriteFrame = 8;
                slot = 10;
                dataFrame = 9;
                altSpriteFrame = 28;
                altSlot = 20;
                altDataFrame = 29;
                break;
            case 2:
                if (planeSlot != 31) {
                    return;
                }
                spriteFrame = 10;
                slot = 11;
                dataFrame = 11;
                altSpriteFrame = 30;
                altSlot = 21;
                altDataFrame = 31;
                break;
            case 3:
                if (planeSlot != 32 && planeSlot != 33 && planeSlot != 30) {
                    return;
                }
                spriteFrame = 20;
                slot = 16;
                dataFrame = 21;
                altSpriteFrame = 40;
                altSlot = 26;
                altDataFrame = 41;
                break;
            case 4:
                if (planeSlot != 31) {
                    return;
                }
                spriteFrame = 26;
                slot = 19;
                dataFrame = 27;
                altSpriteFrame = 46;
                altSlot = 29;
                altDataFrame = 47;
                break;
            case 5:
                if (planeSlot != 32 && planeSlot != 30) {
                    return;
                }
                spriteFrame = 12;
                slot = 12;
                dataFrame = 13;
                altSpriteFrame = 32;
                altSlot = 22;
                altDataFrame = 33;
                break;
            case 6:
                if (planeSlot != 31) {
                    return;
                }
                spriteFrame = 24;
                slot = 18;
                dataFrame = 25;
                altSpriteFrame = 44;
                altSlot = 28;
                altDataFrame = 45;
                break;
            case 7:
                if (planeSlot != 33) {
                    return;
                }
                spriteFrame = 22;
                slot = 17;
                dataFrame = 23;
                altSpriteFrame = 42;
                altSlot = 27;
                altDataFrame = 43;
                break;
            case 8:
                if (planeSlot != 32 && planeSlot != 33 && planeSlot != 30) {
                    return;
                }
                spriteFrame = 16;
                slot = 14;
                dataFrame = 17;
                altSpriteFrame = 36;
                altSlot = 24;
                altDataFrame = 37;
                break;
            case 9:
                if (planeSlot != 31) {
                    return;
                }
                spriteFrame = 18;
                slot = 15;
                dataFrame = 19;
                altSpriteFrame = 38;
                altSlot = 25;
                altDataFrame = 39;
                break;
            case 10:
                if (planeSlot != 30) {
                    return;
                }
                spriteFrame = 14;
                slot = 13;
                dataFrame = 15;
                altSpriteFrame = 34;
                altSlot = 23;
                altDataFrame = 35;
                break;
            default:
                return;
        }
        loadPartSprites(animated, spriteFrame, slot, dataFrame, altSpriteFrame, altSlot, altDataFrame, part);
    }

    /**
     * Loads the sprite and points the animator at it, starting animation 0 at the origin.
     */
    private static void loadAnimatedPart(int spriteFrame, int slot, int dataFrame, int animator) {
        loadSprite(spriteFrame, slot);
        loadSpriteData(dataFrame, slot);
        animators[animator].setSprite(slot);
        animators[animator].setSequence((short)0);
        animators[animator].setPosition(0, 0);
    }

    /**
     * Loads the sprite and only sets the animator's spriteIndex, leaving its animation as it was.
     */
    private static void loadStaticPart(int spriteFrame, int slot, int dataFrame, int animator) {
        loadSprite(spriteFrame, slot);
        loadSpriteData(dataFrame, slot);
        animators[animator].spriteIndex = slot;
    }

    private static void loadPartSprites(boolean animated, int spriteFrame, int slot, int dataFrame, int altSpriteFrame, int altSlot, int altDataFrame, int part) {
        if (animated) {
            loadAnimatedPart(spriteFrame, slot, dataFrame, part);
            return;
        }
        loadStaticPart(altSpriteFrame, altSlot, altDataFrame, part);
    }

    /**
     * Draws the selected plane frame centred in backgroundImage and three label pages along the
     * top, 141 on the right, 140 on the left and 142 in the centre, using font 1 at height 11.
     */
    public static void drawPlaneInfo() {
        if (sprites != null && sprites[planeSlot] != null) {
            Graphics gfx = backgroundImage.getGraphics();
            int ox = backgroundWidth >> 1;
            int oy = backgroundHeight >> 1;
            sprites[planeSlot].paintPart(gfx, planeDrawFrame, ox, oy, 0);
            setFontAndHeight(1, 11);
            drawPageText(gfx, 141, ox + (layout[2] - 6 >> 1) - layout[59], oy - (layout[3] - 6 >> 1) + layout[60], 10);
            drawPageText(gfx, 140, ox - (layout[2] - 6 >> 1) + layout[59], oy - (layout[3] - 6 >> 1) + layout[60], 6);
            drawPageText(gfx, 142, ox, oy - (layout[3] - 6 >> 1) + layout[60], 3);
        }
    }

    /**
     * Frees the game sprites, the hangar slot and part slots 10 to 29, and detaches every
     * animator.
     */
    private static void clearGameSprites() {
        sprites[39] = null;
        sprites[7] = null;
        sprites[9] = null;
        sprites[8] = null;
        sprites[hangarSlot] = null;
        sprites[41] = null;
        sprites[10] = null;
        sprites[11] = null;
        sprites[12] = null;
        sprites[13] = null;
        sprites[14] = null;
        sprites[15] = null;
        sprites[16] = null;
        sprites[17] = null;
        sprites[18] = null;
        sprites[19] = null;
        sprites[20] = null;
        sprites[21] = null;
        sprites[22] = null;
        sprites[23] = null;
        sprites[24] = null;
        sprites[25] = null;
        sprites[26] = null;
        sprites[27] = null;
        sprites[28] = null;
        sprites[29] = null;
        for (int i = 0; i < 11; ++i) {
            animators[i].setSprite(-1);
        }
        mainAnimator.setSprite(-1);
        auxAnimator.setSprite(-1);
    }

    /**
     * Builds a standalone sprite from a definition entry and an image entry of the current chunk
     * table; resourceData holds each buffer only while it is parsed.
     */
    private static SpriteData buildSprite(int definitionEntry, int imageEntry) {
        resourceData = readChunk(definitionEntry);
        SpriteData s = new SpriteData();
        s.load(resourceData, 0);
        resourceData = null;
        resourceData = readChunk(imageEntry);
        s.loadImages(resourceData, 0);
        resourceData = null;
        return s;
    }

    /**
     * Loads an image entry into a slot that loadSprite has already defined, and decodes its image
     * frames from the last to the first before releasing their packed bytes.
     */
    private static void loadSpriteData(int entry, int slot) {
        resourceData = readChunk(entry);
        sprites[slot].loadImages(resourceData, 0);
        resourceData = null;
        for (int i = sprites[slot].imageSet.frameCount - 1; i >= 0; --i) {
            sprites[slot].imageSet.setFrame(i);
        }
        sprites[slot].imageSet.releaseData();
    }

    /**
     * Creates a new sprite in slot from a definition entry.
     */
    private static void loadSprite(int entry, int slot) {
        resourceData = readChunk(entry);
        sprites[slot] = null;
        sprites[slot] = new SpriteData();
        sprites[slot].load(resourceData, 0);
        resourceData = null;
    }

    /**
     * Enters the loading state for steps steps. The game and menu loaders also pick a random tip
     * page and size its box as wrapped lines plus two, times the font height, plus half a line.
     */
    private static void startLoading(int target, int steps) {
        showTip = false;
        if (target == 70 || target == 80) {
            // The sign bit is masked off before the remainder, so the tip is one of pages 149 to
            // 157.
            tipText = 149 + (random.nextInt() & Integer.MAX_VALUE) % 9;
            setFontAndHeight(256, layout[24]);
            tipLines = getLineCount(tipText, layout[2] - (layout[2] >> 4)) + 1;
            ++tipLines;
            tipHeight = tipLines * fontHeight + fontHeight / 2;
            showTip = true;
        }
        loading = true;
        resourceData = null;
        loadStep = 0;
        if (target == 10 && saveMode != 1) {
            showLoadingText = false;
        }
        loadSteps = steps;
        // Bar advance per step: for 12 steps, (176 + 64) / 10 = 24 pixels.
        loadStepWidth = steps < 3 ? 176 : (176 + layout[9]) / (loadSteps - 2);
        setSoftKeys(53, 53);
    }

    /**
     * Loading ends when loadStep reaches loadSteps + 2, so a loader runs loadSteps + 2 update
     * calls.
     */
    private static boolean advanceLoadStep() {
        ++loadStep;
        if (loadStep == loadSteps + 2) {
            loading = false;
            return true;
        }
        return false;
    }

    /**
     * Draws the loading screen. During the first startup step it shows only black; after that it
     * shows a progress line with the loader sprite cycling frames 1 to 4 at its tip, the loading
     * text with one to three dots, and the tip panel.
     */
    private static void drawLoadingScreen(Graphics gfx) {
        gfx.setClip(0, 0, 176, 220);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 176, 220);
        if (screen == 10 && loadStep < 1) {
            return;
        }
        gfx.setColor(0xFFFFFF);
        gfx.fillRect(0, 0, 176, 220);
        gfx.setColor(13616575);
        gfx.fillRect(0, layout[11], 176, layout[12]);
        int progress = (loadStep - 1) * loadStepWidth;
        // While the bar is shorter than the loader sprite it is pulled back by the full sprite
        // width, afterwards by half of it.
        int lineX = progress - (progress < loaderWidth ? loaderWidth : loaderWidth >> 1);
        gfx.setColor(5460309);
        gfx.drawLine(0, layout[10], lineX, layout[10]);
        gfx.drawLine(0, layout[10] + layout[13], lineX, layout[10] + layout[13]);
        gfx.setColor(11317683);
        gfx.drawLine(0, layout[10] + layout[16], lineX, layout[10] + layout[16]);
        gfx.drawLine(0, layout[10] + layout[17], lineX, layout[10] + layout[17]);
        gfx.setColor(15199727);
        gfx.drawLine(0, layout[10] + layout[18], lineX, layout[10] + layout[18]);
        loaderSprite.paintPart(gfx, 1 + loadStep % 4, lineX, layout[10], 0);
        setFontAndHeight(256, layout[24]);
        if (showLoadingText) {
            int y = layout[11] - fontHeight / 4;
            drawText(gfx, new StringBuffer().append("").append(getPageText(51)).toString(), 88, y, 33);
            switch (loadStep % 3) {
                case 0:
                    drawText(gfx, ".", 89 + getPageWidth(51) / 2, y, 36);
                    break;
                case 1:
                    drawText(gfx, "..", 89 + getPageWidth(51) / 2, y, 36);
                    break;
                case 2:
                    drawText(gfx, "...", 89 + getPageWidth(51) / 2, y, 36);
                    break;
                default:
                    break;
            }
        }
        if (showTip) {
            setFontAndHeight(256, layout[24]);
            tipY = (layout[3] - layout[12] - fontHeight >> 1) - (layout[27] + (layout[3] >> 4) >> 1);
            int offset = tipHeight - (layout[27] + (layout[3] >> 4)) >> 1;
            drawPanel(gfx, (layout[2] >> 5) - layout[66], tipY - offset, layout[2] - (layout[2] >> 4) + 2 * layout[66], tipHeight, 3, 0, 1, 2, 3, 0, false);
            int inset = 2 * layout[66];
            int margin = 4 * layout[66];
            setFontAndHeight(256, layout[24]);
            drawPage(gfx, tipText, (layout[2] >> 5) + inset, tipY - offset, layout[2] - (layout[2] >> 4) - margin, tipHeight, 0, 3);
        }
    }

    /**
     * Loads the loader sprite from ld0. In saveMode 1 it also loads the mg sprites, font 0 and the
     * text that the startup loader would otherwise load, so they are ready before that loader
     * runs.
     */
    private static void loadLoaderAssets() {
        setChunkTable("ld", 2, ldChunks);
        loaderSprite = buildSprite(0, 1);
        closeChunk();
        loaderWidth = loaderSprite.getFrameWidth(1);
        if (saveMode == 1) {
            setChunkTable("mg", 6, mgChunks);
            loadSprite(2, 4);
            loadSpriteData(3, 4);
            loadSprite(0, 3);
            loadSpriteData(1, 3);
            closeChunk();
            initFontCaches();
            loadFont(0);
            initPages();
            loadIndex();
            setLanguage(languageSetting != -1 && languageSetting != 0 ? languageSetting - 1 : 0);
            loadTextPack(0);
        }
        showLoadingText = true;
    }

    /**
     * Blinks the prompt by counting promptTimer from 12 down to -11 (visible for 12 frames, hidden
     * for 12). Key bit 5 (code 53) drops the prompt sprite and moves to the main menu;
     * startPressed makes that switch skip the menu loader.
     */
    private static void updatePressStart() {
        --promptTimer;
        if (promptTimer <= -12) {
            promptTimer = 12;
        }
        if (isKeyPressed(32L, 32L)) {
            startPressed = true;
            promptTimer = -1;
            clearPressStartSprite();
            requestScreen(80);
            MenuScreens.select(0);
        }
    }

    /**
     * Prompt page 1 is drawn only while promptTimer is positive.
     */
    private static void drawPressStart(Graphics gfx) {
        gfx.setClip(0, 0, 176, 220);
        drawFrameDecor(gfx, true, true);
        int centerX = sidebarWidth + layout[2] >> 1;
        setFontAndHeight(256, layout[24]);
        if (promptTimer > 0) {
            drawPage(gfx, 1, centerX - layout[2] / 3, layout[3] - (layout[3] >> 2) - fontHeight * 2, 2 * layout[2] / 3, fontHeight * 4, 0, 3);
        }
        if (sprites[47] != null) {
            sprites[47].paintPart(gfx, 0, layout[2] >> 1, layout[3] - (layout[21] << 1), 0);
        }
    }

    private static void clearPressStartSprite() {
        sprites[47] = null;
    }

    /**
     * Step 0 advances once and step 8 ends the intro; any other step leaves it waiting.
     */
    private static void updateIntro() {
        switch (introStep) {
            case 0:
                ++introStep;
                return;
            case 8:
                introActive = false;
                break;
            default:
                break;
        }
    }

    private static void resetLayout() {
        layout = null;
        computeLayoutValues();
    }

    /**
     * Fills layout for the fixed 176 by 220 screen. Many of the later entries are percentages of
     * layout[8] = 75: layout[63] is 25 * 75 / 100 = 18.
     */
    private static void computeLayoutValues() {
        if (layout == null) {
            layout = new int[145];
        }
        layout[0] = 176;
        layout[1] = 220;
        layout[2] = layout[0];
        layout[3] = layout[1];
        layout[4] = 0;
        layout[5] = 0;
        layout[6] = 176;
        layout[7] = 236;
        landscape = layout[2] > layout[3];
        int scaledHeight = layout[3] << 10;
        int scaledWidth = layout[2] << 10;
        // Compares width over height times 1024 with 1843: 176 * 1024 / 220 = 819, so wideScreen
        // is false here.
        wideScreen = (scaledWidth << 10) / scaledHeight > 1843;
        layout[8] = 75;
        layout[9] = 64;
        layout[10] = layout[3] - 14;
        layout[11] = layout[3] - 28;
        layout[12] = 28;
        layout[13] = 4;
        layout[14] = -1;
        layout[15] = -1;
        layout[16] = 1;
        layout[17] = 3;
        layout[18] = 2;
        layout[19] = 28;
        layout[20] = 45;
        layout[21] = 14;
        layout[144] = layout[20];
        layout[143] = layout[20];
        layout[22] = 223;
        layout[23] = 5;
        layout[24] = 14;
        layout[25] = 2;
        // (220 >> 1) - (220 >> 3) = 110 - 27 = 83.
        layout[26] = (layout[1] >> 1) - (layout[1] >> 3);
        layout[27] = (layout[1] >> 1) - (layout[1] >> 3);
        layout[28] = layout[3] / 8;
        layout[29] = layout[3] / 8;
        layout[30] = layout[4] + 20;
        layout[31] = 100;
        layout[32] = 75;
        layout[33] = (layout[1] >> 2) + (layout[1] >> 3);
        layout[34] = (layout[1] >> 1) - (layout[1] >> 5) + 4;
        layout[35] = 164;
        layout[36] = layout[4] + 30;
        layout[37] = 87;
        layout[38] = 35;
        // Rows that fit: (220 - 87 - 14) / 35 = 3, capped at 6.
        layout[39] = (layout[1] - layout[37] - layout[21]) / layout[38];
        if (layout[39] > 6) {
            layout[39] = 6;
        }
        layout[40] = wideScreen ? layout[2] / 2 : 134;
        layout[46] = 140;
        layout[47] = layout[2] - layout[46] >> 1;
        layout[48] = 114;
        layout[49] = layout[2] - layout[48] >> 1;
        // 220 is not above 236, so layout[41] = 110 - 36 = 74 and layout[44] = 105.
        if (layout[1] > layout[7]) {
            layout[41] = 85;
            layout[44] = layout[1] - 125;
        } else {
            layout[41] = layout[3] / 2 - layout[3] / 6;
            layout[44] = (layout[1] >> 1) - 5;
        }
        layout[42] = 0;
        layout[43] = 0;
        layout[45] = 30;
        layout[50] = layout[2] * 3 / 4;
        layout[51] = 8;
        layout[53] = 7;
        layout[52] = (layout[2] - layout[53]) / 2;
        if (landscape && layout[50] > layout[6]) {
            layout[50] = layout[6];
        }
        layout[59] = 12;
        if (landscape) {
            layout[59] += 8;
        }
        if (landscape) {
            layout[60] = 5;
            layout[61] = 11;
        } else {
            layout[60] = 11;
            layout[61] = 19;
        }
        layout[62] = -2;
        layout[63] = 25 * layout[8] / 100;
        layout[64] = 37;
        layout[65] = 1;
        layout[66] = 2;
        layout[67] = 3;
        layout[68] = 1;
        layout[69] = 2;
        layout[70] = 4;
        layout[71] = 3;
        layout[72] = 2;
        layout[73] = 1;
        layout[74] = 3;
        layout[75] = 1;
        layout[76] = 361;
        layout[77] = 0 * layout[8] / 100;
        layout[78] = -35 * layout[8] / 100;
        layout[79] = 47 * layout[8] / 100;
        layout[80] = -35 * layout[8] / 100;
        layout[81] = 47 * layout[8] / 100;
        layout[82] = 75 * layout[8] / 100;
        layout[83] = 0 * layout[8] / 100;
        layout[84] = 75 * layout[8] / 100;
        layout[85] = 0 * layout[8] / 100;
        layout[86] = -61 * layout[8] / 100;
        layout[87] = -57 * layout[8] / 100;
        layout[88] = -61 * layout[8] / 100;
        layout[89] = -57 * layout[8] / 100;
        layout[90] = 22 * layout[8] / 100;
        layout[91] = 0 * layout[8] / 100;
        layout[92] = 22 * layout[8] / 100;
        layout[93] = -50 * layout[8] / 100;
        layout[94] = 0 * layout[8] / 100;
        layout[95] = -50 * layout[8] / 100;
        layout[96] = -38 * layout[8] / 100;
        layout[97] = -17 * layout[8] / 100;
        layout[98] = -38 * layout[8] / 100;
        layout[99] = -17 * layout[8] / 100;
        layout[100] = -69 * layout[8] / 100;
        layout[101] = -50 * layout[8] / 100;
        layout[102] = 0 * layout[8] / 100;
        layout[103] = -50 * layout[8] / 100;
        layout[104] = 83 * layout[8] / 100;
        layout[105] = 27 * layout[8] / 100;
        layout[106] = 83 * layout[8] / 100;
        layout[107] = 27 * layout[8] / 100;
        layout[108] = 55 * layout[8] / 100;
        layout[109] = 0 * layout[8] / 100;
        layout[110] = 22 * layout[8] / 100;
        layout[111] = -57 * layout[8] / 100;
        layout[112] = 22 * layout[8] / 100;
        layout[113] = -58 * layout[8] / 100;
        layout[114] = -29 * layout[8] / 100;
        layout[115] = 10 * layout[8] / 100;
        layout[116] = -29 * layout[8] / 100;
        layout[117] = 0 * layout[8] / 100;
        layout[118] = 66 * layout[8] / 100;
        layout[119] = 70 * layout[8] / 100;
        layout[120] = 66 * layout[8] / 100;
        layout[121] = 70 * layout[8] / 100;
        layout[122] = -35 * layout[8] / 100;
        layout[123] = 15 * layout[8] / 100;
        layout[124] = -35 * layout[8] / 100;
        layout[125] = -50 * layout[8] / 100;
        layout[126] = 0 * layout[8] / 100;
        layout[127] = -50 * layout[8] / 100;
        layout[128] = -38 * layout[8] / 100;
        layout[129] = -17 * layout[8] / 100;
        layout[130] = -38 * layout[8] / 100;
        layout[131] = -17 * layout[8] / 100;
        layout[132] = -69 * layout[8] / 100;
        layout[133] = -50 * layout[8] / 100;
        layout[134] = 0 * layout[8] / 100;
        layout[135] = -50 * layout[8] / 100;
        layout[136] = 83 * layout[8] / 100;
        layout[137] = 26 * layout[8] / 100;
        layout[138] = 83 * layout[8] / 100;
        layout[139] = 26 * layout[8] / 100;
        layout[140] = 56 * layout[8] / 100;
    }

    /**
     * Allocates zeroed statistics for four modes with 11 categories each, and resets saveMode to
     * 0.
     */
    public static void initStats() {
        categoryTotals = new int[4][];
        for (int i = 0; i < 4; ++i) {
            categoryTotals[i] = new int[11];
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 11; ++j) {
                categoryTotals[i][j] = 0;
            }
        }
        averageScores = new int[4];
        bestScores = new int[4];
        lastScores = new int[4];
        totalScores = new int[4];
        bestPeaks = new int[4];
        playCounts = new int[4];
        for (int i = 0; i < 4; ++i) {
            averageScores[i] = 0;
            bestScores[i] = 0;
            lastScores[i] = 0;
            totalScores[i] = 0;
            bestPeaks[i] = 0;
            playCounts[0] = 0;
        }
        saveMode = 0;
    }

    public static void clearStats() {
        for (int i = 0; i < 4; ++i) {
            categoryTotals[i] = null;
        }
        categoryTotals = null;
        averageScores = null;
        bestScores = null;
        lastScores = null;
        totalScores = null;
        bestPeaks = null;
        playCounts = null;
    }

    /**
     * Little-endian, low byte first: 258 writes 2, 1, 0, 0.
     */
    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write((byte)(value & 0xFF));
        out.write((byte)(value >> 8 & 0xFF));
        out.write((byte)(value >> 16 & 0xFF));
        out.write((byte)(value >> 24 & 0xFF));
    }

    /**
     * Reads back writeInt's format; if any of the four bytes is missing, it returns 0.
     */
    private static int readInt(ByteArrayInputStream in) {
        int a = in.read();
        if (a == -1) {
            return 0;
        }
        int b = in.read();
        if (b == -1) {
            return 0;
        }
        int c = in.read();
        if (c == -1) {
            return 0;
        }
        int d = in.read();
        if (d == -1) {
            return 0;
        }
        return a & 0xFF | (b & 0xFF) << 8 | (c & 0xFF) << 16 | (d & 0xFF) << 24;
    }

    /**
     * Writes all statistics as little-endian ints in a fixed order, then a vibration byte and the
     * language byte, into record 1: (5 * 4 + 44 + 4) * 4 + 2 = 274 bytes. A failed write switches
     * saveMode to 1.
     */
    public static void saveStats() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < 4; ++i) {
            writeInt(baos, averageScores[i]);
        }
        for (int i = 0; i < 4; ++i) {
            writeInt(baos, bestScores[i]);
        }
        for (int i = 0; i < 4; ++i) {
            writeInt(baos, lastScores[i]);
        }
        for (int i = 0; i < 4; ++i) {
            writeInt(baos, totalScores[i]);
        }
        for (int i = 0; i < 4; ++i) {
            writeInt(baos, bestPeaks[i]);
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 11; ++j) {
                writeInt(baos, categoryTotals[i][j]);
            }
        }
        for (int i = 0; i < 4; ++i) {
            writeInt(baos, playCounts[i]);
        }
        baos.write((byte)(vibrationOn ? 1 : 0));
        baos.write(languageSetting);
        writeRecord(0, baos);
        if (saveErrorState == 1) {
            saveMode = 1;
        }
    }

    /**
     * Restores what saveStats wrote, applying vibration on as the default first. With no record
     * data it writes the defaults instead, and if the record ends before the language byte,
     * languageSetting becomes -1.
     */
    private static void loadStats() {
        applyVibrationOption(true, false);
        ByteArrayInputStream bais = readRecord(0);
        if (bais != null && bais.available() != 0) {
            for (int i = 0; i < 4; ++i) {
                averageScores[i] = readInt(bais);
            }
            for (int i = 0; i < 4; ++i) {
                bestScores[i] = readInt(bais);
            }
            for (int i = 0; i < 4; ++i) {
                lastScores[i] = readInt(bais);
            }
            for (int i = 0; i < 4; ++i) {
                totalScores[i] = readInt(bais);
            }
            for (int i = 0; i < 4; ++i) {
                bestPeaks[i] = readInt(bais);
            }
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 11; ++j) {
                    categoryTotals[i][j] = readInt(bais);
                }
            }
            for (int i = 0; i < 4; ++i) {
                playCounts[i] = readInt(bais);
            }
            // The byte cast makes any nonzero value, including -1 at the end of the data, count as
            // on.
            applyVibrationOption((byte)bais.read() != 0, false);
            languageSetting = bais.read();
            return;
        }
        saveStats();
    }

    /**
     * Adds the finished session to the current mode's statistics and saves them.
     */
    public static void recordStageStats() {
        if (session == null) {
            return;
        }
        playCounts[gameMode]++;
        // Running average: with an average of 100 over 2 plays and a new score of 130, (100 * 2 +
        // 130) / 3 = 110.
        averageScores[gameMode] = (averageScores[gameMode] * (playCounts[gameMode] - 1) + session.score) / playCounts[gameMode];
        if (session.score > bestScores[gameMode]) {
            bestScores[gameMode] = session.score;
        }
        lastScores[gameMode] = session.score;
        bestPeaks[gameMode] = bestPeaks[gameMode] >= session.peakSpawn ? bestPeaks[gameMode] : session.peakSpawn;
        totalScores[gameMode] += session.score;
        for (int i = 0; i < 11; ++i) {
            categoryTotals[gameMode][i] += session.killsByType[i];
        }
        saveStats();
    }

    private static void resetOptions() {
        musicOn = false;
        vibrationOn = true;
    }

    /**
     * Queues music 32768 with a loop count of 1.
     */
    public static void playMusic() {
        queueSound(32768, 1);
    }

    public static void playSelectSound() {
        queueSound(8194, 1);
    }

    /**
     * Queues effect 8193 together with a 260 ms vibration.
     */
    public static void playVibrateSound() {
        queueVibratedSound(8193, 1, 260);
    }

    public static void stopSoundAndVibration() {
        stopPlayingVoices();
        cancelVibration();
    }

    /**
     * musicOn controls both music and effects. Voices that are playing are stopped first, then
     * the cursor of menu item 4 moves to its action 117 or 118.
     */
    public static void setMusicEnabled(boolean checked) {
        musicOn = checked;
        setSoundFlagsDefault(musicOn, musicOn);
        if (MenuScreens.itemCodes != null && MenuScreens.itemCodes[4] != null) {
            MenuScreens.setCursor(4, MenuScreens.indexOfCode(4, musicOn ? 117 : 118));
        }
    }

    private static void vibrateShort() {
        vibrate(650);
    }

    public static void setVibrationOption(boolean checked) {
        applyVibrationOption(checked, true);
    }

    /**
     * Stores the option, applies it to vibration and moves the cursor of menu item 5 to its
     * action 132 or 133; vibrate gives a 650 ms test buzz.
     */
    private static void applyVibrationOption(boolean checked, boolean vibrate) {
        vibrationOn = checked;
        setVibrationEnabled(vibrationOn);
        if (MenuScreens.itemCodes != null && MenuScreens.itemCodes[5] != null) {
            MenuScreens.setCursor(5, MenuScreens.indexOfCode(5, vibrationOn ? 132 : 133));
        }
        if (vibrate) {
            vibrateShort();
        }
    }

    /**
     * While sprite 8 is loaded, counts toggleTimer down and toggles music on key bit 11 (code 42),
     * showing the button for 20 frames.
     */
    public static void updateToggleButton() {
        if (sprites != null && sprites[8] != null) {
            if (toggleTimer > 0) {
                --toggleTimer;
            }
            if (isKeyPressed(2048L, 2048L)) {
                toggleTimer = 20;
                setMusicEnabled(!musicOn);
            }
        }
    }

    public static void drawToggleButton(Graphics g) {
        if (sprites != null && sprites[8] != null) {
            // Shown steadily while toggleTimer is above 6, then only on odd values, so it blinks
            // before disappearing.
            if (toggleTimer > 0 && (toggleTimer > 6 || toggleTimer % 2 != 0)) {
                sprites[8].paintPart(g, musicOn ? 0 : 1, layout[4] + 3 + layout[59], layout[5] + 3 + layout[64], 0);
            }
        }
    }

    /**
     * Set at the end of a round whose score beat the mode's best; the results menu then opens
     * without waiting for the round's end delay.
     */
    public static boolean newRecord;
    /**
     * Pixels of the page last rendered by drawFadedPage (fadePage, -1 for none, fadeWidth wide),
     * and the copy recoloured with the current alpha.
     */
    private static int fadePage = -1;
    private static int fadeWidth;
    private static int[] fadePixels;
    private static int[] fadeTinted;
    /**
     * Pixels of the last fillTriangle and the colour they hold.
     */
    private static int[] trianglePixels;
    private static int triangleColor;

    /**
     * Draws page on one line in font 0 with alpha 100 + fade * 155 / fadeSteps: fade 0 gives 100
     * and fade equal to fadeSteps gives 255. Page -1 draws nothing. The page is rendered onto
     * magenta and read back only when it changes; anchor places it like drawNumber's anchor.
     */
    public static void drawFadedPage(Graphics gfx, int page, int x, int y, int anchor, int fade, int fadeSteps) {
        if (page == -1) {
            return;
        }
        setFontAndHeight(0, layout[24]);
        int w = getPageWidth(page);
        int h = fontHeight;
        if (page != fadePage || w != fadeWidth) {
            Image image = Image.createImage(w, h);
            Graphics ig = image.getGraphics();
            ig.setColor(0xFF00FF);
            ig.fillRect(0, 0, w, h);
            drawPageText(ig, page, 0, 0, 20);
            fadePixels = new int[w * h];
            fadeTinted = new int[w * h];
            image.getRGB(fadePixels, 0, w, 0, 0, w, h);
            fadePage = page;
            fadeWidth = w;
        }
        int alphaBits = 100 + fade * 155 / fadeSteps << 24;
        for (int i = 0; i < w * h; ++i) {
            // getRGB reads the background back as opaque magenta, which stays transparent.
            fadeTinted[i] = fadePixels[i] != 0xFFFF00FF ? fadePixels[i] & 0xFFFFFF | alphaBits : 0;
        }
        if ((anchor & 1) != 0) {
            x -= w >> 1;
        } else if ((anchor & 8) != 0) {
            x -= w;
        }
        if ((anchor & 2) != 0) {
            y -= h >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= h;
        }
        gfx.drawRGB(fadeTinted, 0, w, x, y, w, h, true);
    }

    /**
     * Fills a right-pointing triangle of width by height at (x, y) with an ARGB colour: the left
     * edge is straight and row r from the top or the bottom spans 2r * width / height pixels
     * past it. The pixels are rebuilt only when the colour or the size changes.
     */
    public static void fillTriangle(Graphics gfx, int x, int y, int width, int height, int color) {
        if (trianglePixels == null || trianglePixels.length != width * height) {
            trianglePixels = new int[width * height];
            triangleColor = 0;
        }
        if (triangleColor != color) {
            for (int row = 0; row <= height / 2; ++row) {
                int span = (row << 1) * width / height;
                for (int col = 0; col <= span; ++col) {
                    trianglePixels[row * width + col] = color;
                    trianglePixels[(height - row - 1) * width + col] = color;
                }
            }
            triangleColor = color;
        }
        gfx.drawRGB(trianglePixels, 0, width, x, y, width, height, true);
    }

    /**
     * Draws the speed icon of sprite 4 at (x, y): frame 10 for the doubled speed, frame 12 for
     * the normal one.
     */
    public static void drawSpeedIcon(Graphics gfx, int x, int y, boolean fast) {
        if (sprites[4] == null) {
            return;
        }
        sprites[4].paintPart(gfx, fast ? 10 : 12, x, y, 0);
    }
}
