/*
 * Runs the whole game on one full-screen canvas. A frame loop in run() paces frames, turns queued
 * touch events into key bit masks through per-frame touch regions, steps a numeric state machine
 * and repaints, and paint() draws the current state. Resources come from numbered pack files whose
 * entries are found through cumulative offset tables; they feed bitmap fonts, glyph-indexed texts
 * with inserted fragments and cached line breaks, and sprites loaded one step per frame behind a
 * progress screen. Sound runs on a separate worker that polls single-slot request fields, and
 * pause, resume and stop calls park it through shared flags. Statistics and settings persist as
 * one little-endian record in a record store. Nearly all state is static, so every method shares
 * the same fields, and a state change requested with setState only takes effect in
 * applyStateChange at the end of a frame.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Cumulative first-entry indices of the font resource: pack file "fn<i>" holds entries
     * fontPackTable[i] up to fontPackTable[i+1]-1. For example, entry 3 lies in [3,4), so
     * readEntry opens "fn2" and reads its entry 0; entries 0 and 1 both live in "fn0".
     */
    private static int[] fontPackTable = {0, 2, 3, 4, 5, 7};
    private static int[] loadingPackTable = {0, 2};
    private static int[] menuPackTable = {0, 6};
    private static int[] splashPackTable = {0, 2};
    /**
     * Same scheme for the "r" resource with 35 pack files. Entry 92 falls in [91,94), the 31st
     * interval, so it is local entry 1 of file "r30".
     */
    private static int[] resourcePackTable = {0, 8, 13, 18, 20, 24, 28, 36, 42, 48, 49, 50, 51, 52, 54, 55, 58, 62,
            64, 65, 66, 67, 68, 70, 71, 74, 78, 84, 88, 90, 91, 94, 96, 97, 102, 104};
    /**
     * Name prefix and offset table set by openResource; readEntry appends the pack number to the
     * prefix to form currentFileName.
     */
    private static String currentResourceName;
    private static String currentFileName;
    private static int[] packOffsets;
    /**
     * Index of the pack file whose header is loaded into entryOffsets/entrySizes, or -1 when none
     * is, which forces the next readEntry to open a file.
     */
    private static int currentPack;
    private static int entryCount;
    private static int[] entryOffsets;
    private static int[] entrySizes;
    private static InputStream packStream;
    /**
     * Byte position already consumed from packStream, so readEntry can skip forward instead of
     * reopening when entries are read in ascending order.
     */
    private static int streamPos;
    /**
     * Set during startup loading when the application's info URL property is present and
     * non-empty; requestInfoUrl does nothing until then.
     */
    private static boolean hasInfoUrlFlag;
    /**
     * URL queued by requestInfoUrl and opened by the game thread after the current frame, so the
     * platform request never runs inside drawing or state handling.
     */
    private static String pendingUrl;
    private static String infoUrl;
    /**
     * Maps a glyph index to its character. Every text in this class is an array of such indices
     * rather than chars, plus the special values 65534 for a line break and 65535 for an insert
     * marker.
     */
    private static char[] charTable;
    private static byte spaceWidth;
    private static byte charSpacing;
    /**
     * Vertical step between lines in pixels. setFontWithHeight overwrites it with a layout value
     * after choosing a font.
     */
    public static int fontHeight;
    private static int glyphCount;
    private static int compositeCount;
    private static int fontParam;
    /**
     * Per-glyph metric arrays for the selected font, all sized to charTable.length and indexed by
     * glyph index. selectFont swaps them wholesale from the per-font stores below.
     */
    private static byte[] glyphAdvance;
    private static byte[] glyphHeight;
    private static byte[] glyphBaseline;
    private static byte[] glyphSrcX;
    private static byte[] glyphSrcY;
    /**
     * For each glyph, -1 when it is drawn directly from the sheet, otherwise the offset of its
     * two-part reference pair in glyphRefs and the offset arrays.
     */
    private static short[] glyphRefPos;
    private static short[] glyphRefs;
    private static byte[] glyphRefOffsetX;
    private static byte[] glyphRefOffsetY;
    /**
     * Glyph sheet of the selected font; drawGlyph always draws its current image clipped down to
     * one glyph.
     */
    private static SpriteFrames currentGlyphTable;
    private static int lineHeight;
    /**
     * Extra pixels added after every glyph advance; set by selectFont and included in width and
     * line-break calculations.
     */
    private static int glyphPad;
    /**
     * Index of the font whose arrays currently sit in the statics above, or -1 before any font is
     * loaded. The line-break cache also records it to detect font changes.
     */
    private static int selectedFont = -1;
    /**
     * Per-font copies of the metric arrays, filled by loadFont and read back by selectFont. Index
     * [font][k] follows the order used in loadFont.
     */
    private static byte[][][] glyphData;
    private static short[][][] glyphRefData;
    private static byte[][][] glyphOffsetTable;
    /**
     * Per-font scalars: space width, spacing, height, ascent, composite count and the extra header
     * value, in that order.
     */
    private static int[][] glyphInfo;
    private static short[][] fontGlyphRefPos;
    private static SpriteFrames[] glyphSets;
    /**
     * Texts that contain insert markers are held here rather than in texts[]; templateIds maps
     * each of the 48 slots to its text id, and expandedTemplates caches the text with inserts
     * filled in.
     */
    private static short[][] rawTemplates;
    private static short[][] expandedTemplates;
    private static short[] templateIds;
    /**
     * Lazily built insert fragments indexed by insert number (41 slots), reused by every template
     * that refers to them.
     */
    private static short[][] insertTexts;
    private static int templateCount = 0;
    /**
     * Loaded texts by id (230 ids). An entry stays null for ids that were turned into templates,
     * which getText uses to route the lookup.
     */
    private static short[][] texts;
    private static byte packIndex;
    /**
     * Describes the loaded text pack as {pack number or -1, first id, count}.
     */
    private static short[] loadedPack = new short[3];
    /**
     * Five cached line-break tables, each beginning with the text id it belongs to; nextCacheSlot
     * is the round-robin slot evicted when all five are taken.
     */
    private static short[][] lineBreakCache = new short[5][];
    private static byte nextCacheSlot;
    /**
     * Texts from resource "I", stored by their own id byte; indexIds keeps the ids in file order.
     */
    private static short[][] indexTable;
    private static int[] indexIds;
    /**
     * Becomes true after the first successful text pack load; pause() refuses to pause before
     * that.
     */
    private static boolean packLoaded;
    /**
     * Priority per sound resource number (the low 9 bits of a sound id). A sound already playing
     * blocks a new one whose priority is not higher than its own.
     */
    private static int[] soundPriority = new int[]{6, 5, 6, 4, 3, 2, 3};
    private static boolean musicEnabled = true;
    private static boolean effectsEnabled = true;
    private static boolean vibrationEnabled = false;
    private static boolean soundSuspended = false;
    private static boolean soundResuming = false;
    private static boolean soundLoading = false;
    /**
     * Eight playback channels. Each channel keeps its player, source stream, type, sound id (-1
     * when empty) and remaining loop count in parallel arrays.
     */
    private static Player[] players = new Player[8];
    private static InputStream[] playerStreams = new InputStream[8];
    private static int[] playerTypes = new int[8];
    private static int[] playerSoundIds = new int[8];
    private static int[] playerLoops = new int[8];
    /**
     * Count of started players per type, rebuilt by the sound worker before it handles a queued
     * sound.
     */
    private static byte[] playingByType = new byte[2];
    /**
     * Channel playing the current music, or -1.
     */
    private static byte musicChannel = -1;
    /**
     * Music sound id and loop count saved by pause(), used by the resume path to restart the
     * music.
     */
    private static int pausedMusic = -1;
    private static int pausedMusicLoops;
    /**
     * MIME types indexed by bits 13-14 of a sound id; types 2 and 3 are never loaded.
     */
    private static String[] mimeTypes = new String[]{"audio/midi", "audio/x-wav"};
    /**
     * Music requested while sound is suspended, replayed once playback resumes.
     */
    private static int resumeSound = -1;
    private static int resumeLoops;
    /**
     * Handshake with the sound worker: soundIdle is true while the worker sleeps between passes,
     * and soundHold keeps it asleep so another thread can touch the players.
     */
    private static SoundThread soundWorker;
    private static boolean soundIdle = false;
    private static boolean soundHold = false;
    private static boolean soundRunning;
    /**
     * Single-slot mailbox read by soundLoop; -1 means empty. playSound waits for it to be empty
     * before posting.
     */
    private static int queuedSound = -1;
    private static int queuedLoops = 0;
    /**
     * Sound ids whose channels the worker should stop outright, or whose looping it should end
     * after the current play; -1 means no request.
     */
    private static int stopRequest = -1;
    private static int loopStopRequest = -1;
    /**
     * saveFailed stays true after any failed write and blocks all later reads and writes.
     * saveErrorState is 1 right after a failure, 2 while the error screen waits for a soft key,
     * and 0 otherwise.
     */
    private static boolean saveFailed = false;
    private static byte saveErrorState = 0;
    /**
     * 0 when the screen is taller than wide, 1 otherwise; selects which of the two key masks the
     * input queries use.
     */
    private static int orientation;
    /**
     * Key states as bit masks with one bit per virtual key. currentInput holds the keys down,
     * pressedInput the keys pressed this frame and heldInput the keys seen held during the frame.
     */
    private static long currentInput = 0L;
    private static long previousInput = 0L;
    private static long pressedInput = 0L;
    private static long heldInput = 0L;
    private static long lastInputMillis = 0L;
    /**
     * While positive, run() clears key state every frame; input is fully reset when it reaches
     * zero.
     */
    private static int inputBlockFrames = 0;
    private static int pow10;
    /**
     * Row i lists the device key codes that map to input bit i, as the mask search in
     * clearInputFrame reads it.
     */
    private static final int[][] keyCodes = new int[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57},
            {35}, {42}, {-111}, {-111}, {-5}, {-3}, {-4}, {-1}, {-2}, {8}, {65, 97, 64}, {66, 98, 34}, {67, 99, 37},
            {68, 100, 45}, {69, 101, 51}, {0}, {71, 103, 61}, {72, 104, 35}, {0}, {74, 106, 42}, {0}, {0}, {0},
            {78, 110, 63}, {0}, {0}, {81, 113, 49}, {0}, {83, 115, 47}, {0}, {0}, {0}, {87, 119, 50}, {88, 120, 41},
            {0}, {90, 122, 40}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {10}, {0}, {0},
            {0}};
    private static int pointerX = 0;
    private static int pointerY = 0;
    /**
     * 0 idle, 1 pressed, 2 dragged, 3 released, matching the action codes stored in the touch
     * queue.
     */
    private static int pointerState = 0;
    /**
     * Touch events queued by the platform callbacks and replayed by the game thread each frame, up
     * to 64 per frame; inputCount is the number queued.
     */
    private static int[] touchStates;
    private static int[] touchXs;
    private static int[] touchYs;
    private static int inputCount = 0;
    private static GameCanvas instance;
    /**
     * When true, run() stretches each frame to at least 65 ms.
     */
    private static boolean frameLimit = true;
    private static long nowMillis;
    private static long lastFrameMillis = 0L;
    /**
     * Bit 1 keeps the frame loop running, bit 2 means paused, bit 4 allows pausing and auto-pause,
     * and bit 8 makes the loop wait until a pause happens.
     */
    private static int gameFlags = 1;
    public static Random random;
    public static int screenWidth = 360;
    public static int screenHeight = 640;
    /**
     * Frame gap in milliseconds after which run() pauses the game, read from resource "c.p"; it
     * stays -1 when that value is zero or missing, and then hideNotify pauses instead.
     */
    public static short autoPauseMillis;
    private static boolean soundInitDone = false;
    // cosine of 0..90 degrees in 2 degree steps, scaled by 1000
    private static final short[] cosTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927,
            913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438,
            406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0};
    private static flightct midlet;
    private static boolean anyKeyPressed;
    /**
     * True when the application's vendor property equals one fixed name; such builds skip the
     * first-run language menu.
     */
    public static boolean isVendorBuild;
    /**
     * Sprite slots used by the whole game (58 slots); null slots are skipped by most drawing code.
     */
    public static Sprite[] sprites;
    private static Sprite splashSprite;
    private static Sprite loadingSprite;
    private static int splashFrame;
    private static boolean resizePending;
    /**
     * Frames spent in state 0 before initialisation runs: with 6, the check startupDelay-- <= 0
     * first passes on the seventh frame.
     */
    private static int startupDelay = 6;
    /**
     * Current state, the state before the last change, and the requested next state;
     * applyStateChange copies nextState into state at the end of a frame.
     */
    public static int state;
    private static int previousState;
    private static int nextState;
    /**
     * Makes menu states 90, 101, 107 and 108 draw the game board behind the menu instead of the
     * background.
     */
    public static boolean showGameBehindMenu;
    /**
     * Off-screen square image holding the HUD frame or level background; drawBackground copies it
     * to the screen each frame. Its side is the larger screen side, but at least 640.
     */
    public static Image backBuffer;
    private static int backW;
    private static int backH;
    public static boolean interstitialFlag;
    public static ScoreTable scoreScreen;
    public static Widget[] buttons;
    public static Widget backgroundWidget;
    public static Widget overlayWidget;
    public static Widget spareWidget;
    public static int selectedLevel;
    public static int levelMode;
    public static int levelVariant;
    /**
     * Sprite slot and resource entries for the level graphics chosen from the menu; loadGameStep
     * loads these entries into these slots.
     */
    public static int levelSpriteSlot;
    public static int levelImageRes;
    public static int levelDataRes;
    public static int levelFrame;
    public static int extraSpriteSlot;
    public static int extraImageRes;
    public static int extraDataRes;
    public static int[] levelCounters;
    public static int landscapeSpriteSlot;
    public static int landscapeImageRes;
    public static int landscapeDataRes;
    public static int overlaySpriteSlot;
    public static int overlayImageRes;
    public static int overlayDataRes;
    public static int soundIconTimer;
    private static int splashTimer;
    /**
     * One 64x64 tile of ARGB pixels filled with fillColor, reused by fillTranslucent until the
     * color changes.
     */
    private static int[] fillTile;
    private static int fillColor;
    /**
     * Pixel buffer for drawTriangle, allocated during game loading and refilled only when the
     * color changes.
     */
    private static int[] triangleBuffer;
    private static int triangleColor;
    /**
     * Icon pixels for the two icon states with magenta as the empty marker, plus the output buffer
     * rewritten with the current alpha on every draw.
     */
    private static int[] iconPixelsOff;
    private static int[] iconPixelsOn;
    private static int[] iconPixelsOut;
    /**
     * Rendered pixels of one text for drawFadedText. fadedTextId is the text held in fadedTextSrc,
     * and fadedTextAlpha is the alpha bits last written to fadedTextDst.
     */
    private static int fadedTextId;
    private static int fadedTextSize;
    private static int[] fadedTextSrc;
    private static int[] fadedTextDst;
    private static int fadedTextAlpha;
    private static Image fadedTextImage;
    /**
     * HUD positions derived from the anchors of sprite 53 by updateHudLayout.
     */
    static int hudX;
    static int hudY;
    private static int hudLeft;
    private static int hudRight;
    private static int hudTopX;
    private static int hudTopHeight;
    private static int hudInnerX;
    private static int hudInnerY;
    private static int hudBottomY;
    static int hudStep;
    /**
     * Vertical position of dialog panels such as the loading tip, computed from layout values and
     * the font height.
     */
    private static int dialogCenterY;
    private static boolean firstSplash;
    /**
     * Countdown for the number roll-in effect in drawNumber; -1 when never started.
     */
    static int digitAnimation;
    /**
     * True once the pause screen has been drawn, so paint skips redrawing it while paused.
     */
    private static boolean pauseDrawn;
    /**
     * Drives the blinking prompt on the title screen; the prompt shows while it is positive.
     */
    private static int blinkCounter;
    static boolean landscape;
    /**
     * 0 when no soft key is pressed, 1 for the left and 2 for the right; the blink helpers read it
     * while a delayed key waits.
     */
    private static int pressedSoftKey;
    /**
     * Indices of the soft key touch regions in the active region list, or -1.
     */
    private static int leftSoftKeyRegion;
    private static int rightSoftKeyRegion;
    /**
     * True when no touch is in progress; while false, run() keeps feeding the last pointer
     * position to onPointerMove each frame.
     */
    private static boolean pointerUp;
    /**
     * Touch regions are double-buffered: drawing fills the new* arrays and commitRegions copies
     * them to the active arrays that hitRegions tests. Each region has a rectangle {x, y, width,
     * height} and keys {portrait mask, landscape mask, action}.
     */
    private static int regionCount;
    private static int newRegionCount;
    private static int[][] regionRects;
    private static int[][] newRegionRects;
    private static long[][] regionKeys;
    private static long[][] newRegionKeys;
    /**
     * Key mask that hitRegions schedules instead of pressing at once; it is pressed when
     * delayedKeyFrames counts down to zero, which gives the pressed button time to blink.
     */
    private static long delayedKey;
    private static int delayedKeyFrames;
    private static int newLeftSoftKeyRegion;
    private static int newRightSoftKeyRegion;
    /**
     * Frames to wait before a touch may press a direction key again; decremented once per frame.
     */
    private static int repeatBlock;
    /**
     * Keys pressed by touch this frame; run() removes them from currentInput at the start of the
     * next frame, so a tap acts as a one-frame key press.
     */
    private static long releaseKeys;
    /**
     * True while a plane is being steered by touch; dragPoint is 0 before the first path point and
     * afterwards the index of the last one added.
     */
    private static boolean dragging;
    private static int dragPoint;
    static int auxFirst;
    static int auxSecond;
    static int auxThird;
    static int auxFourth;
    static boolean menuSelectionChanged;
    /**
     * Text ids of the soft key labels. 53 means no label, and 38, 132, 226 and 227 select the
     * special drawings in drawSoftKeys.
     */
    private static int leftSoftKeyText;
    public static int rightSoftKeyText;
    /**
     * Progress of the current stepwise load: the next step number, the step count from
     * startLoading, and the pixel width of one step on the progress line.
     */
    private static int loadStep;
    private static int loadSteps;
    private static int loadStepWidth;
    private static boolean loading;
    /**
     * Loading tip panel shown while loading the game or returning to the menu; the text id and
     * panel height are chosen in startLoading.
     */
    private static boolean showLoadingTip;
    private static int loadingTipText;
    private static int loadingTipHeight;
    /**
     * Set when the title screen jumps straight to the menu, so applyStateChange skips the menu
     * loading sequence.
     */
    static boolean skipMenuLoading;
    /**
     * Raw bytes of the resource entry being decoded, released right after use.
     */
    private static byte[] resourceBuffer;
    private static int loadingIconWidth;
    /**
     * True once fonts and texts are usable; before that the loading screen shows no label and
     * paint never switches to the landscape warning.
     */
    private static boolean textReady;
    /**
     * Screen-dependent sizes and positions filled by initLayout; the indices are fixed slots
     * shared with other classes.
     */
    public static int[] layout;
    /**
     * Statistics per level (four levels). typeTotals holds 11 counters per level. All of them are
     * written by saveStats and read back in state 0 in the same order.
     */
    public static int[] averageScores;
    public static int[] bestScores;
    public static int[] lastScores;
    public static int[] bestCombo;
    public static int[] totalScores;
    public static int[][] typeTotals;
    public static int[] gamesPlayed;
    public static int languageIndex;
    /**
     * Set to 1 when writing the save record fails, which makes startup load fonts and texts early
     * so the storage error screen can be drawn.
     */
    private static int storageError;
    public static boolean soundOn;
    public static boolean vibrateOn;

    /**
     * Only records the resource and its offset table; nothing is opened until readEntry needs a
     * pack file.
     */
    private static void openResource(String name, int[] offsets) {
        currentResourceName = name;
        packOffsets = offsets;
        currentPack = -1;
    }

    /**
     * Releases the open pack file and its header tables; must follow every run of readEntry calls.
     * A missing stream throws inside the try and is ignored.
     */
    private static void closeResource() {
        entryOffsets = null;
        entrySizes = null;
        try {
            packStream.close();
        } catch (Exception e) {}
        packStream = null;
        System.gc();
        currentPack = -1;
    }

    // Reads one entry of the current resource; entries are split over numbered pack files
    private static byte[] readEntry(int index) {
        // An index outside the table leaves pack at -1, which ends in an array index exception and
        // a null result.
        try {
            int pack = -1;
            for (int i = 0; i < packOffsets.length - 1; i++) {
                if (index >= packOffsets[i] && index < packOffsets[i + 1]) {
                    pack = i;
                    break;
                }
            }
            // Changing pack reads that file's header: one little-endian int per entry giving its
            // size, followed by the entry data. Offsets are cumulative from the header end. For
            // example, with sizes 10 and 20 the header is 8 bytes, entry 0 starts at 8 and entry 1
            // at 18.
            if (currentPack != pack) {
                currentPack = pack;
                entryCount = packOffsets[pack + 1] - packOffsets[pack];
                entryOffsets = new int[entryCount];
                entrySizes = new int[entryCount];
                currentFileName = currentResourceName + currentPack;
                if (packStream != null) {
                    packStream.close();
                    packStream = null;
                }
                packStream = openResourceStream(currentFileName);
                // The header has just been consumed, so the stream sits where entry 0 begins.
                streamPos = 4 * entryCount;
                entryOffsets[0] = streamPos;
                for (int i = 0; i < entryCount; i++) {
                    entrySizes[i] = readIntLE(packStream);
                }
                for (int i = 1; i < entryCount; i++) {
                    entryOffsets[i] = entryOffsets[i - 1] + entrySizes[i - 1];
                }
            }
            int entry = index - packOffsets[currentPack];
            // The stream can only move forward; reading an earlier entry reopens the file and
            // skips from its start.
            if (entryOffsets[entry] > streamPos) {
                packStream.skip(entryOffsets[entry] - streamPos);
            } else if (entryOffsets[entry] < streamPos) {
                packStream.close();
                packStream = openResourceStream(currentFileName);
                packStream.skip(entryOffsets[entry]);
            }
            int size = entrySizes[entry];
            byte[] data = new byte[size];
            // streamPos advances by the full entry size, so the next call assumes every byte of
            // this entry was consumed.
            packStream.read(data, 0, size);
            streamPos = entryOffsets[entry] + size;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unsigned byte, 0..255.
     */
    static short readByteAt(byte[] data, int pos) {
        return (short) (data[pos] & 0xff);
    }

    /**
     * Little-endian: bytes {0x34, 0x12} give 0x1234. The cast to short makes values from 0x8000 up
     * negative.
     */
    static short readShortLE(byte[] data, int pos) {
        return (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
    }

    /**
     * Big-endian unsigned: bytes {0x12, 0x34} give 0x1234, always 0..65535 because the mask
     * applies to the whole sum.
     */
    private static int readUnsignedShortBE(byte[] data, int pos) {
        return (data[pos + 1] & 0xff) + ((data[pos] & 0xff) << 8) & 0xffff;
    }

    /**
     * At end of stream read returns -1, and the & 0xff turns that into 255, so a truncated header
     * yields 0xff bytes rather than an exception.
     */
    private static int readIntLE(InputStream stream) {
        try {
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16)
                    + ((stream.read() & 0xff) << 24);
        } catch (IOException e) {
            return 0;
        }
    }

    public static boolean hasInfoUrl() {
        return hasInfoUrlFlag;
    }

    /**
     * The platform request runs on the game thread after a frame; the short sleep follows it, and
     * any exception is ignored.
     */
    private static void openPendingUrl() {
        if (pendingUrl != null) {
            String url = pendingUrl;
            pendingUrl = null;
            try {
                midlet.platformRequest(url);
                Thread.sleep(500L);
            } catch (Exception e) {}
        }
    }

    /**
     * Only queues the URL; openPendingUrl opens it at the end of the current frame.
     */
    public static void requestInfoUrl() {
        if (hasInfoUrlFlag) {
            pendingUrl = infoUrl;
        }
    }

    /**
     * Prepares storage for three fonts. loadCharTable must run first because every per-glyph array
     * is sized to charTable.length. selectedFont -1 forces the next selectFont to copy arrays.
     */
    private static void initFonts() {
        loadCharTable();
        glyphData = new byte[3][5][];
        glyphRefData = new short[3][1][];
        glyphOffsetTable = new byte[3][2][];
        glyphInfo = new int[3][6];
        fontGlyphRefPos = new short[3][];
        glyphSets = new SpriteFrames[3];
        selectedFont = -1;
    }

    /**
     * Loads font entries 1+2*font (metrics) and 2+2*font (glyph sheet) from the "fn" packs, so
     * font 0 uses entries 1 and 2 and font 2 uses 5 and 6. Nothing happens when the font is
     * already loaded.
     */
    private static void loadFont(int font) {
        if (glyphSets[font] != null) {
            return;
        }
        openResource("fn", fontPackTable);
        int entry = 1 + (font << 1);
        byte[] data = readEntry(entry);
        // Plain header: height, ascent and space width bytes, then spacing, then big-endian glyph
        // count and one more value.
        int pos = 3;
        byte height = data[0];
        byte ascent = data[1];
        spaceWidth = data[2];
        boolean hasComposites = false;
        // a "FAC" header marks a font that also holds composite glyphs
        if (height == 70 && ascent == 65 && spaceWidth == 67) {
            hasComposites = true;
            height = data[3];
            ascent = data[4];
            spaceWidth = data[5];
            pos = 6;
        }
        // In the extended header the composite count sits at a fixed offset: pos is 6 here,
        // spacing is byte 6 and the glyph count bytes 7-8, so the count read from byte 9 is the
        // next field.
        charSpacing = data[pos];
        pos++;
        // The ascent becomes lineHeight, the distance from the top of a line to its baseline in
        // drawText.
        lineHeight = ascent;
        fontHeight = height;
        glyphCount = readUnsignedShortBE(data, pos);
        pos += 2;
        compositeCount = 0;
        if (hasComposites) {
            compositeCount = readUnsignedShortBE(data, 9);
            pos += 2;
        }
        fontParam = readUnsignedShortBE(data, pos);
        pos += 2;
        int length = charTable.length;
        glyphAdvance = new byte[length];
        glyphHeight = new byte[length];
        glyphSrcX = new byte[length];
        glyphSrcY = new byte[length];
        glyphBaseline = new byte[length];
        glyphRefPos = new short[length];
        glyphPad = charSpacing;
        // Each composite glyph has exactly two parts, hence two reference slots per composite.
        if (compositeCount > 0) {
            glyphRefs = new short[compositeCount << 1];
            glyphRefOffsetX = new byte[compositeCount << 1];
            glyphRefOffsetY = new byte[compositeCount << 1];
        }
        glyphData[font] = new byte[5][];
        glyphRefData[font] = new short[1][];
        glyphInfo[font] = new int[6];
        glyphOffsetTable[font] = new byte[2][];
        short refPos = 0;
        // Plain glyph record, 7 bytes: big-endian glyph index, advance, height, sheet x, sheet y
        // and baseline offset.
        for (int i = 0; i < glyphCount; i++) {
            int ch = readUnsignedShortBE(data, pos);
            pos += 2;
            glyphAdvance[ch] = data[pos++];
            glyphHeight[ch] = data[pos++];
            glyphSrcX[ch] = data[pos++];
            glyphSrcY[ch] = data[pos++];
            glyphBaseline[ch] = data[pos++];
            glyphRefPos[ch] = -1;
        }
        // Composite record, 13 bytes: glyph index, advance, height and baseline, then two parts of
        // big-endian referenced glyph plus x and y offset. refPos advances by two per composite,
        // so glyphRefPos points at the pair.
        for (int i = 0; i < compositeCount; i++) {
            int ch = readUnsignedShortBE(data, pos);
            pos += 2;
            glyphAdvance[ch] = data[pos++];
            glyphHeight[ch] = data[pos++];
            glyphBaseline[ch] = data[pos++];
            glyphRefPos[ch] = refPos;
            for (int j = 0; j < 2; j++) {
                int ref = readUnsignedShortBE(data, pos);
                pos += 2;
                glyphRefs[refPos] = (short) ref;
                glyphRefOffsetX[refPos] = data[pos++];
                glyphRefOffsetY[refPos] = data[pos++];
                refPos++;
            }
        }
        // Glyph indices 0 and 1 always get the space width and are drawn directly; index 0 is the
        // character getLineBreaks treats as a word break.
        glyphAdvance[0] = spaceWidth;
        glyphRefPos[0] = -1;
        glyphAdvance[1] = spaceWidth;
        glyphRefPos[1] = -1;
        byte[] imageData = readEntry(entry + 1);
        currentGlyphTable = new SpriteFrames();
        currentGlyphTable.load(imageData, 0);
        currentGlyphTable.setPalette(0);
        // Stores this font's arrays under its index so selectFont can switch back to them later
        // without reloading.
        glyphData[font][0] = glyphHeight;
        glyphData[font][1] = glyphAdvance;
        glyphData[font][2] = glyphBaseline;
        glyphData[font][3] = glyphRefOffsetX;
        glyphData[font][4] = glyphRefOffsetY;
        glyphRefData[font][0] = glyphRefs;
        glyphOffsetTable[font][0] = glyphSrcX;
        glyphOffsetTable[font][1] = glyphSrcY;
        fontGlyphRefPos[font] = glyphRefPos;
        glyphInfo[font][0] = spaceWidth;
        glyphInfo[font][1] = charSpacing;
        glyphInfo[font][2] = fontHeight;
        glyphInfo[font][3] = lineHeight;
        glyphInfo[font][4] = compositeCount;
        glyphInfo[font][5] = fontParam;
        glyphSets[font] = currentGlyphTable;
        // The statics now hold this font's arrays, so it becomes the selected font.
        selectedFont = font;
        closeResource();
        System.gc();
    }

    /**
     * Restores a loaded font's arrays into the shared statics, copying only when a different font
     * was selected. The pad is always applied. Requires loadFont for that index first.
     */
    private static void selectFont(int font, int pad) {
        if (selectedFont != font) {
            glyphHeight = glyphData[font][0];
            glyphAdvance = glyphData[font][1];
            glyphBaseline = glyphData[font][2];
            glyphRefOffsetX = glyphData[font][3];
            glyphRefOffsetY = glyphData[font][4];
            glyphRefs = glyphRefData[font][0];
            glyphSrcX = glyphOffsetTable[font][0];
            glyphSrcY = glyphOffsetTable[font][1];
            glyphRefPos = fontGlyphRefPos[font];
            spaceWidth = (byte) glyphInfo[font][0];
            charSpacing = (byte) glyphInfo[font][1];
            fontHeight = glyphInfo[font][2];
            lineHeight = glyphInfo[font][3];
            compositeCount = glyphInfo[font][4];
            fontParam = glyphInfo[font][5];
            currentGlyphTable = glyphSets[font];
        }
        selectedFont = font;
        glyphPad = pad;
    }

    /**
     * Entry 0 of the font resource: a big-endian count followed by that many big-endian character
     * codes. Loaded once and shared by all fonts.
     */
    private static void loadCharTable() {
        if (charTable == null) {
            openResource("fn", fontPackTable);
            byte[] data = readEntry(0);
            int pos = 0;
            int count = readUnsignedShortBE(data, 0);
            pos += 2;
            charTable = new char[count];
            for (int i = 0; i < count; i++) {
                charTable[i] = (char) readUnsignedShortBE(data, pos);
                pos += 2;
            }
            closeResource();
        }
    }

    /**
     * Characters are turned into glyph indices through charTable; a '\n' becomes a line break.
     */
    public static void drawString(Graphics graphics, String s, int x, int y, int anchor) {
        short[] text = encodeString(s);
        drawText(graphics, text, x, y, 0, text.length - 1, anchor);
    }

    /**
     * Draws glyphs from index from to index to inclusive, with anchor bits as in Graphics: 0x40
     * baseline, 0x20 bottom, 2 vertical centre, 1 horizontal centre, 8 right. A range starting or
     * ending past the text draws nothing.
     */
    private static void drawText(Graphics graphics, short[] text, int x, int y, int from, int to, int anchor) {
        if (from >= text.length) {
            return;
        }
        if (to >= text.length) {
            return;
        }
        // The baseline anchor moves y up by the ascent, so y becomes the top of the line; baseY
        // below adds it back for drawGlyph.
        if ((anchor & 0x40) != 0) {
            y -= lineHeight;
        } else if ((anchor & 0x20) != 0) {
            y -= fontHeight;
        } else if ((anchor & 2) != 0) {
            y -= fontHeight >> 1;
        }
        if ((anchor & 1) != 0) {
            // Centring uses the widest line in the range, so multi-line ranges are placed as one
            // block.
            x -= rangeWidth(text, from, to) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= rangeWidth(text, from, to);
        }
        int baseY = y + lineHeight;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Insert markers (65535) draw nothing and take no space. A line break (65534) only
        // advances by a space, so this method never starts a new line.
        for (; from <= to; from++) {
            int ch;
            if ((ch = text[from] & 0xffff) != 65535) {
                if (ch != 65534) {
                    drawGlyph(graphics, ch, x, baseY);
                    x += (ch & 0xffff) == 65534 ? spaceWidth : glyphAdvance[ch & 0xffff] + glyphPad;
                } else {
                    x += spaceWidth;
                }
            }
        }
        // drawGlyph narrows the clip for every glyph; the caller's clip is restored once at the
        // end.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one glyph with its baseline at y. A composite draws its first part recursively and
     * then continues the loop with its second part, which may itself be composite.
     */
    private static void drawGlyph(Graphics graphics, int ch, int x, int y) {
        short next;
        // composite glyphs are drawn part by part
        for (; glyphRefPos[ch] != -1; ch = next) {
            int ref = glyphRefPos[ch];
            int dx;
            byte advance;
            // A negative second x offset puts the first part at x minus that offset and leaves the
            // second part at x. Otherwise the first part is offset by the first x value and the
            // second part by the second.
            if (glyphRefOffsetX[ref + 1] < 0) {
                dx = -glyphRefOffsetX[ref + 1];
                advance = 0;
            } else {
                dx = glyphRefOffsetX[ref];
                advance = glyphRefOffsetX[ref + 1];
            }
            drawGlyph(graphics, glyphRefs[ref], x + dx, y + glyphRefOffsetY[ref]);
            ref++;
            next = glyphRefs[ref];
            y += glyphRefOffsetY[ref];
            x += advance;
        }
        // Glyph box on screen: from x for advance pixels wide, and from the baseline minus the
        // baseline offset for height pixels tall.
        int top = y - glyphBaseline[ch];
        byte width = glyphAdvance[ch];
        byte height = glyphHeight[ch];
        int srcX = glyphSrcX[ch] & 0xff;
        int srcY = glyphSrcY[ch] & 0xff;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left = x;
        int upper = top;
        boolean outside = false;
        // Intersects the glyph box with the current clip. For example, clip 0..100 and a glyph at
        // x=95 of width 10 gives left 95 and visible width 100-95 = 5.
        if (x <= clipX && clipX < x + width) {
            left = clipX;
        } else if (clipX >= x + width) {
            outside = true;
        }
        if (top <= clipY && clipY < top + height) {
            upper = clipY;
        } else if (clipY >= top + height) {
            outside = true;
        }
        if (clipX + clipWidth < x || clipY + clipHeight < top) {
            outside = true;
        }
        int visibleWidth;
        if (x + width <= clipWidth + clipX) {
            visibleWidth = x + width - left;
        } else {
            visibleWidth = clipX + clipWidth - left;
        }
        int visibleHeight;
        if (top + height <= clipHeight + clipY) {
            visibleHeight = top + height - upper;
        } else {
            visibleHeight = clipY + clipHeight - upper;
        }
        if (outside) {
            return;
        }
        // The clip is shrunk to the glyph box, then the whole sheet is drawn shifted by the
        // glyph's sheet position, so only that glyph shows. Anchor 20 is top-left.
        graphics.setClip(left, upper, visibleWidth, visibleHeight);
        SpriteFrames table = currentGlyphTable;
        graphics.drawImage(table.images[table.current], x - srcX, top - srcY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Width of the widest line of the whole text; an empty array gives -glyphPad.
     */
    public static int textWidth(short[] text) {
        return rangeWidth(text, 0, text.length - 1);
    }

    // Width of the widest line between from and to
    private static int rangeWidth(short[] text, int from, int to) {
        // Each glyph adds its advance plus glyphPad, and the pad after the last glyph is removed
        // once at the end. For example, advances 5 and 7 with pad 1 give 6+8-1 = 13.
        int maxWidth = 0;
        int width = 0;
        if (text != null) {
            for (; from <= to; from++) {
                int ch;
                if ((ch = text[from] & 0xffff) != 65535) {
                    if (ch != 65534) {
                        width += (text[from] & 0xffff) == 65534 ? spaceWidth
                                : glyphAdvance[text[from] & 0xffff] + glyphPad;
                    } else {
                        if (width > maxWidth) {
                            maxWidth = width;
                        }
                        width = 0;
                    }
                }
            }
        }
        if (width > maxWidth) {
            maxWidth = width;
        }
        return maxWidth - glyphPad;
    }

    /**
     * Drops the expanded templates and insert fragments; getText rebuilds them the next time they
     * are needed, with the current language and settings.
     */
    private static void clearTemplateCaches() {
        if (expandedTemplates != null) {
            for (int i = 0; i < 48; i++) {
                expandedTemplates[i] = null;
            }
        }
        if (insertTexts != null) {
            for (int i = 0; i < 41; i++) {
                insertTexts[i] = null;
            }
        }
    }

    /**
     * A big-endian length, then one big-endian glyph index per character. On a read error the
     * partly filled array, or null if the length could not be read, is returned.
     */
    private static short[] readText(DataInputStream stream) {
        short[] text = null;
        try {
            short length = stream.readShort();
            text = new short[length];
            for (int i = 0; i < length; i++) {
                text[i] = (short) (((stream.readByte() & 0xff) << 8) + (stream.readByte() & 0xff));
            }
        } catch (Exception e) {}
        return text;
    }

    private static String readUtf(DataInputStream stream) {
        String s = null;
        try {
            s = stream.readUTF();
        } catch (Exception e) {}
        return s;
    }

    // Cached line breaks: header {id, width, pad, font}, then pairs of (last index, line width)
    private static short[] getLineBreaks(int id, int width) {
        // The cached table is reused only when it was built for the same width, pad and font;
        // otherwise the slot is rebuilt in place.
        int slot = findCacheSlot(id, true);
        if (lineBreakCache[slot] == null || lineBreakCache[slot][1] != width || lineBreakCache[slot][2] != glyphPad
                || lineBreakCache[slot][3] != selectedFont) {
            short[] text = getText(id);
            // At most one break per character, so two ints per character plus the four header
            // values always fit.
            int[] breaks = new int[(text.length << 1) + 4];
            // The slot's id field stays -1 while building and is set to the real id only at the
            // end.
            breaks[0] = -1;
            breaks[1] = width;
            breaks[2] = glyphPad;
            breaks[3] = selectedFont;
            int count = 4;
            int lineStart = 0;
            int lineWidth = 0;
            int lastSpace = 0;
            int lastSpaceWidth = 0;
            for (short i = 0; i < text.length; i++) {
                // An explicit line break closes the line at its own index, with the width so far.
                if ((text[i] & 0xffff) == 65534) {
                    breaks[count++] = i;
                    breaks[count++] = lineWidth;
                    lineStart = i + 1;
                    lineWidth = 0;
                    lastSpace = i;
                    lastSpaceWidth = 0;
                } else {
                    // Glyph 0 is a break opportunity; its width is the line width before the
                    // space.
                    if (text[i] == 0) {
                        lastSpace = i;
                        lastSpaceWidth = lineWidth;
                    }
                    // The limit allows one extra pad because every glyph's width includes a
                    // trailing pad. Example: limit 20, pad 0, glyphs 6 wide and a 4 wide space,
                    // text "ab cd": the space at 2 is recorded with width 12, 'c' reaches 22, so
                    // the line breaks at 2 with width 12, and the rest "cd" ends as a second line
                    // (4, 12).
                    if ((lineWidth += (text[i] & 0xffff) == 65534 ? spaceWidth
                            : glyphAdvance[text[i] & 0xffff] + glyphPad) > width + glyphPad) {
                        // With no space yet, or when the last space already ended the previous
                        // line, the break goes just before the current glyph.
                        if (lastSpace == 0 || count > 4 && lastSpace == breaks[count - 2]) {
                            lastSpace = i - 1;
                            lastSpaceWidth = rangeWidth(text, lineStart, i - 1);
                        }
                        breaks[count++] = lastSpace;
                        breaks[count++] = lastSpaceWidth;
                        lineStart = lastSpace + 1;
                        // The new line starts after the break point and already contains the
                        // glyphs up to the current one, measured again.
                        lineWidth = rangeWidth(text, lineStart, i);
                    }
                }
            }
            // Adds the last line unless a break already ended exactly at the end of the text.
            if (text.length > 0 && lineStart != text.length) {
                breaks[count++] = text.length - 1;
                breaks[count++] = lineWidth;
            }
            short[] result = new short[count];
            for (int i = 0; i < count; i++) {
                result[i] = (short) breaks[i];
            }
            lineBreakCache[slot] = result;
            lineBreakCache[slot][0] = (short) id;
        }
        return lineBreakCache[slot];
    }

    /**
     * Returns the slot caching id if there is one. Otherwise, when allocate is true, it returns
     * the first empty slot, or evicts nextCacheSlot in round-robin order; without allocate it
     * returns -1 on a miss. Example: all five slots full and nextCacheSlot 2 give slot 2, and the
     * next eviction takes slot 3.
     */
    private static int findCacheSlot(int id, boolean allocate) {
        int free = -1;
        for (int i = 0; i < 5; i++) {
            if (lineBreakCache[i] == null) {
                if (allocate && free < 0) {
                    free = i;
                }
            } else if (lineBreakCache[i][0] == id) {
                return i;
            }
        }
        if (free >= 0) {
            return free;
        }
        if (allocate) {
            byte slot = nextCacheSlot;
            freeCacheSlot(nextCacheSlot);
            return slot;
        }
        return -1;
    }

    /**
     * Ignores -1 and empty slots, so a missed lookup can be passed straight in. Freeing the
     * round-robin slot moves the pointer on.
     */
    private static void freeCacheSlot(int slot) {
        if (slot >= 0 && slot < 5 && lineBreakCache[slot] != null) {
            if (nextCacheSlot == slot) {
                nextCacheSlot = (byte) ((nextCacheSlot + 1) % 5);
            }
            lineBreakCache[slot] = null;
        }
    }

    /**
     * Resets all text storage. loadedPack[0] = -1 marks that no pack is loaded, so the next
     * loadTextPack always reads.
     */
    public static void initTexts() {
        loadCharTable();
        texts = new short[230][];
        for (int i = 0; i <= 0; i++) {
            loadedPack[0] = -1;
        }
        expandedTemplates = new short[48][];
        rawTemplates = new short[48][];
        templateIds = new short[48];
        templateCount = 0;
        for (int i = 0; i < 48; i++) {
            templateIds[i] = -1;
        }
        insertTexts = new short[41][];
    }

    /**
     * Resource "I": a count byte, the largest id byte, then count pairs of id byte and
     * modified-UTF-8 string. Strings are encoded through charTable, so loadCharTable must have
     * run. Errors leave the table partly filled.
     */
    public static void loadTextIndex() {
        try {
            DataInputStream stream = openResourceStream("I");
            byte count = stream.readByte();
            indexTable = new short[stream.readByte() + 1][];
            indexIds = new int[count];
            for (int i = 0; i < count; i++) {
                indexIds[i] = stream.readByte();
                indexTable[indexIds[i]] = encodeString(readUtf(stream));
            }
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Chooses the pack for later loads and forgets all templates. A pack is reloaded at once only
     * if one was loaded before. Cached line breaks and expansions are dropped because the texts
     * change.
     */
    public static void setLanguagePack(int pack) {
        packIndex = (byte) pack;
        templateCount = 0;
        for (int i = 0; i < 48; i++) {
            templateIds[i] = -1;
        }
        for (int i = 0; i <= 0; i++) {
            if (loadedPack[0] != -1) {
                loadedPack[0] = -1;
                loadTextPack();
            }
        }
        for (int i = 0; i < 5; i++) {
            lineBreakCache[i] = null;
        }
        clearTemplateCaches();
    }

    /**
     * Returns at once when this pack is already loaded.
     */
    public static void loadTextPack() {
        if (loadedPack[0] == packIndex) {
            return;
        }
        try {
            // Resource "PACK<n>": an unsigned short header length that is skipped, then the first
            // id and the count, then count texts in readText format.
            DataInputStream stream = openResourceStream("PACK" + packIndex);
            stream.skip(0L);
            stream.skip(stream.readUnsignedShort());
            short count = 0;
            short first = 0;
            try {
                first = stream.readShort();
                count = stream.readShort();
            } catch (Exception e) {}
            loadedPack[1] = first;
            loadedPack[2] = count;
            for (int i = 0; i < count; i++) {
                int id = first + i;
                texts[id] = readText(stream);
                boolean hasInserts = false;
                for (int j = 0; j < texts[id].length; j++) {
                    if ((texts[id][j] & 0xffff) == 65535) {
                        hasInserts = true;
                        break;
                    }
                }
                // texts with inserts are kept as templates and expanded on demand
                if (hasInserts) {
                    int slot = -1;
                    for (int j = 0; j < templateCount; j++) {
                        if (templateIds[j] == id) {
                            slot = j;
                        }
                    }
                    if (slot == -1) {
                        rawTemplates[templateCount] = texts[id];
                        templateIds[templateCount++] = (short) id;
                    } else {
                        rawTemplates[slot] = texts[id];
                        templateIds[slot] = (short) id;
                    }
                    texts[id] = null;
                }
            }
            stream.close();
            System.gc();
            // The pack number is recorded only after a complete load, so a failed load is tried
            // again on the next call.
            loadedPack[0] = (short) packIndex;
            if (!packLoaded) {
                packLoaded = true;
            }
        } catch (Exception e) {}
    }

    /**
     * Resolves the horizontal anchor here using the widest line, then clears that bit, so drawText
     * only applies the vertical part.
     */
    public static void drawTextId(Graphics graphics, int id, int x, int y, int anchor) {
        short[] text = getText(id);
        int last = text.length - 1;
        int drawX = x;
        int drawAnchor = anchor;
        if ((anchor & 1) != 0) {
            drawX = x - (rangeWidth(text, 0, last) >> 1);
            drawAnchor = anchor & ~1;
        } else if ((anchor & 8) != 0) {
            drawX = x - rangeWidth(text, 0, last);
            drawAnchor = anchor & ~8;
        }
        drawText(graphics, text, drawX, y, 0, last, drawAnchor | 0x10);
    }

    /**
     * Draws text id word-wrapped to width, starting at line firstLine. Returns false when the box
     * filled up with lines still left, and true when every remaining line was drawn or firstLine
     * was past the end.
     */
    public static boolean drawWrappedText(Graphics graphics, int id, int x, int y, int width, int height,
            int firstLine, int anchor) {
        short[] text = getText(id);
        short[] breaks = getLineBreaks(id, width);
        int lines = (breaks.length - 4) / 2;
        if (firstLine < lines) {
            int lineX = x;
            int lineSpacing = fontHeight;
            int start = 0;
            // Vertical centring adds half the spare height. For example, height 100 and 3 lines of
            // 24 give (100-72)/2 = 14.
            if ((anchor & 2) != 0) {
                int padding;
                if ((padding = (height - lines * lineSpacing) / 2) > 0) {
                    y += padding;
                } else {
                    y += height % lineSpacing / 2;
                }
            }
            // Bottom alignment pushes the block down by all the spare height when the lines fit.
            if ((anchor & 0x20) != 0) {
                int padding;
                if ((padding = height - lines * lineSpacing) > 0) {
                    y += padding;
                } else if ((firstLine = lines - height % lineSpacing) < 0) {
                    firstLine = 0;
                }
            }
            boolean center = false;
            boolean right = false;
            if ((anchor & 1) != 0) {
                // Centred and right-aligned lines are shifted by each line's own width from the
                // cached table.
                lineX = x + (width >> 1);
                center = true;
            } else if ((anchor & 8) != 0) {
                lineX = x + width;
                right = true;
            }
            // A line may start at any y up to bottom. With y=0, height 100 and spacing 24, lines
            // are drawn at 0, 24, 48 and 72, and the loop stops when y reaches 96 if lines remain.
            int bottom = height + (y - lineSpacing);
            if (firstLine != 0) {
                // Resumes right after the last glyph of the line before firstLine.
                start = breaks[2 * (firstLine - 1) + 4] + 1;
            }
            for (; firstLine < lines; firstLine++) {
                int shift = 0;
                int entry = (firstLine << 1) + 4;
                if (center) {
                    shift = breaks[entry + 1] / 2;
                }
                if (right) {
                    shift = breaks[entry + 1];
                }
                drawText(graphics, text, lineX - shift, y, start, breaks[entry], 20);
                if ((y += lineSpacing) > bottom && firstLine < lines - 1) {
                    return false;
                }
                start = breaks[entry] + 1;
            }
        }
        return true;
    }

    /**
     * Ordinary texts come straight from texts[]. A null entry is looked up among the templates and
     * expanded once, each 65535 marker with its following insert number being replaced by that
     * insert's glyphs.
     */
    public static short[] getText(int id) {
        if (texts[id] == null) {
            int slot = -1;
            for (int i = 0; i < templateCount; i++) {
                if (templateIds[i] == id) {
                    slot = i;
                    break;
                }
            }
            if (expandedTemplates[slot] == null) {
                short[] raw = rawTemplates[slot];
                // Each marker pair counts -2 plus the insert length. For example, a raw length of
                // 10 with one pair and a 3-glyph insert gives 11.
                int length = raw.length;
                // 65535 followed by an insert number is replaced by that insert
                for (int i = 0; i < raw.length; i++) {
                    if ((raw[i] & 0xffff) == 65535) {
                        length -= 2;
                        i++;
                        short insert = raw[i];
                        if (insertTexts[insert] == null) {
                            insertTexts[insert] = buildInsert(insert);
                        }
                        length += insertTexts[insert].length;
                    }
                }
                int pos = 0;
                short[] expanded = new short[length];
                for (int i = 0; i < raw.length; i++) {
                    if ((raw[i] & 0xffff) == 65535) {
                        i++;
                        for (int j = 0; j < insertTexts[raw[i]].length; j++) {
                            expanded[pos++] = insertTexts[raw[i]][j];
                        }
                    } else {
                        expanded[pos++] = raw[i];
                    }
                }
                expandedTemplates[slot] = expanded;
                // Any cached line breaks for this id were computed from older text, so that cache
                // slot is freed.
                freeCacheSlot(findCacheSlot(templateIds[slot], false));
            }
            return expandedTemplates[slot];
        }
        return texts[id];
    }

    /**
     * Maps each char to its first position in charTable by a linear search; '\n' becomes -2, which
     * reads as 65534 when masked. Returns null as soon as a char is missing from the table.
     */
    private static short[] encodeString(String s) {
        int length = s.length();
        char[] chars = s.toCharArray();
        short[] text = new short[length];
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = chars[i]) != '\n') {
                int j;
                for (j = 0; j < charTable.length; j++) {
                    if (ch == charTable[j]) {
                        text[i] = (short) j;
                        break;
                    }
                }
                if (j == charTable.length) {
                    return null;
                }
            } else {
                text[i] = -2;
            }
        }
        return text;
    }

    /**
     * The table has four header values and then two values per line, so a 12-entry table means 4
     * lines.
     */
    public static int getLineCount(int id, int width) {
        return (getLineBreaks(id, width).length - 4) / 2;
    }

    /**
     * Turns glyph indices back into characters, with line breaks as '\n'.
     */
    private static String getTextString(int id) {
        short[] text;
        if ((text = getText(id)) == null) {
            return "";
        }
        int length = text.length;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int ch;
            if ((ch = text[i] & 0xffff) == 65534) {
                buffer.append('\n');
            } else {
                buffer.append(charTable[ch]);
            }
        }
        return buffer.toString();
    }

    /**
     * Measures text 51 in the current font; the loading screen uses half of it to place the
     * animated dots after that label.
     */
    private static int loadingTextWidth(int id) {
        return textWidth(getText(51));
    }

    /**
     * Clears the channel's id and type and closes its player. Zero loops stop the worker from
     * restarting it, and the music channel is forgotten if this was it.
     */
    private static void releaseChannel(int channel) {
        playerSoundIds[channel] = -1;
        playerTypes[channel] = -1;
        closePlayer(channel);
        playerLoops[channel] = 0;
        if (channel == musicChannel) {
            musicChannel = -1;
        }
    }

    private static void closePlayer(int channel) {
        try {
            if (players[channel] != null) {
                players[channel].close();
                players[channel] = null;
                playerStreams[channel] = null;
            }
        } catch (Throwable e) {}
    }

    private static void startPlayer(int channel) {
        try {
            players[channel].start();
        } catch (Throwable e) {}
    }

    /**
     * The low 9 bits of the id name resource "a<n>", and bits 13-14 choose the MIME type. For
     * example, 8193 (0x2001) opens "a1" as type 1, and 32768 (0x8000) opens "a0" as type 0 with
     * bit 15 marking music. Any failure sets the id to -1, which prepareSound reports as -1.
     */
    private static void createPlayer(int channel) {
        try {
            playerStreams[channel] = openResourceStream("a" + (playerSoundIds[channel] & 0x1ff));
        } catch (Throwable e) {
            playerSoundIds[channel] = -1;
            return;
        }
        try {
            playerTypes[channel] = playerSoundIds[channel] >> 13 & 3;
            players[channel] = Manager.createPlayer(playerStreams[channel], mimeTypes[playerTypes[channel]]);
            // Prefetching acquires the player's resources now, so a later start does not have to
            // load them.
            players[channel].prefetch();
        } catch (Throwable e) {
            playerSoundIds[channel] = -1;
        }
    }

    /**
     * Zero loops keep soundLoop from restarting the channel, and a pending resume of the same
     * sound is cancelled.
     */
    private static void stopPlayer(int channel) {
        try {
            players[channel].stop();
        } catch (Throwable e) {}
        playerLoops[channel] = 0;
        if (resumeSound == playerSoundIds[channel]) {
            resumeSound = -1;
        }
    }

    /**
     * Asks the worker to stay parked after its current pass and waits until it reports idle. The
     * caller owns the players until it clears soundHold; pause leaves it set until the resume path
     * clears it.
     */
    private static void waitSoundIdle() {
        soundHold = true;
        while (!soundIdle) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
        }
    }

    // Returns the channel holding the sound, loading it if needed, or -1
    private static int prepareSound(int sound) {
        // soundLoading lets pause() wait until a load in progress ends.
        soundLoading = true;
        waitSoundResume();
        if (soundSuspended) {
            soundLoading = false;
            return -1;
        }
        // Type bits 2 and 3 are not loaded, and channel 0 is reported without touching it.
        if ((sound >> 13 & 3) >= 2) {
            soundLoading = false;
            return 0;
        }
        int free = -1;
        int reusable = -1;
        int channel;
        // Looks at players that are not started and not the music channel. One already holding the
        // same sound is reused directly; otherwise the last such channel is remembered as a
        // fallback, and the first empty channel is preferred over it.
        for (channel = 0; channel < 8; channel++) {
            if (players[channel] == null) {
                if (free < 0) {
                    free = channel;
                }
            } else if (players[channel].getState() != Player.STARTED && channel != musicChannel) {
                reusable = channel;
                if (playerSoundIds[channel] == sound) {
                    break;
                }
            }
        }
        if (channel < 8) {
            soundLoading = false;
            return channel;
        }
        int slot;
        if (free >= 0) {
            slot = free;
        } else {
            slot = reusable;
            releaseChannel(reusable);
        }
        playerSoundIds[slot] = sound;
        createPlayer(slot);
        if (playerSoundIds[slot] < 0) {
            slot = -1;
        }
        soundLoading = false;
        return slot;
    }

    /**
     * Called from the game thread. While sound is suspended only music (bit 15) is remembered for
     * resume. Otherwise it waits until the worker has taken the previous request and then posts
     * this one.
     */
    private static void playSound(int sound, int loops) {
        waitSoundResume();
        if (soundSuspended) {
            if ((sound & 0x8000) != 0) {
                resumeSound = sound;
                resumeLoops = loops;
            }
            return;
        }
        while (queuedSound >= 0) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
        }
        queuedSound = sound;
        queuedLoops = loops;
    }

    /**
     * Spins while the resume path is recreating players, so no other sound call runs at the same
     * time.
     */
    private static void waitSoundResume() {
        while (soundResuming) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
        }
    }

    /**
     * Cancels any pending resume first, then parks the worker and closes every player, freeing all
     * channels. Does nothing while suspended because pause already closed the players.
     */
    public static void stopAllSounds() {
        resumeSound = -1;
        waitSoundResume();
        if (soundSuspended) {
            return;
        }
        waitSoundIdle();
        for (int i = 0; i < 8; i++) {
            if (players[i] != null) {
                releaseChannel(i);
            }
        }
        musicChannel = -1;
        pausedMusic = -1;
        soundHold = false;
        System.gc();
    }

    /**
     * Stops started players and cancels remaining loops but keeps the players loaded, so
     * prepareSound can reuse them; music tracking is cleared.
     */
    private static void stopSounds() {
        if (!soundSuspended) {
            waitSoundIdle();
            for (int i = 0; i < 8; i++) {
                if (playerSoundIds[i] >= 0) {
                    if (players[i].getState() == Player.STARTED) {
                        stopPlayer(i);
                    } else {
                        playerLoops[i] = 0;
                    }
                }
            }
            musicChannel = -1;
            pausedMusic = -1;
            soundHold = false;
        }
    }

    // Body of the sound thread
    public static void soundLoop() {
        // Each pass handles, in order, stop requests, loop-end requests, the queued sound and loop
        // restarts, then sleeps 20 ms and stays asleep while soundHold is set.
        soundRunning = true;
        do {
            if (stopRequest >= 0) {
                int sound = stopRequest;
                for (int i = 0; i < 8; i++) {
                    if (playerSoundIds[i] == sound) {
                        if (players[i].getState() == Player.STARTED) {
                            stopPlayer(i);
                        } else {
                            playerLoops[i] = 0;
                        }
                    }
                }
                if (stopRequest == queuedSound) {
                    queuedSound = -1;
                }
                stopRequest = -1;
            }
            // Ending the loop lets a playing channel finish its current play: playerLoops 1
            // becomes 0 when the worker sees it stopped, and it is not restarted.
            if (loopStopRequest >= 0) {
                int sound = loopStopRequest;
                for (int i = 0; i < 8; i++) {
                    if (playerSoundIds[i] == sound) {
                        if (players[i].getState() == Player.STARTED) {
                            playerLoops[i] = 1;
                        } else {
                            playerLoops[i] = 0;
                        }
                    }
                }
                if (loopStopRequest == queuedSound) {
                    queuedSound = -1;
                }
                loopStopRequest = -1;
            }
            queued: {
                if (queuedSound >= 0) {
                    int sound = queuedSound;
                    queuedSound = -1;
                    int loops = queuedLoops;
                    if (soundSuspended) {
                        if ((sound & 0x8000) != 0) {
                            resumeSound = sound;
                            resumeLoops = loops;
                        }
                    } else if ((sound >> 13 & 3) < 2) {
                        // Channels without a player have their id cleared here, so prepareSound
                        // sees them as empty.
                        for (int i = 0; i < 2; i++) {
                            playingByType[i] = 0;
                        }
                        for (int i = 0; i < 8; i++) {
                            if (players[i] != null) {
                                if (players[i].getState() == Player.STARTED) {
                                    playingByType[playerTypes[i]]++;
                                }
                            } else {
                                playerSoundIds[i] = -1;
                            }
                        }
                        boolean music = (sound & 0x8000) != 0;
                        // Music needs musicEnabled and effects need effectsEnabled; setSoundOn
                        // switches both together.
                        if ((!music || musicEnabled) && (music || effectsEnabled)) {
                            int busy;
                            // Finds the first started channel; only that one is compared with the
                            // new sound.
                            for (busy = 0; busy < 8
                                    && (players[busy] == null || players[busy].getState() != Player.STARTED); busy++) {}
                            if (busy != 8) {
                                if (music) {
                                    // A playing sound keeps the device when its priority is not
                                    // lower. For example, music 32768 has soundPriority[0] = 6 and
                                    // effect 8193 has soundPriority[1] = 5, so the effect is
                                    // dropped while that music plays; an effect is also dropped
                                    // when the same sound is already playing.
                                    if (hasPriority(playerSoundIds[busy], sound)) {
                                        break queued;
                                    }
                                    stopPlayer(busy);
                                } else {
                                    if (playerSoundIds[busy] == sound || hasPriority(playerSoundIds[busy], sound)) {
                                        break queued;
                                    }
                                    stopPlayer(busy);
                                }
                            }
                            int channel;
                            if ((channel = prepareSound(sound)) >= 0) {
                                if (music) {
                                    musicChannel = (byte) channel;
                                }
                                playerLoops[channel] = loops;
                                startPlayer(channel);
                            }
                        }
                    }
                }
            }
            // A stopped channel with loops left counts down and restarts while the count stays
            // nonzero. A count of 1 plays once; a negative count keeps restarting.
            for (int i = 0; i < 8; i++) {
                if (players[i] != null && players[i].getState() != Player.STARTED && playerLoops[i] != 0) {
                    playerLoops[i]--;
                    if (playerLoops[i] != 0) {
                        startPlayer(i);
                    }
                }
            }
            if (musicChannel >= 0 && players[musicChannel] != null) {
                players[musicChannel].getState();
            }
            // soundIdle tells waitSoundIdle that the worker is between passes and not touching the
            // players. A hold raised just as the sleep ended, while idle was still set, parks the
            // worker again.
            do {
                soundIdle = true;
                do {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {}
                } while (soundHold);
                soundIdle = false;
            } while (soundHold);
        } while (soundRunning);
    }

    /**
     * Runs only when vibration is enabled; errors from the device are ignored.
     */
    private static void vibrate(int millis) {
        if (vibrationEnabled) {
            try {
                DeviceControl.startVibra(50, millis);
            } catch (Throwable e) {}
        }
    }

    /**
     * True when the current sound's priority is at least the new one's, meaning the new sound must
     * not interrupt it.
     */
    private static boolean hasPriority(int current, int next) {
        if (soundPriority[current & 0x1ff] >= soundPriority[next & 0x1ff]) {
            return true;
        }
        return false;
    }

    /**
     * Opens the named store if it is listed, or creates it. A new store gets an empty record 1, so
     * later setRecord(1) and getRecord(1) calls have a record to use. Returns null if nothing
     * could be opened, since the null check throws and is caught.
     */
    private static RecordStore openStore(String name) {
        RecordStore store = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {}
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    if (names[i].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (i == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e) {}
        }
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {}
        }
        try {
            if (store.getNextRecordID() == 1) {
                try {
                    for (int i = 0; i <= 0; i++) {
                        store.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return store;
    }

    /**
     * Returns the bytes of record 1, or null after a failed save or on any store error.
     */
    private static ByteArrayInputStream loadSaveData() {
        ByteArrayInputStream stream = null;
        if (saveFailed) {
            return null;
        }
        RecordStore store = openStore("fcrms");
        try {
            byte[] record;
            if ((record = store.getRecord(1)) != null) {
                stream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {}
        }
        return stream;
    }

    /**
     * Writes the stream as record 1. One failure sets saveFailed permanently, so no later save or
     * load is attempted, and saveErrorState 1 starts the storage error screen in run().
     */
    private static boolean writeSaveData(ByteArrayOutputStream stream) {
        if (saveFailed) {
            return false;
        }
        boolean saved = false;
        RecordStore store = null;
        try {
            byte[] data = stream.toByteArray();
            store = openStore("fcrms");
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {}
        }
        saveFailed |= !saved;
        saveErrorState = saved ? (byte) 0 : (byte) 1;
        return saved;
    }

    /**
     * Key events are ignored; every key bit comes from touch regions through pressKeys.
     */
    public final void keyPressed(int keyCode) {}

    public final void keyReleased(int keyCode) {}

    /**
     * Touch callbacks only record the event; the game thread replays the queue at the start of the
     * next frame.
     */
    protected final void pointerPressed(int x, int y) {
        pointerState = 1;
        pointerX = x;
        pointerY = y;
        queueTouch(1, pointerX, pointerY);
    }

    protected final void pointerReleased(int x, int y) {
        // a tap while paused resumes the game
        if ((gameFlags & 2) == 2) {
            if ((gameFlags & 2) == 2) {
                // Resume path: input and frame timing are reset, and the worker is still parked
                // from pause, so players can be recreated here.
                resetInput();
                System.gc();
                if (soundSuspended) {
                    soundResuming = true;
                    soundSuspended = false;
                    // pause() closed every player but kept their sound ids, so each of those
                    // channels is loaded again.
                    for (int i = 0; i < 8; i++) {
                        if (playerSoundIds[i] >= 0) {
                            createPlayer(i);
                        }
                    }
                    // Music restarts only with loops left: pause stored the count minus one, so
                    // music with one play left is not restarted.
                    if (pausedMusic >= 0 && pausedMusicLoops != 0) {
                        startPlayer(musicChannel);
                        playerLoops[musicChannel] = pausedMusicLoops;
                    }
                    soundHold = false;
                    soundResuming = false;
                    // Music requested while suspended is played now that the mailbox is usable
                    // again.
                    if (resumeSound >= 0) {
                        playSound(resumeSound, resumeLoops);
                        resumeSound = -1;
                    }
                }
                System.gc();
                // Value 5 sets the running bit and bit 4 and clears the pause bit; repeatBlock
                // keeps direction keys from repeating for two frames.
                repeatBlock = 2;
                gameFlags = 1;
                gameFlags = 5;
                updateFrameTime();
            }
            updateFrameTime();
            // Touches queued during the pause are dropped, and the tap that resumed does nothing
            // else.
            inputCount = 0;
            return;
        }
        pointerState = 3;
        pointerX = x;
        pointerY = y;
        queueTouch(3, pointerX, pointerY);
    }

    protected final void pointerDragged(int x, int y) {
        pointerState = 2;
        pointerX = x;
        pointerY = y;
        queueTouch(2, pointerX, pointerY);
    }

    /**
     * Nothing is recorded before initTouch has allocated the queue during startup, nor once its 64
     * entries are full.
     */
    private static void queueTouch(int action, int x, int y) {
        if (touchStates == null || inputCount >= touchStates.length) {
            return;
        }
        touchStates[inputCount] = action;
        touchXs[inputCount] = x;
        touchYs[inputCount] = y;
        inputCount++;
    }

    /**
     * Sets pow10 to 10^8 by multiplying eight times.
     */
    private static void initPow10() {
        pow10 = 1;
        for (int i = 0; i < 8; i++) {
            pow10 *= 10;
        }
    }

    /**
     * Runs after every frame. Per-frame masks are cleared, and a released pointer returns to idle.
     */
    private static void clearInputFrame() {
        previousInput = 0L;
        heldInput = 0L;
        if (pointerState == 3) {
            pointerState = 0;
        }
        for (int i = 0; i < 32; i++) {
            if (0L != 0L) {
                for (int j = 0; j < keyCodes[i].length; j++) {
                    int code = keyCodes[i][j];
                    long mask = 0L;
                    for (int k = 0; k < keyCodes.length; k++) {
                        for (int m = 0; m < keyCodes[k].length; m++) {
                            if (keyCodes[k][m] == code) {
                                mask |= 1L << k;
                            }
                        }
                    }
                    if (mask != 0L) {
                        currentInput &= ~mask;
                    }
                }
            }
        }
    }

    /**
     * Clears all key masks and the pointer state, and restarts the hold timer from now.
     */
    public static void resetInput() {
        previousInput = 0L;
        pressedInput = 0L;
        currentInput = 0L;
        heldInput = 0L;
        lastInputMillis = System.currentTimeMillis();
        pointerState = 0;
    }

    /**
     * True when a key of the orientation's mask was pressed this frame. Callers pass the same
     * value twice when a key does not depend on orientation.
     */
    public static boolean isPressed(long portraitKeys, long landscapeKeys) {
        if (orientation == 1) {
            if ((pressedInput & landscapeKeys) != 0L) {
                return true;
            }
            return false;
        }
        if ((pressedInput & portraitKeys) != 0L) {
            return true;
        }
        return false;
    }

    public static boolean isHeld(long portraitKeys, long landscapeKeys) {
        if (orientation == 1) {
            if ((heldInput & landscapeKeys) != 0L) {
                return true;
            }
            return false;
        }
        if ((heldInput & portraitKeys) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Picks the landscape mask when the screen is at least as wide as it is tall.
     */
    private static long pickOrientedKey(long portraitKeys, long landscapeKeys) {
        if (orientation == 1) {
            return landscapeKeys;
        }
        return portraitKeys;
    }

    protected GameCanvas() {}

    /**
     * Registers this canvas as the shared instance and reads the auto-pause threshold, then
     * switches to full screen and records the size. setScreenSize leaves a resize pending for the
     * game thread.
     */
    public GameCanvas(flightct app) {
        midlet = app;
        instance = this;
        autoPauseMillis = -1;
        try {
            // Resource "c.p": three bytes are skipped, then a big-endian short gives the
            // threshold. A missing resource or a zero value leaves -1.
            DataInputStream stream = openResourceStream("c.p");
            stream.readByte();
            stream.readByte();
            stream.readByte();
            short value;
            if ((value = stream.readShort()) != 0) {
                autoPauseMillis = value;
            }
            stream.close();
        } catch (Throwable e) {}
        random = new Random();
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        setScreenSize(screenWidth, screenHeight);
        initPow10();
        updateFrameTime();
        gameFlags |= 4;
    }

    /**
     * Restarts the frame clock and returns the time since the last restart, so a long stop is not
     * later mistaken for a frame gap that triggers auto-pause.
     */
    private static long updateFrameTime() {
        long elapsed = (nowMillis = System.currentTimeMillis()) - lastFrameMillis;
        lastFrameMillis = nowMillis;
        return elapsed;
    }

    /**
     * Stops sound and the frame loop, then tells the platform the application is finished.
     */
    public static void quit() {
        try {
            shutdown();
            midlet.notifyDestroyed();
        } catch (Exception e) {}
    }

    /**
     * Loads from the root of the application's resources through the flightct class, and turns a
     * missing resource into an IOException.
     */
    private static DataInputStream openResourceStream(String name) throws IOException, ClassNotFoundException {
        String path = "/" + name;
        InputStream resourceAsStream;
        if ((resourceAsStream = Class.forName("flightct").getResourceAsStream(path)) == null) {
            throw new IOException("File not found: " + path);
        }
        return new DataInputStream(resourceAsStream);
    }

    public final void paint(Graphics graphics) {
        // landscape is not supported once the texts are loaded
        if (layout[0] > layout[1] && textReady) {
            // Draws a filled circle with a bar across it in place of the game.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 0, 0);
            graphics.fillArc(screenWidth / 2 - screenHeight / 3, screenHeight / 2 - screenHeight / 3,
                    2 * screenHeight / 3, 2 * screenHeight / 3, 0, 360);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(screenWidth / 2 - screenHeight / 4, screenHeight / 2 - screenHeight / 16,
                    screenHeight / 2, screenHeight / 8);
            return;
        }
        // The storage error screen runs its input here because run() skips normal input handling
        // while saveErrorState is nonzero. It replays the queued touches, presses delayed keys and
        // draws overlay 10 with soft keys 31 and 32.
        if (saveErrorState != 0) {
            currentInput &= ~releaseKeys;
            releaseKeys = 0L;
            for (int i = 0; i < inputCount; i++) {
                pointerState = touchStates[i];
                pointerX = touchXs[i];
                pointerY = touchYs[i];
                switch (pointerState) {
                    case 1:
                        onPointerMove();
                        break;
                    case 2:
                        onPointerMove();
                        break;
                    case 3:
                        onPointerUp();
                        break;
                    default:
                        break;
                }
            }
            if (inputCount != 0) {
                inputCount = 0;
            } else if (!pointerUp) {
                onPointerMove();
            }
            repeatBlock--;
            if (delayedKeyFrames > 0 && --delayedKeyFrames == 0) {
                pressKeys(delayedKey);
            }
            beginRegions();
            setSoftKeys(31, 32);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            MenuManager.drawOverlayScreen(graphics, 10, false);
            commitRegions();
            drawSoftKeys(graphics);
            return;
        }
        // While paused the game is drawn once with a translucent cover, a panel and text 2; later
        // paints draw nothing new until pauseDrawn is cleared.
        if ((gameFlags & 2) == 2) {
            if (!pauseDrawn) {
                drawScreen(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                fillTranslucent(graphics, layout[4], layout[5], layout[2], layout[3], 2004318071);
                setFontWithHeight(256, layout[24]);
                drawPanel(graphics, screenWidth >> 4, screenHeight >> 2, screenWidth - (screenWidth >> 3),
                        screenHeight - (screenHeight >> 1), 3, 0, 1, 2, 3, 0, false);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawWrappedText(graphics, 2, screenWidth >> 4, screenHeight >> 2, screenWidth - (screenWidth >> 3),
                        screenHeight - (screenHeight >> 1), 0, 3);
                setSoftKeys(53, 53);
                pauseDrawn = true;
                return;
            }
        } else {
            drawScreen(graphics);
        }
    }

    /**
     * Game thread: one pass per frame. It reads input, updates the current state, applies a
     * pending state change, clears per-frame input and repaints. Bit 1 of gameFlags ends the loop.
     */
    public final void run() {
        while ((gameFlags & 1) == 1) {
            try {
                // While paused the loop only sleeps, handles resizes and repaints, about every 100
                // ms.
                if ((gameFlags & 2) == 2) {
                    Thread.sleep(100L);
                    if (resizePending) {
                        handleResize();
                    }
                    repaint();
                    serviceRepaints();
                    continue;
                }
            } catch (Exception e) {}
            nowMillis = System.currentTimeMillis();
            if (lastFrameMillis == 0L) {
                lastFrameMillis = nowMillis;
            }
            long elapsed = nowMillis - lastFrameMillis;
            // A frame gap longer than the threshold means the thread was held up, for example by
            // the device, so the game pauses.
            if (autoPauseMillis > 0 && (gameFlags & 4) == 4 && elapsed > autoPauseMillis) {
                pause();
            }
            // Frames last at least 65 ms: with 40 ms elapsed the thread sleeps 25 ms. A sleep that
            // overran by a second or more leaves nowMillis unchanged.
            if (frameLimit && elapsed < 65L) {
                try {
                    Thread.sleep(65L - elapsed);
                } catch (Exception e) {}
                long now;
                if ((now = System.currentTimeMillis()) - nowMillis < 1000L) {
                    nowMillis = now;
                }
            }
            // Every frame at least 15 ms after the last update, the keys currently down are added
            // to heldInput.
            if (0L != 0L || System.currentTimeMillis() - lastInputMillis > 15L) {
                heldInput |= currentInput;
                lastInputMillis = System.currentTimeMillis();
            }
            if (inputBlockFrames > 0) {
                inputBlockFrames--;
                currentInput = 0L;
                previousInput = 0L;
                if (inputBlockFrames == 0) {
                    resetInput();
                }
            }
            lastFrameMillis = nowMillis;
            if (resizePending) {
                handleResize();
            }
            // State 1 becomes 2 after one frame and drops the presses left from the failed frame, so
            // the tap that caused the error does not dismiss it. Then mask 8192 (right soft key)
            // quits and 4096 (left soft key) returns to the game.
            if (saveErrorState != 0) {
                if (saveErrorState == 1) {
                    saveErrorState = 2;
                    pressedInput = 0L;
                }
                if (saveErrorState == 2) {
                    if (isPressed(8192L, 8192L)) {
                        quit();
                    } else if (isPressed(4096L, 4096L)) {
                        saveErrorState = 0;
                    }
                }
            } else if ((gameFlags & 2) != 2) {
                // Last frame's presses are cleared before the touch queue is replayed, so
                // pressedInput holds only this frame's presses.
                pressedInput = 0L;
                previousInput = 0L;
                if (layout[0] > layout[1] && textReady) {
                    pause();
                } else {
                    // Keys pressed by touch last frame are released now, making each tap a
                    // one-frame key press.
                    currentInput &= ~releaseKeys;
                    releaseKeys = 0L;
                    for (int i = 0; i < inputCount; i++) {
                        pointerState = touchStates[i];
                        pointerX = touchXs[i];
                        pointerY = touchYs[i];
                        switch (pointerState) {
                            case 1:
                                // A new press while the previous touch is still down first
                                // completes a release at the new position.
                                if (!pointerUp) {
                                    onPointerUp();
                                }
                                onPointerMove();
                                break;
                            case 2:
                                onPointerMove();
                                break;
                            case 3:
                                onPointerUp();
                                break;
                            default:
                                break;
                        }
                    }
                    if (inputCount != 0) {
                        inputCount = 0;
                    } else if (!pointerUp) {
                        onPointerMove();
                    }
                    repeatBlock--;
                    if (delayedKeyFrames > 0 && --delayedKeyFrames == 0) {
                        pressKeys(delayedKey);
                    }
                    switch (state) {
                        case 0:
                            // First real frame: builds the layout, reads or creates the save
                            // record, resets every shared UI field, allocates sprites, the back
                            // buffer and widgets, and loads the loading-screen sprite.
                            if (startupDelay-- <= 0) {
                                gameFlags &= ~4;
                                anyKeyPressed = false;
                                resizePending = false;
                                layout = null;
                                initLayout();
                                hudX = 0;
                                hudY = 0;
                                hudLeft = 0;
                                hudRight = 0;
                                hudTopX = 0;
                                hudTopHeight = 0;
                                hudInnerX = 0;
                                hudInnerY = 0;
                                hudBottomY = 0;
                                hudStep = 0;
                                dialogCenterY = 0;
                                firstSplash = true;
                                soundOn = false;
                                vibrateOn = true;
                                // resetStats also clears storageError, so below it is 1 only when
                                // writing the default record just failed.
                                resetStats();
                                applyVibrate(true, false);
                                ByteArrayInputStream stream;
                                // Read order matches saveStats: four ints each of average, best,
                                // last, total and combo, 44 type totals, four game counts, then a
                                // vibration byte and a language byte. Fields missing from a short
                                // record read as 0.
                                if ((stream = loadSaveData()) != null && stream.available() != 0) {
                                    for (int i = 0; i < 4; i++) {
                                        averageScores[i] = readStoredInt(stream);
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        bestScores[i] = readStoredInt(stream);
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        lastScores[i] = readStoredInt(stream);
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        totalScores[i] = readStoredInt(stream);
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        bestCombo[i] = readStoredInt(stream);
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        for (int j = 0; j < 11; j++) {
                                            typeTotals[i][j] = readStoredInt(stream);
                                        }
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        gamesPlayed[i] = readStoredInt(stream);
                                    }
                                    applyVibrate(stream.read() != 0, false);
                                    languageIndex = stream.read();
                                } else {
                                    saveStats();
                                }
                                leftSoftKeyText = 53;
                                rightSoftKeyText = 53;
                                loadStep = 0;
                                loadSteps = 0;
                                loadStepWidth = 0;
                                loading = false;
                                showLoadingTip = false;
                                loadingTipText = 0;
                                loadingTipHeight = 0;
                                skipMenuLoading = false;
                                loadingIconWidth = 0;
                                resourceBuffer = null;
                                splashSprite = null;
                                loadingSprite = null;
                                backBuffer = null;
                                backW = 0;
                                backH = 0;
                                isVendorBuild = midlet.getAppProperty("MIDlet-Vendor").trim()
                                        .equals("Sample Vendor Ltd.");
                                splashTimer = 0;
                                fillTile = null;
                                fillColor = 0;
                                triangleBuffer = null;
                                hudX = 0;
                                hudY = 0;
                                hudLeft = 0;
                                hudRight = 0;
                                hudTopX = 0;
                                hudTopHeight = 0;
                                hudInnerX = 0;
                                hudInnerY = 0;
                                hudBottomY = 0;
                                hudStep = 0;
                                pauseDrawn = true;
                                digitAnimation = -1;
                                blinkCounter = 0;
                                MenuManager.currentMenu = -1;
                                MenuManager.scrollOffset = 0;
                                MenuManager.scrollTarget = 0;
                                MenuManager.scrollVelocity = 0;
                                MenuManager.slideOffset = 0;
                                MenuManager.slideTarget = 0;
                                MenuManager.previousMenu = -1;
                                MenuManager.itemOffset = 0;
                                MenuManager.touchStartY = 0;
                                MenuManager.touchLastY = 0;
                                MenuManager.dragDistance = 0;
                                MenuManager.pressedItem = 0;
                                MenuManager.highlightTimer = 0;
                                MenuManager.popupTimer = 0;
                                MenuManager.popupText = 0;
                                MenuManager.popupValue = 0;
                                MenuManager.popupWidth = 0;
                                MenuManager.popupHeight = 0;
                                MenuManager.listTop = 0;
                                MenuManager.listHeight = 0;
                                MenuManager.pageCount = 0;
                                MenuManager.dragging = false;
                                MenuManager.dragItem = 0;
                                MenuManager.confirmVisible = false;
                                MenuManager.cachedLines = null;
                                MenuManager.init();
                                // The back buffer side is the larger screen side but at least 640;
                                // for a 360x640 screen it is 640x640.
                                int side = layout[2] >= layout[3] ? layout[2] : layout[3];
                                backH = backW = side >= 640 ? side : 640;
                                backBuffer = Image.createImage(backW, backH);
                                sprites = new Sprite[58];
                                buttons = new Widget[11];
                                for (int i = 0; i < 11; i++) {
                                    buttons[i] = new Widget();
                                }
                                backgroundWidget = new Widget();
                                overlayWidget = new Widget();
                                spareWidget = new Widget();
                                interstitialFlag = false;
                                selectedLevel = 0;
                                levelSpriteSlot = 31;
                                levelImageRes = 0;
                                levelMode = 1;
                                levelVariant = 2;
                                levelDataRes = 0;
                                levelFrame = 0;
                                extraSpriteSlot = 35;
                                extraImageRes = 0;
                                extraDataRes = 0;
                                levelCounters = new int[4];
                                landscapeSpriteSlot = 39;
                                landscapeImageRes = 0;
                                landscapeDataRes = 0;
                                overlaySpriteSlot = 43;
                                overlayImageRes = 0;
                                overlayDataRes = 0;
                                soundIconTimer = 0;
                                // The touch queue exists only from here on; touches before this
                                // frame are not recorded.
                                initTouch();
                                openResource("ld", loadingPackTable);
                                loadingSprite = loadSpritePair();
                                closeResource();
                                loadingIconWidth = loadingSprite.frameWidths[1];
                                // After a failed save the storage error screen needs menu sprites,
                                // a font and texts now, so they are loaded here, and
                                // loadStartupStep skips them later.
                                if (storageError == 1) {
                                    openResource("mg", menuPackTable);
                                    loadSprite(2, 4);
                                    loadSpriteImage(3, 4);
                                    loadSprite(0, 3);
                                    loadSpriteImage(1, 3);
                                    closeResource();
                                    initFonts();
                                    loadFont(0);
                                    initTexts();
                                    loadTextIndex();
                                    if (languageIndex != -1 && languageIndex != 0) {
                                        setLanguagePack(languageIndex - 2);
                                    } else {
                                        setLanguagePack(0);
                                    }
                                    loadTextPack();
                                }
                                textReady = true;
                                // The state 10 loading sequence starts when applyStateChange runs
                                // at the end of this frame.
                                setState(10);
                            }
                            break;
                        case 10:
                            // One loading step per frame. When the last step is done, the HUD is
                            // built and menu resources are loaded, then either the language menu
                            // (first run) or the main menu opens.
                            if (loadStartupStep()) {
                                updateHudLayout();
                                drawHudBackground();
                                MenuManager.loadResources(true);
                                if ((languageIndex == -1 || languageIndex == 0) && !isVendorBuild) {
                                    setState(108);
                                    MenuManager.openMenu(17, -1);
                                    break;
                                }
                                openMainMenu();
                            }
                            break;
                        case 20:
                            if (!anyKeyPressed) {
                                drawHudBackground();
                            }
                            // anyKeyPressed latches the first key seen in this state.
                            if (!anyKeyPressed && (0L != 0L || currentInput != 0L)) {
                                anyKeyPressed = true;
                            }
                            if (!loading) {
                                refreshHud();
                                MenuManager.updateMenu(MenuManager.currentMenu);
                            }
                            break;
                        case 30:
                            // Leaves the splash only after the second image, when updateSplash has
                            // cleared firstSplash.
                            if (!loading && (updateSplash() && !firstSplash)) {
                                splashSprite = null;
                                setState(50);
                            }
                            break;
                        case 50:
                            // While loading, each frame runs one title load step; the game screen
                            // object is created when the last step finishes.
                            if (!loading) {
                                refreshHud();
                                updateTitle();
                                break;
                            }
                            if (loadTitleStep()) {
                                scoreScreen = new ScoreTable();
                            }
                            break;
                        case 70:
                            if (!loading) {
                                scoreScreen.update();
                                break;
                            }
                            loadGameStep();
                            break;
                        case 80:
                            if (!loading) {
                                refreshHud();
                                MenuManager.updateMenu(MenuManager.currentMenu);
                                break;
                            }
                            loadMenuReturnStep();
                            break;
                        case 90:
                            MenuManager.handleInput();
                            break;
                        case 100:
                            MenuManager.handleInput();
                            break;
                        case 101:
                            MenuManager.handleInput();
                            break;
                        case 102:
                            MenuManager.updateTextPage();
                            break;
                        case 103:
                            MenuManager.updateScrollPage();
                            break;
                        case 104:
                            MenuManager.handleInput();
                            break;
                        case 105:
                            MenuManager.updateResults();
                            break;
                        case 106:
                            MenuManager.handleInput();
                            break;
                        case 107:
                            MenuManager.handleInput();
                            break;
                        case 108:
                            MenuManager.handleInput();
                            break;
                        case 110:
                            quit();
                            break;
                        default:
                            break;
                    }
                    // Applied after the state update, so a change requested this frame starts its
                    // loading sequence before the next frame.
                    applyStateChange();
                    MenuManager.frameCounter++;
                }
            }
            clearInputFrame();
            // With bit 8 set, the thread spins here until another thread pauses the game.
            if ((gameFlags & 8) == 8) {
                while ((gameFlags & 2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {}
                }
            }
            openPendingUrl();
            if ((gameFlags & 1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Without an auto-pause threshold, hiding the canvas pauses at once; with one, the frame-gap
     * check in run() does it.
     */
    public final void hideNotify() {
        if (autoPauseMillis <= 0) {
            pause();
        }
    }

    /**
     * Pauses only when pausing is allowed (bit 4) and a text pack is loaded, and not while already
     * paused, waiting or stopping. Sound is suspended and every player closed while channel ids
     * are kept, so the resume path can recreate them.
     */
    public static void pause() {
        resetInput();
        if ((gameFlags & 4) == 4 && packLoaded) {
            pauseDrawn = false;
            if ((gameFlags & 1) == 1 && (gameFlags & 2) != 2 && (gameFlags & 8) != 8) {
                gameFlags |= 2;
                // A sound being loaded on another thread must finish before the players are
                // closed.
                while (soundLoading) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {}
                }
                waitSoundResume();
                if (!soundSuspended) {
                    soundSuspended = true;
                    waitSoundIdle();
                    // A queued but unplayed sound is dropped, and the worker stays parked because
                    // soundHold is not cleared here.
                    queuedSound = -1;
                    if (musicChannel >= 0) {
                        // The current play counts as used: 3 loops left are saved as 2, while a
                        // negative (endless) count is kept.
                        if ((pausedMusicLoops = playerLoops[musicChannel]) > 0) {
                            pausedMusicLoops--;
                        }
                        pausedMusic = playerSoundIds[musicChannel];
                    }
                    for (int i = 0; i < 8; i++) {
                        closePlayer(i);
                    }
                }
            }
        }
    }

    /**
     * Clearing gameFlags ends the frame loop after its current pass. Sound is stopped only if the
     * sound worker was ever started.
     */
    public static void shutdown() {
        if ((gameFlags & 1) == 1) {
            if (soundInitDone) {
                stopAllSounds();
            }
            gameFlags = 0;
        }
    }

    /**
     * Records the size and orientation now; the layout is rebuilt later on the game thread by
     * handleResize.
     */
    private static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        if (screenWidth - screenHeight < 0) {
            orientation = 0;
        } else {
            orientation = 1;
        }
        resetInput();
        resizePending = true;
    }

    protected final synchronized void sizeChanged(int w, int h) {
        setScreenSize(w, h);
    }

    /**
     * For example, sin(30) = cos(60) = cosTable[30] = 500.
     */
    public static final int sin(int degrees) {
        return cos(90 - degrees);
    }

    // Cosine of an angle in degrees, scaled by 1000
    public static int cos(int degrees) {
        // Odd angles fall to the even angle below: cos(45) reads cosTable[22] = 719, the value for
        // 44 degrees.
        int angle;
        if ((angle = degrees % 360) < 0) {
            angle += 360;
        }
        if (angle < 90) {
            return cosTable[angle / 2];
        }
        // Folds the other quadrants onto the table. 120 gives -cosTable[(90-30)/2] = -500, 200
        // gives -cosTable[10] = -939, and 300 gives cosTable[30] = 500.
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

    // Angle of the vector (x, y) in degrees, in 2 degree steps
    public static int angleOf(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        // Points below the x axis mirror to 360 minus the angle, and points left of the y axis to
        // 180 minus the angle.
        if (y < 0) {
            return 360 - angleOf(x, -y);
        }
        if (x < 0) {
            return 180 - angleOf(-x, y);
        }
        int angle = 0;
        // Computes cos squared times 1000 and takes the first table angle whose squared value is
        // not larger. For (1,1) that is 500: entry 22 gives 516, entry 23 gives 481, so the result
        // is 46.
        long cosSquared = x * 1000 * x / (x * x + y * y);
        for (int i = 0; i < cosTable.length; i++) {
            if (cosSquared >= cosTable[i] * cosTable[i] / 1000) {
                angle = i << 1;
                break;
            }
        }
        return angle;
    }

    // Integer square root, -1 for values above 2^30
    public static int isqrt(int value) {
        if (value > 1073741824) {
            return -1;
        }
        // bit grows to the first power of four not below value, then each step tests adding it to
        // the root built so far. For 10: bit 16 is too large; bit 4 leaves value 6 and result 4;
        // bit 1 tests 5 against 6, leaving result 3, the floor of the square root.
        int bit = 4;
        int result = 0;
        while (value > (bit <<= 2)) {}
        do {
            int trial = bit + result;
            result >>= 1;
            if (trial <= value) {
                value -= trial;
                result |= bit;
            }
        } while ((bit >>= 2) > 0);
        return result;
    }

    /**
     * Builds the glyph text for insert number insert. Most inserts wrap another text in brackets,
     * and insert 0 returns text 8 as it is. Case 4 yields the application's version property
     * trimmed, or empty when it is unavailable. Unknown numbers give an empty text.
     */
    private static short[] buildInsert(int insert) {
        String text;
        switch (insert) {
            case 0:
                return getText(8);
            case 1:
                text = "[5" + getTextString(29) + getTextString(15) + "]";
                break;
            case 2:
                text = "*";
                break;
            case 3:
                text = "#";
                break;
            case 4:
                {
                    String version = "";
                    try {
                        version = midlet.getAppProperty("MIDlet-Version").trim();
                    } catch (Exception e) {}
                    boolean hasInternal = true;
                    String internal = null;
                    try {
                        internal = midlet.getAppProperty("Internal-Version").trim();
                    } catch (Exception e) {
                        hasInternal = false;
                    }
                    if (hasInternal && internal.length() > 0) {
                        text = version;
                        break;
                    }
                    text = version;
                    break;
                }
            case 5:
                text = "[" + getTextString(171) + "]";
                break;
            case 6:
                text = "[" + getTextString(172) + "]";
                break;
            case 7:
                text = "[" + getTextString(174) + "]";
                break;
            case 8:
                text = "[" + getTextString(175) + "]";
                break;
            case 9:
                text = "[" + getTextString(176) + "]";
                break;
            case 10:
                text = "[" + getTextString(177) + "]";
                break;
            case 11:
                text = "[" + getTextString(178) + "]";
                break;
            case 12:
                text = "[" + getTextString(179) + "]";
                break;
            case 13:
                text = "[" + getTextString(15) + "]";
                break;
            case 14:
                text = "[0]";
                break;
            case 15:
                text = "[#]";
                break;
            case 16:
                text = "[" + getTextString(160) + "]";
                break;
            case 17:
                text = "[" + getTextString(161) + "]";
                break;
            case 18:
                text = getTextString(182);
                break;
            default:
                text = "";
                break;
        }
        return encodeString(text);
    }

    /**
     * Places the HUD from the anchor points of sprite 53 (frames 3 and 5 to 9) relative to the
     * layout origin, and the row step from a fifth of the height of sprite 54. Parts are skipped
     * while those sprites are not loaded.
     */
    private static void updateHudLayout() {
        setFontWithHeight(256, layout[24]);
        // The dialog centre lies halfway down the area above the loading bar, moved up by half of
        // layout[27] plus a sixteenth of the height.
        dialogCenterY = (layout[3] - layout[12] - fontHeight >> 1) - (layout[27] + (layout[3] >> 4) >> 1);
        if (sprites != null && sprites[53] != null) {
            Sprite hud = sprites[53];
            hudX = layout[4] - hud.anchorX(8);
            hudY = layout[5] - hud.anchorY(8);
            hudLeft = layout[4] - hud.anchorX(3);
            hudRight = layout[4] - hud.anchorX(5);
            hudTopX = layout[2] - hud.frameWidths[1];
            hudTopHeight = hud.frameHeights[1];
            hudInnerX = layout[4] - hud.anchorX(6);
            hudInnerY = layout[5] - hud.anchorY(6);
            hudBottomY = layout[5] - hud.anchorY(7);
            if (sprites[54] == null) {
                return;
            }
            hudStep = sprites[54].frameHeights[0] / 5;
        }
    }

    /**
     * Only requests the change; applyStateChange switches at the end of the frame.
     */
    public static void setState(int newState) {
        if (newState != state) {
            nextState = newState;
        }
    }

    /**
     * Switches to the game state right away and records the previous state, without starting a
     * loading sequence.
     */
    public static void enterGameState() {
        if (70 != state) {
            nextState = 70;
        }
        if (nextState == state) {
            return;
        }
        previousState = state;
        state = nextState;
    }

    /**
     * Switches to the requested state and starts its loading sequence: 15 steps for 10, 6 for 50,
     * 38 for 70, and 12 for 80 unless the title skipped it. Other states switch without loading.
     */
    private static void applyStateChange() {
        if (nextState == state) {
            return;
        }
        previousState = state;
        switch (state = nextState) {
            case 10:
                startLoading(10, 15);
                return;
            case 30:
                setSoftKeys(53, 53);
                return;
            case 50:
                setSoftKeys(53, 53);
                startLoading(50, 6);
                return;
            case 70:
                startLoading(70, 38);
                break;
            case 80:
                if (!skipMenuLoading) {
                    startLoading(80, 12);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public static int getPreviousState() {
        return previousState;
    }

    public static int getState() {
        return state;
    }

    /**
     * Rebuilds the touch regions while drawing, so only what is visible this frame can be touched.
     * During loading it draws the progress screen instead of the state.
     */
    private static void drawScreen(Graphics graphics) {
        beginRegions();
        if (loading) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The very first startup step shows only black, because no assets exist yet.
            if (state == 10 && loadStep <= 0) {
                return;
            }
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(13616575);
            graphics.fillRect(0, layout[11], screenWidth, layout[12]);
            // The progress line grows by loadStepWidth per step and ends behind the moving icon.
            // For example, step width 38 at step 5 puts the icon at 152.
            int progress = (loadStep - 1) * loadStepWidth;
            int lineEnd = progress - (progress < loadingIconWidth ? loadingIconWidth : loadingIconWidth >> 1);
            graphics.setColor(5460309);
            graphics.drawLine(0, layout[10], lineEnd, layout[10]);
            graphics.drawLine(0, layout[10] + layout[13], lineEnd, layout[10] + layout[13]);
            graphics.setColor(7830397);
            graphics.drawLine(0, layout[10] + layout[14], lineEnd, layout[10] + layout[14]);
            graphics.drawLine(0, layout[10] + layout[15], lineEnd, layout[10] + layout[15]);
            graphics.setColor(11317683);
            graphics.drawLine(0, layout[10] + layout[16], lineEnd, layout[10] + layout[16]);
            graphics.drawLine(0, layout[10] + layout[17], lineEnd, layout[10] + layout[17]);
            graphics.setColor(15199727);
            graphics.drawLine(0, layout[10] + layout[18], lineEnd, layout[10] + layout[18]);
            // Frames 1 to 4 of the loading sprite cycle with the step number.
            loadingSprite.drawFrame(graphics, 1 + loadStep % 4, lineEnd, layout[10], 0);
            setFontWithHeight(256, layout[24]);
            if (textReady) {
                int textY = layout[11] - fontHeight / 4;
                drawString(graphics, getTextString(51), screenWidth >> 1, textY, 33);
                // One to three dots follow the loading label, changing with every step.
                switch (loadStep % 3) {
                    case 0:
                        drawString(graphics, ".", 1 + (screenWidth >> 1) + loadingTextWidth(51) / 2, textY, 36);
                        break;
                    case 1:
                        drawString(graphics, "..", 1 + (screenWidth >> 1) + loadingTextWidth(51) / 2, textY, 36);
                        break;
                    case 2:
                        drawString(graphics, "...", 1 + (screenWidth >> 1) + loadingTextWidth(51) / 2, textY, 36);
                        break;
                    default:
                        break;
                }
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (showLoadingTip) {
                setFontWithHeight(256, layout[24]);
                dialogCenterY = (layout[3] - layout[12] - fontHeight >> 1) - (layout[27] + (layout[3] >> 4) >> 1);
                // Centres the tip panel on dialogCenterY using its precomputed height.
                int offset = loadingTipHeight - (layout[27] + (layout[3] >> 4)) >> 1;
                drawPanel(graphics, (layout[2] >> 5) - layout[66], dialogCenterY - offset,
                        layout[2] - (layout[2] >> 4) + 2 * layout[66], loadingTipHeight, 3, 0, 1, 2, 3, 0, false);
                int margin = layout[66];
                int margins = 2 * layout[66];
                setFontWithHeight(256, layout[24]);
                drawWrappedText(graphics, loadingTipText, (layout[2] >> 5) + margin, dialogCenterY - offset,
                        layout[2] - (layout[2] >> 4) - margins, loadingTipHeight, 0, 3);
            }
            return;
        }
        switch (state) {
            case 0:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 20:
                drawBackground(graphics, true, true);
                MenuManager.draw(graphics);
                break;
            case 30:
                if (splashSprite != null) {
                    short width = splashFrame == 1 ? splashSprite.frameWidths[1] : splashSprite.frameWidths[0];
                    short height = splashFrame == 1 ? splashSprite.frameHeights[1] : splashSprite.frameHeights[0];
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    splashSprite.drawFrame(graphics, splashFrame, screenWidth >> 1, screenHeight >> 1, 0);
                    // The white cover fades out and in again as splashTimer counts down from 595.
                    // At 595 the alpha is 295, capped to 254, so the image is hidden; at 305 it is
                    // 5, so the image is almost clear; below 300 it rises again, 5 at 295 and 254
                    // near 0.
                    boolean fadingIn = (splashTimer / 300 & 1) == 0;
                    int alpha = splashTimer % 300;
                    if (fadingIn) {
                        alpha = 300 - alpha;
                    }
                    if (alpha > 254) {
                        alpha = 254;
                    }
                    fillTranslucent(graphics, (screenWidth >> 1) - (width >> 1) - 2,
                            (screenHeight >> 1) - (height >> 1) - 2, width + 4, height + 2, alpha << 24 | 0xffffff);
                }
                break;
            case 50:
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawBackground(graphics, true, true);
                    int centerX = hudLeft + layout[2] >> 1;
                    setFontWithHeight(256, layout[24]);
                    if (blinkCounter > 0) {
                        drawWrappedText(graphics, 1, centerX - layout[2] / 3,
                                layout[3] - (layout[3] >> 2) - (fontHeight << 1), 2 * layout[2] / 3,
                                fontHeight << 2, 0, 3);
                    }
                    if (sprites[56] != null) {
                        sprites[56].drawFrame(graphics, 0, layout[2] >> 1, layout[3] - (layout[21] << 1), 0);
                    }
                    // On the title screen the whole screen is one region sending mask 540672 on
                    // release, which updateTitle checks.
                    addRegion(0, 0, screenWidth, screenHeight, 540672L, 540672L, 1, 20);
                    break;
                }
            case 70:
                scoreScreen.draw(graphics);
                break;
            case 80:
                drawBackground(graphics, true, true);
                MenuManager.draw(graphics);
                break;
            case 90:
                if (showGameBehindMenu) {
                    scoreScreen.draw(graphics);
                } else {
                    drawBackground(graphics, false, true);
                    drawTitleValue(graphics, 34, -1);
                }
                MenuManager.draw(graphics);
                break;
            case 100:
                drawBackground(graphics, true, true);
                MenuManager.draw(graphics);
                break;
            case 101:
                if (showGameBehindMenu) {
                    scoreScreen.draw(graphics);
                } else {
                    drawBackground(graphics, true, true);
                }
                MenuManager.draw(graphics);
                break;
            case 102:
                MenuManager.drawOverlayScreen(graphics, 127, true);
                break;
            case 103:
                MenuManager.drawScrollPage(graphics);
                break;
            case 104:
                scoreScreen.draw(graphics);
                MenuManager.draw(graphics);
                break;
            case 105:
                {
                    drawBackground(graphics, false, true);
                    drawTitleValue(graphics, 140, bestScores[selectedLevel]);
                    int itemsY;
                    if (layout[3] >= (layout[7] >> 1) + (layout[7] >> 3)
                            && (!landscape || layout[3] >= layout[2] - (layout[2] >> 2))) {
                        itemsY = layout[3] - (layout[32] >> 1) - layout[21] - (layout[21] >> 1);
                    } else {
                        itemsY = layout[3] - (layout[32] >> 1) - layout[21] - layout[21] / 3;
                    }
                    MenuManager.drawItems(graphics, MenuManager.currentMenu, -1, itemsY);
                    break;
                }
            case 106:
                {
                    drawBackground(graphics, false, false);
                    int page = MenuManager.selectedItems[MenuManager.currentMenu];
                    int textId = MenuManager.menuItems[MenuManager.currentMenu][page];
                    int width = layout[2] - (hudX << 1);
                    int lines = getLineCount(textId, width);
                    setFont(1);
                    drawWrappedText(graphics, textId, hudX, hudY, width, lines * fontHeight, 0, 1);
                    int pages = MenuManager.itemCount(MenuManager.currentMenu);
                    setFontWithHeight(256, layout[24]);
                    drawString(graphics, page + "/" + pages, hudX + width, hudY - fontHeight, 17);
                    int itemsY = (layout[3] >> 1) + (layout[3] >> 3) + (layout[3] >> 4);
                    MenuManager.drawItems(graphics, MenuManager.currentMenu, -1, itemsY);
                    break;
                }
            case 107:
            case 108:
                if (showGameBehindMenu) {
                    scoreScreen.draw(graphics);
                } else {
                    drawBackground(graphics, false, true);
                    drawTitleValue(graphics, 195, -1);
                }
                MenuManager.drawItems(graphics, 17, -1, 0);
                break;
            default:
                break;
        }
        // Soft keys and game overlays are drawn for every state between 10 and 110. In the game
        // state the overlay goes under the soft keys in overlay mode 0 and above them otherwise,
        // and the top bar only in mode 0.
        if (state > 10 && state < 110) {
            if (state == 70 && scoreScreen.overlayMode == 0) {
                scoreScreen.drawOverlay(graphics);
            }
            drawSoftKeys(graphics);
            if (state == 70) {
                if (scoreScreen.overlayMode != 0) {
                    scoreScreen.drawOverlay(graphics);
                }
                if (scoreScreen.overlayMode == 0) {
                    scoreScreen.drawTop(graphics);
                }
            }
        }
        // The regions drawn this frame become the ones touches are tested against.
        commitRegions();
    }

    // Fills a rectangle with an ARGB color using 64x64 tiles
    private static void fillTranslucent(Graphics graphics, int x, int y, int width, int height, int color) {
        // The tile is refilled only when the color changes, so repeated fills with one color cost
        // no per-pixel work.
        if (fillTile == null) {
            fillTile = new int[4096];
            fillColor = -1;
        }
        if (fillColor != color) {
            for (int i = 0; i < 4096; i++) {
                fillTile[i] = color;
            }
            fillColor = color;
        }
        // Tiles are 64 pixels, and the last column and row are cut to the rectangle. For example,
        // width 100 is covered by 64 and 36.
        int columns = width / 64 + 1;
        int rows = height / 64 + 1;
        int tileX = x;
        int tileWidth = 64;
        for (int column = 0; column < columns; column++) {
            if (x + width < tileX + tileWidth) {
                tileWidth = x + width - tileX;
            }
            int tileY = y;
            int tileHeight = 64;
            for (int row = 0; row < rows; row++) {
                if (y + height < tileY + tileHeight) {
                    tileHeight = y + height - tileY;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawRGB(fillTile, 0, 64, tileX, tileY, tileWidth, tileHeight, true);
                tileY += 64;
            }
            tileX += 64;
        }
    }

    /**
     * Buffer rows of width pixels: row r is filled from the left edge to 2r*width/height pixels
     * and mirrored to the bottom, so the shape has a straight left edge and a point at the middle
     * of the right side. Needs triangleBuffer of at least width*height from game loading, and
     * rebuilds only when the color changes.
     */
    static void drawTriangle(Graphics graphics, int x, int y, int width, int height, int color) {
        if (triangleColor != color) {
            for (int row = 0; row <= height / 2; row++) {
                int rowWidth = (row << 1) * width / height;
                for (int column = 0; column <= rowWidth; column++) {
                    triangleBuffer[row * width + column] = color;
                    triangleBuffer[(height - row - 1) * width + column] = color;
                }
            }
            triangleColor = color;
        }
        graphics.drawRGB(triangleBuffer, 0, width, x, y, width, height, true);
    }

    /**
     * Renders frames 12 and 10 of sprite 4 onto a magenta image to get their pixels, both sized by
     * frame 10. getRGB returns opaque pixels, so the background reads back as -65281.
     */
    private static void prepareIconPixels() {
        short width = sprites[4].frameWidths[10];
        short height = sprites[4].frameHeights[10];
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(16711935);
        graphics.fillRect(0, 0, width, height);
        sprites[4].drawFrame(graphics, 12, width / 2, height / 2, 0);
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        iconPixelsOut = new int[width * height];
        int size = width * height;
        // opaque magenta becomes the transparent marker
        for (int i = 0; i < size; i++) {
            if (pixels[i] == -65281) {
                pixels[i] = 16711935;
            }
        }
        iconPixelsOff = pixels;
        graphics.setColor(16711935);
        graphics.fillRect(0, 0, width, height);
        sprites[4].drawFrame(graphics, 10, width / 2, height / 2, 0);
        int[] pixelsOn = new int[size];
        image.getRGB(pixelsOn, 0, width, 0, 0, width, height);
        for (int i = 0; i < size; i++) {
            if (pixelsOn[i] == -65281) {
                pixelsOn[i] = 16711935;
            }
        }
        iconPixelsOn = pixelsOn;
    }

    /**
     * Recolours every pixel with the current alpha on each call, writing 0 for marker pixels.
     * While a game is active the alpha is 50 plus a pulse from MenuManager; otherwise it is fully
     * opaque.
     */
    private static void drawFadingIcon(Graphics graphics, int x, int y, boolean active) {
        if (iconPixelsOff == null) {
            prepareIconPixels();
        }
        short width = sprites[4].frameWidths[10];
        short height = sprites[4].frameHeights[10];
        int alpha;
        if (MenuManager.isGameActive()) {
            alpha = 50 + MenuManager.pulse(MenuManager.frameCounter, 205, 800);
        } else {
            alpha = 255;
        }
        int alphaBits = alpha << 24;
        int size = width * height;
        int[] source = active ? iconPixelsOn : iconPixelsOff;
        for (int i = 0; i < size; i++) {
            if (source[i] != 16711935) {
                iconPixelsOut[i] = source[i] & 0xffffff | alphaBits;
            } else {
                iconPixelsOut[i] = 0;
            }
        }
        graphics.drawRGB(iconPixelsOut, 0, width, x - width / 2, y - height / 2, width, height, true);
    }

    /**
     * Sizes the buffers for the widest of texts 54 to 75 in font 0, so any of them fits without
     * reallocating.
     */
    private static void initFadedText() {
        int maxWidth = 0;
        setFontWithHeight(0, layout[24]);
        for (int id = 54; id <= 75; id++) {
            int width;
            if ((width = textWidth(getText(id))) > maxWidth) {
                maxWidth = width;
            }
        }
        int height = fontHeight;
        fadedTextSize = maxWidth * height;
        fadedTextSrc = new int[fadedTextSize];
        fadedTextDst = new int[fadedTextSize];
        fadedTextImage = Image.createImage(maxWidth, height);
        fadedTextId = -1;
    }

    /**
     * Draws text id centred at x, y with an alpha from fade. The text is re-rendered only when id
     * changes, and the pixels are recoloured only when the alpha changes.
     */
    static void drawFadedText(Graphics graphics, int id, int x, int y, int fade) {
        if (id == -1) {
            return;
        }
        if (fadedTextSrc == null) {
            initFadedText();
        }
        setFontWithHeight(0, layout[24]);
        int width = textWidth(getText(id));
        int height = fontHeight;
        if (id != fadedTextId) {
            setFontWithHeight(0, layout[24]);
            Image image = fadedTextImage;
            Graphics imageGraphics = image.getGraphics();
            imageGraphics.setColor(16711935);
            imageGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            drawTextId(imageGraphics, id, 0, 0, 20);
            // Only the text's own width is read, with that width as the row stride.
            image.getRGB(fadedTextSrc, 0, width, 0, 0, width, height);
            fadedTextId = id;
            fadedTextAlpha = 0;
        }
        // Addition binds before the shift, so the alpha is 100 + fade*155/30: fade 0 gives 100, 15
        // gives 177 and 30 gives 255.
        int alphaBits = 100 + fade * 155 / 30 << 24;
        int size = width * height;
        if (fadedTextAlpha != alphaBits) {
            for (int i = 0; i < size; i++) {
                if (fadedTextSrc[i] != -65281) {
                    fadedTextDst[i] = fadedTextSrc[i] & 0xffffff | alphaBits;
                } else {
                    fadedTextDst[i] = 0;
                }
            }
            fadedTextAlpha = alphaBits;
        }
        int left = x - width / 2;
        int top = y - height / 2;
        graphics.drawRGB(fadedTextDst, 0, width, left, top, width, height, true);
    }

    /**
     * Runs on the game thread after a size change. It rebuilds the layout and the HUD and menus,
     * and when the orientation of a running game flipped, it turns every active plane and its path
     * a quarter turn into the new layout. Soft key labels are kept.
     */
    private static void handleResize() {
        resizePending = false;
        pauseDrawn = false;
        int leftText = leftSoftKeyText;
        int rightText = rightSoftKeyText;
        resetInput();
        releaseKeys = 0L;
        delayedKey = 0L;
        initLayout();
        clearTemplateCaches();
        if (state <= 10) {
            return;
        }
        refreshHud();
        MenuManager.relayout();
        if (scoreScreen != null) {
            ScoreTable game = scoreScreen;
            scoreScreen.selectionActive = false;
            // game.centerX and centerY still hold the old centre here and are updated only at the
            // end.
            if (game.landscape != landscape) {
                drawLevelBackground();
                // rotate planes and their paths by 90 degrees around the old center
                for (int p = 7; p >= 0; p--) {
                    if (game.planes[p].state != 0) {
                        int oldX = game.planes[p].x;
                        int oldY = game.planes[p].y;
                        if (landscape) {
                            game.planes[p].heading = ScoreTable.rotateHeading(game.planes[p].heading, -4);
                            // The offset from the old centre is turned a quarter turn and added to
                            // the new centre. In landscape the new x is the centre minus (old
                            // centre y - old y), and the new y is the centre plus (old centre x -
                            // old x).
                            game.planes[p].x = layout[4] + 5 + (layout[2] - 10 >> 1) - (game.centerY - oldY);
                            game.planes[p].y = layout[5] + 5 + (layout[3] - 10 >> 1) + (game.centerX - oldX);
                        } else {
                            game.planes[p].heading = ScoreTable.rotateHeading(game.planes[p].heading, 4);
                            game.planes[p].x = layout[4] + 5 + (layout[2] - 10 >> 1) + (game.centerY - oldY);
                            game.planes[p].y = layout[5] + 5 + (layout[3] - 10 >> 1) - (game.centerX - oldX);
                        }
                        // Swaps width and height without a temporary: with 10 and 20, width
                        // becomes 30, then height 10, then width 20.
                        game.planes[p].width += game.planes[p].height;
                        game.planes[p].height = game.planes[p].width - game.planes[p].height;
                        game.planes[p].width = game.planes[p].width - game.planes[p].height;
                        game.planes[p].hitWidth += game.planes[p].hitHeight;
                        game.planes[p].hitHeight = game.planes[p].hitWidth - game.planes[p].hitHeight;
                        game.planes[p].hitWidth = game.planes[p].hitWidth - game.planes[p].hitHeight;
                        // Path slots holding 666666 are empty and are left as they are.
                        for (int i = 750 * layout[8] / 100 - 2; i >= 0; i--) {
                            if (game.planes[p].pathX[i] != 666666) {
                                int pointX = game.planes[p].pathX[i];
                                int pointY = game.planes[p].pathY[i];
                                if (landscape) {
                                    game.planes[p].pathHeading[i] =
                                            ScoreTable.rotateHeading(game.planes[p].pathHeading[i], -4);
                                    game.planes[p].pathX[i] =
                                            layout[4] + 5 + (layout[2] - 10 >> 1) - (game.centerY - pointY);
                                    game.planes[p].pathY[i] =
                                            layout[5] + 5 + (layout[3] - 10 >> 1) + (game.centerX - pointX);
                                } else {
                                    game.planes[p].pathHeading[i] =
                                            ScoreTable.rotateHeading(game.planes[p].pathHeading[i], 4);
                                    game.planes[p].pathX[i] =
                                            layout[4] + 5 + (layout[2] - 10 >> 1) + (game.centerY - pointY);
                                    game.planes[p].pathY[i] =
                                            layout[5] + 5 + (layout[3] - 10 >> 1) - (game.centerX - pointX);
                                }
                            }
                        }
                    }
                }
            }
            game.relayout();
            game.rebuildPaths();
            game.resetMarkers();
            game.landscape = landscape;
            game.centerX = layout[4] + 5 + (layout[2] - 10 >> 1);
            game.centerY = layout[5] + 5 + (layout[3] - 10 >> 1);
        }
        setSoftKeys(leftText, rightText);
    }

    /**
     * Recomputes HUD positions and redraws the HUD into the back buffer, once the HUD sprites
     * exist.
     */
    private static void refreshHud() {
        if (sprites != null && sprites[53] != null) {
            updateHudLayout();
            if (sprites[54] != null) {
                drawHudBackground();
            }
        }
    }

    /**
     * Allocates the touch queue (64 events) and both region lists (20 regions each) and clears
     * drag and soft key state. Before this runs, touches are ignored.
     */
    private static void initTouch() {
        touchStates = new int[64];
        touchXs = new int[64];
        touchYs = new int[64];
        inputCount = 0;
        pointerUp = true;
        regionCount = 0;
        newRegionCount = 0;
        regionRects = new int[20][];
        newRegionRects = new int[20][];
        regionKeys = new long[20][];
        newRegionKeys = new long[20][];
        for (int i = 0; i < 20; i++) {
            regionRects[i] = new int[4];
            newRegionRects[i] = new int[4];
            for (int j = 0; j < 4; j++) {
                regionRects[i][j] = 0;
                newRegionRects[i][j] = 0;
            }
            regionKeys[i] = new long[3];
            newRegionKeys[i] = new long[3];
            for (int j = 0; j < 3; j++) {
                regionKeys[i][j] = 0L;
                newRegionKeys[i][j] = 0L;
            }
        }
        delayedKey = 0L;
        delayedKeyFrames = 0;
        dragging = false;
        dragPoint = 0;
        pressedSoftKey = 0;
    }

    /**
     * Handles a press or drag at the current pointer. While no plane is being steered, it first
     * tests the touch regions for action 0. In the game it then either picks up a plane or extends
     * the selected plane's path.
     */
    private static void onPointerMove() {
        pointerUp = false;
        if (!isDraggingPlane()) {
            hitRegions(0);
        }
        if (!MenuManager.isGameActive()) {
            endDrag();
            return;
        }
        if (!pointerUp) {
            if (!dragging) {
                // pick up a plane close to the pointer
                if (scoreScreen != null && scoreScreen.planes != null) {
                    // layout[76] is a squared radius of 625, so a plane must lie within 25 pixels;
                    // the last matching plane in the array wins.
                    int limit = layout[76] << 1;
                    int hit = -1;
                    for (int i = 0; i < 8; i++) {
                        if (scoreScreen.planes[i].kind != 10 && scoreScreen.planes[i].state == 3) {
                            int dx = scoreScreen.planes[i].x - pointerX;
                            int dy = scoreScreen.planes[i].y - pointerY;
                            int distance;
                            if ((distance = dx * dx + dy * dy) < layout[76] && distance < limit) {
                                hit = i;
                            }
                        }
                    }
                    if (hit != -1) {
                        if (scoreScreen.selectedPlane >= 0 && scoreScreen.selectedPlane < 8) {
                            scoreScreen.planes[scoreScreen.selectedPlane].state = 3;
                        }
                        scoreScreen.selectedPlane = hit;
                        dragging = true;
                        return;
                    }
                    // Touching empty space puts a plane in state 4 back to state 3 and clears the
                    // selection.
                    if (scoreScreen.selectedPlane >= 0 && scoreScreen.selectedPlane < 8) {
                        if (scoreScreen.planes[scoreScreen.selectedPlane].state == 4) {
                            scoreScreen.planes[scoreScreen.selectedPlane].state = 3;
                        }
                        scoreScreen.selectedPlane = -1;
                        scoreScreen.selectionActive = false;
                        dragging = false;
                    }
                    return;
                }
                return;
            }
            if (scoreScreen.selectedPlane < 0 || scoreScreen.selectedPlane >= 8) {
                return;
            }
            Plane plane = scoreScreen.planes[scoreScreen.selectedPlane];
            int fromX;
            int fromY;
            // The first point is measured from the plane itself, later ones from the end of its
            // path.
            if (dragPoint == 0) {
                fromX = plane.x;
                fromY = plane.y;
                plane.dragOrigin = 0;
            } else {
                if (plane.pathLength != 750 * layout[8] / 100 - 1) {
                    return;
                }
                dragPoint = plane.pathEnd;
                fromX = plane.pathX[dragPoint];
                fromY = plane.pathY[dragPoint];
                plane.dragOrigin = 1;
            }
            int dx = pointerX - fromX;
            int dy = pointerY - fromY;
            int distance;
            // A point is added only when it is more than about 25 pixels away (squared 648) and no
            // further than three times layout[141]; with 44 that is 132 pixels, a squared 17424.
            if ((distance = dx * dx + dy * dy) <= layout[141] * layout[141] * 9 && distance > 648) {
                plane.addPathPoint(dx, dy, 2);
                dragPoint = plane.pathEnd;
            }
        }
    }

    /**
     * Completes a touch: release regions (action 1) are tested unless a plane was being steered,
     * and any drag ends.
     */
    private static void onPointerUp() {
        pointerUp = true;
        pointerState = 0;
        if (!isDraggingPlane()) {
            hitRegions(1);
        }
        endDrag();
    }

    /**
     * Tests the active regions for the given action, 0 for press or move and 1 for release; edges
     * do not count. Nothing is tested while a delayed key is waiting. Only the first matching
     * region acts.
     */
    private static void hitRegions(int action) {
        if (delayedKeyFrames > 0) {
            return;
        }
        for (int i = 0; i < regionCount; i++) {
            if (regionKeys[i][2] == action && pointerX > regionRects[i][0]
                    && pointerX < regionRects[i][0] + regionRects[i][2] && pointerY > regionRects[i][1]
                    && pointerY < regionRects[i][1] + regionRects[i][3]) {
                // a key of -1 selects a menu item
                if (regionKeys[i][0] == -1L) {
                    int item = (int) regionKeys[i][1];
                    MenuManager.selectedItems[MenuManager.currentMenu] = item;
                    delayedKeyFrames = 0;
                    delayedKey = 0L;
                    rightSoftKeyRegion = -1;
                    leftSoftKeyRegion = -1;
                    menuSelectionChanged = true;
                    return;
                }
                long key = pickOrientedKey(regionKeys[i][0], regionKeys[i][1]);
                // On release the left soft key fires after 3 frames, and the right one after 1
                // frame in the game or 10 elsewhere, so the pressed button can blink first.
                if (action == 1) {
                    if (i == leftSoftKeyRegion) {
                        pressedSoftKey = 1;
                        delayedKeyFrames = 3;
                        delayedKey = key;
                        return;
                    }
                    if (i == rightSoftKeyRegion) {
                        pressedSoftKey = 2;
                        delayedKeyFrames = state == 70 ? 1 : 10;
                        delayedKey = key;
                        return;
                    }
                    // Direction keys fire at once unless a repeat is still blocked.
                    if (isDirectionKey(key)) {
                        if (repeatBlock > 0) {
                            return;
                        }
                        pressKeys(key);
                        return;
                    }
                    if (isMenuState()) {
                        // In menus an item region may be directly followed by an identical
                        // rectangle carrying the item number; that item is selected first and the
                        // key fires 10 frames later.
                        if (i < regionCount - 1 && regionRects[i][0] == regionRects[i + 1][0]
                                && regionRects[i][1] == regionRects[i + 1][1]
                                && regionRects[i][2] == regionRects[i + 1][2]
                                && regionRects[i][3] == regionRects[i + 1][3]) {
                            int item = (int) regionKeys[i + 1][1];
                            MenuManager.selectedItems[MenuManager.currentMenu] = item;
                            pressedSoftKey = 0;
                        }
                        pressedSoftKey = 0;
                        delayedKeyFrames = 10;
                        delayedKey = key;
                        return;
                    }
                    pressKeys(key);
                    return;
                }
                // Dragging over a direction region in a menu repeats the key, at most once every
                // two frames.
                if (isDirectionKey(key) && isMenuState()) {
                    if (repeatBlock > 0) {
                        return;
                    }
                    pressKeys(key);
                    repeatBlock = 2;
                    return;
                }
                pressKeys(key);
                return;
            }
        }
    }

    /**
     * Sets the keys in the current, pressed and held masks, and marks them for release at the
     * start of the next frame.
     */
    private static void pressKeys(long keys) {
        currentInput |= keys;
        pressedInput |= keys;
        lastInputMillis = System.currentTimeMillis();
        delayedKey = 0L;
        heldInput |= keys;
        releaseKeys |= keys;
    }

    /**
     * True only when keys equals one of four fixed masks, each taken in its variant for the
     * current orientation.
     */
    private static boolean isDirectionKey(long keys) {
        if (keys != pickOrientedKey(32784L, 32772L) && keys != pickOrientedKey(65600L, 65792L)
                && keys != pickOrientedKey(131076L, 131136L) && keys != pickOrientedKey(262400L, 262160L)) {
            return false;
        }
        return true;
    }

    /**
     * States in which touches on items use the delayed selection and direction repeat rules.
     */
    private static boolean isMenuState() {
        switch (state) {
            case 20:
            case 80:
            case 90:
            case 100:
            case 101:
            case 104:
            case 105:
            case 106:
                return true;
            default:
                return false;
        }
    }

    /**
     * Starts collecting regions for the frame being drawn.
     */
    private static void beginRegions() {
        newRegionCount = 0;
        newRightSoftKeyRegion = -1;
        newLeftSoftKeyRegion = -1;
    }

    /**
     * Makes the regions and soft key indices collected while drawing the ones hitRegions tests.
     */
    private static void commitRegions() {
        regionCount = newRegionCount;
        for (int i = 0; i < regionCount; i++) {
            for (int j = 0; j < 4; j++) {
                regionRects[i][j] = newRegionRects[i][j];
            }
            for (int j = 0; j < 3; j++) {
                regionKeys[i][j] = newRegionKeys[i][j];
            }
        }
        leftSoftKeyRegion = newLeftSoftKeyRegion;
        rightSoftKeyRegion = newRightSoftKeyRegion;
    }

    // Registers a touch region for the next frame; returns its index or -1 for a repeat of the last one
    public static int addRegion(int x, int y, int width, int height, long portraitKeys, long landscapeKeys,
            int action, int anchor) {
        // Anchor bits as in Graphics move the rectangle so x, y becomes its left top corner. Only
        // 20 regions fit per frame.
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width / 2;
        }
        if ((anchor & 0x20) != 0) {
            y -= height;
        } else if ((anchor & 2) != 0) {
            y -= height / 2;
        }
        // Adding the same region as the last one again returns -1 and adds nothing.
        if (newRegionCount > 0 && newRegionRects[newRegionCount - 1][0] == x
                && newRegionRects[newRegionCount - 1][1] == y && newRegionRects[newRegionCount - 1][2] == width
                && newRegionRects[newRegionCount - 1][3] == height
                && newRegionKeys[newRegionCount - 1][0] == portraitKeys
                && newRegionKeys[newRegionCount - 1][1] == landscapeKeys
                && newRegionKeys[newRegionCount - 1][2] == action) {
            return -1;
        }
        newRegionRects[newRegionCount][0] = x;
        newRegionRects[newRegionCount][1] = y;
        newRegionRects[newRegionCount][2] = width;
        newRegionRects[newRegionCount][3] = height;
        newRegionKeys[newRegionCount][0] = portraitKeys;
        newRegionKeys[newRegionCount][1] = landscapeKeys;
        newRegionKeys[newRegionCount][2] = action;
        return newRegionCount++;
    }

    /**
     * Tests the most recently added region, edges included, so it must be called right after
     * addRegion. When addRegion returned -1, that region is the identical earlier one.
     */
    private static boolean insideLastRegion(int x, int y) {
        int last = newRegionCount - 1;
        if (x >= newRegionRects[last][0] && x <= newRegionRects[last][0] + newRegionRects[last][2]
                && y >= newRegionRects[last][1] && y <= newRegionRects[last][1] + newRegionRects[last][3]) {
            return true;
        }
        return false;
    }

    /**
     * True on the frames when the 10-frame delay of a non-soft-key press has 9, 8, 4 or 3 frames
     * left, making the selection blink.
     */
    public static boolean isSelectBlinking() {
        if (pressedSoftKey == 0 && delayedKeyFrames > 0 && delayedKeyFrames % 5 >= 3) {
            return true;
        }
        return false;
    }

    /**
     * True while a soft key press waits and the remaining frame count leaves remainder 2 when
     * divided by 3; with the 10-frame delay that is at 8, 5 and 2.
     */
    private static boolean isSoftKeyBlinking(int period, int threshold) {
        if (pressedSoftKey != 0 && delayedKeyFrames > 0 && delayedKeyFrames % 3 >= 2) {
            return true;
        }
        return false;
    }

    private static void endDrag() {
        if (scoreScreen != null && scoreScreen.planes != null) {
            for (int i = 0; i < 8; i++) {
                if (scoreScreen.planes[i] != null) {
                    scoreScreen.planes[i].highlighted = false;
                    scoreScreen.planes[i].dragOrigin = 0;
                }
            }
        }
        dragging = false;
        dragPoint = 0;
    }

    private static boolean isDraggingPlane() {
        if (state == 70 && dragging) {
            return true;
        }
        return false;
    }

    /**
     * Draws both soft keys and registers their touch regions, bottom left with anchor 36 and
     * bottom right with anchor 40. Label 53 draws nothing, 38 a back button, 132 a pause button,
     * 226 is hidden and 227 draws the speed button.
     */
    private static void drawSoftKeys(Graphics graphics) {
        setFontWithHeight(0, layout[24]);
        if (leftSoftKeyText != 53) {
            if (leftSoftKeyText == 38) {
                drawBackKey(graphics);
            } else if (leftSoftKeyText != 226) {
                if (leftSoftKeyText == 132) {
                    drawPauseKey(graphics);
                } else if (leftSoftKeyText == 227) {
                    drawSpeedKey(graphics);
                } else {
                    getText(leftSoftKeyText);
                    drawSoftKeyBar(graphics, 0);
                    drawTextId(graphics, leftSoftKeyText, 5, layout[3] - 2, 36);
                    // A text label on the left registers its region without marking it as the left
                    // soft key, so it fires on release without the delay.
                    addRegion(0, layout[3], layout[141] >= layout[20] ? layout[141] : layout[20], layout[142],
                            4096L, 4096L, 1, 36);
                }
            }
        }
        if (rightSoftKeyText != 53) {
            if (rightSoftKeyText == 38) {
                drawBackKey(graphics);
                return;
            }
            if (rightSoftKeyText == 132) {
                drawPauseKey(graphics);
                return;
            }
            if (rightSoftKeyText == 226) {
                return;
            }
            if (rightSoftKeyText == 227) {
                drawSpeedKey(graphics);
                return;
            }
            int region;
            // Text soft keys are at least layout[20] (80) pixels wide. Only the first right-side
            // region becomes the right soft key.
            if ((region = addRegion(layout[2], layout[3], layout[141] >= layout[20] ? layout[141] : layout[20],
                    layout[142], 8192L, 8192L, 1, 40)) >= 0 && newRightSoftKeyRegion == -1) {
                newRightSoftKeyRegion = region;
            }
            boolean blinking = pressedSoftKey == 2 && isSoftKeyBlinking(3, 2);
            // The label disappears while the key is pressed or blinking.
            boolean pressed = !pointerUp && !isDraggingPlane() && insideLastRegion(pointerX, pointerY) || blinking;
            drawSoftKeyBar(graphics, 1);
            if (!pressed) {
                drawTextId(graphics, rightSoftKeyText, layout[2] - 5, layout[3] - 2, 40);
            }
        }
    }

    /**
     * Label widths go into layout[143] and [144], which drawSoftKeyBar uses for the bar widths;
     * when both labels are empty the old widths stay.
     */
    static void setSoftKeys(int leftText, int rightText) {
        if (leftText != 53 || rightText != 53) {
            layout[143] = textWidth(getText(leftText));
            layout[144] = textWidth(getText(rightText));
        }
        if (leftSoftKeyText != leftText) {
            leftSoftKeyText = leftText;
        }
        if (rightSoftKeyText != rightText) {
            rightSoftKeyText = rightText;
        }
    }

    /**
     * The pause button uses the right soft key region, sized to at least frame 4 of sprite 55, so
     * it fires with the soft key delay. Sprite 9 draws it, frame 5 while pressed.
     */
    private static void drawPauseKey(Graphics graphics) {
        int x = layout[4] + layout[2] - 2;
        int regionX = layout[2];
        boolean blinking = pressedSoftKey == 2 && isSoftKeyBlinking(3, 2);
        short width = sprites[55].frameWidths[4];
        short height = sprites[55].frameHeights[4];
        int region = addRegion(regionX, layout[3], layout[141] >= width ? layout[141] : width,
                layout[142] >= height ? layout[142] : height, 8192L, 8192L, 1, 40);
        boolean pressed = !pointerUp && !isDraggingPlane() && insideLastRegion(pointerX, pointerY) || blinking;
        if (region >= 0 && newRightSoftKeyRegion == -1) {
            newRightSoftKeyRegion = region;
        }
        sprites[9].drawFrame(graphics, !pressed ? 4 : 5, x, layout[5] + layout[3] - 2, 0);
    }

    /**
     * The back button also serves as the right soft key; frame 0 of sprite 55 is drawn while it is
     * pressed or blinking.
     */
    private static void drawBackKey(Graphics graphics) {
        short width = sprites[55].frameWidths[0];
        short height = sprites[55].frameHeights[0];
        int x = layout[2] - 5 - width;
        boolean blinking = pressedSoftKey == 2 && isSoftKeyBlinking(3, 2);
        int region = addRegion(layout[2], layout[3], (width >= layout[141] ? width : layout[141]) + 5,
                height >= layout[142] ? height : layout[142], 8192L, 8192L, 1, 40);
        int frame = !pointerUp && !isDraggingPlane() && insideLastRegion(pointerX, pointerY) || blinking ? 0 : 1;
        sprites[55].drawFrame(graphics, frame, x, layout[1] - height - 5, 0);
        if (region >= 0 && newRightSoftKeyRegion == -1) {
            newRightSoftKeyRegion = region;
        }
    }

    /**
     * The speed button takes the left soft key place and sends mask 4096 on release. Its icon
     * shows active only when the game's speedTimer equals 150*layout[8]/100, which is 199 for the
     * default scale.
     */
    private static void drawSpeedKey(Graphics graphics) {
        short width = sprites[9].frameWidths[8];
        short height = sprites[9].frameHeights[8];
        int x = layout[4] + 2;
        int iconX = layout[4] + (width + 2 - 1) / 2;
        sprites[9].drawFrame(graphics, 8, x, layout[5] + layout[3] - 2, 0);
        int region = addRegion(0, layout[3], layout[141] >= width ? layout[141] : width,
                layout[142] >= height ? layout[142] : height, 4096L, 4096L, 1, 36);
        int iconY = layout[5] + layout[3] - 2 - height / 2;
        if (scoreScreen.speedTimer == 150 * layout[8] / 100) {
            drawFadingIcon(graphics, iconX, iconY, true);
        } else {
            drawFadingIcon(graphics, iconX, iconY, false);
        }
        if (region >= 0 && newLeftSoftKeyRegion == -1) {
            newLeftSoftKeyRegion = region;
        }
    }

    // Low byte selects the font, the next byte its palette
    static void setFont(int font) {
        // The glyph pad comes from the font's stored spacing, and the palette from the second
        // byte, so 256 means font 0 with palette 1.
        int index = font & 0xff;
        if ("FONTS/EUROPE_LARGE/fontDefines.const.jpp".equals("FONTS/EUROPE_MEDIUM_DOUBLE/fontDefines.const.jpp")
                && index == 2) {
            selectFont(index, glyphInfo[index][1] + 1);
        } else {
            selectFont(index, glyphInfo[index][1]);
        }
        currentGlyphTable.setPalette(font >> 8);
    }

    /**
     * The height override lasts until another font is selected, because selectFont restores the
     * stored height only when the font changes.
     */
    static void setFontWithHeight(int font, int height) {
        setFont(font);
        fontHeight = height;
    }

    /**
     * Draws a bar under one soft key label, as wide as the label's cached width, with three nested
     * fills each starting lower, and an end cap from sprite 4 at the inner edge.
     */
    private static void drawSoftKeyBar(Graphics graphics, int side) {
        int width;
        if (side == 0) {
            width = layout[143];
        } else {
            width = layout[144];
        }
        int x = 0;
        int y = layout[3] - layout[21];
        if (side == 1) {
            x = layout[2] - width;
        }
        graphics.setColor(2046033);
        graphics.fillRect(x, y, width, layout[21]);
        graphics.setColor(5738175);
        graphics.fillRect(x, y + 1, width, layout[21] - 1);
        graphics.setColor(4293303);
        graphics.fillRect(x, y + 1 + 2, width, layout[21] - 1 - 2);
        if (sprites[4] == null) {
            return;
        }
        sprites[4].drawFrame(graphics, side == 0 ? 8 : 9, side == 0 ? x + width : x, y, 0);
    }

    public static void drawTitle(Graphics graphics, int textId) {
        drawTitleValue(graphics, textId, -1);
    }

    public static void drawDefaultTitle(Graphics graphics, int textId, int value) {
        drawTitleValue(graphics, 120, -1);
    }

    /**
     * Menus of type 1006 place the title at the HUD position; all others use layout[52].
     */
    private static void drawTitleValue(Graphics graphics, int textId, int value) {
        if (MenuManager.menuTypes[MenuManager.currentMenu] != 1006) {
            drawTitleAt(graphics, layout[52], hudY, textId, value, false);
            return;
        }
        drawTitleAt(graphics, hudX, hudY, textId, value, false);
    }

    /**
     * A value other than -1 is appended after a colon. Nothing is drawn until sprite 46 is loaded.
     */
    public static void drawTitleAt(Graphics graphics, int x, int y, int textId, int value, boolean unused) {
        if (sprites[46] == null) {
            return;
        }
        Sprite titleSprite = sprites[46];
        short width = titleSprite.frameWidths[0];
        short height = titleSprite.frameHeights[0];
        setFontWithHeight(256, layout[24]);
        if (value != -1) {
            String title = getTextString(textId);
            drawString(graphics, title + ": " + value, x + layout[53], y, 17);
            return;
        }
        if (MenuManager.menuTypes[MenuManager.currentMenu] != 1006) {
            drawTextId(graphics, textId, x + layout[53], y, 17);
            return;
        }
        drawTextId(graphics, textId, x + (width >> 1), y + (height >> 2), 17);
    }

    // Renders the static HUD frame into the back buffer
    private static void drawHudBackground() {
        // Draws the HUD into the back buffer once, so drawBackground only has to copy the image
        // each frame. Returns early while any part is missing.
        if (sprites[53] == null) {
            return;
        }
        if (sprites[54] == null) {
            return;
        }
        if (backBuffer == null) {
            return;
        }
        Graphics graphics = backBuffer.getGraphics();
        Sprite hud = sprites[53];
        Sprite side = sprites[54];
        graphics.setClip(0, 0, backW, backH);
        graphics.setColor(12561548);
        graphics.fillRect(layout[4], layout[5], hudLeft, layout[3]);
        graphics.setColor(13616575);
        graphics.fillRect(hudInnerX, hudInnerY, layout[2] - hudInnerX, layout[3] - hudInnerY);
        if (layout[1] > layout[22]) {
            graphics.setColor(12561548);
            graphics.fillRect(layout[4], layout[22], hudLeft + layout[23], layout[3] - layout[22]);
        }
        graphics.setColor(15067108);
        graphics.fillRect(layout[2] - hud.frameWidths[11], hudBottomY, hud.frameWidths[11], hud.frameHeights[10]);
        hud.drawFrame(graphics, 2, layout[4], layout[5], 0);
        int topY = layout[5] - hud.anchorY(9);
        short width = hud.frameWidths[1];
        hud.drawFrame(graphics, 1, layout[2] - width, topY, 0);
        int sideY;
        // The side frame sits at the bottom of the screen but never higher than 20 pixels below
        // the HUD top.
        if ((sideY = layout[3] - side.frameHeights[0]) < hudY + 20) {
            sideY = hudY + 20;
        }
        side.drawFrame(graphics, 0, layout[2], sideY, 0);
    }

    /**
     * Copies the back buffer to the layout origin. Unless skipPanels is set, two panel areas are
     * painted over it, and the logo from sprite 52 is centred above the HUD when requested.
     */
    public static void drawBackground(Graphics graphics, boolean drawLogo, boolean skipPanels) {
        graphics.drawImage(backBuffer, layout[4], layout[5], 0);
        if (!skipPanels) {
            graphics.setColor(13616575);
            graphics.fillRect(hudRight, hudY, layout[2] - hudRight, layout[3] - hudY);
            graphics.fillRect(hudTopX, hudY, layout[2] - hudTopX, hudTopHeight);
        }
        if (drawLogo) {
            if (sprites[52] == null) {
                return;
            }
            Sprite logo = sprites[52];
            logo.drawFrame(graphics, 0,
                    (layout[2] - hudInnerX >> 1) - (logo.frameWidths[0] >> 1) + (logo.frameWidths[0] >> 4),
                    hudY - (logo.frameHeights[0] >> 2), 0);
        }
    }

    /**
     * Starts the roll-in at 19; stepDigitAnimation counts it down to 1 and holds it there.
     */
    public static void startDigitAnimation() {
        digitAnimation = 19;
    }

    public static void stepDigitAnimation() {
        if (digitAnimation > 1) {
            digitAnimation--;
            return;
        }
        digitAnimation = 1;
    }

    // Draws a five digit number; modes 1 and 2 animate the digits
    public static void drawNumber(Graphics graphics, int mode, int limit, int value, int x, int y, boolean framed,
            int anchor) {
        // Right-aligned five-digit number: digit 0, the units, is drawn at right, and each further
        // digit one width to the left, leading zeros included.
        if (sprites[6] == null) {
            return;
        }
        short width = sprites[6].frameWidths[0];
        short height = sprites[6].frameHeights[0];
        int right = x + width * 5;
        int centerY = y + (height >> 1);
        if ((anchor & 0x20) != 0) {
            centerY -= height;
        } else if ((anchor & 2) != 0) {
            centerY -= height >> 1;
        }
        // Centring pulls right back by three digit widths, right anchoring by five.
        if ((anchor & 1) != 0) {
            right -= (width << 1) + width;
        } else if ((anchor & 8) != 0) {
            right -= width * 5;
        }
        if (framed) {
            drawPanel(graphics, right - width * 5 + layout[75], centerY - (height >> 1) - layout[74],
                    width * 5 + (layout[74] << 1), height + (layout[74] << 1), 3, 4, 5, 6, 7, 3, false);
        }
        centerY--;
        int digit = 0;
        int divisor = 1;
        while (digit < 5) {
            int digitValue = value / divisor % 10;
            int digitX = right - digit * width;
            digitX -= 2;
            // Modes 1 and 2 roll digits in. A digit above digitAnimation/2 shows its value, and
            // the others show blank (frame 10) on even counts and frame digitAnimation/2 on odd
            // counts. At 9 digits 5 to 9 are final and the rest show 4, and at 1 every digit is
            // final. Mode 2 shows digits beyond position limit directly.
            switch (mode) {
                case 1:
                case 2:
                    if (mode == 2 && digit > limit) {
                        sprites[6].drawFrame(graphics, digitValue, digitX, centerY, 0);
                        break;
                    }
                    if (digitValue > digitAnimation / 2) {
                        sprites[6].drawFrame(graphics, digitValue, digitX, centerY, 0);
                        break;
                    }
                    if (digitAnimation % 2 == 0) {
                        sprites[6].drawFrame(graphics, 10, digitX, centerY, 0);
                        break;
                    }
                    sprites[6].drawFrame(graphics, digitAnimation / 2, digitX, centerY, 0);
                    break;
                default:
                    sprites[6].drawFrame(graphics, digitValue, digitX, centerY, 0);
                    break;
            }
            digit++;
            divisor *= 10;
        }
    }

    public static int getFrameWidth(int slot, int frame) {
        return sprites[slot].frameWidths[frame];
    }

    /**
     * Draws a panel from four corner frames of sprite slot, filling the area between them with a
     * black cross and style-specific inner bands. Panels never shrink below twice the corner size.
     * Nothing is drawn while the sprite is missing.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int slot, int topLeft,
            int bottomLeft, int topRight, int bottomRight, int style, boolean shadow) {
        if (sprites[slot] == null) {
            return;
        }
        Sprite panel = sprites[slot];
        short corner = panel.frameWidths[topLeft];
        int corners = corner << 1;
        if (width < corners) {
            width = corners;
        }
        if (height < corners) {
            height = corners;
        }
        if (shadow) {
            panel.drawFrame(graphics, 22, x, y + height - corner, 0);
            panel.drawFrame(graphics, 23, x + width - corner, y + height - corner, 0);
        }
        panel.drawFrame(graphics, topLeft, x, y, 0);
        panel.drawFrame(graphics, topRight, x + width - corner, y, 0);
        panel.drawFrame(graphics, bottomLeft, x, y + height - corner, 0);
        panel.drawFrame(graphics, bottomRight, x + width - corner, y + height - corner, 0);
        graphics.setColor(0);
        graphics.fillRect(x + corner, y, width - corners, height);
        graphics.fillRect(x, y + corner, width, height - corners);
        switch (style) {
            case 0:
                graphics.setColor(12853809);
                graphics.fillRect(x + corner, y + layout[65], width - corners, height - (layout[65] << 1));
                graphics.fillRect(x + layout[65], y + corner, width - (layout[65] << 1), height - corners);
                graphics.setColor(16493888);
                graphics.fillRect(x + corner, y + layout[66], width - corners, height - (layout[66] << 1));
                graphics.fillRect(x + layout[66], y + corner, width - (layout[66] << 1), height - corners);
                graphics.setColor(13616318);
                graphics.fillRect(x + corner, y + layout[67], width - corners, height - (layout[67] << 1));
                graphics.fillRect(x + layout[67], y + corner, width - (layout[67] << 1), height - corners);
                return;
            case 1:
            case 2:
                // The shadow strip under the panel is tiled from frame 24, enough tiles to cover
                // it, each one pixel further left than the last so they overlap.
                if (shadow) {
                    int shift = 0;
                    graphics.setClip(x + corner, y + height, width - corners, corner);
                    short tileWidth = panel.frameWidths[24];
                    int tiles = (width - corners) / tileWidth + ((width - corners) % tileWidth != 0 ? 1 : 0);
                    for (int i = 0; i < tiles; i++) {
                        panel.drawFrame(graphics, 24, x + corner - shift + i * tileWidth, y + height, 0);
                        shift++;
                    }
                    // The clip is set back to the layout area after the shadow, and to the full
                    // screen after drawing.
                    graphics.setClip(layout[4], layout[5], layout[2], layout[3]);
                }
                graphics.setColor(style == 1 ? 3756132 : 4922657);
                graphics.drawLine(x + corner, y + layout[68], x + width - corner, y + layout[68]);
                graphics.setColor(style == 1 ? 5475264 : 9905445);
                graphics.fillRect(x + corner, y + layout[69], width - corners, height - layout[70]);
                graphics.fillRect(x + layout[69], y + corner, width - (layout[69] << 1), height - corners);
                graphics.setColor(style == 1 ? 4422834 : 9115421);
                graphics.drawLine(x + corner, y + height - layout[71], x + width - corner, y + height - layout[71]);
                graphics.setColor(style == 1 ? 148359 : 5898242);
                graphics.fillRect(x + corner, y + height - layout[72], width - corners, layout[73]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                return;
            case 3:
                graphics.setColor(12853809);
                graphics.fillRect(x + corner, y + layout[75], width - corners, height - 2 * layout[75]);
                graphics.fillRect(x + layout[75], y + corner, width - 2 * layout[75], height - corners);
                graphics.setColor(16493888);
                graphics.fillRect(x + corner, y + 2 * layout[75], width - corners, height - 4 * layout[75]);
                graphics.fillRect(x + 2 * layout[75], y + corner, width - 4 * layout[75], height - corners);
                break;
            default:
                break;
        }
    }

    /**
     * Counts the splash timer down by 10 per frame: from 595 it first goes negative on the 60th
     * call. It then switches to the second image and restarts at 595, and the second expiry clears
     * firstSplash. The fill tile is dropped so it is rebuilt for the new fade.
     */
    private static boolean updateSplash() {
        if ((splashTimer -= 10) < 0) {
            fillTile = null;
            if (splashFrame == 1) {
                firstSplash = false;
            }
            splashFrame = 1;
            splashTimer = 595;
            fillColor = -1;
            return true;
        }
        return false;
    }

    /**
     * Requests the menu state and opens menu 3 with item 116.
     */
    static void openMainMenu() {
        setState(20);
        MenuManager.openMenuAt(3, 116);
    }

    /**
     * Performs startup loading step loadStep, one per frame so the progress screen updates, and
     * returns true after the last step. Steps 2 to 7 read from one open "r" resource. Steps that
     * appear in no case only collect garbage.
     */
    private static boolean loadStartupStep() {
        switch (loadStep) {
            case 0:
                openResource("mg", menuPackTable);
                loadSprite(4, 5);
                loadSpriteImage(5, 5);
                // After a save failure the fonts and menu sprites were already loaded in state 0,
                // so only the extra sprite is read here.
                if (storageError == 1) {
                    closeResource();
                } else {
                    loadSprite(2, 4);
                    loadSpriteImage(3, 4);
                    loadSprite(0, 3);
                    loadSpriteImage(1, 3);
                    closeResource();
                    initFonts();
                    loadFont(0);
                }
                loadFont(2);
                loadFont(1);
                setFontWithHeight(256, layout[24]);
                break;
            case 1:
                if (storageError != 1) {
                    initTexts();
                    loadTextIndex();
                    if (languageIndex != -1 && languageIndex != 0) {
                        // The saved language index is one above the pack number here; 0 and -1
                        // mean no choice yet and use pack 0.
                        setLanguagePack(languageIndex - 1);
                    } else {
                        setLanguagePack(0);
                    }
                    loadTextPack();
                    textReady = true;
                }
                break;
            case 2:
                openResource("r", resourcePackTable);
                loadSprite(92, 52);
                loadSpriteImage(93, 52);
                break;
            case 3:
                loadSprite(94, 53);
                loadSpriteImage(95, 53);
                break;
            case 4:
                loadSprite(96, 54);
                loadSpriteImage(97, 54);
                break;
            case 5:
                loadSprite(80, 46);
                loadSpriteImage(81, 46);
                break;
            case 7:
                loadSprite(100, 56);
                loadSpriteImage(101, 56);
                closeResource();
                break;
            case 8:
                System.gc();
                break;
            case 9:
                // The sound worker starts here; soundInitDone tells shutdown there is sound to
                // stop.
                soundInitDone = true;
                for (int i = 0; i < 8; i++) {
                    playerSoundIds[i] = -1;
                }
                soundWorker = new SoundThread();
                new Thread(soundWorker).start();
                break;
            case 10:
                // The splash resource holds its two entries in "s"; the timer is armed for the
                // first image.
                openResource("s", splashPackTable);
                splashSprite = loadSpritePair();
                closeResource();
                splashFrame = 0;
                splashTimer = 595;
                fillColor = -1;
                break;
            case 11:
                openResource("r", resourcePackTable);
                loadSprite(88, 50);
                loadSpriteImage(89, 50);
                closeResource();
                break;
            case 12:
                try {
                    // A missing property makes trim throw, which is caught and leaves the info URL
                    // unavailable.
                    if ((infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim()).length() > 0) {
                        hasInfoUrlFlag = true;
                    }
                    break;
                } catch (Exception e) {
                    hasInfoUrlFlag = false;
                    break;
                }
            case 14:
                gameFlags |= 4;
                refreshHud();
                System.gc();
                break;
            default:
                break;
        }
        System.gc();
        return advanceLoading();
    }

    /**
     * Loads the title screen: preloads music 32768 at step 0, loads title sprites from one open
     * "r" resource in steps 1 to 4, and starts the music once at step 5.
     */
    private static boolean loadTitleStep() {
        switch (loadStep) {
            case 0:
                if (!soundSuspended) {
                    waitSoundIdle();
                    prepareSound(32768);
                    soundHold = false;
                }
                break;
            case 1:
                openResource("r", resourcePackTable);
                loadSprite(0, 6);
                loadSpriteImage(1, 6);
                break;
            case 2:
                loadSprite(90, 51);
                loadSpriteImage(91, 51);
                break;
            case 3:
                loadSprite(102, 57);
                loadSpriteImage(103, 57);
                break;
            case 4:
                loadSprite(98, 55);
                loadSpriteImage(99, 55);
                closeResource();
                break;
            case 5:
                System.gc();
                playSound(32768, 1);
                break;
            default:
                break;
        }
        return advanceLoading();
    }

    /**
     * Returns from a game to the menu. Step 0 frees game sprites, buffers and cached pixels and
     * stops sound and vibration. Later steps reload the menu sprites from one open "r" resource,
     * redraw the HUD and start the music again.
     */
    private static boolean loadMenuReturnStep() {
        switch (loadStep) {
            case 0:
                setSoftKeys(53, 53);
                sprites[7] = null;
                sprites[9] = null;
                sprites[8] = null;
                sprites[overlaySpriteSlot] = null;
                sprites[landscapeSpriteSlot] = null;
                sprites[extraSpriteSlot] = null;
                sprites[levelSpriteSlot] = null;
                sprites[49] = null;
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
                for (int i = 0; i < 11; i++) {
                    buttons[i].setSprite(-1);
                }
                backgroundWidget.setSprite(-1);
                overlayWidget.setSprite(-1);
                triangleBuffer = null;
                iconPixelsOff = null;
                iconPixelsOn = null;
                iconPixelsOut = null;
                fadedTextId = -1;
                fadedTextSize = 0;
                fadedTextSrc = null;
                fadedTextDst = null;
                fadedTextAlpha = -1;
                fadedTextImage = null;
                System.gc();
                stopSounds();
                DeviceControl.stopVibra();
                stopAllSounds();
                break;
            case 1:
                if (!soundSuspended) {
                    waitSoundIdle();
                    prepareSound(32768);
                    soundHold = false;
                }
                break;
            case 2:
                openResource("r", resourcePackTable);
                loadSprite(92, 52);
                loadSpriteImage(93, 52);
                break;
            case 3:
                loadSprite(94, 53);
                loadSpriteImage(95, 53);
                break;
            case 4:
                loadSprite(96, 54);
                loadSpriteImage(97, 54);
                break;
            case 5:
                drawHudBackground();
                System.gc();
                break;
            case 6:
                loadSprite(0, 6);
                loadSpriteImage(1, 6);
                break;
            case 7:
                loadSprite(90, 51);
                loadSpriteImage(91, 51);
                break;
            case 8:
                loadSprite(102, 57);
                loadSpriteImage(103, 57);
                break;
            case 9:
                loadSprite(98, 55);
                loadSpriteImage(99, 55);
                closeResource();
                break;
            case 10:
                MenuManager.loadResources(false);
                break;
            case 11:
                refreshHud();
                System.gc();
                playSound(32768, 1);
                break;
            default:
                break;
        }
        return advanceLoading();
    }

    /**
     * Loads a game. Step 0 frees menu sprites and stops sound, step 1 preloads the six effects,
     * and steps 2 to 33 read the shared sprites, the level-dependent sprites and the plane sprites
     * from one open "r" resource. The last steps prepare the game screen and the pixel buffers.
     */
    private static boolean loadGameStep() {
        switch (loadStep) {
            case 0:
                setSoftKeys(53, 53);
                sprites[51] = null;
                sprites[52] = null;
                sprites[57] = null;
                sprites[53] = null;
                sprites[54] = null;
                System.gc();
                stopSounds();
                DeviceControl.stopVibra();
                stopAllSounds();
                break;
            case 1:
                if (!soundSuspended) {
                    waitSoundIdle();
                    prepareSound(8193);
                    prepareSound(8194);
                    prepareSound(8195);
                    prepareSound(8196);
                    prepareSound(8197);
                    prepareSound(8198);
                    soundHold = false;
                }
                break;
            case 2:
                openResource("r", resourcePackTable);
                break;
            case 3:
                loadSprite(2, 7);
                loadSpriteImage(3, 7);
                break;
            case 4:
                loadSprite(6, 9);
                loadSpriteImage(7, 9);
                break;
            case 5:
                loadSprite(4, 8);
                loadSpriteImage(5, 8);
                break;
            case 6:
                loadSprite(84, 48);
                loadSpriteImage(85, 48);
                break;
            case 7:
                loadSprite(overlayDataRes, overlaySpriteSlot);
                loadSpriteImage(overlayImageRes, overlaySpriteSlot);
                break;
            case 8:
                loadSprite(landscapeDataRes, landscapeSpriteSlot);
                loadSpriteImage(landscapeImageRes, landscapeSpriteSlot);
                break;
            case 9:
                loadSprite(extraDataRes, extraSpriteSlot);
                loadSpriteImage(extraImageRes, extraSpriteSlot);
                break;
            case 10:
                loadSprite(levelDataRes, levelSpriteSlot);
                loadSpriteImage(levelImageRes, levelSpriteSlot);
                // The level background is drawn into the back buffer as soon as its sprite is
                // loaded.
                drawLevelBackground();
                break;
            case 11:
                if (levelSpriteSlot == 30) {
                    loadSprite(86, 49);
                    loadSpriteImage(87, 49);
                }
                break;
            case 12:
                backgroundWidget.setSprite(50);
                backgroundWidget.setMode((short) 1);
                backgroundWidget.setPosition(0, 0);
                break;
            case 13:
                loadPlaneSprites(true, 1);
                break;
            case 14:
                loadPlaneSprites(false, 1);
                break;
            case 15:
                loadPlaneSprites(true, 2);
                break;
            case 16:
                loadPlaneSprites(false, 2);
                break;
            case 17:
                loadPlaneSprites(true, 5);
                break;
            case 18:
                loadPlaneSprites(false, 5);
                break;
            case 19:
                loadPlaneSprites(true, 10);
                break;
            case 20:
                loadPlaneSprites(false, 10);
                break;
            case 21:
                loadPlaneSprites(true, 8);
                break;
            case 22:
                loadPlaneSprites(false, 8);
                break;
            case 23:
                loadPlaneSprites(true, 9);
                break;
            case 24:
                loadPlaneSprites(false, 9);
                break;
            case 25:
                loadPlaneSprites(true, 3);
                break;
            case 26:
                loadPlaneSprites(false, 3);
                break;
            case 27:
                loadPlaneSprites(true, 7);
                break;
            case 28:
                loadPlaneSprites(false, 7);
                break;
            case 29:
                loadPlaneSprites(true, 6);
                break;
            case 30:
                loadPlaneSprites(false, 6);
                break;
            case 31:
                loadPlaneSprites(true, 4);
                break;
            case 32:
                loadPlaneSprites(false, 4);
                break;
            case 33:
                closeResource();
                break;
            case 34:
                scoreScreen.prepare(true);
                break;
            case 35:
                prepareIconPixels();
                initFadedText();
                // Square triangle buffer with a side of 50*layout[8]/100, which is 66 at the
                // default scale, giving 4356 pixels.
                triangleBuffer = new int[50 * layout[8] / 100 * (50 * layout[8] / 100)];
                triangleColor = 0;
                break;
            case 36:
                MenuManager.relayout();
                break;
            case 37:
                System.gc();
                break;
            default:
                break;
        }
        return advanceLoading();
    }

    // Loads the sprites of one plane type if the current level uses it
    private static void loadPlaneSprites(boolean primary, int type) {
        // Each plane type is loaded only for the level sprite slots that use it. For example, type
        // 2 only for slot 31, and type 10 only for slot 30.
        switch (type) {
            case 1:
                if (levelSpriteSlot != 32 && levelSpriteSlot != 33 && levelSpriteSlot != 30) {
                    break;
                }
                loadPlaneSprite(primary, 8, 10, 9, 28, 20, 29, type);
                return;
            case 2:
                if (levelSpriteSlot == 31) {
                    loadPlaneSprite(primary, 10, 11, 11, 30, 21, 31, type);
                    return;
                }
                break;
            case 3:
                if (levelSpriteSlot != 32 && levelSpriteSlot != 33 && levelSpriteSlot != 30) {
                    break;
                }
                loadPlaneSprite(primary, 20, 16, 21, 40, 26, 41, type);
                return;
            case 4:
                if (levelSpriteSlot == 31) {
                    loadPlaneSprite(primary, 26, 19, 27, 46, 29, 47, type);
                }
                break;
            case 5:
                if (levelSpriteSlot != 32 && levelSpriteSlot != 30) {
                    break;
                }
                loadPlaneSprite(primary, 12, 12, 13, 32, 22, 33, type);
                return;
            case 6:
                if (levelSpriteSlot == 31) {
                    loadPlaneSprite(primary, 24, 18, 25, 44, 28, 45, type);
                    return;
                }
                break;
            case 7:
                if (levelSpriteSlot == 33) {
                    loadPlaneSprite(primary, 22, 17, 23, 42, 27, 43, type);
                    return;
                }
                break;
            case 8:
                if (levelSpriteSlot != 32 && levelSpriteSlot != 33 && levelSpriteSlot != 30) {
                    break;
                }
                loadPlaneSprite(primary, 16, 14, 17, 36, 24, 37, type);
                return;
            case 9:
                if (levelSpriteSlot == 31) {
                    loadPlaneSprite(primary, 18, 15, 19, 38, 25, 39, type);
                    return;
                }
                break;
            case 10:
                if (levelSpriteSlot == 30) {
                    loadPlaneSprite(primary, 14, 13, 15, 34, 23, 35, type);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The primary call loads the main sprite and binds it to button[type]; the other call loads
     * the second sprite into its own slot and stores it as that button's alternate.
     */
    private static void loadPlaneSprite(boolean primary, int dataRes, int slot, int imageRes, int altDataRes,
            int altSlot, int altImageRes, int type) {
        if (primary) {
            loadSprite(dataRes, slot);
            loadSpriteImage(imageRes, slot);
            buttons[type].setSprite(slot);
            buttons[type].setMode((short) 0);
            buttons[type].setPosition(0, 0);
            return;
        }
        loadSprite(altDataRes, altSlot);
        loadSpriteImage(altImageRes, altSlot);
        buttons[type].altSprite = altSlot;
    }

    /**
     * Draws the current level image (the landscape variant when the screen is wide) centred in the
     * back buffer, with texts 141 and 140 in the upper right and left corners. Does nothing while
     * the level sprite is missing.
     */
    private static void drawLevelBackground() {
        if (sprites != null && sprites[levelSpriteSlot] != null) {
            Graphics graphics = backBuffer.getGraphics();
            int centerX = backW >> 1;
            int centerY = backH >> 1;
            if (landscape) {
                sprites[landscapeSpriteSlot].drawFrame(graphics, levelFrame, centerX, centerY, 0);
            } else {
                sprites[levelSpriteSlot].drawFrame(graphics, levelFrame, centerX, centerY, 0);
            }
            setFont(1);
            drawTextId(graphics, 141, centerX + (layout[2] - 10 >> 1) - layout[59],
                    centerY - (layout[3] - 10 >> 1) + layout[60], 10);
            drawTextId(graphics, 140, centerX - (layout[2] - 10 >> 1) + layout[59],
                    centerY - (layout[3] - 10 >> 1) + layout[60], 6);
        }
    }

    /**
     * Reads entry 0 as sprite data and entry 1 as its image from the currently open resource.
     */
    private static Sprite loadSpritePair() {
        resourceBuffer = readEntry(0);
        Sprite sprite = new Sprite();
        sprite.loadData(resourceBuffer);
        resourceBuffer = null;
        resourceBuffer = readEntry(1);
        sprite.loadImage(resourceBuffer, 0);
        resourceBuffer = null;
        return sprite;
    }

    /**
     * The slot must already hold a sprite from loadSprite; only its image data is read.
     */
    private static void loadSpriteImage(int entry, int slot) {
        resourceBuffer = readEntry(entry);
        sprites[slot].loadImage(resourceBuffer, 0);
        resourceBuffer = null;
    }

    /**
     * Clears the slot and collects garbage before decoding, so the old sprite's memory can be
     * reclaimed first. Then every image of the new sprite is built, in reverse order, and
     * finished.
     */
    private static void loadSprite(int entry, int slot) {
        resourceBuffer = readEntry(entry);
        sprites[slot] = null;
        sprites[slot] = new Sprite();
        sprites[slot].loadData(resourceBuffer);
        resourceBuffer = null;
        System.gc();
        for (int i = sprites[slot].imageSet.count - 1; i >= 0; i--) {
            sprites[slot].imageSet.build(i);
        }
        sprites[slot].imageSet.finish();
    }

    /**
     * Resets loading progress for a new state's sequence. Game and menu-return loads pick a random
     * tip from texts 149 to 152 and size its panel as (lines + 2) * fontHeight + fontHeight/2, so
     * 3 lines at height 24 give 132.
     */
    private static void startLoading(int newState, int steps) {
        showLoadingTip = false;
        if (newState == 70 || newState == 80) {
            loadingTipText = 149 + (random.nextInt() & 0x7fffffff) % 4;
            setFontWithHeight(256, layout[24]);
            loadingTipHeight = (getLineCount(loadingTipText, layout[2] - (layout[2] >> 4)) + 2) * fontHeight
                    + fontHeight / 2;
            showLoadingTip = true;
        }
        loading = true;
        resourceBuffer = null;
        loadStep = 0;
        if (newState == 10 && storageError != 1) {
            textReady = false;
        }
        loadSteps = steps;
        if (steps < 3) {
            loadStepWidth = screenWidth;
        } else {
            // The progress line covers the screen plus layout[9] across steps-2 steps: (360 + 140)
            // / 36 = 13 pixels for the 38-step game load.
            loadStepWidth = (screenWidth + layout[9]) / (loadSteps - 2);
        }
        setSoftKeys(53, 53);
    }

    /**
     * Loading ends after steps+2 calls: with 15 steps the 17th call returns true, so switch cases
     * 0 to 16 have each run once.
     */
    private static boolean advanceLoading() {
        if (++loadStep == loadSteps + 2) {
            loading = false;
            return true;
        }
        return false;
    }

    /**
     * The prompt counter cycles from 12 down to -11, 24 frames, showing during the 12 positive
     * ones. A tap anywhere goes straight to menu 0 without the menu loading sequence.
     */
    private static void updateTitle() {
        if (--blinkCounter <= -12) {
            blinkCounter = 12;
        }
        if (isPressed(540672L, 540672L)) {
            skipMenuLoading = true;
            blinkCounter = -1;
            sprites[56] = null;
            System.gc();
            setState(80);
            MenuManager.openMenu(0, -1);
        }
    }

    // Layout constants derived from the screen size
    private static void initLayout() {
        // Slots 0-3 hold the screen size, 4-5 the origin, and 8 a percentage scale of 133 used by
        // the later metrics. For example, 75*133/100 = 99, and -35*133/100 = -46 because integer
        // division truncates toward zero.
        if (layout == null) {
            layout = new int[145];
        }
        layout[141] = 44;
        layout[142] = 45;
        layout[0] = screenWidth;
        layout[1] = screenHeight;
        layout[2] = layout[0];
        layout[3] = layout[1];
        layout[4] = 0;
        layout[5] = 0;
        layout[6] = 320;
        layout[7] = 430;
        if (layout[2] > layout[3]) {
            landscape = true;
        } else {
            landscape = false;
        }
        layout[8] = 133;
        layout[9] = 140;
        layout[10] = layout[3] - 25;
        layout[11] = layout[3] - 50;
        layout[12] = 50;
        layout[13] = 6;
        layout[14] = 1;
        layout[15] = 5;
        layout[16] = 2;
        layout[17] = 4;
        layout[18] = 3;
        layout[19] = 50;
        layout[20] = 80;
        layout[21] = 24;
        layout[143] = layout[144] = layout[20];
        layout[22] = 485;
        layout[23] = 10;
        layout[24] = 24;
        layout[25] = 5;
        layout[26] = (layout[1] >> 1) - (layout[1] >> 3);
        layout[27] = (layout[1] >> 1) - (layout[1] >> 3);
        // At least layout[142], 45: a 640 pixel height gives 64.
        layout[28] = layout[3] / 10 >= layout[142] ? layout[3] / 10 : layout[142];
        layout[29] = layout[3] / 10 >= layout[142] ? layout[3] / 10 : layout[142];
        if (layout[27] < 170) {
            layout[27] = 170;
        }
        layout[30] = layout[4] + 35;
        layout[31] = 180;
        layout[32] = 138;
        if (landscape) {
            layout[33] = 105;
        } else {
            layout[33] = 170;
        }
        layout[34] = (layout[1] >> 1) + (layout[1] >> 4) + 4;
        layout[35] = 300;
        layout[36] = layout[4] + 55;
        layout[37] = 180;
        layout[38] = 60;
        // Number of rows that fit, capped at 6: for 640 pixels (640-180-24)/60 = 7, which becomes
        // 6.
        layout[39] = (layout[1] - layout[37] - layout[21]) / layout[38];
        if (layout[39] > 6) {
            layout[39] = 6;
        }
        layout[40] = 280;
        layout[46] = 233;
        layout[47] = layout[2] - layout[46] >> 1;
        layout[48] = 204;
        layout[49] = layout[2] - layout[48] >> 1;
        if (layout[1] > layout[7]) {
            layout[41] = 210;
            layout[44] = layout[1] - 3 * layout[1] / 5;
        } else {
            layout[41] = layout[3] / 2 - layout[3] / 6;
            layout[44] = (layout[3] >> 1) + (layout[3] >> 4);
        }
        layout[42] = 10;
        layout[43] = 17;
        layout[45] = layout[142] >= 45 ? layout[142] : 45;
        layout[50] = layout[2] * 3 / 4;
        layout[51] = 14;
        layout[53] = 23;
        layout[52] = (layout[2] - layout[53]) / 2;
        layout[56] = -6;
        if (landscape && layout[50] > layout[6]) {
            layout[50] = layout[6];
        }
        layout[57] = 55;
        layout[58] = 40;
        layout[59] = 35;
        layout[60] = 30;
        layout[61] = 50;
        layout[62] = 5;
        layout[63] = 25 * layout[8] / 100;
        layout[64] = 75;
        layout[65] = 2;
        layout[66] = 4;
        layout[67] = 6;
        layout[68] = 2;
        layout[69] = 3;
        layout[70] = 7;
        layout[71] = 4;
        layout[72] = 3;
        layout[73] = 2;
        layout[74] = 3;
        layout[75] = 1;
        layout[76] = 625;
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
     * Allocates zeroed statistics for four levels and clears storageError.
     */
    public static void resetStats() {
        typeTotals = new int[4][];
        for (int i = 0; i < 4; i++) {
            typeTotals[i] = new int[11];
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 11; j++) {
                typeTotals[i][j] = 0;
            }
        }
        averageScores = new int[4];
        bestScores = new int[4];
        lastScores = new int[4];
        totalScores = new int[4];
        bestCombo = new int[4];
        gamesPlayed = new int[4];
        for (int i = 0; i < 4; i++) {
            averageScores[i] = 0;
            bestScores[i] = 0;
            lastScores[i] = 0;
            totalScores[i] = 0;
            bestCombo[i] = 0;
            gamesPlayed[0] = 0;
        }
        storageError = 0;
    }

    public static void freeStats() {
        for (int i = 0; i < 4; i++) {
            typeTotals[i] = null;
        }
        typeTotals = null;
        averageScores = null;
        bestScores = null;
        lastScores = null;
        totalScores = null;
        bestCombo = null;
        gamesPlayed = null;
    }

    /**
     * Writes four bytes, lowest first; write keeps only the low 8 bits of each value.
     */
    private static void writeIntLE(ByteArrayOutputStream stream, int value) {
        stream.write(value);
        stream.write(value >> 8);
        stream.write(value >> 16);
        stream.write(value >> 24);
    }

    /**
     * A field cut short by the end of the record reads as 0 instead of failing.
     */
    private static int readStoredInt(ByteArrayInputStream stream) {
        int byte0;
        if ((byte0 = stream.read()) == -1) {
            return 0;
        }
        int byte1;
        if ((byte1 = stream.read()) == -1) {
            return 0;
        }
        int byte2;
        if ((byte2 = stream.read()) == -1) {
            return 0;
        }
        int byte3;
        if ((byte3 = stream.read()) == -1) {
            return 0;
        }
        return byte0 & 0xff | (byte1 & 0xff) << 8 | (byte2 & 0xff) << 16 | (byte3 & 0xff) << 24;
    }

    /**
     * Record layout: 20 ints of per-level scores, 44 type totals and 4 game counts, each as 4
     * little-endian bytes, then the vibration and language bytes, 274 bytes in all. The order must
     * match the reader in state 0. A failed write sets storageError.
     */
    public static void saveStats() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++) {
            writeIntLE(stream, averageScores[i]);
        }
        for (int i = 0; i < 4; i++) {
            writeIntLE(stream, bestScores[i]);
        }
        for (int i = 0; i < 4; i++) {
            writeIntLE(stream, lastScores[i]);
        }
        for (int i = 0; i < 4; i++) {
            writeIntLE(stream, totalScores[i]);
        }
        for (int i = 0; i < 4; i++) {
            writeIntLE(stream, bestCombo[i]);
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 11; j++) {
                writeIntLE(stream, typeTotals[i][j]);
            }
        }
        for (int i = 0; i < 4; i++) {
            writeIntLE(stream, gamesPlayed[i]);
        }
        stream.write(vibrateOn ? 1 : 0);
        stream.write(languageIndex);
        writeSaveData(stream);
        if (saveErrorState == 1) {
            storageError = 1;
        }
    }

    /**
     * Adds the finished game's result to the selected level and saves. The average is kept as a
     * running integer mean: average 100 over 2 games plus a score of 130 gives (200+130)/3 = 110.
     */
    public static void recordGameResult() {
        if (scoreScreen == null) {
            return;
        }
        gamesPlayed[selectedLevel]++;
        averageScores[selectedLevel] = (averageScores[selectedLevel] * (gamesPlayed[selectedLevel] - 1)
                + scoreScreen.score) / gamesPlayed[selectedLevel];
        if (scoreScreen.score > bestScores[selectedLevel]) {
            bestScores[selectedLevel] = scoreScreen.score;
        }
        lastScores[selectedLevel] = scoreScreen.score;
        bestCombo[selectedLevel] = bestCombo[selectedLevel] >= scoreScreen.bestChain ? bestCombo[selectedLevel]
                : scoreScreen.bestChain;
        totalScores[selectedLevel] += scoreScreen.score;
        for (int i = 0; i < 11; i++) {
            typeTotals[selectedLevel][i] += scoreScreen.typeCounts[i];
        }
        saveStats();
    }

    /**
     * Plays the music sound (bit 15 set, resource 0) once.
     */
    public static void playMusic() {
        playSound(32768, 1);
    }

    public static void playEffect8195() {
        playSound(8195, 1);
    }

    public static void playEffect8194() {
        playSound(8194, 1);
    }

    public static void playEffect8196() {
        playSound(8196, 1);
    }

    public static void playEffect8197() {
        playSound(8197, 1);
    }

    public static void playEffect8198() {
        playSound(8198, 1);
    }

    /**
     * Plays effect 8193 and vibrates for 260 ms when vibration is on.
     */
    public static void playEffect8193AndVibrate() {
        playSound(8193, 1);
        vibrate(260);
    }

    public static void stopSoundAndVibration() {
        stopSounds();
        DeviceControl.stopVibra();
    }

    /**
     * Stops current sounds and enables or disables music and effects together, then selects the
     * matching item in menu 4 if that menu exists.
     */
    public static void setSoundOn(boolean on) {
        soundOn = on;
        stopSounds();
        musicEnabled = on;
        effectsEnabled = on;
        if (MenuManager.menuItems != null && MenuManager.menuItems[4] != null) {
            int item = MenuManager.indexOfItem(4, soundOn ? 117 : 118);
            MenuManager.selectedItems[4] = item;
        }
    }

    public static void setVibrateOn(boolean on) {
        applyVibrate(on, true);
    }

    /**
     * Turning vibration off also stops a running vibration. With feedback, a 650 ms vibration
     * confirms turning it on; it never fires when turning off, because vibrate checks the new
     * setting.
     */
    private static void applyVibrate(boolean on, boolean feedback) {
        vibrateOn = on;
        vibrationEnabled = on;
        if (!on) {
            DeviceControl.stopVibra();
        }
        if (MenuManager.menuItems != null && MenuManager.menuItems[5] != null) {
            int item = MenuManager.indexOfItem(5, vibrateOn ? 132 : 133);
            MenuManager.selectedItems[5] = item;
        }
        if (feedback) {
            vibrate(650);
        }
    }

    /**
     * Key mask 2048 toggles sound and shows the sound icon for 20 frames; nothing happens until
     * sprite 8 is loaded.
     */
    public static void updateSoundToggle() {
        if (sprites != null && sprites[8] != null) {
            if (soundIconTimer > 0) {
                soundIconTimer--;
            }
            if (isPressed(2048L, 2048L)) {
                soundIconTimer = 20;
                setSoundOn(!soundOn);
            }
        }
    }

    /**
     * The icon shows steadily while the timer is above 6, then blinks on odd values, at 5, 3 and
     * 1.
     */
    public static void drawSoundIcon(Graphics graphics) {
        if (sprites != null && sprites[8] != null) {
            if (soundIconTimer > 0 && (soundIconTimer > 6 || soundIconTimer % 2 != 0)) {
                sprites[8].drawFrame(graphics, soundOn ? 0 : 1, layout[4] + 5 + layout[59], layout[5] + 5 + layout[64],
                        0);
            }
        }
    }
}
