/*
 * Builds and runs a set of menu screens kept in parallel per-slot arrays. Each slot has a
 * text-code table, a layout of action codes, a screen type, geometry parameters, a cursor, a
 * hidden-item bitmask and a scroll window. setupMenus fills the slots. Each frame, updateSlot
 * reads keys for the active slot and turns moves and soft keys into action codes. dispatchAction
 * carries those codes out by changing Game state and switching the active slot through selectSlot,
 * and paintSlot draws the active slot according to its type. Item codes of 1000 and above embed
 * another slot, and updateSlot and paintSlot both handle them by recursing into that slot, so a
 * slot must be defined by setupMenus before any of these touch it.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    /**
     * Number of slots computeWidths walks; the slot indices used in this class run from 0 to 17.
     */
    static final int MENU_DEPTH = 18;

    /**
     * focusX/focusY light the left/right spinner arrows, and upHint/downHint light the up/down
     * list arrows, while they are positive. updateSlot sets one of them to 6 on a move and counts
     * all four down each frame for the active slot. bob is a sprite frame width used as the border
     * margin of text pages.
     */
    static int focusX, focusY, upHint, downHint, bob;
    /**
     * Five pairs of picture id and text id for the text pages; enterPage reads entries index*2 and
     * index*2+1, and the last text id depends on Game.fixedLanguage.
     */
    static int[] menuItems;
    /**
     * menuId is the open text page, and itemX/itemY are its picture and text ids. pageIndex is the
     * first wrapped line shown, kept within 0..maxPage by actions 158 and 159.
     */
    static int menuId, itemX, itemY, pageIndex;
    /**
     * pageCount is the wrapped line count of the page text and visibleRows how many lines fit in
     * the box; maxPage is their difference, the largest pageIndex.
     */
    static int pageCount, visibleRows, maxPage;
    /**
     * Scroll bar geometry set by enterPage: track height, thumb height and how far the thumb moves
     * per line scrolled.
     */
    static int scrollHeight, pageRemainder, pageStep;
    /**
     * width/height size the text page box. pending is a frame counter bumped by every updateSlot
     * call and fed to computeOffset for the pulsing arrows. skipCount stalls input on slot 4,
     * selection is the first stats row paintMenuHud shows, and cellSize is the page font height.
     */
    static int width, height, pending, skipCount, selection, cellSize;
    /**
     * noScroll is true when the whole page text fits, which turns actions 158/159 into no-ops and
     * hides the scroll bar; showHint makes the page draw the background and its picture behind
     * itself.
     */
    static boolean noScroll, showHint;
    /**
     * Slot whose input and painting are current; paintSlot changes it only while drawing an
     * embedded row and then restores it.
     */
    static int activeSlot;
    /**
     * Extra upward shift of the type 1002 prompt text: 15 for slot 16, otherwise 0.
     */
    private static int textOffset;
    /**
     * widths[slot][n] is the pixel width of item n's text in the menu font. layouts[slot] holds
     * the code-table length at 0, then one action per item, then the left and right soft-key
     * actions.
     */
    static int[][] widths, layouts;
    /**
     * maxWidths holds the widest item width per slot. types holds the screen kind, 1000 to 1006,
     * which picks the input and drawing rules; computeWidths skips slots whose type is 0.
     */
    static int[] maxWidths, types;
    /**
     * codes[slot] holds the title text id at 0, item text ids (or link codes from 1000) at
     * 1..count, and then the left and right soft-key label ids.
     */
    static int[][] codes;
    // a set bit hides the item at that position
    static int[] flags;
    /**
     * Per-slot geometry. For list slots the entries are: 0 x, 1 top, 2 height, 3 row spacing, 4
     * arrow padding, 5 font, 6 frame on when 1, 7 Graphics anchor bits, and 8 per-row x indent.
     * The other types read the same indices in their own ways.
     */
    static int[][] params;
    /**
     * cursor is the selected item index, counted from 1, or -1 when there is none. firstVisible is
     * the item at the top of the scroll window, and visibleCount is how many rows that window
     * shows.
     */
    static int[] cursor, firstVisible, visibleCount;
    /**
     * Key-repeat countdown shared by every slot. updateSlot decrements it on each call and accepts
     * a move only once it is below 0, then reloads it to 4 (2 for slot 14), so a held key repeats
     * every few frames.
     */
    static int depth;

    /**
     * Re-measures the item texts of every defined non-page slot after a language change, in the
     * same way defineSlot measures them, so maxWidths matches the newly loaded strings. Slot 6
     * item 1 is skipped because its code is the link 1004, not a text id.
     */
    private static void computeWidths() {
        for (int i = 0; i < MENU_DEPTH; i++) {
            // Steps past slots whose type is 0, which setupMenus never defined.
            while (types[i] == 0) {
                i++;
            }
            if (i >= MENU_DEPTH)
                break;
            if (types[i] != 1000) {
                int m = 0;
                // Measures in font 0 at the menu size, the same font defineSlot uses, so the
                // recomputed widths stay comparable with the first ones.
                Game.setFont(0, Game.metrics[24]);
                for (int n = 1; n <= slotCount(i); n++) {
                    if (i != 6 || n > 1) {
                        widths[i][n] = Game.textWidth(Game.getText(codes[i][n]));
                        if (widths[i][n] > m)
                            m = widths[i][n];
                    }
                }
                maxWidths[i] = m;
            }
        }
    }

    /**
     * Stores one slot's tables. Unless the slot is a type 1000 page, it also stores the cursor,
     * hidden mask, window start and row count, and records each item's text width and the widest
     * of them. Pages keep whatever cursor and flags they had, since they have no items.
     */
    private static void defineSlot(int slot, int[] codeTable, int[] layout, int type, int[] params, int cursorPos,
                                   int flagMask, int firstVis, int rowCount) {
        codes[slot] = codeTable;
        layouts[slot] = layout;
        types[slot] = type;
        MenuScreen.params[slot] = params;
        if (type != 1000) {
            cursor[slot] = cursorPos;
            flags[slot] = flagMask;
            firstVisible[slot] = firstVis;
            visibleCount[slot] = rowCount;
            int m = 0;
            // One spare entry, so that widths index 1..count lines up with the codes indices;
            // entry 0 stays 0.
            widths[slot] = new int[slotCount(slot) + 1];
            Game.setFont(0, Game.metrics[24]);
            for (int n = 1; n <= slotCount(slot); n++) {
                if (slot != 6 || n > 1) {
                    widths[slot][n] = Game.textWidth(Game.getText(codeTable[n]));
                    if (widths[slot][n] > m)
                        m = widths[slot][n];
                }
            }
            maxWidths[slot] = m;
        }
    }

    /**
     * Defines every slot. With z true this is the first setup: it also reads the page size and
     * page table, and it gives each slot cursor 1, no hidden items and window start 1. With z
     * false it rebuilds the geometry from the current Game.metrics and in-game state. It keeps
     * cursors and window starts (and the hidden masks of slots 0, 2, 7, 13 and 14) and lays out
     * the open text page again. List slots get their row count from computeVisiblePages after
     * their flags are set.
     */
    public static void setupMenus(boolean z) {
        if (z) {
            width = Game.metrics[40];
            height = Game.metrics[41];
            menuItems = new int[]{90, 95, 91, 96, 92, 106, 76, 94, 46, (Game.fixedLanguage ? 108 : 109)};
            // The border margin of text pages is the width of frame 0 of sprite sheet 3.
            bob = Game.sprites[3].frameWidths[0];
        }
        int mainTop = Game.metrics[33];
        int mainHeight = Game.metrics[34];

        int[] codes1 = {53, 119, 34, 35, 120, 42, 36, 37, 53};
        // Main menu: new game 100, options 102, help 103, preview 104, extra 129, exit prompt 105.
        // layout[0] is 9, so slotCount gives 6 items, and entry 7 (-2) makes the left soft key run
        // the current item.
        int[] layout1 = {codes1.length, 100, 102, 103, 104, 129, 105, -2, 105};
        int[] params1 = {Game.metrics[30], mainTop, mainHeight, Game.metrics[28], 24, 0, 0, 6, Game.metrics[25]};

        if (z) {
            defineSlot(0, codes1, layout1, 1001, params1, 1, 0, 1, -173);
        } else {
            defineSlot(0, codes1, layout1, 1001, params1, cursor[0], flags[0], firstVisible[0], 40);
        }
        // Item 129 is shown only when the language is not fixed and Game.hasExtra() holds: it is
        // first cleared, then hidden by either condition.
        setFlag(0, indexOfCode(0, 129), false);
        if (Game.fixedLanguage) {
            setFlag(0, indexOfCode(0, 129), Game.fixedLanguage);
        }
        if (!Game.hasExtra()) {
            setFlag(0, indexOfCode(0, 129), true);
        }
        // The row count must follow the flag changes above, because computeVisiblePages counts
        // only visible items.
        visibleCount[0] = computeVisiblePages(0, params[0][2]);

        int[] codes2 = {53, 124, 125, 53, 53};
        int[] layout2 = {codes2.length, 117, 118, -2, -1};
        int[] params2 = {Game.metrics[4] + Game.metrics[2] / 2, 90, Game.metrics[35], 0};

        defineSlot(4, codes2, layout2, 1003, params2, 1, 0, 1, -173);
        // The sound spinner opens on 117 or 118 according to the current sound setting, so it
        // shows the live value rather than item 1.
        cursor[4] = indexOfCode(4, (Game.soundEnabled ? 117 : 118));
        // Options list: item 1 is the link code 1004, so its first row embeds slot 4; then
        // language (action 1) and the data-reset prompt (139).
        int[] codes3 = {34, 1004, 195, 76, 37, 38};
        int[] layout3 = {codes3.length, 119, 1, 139, -2, -3};
        // In game the box is centred vertically. The subtraction binds before the shift, so this
        // is (screen height - box height) >> 1.
        int optionsTop = Game.inGame ? Game.metrics[3] - Game.metrics[27] >> 1 : Game.metrics[26];
        int[] params3 = {Game.metrics[4] + Game.metrics[2] / 2, optionsTop, Game.metrics[27], Game.metrics[29], 24, 0, 1, 3, 0};

        if (z) {
            defineSlot(6, codes3, layout3, 1001, params3, 1, 0, 1, -173);
        } else {
            defineSlot(6, codes3, layout3, 1001, params3, cursor[6], 0, firstVisible[6], 40);
        }
        // The language row is hidden in game or when the language is fixed; the reset row is
        // hidden only in game.
        setFlag(6, indexOfCode(6, 1), Game.inGame || Game.fixedLanguage);
        setFlag(6, indexOfCode(6, 139), Game.inGame);
        visibleCount[6] = computeVisiblePages(6, params[6][2]);
        // Runs after the row count is set, so cursor and window are clamped to the visible rows.
        refreshWindow(6);

        // Type 1002 two-button prompt: code 0 is the question text, item 106 exits the application
        // and item 107 returns to the main menu.
        int[] codes4 = {44, 31, 32, 37, 53};
        int[] layout4 = {codes4.length, 106, 107, -2, 107};
        int[] params4 = {Game.metrics[4] + Game.metrics[2] / 2, Game.metrics[44], Game.metrics[50], 256, 0, 1};
        if (z) {
            defineSlot(1, codes4, layout4, 1002, params4, 1, 0, 1, -173);
        } else {
            defineSlot(1, codes4, layout4, 1002, params4, cursor[1], 0, firstVisible[1], 40);
        }
        // Same prompt shape for erasing saved data: 140 erases, 141 returns to options.
        int[] codes5 = {77, 31, 32, 37, 53};
        int[] layout5 = {codes5.length, 140, 141, -2, 141};
        int[] params5 = {Game.metrics[4] + Game.metrics[2] / 2, Game.metrics[44], Game.metrics[50], 256, 0, 1};
        if (z) {
            defineSlot(10, codes5, layout5, 1002, params5, 1, 0, 1, -173);
        } else {
            defineSlot(10, codes5, layout5, 1002, params5, cursor[10], 0, firstVisible[10], 40);
        }
        // Quit prompt: 150 quits to the main menu and 151 returns to the pause menu; on first
        // setup the cursor starts on 151.
        int[] codes6 = {45, 31, 32, 37, 53};
        int[] layout6 = {codes6.length, 150, 151, -2, 151};
        int[] params6 = {Game.metrics[4] + Game.metrics[2] / 2, Game.metrics[3] - Game.metrics[27] >> 1, Game.metrics[50], 256, 0, 1};
        if (z) {
            defineSlot(8, codes6, layout6, 1002, params6, 1, 0, 1, -173);
            cursor[8] = indexOfCode(8, 151);
        } else {
            defineSlot(8, codes6, layout6, 1002, params6, cursor[8], 0, firstVisible[8], 40);
        }

        // The help list is centred vertically in game; otherwise it sits at a fixed top.
        int listTop = Game.inGame ? Game.metrics[3] - Game.metrics[34] >> 1 : Game.metrics[33];
        int listHeight = Game.metrics[34];

        int[] codes7 = {53, 90, 91, 92, 76, 89, 46, 37, 38};
        int[] layout7 = {codes7.length, 109, 110, 111, 112, 108, 113, -2, -3};
        // In game, x is derived from maxWidths[2] and an arrow width, the frame is on and there is
        // no row indent. Outside a game, x is fixed and each row is indented by metrics[25].
        int[] params7 = {Game.inGame ? Game.metrics[2] - maxWidths[2] - Game.sprites[4].frameWidths[14] - Game.metrics[67] >> 1 : Game.metrics[30], listTop, listHeight, Game.metrics[28], 24, 0, Game.inGame ? 1 : 0, 6, Game.inGame ? 0 : Game.metrics[25]};

        if (z) {
            defineSlot(2, codes7, layout7, 1001, params7, 1, 0, 1, -173);
        } else {
            defineSlot(2, codes7, layout7, 1001, params7, cursor[2], flags[2], firstVisible[2], 40);
        }
        // Entry 108 is hidden while a game runs; actions 142–145 and 150/157 also toggle it.
        setFlag(2, indexOfCode(2, 108), Game.inGame);
        visibleCount[2] = computeVisiblePages(2, params[2][2]);
        refreshWindow(2);
        // Character picker (type 1005). Items 142–145 start a game, and paintSlot draws codes 18,
        // 2, 12 and 7 as frames of sprite sheet 43. params[4]/[5] give the box size, [6] the frame
        // sheet, [7] the border index and [8] the fill.
        int[] codes8 = {53, 18, 2, 12, 7, 37, 38};
        int[] layout8 = {codes8.length, 142, 143, 144, 145, -2, -3};
        int[] params8 = {Game.metrics[4] + Game.metrics[2] / 2, 90, -1, 0, Game.metrics[31], Game.metrics[32], 3, 4, 3};
        if (z) {
            defineSlot(11, codes8, layout8, 1005, params8, 1, 0, 1, -173);
            // First setup opens on item 143, which matches the character index 1 stored in
            // Game.character.
            cursor[11] = indexOfCode(11, 143);
            Game.character = 1;
        } else {
            defineSlot(11, codes8, layout8, 1005, params8, cursor[11], 0, firstVisible[11], 40);
        }
        visibleCount[11] = computeVisiblePages(11, params[11][2]);

        // Character preview (type 1006): moving through 152–155 changes Game.character at once.
        // The left soft-key entry -1 has no case in dispatchAction, so that key does nothing.
        int[] codes9 = {53, 18, 2, 12, 7, 53, 38};
        int[] layout9 = {codes9.length, 152, 153, 154, 155, -1, -3};
        int[] params9 = {-1, 90, -1, 0, -1, -2, -1, -1};
        if (z) {
            defineSlot(12, codes9, layout9, 1006, params9, 1, 0, 1, -173);
            cursor[12] = indexOfCode(12, 153);
            Game.character = 1;
        } else {
            defineSlot(12, codes9, layout9, 1006, params9, cursor[12], 0, firstVisible[12], 40);
        }
        visibleCount[12] = computeVisiblePages(12, params[12][2]);
        // Stats scroller (type 1000): the layout holds only two actions, 161 for down and 160 for
        // up. slotCount comes out as -1, so the slot has no items or widths.
        int[] codes10 = {53, 53, 53, 53};
        int[] layout10 = {2, 161, 160};
        // For this page, params[0] is x, [1] top, [2] height, [4] arrow padding, [5] = 1 selects
        // stats mode in paintSlot, and [6] is the box width.
        int[] params10 = {Game.metrics[36], Game.metrics[37], Game.metrics[38] * Game.metrics[39] - (Game.metrics[38] >> 1), -1, Game.metrics[45], 1,
                Game.metrics[2] >> 1};
        if (z) {
            defineSlot(13, codes10, layout10, 1000, params10, 1, 0, 1, -173);
            Game.character = 1;
        } else {
            defineSlot(13, codes10, layout10, 1000, params10, cursor[13], flags[13], firstVisible[13], 40);
        }
        // Pause menu: resume 146, help 147, options 148, quit prompt 149.
        int[] codes11 = {53, 52, 35, 34, 121, 37, 53};
        int[] layout11 = {codes11.length, 146, 147, 148, 149, -2, 146};
        Game.setFont(0, Game.metrics[24]);
        // The box is four rows high, the code-table length minus the title and the two soft-key
        // labels.
        int menuHeight = (codes11.length - 3) * Game.metrics[28];
        int[] params11 = {Game.metrics[47], Game.metrics[3] - menuHeight >> 1, menuHeight, Game.metrics[28], 24, 0, 1, 6, 0};
        if (z) {
            defineSlot(7, codes11, layout11, 1001, params11, 1, 0, 1, -173);
            cursor[7] = indexOfCode(7, 146);
        } else {
            defineSlot(7, codes11, layout11, 1001, params11, cursor[7], flags[7], firstVisible[7], 40);
        }
        visibleCount[7] = computeVisiblePages(7, params[7][2]);
        // Text page slot (type 1000 with params[5] = 0): 159 scrolls down and 158 scrolls up;
        // enterPage fills params[0] with the box x.
        int[] codes12 = {53, 53, 53, 38};
        int[] layout12 = {2, 159, 158};
        int pageTop = Game.inGame ? Game.metrics[3] - Game.metrics[41] >> 1 : Game.metrics[44];
        int[] params12 = {Game.metrics[30], pageTop, Game.metrics[41], -1, Game.metrics[45], 0, Game.metrics[40]};
        if (z) {
            defineSlot(14, codes12, layout12, 1000, params12, 1, 0, 1, -173);
        } else {
            defineSlot(14, codes12, layout12, 1000, params12, cursor[14], flags[14], firstVisible[14], 40);
        }
        // On relayout the page size is read again, and the open page is laid out anew without
        // changing the active slot.
        if (!z) {
            width = Game.metrics[40];
            height = Game.metrics[41];
            enterPage(menuId, showHint, true);
        }
        // Slot 15, opened by action 108 in state 106, is a type 1005 picker of eight frames. Its
        // left soft-key entry -1 does nothing, and its right entry -3 goes back.
        int[] codes13 = {53, 23, 32, 25, 26, 27, 30, 28, 29, 53, 38};
        int[] layout13 = {codes13.length, 110, 111, 112, 113, 114, 139, 115, 138, -1, -3};
        int[] params13 = {Game.metrics[4] + Game.metrics[2] / 2, 90, -1, 0, Game.metrics[31], Game.metrics[32], 3, 4, 3};
        if (z) {
            defineSlot(15, codes13, layout13, 1005, params13, 1, 0, 1, -173);
        } else {
            defineSlot(15, codes13, layout13, 1005, params13, cursor[15], 0, firstVisible[15], 40);
        }
        int[] codes14 = {143, 31, 32, 37, 53};
        int[] layout14 = {codes14.length, 156, 157, -2, 157};
        // The slot 16 restart prompt reserves room above its text for an icon from sprite sheet
        // 38; params[6] and [7] carry the icon size.
        short iconW = Game.sprites[38].frameWidths[0];
        short iconH = Game.sprites[38].frameHeights[0];
        int[] params14 = {Game.metrics[4] + Game.metrics[2] / 2, Game.metrics[44] - iconH, Game.metrics[50], 256, 0, 1, iconW, iconH};
        if (z) {
            defineSlot(16, codes14, layout14, 1002, params14, 1, 0, 1, -173);
            cursor[16] = indexOfCode(16, 156);
        } else {
            defineSlot(16, codes14, layout14, 1002, params14, cursor[16], 0, firstVisible[16], 40);
        }
        // The language list exists only when the language can be chosen; actions 2–8 pick a
        // language.
        if (!Game.fixedLanguage) {
            int[] codes16 = {41, 188, 189, 192, 190, 191, 193, 194, 37, 53};
            int[] layout16 = {codes16.length, 2, 3, 4, 5, 6, 7, 8, -2, -3};
            int[] params16 = {Game.metrics[4] + Game.metrics[2] / 2, Game.metrics[26], Game.metrics[27], Game.metrics[29], 24, 0, 1, 3, 0};
            if (z) {
                defineSlot(17, codes16, layout16, 1001, params16, 1, 0, 1, -173);
            } else {
                defineSlot(17, codes16, layout16, 1001, params16, cursor[17], 0, firstVisible[17], 40);
            }
            visibleCount[17] = computeVisiblePages(17, params16[2]);
        }

        // Sound prompt: 115 turns sound on and 116 turns it off, and both then move to state 30.
        int[] codes15 = {130, 31, 32, 37, 53};
        int[] layout15 = {codes15.length, 115, 116, -2, 106};
        int[] params15 = {Game.metrics[4] + Game.metrics[2] / 2, Game.metrics[44], Game.metrics[50], 256, 0, 1};
        if (z) {
            defineSlot(3, codes15, layout15, 1002, params15, 1, 0, 1, -173);
        } else {
            defineSlot(3, codes15, layout15, 1002, params15, cursor[3], 0, firstVisible[3], 40);
        }
    }

    /**
     * Sets or clears bit m of slot n's hidden mask; items use bits 1..count, so bit 0 is never
     * used. Java masks the shift count to five bits, so an m of -1 from indexOfCode affects bit
     * 31.
     */
    private static void setFlag(int n, int m, boolean b) {
        if (b) {
            flags[n] |= 1 << m;
        } else {
            flags[n] &= (1 << m) ^ 0xFFFFFFFF;
        }
    }

    /**
     * True when item m of slot n is hidden.
     */
    private static boolean hasFlag(int n, int m) {
        return ((flags[n] & (1 << m)) != 0);
    }

    /**
     * First visible item, or -1 when every item is hidden or the slot has none.
     */
    private static int firstUnsetFlag(int n) {
        int count = slotCount(n);
        for (int i = 1; i <= count; i++) {
            if (!hasFlag(n, i))
                return i;
        }
        return -1;
    }

    /**
     * Last visible item, found by scanning down from the end; -1 when there is none.
     */
    private static int lastUnsetFlag(int n) {
        for (int i = slotCount(n); i >= 1; i--) {
            if (!hasFlag(n, i))
                return i;
        }
        return -1;
    }

    /**
     * Next visible item after m. Any m ≤ 0 yields -1, so a -1 fed back in stays -1 through chained
     * calls.
     */
    private static int nextUnsetFlag(int n, int m) {
        if (m <= 0)
            return -1;
        int count = slotCount(n);
        for (int i = m + 1; i <= count; i++) {
            if (!hasFlag(n, i))
                return i;
        }
        return -1;
    }

    /**
     * Moves l visible steps forward from m; once the end is passed, the result stays -1. Example:
     * items 1–5 with item 3 hidden, m = 1, l = 2 gives 1 → 2 → 4.
     */
    private static int skipUnsetFlags(int n, int m, int l) {
        for (int i = 0; i < l; i++) {
            m = nextUnsetFlag(n, m);
        }
        return m;
    }

    /**
     * Nearest visible item before m, or -1 when there is none.
     */
    private static int prevUnsetFlag(int n, int m) {
        if (m <= 0)
            return -1;
        for (int i = m - 1; i >= 1; i--) {
            if (!hasFlag(n, i))
                return i;
        }
        return -1;
    }

    /**
     * Backward counterpart of skipUnsetFlags; with l = 0 it returns m unchanged.
     */
    private static int skipUnsetFlagsBack(int n, int m, int l) {
        for (int i = 0; i < l; i++) {
            m = prevUnsetFlag(n, m);
        }
        return m;
    }

    /**
     * Count of visible items, used as the list length for windows and row counts.
     */
    static int countUnsetFlags(int n) {
        int total = slotCount(n);
        int count = 0;
        for (int i = 1; i <= total; i++) {
            if (!hasFlag(n, i))
                count++;
        }
        return count;
    }

    // the last three layout entries are not menu items
    private static int slotCount(int slot) {
        // Example: a code table of 9 entries gives 6 items at indices 1..6, and the soft-key
        // entries sit at 7 and 8.
        return layouts[slot][0] - 3;
    }

    /**
     * Position of the first item whose action equals code, or -1 if there is none; only item
     * positions are searched, never the soft-key entries.
     */
    static int indexOfCode(int slot, int code) {
        int count = slotCount(slot);
        for (int i = 1; i <= count; i++) {
            if (layouts[slot][i] == code)
                return i;
        }
        return -1;
    }

    /**
     * Makes the slot active and, when pos > 0, moves its cursor there; pos -1 keeps the remembered
     * cursor. Slot 14 skips the label and window update, since enterPage sets that page's soft
     * keys itself.
     */
    static void selectSlot(int slot, int pos) {
        activeSlot = slot;
        if (pos > 0) {
            cursor[slot] = pos;
        }
        if (slot != 14) {
            // The labels are the two codes directly after the last item.
            Game.setSoftKeys(codes[slot][slotCount(slot) + 1], codes[slot][slotCount(slot) + 2]);
            refreshWindow(slot);
        }
    }

    /**
     * Selects slot n with the cursor on the item whose action is m; if m is absent, the old cursor
     * stays.
     */
    static void selectSlotByCode(int n, int m) {
        selectSlot(n, indexOfCode(n, m));
    }

    /**
     * Keeps the cursor on a visible item and slides firstVisible so that the cursor lies inside a
     * window of min(visibleCount, visible items) rows. Example: six visible items, 3 rows,
     * firstVisible 1 and cursor 5 give a window ending at 3; the loop moves both ends twice,
     * leaving rows 3..5.
     */
    static void refreshWindow(int n) {
        // With no selection there is nothing to keep in view.
        if (cursor[n] == -1)
            return;
        if (hasFlag(n, cursor[n])) {
            // A hidden cursor steps back to the previous visible item; this gives -1 when no
            // visible item precedes it.
            cursor[n] = prevUnsetFlag(n, cursor[n]);
        }
        int total = countUnsetFlags(n);
        int max = (visibleCount[n] <= total) ? visibleCount[n] : total;
        int first = (firstVisible[n] >= 1) ? firstVisible[n] : 1;
        // When the cursor is above the window, the window starts at the cursor.
        if (first > cursor[n]) {
            firstVisible[n] = cursor[n];
            return;
        }
        int count = skipUnsetFlags(n, first, max - 1);
        // When the window would run past the last visible item, it is pinned so its last row is
        // that item.
        if (count == -1) {
            firstVisible[n] = skipUnsetFlagsBack(n, lastUnsetFlag(n), max - 1);
            return;
        }
        // Moves both window ends one visible item at a time until the last row reaches the cursor.
        while (cursor[n] > count) {
            count = nextUnsetFlag(n, count);
            first = nextUnsetFlag(n, first);
        }
        firstVisible[n] = first;
    }

    // number of rows of a list that fit into the given height
    private static int computeVisiblePages(int n, int m) {
        int[] p = params[n];
        switch (types[n]) {
            case 1001: {
                int total = countUnsetFlags(n);
                Game.selectFont(p[5]);
                // All rows need (total - 1) spacings plus one font height. If that exceeds m, rows
                // = 1 + (m - 2 × padding) / spacing. Example: spacing 20, padding 24, m 150 and 8
                // items give 1 + 102/20 = 6 rows.
                if ((total - 1) * p[3] + Game.fontHeight > m) {
                    return 1 + (m - 2 * p[4]) / p[3];
                }
                return total;
            }
            default:
                // Non-list types get -1, which slots 11 and 12 receive.
                return -1;
        }
    }

    // codes from 1000 up refer to a nested slot
    private static boolean isLinkCode(int n) {
        return (n >= 1000);
    }

    /**
     * Slot number of a link code, e.g. 1004 gives slot 4; -1 for ordinary codes.
     */
    private static int linkIndex(int n) {
        return isLinkCode(n) ? (n - 1000) : -1;
    }

    /**
     * Sets the highlight countdowns of the left/right spinner arrows.
     */
    private static void setFocus(int x, int y) {
        focusX = x;
        focusY = y;
    }

    /**
     * Sets the highlight countdowns of the up/down list arrows.
     */
    private static void setFocusBounds(int x, int y) {
        upHint = x;
        downHint = y;
    }

    // triangle wave between 0 and range
    public static int computeOffset(int tick, int range, int percent) {
        // Example with range 4 and percent 50: ticks 0, 2, 4, 6, 8, 10 give amp 0..5 and results
        // 4, 3, 2, 1, 0, 1, so the value walks from range down to 0 and back up.
        int amp = tick * percent / 100;
        int r = amp % range;
        return (amp / range % 2 == 0) ? (range - r) : r;
    }

    /**
     * True only in state 70 while Game.world has not ended.
     */
    public static boolean canAdvance() {
        return (Game.getState() == 70 && !Game.world.ended);
    }

    /**
     * Carries out one action code: -3 goes back, -2 runs the current item of the active slot, and
     * positive codes change Game state, the active slot and settings. Codes with no case, such as
     * -1, do nothing. Most branches pair Game.setState with selectSlot so that the state and the
     * shown menu change together.
     */
    private static void dispatchAction(int action) {
        switch (action) {
            case -3: {
                // Back from the options (90), character picker (105) or preview (103) states goes
                // to the pause menu in game, or otherwise to the main menu with its intro.
                int menu = Game.getState();
                if (menu == 90 || menu == 105 || menu == 103) {
                    if (Game.inGame) {
                        selectSlot(7, -1);
                        Game.setState(104);
                    } else {
                        selectSlot(0, -1);
                        Game.menuIntro = true;
                        Game.setState(80);
                    }
                    // Leaving the preview also clears Game.selectedStage.
                    if (menu == 103) {
                        Game.selectedStage = -1;
                        return;
                    }
                    break;
                } else {
                    // In the main (80) or pause (104) state, back only steps out of the help list
                    // (slot 2) or a text page (slot 14); otherwise it does nothing.
                    if (menu == 80) {
                        if (activeSlot == 2) {
                            selectSlot(0, -1);
                        } else if (activeSlot == 14) {
                            selectSlot(2, -1);
                        }
                        return;
                    }
                    if (menu == 104) {
                        if (activeSlot == 2) {
                            selectSlot(7, -1);
                        } else if (activeSlot == 14) {
                            selectSlot(2, -1);
                        }
                        return;
                    }
                    // State 106 (slot 15) returns to the help list and to the state that came
                    // before it.
                    if (menu == 106) {
                        selectSlot(2, -1);
                        Game.menuIntro = true;
                        Game.setState(Game.previousState());

                    } else if (menu == 107) {

                        // Leaving the language list reloads texts and fonts for Game.language,
                        // whose text-set index is one lower (see actions 2–8). It then re-measures
                        // widths before returning to options.
                        Game.freeTexts();
                        Game.freeFonts();
                        Game.loadTexts(Game.language - 1);
                        Game.loadFonts(0);
                        computeWidths();
                        Game.setState(90);
                        selectSlot(6, -1);
                        return;
                    }
                    return;
                }
            }
            case -2: {
                // Re-dispatches the action of the item under the cursor; this is how the -2
                // soft-key entries work.
                dispatchAction(layouts[activeSlot][cursor[activeSlot]]);
                return;
            }
            case 1: {
                // With a fixed language the branch breaks out and nothing changes.
                if (!Game.fixedLanguage) {
                    Game.setState(107);
                    selectSlot(17, -1);
                    return;
                }
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                // Actions 2–8 give language 1–7 and text set 0–6. A failed save is swallowed, so
                // the new texts still load.
                Game.language = action - 1;
                try {
                    Game.saveSettings();

                } catch (Exception ignored) {
                }
                Game.freeTexts();
                Game.freeFonts();
                Game.loadTexts(action - 2);
                Game.loadFonts(0);
                // Widths must be measured after the new texts load, because list boxes and buttons
                // are sized from them.
                computeWidths();
                // State 108 hands over to Game.confirmLanguage; state 107 returns to the options
                // list.
                if (Game.getState() == 108) {
                    Game.confirmLanguage();
                    return;
                }
                if (Game.getState() == 107) {
                    selectSlot(6, -1);
                    Game.setState(90);
                    Game.setSoftKeys(53, 38);
                }
                return;
            }
            case 100: {
                // A new game opens the character picker on character 1 (item 143).
                Game.character = 1;
                cursor[11] = indexOfCode(11, 143);
                Game.setState(105);
                selectSlot(11, -1);
                return;
            }
            case 102:
            case 148: {
                // Options from the main menu (102) or pause menu (148): the cursor goes to the
                // sound row. In game (148) the reset row is hidden and the box is centred
                // vertically; the language row is hidden in game or when the language is fixed.
                cursor[6] = indexOfCode(6, 119);
                setFlag(6, indexOfCode(6, 139), action == 148);
                setFlag(6, indexOfCode(6, 1), action == 148 || Game.fixedLanguage);
                refreshWindow(6);
                params[6][1] = action == 148 ? (Game.metrics[3] - Game.metrics[27] >> 1) : Game.metrics[26];
                params[6][2] = Game.metrics[27];
                Game.setState(90);
                selectSlot(6, -1);
                return;
            }
            case 103:
            case 147: {
                // Help from the pause menu (147) drops the row indent and turns the frame on; from
                // the main menu (103) it indents by metrics[25] with no frame.
                params[2][8] = action == 147 ? 0 : Game.metrics[25];
                int d = action == 147 ? 1 : 0;
                if (types[2] == 1004 || types[2] == 1001)
                    params[2][6] = d;
                selectSlotByCode(2, 109);
                return;
            }
            case 104: {
                // The preview starts at the first stats row with character 1 loaded and its
                // animation restarted.
                selection = 0;
                Game.character = 1;
                selectSlotByCode(12, 153);
                Game.setState(103);
                Game.loadCharacter();
                Game.preview.reset();
                Game.preview.playing = true;
                selectSlot(12, -1);
                return;
            }
            case 105: {
                // The exit prompt opens with the cursor on 107, the return option.
                Game.setState(100);
                selectSlotByCode(1, 107);
                return;
            }
            case 106:
                Game.exitApp();
                return;
            case 107: {
                Game.menuIntro = true;
                Game.setState(80);
                selectSlot(0, -1);
                return;
            }
            case 108: {
                Game.setState(106);
                selectSlot(15, 1);
                return;
            }
            case 109:
            case 110:
            case 111:
            case 112:
            case 113: {
                // Pages are centred vertically in game. Actions 109–113 open pages 0–4, with the
                // background drawn behind only when opened from state 80.
                if (Game.inGame)
                    params[14][1] = (Game.metrics[3] - Game.metrics[41]) / 2;
                else
                    params[14][1] = Game.metrics[44];
                enterPage(action - 109, Game.getState() == 80, false);
                return;
            }
            case 115:
                // Both answers of the sound prompt set sound and then move to state 30.
                Game.setSoundEnabled(true);
                Game.setState(30);
                return;
            case 116:
                Game.setSoundEnabled(false);
                Game.setState(30);
                return;
            case 117:
                Game.setSoundEnabled(true);
                // Music is started only outside a game.
                if (!Game.inGame) {
                    Game.playMusic();
                }
                return;
            case 118:
                Game.setSoundEnabled(false);
                return;
            case 129:
                Game.runExtra();
                return;
            case 139:
                // The reset prompt opens with the cursor on 141, the return option.
                selectSlotByCode(10, 141);
                Game.setState(101);
                return;
            case 140:
                // Erases and recreates the records, then saves the current settings into the new
                // store before state 102; System.gc between the steps asks the VM to reclaim
                // memory.
                Game.deleteRecords();
                System.gc();
                Game.createRecords();
                Game.saveSettings();
                Game.setState(102);
                return;
            case 141:
                Game.setState(90);
                selectSlot(6, -1);
                return;
            case 142:
            case 143:
            case 144:
            case 145: {
                // Each of 142–145 stores character 0–3 and its own start values through
                // setupScreen.
                switch (action) {
                    case 142:
                        setupScreen(0, 51, 31, 50, 4, 59, 35, 58, 0);
                        break;
                    case 143:
                        setupScreen(1, 53, 32, 52, 2, 61, 36, 60, 0);
                        break;
                    case 144:
                        setupScreen(2, 55, 33, 54, 4, 63, 37, 62, 11);
                        break;
                    case 145:
                        setupScreen(3, 49, 30, 48, 3, 57, 34, 56, 0);
                        break;
                }
                // Starting a game hides help entry 108 and clamps the help window again before
                // entering play state 70.
                setFlag(2, indexOfCode(2, 108), true);
                refreshWindow(2);
                Game.setState(70);
                Game.inGame = true;
                return;
            }
            case 146: {
                // Resumes play and closes the menu.
                Game.resumeGame();
                Game.closeMenu();
                return;
            }
            case 149: {
                selectSlotByCode(8, 151);
                return;
            }
            case 150:
            case 157: {
                // Quit (150) ends the game first, while 157 from the restart prompt goes straight
                // back. Both show entry 108 again and reopen the main menu without its intro.
                if (action == 150) {
                    Game.quitGame();
                }
                setFlag(2, indexOfCode(2, 108), false);
                refreshWindow(2);
                Game.inGame = false;
                Game.menuIntro = false;
                Game.setState(80);
                selectSlot(0, -1);
                return;
            }
            case 151: {
                selectSlot(7, -1);
                return;
            }
            case 152:
            case 153:
            case 154:
            case 155: {
                // Actions 152–155 pick character 0–3 and restart its preview animation.
                Game.character = 0 + action - 152;
                Game.preview.reset();
                Game.preview.playing = true;
                Game.loadCharacter();
                return;
            }
            case 156: {
                // Resets the world, restarts the level and closes the menu.
                Game.world.reset(true);
                Game.restartLevel();
                Game.closeMenu();
                return;
            }
            case 158: {
                // Scrolls the page by one line, clamped to 0..maxPage and ignored when the text
                // fits.
                if (!noScroll) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    } else {
                        pageIndex = 0;
                    }
                }
                return;
            }
            case 159: {
                if (!noScroll) {
                    if (pageIndex < maxPage) {
                        pageIndex++;
                    } else {
                        pageIndex = maxPage;
                    }
                }
                return;
            }
            case 160: {
                if (selection > 0) {
                    selection--;
                } else {
                    selection = 0;
                }
                return;
            }
            case 161: {
                // The largest start row is 6 - metrics[39], so the last window ends on row 5, the
                // best-move row. Example: with 3 visible rows, selection runs 0..3.
                if (selection < 6 - Game.metrics[39]) {
                    selection++;
                } else {
                    selection = 6 - Game.metrics[39];
                }
                return;
            }
        }
    }

    /**
     * Writes the start values for a new game: the character, stage 1, two lives, the given speed
     * and offset numbers, and four start slots of which only the fourth varies per character.
     */
    private static void setupScreen(int character, int speedW, int speedH, int dx, int dy, int ex, int ey, int ax, int fourthSlot) {
        Game.character = character;
        Game.startStage = 1;
        Game.startLives = 2;
        Game.speedW = speedW;
        Game.speedH = speedH;
        Game.dx = dx;
        Game.dy = dy;
        Game.ex = ex;
        Game.ey = ey;
        Game.ax = ax;
        Game.startSlots[0] = 0;
        Game.startSlots[1] = 4;
        Game.startSlots[2] = 8;
        Game.startSlots[3] = fourthSlot;
    }

    /**
     * Per-frame input for slot n. It ticks the shared frame and repeat counters and lets an
     * embedded slot under the cursor handle its keys first. It then moves the cursor, up/down for
     * lists or left/right for types 1002, 1003, 1005 and 1006, wrapping at the ends. Finally it
     * runs actions tied to moves or soft keys and sets the soft-key labels.
     */
    static void updateSlot(int n) {
        int[] codes = MenuScreen.codes[n];
        // kb and ka index the left and right soft-key entries in both the code table and the
        // layout.
        int kb = slotCount(n) + 1;
        int ka = slotCount(n) + 2;
        pending++;
        depth--;
        // A cursor of 0 or -1 is moved to the first visible item before use.
        if (types[n] != 1000 && cursor[n] <= 0)
            cursor[n] = firstUnsetFlag(n);
        // Arrow highlights fade only on the active slot.
        if (activeSlot == n) {
            upHint--;
            downHint--;
            focusX--;
            focusY--;
        }
        // Slot 4 ignores input while skipCount, counted down here, stays at or above 0.
        if (n == 4) {
            skipCount--;
            if (skipCount >= 0)
                return;
        }
        // Types outside 1000–1006 get no input handling.
        switch (types[n]) {
            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
                break;
            default:
                return;
        }
        // The embedded slot under the cursor runs first and shares pending and depth, so a move
        // there reloads depth and blocks a move here in the same frame.
        if (types[n] != 1000 && isLinkCode(codes[cursor[n]]))
            updateSlot(linkIndex(codes[cursor[n]]));
        boolean bl = false;
        boolean forward, backward;
        int stride;
        // Horizontal types react only to fresh presses and light the side arrows. Lists also
        // accept held keys through isKeyDown, paced by depth.
        if (types[n] == 1002 || types[n] == 1003 || types[n] == 1005 || types[n] == 1006) {
            forward = Game.isKeyPressed(32784L);
            backward = Game.isKeyPressed(65600L);
            stride = 0;
        } else {
            forward = Game.isKeyDown(131076L) || Game.isKeyPressed(131076L);
            backward = Game.isKeyDown(262400L) || Game.isKeyPressed(262400L);
            stride = 1;
        }
        if (forward && depth < 0) {
            if (stride != 0) {
                setFocusBounds(6, 0);
            } else {
                setFocus(6, 0);
            }
            if (types[n] != 1000) {
                // Up past the first visible item wraps to the last and shows the final window.
                // When there are fewer items than rows, the window start falls back to the first
                // visible item.
                int m = prevUnsetFlag(n, cursor[n]);
                if (m == -1) {
                    cursor[n] = lastUnsetFlag(n);
                    firstVisible[n] = skipUnsetFlagsBack(n, cursor[n], visibleCount[n] - 1);
                    if (firstVisible[n] == -1) {
                        firstVisible[n] = firstUnsetFlag(n);
                    }
                    depth = n == 14 ? 2 : 4;
                    bl = true;
                } else {
                    // The window scrolls up when the new cursor is above it.
                    if (m < firstVisible[n]) {
                        firstVisible[n] = m;
                    }
                    cursor[n] = m;
                    depth = n == 14 ? 2 : 4;
                    bl = true;
                }
            } else {
                depth = n == 14 ? 2 : 4;
                bl = true;
            }
        }
        if (backward && depth < 0) {
            if (stride != 0) {
                setFocusBounds(0, 6);
            } else {
                setFocus(0, 6);
            }
            if (types[n] != 1000) {
                // Down past the last visible item wraps to the first, with the window at the top.
                int l = nextUnsetFlag(n, cursor[n]);
                if (l == -1) {
                    cursor[n] = firstUnsetFlag(n);
                    firstVisible[n] = cursor[n];
                    depth = n == 14 ? 2 : 4;
                    bl = true;
                } else {
                    // m is the last row of the window; when the new cursor lies below it, the
                    // window slides down by one visible item.
                    int m = skipUnsetFlags(n, firstVisible[n], visibleCount[n] - 1);
                    if (l > m && m != -1) {
                        firstVisible[n] = nextUnsetFlag(n, firstVisible[n]);
                    }
                    cursor[n] = l;
                    depth = n == 14 ? 2 : 4;
                    bl = true;
                }
            } else {
                depth = n == 14 ? 2 : 4;
                bl = true;
            }
        }
        // Pages have no cursor: down runs layout entry 1 and up runs entry 2, for example 161/160
        // for stats and 159/158 for text.
        if (bl && types[n] == 1000) {
            if (backward) {
                dispatchAction(layouts[n][1]);
            } else if (forward) {
                dispatchAction(layouts[n][2]);
            }
        }
        // Spinner types 1003 and 1006 apply the newly shown option at once.
        if (bl && (types[n] == 1003 || types[n] == 1006)) {
            dispatchAction(layouts[n][cursor[n]]);
        }
        // The left soft key runs entry kb. The right key goes back (-3) on pages or when its label
        // code is 53; otherwise it runs entry ka.
        if (Game.isKeyPressed(20512L) && types[n] != 1000) {
            dispatchAction(layouts[n][kb]);
        } else if (Game.isKeyPressed(8192L)) {
            if (types[n] == 1000 || codes[ka] == 53) {
                dispatchAction(-3);
            } else {
                dispatchAction(layouts[n][ka]);
            }
        } else if (types[n] != 1000) {
            // On an embedded row whose left label code is 37, code 53 is shown in its place.
            if (isLinkCode(codes[cursor[n]]) && codes[kb] == 37) {
                Game.setSoftKeys(53, codes[ka]);
                return;
            }
            // The language list writes 38 into its right-label entry in place, and the table keeps
            // that value afterwards.
            if (Game.getState() == 107) {
                codes[ka] = 38;
            }
            Game.setSoftKeys(codes[kb], codes[ka]);
        } else {
            Game.setSoftKeys(53, 38);
        }
    }

    /**
     * Draws the active slot with no vertical offset.
     */
    public static void paint(Graphics g) {
        paintSlot(g, activeSlot, 0);
    }

    /**
     * Draws slot n shifted down by p; an embedded slot is drawn by a recursive call with p set to
     * its row's y. Type 1000 is a text page or stats arrows, 1001/1004 a vertical list, 1002 a
     * two-button prompt, and 1003/1005/1006 a spinner with side arrows.
     */
    public static void paintSlot(Graphics graphics, int n, int p) {
        if (Game.sprites == null) {
            return;
        }
        int[] codes = MenuScreen.codes[n];
        int[] params = MenuScreen.params[n];
        int current = MenuScreen.cursor[n];
        int total = countUnsetFlags(n);
        int type = types[n];
        // The clip is reset to the fixed 176×205 area here and again after each clipped drawing.
        graphics.setClip(0, 0, 176, 205);
        switch (type) {
            case 1000: {
                boolean showUp = false;
                boolean showDown = false;
                int boxW = params[6];
                int centerY = params[1] + (params[2] >> 1);
                // halfH is half the box height minus two border margins; the arrows sit that far
                // above and below the centre, plus params[4].
                int halfH = (params[2] >> 1) - (bob << 1);
                int amp = computeOffset(pending, 4, 50);
                if (params[5] == 0) {
                    // If the down arrow would fall below metrics[5] + metrics[3], the whole page
                    // moves up by one arrow height.
                    int bottom = centerY + halfH + params[4] + p + 4 + (Game.sprites[4].frameHeights[3] >> 1);
                    if (bottom > Game.metrics[5] + Game.metrics[3]) {
                        p -= Game.sprites[4].frameHeights[3];
                    }
                    int boxY = params[1] + p;
                    int boxX = params[0];
                    if (showHint) {
                        Game.drawBackground(graphics, false, true);
                        Game.drawPicture(graphics, itemX);
                    }
                    Game.selectFont(2);
                    Game.drawFrame(graphics, boxX - bob, boxY - bob, width + 3 * bob, height + 2 * bob, 3, 0, 1, 2, 3, 0, false);
                    graphics.setClip(boxX, boxY, width, height);
                    Game.selectFont(2);
                    // Text starts at line pageIndex and is clipped to the box, so lines scrolled
                    // past stay hidden.
                    Game.drawTextBlock(graphics, itemY, boxX, boxY, width - Game.metrics[67], height, pageIndex, 6);
                    graphics.setClip(0, 0, 176, 205);
                    int barX = boxX + width + (bob >> 1);
                    int barY = boxY + Game.metrics[67];
                    if (!noScroll) {
                        graphics.setColor(12853809);
                        graphics.fillRect(barX, barY, Game.metrics[67], scrollHeight);
                        // The thumb top is pageIndex × pageStep below the track start and its
                        // height is pageRemainder, so at maxPage it reaches the track end.
                        Game.drawFrame(graphics, barX - (Game.metrics[67] >> 1), barY + pageIndex * pageStep,
                                Game.metrics[67] + Game.metrics[66] + (Game.metrics[65] >> 1), pageRemainder, 3, 4, 5, 6, 7, 3, false);
                    }
                    showUp = pageIndex > 0;
                    showDown = pageIndex < maxPage;
                } else if (params[5] == 1) {
                    // The stats arrows follow the same range that actions 160/161 allow.
                    showUp = selection > 0;
                    showDown = selection < 6 - Game.metrics[39];
                }
                if (showUp) {
                    paintUpArrow(graphics, params[0] + (boxW >> 1), centerY - halfH - params[4] + p, amp);
                }
                if (showDown) {
                    // On wide screens the stats down arrow sits half as far from the centre.
                    if (Game.wideScreen && n == 13) {
                        halfH >>= 1;
                    }
                    paintDownArrow(graphics, params[0] + (boxW >> 1), centerY + halfH + params[4] + p, amp);
                }
                return;
            }
            case 1001:
            case 1004: {
                // Shows min(visibleCount, visible items) rows. rowY is the first row's y, chosen
                // so the rows straddle the box centre. Example: top 40, height 120, spacing 20 and
                // 5 rows give 40 + 60 - 40 = 60, with rows at 60..140.
                int max = (visibleCount[n] <= total) ? visibleCount[n] : total;
                int rowY = p + params[1] + (params[2] >> 1) - (max - 1) * (params[3] >> 1);
                boolean multiline = false;
                // multiline is set when a shown row embeds another slot. The box then takes the
                // fixed width metrics[35] instead of the widest item plus three arrow widths. Slot
                // 6 always counts as multiline.
                int cur = firstVisible[n];
                for (int i = 0; i < max; i++) {
                    if (isLinkCode(codes[cur])) {
                        multiline = true;
                        break;
                    }
                    cur = nextUnsetFlag(n, cur);
                }
                if (n == 6)
                    multiline = true;
                int x = params[0];
                int arrowSize = Game.sprites[4].frameWidths[14] + Game.metrics[67];
                int arrowBoxW = multiline ? Game.metrics[35] : (maxWidths[n] + arrowSize * 3);
                // Left edge of the box: centred lists use half the box width, except single-line
                // lists other than 17, which use half the widest item less one arrow width.
                // Left-aligned lists start one arrow width left of x.
                int arrowX = (params[7] & 0x1) != 0 ? (multiline ? (x - (arrowBoxW >> 1)) : (x - ((n != 17) ? ((maxWidths[n] >> 1) - arrowSize) : (arrowBoxW >> 1)))) : (x - arrowSize);
                // Arrows appear only when some visible items lie outside the window.
                boolean scroll = max < total;
                int amp = computeOffset(pending, 4, 50);
                short s = Game.sprites[4].frameHeights[24];

                int arrowUpY = scroll ? (params[1] + params[2] / 2 - (max - 1) * params[3] / 2 - params[4] + p + s) : 0;
                int arrowDownY = scroll ? (params[1] + params[2] / 2 + (max - 1) * params[3] / 2 + params[4] + p) : 0;
                if (params[6] == 1) {
                    int ch = Game.frameInset(3, 0);
                    int boxY = scroll ? (arrowUpY - 4 - ch) : (params[1] - (ch >> 1));
                    int boxH = scroll ? (arrowDownY + 4 + ch + (ch >> 1) - boxY) : (params[2] + ch + (ch >> 1));
                    int titleOff = (n == 2) ? Game.metrics[42] : 0;
                    int menuOff = (n == 2) ? Game.metrics[43] : 0;
                    int top = boxY - titleOff;
                    int floor = top + boxH + menuOff;
                    int stop = Game.metrics[3] - Game.metrics[21];
                    // On tall screens outside a game, the box and rows move down by
                    // Game.menuShift, but only if the moved box, title and menu margins included,
                    // stays above metrics[3] - metrics[21].
                    if (!Game.inGame && Game.metrics[3] > Game.metrics[2] && top < boxY + Game.menuShift
                            && floor + Game.menuShift < stop) {
                        boxY += Game.menuShift;
                        rowY += Game.menuShift;
                        arrowUpY += Game.menuShift;
                        arrowDownY += Game.menuShift;
                    }
                    // Slot 7 gets no box; when it is the active slot a side strip is drawn
                    // instead.
                    if (n != 7) {
                        Game.drawFrame(graphics, arrowX, boxY - titleOff, arrowBoxW, boxH + menuOff, 3, 0, 1, 2, 3, 0, false);
                    }

                    if (n == 7) {
                        int histY = boxY;
                        int histH = boxH;
                        if (activeSlot == 7) {
                            short digitW = Game.sprites[3].frameWidths[0];
                            int pinCount = Game.sprites[7].frameHeights[0] >> 1;
                            int stripW = Game.metrics[46] + (digitW << 2);
                            int stripX = Game.metrics[2] - stripW >> 1;
                            graphics.setClip(stripX, histY, stripW, histH);
                            Game.drawFrame(graphics, stripX, histY, stripW, histH, 3, 0, 1, 2, 3, 0, false);
                            int spriteX = stripX + stripW - digitW - Game.sprites[7].frameWidths[0] / 2;
                            graphics.setColor(16777215);
                            graphics.fillRect(spriteX + 3, histY + Game.metrics[67], 7, histH - (Game.metrics[67] << 1));
                            graphics.fillRect(spriteX - 10, histY + Game.metrics[67], 7, histH - (Game.metrics[67] << 1));
                            Game.sprites[7].drawFrame(graphics, 0, spriteX + 1, histY + histH + digitW - (digitW << 1) - pinCount, 0);

                            graphics.setClip(0, 0, 176, 205);
                        }
                    }
                }
                if (scroll) {
                    int scrollFreeW = 0;
                    // Left-aligned lists offset the arrows by half an arrow frame, and the down
                    // arrow also follows the indent of the last row.
                    if ((params[7] & 1) == 0) {
                        scrollFreeW = (Game.sprites[4].frameWidths[2] >> 1);
                    }

                    paintUpArrow(graphics, params[0] + scrollFreeW, arrowUpY, amp);
                    if ((params[7] & 1) == 0) {
                        scrollFreeW += (max - 1) * params[8];
                    }
                    paintDownArrow(graphics, params[0] + scrollFreeW, arrowDownY, amp);
                }
                int idx = firstVisible[n];
                for (int i = 0; i < max; i++) {
                    int rowY2 = rowY + i * params[3];
                    // Rows step right by params[8] each, forming a staircase. Left-aligned lists
                    // with no indent put every row at metrics[25].
                    int rowX = params[0] + ((i + 1) * params[8]);
                    if (params[8] == 0 && (params[7] & 0x1) == 0) {
                        rowX = params[0] + Game.metrics[25];
                    }
                    if (isLinkCode(codes[idx])) {
                        int saved = activeSlot;
                        int linked = linkIndex(codes[idx]);
                        // Only when this row holds the cursor does the embedded slot paint as
                        // active, with its highlighted frame and side arrows; activeSlot is
                        // restored afterwards.
                        if (idx == current)
                            activeSlot = linked;
                        paintSlot(graphics, linked, rowY2);
                        activeSlot = saved;
                    } else {
                        Game.setFont(params[5], Game.metrics[24]);
                        int w = widths[n][idx];
                        int textX = rowX;
                        int textY = rowY2;
                        // params[7] holds the Graphics anchor bits BOTTOM 0x20, VCENTER 0x2,
                        // HCENTER 0x1 and RIGHT 0x8, which turn the anchor point into the text's
                        // top-left for the button frame. Example: HCENTER with width 40 moves
                        // textX left by 20.
                        if ((params[7] & 0x20) != 0) {
                            textY -= Game.fontHeight;
                        } else if ((params[7] & 0x2) != 0) {
                            textY -= Game.fontHeight >> 1;
                        }
                        if ((params[7] & 0x1) != 0) {
                            textX -= (w >> 1);
                        } else if ((params[7] & 0x8) != 0) {
                            textX -= w;
                        }
                        int btnTop, ud;
                        boolean active;
                        // Plain rows use frame set 14 with fill 1; the cursor row uses 18 with
                        // fill 2.
                        if (idx != current) {
                            btnTop = 14;
                            ud = 1;
                            active = false;
                        } else {
                            btnTop = 18;
                            ud = 2;
                            active = true;
                        }

                        int btnY = textY - (Game.fontHeight >> 3);
                        int btnH = Game.fontHeight + (Game.fontHeight >> 2);
                        int ext = Game.frameInset(4, btnTop);
                        // Horizontal padding is about two thirds of the frame inset, computed as
                        // ext - ext/3.
                        int padX = ext - ext / 3;
                        Game.drawFrame(graphics, textX - padX, btnY, w + (padX << 1), btnH, 4, btnTop, btnTop + 1, btnTop + 2, btnTop + 3, ud, true);
                        Game.drawText(graphics, codes[idx], rowX, rowY2, params[7]);

                        if (active) {
                            // The four corner sprites move outward by amp, so the brackets of the
                            // selected row pulse.
                            Game.sprites[42].drawFrame(graphics, 7, textX - padX - amp, btnY - amp, 0);
                            Game.sprites[42].drawFrame(graphics, 8, textX - padX + w + (padX << 1) + amp, btnY - amp, 0);
                            Game.sprites[42].drawFrame(graphics, 9, textX - padX - amp, btnY + btnH + amp, 0);
                            Game.sprites[42].drawFrame(graphics, 10, textX - padX + w + (padX << 1) + amp, btnY + btnH + amp, 0);
                        }
                    }
                    idx = nextUnsetFlag(n, idx);
                }
                break;
            }
            // Two-button prompt: the wrapped question text comes first, then the left item at x -
            // width/4 and the right item at x + width/4. Both buttons are sized from item 1's
            // width. Cursor 1 highlights the left button, any other value the right.
            case 1002: {
                int slotX = params[0], slotY = params[1], width = params[2];
                int textId = MenuScreen.codes[n][0];
                textOffset = (n == 16) ? 15 : 0;

                Game.setFont(params[3], Game.metrics[24]);

                int lineCount = Game.countLines(textId, width);
                // The box holds the text lines plus three font heights of room for the buttons;
                // slot 16 adds 1.5 times its icon height.
                int boxH = (lineCount + 3) * Game.fontHeight;
                if (n == 16) {
                    boxH += params[7] + (params[7] >> 1);
                }
                int shift = 0;
                if (params[5] == 1) {
                    int inset = Game.frameInset(3, 0);
                    int boxY = slotY - inset;
                    int boxBottom = boxY + boxH;

                    // In game the box is centred vertically, and shift records how far it moved so
                    // that text and buttons follow. On tall screens outside a game it moves down
                    // by menuShift, which makes shift negative.
                    if (Game.inGame && n != 16) {
                        int h = boxBottom - boxY;
                        int oldY = boxY;
                        boxY = Game.metrics[3] - h >> 1;
                        shift = oldY - boxY;
                        boxBottom = boxY + h;
                    } else if (Game.metrics[3] > Game.metrics[2] && boxY > (Game.metrics[3] >> 1) + Game.menuShift
                            && boxBottom + Game.menuShift < Game.metrics[3] - Game.metrics[21]) {
                        boxY += Game.menuShift;
                        shift = -Game.menuShift;
                    }

                    // If the box still passes the stop line, shift becomes the overflow plus a
                    // quarter font height: other slots move the box up by that much, while slot 16
                    // shrinks it instead.
                    if (boxBottom > Game.metrics[3] - Game.metrics[21]) {
                        shift = (boxBottom - (Game.metrics[3] - Game.metrics[21])) + (Game.fontHeight >> 2);
                        if (n == 16) {
                            boxH -= shift;
                        } else {
                            boxY -= shift;
                        }
                    }
                    Game.drawFrame(graphics, slotX - (width >> 1) - inset, boxY, width + (inset << 1), boxH, 3, 0, 1, 2, 3, 0, false);
                }
                // Slot 16 moves its text below the icon space.
                if (n == 16) {
                    slotY += params[7] + (params[7] >> 1) + (Game.fontHeight >> 1);
                }
                Game.drawTextBlock(graphics, textId, slotX - width / 2, slotY - shift - textOffset, width, lineCount * Game.fontHeight, 0, 17);
                int w = widths[n][1];
                int leftSI = current == 1 ? 18 : 14;
                int leftBorder = current == 1 ? 2 : 1;
                int rightSI = current != 1 ? 18 : 14;
                int rightBorder = current != 1 ? 2 : 1;
                boolean leftActive = current == 1;
                boolean rightActive = current != 1;
                Game.setFont(params[4], Game.metrics[24]);
                // The buttons sit one and a quarter lines below the text.
                int ty = slotY + ((lineCount + 1) * Game.fontHeight + (Game.fontHeight >> 2));
                int tx = slotX - width / 4;
                if (n == 16) {
                    ty -= (Game.fontHeight >> 1);
                }
                int py = ty - shift;
                int px = py - (Game.fontHeight >> 1);
                int cx = tx - (w >> 1);

                int amp = computeOffset(pending, 4, 50);
                int headPad = Game.fontHeight >> 3;
                int nine = Game.frameInset(4, leftSI);
                Game.drawFrame(graphics, cx - nine - Game.metrics[51] / 2, px - headPad, w + (nine << 1) + Game.metrics[51], Game.fontHeight + (Game.fontHeight >> 2), 4, leftSI, leftSI + 1, leftSI + 2, leftSI + 3, leftBorder, true);
                if (leftActive) {
                    Game.sprites[42].drawFrame(graphics, 7, cx - nine - amp - Game.metrics[51] / 2, px - headPad - amp, 0);
                    Game.sprites[42].drawFrame(graphics, 8, cx - nine + w + (nine << 1) + amp + Game.metrics[51] / 2, px - headPad - amp, 0);
                    Game.sprites[42].drawFrame(graphics, 9, cx - nine - amp - Game.metrics[51] / 2, px - headPad + Game.fontHeight + (Game.fontHeight >> 2) + amp, 0);
                    Game.sprites[42].drawFrame(graphics, 10, cx - nine + w + (nine << 1) + amp + Game.metrics[51] / 2, px - headPad + Game.fontHeight + (Game.fontHeight >> 2) + amp, 0);
                }
                Game.drawText(graphics, codes[1], tx, py, 3);

                // The right text and frame sit width/2 to the right of the left ones.
                int rx = tx + width / 2, rtPivotX = cx + width / 2;
                Game.drawFrame(graphics, rtPivotX - nine - Game.metrics[51] / 2, px - headPad, w + (nine << 1) + Game.metrics[51], Game.fontHeight + (Game.fontHeight >> 2), 4, rightSI, rightSI + 1, rightSI + 2, rightSI + 3, rightBorder, true);
                Game.drawText(graphics, codes[2], rx, py, 3);
                if (rightActive) {
                    Game.sprites[42].drawFrame(graphics, 7, rtPivotX - nine - amp - Game.metrics[51] / 2, px - headPad - amp, 0);
                    Game.sprites[42].drawFrame(graphics, 8, rtPivotX - nine + w + (nine << 1) + amp + Game.metrics[51] / 2, px - headPad - amp, 0);
                    Game.sprites[42].drawFrame(graphics, 9, rtPivotX - nine - amp - Game.metrics[51] / 2, px - headPad + Game.fontHeight + (Game.fontHeight >> 2) + amp, 0);
                    Game.sprites[42].drawFrame(graphics, 10, rtPivotX - nine + w + (nine << 1) + amp + Game.metrics[51] / 2, px - headPad + Game.fontHeight + (Game.fontHeight >> 2) + amp, 0);
                    return;
                }
                break;
            }
            case 1003:
            case 1005:
            // Spinner types show only the current option, with side arrows while the slot is
            // active.
            case 1006: {
                int cursorValue = current;
                int optionW = 0;
                int hintBaseX = params[0];
                int hintBaseY = p;
                short leftArrowW = Game.sprites[4].frameWidths[4];
                short rightArrowW = Game.sprites[4].frameWidths[4];

                int boxX;
                int inset;
                if (type == 1003) {
                    // 1003 draws a text button centred on params[0], styled like list rows.
                    optionW = widths[n][cursorValue];
                    boxX = hintBaseX - (optionW >> 1);
                    int rawBtnY = hintBaseY - (Game.fontHeight >> 1);
                    int state;
                    int fill;

                    if (activeSlot != n) {
                        state = 14;
                        fill = 1;
                    } else {
                        state = 18;
                        fill = 2;
                    }

                    int btnY = rawBtnY - (Game.fontHeight >> 3);
                    int btnH = Game.fontHeight + (Game.fontHeight >> 2);

                    int slim = Game.frameInset(4, state);
                    inset = slim - slim / 3;

                    Game.drawFrame(graphics, boxX - inset, btnY, optionW + (inset << 1), btnH, 4, state, state + 1, state + 2, state + 3, fill, true);
                    Game.setFont(params[3], Game.metrics[24]);
                    Game.drawText(graphics, codes[cursorValue], params[0], p, 3);
                } else {
                    SpriteSheet slotSheet = Game.sprites[43];

                    // 1005 draws a framed box of params[4] × params[5] using frame sheet
                    // params[6], with frame codes[cursor] of sheet 43 centred and clipped to the
                    // box.
                    if (type == 1005) {
                        optionW = params[4];
                        boxX = hintBaseX - (params[4] >> 1);
                        int checkY = hintBaseY - (params[5] >> 1);
                        int border = params[7];
                        int fill = params[8];

                        inset = Game.frameInset(params[6], border);
                        Game.drawFrame(graphics, boxX - inset, checkY - inset, params[4] + (inset << 1), params[5] + (inset << 1), params[6], border, border + 1, border + 2, border + 3, fill, false);
                        graphics.setClip(boxX, checkY, params[4], params[5]);
                        slotSheet.drawFrame(graphics, codes[cursorValue], boxX + (params[4] >> 1), checkY + (params[5] >> 1), 0);
                        graphics.setClip(0, 0, 176, 205);
                    } else {
                        // 1006 draws the large frame 20 of sheet 43 near the right edge, a little
                        // further in on wide screens whose height is under three quarters of the
                        // width. The picture is centred by taking its anchor from half the frame
                        // size and is clipped inside the frame border.
                        short edgeW = slotSheet.frameWidths[21];
                        short edgeH = slotSheet.frameHeights[22];
                        short frameW = slotSheet.frameWidths[20];
                        short frameH = slotSheet.frameHeights[20];

                        inset = edgeW;
                        if (Game.wideScreen && Game.metrics[3] < Game.metrics[2] - (Game.metrics[2] >> 2)) {
                            boxX = Game.metrics[2] - (frameW >> 1) - (frameW >> 4);
                        } else {
                            boxX = Game.metrics[2] - (frameW >> 1);
                        }
                        int frameY = hintBaseY + (frameH >> 2);

                        if (cursorValue >= 0) {
                            int midX = (frameW >> 1) - slotSheet.anchorX(codes[cursorValue] + 1);
                            int midY = (frameH >> 1) - slotSheet.anchorY(codes[cursorValue] + 1);
                            graphics.setClip(boxX - (frameW >> 1) + edgeW, frameY - (frameH >> 1) + edgeH, frameW - (edgeW << 1), frameH - (edgeH << 1));
                            slotSheet.drawFrame(graphics, codes[cursorValue], boxX - midX, frameY - midY, 0);
                            graphics.setClip(0, 0, 176, 205);
                            slotSheet.drawFrame(graphics, 20, boxX, frameY, 0);
                            // p moves below the frame, so the side arrows are drawn under it.
                            p += (frameH >> 1) + (frameH >> 2) + (edgeH << 1);
                        }
                    }
                }
                // Side arrows sit just outside the box and pulse inward by amp; frames 4/5 replace
                // 0/1 while focusX/focusY are still positive after a move.
                if (activeSlot == n) {
                    int amp = computeOffset(pending, 4, 50);
                    int leftX = boxX - (inset + 1) - leftArrowW;
                    int leftFrame = focusX <= 0 ? 0 : 4;
                    Game.sprites[4].drawFrame(graphics, leftFrame, leftX + amp, p, 0);
                    int rightX = boxX - (inset + 1) + (optionW + (inset << 1)) + rightArrowW;
                    int rightFrame = focusY <= 0 ? 1 : 5;
                    Game.sprites[4].drawFrame(graphics, rightFrame, rightX - amp, p, 0);
                }
                break;
            }
        }
    }

    /**
     * Frame 6 while upHint is positive after an up move, otherwise frame 2; it bobs down by amp.
     */
    private static void paintUpArrow(Graphics g, int x, int y, int amp) {
        Game.sprites[4].drawFrame(g, (upHint <= 0) ? 2 : 6, x, y + amp, 0);
    }

    /**
     * Frame 7 while downHint is positive after a down move, otherwise frame 3; it bobs up by amp.
     */
    private static void paintDownArrow(Graphics g, int x, int y, int amp) {
        Game.sprites[4].drawFrame(g, (downHint <= 0) ? 3 : 7, x, y - amp, 0);
    }

    /**
     * Draws a centred, framed text panel for textId, first painting the world in game or the menu
     * background when drawBehind is set. The width is the screen width less a sixteenth and two
     * metrics[66] margins. The height is the wrapped line count plus two, in font heights, plus
     * half a line.
     */
    static void paintPanel(Graphics gc, int textId, boolean drawBehind) {
        if (drawBehind) {
            if (Game.inGame) {
                Game.world.paint(gc);
            } else {
                Game.drawBackground(gc, true, true);
            }
        }
        Game.setFont(256, Game.metrics[24]);
        int w = Game.metrics[2] - (Game.metrics[2] >> 4) - 2 * Game.metrics[66];
        int h = Game.countLines(textId, w) + 2;
        int boxH = h * Game.fontHeight + Game.fontHeight / 2;
        // vertPad is half the amount by which the box height exceeds metrics[27] plus a sixteenth
        // of the screen height; subtracting it raises taller boxes and lowers shorter ones.
        int vertPad = (boxH - (Game.metrics[27] + (Game.metrics[3] >> 4))) >> 1;
        int boxX = (Game.metrics[2] >> 5) - Game.metrics[66];
        int boxY = ((Game.metrics[3] - boxH) >> 1) - vertPad;
        Game.drawFrame(gc, boxX, boxY, Game.metrics[2] - (Game.metrics[2] >> 4) + 2 * Game.metrics[66], boxH, 3, 0, 1, 2, 3, 0, false);
        Game.setFont(256, Game.metrics[24]);
        Game.drawTextBlock(gc, textId, (Game.metrics[2] >> 5) + Game.metrics[66], ((Game.metrics[3] - boxH) >> 1) - vertPad, w, boxH, 0, 3);
    }

    /**
     * Draws the character stats screen: background and title, then metrics[39] rows starting at
     * selection, then slot 13's arrows and the active slot shifted by Game.menuOffset. Rows 0–4
     * show a label and a value from the five stat tables for Game.character; row 5 shows a label
     * and the character's most used move.
     */
    static void paintMenuHud(Graphics gc) {
        Game.drawBackground(gc, false, false);

        Game.drawTitle(gc, 120, -1);

        short arrowH = Game.sprites[4].frameHeights[3];

        short iconH = Game.sprites[6].frameHeights[0];
        short iconW = Game.sprites[6].frameWidths[0];

        int rowX = Game.metrics[36] - iconW;
        int rowY = Game.metrics[37] - (arrowH >> 1);
        int rowStep = (iconH << 1);

        for (int i = selection, visible = 0; i < selection + Game.metrics[39]; i++, visible++) {
            // Each shown row takes two staircase steps: the label at step 2 × visible and its
            // value at step 2 × visible + 1. Each step moves metrics[25] right and two icon
            // heights down.
            int iconX = rowX + ((visible << 1) + 1) * Game.metrics[25];
            int iconY = rowY + ((visible << 1) + 1) * rowStep;

            if (i < 5) {
                int label = 0;
                switch (i) {
                    case 0:
                        label = Game.firstStats[Game.character];
                        break;
                    case 1:
                        label = Game.secondStats[Game.character];
                        break;
                    case 2:
                        label = Game.thirdStats[Game.character];
                        break;
                    case 3:
                        label = Game.fourthStats[Game.character];
                        break;
                    case 4:
                        label = Game.fifthStats[Game.character];
                        break;

                }
                Game.drawValue(gc, 1, 0, label, iconX, iconY, true, 0);
            }

            int labelX = rowX + (visible << 1) * Game.metrics[25];
            int labelY = rowY + (visible << 1) * rowStep;
            Game.selectFont(1);
            // Row labels are text ids counted up from 78, one per row.
            Game.drawText(gc, i + 78, labelX, labelY, 0);

            if (i == 5) {
                int bestMove = 0;
                Game.preview.load(48);
                int best = 0;
                // Scans the character's 11 move counts for the largest.
                for (int move = 0; move < 11; move++) {
                    int value = Game.moveCounts[Game.character][move];
                    // The strict comparison keeps the lowest index on ties. bestMove stays 0 when all
                    // counts are 0, and index 0 shows text 148 rather than an animation.
                    if (best < value) {
                        best = value;
                        bestMove = move;
                    }
                }
                SpriteSheet sheet = Game.sprites[48];
                int textX = iconX + (sheet.frameWidths[sheet.animations[bestMove][0]] >> 1);
                int textY = labelY + sheet.frameHeights[sheet.animations[bestMove][0]];
                // A non-zero move is drawn from the preview at the computed spot, and playback is
                // then stopped.
                if (bestMove != 0) {
                    textY += Game.fontHeight >> 1;
                    Game.preview.animation = bestMove;
                    Game.preview.setPosition(textX, textY);
                    Game.preview.paint(gc);
                    Game.preview.playing = false;
                } else {
                    Game.drawText(gc, 148, textX, textY + Game.fontHeight + (Game.fontHeight >> 1), 0);
                }
            }
        }
        // Slot 13 adds only the stats arrows; the active slot is drawn on top with the menu
        // offset.
        paintSlot(gc, 13, 0);
        paintSlot(gc, activeSlot, Game.menuOffset);
    }

    /**
     * relayout true lays the page out again without switching the active slot.
     */
    private static void enterPage(int index, boolean drawBehind, boolean relayout) {
        menuId = index;
        // The page index selects a pair from menuItems: picture id first, then text id.
        itemX = menuItems[index << 1];
        itemY = menuItems[(index << 1) + 1];
        showHint = drawBehind;
        Game.setSoftKeys(53, Game.backLabel);
        Game.selectFont(2);
        cellSize = Game.fontHeight;
        // Lines are wrapped to the box width less the scroll bar width.
        pageCount = Game.countLines(itemY, width - Game.metrics[67]);
        pageIndex = 0;
        visibleRows = height / cellSize;
        // maxPage is the number of lines left below the first screenful; 0 or less means no
        // scrolling.
        noScroll = ((maxPage = pageCount - visibleRows) <= 0);
        if (!noScroll) {
            scrollHeight = height - Game.metrics[67];
            // The thumb gets the share of the track that matches the visible lines, and each line
            // scrolled moves it pageStep pixels. Rounding slack is added to the thumb so that at
            // maxPage it ends exactly at the track bottom. Example: 21 lines, 8 visible and a 100
            // px track give maxPage 13, 61 px of travel, thumb 39, step 4 and slack 9, so the
            // thumb is 48 and 13 × 4 + 48 = 100.
            int pages = maxPage * scrollHeight / pageCount;
            pageRemainder = scrollHeight - pages;
            pageStep = (scrollHeight - pageRemainder) / maxPage;
            int slack = scrollHeight - (maxPage * pageStep + pageRemainder);
            pageRemainder += slack;
        }
        // The box is centred on screens wider than 1.2 × metrics[6]. Otherwise it is centred
        // together with the bar in game, or placed at the fixed metrics[30] outside a game.
        int x = Game.metrics[2] > Game.metrics[6] + Game.metrics[6] / 5 ? Game.metrics[2] - width >> 1
                : Game.inGame ? Game.metrics[2] - (width + Game.metrics[67]) >> 1 : Game.metrics[30];
        params[14][0] = x;
        if (!relayout)
            selectSlot(14, -1);
    }

}
