/*
 * Runs a table of up to 18 menu nodes kept in parallel static arrays: loadLayout fills each node's
 * text codes, action values, style and layout numbers, and handleInput, runAction and paintNode
 * read them every frame. resetNodes must run before the first loadLayout(true). Later calls to
 * loadLayout(false) rebuild the arrays from GameCanvas.layout while passing back each node's
 * selection, scroll and disable mask. handleInput moves the selection of the node in current, and
 * runAction dispatches the chosen value, mostly by calling GameCanvas.changeState and selectNode.
 * A code of 1000 or more embeds another node in a row, so input and painting recurse into it; the
 * class also lays out a scrolling text panel and the row menu drawn by paintMenu.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All members are static, so there is a single menu tree, and every method reads and writes the
 * shared arrays below.
 */
public final class ActionMenu {
    /**
     * Soft-key code for an empty key. When the right key shows this code, handleInput runs the
     * back action -3 instead of the key's own value.
     */
    static final int CODE_NONE = 53;
    /**
     * Back soft-key code. handleInput writes it into a node's right-key slot while pressedKey()
     * returns 107.
     */
    static final int CODE_BACK = 38;
    /**
     * When the selected row embeds another node and the left key shows this code, handleInput
     * blanks the left key.
     */
    static final int CODE_OK = 37;

    /**
     * Slot indices into the 18-entry node arrays. Slots 11 to 17 are reached through literal
     * numbers further down, and slots 5 and 9 are never filled, so their type stays 0.
     */
    private static final int NODE_MAP_SELECT = 0;
    private static final int NODE_LEVEL = 1;
    private static final int NODE_PAUSE = 2;
    private static final int NODE_EXIT = 3;
    private static final int NODE_TOGGLE = 4;
    private static final int NODE_PAUSE_CHOICE = 6;
    private static final int NODE_MESSAGE_OVERLAY = 7;
    private static final int NODE_INFO_PANEL = 8;
    private static final int NODE_OPTIONS = 10;

    /**
     * Values stored in nodeTypes, where 0 marks an empty slot. A hidden menu has no rows of its
     * own and maps its two directions straight to two action values. Text and action lists move
     * with the vertical keys, and the other styles move with the horizontal keys.
     */
    private static final int STYLE_HIDDEN_MENU = 1000;
    private static final int STYLE_TEXT_LIST = 1001;
    private static final int STYLE_BUTTON_ROW = 1002;
    private static final int STYLE_SINGLE_ACTION = 1003;
    private static final int STYLE_ACTION_LIST = 1004;
    private static final int STYLE_STATIC_LIST = 1005;
    private static final int STYLE_SLOT_MENU = 1006;

    /**
     * Value of the first row of node 7 and of that node's right key; runAction commits changes and
     * resumes the game for it.
     */
    private static final int VALUE_GO_STATUS = 146;
    /**
     * Text id that paintMenu passes to drawTitle.
     */
    private static final int VALUE_MENU_ICON = 120;

    /**
     * Frame numbers in sprite 4 for the four navigation arrows. Each arrow painter draws the
     * ACTIVE frame while its countdown in orderStateA to orderStateD is above zero.
     */
    private static final int ICON_UP = 0;
    private static final int ICON_DOWN = 1;
    private static final int ICON_LEFT = 2;
    private static final int ICON_RIGHT = 3;
    private static final int ICON_UP_ACTIVE = 4;
    private static final int ICON_DOWN_ACTIVE = 5;
    private static final int ICON_LEFT_ACTIVE = 6;
    private static final int ICON_RIGHT_ACTIVE = 7;

    /**
     * Per node: the header code at 0, rows 1..n, then the left and right soft-key codes at n+1 and
     * n+2.
     */
    static int[][] nodeCodes;
    /**
     * Per node: element 0 holds the length of the code array, so getItemCount returns it minus 3.
     * Elements 1..n are row actions and n+1, n+2 are soft-key actions, all dispatched by
     * runAction. Hidden menus store 2 at element 0, which gives -1 rows, and use elements 1 and 2
     * as the actions for next and previous.
     */
    static int[][] nodeValues;
    /**
     * Per node style from the STYLE_ constants, or 0 for an empty slot that refreshNodeWidths
     * skips.
     */
    static int[] nodeTypes;
    /**
     * Per node numbers read by paintNode, with a meaning that depends on the style. For text lists
     * they are x, y, height, row spacing, arrow gap, font, frame flag, anchor bits and per-row x
     * step.
     */
    static int[][] nodeLayouts;
    /**
     * Per node selected row, counted from 1. The value -1 stops updateSelection, and 0 or less
     * makes handleInput pick the first enabled row.
     */
    static int[] selectedIndex;

    /**
     * Per node index of the first row shown, counted over all rows including disabled ones.
     */
    private static int[] scrollOffset;
    /**
     * Per node maximum rows shown at once. Text lists get it from computeScrollLimit; other nodes
     * keep the rowCount passed to initNode.
     */
    private static int[] visibleCount;

    /**
     * Node that receives input in updateCurrent and the wrappers like it, and that paint draws.
     */
    static int current;
    /**
     * Incremented by every handleInput call, nested ones included, and passed to bounceOffset to
     * animate arrows and selection corners.
     */
    static int tick;

    /**
     * Decremented by every handleInput call. A move is accepted only while the value is negative,
     * and afterwards it is set to 2 for node 14 and 4 for other nodes.
     */
    static int actionCooldown;
    /**
     * handleInput ignores NODE_TOGGLE while this value, after being decremented, is still zero or
     * more. For example, a value of 3 blocks the next three calls.
     */
    static int inputDelay;
    /**
     * First of the six rows 0..5 that paintMenu shows. It is kept between 0 and 6 - layout[39], so
     * the block of layout[39] visible rows never goes past row 5.
     */
    static int cursorRow;

    /**
     * Number of wrapped text lines in the scroll panel, from GameCanvas.lineCount.
     */
    static int pageCount;
    /**
     * Number of lines that fit in panelHeight at the panel font.
     */
    static int visibleItems;
    /**
     * True when every line fits, which turns off paging and the scroll bar.
     */
    static boolean noPages;
    /**
     * Highest first-line index, pageCount - visibleItems.
     */
    static int maxPage;

    /**
     * Height in pixels of the scroll-bar thumb, computed by openScrollPanel.
     */
    static int scrollRemainder;

    /**
     * Panel height in pixels, from layout[41].
     */
    static int panelHeight;
    /**
     * Which of the five regionCoords pairs the panel shows, 0 to 4, taken from action values
     * 109..113 minus 109.
     */
    static int scrollNode;
    /**
     * Text id drawn inside the scroll panel.
     */
    static int textId;

    /**
     * Height in pixels of the scroll-bar track.
     */
    static int scrollLength;
    /**
     * When true, paintScrollPanel draws the background and header first.
     */
    static boolean showPanel;
    /**
     * Pairs of header id and text id, one pair per scroll panel, read at 2*idx and 2*idx+1.
     */
    static int[] regionCoords;

    /**
     * Per node bitmask in which bit i set disables row i. A disabled row is skipped by navigation,
     * by countUnset and by painting.
     */
    private static int[] flagMasks;

    /**
     * Per node measured text width of each row, with index 0 unused. Row boxes and touch areas are
     * sized from it.
     */
    private static int[][] nodeWidths;
    /**
     * Per node widest row text, used to size and centre text lists.
     */
    private static int[] maxWidths;

    /**
     * Countdowns for the arrows drawn by paintTopMarker, paintBottomMarker, paintSideLeft and
     * paintSideRight, in that order. A move sets one of them to 6, and every handleInput call on
     * the current node lowers all four by one.
     */
    static int orderStateA;
    static int orderStateB;
    static int orderStateC;
    static int orderStateD;

    /**
     * Scroll panel width in pixels, from layout[40].
     */
    static int panelWidth;
    /**
     * Header id that drawHeader draws when showPanel is set.
     */
    static int backgroundId;
    /**
     * Width of frame 0 of sprite 3; it pads the scroll panel's frame on each side.
     */
    static int borderWidth;

    /**
     * First text line shown in the scroll panel, between 0 and maxPage. Actions 158 and 159 move
     * it by one.
     */
    static int pageIndex;

    /**
     * Number of pixels the scroll-bar thumb moves per line.
     */
    static int scrollStep;

    /**
     * Line height of font 2, set by openScrollPanel.
     */
    static int itemHeight;

    /**
     * Extra upward shift for the header text of a button row: 15 for node 16 and 0 for the others.
     */
    private static int textOffsetY;

    /**
     * Re-measures the row widths of every built node into the arrays that initNode allocated, so
     * it needs loadLayout to have run; runAction calls it right after a level is loaded. The inner
     * while skips empty slots, and hidden menus keep no widths.
     */
    private static void refreshNodeWidths() {
        for(int i=0 ; i< 18; i++) {
            while(nodeTypes[i] == 0) i++;
            if(i >= 18) break;
            if(nodeTypes[i]==STYLE_HIDDEN_MENU) continue;
            int maxWidth = 0;
            // Selects the same baseline setting that paintNode uses when drawing rows, so the
            // measured widths match the drawn text.
            GameCanvas.setBaseline(0, GameCanvas.layout[ 24 ] );
            for(int j=1;j<=getItemCount(i);j++) {
                // the first entry of node 6 embeds another node and has no text of its own
                if(i==NODE_PAUSE_CHOICE&&j<=1) continue;
                nodeWidths[i][j] = GameCanvas.textWidth(GameCanvas.codeToTextId(nodeCodes[i][j]));
                if(nodeWidths[i][j]>maxWidth) {
                    maxWidth = nodeWidths[i][j];
                }
            }
            // A node with no measured row keeps a maximum width of 0.
            maxWidths[i] = maxWidth;
        }
    }

    /**
     * Installs one node's arrays. For every style except the hidden menu it also restores
     * selection, mask, scroll and row count, then allocates and fills a new width array; hidden
     * menus keep whatever those arrays held before.
     */
    private static void initNode(int nodeIndex, int[] codes, int[] values, int typeCode, int[] layout, int index, int stateMask, int scroll, int rowCount) {
        nodeCodes[nodeIndex] = codes;
        nodeValues[nodeIndex] = values;
        nodeTypes[nodeIndex] = typeCode;
        nodeLayouts[nodeIndex] = layout;

        if(typeCode!=STYLE_HIDDEN_MENU) {
            selectedIndex[nodeIndex] = index;
            flagMasks[nodeIndex] = stateMask;
            scrollOffset[nodeIndex] = scroll;
            visibleCount[nodeIndex] = rowCount;

            int maxWidth = 0;
            // Sized itemCount+1 so rows can be indexed 1..n directly; for example, 6 rows give 7
            // entries.
            nodeWidths[nodeIndex] = new int[getItemCount(nodeIndex) + 1];
            GameCanvas.setBaseline(0, GameCanvas.layout[ 24 ] );
            for(int i=1;i<=getItemCount(nodeIndex);i++) {
                // Row 1 of node 6 is the embedded code 1004, so its width stays 0 here as well.
                if(nodeIndex==NODE_PAUSE_CHOICE&&i<=1) continue;
                nodeWidths[nodeIndex][i] = GameCanvas.textWidth(GameCanvas.codeToTextId(codes[i]));
                if(nodeWidths[nodeIndex][i]>maxWidth) {
                    maxWidth = nodeWidths[nodeIndex][i];
                }
            }
            maxWidths[nodeIndex] = maxWidth;
        }
    }

    /**
     * Rebuilds the layout while keeping state, clamps cursorRow, re-checks the current selection
     * and sets GameCanvas.busy for nodes 11, 12 and 15, the same rule that selectNode applies.
     */
    public static void update() {
        // Does nothing until resetNodes and a first loadLayout(true) have filled slot 0.
        if(nodeCodes == null || nodeCodes[0] == null) return;
        loadLayout(false);
        if(cursorRow < 0) cursorRow = 0;

        // For example, with layout[39] = 4 the first row may be 0..2, so rows 2..5 form the lowest
        // block.
        if(cursorRow >= 6 - GameCanvas.layout[ 39 ]) {
            cursorRow = 6 - GameCanvas.layout[ 39 ];
        }

        updateSelection(current);

        if(current == 11 || current == 12 || current == 15) {GameCanvas.busy=true;}
        else {GameCanvas.busy=false;}
    }

    /**
     * Allocates 18 empty slots in every per-node array and zeroes them. It must run before
     * loadLayout, which indexes these arrays.
     */
    public static void resetNodes() {
        nodeCodes = new int[18][];
        nodeValues = new int[18][];
        nodeTypes = new int[18];
        nodeLayouts = new int[18][];

        selectedIndex = new int[18];
        flagMasks = new int[18];
        scrollOffset = new int[18];

        visibleCount = new int[18];
        nodeWidths = new int[18][];

        maxWidths = new int[18];
        for(int i=0;i<18;i++) {
            nodeCodes[i]=null;
            nodeValues[i]=null;
            nodeTypes[i] = 0;
            nodeLayouts[i]=null;

            selectedIndex[i] = 0;
            flagMasks[i] = 0;
            scrollOffset[i]=0;

            visibleCount[i]=0;
            nodeWidths[i]=null;

            maxWidths[i]=0;
        }
    }

