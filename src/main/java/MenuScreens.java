/*
 * Builds, drives and paints the menu screens as up to 18 items kept in static parallel arrays
 * indexed by item id: label codes, action codes, a type, a layout vector, a cursor, a disabled-row
 * bitmask, a scroll position and a visible-row count. reset allocates the arrays, and buildMenu
 * fills them from FlightCanvas.layout, keeping cursors and flags when it runs again to relayout.
 * On each input step refreshCurrent passes keys to activateItem, which moves cursors and hands
 * action codes to handleAction. handleAction changes the screen, the selected item and
 * FlightCanvas state. The paint methods draw the selected item through paintItemAt, recursing into
 * rows that embed another item.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All fields and methods are static, so every caller shares one selected item, one slider and one
 * set of item arrays.
 */
public final class MenuScreens {

    /**
     * Puts the input counters and slider values back to their start and replaces all item arrays
     * with empty ones. buildMenu(true) must run afterwards, because refresh returns at once until
     * itemCodes[0] is filled. stepCount and indentOffset keep their values.
     */
    public static void reset() {
        selected = -1;
        scrollLeft = 0;
        scrollRight = 0;
        scrollUp = 0;
        scrollDown = 0;
        pendingMoves = 0;
        // With -1 here, the decrement in activateItem leaves repeatCount negative, so item 4 does
        // not skip its input step.
        repeatCount = -1;
        listTop = 0;
        unitSize = 0;
        textLineHeight = 0;
        textLineCount = 0;
        stepIndex = 0;
        visibleSteps = 0;
        stepsTotal = 0;
        thumbStep = 0;
        thumbHeight = 0;
        sliderWidth = 0;
        sliderHeight = 0;
        sliderId = 0;
        sliderFrame = 0;
        sliderIcon = 0;
        sliderFull = false;
        trackLength = 0;
        sliderHighlight = false;
        sliderData = null;
        allocateArrays();
    }

    /**
     * Recomputes the cached label widths after another text pack is loaded, since each width comes
     * from getPage text and the old numbers would no longer match what is drawn. It writes into
     * the itemSizes arrays that setupItem created, so every item must already be built; type 1000
     * items keep no widths.
     */
    private static void measureItems() {
        for (int itemId = 0; itemId < 18; itemId++) {
            // Skips ids whose type is still 0, which allocateArrays leaves for items that
            // buildMenu never builds, such as ids 5 and 9.
            for (; itemTypes[itemId] == 0; itemId++) {
            }
            if (itemId >= 18) {
                return;
            }
            if (itemTypes[itemId] != 1000) {
                int maxUnitSize = 0;
                // Row text is painted in font 0 at height layout[24], the same font set here, so
                // the cached widths match the drawn text.
                FlightCanvas.setFontAndHeight(0, FlightCanvas.layout[24]);
                for (int i = 1; i <= itemCount(itemId); i++) {
                    // Row 1 of item 6 holds the embedded code toItemCode(4), not text, so no width
                    // is measured for it and it stays out of the maximum.
                    if (itemId == 6 && i <= 1) {
                        continue;
                    }
                    itemSizes[itemId][i] = FlightCanvas.getTextWidth(FlightCanvas.getPage(itemCodes[itemId][i]));
                    if (itemSizes[itemId][i] > maxUnitSize) {
                        maxUnitSize = itemSizes[itemId][i];
                    }
                }
                // maxSizes sets the frame width of text-only lists and, in game, the x position of
                // item 2.
                maxSizes[itemId] = maxUnitSize;
            }
        }
    }

    /**
     * Stores one item's code and action arrays by reference, together with its type and layout, so
     * later writes to those arrays (such as the exit label that activateItem sets on screen 107)
     * show up here. Type 1000 items stop there. Other types also get a cursor, disabled flags,
     * scroll and visible count, and each row label is measured: itemSizes has itemCount + 1 slots
     * with slot 0 unused, and maxSizes keeps the widest row.
     */
    private static void setupItem(int itemId, int[] layoutCodes, int[] actions, int type, int[] layout, int cursor, int flags, int scroll, int visible) {
        itemCodes[itemId] = layoutCodes;
        itemActions[itemId] = actions;
        itemTypes[itemId] = type;
        itemLayouts[itemId] = layout;
        if (type == 1000) {
            return;
        }

        itemCursor[itemId] = cursor;
        itemFlags[itemId] = flags;
        itemScroll[itemId] = scroll;
        itemVisible[itemId] = visible;
        int itemMaxUnitSize = 0;
        itemSizes[itemId] = new int[itemCount(itemId) + 1];
        FlightCanvas.setFontAndHeight(0, FlightCanvas.layout[24]);
        for (int i = 1; i <= itemCount(itemId); i++) {
            if (itemId == 6 && i <= 1) {
                continue;
            }
            itemSizes[itemId][i] = FlightCanvas.getTextWidth(FlightCanvas.getPage(layoutCodes[i]));
            if (itemSizes[itemId][i] > itemMaxUnitSize) {
                itemMaxUnitSize = itemSizes[itemId][i];
            }
        }
        maxSizes[itemId] = itemMaxUnitSize;
    }

    /**
     * Relayouts every item with buildMenu(false), which keeps cursors, scroll and most flags. It
     * then pulls listTop back into range and re-clamps the selected item's cursor and window to
     * the new sizes. The null check makes it do nothing between reset and the first
     * buildMenu(true).
     */
    public static void refresh() {
        if (itemCodes == null || itemCodes[0] == null) {
            return;
        }

        buildMenu(false);
        clampScroll();
        clampCursor(getCurrent());
    }

    /**
     * Returns how far the type-1002 panel of itemId moves up from its laid-out top, using the
     * painter's height rule: (4 + wrapped title lines) font heights, plus one and a half icon
     * heights for item 16. In game the panel is centred vertically, and the offset is the old top
     * minus the new one. If the bottom then passes layout[3] - layout[21], the offset becomes that
     * overflow plus a quarter font height. Example: top 100, pad 8 and two lines at 16 px give
     * 92..188; with a limit of 180 the result is 8 + 4 = 12.
     */
    public static int computeOffset(int itemId) {
        int top = itemLayouts[itemId][1];
        int width = itemLayouts[itemId][2];
        int titleLabel = getTitle(itemId);
        FlightCanvas.setFont(itemLayouts[itemId][3]);
        int height = (4 + FlightCanvas.getLineCount(titleLabel, width)) * FlightCanvas.fontHeight;
        if (itemId == 16) {
            height += (itemLayouts[itemId][7] + (itemLayouts[itemId][7] >> 1));
        }

        // The panel frame starts one frame width of sprite group 3 above the content top.
        int panelTop = top - FlightCanvas.getSpriteWidth(3, 0);
        int panelBottom = panelTop + height;
        int offset = 0;
        if (FlightCanvas.inGame) {
            int usedHeight = panelBottom - panelTop;
            // Shift binds looser than minus, so this is (layout[3] - usedHeight) / 2, the top that
            // centres the panel.
            int nextTop = FlightCanvas.layout[3] - usedHeight >> 1;
            offset = panelTop - nextTop;
            panelTop = nextTop;
            panelBottom = panelTop + usedHeight;
        }
        // An overflow replaces the centring offset instead of adding to it.
        if (panelBottom > FlightCanvas.layout[3] - FlightCanvas.layout[21]) {
            offset = panelBottom - (FlightCanvas.layout[3] - FlightCanvas.layout[21]) + (FlightCanvas.fontHeight >> 2);
        }
        return offset;
    }

    /**
     * Slot 6 is the switch that makes paintItemAt draw a frame around a list. Only types 1001 and
     * 1004 read it, so items of other types are left unchanged.
     */
    private static void setItemToggle(int itemId, boolean flag) {
        int itemType;
        if ((itemType = itemTypes[itemId]) == 1004 || itemType == 1001) {
            itemLayouts[itemId][6] = flag ? 1 : 0;
        }
    }

    /**
     * Moves item 6 to top y with the given height. itemVisible[6] is not recomputed, so it keeps
     * the count from the last buildMenu.
     */
    private static void setItem6Bounds(int y, int height) {
        itemLayouts[6][1] = y;
        itemLayouts[6][2] = height;
    }

    /**
     * Creates the 18-slot per-item arrays. Every slot starts with type 0 and null arrays, which is
     * what measureItems skips.
     */
    private static void allocateArrays() {
        itemCodes = new int[18][];
        itemActions = new int[18][];
        itemTypes = new int[18];
        itemLayouts = new int[18][];
        itemCursor = new int[18];
        itemFlags = new int[18];
        itemScroll = new int[18];
        itemVisible = new int[18];
        itemSizes = new int[18][];
        maxSizes = new int[18];
        for (int i = 0; i < 18; i++) {
            itemCodes[i] = null;
            itemActions[i] = null;
            itemTypes[i] = 0;
            itemLayouts[i] = null;
            itemCursor[i] = 0;
            itemFlags[i] = 0;
            itemScroll[i] = 0;
            itemVisible[i] = 0;
            itemSizes[i] = null;
            maxSizes[i] = 0;
        }
    }

    /**
     * Lays out every item from the current FlightCanvas.layout values. With create true it also
     * sets default cursors, first-row scroll and fresh flags, and stores the slider track table.
     * With create false each item keeps its cursor and scroll, and lists 0, 2 and 7 also keep
     * their flags, so refresh can run it again. Several calls below depend on their order.
     */
    public static void buildMenu(boolean create) {
        if (create) {
            // 每页两项：标题图标与正文标签
            int[] mainLabelIds = {90, 95, 91, 96, 92, 106, 76, 94, 46, FlightCanvas.vendorBuild ? 108 : 109};
            // initSlider reads this table in pairs indexed by track, so its ten entries give
            // tracks 0..4. The text panel's width and height come from layout[40] and layout[41].
            setSliderData(mainLabelIds, FlightCanvas.layout[40], FlightCanvas.layout[41]);
            // unitSize pads the slider frame and keeps the type-1000 arrows clear of their box.
            unitSize = FlightCanvas.sprites[3].getFrameWidth(0);
        }

        buildPanel(0, create, FlightCanvas.layout[33], FlightCanvas.layout[34]);
        // Row 129 is marked disabled when FlightCanvas.hasInfoUrl() is false.
        if (!FlightCanvas.hasInfoUrl()) {
            setFlag(0, indexOfCode(0, 129), true);
        }
        // visibleRows counts only enabled rows, so it has to run after every flag of item 0 is
        // set.
        itemVisible[0] = visibleRows(0, itemLayouts[0][2]);

        // Item 4 is rebuilt as new on every call, and buildAboutItem then sets its cursor from
        // FlightCanvas.musicOn, so the selector shows the current music setting.
        buildAboutItem(4, true);
        buildAboutItem2(6, create);
        // Same rule as item 0: buildAboutItem2 sets item 6's flags before its rows are counted.
        itemVisible[6] = visibleRows(6, itemLayouts[6][2]);
        buildVolumeItem(1, create);
        buildMusicItem(10, create);
        buildSfxItem(8, create);

        // Outside the game item 2 shares item 0's top. In game its block of height layout[34] is
        // centred vertically.
        buildSpeedItem(2, create, FlightCanvas.inGame ? ((FlightCanvas.layout[3] - FlightCanvas.layout[34]) >> 1) : FlightCanvas.layout[33], FlightCanvas.layout[34]);
        itemVisible[2] = visibleRows(2, itemLayouts[2][2]);
        buildHelpItem(11, create);
        // visibleRows gives -1 for non-list types such as item 11's 1005 selector. With a negative
        // visible count, clampCursor then sets the scroll equal to the cursor.
        itemVisible[11] = visibleRows(11, itemLayouts[11][2]);
        buildQuitItem(12, create);
        itemVisible[12] = visibleRows(12, itemLayouts[12][2]);
        buildSkipItem(13, create);
        buildLevelItem(7, create);
        itemVisible[7] = visibleRows(7, itemLayouts[7][2]);
        buildDifficultyItem(14, create);
        // buildDifficultyItem has just replaced item 14's layout array, dropping the x that
        // initSlider wrote into slot 0. On relayout, setSliderRange therefore re-runs initSlider
        // for the current track with the new size and keeps the focus. On create this is skipped,
        // and slot 0 keeps layout[30] until a track is chosen.
        if (!create) {
            setSliderRange(FlightCanvas.layout[40], FlightCanvas.layout[41]);
        }
        buildBackItem(15, create);
        buildSliderItem(16, create);
        // In vendor builds item 17 is never built, so its slots stay as reset left them.
        if (!FlightCanvas.vendorBuild) {
            buildMainItem(17, create);
            itemVisible[17] = visibleRows(17, itemLayouts[17][2]);
        }
        buildGameOverItem(3, create);
    }

    /**
     * Label placed in the end slot (the first argument to setSoftKeys) of most items. activateItem
     * looks for 37 there when the focused row embeds another item.
     */
    private static int getSpecialCode() {
        return 37;
    }

    /**
     * Item 0: a type-1001 list. Codes hold the title at 0, row labels at 1..6, then the end and
     * exit labels. actions[0] stores the codes length, so itemCount is 9 - 3 = 6, and actions[7] =
     * -2 makes the end key run the focused row's action.
     */
    private static void buildPanel(int itemId, boolean create, int windowOffset, int itemHeight) {
        int[] layoutCodes = {53, 119, 34, 35, 120, 42, 36, getSpecialCode(), 53};
        int[] actions = {layoutCodes.length, 100, 102, 103, 104, 129, 105, -2, 105};
        // List layout slots: 0 x, 1 top, 2 height, 3 row pitch, 4 margin used by visibleRows and
        // the scroll arrows, 5 font, 6 frame switch, 7 alignment bits, 8 extra x added per row.
        int[] layout = {
                FlightCanvas.layout[30],
                windowOffset,
                itemHeight,
                FlightCanvas.layout[28],
                26,
                0,
                0,
                6,
                FlightCanvas.layout[25]
        };
        if (create) {
            // On create the cursor and window start at row 1. The visible count passed here is
            // replaced by visibleRows in buildMenu.
            setupItem(itemId, layoutCodes, actions, 1001, layout, 1, 0, 1, -173);
        } else {
            setupItem(itemId, layoutCodes, actions, 1001, layout, itemCursor[itemId], itemFlags[itemId], itemScroll[itemId], 40);
        }
        // Vendor builds always disable the row whose action is 129.
        if (FlightCanvas.vendorBuild) {
            setFlag(itemId, indexOfCode(itemId, 129), FlightCanvas.vendorBuild);
        }
    }

