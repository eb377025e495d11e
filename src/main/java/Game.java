/*
 * Runs a MIDP canvas game in which run() is the frame loop: each pass takes a key snapshot, steps
 * a screen state machine keyed by screenId, and repaints, while musicLoop() runs on its own thread
 * and reads the requestedTrack mailbox under a pauseRequest/pauseAck handshake. Packed resource
 * banks are read through selectBank and loadEntry, which parse a section's length header and then
 * seek inside one open stream, and fonts, sprites and text packs are all built from those entries.
 * Text is held as arrays of glyph indices into charSet, with 65534 meaning newline and 65535
 * marking a generated part, and is drawn glyph by glyph from a font sheet with the clip narrowed
 * to each glyph. A screen change goes through requestScreen; enterScreen then starts a loading
 * sequence that loads one resource group per frame until advanceStep reports the end. Scores and
 * counters are written little-endian into record 1 of a record store and read back on the first
 * screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also serves as the frame-loop Runnable and as the listener for player events; nearly
 * all state is static, and the constructor stores this object in instance so the music code can
 * register it as a listener.
 */
public final class Game extends Canvas implements Runnable, PlayerListener
{
    /**
     * Section boundary tables: in a bank, entry numbers from table[i] up to table[i+1]-1 are
     * stored in the resource named prefix+i. With fnTable {0,4,7}, entries 0..3 come from "fn0"
     * and entries 4..6 from "fn1".
     */
    private static int[] fnTable = { 0, 4, 7 };
    private static int[] ldTable = { 0, 2 };
    private static int[] mgTable = { 0, 6 };
    private static int[] sTable = { 0, 2 };
    /**
     * Ten sections for the "r" bank; for example entry 76 lies in 74..77, which is section 7, so
     * it is read from resource "r7", and entry 85 is alone in section 9.
     */
    private static int[] rTable = { 0, 16, 26, 44, 50, 54, 60, 74, 78, 85, 86 };
    /**
     * Reader state shared by selectBank, loadEntry and releaseStream: the bank prefix and its
     * boundary table, the section whose stream is open, and that section's header tables.
     */
    private static String resourcePrefix;
    private static String currentResourceName;
    private static int[] sectionOffsets;
    /**
     * Index of the section whose header is parsed and whose stream is open, or -1 to force
     * loadEntry to reopen and reparse on its next call.
     */
    private static int currentSection;
    private static int sectionLength;
    /**
     * Holds each entry's byte offset from the start of the section resource,
     * header included, so entry 0 starts at 4 times the entry count.
     */
    private static int[] entryOffsets;
    /**
     * Byte length of each entry in the current section, read from the section's header.
     */
    private static int[] entryLengths;
    private static InputStream resourceStream;
    /**
     * Number of bytes of resourceStream consumed so far; loadEntry uses it to skip forward instead
     * of reopening when the wanted entry lies ahead.
     */
    private static int streamPos;
    /**
     * hasInfoUrl is set on loading step 12 when the MIDlet-Info-URL property is non-empty;
     * pendingUrl is handed to platformRequest at the end of the next frame and then cleared.
     */
    private static boolean hasInfoUrl;
    private static String pendingUrl;
    private static String infoUrl;
    /**
     * Maps a glyph index to its character; encode searches it linearly, and every per-glyph table
     * of the active bank has the same length.
     */
    private static char[] charSet;
    /**
     * Advance used for glyphs 0 and 1 and for the newline code 65534.
     */
    private static byte wordGap;
    private static byte lineTracking;
    /**
     * Vertical step for text; loadBank sets it from the font header and setFont overrides it with
     * a caller value.
     */
    public static int lineHeight;
    private static int glyphCount;
    /**
     * Number of composite glyphs in the font just loaded; each one uses two part slots in
     * partFrames, partX and partY.
     */
    private static int extraCount;
    private static int baseline;
    /**
     * Per-glyph metrics of the active bank, indexed by glyph index. glyphFrames is -1 for a plain
     * glyph, or for a composite the index of its first part in partFrames.
     */
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphBaseY;
    private static byte[] glyphOffX;
    private static byte[] glyphOffY;
    private static short[] glyphFrames;
    private static short[] partFrames;
    private static byte[] partX;
    private static byte[] partY;
    /**
     * Font sheet whose current frame image holds the glyph bitmaps; drawGlyph draws from
     * images[current].
     */
    private static FontSheet fontSheet;
    private static int ascent;
    /**
     * Extra advance added after every glyph; activateBank sets it on each call, even when the bank
     * is already active.
     */
    private static int tracking;
    /**
     * Bank whose tables are in the working glyph fields, -1 when none; wrapLines records it so a
     * cached wrap is rebuilt after a font change.
     */
    private static int loadedBank = -1;
    /**
     * Per-bank copies of the glyph tables and parameters for three banks; loadBank fills a bank's
     * row and activateBank copies it back into the working fields.
     */
    private static byte[][][] bankParts;
    private static short[][][] bankPartFrames;
    private static byte[][][] bankDataPairs;
    private static int[][] bankParams;
    private static short[][] bankFrames;
    private static FontSheet[] bankFonts;
    /**
     * Texts that contain generated parts: composedSource holds the raw arrays from the pack,
     * composedCache their expansion, and composedIds the shape id at each index (-1 for unused).
     * partCache keeps buildMessage results by part number.
     */
    private static short[][] composedSource;
    private static short[][] composedCache;
    private static short[] composedIds;
    private static short[][] partCache;
    private static int composedCount = 0;
    /**
     * Text arrays of the current pack indexed by shape id; entries for texts with generated parts
     * are left null so shapeFor expands them.
     */
    private static short[][] shapeCache;
    private static byte packId;
    /**
     * packInfo[0] is the pack id currently loaded (-1 for none), [1] the first shape id in it and
     * [2] the number of shapes.
     */
    private static short[] packInfo = new short[3];
    /**
     * Five cached line-wrap results; each array starts with id, width, tracking and bank, followed
     * by (last glyph index, line width) pairs.
     */
    private static short[][] slotCache = new short[5][];
    /**
     * Next slot to evict when all five wrap slots are in use; evictSlot advances it round-robin.
     */
    private static byte nextSlot;
    /**
     * Texts from resource "I", indexed by the id byte stored with each string.
     */
    private static short[][] shapeTable;
    private static int[] shapeIds;
    /**
     * Set after the first successful pack load; pauseGame does nothing until this is true.
     */
    private static boolean packLoaded;
    /**
     * Priority per track number (the low 9 bits of a request); a looping request replaces a
     * playing track only when its priority is strictly higher.
     */
    private static int[] trackPriority = { 6, 6 };
    private static byte volume = 100;
    /**
     * Time of the last accepted track request; requestTrack drops non-looping requests that arrive
     * within 100 ms of it.
     */
    private static long lastTrackMillis = System.currentTimeMillis();
    /**
     * canStartMusic gates looping requests and canResumeMusic gates non-looping ones; setSound
     * sets both together.
     */
    private static boolean canStartMusic = true;
    private static boolean canResumeMusic = true;
    /**
     * True while audio is released because of a pause; requests made then are queued or dropped
     * instead of played.
     */
    private static boolean suspended = false;
    /**
     * Set while keyPressed recreates the player on resume; waitIdle spins until it clears.
     */
    private static boolean busy = false;
    /**
     * Set while the music thread changes track; pauseGame waits for it before releasing the
     * player.
     */
    private static boolean switching = false;
    private static int currentTrack = -1;
    private static Player player;
    private static InputStream trackStream;
    private static boolean loopRequested = false;
    /**
     * Plays left for the current track; playerUpdate decrements it at each end of media and asks
     * for a replay while it stays above zero.
     */
    private static int trackPlays;
    /**
     * A looping request remembered while suspended; keyPressed replays it on resume.
     */
    private static int pendingTrack = -1;
    private static int pendingPlays;
    private static MusicThread musicThread;
    /**
     * Set by playerUpdate; the music thread rewinds and restarts the player, then clears it.
     */
    private static boolean replayFlag = false;
    /**
     * Handshake: callers set pauseRequest and wait for pauseAck, which musicLoop raises at the end
     * of each pass and holds until pauseRequest is cleared.
     */
    private static boolean pauseAck = false;
    private static boolean pauseRequest = false;
    private static boolean running;
    /**
     * Single-entry mailbox from requestTrack to musicLoop; -1 means empty, and a newer request
     * overwrites an unread one.
     */
    private static int requestedTrack = -1;
    private static int requestedPlays = 0;
    private static int finishedTrack = -1;
    /**
     * Set after a failed record write; from then on readRecord and writeRecord return without
     * touching the record store.
     */
    private static boolean storeDisabled = false;
    /**
     * 0 for no record error, 1 just after a failed save, 2 once run() has shown the error screen
     * and is waiting for a key.
     */
    private static byte recordError = 0;
    /**
     * Bit i of each key set stands for row i of keyCodeTable. heldKeys follows press and release,
     * pressedKeys latches presses since the last frame, pressedNow is this frame's copy of the
     * latch, and stableKeys is this frame's copy of the held set.
     */
    private static long heldKeys = 0L;
    private static long pressedKeys = 0L;
    private static long pressedNow = 0L;
    private static long stableKeys = 0L;
    private static long lastKeyTime = 0L;
    /**
     * Frames during which run() discards key input; when it counts down to zero all key state is
     * cleared.
     */
    private static int keyHoldFrames = 0;
    /**
     * Rolling value of the last eight digit keys; codeBase is 10^8 and codeResult collects bits
     * for the two fixed values checked in keyPressed.
     */
    private static int codeValue;
    private static int codeBase;
    private static boolean codeEntry = true;
    /**
     * Key codes per bit row; keyMask turns a key code into the OR of the bits of every row
     * containing it.
     */
    private static final int[][] keyCodeTable;
    private static int codeResult;
    private static Game instance;
    /**
     * When true, run() sleeps so that frames are at least 65 ms apart.
     */
    private static boolean capFrames = true;
    private static long nowMillis;
    private static long lastTickMillis = 0L;
    /**
     * Bit flags: 1 keeps run() looping, 2 means paused, 4 allows pauseGame to pause, and 8 makes
     * run() block at the end of a frame until paused.
     */
    private static int stateFlags = 1;
    public static Random random;
    /**
     * Milliseconds read from "c.p"; when positive, run() pauses if a frame gap exceeds it, and
     * hideNotify then leaves pausing to run().
     */
    public static short splashDelay;
    /**
     * Set once the music thread is started; shutdown only cancels the track in that case, since
     * cancelTrack waits for that thread.
     */
    private static boolean ownsThread = false;
    /**
     * Lookup for sin and angleOf: 46 entries, one per 2 degrees, from 1000 at index 0 down to 0 at
     * index 45.
     */
    private static final short[] sineTable;
    private static flightct midlet;
    private static boolean introDone;
    public static boolean vendorOk;
    /**
     * Sprite slots 0..48, filled by reloadSprite and loadSpriteSlot during loading sequences and
     * set to null to free memory.
     */
    public static Sprite[] sprites;
    private static Sprite screenSprite;
    private static Sprite menuSprite;
    private static int splashFrame;
    /**
     * screenId is the active screen, nextScreenId the one requested for the end of this frame, and
     * prevScreenId the one left last.
     */
    public static int screenId;
    private static int prevScreenId;
    private static int nextScreenId;
    public static boolean lowHealthFlag;
    /**
     * Off-screen image the size of the play area that holds the static background; paintPlayField
     * draws it first.
     */
    public static Image backBuffer;
    private static int backW;
    private static int backH;
    private static boolean newBest;
    public static Playfield playerState;
    public static Animation[] buttonStates;
    public static Animation hudBar;
    public static Animation scoreBar;
    public static Animation effectBar;
    public static int kind;
    public static int startKind;
    public static int secondKind;
    public static int stageIndex;
    public static int loadB;
    public static int loadA;
    public static int shownIndex;
    public static int slot2;
    public static int loadD;
    public static int loadC;
    public static int[] bonusCounts;
    public static int flashTimer;
    private static int menuTimer;
    /**
     * 64x64 block of one ARGB value used to tile the pause veil; it is refilled only when
     * bufferKey differs from the wanted value.
     */
    private static int[] bufferPixels;
    private static int bufferKey;
    /**
     * Pixel block for paintTinted, rebuilt only when ringKey differs from the wanted colour.
     */
    private static int[] ringPixels;
    private static int ringKey;
    /**
     * Per-pixel colours of sprite frames read back from images, with the key colour made
     * transparent; the tint arrays receive the alpha-adjusted copies drawn with drawRGB.
     */
    private static int[] bodyPixelsA;
    private static int[] bodyPixelsB;
    private static int[] bodyTint;
    private static int[] stripPixels;
    private static int[] stripTint;
    /**
     * Cache for paintIcon: iconKey is the text id rendered into iconPixels, and tintKey is the
     * alpha already applied in iconTint.
     */
    private static int iconKey;
    private static int iconSize;
    private static int[] iconPixels;
    private static int[] iconTint;
    private static int tintKey;
    private static Image iconImage;
    /**
     * Play-area HUD geometry, computed from frame offsets of sprite 45 when the first loading
     * sequence ends and used by the painting helpers.
     */
    private static int hudX;
    static int hudY;
    private static int panelW;
    private static int barLeft;
    private static int barRight;
    private static int barH;
    private static int rightEdgeX;
    private static int rightEdgeY;
    private static int topY;
    static int pulseX;
    private static int hudLabelY;
    private static boolean resetLayout;
    static int flashCounter;
    /**
     * True when the pause overlay has been painted; paint() draws it once per pause, and pauseGame
     * clears the flag.
     */
    private static boolean pauseDrawn;
    private static int blinkTick;
    static boolean landscape;
    private static boolean wideScreen;
    /**
     * Ids of the texts drawn in the bottom-left and bottom-right soft-key bars; 53 means no bar,
     * 226 and 132 select the HUD gauges.
     */
    private static int topIcon;
    public static int bottomIcon;
    /**
     * Loading sequence position: stepIndex counts frames from 0, stepCount is the number requested
     * by enterScreen, and stepWidth is the progress bar advance per step.
     */
    private static int stepIndex;
    private static int stepCount;
    private static int stepWidth;
    private static boolean transitioning;
    private static boolean showingHint;
    private static int hintSprite;
    private static int hintHeight;
    static boolean retryPending;
    private static byte[] loadBuffer;
    private static int menuBarWidth;
    private static boolean showWaiting;
    /**
     * 145 layout values set on screen 0: [0],[1] screen size, [2],[3] play area size, [4],[5] its
     * origin, [8] a base size that many entries scale by percentages, and [143],[144] the widths
     * of the two soft-key bars.
     */
    public static int[] layout;
    /**
     * Per-game-kind statistics for four kinds; counterTotals adds 11 counters per kind. All of
     * them are saved in this order by saveProgress.
     */
    public static int[] averages;
    public static int[] bests;
    public static int[] lastScores;
    public static int[] maxScores;
    public static int[] totalScores;
    public static int[][] counterTotals;
    private static int[] playCounts;
    /**
     * Last byte of the saved record; 0 or -1 selects pack 0, other values choose the pack to load.
     */
    public static int savedState;
    /**
     * Set to 1 by saveProgress after a failed write; screen 0 and loading step 1 then take an
     * alternate order for loading fonts and texts.
     */
    private static int saveFailed;
    public static boolean soundOn;
    
    /**
     * Points the entry reader at a bank without opening anything; resetting currentSection makes
     * the next loadEntry parse a header even if the previous bank used the same section number.
     */
    private static void selectBank(final String resourcePrefix, final int[] sectionOffsets) {
        Game.resourcePrefix = resourcePrefix;
        Game.sectionOffsets = sectionOffsets;
        Game.currentSection = -1;
    }
    
    /**
     * Drops the section tables and closes the stream; when no stream is open the close call throws
     * a NullPointerException that the catch absorbs.
     */
    private static void releaseStream() {
        entryOffsets = null;
        entryLengths = null;
        try {
            resourceStream.close();
        }
        catch (Exception ex) {}
        resourceStream = null;
        System.gc();
        // -1 forces loadEntry to reopen a section, since the stream it would seek in is gone.
        Game.currentSection = -1;
    }
    