    /**
     * Builds or rebuilds every node from GameCanvas.layout. With isFirstLoad set, each node starts
     * at row 1 with scroll 1 and the panel sizes are captured. Otherwise each node's selection,
     * scroll and, for some nodes, mask go back into initNode, so a rebuild keeps the user's place.
     */
    public static void loadLayout(boolean isFirstLoad) {
        if(isFirstLoad) {
            // Five pairs of header id and text id for openScrollPanel, indexed by action value
            // minus 109; for example, value 111 gives idx 2 and reads 92 and 105. The last text id
            // depends on tutorialMode at first load.
            int[] newRegionCoords = new int[]{
                90, 95,
                91, 99,
                92, 105,
                76, 94,
                46, GameCanvas.tutorialMode? 108 : 109
            };

            int newPanelWidth = GameCanvas.layout[ 40 ];
            int newPanelHeight = GameCanvas.layout[ 41 ];

            panelWidth = newPanelWidth;
            panelHeight = newPanelHeight;
            regionCoords = newRegionCoords;

            borderWidth = GameCanvas.sprites[ 3 ].widths[ 0 ];
        }

        int listTop = GameCanvas.layout[ 33 ], listHeight = GameCanvas.layout[ 34 ];
        // Node 0 has six rows. Its left key acts on the selected row (-2) and its right key runs
        // 105.
        int[] codes = new int[]{
            CODE_NONE, 119, 34, 35, 120, 42, 36,
            CODE_NONE, CODE_NONE};
        int len=codes.length;

        // entries -2 take the value of the selected item, -3 goes back
        int[] values = new int[]{
            len, 100, 102, 103, 104, 129, 105,
            -2, 105};

        // The arrow gap element is layout[142] when that is 30 or more, and 30 otherwise.
        int[] layout = new int[]{
            GameCanvas.layout[ 30 ], listTop, listHeight, GameCanvas.layout[ 28 ], (GameCanvas.layout[ 142 ] >= 30? GameCanvas.layout[ 142 ] : 30), 0, 0, 6,
             GameCanvas.layout[ 25 ]};

        if(isFirstLoad) initNode(NODE_MAP_SELECT, codes, values, STYLE_TEXT_LIST, layout, 1, 0, 1, -173);
        else initNode(NODE_MAP_SELECT, codes, values, STYLE_TEXT_LIST, layout, selectedIndex[NODE_MAP_SELECT], flagMasks[NODE_MAP_SELECT], scrollOffset[NODE_MAP_SELECT], 40);

        setNodeFlag(NODE_MAP_SELECT, indexOfValue(NODE_MAP_SELECT, 129), false);
        if(GameCanvas.tutorialMode) {
            setNodeFlag(NODE_MAP_SELECT, indexOfValue(NODE_MAP_SELECT, 129), GameCanvas.tutorialMode);
        }

        // The same item is also disabled whenever GameCanvas is not ready. The bit is cleared
        // above first, because the mask is carried over, so a later rebuild in which both
        // conditions are false enables the item again.
        if(!GameCanvas.isReady()) {
            setNodeFlag(NODE_MAP_SELECT, indexOfValue(NODE_MAP_SELECT, 129), true);
        }

        // Computed after the flags are set, because computeScrollLimit counts only enabled rows.
        visibleCount[NODE_MAP_SELECT] = computeScrollLimit(NODE_MAP_SELECT, nodeLayouts[NODE_MAP_SELECT][2]);

        int[] codes4 = new int[]{
            CODE_NONE, 124,125, CODE_NONE, CODE_NONE};
        int[] values4 = new int[]{
            codes4.length, 117, 118, -2, -1};
        int[] layout4 = new int[]{
            GameCanvas.layout[ 4 ] + GameCanvas.layout[ 2 ]/2, 90, GameCanvas.layout[ 35 ], 0};
        initNode(NODE_TOGGLE, codes4, values4, STYLE_SINGLE_ACTION, layout4, 1,0, 1, -173);
        // Node 4 opens on the row whose value matches isTabFlagged: 117 when it is set, otherwise
        // 118.
        selectedIndex[NODE_TOGGLE] = indexOfValue(NODE_TOGGLE,GameCanvas.isTabFlagged?117:118);

        // Row 1 has code 1004, which embeds node 4. Its value 119 has no case in runAction, so it
        // does nothing.
        int[] codes6 = new int[]{
            34, 1004, 195, 76, CODE_NONE, CODE_BACK};
        int[] values6 = new int[]{
            codes6.length, 119, 1, 139, -2, -3};
        // In a submenu the node is centred vertically on the screen height layout[3]; otherwise it
        // sits at layout[26].
        int choiceTop= GameCanvas.inSubMenu? (GameCanvas.layout[ 3 ]-GameCanvas.layout[ 27 ])>>1 : GameCanvas.layout[ 26 ];
        int[] layout6 = new int[]{
            GameCanvas.layout[ 4 ]+GameCanvas.layout[ 2 ]/2, choiceTop, GameCanvas.layout[ 27 ], GameCanvas.layout[ 29 ], (GameCanvas.layout[ 142 ]>=30?GameCanvas.layout[ 142 ]:30), 0,1,3,0};

        // On rebuild the mask is passed as 0 and rebuilt by the two setNodeFlag calls below, so it
        // always follows inSubMenu and tutorialMode.
        if(isFirstLoad) initNode(NODE_PAUSE_CHOICE, codes6, values6, STYLE_TEXT_LIST, layout6, 1,0, 1, -173);
        else initNode(NODE_PAUSE_CHOICE, codes6, values6, STYLE_TEXT_LIST, layout6, selectedIndex[NODE_PAUSE_CHOICE], 0, scrollOffset[NODE_PAUSE_CHOICE], 40);
        setNodeFlag(NODE_PAUSE_CHOICE,indexOfValue(NODE_PAUSE_CHOICE,1),GameCanvas.inSubMenu||GameCanvas.tutorialMode);
        setNodeFlag(NODE_PAUSE_CHOICE,indexOfValue(NODE_PAUSE_CHOICE,139),GameCanvas.inSubMenu);

        visibleCount[NODE_PAUSE_CHOICE] = computeScrollLimit(NODE_PAUSE_CHOICE, nodeLayouts[NODE_PAUSE_CHOICE][2]);
        // Run again so that a selection that has just become disabled moves to an enabled row.
        updateSelection(NODE_PAUSE_CHOICE);

        // Button rows hold a header text, a yes row and a no row, then the soft keys. Here yes
        // quits (106), while no and the right key both run 107.
        int[] codes1 = new int[]{44, 31,32, CODE_NONE, CODE_NONE};
        int[] values1 = new int[]{codes1.length, 106,107, -2, 107};
        int[] layout1 = new int[]{GameCanvas.layout[ 4 ]+GameCanvas.layout[ 2 ]/2, GameCanvas.layout[ 44 ], GameCanvas.layout[ 50 ],256, 0, 1};

        if(isFirstLoad) initNode(NODE_LEVEL, codes1, values1, STYLE_BUTTON_ROW, layout1, 1, 0,1, -173);
        else initNode(NODE_LEVEL, codes1, values1, STYLE_BUTTON_ROW, layout1, selectedIndex[NODE_LEVEL], 0,scrollOffset[NODE_LEVEL], 40);

        int[] codes9 = new int[]{
            77, 31,32, CODE_NONE, CODE_NONE};
        int[] values9 = new int[]{
            codes9.length, 140,141, -2, 141};
        int[] layout9 = new int[]{
            GameCanvas.layout[ 4 ]+GameCanvas.layout[ 2 ]/2, GameCanvas.layout[ 44 ], GameCanvas.layout[ 50 ],256, 0, 1};
        if(isFirstLoad) initNode(NODE_OPTIONS, codes9, values9, STYLE_BUTTON_ROW, layout9, 1, 0,1, -173);
        else initNode(NODE_OPTIONS, codes9, values9, STYLE_BUTTON_ROW, layout9, selectedIndex[NODE_OPTIONS], 0,scrollOffset[NODE_OPTIONS], 40);

        int[] codes12 = new int[]{
            45, 31,32, CODE_NONE, CODE_NONE};
        int[] values12 = new int[]{
            codes12.length, 150,151, -2, 151};
        int[] layout12 = new int[]{
            GameCanvas.layout[ 4 ]+GameCanvas.layout[ 2 ]/2, (GameCanvas.layout[ 3 ]-GameCanvas.layout[ 27 ])>>1, GameCanvas.layout[ 50 ],256, 0, 1};
        if(isFirstLoad) {
            initNode(NODE_INFO_PANEL, codes12, values12, STYLE_BUTTON_ROW, layout12, 1,0, 1, -173);
            // Node 8 starts on the no button, whose value is 151.
            selectedIndex[NODE_INFO_PANEL] = indexOfValue(NODE_INFO_PANEL,151);
        }
        else initNode(NODE_INFO_PANEL, codes12, values12, STYLE_BUTTON_ROW, layout12, selectedIndex[NODE_INFO_PANEL], 0,scrollOffset[NODE_INFO_PANEL], 40);

        // The list is centred vertically in a submenu and placed at layout[33] otherwise.
        listTop = GameCanvas.inSubMenu? (GameCanvas.layout[ 3 ]-GameCanvas.layout[ 34 ])>>1 : GameCanvas.layout[ 33 ];
        listHeight = GameCanvas.layout[ 34 ];

        int[] codes2 = new int[]{
            CODE_NONE, 90, 91, 92, 76, 89, 46, CODE_NONE, CODE_BACK};
        int[] values2 = new int[]{
            codes2.length, 109, 110, 111, 112, 108, 113, -2, -3};
        int[] layout2 = new int[9];
        // In a submenu the list is centred horizontally using the widest row text.
        // maxWidths[NODE_PAUSE] still holds the width from the previous build here, or 0 on first
        // load, because initNode measures it only afterwards.
        layout2[0]=GameCanvas.inSubMenu? ((GameCanvas.layout[ 2 ]-maxWidths[NODE_PAUSE]-GameCanvas.sprites[ 4 ].widths[ 14 ]-GameCanvas.layout[ 67 ])>>1) : GameCanvas.layout[ 30 ];
        layout2[1]=listTop;layout2[2]=listHeight;layout2[3]= GameCanvas.layout[ 28 ];
        layout2[4]= (GameCanvas.layout[ 142 ]>=30?GameCanvas.layout[ 142 ]:30);
        layout2[5]=0;layout2[6]=GameCanvas.inSubMenu?1:0;layout2[7]=6; layout2[8]=GameCanvas.inSubMenu?0: GameCanvas.layout[ 25 ];

        if(isFirstLoad) initNode(NODE_PAUSE, codes2, values2, STYLE_TEXT_LIST, layout2, 1, 0, 1, -173);
        else initNode(NODE_PAUSE, codes2, values2, STYLE_TEXT_LIST, layout2, selectedIndex[NODE_PAUSE], flagMasks[NODE_PAUSE], scrollOffset[NODE_PAUSE], 40);
        // The row with value 108 is hidden while inSubMenu is set.
        setNodeFlag(NODE_PAUSE, indexOfValue(NODE_PAUSE, 108), GameCanvas.inSubMenu);
        visibleCount[NODE_PAUSE] = computeScrollLimit(NODE_PAUSE, nodeLayouts[NODE_PAUSE][2]);

        updateSelection(NODE_PAUSE);

        buildItemNode(isFirstLoad);
        // Nodes 11 and 12 are not text lists, so computeScrollLimit returns -1 for them.
        visibleCount[11] = computeScrollLimit(11, nodeLayouts[11][2]);

        buildEquipNode(isFirstLoad);
        visibleCount[12] = computeScrollLimit(12, nodeLayouts[12][2]);

        buildOptionNode(isFirstLoad);

        buildStatusNode(isFirstLoad);

        // Computed here because buildStatusNode has just installed node 7.
        visibleCount[NODE_MESSAGE_OVERLAY] = computeScrollLimit(NODE_MESSAGE_OVERLAY, nodeLayouts[NODE_MESSAGE_OVERLAY][2]);
        buildMenuNode(isFirstLoad);

        // On rebuild the panel size is refreshed before openScrollPanel re-measures the text. That
        // call writes nodeLayouts[14][0], so it has to come after buildMenuNode, and bypassClose
        // leaves the current node unchanged.
        if(!isFirstLoad) {
            panelWidth = GameCanvas.layout[ 40 ];
            panelHeight = GameCanvas.layout[ 41 ];

            openScrollPanel(scrollNode, showPanel, true);
        }

        buildMapNode(isFirstLoad);
        buildSkillNode(isFirstLoad);

        // Node 17 is built only outside tutorial mode, so in tutorial mode its slot stays empty.
        if(!GameCanvas.tutorialMode) {
            buildSaveNode(isFirstLoad);
            visibleCount[17] = computeScrollLimit(17, nodeLayouts[17][2]);
        }

        buildExitNode(isFirstLoad);
    }

    /**
     * Node 7 has four rows centred vertically. The height is rows times spacing minus three
     * quarters of a spacing: 4 rows at spacing 40 give 160 - 20 - 10 = 130, and the top is then
     * (layout[3] - 130)/2.
     */
    private static void buildStatusNode(boolean isFirstLoad) {
        int[] statusCodes = new int[]{
            CODE_NONE, 52, 35, 34, 121, CODE_NONE, CODE_NONE};
        int[] statusValues = new int[]{
            statusCodes.length, VALUE_GO_STATUS, 147, 148, 149, -2, VALUE_GO_STATUS};
        GameCanvas.setBaseline(0, GameCanvas.layout[ 24 ] );

        int rows = statusCodes.length-2;
        int originH = ((rows) * GameCanvas.layout[ 28 ] - GameCanvas.layout[ 28 ] /2 - GameCanvas.layout[ 28 ] /4);
        int[] layout = new int[]{ GameCanvas.layout[ 47 ], (GameCanvas.layout[ 3 ]-originH) >>1, originH, GameCanvas.layout[ 28 ], (GameCanvas.layout[ 142 ]>=30?GameCanvas.layout[ 142 ]:30),0, 1,6, 0};
        if(isFirstLoad) {
            initNode(NODE_MESSAGE_OVERLAY, statusCodes, statusValues, STYLE_TEXT_LIST, layout, 1, 0,1, -173);
            selectedIndex[NODE_MESSAGE_OVERLAY] = indexOfValue(NODE_MESSAGE_OVERLAY,VALUE_GO_STATUS);
        }
        else initNode(NODE_MESSAGE_OVERLAY, statusCodes, statusValues, STYLE_TEXT_LIST, layout, selectedIndex[NODE_MESSAGE_OVERLAY], flagMasks[NODE_MESSAGE_OVERLAY],scrollOffset[NODE_MESSAGE_OVERLAY], 40);
    }