    /**
     * Item 7: a four-row list centred vertically. Slot 6 is 1, but for item 7 paintItemAt draws
     * paintLevelBar in place of the usual frame.
     */
    private static void buildLevelItem(int itemId, boolean create) {
        int[] layoutCodes = {53, 52, 35, 34, 121, getSpecialCode(), 53};
        int[] actions = {layoutCodes.length, 146, 147, 148, 149, -2, 146};
        FlightCanvas.setFontAndHeight(0, FlightCanvas.layout[24]);
        // menuWidth is used as the item's height (slot 2): five row pitches minus three quarters
        // of one. With a pitch of 20 that is 100 - 10 - 5 = 85, and the top is (layout[3] - 85) /
        // 2.
        int menuWidth = (layoutCodes.length - 2) * FlightCanvas.layout[28] - FlightCanvas.layout[28] / 2 - FlightCanvas.layout[28] / 4;
        int[] layout = {
                FlightCanvas.layout[47],
                FlightCanvas.layout[3] - menuWidth >> 1,
                menuWidth,
                FlightCanvas.layout[28],
                26,
                0,
                1,
                6,
                0
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1001, layout, 1, 0, 1, -173);
            // On create the cursor starts on the row whose action is 146.
            setCursor(itemId, indexOfCode(itemId, 146));
        } else {
            setupItem(itemId, layoutCodes, actions, 1001, layout, itemCursor[itemId], itemFlags[itemId], itemScroll[itemId], 40);
        }
    }

    /**
     * Item 15: a type-1005 box selector over eight rows whose codes are part numbers of sprite
     * group 43, shown one at a time. Slots 4..8 give the box width and height, the sprite group of
     * its frame, the first frame and the frame kind. End action -1 does nothing, and since the
     * exit label 38 is not 53, the back key runs actions[10] = -3.
     */
    private static void buildBackItem(int itemId, boolean create) {
        int[] layoutCodes = {53, 23, 32, 25, 26, 27, 30, 28, 29, 53, 38};
        int[] actions = {layoutCodes.length, 110, 111, 112, 113, 114, 139, 115, 138, -1, -3};
        int[] layout = {
                FlightCanvas.layout[4] + (FlightCanvas.layout[2] / 2),
                90,
                -1,
                0,
                FlightCanvas.layout[31],
                FlightCanvas.layout[32],
                3,
                4,
                3
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1005, layout, 1, 0, 1, -173);
        } else {
            // A relayout clears this item's disabled flags.
            setupItem(itemId, layoutCodes, actions, 1005, layout, itemCursor[itemId], 0, itemScroll[itemId], 40);
        }
    }

    /**
     * Item 11: the same box selector with four parts. Moving the cursor only changes the shown
     * part. The end action -2 then runs the focused row's action (142..145), which sets up a scene
     * and requests screen 70.
     */
    private static void buildHelpItem(int itemId, boolean create) {
        int[] layoutCodes = {53, 18, 2, 12, 7, getSpecialCode(), 38};
        int[] actions = {layoutCodes.length, 142, 143, 144, 145, -2, -3};
        int[] layout = {
                FlightCanvas.layout[4] + (FlightCanvas.layout[2] / 2),
                90,
                -1,
                0,
                FlightCanvas.layout[31],
                FlightCanvas.layout[32],
                3,
                4,
                3
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1005, layout, 1, 0, 1, -173);
            // On create the cursor starts on the second row, action 143.
            setCursor(itemId, indexOfCode(itemId, 143));
            // This build also resets FlightCanvas.gameMode to 1.
            FlightCanvas.gameMode = 1;
        } else {
            setupItem(itemId, layoutCodes, actions, 1005, layout, itemCursor[itemId], 0, itemScroll[itemId], 40);
        }
    }

    /**
     * Item 12: a type-1006 icon selector over the same four parts as item 11. Type 1006 runs the
     * row action as soon as the cursor moves, so browsing through actions 152..155 sets
     * FlightCanvas.gameMode to 0..3 directly.
     */
    private static void buildQuitItem(int itemId, boolean create) {
        int[] layoutCodes = {53, 18, 2, 12, 7, 53, 38};
        int[] actions = {layoutCodes.length, 152, 153, 154, 155, -1, -3};
        int[] layout = {-1, 90, -1, 0, -1, -2, -1, -1};
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1006, layout, 1, 0, 1, -173);
            setCursor(itemId, indexOfCode(itemId, 153));
            FlightCanvas.gameMode = 1;
        } else {
            setupItem(itemId, layoutCodes, actions, 1006, layout, itemCursor[itemId], 0, itemScroll[itemId], 40);
        }
    }

    /**
     * Item 16: a two-button panel that keeps extra room for frame 0 of sprite group 38. That
     * frame's width and height fill slots 6 and 7, and the top is raised by its height. Button 156
     * resets the session and switches to screen 70, button 157 leaves the game, and the cursor
     * starts on 156.
     */
    private static void buildSliderItem(int itemId, boolean create) {
        int[] layoutCodes = {143, 31, 32, getSpecialCode(), 53};
        int[] actions = {layoutCodes.length, 156, 157, -2, 157};
        SpriteData sliderGroup = FlightCanvas.sprites[38];
        int iconWidth = sliderGroup.getFrameWidth(0);
        int iconHeight = sliderGroup.getFrameHeight(0);
        // Panel layout slots: 0 centre x, 1 top, 2 width, 3 title font, 4 button font, 5 panel
        // switch, then the icon size for item 16 only.
        int[] layout = {
                FlightCanvas.layout[4] + (FlightCanvas.layout[2] / 2),
                FlightCanvas.layout[44] - iconHeight,
                FlightCanvas.layout[50],
                256,
                0,
                1,
                iconWidth,
                iconHeight
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1002, layout, 1, 0, 1, -173);
            setCursor(16, indexOfCode(16, 156));
        } else {
            setupItem(itemId, layoutCodes, actions, 1002, layout, itemCursor[itemId], 0, itemScroll[itemId], 40);
        }
    }

    /**
     * Item 1: the left button (106) calls FlightCanvas.exitGame, and the right button (107)
     * returns to screen 80 with item 0.
     */
    private static void buildVolumeItem(int itemId, boolean create) {
        int[] layoutCodes = {44, 31, 32, getSpecialCode(), 53};
        int[] actions = {layoutCodes.length, 106, 107, -2, 107};
        int[] layout = {
                FlightCanvas.layout[4] + (FlightCanvas.layout[2] / 2),
                FlightCanvas.layout[44],
                FlightCanvas.layout[50],
                256,
                0,
                1
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1002, layout, 1, 0, 1, -173);
        } else {
            setupItem(itemId, layoutCodes, actions, 1002, layout, itemCursor[itemId], 0, itemScroll[itemId], 40);
        }
    }

    /**
     * Item 10: the left button (140) wipes and re-saves the statistics, and the right button (141)
     * goes back to item 6 on screen 90.
     */
    private static void buildMusicItem(int itemId, boolean create) {
        int[] layoutCodes = {77, 31, 32, getSpecialCode(), 53};
        int[] actions = {layoutCodes.length, 140, 141, -2, 141};
        int[] layout = {
                FlightCanvas.layout[4] + (FlightCanvas.layout[2] / 2),
                FlightCanvas.layout[44],
                FlightCanvas.layout[50],
                256,
                0,
                1
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1002, layout, 1, 0, 1, -173);
        } else {
            setupItem(itemId, layoutCodes, actions, 1002, layout, itemCursor[itemId], 0, itemScroll[itemId], 40);
        }
    }

    /**
     * Item 8: the left button (150) records the stage statistics and leaves the game, and the
     * right button (151) goes back to item 7; the cursor starts on 151. Its top centres a block of
     * height layout[27].
     */
    private static void buildSfxItem(int itemId, boolean create) {
        int[] layoutCodes = {45, 31, 32, getSpecialCode(), 53};
        int[] actions = {layoutCodes.length, 150, 151, -2, 151};
        int[] layout = {
                FlightCanvas.layout[4] + (FlightCanvas.layout[2] / 2),
                FlightCanvas.layout[3] - FlightCanvas.layout[27] >> 1,
                FlightCanvas.layout[50],
                256,
                0,
                1
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1002, layout, 1, 0, 1, -173);
            setCursor(itemId, indexOfCode(itemId, 151));
        } else {
            setupItem(itemId, layoutCodes, actions, 1002, layout, itemCursor[itemId], 0, itemScroll[itemId], 40);
        }
    }

    /**
     * Item 2: a six-row list. Rows with actions 109..113 open slider tracks 0..4, and each row's
     * label equals that track's header label: the row labelled 92 runs 111, track 2, whose
     * sliderData pair starts with 92. The row with action 108 opens item 15 on screen 106.
     */
    private static void buildSpeedItem(int itemId, boolean create, int windowOffset, int itemHeight) {
        int[] layoutCodes = {53, 90, 91, 92, 76, 89, 46, getSpecialCode(), 38};
        int[] actions = {layoutCodes.length, 109, 110, 111, 112, 108, 113, -2, -3};
        int[] layout = {
                FlightCanvas.inGame ? FlightCanvas.layout[2] - maxSizes[2] - FlightCanvas.sprites[4].getFrameWidth(14) - FlightCanvas.layout[67] >> 1 : FlightCanvas.layout[30],
                windowOffset,
                itemHeight,
                FlightCanvas.layout[28],
                26,
                0,
                FlightCanvas.inGame ? 1 : 0,
                6,
                FlightCanvas.inGame ? 0 : FlightCanvas.layout[25]
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1001, layout, 1, 0, 1, -173);
        } else {
            setupItem(itemId, layoutCodes, actions, 1001, layout, itemCursor[itemId], itemFlags[itemId], itemScroll[itemId], 40);
        }
        // Row 108 is disabled in game, and clampCursor moves the cursor off it if it was there.
        setFlag(2, indexOfCode(2, 108), FlightCanvas.inGame);
        clampCursor(2);
    }

    /**
     * Item 14: a type-1000 text panel with no cursor. The right and left keys send actions[1] =
     * 159 and actions[2] = 158, which scroll the slider text. Slots: 0 x (overwritten by
     * initSlider), 1 top, 2 height, 4 arrow gap, 5 mode (0 text panel, 1 list arrows), 6 width.
     */
    private static void buildDifficultyItem(int itemId, boolean create) {
        int[] layoutCodes = {53, 53, 53, 38};
        // actions[0] is 2, not the codes length, so itemCount(14) is -1; activateItem and
        // paintItemAt read no rows for type 1000 items.
        int[] actions = {2, 159, 158};
        int top = FlightCanvas.inGame ? (FlightCanvas.layout[3] - FlightCanvas.layout[41]) >> 1 : FlightCanvas.layout[44];
        int[] layout = {
                FlightCanvas.layout[30],
                top,
                FlightCanvas.layout[41],
                -1,
                FlightCanvas.layout[45],
                0,
                FlightCanvas.layout[40]
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1000, layout, 1, 0, 1, -173);
        } else {
            setupItem(itemId, layoutCodes, actions, 1000, layout, itemCursor[itemId], itemFlags[itemId], itemScroll[itemId], 40);
        }
    }

    /**
     * Item 13: a type-1000 arrow pair in list mode (slot 5 = 1) for the list that paintSplash
     * draws. Right sends 161 and left sends 160, moving listTop. Its height is layout[39] rows of
     * layout[38] less half a row, and each arrow shows only while that direction can still scroll.
     */
    private static void buildSkipItem(int itemId, boolean create) {
        int[] layoutCodes = {53, 53, 53, 53};
        int[] actions = {2, 161, 160};
        int[] layout = {
                FlightCanvas.layout[36],
                FlightCanvas.layout[37],
                (FlightCanvas.layout[38]) * FlightCanvas.layout[39] - (FlightCanvas.layout[38] >> 1),
                -1,
                FlightCanvas.layout[45],
                1,
                FlightCanvas.layout[2] >> 1
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1000, layout, 1, 0, 1, -173);
            FlightCanvas.gameMode = 1;
        } else {
            setupItem(itemId, layoutCodes, actions, 1000, layout, itemCursor[itemId], itemFlags[itemId], itemScroll[itemId], 40);
        }
    }

    /**
     * Item 17: a seven-row list whose actions 2..8 store languageSetting 1..7 and reload the text.
     */
    private static void buildMainItem(int itemId, boolean create) {
        int[] layoutCodes = {41, 188, 189, 192, 190, 191, 193, 194, getSpecialCode(), 53};
        int[] actions = {layoutCodes.length, 2, 3, 4, 5, 6, 7, 8, -2, -3};
        int[] layout = {
                (FlightCanvas.layout[4] + (FlightCanvas.layout[2])) >> 1,
                FlightCanvas.layout[26],
                FlightCanvas.layout[27],
                FlightCanvas.layout[29],
                26,
                0,
                1,
                3,
                0
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1001, layout, 1, 0, 1, -173);
        } else {
            setupItem(itemId, layoutCodes, actions, 1001, layout, itemCursor[itemId], 0, itemScroll[itemId], 40);
        }
    }

    /**
     * Item 3: buttons 115 and 116 turn music on or off and then request screen 30.
     */
    private static void buildGameOverItem(int itemId, boolean create) {
        int[] layoutCodes = {130, 31, 32, getSpecialCode(), 53};
        int[] actions = {layoutCodes.length, 115, 116, -2, 106};
        int[] layout = {
                FlightCanvas.layout[4] + (FlightCanvas.layout[2] / 2),
                FlightCanvas.layout[44],
                FlightCanvas.layout[50],
                256,
                0,
                1
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1002, layout, 1, 0, 1, -173);
        } else {
            setupItem(itemId, layoutCodes, actions, 1002, layout, itemCursor[itemId], 0, itemScroll[itemId], 40);
        }
    }

    /**
     * Item 4: a type-1003 two-choice selector drawn inside row 1 of item 6. A 1003 item runs the
     * row action as soon as the cursor moves, so choosing 117 or 118 switches music at once. The
     * cursor is then set from FlightCanvas.musicOn so the shown choice matches.
     */
    private static void buildAboutItem(int itemId, boolean create) {
        int[] layoutCodes = {53, 124, 125, 53, 53};
        int[] actions = {layoutCodes.length, 117, 118, -2, -1};
        int[] layout = {
                FlightCanvas.layout[4] + (FlightCanvas.layout[2] / 2),
                90,
                FlightCanvas.layout[35],
                0
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1003, layout, 1, 0, 1, -173);
        } else {
            setupItem(itemId, layoutCodes, actions, 1003, layout, itemCursor[itemId], 0, itemScroll[itemId], 40);
        }
        setCursor(4, indexOfCode(4, FlightCanvas.musicOn ? 117 : 118));
    }

    /**
     * Item 6: a three-row list. Row 1 embeds item 4 through code toItemCode(4); row 2 (action 1)
     * opens item 17 on screen 107, and row 3 (action 139) opens item 10 on screen 101. Row 2 is
     * disabled in game or in vendor builds, and row 3 in game; disabled rows are skipped by
     * navigation and painting.
     */
    private static void buildAboutItem2(int itemId, boolean create) {
        int[] layoutCodes = {34, toItemCode(4), 195, 76, getSpecialCode(), 38};
        int[] actions = {layoutCodes.length, 119, 1, 139, -2, -3};
        int[] layout = {
                FlightCanvas.layout[4] + (FlightCanvas.layout[2] / 2),
                FlightCanvas.inGame ? ((FlightCanvas.layout[3] - FlightCanvas.layout[27]) >> 1) : FlightCanvas.layout[26],
                FlightCanvas.layout[27],
                FlightCanvas.layout[29],
                26,
                0,
                1,
                3,
                0
        };
        if (create) {
            setupItem(itemId, layoutCodes, actions, 1001, layout, 1, 0, 1, -173);
        } else {
            setupItem(itemId, layoutCodes, actions, 1001, layout, itemCursor[itemId], 0, itemScroll[itemId], 40);
        }
        setFlag(itemId, indexOfCode(itemId, 1), FlightCanvas.inGame || FlightCanvas.vendorBuild);
        setFlag(itemId, indexOfCode(itemId, 139), FlightCanvas.inGame);
        clampCursor(itemId);
    }

    // 置位表示该项被禁用
    private static void setFlag(int itemId, int index, boolean flag) {
        // Row index i maps to bit i, and rows run from 1 up to the item count. An index of -1 from
        // indexOfCode shifts by 31 in Java, which sets the top bit, a bit no row here reaches.
        if (flag) {
            itemFlags[itemId] |= 1 << index;
            return;
        }

        itemFlags[itemId] &= ~(1 << index);
    }

    private static boolean hasFlag(int itemId, int cursor) {
        if ((itemFlags[itemId] & (1 << cursor)) != 0) {
            return true;
        }
        return false;
    }

    private static int getTitle(int itemId) {
        return itemCodes[itemId][0];
    }

    /**
     * Returns -1 when every row is disabled or the item has no rows.
     */
    private static int firstEnabled(int itemId) {
        int itemCount = itemCount(itemId);
        for (int cursor = 1; cursor <= itemCount; cursor++) {
            if (!hasFlag(itemId, cursor)) {
                return cursor;
            }
        }
        return -1;
    }

    private static int lastEnabled(int itemId) {
        int itemCount = itemCount(itemId);
        for (int cursor = itemCount; cursor >= 1; cursor--) {
            if (!hasFlag(itemId, cursor)) {
                return cursor;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when cursor is 0 or -1 and when no enabled row follows, so once a chain of calls
     * passes the end it stays at -1.
     */
    private static int nextEnabled(int itemId, int cursor) {
        if (cursor <= 0) {
            return -1;
        }

        int itemCount = itemCount(itemId);
        for (int nextCursor = cursor + 1; nextCursor <= itemCount; nextCursor++) {
            if (!hasFlag(itemId, nextCursor)) {
                return nextCursor;
            }
        }
        return -1;
    }

    /**
     * Follows step enabled rows forward. Example: with rows 1..6 and row 3 disabled,
     * skipEnabled(id, 1, 2) visits 2 then 4 and returns 4. A step of 0 or less returns cursor
     * unchanged, and running off the end gives -1.
     */
    private static int skipEnabled(int itemId, int cursor, int step) {
        int nextCursor = cursor;
        for (int i = 0; i < step; i++) {
            nextCursor = nextEnabled(itemId, nextCursor);
        }
        return nextCursor;
    }

    /**
     * Mirror of nextEnabled: returns -1 for cursor 0 or -1 and when no enabled row lies above.
     */
    private static int prevEnabled(int itemId, int cursor) {
        if (cursor <= 0) {
            return -1;
        }

        for (int prevCursor = cursor - 1; prevCursor >= 1; prevCursor--) {
            if (!hasFlag(itemId, prevCursor)) {
                return prevCursor;
            }
        }
        return -1;
    }

    /**
     * Steps back step enabled rows, giving -1 once it passes the first.
     */
    private static int skipBackward(int itemId, int cursor, int step) {
        int prevCursor = cursor;
        for (int i = 0; i < step; i++) {
            prevCursor = prevEnabled(itemId, prevCursor);
        }
        return prevCursor;
    }

    /**
     * Number of rows whose disabled bit is clear. visibleRows, clampCursor and the painters size
     * the window from it.
     */
    private static int countEnabled(int itemId) {
        int itemCount = itemCount(itemId);
        int count = 0;
        for (int i = 1; i <= itemCount; i++) {
            if (!hasFlag(itemId, i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * actions[0] holds the codes length (title, rows, end label, exit label), so subtracting 3
     * leaves the row count, and rows are numbered 1..itemCount. Example: item 0 has 9 codes and 6
     * rows.
     */
    private static int itemCount(int itemId) {
        return itemActions[itemId][0] - 3;
    }

    /**
     * The slot just after the last row holds the end label and end action; setCurrent passes this
     * label to setSoftKeys first.
     */
    private static int endIndex(int itemId) {
        return itemCount(itemId) + 1;
    }

    /**
     * The next slot holds the exit label and exit action.
     */
    private static int exitIndex(int itemId) {
        return itemCount(itemId) + 2;
    }

    /**
     * Matches row actions, not labels, and returns the first matching row or -1. The title, end
     * and exit slots are not searched.
     */
    public static int indexOfCode(int itemId, int code) {
        int itemCount = itemCount(itemId);
        for (int cursor = 1; cursor <= itemCount; cursor++) {
            if (itemActions[itemId][cursor] == code) {
                return cursor;
            }
        }
        return -1;
    }

    /**
     * Passing -1 keeps the item's stored cursor.
     */
    public static void select(int itemId) {
        setCurrent(itemId, -1);
    }

    /**
     * Only a positive cursor is stored. Item 14 skips soft keys and clamping here; initSlider sets
     * its soft keys to 53 and 38 itself.
     */
    private static void setCurrent(int itemId, int cursor) {
        selected = itemId;
        if (cursor > 0) {
            itemCursor[itemId] = cursor;
        }

        if (itemId != 14) {
            int endIndex = endIndex(itemId);
            int exitIndex = exitIndex(itemId);
            FlightCanvas.setSoftKeys(itemCodes[itemId][endIndex], itemCodes[itemId][exitIndex]);
            clampCursor(itemId);
        }
    }

    /**
     * An unknown code gives -1 and leaves the stored cursor.
     */
    public static void selectCode(int itemId, int code) {
        setCurrent(itemId, indexOfCode(itemId, code));
    }

    /**
     * Stores the row without checking flags or range; a later clampCursor moves it off a disabled
     * row.
     */
    public static void setCursor(int itemId, int cursor) {
        itemCursor[itemId] = cursor;
    }

    private static int getCurrent() {
        return selected;
    }

    /**
     * Brings the cursor and scroll (the first visible row) into agreement after flags or sizes
     * change, with the window holding at most min(itemVisible, enabled rows) rows. Example: with
     * six enabled rows, three visible, scroll 1 and cursor 5, the bottom first comes out as row 3.
     * The loop then slides top and bottom together to 3 and 5, so scroll ends at 3.
     */
    private static void clampCursor(int itemId) {
        if (itemCursor[itemId] == -1) {
            return;
        }

        // A disabled cursor moves to the nearest enabled row above it, or to -1 when there is
        // none.
        if (hasFlag(itemId, itemCursor[itemId])) {
            itemCursor[itemId] = prevEnabled(itemId, itemCursor[itemId]);
        }

        int maxVisibleRows = countEnabled(itemId);
        int rowsToRender = itemVisible[itemId] <= maxVisibleRows ? itemVisible[itemId] : maxVisibleRows;
        // A scroll of 0 or less counts as row 1.
        int itemListTop = itemScroll[itemId] < 1 ? 1 : itemScroll[itemId];
        // Cursor above the window: the window now starts at the cursor.
        if (itemListTop > itemCursor[itemId]) {
            itemScroll[itemId] = itemCursor[itemId];
            return;
        }

        // wrappedTop is the bottom row of a window starting at itemListTop. A negative itemVisible
        // makes the step negative, so no skip happens and the loop below sets scroll to the
        // cursor.
        int wrappedTop = skipEnabled(itemId, itemListTop, rowsToRender - 1);
        // The window would run past the last enabled row, so it is pinned to end on that row.
        if (wrappedTop == -1) {
            itemScroll[itemId] = skipBackward(itemId, lastEnabled(itemId), rowsToRender - 1);
            return;
        }

        // Each pass moves both window edges down one enabled row until the cursor is inside.
        while (itemCursor[itemId] > wrappedTop) {
            wrappedTop = nextEnabled(itemId, wrappedTop);
            itemListTop = nextEnabled(itemId, itemListTop);
        }
        itemScroll[itemId] = itemListTop;
    }

    /**
     * Number of rows of a 1001 list that fit in viewportHeight; other types give -1. If all
     * enabled rows fit ((n - 1) pitches plus one font height), all are shown; otherwise the result
     * is 1 + (viewport - 2 × margin) / pitch. Example: with pitch 20, margin 26, font 16 and six
     * rows, a viewport of 120 fits 5 × 20 + 16 = 116, so 6; a viewport of 100 gives 1 + 48 / 20 =
     * 3.
     */
    private static int visibleRows(int itemId, int viewportHeight) {
        int type = itemTypes[itemId];
        int[] layout = itemLayouts[itemId];
        switch (type) {
        case 1001:
            int enabledItemCount = countEnabled(itemId);
            FlightCanvas.setFont(layout[5]);
            if ((enabledItemCount - 1) * layout[3] + FlightCanvas.fontHeight > viewportHeight) {
                return 1 + (viewportHeight - 2 * layout[4]) / layout[3];
            }
            return enabledItemCount;
        default:
            return -1;
        }
    }

    // 1000 以上的编码表示嵌入的子菜单编号
    private static int toItemCode(int itemId) {
        return 1000 + itemId;
    }

    private static boolean isItemCode(int code) {
        if (code >= 1000) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 for plain labels.
     */
    private static int fromItemCode(int code) {
        if (isItemCode(code)) {
            return code - 1000;
        }
        return -1;
    }

    /**
     * Setting one side to 6 makes paintLeftArrow or paintRightArrow show the pressed frame until
     * activateItem counts the value back to 0 for the selected item.
     */
    private static void setScrollLeftRight(int left, int right) {
        scrollLeft = left;
        scrollRight = right;
    }

    /**
     * Same press highlight for the vertical arrows.
     */
    private static void setScrollUpDown(int up, int down) {
        scrollUp = up;
        scrollDown = down;
    }

    // 随时间在 0 与 maxValue 之间往返变化
    public static int pulseValue(int time, int maxValue, int level) {
        // Triangle wave: the phase grows with time × level / 100, even periods count down from
        // maxValue, and odd periods count back up. Example with maxValue 4 and level 50: times 0,
        // 2, 4, 6, 8, 10 give 4, 3, 2, 1, 0, 1. maxValue must not be 0.
        int phase = time * level / 100;
        int tick = phase % maxValue;
        if (phase / maxValue % 2 == 0) {
            return maxValue - tick;
        }
        return tick;
    }

    /**
     * True only on screen 70 while the session is not over.
     */
    public static boolean canStart() {
        if (FlightCanvas.currentScreen() == 70 && !FlightCanvas.session.gameOver) {
            return true;
        }
        return false;
    }

    /**
     * Carries out one action code. -3 backs out in a way that depends on the screen, -2 runs the
     * focused row's action of the selected item, and -1 or any unlisted code does nothing. The
     * other cases are the row actions set up by the build methods.
     */
    private static void handleAction(int action) {
        switch (action) {
        case -3: {
            int screen = FlightCanvas.currentScreen();
            // Screens 90, 105 and 103 skip this block and fall through to the common exit below.
            // Other screens are handled one by one, and any unlisted screen ignores the action.
            if (screen != 90 && screen != 105 && screen != 103) {
                // On screen 80, backing out goes from item 14 to item 2 and from item 2 to item 0;
                // from other items it does nothing.
                if (screen == 80) {
                    int itemId;
                    if ((itemId = getCurrent()) == 2) {
                        select(0);
                        return;
                    } else if (itemId == 14) {
                        select(2);
                        return;
                    }
                    return;
                }

                // Screen 104 does the same, except that item 2 backs out to item 7.
                if (screen == 104) {
                    int itemId;
                    if ((itemId = getCurrent()) == 2) {
                        select(7);
                        return;
                    } else if (itemId == 14) {
                        select(2);
                        return;
                    }
                    return;
                }

                // Screen 106 goes back to the screen FlightCanvas reports as previous, with item 2
                // selected.
                if (screen == 106) {
                    select(2);
                    FlightCanvas.startPressed = true;
                    FlightCanvas.requestScreen(FlightCanvas.previousScreen());
                    return;
                }

                // Reloads the text for the stored languageSetting, passed to setLanguage minus one
                // as in case 2..8. It re-measures the widths before returning to item 6 on screen
                // 90.
                if (screen == 107) {
                    FlightCanvas.initPages();
                    FlightCanvas.loadIndex();
                    FlightCanvas.setLanguage(FlightCanvas.languageSetting - 1);
                    FlightCanvas.loadTextPack(0);
                    measureItems();
                    FlightCanvas.requestScreen(90);
                    select(6);
                    return;
                }
                return;
            }

            int nextScreen;
            // The common exit: in game it returns to item 7 on screen 104, otherwise to item 0 on
            // screen 80 with startPressed set.
            if (FlightCanvas.inGame) {
                select(7);
                nextScreen = 104;
            } else {
                select(0);
                FlightCanvas.startPressed = true;
                nextScreen = 80;
            }
            FlightCanvas.requestScreen(nextScreen);
            // Leaving screen 103 also sets blinkCounter to -1.
            if (screen == 103) {
                FlightCanvas.blinkCounter = -1;
            }
            return;
        }

        case -2:
            // Reached from the end key of most items; runs the action stored for the selected
            // item's current row.
            handleAction(itemActions[selected][itemCursor[selected]]);
            return;

        case 1:
            // Nothing happens in vendor builds, where buildAboutItem2 also disables the row.
            if (!FlightCanvas.vendorBuild) {
                FlightCanvas.requestScreen(107);
                select(17);
            }
            return;

        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8: {
            int chapter;
            // languageSetting becomes action - 1 and setLanguage receives action - 2. Example:
            // action 4 stores 3 and loads language 2.
            FlightCanvas.languageSetting = chapter = action - 1;
            // The save runs before the reload, and any exception is dropped, so the text still
            // reloads.
            try {
                FlightCanvas.saveStats();
            } catch (Exception ignored) {
            }

            FlightCanvas.initPages();
            FlightCanvas.loadIndex();
            FlightCanvas.setLanguage(chapter - 1);
            FlightCanvas.loadTextPack(0);
            // The cached label widths came from the old text, so they are measured again.
            measureItems();
            // From screen 108 this goes to the title. From screen 107 it returns to item 6 on
            // screen 90 and sets its soft keys. On other screens only the text changes.
            if (FlightCanvas.currentScreen() == 108) {
                FlightCanvas.goToTitle();
                return;
            } else if (FlightCanvas.currentScreen() == 107) {
                select(6);
                FlightCanvas.requestScreen(90);
                FlightCanvas.setSoftKeys(53, 38);
            }
            return;
        }

        case 100:
            // Opens item 11 on screen 105 with its cursor on the row for action 143.
            FlightCanvas.gameMode = 1;
            setCursor(11, indexOfCode(11, 143));
            FlightCanvas.requestScreen(105);
            select(11);
            return;

        // 102 comes from item 0's rows and 148 from item 7's. Both open item 6 on screen 90 with
        // its cursor on the embedded row (action 119), and set its flags and position the way
        // buildAboutItem2 does, with 148 taking the place of being in game.
        case 102:
        case 148:
            setCursor(6, indexOfCode(6, 119));
            setFlag(6, indexOfCode(6, 139), action == 148);
            setFlag(6, indexOfCode(6, 1), action == 148 || FlightCanvas.vendorBuild);
            clampCursor(6);
            // 148 centres item 6 vertically on height layout[27]; 102 puts it at layout[26].
            setItem6Bounds(action == 148 ? FlightCanvas.layout[3] - FlightCanvas.layout[27] >> 1 : FlightCanvas.layout[26], FlightCanvas.layout[27]);
            FlightCanvas.requestScreen(90);
            select(6);
            return;

        case 103:
        case 147:
            // 103 (from item 0) gives item 2 a per-row x step of layout[25] and no frame. 147
            // (from item 7) gives no step and a frame. These are the same two settings
            // buildSpeedItem uses out of game and in game.
            itemLayouts[2][8] = action == 147 ? 0 : FlightCanvas.layout[25];
            setItemToggle(2, action == 147);
            selectCode(2, 109);
            return;

        case 104:
            // Opens item 12 on screen 103 focused on the row for action 153, and restarts the
            // blink and auxAnimator. The final select(12) passes -1, so that cursor is kept.
            listTop = 0;
            FlightCanvas.gameMode = 1;
            selectCode(12, 153);
            FlightCanvas.requestScreen(103);
            FlightCanvas.startBlink();
            FlightCanvas.auxAnimator.reset();
            FlightCanvas.auxAnimator.stopped = false;
            select(12);
            return;

        case 105:
            // Opens item 1 on screen 100 with the row for action 107 focused.
            FlightCanvas.requestScreen(100);
            selectCode(1, 107);
            return;

        case 106:
            FlightCanvas.exitGame();
            return;

        case 107:
            FlightCanvas.startPressed = true;
            FlightCanvas.requestScreen(80);
            select(0);
            return;

        case 108:
            // Opens item 15 on screen 106 at its first row.
            FlightCanvas.requestScreen(106);
            setCurrent(15, 1);
            return;

        case 109:
        case 110:
        case 111:
        case 112:
        case 113:
            // Actions 109..113 pick tracks 0..4; for example, 111 opens track 2. In game item 14
            // is re-centred vertically. The text panel draws the frame decor and its header label
            // only when opened from screen 80.
            if (FlightCanvas.inGame) {
                itemLayouts[14][1] = (FlightCanvas.layout[3] - FlightCanvas.layout[41]) / 2;
            }
            selectSlider(action - 109, FlightCanvas.currentScreen() == 80);
            return;

        case 115:
            FlightCanvas.setMusicEnabled(true);
            FlightCanvas.requestScreen(30);
            return;

        case 116:
            FlightCanvas.setMusicEnabled(false);
            FlightCanvas.requestScreen(30);
            return;

        case 117:
            FlightCanvas.setMusicEnabled(true);
            // Music starts at once only outside the game.
            if (!FlightCanvas.inGame) {
                FlightCanvas.playMusic();
            }
            return;

        case 118:
            FlightCanvas.setMusicEnabled(false);
            return;

        case 129:
            FlightCanvas.applyPendingUrl();
            return;

        case 139:
            selectCode(10, 141);
            FlightCanvas.requestScreen(101);
            return;

        // Clears, re-creates and saves the statistics, then shows screen 102.
        case 140:
            FlightCanvas.clearStats();
            // Frees the old statistics before allocating them again, to limit peak memory.
            System.gc();
            FlightCanvas.initStats();
            FlightCanvas.saveStats();
            FlightCanvas.requestScreen(102);
            return;

        case 141:
            FlightCanvas.requestScreen(90);
            select(6);
            return;

        case 142:
        case 143:
        case 144:
        // Each of these actions passes one fixed parameter set to buildLevelGrid: scene 0..3 for
        // 142..145, with sprite entries that differ per scene and a fourth lane frame of 11 only
        // for 144. The game is then entered: row 108 of item 2 is disabled, screen 70 is requested
        // and inGame is set.
        case 145: {
            int scene;
            int firstArrowSequence;
            int secondArrowSequence;
            int planeImageEntry;
            int planeSlot;
            int planeDefinitionEntry;
            int planeDrawFrame;
            int hangarImageEntry;
            int hangarSlot;
            int hangarDefinitionEntry;
            int barGap;
            int nameWidth;
            int nameHeight;
            int countHeight;
            int countGap;
            int countWidth;
            int laneFrame0;
            int laneFrame1;
            int laneFrame2;
            int laneFrame3;

            switch (action) {
            case 142:
                scene = 0;
                firstArrowSequence = 1;
                secondArrowSequence = 2;
                planeImageEntry = 51;
                planeSlot = 31;
                planeDefinitionEntry = 50;
                planeDrawFrame = 4;
                hangarImageEntry = 59;
                hangarSlot = 35;
                hangarDefinitionEntry = 58;
                barGap = 67;
                nameWidth = 39;
                nameHeight = 66;
                countHeight = 75;
                countGap = 43;
                countWidth = 74;
                laneFrame0 = 0;
                laneFrame1 = 4;
                laneFrame2 = 8;
                laneFrame3 = 0;
                break;
            case 143:
                scene = 1;
                firstArrowSequence = 1;
                secondArrowSequence = 2;
                planeImageEntry = 53;
                planeSlot = 32;
                planeDefinitionEntry = 52;
                planeDrawFrame = 2;
                hangarImageEntry = 61;
                hangarSlot = 36;
                hangarDefinitionEntry = 60;
                barGap = 69;
                nameWidth = 40;
                nameHeight = 68;
                countHeight = 77;
                countGap = 44;
                countWidth = 76;
                laneFrame0 = 0;
                laneFrame1 = 4;
                laneFrame2 = 8;
                laneFrame3 = 0;
                break;
            case 144:
                scene = 2;
                firstArrowSequence = 1;
                secondArrowSequence = 2;
                planeImageEntry = 55;
                planeSlot = 33;
                planeDefinitionEntry = 54;
                planeDrawFrame = 4;
                hangarImageEntry = 63;
                hangarSlot = 37;
                hangarDefinitionEntry = 62;
                barGap = 71;
                nameWidth = 41;
                nameHeight = 70;
                countHeight = 79;
                countGap = 45;
                countWidth = 78;
                laneFrame0 = 0;
                laneFrame1 = 4;
                laneFrame2 = 8;
                laneFrame3 = 11;
                break;
            default:
                scene = 3;
                firstArrowSequence = 1;
                secondArrowSequence = 2;
                planeImageEntry = 49;
                planeSlot = 30;
                planeDefinitionEntry = 48;
                planeDrawFrame = 3;
                hangarImageEntry = 57;
                hangarSlot = 34;
                hangarDefinitionEntry = 56;
                barGap = 65;
                nameWidth = 38;
                nameHeight = 64;
                countHeight = 73;
                countGap = 42;
                countWidth = 72;
                laneFrame0 = 0;
                laneFrame1 = 4;
                laneFrame2 = 8;
                laneFrame3 = 0;
            }

            buildLevelGrid(scene, firstArrowSequence, secondArrowSequence, planeImageEntry, planeSlot, planeDefinitionEntry, planeDrawFrame, hangarImageEntry, hangarSlot, hangarDefinitionEntry, barGap, nameWidth, nameHeight, countHeight, countGap, countWidth, laneFrame0, laneFrame1, laneFrame2, laneFrame3);
            setFlag(2, indexOfCode(2, 108), true);
            clampCursor(2);
            FlightCanvas.requestScreen(70);
            FlightCanvas.inGame = true;
            return;
        }

        case 146:
            FlightCanvas.stopSoundAndVibration();
            FlightCanvas.switchScreen(70);
            return;

        case 149:
            // Focuses item 8 on its row for action 151 without changing the screen.
            selectCode(8, 151);
            return;

        case 150:
        case 157:
            if (action == 150) {
                FlightCanvas.recordStageStats();
            }

            // Re-enables row 108 on leaving the game. 150 also calls
            // FlightCanvas.recordStageStats() first.
            setFlag(2, indexOfCode(2, 108), false);
            clampCursor(2);
            FlightCanvas.inGame = false;
            FlightCanvas.startPressed = false;
            FlightCanvas.requestScreen(80);
            select(0);
            return;

        case 151:
            select(7);
            return;

        case 152:
        case 153:
        case 154:
        case 155:
            // Example: 154 sets gameMode 2. Item 12 runs these while browsing because it is type
            // 1006.
            FlightCanvas.gameMode = 0 + (action - 152);
            FlightCanvas.auxAnimator.reset();
            FlightCanvas.auxAnimator.stopped = false;
            FlightCanvas.startBlink();
            return;

        case 156:
            FlightCanvas.session.reset(true);
            FlightCanvas.stopSoundAndVibration();
            FlightCanvas.switchScreen(70);
            return;

        case 158:
            decrementSlider();
            return;

        case 159:
            incrementSlider();
            return;

        case 160:
            scrollUpStep();
            return;

        case 161:
            scrollDownStep();
            return;

        default:
            break;
        }
    }

    /**
     * Copies the scene number into gameMode, along with the arrow sequences, plane and hangar
     * entries and the four lane frames, into FlightCanvas fields.
     */
    private static void buildLevelGrid(int scene, int firstArrowSequence, int secondArrowSequence, int planeImageEntry, int planeSlot, int planeDefinitionEntry, int planeDrawFrame, int hangarImageEntry, int hangarSlot, int hangarDefinitionEntry, int barGap,
            int nameWidth, int nameHeight, int countHeight, int countGap, int countWidth, int laneFrame0, int laneFrame1, int laneFrame2, int laneFrame3) {
        FlightCanvas.gameMode = scene;
        FlightCanvas.firstArrowSequence = firstArrowSequence;
        FlightCanvas.secondArrowSequence = secondArrowSequence;
        FlightCanvas.planeImageEntry = planeImageEntry;
        FlightCanvas.planeSlot = planeSlot;
        FlightCanvas.planeDefinitionEntry = planeDefinitionEntry;
        FlightCanvas.planeDrawFrame = planeDrawFrame;
        FlightCanvas.hangarImageEntry = hangarImageEntry;
        FlightCanvas.hangarSlot = hangarSlot;
        FlightCanvas.hangarDefinitionEntry = hangarDefinitionEntry;
        FlightCanvas.laneFrames[0] = laneFrame0;
        FlightCanvas.laneFrames[1] = laneFrame1;
        FlightCanvas.laneFrames[2] = laneFrame2;
        FlightCanvas.laneFrames[3] = laneFrame3;
    }

    /**
     * One input step for the selected item; the lifecycle hooks below all delegate to it.
     */
    public static void refreshCurrent() {
        activateItem(selected);
    }

    /**
     * One input step for itemId, run through refreshCurrent for the selected item, by enter for
     * item 13, and again for a focused row that embeds another item. Each call advances stepCount,
     * the clock for pulseValue, and counts pendingMoves down. It then moves the cursor on key
     * presses, fires actions and sets the soft keys.
     */
    private static void activateItem(int itemId) {
        int[] layoutCodes = itemCodes[itemId];
        int endIndex = endIndex(itemId);
        int exitIndex = exitIndex(itemId);

        stepCount++;
        // A move is allowed only while pendingMoves is below 0, and each move sets it to 4 (2 for
        // item 14). A held key on a vertical list therefore steps once every five calls (three for
        // item 14) when nothing else changes the count.
        pendingMoves--;
        // A cursor of 0 or -1 becomes the first enabled row for every type except 1000.
        if (itemTypes[itemId] != 1000 && itemCursor[itemId] <= 0) {
            itemCursor[itemId] = firstEnabled(itemId);
        }
        // The arrow press counters count down only while this item is the selected one.
        if (selected == itemId) {
            scrollUp--;
            scrollDown--;
            scrollLeft--;
            scrollRight--;
        }

        // From the -1 that reset sets, the decrement leaves repeatCount negative and item 4
        // carries on; a value n set elsewhere would make item 4 skip its next n calls.
        if (itemId == 4 && --repeatCount >= 0) {
            return;
        }

        switch (itemTypes[itemId]) {
        case 1000:
        case 1001:
        case 1002:
        case 1003:
        case 1004:
        case 1005:
        case 1006:
            // A focused row that embeds another item passes this step to that item first, so keys
            // also reach it; item 6's row 1 reaches item 4 this way.
            if (itemTypes[itemId] != 1000 && isItemCode(layoutCodes[itemCursor[itemId]])) {
                activateItem(fromItemCode(layoutCodes[itemCursor[itemId]]));
            }

            int manualNavigation = 0;
            boolean leftPressed;
            boolean rightPressed;
            int vertical;
            // Vertical lists use held keys as well as pressed keys, so holding a key repeats the
            // move. Horizontal selectors react only to new presses. The variable vertical records
            // which axis applies.
            if (itemTypes[itemId] != 1002 && itemTypes[itemId] != 1003 && itemTypes[itemId] != 1005 && itemTypes[itemId] != 1006) {
                leftPressed = FlightCanvas.isKeyRepeated(131076L, 131136L) || FlightCanvas.isKeyPressed(131076L, 131136L);
                rightPressed = FlightCanvas.isKeyRepeated(262400L, 262160L) || FlightCanvas.isKeyPressed(262400L, 262160L);
                vertical = 1;
            } else {
                leftPressed = FlightCanvas.isKeyPressed(32784L, 32772L);
                rightPressed = FlightCanvas.isKeyPressed(65600L, 65792L);
                vertical = 0;
            }

            // Stepping back from the first enabled row wraps to the last and scrolls so the window
            // ends there. If there are fewer rows than the window holds, the window starts at the
            // first enabled row.
            if (leftPressed && pendingMoves < 0) {
                if (vertical != 0) {
                    setScrollUpDown(6, 0);
                } else {
                    setScrollLeftRight(6, 0);
                }

                if (itemTypes[itemId] != 1000) {
                    int prevCursor;
                    if ((prevCursor = prevEnabled(itemId, itemCursor[itemId])) == -1) {
                        itemCursor[itemId] = lastEnabled(itemId);
                        itemScroll[itemId] = skipBackward(itemId, itemCursor[itemId], itemVisible[itemId] - 1);
                        if (itemScroll[itemId] == -1) {
                            itemScroll[itemId] = firstEnabled(itemId);
                        }
                        manualNavigation = 1;
                        pendingMoves = itemId == 14 ? 2 : 4;
                    } else {
                        // An ordinary step back scrolls only when the new row is above the window.
                        if (prevCursor < itemScroll[itemId]) {
                            itemScroll[itemId] = prevCursor;
                        }
                        itemCursor[itemId] = prevCursor;
                        manualNavigation = 1;
                        pendingMoves = itemId == 14 ? 2 : 4;
                    }
                } else {
                    manualNavigation = 1;
                    pendingMoves = itemId == 14 ? 2 : 4;
                }
            }

            if (rightPressed && pendingMoves < 0) {
                if (vertical != 0) {
                    setScrollUpDown(0, 6);
                } else {
                    setScrollLeftRight(0, 6);
                }

                if (itemTypes[itemId] != 1000) {
                    int nextCursor;
                    // Stepping forward past the last enabled row wraps to the first, with the
                    // window starting there.
                    if ((nextCursor = nextEnabled(itemId, itemCursor[itemId])) == -1) {
                        itemCursor[itemId] = firstEnabled(itemId);
                        itemScroll[itemId] = itemCursor[itemId];
                        manualNavigation = 1;
                        pendingMoves = itemId == 14 ? 2 : 4;
                    } else {
                        // lastVisibleCursor is the bottom of the window. Moving past it slides the
                        // window down one enabled row, unless the window already reaches past the
                        // end (-1).
                        int lastVisibleCursor = skipEnabled(itemId, itemScroll[itemId], itemVisible[itemId] - 1);
                        if (nextCursor > lastVisibleCursor && lastVisibleCursor != -1) {
                            itemScroll[itemId] = nextEnabled(itemId, itemScroll[itemId]);
                        }
                        itemCursor[itemId] = nextCursor;
                        manualNavigation = 1;
                        pendingMoves = itemId == 14 ? 2 : 4;
                    }
                } else {
                    manualNavigation = 1;
                    pendingMoves = itemId == 14 ? 2 : 4;
                }
            }

            // Type 1000 items have no cursor, so a move turns straight into actions[1] for the
            // forward key or actions[2] for the back key; for item 14 these are 159 and 158.
            if (manualNavigation != 0 && itemTypes[itemId] == 1000) {
                if (rightPressed) {
                    handleAction(itemActions[itemId][1]);
                } else if (leftPressed) {
                    handleAction(itemActions[itemId][2]);
                }
            }

            // 1003 and 1006 selectors apply the newly focused row's action at once, without
            // waiting for the end key.
            if (manualNavigation != 0 && (itemTypes[itemId] == 1003 || itemTypes[itemId] == 1006)) {
                handleAction(itemActions[itemId][itemCursor[itemId]]);
            }

            // The end key runs the end-slot action, which for most items is -2 and so runs the
            // focused row. Type 1000 items ignore it.
            if (FlightCanvas.isKeyPressed(20512L, 20512L) && itemTypes[itemId] != 1000) {
                handleAction(itemActions[itemId][endIndex]);
                return;
            }

            if (FlightCanvas.isKeyPressed(8192L, 8192L)) {
                // Type 1000 items and items whose exit label is 53 back out through the generic
                // -3; the others run their own exit action. The || stops at the type test, so type
                // 1000 codes are not read.
                if (itemTypes[itemId] == 1000 || layoutCodes[exitIndex] == 53) {
                    handleAction(-3);
                } else {
                    handleAction(itemActions[itemId][exitIndex]);
                }
                return;
            }

            int softKeyRight;
            int softKeyLeft;
            // Type 1000 items always get 53 and 38.
            if (itemTypes[itemId] == 1000) {
                softKeyRight = 53;
                softKeyLeft = 38;
            } else {
                // When the focused row embeds an item and the end label is 37, the first soft key
                // shows 53 instead.
                if (isItemCode(layoutCodes[itemCursor[itemId]]) && layoutCodes[endIndex] == 37) {
                    softKeyRight = 53;
                    softKeyLeft = layoutCodes[exitIndex];
                } else {
                    // Writes 38 into the item's shared codes array, so after a visit to screen 107
                    // the exit label stays 38 until buildMenu replaces that array.
                    if (FlightCanvas.currentScreen() == 107) {
                        layoutCodes[exitIndex] = 38;
                    }
                    softKeyRight = layoutCodes[endIndex];
                    softKeyLeft = layoutCodes[exitIndex];
                }
            }
            FlightCanvas.setSoftKeys(softKeyRight, softKeyLeft);
            break;
        default:
            break;
        }
    }

    public static void paintMenu(Graphics g) {
        paintItemAt(g, selected, -1, 0);
    }

    private static void paintItem(Graphics g, int itemId) {
        paintItemAt(g, itemId, -1, 0);
    }

    /**
     * Draws one item according to its type. For lists and type 1000 items, offsetY shifts the
     * whole item; for the 1003/1005/1006 selectors, offsetY is the centre line itself, which is
     * how an embedded row places them at its own y. Nothing is drawn before FlightCanvas.sprites
     * exists.
     */
    private static void paintItemAt(Graphics g, int itemId, int parentId, int offsetY) {
        if (FlightCanvas.sprites == null) {
            return;
        }

        int[] layoutCodes = itemCodes[itemId];
        int[] layout = itemLayouts[itemId];
        int cursor = itemCursor[itemId];
        int enabledItemCount = countEnabled(itemId);
        int type = itemTypes[itemId];

        // Each call starts from the full clip, since the painters below narrow it for icons, text
        // and the level bar.
        g.setClip(0, 0, FlightCanvas.layout[0], FlightCanvas.layout[1]);
        switch (type) {
        // The arrows sit above and below the item's vertical centre, each half the height less
        // half a unitSize plus the gap in slot 4 away from it. Example: top 40, height 100,
        // unitSize 10 and gap 6 give a centre of 90 and a distance of 45, so the up arrow is at 39
        // and the down arrow at 141.
        case 1000: {
            boolean showUpArrow = false;
            boolean showDownArrow = false;
            int arrowWidth = layout[6];
            int arrowTarget = layout[1] + (layout[2] >> 1);
            int arrowBaseHeight = (layout[2] >> 1) - (unitSize >> 1);
            int arrowPulseAmount = pulseValue(stepCount, 4, 50);
            // Mode 0 is the slider text panel. If its down arrow would land below layout[5] +
            // layout[3], the whole panel is first lifted by one arrow frame height.
            if (layout[5] == 0) {
                int arrowBottom = arrowTarget + arrowBaseHeight + layout[4] + offsetY + 4 + (FlightCanvas.sprites[4].getFrameHeight(3) >> 1);
                if (arrowBottom > FlightCanvas.layout[5] + FlightCanvas.layout[3]) {
                    offsetY -= FlightCanvas.sprites[4].getFrameHeight(3);
                }

                int sliderY = layout[1] + offsetY;
                paintSliderAt(g, layout[0], sliderY);
                showUpArrow = canDecrement();
                showDownArrow = canIncrement();
            } else if (layout[5] == 1) {
                showUpArrow = canScrollUp();
                showDownArrow = canScrollDown();
            }

            if (showUpArrow) {
                paintUpArrow(g, layout[0] + (arrowWidth >> 1), arrowTarget - arrowBaseHeight - layout[4] + offsetY, arrowPulseAmount);
            }

            if (showDownArrow) {
                // On wide screens item 13's down arrow uses half the usual base distance.
                if (FlightCanvas.wideScreen && itemId == 13) {
                    arrowBaseHeight >>= 1;
                }

                paintDownArrow(g, layout[0] + (arrowWidth >> 1), arrowTarget + arrowBaseHeight + layout[4] + offsetY, arrowPulseAmount);
            }

            return;
        }

        case 1001:
        case 1004: {
            int visible = itemVisible[itemId];
            // At most min(itemVisible, enabled rows) rows are drawn, centred in the item's box.
            // Example: with top 40, height 120, pitch 20 and three rows, the first row is at 40 +
            // 60 - 20 = 80, then 100 and 120.
            int rowsToRender = visible <= enabledItemCount ? visible : enabledItemCount;
            int firstRowY = offsetY + (layout[1] + (layout[2] >> 1) - (rowsToRender - 1) * (layout[3] >> 1));
            boolean hasIconColumn = false;
            int rowCursor = itemScroll[itemId];
            // Looks for an embedded item among the rows on screen. Any such row, or item 6 itself,
            // switches the frame to the fixed width layout[35].
            for (int i = 0; i < rowsToRender; i++) {
                if (isItemCode(layoutCodes[rowCursor])) {
                    hasIconColumn = true;
                    break;
                }

                rowCursor = nextEnabled(itemId, rowCursor);
            }

            if (itemId == 6) {
                hasIconColumn = true;
            }

            int arrowWidth = FlightCanvas.sprites[4].getFrameWidth(14) + FlightCanvas.layout[67];
            // Text-only lists are as wide as the widest label plus three arrow widths (frame 14 of
            // sprite group 4 plus layout[67]).
            int frameWidth = hasIconColumn ? FlightCanvas.layout[35] : maxSizes[itemId] + arrowWidth * 3;
            // With alignment bit 1 clear, the frame starts one arrow width left of x. Centred
            // lists shift by half the frame, except text-only lists other than item 17, which
            // shift by half the widest label less one arrow width.
            int leftAlignedWidths = (layout[7] & 1) == 0 ? arrowWidth : (hasIconColumn ? frameWidth >> 1 : (itemId != 17 ? (maxSizes[itemId] >> 1) - arrowWidth : frameWidth >> 1));
            int frameX = layout[0] - leftAlignedWidths;
            // Scroll arrows are drawn only when the window hides some enabled rows.
            int hasMoreRows = visible < enabledItemCount ? 1 : 0;
            int arrowPulseAmountX = pulseValue(stepCount, 4, 50);
            int arrowHeight = FlightCanvas.sprites[4].getFrameHeight(24);
            int upArrowY = 0;
            int downArrowY = 0;
            if (hasMoreRows != 0) {
                int arrowY = layout[1] + layout[2] / 2;
                int arrowHeightPx = (rowsToRender - 1) * layout[3] / 2;
                upArrowY = arrowY - arrowHeightPx - layout[4] + offsetY - (arrowHeight >> 1);
                downArrowY = arrowY + arrowHeightPx + layout[4] + offsetY - (arrowHeight >> 2);
            }

            // Slot 6 = 1 draws the frame, which grows to take in the arrows when they show. Item 2
            // gets an extra raise and height from layout[42] and layout[43].
            if (layout[6] == 1) {
                int padWidth = FlightCanvas.getSpriteWidth(3, 0);
                int boxY;
                int boxHeight;
                if (hasMoreRows != 0) {
                    boxY = upArrowY - 4 - padWidth;
                    boxHeight = downArrowY + 16 + padWidth + (padWidth >> 1) - boxY;
                } else {
                    boxY = layout[1] - padWidth;
                    boxHeight = layout[2] + padWidth * 2;
                }

                int raiseY = 0;
                int extendY = 0;
                if (itemId == 2) {
                    raiseY = FlightCanvas.layout[42];
                    extendY = FlightCanvas.layout[43];
                }

                if (itemId != 7) {
                    FlightCanvas.drawPanel(g, frameX, boxY - raiseY, frameWidth, boxHeight + extendY, 3, 0, 1, 2, 3, 0, false);
                }

                // Item 7 draws its level bar in place of the frame.
                if (itemId == 7) {
                    paintLevelBar(g, boxHeight, boxY);
                }
            }

            if (hasMoreRows != 0) {
                int horizontalOffset = 0;
                // Left-aligned lists move the arrows by half an arrow frame, and the down arrow
                // also follows the per-row step out to the last row's x.
                if ((layout[7] & 1) == 0) {
                    horizontalOffset = FlightCanvas.sprites[4].getFrameWidth(2) >> 1;
                }

                paintUpArrow(g, layout[0] + horizontalOffset, upArrowY, arrowPulseAmountX);
                if ((layout[7] & 1) == 0) {
                    horizontalOffset += (rowsToRender - 1) * layout[8];
                }

                paintDownArrow(g, layout[0] + horizontalOffset, downArrowY + 0, arrowPulseAmountX);
            }

            int row = itemScroll[itemId];
            for (int i = 0; i < rowsToRender; i++) {
                int rowY = firstRowY + i * layout[3];
                // Rows step right by slot 8 each, so with a step of 10 and x of 20 the rows sit at
                // 30, 40 and 50. A zero step on a left-aligned list indents every row by
                // layout[25].
                int rowX = layout[0] + (i + 1) * layout[8];
                if (layout[8] == 0 && (layout[7] & 1) == 0) {
                    rowX = layout[0] + FlightCanvas.layout[25];
                }

                if (isItemCode(layoutCodes[row])) {
                    // An embedded row is painted as its own item at this row's y. While it is the
                    // focused row, selected is switched to it so it draws its focus arrows, and it
                    // is restored afterwards.
                    int preserved = selected;
                    int nestedItemId = fromItemCode(layoutCodes[row]);
                    if (row == itemCursor[itemId]) {
                        selected = nestedItemId;
                    }

                    paintItemAt(g, nestedItemId, itemId, rowY);
                    selected = preserved;
                } else {
                    FlightCanvas.setFontAndHeight(layout[5], FlightCanvas.layout[24]);
                    int labelWidth = itemSizes[itemId][row];
                    int boxX = rowX;
                    int boxTop = rowY;
                    // Alignment bits: 0x20 moves the box up a full font height and 2 moves it up
                    // half a height; 1 centres it on x and 8 ends it at x.
                    if ((layout[7] & 0x20) != 0) {
                        boxTop -= FlightCanvas.fontHeight;
                    } else if ((layout[7] & 2) != 0) {
                        boxTop -= FlightCanvas.fontHeight >> 1;
                    }

                    if ((layout[7] & 1) != 0) {
                        boxX -= labelWidth >> 1;
                    } else if ((layout[7] & 8) != 0) {
                        boxX -= labelWidth;
                    }

                    int frameBase;
                    int frameKind;
                    boolean focused;
                    // The focused row uses frames 18..21 with kind 2, and the other rows use
                    // 14..17 with kind 1.
                    if (row == itemCursor[itemId]) {
                        frameBase = 18;
                        frameKind = 2;
                        focused = true;
                    } else {
                        frameBase = 14;
                        frameKind = 1;
                        focused = false;
                    }

                    int frameY = boxTop - (FlightCanvas.fontHeight >> 3);
                    int frameHeight = FlightCanvas.fontHeight + (FlightCanvas.fontHeight >> 2);
                    int border = FlightCanvas.getSpriteWidth(4, frameBase);
                    // The padding is the frame border minus a third of it, so a border of 9 gives
                    // 9 - 3 = 6.
                    int padding = border - border / 3;
                    FlightCanvas.drawPanel(g, boxX - padding, frameY, labelWidth + (padding << 1), frameHeight + 0, 4, frameBase, frameBase + 1, frameBase + 2, frameBase + 3, frameKind, true);
                    FlightCanvas.drawPageText(g, layoutCodes[row], rowX, rowY + 0, layout[7]);
                    if (focused) {
                        // Corner parts 7..10 of sprite group 42 mark the focused row and move
                        // outward with the pulse.
                        FlightCanvas.sprites[42].paintPart(g, 7, boxX - padding - arrowPulseAmountX, frameY - arrowPulseAmountX, 0);
                        FlightCanvas.sprites[42].paintPart(g, 8, boxX - padding + labelWidth + (padding << 1) + arrowPulseAmountX, frameY - arrowPulseAmountX, 0);
                        FlightCanvas.sprites[42].paintPart(g, 9, boxX - padding - arrowPulseAmountX, frameY + frameHeight + arrowPulseAmountX, 0);
                        FlightCanvas.sprites[42].paintPart(g, 10, boxX - padding + labelWidth + (padding << 1) + arrowPulseAmountX, frameY + frameHeight + arrowPulseAmountX, 0);
                    }
                }

                // Disabled rows are skipped, so the drawn rows are the enabled ones from
                // itemScroll onward.
                row = nextEnabled(itemId, row);
            }

            break;
        }

        // Two-button panel: a wrapped title above a left and a right button, labelled with rows 1
        // and 2.
        case 1002: {
            int panelX = layout[0];
            int panelY = layout[1];
            int panelWidth = layout[2];
            int titleLabel = getTitle(itemId);
            // Item 16 draws its title 15 px higher.
            indentOffset = itemId == 16 ? 15 : 0;
            FlightCanvas.setFontAndHeight(layout[3], FlightCanvas.layout[24]);
            int panelHeightCells = FlightCanvas.getLineCount(titleLabel, panelWidth);
            // Same height rule as computeOffset: (4 + title lines) font heights, plus 1.5 icon
            // heights for item 16.
            int panelHeight = (4 + panelHeightCells) * FlightCanvas.fontHeight;
            if (itemId == 16) {
                panelHeight += layout[7] + (layout[7] >> 1);
            }

            int shiftY = 0;
            // Slot 5 = 1 draws the frame and may move the whole panel; shiftY is how far the text
            // moves up to follow it.
            if (layout[5] == 1) {
                int pad = FlightCanvas.getSpriteWidth(3, 0);
                int panelTop = panelY - pad;
                int panelBottom = panelTop + panelHeight;
                // In game the panel is centred vertically.
                if (FlightCanvas.inGame) {
                    int usedHeight = panelBottom - panelTop;
                    int shiftedY = panelTop;
                    panelTop = FlightCanvas.layout[3] - usedHeight >> 1;
                    shiftY = shiftedY - panelTop;
                    panelBottom = panelTop + usedHeight;
                } else if (FlightCanvas.layout[3] > FlightCanvas.layout[2] && panelTop > (FlightCanvas.layout[3] >> 1) + FlightCanvas.markerStep && panelBottom + FlightCanvas.markerStep < FlightCanvas.layout[3] - FlightCanvas.layout[21]) {
                    panelTop += FlightCanvas.markerStep;
                    shiftY = -FlightCanvas.markerStep;
                }

                // A panel ending below layout[3] - layout[21] is pulled up by the overflow plus a
                // quarter font height; item 16 shortens its frame by that much instead.
                if (panelBottom > FlightCanvas.layout[3] - FlightCanvas.layout[21]) {
                    shiftY = panelBottom - (FlightCanvas.layout[3] - FlightCanvas.layout[21]) + (FlightCanvas.fontHeight >> 2);
                    if (itemId == 16) {
                        panelHeight -= shiftY;
                    } else {
                        panelTop -= shiftY;
                    }
                }

                FlightCanvas.drawPanel(g, panelX - (panelWidth >> 1) - pad, panelTop, panelWidth + (pad << 1), panelHeight, 3, 0, 1, 2, 3, 0, false);
            }

            if (itemId == 16) {
                // Item 16's title starts below the room kept for its icon: one and a half icon
                // heights plus half a font height.
                panelY += layout[7] + (layout[7] >> 1) + (FlightCanvas.fontHeight >> 1);
            }

            FlightCanvas.drawPage(g, titleLabel, panelX - panelWidth / 2, panelY - shiftY - indentOffset, panelWidth, panelHeightCells * FlightCanvas.fontHeight, 0, 17);
            int labelWidth = itemSizes[itemId][1];
            // Cursor 1 focuses the left button; any other value focuses the right one.
            int leftBoxIndex = cursor == 1 ? 18 : 14;
            int leftBoxKind = cursor == 1 ? 2 : 1;
            int rightBoxIndex = cursor != 1 ? 18 : 14;
            int rightBoxKind = cursor != 1 ? 2 : 1;
            boolean highlightLeft = cursor == 1;
            boolean highlightRight = cursor != 1;
            FlightCanvas.setFontAndHeight(layout[4], FlightCanvas.layout[24]);
            // The buttons sit two font heights below the title lines. The left one is centred a
            // quarter width left of the panel centre and the right one a quarter width right of
            // it.
            int controlsY = panelY + (2 + panelHeightCells) * FlightCanvas.fontHeight;
            int controlsX = panelX - panelWidth / 4;
            if (itemId == 16) {
                controlsY -= FlightCanvas.fontHeight >> 1;
            }

            int labelY = controlsY - shiftY;
            int boxTop = labelY - (FlightCanvas.fontHeight >> 1);
            int leftCenterX = controlsX - (labelWidth >> 1);
            int pulseOffset = pulseValue(stepCount, 4, 50);
            int leftPad = FlightCanvas.getSpriteWidth(4, leftBoxIndex);
            // Each button box is widened by layout[51], half on each side.
            FlightCanvas.drawPanel(g, leftCenterX - leftPad - FlightCanvas.layout[51] / 2, boxTop - (FlightCanvas.fontHeight >> 3), labelWidth + (leftPad << 1) + FlightCanvas.layout[51], FlightCanvas.fontHeight + (FlightCanvas.fontHeight >> 2) + 0, 4, leftBoxIndex, leftBoxIndex + 1, leftBoxIndex + 2, leftBoxIndex + 3, leftBoxKind, true);
            if (highlightLeft) {
                FlightCanvas.sprites[42].paintPart(g, 7, leftCenterX - leftPad - pulseOffset - FlightCanvas.layout[51] / 2, boxTop - (FlightCanvas.fontHeight >> 3) - pulseOffset, 0);
                FlightCanvas.sprites[42].paintPart(g, 8, leftCenterX - leftPad + labelWidth + (leftPad << 1) + pulseOffset + FlightCanvas.layout[51] / 2, boxTop - (FlightCanvas.fontHeight >> 3) - pulseOffset, 0);
                FlightCanvas.sprites[42].paintPart(g, 9, leftCenterX - leftPad - pulseOffset - FlightCanvas.layout[51] / 2, boxTop - (FlightCanvas.fontHeight >> 3) + FlightCanvas.fontHeight + (FlightCanvas.fontHeight >> 2) + pulseOffset, 0);
                FlightCanvas.sprites[42].paintPart(g, 10, leftCenterX - leftPad + labelWidth + (leftPad << 1) + pulseOffset + FlightCanvas.layout[51] / 2, boxTop - (FlightCanvas.fontHeight >> 3) + FlightCanvas.fontHeight + (FlightCanvas.fontHeight >> 2) + pulseOffset, 0);
            }

            FlightCanvas.drawPageText(g, layoutCodes[1], controlsX, labelY + 0, 3);
            int rightX = controlsX + panelWidth / 2;
            int rightCenterX = leftCenterX + panelWidth / 2;
            FlightCanvas.drawPanel(g, rightCenterX - leftPad - FlightCanvas.layout[51] / 2, boxTop - (FlightCanvas.fontHeight >> 3), labelWidth + (leftPad << 1) + FlightCanvas.layout[51], FlightCanvas.fontHeight + (FlightCanvas.fontHeight >> 2) + 0, 4, rightBoxIndex, rightBoxIndex + 1, rightBoxIndex + 2, rightBoxIndex + 3, rightBoxKind, true);
            FlightCanvas.drawPageText(g, layoutCodes[2], rightX, labelY + 0, 3);
            if (highlightRight) {
                FlightCanvas.sprites[42].paintPart(g, 7, rightCenterX - leftPad - pulseOffset - FlightCanvas.layout[51] / 2, boxTop - (FlightCanvas.fontHeight >> 3) - pulseOffset, 0);
                FlightCanvas.sprites[42].paintPart(g, 8, rightCenterX - leftPad + labelWidth + (leftPad << 1) + pulseOffset + FlightCanvas.layout[51] / 2, boxTop - (FlightCanvas.fontHeight >> 3) - pulseOffset, 0);
                FlightCanvas.sprites[42].paintPart(g, 9, rightCenterX - leftPad - pulseOffset - FlightCanvas.layout[51] / 2, boxTop - (FlightCanvas.fontHeight >> 3) + FlightCanvas.fontHeight + (FlightCanvas.fontHeight >> 2) + pulseOffset, 0);
                FlightCanvas.sprites[42].paintPart(g, 10, rightCenterX - leftPad + labelWidth + (leftPad << 1) + pulseOffset + FlightCanvas.layout[51] / 2, boxTop - (FlightCanvas.fontHeight >> 3) + FlightCanvas.fontHeight + (FlightCanvas.fontHeight >> 2) + pulseOffset, 0);
                return;
            }

            break;
        }

        // One-at-a-time selectors: only the focused row is drawn, with left and right arrows when
        // this item is selected.
        case 1003:
        case 1005:
        case 1006: {
            int current = itemCursor[itemId];
            int boxWidth = 0;
            int contentX = layout[0];
            int contentY = offsetY;
            int leftArrowWidth = FlightCanvas.sprites[4].getFrameWidth(4);
            int rightArrowWidth = FlightCanvas.sprites[4].getFrameWidth(4);
            int boxLeft;
            int border;
            // 1003 fits its box to the current label's width and shows the focus frame only when
            // selected is this item, not by cursor.
            if (type == 1003) {
                boxWidth = itemSizes[itemId][current];
                boxLeft = contentX - (boxWidth >> 1);
                int boxTop = contentY - (FlightCanvas.fontHeight >> 1);
                int frameBase;
                int frameKind;
                if (selected != itemId) {
                    frameBase = 14;
                    frameKind = 1;
                } else {
                    frameBase = 18;
                    frameKind = 2;
                }

                int frameY = boxTop - (FlightCanvas.fontHeight >> 3);
                int frameHeight = FlightCanvas.fontHeight + (FlightCanvas.fontHeight >> 2);
                int frameBorder = FlightCanvas.getSpriteWidth(4, frameBase);
                border = frameBorder - frameBorder / 3;
                FlightCanvas.drawPanel(g, boxLeft - border - 0, frameY, boxWidth + (border << 1) + 0, frameHeight + 0, 4, frameBase, frameBase + 1, frameBase + 2, frameBase + 3, frameKind, true);
                FlightCanvas.setFontAndHeight(layout[3], FlightCanvas.layout[24]);
                FlightCanvas.drawPageText(g, layoutCodes[current], layout[0], offsetY + 0, 3);
            } else {
                SpriteData icons = FlightCanvas.sprites[43];
                // 1005 draws a fixed box from slots 4..8 and paints the row's part of sprite group
                // 43 clipped to the box and centred in it.
                if (type == 1005) {
                    boxWidth = layout[4];
                    boxLeft = contentX - (layout[4] >> 1);
                    int boxTop = contentY - (layout[5] >> 1);
                    int frameBase = layout[7];
                    int frameKind = layout[8];
                    border = FlightCanvas.getSpriteWidth(layout[6], frameBase);
                    FlightCanvas.drawPanel(g, boxLeft - border, boxTop - border, layout[4] + (border << 1), layout[5] + (border << 1), layout[6], frameBase, frameBase + 1, frameBase + 2, frameBase + 3, frameKind, false);
                    g.setClip(boxLeft, boxTop, layout[4], layout[5]);
                    icons.paintPart(g, layoutCodes[current], boxLeft + (layout[4] >> 1), boxTop + (layout[5] >> 1), 0);
                    g.setClip(0, 0, FlightCanvas.layout[0], FlightCanvas.layout[1]);
                } else {
                    int insetX = icons.getFrameWidth(21);
                    int insetY = icons.getFrameHeight(22);
                    int iconFrameWidth = icons.getFrameWidth(20);
                    int iconFrameHeight = icons.getFrameHeight(20);
                    border = insetX;
                    int anchorX;
                    int spanWidth;
                    int shiftBits;
                    // On wide screens whose layout[3] is below three quarters of layout[2], the
                    // icon is moved in from layout[2] and offset by a sixteenth of its width
                    // instead of a half.
                    if (FlightCanvas.wideScreen && FlightCanvas.layout[3] < FlightCanvas.layout[2] - (FlightCanvas.layout[2] >> 2)) {
                        anchorX = FlightCanvas.layout[2] - (iconFrameWidth >> 1);
                        spanWidth = iconFrameWidth;
                        shiftBits = 4;
                    } else {
                        anchorX = FlightCanvas.layout[2];
                        spanWidth = iconFrameWidth;
                        shiftBits = 1;
                    }
                    boxLeft = anchorX - (spanWidth >> shiftBits);
                    int centerY = contentY + (iconFrameHeight >> 2);
                    if (current >= 0) {
                        // dx and dy offset the row's part by half the icon size less the frame
                        // position that getFrameX and getFrameY report for part code + 1.
                        int dx = (iconFrameWidth >> 1) - icons.getFrameX(layoutCodes[current] + 1);
                        int dy = (iconFrameHeight >> 1) - icons.getFrameY(layoutCodes[current] + 1);
                        g.setClip(boxLeft - (iconFrameWidth >> 1) + insetX, centerY - (iconFrameHeight >> 1) + insetY, iconFrameWidth - 2 * insetX, iconFrameHeight - 2 * insetY);
                        icons.paintPart(g, layoutCodes[current], boxLeft - dx, centerY - dy, 0);
                        g.setClip(0, 0, FlightCanvas.layout[0], FlightCanvas.layout[1]);
                        icons.paintPart(g, 20, boxLeft, centerY, 0);
                        // offsetY moves below the icon so the arrows are drawn under it.
                        offsetY += (iconFrameHeight >> 1) + (iconFrameHeight >> 2) + (insetY << 1);
                    }
                }
            }

            // Each arrow sits one border plus one pixel and an arrow width outside the box.
            if (selected == itemId) {
                int arrowPulse = pulseValue(stepCount, 4, 50);
                paintLeftArrow(g, boxLeft - (border + 1) - leftArrowWidth, offsetY + 0, arrowPulse);
                paintRightArrow(g, boxLeft - (border + 1) + (boxWidth + 2 * border) + rightArrowWidth, offsetY + 0, arrowPulse);
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * The pressed frame shows while scrollUp is positive, and the pulse moves the arrow down
     * toward the content.
     */
    private static void paintUpArrow(Graphics g, int x, int y, int pulse) {
        int arrowFrame;
        arrowFrame = scrollUp <= 0 ? 2 : 6;
        FlightCanvas.sprites[4].paintPart(g, arrowFrame, x, y + pulse, 0);
    }

    /**
     * The pressed frame shows while scrollDown is positive, and the pulse moves the arrow up
     * toward the content.
     */
    private static void paintDownArrow(Graphics g, int x, int y, int pulse) {
        int arrowFrame2;
        arrowFrame2 = scrollDown <= 0 ? 3 : 7;
        FlightCanvas.sprites[4].paintPart(g, arrowFrame2, x, y - pulse, 0);
    }

    /**
     * The pressed frame shows while scrollLeft is positive, and the pulse moves the arrow right
     * toward the box.
     */
    private static void paintLeftArrow(Graphics g, int x, int y, int pulse) {
        int arrowFrame;
        arrowFrame = scrollLeft <= 0 ? 0 : 4;
        FlightCanvas.sprites[4].paintPart(g, arrowFrame, x + pulse, y, 0);
    }

    /**
     * The pressed frame shows while scrollRight is positive, and the pulse moves the arrow left
     * toward the box.
     */
    private static void paintRightArrow(Graphics g, int x, int y, int pulse) {
        int arrowFrame2;
        arrowFrame2 = scrollRight <= 0 ? 1 : 5;
        FlightCanvas.sprites[4].paintPart(g, arrowFrame2, x - pulse, y, 0);
    }

    /**
     * Runs the input step, then sets FlightCanvas.gameMode from the focused row of the selected
     * item. Example: action 154 gives 154 - 152 = 2, and action 143 gives 1. Nothing changes when
     * no item is selected or its cursor is negative.
     */
    public static void refreshSelected() {
        int scene;
        refreshCurrent();
        if (selected < 0) {
            return;
        }

        int cursor;
        if ((cursor = itemCursor[selected]) < 0) {
            return;
        }
        // Actions 142..145 map to scene action-142, and 152..155 to scene action-152. Otherwise
        // the row's label decides the scene, and any other label leaves the scene unchanged.
        if (itemActions[selected][cursor] >= 142) {
            scene = 0 + (itemActions[selected][cursor] - (itemActions[selected][cursor] >= 152 ? 152 : 142));
        } else {
            switch (itemCodes[selected][cursor]) {
            case 2:
                scene = 1;
                break;
            case 7:
                scene = 3;
                break;
            case 12:
                scene = 2;
                break;
            case 18:
                scene = 0;
                break;
            default:
                return;
            }
        }

        FlightCanvas.gameMode = scene;
    }

    public static void onShow() {
        refreshCurrent();
    }

    public static void onHide() {
        refreshCurrent();
    }

    public static void onFocus() {
        refreshCurrent();
    }

    public static void onBlur() {
        refreshCurrent();
    }

    public static void onClose() {
        refreshCurrent();
    }

    /**
     * Sets both soft keys to 53. When the key in its mask is pressed, it leaves to item 7 on
     * screen 104 in game, or to item 0 on screen 80 otherwise, the same targets as the common back
     * exit.
     */
    public static void handleFire() {
        FlightCanvas.setSoftKeys(53, 53);
        if (FlightCanvas.isKeyPressed(16384L, 16384L)) {
            int itemId;
            if (FlightCanvas.inGame) {
                FlightCanvas.requestScreen(104);
                itemId = 7;
            } else {
                FlightCanvas.startPressed = true;
                FlightCanvas.requestScreen(80);
                itemId = 0;
            }
            select(itemId);
        }
    }

    /**
     * The result never goes below 0.
     */
    private static void scrollUpStep() {
        listTop = listTop > 0 ? listTop - 1 : 0;
    }

    /**
     * The result never goes above 6 - layout[39], the top that still shows the last of the six
     * rows paintSplash lists. Example: with four rows on screen, listTop runs 0..2.
     */
    private static void scrollDownStep() {
        listTop = listTop < 6 - FlightCanvas.layout[39] ? listTop + 1 : 6 - FlightCanvas.layout[39];
    }

    /**
     * Pulls listTop back into 0..6 - layout[39] after the layout changes.
     */
    private static void clampScroll() {
        if (listTop < 0) {
            listTop = 0;
        }

        if (listTop >= 6 - FlightCanvas.layout[39]) {
            listTop = 6 - FlightCanvas.layout[39];
        }
    }

    private static boolean canScrollUp() {
        if (listTop > 0) {
            return true;
        }
        return false;
    }

    private static boolean canScrollDown() {
        if (listTop < 6 - FlightCanvas.layout[39]) {
            return true;
        }
        return false;
    }

    /**
     * Input step for the screen showing item 13: blink tick, item 13's step, then the selected
     * item's step unless item 0 is selected, then the aux animation. The increment cancels the
     * countdown of item 13's step, so pendingMoves counts down once per call while another item
     * also runs.
     */
    public static void enter() {
        FlightCanvas.tickBlink();
        activateItem(13);
        pendingMoves++;
        if (getCurrent() != 0) {
            refreshCurrent();
        }
        FlightCanvas.auxAnimator.update();
    }

    public static void onLeave() {
        refreshCurrent();
    }

    public static void onReset() {
        refreshCurrent();
    }

    public static void paintWithBackground(Graphics g) {
        FlightCanvas.drawFrameDecor(g, true, true);
        paintMenu(g);
    }

    /**
     * Draws the frame decor, label 140 with the best score of the current gameMode, and the
     * selected item near the bottom. That position is layout[3] less half of layout[32] and
     * layout[21], lifted further by half of layout[21] on screens that pass the size test or by a
     * third otherwise.
     */
    public static void paintTitled(Graphics g) {
        FlightCanvas.drawFrameDecor(g, false, true);
        FlightCanvas.drawMenuLabelValue(g, 140, FlightCanvas.bestScores[FlightCanvas.gameMode]);
        int y;
        int pulseGap;
        if (FlightCanvas.layout[3] >= (FlightCanvas.layout[7] >> 1) + (FlightCanvas.layout[7] >> 3) && (!FlightCanvas.wideScreen || FlightCanvas.layout[3] >= (FlightCanvas.layout[2]) - (FlightCanvas.layout[2] >> 2))) {
            y = FlightCanvas.layout[3] - (FlightCanvas.layout[32] >> 1) - FlightCanvas.layout[21];
            pulseGap = FlightCanvas.layout[21] >> 1;
        } else {
            y = FlightCanvas.layout[3] - (FlightCanvas.layout[32] >> 1) - FlightCanvas.layout[21];
            pulseGap = FlightCanvas.layout[21] / 3;
        }

        paintItemAt(g, selected, -1, y - pulseGap);
    }

    /**
     * In game the running session is drawn behind the menu instead of the frame decor and label
     * 34.
     */
    public static void paintOptions(Graphics g) {
        if (FlightCanvas.inGame) {
            FlightCanvas.session.paint(g);
        } else {
            FlightCanvas.drawFrameDecor(g, false, true);
            FlightCanvas.drawMenuLabelValue(g, 34, -1);
        }

        paintMenu(g);
    }

    /**
     * Draws item 17 whichever item is selected.
     */
    public static void paintHelp(Graphics g) {
        if (FlightCanvas.inGame) {
            FlightCanvas.session.paint(g);
        } else {
            FlightCanvas.drawFrameDecor(g, false, true);
            FlightCanvas.drawMenuLabel(g, 195);
        }

        paintItem(g, 17);
    }

    public static void paintOverlay(Graphics g) {
        FlightCanvas.drawFrameDecor(g, true, true);
        paintMenu(g);
    }

    public static void paintBanner(Graphics g, int label) {
        paintBannerBox(g, label, false);
    }

    private static void paintBannerFocused(Graphics g, int label) {
        paintBannerBox(g, label, true);
    }

    /**
     * Centred text box. The text width is layout[2] less a sixteenth and twice layout[66], and the
     * frame reaches 2 × layout[66] further on each side. The height is two lines more than the
     * wrapped label plus half a line, so three lines at 16 px give 5 × 16 + 8 = 88. The box is
     * lifted by half of what that height exceeds layout[27] plus a sixteenth of layout[3].
     */
    private static void paintBannerBox(Graphics g, int label, boolean drawBackdrop) {
        if (drawBackdrop) {
            if (FlightCanvas.inGame) {
                FlightCanvas.session.paint(g);
            } else {
                FlightCanvas.drawFrameDecor(g, true, true);
            }
        }

        FlightCanvas.setFontAndHeight(256, FlightCanvas.layout[24]);
        int bannerWidth = FlightCanvas.layout[2] - (FlightCanvas.layout[2] >> 4) - 2 * FlightCanvas.layout[66];
        int bannerHeightCells = FlightCanvas.getLineCount(label, bannerWidth) + 2;
        int bannerHeight = bannerHeightCells * FlightCanvas.fontHeight + FlightCanvas.fontHeight / 2;
        int bannerShift = (bannerHeight - (FlightCanvas.layout[27] + (FlightCanvas.layout[3] >> 4))) >> 1;
        int bannerTop = (FlightCanvas.layout[3] - bannerHeight) >> 1;
        FlightCanvas.drawPanel(g, (FlightCanvas.layout[2] >> 5) - FlightCanvas.layout[66], bannerTop - bannerShift, FlightCanvas.layout[2] - (FlightCanvas.layout[2] >> 4) + 2 * FlightCanvas.layout[66], bannerHeight, 3, 0, 1, 2, 3, 0, false);
        FlightCanvas.setFontAndHeight(256, FlightCanvas.layout[24]);
        FlightCanvas.drawPage(g, label, (FlightCanvas.layout[2] >> 5) + FlightCanvas.layout[66], bannerTop - bannerShift, bannerWidth, bannerHeight, 0, 3);
    }

    public static void paintTitle(Graphics g) {
        if (FlightCanvas.inGame) {
            FlightCanvas.session.paint(g);
        } else {
            FlightCanvas.drawFrameDecor(g, true, true);
        }
        paintMenu(g);
    }

    public static void paintStatsList(Graphics g) {
        paintBannerFocused(g, 127);
    }

    /**
     * Draws the statistics list for the current gameMode on a diagonal. Each of the layout[39]
     * visible rows from listTop puts its label (78 + index) on one step and its value on the next,
     * each step moving layout[25] right and two line heights down. Rows 0..4 show numbers and row
     * 5 the top category; item 13's arrows and the selected item come last.
     */
    public static void paintSplash(Graphics g) {
        FlightCanvas.drawFrameDecor(g, false, false);
        FlightCanvas.drawMenuLabelValue(g, 120, -1);
        int arrowHeight = FlightCanvas.sprites[4].getFrameHeight(3);
        int lineH = FlightCanvas.sprites[6].getFrameHeight(0);
        int lineW = FlightCanvas.sprites[6].getFrameWidth(0);
        int titleX = FlightCanvas.layout[36] - lineW;
        int titleY = FlightCanvas.layout[37] - (arrowHeight >> 1);
        int visible = 0;
        int idx = listTop;
        while (idx < listTop + FlightCanvas.layout[39]) {
            int x = titleX + (2 * visible + 1) * FlightCanvas.layout[25];
            int y = titleY + (2 * visible + 1) * (lineH << 1);
            if (idx < 5) {
                int statValue = 0;
                switch (idx) {
                case 0:
                    statValue = FlightCanvas.bestScores[FlightCanvas.gameMode];
                    break;
                case 1:
                    statValue = FlightCanvas.averageScores[FlightCanvas.gameMode];
                    break;
                case 2:
                    statValue = FlightCanvas.lastScores[FlightCanvas.gameMode];
                    break;
                case 3:
                    statValue = FlightCanvas.bestPeaks[FlightCanvas.gameMode];
                    break;
                case 4:
                    statValue = FlightCanvas.totalScores[FlightCanvas.gameMode];
                    break;
                default:
                    break;
                }
                FlightCanvas.drawNumber(g, 1, 0, statValue, x, y, true, 0);
            }

            int leftX = titleX + 2 * visible * FlightCanvas.layout[25];
            int leftY = titleY + 2 * visible * (lineH << 1);
            FlightCanvas.setFont(1);
            FlightCanvas.drawPageText(g, 78 + idx, leftX, leftY, 0);
            // Row 5 finds the highest of 11 category totals, and a tie keeps the lower index.
            // Index 0, which also covers all totals at 0 or below, shows label 148 instead of the
            // animated sprite.
            if (idx == 5) {
                int bestIndex = 0;
                FlightCanvas.auxAnimator.setSprite(48);
                int bestScore = 0;
                for (int j = 0; j < 11; j++) {
                    int value = FlightCanvas.categoryTotals[FlightCanvas.gameMode][j];
                    if (bestScore < value) {
                        bestScore = value;
                        bestIndex = j;
                    }
                }

                int digitRightX = x + (FlightCanvas.sprites[48].getStepWidth(bestIndex, 0) >> 1);
                int digitBottomY = leftY + FlightCanvas.sprites[48].getStepHeight(bestIndex, 0);
                if (bestIndex != 0) {
                    int digitRightY = digitBottomY + (FlightCanvas.fontHeight >> 1);
                    FlightCanvas.auxAnimator.sequence = bestIndex;
                    FlightCanvas.auxAnimator.setPosition(digitRightX, digitRightY);
                    FlightCanvas.auxAnimator.paint(g);
                    FlightCanvas.auxAnimator.stopped = true;
                } else {
                    FlightCanvas.drawPageText(g, 148, digitRightX, digitBottomY + (FlightCanvas.fontHeight + (FlightCanvas.fontHeight >> 1)), 0);
                }
            }

            idx++;
            visible++;
        }

        paintItemAt(g, 13, -1, 0);
        paintItemAt(g, selected, -1, FlightCanvas.menuY);
    }

    /**
     * Frame for item 7, drawn only while item 7 is selected: a panel centred in layout[2] and
     * layout[46] plus four frame widths wide. It has two 7 px strips near its right side and part
     * 0 of sprite group 7 at the bottom, all clipped to the panel.
     */
    private static void paintLevelBar(Graphics g, int height, int barY) {
        if (getCurrent() != 7) {
            return;
        }

        int ww = FlightCanvas.sprites[3].getFrameWidth(0);
        int halfBarHeight = FlightCanvas.sprites[7].getFrameHeight(0) >> 1;
        int clipWidth = FlightCanvas.layout[46] + ww * 4;
        int x = FlightCanvas.layout[2] - clipWidth >> 1;
        int y = barY;
        int rh = height;
        g.setClip(x, y, clipWidth, rh);
        FlightCanvas.drawPanel(g, x, y, clipWidth, rh, 3, 0, 1, 2, 3, 0, false);
        int fillX = x + clipWidth - ww - FlightCanvas.sprites[7].getFrameWidth(0) / 2;
        g.setColor(16777215);
        g.fillRect(fillX + 3, y + FlightCanvas.layout[67], 7, rh - (FlightCanvas.layout[67] << 1));
        g.fillRect(fillX - 10, y + FlightCanvas.layout[67], 7, rh - (FlightCanvas.layout[67] << 1));
        FlightCanvas.sprites[7].paintPart(g, 0, fillX + 1, y + rh + ww - (ww << 1) - halfBarHeight, 0);
        g.setClip(0, 0, FlightCanvas.layout[0], FlightCanvas.layout[1]);
    }

    public static void paintInGame(Graphics g) {
        FlightCanvas.session.paint(g);
        paintMenu(g);
    }

    /**
     * Draws the focused row's action value as a wrapped text label, with "cursor/total" at the top
     * right; total counts enabled rows, so row 2 of four gives 2/4. The selected item goes below
     * the middle at h/2 + h/8 + h/16, which is 220 for a layout[3] of 320. On wide screens the
     * text and the item are both lifted by a third of layout[21].
     */
    public static void paintCounter(Graphics g) {
        FlightCanvas.drawFrameDecor(g, false, false);
        int cursor = itemCursor[selected];
        int label = itemActions[selected][cursor];
        int width = FlightCanvas.layout[2] - (FlightCanvas.menuX << 1);
        int height = FlightCanvas.getLineCount(label, width);
        FlightCanvas.setFont(1);
        int y = FlightCanvas.menuY + FlightCanvas.fontHeight;
        if (FlightCanvas.wideScreen) {
            y -= FlightCanvas.layout[21] / 3;
        }
        FlightCanvas.drawPage(g, label, FlightCanvas.menuX, y, width, height * FlightCanvas.fontHeight, 0, 1);
        int total = countEnabled(selected);
        FlightCanvas.setFontAndHeight(256, FlightCanvas.layout[24]);
        FlightCanvas.drawText(g, new StringBuffer().append(cursor).append("/").append(total).toString(), FlightCanvas.menuX + width, FlightCanvas.menuY - FlightCanvas.fontHeight, 17);
        int bannerY = (FlightCanvas.layout[3] >> 1) + (FlightCanvas.layout[3] >> 3) + (FlightCanvas.layout[3] >> 4);
        if (FlightCanvas.wideScreen) {
            bannerY -= FlightCanvas.layout[21] / 3;
        }
        paintItemAt(g, selected, -1, bannerY);
    }

    /**
     * buildMenu calls this only with create true; the track table must be in place before
     * initSlider reads it.
     */
    private static void setSliderData(int[] payload, int width, int length) {
        sliderWidth = width;
        sliderHeight = length;
        sliderData = payload;
    }

    /**
     * Keeps the current track and highlight mode while taking the new size, resets stepIndex to 0
     * and leaves the focus alone.
     */
    private static void setSliderRange(int width, int height) {
        sliderWidth = width;
        sliderHeight = height;
        initSlider(sliderId, sliderHighlight, true);
    }

    private static void selectSlider(int trackId, boolean fullscreen) {
        initSlider(trackId, fullscreen, false);
    }

    /**
     * Lays out the scrolling text panel for track trackId. It wraps the body label to the width
     * and works out how many lines are hidden. keepFocus=false also moves the focus to item 14.
     */
    private static void initSlider(int trackId, boolean fullscreen, boolean keepFocus) {
        // Example: a height of 100 and 16 px lines give 6 visible lines, and 10 wrapped lines
        // leave 4 steps. With layout[67] = 4 the track is 96 and 4 × 96 / 10 = 38 of it is hidden,
        // so the thumb is 58 and each step is 38 / 4 = 9. The leftover 96 - 94 = 2 goes to the
        // thumb, making 60, so the last step (36) plus 60 fills the track. When everything fits,
        // sliderFull skips this, so stepsTotal is never 0 in the division.
        sliderId = trackId;
        sliderIcon = sliderData[2 * trackId];
        sliderFrame = sliderData[2 * trackId + 1];
        sliderHighlight = fullscreen;
        FlightCanvas.setSoftKeys(53, 38);
        FlightCanvas.setFont(2);
        textLineHeight = FlightCanvas.fontHeight;
        textLineCount = FlightCanvas.getLineCount(sliderFrame, sliderWidth - FlightCanvas.layout[67]);
        stepIndex = 0;
        visibleSteps = sliderHeight / textLineHeight;
        stepsTotal = textLineCount - visibleSteps;
        sliderFull = stepsTotal <= 0;
        if (!sliderFull) {
            trackLength = sliderHeight - FlightCanvas.layout[67];
            int hiddenHeight = stepsTotal * trackLength / textLineCount;
            thumbHeight = trackLength - hiddenHeight;
            thumbStep = (trackLength - thumbHeight) / stepsTotal;
            int residualHeight = trackLength - (stepsTotal * thumbStep + thumbHeight);
            thumbHeight += residualHeight;
        }

        // When layout[2] is above 1.2 × layout[6], the text is centred. On narrower layouts the
        // text plus bar is centred in game, and layout[30] is used otherwise.
        boolean centerSlider = FlightCanvas.layout[2] > FlightCanvas.layout[6] + (FlightCanvas.layout[6] / 5);
        boolean centerInGame = !centerSlider && FlightCanvas.inGame;
        itemLayouts[14][0] = centerSlider ? ((FlightCanvas.layout[2] - sliderWidth) >> 1) : (centerInGame ? (FlightCanvas.layout[2] - (sliderWidth + FlightCanvas.layout[67])) >> 1 : FlightCanvas.layout[30]);

        if (!keepFocus) {
            select(14);
        }
    }

    /**
     * Clamped to 0..stepsTotal, and does nothing when the text fits.
     */
    private static void incrementSlider() {
        if (sliderFull) {
            return;
        }
        stepIndex = stepIndex < stepsTotal ? stepIndex + 1 : stepsTotal;
    }

    private static void decrementSlider() {
        if (sliderFull) {
            return;
        }

        stepIndex = stepIndex > 0 ? stepIndex - 1 : 0;
    }

    private static boolean canDecrement() {
        if (stepIndex > 0) {
            return true;
        }
        return false;
    }

    private static boolean canIncrement() {
        if (stepIndex < stepsTotal) {
            return true;
        }
        return false;
    }

    /**
     * Draws the optional decor and header, then a frame padded by unitSize (three on the right,
     * for the bar). The text is clipped to its box, with stepIndex passed to drawPage. When the
     * text does not fit, the bar follows, with its thumb at stepIndex × thumbStep below the track
     * top.
     */
    private static void paintSliderAt(Graphics g, int x, int y) {
        if (sliderHighlight) {
            FlightCanvas.drawFrameDecor(g, false, true);
            FlightCanvas.drawMenuLabel(g, sliderIcon);
        }

        FlightCanvas.setFont(2);
        FlightCanvas.drawPanel(g, x - unitSize, y - unitSize, sliderWidth + 3 * unitSize, sliderHeight + 2 * unitSize, 3, 0, 1, 2, 3, 0, false);
        g.setClip(x, y, sliderWidth, sliderHeight);
        FlightCanvas.setFont(2);
        FlightCanvas.drawPage(g, sliderFrame, x, y, sliderWidth - FlightCanvas.layout[67], sliderHeight, stepIndex, 6);
        g.setClip(0, 0, FlightCanvas.layout[0], FlightCanvas.layout[1]);
        int scrollX = x + sliderWidth + (unitSize >> 1);
        int scrollY = y + FlightCanvas.layout[67];
        if (!sliderFull) {
            g.setColor(12853809);
            g.fillRect(scrollX, scrollY, FlightCanvas.layout[67], trackLength);
            FlightCanvas.drawPanel(g, scrollX - (FlightCanvas.layout[67] >> 1), scrollY + stepIndex * thumbStep, FlightCanvas.layout[67] + FlightCanvas.layout[66] + (FlightCanvas.layout[65] >> 1), thumbHeight,
                    3, 4, 5, 6, 7, 3, false);
        }
    }

    /**
     * Id of the item that receives input and is painted; -1 after reset.
     */
    public static int selected;
    /**
     * Per item: title label, row labels 1..n, end label and exit label; codes of 1000 or more
     * embed another item.
     */
    public static int[][] itemCodes;
    /**
     * Per item, row i's text width in slot i; slot 0 is unused.
     */
    public static int[][] itemSizes;
    /**
     * Width of the widest row label of each item.
     */
    public static int[] maxSizes;
    /**
     * Per item: the codes length in slot 0, then each row's action, the end action and the exit
     * action.
     */
    public static int[][] itemActions;
    /**
     * 0 for items never built; otherwise 1000 arrows or text panel, 1001 list, 1002 two-button
     * panel, 1003 text selector, 1005 box selector or 1006 icon selector, with 1004 painted like
     * 1001.
     */
    public static int[] itemTypes;
    /**
     * Per-type layout vectors, described at each build method.
     */
    public static int[][] itemLayouts;
    /**
     * Focused row of each item, 1-based; 0 or -1 means none yet.
     */
    public static int[] itemCursor;
    /**
     * Disabled rows of each item as bits indexed by row.
     */
    public static int[] itemFlags;
    /**
     * First visible row of each item.
     */
    public static int[] itemScroll;
    /**
     * Rows a list shows at once; -1 for non-list types passed through visibleRows.
     */
    public static int[] itemVisible;
    /**
     * Counts activateItem calls and serves as the time for pulseValue.
     */
    public static int stepCount;
    /**
     * Press highlights of the four arrows, set to 6 on a move and counted down by activateItem.
     */
    public static int scrollLeft;
    public static int scrollRight;
    public static int scrollUp;
    public static int scrollDown;
    /**
     * Calls left before a held key may move again; a negative value allows a move.
     */
    public static int pendingMoves;
    /**
     * Calls that item 4 still skips; a negative value means none.
     */
    public static int repeatCount;
    /**
     * First row shown by paintSplash, kept within 0..6 - layout[39].
     */
    public static int listTop;
    /**
     * Extra upward shift of the panel title: 15 for item 16, otherwise 0.
     */
    public static int indentOffset;
    /**
     * Frame width of frame 0 of sprite group 3, used as padding.
     */
    public static int unitSize;
    /**
     * Height of font 2, in which the slider text is wrapped and drawn.
     */
    public static int textLineHeight;
    /**
     * Wrapped line count of the current track's body label.
     */
    public static int textLineCount;
    /**
     * Slider scroll position, kept within 0..stepsTotal.
     */
    public static int stepIndex;
    /**
     * Whole lines that fit in sliderHeight.
     */
    public static int visibleSteps;
    /**
     * Lines that do not fit; 0 or less sets sliderFull.
     */
    public static int stepsTotal;
    /**
     * Pixels the thumb moves per step.
     */
    public static int thumbStep;
    /**
     * Thumb height, including the rounding leftover, so the last step reaches the end of the
     * track.
     */
    public static int thumbHeight;
    /**
     * Text box width and height of the slider panel.
     */
    public static int sliderWidth;
    public static int sliderHeight;
    /**
     * Track index into the sliderData pairs.
     */
    public static int sliderId;
    /**
     * Body label of the current track.
     */
    public static int sliderFrame;
    /**
     * Header label of the current track, drawn only when sliderHighlight is set.
     */
    public static int sliderIcon;
    /**
     * True when all the text fits, which hides the bar and stops scrolling.
     */
    public static boolean sliderFull;
    /**
     * Bar track length: sliderHeight less layout[67].
     */
    public static int trackLength;
    /**
     * When set, paintSliderAt draws the frame decor and header behind the panel.
     */
    public static boolean sliderHighlight;
    /**
     * Track table of header and body label pairs.
     */
    public static int[] sliderData;

}