    /**
     * Returns the bytes of an entry of the selected bank, or null on any failure. An entry number
     * outside every section leaves sectionIndex at -1, the array access throws, and the catch
     * returns null.
     */
    private static byte[] loadEntry(final int index) {
        try {
            int sectionIndex = -1;
            // Finds the section whose [start, next start) range contains the entry; for rTable,
            // entry 50 gives section 4.
            for (int i = 0; i < Game.sectionOffsets.length - 1; ++i) {
                if (index >= Game.sectionOffsets[i] && index < Game.sectionOffsets[i + 1]) {
                    sectionIndex = i;
                    break;
                }
            }
            // Header parsing and reopening happen only when the wanted section differs from the
            // open one, so consecutive entries of one section share a stream.
            if (Game.currentSection != sectionIndex) {
                Game.currentSection = sectionIndex;
                Game.sectionLength = Game.sectionOffsets[sectionIndex + 1] - Game.sectionOffsets[sectionIndex];
                Game.entryOffsets = new int[Game.sectionLength];
                Game.entryLengths = new int[Game.sectionLength];
                Game.currentResourceName = new StringBuffer().append(Game.resourcePrefix).append(Game.currentSection).toString();
                if (Game.resourceStream != null) {
                    Game.resourceStream.close();
                    Game.resourceStream = null;
                }
                Game.resourceStream = openResource(Game.currentResourceName);
                // The header is one 4-byte little-endian length per entry, so data begins right
                // after it. For lengths 10, 20, 5 and 7, offsets become 16, 26, 46 and 51.
                Game.streamPos = 4 * Game.sectionLength;
                Game.entryOffsets[0] = Game.streamPos;
                for (int j = 0; j < Game.sectionLength; ++j) {
                    Game.entryLengths[j] = readInt32(Game.resourceStream);
                }
                for (int j = 1; j < Game.sectionLength; ++j) {
                    Game.entryOffsets[j] = Game.entryOffsets[j - 1] + Game.entryLengths[j - 1];
                }
            }
            // Position of the entry inside its section, for example 76 - 74 = 2 for entry 76 of
            // the r bank.
            final int entry = index - Game.sectionOffsets[Game.currentSection];
            // An InputStream cannot move backwards, so an entry ahead of the current position is
            // reached by skipping and one behind it by reopening the resource and skipping from
            // the start.
            if (Game.entryOffsets[entry] > Game.streamPos) {
                Game.resourceStream.skip(Game.entryOffsets[entry] - Game.streamPos);
            }
            else if (Game.entryOffsets[entry] < Game.streamPos) {
                Game.resourceStream.close();
                Game.resourceStream = openResource(Game.currentResourceName);
                Game.resourceStream.skip(Game.entryOffsets[entry]);
            }
            final int size = Game.entryLengths[entry];
            final byte[] array = new byte[size];
            Game.resourceStream.read(array, 0, size);
            // Records where the stream now stands so the next entry of the same section can be
            // reached by a short skip.
            Game.streamPos = Game.entryOffsets[entry] + size;
            return array;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Byte at offset as an unsigned value 0..255.
     */
    static short readU8(final byte[] array, final int offset) {
        return (short)(array[offset] & 0xFF);
    }
    
    /**
     * Little-endian 16-bit value: bytes {0x34, 0x12} give 0x1234, cast to short so values above
     * 32767 come out negative.
     */
    static short readU16(final byte[] array, final int offset) {
        return (short)((array[offset] & 0xFF) + ((array[offset + 1] & 0xFF) << 8));
    }
    
    /**
     * Big-endian unsigned 16-bit value: bytes {0x01, 0x02} give 258.
     */
    private static int readBe16(final byte[] array, final int offset) {
        return (array[offset + 1] & 0xFF) + ((array[offset] & 0xFF) << 8) & 0xFFFF;
    }
    
    /**
     * Little-endian 32-bit value read from four single-byte reads; 0 is returned only if a read
     * throws.
     */
    private static int readInt32(final InputStream inputStream) {
        try {
            return (inputStream.read() & 0xFF) + ((inputStream.read() & 0xFF) << 8) + ((inputStream.read() & 0xFF) << 16) + ((inputStream.read() & 0xFF) << 24);
        }
        catch (IOException ex) {
            return 0;
        }
    }
    
    public static boolean infoAvailable() {
        return Game.hasInfoUrl;
    }
    
    /**
     * The URL is not opened here; run() opens it at the end of the frame through platformRequest.
     */
    public static void prepareInfoUrl() {
        if (Game.hasInfoUrl) {
            Game.pendingUrl = Game.infoUrl;
        }
    }
    
    /**
     * The character set is loaded first because loadBank sizes every glyph table by charSet's
     * length; loadedBank is reset so the next activateBank copies tables in.
     */
    private static void initBanks() {
        initGlyphs();
        Game.bankParts = new byte[3][5][];
        Game.bankPartFrames = new short[3][1][];
        Game.bankDataPairs = new byte[3][2][];
        Game.bankParams = new int[3][6];
        Game.bankFrames = new short[3][];
        Game.bankFonts = new FontSheet[3];
        Game.loadedBank = -1;
    }
    
    /**
     * Loads one font bank into the working fields and saves a copy in the bank arrays; a bank
     * whose font sheet is already stored is skipped.
     */
    private static void loadBank(final int bank) {
        if (Game.bankFonts[bank] != null) {
            return;
        }
        selectBank("fn", Game.fnTable);
        // Bank b uses entry 1+2b for metrics and the next entry for its sheet: bank 0 reads
        // entries 1 and 2, bank 2 reads 5 and 6.
        final int entry = 1 + (bank << 1);
        final byte[] data = loadEntry(entry);
        // A plain header is height, ascent, word gap, tracking, glyph count (BE16) and baseline
        // (BE16). The extended form starts with three marker bytes, repeats the first three
        // fields, and adds a composite count after the glyph count.
        int pos = 3;
        byte height = data[0];
        byte asc = data[1];
        Game.wordGap = data[2];
        boolean extended = false;
        // an "FAC" header carries a count of composite glyphs
        if (height == 70 && asc == 65 && Game.wordGap == 67) {
            extended = true;
            height = data[3];
            asc = data[4];
            Game.wordGap = data[5];
            pos = 6;
        }
        // Per-glyph tracking, stored both as the bank default and as the current tracking.
        Game.lineTracking = data[pos];
        pos++;
        Game.ascent = asc;
        Game.lineHeight = height;
        Game.glyphCount = readBe16(data, pos);
        pos += 2;
        Game.extraCount = 0;
        if (extended) {
            // Offset 9 is where pos stands at this point in the extended layout: six header bytes,
            // one tracking byte and two glyph-count bytes.
            Game.extraCount = readBe16(data, 9);
            pos += 2;
        }
        Game.baseline = readBe16(data, pos);
        pos += 2;
        // Tables are sized by the whole character set so a glyph index can be used directly, even
        // though only glyphCount of them are filled.
        final int length = Game.charSet.length;
        Game.glyphWidths = new byte[length];
        Game.glyphHeights = new byte[length];
        Game.glyphOffX = new byte[length];
        Game.glyphOffY = new byte[length];
        Game.glyphBaseY = new byte[length];
        Game.glyphFrames = new short[length];
        Game.tracking = Game.lineTracking;
        // Each composite needs two parts, so the part arrays hold twice the composite count.
        if (Game.extraCount > 0) {
            Game.partFrames = new short[Game.extraCount << 1];
            Game.partX = new byte[Game.extraCount << 1];
            Game.partY = new byte[Game.extraCount << 1];
        }
        Game.bankParts[bank] = new byte[5][];
        Game.bankPartFrames[bank] = new short[1][];
        Game.bankParams[bank] = new int[6];
        Game.bankDataPairs[bank] = new byte[2][];
        short part = 0;
        // Plain glyph record: BE16 glyph index, then width, height, sheet x, sheet y and baseline
        // offset, one byte each.
        for (int j = 0; j < Game.glyphCount; ++j) {
            final int ch = readBe16(data, pos);
            pos += 2;
            Game.glyphWidths[ch] = data[pos++];
            Game.glyphHeights[ch] = data[pos++];
            Game.glyphOffX[ch] = data[pos++];
            Game.glyphOffY[ch] = data[pos++];
            Game.glyphBaseY[ch] = data[pos++];
            Game.glyphFrames[ch] = -1;
        }
        // Composite record: BE16 glyph index, width, height and baseline, then two parts of a BE16
        // glyph index plus x and y offsets; glyphFrames points at the first part.
        for (int k = 0; k < Game.extraCount; ++k) {
            final int ch = readBe16(data, pos);
            pos += 2;
            Game.glyphWidths[ch] = data[pos++];
            Game.glyphHeights[ch] = data[pos++];
            Game.glyphBaseY[ch] = data[pos++];
            Game.glyphFrames[ch] = part;
            for (int l = 0; l < 2; ++l) {
                final int value = readBe16(data, pos);
                pos += 2;
                Game.partFrames[part] = (short)value;
                Game.partX[part] = data[pos++];
                Game.partY[part] = data[pos++];
                ++part;
            }
        }
        // Glyphs 0 and 1 always advance by the word gap and draw as plain glyphs; wrapLines treats
        // glyph 0 as a place to break a line.
        Game.glyphWidths[0] = Game.wordGap;
        Game.glyphFrames[0] = -1;
        Game.glyphWidths[1] = Game.wordGap;
        Game.glyphFrames[1] = -1;
        // The sheet entry follows the metrics entry; frame 0 of the new sheet is selected until
        // setFontSet picks another.
        final byte[] sheetData = loadEntry(entry + 1);
        (Game.fontSheet = new FontSheet()).load(sheetData, 0);
        Game.fontSheet.setFrame(0);
        // Saves the working tables into this bank's slots so activateBank can swap them back later
        // without reloading.
        Game.bankParts[bank][0] = Game.glyphHeights;
        Game.bankParts[bank][1] = Game.glyphWidths;
        Game.bankParts[bank][2] = Game.glyphBaseY;
        Game.bankParts[bank][3] = Game.partX;
        Game.bankParts[bank][4] = Game.partY;
        Game.bankPartFrames[bank][0] = Game.partFrames;
        Game.bankDataPairs[bank][0] = Game.glyphOffX;
        Game.bankDataPairs[bank][1] = Game.glyphOffY;
        Game.bankFrames[bank] = Game.glyphFrames;
        Game.bankParams[bank][0] = Game.wordGap;
        Game.bankParams[bank][1] = Game.lineTracking;
        Game.bankParams[bank][2] = Game.lineHeight;
        Game.bankParams[bank][3] = Game.ascent;
        Game.bankParams[bank][4] = Game.extraCount;
        Game.bankParams[bank][5] = Game.baseline;
        Game.bankFonts[bank] = Game.fontSheet;
        Game.loadedBank = bank;
        // Closes the "fn" stream; loadBank marks this bank active, so a following activateBank for
        // the same bank only updates tracking.
        releaseStream();
        System.gc();
    }
    
    /**
     * Copies a stored bank into the working fields only on a bank change; tracking is applied
     * every time so a caller can vary it within one bank.
     */
    private static void activateBank(final int loadedBank, final int tracking) {
        if (Game.loadedBank != loadedBank) {
            Game.glyphHeights = Game.bankParts[loadedBank][0];
            Game.glyphWidths = Game.bankParts[loadedBank][1];
            Game.glyphBaseY = Game.bankParts[loadedBank][2];
            Game.partX = Game.bankParts[loadedBank][3];
            Game.partY = Game.bankParts[loadedBank][4];
            Game.partFrames = Game.bankPartFrames[loadedBank][0];
            Game.glyphOffX = Game.bankDataPairs[loadedBank][0];
            Game.glyphOffY = Game.bankDataPairs[loadedBank][1];
            Game.glyphFrames = Game.bankFrames[loadedBank];
            Game.wordGap = (byte)Game.bankParams[loadedBank][0];
            Game.lineTracking = (byte)Game.bankParams[loadedBank][1];
            Game.lineHeight = Game.bankParams[loadedBank][2];
            Game.ascent = Game.bankParams[loadedBank][3];
            Game.extraCount = Game.bankParams[loadedBank][4];
            Game.baseline = Game.bankParams[loadedBank][5];
            Game.fontSheet = Game.bankFonts[loadedBank];
        }
        Game.loadedBank = loadedBank;
        Game.tracking = tracking;
    }
    
    /**
     * Entry 0 of the "fn" bank is a BE16 count followed by that many BE16 characters; loaded once,
     * since later calls find charSet set.
     */
    private static void initGlyphs() {
        if (Game.charSet == null) {
            selectBank("fn", Game.fnTable);
            final byte[] data = loadEntry(0);
            int pos = 0;
            final int length = readBe16(data, 0);
            pos += 2;
            Game.charSet = new char[length];
            for (int i = 0; i < length; ++i) {
                Game.charSet[i] = (char)readBe16(data, pos);
                pos += 2;
            }
            releaseStream();
        }
    }
    
    /**
     * Every character of text must be in charSet, as encode returns null otherwise; a newline
     * becomes code 65534 and advances like a space.
     */
    public static void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        final short[] encoded = encode(text);
        drawRun(graphics, encoded, x, y, 0, encoded.length - 1, anchor);
    }
    
    /**
     * Draws glyphs i..last of array in one run with no line breaking. Anchor bits match the MIDP
     * Graphics constants: 0x40 baseline, 0x20 bottom, 0x2 vcenter, 0x1 hcenter, 0x8 right.
     */
    private static void drawRun(final Graphics graphics, final short[] array, int x, int y, int i, final int last, final int anchor) {
        if (i >= array.length) {
            return;
        }
        if (last >= array.length) {
            return;
        }
        // Converts the anchor point to the top of the line: with ascent 10 and lineHeight 14, a
        // bottom anchor at y 100 gives top 86 and baseline 96.
        if ((anchor & 0x40) != 0) {
            y -= Game.ascent;
        }
        else if ((anchor & 0x20) != 0) {
            y -= Game.lineHeight;
        }
        else if ((anchor & 0x2) != 0) {
            y -= Game.lineHeight >> 1;
        }
        // Horizontal anchoring measures the same range, so a centred run starts half its widest
        // line to the left of x.
        if ((anchor & 0x1) != 0) {
            x -= measureRange(array, i, last) >> 1;
        }
        else if ((anchor & 0x8) != 0) {
            x -= measureRange(array, i, last);
        }
        final int baseY = y + Game.ascent;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Code 65535 is skipped with no advance, 65534 advances by the word gap without drawing,
        // and every other glyph advances by its width plus tracking.
        for (; i <= last; i++) {
            final int ch;
            if ((ch = (array[i] & 0xFFFF)) != 65535) {
                if (ch != 65534) {
                    drawGlyph(graphics, ch, x, baseY);
                    x += ((ch & 0xFFFF) == 65534) ? Game.wordGap : (Game.glyphWidths[ch & 0xFFFF] + Game.tracking);
                }
                else {
                    x += Game.wordGap;
                }
            }
        }
        // Restores the caller's clip once the run is done.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws one glyph with its top-left at x and baseline y. A composite draws its two parts
     * recursively; a plain glyph blits the whole sheet image, offset so the glyph's cell lands at
     * the spot, with the clip narrowed to that cell.
     */
    private static void drawGlyph(final Graphics graphics, final int ch, final int x, final int y) {
        if (Game.glyphFrames[ch] != -1) {
            int part = Game.glyphFrames[ch];
            int firstX;
            byte secondX;
            // A negative x on the second part moves the first part right by its magnitude and puts
            // the second part at x itself.
            if (Game.partX[part + 1] < 0) {
                firstX = -Game.partX[part + 1];
                secondX = 0;
            }
            else {
                firstX = Game.partX[part];
                secondX = Game.partX[part + 1];
            }
            drawGlyph(graphics, Game.partFrames[part], x + firstX, y + Game.partY[part]);
            part++;
            drawGlyph(graphics, Game.partFrames[part], x + secondX, y + Game.partY[part]);
            return;
        }
        final int left = x;
        // The stored baseline offset lifts the glyph box above the baseline.
        final int top = y - Game.glyphBaseY[ch];
        final byte width = Game.glyphWidths[ch];
        final byte height = Game.glyphHeights[ch];
        final int offX = Game.glyphOffX[ch] & 0xFF;
        final int offY = Game.glyphOffY[ch] & 0xFF;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        int visibleX = left;
        int visibleY = top;
        boolean hidden = false;
        // Intersects the glyph box with the current clip: a glyph at left 10 and width 6 under a
        // clip starting at x 12 keeps x 12..15, so visibleX is 12 and visibleWidth 4.
        if (left <= clipX && clipX < left + width) {
            visibleX = clipX;
        }
        else if (clipX >= left + width) {
            hidden = true;
        }
        if (top <= clipY && clipY < top + height) {
            visibleY = clipY;
        }
        else if (clipY >= top + height) {
            hidden = true;
        }
        // A box entirely left of or above the clip, or entirely past its far edge, is not drawn at
        // all.
        if (clipX + clipWidth < left || clipY + clipHeight < top) {
            hidden = true;
        }
        int visibleWidth;
        if (left + width <= clipWidth + clipX) {
            visibleWidth = left + width - visibleX;
        }
        else {
            visibleWidth = clipX + clipWidth - visibleX;
        }
        int visibleHeight;
        if (top + height <= clipHeight + clipY) {
            visibleHeight = top + height - visibleY;
        }
        else {
            visibleHeight = clipY + clipHeight - visibleY;
        }
        if (hidden) {
            return;
        }
        graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
        // The sheet image is drawn at the cell position minus the cell's sheet coordinates, with
        // anchor 20 (TOP|LEFT), so only the clipped cell shows.
        graphics.drawImage(Game.fontSheet.images[Game.fontSheet.current], left - offX, top - offY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public static int measure(final short[] array) {
        return measureRange(array, 0, array.length - 1);
    }
    
    /**
     * Returns the widest line in array[pos..last]. Each glyph adds width plus tracking, a newline
     * closes the line, 65535 adds nothing, and one trailing tracking is subtracted at the end.
     * Widths 5 and 6 with tracking 1 give 12; an empty range or null array gives -tracking.
     */
    private static int measureRange(final short[] array, int pos, final int last) {
        int widest = 0;
        int width = 0;
        if (array != null) {
            for (; pos <= last; pos++) {
                final int ch;
                if ((ch = (array[pos] & 0xFFFF)) != 65535) {
                    if (ch != 65534) {
                        width += ((array[pos] & 0xFFFF) == 65534) ? Game.wordGap : (Game.glyphWidths[array[pos] & 0xFFFF] + Game.tracking);
                    }
                    else {
                        if (width > widest) {
                            widest = width;
                        }
                        width = 0;
                    }
                }
            }
        }
        if (width > widest) {
            widest = width;
        }
        return widest - Game.tracking;
    }
    
    /**
     * Reads a signed 16-bit count and then that many big-endian 16-bit values; after a read error
     * the partly filled array is returned, or null if even the count failed.
     */
    private static short[] readShorts(final DataInputStream dataInputStream) {
        short[] array = null;
        try {
            final short count;
            array = new short[count = dataInputStream.readShort()];
            for (int i = 0; i < count; ++i) {
                array[i] = (short)(((dataInputStream.readByte() & 0xFF) << 8) + (dataInputStream.readByte() & 0xFF));
            }
        }
        catch (Exception ex) {}
        return array;
    }
    
    /**
     * Reads one modified-UTF-8 string, or returns null on any failure.
     */
    private static String readString(final DataInputStream dataInputStream) {
        String utf = null;
        try {
            utf = dataInputStream.readUTF();
        }
        catch (Exception ex) {}
        return utf;
    }
    
    /**
     * Returns the cached wrap of text id at maxWidth, rebuilding it when the width, tracking or
     * active bank changed. The result holds four header values, then one (last glyph index, line
     * width) pair per line.
     */
    private static short[] wrapLines(final int id, final int maxWidth) {
        final int slot = findSlot(id, true);
        if (Game.slotCache[slot] == null || Game.slotCache[slot][1] != maxWidth || Game.slotCache[slot][2] != Game.tracking || Game.slotCache[slot][3] != Game.loadedBank) {
            final short[] text = shapeFor(id);
            // Room for two values per glyph covers the worst case of a break after every glyph.
            final int[] breaks = new int[(text.length << 1) + 4];
            breaks[0] = -1;
            breaks[1] = maxWidth;
            breaks[2] = Game.tracking;
            breaks[3] = Game.loadedBank;
            int count = 4;
            int lineStart = 0;
            int lineWidth = 0;
            int breakAt = 0;
            int breakWidth = 0;
            // A newline ends the line at its own index; a space (glyph 0) only marks the last
            // place the line could be broken.
            for (short k = 0; k < text.length; k++) {
                if ((text[k] & 0xFFFF) == 65534) {
                    breaks[count] = k;
                    count++;
                    breaks[count] = lineWidth;
                    count++;
                    lineStart = k + 1;
                    lineWidth = 0;
                    breakAt = k;
                    breakWidth = 0;
                }
                else {
                    if (text[k] == 0) {
                        breakAt = k;
                        breakWidth = lineWidth;
                    }
                    if ((lineWidth += ((text[k] & 0xFFFF) == 65534) ? Game.wordGap : (Game.glyphWidths[text[k] & 0xFFFF] + Game.tracking)) > maxWidth + Game.tracking) {
                        // no space on this line: break right before the current glyph
                        if (breakAt == 0 || (count > 4 && breakAt == breaks[count - 2])) {
                            // Used when the line holds no space, or only the space that ended the
                            // previous line: the break goes just before the glyph that overflowed
                            // and the line's width is measured directly.
                            breakAt = k - 1;
                            breakWidth = measureRange(text, lineStart, k - 1);
                        }
                        // Example with word gap 4, letters 5 wide, tracking 1 and maxWidth 20 on
                        // "ab cd": the space is seen at 17 with 12 saved, "c" reaches 23 > 21, so
                        // the pair (2, 12) is stored and the next line starts at index 3.
                        breaks[count] = breakAt;
                        count++;
                        breaks[count] = breakWidth;
                        count++;
                        lineStart = breakAt + 1;
                        // The new line's width counts the glyphs carried over from lineStart up to
                        // the current one.
                        lineWidth = measureRange(text, lineStart, k);
                    }
                }
            }
            // Closes the last line at the final glyph unless the text ended exactly at a break; in
            // the "ab cd" example this adds (4, 11), so the array holds two lines.
            if (text.length > 0 && lineStart != text.length) {
                breaks[count] = text.length - 1;
                count++;
                breaks[count] = lineWidth;
                count++;
            }
            final short[] lines = new short[count];
            for (int n = 0; n < count; ++n) {
                lines[n] = (short)breaks[n];
            }
            // The header is kept in the stored array so the next call can compare width, tracking
            // and bank; slot 0 then takes the id for findSlot.
            Game.slotCache[slot] = lines;
            Game.slotCache[slot][0] = (short)id;
        }
        return Game.slotCache[slot];
    }
    
    /**
     * Returns the slot whose cached wrap belongs to id. Otherwise, when allocate is true, it
     * returns the first empty slot or evicts the round-robin victim; -1 when allocate is false and
     * the id is not cached.
     */
    private static int findSlot(final int id, final boolean allocate) {
        int free = -1;
        for (int i = 0; i < 5; ++i) {
            if (Game.slotCache[i] == null) {
                if (allocate && free < 0) {
                    free = i;
                }
            }
            else if (Game.slotCache[i][0] == id) {
                return i;
            }
        }
        if (free >= 0) {
            return free;
        }
        if (allocate) {
            final byte slot = Game.nextSlot;
            evictSlot(Game.nextSlot);
            return slot;
        }
        return -1;
    }
    
    /**
     * Empties a slot; evicting the round-robin victim moves nextSlot on, so with all slots full
     * they are replaced in order 0, 1, 2, 3, 4, 0.
     */
    private static void evictSlot(final int slot) {
        if (slot >= 0 && slot < 5 && Game.slotCache[slot] != null) {
            if (Game.nextSlot == slot) {
                Game.nextSlot = (byte)((Game.nextSlot + 1) % 5);
            }
            Game.slotCache[slot] = null;
        }
    }
    
    /**
     * Allocates the text caches: 228 shape ids, 46 texts with generated parts and 41 part slots.
     * packInfo[0] = -1 makes the next loadPack load even if the pack id matches.
     */
    public static void initCaches() {
        initGlyphs();
        Game.shapeCache = new short[228][];
        for (int i = 0; i < 1; ++i) {
            Game.packInfo[0] = -1;
        }
        Game.composedCache = new short[46][];
        Game.composedSource = new short[46][];
        Game.composedIds = new short[46];
        Game.composedCount = 0;
        for (int i = 0; i < 46; ++i) {
            Game.composedIds[i] = -1;
        }
        Game.partCache = new short[41][];
    }
    
    /**
     * Resource "I" holds a count byte, a highest-id byte, then (id byte, UTF string) pairs, each
     * string encoded through charSet, so initGlyphs must have run. Read errors are swallowed and
     * leave the table partly filled.
     */
    public static void loadShapeTable() {
        try {
            final DataInputStream stream = openResource("I");
            final byte count = stream.readByte();
            final byte maxId = stream.readByte();
            Game.shapeTable = new short[maxId + 1][];
            Game.shapeIds = new int[count];
            for (int i = 0; i < count; ++i) {
                Game.shapeIds[i] = stream.readByte();
                Game.shapeTable[Game.shapeIds[i]] = encode(readString(stream));
            }
            stream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Switches to another text pack: composed registrations are forgotten, and if a pack was
     * loaded before, it is reloaded at once, even when it is the same pack.
     */
    public static void setPack(final int pack) {
        Game.packId = (byte)pack;
        Game.composedCount = 0;
        for (int i = 0; i < 46; ++i) {
            Game.composedIds[i] = -1;
        }
        for (int j = 0; j < 1; ++j) {
            if (Game.packInfo[0] != -1) {
                Game.packInfo[0] = -1;
                loadPack(0);
            }
        }
        // Wrap, expansion and part caches are cleared after the reload, so nothing built from the
        // old pack's texts survives.
        for (int k = 0; k < 5; ++k) {
            Game.slotCache[k] = null;
        }
        if (Game.composedCache != null) {
            for (int l = 0; l < 46; ++l) {
                Game.composedCache[l] = null;
            }
        }
        if (Game.partCache != null) {
            for (int j2 = 0; j2 < 41; ++j2) {
                Game.partCache[j2] = null;
            }
        }
    }
    
    /**
     * Loads the texts of pack packId, or returns at once if that pack is already loaded; the
     * parameter is not read.
     */
    public static void loadPack(final int n) {
        if (Game.packInfo[0] == Game.packId) {
            return;
        }
        try {
            final DataInputStream stream = openResource(new StringBuffer().append("PACK").append(Game.packId).toString());
            stream.skip(0L);
            // The resource begins with an unsigned 16-bit length of a block that is skipped,
            // followed by the first shape id and the number of shapes.
            stream.skip(stream.readUnsignedShort());
            short count = 0;
            short first = 0;
            try {
                first = stream.readShort();
                count = stream.readShort();
            }
            catch (Exception ex) {}
            Game.packInfo[1] = first;
            Game.packInfo[2] = count;
            // Shapes get consecutive ids: first 100 with count 3 fills ids 100, 101 and 102.
            for (int i = 0; i < count; ++i) {
                final int id = first + i;
                Game.shapeCache[id] = readShorts(stream);
                boolean composed = false;
                for (int k = 0; k < Game.shapeCache[id].length; ++k) {
                    if ((Game.shapeCache[id][k] & 0xFFFF) == 65535) {
                        composed = true;
                        break;
                    }
                }
                // A text with a 65535 marker is registered under its id (re-using an existing
                // index for the same id) and removed from shapeCache, so shapeFor always builds
                // its expanded form.
                if (composed) {
                    int existing = -1;
                    for (int k = 0; k < Game.composedCount; ++k) {
                        if (Game.composedIds[k] == id) {
                            existing = k;
                        }
                    }
                    if (existing == -1) {
                        Game.composedSource[Game.composedCount] = Game.shapeCache[id];
                        Game.composedIds[Game.composedCount++] = (short)id;
                    }
                    else {
                        Game.composedSource[existing] = Game.shapeCache[id];
                        Game.composedIds[existing] = (short)id;
                    }
                    Game.shapeCache[id] = null;
                }
            }
            stream.close();
            System.gc();
            // The pack id is recorded only after the whole pack was read, so a failed load is
            // retried on the next call.
            Game.packInfo[0] = Game.packId;
            if (!Game.packLoaded) {
                Game.packLoaded = true;
            }
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Draws text id with horizontal anchoring done here against the whole text's widest line;
     * those bits are then removed and 0x10 is added, a bit drawRun does not test, so the vertical
     * bits of flags still apply there.
     */
    public static void drawShapeAt(final Graphics graphics, final int id, int x, final int y, final int flags) {
        final short[] shape = shapeFor(id);
        final int last = shape.length - 1;
        int anchor = flags;
        if ((flags & 0x1) != 0) {
            x -= measureRange(shape, 0, last) >> 1;
            anchor &= ~1;
        }
        else if ((flags & 0x8) != 0) {
            x -= measureRange(shape, 0, last);
            anchor &= ~8;
        }
        drawRun(graphics, shape, x, y, 0, last, anchor | 0x10);
    }
    
    /**
     * Draws the wrapped lines of text id inside a width x height box starting at firstLine.
     * Returns false when it stops because the next line would pass the bottom, and true when every
     * remaining line was drawn or firstLine is past the end.
     */
    public static boolean drawWrapped(final Graphics graphics, final int id, int x, int y, final int width, final int height, int firstLine, final int anchor) {
        final short[] shape = shapeFor(id);
        final short[] lines = wrapLines(id, width);
        // Four header values come first, then two values per line.
        final int lineTotal = (lines.length - 4) / 2;
        if (firstLine < lineTotal) {
            final int step = Game.lineHeight;
            int start = 0;
            // Vertical centring pads by half the free space: 3 lines of 14 in a box 103 high give
            // (103 - 42) / 2 = 30. If the lines do not fit, the shift is half of height %
            // lineHeight instead.
            if ((anchor & 0x2) != 0) {
                final int pad;
                if ((pad = (height - lineTotal * step) / 2) > 0) {
                    y += pad;
                }
                else {
                    y += height % step / 2;
                }
            }
            // Bottom alignment pads by all the free space; when the lines do not fit, firstLine
            // becomes lineTotal - height % lineHeight, kept at 0 or above.
            if ((anchor & 0x20) != 0) {
                final int pad;
                if ((pad = height - lineTotal * step) > 0) {
                    y += pad;
                }
                else if ((firstLine = lineTotal - height % step) < 0) {
                    firstLine = 0;
                }
            }
            boolean centered = false;
            boolean rightAligned = false;
            // For centred or right-aligned text, x moves to the box's middle or right edge and
            // each line is shifted back by half or all of its stored width.
            if ((anchor & 0x1) != 0) {
                x += width >> 1;
                centered = true;
            }
            else if ((anchor & 0x8) != 0) {
                x += width;
                rightAligned = true;
            }
            // A line is only started while its top is at or above height - lineHeight below the
            // box top.
            final int bottom = height + (y - step);
            if (firstLine != 0) {
                // Drawing resumes one glyph after the end of the line before firstLine.
                start = lines[2 * (firstLine - 1) + 4] + 1;
            }
            for (int line = firstLine; line < lineTotal; ++line) {
                int shift = 0;
                final int index = (line << 1) + 4;
                if (centered) {
                    shift = lines[index + 1] / 2;
                }
                if (rightAligned) {
                    shift = lines[index + 1];
                }
                drawRun(graphics, shape, x - shift, y, start, lines[index], 20);
                // Returns false only while lines remain, so filling the box exactly with the last
                // line still counts as complete.
                if ((y += step) > bottom && line < lineTotal - 1) {
                    return false;
                }
                start = lines[index] + 1;
            }
        }
        return true;
    }
    
    /**
     * Returns the glyph array for text id. A plain text comes straight from shapeCache; a text
     * with generated parts is expanded once into composedCache. An id that is neither loaded nor
     * registered leaves index at -1 and the array access throws.
     */
    public static short[] shapeFor(final int id) {
        if (Game.shapeCache[id] == null) {
            int index = -1;
            for (int i = 0; i < Game.composedCount; ++i) {
                if (Game.composedIds[i] == id) {
                    index = i;
                    break;
                }
            }
            if (Game.composedCache[index] == null) {
                final short[] source = Game.composedSource[index];
                int length = source.length;
                // each 0xFFFF marker is followed by the id of a generated text part
                for (int k = 0; k < source.length; ++k) {
                    // The first pass only sizes the result: each marker-plus-part pair (two
                    // entries) is replaced by the part's length, and missing parts are built
                    // through buildMessage.
                    if ((source[k] & 0xFFFF) == 65535) {
                        length -= 2;
                        k++;
                        final short part = source[k];
                        if (Game.partCache[part] == null) {
                            Game.partCache[part] = buildMessage(part);
                        }
                        length += Game.partCache[part].length;
                    }
                }
                // Example: source [a, 65535, 5, b] with part 5 three glyphs long gives length 4 -
                // 2 + 3 = 5, and the second pass copies a, the three part glyphs and b.
                int pos = 0;
                final short[] result = new short[length];
                for (int k = 0; k < source.length; ++k) {
                    if ((source[k] & 0xFFFF) == 65535) {
                        k++;
                        for (int j = 0; j < Game.partCache[source[k]].length; ++j) {
                            result[pos++] = Game.partCache[source[k]][j];
                        }
                    }
                    else {
                        result[pos++] = source[k];
                    }
                }
                Game.composedCache[index] = result;
                // Drops any cached wrap of this id, since it was computed before the expansion;
                // findSlot returns -1 when none exists and evictSlot ignores -1.
                evictSlot(findSlot(Game.composedIds[index], false));
            }
            return Game.composedCache[index];
        }
        return Game.shapeCache[id];
    }
    
    /**
     * Turns a string into glyph indices by linear search in charSet; '\n' becomes -2 (65534
     * unsigned). Returns null as soon as one character is missing from charSet.
     */
    private static short[] encode(final String text) {
        final int length = text.length();
        final char[] charArray = text.toCharArray();
        final short[] array = new short[length];
        for (int i = 0; i < length; ++i) {
            final char c;
            if ((c = charArray[i]) != '\n') {
                int glyph;
                for (glyph = 0; glyph < Game.charSet.length; ++glyph) {
                    if (c == Game.charSet[glyph]) {
                        array[i] = (short)glyph;
                        break;
                    }
                }
                if (glyph == Game.charSet.length) {
                    return null;
                }
            }
            else {
                array[i] = -2;
            }
        }
        return array;
    }
    
    /**
     * Number of lines text id takes when wrapped to width, with the active bank and tracking.
     */
    public static int lineCount(final int id, final int width) {
        return (wrapLines(id, width).length - 4) / 2;
    }
    
    /**
     * Turns text id back into a string through charSet, with 65534 becoming '\n'; used to splice
     * one text into the generated parts built by buildMessage.
     */
    private static String textOf(final int id) {
        final short[] shape;
        if ((shape = shapeFor(id)) == null) {
            return "";
        }
        final int length = shape.length;
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; ++i) {
            final int ch;
            if ((ch = (shape[i] & 0xFFFF)) == 65534) {
                sb.append('\n');
            }
            else {
                sb.append(Game.charSet[ch]);
            }
        }
        return sb.toString();
    }
    
    /**
     * Forgets the current track and its remaining plays and releases the player.
     */
    private static void resetTrack() {
        Game.currentTrack = -1;
        Game.trackPlays = 0;
        releasePlayer();
        Game.loopRequested = false;
    }
    
    /**
     * While paused (state bit 2) a started player (state 400 is Player.STARTED) is stopped, then
     * deallocated and closed; otherwise it is only closed. Any failure is ignored and the garbage
     * collector is asked to run.
     */
    private static void releasePlayer() {
        try {
            if (Game.player != null) {
                if ((Game.stateFlags & 0x2) == 2) {
                    if (Game.player.getState() == Player.STARTED) {
                        Game.player.stop();
                    }
                    Game.player.deallocate();
                    Game.player.close();
                    Game.player = null;
                }
                else {
                    Game.player.close();
                    Game.player = null;
                }
            }
        }
        catch (Throwable t) {}
        System.gc();
    }
    
    /**
     * Applies the stored volume when the player offers a VolumeControl, then starts playback;
     * failures are ignored.
     */
    private static void startPlayer() {
        try {
            final VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl)Game.player.getControl("VolumeControl")) != null) {
                volumeControl.setLevel(Game.volume);
            }
            Game.player.start();
        }
        catch (Throwable t) {}
    }
    
    /**
     * Opens MIDI resource "a" plus the track number taken from the low 9 bits of the request, so
     * request 32768 plays "a0". Prefetching here keeps the later start call short.
     */
    private static void createPlayer() {
        try {
            Game.trackStream = openResource("a" + (Game.currentTrack & 0x1FF));
            System.gc();
            Game.player = Manager.createPlayer(Game.trackStream, "audio/midi");
            Game.player.prefetch();
        }
        catch (Throwable t) {}
    }
    
    /**
     * Stopping also clears the remaining plays and any queued looping request.
     */
    private static void stopPlayer() {
        try {
            Game.player.stop();
        }
        catch (Throwable t) {}
        Game.trackPlays = 0;
        Game.pendingTrack = -1;
    }
    
    /**
     * Asks the music thread to park and blocks until it acknowledges; callers must clear
     * pauseRequest afterwards (cancelTrack and pauseTrack do), and the music thread must be
     * running or this never returns.
     */
    private static void waitForAudio() {
        Game.pauseRequest = true;
        while (!Game.pauseAck) {
            try {
                Thread.sleep(1L);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Posts a track request. request carries the track number in its low 9 bits and 0x8000 for
     * looping; plays is the play count. requestTrack(32768, 1) asks for looping track 0 once.
     */
    private static void requestTrack(final int request, final int plays) {
        waitIdle();
        // While audio is suspended only looping requests are kept, in pendingTrack, for keyPressed
        // to replay on resume.
        if (Game.suspended) {
            if ((request & 0x8000) != 0x0) {
                Game.pendingTrack = request;
                Game.pendingPlays = plays;
            }
            return;
        }
        final long currentTimeMillis;
        // Non-looping requests arriving less than 100 ms after the last accepted request are
        // dropped; looping ones always pass.
        if ((currentTimeMillis = System.currentTimeMillis()) - Game.lastTrackMillis < 100L && (request & 0x8000) == 0x0) {
            return;
        }
        Game.lastTrackMillis = currentTimeMillis;
        // If an earlier request is still unread, the thread yields 1 ms and then overwrites it
        // regardless.
        if (Game.requestedTrack >= 0) {
            try {
                Thread.sleep(1L);
            }
            catch (Exception ex) {}
        }
        Game.requestedTrack = request;
        Game.requestedPlays = plays;
    }
    
    private static void waitIdle() {
        while (Game.busy) {
            try {
                Thread.sleep(1L);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Stops and releases the current track with the music thread parked, so it cannot restart the
     * player meanwhile; a queued looping request is dropped even when suspended.
     */
    private static void cancelTrack() {
        Game.pendingTrack = -1;
        waitIdle();
        if (Game.suspended) {
            return;
        }
        waitForAudio();
        if (Game.player != null) {
            resetTrack();
        }
        Game.loopRequested = false;
        Game.pauseRequest = false;
        System.gc();
    }
    
    /**
     * Stops the playing track but keeps its player; a track that is not playing just loses its
     * remaining plays. Nothing is done while suspended.
     */
    private static void pauseTrack() {
        if (!Game.suspended) {
            waitForAudio();
            if (Game.currentTrack >= 0) {
                if (Game.player != null && Game.player.getState() == Player.STARTED) {
                    stopPlayer();
                }
                else {
                    Game.trackPlays = 0;
                }
            }
            Game.loopRequested = false;
            Game.pauseRequest = false;
        }
    }
    
    /**
     * Body of the music thread: each pass handles a finished track, a pending replay and the
     * request mailbox, then raises pauseAck and sleeps in 20 ms steps while pauseRequest is set.
     * It ends only when running is cleared.
     */
    public static void musicLoop() {
        Game.running = true;
        do {
            // Clears the play count of a finished current track, and empties the mailbox if it
            // holds that same track.
            if (Game.finishedTrack >= 0) {
                final int finished = Game.finishedTrack;
                if (Game.currentTrack == finished) {
                    if (Game.player != null && Game.player.getState() == Player.STARTED) {
                        stopPlayer();
                    }
                    else {
                        Game.trackPlays = 0;
                    }
                }
                if (Game.finishedTrack == Game.requestedTrack) {
                    Game.requestedTrack = -1;
                }
                Game.finishedTrack = -1;
            }
            // Rewinds and restarts after playerUpdate saw the end of media with plays left; each
            // rewind is attempted separately so one failure does not skip the other.
            if (Game.replayFlag) {
                try {
                    Game.player.setMediaTime(0L);
                }
                catch (Throwable t) {}
                try {
                    Game.player.setMediaTime(0L);
                }
                catch (Throwable t2) {}
                startPlayer();
                Game.replayFlag = false;
            }
            // Labelled block: the ignored cases break out of it directly to the handshake at the
            // bottom.
            request: {
                if (Game.requestedTrack >= 0) {
                    final int track = Game.requestedTrack;
                    Game.requestedTrack = -1;
                    final int plays = Game.requestedPlays;
                    // A request read after suspension began is handled like one made during
                    // suspension: only looping requests are kept.
                    if (Game.suspended) {
                        if ((track & 0x8000) != 0x0) {
                            Game.pendingTrack = track;
                            Game.pendingPlays = plays;
                        }
                    }
                    else if ((track >> 13 & 0x3) < 1) {
                        // A player that exists but is not started and has no plays left is
                        // released before the new request is handled.
                        if (Game.player != null && Game.player.getState() != Player.STARTED && Game.trackPlays == 0) {
                            resetTrack();
                        }
                        final boolean looping;
                        // Looping requests need canStartMusic and non-looping ones canResumeMusic;
                        // with sound off both are false and requests are dropped.
                        if ((!(looping = (track & 0x8000) != 0) || Game.canStartMusic) && (looping || Game.canResumeMusic)) {
                            if (Game.player != null) {
                                // A non-looping request is ignored whenever any player exists.
                                if (!looping) {
                                    break request;
                                }
                                // A playing track is kept unless the new track's priority is
                                // strictly higher; with every entry at 6 a playing track is never
                                // replaced.
                                if (Game.player.getState() == Player.STARTED) {
                                    final int playing = Game.currentTrack;
                                    if (Game.trackPriority[playing & 0x1FF] >= Game.trackPriority[track & 0x1FF]) {
                                        break request;
                                    }
                                }
                                if (Game.currentTrack != track) {
                                    resetTrack();
                                }
                            }
                            Game.loopRequested = looping;
                            // switching tells pauseGame to wait; after waitIdle the state is
                            // rechecked, because a pause or resume on the event thread may have
                            // changed it meanwhile.
                            if (Game.currentTrack != track) {
                                Game.switching = true;
                                waitIdle();
                                if (Game.suspended) {
                                    Game.switching = false;
                                }
                                else if (Game.currentTrack == track) {
                                    Game.switching = false;
                                }
                                else {
                                    if (Game.currentTrack > 0) {
                                        resetTrack();
                                    }
                                    Game.currentTrack = track;
                                    createPlayer();
                                    Game.switching = false;
                                }
                            }
                            // The play count is set after any switch so resetTrack cannot wipe it,
                            // and the player restarts from the beginning.
                            Game.trackPlays = plays;
                            Game.player.addPlayerListener(Game.instance);
                            try {
                                Game.player.setMediaTime(0L);
                            }
                            catch (Throwable t3) {}
                            startPlayer();
                        }
                    }
                }
            }
            // Acknowledges the pause request and parks; callers such as cancelTrack change player
            // state only while the thread waits here. A request raised just as the sleep ended,
            // while the acknowledgement was still set, parks the thread again.
            do {
                Game.pauseAck = true;
                do {
                    try {
                        Thread.sleep(20L);
                    }
                    catch (Exception ex) {}
                } while (Game.pauseRequest);
                Game.pauseAck = false;
            } while (Game.pauseRequest);
        } while (Game.running);
    }
    
    /**
     * Opens a record store, creating it when it is not in the store list or the list could not be
     * read, and makes sure record 1 exists by adding an empty record to a new store. Returns null
     * if no attempt succeeded.
     */
    private static RecordStore openStore(final String name) {
        RecordStore recordStore = null;
        String[] recordStores = null;
        try {
            recordStores = RecordStore.listRecordStores();
        }
        catch (Exception ex) {}
        if (recordStores != null) {
            try {
                int i;
                for (i = 0; i < recordStores.length; ++i) {
                    if (recordStores[i].compareTo(name) == 0) {
                        recordStore = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (i == recordStores.length) {
                    recordStore = RecordStore.openRecordStore(name, true);
                }
            }
            catch (Exception ex2) {}
        }
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore(name, true);
            }
            catch (Exception ex3) {}
        }
        try {
            // getNextRecordID() of 1 means the store has never held a record, so the empty record
            // added here becomes record 1.
            if (recordStore.getNextRecordID() == 1) {
                final RecordStore store = recordStore;
                try {
                    for (int i2 = 0; i2 < 1; ++i2) {
                        store.addRecord(new byte[0], 0, 0);
                    }
                }
                catch (Exception ex4) {}
            }
        }
        catch (Exception ex5) {}
        return recordStore;
    }
    
    /**
     * Returns the bytes of record 1 of "fcrms" as a stream, or null after an earlier write failure
     * or on any error; the parameter is not read.
     */
    private static ByteArrayInputStream readRecord(final int n) {
        ByteArrayInputStream byteArrayInputStream = null;
        if (Game.storeDisabled) {
            return null;
        }
        final RecordStore openStore = openStore("fcrms");
        try {
            final byte[] record;
            if ((record = openStore.getRecord(1)) != null) {
                byteArrayInputStream = new ByteArrayInputStream(record);
            }
            openStore.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                openStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        return byteArrayInputStream;
    }
    
    /**
     * Overwrites record 1 with the stream's bytes. A failure sets storeDisabled, which blocks
     * further store access, and sets recordError to 1, which brings up the error screen.
     */
    private static boolean writeRecord(final int n, final ByteArrayOutputStream byteArrayOutputStream) {
        if (Game.storeDisabled) {
            return false;
        }
        boolean saved = false;
        RecordStore openStore = null;
        try {
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            (openStore = openStore("fcrms")).setRecord(1, byteArray, 0, byteArray.length);
            openStore.closeRecordStore();
            saved = true;
        }
        catch (Exception ex) {
            try {
                openStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        Game.storeDisabled |= !saved;
        Game.recordError = saved ? (byte)0 : (byte)1;
        return saved;
    }
    
    /**
     * ORs bit i for every row i of keyCodeTable that holds keyCode: code 50 is in row 2 and
     * gives 4, and a code in no row gives 0.
     */
    private static long keyMask(final int keyCode) {
        long mask = 0L;
        for (int i = 0; i < Game.keyCodeTable.length; ++i) {
            for (int j = 0; j < Game.keyCodeTable[i].length; ++j) {
                if (Game.keyCodeTable[i][j] == keyCode) {
                    mask |= 1L << i;
                }
            }
        }
        return mask;
    }
    
    /**
     * Key codes that map to no bit, and code 0, are ignored.
     */
    public final void keyPressed(final int keyCode) {
        final long mask;
        if (keyCode != 0 && (mask = keyMask(keyCode)) != 0L) {
            // While paused only the key of bit 5 (code 53, row 5) acts, and it resumes the game.
            if ((Game.stateFlags & 0x2) == 2) {
                if ((mask & 0x20L) != 0L) {
                    if ((Game.stateFlags & 0x2) == 2) {
                        clearKeys();
                        System.gc();
                        // Resuming rebuilds the released player when plays remain, using one of
                        // them, then replays a looping request queued during the pause; busy makes
                        // the music thread wait meanwhile.
                        if (Game.suspended) {
                            Game.busy = true;
                            Game.suspended = false;
                            if (Game.trackPlays != 0) {
                                Game.trackPlays--;
                                createPlayer();
                                startPlayer();
                                Game.player.addPlayerListener(Game.instance);
                            }
                            Game.busy = false;
                            if (Game.pendingTrack >= 0) {
                                requestTrack(Game.pendingTrack, Game.pendingPlays);
                                Game.pendingTrack = -1;
                            }
                        }
                        System.gc();
                        // Value 5 sets bits 1 and 4 with the pause bit clear, so run() goes back
                        // to normal frames; tickMillis restarts frame timing so the paused time is
                        // not counted.
                        Game.stateFlags = 1;
                        Game.stateFlags = 5;
                        tickMillis();
                    }
                    return;
                }
                return;
            }
            // Digit keys are rows 0..9, which have masks 1..512.
            if (Game.codeEntry && mask >= 1L && mask <= 512L) {
                // digit keys feed an 8-digit rolling code
                Game.codeValue *= 10;
                // The row index is the digit, so after keys 1, 2, 3 the value is 123; the modulo
                // keeps the last eight digits, and 10^8 * 10 still fits in an int.
                Game.codeValue = Game.codeValue + (keyIndex(mask) - keyIndex(1L));
                Game.codeValue = Game.codeValue % Game.codeBase;
                // Reaching either fixed value sets one bit of codeResult and starts the entry
                // again.
                switch (Game.codeValue) {
                    case 61363848: {
                        Game.codeResult |= 2;
                        Game.codeValue = 0;
                        break;
                    }
                    case 84836316: {
                        Game.codeResult |= 1;
                        Game.codeValue = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // A press counts as held, latched for the next frame and already seen this frame.
            Game.heldKeys |= mask;
            Game.pressedKeys |= mask;
            Game.pressedNow |= mask;
        }
    }
    
    /**
     * Release clears only the held bit, so a press and release inside one frame is still seen
     * through the latch.
     */
    public final void keyReleased(final int keyCode) {
        final long mask;
        if ((mask = keyMask(keyCode)) != 0L) {
            Game.heldKeys &= ~mask;
        }
    }
    
    /**
     * codeBase becomes 10^8, so codeValue keeps eight digits.
     */
    private static void initKeyEntry() {
        Game.codeBase = 1;
        Game.codeResult = 0;
        Game.codeValue = 0;
        for (int i = 0; i < 8; ++i) {
            Game.codeBase *= 10;
        }
    }
    
    /**
     * lastKeyTime is restarted so the held-key copy in run() starts a fresh interval.
     */
    public static void clearKeys() {
        Game.pressedKeys = 0L;
        Game.pressedNow = 0L;
        Game.heldKeys = 0L;
        Game.stableKeys = 0L;
        Game.lastKeyTime = System.currentTimeMillis();
    }
    
    /**
     * Bit position of a single-bit mask, e.g. 32 gives 5; a mask with no or several bits gives
     * Integer.MIN_VALUE.
     */
    private static int keyIndex(final long mask) {
        for (int i = 0; i < Game.keyCodeTable.length; ++i) {
            if (1L << i == mask) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }
    
    /**
     * True when any bit of mask was latched before this frame started.
     */
    public static boolean isPressed(final long mask) {
        if ((Game.pressedNow & mask) != 0L) {
            return true;
        }
        return false;
    }
    
    /**
     * True when any bit of mask was held as of this frame; run() clears the copy at the end of
     * every frame.
     */
    public static boolean isHeld(final long mask) {
        if ((Game.stableKeys & mask) != 0L) {
            return true;
        }
        return false;
    }
    
    /**
     * Creates a canvas without the setup the public constructor performs.
     */
    protected Game() {
    }
    
    /**
     * Reads "c.p": a volume byte (0 keeps 100), two skipped bytes, and a 16-bit splash delay (0
     * keeps -1). A missing or short file keeps the defaults.
     */
    public Game(final flightct midlet, final Display display) {
        Game.midlet = midlet;
        Game.instance = this;
        Game.splashDelay = -1;
        try {
            final DataInputStream stream = openResource("c.p");
            final byte level;
            if ((level = stream.readByte()) != 0) {
                Game.volume = level;
            }
            stream.readByte();
            stream.readByte();
            final short delay;
            if ((delay = stream.readShort()) != 0) {
                Game.splashDelay = delay;
            }
            stream.close();
        }
        catch (Throwable t) {}
        Game.random = new Random();
        setFullScreenMode(true);
        initKeyEntry();
        tickMillis();
        // Allows pausing from the start, although pauseGame also needs a loaded pack.
        Game.stateFlags |= 0x4;
    }
    
    /**
     * Returns milliseconds since the previous call and makes now the new reference.
     */
    private static long tickMillis() {
        final long elapsed = (Game.nowMillis = System.currentTimeMillis()) - Game.lastTickMillis;
        Game.lastTickMillis = Game.nowMillis;
        return elapsed;
    }
    
    public static void quit() {
        try {
            shutdown();
            Game.midlet.notifyDestroyed();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Looks up "/name" through the MIDlet class, so names are relative to the jar root; a missing
     * resource becomes an IOException.
     */
    private static DataInputStream openResource(final String name) throws IOException, ClassNotFoundException {
        final String path = new StringBuffer().append("/").append(name).toString();
        final InputStream resourceAsStream;
        if ((resourceAsStream = Class.forName("flightct").getResourceAsStream(path)) == null) {
            throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
        }
        return new DataInputStream(resourceAsStream);
    }
    
    /**
     * Paints one of three things: the record error panel, the pause overlay, or the current
     * screen.
     */
    public final void paint(final Graphics graphics) {
        synchronized (graphics) {
            if (Game.recordError != 0) {
                setIcons(31, 32);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 205);
                MenuScreen.paintPanel(graphics, 10, false);
                paintTopBottom(graphics);
            }
            else if ((Game.stateFlags & 0x2) == 2) {
                if (!Game.pauseDrawn) {
                    paintScreen(graphics);
                    graphics.setClip(0, 0, 176, 205);
                    final int left = Game.layout[4];
                    final int top = Game.layout[5];
                    final int width = Game.layout[2];
                    final int height = Game.layout[3];
                    // translucent grey veil over the paused screen
                    final int color = 2004318071;
                    // The veil buffer is allocated on first use and refilled only when its colour
                    // changes.
                    if (Game.bufferPixels == null) {
                        Game.bufferPixels = new int[4096];
                        Game.bufferKey = -1;
                    }
                    if (Game.bufferKey != color) {
                        for (int i = 0; i < 4096; ++i) {
                            Game.bufferPixels[i] = color;
                        }
                        Game.bufferKey = color;
                    }
                    // The veil is tiled in 64-pixel blocks with alpha: a width of 176 takes 3
                    // columns of widths 64, 64 and 48.
                    final int columns = width / 64 + 1;
                    final int rows = height / 64 + 1;
                    int tileX = left;
                    int tileW = 64;
                    for (int j = 0; j < columns; ++j) {
                        if (left + width < tileX + tileW) {
                            tileW = left + width - tileX;
                        }
                        int tileY = top;
                        int tileH = 64;
                        for (int k = 0; k < rows; ++k) {
                            if (top + height < tileY + tileH) {
                                tileH = top + height - tileY;
                            }
                            graphics.setClip(0, 0, 176, 205);
                            graphics.drawRGB(Game.bufferPixels, 0, 64, tileX, tileY, tileW, tileH, true);
                            tileY += 64;
                        }
                        tileX += 64;
                    }
                    setFont(256, Game.layout[24]);
                    paintFrame(graphics, 11, 51, 154, 103, 3, 0, 1, 2, 3, 0, false);
                    graphics.setClip(0, 0, 176, 205);
                    // Text id 2 is drawn vertically and horizontally centred (anchor 3) inside the
                    // framed box.
                    drawWrapped(graphics, 2, 11, 51, 154, 103, 0, 3);
                    Game.pauseDrawn = true;
                }
            }
            else {
                paintScreen(graphics);
            }
        }
    }
    
    /**
     * Main loop until state bit 1 clears. While paused it only repaints every 100 ms; otherwise it
     * sleeps, takes a key snapshot, runs one update of the current screen, applies a pending
     * screen change, and repaints.
     */
    public final void run() {
        while ((Game.stateFlags & 0x1) == 1) {
            try {
                if ((Game.stateFlags & 0x2) == 2) {
                    Thread.sleep(100L);
                    this.repaint();
                    this.serviceRepaints();
                    continue;
                }
            }
            catch (Exception ex) {}
            try {
                Thread.sleep(25L);
            }
            catch (Exception ex2) {}
            Game.nowMillis = System.currentTimeMillis();
            // The first frame measures its gap from itself rather than from time zero.
            if (Game.lastTickMillis == 0L) {
                Game.lastTickMillis = Game.nowMillis;
            }
            final long elapsed = Game.nowMillis - Game.lastTickMillis;
            // Frame gaps longer than splashDelay, such as after the device suspended the thread,
            // pause the game.
            if (Game.splashDelay > 0 && (Game.stateFlags & 0x4) == 4 && elapsed > Game.splashDelay) {
                pauseGame();
            }
            // Tops up each frame to 65 ms: a 40 ms gap sleeps 25 ms more. nowMillis takes the new
            // time unless the sleep overran by a second or more.
            if (Game.capFrames && elapsed < 65L) {
                try {
                    Thread.sleep(65L - elapsed);
                }
                catch (Exception ex3) {}
                final long now;
                if ((now = System.currentTimeMillis()) - Game.nowMillis < 1000L) {
                    Game.nowMillis = now;
                }
            }
            // The held set is copied into stableKeys whenever a press was latched or 15 ms passed
            // since the last copy.
            if (Game.pressedKeys != 0L || System.currentTimeMillis() - Game.lastKeyTime > 15L) {
                Game.stableKeys |= Game.heldKeys;
                Game.lastKeyTime = System.currentTimeMillis();
            }
            // Key input is discarded while keyHoldFrames counts down.
            if (Game.keyHoldFrames > 0) {
                --Game.keyHoldFrames;
                Game.heldKeys = 0L;
                Game.pressedKeys = 0L;
                if (Game.keyHoldFrames == 0) {
                    clearKeys();
                }
            }
            Game.lastTickMillis = Game.nowMillis;
            // The error screen shows for one frame before keys act; then the row-13 key quits and
            // the row-12 key dismisses it.
            if (Game.recordError != 0) {
                if (Game.recordError == 1) {
                    Game.recordError = 2;
                    Game.pressedNow = 0L;
                }
                if (Game.recordError == 2) {
                    if (isPressed(8192L)) {
                        quit();
                    }
                    else if (isPressed(4096L)) {
                        Game.recordError = 0;
                    }
                }
            }
            else if ((Game.stateFlags & 0x2) != 2) {
                // Presses latched before this point are this frame's presses; later ones wait for
                // the next frame.
                Game.pressedNow = Game.pressedKeys;
                Game.pressedKeys = 0L;
                switch (Game.screenId) {
                    // Screen 0 sets up the layout, loads or creates the saved record, resets menu
                    // state, allocates sprite and animation holders, and requests screen 10.
                    case 0: {
                        Game.stateFlags &= ~4;
                        Game.introDone = false;
                        Game.layout = null;
                        (Game.layout = new int[145])[0] = 176;
                        // Screen and play area are fixed at 176 x 205 with the area at the origin;
                        // [6] and [7] hold a reference size used by later comparisons.
                        Game.layout[1] = 205;
                        Game.layout[2] = Game.layout[0];
                        Game.layout[3] = Game.layout[1];
                        Game.layout[4] = 0;
                        Game.layout[5] = 0;
                        Game.layout[6] = 176;
                        Game.layout[7] = 236;
                        // 176 wide and 205 tall is portrait, so landscape is false.
                        if (Game.layout[2] > Game.layout[3]) {
                            Game.landscape = true;
                        }
                        else {
                            Game.landscape = false;
                        }
                        // Aspect ratio in 10-bit fixed point: 176 * 1024 / 205 = 879, below the
                        // 1843 threshold, so wideScreen is false.
                        final int heightFixed = Game.layout[3] << 10;
                        final int widthFixed = Game.layout[2] << 10;
                        final int ratio = (widthFixed << 10) / heightFixed;
                        if (ratio > 1843) {
                            Game.wideScreen = true;
                        }
                        else {
                            Game.wideScreen = false;
                        }
                        Game.layout[8] = 75;
                        Game.layout[9] = 64;
                        Game.layout[10] = Game.layout[3] - 14;
                        Game.layout[11] = Game.layout[3] - 28;
                        Game.layout[12] = 28;
                        Game.layout[13] = 4;
                        Game.layout[14] = -1;
                        Game.layout[15] = -1;
                        Game.layout[16] = 1;
                        Game.layout[17] = 3;
                        Game.layout[18] = 2;
                        Game.layout[19] = 28;
                        Game.layout[20] = 45;
                        Game.layout[21] = 14;
                        Game.layout[143] = Game.layout[144] = Game.layout[20];
                        Game.layout[22] = 223;
                        Game.layout[23] = 5;
                        Game.layout[24] = 14;
                        Game.layout[25] = 2;
                        // Half the height minus an eighth: 102 - 25 = 77.
                        Game.layout[26] = (Game.layout[1] >> 1) - (Game.layout[1] >> 3);
                        Game.layout[27] = (Game.layout[1] >> 1) - (Game.layout[1] >> 3);
                        Game.layout[28] = Game.layout[3] / 8;
                        Game.layout[29] = Game.layout[3] / 8;
                        Game.layout[30] = Game.layout[4] + 20;
                        Game.layout[31] = 100;
                        Game.layout[32] = 75;
                        Game.layout[33] = (Game.layout[1] >> 2) + (Game.layout[1] >> 3);
                        Game.layout[34] = (Game.layout[1] >> 1) - (Game.layout[1] >> 5) + 4;
                        Game.layout[35] = 164;
                        Game.layout[36] = Game.layout[4] + 30;
                        Game.layout[37] = 87;
                        Game.layout[38] = 35;
                        // Rows that fit below the top area: (205 - 87 - 14) / 35 = 2, limited to
                        // at most 6.
                        Game.layout[39] = (Game.layout[1] - Game.layout[37] - Game.layout[21]) / Game.layout[38];
                        if (Game.layout[39] > 6) {
                            Game.layout[39] = 6;
                        }
                        if (Game.wideScreen) {
                            Game.layout[40] = Game.layout[2] / 2;
                        }
                        else {
                            Game.layout[40] = 134;
                        }
                        Game.layout[46] = 140;
                        // Centres a 140-wide block: (176 - 140) >> 1 = 18, since subtraction binds
                        // tighter than the shift.
                        Game.layout[47] = Game.layout[2] - Game.layout[46] >> 1;
                        Game.layout[48] = 114;
                        Game.layout[49] = Game.layout[2] - Game.layout[48] >> 1;
                        // 205 is not above the reference 236, so [41] = 102 - 34 = 68 and [44] =
                        // 102 - 5 = 97.
                        if (Game.layout[1] > Game.layout[7]) {
                            Game.layout[41] = 85;
                            Game.layout[44] = Game.layout[1] - 125;
                        }
                        else {
                            Game.layout[41] = Game.layout[3] / 2 - Game.layout[3] / 6;
                            Game.layout[44] = (Game.layout[1] >> 1) - 5;
                        }
                        Game.layout[42] = 0;
                        Game.layout[43] = 0;
                        Game.layout[45] = 30;
                        Game.layout[50] = Game.layout[2] * 3 / 4;
                        Game.layout[51] = 8;
                        Game.layout[53] = 7;
                        Game.layout[52] = (Game.layout[2] - Game.layout[53]) / 2;
                        if (Game.landscape && Game.layout[50] > Game.layout[6]) {
                            Game.layout[50] = Game.layout[6];
                        }
                        Game.layout[57] = 41;
                        Game.layout[58] = 40;
                        Game.layout[59] = 12;
                        // Portrait keeps [59] at 12 and uses 11 and 19 for [60] and [61].
                        if (Game.landscape) {
                            Game.layout[59] += 8;
                        }
                        if (Game.landscape) {
                            Game.layout[60] = 5;
                            Game.layout[61] = 11;
                        }
                        else {
                            Game.layout[60] = 11;
                            Game.layout[61] = 19;
                        }
                        Game.layout[62] = -2;
                        // The entries from here on are percentages of the base size [8] = 75, e.g.
                        // 25% gives 18 and -35% gives -26.
                        Game.layout[63] = 25 * Game.layout[8] / 100;
                        Game.layout[64] = 37;
                        Game.layout[65] = 1;
                        Game.layout[66] = 2;
                        Game.layout[67] = 3;
                        Game.layout[68] = 1;
                        Game.layout[69] = 2;
                        Game.layout[70] = 4;
                        Game.layout[71] = 3;
                        Game.layout[72] = 2;
                        Game.layout[73] = 1;
                        Game.layout[74] = 3;
                        Game.layout[75] = 1;
                        Game.layout[76] = 361;
                        Game.layout[77] = 0 * Game.layout[8] / 100;
                        Game.layout[78] = -35 * Game.layout[8] / 100;
                        Game.layout[79] = 47 * Game.layout[8] / 100;
                        Game.layout[80] = -35 * Game.layout[8] / 100;
                        Game.layout[81] = 47 * Game.layout[8] / 100;
                        Game.layout[82] = 75 * Game.layout[8] / 100;
                        Game.layout[83] = 0 * Game.layout[8] / 100;
                        Game.layout[84] = 75 * Game.layout[8] / 100;
                        Game.layout[85] = 0 * Game.layout[8] / 100;
                        Game.layout[86] = -61 * Game.layout[8] / 100;
                        Game.layout[87] = -57 * Game.layout[8] / 100;
                        Game.layout[88] = -61 * Game.layout[8] / 100;
                        Game.layout[89] = -57 * Game.layout[8] / 100;
                        Game.layout[90] = 22 * Game.layout[8] / 100;
                        Game.layout[91] = 0 * Game.layout[8] / 100;
                        Game.layout[92] = 22 * Game.layout[8] / 100;
                        Game.layout[93] = -50 * Game.layout[8] / 100;
                        Game.layout[94] = 0 * Game.layout[8] / 100;
                        Game.layout[95] = -50 * Game.layout[8] / 100;
                        Game.layout[96] = -38 * Game.layout[8] / 100;
                        Game.layout[97] = -17 * Game.layout[8] / 100;
                        Game.layout[98] = -38 * Game.layout[8] / 100;
                        Game.layout[99] = -17 * Game.layout[8] / 100;
                        Game.layout[100] = -69 * Game.layout[8] / 100;
                        Game.layout[101] = -50 * Game.layout[8] / 100;
                        Game.layout[102] = 0 * Game.layout[8] / 100;
                        Game.layout[103] = -50 * Game.layout[8] / 100;
                        Game.layout[104] = 83 * Game.layout[8] / 100;
                        Game.layout[105] = 27 * Game.layout[8] / 100;
                        Game.layout[106] = 83 * Game.layout[8] / 100;
                        Game.layout[107] = 27 * Game.layout[8] / 100;
                        Game.layout[108] = 55 * Game.layout[8] / 100;
                        Game.layout[109] = 0 * Game.layout[8] / 100;
                        Game.layout[110] = 22 * Game.layout[8] / 100;
                        Game.layout[111] = -57 * Game.layout[8] / 100;
                        Game.layout[112] = 22 * Game.layout[8] / 100;
                        Game.layout[113] = -58 * Game.layout[8] / 100;
                        Game.layout[114] = -29 * Game.layout[8] / 100;
                        Game.layout[115] = 10 * Game.layout[8] / 100;
                        Game.layout[116] = -29 * Game.layout[8] / 100;
                        Game.layout[117] = 0 * Game.layout[8] / 100;
                        Game.layout[118] = 66 * Game.layout[8] / 100;
                        Game.layout[119] = 70 * Game.layout[8] / 100;
                        Game.layout[120] = 66 * Game.layout[8] / 100;
                        Game.layout[121] = 70 * Game.layout[8] / 100;
                        Game.layout[122] = -35 * Game.layout[8] / 100;
                        Game.layout[123] = 15 * Game.layout[8] / 100;
                        Game.layout[124] = -35 * Game.layout[8] / 100;
                        Game.layout[125] = -50 * Game.layout[8] / 100;
                        Game.layout[126] = 0 * Game.layout[8] / 100;
                        Game.layout[127] = -50 * Game.layout[8] / 100;
                        Game.layout[128] = -38 * Game.layout[8] / 100;
                        Game.layout[129] = -17 * Game.layout[8] / 100;
                        Game.layout[130] = -38 * Game.layout[8] / 100;
                        Game.layout[131] = -17 * Game.layout[8] / 100;
                        Game.layout[132] = -69 * Game.layout[8] / 100;
                        Game.layout[133] = -50 * Game.layout[8] / 100;
                        Game.layout[134] = 0 * Game.layout[8] / 100;
                        Game.layout[135] = -50 * Game.layout[8] / 100;
                        Game.layout[136] = 83 * Game.layout[8] / 100;
                        Game.layout[137] = 26 * Game.layout[8] / 100;
                        Game.layout[138] = 83 * Game.layout[8] / 100;
                        Game.layout[139] = 26 * Game.layout[8] / 100;
                        Game.layout[140] = 56 * Game.layout[8] / 100;
                        Game.hudX = 0;
                        Game.hudY = 0;
                        Game.panelW = 0;
                        Game.barLeft = 0;
                        Game.barRight = 0;
                        Game.barH = 0;
                        Game.rightEdgeX = 0;
                        Game.rightEdgeY = 0;
                        Game.topY = 0;
                        Game.pulseX = 0;
                        Game.hudLabelY = 0;
                        Game.resetLayout = true;
                        Game.soundOn = false;
                        // Fresh zeroed statistics come first so a missing or short record leaves
                        // zeros.
                        initStats();
                        final ByteArrayInputStream record;
                        // Record layout: 4 averages, 4 bests, 4 last scores, 4 totals, 4 maxima, 4
                        // x 11 counters, 4 play counts (68 little-endian ints), then one state
                        // byte. The order must match saveProgress.
                        if ((record = readRecord(0)) != null && record.available() != 0) {
                            for (int i = 0; i < 4; ++i) {
                                Game.averages[i] = readInt(record);
                            }
                            for (int j = 0; j < 4; ++j) {
                                Game.bests[j] = readInt(record);
                            }
                            for (int k = 0; k < 4; ++k) {
                                Game.lastScores[k] = readInt(record);
                            }
                            for (int l = 0; l < 4; ++l) {
                                Game.totalScores[l] = readInt(record);
                            }
                            for (int i2 = 0; i2 < 4; ++i2) {
                                Game.maxScores[i2] = readInt(record);
                            }
                            for (int kind = 0; kind < 4; ++kind) {
                                for (int counter = 0; counter < 11; ++counter) {
                                    Game.counterTotals[kind][counter] = readInt(record);
                                }
                            }
                            for (int k2 = 0; k2 < 4; ++k2) {
                                Game.playCounts[k2] = readInt(record);
                            }
                            // -1 here means the record ended before the state byte.
                            Game.savedState = record.read();
                        }
                        else {
                            // With no record yet, the zeroed statistics are written right away so
                            // record 1 has content.
                            saveProgress();
                        }
                        Game.topIcon = 53;
                        Game.bottomIcon = 53;
                        Game.stepIndex = 0;
                        Game.stepCount = 0;
                        Game.stepWidth = 0;
                        Game.transitioning = false;
                        Game.showingHint = false;
                        Game.hintSprite = 0;
                        Game.hintHeight = 0;
                        Game.retryPending = false;
                        Game.menuBarWidth = 0;
                        Game.loadBuffer = null;
                        Game.screenSprite = null;
                        Game.menuSprite = null;
                        Game.backBuffer = null;
                        Game.backW = 0;
                        Game.backH = 0;
                        // Compares the trimmed MIDlet-Vendor property with a fixed string; the
                        // result decides at the end of the first loading sequence whether screen
                        // 108 opens.
                        Game.vendorOk = Game.midlet.getAppProperty("MIDlet-Vendor").trim().equals("Sample Studio Corp.");
                        Game.menuTimer = 0;
                        Game.bufferPixels = null;
                        Game.bufferKey = 0;
                        Game.ringPixels = null;
                        Game.hudX = 0;
                        Game.hudY = 0;
                        Game.panelW = 0;
                        Game.barLeft = 0;
                        Game.barRight = 0;
                        Game.barH = 0;
                        Game.rightEdgeX = 0;
                        Game.rightEdgeY = 0;
                        Game.topY = 0;
                        Game.pulseX = 0;
                        Game.pauseDrawn = true;
                        Game.flashCounter = -1;
                        Game.blinkTick = 0;
                        MenuScreen.activeSlot = -1;
                        MenuScreen.scrollX = 0;
                        MenuScreen.scrollY = 0;
                        MenuScreen.targetX = 0;
                        MenuScreen.targetY = 0;
                        MenuScreen.frameCount = 0;
                        MenuScreen.pendingSlot = -1;
                        MenuScreen.firstRow = 0;
                        MenuScreen.rowHeight = 0;
                        MenuScreen.visibleRows = 0;
                        MenuScreen.pageCount = 0;
                        MenuScreen.pageIndex = 0;
                        MenuScreen.itemX = 0;
                        MenuScreen.itemY = 0;
                        MenuScreen.itemWidth = 0;
                        MenuScreen.itemHeight = 0;
                        MenuScreen.hintX = 0;
                        MenuScreen.hintY = 0;
                        MenuScreen.hintWidth = 0;
                        MenuScreen.hintHeight = 0;
                        MenuScreen.scrollStep = 0;
                        MenuScreen.dragging = false;
                        MenuScreen.scrollDelay = 0;
                        MenuScreen.hintVisible = false;
                        MenuScreen.menuItems = null;
                        MenuScreen.items = new int[18][];
                        MenuScreen.labels = new int[18][];
                        MenuScreen.types = new int[18];
                        MenuScreen.params = new int[18][];
                        MenuScreen.cursor = new int[18];
                        MenuScreen.flags = new int[18];
                        MenuScreen.firstVisible = new int[18];
                        MenuScreen.visibleCount = new int[18];
                        MenuScreen.widths = new int[18][];
                        MenuScreen.maxWidths = new int[18];
                        for (int l2 = 0; l2 < 18; ++l2) {
                            MenuScreen.items[l2] = null;
                            MenuScreen.labels[l2] = null;
                            MenuScreen.types[l2] = 0;
                            MenuScreen.params[l2] = null;
                            MenuScreen.cursor[l2] = 0;
                            MenuScreen.flags[l2] = 0;
                            MenuScreen.firstVisible[l2] = 0;
                            MenuScreen.visibleCount[l2] = 0;
                            MenuScreen.widths[l2] = null;
                            MenuScreen.maxWidths[l2] = 0;
                        }
                        // The background buffer matches the play area and is painted by
                        // paintOverlayPrep and loading step 10 of screen 70.
                        Game.backW = Game.layout[2];
                        Game.backH = Game.layout[3];
                        Game.backBuffer = Image.createImage(Game.backW, Game.backH);
                        Game.sprites = new Sprite[49];
                        Game.buttonStates = new Animation[11];
                        for (int n23 = 0; n23 < 11; ++n23) {
                            Game.buttonStates[n23] = new Animation();
                        }
                        Game.hudBar = new Animation();
                        Game.scoreBar = new Animation();
                        Game.effectBar = new Animation();
                        Game.playerState = new Playfield();
                        Game.newBest = false;
                        Game.kind = 0;
                        Game.stageIndex = 31;
                        Game.loadB = 0;
                        Game.startKind = 1;
                        Game.secondKind = 2;
                        Game.loadA = 0;
                        Game.shownIndex = 0;
                        Game.slot2 = 35;
                        Game.loadD = 0;
                        Game.loadC = 0;
                        Game.bonusCounts = new int[4];
                        Game.flashTimer = 0;
                        // Entries 0 and 1 of the "ld" bank make the progress sprite; its frame 1
                        // width offsets the loading bar.
                        selectBank("ld", Game.ldTable);
                        Game.menuSprite = loadSprite(0);
                        releaseStream();
                        Game.menuBarWidth = Game.menuSprite.widths[1];
                        // After a failed save the fonts, texts and pack are loaded here rather
                        // than during the loading sequence, which then skips them.
                        if (Game.saveFailed == 1) {
                            selectBank("mg", Game.mgTable);
                            reloadSprite(2, 4);
                            loadSpriteSlot(3, 4);
                            reloadSprite(0, 3);
                            loadSpriteSlot(1, 3);
                            releaseStream();
                            initBanks();
                            loadBank(0);
                            initCaches();
                            loadShapeTable();
                            if (Game.savedState != -1 && Game.savedState != 0) {
                                setPack(Game.savedState - 2);
                            }
                            else {
                                setPack(0);
                            }
                            loadPack(0);
                        }
                        Game.showWaiting = true;
                        // Screen 10 is entered at the end of this frame, where enterScreen(10, 15)
                        // starts its loading sequence.
                        requestScreen(10);
                        break;
                    }
                    // Loading sequence for the first menu: each frame runs one step, and when
                    // advanceStep reports the end the HUD geometry is computed and the first menu
                    // opens.
                    case 10: {
                        switch (Game.stepIndex) {
                            case 0: {
                                selectBank("mg", Game.mgTable);
                                // Sprite slots are filled by pairs: reloadSprite reads the frame
                                // entry and loadSpriteSlot the image entry for the same slot.
                                reloadSprite(4, 5);
                                loadSpriteSlot(5, 5);
                                if (Game.saveFailed == 1) {
                                    releaseStream();
                                }
                                else {
                                    reloadSprite(2, 4);
                                    loadSpriteSlot(3, 4);
                                    reloadSprite(0, 3);
                                    loadSpriteSlot(1, 3);
                                    releaseStream();
                                    initBanks();
                                    loadBank(0);
                                }
                                // Banks 2 and 1 are loaded after bank 0; loadBank skips any bank
                                // already stored.
                                loadBank(2);
                                loadBank(1);
                                setFont(256, Game.layout[24]);
                                break;
                            }
                            case 1: {
                                if (Game.saveFailed != 1) {
                                    initCaches();
                                    loadShapeTable();
                                    if (Game.savedState != -1 && Game.savedState != 0) {
                                        setPack(Game.savedState - 1);
                                    }
                                    else {
                                        setPack(0);
                                    }
                                    loadPack(0);
                                    Game.showWaiting = true;
                                }
                                break;
                            }
                            case 2: {
                                selectBank("r", Game.rTable);
                                reloadSprite(76, 44);
                                loadSpriteSlot(77, 44);
                                break;
                            }
                            case 3: {
                                reloadSprite(78, 45);
                                loadSpriteSlot(79, 45);
                                break;
                            }
                            case 4: {
                                reloadSprite(80, 46);
                                loadSpriteSlot(81, 46);
                                break;
                            }
                            case 5: {
                                reloadSprite(64, 38);
                                loadSpriteSlot(65, 38);
                                break;
                            }
                            case 7: {
                                reloadSprite(82, 47);
                                loadSpriteSlot(83, 47);
                                releaseStream();
                                break;
                            }
                            case 8: {
                                System.gc();
                                break;
                            }
                            case 9: {
                                // From here cancelTrack and pauseTrack can use the handshake,
                                // since musicLoop answers it.
                                Game.ownsThread = true;
                                Game.musicThread = new MusicThread(Game.instance);
                                new Thread(Game.musicThread).start();
                                break;
                            }
                            case 10: {
                                selectBank("s", Game.sTable);
                                Game.screenSprite = loadSprite(0);
                                releaseStream();
                                Game.splashFrame = 0;
                                Game.menuTimer = 595;
                                Game.bufferKey = -1;
                                break;
                            }
                            case 11: {
                                selectBank("r", Game.rTable);
                                reloadSprite(72, 42);
                                loadSpriteSlot(73, 42);
                                releaseStream();
                                break;
                            }
                            case 12: {
                                try {
                                    // A missing property makes trim throw, which the catch turns
                                    // into no info URL.
                                    if ((Game.infoUrl = Game.midlet.getAppProperty("MIDlet-Info-URL").trim()).length() > 0) {
                                        Game.hasInfoUrl = true;
                                    }
                                }
                                catch (Exception ex4) {
                                    Game.hasInfoUrl = false;
                                }
                                break;
                            }
                            case 14: {
                                // Loading has reached the point where pausing can be allowed.
                                Game.stateFlags |= 0x4;
                                System.gc();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        System.gc();
                        if (advanceStep()) {
                            setFont(256, Game.layout[24]);
                            // Vertical position for the hint box, centred in the space above the
                            // bottom bar.
                            Game.hudLabelY = (Game.layout[3] - Game.layout[12] - Game.lineHeight >> 1) - (Game.layout[27] + (Game.layout[3] >> 4) >> 1);
                            if (Game.sprites != null && Game.sprites[45] != null) {
                                final Sprite frame = Game.sprites[45];
                                // The HUD edges are taken from frame offsets of sprite 45,
                                // measured from the play-area origin.
                                Game.hudX = Game.layout[4] - frame.offsetX(8);
                                Game.hudY = Game.layout[5] - frame.offsetY(8);
                                Game.panelW = Game.layout[4] - frame.offsetX(3);
                                Game.barLeft = Game.layout[4] - frame.offsetX(5);
                                Game.barRight = Game.layout[2] - frame.widths[1];
                                Game.barH = frame.heights[1];
                                Game.rightEdgeX = Game.layout[4] - frame.offsetX(6);
                                Game.rightEdgeY = Game.layout[5] - frame.offsetY(6);
                                Game.topY = Game.layout[5] - frame.offsetY(7);
                                if (Game.sprites[46] != null) {
                                    Game.pulseX = Game.sprites[46].heights[0] / 7;
                                }
                            }
                            paintOverlayPrep();
                            MenuScreen.setup(true);
                            // With no saved state and a failed vendor check, the sequence ends on
                            // screen 108 with menu 17 instead of the hint.
                            if ((Game.savedState == -1 || Game.savedState == 0) && !Game.vendorOk) {
                                requestScreen(108);
                                MenuScreen.open(17, -1);
                                break;
                            }
                            showHint();
                        }
                        break;
                    }
                    // Keeps repainting the background until the first key, then frees sprites 45
                    // and 46, which are needed only for that.
                    case 20: {
                        if (!Game.introDone) {
                            paintOverlayPrep();
                        }
                        if (!Game.introDone && (Game.pressedNow != 0L || Game.heldKeys != 0L)) {
                            Game.introDone = true;
                            Game.sprites[45] = null;
                            Game.sprites[46] = null;
                        }
                        if (!Game.transitioning) {
                            MenuScreen.update(MenuScreen.activeSlot);
                        }
                        break;
                    }
                    // Each splash frame lasts 60 frames (595 down by 10 until below 0). The first
                    // timeout moves to frame 1; the second clears resetLayout and requests screen
                    // 50.
                    case 30: {
                        if (!Game.transitioning) {
                            boolean wrapped;
                            if ((Game.menuTimer -= 10) < 0) {
                                Game.bufferPixels = null;
                                if (Game.splashFrame == 1) {
                                    Game.resetLayout = false;
                                }
                                Game.splashFrame = 1;
                                Game.menuTimer = 595;
                                Game.bufferKey = -1;
                                wrapped = true;
                            }
                            else {
                                wrapped = false;
                            }
                            if (wrapped && !Game.resetLayout) {
                                Game.screenSprite = null;
                                requestScreen(50);
                            }
                        }
                        break;
                    }
                    // Title screen: blinkTick runs 12 down to -11, and paintScreen shows the
                    // prompt while it is positive, 12 frames out of every 24.
                    case 50: {
                        if (!Game.transitioning) {
                            if (--Game.blinkTick <= -12) {
                                Game.blinkTick = 12;
                            }
                            // The row-5 key starts play through screen 80 and menu 0.
                            if (isPressed(32L)) {
                                Game.retryPending = true;
                                Game.blinkTick = -1;
                                Game.sprites[47] = null;
                                System.gc();
                                requestScreen(80);
                                MenuScreen.open(0, -1);
                            }
                            break;
                        }
                        // The title's loading sequence (6 steps from enterScreen) ends by starting
                        // looping track 0.
                        switch (Game.stepIndex) {
                            case 1: {
                                selectBank("r", Game.rTable);
                                reloadSprite(0, 6);
                                loadSpriteSlot(1, 6);
                                break;
                            }
                            case 2: {
                                reloadSprite(74, 43);
                                loadSpriteSlot(75, 43);
                                break;
                            }
                            case 3: {
                                reloadSprite(84, 48);
                                loadSpriteSlot(85, 48);
                                break;
                            }
                            case 4: {
                                releaseStream();
                                break;
                            }
                            case 5: {
                                System.gc();
                                requestTrack(32768, 1);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        advanceStep();
                        break;
                    }
                    // Screen 70 is play: phase 1 runs the round until game over, then the result
                    // handling below.
                    case 70: {
                        if (!Game.transitioning) {
                            final Playfield field = Game.playerState;
                            switch (field.phase) {
                                case 0: {
                                    field.phase = 1;
                                    break;
                                }
                                case 1: {
                                    tickFlash();
                                    if (Game.sprites != null && Game.sprites[8] != null) {
                                        if (Game.flashTimer > 0) {
                                            Game.flashTimer--;
                                        }
                                        // The row-11 key toggles sound; the sound icon then shows
                                        // for 20 frames through paintHint.
                                        if (isPressed(2048L)) {
                                            Game.flashTimer = 20;
                                            setSound(!Game.soundOn);
                                        }
                                    }
                                    if (!field.gameOver) {
                                        if (field.runTimer != 0) {
                                            setIcons(226, 132);
                                        }
                                    }
                                    if (field.gameOver) {
                                        if ((Game.newBest || field.resultDelay != 0) && !Game.newBest) {
                                            setIcons(53, 53);
                                        }
                                    }
                                    else if (isPressed(8192L) && field.runTimer != 0) {
                                        Game.flashTimer = 0;
                                        pauseTrack();
                                        MenuScreen.cursor[7] = MenuScreen.indexOf(7, 146);
                                        requestScreen(104);
                                        MenuScreen.open(7, -1);
                                    }
                                    // The row-10 key switches the base speed between 75% and 150%
                                    // of layout[8], i.e. between 56 and 112.
                                    if (isPressed(1024L) && field.runTimer != 0) {
                                        field.speedFlash = 180;
                                        if (field.baseSpeed == 75 * Game.layout[8] / 100) {
                                            field.baseSpeed = 150 * Game.layout[8] / 100;
                                        }
                                        else {
                                            field.baseSpeed = 75 * Game.layout[8] / 100;
                                        }
                                    }
                                    if (field.runTimer != 0) {
                                        // Charging (boostDir 1): boostStore follows boostLevel *
                                        // boostMax / 240, e.g. level 120 with max 100 gives 50,
                                        // and is held at boostMax. The row-12 key starts
                                        // discharging and locks the direction for 30 frames.
                                        if (field.boostDir == 1) {
                                            if (isPressed(4096L)) {
                                                field.boostDir = -1;
                                                field.boostStore = field.boostLevel * field.boostMax / 240;
                                                field.boostLevel = 0;
                                                field.boostLock = 30;
                                            }
                                            else {
                                                field.boostStore = field.boostLevel * field.boostMax / 240;
                                                if (field.boostStore > field.boostMax) {
                                                    field.boostLevel--;
                                                    field.boostStore = field.boostMax;
                                                }
                                            }
                                            field.boostLevel += field.boostDir;
                                        }
                                        // Discharging lowers boostLevel each frame until store
                                        // plus level * max / 120 drops below zero, then both are
                                        // zeroed; charging resumes only once both are zero.
                                        if (field.boostDir == -1) {
                                            if (field.boostStore == 0 && field.boostLevel == 0) {
                                                field.boostDir = 1;
                                            }
                                            else {
                                                field.boostLevel += field.boostDir;
                                                if (field.boostStore + field.boostLevel * field.boostMax / 120 < 0) {
                                                    field.boostStore = 0;
                                                    field.boostLevel = 0;
                                                }
                                            }
                                            field.boostLock--;
                                        }
                                    }
                                    // While discharging, speed falls to 10% of the base: 56
                                    // becomes 5.
                                    if (field.boostDir == 1) {
                                        field.speed = field.baseSpeed;
                                    }
                                    else {
                                        field.speed = field.baseSpeed * 10 / 100;
                                    }
                                    if (field.boostLock > 0) {
                                        field.boostDir = -1;
                                    }
                                    if (!field.gameOver) {
                                        field.tick++;
                                        // Counts down the delay before the next plane; for kind 3
                                        // a due special plane skips the delay.
                                        if (field.spawnDelay > 0 && (field.tick - field.lastSpecial <= field.specialInterval || Game.kind != 3 || field.noSpecial)) {
                                            field.spawnDelay--;
                                        }
                                        else if (field.planeCount < 8) {
                                            // Spawns into the first empty plane slot of eight, at
                                            // most one per frame.
                                            for (int slot = 0; slot < 8; ++slot) {
                                                if (field.planes[slot].state == 0) {
                                                    // Heading is a random 2..6, later rotated by a fixed
                                                    // amount for each edge.
                                                    int heading = 2 + (Game.random.nextInt() & 0x7FFFFFFF) % 5;
                                                    int type = -1;
                                                    int entry = -1;
                                                    // The retry loop always runs once (tries starts at
                                                    // 100) and repeats while type and entry both equal
                                                    // the previous spawn's, for at most 100 tries.
                                                    int tries = 100;
                                                    int pick;
                                                    // avoid repeating the previous type and entry point
                                                    for (; (field.lastKind[0] == type && field.lastEntry[0] == entry || tries == 100) && tries > 0; entry = pick) {
                                                        tries--;
                                                        // For kind 3, once specialInterval frames have
                                                        // passed, type 4 is used and the next interval is
                                                        // 461..1230 frames.
                                                        if (field.tick - field.lastSpecial > field.specialInterval && Game.kind == 3 && !field.noSpecial) {
                                                            field.lastSpecial = field.tick;
                                                            field.specialInterval = 461 + (Game.random.nextInt() & 0x7FFFFFFF) % 770;
                                                            type = 4;
                                                        }
                                                        else {
                                                            int kindTotal = 0;
                                                            for (int k = 0; k < 4; ++k) {
                                                                kindTotal += field.kindWeights[k][field.difficulty];
                                                            }
                                                            // Weighted pick: a roll in 0..total walks the
                                                            // weights. Weights 3, 5, 2, 0 with roll 7: 7 > 3
                                                            // leaves 4, and 5 >= 4 stops at type 1.
                                                            int kindRoll = 0 + (Game.random.nextInt() & 0x7FFFFFFF) % (kindTotal + 1);
                                                            int kindPick = 0;
                                                            for (; field.kindWeights[kindPick][field.difficulty] < kindRoll; kindRoll -= field.kindWeights[kindPick][field.difficulty], kindPick++) {}
                                                            type = kindPick;
                                                        }
                                                        int entryTotal = 0;
                                                        for (int k = 0; k < 4; ++k) {
                                                            entryTotal += field.entryWeights[k][field.difficulty];
                                                        }
                                                        // The entry point is picked from entryWeights the
                                                        // same way.
                                                        int entryRoll = 0 + (Game.random.nextInt() & 0x7FFFFFFF) % (entryTotal + 1);
                                                        pick = 0;
                                                        for (; field.entryWeights[pick][field.difficulty] < entryRoll; entryRoll -= field.entryWeights[pick][field.difficulty], pick++) {}
                                                    }
                                                    field.lastKind[0] = type;
                                                    field.lastEntry[0] = entry;
                                                    // Difficulty rises by one for every non-special
                                                    // spawn, up to maxDifficulty.
                                                    if (field.difficulty < field.maxDifficulty && type != 4) {
                                                        field.difficulty++;
                                                    }
                                                    field.nextWave();
                                                    // Delay ranges are scaled by delayScale percent and
                                                    // divided by 65, the frame period run() aims for:
                                                    // 1300..2600 at 100% gives 20..40 frames.
                                                    if (field.delayRange[1][field.difficulty] > field.delayRange[0][field.difficulty]) {
                                                        field.spawnDelay = field.delayRange[0][field.difficulty] * field.delayScale / 100 / 65 + (Game.random.nextInt() & 0x7FFFFFFF) % (field.delayRange[1][field.difficulty] * field.delayScale / 100 / 65 - field.delayRange[0][field.difficulty] * field.delayScale / 100 / 65 + 1);
                                                    }
                                                    else {
                                                        field.spawnDelay = field.delayRange[1][field.difficulty] * field.delayScale / 100 / 65;
                                                    }
                                                    // Each speedup multiplies the delay by
                                                    // speedupPercent with rounding: 40 at 80% twice
                                                    // gives 32 and then 26.
                                                    for (int k = 0; k < field.speedupCount; ++k) {
                                                        field.spawnDelay = (field.spawnDelay * field.speedupPercent + 50) / 100;
                                                    }
                                                    // Type 4 maps entries 0..3 onto points 19, 16, 17
                                                    // and 18, which spawn plane type 10.
                                                    int point = 0;
                                                    if (type != 4) {
                                                        point = field.entryPoints[type][entry];
                                                    }
                                                    else {
                                                        switch (entry) {
                                                            case 0: {
                                                                point = 19;
                                                                break;
                                                            }
                                                            case 1: {
                                                                point = 16;
                                                                break;
                                                            }
                                                            case 2: {
                                                                point = 17;
                                                                break;
                                                            }
                                                            case 3: {
                                                                point = 18;
                                                                break;
                                                            }
                                                            default: {
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    // Points 0..3 are on the top edge at 25/40/60/75% of
                                                    // the width, 4..7 on the right edge, 8..11 on the
                                                    // bottom and 12..15 on the left, each 3 pixels
                                                    // inside the area. Point 1 gives x = 3 + 170 * 40 /
                                                    // 100 = 71 and y = 3.
                                                    switch (point) {
                                                        case 0: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6) * 25 / 100, Game.layout[5] + 3, heading + 8, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 1: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6) * 40 / 100, Game.layout[5] + 3, heading + 8, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 2: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6) * 60 / 100, Game.layout[5] + 3, heading + 8, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 3: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6) * 75 / 100, Game.layout[5] + 3, heading + 8, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 4: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6), Game.layout[5] + 3 + (Game.layout[3] - 6) * 25 / 100, (heading + 12) % 16, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 5: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6), Game.layout[5] + 3 + (Game.layout[3] - 6) * 40 / 100, (heading + 12) % 16, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 6: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6), Game.layout[5] + 3 + (Game.layout[3] - 6) * 60 / 100, (heading + 12) % 16, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 7: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6), Game.layout[5] + 3 + (Game.layout[3] - 6) * 75 / 100, (heading + 12) % 16, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 8: {
                                                            // At the bottom-left spot headings 2 and 3 are
                                                            // replaced by 6 and 5; the bottom-right spot swaps
                                                            // them the other way.
                                                            if (heading == 2) {
                                                                heading = 6;
                                                            }
                                                            if (heading == 3) {
                                                                heading = 5;
                                                            }
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6) * 25 / 100, Game.layout[5] + 3 + (Game.layout[3] - 6), heading, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 9: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6) * 40 / 100, Game.layout[5] + 3 + (Game.layout[3] - 6), heading, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 10: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6) * 60 / 100, Game.layout[5] + 3 + (Game.layout[3] - 6), heading, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 11: {
                                                            if (heading == 6) {
                                                                heading = 2;
                                                            }
                                                            if (heading == 5) {
                                                                heading = 3;
                                                            }
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6) * 75 / 100, Game.layout[5] + 3 + (Game.layout[3] - 6), heading, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 12: {
                                                            field.spawn(slot, Game.layout[4] + 3, Game.layout[5] + 3 + (Game.layout[3] - 6) * 25 / 100, heading + 4, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 13: {
                                                            field.spawn(slot, Game.layout[4] + 3, Game.layout[5] + 3 + (Game.layout[3] - 6) * 40 / 100, heading + 4, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 14: {
                                                            field.spawn(slot, Game.layout[4] + 3, Game.layout[5] + 3 + (Game.layout[3] - 6) * 60 / 100, heading + 4, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        case 15: {
                                                            field.spawn(slot, Game.layout[4] + 3, Game.layout[5] + 3 + (Game.layout[3] - 6) * 75 / 100, heading + 4, field.kindTypes[type]);
                                                            break;
                                                        }
                                                        // Points 16..19 are the midpoints of the top, right,
                                                        // bottom and left edges, always with plane type 10.
                                                        case 16: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6) * 50 / 100, Game.layout[5] + 3, heading + 8, 10);
                                                            break;
                                                        }
                                                        case 17: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6), Game.layout[5] + 3 + (Game.layout[3] - 6) * 50 / 100, (heading + 12) % 16, 10);
                                                            break;
                                                        }
                                                        case 18: {
                                                            field.spawn(slot, Game.layout[4] + 3 + (Game.layout[2] - 6) * 50 / 100, Game.layout[5] + 3 + (Game.layout[3] - 6), heading, 10);
                                                            break;
                                                        }
                                                        case 19: {
                                                            field.spawn(slot, Game.layout[4] + 3, Game.layout[5] + 3 + (Game.layout[3] - 6) * 50 / 100, heading + 4, 10);
                                                            break;
                                                        }
                                                        default: {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        if (field.selectTimer > 0) {
                                            field.selectTimer--;
                                        }
                                        // The cycle keys (rows 5 and 14) repeat every 4 frames
                                        // while held; a timer value of 4 marks a frame on which
                                        // the cycle acts.
                                        final int cycling = !isHeld(16416L) && !isPressed(16416L) ? 0 : 1;
                                        if (field.selectTimer <= 0 && cycling == 1) {
                                            field.selectTimer = 4;
                                        }
                                        // Cycling moves the selection (state 4) to the next
                                        // free-flying plane (state 3) that is not type 10,
                                        // wrapping past slot 7, and returns the old one to state
                                        // 3.
                                        if (field.selected != -1 && (field.planes[field.selected].state != 4 || field.selectTimer == 4)) {
                                            if (field.planes[field.selected].state != 3) {
                                                for (int next = field.selected + 1; next != field.selected; ++next) {
                                                    if (next >= 8) {
                                                        if (field.selected == 0) {
                                                            break;
                                                        }
                                                        next = 0;
                                                    }
                                                    if (field.planes[next].state == 3 && field.planes[next].type != 10) {
                                                        field.planes[field.selected].state = 3;
                                                        field.planes[next].state = 4;
                                                        field.selected = next;
                                                        break;
                                                    }
                                                }
                                                // A newly selected plane starts with no path.
                                                field.planes[field.selected].guided = false;
                                                field.planes[field.selected].pathCount = 0;
                                            }
                                            else if (field.planes[field.selected].type != 10) {
                                                field.planes[field.selected].state = 4;
                                                field.planes[field.selected].guided = false;
                                                field.planes[field.selected].pathCount = 0;
                                            }
                                            else {
                                                field.selected++;
                                                if (field.selected >= 8) {
                                                    field.selected = 0;
                                                }
                                            }
                                        }
                                        else if (field.selected == -1 && (!field.manualSelect || field.selectTimer == 4)) {
                                            for (int k = 0; k < 8; ++k) {
                                                if (field.planes[k].state == 3 && field.planes[k].type != 10) {
                                                    field.planes[k].state = 4;
                                                    field.selected = k;
                                                    field.planes[field.selected].guided = false;
                                                    field.planes[field.selected].pathCount = 0;
                                                    break;
                                                }
                                            }
                                        }
                                        // The row-0 key drops the selection and turns on manual
                                        // choice.
                                        if (isPressed(1L)) {
                                            if (field.selected != -1 && field.planes[field.selected].state == 4) {
                                                field.planes[field.selected].state = 3;
                                            }
                                            field.selected = -1;
                                            field.manualSelect = true;
                                        }
                                        else if (field.selected == -1 && field.manualSelect) {
                                            // number keys pick a plane directly
                                            if (isPressed(2L) && field.planes[0].state == 3 && field.planes[0].type != 10) {
                                                // Keys 1..4 pick planes 0..3 and keys 6..9 pick
                                                // 4..7; key 5 is left for cycling.
                                                field.selected = 0;
                                            }
                                            else if (isPressed(4L) && field.planes[1].state == 3 && field.planes[1].type != 10) {
                                                field.selected = 1;
                                            }
                                            else if (isPressed(8L) && field.planes[2].state == 3 && field.planes[2].type != 10) {
                                                field.selected = 2;
                                            }
                                            else if (isPressed(16L) && field.planes[3].state == 3 && field.planes[3].type != 10) {
                                                field.selected = 3;
                                            }
                                            else if (isPressed(64L) && field.planes[4].state == 3 && field.planes[4].type != 10) {
                                                field.selected = 4;
                                            }
                                            else if (isPressed(128L) && field.planes[5].state == 3 && field.planes[5].type != 10) {
                                                field.selected = 5;
                                            }
                                            else if (isPressed(256L) && field.planes[6].state == 3 && field.planes[6].type != 10) {
                                                field.selected = 6;
                                            }
                                            else if (isPressed(512L) && field.planes[7].state == 3 && field.planes[7].type != 10) {
                                                field.selected = 7;
                                            }
                                            if (field.selected != -1) {
                                                field.planes[field.selected].state = 4;
                                                field.planes[field.selected].guided = false;
                                                field.planes[field.selected].pathCount = 0;
                                                // Clears all key state so the digit that chose the
                                                // plane does not also steer it this frame.
                                                clearKeys();
                                            }
                                        }
                                    }
                                    else {
                                        // After game over the round runs on for runTimer more
                                        // frames before the result handling.
                                        field.runTimer--;
                                    }
                                    if (field.runTimer > 0) {
                                        // The marker appears at 2 * layout[63] = 36 and shrinks by
                                        // half its excess toward 18: 36, 27, 23, 21, 20, 19, then
                                        // 18.
                                        if (field.markerSize <= 0) {
                                            field.marker = field.markerTarget;
                                            field.markerTarget = -1;
                                            field.markerSize = Game.layout[63] << 1;
                                        }
                                        else if (field.markerSize > Game.layout[63]) {
                                            final int shrink;
                                            // At 18 it waits 30 frames when no new target is set,
                                            // then shrinks by halves to 0 and takes the next
                                            // target.
                                            if ((shrink = (field.markerSize - Game.layout[63]) * 50 / 100) == 0) {
                                                field.markerSize = Game.layout[63];
                                                if (field.markerTarget == -1) {
                                                    field.markerHold = 30;
                                                }
                                                else {
                                                    field.markerHold = 0;
                                                }
                                            }
                                            else {
                                                field.markerSize -= shrink;
                                            }
                                        }
                                        else if (field.markerSize == Game.layout[63]) {
                                            if (field.markerTarget != -1) {
                                                field.markerHold = 0;
                                            }
                                            else {
                                                field.markerHold--;
                                            }
                                            if (field.markerHold <= 0) {
                                                field.markerSize--;
                                            }
                                        }
                                        else {
                                            final int shrink;
                                            if ((shrink = field.markerSize * 50 / 100) == 0) {
                                                field.markerSize--;
                                            }
                                            else {
                                                field.markerSize -= shrink;
                                            }
                                        }
                                        if (field.marker == -1) {
                                            field.markerSize = 0;
                                        }
                                        for (int k = 7; k >= 0; --k) {
                                            field.planes[k].nearMiss = false;
                                            field.planes[k].proximity = false;
                                        }
                                        boolean crash = false;
                                        // Checks every pair of planes whose state is neither 0 nor
                                        // 5, comparing squared distances so no square root is
                                        // needed.
                                        for (int first = 0; first < 7; ++first) {
                                            if (field.planes[first].state != 0 && field.planes[first].state != 5) {
                                                for (int second = first + 1; second < 8; ++second) {
                                                    if (field.planes[second].state != 0 && field.planes[second].state != 5) {
                                                        final int dx = field.planes[first].x - field.planes[second].x;
                                                        final int dy = field.planes[first].y - field.planes[second].y;
                                                        final int reach = (field.planes[first].radius + field.planes[second].radius) * (field.planes[first].radius + field.planes[second].radius);
                                                        final int distance;
                                                        // Crash when the squared distance is below (r1 +
                                                        // r2)^2 minus 27 (the -50 scaled twice by 75%);
                                                        // planes in states 1 and 2 cannot crash.
                                                        if ((distance = dx * dx + dy * dy) < reach + -50 * Game.layout[8] / 100 * Game.layout[8] / 100 && field.planes[second].state != 1 && field.planes[second].state != 2 && field.planes[first].state != 1 && field.planes[first].state != 2) {
                                                            if (field.planes[first].state != 6) {
                                                                // Each plane is counted once in typeCounts as it
                                                                // first enters state 6; the first crash ends the
                                                                // round and marks the stats for saving.
                                                                field.typeCounts[field.planes[first].type]++;
                                                                field.planes[first].state = 6;
                                                            }
                                                            if (field.planes[second].state != 6) {
                                                                field.typeCounts[field.planes[second].type]++;
                                                                field.planes[second].state = 6;
                                                            }
                                                            if (!field.gameOver) {
                                                                field.gameOver = true;
                                                                field.needsSave = true;
                                                            }
                                                            field.planes[first].proximity = true;
                                                            field.planes[second].proximity = true;
                                                            if (!field.planes[first].crashed || !field.planes[second].crashed) {
                                                                field.planes[first].crashed = true;
                                                                field.planes[second].crashed = true;
                                                                field.planes[first].alertNow = true;
                                                                field.planes[second].alertNow = true;
                                                                crash = true;
                                                            }
                                                        }
                                                        else {
                                                            boolean near = false;
                                                            // Near miss when within (r1 + r2)^2 + 1406; the
                                                            // marking appears only on every other value of
                                                            // blinkPhase, which makes it blink.
                                                            if (distance < reach + 2500 * Game.layout[8] / 100 * Game.layout[8] / 100) {
                                                                near = true;
                                                                field.planes[first].proximity = true;
                                                                field.planes[second].proximity = true;
                                                                if (field.blinkPhase % 2 < 1) {
                                                                    near = false;
                                                                }
                                                                field.planes[first].alertNow = true;
                                                                field.planes[second].alertNow = true;
                                                            }
                                                            if (near) {
                                                                field.planes[first].nearMiss = true;
                                                                field.planes[second].nearMiss = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // newAlert is not reset inside the loop, so from the first
                                        // newly alerted plane onward every later plane also gets a
                                        // 15-frame timer.
                                        boolean newAlert = false;
                                        for (int k = 0; k < 8; ++k) {
                                            if (field.planes[k].alertNow && !field.planes[k].alert) {
                                                newAlert = true;
                                            }
                                            field.planes[k].alert = field.planes[k].alertNow;
                                            field.planes[k].alertNow = false;
                                            if (newAlert) {
                                                field.planes[k].alertTimer = 15;
                                            }
                                            if (!field.planes[k].alert) {
                                                field.planes[k].alertTimer = 0;
                                            }
                                            if (field.planes[k].alertTimer > 0) {
                                                field.planes[k].alertTimer--;
                                            }
                                        }
                                        // A new crash stops the music.
                                        if (crash) {
                                            cancelTrack();
                                        }
                                        // blinkPhase counts down and wraps from 0 back to 64000.
                                        field.blinkPhase--;
                                        if (field.blinkPhase == 0) {
                                            field.blinkPhase = 64000;
                                        }
                                        Game.hudBar.update();
                                        for (int k = 0; k < 8; ++k) {
                                            final Plane plane;
                                            switch ((plane = field.planes[k]).state) {
                                                case 1: {
                                                    if (Game.playerState.spawnDelay <= 0) {
                                                        Game.playerState.spawnDelay = 1;
                                                    }
                                                    plane.timer++;
                                                    // Planes in state 1 wait 30 * 56 / speed frames
                                                    // before entering: 30 at base speed, 15 at double
                                                    // speed. An alerted plane with holdTimer left waits
                                                    // longer.
                                                    if (plane.timer > 30 * (75 * Game.layout[8] / 100) / Game.playerState.speed) {
                                                        if (plane.alert && plane.holdTimer > 0) {
                                                            plane.holdTimer--;
                                                            break;
                                                        }
                                                        plane.timer = 0;
                                                        plane.state = 2;
                                                    }
                                                    break;
                                                }
                                                case 2: {
                                                    plane.state = 3;
                                                    break;
                                                }
                                                case 3: {
                                                    plane.move(0, 1);
                                                    break;
                                                }
                                                case 4: {
                                                    boolean steer = false;
                                                    int dx = 0;
                                                    int dy = 0;
                                                    // Steering: each key group adds 7 pixels on its
                                                    // axis, with keys 1, 3, 7 and 9 moving diagonally
                                                    // and opposite keys cancelling.
                                                    if (isHeld(131076L) || isPressed(131076L)) {
                                                        steer = true;
                                                        dy -= 7;
                                                    }
                                                    if (isHeld(262400L) || isPressed(262400L)) {
                                                        steer = true;
                                                        dy += 7;
                                                    }
                                                    if (isHeld(32784L) || isPressed(32784L)) {
                                                        steer = true;
                                                        dx -= 7;
                                                    }
                                                    if (isHeld(65600L) || isPressed(65600L)) {
                                                        steer = true;
                                                        dx += 7;
                                                    }
                                                    if (isHeld(2L) || isPressed(2L)) {
                                                        steer = true;
                                                        dx -= 7;
                                                        dy -= 7;
                                                    }
                                                    if (isHeld(8L) || isPressed(8L)) {
                                                        steer = true;
                                                        dx += 7;
                                                        dy -= 7;
                                                    }
                                                    if (isHeld(128L) || isPressed(128L)) {
                                                        steer = true;
                                                        dx -= 7;
                                                        dy += 7;
                                                    }
                                                    if (isHeld(512L) || isPressed(512L)) {
                                                        steer = true;
                                                        dx += 7;
                                                        dy += 7;
                                                    }
                                                    if (steer && (dx != 0 || dy != 0)) {
                                                        // Without a path, the plane's position becomes the
                                                        // start point; if extendPath refuses the step, the
                                                        // old start point is put back.
                                                        if (plane.pathCount == 0) {
                                                            final int oldX = plane.pathX[0];
                                                            final int oldY = plane.pathY[0];
                                                            plane.pathX[0] = plane.x;
                                                            plane.pathY[0] = plane.y;
                                                            if (!plane.extendPath(0, dx, dy, 0)) {
                                                                plane.pathX[0] = oldX;
                                                                plane.pathY[0] = oldY;
                                                            }
                                                        }
                                                        else {
                                                            // 666666 marks the end of the path
                                                            int end;
                                                            // Finds the last point of the path, which is then
                                                            // extended.
                                                            for (end = 0; plane.pathX[end] != 666666; ++end) {}
                                                            plane.extendPath(end - 1, dx, dy, 0);
                                                        }
                                                    }
                                                    plane.move(0, 1);
                                                    break;
                                                }
                                                case 5: {
                                                    plane.move(0, 1);
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                        }
                                        if (field.score < 20) {
                                            Game.effectBar.update();
                                        }
                                        break;
                                    }
                                    // Results: runs when runTimer is used up.
                                    if (field.resultDelay > 0) {
                                        field.resultDelay--;
                                    }
                                    else {
                                        field.resultDelay = 0;
                                    }
                                    field.runTimer = 0;
                                    if (field.needsSave) {
                                        field.needsSave = false;
                                        Game.playCounts[Game.kind]++;
                                        // Running mean in integers: average 10 after 2 games and a
                                        // score of 16 in game 3 gives (20 + 16) / 3 = 12.
                                        Game.averages[Game.kind] = (Game.averages[Game.kind] * (Game.playCounts[Game.kind] - 1) + field.score) / Game.playCounts[Game.kind];
                                        Game.newBest = field.score > Game.bests[Game.kind];
                                        if (Game.playerState.score > Game.bests[Game.kind]) {
                                            Game.bests[Game.kind] = Game.playerState.score;
                                            // Counts zero digits from the thousands place down to
                                            // the first non-zero digit: score 250 gives newDigits
                                            // 2.
                                            int digits = 2;
                                            int place = 0;
                                            int divisor = 1000;
                                            while (place < 4) {
                                                final int digit = Game.playerState.score / divisor % 10;
                                                if (digit != 0) {
                                                    break;
                                                }
                                                digits++;
                                                place++;
                                                divisor /= 10;
                                            }
                                            field.newDigits = 5 - digits;
                                            Game.flashCounter = 19;
                                        }
                                        Game.lastScores[Game.kind] = field.score;
                                        Game.maxScores[Game.kind] = (Game.maxScores[Game.kind] >= field.peak) ? Game.maxScores[Game.kind] : field.peak;
                                        Game.totalScores[Game.kind] += field.score;
                                        for (int k = 0; k < 11; ++k) {
                                            Game.counterTotals[Game.kind][k] += field.typeCounts[k];
                                        }
                                        saveProgress();
                                        // A new best stops the music and plays track 1 once.
                                        if (Game.newBest) {
                                            cancelTrack();
                                            requestTrack(1, 1);
                                        }
                                        MenuScreen.open(16, -1);
                                        MenuScreen.cursor[16] = MenuScreen.indexOf(16, 156);
                                    }
                                    // Menu input is taken when the result delay has run out, or at
                                    // once for a new best.
                                    if ((!Game.newBest && field.resultDelay == 0) || Game.newBest) {
                                        MenuScreen.update(MenuScreen.activeSlot);
                                        break;
                                    }
                                    setIcons(53, 53);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        // Loading sequence for play (38 steps from enterScreen): frees menu
                        // sprites, loads the play sprites, paints the stage into the background
                        // and resets the playfield.
                        switch (Game.stepIndex) {
                            case 0: {
                                setIcons(53, 53);
                                Game.sprites[43] = null;
                                Game.sprites[44] = null;
                                Game.sprites[48] = null;
                                Game.sprites[45] = null;
                                Game.sprites[46] = null;
                                System.gc();
                                pauseTrack();
                                cancelTrack();
                                break;
                            }
                            case 2: {
                                selectBank("r", Game.rTable);
                                reloadSprite(66, 39);
                                loadSpriteSlot(67, 39);
                                break;
                            }
                            case 3: {
                                reloadSprite(2, 7);
                                loadSpriteSlot(3, 7);
                                break;
                            }
                            case 4: {
                                reloadSprite(6, 9);
                                loadSpriteSlot(7, 9);
                                break;
                            }
                            case 5: {
                                reloadSprite(4, 8);
                                loadSpriteSlot(5, 8);
                                break;
                            }
                            case 6: {
                                reloadSprite(68, 40);
                                loadSpriteSlot(69, 40);
                                break;
                            }
                            case 9: {
                                reloadSprite(Game.loadC, Game.slot2);
                                loadSpriteSlot(Game.loadD, Game.slot2);
                                break;
                            }
                            case 10: {
                                reloadSprite(Game.loadA, Game.stageIndex);
                                loadSpriteSlot(Game.loadB, Game.stageIndex);
                                if (Game.sprites != null && Game.sprites[Game.stageIndex] != null) {
                                    // The stage sprite is drawn once into the background buffer
                                    // with three labels along the top, then freed because only the
                                    // buffer is needed.
                                    final Graphics graphics = Game.backBuffer.getGraphics();
                                    final int centerX = Game.backW >> 1;
                                    final int centerY = Game.backH >> 1;
                                    Game.sprites[Game.stageIndex].paint(graphics, Game.shownIndex, centerX, centerY, 0);
                                    setFont(1, 11);
                                    drawShapeAt(graphics, 141, centerX + (Game.layout[2] - 6 >> 1) - Game.layout[59], centerY - (Game.layout[3] - 6 >> 1) + Game.layout[60], 10);
                                    drawShapeAt(graphics, 140, centerX - (Game.layout[2] - 6 >> 1) + Game.layout[59], centerY - (Game.layout[3] - 6 >> 1) + Game.layout[60], 6);
                                    drawShapeAt(graphics, 142, centerX, centerY - (Game.layout[3] - 6 >> 1) + Game.layout[60], 3);
                                }
                                Game.sprites[Game.stageIndex] = null;
                                break;
                            }
                            case 11: {
                                if (Game.stageIndex == 30) {
                                    reloadSprite(70, 41);
                                    loadSpriteSlot(71, 41);
                                }
                                break;
                            }
                            case 12: {
                                Game.hudBar.setAnimation(42);
                                Game.hudBar.setLoop((short)1);
                                Game.hudBar.setPosition(0, 0);
                                break;
                            }
                            // Steps 13 to 32 load the two animation states of each button, each
                            // call only acting on stages the button belongs to.
                            case 13: {
                                handleAction(true, 1);
                                break;
                            }
                            case 14: {
                                handleAction(false, 1);
                                break;
                            }
                            case 15: {
                                handleAction(true, 2);
                                break;
                            }
                            case 16: {
                                handleAction(false, 2);
                                break;
                            }
                            case 17: {
                                handleAction(true, 5);
                                break;
                            }
                            case 18: {
                                handleAction(false, 5);
                                break;
                            }
                            case 19: {
                                handleAction(true, 10);
                                break;
                            }
                            case 20: {
                                handleAction(false, 10);
                                break;
                            }
                            case 21: {
                                handleAction(true, 8);
                                break;
                            }
                            case 22: {
                                handleAction(false, 8);
                                break;
                            }
                            case 23: {
                                handleAction(true, 9);
                                break;
                            }
                            case 24: {
                                handleAction(false, 9);
                                break;
                            }
                            case 25: {
                                handleAction(true, 3);
                                break;
                            }
                            case 26: {
                                handleAction(false, 3);
                                break;
                            }
                            case 27: {
                                handleAction(true, 7);
                                break;
                            }
                            case 28: {
                                handleAction(false, 7);
                                break;
                            }
                            case 29: {
                                handleAction(true, 6);
                                break;
                            }
                            case 30: {
                                handleAction(false, 6);
                                break;
                            }
                            case 31: {
                                handleAction(true, 4);
                                break;
                            }
                            case 32: {
                                handleAction(false, 4);
                                break;
                            }
                            case 33: {
                                releaseStream();
                                break;
                            }
                            case 34: {
                                Game.playerState.reset(true);
                                break;
                            }
                            case 35: {
                                buildBodyPixels();
                                buildStripPixels();
                                initIcons();
                                Game.ringPixels = new int[50 * Game.layout[8] / 100 * (50 * Game.layout[8] / 100)];
                                Game.ringKey = 0;
                                break;
                            }
                            case 36: {
                                // firstRow is kept within 0..6 - layout[39], i.e. 0..4 with two
                                // visible rows.
                                if (MenuScreen.items != null && MenuScreen.items[0] != null) {
                                    MenuScreen.setup(false);
                                    if (MenuScreen.firstRow < 0) {
                                        MenuScreen.firstRow = 0;
                                    }
                                    if (MenuScreen.firstRow >= 6 - Game.layout[39]) {
                                        MenuScreen.firstRow = 6 - Game.layout[39];
                                    }
                                    MenuScreen.layoutSlot(MenuScreen.activeSlot);
                                }
                                break;
                            }
                            case 37: {
                                System.gc();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        advanceStep();
                        break;
                    }
                    // Screen 80 is the menu; its loading sequence (12 steps) frees play sprites,
                    // reloads menu graphics and starts looping track 0.
                    case 80: {
                        if (!Game.transitioning) {
                            MenuScreen.update(MenuScreen.activeSlot);
                            break;
                        }
                        switch (Game.stepIndex) {
                            case 0: {
                                setIcons(53, 53);
                                unloadSprites();
                                pauseTrack();
                                cancelTrack();
                                break;
                            }
                            case 2: {
                                selectBank("r", Game.rTable);
                                reloadSprite(76, 44);
                                loadSpriteSlot(77, 44);
                                break;
                            }
                            case 3: {
                                reloadSprite(78, 45);
                                loadSpriteSlot(79, 45);
                                break;
                            }
                            case 4: {
                                reloadSprite(80, 46);
                                loadSpriteSlot(81, 46);
                                break;
                            }
                            case 5: {
                                paintOverlayPrep();
                                Game.sprites[45] = null;
                                Game.sprites[46] = null;
                                System.gc();
                                break;
                            }
                            case 6: {
                                reloadSprite(0, 6);
                                loadSpriteSlot(1, 6);
                                break;
                            }
                            case 7: {
                                reloadSprite(74, 43);
                                loadSpriteSlot(75, 43);
                                break;
                            }
                            case 8: {
                                reloadSprite(84, 48);
                                loadSpriteSlot(85, 48);
                                break;
                            }
                            case 9: {
                                releaseStream();
                                break;
                            }
                            case 10: {
                                MenuScreen.setup(false);
                                break;
                            }
                            case 11: {
                                System.gc();
                                requestTrack(32768, 1);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        advanceStep();
                        break;
                    }
                    case 90: {
                        MenuScreen.update(MenuScreen.activeSlot);
                        break;
                    }
                    case 100: {
                        MenuScreen.update(MenuScreen.activeSlot);
                        break;
                    }
                    case 101: {
                        MenuScreen.update(MenuScreen.activeSlot);
                        break;
                    }
                    case 102: {
                        setIcons(53, 53);
                        if (isPressed(32L)) {
                            if (Game.lowHealthFlag) {
                                requestScreen(104);
                                MenuScreen.open(7, -1);
                                break;
                            }
                            Game.retryPending = true;
                            requestScreen(80);
                            MenuScreen.open(0, -1);
                        }
                        break;
                    }
                    // Updates menu 13 every frame and the active menu as well when it is not menu
                    // 0.
                    case 103: {
                        tickFlash();
                        MenuScreen.update(13);
                        MenuScreen.frameCount++;
                        if (MenuScreen.activeSlot != 0) {
                            MenuScreen.update(MenuScreen.activeSlot);
                        }
                        Game.scoreBar.update();
                        break;
                    }
                    case 104: {
                        MenuScreen.update(MenuScreen.activeSlot);
                        break;
                    }
                    case 105: {
                        MenuScreen.update(MenuScreen.activeSlot);
                        final int index;
                        if (MenuScreen.activeSlot >= 0 && (index = MenuScreen.cursor[MenuScreen.activeSlot]) >= 0) {
                            // Labels from 142 give the kind directly (142 is kind 0, 145 kind 3);
                            // otherwise four item ids are mapped to kinds.
                            if (MenuScreen.labels[MenuScreen.activeSlot][index] >= 142) {
                                Game.kind = 0 + (MenuScreen.labels[MenuScreen.activeSlot][index] - 142);
                                break;
                            }
                            switch (MenuScreen.items[MenuScreen.activeSlot][index]) {
                                case 2: {
                                    Game.kind = 1;
                                    break;
                                }
                                case 7: {
                                    Game.kind = 3;
                                    break;
                                }
                                case 12: {
                                    Game.kind = 2;
                                    break;
                                }
                                case 18: {
                                    Game.kind = 0;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 106: {
                        MenuScreen.update(MenuScreen.activeSlot);
                        break;
                    }
                    case 107: {
                        MenuScreen.update(MenuScreen.activeSlot);
                        break;
                    }
                    case 108: {
                        MenuScreen.update(MenuScreen.activeSlot);
                        break;
                    }
                    case 110: {
                        quit();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // A screen change is applied after the update, so this frame ran under the old
                // screen; screens 10, 50, 70 and 80 start loading sequences.
                if (Game.nextScreenId != Game.screenId) {
                    Game.prevScreenId = Game.screenId;
                    switch (Game.screenId = Game.nextScreenId) {
                        case 10: {
                            enterScreen(10, 15);
                            break;
                        }
                        case 30: {
                            setIcons(53, 53);
                            break;
                        }
                        case 50: {
                            setIcons(53, 53);
                            enterScreen(50, 6);
                            break;
                        }
                        case 70: {
                            enterScreen(70, 38);
                            break;
                        }
                        case 80: {
                            // A retry enters screen 80 without its loading sequence.
                            if (!Game.retryPending) {
                                enterScreen(80, 12);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                MenuScreen.ticks++;
            }
            // Latched presses and the held copy last one frame; new presses latch again.
            Game.pressedKeys = 0L;
            Game.stableKeys = 0L;
            // With state bit 8 set, the loop waits here until something pauses the game.
            if ((Game.stateFlags & 0x8) == 8) {
                while ((Game.stateFlags & 0x2) != 2) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (Exception ex5) {}
                }
            }
            // The request is taken off before platformRequest so it is made only once.
            if (Game.pendingUrl != null) {
                final String pendingUrl = Game.pendingUrl;
                Game.pendingUrl = null;
                try {
                    Game.midlet.platformRequest(pendingUrl);
                    Thread.sleep(500L);
                }
                catch (Exception ex6) {}
            }
            if ((Game.stateFlags & 0x1) == 1) {
                this.repaint();
                this.serviceRepaints();
            }
        }
    }
    
    /**
     * Pauses whenever the canvas is hidden, unless a splash delay is set, in which case run()
     * notices the frame gap instead.
     */
    public final void hideNotify() {
        if (Game.splashDelay <= 0) {
            pauseGame();
        }
    }
    
    /**
     * Pauses once the game allows it (bit 4) and a pack is loaded, and only when it is running,
     * not paused and not blocking on bit 8.
     */
    public static void pauseGame() {
        clearKeys();
        if ((Game.stateFlags & 0x4) == 4 && Game.packLoaded) {
            Game.pauseDrawn = false;
            if ((Game.stateFlags & 0x1) == 1 && (Game.stateFlags & 0x2) != 2 && (Game.stateFlags & 0x8) != 8) {
                Game.stateFlags |= 2;
                // Waits for any track change and resume in progress, so the player is not released
                // while another thread builds it.
                while (Game.switching) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (Exception ex) {}
                }
                waitIdle();
                if (!Game.suspended) {
                    Game.suspended = true;
                    // A looping track gives up one of its plays (3 becomes 2; resume then uses
                    // another); otherwise plays are cleared, and a track with none left is
                    // forgotten.
                    if (Game.loopRequested) {
                        if (Game.trackPlays > 0) {
                            --Game.trackPlays;
                        }
                    }
                    else {
                        Game.trackPlays = 0;
                    }
                    if (Game.trackPlays == 0) {
                        Game.currentTrack = -1;
                    }
                    releasePlayer();
                }
            }
        }
    }
    
    /**
     * Clearing the state flags ends run() after its current frame; the music is stopped first only
     * when the music thread exists.
     */
    public static void shutdown() {
        if ((Game.stateFlags & 0x1) == 1) {
            if (Game.ownsThread) {
                cancelTrack();
            }
            Game.stateFlags = 0;
        }
    }
    
    /**
     * Uses sin(90 - n), so it shares sin's table and folding.
     */
    public static final int cos(final int n) {
        return sin(90 - n);
    }
    
    /**
     * Reduces n to 0..359 and folds each quadrant onto the table by 2-degree index: sin(100) gives
     * minus entry 40, since (90 - 10) / 2 = 40.
     */
    public static int sin(final int n) {
        int angle;
        if ((angle = n % 360) < 0) {
            angle += 360;
        }
        if (angle < 90) {
            return Game.sineTable[angle / 2];
        }
        if (angle < 180) {
            angle -= 90;
            return -Game.sineTable[(90 - angle) / 2];
        }
        if (angle < 270) {
            angle -= 180;
            return -Game.sineTable[angle / 2];
        }
        angle -= 270;
        return Game.sineTable[(90 - angle) / 2];
    }
    
    /**
     * Angle in degrees from the first axis, in 2-degree steps: (5, 0) gives 0 and (0, 5) gives 90.
     * Negative arguments are mirrored into the first quadrant.
     */
    public static int angleOf(final int x, final int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        if (y < 0) {
            return 360 - angleOf(x, -y);
        }
        if (x < 0) {
            return 180 - angleOf(-x, y);
        }
        int angle = 0;
        // Compares first-component-squared / length-squared, scaled by 1000, with the squared
        // table values to find the first matching 2-degree step.
        final long ratio = x * 1000 * x / (x * x + y * y);
        for (int i = 0; i < Game.sineTable.length; ++i) {
            if (ratio >= Game.sineTable[i] * Game.sineTable[i] / 1000) {
                angle = i << 1;
                break;
            }
        }
        return angle;
    }
    
    /**
     * Integer square root by the bit-pair method; inputs above 2^30 return -1. isqrt(10): bit
     * stops at 16, then subtracting 4 and 5 leaves root 3.
     */
    public static int isqrt(int n) {
        if (n > 1073741824) {
            return -1;
        }
        int bit = 4;
        int root = 0;
        // Finds the first power of four above n to start from.
        while (n > (bit <<= 2)) {}
        do {
            final int trial = bit + root;
            root >>= 1;
            if (trial <= n) {
                n -= trial;
                root |= bit;
            }
        } while ((bit >>= 2) > 0);
        return root;
    }
    
    /**
     * Builds the text of part from literal strings and other texts, encoded through charSet;
     * every literal character, such as '[', must be in the set.
     */
    private static short[] buildMessage(final int part) {
        String text;
        switch (part) {
            case 0: {
                return shapeFor(3);
            }
            case 1: {
                text = new StringBuffer().append("[5").append(textOf(29)).append(" ").append(textOf(15)).append("]").toString();
                break;
            }
            case 2: {
                text = "*";
                break;
            }
            case 3: {
                text = "#";
                break;
            }
            case 4: {
                // Uses the MIDlet-Version property, or an empty string if it is missing.
                String version = "";
                try {
                    version = Game.midlet.getAppProperty("MIDlet-Version").trim();
                }
                catch (Exception ex) {}
                boolean hasInternal = true;
                String internal = null;
                try {
                    internal = Game.midlet.getAppProperty("Internal-Version").trim();
                }
                catch (Exception ex2) {
                    hasInternal = false;
                }
                if (hasInternal && internal.length() > 0) {
                    text = version;
                    break;
                }
                text = version;
                break;
            }
            case 5: {
                text = "[1]";
                break;
            }
            case 6: {
                text = new StringBuffer().append("[").append(textOf(11)).append(" ").append(textOf(29)).append(" 2]").toString();
                break;
            }
            case 7: {
                text = "[3]";
                break;
            }
            case 8: {
                text = new StringBuffer().append("[").append(textOf(13)).append(" ").append(textOf(29)).append(" 4]").toString();
                break;
            }
            case 9: {
                text = new StringBuffer().append("[").append(textOf(14)).append(" ").append(textOf(29)).append(" 6]").toString();
                break;
            }
            case 10: {
                text = "[7]";
                break;
            }
            case 11: {
                text = new StringBuffer().append("[").append(textOf(12)).append(" ").append(textOf(29)).append(" 8]").toString();
                break;
            }
            case 12: {
                text = "[9]";
                break;
            }
            case 13: {
                text = new StringBuffer().append("[").append(textOf(15)).append(" ").append(textOf(29)).append(" 5]").toString();
                break;
            }
            case 14: {
                text = "[0]";
                break;
            }
            case 15: {
                text = new StringBuffer().append("[").append(textOf(160)).append("]").toString();
                break;
            }
            case 16: {
                text = "[#]";
                break;
            }
            case 17: {
                text = new StringBuffer().append("[").append(textOf(161)).append("]").toString();
                break;
            }
            case 18: {
                text = textOf(159);
                break;
            }
            case 19: {
                text = new StringBuffer().append(textOf(163)).append(" [").append("*").append("] - ").append(textOf(164)).append(".").toString();
                break;
            }
            default: {
                text = "";
                break;
            }
        }
        return encode(text);
    }
    
    /**
     * Only records the target; run() switches screens at the end of the current frame.
     */
    public static void requestScreen(final int nextScreenId) {
        if (nextScreenId != Game.screenId) {
            Game.nextScreenId = nextScreenId;
        }
    }
    
    /**
     * Switches to screen 70 at once, without the screen-change handling at the end of a run()
     * frame and so without its loading sequence.
     */
    public static void enterPlayScreen() {
        if (70 != Game.screenId) {
            Game.nextScreenId = 70;
        }
        if (Game.nextScreenId == Game.screenId) {
            return;
        }
        Game.prevScreenId = Game.screenId;
        Game.screenId = Game.nextScreenId;
    }
    
    public static int prevScreen() {
        return Game.prevScreenId;
    }
    
    public static int currentScreen() {
        return Game.screenId;
    }
    
    /**
     * At each end of media a remaining play is used; if plays are still left, the music thread is
     * asked to replay from the start.
     */
    public final void playerUpdate(final Player player, final String event, final Object o) {
        if (event == PlayerListener.END_OF_MEDIA) {
            try {
                if (Game.trackPlays != 0 && --Game.trackPlays != 0) {
                    Game.replayFlag = true;
                }
            }
            catch (Throwable t) {}
        }
    }
    
    /**
     * Draws the loading screen during a sequence, otherwise the current screen and then the HUD
     * layers.
     */
    private static void paintScreen(final Graphics graphics) {
        if (Game.transitioning) {
            graphics.setClip(0, 0, 176, 205);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 205);
            // Screen 10 shows black only until its first step has run.
            if (Game.screenId != 10 || Game.stepIndex >= 1) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 205);
                graphics.setColor(13616575);
                graphics.fillRect(0, Game.layout[11], 176, Game.layout[12]);
                // The bar end grows by stepWidth per step: with 15 steps stepWidth is 18, so step
                // 5 reaches 72 before the sprite offset, which is a full sprite width early in the
                // bar and half a width later.
                final int progress = (Game.stepIndex - 1) * Game.stepWidth;
                final int barEnd = progress - ((progress < Game.menuBarWidth) ? Game.menuBarWidth : (Game.menuBarWidth >> 1));
                graphics.setColor(5460309);
                graphics.drawLine(0, Game.layout[10], barEnd, Game.layout[10]);
                graphics.drawLine(0, Game.layout[10] + Game.layout[13], barEnd, Game.layout[10] + Game.layout[13]);
                graphics.setColor(11317683);
                graphics.drawLine(0, Game.layout[10] + Game.layout[16], barEnd, Game.layout[10] + Game.layout[16]);
                graphics.drawLine(0, Game.layout[10] + Game.layout[17], barEnd, Game.layout[10] + Game.layout[17]);
                graphics.setColor(15199727);
                graphics.drawLine(0, Game.layout[10] + Game.layout[18], barEnd, Game.layout[10] + Game.layout[18]);
                Game.menuSprite.paint(graphics, 1 + Game.stepIndex % 4, barEnd, Game.layout[10], 0);
                setFont(256, Game.layout[24]);
                if (Game.showWaiting) {
                    final int textY = Game.layout[11] - Game.lineHeight / 4;
                    drawText(graphics, new StringBuffer().append("").append(textOf(51)).toString(), 88, textY, 33);
                    // The waiting text gains one to three dots as stepIndex cycles modulo 3.
                    switch (Game.stepIndex % 3) {
                        case 0: {
                            drawText(graphics, ".", 89 + measure(shapeFor(51)) / 2, textY, 36);
                            break;
                        }
                        case 1: {
                            drawText(graphics, "..", 89 + measure(shapeFor(51)) / 2, textY, 36);
                            break;
                        }
                        case 2: {
                            drawText(graphics, "...", 89 + measure(shapeFor(51)) / 2, textY, 36);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if (Game.showingHint) {
                    setFont(256, Game.layout[24]);
                    Game.hudLabelY = (Game.layout[3] - Game.layout[12] - Game.lineHeight >> 1) - (Game.layout[27] + (Game.layout[3] >> 4) >> 1);
                    // Centres the hint box on hudLabelY by half of its extra height.
                    final int shift = Game.hintHeight - (Game.layout[27] + (Game.layout[3] >> 4)) >> 1;
                    paintFrame(graphics, (Game.layout[2] >> 5) - Game.layout[66], Game.hudLabelY - shift, Game.layout[2] - (Game.layout[2] >> 4) + 2 * Game.layout[66], Game.hintHeight, 3, 0, 1, 2, 3, 0, false);
                    final int inset = 2 * Game.layout[66];
                    final int trim = 4 * Game.layout[66];
                    setFont(256, Game.layout[24]);
                    drawWrapped(graphics, Game.hintSprite, (Game.layout[2] >> 5) + inset, Game.hudLabelY - shift, Game.layout[2] - (Game.layout[2] >> 4) - trim, Game.hintHeight, 0, 3);
                }
            }
            return;
        }
        switch (Game.screenId) {
            case 0: {
                graphics.setClip(0, 0, 176, 205);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 205);
                break;
            }
            case 20: {
                paintPlayField(graphics, true, true);
                MenuScreen.paint(graphics);
                break;
            }
            case 30: {
                if (Game.screenSprite != null) {
                    graphics.setClip(0, 0, 176, 205);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 176, 205);
                    Game.screenSprite.paint(graphics, Game.splashFrame, 88, 102, 0);
                }
                break;
            }
            case 50: {
                graphics.setClip(0, 0, 176, 205);
                paintPlayField(graphics, true, true);
                final int centerX = Game.panelW + Game.layout[2] >> 1;
                setFont(256, Game.layout[24]);
                if (Game.blinkTick > 0) {
                    drawWrapped(graphics, 1, centerX - Game.layout[2] / 3, Game.layout[3] - (Game.layout[3] >> 2) - (Game.lineHeight << 1), 2 * Game.layout[2] / 3, Game.lineHeight << 2, 0, 3);
                }
                if (Game.sprites[47] != null) {
                    Game.sprites[47].paint(graphics, 0, Game.layout[2] >> 1, Game.layout[3] - (Game.layout[21] << 1), 0);
                }
                break;
            }
            case 70: {
                Game.playerState.paint(graphics);
                break;
            }
            case 80: {
                paintPlayField(graphics, true, true);
                MenuScreen.paint(graphics);
                break;
            }
            case 90: {
                if (Game.lowHealthFlag) {
                    Game.playerState.paint(graphics);
                }
                else {
                    paintPlayField(graphics, false, true);
                    paintHudText(graphics, 34, -1);
                }
                MenuScreen.paint(graphics);
                break;
            }
            case 100: {
                paintPlayField(graphics, true, true);
                MenuScreen.paint(graphics);
                break;
            }
            case 101: {
                if (Game.lowHealthFlag) {
                    Game.playerState.paint(graphics);
                }
                else {
                    paintPlayField(graphics, true, true);
                }
                MenuScreen.paint(graphics);
                break;
            }
            case 102: {
                MenuScreen.paintPanel(graphics, 127, true);
                break;
            }
            case 103: {
                MenuScreen.paintMenuHud(graphics);
                break;
            }
            case 104: {
                Game.playerState.paint(graphics);
                MenuScreen.paint(graphics);
                break;
            }
            case 105: {
                paintPlayField(graphics, false, true);
                final int best = Game.bests[Game.kind];
                paintHudText(graphics, 140, best);
                int slotY;
                if (Game.layout[3] >= (Game.layout[7] >> 1) + (Game.layout[7] >> 3) && (!Game.landscape || Game.layout[3] >= Game.layout[2] - (Game.layout[2] >> 2))) {
                    slotY = Game.layout[3] - (Game.layout[32] >> 1) - Game.layout[21] - (Game.layout[21] >> 1);
                }
                else {
                    slotY = Game.layout[3] - (Game.layout[32] >> 1) - Game.layout[21] - Game.layout[21] / 3;
                }
                MenuScreen.paintSlot(graphics, MenuScreen.activeSlot, slotY);
                break;
            }
            case 106: {
                paintPlayField(graphics, false, false);
                final int index = MenuScreen.cursor[MenuScreen.activeSlot];
                final int label = MenuScreen.labels[MenuScreen.activeSlot][index];
                final int width = Game.layout[2] - (Game.hudX << 1);
                final int lines = lineCount(label, width);
                setFontSet(1);
                drawWrapped(graphics, label, Game.hudX, Game.hudY, width, lines * Game.lineHeight, 0, 1);
                final int total = MenuScreen.itemCount(MenuScreen.activeSlot);
                setFont(256, Game.layout[24]);
                drawText(graphics, new StringBuffer().append(index).append("/").append(total).toString(), Game.hudX + width, Game.hudY - Game.lineHeight, 17);
                final int slotY = (Game.layout[3] >> 1) + (Game.layout[3] >> 3) + (Game.layout[3] >> 4);
                MenuScreen.paintSlot(graphics, MenuScreen.activeSlot, slotY);
                break;
            }
            case 107:
            case 108: {
                if (Game.lowHealthFlag) {
                    Game.playerState.paint(graphics);
                }
                else {
                    paintPlayField(graphics, false, true);
                    paintHudText(graphics, 195, -1);
                }
                MenuScreen.paintSlot(graphics, 17, 0);
                break;
            }
            default: {
                break;
            }
        }
        // HUD order on the play screen: the results overlay goes under the soft-key bars, the run
        // overlay and bottom strip over them.
        if (Game.screenId > 10 && Game.screenId < 110) {
            if (Game.screenId == 70 && Game.playerState.runTimer == 0) {
                Game.playerState.paintOverlay(graphics);
            }
            paintTopBottom(graphics);
            if (Game.screenId == 70) {
                if (Game.playerState.runTimer != 0) {
                    Game.playerState.paintOverlay(graphics);
                    Game.playerState.paintBottom(graphics);
                }
                if (Game.playerState.runTimer == 0) {
                    final Playfield field = Game.playerState;
                    final Sprite panel = Game.sprites[38];
                    final short panelHeight = panel.heights[0];
                    setFont(0, Game.layout[24]);
                    final int slot = MenuScreen.activeSlot;
                    final int top = MenuScreen.params[slot][1];
                    final int width = MenuScreen.params[slot][2];
                    final int label = MenuScreen.items[slot][0];
                    setFontSet(MenuScreen.params[slot][3]);
                    final int lines;
                    // The results box is lines + 3 line heights tall; menu 16 adds one and a half
                    // of its parameter 7.
                    int height = ((lines = lineCount(label, width)) + 3) * Game.lineHeight;
                    if (slot == 16) {
                        height += MenuScreen.params[slot][7] + (MenuScreen.params[slot][7] >> 1);
                    }
                    int shift = 0;
                    final int boxTop;
                    int boxBottom = (boxTop = top - spriteDim(3, 0)) + height;
                    // With lowHealthFlag the box is centred vertically; a box reaching into the
                    // bottom bar is shifted up to end a quarter line above it.
                    if (Game.lowHealthFlag) {
                        final int boxHeight = boxBottom - boxTop;
                        final int centeredTop = Game.layout[3] - boxHeight >> 1;
                        shift = boxTop - centeredTop;
                        boxBottom = centeredTop + boxHeight;
                    }
                    if (boxBottom > Game.layout[3] - Game.layout[21]) {
                        shift = boxBottom - (Game.layout[3] - Game.layout[21]) + (Game.lineHeight >> 2);
                    }
                    if ((!Game.newBest && field.resultDelay == 0) || Game.newBest) {
                        MenuScreen.paint(graphics);
                        final int scoreY = Game.layout[5] + Game.layout[44] - (panelHeight >> 1) - shift;
                        paintHudLabel(graphics, Game.layout[2] / 2 - Game.layout[53], scoreY, 256, 144, Game.lastScores[Game.kind], false);
                    }
                    if (Game.newBest) {
                        Game.sprites[40].paint(graphics, 0, Game.layout[4] + Game.layout[2] / 2, Game.layout[5] + Game.layout[44] - panelHeight - shift, 0);
                        return;
                    }
                    Game.sprites[40].paint(graphics, 1, Game.layout[4] + Game.layout[2] / 2, Game.layout[5] + Game.layout[44] - panelHeight - shift, 0);
                }
            }
        }
    }
    
    /**
     * Fills ringPixels with color for rows 0..height/2, mirrored to the bottom rows, up to column
     * 2 * row * width / height; a 20 x 20 block fills columns 0..10 on row 5. The fill is redone
     * only when the colour changes.
     */
    static void paintTinted(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        if (Game.ringKey != color) {
            // fill a diamond shape growing towards the vertical middle
            for (int row = 0; row <= height / 2; ++row) {
                // ringPixels must hold at least width * height values; play loading step 35
                // allocates 37 x 37.
                final int span = (row << 1) * width / height;
                for (int col = 0; col <= span; ++col) {
                    Game.ringPixels[row * width + col] = color;
                    Game.ringPixels[(height - row - 1) * width + col] = color;
                }
            }
            Game.ringKey = color;
        }
        graphics.drawRGB(Game.ringPixels, 0, width, x, y, width, height, true);
    }
    
    /**
     * Renders frames 12 and 10 of sprite 4 onto a key-colour background and reads them back as
     * pixel arrays, so paintBody can change their alpha per frame.
     */
    private static void buildBodyPixels() {
        final Sprite sprite = Game.sprites[4];
        final short width = sprite.widths[10];
        final short height = Game.sprites[4].heights[10];
        final Image image;
        final Graphics graphics;
        (graphics = (image = Image.createImage(width, height)).getGraphics()).setColor(16711935);
        graphics.fillRect(0, 0, width, height);
        Game.sprites[4].paint(graphics, 12, width / 2, height / 2, 0);
        final int[] array = new int[width * height];
        image.getRGB(array, 0, width, 0, 0, width, height);
        Game.bodyTint = new int[width * height];
        final int count = width * height;
        // opaque magenta background becomes the transparent key colour
        for (int i = 0; i < count; ++i) {
            // getRGB returns the background as opaque 0xFFFF00FF (-65281); it is replaced by the
            // same colour with zero alpha (16711935), which paintBody treats as transparent.
            if (array[i] == -65281) {
                array[i] = 16711935;
            }
        }
        Game.bodyPixelsA = array;
        graphics.setColor(16711935);
        graphics.fillRect(0, 0, width, height);
        Game.sprites[4].paint(graphics, 10, width / 2, height / 2, 0);
        final int[] array2 = new int[width * height];
        image.getRGB(array2, 0, width, 0, 0, width, height);
        for (int j = 0; j < count; ++j) {
            if (array2[j] == -65281) {
                array2[j] = 16711935;
            }
        }
        Game.bodyPixelsB = array2;
    }
    
    /**
     * Renders frames 0 and 1 of sprite 39 bottom-aligned into one image and keeps its pixels for
     * the gauge drawn by paintLeftHud.
     */
    private static void buildStripPixels() {
        final Sprite sprite = Game.sprites[39];
        final short width = sprite.widths[0];
        final short height = Game.sprites[39].heights[0];
        final Image image;
        final Graphics graphics;
        (graphics = (image = Image.createImage(width, height)).getGraphics()).setColor(16711935);
        graphics.fillRect(0, 0, width, height);
        Game.sprites[39].paint(graphics, 0, 0, height, 0);
        Game.sprites[39].paint(graphics, 1, 0, height, 0);
        final int[] array = new int[width * height];
        image.getRGB(array, 0, width, 0, 0, width, height);
        Game.stripTint = new int[width * height];
        final int count = width * height;
        for (int i = 0; i < count; ++i) {
            if (array[i] == -65281) {
                array[i] = 16711935;
            }
        }
        Game.stripPixels = array;
    }
    
    /**
     * Draws the stored body pixels centred on (x, y), with alpha 255 or pulsing while MenuScreen
     * reports blinking; key-colour pixels are drawn fully transparent.
     */
    static void paintBody(final Graphics graphics, final int x, final int y, final boolean alternate) {
        if (Game.bodyPixelsA == null) {
            buildBodyPixels();
        }
        final Sprite sprite = Game.sprites[4];
        final short width = sprite.widths[10];
        final short height = Game.sprites[4].heights[10];
        int alpha;
        if (MenuScreen.isBlinking()) {
            alpha = 50 + MenuScreen.pulse(MenuScreen.ticks, 205, 800);
        }
        else {
            alpha = 255;
        }
        final int alphaBits = alpha << 24;
        final int count = width * height;
        final int[] source = alternate ? Game.bodyPixelsB : Game.bodyPixelsA;
        for (int i = 0; i < count; ++i) {
            if (source[i] != 16711935) {
                Game.bodyTint[i] = (source[i] & 0xFFFFFF) | alphaBits;
            }
            else {
                Game.bodyTint[i] = 0;
            }
        }
        graphics.drawRGB(Game.bodyTint, 0, width, x - width / 2, y - height / 2, width, height, true);
    }
    
    /**
     * Sizes the icon buffers for the widest text among ids 54..75 at the current line height.
     */
    private static void initIcons() {
        int maxW = 0;
        setFont(0, Game.layout[24]);
        for (int i = 54; i <= 75; ++i) {
            final int width;
            if ((width = measure(shapeFor(i))) > maxW) {
                maxW = width;
            }
        }
        final int height = Game.lineHeight;
        Game.iconPixels = new int[Game.iconSize = maxW * height];
        Game.iconTint = new int[Game.iconSize];
        Game.iconImage = Image.createImage(maxW, height);
        Game.iconKey = -1;
    }
    
    /**
     * Draws text id centred on (x, y) with fading alpha. The text is rendered into iconImage only
     * when the id changes, and the tint is reapplied only when the alpha changes. -1 draws
     * nothing.
     */
    static void paintIcon(final Graphics graphics, final int id, final int x, final int y, final int n4, final int fade, final int n6) {
        if (id == -1) {
            return;
        }
        if (Game.iconPixels == null) {
            initIcons();
        }
        setFont(0, Game.layout[24]);
        final int width = measure(shapeFor(id));
        final int height = Game.lineHeight;
        if (id != Game.iconKey) {
            setFont(0, Game.layout[24]);
            final Image image;
            final Graphics iconGraphics;
            (iconGraphics = (image = Game.iconImage).getGraphics()).setColor(16711935);
            iconGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            drawShapeAt(iconGraphics, id, 0, 0, 20);
            // Reads back only the text's own width, so iconPixels rows are width values apart.
            image.getRGB(Game.iconPixels, 0, width, 0, 0, width, height);
            Game.iconKey = id;
            Game.tintKey = 0;
        }
        // Alpha goes from 100 at fade 0 to 255 at fade 30.
        final int alphaBits = 100 + fade * 155 / 30 << 24;
        final int count = width * height;
        if (Game.tintKey != alphaBits) {
            for (int i = 0; i < count; ++i) {
                if (Game.iconPixels[i] != -65281) {
                    Game.iconTint[i] = (Game.iconPixels[i] & 0xFFFFFF) | alphaBits;
                }
                else {
                    Game.iconTint[i] = 0;
                }
            }
            Game.tintKey = alphaBits;
        }
        final int left = x - width / 2;
        final int top = y - height / 2;
        graphics.drawRGB(Game.iconTint, 0, width, left, top, width, height, true);
    }
    
    /**
     * Draws the two soft-key bars: 53 draws nothing, 226 and 132 draw HUD gauges, 227 suppresses
     * the bar, and other ids draw a bar with their text at the bottom-left or bottom-right.
     */
    private static void paintTopBottom(final Graphics graphics) {
        setFont(0, Game.layout[24]);
        if (Game.topIcon != 53) {
            if (Game.topIcon == 226) {
                paintLeftHud(graphics);
            }
            else if (Game.topIcon == 132) {
                paintRightHud(graphics);
            }
            else if (Game.topIcon != 227) {
                paintBar(graphics, 0, measure(shapeFor(Game.topIcon)));
                drawShapeAt(graphics, Game.topIcon, 3, Game.layout[3] - 1, 36);
            }
        }
        if (Game.bottomIcon != 53) {
            if (Game.bottomIcon == 132) {
                paintRightHud(graphics);
                return;
            }
            if (Game.bottomIcon == 226) {
                paintLeftHud(graphics);
                return;
            }
            if (Game.bottomIcon != 227) {
                paintBar(graphics, 1, Game.layout[20]);
                drawShapeAt(graphics, Game.bottomIcon, Game.layout[2] - 3, Game.layout[3] - 1, 40);
            }
        }
    }
    
    /**
     * Bar widths are measured only when at least one side shows a text; paintBar reads them from
     * layout[143] and [144].
     */
    static void setIcons(final int top, final int bottom) {
        if (top != 53 || bottom != 53) {
            Game.layout[143] = measure(shapeFor(top));
            Game.layout[144] = measure(shapeFor(bottom));
        }
        if (Game.topIcon != top) {
            Game.topIcon = top;
        }
        if (Game.bottomIcon != bottom) {
            Game.bottomIcon = bottom;
        }
    }
    
    /**
     * Draws the left gauge with its frame and a fill that follows the boost: a charging level
     * above 0 shows at least 1.
     */
    private static void paintLeftHud(final Graphics graphics) {
        final int x = Game.layout[4] + 1;
        final int left = x;
        if (Game.sprites[39] == null) {
            return;
        }
        Game.sprites[9].paint(graphics, 8, x, Game.layout[5] + Game.layout[3] - 1, 0);
        int fill;
        if (Game.playerState.boostDir == 1) {
            fill = Game.playerState.boostLevel * Game.playerState.boostMax / 240;
            if (Game.playerState.boostLevel > 0 && fill == 0) {
                fill = 1;
            }
        }
        else {
            fill = Game.playerState.boostStore + Game.playerState.boostLevel * Game.playerState.boostMax / 120;
        }
        final Sprite gauge = Game.sprites[39];
        final int inset = gauge.heights[0] - Game.sprites[39].heights[1] >> 1;
        final int top = Game.layout[5] + Game.layout[3] - 1 - Game.sprites[39].heights[0];
        final int level = fill + inset;
        if (Game.stripPixels == null) {
            buildStripPixels();
        }
        final short width = Game.sprites[39].widths[0];
        final short height = Game.sprites[39].heights[0];
        int alpha;
        if (MenuScreen.isBlinking()) {
            alpha = (level <= 2) ? 255 : (50 + MenuScreen.pulse(MenuScreen.ticks, 205, 800));
        }
        else {
            alpha = 255;
        }
        final int alphaBits = alpha << 24;
        final int count = width * height;
        // Rows above the fill level are the first (height - level) * width pixels; for width 10,
        // height 40 and level 15 that is 250.
        final int hidden = width * height - level * width;
        // rows above the fill level hide the gauge colour
        for (int i = 0; i < hidden; ++i) {
            // Above the level, pixels whose masked colour equals a fixed value become transparent;
            // all other non-key pixels get the current alpha.
            if ((Game.stripPixels[i] & 0xF0F0FF) == 14729216) {
                Game.stripTint[i] = 0;
            }
            else if (Game.stripPixels[i] != 16711935) {
                Game.stripTint[i] = (Game.stripPixels[i] & 0xFFFFFF) | alphaBits;
            }
        }
        for (int i = hidden; i < count; ++i) {
            if (Game.stripPixels[i] != 16711935) {
                Game.stripTint[i] = (Game.stripPixels[i] & 0xFFFFFF) | alphaBits;
            }
        }
        graphics.drawRGB(Game.stripTint, 0, width, left, top, width, height, true);
    }
    
    private static void paintRightHud(final Graphics graphics) {
        final int x = Game.layout[4] + Game.layout[2] - 1;
        Game.sprites[9].paint(graphics, 4, x, Game.layout[5] + Game.layout[3] - 1, 0);
    }
    
    /**
     * The low 8 bits of fontSet pick the font bank and the higher bits the sheet frame: 256 means
     * bank 0, frame 1.
     */
    static void setFontSet(final int fontSet) {
        final int bank = fontSet & 0xFF;
        if ("FONTS/EUROPE_MEDIUM/fontDefines.const.jpp".equals("FONTS/EUROPE_MEDIUM_DOUBLE/fontDefines.const.jpp") && bank == 2) {
            activateBank(bank, Game.bankParams[bank][1] + 1);
        }
        else {
            activateBank(bank, Game.bankParams[bank][1]);
        }
        Game.fontSheet.setFrame(fontSet >> 8);
    }
    
    /**
     * Sets the font, then overrides the line height; the override stays until a bank switch
     * restores the stored value.
     */
    static void setFont(final int fontSet, final int lineHeight) {
        setFontSet(fontSet);
        Game.lineHeight = lineHeight;
    }
    
    /**
     * Draws a three-layer bar at the bottom of the area using the cached width, capped with frame
     * 8 or 9 of sprite 4 on its inner edge.
     */
    private static void paintBar(final Graphics graphics, final int side, final int n2) {
        int width;
        if (side == 0) {
            width = Game.layout[143];
        }
        else {
            width = Game.layout[144];
        }
        int left = 0;
        final int top = Game.layout[3] - Game.layout[21];
        if (side == 1) {
            left = Game.layout[2] - width;
        }
        graphics.setColor(2046033);
        graphics.fillRect(left, top, width, Game.layout[21]);
        graphics.setColor(5738175);
        graphics.fillRect(left, top + 1, width, Game.layout[21] - 1);
        graphics.setColor(4293303);
        graphics.fillRect(left, top + 1 + 2, width, Game.layout[21] - 1 - 2);
        if (Game.sprites[4] == null) {
            return;
        }
        Game.sprites[4].paint(graphics, (side == 0) ? 8 : 9, (side == 0) ? (left + width) : left, top, 0);
    }
    
    public static void paintMessage(final Graphics graphics, final int id) {
        paintHudText(graphics, id, -1);
    }
    
    public static void paintIntro(final Graphics graphics, final int n, final int n2) {
        paintHudText(graphics, 120, -1);
    }
    
    /**
     * The label sits at layout[52], or at the HUD corner when the active menu has type 1006.
     */
    private static void paintHudText(final Graphics graphics, final int id, final int value) {
        if (MenuScreen.types[MenuScreen.activeSlot] != 1006) {
            paintHudLabel(graphics, Game.layout[52], Game.hudY, 256, id, value, false);
            return;
        }
        paintHudLabel(graphics, Game.hudX, Game.hudY, 256, id, value, false);
    }
    
    /**
     * With a value, draws "label: value" as a string; otherwise the text id itself. Nothing is
     * drawn until sprite 38 is loaded.
     */
    private static void paintHudLabel(final Graphics graphics, final int x, final int y, final int n3, final int id, final int value, final boolean b) {
        if (Game.sprites[38] == null) {
            return;
        }
        final Sprite panel;
        final short width = (panel = Game.sprites[38]).widths[0];
        final short height = panel.heights[0];
        setFont(256, Game.layout[24]);
        if (value != -1) {
            final String text = textOf(id);
            drawText(graphics, new StringBuffer().append(text).append(": ").append(value).toString(), x + Game.layout[53], y, 17);
            return;
        }
        if (MenuScreen.types[MenuScreen.activeSlot] != 1006) {
            drawShapeAt(graphics, id, x + Game.layout[53], y, 17);
            return;
        }
        drawShapeAt(graphics, id, x + (width >> 1), y + (height >> 2), 17);
    }
    
    /**
     * Paints the background panels and frames from sprites 45 and 46 into the back buffer; the
     * corner piece is kept at least 20 pixels below hudY.
     */
    private static void paintOverlayPrep() {
        if (Game.sprites[45] == null) {
            return;
        }
        if (Game.sprites[46] == null) {
            return;
        }
        if (Game.backBuffer == null) {
            return;
        }
        final Graphics graphics = Game.backBuffer.getGraphics();
        final Sprite frame = Game.sprites[45];
        final Sprite corner = Game.sprites[46];
        graphics.setClip(0, 0, Game.backW, Game.backH);
        graphics.setColor(12561548);
        graphics.fillRect(Game.layout[4], Game.layout[5], Game.panelW, Game.layout[3]);
        graphics.setColor(13616575);
        graphics.fillRect(Game.rightEdgeX, Game.rightEdgeY, Game.layout[2] - Game.rightEdgeX, Game.layout[3] - Game.rightEdgeY);
        if (Game.layout[1] > Game.layout[22]) {
            graphics.setColor(12561548);
            graphics.fillRect(Game.layout[4], Game.layout[22], Game.panelW + Game.layout[23], Game.layout[3] - Game.layout[22]);
        }
        graphics.setColor(15067108);
        final int screenWidth = Game.layout[2];
        graphics.fillRect(screenWidth - frame.widths[11], Game.topY, frame.widths[11], frame.heights[10]);
        frame.paint(graphics, 2, Game.layout[4], Game.layout[5], 0);
        final int frameY = Game.layout[5] - frame.offsetY(9);
        final short frameWidth = frame.widths[1];
        frame.paint(graphics, 1, Game.layout[2] - frameWidth, frameY, 0);
        int cornerY;
        if ((cornerY = Game.layout[3] - corner.heights[0]) < Game.hudY + 20) {
            cornerY = Game.hudY + 20;
        }
        corner.paint(graphics, 0, Game.layout[2], cornerY, 0);
    }
    
    /**
     * Blits the background; without full, the HUD strips are blanked, and withTitle adds sprite 44
     * centred between the left edge and rightEdgeX.
     */
    public static void paintPlayField(final Graphics graphics, final boolean withTitle, final boolean full) {
        graphics.drawImage(Game.backBuffer, Game.layout[4], Game.layout[5], 0);
        if (!full) {
            graphics.setColor(13616575);
            graphics.fillRect(Game.barLeft, Game.hudY, Game.layout[2] - Game.barLeft, Game.layout[3] - Game.hudY);
            graphics.fillRect(Game.barRight, Game.hudY, Game.layout[2] - Game.barRight, Game.barH);
        }
        if (withTitle) {
            if (Game.sprites[44] == null) {
                return;
            }
            final Sprite title = Game.sprites[44];
            final int centerX = Game.layout[2] - Game.rightEdgeX >> 1;
            title.paint(graphics, 0, centerX - (title.widths[0] >> 1) + (title.widths[0] >> 4), Game.hudY - (title.heights[0] >> 2), 0);
        }
    }
    
    public static void resetFlash() {
        Game.flashCounter = 19;
    }
    
    /**
     * Counts flashCounter from 19 down to 1 and then holds it at 1; paintNumber reads it to
     * animate digits.
     */
    private static void tickFlash() {
        if (Game.flashCounter > 1) {
            --Game.flashCounter;
            return;
        }
        Game.flashCounter = 1;
    }
    
    /**
     * Draws value as five digits, with the ones digit at right and each further digit one digit
     * width to the left.
     */
    public static void paintNumber(final Graphics graphics, final int mode, final int highlight, final int value, final int x, final int y, final boolean framed, final int anchor) {
        if (Game.sprites[6] == null) {
            return;
        }
        final Sprite digits = Game.sprites[6];
        final short width = digits.widths[0];
        final short height = Game.sprites[6].heights[0];
        int right = x + width * 5;
        int centerY = y + (height >> 1);
        // Anchor bits match the Graphics constants: bottom or vcenter move the centre line,
        // hcenter puts right at x + 2 digit widths, right puts it at x.
        if ((anchor & 0x20) != 0) {
            centerY -= height;
        }
        else if ((anchor & 0x2) != 0) {
            centerY -= height >> 1;
        }
        if ((anchor & 0x1) != 0) {
            right -= (width << 1) + width;
        }
        else if ((anchor & 0x8) != 0) {
            right -= width * 5;
        }
        if (framed) {
            paintFrame(graphics, right - width * 5 + Game.layout[75], centerY - (height >> 1) - Game.layout[74], width * 5 + (Game.layout[74] << 1), height + (Game.layout[74] << 1), 3, 4, 5, 6, 7, 3, false);
        }
        int place = 0;
        int divisor = 1;
        while (place < 5) {
            final int digit = value / divisor % 10;
            int digitX = right - place * width;
            digitX++;
            switch (mode) {
                case 1:
                case 2: {
                    // In mode 2 places above highlight are drawn plainly; otherwise a digit not
                    // above flashCounter / 2 is blank (frame 10) on even counts and shows
                    // flashCounter / 2 on odd ones. At 19 every digit shows 9, and at 1 the real
                    // digits show.
                    if (mode == 2 && place > highlight) {
                        Game.sprites[6].paint(graphics, digit, digitX, centerY, 0);
                        break;
                    }
                    if (digit > Game.flashCounter / 2) {
                        Game.sprites[6].paint(graphics, digit, digitX, centerY, 0);
                        break;
                    }
                    if (Game.flashCounter % 2 == 0) {
                        Game.sprites[6].paint(graphics, 10, digitX, centerY, 0);
                        break;
                    }
                    Game.sprites[6].paint(graphics, Game.flashCounter / 2, digitX, centerY, 0);
                    break;
                }
                default: {
                    Game.sprites[6].paint(graphics, digit, digitX, centerY, 0);
                    break;
                }
            }
            place++;
            divisor *= 10;
        }
    }
    
    public static int spriteDim(final int sprite, final int frame) {
        return Game.sprites[sprite].widths[frame];
    }
    
    /**
     * Draws a box with four corner frames from sprite spriteId and fills between them; width and
     * height are raised to at least twice the corner size, e.g. 8 for a 4-pixel corner.
     */
    public static void paintFrame(final Graphics graphics, final int x, final int y, int width, int height, final int spriteId, final int topLeft, final int bottomLeft, final int topRight, final int bottomRight, final int style, final boolean shadow) {
        if (Game.sprites[spriteId] == null) {
            return;
        }
        final Sprite frame;
        final short corner;
        final int inset = (corner = (frame = Game.sprites[spriteId]).widths[topLeft]) << 1;
        if (width < inset) {
            width = inset;
        }
        if (height < inset) {
            height = inset;
        }
        if (shadow) {
            frame.paint(graphics, 22, x, y + height - corner, 0);
            frame.paint(graphics, 23, x + width - corner, y + height - corner, 0);
        }
        frame.paint(graphics, topLeft, x, y, 0);
        frame.paint(graphics, topRight, x + width - corner, y, 0);
        frame.paint(graphics, bottomLeft, x, y + height - corner, 0);
        frame.paint(graphics, bottomRight, x + width - corner, y + height - corner, 0);
        graphics.setColor(0);
        // A black cross fills everything but the corners; the style then paints inset layers on
        // top.
        graphics.fillRect(x + corner, y, width - inset, height);
        graphics.fillRect(x, y + corner, width, height - inset);
        switch (style) {
            case 0: {
                graphics.setColor(12853809);
                graphics.fillRect(x + corner, y + Game.layout[65], width - inset, height - (Game.layout[65] << 1));
                graphics.fillRect(x + Game.layout[65], y + corner, width - (Game.layout[65] << 1), height - inset);
                graphics.setColor(16493888);
                graphics.fillRect(x + corner, y + Game.layout[66], width - inset, height - (Game.layout[66] << 1));
                graphics.fillRect(x + Game.layout[66], y + corner, width - (Game.layout[66] << 1), height - inset);
                graphics.setColor(13616318);
                graphics.fillRect(x + corner, y + Game.layout[67], width - inset, height - (Game.layout[67] << 1));
                graphics.fillRect(x + Game.layout[67], y + corner, width - (Game.layout[67] << 1), height - inset);
                return;
            }
            case 1:
            case 2: {
                // The shadow tiles frame 24 along the bottom edge, with the tile count rounded up
                // and the clip cutting the last tile.
                if (shadow) {
                    graphics.setClip(x + corner, y + height, width - inset, corner);
                    final short tile = frame.widths[24];
                    final int tiles = (width - inset) / tile + (((width - inset) % tile != 0) ? 1 : 0);
                    for (int k = 0; k < tiles; ++k) {
                        frame.paint(graphics, 24, x + corner + k * tile, y + height, 0);
                    }
                    graphics.setClip(Game.layout[4], Game.layout[5], Game.layout[2], Game.layout[3]);
                }
                graphics.setColor((style == 1) ? 3756132 : 4922657);
                graphics.drawLine(x + corner, y + Game.layout[68], x + width - corner, y + Game.layout[68]);
                graphics.setColor((style == 1) ? 5475264 : 9905445);
                graphics.fillRect(x + corner, y + Game.layout[69], width - inset, height - Game.layout[70]);
                graphics.fillRect(x + Game.layout[69], y + corner, width - (Game.layout[69] << 1), height - inset);
                graphics.setColor((style == 1) ? 4422834 : 9115421);
                graphics.drawLine(x + corner, y + height - Game.layout[71], x + width - corner, y + height - Game.layout[71]);
                graphics.setColor((style == 1) ? 148359 : 5898242);
                graphics.fillRect(x + corner, y + height - Game.layout[72], width - inset, Game.layout[73]);
                graphics.setClip(0, 0, 176, 205);
                return;
            }
            case 3: {
                graphics.setColor(12853809);
                graphics.fillRect(x + corner, y + Game.layout[75], width - inset, height - 2 * Game.layout[75]);
                graphics.fillRect(x + Game.layout[75], y + corner, width - 2 * Game.layout[75], height - inset);
                graphics.setColor(16493888);
                graphics.fillRect(x + corner, y + 2 * Game.layout[75], width - inset, height - 4 * Game.layout[75]);
                graphics.fillRect(x + 2 * Game.layout[75], y + corner, width - 4 * Game.layout[75], height - inset);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Opens the start hint through screen 20 and menu 3 with text 116.
     */
    static void showHint() {
        requestScreen(20);
        MenuScreen.openWith(3, 116);
    }
    
    /**
     * Loads both animation states of button n (1..10), but only on the stages listed for it; for
     * other stages nothing is loaded.
     */
    private static void handleAction(final boolean load, final int n) {
        switch (n) {
            case 1: {
                if (Game.stageIndex != 32 && Game.stageIndex != 33 && Game.stageIndex != 30) {
                    break;
                }
                setActions(load, 8, 10, 9, 28, 20, 29, n);
                return;
            }
            case 2: {
                if (Game.stageIndex == 31) {
                    setActions(load, 10, 11, 11, 30, 21, 31, n);
                    return;
                }
                break;
            }
            case 3: {
                if (Game.stageIndex != 32 && Game.stageIndex != 33 && Game.stageIndex != 30) {
                    break;
                }
                setActions(load, 20, 16, 21, 40, 26, 41, n);
                return;
            }
            case 4: {
                if (Game.stageIndex == 31) {
                    setActions(load, 26, 19, 27, 46, 29, 47, n);
                }
                break;
            }
            case 5: {
                if (Game.stageIndex != 32 && Game.stageIndex != 30) {
                    break;
                }
                setActions(load, 12, 12, 13, 32, 22, 33, n);
                return;
            }
            case 6: {
                if (Game.stageIndex == 31) {
                    setActions(load, 24, 18, 25, 44, 28, 45, n);
                    return;
                }
                break;
            }
            case 7: {
                if (Game.stageIndex == 33) {
                    setActions(load, 22, 17, 23, 42, 27, 43, n);
                    return;
                }
                break;
            }
            case 8: {
                if (Game.stageIndex != 32 && Game.stageIndex != 33 && Game.stageIndex != 30) {
                    break;
                }
                setActions(load, 16, 14, 17, 36, 24, 37, n);
                return;
            }
            case 9: {
                if (Game.stageIndex == 31) {
                    setActions(load, 18, 15, 19, 38, 25, 39, n);
                    return;
                }
                break;
            }
            case 10: {
                if (Game.stageIndex == 30) {
                    setActions(load, 14, 13, 15, 34, 23, 35, n);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * With load, loads the primary sprite pair and starts its non-looping animation from the
     * origin; otherwise loads the alternate pair and only sets it as the button's target.
     */
    private static void setActions(final boolean load, final int frames, final int slot, final int images, final int altFrames, final int altSlot, final int altImages, final int button) {
        if (load) {
            reloadSprite(frames, slot);
            loadSpriteSlot(images, slot);
            Game.buttonStates[button].setAnimation(slot);
            Game.buttonStates[button].setLoop((short)0);
            Game.buttonStates[button].setPosition(0, 0);
            return;
        }
        reloadSprite(altFrames, altSlot);
        loadSpriteSlot(altImages, altSlot);
        Game.buttonStates[button].target = altSlot;
    }
    
    /**
     * Frees gameplay sprites and pixel caches and stops the button and bar animations; they are
     * rebuilt by the next play loading sequence.
     */
    private static void unloadSprites() {
        Game.sprites[39] = null;
        Game.sprites[7] = null;
        Game.sprites[9] = null;
        Game.sprites[8] = null;
        Game.sprites[Game.slot2] = null;
        Game.sprites[41] = null;
        Game.sprites[10] = null;
        Game.sprites[11] = null;
        Game.sprites[12] = null;
        Game.sprites[13] = null;
        Game.sprites[14] = null;
        Game.sprites[15] = null;
        Game.sprites[16] = null;
        Game.sprites[17] = null;
        Game.sprites[18] = null;
        Game.sprites[19] = null;
        Game.sprites[20] = null;
        Game.sprites[21] = null;
        Game.sprites[22] = null;
        Game.sprites[23] = null;
        Game.sprites[24] = null;
        Game.sprites[25] = null;
        Game.sprites[26] = null;
        Game.sprites[27] = null;
        Game.sprites[28] = null;
        Game.sprites[29] = null;
        for (int i = 0; i < 11; ++i) {
            Game.buttonStates[i].setAnimation(-1);
        }
        Game.hudBar.setAnimation(-1);
        Game.scoreBar.setAnimation(-1);
        Game.ringPixels = null;
        Game.bodyPixelsA = null;
        Game.bodyPixelsB = null;
        Game.bodyTint = null;
        Game.stripPixels = null;
        Game.stripTint = null;
        Game.iconKey = -1;
        Game.iconSize = 0;
        Game.iconPixels = null;
        Game.iconTint = null;
        Game.tintKey = -1;
        Game.iconImage = null;
        System.gc();
    }
    
    /**
     * Builds a sprite from entries 0 and 1 of the selected bank (frames, then images); the
     * parameter is not read and the sprite is returned, not stored.
     */
    private static Sprite loadSprite(final int n) {
        Game.loadBuffer = loadEntry(0);
        final Sprite sprite;
        (sprite = new Sprite()).loadFrames(Game.loadBuffer, 0);
        Game.loadBuffer = null;
        Game.loadBuffer = loadEntry(1);
        sprite.loadImages(Game.loadBuffer, 0);
        Game.loadBuffer = null;
        return sprite;
    }
    
    /**
     * Adds images from entry to the sprite already in slot, so it must follow reloadSprite for
     * that slot.
     */
    private static void loadSpriteSlot(final int entry, final int slot) {
        Game.loadBuffer = loadEntry(entry);
        Game.sprites[slot].loadImages(Game.loadBuffer, 0);
        Game.loadBuffer = null;
    }
    
    /**
     * Replaces slot with a new sprite read from the frame entry; the previous sprite is dropped
     * before the collector runs, and the new image cache is emptied so loadSpriteSlot fills it.
     */
    private static void reloadSprite(final int entry, final int slot) {
        Game.loadBuffer = loadEntry(entry);
        Game.sprites[slot] = null;
        Game.sprites[slot] = new Sprite();
        Game.sprites[slot].loadFrames(Game.loadBuffer, 0);
        Game.loadBuffer = null;
        System.gc();
        for (int i = Game.sprites[slot].imageCache.count - 1; i >= 0; --i) {
            Game.sprites[slot].imageCache.release(i);
        }
        Game.sprites[slot].imageCache.reset();
    }
    
    /**
     * Starts a loading sequence of steps steps; screens 70 and 80 also show a random hint from
     * texts 149..157, with a box two lines taller than the text plus half a line.
     */
    private static void enterScreen(final int screen, final int steps) {
        Game.showingHint = false;
        if (screen == 70 || screen == 80) {
            Game.hintSprite = 149 + (Game.random.nextInt() & 0x7FFFFFFF) % 9;
            setFont(256, Game.layout[24]);
            Game.hintHeight = (lineCount(Game.hintSprite, Game.layout[2] - (Game.layout[2] >> 4)) + 1 + 1) * Game.lineHeight + Game.lineHeight / 2;
            Game.showingHint = true;
        }
        Game.transitioning = true;
        Game.loadBuffer = null;
        Game.stepIndex = 0;
        if (screen == 10 && Game.saveFailed != 1) {
            Game.showWaiting = false;
        }
        Game.stepCount = steps;
        // The bar covers the screen width plus layout[9] over steps - 2 steps: 15 steps give (176
        // + 64) / 13 = 18.
        if (steps < 3) {
            Game.stepWidth = 176;
        }
        else {
            Game.stepWidth = (176 + Game.layout[9]) / (Game.stepCount - 2);
        }
        setIcons(53, 53);
    }
    
    /**
     * A sequence of n steps runs step cases 0..n+1, and the call after case n+1 reports the end:
     * 17 frames for 15 steps.
     */
    private static boolean advanceStep() {
        if (++Game.stepIndex == Game.stepCount + 2) {
            Game.transitioning = false;
            return true;
        }
        return false;
    }
    
    /**
     * Allocates zeroed statistics for four kinds and 11 counters each, and clears saveFailed.
     */
    public static void initStats() {
        Game.counterTotals = new int[4][];
        for (int i = 0; i < 4; ++i) {
            Game.counterTotals[i] = new int[11];
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 11; ++j) {
                Game.counterTotals[i][j] = 0;
            }
        }
        Game.averages = new int[4];
        Game.bests = new int[4];
        Game.lastScores = new int[4];
        Game.totalScores = new int[4];
        Game.maxScores = new int[4];
        Game.playCounts = new int[4];
        for (int i = 0; i < 4; ++i) {
            Game.averages[i] = 0;
            Game.bests[i] = 0;
            Game.lastScores[i] = 0;
            Game.totalScores[i] = 0;
            Game.maxScores[i] = 0;
            Game.playCounts[0] = 0;
        }
        Game.saveFailed = 0;
    }
    
    public static void clearStats() {
        for (int i = 0; i < 4; ++i) {
            Game.counterTotals[i] = null;
        }
        Game.counterTotals = null;
        Game.averages = null;
        Game.bests = null;
        Game.lastScores = null;
        Game.totalScores = null;
        Game.maxScores = null;
        Game.playCounts = null;
    }
    
    /**
     * Writes value as four little-endian bytes: 300 becomes 44, 1, 0, 0.
     */
    private static void writeInt(final ByteArrayOutputStream byteArrayOutputStream, final int value) {
        byteArrayOutputStream.write(value);
        byteArrayOutputStream.write(value >> 8);
        byteArrayOutputStream.write(value >> 16);
        byteArrayOutputStream.write(value >> 24);
    }
    
    /**
     * Reads four little-endian bytes; if any is missing the whole value is 0.
     */
    private static int readInt(final ByteArrayInputStream byteArrayInputStream) {
        final int n;
        if ((n = byteArrayInputStream.read()) == -1) {
            return 0;
        }
        final int n2;
        if ((n2 = byteArrayInputStream.read()) == -1) {
            return 0;
        }
        final int n3;
        if ((n3 = byteArrayInputStream.read()) == -1) {
            return 0;
        }
        final int n4;
        if ((n4 = byteArrayInputStream.read()) == -1) {
            return 0;
        }
        return (n & 0xFF) | (n2 & 0xFF) << 8 | (n3 & 0xFF) << 16 | (n4 & 0xFF) << 24;
    }
    
    /**
     * Writes the statistics in the order screen 0 reads them, 68 ints and a state byte (273
     * bytes), to record 1.
     */
    public static void saveProgress() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int i = 0; i < 4; ++i) {
            writeInt(byteArrayOutputStream, Game.averages[i]);
        }
        for (int j = 0; j < 4; ++j) {
            writeInt(byteArrayOutputStream, Game.bests[j]);
        }
        for (int k = 0; k < 4; ++k) {
            writeInt(byteArrayOutputStream, Game.lastScores[k]);
        }
        for (int l = 0; l < 4; ++l) {
            writeInt(byteArrayOutputStream, Game.totalScores[l]);
        }
        for (int i2 = 0; i2 < 4; ++i2) {
            writeInt(byteArrayOutputStream, Game.maxScores[i2]);
        }
        for (int kind = 0; kind < 4; ++kind) {
            for (int counter = 0; counter < 11; ++counter) {
                writeInt(byteArrayOutputStream, Game.counterTotals[kind][counter]);
            }
        }
        for (int l2 = 0; l2 < 4; ++l2) {
            writeInt(byteArrayOutputStream, Game.playCounts[l2]);
        }
        byteArrayOutputStream.write(Game.savedState);
        writeRecord(0, byteArrayOutputStream);
        // A failed write marks saveFailed, which changes the order of the next loading sequence.
        if (Game.recordError == 1) {
            Game.saveFailed = 1;
        }
    }
    
    /**
     * Adds the playfield's score and counters to the current kind's statistics and saves them, the
     * same update the play screen makes when a round ends.
     */
    public static void recordResult() {
        if (Game.playerState == null) {
            return;
        }
        Game.playCounts[Game.kind]++;
        Game.averages[Game.kind] = (Game.averages[Game.kind] * (Game.playCounts[Game.kind] - 1) + Game.playerState.score) / Game.playCounts[Game.kind];
        if (Game.playerState.score > Game.bests[Game.kind]) {
            Game.bests[Game.kind] = Game.playerState.score;
        }
        Game.lastScores[Game.kind] = Game.playerState.score;
        Game.maxScores[Game.kind] = ((Game.maxScores[Game.kind] >= Game.playerState.peak) ? Game.maxScores[Game.kind] : Game.playerState.peak);
        Game.totalScores[Game.kind] += Game.playerState.score;
        for (int i = 0; i < 11; ++i) {
            Game.counterTotals[Game.kind][i] += Game.playerState.typeCounts[i];
        }
        saveProgress();
    }
    
    public static void restart() {
        requestTrack(32768, 1);
    }
    
    public static void holdTrack() {
        pauseTrack();
    }
    
    /**
     * Stops the current track, then allows or blocks all further requests, and moves menu 4's
     * cursor to label 117 or 118.
     */
    public static void setSound(final boolean soundOn) {
        Game.soundOn = soundOn;
        pauseTrack();
        Game.canStartMusic = soundOn;
        Game.canResumeMusic = soundOn;
        if (MenuScreen.labels != null && MenuScreen.labels[4] != null) {
            MenuScreen.cursor[4] = MenuScreen.indexOf(4, Game.soundOn ? 117 : 118);
        }
    }
    
    /**
     * Shows the sound icon while flashTimer is above 6, then only on its odd values 5, 3 and 1, so
     * it blinks out.
     */
    public static void paintHint(final Graphics graphics) {
        if (Game.sprites != null && Game.sprites[8] != null) {
            if (Game.flashTimer > 0 && (Game.flashTimer > 6 || Game.flashTimer % 2 != 0)) {
                Game.sprites[8].paint(graphics, Game.soundOn ? 0 : 1, Game.layout[4] + 3 + Game.layout[59], Game.layout[5] + 3 + Game.layout[64], 0);
            }
        }
    }
    
    static {
        // One row per bit of a long. Rows 0..9 hold the MIDP digit key codes 48..57, row 10 '#'
        // (35) and row 11 '*' (42); the rows from 20 on hold 0, which keyPressed ignores.
        keyCodeTable = new int[][] { { 48 }, { 49 }, { 50 }, { 51 }, { 52 }, { 53 }, { 54 }, { 55 }, { 56 }, { 57 }, { 35 }, { 42 }, { -21 }, { -22 }, { -20 },
                { -2 }, { -5 }, { -1 }, { -6 }, new int[0], { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
                { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
                { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
        // 46 values, one per 2 degrees, read by sin and angleOf.
        sineTable = new short[] { 1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
                809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
                207, 173, 139, 104, 69, 34, 0 };
    }
}