    /**
     * Node 15 draws its selected code as a frame of sprite 51. Its row values 133..138 and its
     * left value -1 have no case in runAction, so only the back key acts.
     */
    private static void buildMapNode(boolean isFirstLoad) {
        int[] orderCodes = new int[]{CODE_NONE, 31,32, 25,26,27,29, CODE_NONE, CODE_BACK};
        int[] orderValues = new int[]{orderCodes.length, 133,134,135,136,137,138, -1, -3};
        int[] layout_level3 = new int[]{GameCanvas.layout[ 4 ] + GameCanvas.layout[ 2 ]/2, 90, -1, 0,GameCanvas.layout[ 31 ],GameCanvas.layout[ 32 ],3,4,3};

        if(isFirstLoad) {
            initNode(15, orderCodes, orderValues, STYLE_STATIC_LIST, layout_level3, 1, 0, 1, -173);
        } else {
            int savedIndex =  selectedIndex[15];
            initNode(15, orderCodes, orderValues, STYLE_STATIC_LIST, layout_level3, savedIndex, 0,scrollOffset[15], 40);
        }
    }

    /**
     * Node 11 shows four tabs drawn as sprite frames. First load selects value 143 and sets
     * tabIndex to 1 to match.
     */
    private static void buildItemNode(boolean isFirstLoad) {

        int[] itemCodes = new int[]{CODE_NONE, 18, 2, 12, 7, CODE_NONE, CODE_BACK};
        int[] itemValues = new int[]{itemCodes.length, 142,143,144,145, -2, -3};

        int[] layout_level3 = new int[]{GameCanvas.layout[ 4 ] + GameCanvas.layout[ 2 ]/2, 90, -1, 0,GameCanvas.layout[ 31 ],GameCanvas.layout[ 32 ],3,4,3};

        if(isFirstLoad) {
            initNode(11, itemCodes, itemValues, STYLE_STATIC_LIST, layout_level3, 1, 0, 1, -173);
            int savedIndex = indexOfValue(11, 143);
            selectedIndex[11] = savedIndex;
            GameCanvas.tabIndex = 1;
        }
        else {
            int savedIndex =  selectedIndex[11];
            initNode(11, itemCodes, itemValues, STYLE_STATIC_LIST, layout_level3, savedIndex, 0,scrollOffset[11], 40);
        }
    }

    /**
     * Node 12 is in slot-menu style, so moving the selection immediately runs one of values
     * 152..155, which switch tabIndex. First load starts on value 153.
     */
    private static void buildEquipNode(boolean isFirstLoad) {

        int[] equipCodes = new int[]{CODE_NONE, 18, 2, 12, 7, CODE_NONE, CODE_BACK};
        int[] equipValues = new int[]{equipCodes.length, 152, 153, 154, 155, -1, -3};
        int[] layout_level4 = new int[]{-1, 90, -1, 0,-1,-2, -1,-1};
        if(isFirstLoad) {
            initNode(12, equipCodes, equipValues, STYLE_SLOT_MENU, layout_level4, 1, 0, 1, -173);
            int savedIndex = indexOfValue(12, 153);
            selectedIndex[12] = savedIndex;
            GameCanvas.tabIndex = 1;
        }
        else {
            int savedIndex =  selectedIndex[12];
            initNode(12, equipCodes, equipValues, STYLE_SLOT_MENU, layout_level4, savedIndex, 0,scrollOffset[12], 40);
        }
    }

    /**
     * Node 16 is a button row raised by the height of frame 0 of sprite 46. That frame's size is
     * stored in layout elements 6 and 7 for paintNode, and first load starts on yes (156).
     */
    private static void buildSkillNode(boolean isFirstLoad) {
        int[] orderCodes = new int[]{143, 31,32,CODE_NONE,CODE_NONE};
        int[] orderValues = new int[]{orderCodes.length, 156,157, -2, 157};
        Sprite sprite = GameCanvas.sprites[46];
        short iconW = sprite.widths[0];
        short iconH = sprite.heights[0];
        int[] layout_level4 = new int[]{GameCanvas.layout[4 ]+ GameCanvas.layout[ 2 ]/2, GameCanvas.layout[ 44 ] - iconH, GameCanvas.layout[ 50 ],256, 0, 1,iconW,iconH};

        if(isFirstLoad) {
            initNode(16, orderCodes, orderValues, STYLE_BUTTON_ROW, layout_level4, 1, 0, 1, -173);
            int savedIndex = indexOfValue(16, 156);
            selectedIndex[16] = savedIndex;
        }
        else {
            initNode(16, orderCodes, orderValues, STYLE_BUTTON_ROW, layout_level4, selectedIndex[16], 0,scrollOffset[16], 40);
        }
    }

    /**
     * Node 14 is the hidden menu of the scroll panel: next runs 159 (page down) and previous runs
     * 158 (page up). Element 5 = 0 makes paintNode draw the panel, and element 6 holds the panel
     * width used to centre its arrows.
     */
    private static void buildMenuNode(boolean isFirstLoad) {
        int[] orderCodes = new int[]{CODE_NONE, CODE_NONE, CODE_NONE, CODE_BACK};
        int[] orderValues = new int[]{2, 159, 158};
        int y = GameCanvas.inSubMenu? (GameCanvas.layout[ 3 ]- GameCanvas.layout[ 41 ])>>1 : GameCanvas.layout[ 44 ];
        int[] layout_level11 = new int[]{ GameCanvas.layout[ 30 ], y, GameCanvas.layout[ 41 ],-1, GameCanvas.layout[ 45 ],0,  GameCanvas.layout[ 40 ]};

        if(isFirstLoad) {
            initNode(14, orderCodes, orderValues, STYLE_HIDDEN_MENU, layout_level11, 1, 0,1, -173);
        } else {
            int savedIndex =  selectedIndex[14];
            initNode(14, orderCodes, orderValues, STYLE_HIDDEN_MENU, layout_level11, savedIndex, flagMasks[14],scrollOffset[14], 40);
        }
    }

    /**
     * Node 13 is the hidden menu for paintMenu's rows: next runs 161 and previous runs 160, each
     * moving cursorRow by one. Element 5 = 1 makes paintNode draw row arrows instead of a panel.
     */
    private static void buildOptionNode(boolean isFirstLoad) {
        int[] orderCodes = new int[]{CODE_NONE, CODE_NONE, CODE_NONE, CODE_NONE};
        int[] orderValues = new int[]{2, 161, 160};
        int[] layout_level12 = new int[]{ GameCanvas.layout[ 36 ],GameCanvas.layout[ 37 ],GameCanvas.layout[ 38 ]* GameCanvas.layout[ 39 ]-(GameCanvas.layout[ 38 ]>>1), -1, GameCanvas.layout[ 45 ],1, GameCanvas.layout[ 2 ]>>1};

        if(isFirstLoad) {
            initNode(13, orderCodes, orderValues, STYLE_HIDDEN_MENU, layout_level12, 1, 0,1, -173);
            GameCanvas.tabIndex = 1;
        } else {
            int savedIndex =  selectedIndex[13];
            initNode(13, orderCodes, orderValues,STYLE_HIDDEN_MENU, layout_level12, savedIndex, flagMasks[13], scrollOffset[13],40);
        }
    }

    /**
     * Node 17 has seven rows whose values 2..8 each load a level in runAction.
     */
    private static void buildSaveNode(boolean isFirstLoad) {
        int[] orderCodes = new int[]{41, 188,189,192,190,191,193,194,CODE_NONE, CODE_NONE};
        int[] orderValues = new int[]{orderCodes.length, 2,3,4,5,6,7,8, -2, -3};
        int[] layout_save = new int[]{GameCanvas.layout[4] + GameCanvas.layout[2]/2, GameCanvas.layout[ 26 ], GameCanvas.layout[ 27 ], GameCanvas.layout[ 29 ], (GameCanvas.layout[ 142 ]>=30?GameCanvas.layout[ 142 ]:30), 0,1,3,0};

        if(isFirstLoad) {
            initNode(17, orderCodes, orderValues, STYLE_TEXT_LIST, layout_save, 1, 0, 1, -173);
        } else {
            int savedIndex =  selectedIndex[17];
            initNode(17, orderCodes, orderValues, STYLE_TEXT_LIST, layout_save, savedIndex, 0,scrollOffset[17], 40);
        }
    }

    /**
     * Node 3 is a yes/no row: yes runs 115 (sound on) and no runs 116 (sound off), and both then
     * switch to state 30. The right key runs 106, which quits.
     */
    private static void buildExitNode(boolean isFirstLoad) {
        int[] orderCodes = new int[]{130, 31, 32, CODE_NONE, CODE_NONE};
        int[] orderValues = new int[]{orderCodes.length, 115, 116, -2, 106};
        int[] layout_level4 = new int[]{GameCanvas.layout[ 4 ] + GameCanvas.layout[ 2 ]/2, GameCanvas.layout[ 44 ], GameCanvas.layout[ 50 ],256, 0, 1};

        if(isFirstLoad) initNode(NODE_EXIT, orderCodes, orderValues, STYLE_BUTTON_ROW, layout_level4, 1, 0,1, -173);
        else initNode(NODE_EXIT, orderCodes, orderValues, STYLE_BUTTON_ROW, layout_level4, selectedIndex[NODE_EXIT], 0,scrollOffset[NODE_EXIT], 40);
    }

    /**
     * Setting the bit disables row flagIndex and clearing it enables the row again. The row
     * helpers start at row 1 and never test bit 0.
     */
    private static void setNodeFlag(int nodeIndex, int flagIndex, boolean set) {
        if(set) flagMasks[nodeIndex] |= (1<<flagIndex);
        else flagMasks[nodeIndex] &= ~(1<<flagIndex);
    }

    private static boolean isNodeFlagSet(int nodeIndex, int flagIndex) {
        return (flagMasks[nodeIndex] & (1<<flagIndex)) != 0;
    }

    private static int getNodeHeader(int nodeIndex) {
        return nodeCodes[nodeIndex][0];
    }

    /**
     * Returns the lowest enabled row, or -1 when every row is disabled or the node has none.
     */
    private static int findFirstUnset(int nodeIndex) {
        int itemCount = getItemCount(nodeIndex);

        for(int i = 1; i <= itemCount; i++) {
            if(!isNodeFlagSet(nodeIndex, i))
                return i;
        }

        return -1;
    }

    /**
     * Returns the highest enabled row, or -1 when none is enabled.
     */
    private static int findLastUnset(int nodeIndex) {

        for(int i = getItemCount(nodeIndex); i > 0; i--) {
            if(!isNodeFlagSet(nodeIndex, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the next enabled row after curIndex, or -1 past the end. A curIndex of 0 or less
     * also gives -1, so a -1 from an earlier step carries through.
     */
    private static int findNextUnset(int nodeIndex, int curIndex) {
        if(curIndex <= 0) return -1;

        int itemCount = getItemCount(nodeIndex);
        for(int i = curIndex + 1; i <= itemCount; i++) {
            if(!isNodeFlagSet(nodeIndex, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Advances offset by itemCount enabled rows, and once a step runs off the end the result stays
     * -1. For example, with rows 1..6 and row 3 disabled, skipUnset(n, 1, 2) steps to 2 and then
     * to 4.
     */
    private static int skipUnset(int nodeIndex, int offset, int itemCount) {
        for(int i = 0; i < itemCount; i++) {
            offset = findNextUnset(nodeIndex, offset);
        }

        return offset;
    }

    /**
     * Returns the nearest enabled row before curIndex, or -1 when there is none or curIndex is 0
     * or less.
     */
    private static int findPrevUnset(int nodeIndex, int curIndex) {

        if(curIndex <= 0) return -1;

        for(int i = curIndex - 1; i > 0; i--) {
            if(!isNodeFlagSet(nodeIndex, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Steps back by itemCount enabled rows and returns -1 if it runs past row 1.
     */
    private static int stepPrevUnset(int nodeIndex, int offset, int itemCount) {
        for(int i = 0; i < itemCount; i++) {
            offset = findPrevUnset(nodeIndex, offset);
        }

        return offset;
    }

    /**
     * Counts enabled rows; a hidden menu has -1 rows and so counts 0.
     */
    static int countUnset(int nodeIndex) {
        int itemCount = getItemCount(nodeIndex);
        int unsetCount = 0;

        for(int i = 1; i <= itemCount; i++) {
            if(!isNodeFlagSet(nodeIndex, i)) unsetCount++;
        }

        return unsetCount;
    }

    /**
     * Element 0 stores the code-array length, which includes the header and the two soft keys,
     * hence the minus 3.
     */
    private static int getItemCount(int nodeIndex) {
        return nodeValues[nodeIndex][0] - 3;
    }

    /**
     * Returns the first row whose value equals value, or -1 when there is none. Only rows 1..n are
     * searched, never the soft-key slots.
     */
    static int indexOfValue(int nodeIndex, int value) {
        int itemCount = getItemCount(nodeIndex);

        for(int i = 1; i <= itemCount; i++) {
            if(nodeValues[nodeIndex][i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes nodeIndex current. busy is set for nodes 11, 12 and 15 only when the node actually
     * changes, so selecting the same node again keeps its value. A selectIndex of 0 or less keeps
     * the stored row, and node 14 leaves its soft keys and scroll to openScrollPanel.
     */
    static void selectNode(int nodeIndex, int selectIndex) {
        if(nodeIndex != current) {
            if(nodeIndex == 11 || nodeIndex == 12 || nodeIndex == 15) GameCanvas.busy = true;
            else GameCanvas.busy=false;
        }
        current = nodeIndex;
        if(selectIndex > 0)
            selectedIndex[nodeIndex] = selectIndex;

        if(nodeIndex==14) return ;
        GameCanvas.setSoftKeys(nodeCodes[nodeIndex][getItemCount(nodeIndex) + 1], nodeCodes[nodeIndex][getItemCount(nodeIndex) + 2]);

        updateSelection(nodeIndex);
    }

    /**
     * For example, selectNodeValue(NODE_LEVEL, 107) selects row 2 of node 1.
     */
    static void selectNodeValue(int nodeIndex, int selectValue) {
        selectNode(nodeIndex, indexOfValue(nodeIndex, selectValue));
    }

    /**
     * Keeps the selection on an enabled row and moves scrollOffset so the selection lies inside
     * the window of showCount enabled rows.
     */
    private static void updateSelection(int nodeIndex) {

        if(selectedIndex[nodeIndex] == -1) return ;

        if(isNodeFlagSet(nodeIndex, selectedIndex[nodeIndex])) {
            // A disabled selection falls back to the previous enabled row, which is -1 when none
            // comes before it.
            selectedIndex[nodeIndex] = findPrevUnset(nodeIndex, selectedIndex[nodeIndex]);
        }

        int itemCount = countUnset(nodeIndex);
        int showCount = (visibleCount[nodeIndex] > itemCount ? itemCount : visibleCount[nodeIndex]);
        // A scroll of 0 or less is treated as row 1.
        int offset = scrollOffset[nodeIndex] > 0 ? scrollOffset[nodeIndex] : 1;

        if(offset > selectedIndex[nodeIndex]) {
            scrollOffset[nodeIndex] = selectedIndex[nodeIndex];
        } else {
            // newOffset is the window's last row. For example, with rows 1..6 all enabled, 3
            // shown, offset 1 and selection 5, newOffset starts at 3; the loop moves it to 5 and
            // offset to 3, so rows 3..5 are shown.
            int newOffset = skipUnset(nodeIndex, offset, showCount - 1);

            // The window would run past the end, so it is pinned with the last enabled row at its
            // bottom.
            if(newOffset == -1) {
                newOffset = findLastUnset(nodeIndex);
                scrollOffset[nodeIndex] = stepPrevUnset(nodeIndex, newOffset, showCount - 1);
            } else {
                // scroll until the selected entry is the last visible one
                while(selectedIndex[nodeIndex] > newOffset) {
                    newOffset = findNextUnset(nodeIndex, newOffset);
                    offset = findNextUnset(nodeIndex, offset);
                }
                scrollOffset[nodeIndex] = offset;
            }
        }
    }

    /**
     * Returns how many rows a text list can show in panel_height; other styles return -1. Font
     * layout[5] is set first so cellSize matches the list. Example: 6 rows, spacing 30, cell 20,
     * height 120 and arrow gap 30 give 5*30+20 = 170, which exceeds 120, so the limit is 1 +
     * (120-60)/30 = 3.
     */
    private static int computeScrollLimit(int nodeIndex, int panel_height) {

        int nodeType = nodeTypes[nodeIndex];
        int[] layout = nodeLayouts[nodeIndex];
        int limit = -1;
        int itemCount;

        switch(nodeType) {
        case STYLE_TEXT_LIST:
            itemCount = countUnset(nodeIndex);
            GameCanvas.setFont(layout[5]);

            if((itemCount - 1) * layout[3] + GameCanvas.cellSize > panel_height) {
                limit = 1 + (panel_height - 2 * layout[4]) / layout[3];
            } else {
                limit = itemCount;
            }
        break;
        }
        return limit;
    }

    /**
     * Codes of 1000 or more name an embedded node rather than a text. getNodeIndexFromCode maps
     * 1004 to node 4 and returns -1 for ordinary codes.
     */
    private static boolean isSpecialCode(int code) {
        return code >= 1000;
    }

    private static int getNodeIndexFromCode(int code) {
        if(isSpecialCode(code)) return code - 1000;

        return -1;
    }

    private static void setTopCounters(int up, int down) {
        orderStateA = up;
        orderStateB = down;
    }

    private static void setSideCounters(int left, int right) {
        orderStateC = left;
        orderStateD = right;
    }

    /**
     * Turns tick into a repeating 0..4 offset, each value held for two ticks. Ticks 0, 2, 4 and 6
     * give 4, 3, 2 and 1; tick 8 gives ret 4 and an odd quarter, so 0; ticks 10 to 14 give 1 to 3,
     * and tick 16 is back at 4.
     */
    private static int bounceOffset(int value) {
        int ret = (value * 50)/100;
        int ret2 = ret%4;
        if(((ret)/4)%2 == 0) return 4-ret2;

        return ret2;
    }

    /**
     * True while pressedKey() reports 70 and the dialog is not ready.
     */
    public static boolean isMenuReady() {
        return (GameCanvas.pressedKey() == 70) && !GameCanvas.dialog.ready;
    }

    /**
     * True when the row limit equals the total row count, that is, when the whole list fits.
     */
    private static boolean isNodeFull(int nodeIndex) {
        return visibleCount[nodeIndex] == getItemCount(nodeIndex);
    }

    /**
     * Dispatches one action value. The loop exists only so that -2 can replace id with the current
     * node's selected value and dispatch again. Every other case ends in a return, or in a break
     * that reaches the final return. Values with no case, such as -1 or 119, do nothing.
     */
    private static void runAction(int id) {
        while(true) {
            switch(id) {
            case -3: {
                // go back, depending on the current game state
                int state = GameCanvas.pressedKey();
                // For states 90, 105 and 103, the code after this block returns to node 7 in a
                // submenu or to node 0 otherwise. States 80, 104, 106 and 107 are handled inside,
                // and any other state does nothing.
                if(state != 90 && state != 105 && state != 103) {
                    if(state == 80) {
                        if(current == NODE_PAUSE) {
                            selectNode(NODE_MAP_SELECT, -1);
                            return;
                        }
                        if(current == 14) {
                            selectNode(NODE_PAUSE, -1);
                        }
                        return;
                    }
                    if(state == 104) {
                        if(current == NODE_PAUSE) {
                            selectNode(NODE_MESSAGE_OVERLAY, -1);
                            return;
                        }
                        if(current == 14) {
                            selectNode(NODE_PAUSE, -1);
                        }
                        return;
                    }
                    if(state == 106) {
                        selectNode(NODE_PAUSE, -1);
                        GameCanvas.needsRedraw = true;
                        // Returns to whatever state GameCanvas.previousState reports.
                        GameCanvas.changeState(GameCanvas.previousState());
                        return;
                    }
                    if(state == 107) {
                        // Reloads the last loaded level: the level cases store levelIndex = id - 1
                        // and load level id - 2, so levelIndex - 1 is the same level.
                        GameCanvas.stopLevel();
                        GameCanvas.resetLevel();
                        GameCanvas.loadLevel(GameCanvas.levelIndex - 1);
                        GameCanvas.startLevel();
                        refreshNodeWidths();
                        GameCanvas.changeState(90);
                        selectNode(NODE_PAUSE_CHOICE, -1);
                        return;
                    }
                    break;
                }
                if(GameCanvas.inSubMenu) {
                    selectNode(NODE_MESSAGE_OVERLAY, -1);
                    GameCanvas.changeState(104);
                }
                else {
                    selectNode(NODE_MAP_SELECT, -1);
                    GameCanvas.needsRedraw = true;
                    GameCanvas.changeState(80);
                }
                if(state == 103) {
                    GameCanvas.hoverIndex = -1;
                    return;
                }
                break;
            }

            case -2:
                // act on the value of the selected entry
                id = nodeValues[current][selectedIndex[current]];
            continue;

            case 1:
                // In tutorial mode this value does nothing.
                if(!GameCanvas.tutorialMode) {
                    GameCanvas.changeState(107);
                    selectNode(17, -1);
                    return;
                }
            break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // For example, value 2 sets levelIndex to 1 and loads level 0.
                GameCanvas.levelIndex = id - 1;
                GameCanvas.prepareLevel();
                GameCanvas.stopLevel();
                GameCanvas.resetLevel();
                GameCanvas.loadLevel(id - 2);
                GameCanvas.startLevel();
                refreshNodeWidths();
                // After loading, pressedKey() decides where to go next: 108 starts play, and 107
                // returns to node 6 with a back key.
                if(GameCanvas.pressedKey() == 108) {
                    GameCanvas.beginGame();
                    return;
                }
                if(GameCanvas.pressedKey() == 107) {
                    selectNode(NODE_PAUSE_CHOICE, -1);
                    GameCanvas.changeState(90);
                    GameCanvas.setSoftKeys(CODE_NONE, CODE_BACK);
                    return;
                }
            break;

            case 100: {
                // Opens node 11 on the value-143 tab, with tabIndex set to match.
                GameCanvas.tabIndex = 1;
                selectedIndex[11] = indexOfValue(11, 143);
                GameCanvas.changeState(105);
                selectNode(11, -1);
                return;
            }

            case 102:
            case 148: {
                // Values 102 and 148 both open node 6. Value 148 disables rows 139 and 1 and
                // centres the node vertically; value 102 places it at layout[26] and disables row
                // 1 only in tutorial mode.
                selectedIndex[NODE_PAUSE_CHOICE] = indexOfValue(NODE_PAUSE_CHOICE, 119);
                setNodeFlag(NODE_PAUSE_CHOICE, indexOfValue(NODE_PAUSE_CHOICE, 139), id == 148);
                setNodeFlag(NODE_PAUSE_CHOICE, indexOfValue(NODE_PAUSE_CHOICE, 1), id == 148 || GameCanvas.tutorialMode);
                updateSelection(NODE_PAUSE_CHOICE);

                nodeLayouts[NODE_PAUSE_CHOICE][1] = id == 148? (GameCanvas.layout[ 3 ]-GameCanvas.layout[ 27 ])>>1 : GameCanvas.layout[ 26 ];
                nodeLayouts[NODE_PAUSE_CHOICE][2] = GameCanvas.layout[ 27 ];

                GameCanvas.changeState(90);
                selectNode(NODE_PAUSE_CHOICE, -1);

                return;
            }

            case 103:
            case 147: {
                // Value 147 opens node 2 in submenu form, with no per-row x step and a frame
                // behind it (element 6). Value 103 restores the step to layout[25].
                nodeLayouts[NODE_PAUSE][8] = id==147?0:GameCanvas.layout[ 25 ];
                boolean hasFlag=id==147;
                if(nodeTypes[NODE_PAUSE]==STYLE_ACTION_LIST||nodeTypes[NODE_PAUSE]==STYLE_TEXT_LIST) {
                    nodeLayouts[NODE_PAUSE][6] = hasFlag?1:0;
                }
                selectNodeValue(NODE_PAUSE, 109);
                return;
            }

            case 104: {
                // Opens node 12 on the value-153 tab, resets the first paintMenu row, and shows a
                // freshly reset help box.
                cursorRow = 0;
                GameCanvas.tabIndex = 1;
                selectNodeValue(12, 153);
                GameCanvas.changeState(103);
                GameCanvas.refreshTab();
                GameCanvas.helpBox.reset();
                GameCanvas.helpBox.helpVisible = true;
                selectNode(12, -1);
                return;
            }

            case 105:
                GameCanvas.changeState(100);
                selectNodeValue(NODE_LEVEL, 107);
                return;

            case 106:
                GameCanvas.quit();
                return;

            case 107:
                GameCanvas.needsRedraw = true;
                GameCanvas.changeState(80);
                selectNode(NODE_MAP_SELECT, -1);
                return;

            case 108:
                GameCanvas.changeState(106);
                selectNode(15, 1);
                return;

            case 109:
            case 110:
            case 111:
            case 112:
            case 113: {
                if(GameCanvas.inSubMenu) {
                    // Node 14 is centred vertically in a submenu and placed at layout[44]
                    // otherwise. Values 109..113 select panels 0..4, and the panel draws its own
                    // background when pressedKey() is 80.
                    nodeLayouts[14][1] = (GameCanvas.layout[ 3 ]-GameCanvas.layout[ 41 ])/2;
                } else {
                    nodeLayouts[14][1] = GameCanvas.layout[ 44 ];
                }
                openScrollPanel(id - 109, GameCanvas.pressedKey()==80, false);
                return;
            }

            case 115:
                GameCanvas.setSoundEnabled(true);
                GameCanvas.changeState(30);
                return;

            case 116:
                GameCanvas.setSoundEnabled(false);
                GameCanvas.changeState(30);
                return;

            case 117:
                GameCanvas.setSoundEnabled(true);
                // Outside a submenu, music starts as well.
                if(!GameCanvas.inSubMenu) {
                    GameCanvas.playMusic();
                    return;
                }
            break;

            case 118:
                GameCanvas.setSoundEnabled(false);
                return;

            case 129:
                GameCanvas.closeMenu();
                GameCanvas.showHud();
                return;

            case 139:
                selectNodeValue(NODE_OPTIONS, 141);
                GameCanvas.changeState(101);
                return;

            case 140:
                // Frees resources and requests garbage collection before preparing the level and
                // entering state 102.
                GameCanvas.freeResources();
                System.gc();
                GameCanvas.clearCache();
                GameCanvas.prepareLevel();
                GameCanvas.changeState(102);
                return;

            case 141:
                GameCanvas.changeState(90);
                selectNode(NODE_PAUSE_CHOICE, -1);
                return;

            case 142:
            case 143:
            case 144:
            case 145:
                switch(id) {
                case 142:
                    // Each tab passes its own fixed coordinates to setMenuParams. Afterwards row
                    // 108 of node 2 is hidden and the game enters state 70 with inSubMenu set.
                    setMenuParams(0, 51, 31,50, 4, 59,35, 58, 67,39,66, 75,43,74, 0);
                break;
                case 143:
                    setMenuParams(1, 53, 32,52, 2, 61,36, 60, 69,40,68, 77,44,76, 0);
                break;
                case 144:
                    setMenuParams(2, 55, 33,54, 4, 63,37, 62, 71,41,70, 79,45,78, 11);
                break;
                case 145:
                    setMenuParams(3, 49, 30,48, 3, 57,34, 56, 65,38,64, 73,42,72, 0);
                break;
                }
                setNodeFlag(NODE_PAUSE, indexOfValue(NODE_PAUSE, 108), true);
                updateSelection(NODE_PAUSE);
                GameCanvas.changeState(70);
                GameCanvas.inSubMenu = true;
            return;

            case VALUE_GO_STATUS:
                GameCanvas.commitChanges();
                GameCanvas.resumeGame();
                return;

            case 149:
                selectNodeValue(NODE_INFO_PANEL, 151);
                return;

            case 150:
            case 157: {
                // Value 150 also ends the tutorial. Both values re-enable row 108 of node 2, leave
                // the submenu and return to node 0 in state 80.
                if(id==150)
                    GameCanvas.endTutorial();
                setNodeFlag(NODE_PAUSE, indexOfValue(NODE_PAUSE, 108), false);
                updateSelection(NODE_PAUSE);
                GameCanvas.inSubMenu = false;
                GameCanvas.needsRedraw = false;
                GameCanvas.changeState(80);
                selectNode(NODE_MAP_SELECT, -1);
                return;
            }

            case 151:
                selectNode(NODE_MESSAGE_OVERLAY, -1);
                return;

            case 152:
            case 153:
            case 154:
            case 155:
                // For example, value 154 gives tabIndex 2.
                GameCanvas.tabIndex = id - 152;
                GameCanvas.helpBox.reset();
                GameCanvas.helpBox.helpVisible = true;
                GameCanvas.refreshTab();
                return;

            case 156:
                // Activates the dialog, closes the menu and resumes play.
                GameCanvas.dialog.setActive(true);
                GameCanvas.closeMenu();
                GameCanvas.resumeGame();
                return;

            case 158:
                // Pages up in the scroll panel, only when paging is possible, and never below 0.
                if(!noPages) {
                    if(pageIndex > 0) {
                        --pageIndex;
                    } else {
                        pageIndex = 0;
                    }
                }
                return;

            case 159:
                // Pages down, never past maxPage.
                if(!noPages) {
                    if(pageIndex < maxPage) {
                        ++pageIndex;
                    } else {
                        pageIndex = maxPage;
                    }
                }
                return;

            case 160:
                // Moves paintMenu's first row up by one, stopping at 0.
                if(cursorRow > 0) {
                    --cursorRow;
                } else {
                    cursorRow = 0;
                }
                return;

            case 161:
                // Moves cursorRow down by one, up to its limit of 6 - layout[39].
                if(cursorRow < 6 - GameCanvas.layout[ 39 ]) {
                    ++cursorRow;
                    return;
                }
                cursorRow = 6 - GameCanvas.layout[ 39 ];
            break;
            }

            return;
        }
    }

    /**
     * Copies one tab's fixed screen coordinates into GameCanvas and switches to menu layer 1,
     * style 2. slotOffsets receives 0, 4, 8 and the last argument; titleWidth and titleHeight go
     * to barWidth and barHeight, and textX, textY and textWidth go to the row fields.
     */
    private static void setMenuParams(int tabIndex, int lx, int ly, int ix, int iy, int dx, int dy, int px, int py, int titleWidth, int titleHeight, int textX, int textY, int textWidth, int textHeight) {
        GameCanvas.tabIndex=tabIndex;
        GameCanvas.menuLayer = 1;

        GameCanvas.menuStyle=2;
        GameCanvas.labelX = lx;
        GameCanvas.labelY = ly;
        GameCanvas.valueX = ix;
        GameCanvas.valueY = iy;

        GameCanvas.iconX = dx;
        GameCanvas.iconY = dy;
        GameCanvas.barX = px;
        GameCanvas.barY = py;
        GameCanvas.slotOffsets[0] = 0;
        GameCanvas.slotOffsets[1] = 4;
        GameCanvas.slotOffsets[2] = 8;
        GameCanvas.slotOffsets[3] = textHeight;

        GameCanvas.barWidth = titleWidth;
        GameCanvas.barHeight = titleHeight;

        GameCanvas.rowX = textX;
        GameCanvas.rowY = textY;
        GameCanvas.rowWidth = textWidth;
    }

    /**
     * Runs one frame of input for the current node; the one-line wrappers further down do exactly
     * the same.
     */
    static void updateCurrent() {
        handleInput(current);
    }

    /**
     * Handles one frame of input for nodeIndex. It advances the shared counters, repairs an empty
     * selection and forwards input to a node embedded in the selected row. It then moves the
     * selection with wrap-around and scrolling, runs the select and back actions, and finally
     * publishes the node's soft keys.
     */
    static void handleInput(int nodeIndex) {
        int[] orderCodes = nodeCodes[nodeIndex];
        int leftKey = getItemCount(nodeIndex) + 1;
        int rightKey = getItemCount(nodeIndex) + 2;
        // Nested calls for embedded nodes advance tick and actionCooldown again within the same
        // frame.
        tick++;
        actionCooldown--;
        if(nodeTypes[nodeIndex] != STYLE_HIDDEN_MENU && selectedIndex[nodeIndex] <= 0) {
            selectedIndex[nodeIndex] = findFirstUnset(nodeIndex);
        }
        // The arrow countdowns fall only for the current node, so a nested call for an embedded
        // node does not make them run faster.
        if(current == nodeIndex) {
            orderStateC--;
            orderStateD--;
            orderStateA--;
            orderStateB--;
        }
        // While inputDelay is counting down, node 4 ignores input, but tick and the cooldown have
        // already moved.
        if(nodeIndex == NODE_TOGGLE && --inputDelay >= 0) return;

        int type = nodeTypes[nodeIndex];
        switch(type) {
        case STYLE_HIDDEN_MENU:
        case STYLE_TEXT_LIST:
        case STYLE_BUTTON_ROW:
        case STYLE_SINGLE_ACTION:
        case STYLE_ACTION_LIST:
        case STYLE_STATIC_LIST:
        case STYLE_SLOT_MENU: {
            // When the selected row embeds a node, that node handles the frame first; for example,
            // node 6 row 1 passes input to node 4.
            if(type != STYLE_HIDDEN_MENU && isSpecialCode(orderCodes[selectedIndex[nodeIndex]])) {
                handleInput(getNodeIndexFromCode(orderCodes[selectedIndex[nodeIndex]]));
            }
            boolean moved = false;
            boolean prev;
            boolean next;
            boolean vertical;
            // Vertical styles respond to up/down presses and to key repeat; the horizontal styles
            // respond only to fresh presses of the left/right masks.
            if(type != STYLE_BUTTON_ROW && type != STYLE_SINGLE_ACTION && type != STYLE_STATIC_LIST && type != STYLE_SLOT_MENU) {
                prev = GameCanvas.keyRepeated(131076L, 131136L) || GameCanvas.keyDown(131076L, 131136L);
                next = GameCanvas.keyRepeated(262400L, 262160L) || GameCanvas.keyDown(262400L, 262160L);
                vertical = true;
            } else {
                prev = GameCanvas.keyDown(32784L, 32772L);
                next = GameCanvas.keyDown(65600L, 65792L);
                vertical = false;
            }
            if(prev && actionCooldown < 0) {
                // the first key press only activates the menu
                if(!GameCanvas.busy) {
                    GameCanvas.busy = true;
                    return;
                }
                // Lights the arrow for the direction moved for 6 calls: the side arrows for
                // vertical lists, the top and bottom markers otherwise.
                if(vertical) setSideCounters(6, 0);
                else setTopCounters(6, 0);
                if(type != STYLE_HIDDEN_MENU) {
                    int prevIndex = findPrevUnset(nodeIndex, selectedIndex[nodeIndex]);
                    // Moving up from the first enabled row wraps to the last one, with the window
                    // scrolled so that row is at the bottom. If there are too few rows for a full
                    // window, the window starts at the first enabled row.
                    if(prevIndex == -1) {
                        selectedIndex[nodeIndex] = findLastUnset(nodeIndex);
                        scrollOffset[nodeIndex] = stepPrevUnset(nodeIndex, selectedIndex[nodeIndex], visibleCount[nodeIndex] - 1);
                        if(scrollOffset[nodeIndex] == -1) {
                            scrollOffset[nodeIndex] = findFirstUnset(nodeIndex);
                        }
                    } else {
                        if(prevIndex < scrollOffset[nodeIndex]) {
                            scrollOffset[nodeIndex] = prevIndex;
                        }
                        selectedIndex[nodeIndex] = prevIndex;
                    }
                }
                moved = true;
                actionCooldown = nodeIndex == 14 ? 2 : 4;
            }
            if(next && actionCooldown < 0) {
                if(!GameCanvas.busy) {
                    GameCanvas.busy = true;
                    return;
                }
                if(vertical) setSideCounters(0, 6);
                else setTopCounters(0, 6);
                if(type != STYLE_HIDDEN_MENU) {
                    int nextIndex = findNextUnset(nodeIndex, selectedIndex[nodeIndex]);
                    // Moving down past the end wraps to the first enabled row and restarts the
                    // window there.
                    if(nextIndex == -1) {
                        selectedIndex[nodeIndex] = findFirstUnset(nodeIndex);
                        scrollOffset[nodeIndex] = selectedIndex[nodeIndex];
                    } else {
                        // When the new row is below the window's last row, the window slides down
                        // by one enabled row.
                        int lastShown = skipUnset(nodeIndex, scrollOffset[nodeIndex], visibleCount[nodeIndex] - 1);
                        if(nextIndex > lastShown && lastShown != -1) {
                            scrollOffset[nodeIndex] = findNextUnset(nodeIndex, scrollOffset[nodeIndex]);
                        }
                        selectedIndex[nodeIndex] = nextIndex;
                    }
                }
                moved = true;
                actionCooldown = nodeIndex == 14 ? 2 : 4;
            }
            // Hidden menus have no rows: next runs value 1 and previous runs value 2, and next
            // wins when both keys are down.
            if(moved && type == STYLE_HIDDEN_MENU) {
                if(next) {
                    runAction(nodeValues[nodeIndex][1]);
                } else if(prev) {
                    runAction(nodeValues[nodeIndex][2]);
                }
            }
            // Single-action and slot menus act as soon as their selection changes.
            if(moved && (type == STYLE_SINGLE_ACTION || type == STYLE_SLOT_MENU)) {
                runAction(nodeValues[nodeIndex][selectedIndex[nodeIndex]]);
            }
            // The select key runs the left soft-key value, which for most nodes is -2, meaning the
            // selected row.
            if(GameCanvas.keyDown(20512L, 20512L) && type != STYLE_HIDDEN_MENU) {
                runAction(nodeValues[nodeIndex][leftKey]);
                return;
            }
            // The back key runs the right soft-key value, unless that key shows CODE_NONE, in
            // which case it runs -3.
            if(GameCanvas.keyDown(8192L, 8192L)) {
                if(type != STYLE_HIDDEN_MENU && orderCodes[rightKey] != CODE_NONE) {
                    runAction(nodeValues[nodeIndex][rightKey]);
                    return;
                }
                runAction(-3);
                return;
            }
            if(type != STYLE_HIDDEN_MENU) {
                // Leaves the left key blank while an embedded row is selected and the left code is
                // CODE_OK.
                if(isSpecialCode(orderCodes[selectedIndex[nodeIndex]]) && orderCodes[leftKey] == CODE_OK) {
                    GameCanvas.setSoftKeys(CODE_NONE, orderCodes[rightKey]);
                    return;
                }
                if(GameCanvas.pressedKey() == 107) {
                    // This writes into the node's code array, so the right key keeps showing back
                    // until the next loadLayout creates new arrays.
                    orderCodes[rightKey] = CODE_BACK;
                }
                GameCanvas.setSoftKeys(orderCodes[leftKey], orderCodes[rightKey]);
                return;
            }
            // Hidden menus always show an empty left key and a back right key.
            GameCanvas.setSoftKeys(CODE_NONE, CODE_BACK);
            break;
        }
        }
    }

    /**
     * Paints the current node at its own layout position.
     */
    public static void paint(Graphics graphics) {
        paintNode(graphics, current, -1, 0);
    }

    /**
     * Draws one node according to its style and registers its touch regions through setRegion.
     * subIndex is the parent node when this node is painted inside a row, and yOffset moves it
     * down: to the row y for an embedded node, or by textScroll in paintMenu.
     */
    public static void paintNode(Graphics graphics, int nodeIndex, int subIndex, int yOffset) {
        if(GameCanvas.sprites == null) return;
        int[] orderCodes = nodeCodes[nodeIndex];
        int[] orders = nodeLayouts[nodeIndex];

        int selectedIndex_tmp = selectedIndex[nodeIndex];

        int itemCount = countUnset(nodeIndex);

        int type = nodeTypes[nodeIndex];
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        switch(type) {
        case STYLE_HIDDEN_MENU: {
            boolean canT=false;
            boolean canB=false;
            int ox = orders[6];
            int ty=orders[1] + (orders[2] >> 1);
            int tmpH=(orders[2] >> 1) - (borderWidth >> 1);
            int f = bounceOffset(tick);
            // Element 5 selects the scroll panel (0, node 14) or paintMenu's row arrows (1, node
            // 13).
            if(orders[5]==0) {
                // If the lower arrow would fall below layout[5]+layout[3], the whole panel is
                // lifted by one arrow height.
                if(ty+tmpH+orders[4]+yOffset+4+(GameCanvas.sprites[4].frameH(3) >> 1)>GameCanvas.layout[ 5 ]+GameCanvas.layout[ 3 ])
                    yOffset-=GameCanvas.sprites[4].frameH(3);

                int y = orders[1] + yOffset;
                y+=5;
                paintScrollPanel(graphics, orders[0], y);

                canT=canPageUp();
                canB=canPageDown();
            }
            else if(orders[5]==1) {
                canT=canRowUp();
                canB=canRowDown();
            }

            if(canT)
                paintSideLeft(graphics, orders[0]+(ox>>1), ty-tmpH-orders[4]+yOffset,f);
            if(canB) {
                // In compact mode, node 13's lower arrow sits half as far from the centre.
                if(GameCanvas.compact&&nodeIndex==13) tmpH>>=1;
                paintSideRight(graphics, orders[0]+(ox>>1), ty+tmpH+orders[4]+yOffset,f );
            }
            return;
        }

        case STYLE_TEXT_LIST:
        case STYLE_ACTION_LIST: {
            int showCount = (visibleCount[nodeIndex] > itemCount ? itemCount : visibleCount[nodeIndex]);

            // Centres the rows on the list area. For example, top 100, height 60, spacing 20 and 3
            // rows give cy = 130 - 20 = 110, so the rows sit at 110, 130 and 150.
            int cy = yOffset + (orders[1] + (orders[2] >> 1)) - ((showCount - 1) * (orders[3] >> 1));

            int tmpD=scrollOffset[nodeIndex];
            boolean actionFlag = false;
            int k=0;
            while(k<showCount) {
                if(isSpecialCode(orderCodes[tmpD])) {
                    actionFlag = true;
                    break;
                }
                k++;
                tmpD=findNextUnset(nodeIndex, tmpD);
            }

            // Node 6 always uses the fixed frame width layout[35], because its row 1 embeds node
            // 4.
            if(nodeIndex == NODE_PAUSE_CHOICE) actionFlag = true;

            int cx = orders[0];
            int wt=GameCanvas.sprites[4].frameW(14)+GameCanvas.layout[ 67 ];

            // The frame width is fixed for lists with an embedded row; otherwise it is the widest
            // text plus three arrow widths.
            int nextStringMaxWidth = actionFlag? GameCanvas.layout[ 35 ] : maxWidths[nodeIndex]+wt*3;

            // Anchor bit 1 centres the list on orders[0]. Node 17 centres by the full frame width,
            // and other lists by half the widest text less one arrow width.
            if((orders[7] & 1) != 0) {
                if(actionFlag) {
                    cx -= nextStringMaxWidth >> 1;
                } else {
                    cx -=  nodeIndex!=17?(maxWidths[nodeIndex] >> 1)-wt:nextStringMaxWidth >> 1;
                }
            } else {

                cx -=wt;

            }

            // Arrows appear only when not every enabled row fits.
            boolean canNext = visibleCount[nodeIndex] < itemCount;
            // A row is drawn highlighted only when this is false, meaning the menu is busy and
            // GameCanvas is not active.
            boolean state = (GameCanvas.isActive() || !GameCanvas.busy);
            int f = bounceOffset(tick);
            int epY=0, epY2=0,H=GameCanvas.sprites[4].frameH(24);
            if(canNext) {
                int mid = orders[1] + orders[2] / 2;
                int half = (showCount - 1) * orders[3] / 2;

                epY=mid-half-orders[4]+yOffset-(H>>1);
                epY2=mid+half+orders[4]+yOffset-(H>>2);
            }
            // Element 6 = 1 draws a frame behind the list that is tall enough to include the
            // arrows when they show. Node 7 draws its own decorated frame instead.
            if(orders[6] == 1) {
                int tmp=GameCanvas.padding( 3, 0);
                int tmpCX,tmpCY;
                if(canNext) {
                    tmpCX = (epY) - 4-tmp;
                    tmpCY=(epY2)+16+tmp+(tmp>>1)-tmpCX;
                }
                else {
                    tmpCX = orders[1]-tmp;
                    tmpCY=orders[2]+(tmp<<1);
                }

                int offT=0,offT2=0;
                // Node 2 extends its frame by layout[42] above and layout[43] below when it
                // scrolls.
                if(nodeIndex==NODE_PAUSE&&!isNodeFull(nodeIndex)) {offT=GameCanvas.layout[ 42 ];offT2=GameCanvas.layout[ 43 ];}
                if(nodeIndex!= NODE_MESSAGE_OVERLAY) {
                    GameCanvas.drawFrame(graphics, cx, tmpCX-offT, nextStringMaxWidth, tmpCY+offT2, 3, 0, 1, 2, 3, 0,false);
                }
                if(nodeIndex==NODE_MESSAGE_OVERLAY) {
                    paintDialogHelper(graphics, tmpCY, tmpCX);
                }
            }

            // Left-aligned lists place the lower arrow at the x of the last visible row, because
            // each row steps right by orders[8].
            if(canNext) {
                tmpD=0;
                if((orders[7] & 1) == 0) {
                    tmpD=GameCanvas.sprites[4].frameW(2)>>1;
                }
                paintSideLeft(graphics, orders[0]+tmpD, epY, f);
                if((orders[7] & 1) == 0) {
                    tmpD+=((showCount - 1) * orders[8]);
                }
                paintSideRight(graphics, orders[0]+tmpD, epY2, f );
            }
            tmpD = scrollOffset[nodeIndex];

            for(k = 0; k < showCount; k++) {
                int rowY = cy + k * orders[3];

                // Each row steps right by orders[8]; a left-aligned list with no step uses
                // layout[25] for every row.
                int tmp = orders[0]+(k+1)*orders[8];
                if(orders[8]==0&&((orders[7]&1)==0))
                    tmp=orders[0]+GameCanvas.layout[ 25 ];

                // For an embedded node, current is switched to it on the selected row so it draws
                // as selected, then restored. Its touch regions use the hint box that its own
                // paint stored in GameCanvas.
                if(isSpecialCode(orderCodes[tmpD])) {
                    int tmpC=current;
                    int zIdx=getNodeIndexFromCode(orderCodes[tmpD]);
                    if(tmpD == selectedIndex_tmp) current = zIdx;

                    paintNode(graphics, zIdx, nodeIndex, rowY);
                    GameCanvas.setRegion(GameCanvas.hintX, GameCanvas.hintY, GameCanvas.hintW, GameCanvas.hintH, 20512L, 20512L, 1, 3);
                    GameCanvas.setRegion(GameCanvas.hintX, GameCanvas.hintY, GameCanvas.hintW, GameCanvas.hintH, -1L, tmpD, 0, 3);

                    current=tmpC;
                } else {

                    GameCanvas.setBaseline(orders[5], GameCanvas.layout[ 24 ] );
                    int tmpCX = nodeWidths[nodeIndex][  tmpD  ];
                    int tmpCY = tmp;

                    int tmpH = rowY;
                    // Anchor bits move the box the same way as the text: 32 puts rowY at the
                    // bottom and 2 at the middle, while 1 centres horizontally and 8 right-aligns.
                    if((orders[7] & 32) != 0) tmpH -= GameCanvas.cellSize;
                    else if((orders[7] & 2) != 0) tmpH -= (GameCanvas.cellSize >> 1);

                    if((orders[7] & 1) != 0) {
                        tmpCY -= (tmpCX >> 1);
                    } else if((orders[7] & 8) != 0) {
                        tmpCY -= tmpCX;
                    }

                    int ttd=14,td=1,tmpt=0;
                    // A selected row while inactive uses frame set 18, style 2 and four bouncing
                    // corner sprites.
                    if(tmpD == selectedIndex_tmp&&!state ) {ttd=18;td=2;tmpt=1;}
                    int boxY=tmpH-(orders[3] >> 3);
                    int SIZE = GameCanvas.cellSize + (orders[3] >> 2);
                    int text_padding=GameCanvas.padding( 4, ttd);
                    int text_padding2 = text_padding - text_padding / 3;
                    GameCanvas.drawFrame(graphics, tmpCY-text_padding2, boxY, tmpCX+(text_padding2<<1), SIZE, 4, ttd, ttd+1,ttd+2,ttd+3, td,true);
                    GameCanvas.drawString(graphics, orderCodes[ tmpD  ], tmp, rowY, orders[7] );

                    if(tmpt == 1) {
                        GameCanvas.sprites[50].draw(graphics, 7, tmpCY-text_padding2-f, boxY-f, 0);
                        GameCanvas.sprites[50].draw(graphics, 8, tmpCY-text_padding2+tmpCX + (text_padding2<<1)+f, boxY-f, 0);
                        GameCanvas.sprites[50].draw(graphics, 9, tmpCY-text_padding2-f, boxY + SIZE+f, 0);
                        GameCanvas.sprites[50].draw(graphics, 10, tmpCY-text_padding2+tmpCX + (text_padding2<<1)+f, boxY + SIZE+f, 0);
                    }

                    tmpCX = tmpCX+(text_padding2<<1);
                    tmpH = GameCanvas.cellSize + (orders[3] >> 2);
                    int regionX = tmpCY-text_padding2+tmpCX/2;
                    int regionY = rowY;
                    if((orders[7] & 32) != 0) regionY -= GameCanvas.cellSize;
                    else if((orders[7] & 2) != 0) regionY -= (GameCanvas.cellSize >> 1);
                    regionY = regionY-(orders[3] >> 3)+tmpH/2;
                    // The touch area grows to at least layout[141] by layout[142]. The first
                    // region sends the select key and the second selects row tmpD.
                    if(tmpCX<GameCanvas.layout[ 141 ]) {
                        tmpCX = GameCanvas.layout[ 141 ];
                    }
                    if(tmpH<GameCanvas.layout[ 142 ]) {
                        tmpH = GameCanvas.layout[ 142 ];
                    }
                    GameCanvas.setRegion(regionX, regionY, tmpCX, tmpH, 20512L, 20512L, 1, 3);
                    GameCanvas.setRegion(regionX, regionY, tmpCX, tmpH, -1L, tmpD, 0, 3);
                }

                tmpD=findNextUnset(nodeIndex, tmpD);
            }
        break;
        }

        case STYLE_BUTTON_ROW: {
            int cx = orders[0];
            int cy = orders[1];
            int cw = orders[2];
            int header = getNodeHeader(nodeIndex);
            // Node 16 draws its header 15 pixels higher and leaves room for its icon below it.
            if(nodeIndex == 16) {
                textOffsetY = 15;
            } else {
                textOffsetY = 0;
            }
            GameCanvas.setBaseline(orders[3], GameCanvas.layout[ 24 ] );
            int lines = GameCanvas.lineCount(header, cw);
            // Leaves four extra lines under the header for the buttons; for example, 2 lines at a
            // cell height of 16 give 96.
            int frameH = (lines + 4) * GameCanvas.cellSize;
            if(nodeIndex == 16) {
                frameH += orders[7] + (orders[7] >> 1);
            }
            int shift = 0;
            if(orders[5] == 1) {
                int pad = GameCanvas.padding(3, 0);
                int top = cy - pad;
                int bottom = top + frameH;
                // In a submenu the frame is centred on layout[3]. Otherwise, on a portrait screen,
                // it follows viewOffset when it still fits. shift carries the move over to the
                // text and buttons.
                if(GameCanvas.inSubMenu) {
                    int height = bottom - top;
                    int oldTop = top;
                    top = GameCanvas.layout[ 3 ] - height >> 1;
                    shift = oldTop - top;
                    bottom = top + height;
                } else if(GameCanvas.layout[ 3 ] > GameCanvas.layout[ 2 ] && top > (GameCanvas.layout[ 3 ] >> 1) + GameCanvas.viewOffset
                        && bottom + GameCanvas.viewOffset < GameCanvas.layout[ 3 ] - GameCanvas.layout[ 21 ]) {
                    top += GameCanvas.viewOffset;
                    shift = -GameCanvas.viewOffset;
                }
                // A frame that runs past layout[3] - layout[21] is moved up by the overrun plus a
                // quarter cell; node 16 is shortened instead.
                if(bottom > GameCanvas.layout[ 3 ] - GameCanvas.layout[ 21 ]) {
                    shift = bottom - (GameCanvas.layout[ 3 ] - GameCanvas.layout[ 21 ]) + (GameCanvas.cellSize >> 2);
                    if(nodeIndex == 16) {
                        frameH -= shift;
                    } else {
                        top -= shift;
                    }
                }
                GameCanvas.drawFrame(graphics, cx - (cw >> 1) - pad, top, cw + (pad << 1), frameH, 3, 0, 1, 2, 3, 0, false);
            }
            if(nodeIndex == 16) {
                cy += orders[7] + (orders[7] >> 1) + (GameCanvas.cellSize >> 1);
            }
            GameCanvas.drawTextBox(graphics, header, cx - cw / 2, cy - shift - textOffsetY, cw, lines * GameCanvas.cellSize, 0, 17);
            boolean state = GameCanvas.isActive() || !GameCanvas.busy;
            int buttonW = nodeWidths[nodeIndex][1];
            // Row 1 is yes, and any other selection highlights no. Both buttons take the width of
            // the yes text.
            int yesFrame = !state && selectedIndex_tmp == 1 ? 18 : 14;
            int yesStyle = !state && selectedIndex_tmp == 1 ? 2 : 1;
            int noFrame = !state && selectedIndex_tmp != 1 ? 18 : 14;
            int noStyle = !state && selectedIndex_tmp != 1 ? 2 : 1;
            boolean yesMarked = !state && selectedIndex_tmp == 1;
            boolean noMarked = !state && selectedIndex_tmp != 1;
            GameCanvas.setBaseline(orders[4], GameCanvas.layout[ 24 ] );
            int textY = cy + (lines + 2) * GameCanvas.cellSize;
            // The buttons sit a quarter of the width to either side of cx.
            int yesX = cx - cw / 4;
            if(nodeIndex == 16) {
                textY -= GameCanvas.cellSize >> 1;
            }
            int buttonY = textY - shift;
            int boxY = buttonY - (GameCanvas.cellSize >> 1);
            int yesBoxX = yesX - (buttonW >> 1);
            int f = bounceOffset(tick);
            int buttonPad = GameCanvas.padding(4, yesFrame);
            int extra = GameCanvas.layout[ 51 ];
            int boxTop = boxY - (GameCanvas.cellSize >> 3);
            int boxH = GameCanvas.cellSize + (GameCanvas.cellSize >> 2);
            GameCanvas.drawFrame(graphics, yesBoxX - buttonPad - extra / 2, boxTop, buttonW + (buttonPad << 1) + extra,
                    boxH, 4, yesFrame, yesFrame + 1, yesFrame + 2, yesFrame + 3, yesStyle, true);
            if(yesMarked) {
                GameCanvas.sprites[50].draw(graphics, 7, yesBoxX - buttonPad - f - extra / 2, boxTop - f, 0);
                GameCanvas.sprites[50].draw(graphics, 8, yesBoxX - buttonPad + buttonW + (buttonPad << 1) + f + extra / 2, boxTop - f, 0);
                GameCanvas.sprites[50].draw(graphics, 9, yesBoxX - buttonPad - f - extra / 2, boxTop + boxH + f, 0);
                GameCanvas.sprites[50].draw(graphics, 10, yesBoxX - buttonPad + buttonW + (buttonPad << 1) + f + extra / 2, boxTop + boxH + f, 0);
            }
            GameCanvas.drawString(graphics, orderCodes[1], yesX, buttonY, 3);
            int noX = yesX + cw / 2;
            int noBoxX = yesBoxX + cw / 2;
            GameCanvas.drawFrame(graphics, noBoxX - buttonPad - extra / 2, boxTop, buttonW + (buttonPad << 1) + extra,
                    boxH, 4, noFrame, noFrame + 1, noFrame + 2, noFrame + 3, noStyle, true);
            GameCanvas.drawString(graphics, orderCodes[2], noX, buttonY, 3);
            if(noMarked) {
                GameCanvas.sprites[50].draw(graphics, 7, noBoxX - buttonPad - f - extra / 2, boxTop - f, 0);
                GameCanvas.sprites[50].draw(graphics, 8, noBoxX - buttonPad + buttonW + (buttonPad << 1) + f + extra / 2, boxTop - f, 0);
                GameCanvas.sprites[50].draw(graphics, 9, noBoxX - buttonPad - f - extra / 2, boxTop + boxH + f, 0);
                GameCanvas.sprites[50].draw(graphics, 10, noBoxX - buttonPad + buttonW + (buttonPad << 1) + f + extra / 2, boxTop + boxH + f, 0);
            }
            int regionW = buttonW + (buttonPad << 1);
            int regionH = GameCanvas.cellSize + (GameCanvas.cellSize >> 2);
            int regionX = noBoxX - buttonPad + regionW / 2;
            int regionY = boxTop + regionH / 2;
            int touchH = GameCanvas.layout[ 142 ] >= regionH ? GameCanvas.layout[ 142 ] : regionH;
            int touchW = GameCanvas.layout[ 141 ] >= regionW ? GameCanvas.layout[ 141 ] : regionW;
            int yesRegionX = regionX - cw / 2;
            // Touch regions: each button sends the select key and selects row 1 or row 2.
            GameCanvas.setRegion(yesRegionX, regionY, touchW, touchH, 20512L, 20512L, 1, 3);
            GameCanvas.setRegion(yesRegionX, regionY, touchW, touchH, -1L, 1L, 0, 3);
            int noRegionX = yesRegionX + cw / 2;
            GameCanvas.setRegion(noRegionX, regionY, touchW, touchH, 20512L, 20512L, 1, 3);
            GameCanvas.setRegion(noRegionX, regionY, touchW, touchH, -1L, 2L, 0, 3);
            return;
        }

        case STYLE_SINGLE_ACTION:
        case STYLE_STATIC_LIST:
        case STYLE_SLOT_MENU: {
            int sel = selectedIndex[nodeIndex];
            int tmp = 0;

            int xx=orders[0];

            int lx=GameCanvas.sprites[4].frameW(4), ly=GameCanvas.sprites[4].frameW(4);
            int tmpCY;
            int text_padding2;

            // Single action draws the selected text in a box at yOffset, the parent row's y, using
            // the parent's row spacing when embedded. It stores the box in hintX..hintH for the
            // parent's touch regions.
            if(type==STYLE_SINGLE_ACTION) {
                tmp=nodeWidths[nodeIndex][  sel  ];
                tmpCY=xx-(tmp>>1);
                int textTop=yOffset-(GameCanvas.cellSize>>1);
                int ttd = 14,td=1;
                if(current==nodeIndex&&GameCanvas.busy) {ttd=18;td=2;}
                int th=subIndex!=-1?nodeLayouts[subIndex][3]:orders[3];
                int cy = textTop-(th >> 3);
                int SIZE = GameCanvas.cellSize + (th >> 2);
                int text_padding=GameCanvas.padding( 4, ttd);
                text_padding2 = text_padding - text_padding / 3;
                GameCanvas.drawFrame(graphics, tmpCY-text_padding2, cy, tmp+(text_padding2<<1), SIZE, 4, ttd, ttd+1,ttd+2,ttd+3, td,true);
                GameCanvas.setBaseline(orders[3], GameCanvas.layout[ 24 ] );
                GameCanvas.drawString(graphics, orderCodes[sel], orders[0], yOffset, 3);

                int hintW = tmp+(text_padding2<<1);
                int hintX = tmpCY-text_padding2+hintW/2;
                SIZE = GameCanvas.cellSize + (GameCanvas.cellSize >> 2);
                int hintY = textTop-(GameCanvas.cellSize >> 3)+SIZE/2;

                GameCanvas.hintX = hintX;
                GameCanvas.hintY = hintY;
                GameCanvas.hintW = hintW;
                GameCanvas.hintH = SIZE>=GameCanvas.layout[ 142 ]?SIZE:GameCanvas.layout[ 142 ];
            }
            else {
                Sprite sprite = GameCanvas.sprites[51];
                // Static list draws the selected code as a frame of sprite 51, clipped to a box of
                // orders[4] by orders[5]. A four-pixel outline marks the box while GameCanvas is
                // active, and touch regions are skipped when pressedKey() is 106.
                if(type== STYLE_STATIC_LIST ) {
                    tmp=orders[4];
                    tmpCY = xx-(orders[4]>>1);
                    int boxY = yOffset-(orders[5]>>1);

                    int frame = orders[7];
                    int style = orders[8];
                    text_padding2 = GameCanvas.padding(orders[6],frame);
                    GameCanvas.drawFrame(graphics, tmpCY-text_padding2, boxY-text_padding2, orders[4]+(text_padding2<<1), orders[5]+(text_padding2<<1),  orders[6], frame, frame+1,frame+2,frame+3, style, false);

                    graphics.setClip(tmpCY, boxY, orders[4], orders[5]);

                    sprite.draw(graphics, orderCodes[sel] ,  tmpCY+(orders[4]>>1), boxY+(orders[5]>>1),0);

                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    if(GameCanvas.isActive()) {
                        graphics.setColor(255);
                        for(int k=0;k<4;k++)
                            graphics.drawRect(tmpCY+k, boxY+k, orders[4]-(k<<1), orders[5]-(k<<1));
                    }
                    if(GameCanvas.pressedKey() != 106) {
                        GameCanvas.setRegion(tmpCY, boxY, orders[4], orders[5], 20512L, 20512L, 1, 20);
                        GameCanvas.setRegion(tmpCY, boxY, orders[4], orders[5], -1L, sel, 0, 20);
                    }
                } else {
                    // Slot menu draws frame 20 of sprite 51 near the right edge, moved further in
                    // on compact landscape screens, with the selected frame centred inside its
                    // margins.
                    int marginX = sprite.frameW(21);
                    int marginY = sprite.frameH(22);
                    int frameW = sprite.frameW(20);
                    int frameH = sprite.frameH(20);
                    text_padding2 = marginX;
                    int cx;
                    if(GameCanvas.compact&&GameCanvas.layout[ 3 ]<GameCanvas.layout[ 2 ]-(GameCanvas.layout[ 2 ]>>2)) {
                        cx=GameCanvas.layout[ 2 ]-(frameW>>1)-(frameW>>4);
                    }
                    else {
                        cx=GameCanvas.layout[ 2 ]-(frameW>>1);
                    }

                    int cy = yOffset+(frameH >> 2);

                    tmpCY = cx-(frameW >> 4);

                    if(sel>=0) {
                        int dx=(frameW>>1)-sprite.glyphWidth(orderCodes[sel]+1);
                        int dy=(frameH>>1)-sprite.glyphHeight(orderCodes[sel]+1);

                        graphics.setClip(tmpCY-(frameW>>1)+marginX, cy-(frameH>>1)+marginY, frameW-(marginX<<1), frameH-(marginY<<1));
                        sprite.draw(graphics, orderCodes[sel] , tmpCY-dx,cy-dy  ,0);

                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        sprite.draw(graphics, 20 , tmpCY,cy,0);
                        yOffset = yOffset+((frameH>>1)+(frameH>>2)+(marginY<<1))+(marginY<<1);
                    }
                }
            }
            // Draws the horizontal-key markers on either side of the box, only for the current
            // node while busy.
            if(current==nodeIndex&&GameCanvas.busy) {
                int f = bounceOffset(tick);
                xx=(tmpCY-(text_padding2+1)-(lx>>1)-(lx>>2));
                paintTopMarker(graphics, xx, yOffset,f);
                xx=(tmpCY-(text_padding2+1)+(tmp+(text_padding2 << 1))+(ly>>1)+(lx>>2));
                paintBottomMarker(graphics, xx, yOffset,f);
            }
        break;
        }
        }
    }

    /**
     * Draws the previous arrow, bouncing by f, and maps its touch area to the same key masks that
     * handleInput checks for previous.
     */
    private static void paintSideLeft(Graphics graphics, int cx, int cy,int f) {
        int sf;
        if(orderStateC <= 0) sf=ICON_LEFT;
        else sf=ICON_LEFT_ACTIVE;
        GameCanvas.sprites[4].draw(graphics, sf, cx, cy + f, 0);
        GameCanvas.setRegion(cx, cy, GameCanvas.layout[ 141 ], GameCanvas.layout[ 142 ], 131076L, 131136L, 0, 3);
    }

    /**
     * Draws the next arrow, bouncing the opposite way, and maps its touch area to the keys
     * handleInput checks for next.
     */
    private static void paintSideRight(Graphics graphics, int cx, int cy,int f) {
        int sf;
        if(orderStateD <= 0) sf=ICON_RIGHT;
        else sf=ICON_RIGHT_ACTIVE;
        GameCanvas.sprites[4].draw(graphics, sf, cx, cy - f, 0);
        GameCanvas.setRegion(cx, cy, GameCanvas.layout[ 141 ], GameCanvas.layout[ 142 ], 262400L, 262160L, 0, 3);
    }

    /**
     * Marker for the horizontal previous keys, lit while orderStateA is above zero.
     */
    private static void paintTopMarker(Graphics graphics, int cx, int cy, int ah) {
        int sf;
        if(orderStateA <= 0) sf=ICON_UP;
        else sf=ICON_UP_ACTIVE;
        GameCanvas.sprites[4].draw(graphics, sf, cx + ah, cy, 0);
        GameCanvas.setRegion(cx, cy, GameCanvas.layout[ 141 ], GameCanvas.layout[ 142 ], 32784L, 32772L, 0, 3);
    }

    /**
     * Marker for the horizontal next keys, lit while orderStateB is above zero.
     */
    private static void paintBottomMarker(Graphics graphics, int cx, int cy, int f) {
        int sf;
        if(orderStateB <= 0) sf=ICON_DOWN;
        else sf=ICON_DOWN_ACTIVE;
        GameCanvas.sprites[4].draw(graphics, sf, cx - f, cy, 0);
        GameCanvas.setRegion(cx, cy, GameCanvas.layout[ 141 ], GameCanvas.layout[ 142 ], 65600L, 65792L, 0, 3);
    }

    /**
     * Runs the frame's input, then derives tabIndex from the selection. A value of 142 or more
     * gives value minus 142, so 144 gives 2; otherwise codes 18, 2, 12 and 7 map to tabs 0 to 3.
     */
    static void syncNodeState() {
        handleInput(current);
        if(current>=0) {
            int sel = selectedIndex[current];
            if(sel < 0) return;
            if(nodeValues[current][sel]>=142) {GameCanvas.tabIndex=nodeValues[current][sel]-142;return;}
            switch(nodeCodes[current][sel]) {
            case 2: GameCanvas.tabIndex=1;return;
            case 7: GameCanvas.tabIndex=3;break;
            case 12: GameCanvas.tabIndex=2;return;
            case 18: GameCanvas.tabIndex = 0;return;
            }
        }
    }

    /**
     * Same as updateCurrent.
     */
    static void reapplyCurrent() {
        handleInput( current );
    }

    static void redrawCurrent() {
        handleInput( current );
    }

    static void refreshCurrent() {
        handleInput( current );
    }

    static void repaintCurrent() {
        handleInput( current );
    }

    /**
     * Clears both soft keys. The key mask tested here is the one paintDialog maps the whole screen
     * to, so a tap anywhere returns to node 7 in a submenu or to node 0 otherwise.
     */
    static void handleConfirm() {
        GameCanvas.setSoftKeys( CODE_NONE, CODE_NONE );

        if(GameCanvas.keyDown(540672L, 540672L)) {
            if(GameCanvas.inSubMenu) {
                GameCanvas.changeState(104);
                selectNode(NODE_MESSAGE_OVERLAY, -1);
                return;
            }
            GameCanvas.needsRedraw = true;
            GameCanvas.changeState(80);
            selectNode(NODE_MAP_SELECT, -1);
        }
    }

    /**
     * Row arrows light only while cursorRow can still move within 0..6 - layout[39].
     */
    private static boolean canRowUp() {
        return cursorRow > 0;
    }

    private static boolean canRowDown() {
        return cursorRow < 6 - GameCanvas.layout[ 39 ];
    }

    /**
     * Rebuilds the board, then runs node 13's input so the row arrows work alongside the current
     * node. The increment cancels the cooldown decrement from the node 13 call, so the cooldown
     * falls by one per call when current is not 0.
     */
    static void finishTransition() {
        GameCanvas.rebuildBoard();

        handleInput( 13 );

        ++actionCooldown;

        if(current != 0 )
            handleInput( current );

        GameCanvas.helpBox.update();
    }

    static void commitCurrent() {
        handleInput( current );
    }

    static void flushCurrent() {
        handleInput( current );
    }

    /**
     * Draws a message centred on screen, optionally over the dialog or the background. With hasBg
     * set, it maps the whole screen to the key handleConfirm waits for.
     */
    static void paintDialog(Graphics graphics, int messageId, boolean hasBg) {
        if(hasBg) {
            if(GameCanvas.inSubMenu) GameCanvas.dialog.draw(graphics);
            else GameCanvas.drawBackground( graphics, true, true);
        }

        GameCanvas.setBaseline(256, GameCanvas.layout[ 24 ] );
        int size=(GameCanvas.layout[ 2 ]-(GameCanvas.layout[ 2 ]>>4));
        size-=(2)*(GameCanvas.layout[ 66 ]);
        // The height is the text's lines plus two, plus half a cell; for example, 3 lines at a
        // cell height of 16 give 88.
        int h = (GameCanvas.lineCount(messageId, size)+2)*GameCanvas.cellSize+GameCanvas.cellSize/2;
        int tmp = (h - (GameCanvas.layout[ 27 ]+(GameCanvas.layout[ 3 ]>>4))) >> 1;
        int y = (GameCanvas.layout[ 3 ]-(h)) >> 1;

        GameCanvas.drawFrame(graphics, (GameCanvas.layout[ 2 ]>>5)-GameCanvas.layout[ 66 ], y-tmp, GameCanvas.layout[ 2 ]-(GameCanvas.layout[ 2 ]>>4)+2*GameCanvas.layout[ 66 ], h, 3, 0, 1, 2, 3, 0, false);
        GameCanvas.setBaseline(256, GameCanvas.layout[ 24 ] );
        GameCanvas.drawTextBox(graphics, messageId, (GameCanvas.layout[ 2 ]>>5)+(GameCanvas.layout[ 66 ]), y-tmp, size, h, 0, 3);

        if(hasBg) {
            GameCanvas.setRegion(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 540672L, 540672L, 1, 20);
        }
    }

    /**
     * Draws the row menu: a background, a title, the layout[39] rows from cursorRow with icons and
     * labels, then node 13's arrows and the current node.
     */
    static void paintMenu(Graphics g) {

        GameCanvas.drawBackground(g, false, false);

        GameCanvas.drawTitle(g, VALUE_MENU_ICON, -1);

        short arrowH = GameCanvas.sprites[4].heights[3];
        short iconH = GameCanvas.sprites[6].heights[0];
        short itemIconW =GameCanvas.sprites[6].widths[0];

        int x = GameCanvas.layout[ 36 ] - (itemIconW);
        int y = GameCanvas.layout[ 37 ] - (arrowH >> 2);
        int j=0;
        // Each row steps diagonally, 2*layout[25] to the right and 4*iconH down.
        for(int i = cursorRow; i < cursorRow + GameCanvas.layout[ 39 ]; i++) {
            int cx = x + (((j<<1)+1) * GameCanvas.layout[ 25 ]);
            int cy = y + (((j<<1)+1) * (iconH<<1));

            // Rows 0..4 show the head, body, arm, leg and weapon icons of the current tab.
            if(i < 5) {
                int code = 0;

                switch(i) {
                case 0: code = GameCanvas.headIcons[ GameCanvas.tabIndex ]; break;
                case 1: code = GameCanvas.bodyIcons[ GameCanvas.tabIndex ]; break;
                case 2: code = GameCanvas.armIcons[ GameCanvas.tabIndex ]; break;
                case 3: code = GameCanvas.legIcons[ GameCanvas.tabIndex ]; break;
                case 4: code = GameCanvas.weaponIcons[ GameCanvas.tabIndex ]; break;
                }

                GameCanvas.drawSpriteFrame(g, 1, 0, code, cx, cy, true,0);
            }

            int textX = x + (((j<<1)) * GameCanvas.layout[ 25 ]);
            int textY = y + (((j<<1)) * (iconH<<1));
            GameCanvas.setFont(1);
            // Row labels use text ids 78 upward, one per row.
            GameCanvas.drawString(g, i + 78, textX, textY, 0);

            if(i == 5) {

                int selIndex = 0;
                GameCanvas.helpBox.setText(57);
                int best=0;
                // Finds the first largest of the 11 stats; for example, {0,3,5,5,...} picks 2. If
                // no stat is above 0, the index stays 0 and text 148 is drawn instead of the help
                // box.
                for(int k=0;k<11;k++) {
                    int stat = GameCanvas.statTable[ GameCanvas.tabIndex ][ k ];
                    if(best<stat) {
                        best = stat;
                        selIndex = k;
                    }
                }

                Sprite sprite = GameCanvas.sprites[ 57 ];
                int tmpCX = cx + (sprite.widths[ sprite.parts[selIndex][0] ] >> 1);
                int tmpCY = textY + sprite.heights[ sprite.parts[selIndex][0] ];
                if(selIndex != 0) {
                    tmpCY += (GameCanvas.cellSize>>1);
                    GameCanvas.helpBox.helpIndex = selIndex;
                    GameCanvas.helpBox.setPos(tmpCX, tmpCY);
                    GameCanvas.helpBox.draw(g);
                    GameCanvas.helpBox.helpVisible = false;
                }
                else {
                    GameCanvas.drawString(g, 148, tmpCX, tmpCY+(GameCanvas.cellSize+(GameCanvas.cellSize>>1)), 0);
                }
            }
            j++;
        }

        // Node 13's arrows are painted first, then the current node shifted by textScroll.
        paintNode(g, 13,-1, 0);
        paintNode(g, current,-1, GameCanvas.textScroll);

    }

    /**
     * Draws node 7's decorated frame, but only while node 7 is current. The height and top come
     * from the list paint, and the width is layout[46] plus four border widths, centred. Two
     * 7-pixel filled bars run down inside the frame, and frame 0 of sprite 7 sits at its bottom.
     */
    private static void paintDialogHelper(Graphics g, int height, int y) {
        if(current == NODE_MESSAGE_OVERLAY) {
            short offset = GameCanvas.sprites[3].widths[0];
            int offsetY = (GameCanvas.sprites[7].heights[0] >> 1);
            int width = (GameCanvas.layout[ 46 ] + (offset << 2));
            int x = (GameCanvas.layout[ 2 ] - width) >> 1;

            g.setClip(x, y, width, height);

            GameCanvas.drawFrame(g, x, y, width, height, 3, 0, 1, 2, 3, 0,false);

            int off = x + width - offset - (GameCanvas.sprites[7].widths[0] / 2);

            g.setColor(0xffffff);
            for(int k=y + GameCanvas.layout[ 67 ];k<y + GameCanvas.layout[ 67 ]+height - (GameCanvas.layout[ 67 ] << 1);k++) {
                g.drawLine(off + 3, k, off + 3 + 7 - 1, k);
            }
            int tmp = y + GameCanvas.layout[ 67 ];
            for(int k=tmp;k<tmp+height - (GameCanvas.layout[ 67 ] << 1);k++) {
                g.drawLine(off - 10, k, off - 10 + 7 - 1, k);
            }

            GameCanvas.sprites[7].draw(g, 0, off + 1, y + height + offset - (offset << 1) - offsetY, 0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Loads panel idx's header and text, measures the lines and sets up paging and the scroll bar.
     * It then places node 14 horizontally and selects it, unless bypassClose is set. Soft keys are
     * set here because selectNode returns early for node 14.
     */
    private static void openScrollPanel(int idx, boolean useDialogBackground, boolean bypassClose) {

        scrollNode = idx;
        backgroundId = regionCoords[( idx << 1  )];
        textId = regionCoords[( idx << 1  ) + 1];
        showPanel = useDialogBackground;
        GameCanvas.setSoftKeys( CODE_NONE, GameCanvas.defaultSoftKey);

        GameCanvas.setFont( 2 );
        itemHeight = GameCanvas.cellSize;

        pageCount = GameCanvas.lineCount( textId, panelWidth - GameCanvas.layout[ 67 ] );
        pageIndex = 0;
        visibleItems = panelHeight / itemHeight;
        // For example, 20 lines with 8 visible give maxPage 12; 8 lines with 8 visible make
        // noPages true.
        noPages = (maxPage = pageCount - visibleItems) <= 0;

        if(!noPages) {
            scrollLength =panelHeight-GameCanvas.layout[ 67 ];
            int tmp= (maxPage * scrollLength) / pageCount;

            scrollRemainder = scrollLength - tmp;
            scrollStep = (scrollLength - scrollRemainder) / maxPage;
            // Gives the thumb the leftover pixels so it ends exactly at the track end on the last
            // page. For example, with pageCount 9, maxPage 7 and length 50: tmp = 38, remainder
            // 12, step 5, and the remainder grows by 3 to 15, so 7*5 + 15 = 50.
            scrollRemainder += scrollLength - (maxPage * scrollStep + scrollRemainder);
        }

        // Centres the panel on wide screens. Otherwise it is centred with its scroll bar in a
        // submenu, or placed at layout[30].
        int x=(GameCanvas.layout[ 2 ]>(GameCanvas.layout[ 6 ]+(GameCanvas.layout[ 6 ]/5))?((GameCanvas.layout[ 2 ]-panelWidth)>>1) : (GameCanvas.inSubMenu?((GameCanvas.layout[ 2 ]-(panelWidth+GameCanvas.layout[ 67 ]))>>1): GameCanvas.layout[ 30 ]));

        nodeLayouts[14][0] = x;
        if(!bypassClose) {
            selectNode(14, -1);
        }
    }

    private static boolean canPageUp() {
        return pageIndex > 0;
    }

    private static boolean canPageDown() {
        return pageIndex < maxPage;
    }

    /**
     * Draws the panel frame, then the text starting at line pageIndex clipped to the panel, then
     * the scroll bar when paging is possible.
     */
    private static void paintScrollPanel(Graphics g, int x, int y) {
        if(showPanel) {
            GameCanvas.drawBackground(g, false, true);
            GameCanvas.drawHeader(g, backgroundId);
        }

        GameCanvas.setFont( 2 );
        GameCanvas.drawFrame (g, x - borderWidth, y - borderWidth, panelWidth + (borderWidth*3), panelHeight + (borderWidth<<1), 3, 0, 1, 2, 3, 0,false);
        g.setClip(x, y, panelWidth, panelHeight);

        GameCanvas.setFont( 2 );

        GameCanvas.drawTextBox(g, textId, x, y, panelWidth - GameCanvas.layout[ 67 ], panelHeight, pageIndex, 6);

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int barX = x + panelWidth + (borderWidth>>1);
        int barY = y + GameCanvas.layout[ 67 ];

        if(!noPages) {

            g.setColor(0xC42231);

            for(int k=barY;k<barY+scrollLength;k++)
                g.drawLine(barX, k, barX +GameCanvas.layout[ 67 ] - 1, k);

            // The thumb moves scrollStep pixels per line and is scrollRemainder pixels tall.
            GameCanvas.drawFrame(g, barX - (GameCanvas.layout[ 67 ]>> 1), barY + (pageIndex * scrollStep), GameCanvas.layout[ 67 ] + GameCanvas.layout[ 66 ] + (GameCanvas.layout[ 65 ] >> 1), scrollRemainder, 3, 4, 5, 6, 7, 3,false);
        }
    }
}
