/*
 * Runs one round of a game in which up to eight Snake objects enter a rectangular field, the
 * player selects waiting ones, and a collision between two of them ends the round. update is the
 * per-frame entry point: after one intro call it reads keys, handles pause, speed and slow motion,
 * spawns snakes from per-level stage tables, moves the selection, slides messages, checks
 * collisions and moves snakes. After a crash, endDelay and then resultDelay count down, and
 * finishRound records statistics once. reset(true) must run before play because it builds the
 * gates, the entry paths that copy them, and the stage tables. Most shared state lives in the
 * static Engine, which this class reads and writes.
 */
import javax.microedition.lcdui.Graphics;

public final class GameField {

    /**
     * update consumes exactly one call in PHASE_INTRO, without reading input, before switching to
     * PHASE_PLAYING.
     */
    final static int PHASE_INTRO = 0;
    final static int PHASE_PLAYING = 1;

    /**
     * Size of the snakes pool. Several loops count down from the literal 7, and selectByKey tests
     * indices 0 to 7 one by one, so they must change together with this value.
     */
    final static int SNAKE_COUNT = 8;

    public byte phase;

    /**
     * Index of the snake currently in state 4, or -1 when there is none; updateSelection keeps the
     * two in step.
     */
    public int selected;

    /**
     * Set when the key with mask 1 drops the selection; from then on, automatic selection happens
     * only on a key-repeat frame, and selectByKey handles numbered picks.
     */
    public boolean manualSelect;

    /**
     * Incremented by spawnSnake; spawn places a snake only while this is below SNAKE_COUNT.
     */
    public byte snakeCount;

    /**
     * Either 75 or 150 percent of Engine.layout[8], flipped by handleSpeedToggle; with layout[8] =
     * 100 it is 75 or 150.
     */
    public int baseSpeed;

    /**
     * Speed in effect this frame: baseSpeed, or 10 percent of it while slow motion runs, set at
     * the end of updateSlowMotion.
     */
    public int speed;

    public int messageId;

    /**
     * Queued message; updateMessage moves it into messageId only when messageOffset reaches zero
     * or below.
     */
    public int pendingMessageId;

    public int messageHold;

    /**
     * Vertical offset added to the message's y; it slides from twice Engine.layout[63] down to
     * zero.
     */
    public int messageOffset;

    public Snake[] snakes = new Snake[SNAKE_COUNT];

    /**
     * Highest value snakeCount has reached; finishRound merges it into Engine.maxSnakeRecords.
     */
    public int maxSnakes;

    /**
     * Crash tally indexed by snake kind (0 to 10); each snake adds one when it first enters state
     * 6.
     */
    public int[] crashCounts;

    public int score;

    /**
     * Four rows of nine values from setupGates: [0,1], [2,3] and [4,5] are points, [6] is twice
     * the squared distance between the [2,3] and [4,5] points, and [7,8] is a point extended
     * beyond [2,3], or -1 in rows 2 and 3.
     */
    public int[][] gates;

    /**
     * Indexed [side][variant][axis][point], with axis 0 for x and axis 1 for y, and six points per
     * path; setupEntryPaths fills it, and spawnSnake turns it into a dense path for kind-10
     * snakes.
     */
    public int[][][][] entryPaths;

    /**
     * Gate bit, 1 or 2, for each entry path; spawnSnake ORs it into the snake's gateMask.
     */
    public int[][] entryMasks;

    /**
     * Starts at 30 and is decremented once per frame after gameOver; while it is above zero,
     * snakes keep animating and the HUD and keys act as in play.
     */
    public int endDelay;

    /**
     * Counted down from 60 only after endDelay has reached zero; without a new record, the results
     * screen waits for it to hit zero.
     */
    public int resultDelay;

    /**
     * Decremented once per collision check and wrapped from 0 back to 64000; markNearMiss uses its
     * parity to blink near-miss warnings.
     */
    public int frameCounter;

    public boolean gameOver;

    /**
     * Set together with gameOver on the first crash and cleared by finishRound, so statistics are
     * recorded exactly once per round.
     */
    public boolean pendingResults;

    /**
     * Set by spawnSnake when a kind-10 snake appears; the level 3 special timer can force a spawn
     * only while this is false.
     */
    public boolean specialSpawned;

    /**
     * Repeat timer for the held select key; the value 4 marks the frame on which a repeat fires.
     */
    public int selectCooldown;

    /**
     * Upper bound of slowLevel, read from the height of frame 1 of sprite 39 when a round starts.
     */
    public int slowMax;

    /**
     * Slow-motion amount held in reserve; it fills while slowDirection is 1 and is spent while it
     * is -1.
     */
    public int slowLevel;

    public int slowDirection;

    /**
     * Frame count that drives slowLevel while filling, and that goes negative to drain the reserve
     * while slowed.
     */
    public int slowStep;

    /**
     * Keeps slowDirection at -1 for at least 30 frames after each activation.
     */
    public int slowHold;

    /**
     * Frames left before spawn may place the next snake.
     */
    public int spawnDelay;

    /**
     * Index into the stage tables; it advances by one with each regular spawn until it reaches
     * lastStage, then stays there.
     */
    public int stage;

    /**
     * Ticks that must pass after lastSpecialTick before a kind-10 snake may be forced on level 3.
     */
    public int specialInterval;

    public int lastSpecialTick;

    /**
     * Counts calls to spawn, including waiting frames; it also drives the blinking of waiting
     * kind-10 snakes.
     */
    public int tick;

    /**
     * Highest stage index filled by addStage or repeatStage; the tables hold 500 entries, so it
     * must stay below 500.
     */
    public int lastStage;

    /**
     * Row 0 holds raw minimum and row 1 raw maximum spawn delays per stage; each is scaled by
     * delayScale percent and then divided by 65 to give frames, for example 3000 * 100 / 100 / 65
     * = 46.
     */
    public int[][] spawnDelayRange;

    /**
     * Percentage applied to raw spawn delays, set per level by applyLevelSpeed and rescaled by the
     * current speed.
     */
    public int delayScale;

    /**
     * Relative chance of each of the four groups, per stage, in the weighted draw in spawn;
     * laneWeights works the same way for the four entry points within a group.
     */
    public int[][] sideWeights;

    public int[][] laneWeights;

    /**
     * Kind of snake produced by each group; kind 10 never comes from here, only from entry points
     * 16 to 19.
     */
    public int[] sideKinds;

    /**
     * Entry point (0 to 15) used by each group for each lane; spawn maps the entry point to a
     * start position and heading.
     */
    public int[][] sideLanes;

    /**
     * When true (levels 0 and 2), updateSpeedLevel adds an extra speedup every 50 points once the
     * last stage has been reached.
     */
    public boolean accelerateLate;

    /**
     * Number of times each new spawnDelay is multiplied by speedFactor percent.
     */
    public int speedLevel;

    public int speedFactor;

    public int speedupInterval;

    public int speedupLimit;

    /**
     * Index 0 holds the previous spawn's group, and lastLanes[0] its lane; spawn redraws to avoid
     * repeating both.
     */
    public int[] lastSides;

    public int[] lastLanes;

    /**
     * Passed to Engine.drawNumber with the current score while the round runs; bestHighlight plays
     * the same role for the best score afterwards.
     */
    public int scoreHighlight;

    public int bestHighlight;

    /**
     * Allocates every array at a fixed size (500 stages, four gates, four sides with two variants
     * each), sets default speedup tuning and calls reset(false). reset reads Engine.layout, so
     * Engine.layout must be filled before construction.
     */
    public GameField() {
        int i;
        for (i = 0; i < SNAKE_COUNT; i++)
            snakes[i] = new Snake();
        gates = new int[4][];
        for (i = 0; i < 4; i++)
            gates[i] = new int[9];
        crashCounts = new int[11];
        entryPaths = new int[4][][][];
        for (i = 0; i < 4; i++) {
            entryPaths[i] = new int[2][][];
            for (int j = 0; j < 2; j++) {
                entryPaths[i][j] = new int[2][];
                for (int k = 0; k < 2; k++) {
                    entryPaths[i][j][k] = new int[6];
                    for (int m = 0; m < 6; m++)
                        entryPaths[i][j][k][m] = 0;
                }
            }
        }
        entryMasks = new int[4][];
        for (i = 0; i < 4; i++) {
            entryMasks[i] = new int[2];
            for (int j = 0; j < 2; j++)
                entryMasks[i][j] = 0;
        }
        spawnDelayRange = new int[2][];
        for (i = 1; i >= 0; i--)
            spawnDelayRange[i] = new int[500];
        sideWeights = new int[4][];
        laneWeights = new int[4][];
        sideKinds = new int[4];
        sideLanes = new int[4][];
        for (i = 3; i >= 0; i--) {
            sideWeights[i] = new int[500];
            laneWeights[i] = new int[500];
            sideLanes[i] = new int[4];
        }
        lastSides = new int[2];
        lastLanes = new int[2];
        speedFactor = 97;
        speedupInterval = 10;
        speedupLimit = 100;
        reset(false);
    }

    /**
     * Clears all round state. With start false it only zeroes the fields; with start true it also
     * builds gates, entry paths and level tables from the current Engine.level and Engine.layout
     * and draws the first spawn delay. Every table is cleared first, so stale stages from an
     * earlier, longer level cannot leak into a shorter one.
     */
    public final void reset(boolean start) {
        pendingMessageId = -1;
        messageId = -1;
        messageHold = 0;
        messageOffset = 0;
        slowMax = 0;
        slowLevel = 0;
        slowDirection = 1;
        slowStep = 0;
        slowHold = 0;
        phase = PHASE_INTRO;
        for (int i = 0; i < SNAKE_COUNT; i++)
            snakes[i].reset();
        maxSnakes = 0;
        for (int i = 0; i < 11; i++)
            crashCounts[i] = 0;
        selected = 0;
        manualSelect = false;
        snakeCount = 0;
        // Integer percentage of Engine.layout[8]; for example, 133 gives 75 * 133 / 100 = 99. The
        // same formula is used in every comparison, so it stays consistent.
        speed = 75 * Engine.layout[8] / 100;
        baseSpeed = 75 * Engine.layout[8] / 100;
        score = 0;
        frameCounter = 64000;
        endDelay = 30;
        resultDelay = 60;
        gameOver = false;
        pendingResults = false;
        Engine.menuIndex = 0;
        specialSpawned = false;
        selectCooldown = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 9; j++)
                gates[i][j] = 0;
        }
        spawnDelay = 0;
        stage = 0;
        tick = 0;
        lastSpecialTick = tick;
        specialInterval = 0;
        lastStage = 0;
        delayScale = 100;
        for (int i = 1; i >= 0; i--) {
            for (int j = 499; j >= 0; j--)
                spawnDelayRange[i][j] = 0;
        }
        for (int i = 3; i >= 0; i--) {
            sideKinds[i] = 0;
            for (int j = 499; j >= 0; j--) {
                sideWeights[i][j] = 0;
                laneWeights[i][j] = 0;
            }
            for (int j = 3; j >= 0; j--)
                sideLanes[i][j] = 0;
        }
        // Index 0 starts at -1 so no group and lane pair counts as a repeat; the tries == 100 test
        // in spawn forces the first draw anyway.
        for (int i = 1; i >= 0; i--) {
            lastSides[i] = -1;
            lastLanes[i] = -1;
        }
        accelerateLate = false;
        speedLevel = 0;
        // Order matters here: setupEntryPaths copies gates[0] and gates[1], so setupGates must run
        // first, and the spawn delay below needs both the tables from setupLevel and the
        // delayScale from applyLevelSpeed.
        if (start) {
            setupGates();
            setupEntryPaths();
            slowMax = Engine.sprites[39].frameHeight(1);
            slowLevel = 0;
            slowDirection = 1;
            setupLevel();
            applyLevelSpeed();
            // Draws the first delay from the stage 0 range, inclusive. On level 3, stage 0 is 2200
            // to 2700 and delayScale is 140, giving 3080 / 65 = 47 to 3780 / 65 = 58 frames. On
            // levels 0 to 2, stage 0 is 0 to 0, so the first snake appears on the first spawn
            // call.
            if (spawnDelayRange[1][stage] > spawnDelayRange[0][stage])
                spawnDelay = spawnDelayRange[0][stage] * delayScale / 100 / 65
                        + (Engine.random.nextInt() & 0x7fffffff) % (spawnDelayRange[1][stage] * delayScale / 100 / 65 - spawnDelayRange[0][stage] * delayScale / 100 / 65 + 1);
            else
                spawnDelay = spawnDelayRange[1][stage] * delayScale / 100 / 65;
            // Level 3 forces its first kind-10 snake after 15 to 30 ticks.
            if (Engine.level == 3) {
                lastSpecialTick = tick;
                specialInterval = 15 + (Engine.random.nextInt() & 0x7fffffff) % 16;
            }
        }
        Engine.focusIndex = -1;
        scoreHighlight = 0;
        bestHighlight = 0;
    }

    /**
     * Sets speedFactor and delayScale for Engine.level, then multiplies delayScale by normal speed
     * divided by baseSpeed. At double speed, level 1's 100 becomes 100 * 75 / 150 = 50 (with
     * layout[8] = 100). spawn calls this before every delay, so a speed toggle takes effect at the
     * next spawn. A level outside 0 to 3 keeps the previous factors.
     */
    private void applyLevelSpeed() {
        switch (Engine.level) {
            case 0:
                speedFactor = 97;
                delayScale = 160;
                break;
            case 1:
                speedFactor = 94;
                delayScale = 100;
                break;
            case 2:
                speedFactor = 98;
                delayScale = 140;
                break;
            case 3:
                speedFactor = 98;
                delayScale = 140;
                break;
        }
        // spawn delays scale with the chosen speed
        delayScale = delayScale * (75 * Engine.layout[8] / 100) / baseSpeed;
    }

    /**
     * For the current level, fills the stage tables and assigns each group a kind and four entry
     * points. Entry points 0 to 3 lie on the top edge, 4 to 7 on the right, 8 to 11 on the bottom
     * and 12 to 15 on the left, so a group can mix edges. In each level, the four groups together
     * use every entry point from 0 to 15 exactly once.
     */
    private void setupLevel() {
        switch (Engine.level) {
            case 0:
                accelerateLate = true;
                setupStagesLevel0();
                sideKinds[0] = 4;
                sideLanes[0][0] = 0;
                sideLanes[0][1] = 3;
                sideLanes[0][2] = 6;
                sideLanes[0][3] = 8;
                sideKinds[1] = 9;
                sideLanes[1][0] = 1;
                sideLanes[1][1] = 5;
                sideLanes[1][2] = 10;
                sideLanes[1][3] = 14;
                sideKinds[2] = 6;
                sideLanes[2][0] = 2;
                sideLanes[2][1] = 11;
                sideLanes[2][2] = 9;
                sideLanes[2][3] = 13;
                sideKinds[3] = 2;
                sideLanes[3][0] = 4;
                sideLanes[3][1] = 7;
                sideLanes[3][2] = 15;
                sideLanes[3][3] = 12;
                break;
            case 1:
                setupStagesLevel1();
                sideKinds[0] = 5;
                sideLanes[0][0] = 1;
                sideLanes[0][1] = 6;
                sideLanes[0][2] = 10;
                sideLanes[0][3] = 14;
                sideKinds[1] = 8;
                sideLanes[1][0] = 2;
                sideLanes[1][1] = 5;
                sideLanes[1][2] = 9;
                sideLanes[1][3] = 13;
                sideKinds[2] = 1;
                sideLanes[2][0] = 0;
                sideLanes[2][1] = 3;
                sideLanes[2][2] = 11;
                sideLanes[2][3] = 8;
                sideKinds[3] = 3;
                sideLanes[3][0] = 4;
                sideLanes[3][1] = 7;
                sideLanes[3][2] = 15;
                sideLanes[3][3] = 12;
                break;
            case 2:
                accelerateLate = true;
                setupStagesLevel2();
                sideKinds[0] = 7;
                sideLanes[0][0] = 3;
                sideLanes[0][1] = 7;
                sideLanes[0][2] = 9;
                sideLanes[0][3] = 13;
                sideKinds[1] = 8;
                sideLanes[1][0] = 0;
                sideLanes[1][1] = 4;
                sideLanes[1][2] = 11;
                sideLanes[1][3] = 15;
                sideKinds[2] = 1;
                sideLanes[2][0] = 2;
                sideLanes[2][1] = 5;
                sideLanes[2][2] = 10;
                sideLanes[2][3] = 14;
                sideKinds[3] = 3;
                sideLanes[3][0] = 1;
                sideLanes[3][1] = 6;
                sideLanes[3][2] = 8;
                sideLanes[3][3] = 12;
                break;
            case 3:
                setupStagesLevel3();
                sideKinds[0] = 5;
                sideLanes[0][0] = 0;
                sideLanes[0][1] = 4;
                sideLanes[0][2] = 11;
                sideLanes[0][3] = 15;
                sideKinds[1] = 8;
                sideLanes[1][0] = 1;
                sideLanes[1][1] = 5;
                sideLanes[1][2] = 10;
                sideLanes[1][3] = 14;
                sideKinds[2] = 1;
                sideLanes[2][0] = 2;
                sideLanes[2][1] = 6;
                sideLanes[2][2] = 9;
                sideLanes[2][3] = 13;
                sideKinds[3] = 3;
                sideLanes[3][0] = 3;
                sideLanes[3][1] = 7;
                sideLanes[3][2] = 8;
                sideLanes[3][3] = 12;
                break;
        }
    }

    /**
     * Does nothing until the sprites and the field sprite are loaded. The reference point is the
     * midpoint of the span from layout[4] + 3 to layout[4] + layout[2] - 3, with the same for y
     * using layout[5] and layout[3]. Each gate point is that midpoint minus the offset of frame
     * gateFrames[i] + 1, + 2 or + 3.
     */
    private void setupGates() {
        if (Engine.sprites != null) {
            if (Engine.sprites[Engine.fieldSpriteIndex] != null) {
                int sprite = Engine.fieldSpriteIndex;
                Engine.gateAnim.setSprite(sprite);
                Engine.gateAnim.animation = Engine.gateAnimation0;
                Engine.gateAnim.setPosition((Engine.layout[4] + 3 + ((Engine.layout[2] - 6) >> 1)), (Engine.layout[5] + 3 + ((Engine.layout[3] - 6) >> 1)));
                for (int i = 0; i < 4; i++) {
                    if (i < 2) {
                        // Rows 0 and 1 take their [0,1] point from frame + 3; rows 2 and 3 take it
                        // from frame + 1, the same as their [2,3] point.
                        gates[i][0] = (Engine.layout[4] + 3 + ((Engine.layout[2] - 6) >> 1) - Engine.sprites[sprite].offsetX((Engine.gateFrames[i]) + 3));
                        gates[i][1] = (Engine.layout[5] + 3 + ((Engine.layout[3] - 6) >> 1) - Engine.sprites[sprite].offsetY((Engine.gateFrames[i]) + 3));
                    } else {
                        gates[i][0] = (Engine.layout[4] + 3 + ((Engine.layout[2] - 6) >> 1) - Engine.sprites[sprite].offsetX((Engine.gateFrames[i]) + 1));
                        gates[i][1] = (Engine.layout[5] + 3 + ((Engine.layout[3] - 6) >> 1) - Engine.sprites[sprite].offsetY((Engine.gateFrames[i]) + 1));
                    }
                    gates[i][2] = (Engine.layout[4] + 3 + ((Engine.layout[2] - 6) >> 1) - Engine.sprites[sprite].offsetX((Engine.gateFrames[i]) + 1));
                    gates[i][3] = (Engine.layout[5] + 3 + ((Engine.layout[3] - 6) >> 1) - Engine.sprites[sprite].offsetY((Engine.gateFrames[i]) + 1));
                    gates[i][4] = (Engine.layout[4] + 3 + ((Engine.layout[2] - 6) >> 1) - Engine.sprites[sprite].offsetX((Engine.gateFrames[i]) + 2));
                    gates[i][5] = (Engine.layout[5] + 3 + ((Engine.layout[3] - 6) >> 1) - Engine.sprites[sprite].offsetY((Engine.gateFrames[i]) + 2));
                    // Squared distance doubled; for points 3 apart in x and 4 apart in y, it is (9
                    // + 16) * 2 = 50.
                    gates[i][6] = ((gates[i][2] - gates[i][4])
                            * (gates[i][2] - gates[i][4])
                            + (gates[i][3] - gates[i][5])
                            * (gates[i][3] - gates[i][5]))
                            * 2;
                    // Extends the [4,5] to [2,3] direction twice more past [2,3]: [2,3] = (100,
                    // 50) and [4,5] = (90, 50) give (120, 50). setupEntryPaths reads this only for
                    // rows 0 and 1.
                    if (i < 2) {
                        gates[i][7] = gates[i][2] + 2 * (gates[i][2] - gates[i][4]);
                        gates[i][8] = (gates[i][3] + 2 * (gates[i][3] - gates[i][5]));
                    } else
                        gates[i][7] = gates[i][8] = -1;
                }
            }
        }
    }

    /**
     * Each path's points 0 to 3 come from layout offsets relative to the field midpoint, at index
     * 77 + 16 * side + 8 * variant + 2 * point + axis. For example, side 1, variant 1, point 0, x
     * reads layout[101]. Point 4 is the gate's extended point [7,8], and point 5 is its [0,1]
     * point. Both variants of side 0 use gate 0, both of side 2 use gate 1, and sides 1 and 3 use
     * gate 1 in variant 0 and gate 0 in variant 1.
     */
    private void setupEntryPaths() {
        entryPaths[0][0][0][0] = (Engine.layout[77] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[0][0][1][0] = (Engine.layout[78] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[0][0][0][1] = (Engine.layout[79] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[0][0][1][1] = (Engine.layout[80] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[0][0][0][2] = (Engine.layout[81] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[0][0][1][2] = (Engine.layout[82] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[0][0][0][3] = (Engine.layout[83] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[0][0][1][3] = (Engine.layout[84] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[0][0][0][4] = gates[0][7];
        entryPaths[0][0][1][4] = gates[0][8];
        entryPaths[0][0][0][5] = gates[0][0];
        entryPaths[0][0][1][5] = gates[0][1];
        // Mask bit 1 pairs with gate 0 and bit 2 with gate 1; drawOpenGates tests bit i for gate
        // i.
        entryMasks[0][0] = 1;
        entryPaths[0][1][0][0] = (Engine.layout[85] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[0][1][1][0] = (Engine.layout[86] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[0][1][0][1] = (Engine.layout[87] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[0][1][1][1] = (Engine.layout[88] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[0][1][0][2] = (Engine.layout[89] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[0][1][1][2] = (Engine.layout[90] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[0][1][0][3] = (Engine.layout[91] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[0][1][1][3] = (Engine.layout[92] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[0][1][0][4] = gates[0][7];
        entryPaths[0][1][1][4] = gates[0][8];
        entryPaths[0][1][0][5] = gates[0][0];
        entryPaths[0][1][1][5] = gates[0][1];
        entryMasks[0][1] = 1;
        entryPaths[1][0][0][0] = (Engine.layout[93] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[1][0][1][0] = (Engine.layout[94] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[1][0][0][1] = (Engine.layout[95] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[1][0][1][1] = (Engine.layout[96] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[1][0][0][2] = (Engine.layout[97] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[1][0][1][2] = (Engine.layout[98] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[1][0][0][3] = (Engine.layout[99] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[1][0][1][3] = (Engine.layout[100] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[1][0][0][4] = gates[1][7];
        entryPaths[1][0][1][4] = gates[1][8];
        entryPaths[1][0][0][5] = gates[1][0];
        entryPaths[1][0][1][5] = gates[1][1];
        entryMasks[1][0] = 2;
        entryPaths[1][1][0][0] = (Engine.layout[101] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[1][1][1][0] = (Engine.layout[102] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[1][1][0][1] = (Engine.layout[103] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[1][1][1][1] = (Engine.layout[104] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[1][1][0][2] = (Engine.layout[105] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[1][1][1][2] = (Engine.layout[106] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[1][1][0][3] = (Engine.layout[107] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[1][1][1][3] = (Engine.layout[108] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[1][1][0][4] = gates[0][7];
        entryPaths[1][1][1][4] = gates[0][8];
        entryPaths[1][1][0][5] = gates[0][0];
        entryPaths[1][1][1][5] = gates[0][1];
        entryMasks[1][1] = 1;
        entryPaths[2][0][0][0] = (Engine.layout[109] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[2][0][1][0] = (Engine.layout[110] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[2][0][0][1] = (Engine.layout[111] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[2][0][1][1] = (Engine.layout[112] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[2][0][0][2] = (Engine.layout[113] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[2][0][1][2] = (Engine.layout[114] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[2][0][0][3] = (Engine.layout[115] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[2][0][1][3] = (Engine.layout[116] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[2][0][0][4] = gates[1][7];
        entryPaths[2][0][1][4] = gates[1][8];
        entryPaths[2][0][0][5] = gates[1][0];
        entryPaths[2][0][1][5] = gates[1][1];
        entryMasks[2][0] = 2;
        entryPaths[2][1][0][0] = (Engine.layout[117] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[2][1][1][0] = (Engine.layout[118] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[2][1][0][1] = (Engine.layout[119] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[2][1][1][1] = (Engine.layout[120] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[2][1][0][2] = (Engine.layout[121] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[2][1][1][2] = (Engine.layout[122] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[2][1][0][3] = (Engine.layout[123] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[2][1][1][3] = (Engine.layout[124] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[2][1][0][4] = gates[1][7];
        entryPaths[2][1][1][4] = gates[1][8];
        entryPaths[2][1][0][5] = gates[1][0];
        entryPaths[2][1][1][5] = gates[1][1];
        entryMasks[2][1] = 2;
        entryPaths[3][0][0][0] = (Engine.layout[125] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[3][0][1][0] = (Engine.layout[126] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[3][0][0][1] = (Engine.layout[127] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[3][0][1][1] = (Engine.layout[128] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[3][0][0][2] = (Engine.layout[129] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[3][0][1][2] = (Engine.layout[130] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[3][0][0][3] = (Engine.layout[131] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[3][0][1][3] = (Engine.layout[132] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[3][0][0][4] = gates[1][7];
        entryPaths[3][0][1][4] = gates[1][8];
        entryPaths[3][0][0][5] = gates[1][0];
        entryPaths[3][0][1][5] = gates[1][1];
        entryMasks[3][0] = 2;
        entryPaths[3][1][0][0] = (Engine.layout[133] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[3][1][1][0] = (Engine.layout[134] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[3][1][0][1] = (Engine.layout[135] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[3][1][1][1] = (Engine.layout[136] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[3][1][0][2] = (Engine.layout[137] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[3][1][1][2] = (Engine.layout[138] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[3][1][0][3] = (Engine.layout[139] + (Engine.layout[4] + 3) + ((Engine.layout[2] - 6) >> 1));
        entryPaths[3][1][1][3] = (Engine.layout[140] + (Engine.layout[5] + 3) + ((Engine.layout[3] - 6) >> 1));
        entryPaths[3][1][0][4] = gates[0][7];
        entryPaths[3][1][1][4] = gates[0][8];
        entryPaths[3][1][0][5] = gates[0][0];
        entryPaths[3][1][1][5] = gates[0][1];
        entryMasks[3][1] = 1;
    }

    /**
     * Draws in layering order, each step covering the ones before it: field image, open gates,
     * message, HUD, snakes, border frame. Unless Engine.screenState is 70, snakes in state 1 and
     * the number labels are drawn on top. The Engine overlay comes last.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, (Engine.layout[0]), (Engine.layout[1]));
        graphics.drawImage(Engine.fieldImage, (Engine.layout[4] + 3 + ((Engine.layout[2] - 6) >> 1)),
                (Engine.layout[5] + 3 + ((Engine.layout[3] - 6) >> 1)), Graphics.VCENTER | Graphics.HCENTER);
        drawOpenGates(graphics);
        drawMessage(graphics);
        drawHud(graphics);
        drawSnakes(graphics);
        drawFrame(graphics);
        if (Engine.screenState != 70) {
            drawLifted(graphics);
            drawSelectionLabels(graphics);
        }
        Engine.drawOverlay(graphics);
    }

    private void drawMessage(Graphics graphics) {
        if (messageId != -1) {
            Engine.setTextStyle(0, Engine.layout[24]);
            // y is the base plus messageOffset, so as updateMessage shrinks the offset the text
            // moves up.
            Engine.drawTextId(graphics, messageId, (Engine.layout[4] + 3 + ((Engine.layout[2] - 6) >> 1)),
                    (Engine.layout[5] + 3 + Engine.layout[61] + messageOffset), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The current score is right-aligned near the right edge, layout[59] in from the inner border
     * plus layout[62]; the best score for the level is left-aligned the same distance from the
     * left edge.
     */
    private void drawHud(Graphics graphics) {
        int rightEdge = Engine.layout[4] + 3 + ((Engine.layout[2] - 6) - Engine.layout[59]);
        int scoreX = rightEdge + Engine.layout[62];
        // while the round runs the current score is highlighted, afterwards the best score
        if (endDelay != 0) {
            Engine.drawNumber(graphics, 2, scoreHighlight, score, scoreX, (Engine.layout[5] + 3 + Engine.layout[61]), false,
                    Graphics.RIGHT);
            Engine.drawNumber(graphics, 0, 0, Engine.bestScores[Engine.level], (Engine.layout[4] + 3 + Engine.layout[59] + Engine.layout[62]),
                    (Engine.layout[5] + 3 + Engine.layout[61]), false, Graphics.LEFT);
        } else {
            Engine.drawNumber(graphics, 0, 0, score, scoreX, (Engine.layout[5] + 3 + Engine.layout[61]), false,
                    Graphics.RIGHT);
            Engine.drawNumber(graphics, 2, bestHighlight, Engine.bestScores[Engine.level], (Engine.layout[4] + 3 + Engine.layout[59] + Engine.layout[62]),
                    (Engine.layout[5] + 3 + Engine.layout[61]), false, Graphics.LEFT);
        }
        // Frame 12 of sprite 4 is shown at normal speed and frame 10 otherwise. At 150 percent,
        // while Screens.blinkOn() is true, the frame alternates with the next one every 21 frames
        // of Screens.frameCount.
        int icon;
        if (Engine.field.baseSpeed == 75 * Engine.layout[8] / 100)
            icon = 12;
        else
            icon = 10;
        Engine.setTextStyle(0, Engine.layout[24]);
        int iconX = (Engine.layout[4] + 3 + ((Engine.layout[2] - 6) >> 1));
        int iconY = (Engine.layout[5] + 3 + Engine.layout[61] + (Engine.textHeight >> 1));
        if (baseSpeed == 150 * Engine.layout[8] / 100) {
            if (Screens.blinkOn())
                icon += ((Screens.frameCount / 21) % 2);
            Engine.sprites[4].draw(graphics, icon, iconX, iconY, 0);
        } else
            Engine.sprites[4].draw(graphics, icon, iconX, iconY, 0);
    }

    /**
     * A gate is drawn only while the selected snake is in state 4 and its gateMask has bit i set;
     * selected is checked against -1 before it is used as an index.
     */
    private void drawOpenGates(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            if (selected != -1 && (snakes[selected].gateMask >> i & 1) == 1
                    && snakes[selected].state == 4) {
                Engine.sprites[Engine.fieldSpriteIndex].draw(graphics, Engine.gateFrames[i],
                        (Engine.layout[4] + 3 + ((Engine.layout[2] - 6) >> 1)),
                        (Engine.layout[5] + 3 + ((Engine.layout[3] - 6) >> 1)), 0);
                Engine.gateAnim.setSprite(Engine.fieldSpriteIndex);
                // The gate animation shows only for gates 0 and 1 and only while score is below
                // 20, the same limit under which updatePlaying advances it.
                if ((i == 0 || i == 1) && score < 20) {
                    Engine.gateAnim.animation = (i == 0 ? Engine.gateAnimation0 : Engine.gateAnimation1);
                    Engine.gateAnim.setPosition((Engine.layout[4] + 3 + ((Engine.layout[2] - 6) >> 1)),
                            (Engine.layout[5] + 3 + ((Engine.layout[3] - 6) >> 1)));
                    Engine.gateAnim.paint(graphics);
                }
            }
        }
    }

    /**
     * Layering inside the snake pass: markers and overlays first, then trails, then state-5
     * snakes, then all other snakes except state 1, which drawLifted paints later above the frame.
     */
    private void drawSnakes(Graphics graphics) {
        for (int i = 7; i >= 0; i--) {
            if (snakes[i].marked) {
                Engine.sprites[42].draw(graphics, 0, (snakes[i].x),
                        (snakes[i].y), 0);
            }
            // Waiting kind-10 snakes get an extra frame 0 on 8 of every 12 ticks: tick / 4 % 3 is
            // 0 for ticks 0 to 3 and nonzero for ticks 4 to 11.
            if (tick / 4 % 3 != 0 && snakes[i].kind == 10
                    && snakes[i].state == 3) {
                Engine.sprites[snakes[i].spriteIndex].draw(graphics, 0,
                        (snakes[i].x), (snakes[i].y), 0);
            }
            // The warning frame needs both the near-miss flag from this frame's collision check
            // and a warning timer still running.
            if (snakes[i].nearMiss && snakes[i].warningTimer > 0) {
                Engine.sprites[snakes[i].spriteIndex].draw(graphics, 1, (snakes[i].x),
                        (snakes[i].y), 0);
            }
        }
        for (int i = 7; i >= 0; i--) {
            snakes[i].drawTrail(graphics);
        }
        // Restores the full clip after the trails and before the bodies are drawn.
        graphics.setClip(0, 0, (Engine.layout[0]), (Engine.layout[1]));
        for (int i = 7; i >= 0; i--) {
            if (snakes[i].state == 5)
                snakes[i].draw(graphics);
        }
        for (int i = 7; i >= 0; i--) {
            if (snakes[i].state != 1
                    && snakes[i].state != 5)
                snakes[i].draw(graphics);
        }
    }

    /**
     * Labels appear only in manual mode with nothing selected, on waiting non-special snakes. Each
     * label is the character of "12346789" at the snake's index; for example, index 4 shows 6, the
     * index selectByKey ties to key mask 64. Style 256 is drawn one pixel down-right first, then
     * style 0 on top.
     */
    public final void drawSelectionLabels(Graphics graphics) {
        if (!gameOver) {
            if (selected == -1 && manualSelect) {
                for (int i = 7; i >= 0; i--) {
                    if (snakes[i].state == 3 && snakes[i].kind != 10) {
                        Engine.setTextStyle(256, Engine.layout[24]);
                        Engine.drawText(graphics, "" + ("" + "12346789".charAt(i)), snakes[i].x + 1,
                                snakes[i].y + 1, Graphics.HCENTER | Graphics.VCENTER);
                        Engine.setTextStyle(0, Engine.layout[24]);
                        Engine.drawText(graphics, "" + ("" + "12346789".charAt(i)), snakes[i].x,
                                snakes[i].y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
    }

    /**
     * Draws a 3-pixel border in three passes from outside in. Pass 2 covers all three rows, pass 1
     * the inner two and pass 0 only the innermost, so each colour shows in one row. The top and
     * left bands end at the inner edge because their thickness is 3 - inset. Sprite 9 frames 0 and
     * 1 then cap the two top corners.
     */
    private static void drawFrame(Graphics graphics) {
        for (int pass = 2; pass >= 0; pass--) {
            int insetX = 0;
            int insetY = 0;
            int color = 7500139;
            switch (pass) {
                case 0:
                    color = 2697511;
                    insetX = insetY = 2;
                    break;
                case 1:
                    color = 5395021;
                    insetX = insetY = 1;
                    break;
            }
            graphics.setColor(color);
            graphics.fillRect((Engine.layout[4] + insetX), (Engine.layout[5] + insetY), ((Engine.layout[2] - 2 * insetX)),
                    3 - insetY);
            graphics.fillRect((Engine.layout[4] + insetX), (Engine.layout[5] + Engine.layout[3] - 3),
                    ((Engine.layout[2] - 2 * insetX)), 3 - insetY);
            graphics.fillRect((Engine.layout[4] + insetX), (Engine.layout[5] + insetY), 3 - insetX, ((Engine.layout[3] - 2 * insetY)));
            graphics.fillRect((Engine.layout[4] + Engine.layout[2] - 3), (Engine.layout[5] + insetY), 3 - insetX,
                    ((Engine.layout[3] - 2 * insetY)));
        }
        Engine.sprites[9].draw(graphics, 0, (Engine.layout[4] + 1), (Engine.layout[5] + 1), 0);
        Engine.sprites[9].draw(graphics, 1, (Engine.layout[4] + (Engine.layout[2]) - 1), (Engine.layout[5] + 1), 0);
    }

    public final void drawLifted(Graphics graphics) {
        for (int i = 7; i >= 0; i--) {
            if (snakes[i].state == 1)
                snakes[i].draw(graphics);
        }
    }

    /**
     * Background and score box appear at once on a new record, otherwise only after resultDelay
     * reaches 0; the condition reduces to newRecord or resultDelay == 0. The badge from sprite 40
     * is always drawn: frame 0 for a record, frame 1 otherwise. It sits one badge height plus one
     * text line above layout[44], which is measured from layout[5].
     */
    public final void drawResults(Graphics graphics) {
        Sprite badge = Engine.sprites[38];
        int badgeHeight = badge.frameHeight(0);
        Engine.setTextStyle(0, Engine.layout[24]);
        int textHeight = Screens.fontHeight(Screens.font);
        if ((!Engine.newRecord && resultDelay == 0)
                || Engine.newRecord) {
            Screens.drawBackground(graphics);
            int boxY = (Engine.layout[5] + Engine.layout[44] - (badgeHeight >> 1) - textHeight);
            Engine.drawScoreBox(graphics, (Engine.layout[2] / 2 - Engine.layout[53]), boxY, 256, 144,
                    (Engine.lastScores)[Engine.level], false);
        }
        if (Engine.newRecord)
            Engine.sprites[40].draw(graphics, 0, (Engine.layout[4] + Engine.layout[2] / 2),
                    (Engine.layout[5] + Engine.layout[44] - badgeHeight - textHeight), 0);
        else
            Engine.sprites[40].draw(graphics, 1, (Engine.layout[4] + Engine.layout[2] / 2),
                    (Engine.layout[5] + Engine.layout[44] - badgeHeight - textHeight), 0);
    }

    /**
     * Called once per playing frame before gameOver. It either counts spawnDelay down or fills the
     * lowest free slot (state 0) with one new snake, then draws the next delay. It never spawns
     * more than one snake per call.
     */
    private void spawn() {
        tick++;
        // Waits while the delay runs, unless on level 3 the special interval has elapsed with no
        // kind-10 snake yet, which forces an early spawn. When all slots are busy the delay stays
        // at 0, so spawning resumes as soon as a slot frees.
        if (spawnDelay > 0 && (tick - lastSpecialTick <= specialInterval || Engine.level != 3 || specialSpawned)) {
            spawnDelay--;
        } else if (snakeCount < SNAKE_COUNT) {
            for (int index = 0; index < SNAKE_COUNT; index++) {
                if ((snakes[index].state) == 0) {
                    // Random offset 2 to 6, rotated per edge below: top adds 8 (10 to 14), right
                    // adds 12 mod 16 (14, 15, 0, 1, 2), bottom keeps 2 to 6, left adds 4 (6 to
                    // 10).
                    int heading = 2 + (Engine.random.nextInt() & 0x7fffffff) % 5;
                    int side = -1;
                    int lane = -1;
                    // The loop always runs at least once because of the tries == 100 test. It
                    // redraws while both group and lane equal the previous spawn's, up to 100
                    // draws, after which a repeat is accepted.
                    int tries = 100;
                    // avoid repeating the previous side and lane
                    while (((lastSides[0] == side && lastLanes[0] == lane) || tries == 100) && tries > 0) {
                        tries--;
                        // A forced special spawn uses group 4, which sends the lane to entry
                        // points 16 to 19, and schedules the next one 461 to 1230 ticks later.
                        if (tick - lastSpecialTick > specialInterval && Engine.level == 3 && !specialSpawned) {
                            lastSpecialTick = tick;
                            specialInterval = (461 + (Engine.random.nextInt() & 0x7fffffff)
                                    % 770);
                            side = 4;
                        } else {
                            int total = 0;
                            for (int k = 0; k < 4; k++)
                                total += sideWeights[k][stage];
                            // Weighted draw. pick runs from 0 to total inclusive, and the first
                            // nonzero entry whose weight reaches the remaining pick wins. For
                            // example, weights 80,60,100,120 give a total of 360; pick 150 passes
                            // 80, leaving 70, passes 60, leaving 10, and stops at index 2. Because
                            // pick never exceeds total, k stays below 4. All-zero weights give
                            // index 0.
                            int pick = (Engine.random.nextInt() & 0x7fffffff) % (total + 1);
                            // With total above zero, a zero-weight entry is always skipped, even
                            // when pick is 0.
                            int k = 0;
                            while (sideWeights[k][stage] < pick || sideWeights[k][stage] == 0 && total > 0) {
                                pick -= sideWeights[k][stage];
                                k++;
                            }
                            side = k;
                        }
                        // Same weighted draw over the four lane weights. With lane weights 0, 0,
                        // 100, 0 (level 3, stage 1), every pick from 0 to 100 skips lanes 0 and 1
                        // and stops at lane 2.
                        int total = 0;
                        for (int k = 0; k < 4; k++)
                            total += laneWeights[k][stage];
                        int pick = (Engine.random.nextInt() & 0x7fffffff) % (total + 1);
                        int k = 0;
                        while (laneWeights[k][stage] < pick || laneWeights[k][stage] == 0 && total > 0) {
                            pick -= laneWeights[k][stage];
                            k++;
                        }
                        lane = k;
                    }
                    lastSides[0] = side;
                    lastLanes[0] = lane;
                    // Forced special spawns do not advance the stage. So the weights of stage k
                    // choose the (k + 1)th regular snake, and the delay range of stage k + 1 sets
                    // the wait after it.
                    if (stage < lastStage && side != 4)
                        stage++;
                    applyLevelSpeed();
                    // Level 1, stage 1 (6000 to 8000) at delayScale 100 gives 92 to 123 frames
                    // inclusive. Level 0's final stage, 3000 at scale 160, gives a fixed 73.
                    if (spawnDelayRange[1][stage] > spawnDelayRange[0][stage])
                        spawnDelay = (spawnDelayRange[0][stage] * delayScale / 100 / 65 + (Engine.random.nextInt() & 0x7fffffff)
                                % (spawnDelayRange[1][stage] * delayScale / 100 / 65 - spawnDelayRange[0][stage] * delayScale / 100 / 65 + 1));
                    else
                        spawnDelay = spawnDelayRange[1][stage] * delayScale / 100 / 65;
                    // Each speed level scales the delay by speedFactor percent, rounded to
                    // nearest. A delay of 100 at factor 94 becomes 94 after one level and (94 * 94
                    // + 50) / 100 = 88 after two.
                    for (int k = 0; k < speedLevel; k++)
                        spawnDelay = (spawnDelay * speedFactor + 50) / 100;
                    int entry = 0;
                    // Special lanes 0 to 3 map to entry points 19, 16, 17 and 18: the midpoints of
                    // the left, top, right and bottom edges.
                    if (side != 4)
                        entry = sideLanes[side][lane];
                    else {
                        switch (lane) {
                            case 0:
                                entry = 19;
                                break;
                            case 1:
                                entry = 16;
                                break;
                            case 2:
                                entry = 17;
                                break;
                            case 3:
                                entry = 18;
                                break;
                        }
                    }
                    int startX;
                    int startY;
                    int startHeading;
                    int kind;
                    // Start points lie on the inner border, at 25, 40, 60 or 75 percent along an
                    // edge for points 0 to 15 and at 50 percent for 16 to 19. Regular entries take
                    // their group's kind; 16 to 19 always give kind 10.
                    switch (entry) {
                        case 0:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6) * 25 / 100;
                            startY = Engine.layout[5] + 3;
                            startHeading = heading + 8;
                            kind = sideKinds[side];
                            break;
                        case 1:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6) * 40 / 100;
                            startY = Engine.layout[5] + 3;
                            startHeading = heading + 8;
                            kind = sideKinds[side];
                            break;
                        case 2:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6) * 60 / 100;
                            startY = Engine.layout[5] + 3;
                            startHeading = heading + 8;
                            kind = sideKinds[side];
                            break;
                        case 3:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6) * 75 / 100;
                            startY = Engine.layout[5] + 3;
                            startHeading = heading + 8;
                            kind = sideKinds[side];
                            break;
                        case 4:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6);
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6) * 25 / 100;
                            startHeading = (heading + 12) % 16;
                            kind = sideKinds[side];
                            break;
                        case 5:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6);
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6) * 40 / 100;
                            startHeading = (heading + 12) % 16;
                            kind = sideKinds[side];
                            break;
                        case 6:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6);
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6) * 60 / 100;
                            startHeading = (heading + 12) % 16;
                            kind = sideKinds[side];
                            break;
                        case 7:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6);
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6) * 75 / 100;
                            startHeading = (heading + 12) % 16;
                            kind = sideKinds[side];
                            break;
                        case 8:
                            // Entry 8 (bottom, 25 percent) turns headings 2 and 3 into 6 and 5,
                            // leaving only 4 to 6; entry 11 below does the mirror swap, leaving 2
                            // to 4.
                            if (heading == 2)
                                heading = 6;
                            if (heading == 3)
                                heading = 5;
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6) * 25 / 100;
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6);
                            startHeading = heading;
                            kind = sideKinds[side];
                            break;
                        case 9:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6) * 40 / 100;
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6);
                            startHeading = heading;
                            kind = sideKinds[side];
                            break;
                        case 10:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6) * 60 / 100;
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6);
                            startHeading = heading;
                            kind = sideKinds[side];
                            break;
                        case 11:
                            if (heading == 6)
                                heading = 2;
                            if (heading == 5)
                                heading = 3;
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6) * 75 / 100;
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6);
                            startHeading = heading;
                            kind = sideKinds[side];
                            break;
                        case 12:
                            startX = Engine.layout[4] + 3;
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6) * 25 / 100;
                            startHeading = heading + 4;
                            kind = sideKinds[side];
                            break;
                        case 13:
                            startX = Engine.layout[4] + 3;
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6) * 40 / 100;
                            startHeading = heading + 4;
                            kind = sideKinds[side];
                            break;
                        case 14:
                            startX = Engine.layout[4] + 3;
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6) * 60 / 100;
                            startHeading = heading + 4;
                            kind = sideKinds[side];
                            break;
                        case 15:
                            startX = Engine.layout[4] + 3;
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6) * 75 / 100;
                            startHeading = heading + 4;
                            kind = sideKinds[side];
                            break;
                        case 16:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6) * 50 / 100;
                            startY = Engine.layout[5] + 3;
                            startHeading = heading + 8;
                            kind = 10;
                            break;
                        case 17:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6);
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6) * 50 / 100;
                            startHeading = (heading + 12) % 16;
                            kind = 10;
                            break;
                        case 18:
                            startX = Engine.layout[4] + 3 + (Engine.layout[2] - 6) * 50 / 100;
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6);
                            startHeading = heading;
                            kind = 10;
                            break;
                        case 19:
                            startX = Engine.layout[4] + 3;
                            startY = Engine.layout[5] + 3 + (Engine.layout[3] - 6) * 50 / 100;
                            startHeading = heading + 4;
                            kind = 10;
                            break;
                        // Any other entry leaves the slot free but keeps the delay already drawn,
                        // so nothing spawns until it expires.
                        default:
                            return;
                    }
                    spawnSnake(index, startX, startY, startHeading, kind);
                    return;
                }
            }
        }
    }

    /**
     * Starts the snake in slot index and counts it. Regular snakes get a first target one step
     * along their heading. Kind-10 snakes instead get a dense path from the chosen entry path into
     * a gate, and that gate's bit is ORed into their gateMask.
     */
    private void spawnSnake(int index, int x, int y, int heading, int kind) {
        byte type = (byte) kind;
        int signX = 1;
        int signY = 1;
        int entrySide = 0;
        int variant = 0;
        int targetX;
        int targetY;
        // The edge is found by exact comparison with the border coordinates spawn used: top gives
        // side 0, right 1, bottom 2, left 3. These match entry points 16, 17, 18 and 19.
        if (type == 10) {
            if (y == (Engine.layout[5] + 3))
                entrySide = 0;
            else if (x == (Engine.layout[4] + 3 + ((Engine.layout[2] - 6))))
                entrySide = 1;
            else if (y == (Engine.layout[5] + 3 + ((Engine.layout[3] - 6))))
                entrySide = 2;
            else if (x == (Engine.layout[4] + 3))
                entrySide = 3;
            variant = (Engine.random.nextInt() & 0x7fffffff) % 2;
            targetX = entryPaths[entrySide][variant][0][0];
            targetY = entryPaths[entrySide][variant][1][0];
        } else {
            // 16 headings of 22.5 degrees each
            int angle = heading * 225 / 10;
            // The angle is heading * 22.5 truncated, for example heading 5 gives 112. y is negated
            // up to 180 degrees and x is negated up to 90 or above 270.
            if ((angle <= 90) || (angle > 90 && angle <= 180))
                signY = -1;
            if ((angle <= 90) || (angle > 270))
                signX = -1;
            boolean evenQuadrant = angle / 90 == 0 || angle / 90 == 2;
            int rest = angle % 90;
            // Quadrants 0 and 2 take x from cos and y from sin of the remainder, and quadrants 1
            // and 3 swap them. For heading 4, the angle is 90 and the remainder 0, so x uses
            // sin(0) and y uses cos(0). The trig value is divided by 10 after adding 5.
            targetX = (x + (signX * (evenQuadrant ? Engine.cos(rest) : Engine.sin(rest)) + 5) / 10);
            targetY = (y + (signY * (evenQuadrant ? Engine.sin(rest) : Engine.cos(rest)) + 5) / 10);
        }
        snakes[index].spawn(type, x, y, targetX, targetY, index);
        // The path starts from whatever spawn left in pathX[0] and pathY[0]. Path points 0 to 4
        // are then reached in segments of about 12 pixels, a point one eighth of the way to point
        // 5 is added, and point 5 itself ends the path.
        if (type == 10) {
            snakes[index].gateMask |= entryMasks[entrySide][variant];
            snakes[index].followsPath = true;
            int count = 0;
            // fill the path with points about 12 pixels apart
            for (int point = 0; point <= 4; point++) {
                // Each segment is measured from pathX[count], the stored end of the previous
                // segment.
                int dx = entryPaths[entrySide][variant][0][point] - snakes[index].pathX[count];
                int dy = entryPaths[entrySide][variant][1][point] - snakes[index].pathY[count];
                // Segment length in 12-pixel steps; dx = 36, dy = 0 gives 3 steps and points at
                // +12, +24 and +36. A segment shorter than 12 gives 0 steps.
                int steps = Engine.isqrt(dx * dx + dy * dy) / 12;
                count++;
                int from = count - 1;
                for (int step = 1; step <= steps; step++) {
                    snakes[index].pathX[count] = (snakes[index].pathX[from] + step * dx / steps);
                    snakes[index].pathY[count] = (snakes[index].pathY[from] + step * dy / steps);
                    count++;
                }
                // With at least one step, the last interpolated point equals the target exactly,
                // so count backs up onto it. With 0 steps, the target is written at the next
                // index. Either way, count ends on the stored target.
                if (snakes[index].pathX[count - 1] == entryPaths[entrySide][variant][0][point]
                        && snakes[index].pathY[count - 1] == entryPaths[entrySide][variant][1][point])
                    count--;
                else {
                    snakes[index].pathX[count] = entryPaths[entrySide][variant][0][point];
                    snakes[index].pathY[count] = entryPaths[entrySide][variant][1][point];
                }
            }
            // approachIndex marks path point 4, the gate's extended point, where the final
            // approach begins.
            snakes[index].approachIndex = count;
            count++;
            // The shift applies to the whole difference, since minus binds tighter than >>. A
            // difference of 40 gives 5, and -41 floors to -6.
            snakes[index].pathX[count] = (snakes[index].pathX[snakes[index].approachIndex] + (entryPaths[entrySide][variant][0][5] - snakes[index].pathX[snakes[index].approachIndex] >> 3));
            snakes[index].pathY[count] = (snakes[index].pathY[snakes[index].approachIndex] + (entryPaths[entrySide][variant][1][5] - snakes[index].pathY[snakes[index].approachIndex] >> 3));
            count++;
            snakes[index].pathX[count] = (entryPaths[entrySide][variant][0][5]);
            snakes[index].pathY[count] = (entryPaths[entrySide][variant][1][5]);
            snakes[index].pathEnd = count;
            // Runs only after every point through pathEnd has been stored.
            snakes[index].smoothPath(2, snakes[index].pathEnd - 1);
            snakes[index].updateLengths(0, count);
            snakes[index].pathLength = count;
            specialSpawned = true;
        }
        snakeCount++;
        maxSnakes = maxSnakes >= snakeCount ? maxSnakes : snakeCount;
    }

    /**
     * Adds up to two speed levels per call. With the defaults, every multiple of 10 below 100 adds
     * one, and with accelerateLate at the last stage every multiple of 50 adds one more, so level
     * 0 at score 50 gains two.
     */
    public final void updateSpeedLevel() {
        if (accelerateLate && stage >= lastStage && score > 0 && score % 50 == 0)
            speedLevel++;
        if (score < speedupLimit && score > 0 && score % speedupInterval == 0)
            speedLevel++;
    }

    /**
     * Appends one stage at lastStage + 1. Callers first set lastStage to -1, so their first
     * addStage fills index 0. The arguments are the raw delay range, four group weights and four
     * lane weights.
     */
    private void addStage(int minDelay, int maxDelay, int side0, int side1, int side2, int side3, int lane0, int lane1, int lane2, int lane3) {
        lastStage++;
        spawnDelayRange[0][lastStage] = minDelay;
        spawnDelayRange[1][lastStage] = maxDelay;
        sideWeights[0][lastStage] = side0;
        sideWeights[1][lastStage] = side1;
        sideWeights[2][lastStage] = side2;
        sideWeights[3][lastStage] = side3;
        laneWeights[0][lastStage] = lane0;
        laneWeights[1][lastStage] = lane1;
        laneWeights[2][lastStage] = lane2;
        laneWeights[3][lastStage] = lane3;
    }

    /**
     * Appends a copy of the previous stage, so the preceding addStage's settings last one more
     * spawn.
     */
    private void repeatStage() {
        lastStage++;
        spawnDelayRange[0][lastStage] = spawnDelayRange[0][lastStage - 1];
        spawnDelayRange[1][lastStage] = spawnDelayRange[1][lastStage - 1];
        sideWeights[0][lastStage] = sideWeights[0][lastStage - 1];
        sideWeights[1][lastStage] = sideWeights[1][lastStage - 1];
        sideWeights[2][lastStage] = sideWeights[2][lastStage - 1];
        sideWeights[3][lastStage] = sideWeights[3][lastStage - 1];
        laneWeights[0][lastStage] = laneWeights[0][lastStage - 1];
        laneWeights[1][lastStage] = laneWeights[1][lastStage - 1];
        laneWeights[2][lastStage] = laneWeights[2][lastStage - 1];
        laneWeights[3][lastStage] = laneWeights[3][lastStage - 1];
    }

    private void repeatStages(int count) {
        for (int i = 0; i < count; i++)
            repeatStage();
    }

    /**
     * Level 0 has three stages: stage 0 picks the first snake from group 2 with no delay, and
     * stages 1 and 2 use a fixed 3000 with all four groups weighted. stage stays at 2 for the rest
     * of the round.
     */
    private void setupStagesLevel0() {
        lastStage = -1;
        addStage(0, 0, 0, 0, 100, 0, 100, 100, 100, 100);
        addStage(3000, 3000, 80, 60, 100, 120, 100, 100, 100, 100);
        repeatStage();
    }

    /**
     * Level 1 opens with group 2 only, adds groups 0, 1 and 3 in later blocks, and tightens the
     * delays towards the end. Single 9000 or 12000 stages make a longer pause before the block
     * that follows them.
     */
    private void setupStagesLevel1() {
        lastStage = -1;
        addStage(0, 0, 0, 0, 100, 0, 100, 100, 70, 50);
        addStage(6000, 8000, 0, 0, 100, 0, 100, 100, 70, 50);

        addStage(6000, 7000, 0, 0, 100, 0, 100, 100, 70, 50);
        addStage(6000, 6000, 0, 0, 100, 0, 100, 100, 70, 50);
        repeatStage();

        addStage(9000, 9000, 100, 0, 0, 0, 100, 100, 70, 50);
        addStage(5000, 7000, 100, 0, 100, 0, 100, 100, 70, 50);
        repeatStages(2);

        addStage(12000, 12000, 0, 100, 0, 0, 100, 100, 70, 50);
        addStage(4000, 6000, 0, 70, 100, 0, 100, 100, 70, 50);
        repeatStages(4);

        addStage(4000, 6000, 80, 50, 100, 0, 100, 100, 70, 50);
        repeatStage();

        addStage(12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100);
        addStage(3000, 5000, 80, 50, 100, 130, 100, 100, 100, 100);
        repeatStages(9);

        addStage(12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100);
        addStage(3000, 4000, 80, 50, 100, 130, 100, 100, 100, 100);
        repeatStages(13);

        addStage(12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100);
        addStage(3000, 3000, 80, 50, 100, 130, 100, 100, 100, 100);
        repeatStages(2);
    }

    private void setupStagesLevel2() {
        lastStage = -1;
        addStage(0, 0, 0, 0, 100, 0, 100, 100, 50, 0);
        addStage(5000, 6000, 0, 0, 100, 0, 100, 100, 50, 0);
        repeatStage();
        addStage(5000, 6000, 100, 0, 100, 0, 100, 100, 50, 0);
        repeatStages(2);
        addStage(12000, 12000, 0, 100, 0, 0, 100, 100, 50, 0);
        addStage(5000, 5000, 80, 40, 100, 0, 100, 100, 50, 0);
        repeatStages(6);
        addStage(12000, 12000, 80, 50, 100, 100, 100, 100, 100, 0);
        addStage(4000, 5000, 80, 50, 100, 100, 100, 100, 100, 0);
        repeatStages(8);
        addStage(10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100);
        addStage(4000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
        repeatStages(9);
        addStage(10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100);
        addStage(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
        repeatStages(11);
        addStage(10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100);
        addStage(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
        repeatStage();
        addStage(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
        repeatStages(4);
        addStage(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
        repeatStages(4);
        addStage(9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100);
        addStage(3000, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
        repeatStages(11);
        addStage(9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100);
        addStage(3000, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
        repeatStages(11);
        addStage(9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100);
        addStage(2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
        repeatStages(12);
        addStage(8000, 8000, 80, 50, 100, 100, 100, 100, 100, 100);
        addStage(2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
        repeatStages(11);
        addStage(8000, 8000, 80, 50, 100, 100, 100, 100, 100, 100);
        addStage(2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
        repeatStage();
    }

    /**
     * Unlike levels 0 to 2, stage 0 here has a nonzero delay and lane weight only on lane 0, so
     * the first regular snake waits 47 to 58 frames and enters at level 3's group-2, lane-0 point
     * 2: top edge, 60 percent across.
     */
    private void setupStagesLevel3() {
        lastStage = -1;
        addStage(2200, 2700, 0, 0, 100, 0, 100, 0, 0, 0);
        addStage(4000, 5000, 0, 0, 100, 0, 0, 0, 100, 0);
        addStage(7000, 8000, 0, 0, 100, 50, 0, 100, 0, 0);
        addStage(7000, 8000, 0, 40, 100, 70, 0, 0, 0, 100);
        addStage(6000, 8000, 60, 40, 100, 50, 100, 100, 70, 50);
        addStage(6000, 8000, 60, 40, 100, 50, 100, 100, 100, 100);
        addStage(6000, 7000, 0, 0, 0, 100, 100, 100, 100, 100);
        addStage(8000, 9000, 70, 60, 100, 50, 100, 100, 70, 50);
        repeatStage();
        addStage(4000, 5000, 50, 50, 100, 70, 100, 100, 100, 100);
        repeatStages(4);
        addStage(10000, 10000, 50, 50, 100, 70, 100, 100, 100, 100);
        repeatStage();
        addStage(4000, 5000, 0, 0, 0, 100, 100, 100, 100, 100);
        addStage(5000, 7000, 70, 50, 100, 0, 100, 100, 100, 100);
        repeatStages(2);
        addStage(4500, 6500, 70, 50, 100, 70, 100, 100, 100, 100);
        repeatStages(4);
        addStage(3000, 4000, 0, 100, 0, 0, 100, 100, 100, 100);
        addStage(10000, 10000, 60, 50, 100, 70, 100, 100, 100, 100);
        repeatStage();
        addStage(3600, 5400, 60, 50, 100, 70, 100, 100, 100, 100);
        repeatStages(8);
        addStage(3600, 5400, 30, 50, 100, 70, 100, 100, 100, 100);
        repeatStages(2);
        addStage(3600, 5400, 60, 50, 100, 70, 100, 100, 100, 100);
        repeatStage();
        addStage(10000, 10000, 60, 50, 100, 70, 100, 100, 100, 100);
        repeatStage();
        addStage(3000, 4000, 50, 40, 100, 70, 100, 100, 100, 100);
        repeatStages(6);
        addStage(10000, 10000, 60, 50, 100, 70, 100, 100, 100, 100);
        repeatStage();
        addStage(2500, 3500, 50, 40, 100, 60, 100, 100, 100, 100);
        repeatStages(7);
        addStage(8000, 8000, 60, 50, 100, 70, 100, 100, 100, 100);
        addStage(2500, 3500, 0, 0, 0, 10, 100, 100, 100, 100);
        repeatStages(3);
        addStage(3000, 4000, 10, 50, 100, 70, 100, 100, 100, 100);
        repeatStages(5);
        addStage(3000, 4000, 0, 0, 0, 100, 100, 0, 0, 0);
        addStage(2000, 2000, 0, 0, 0, 100, 0, 0, 100, 0);
        addStage(10000, 10000, 50, 0, 100, 0, 100, 100, 100, 100);
        addStage(2750, 4000, 50, 40, 100, 60, 100, 100, 100, 100);
        repeatStage();
    }

    /**
     * PHASE_INTRO only switches to PHASE_PLAYING; Engine.tick and all play logic start on the next
     * call.
     */
    public final void update() {
        switch (phase) {
            case PHASE_INTRO:
                phase = PHASE_PLAYING;
                return;

            case PHASE_PLAYING:
                Engine.tick();
                updatePlaying();
                break;
        }
    }

    /**
     * Keys are read once at the start so every handler sees the same input. Spawning and selection
     * stop at gameOver, but collisions, messages and snake motion go on for the 30 frames of
     * endDelay. Only then does the results countdown begin.
     */
    private void updatePlaying() {
        Engine.readKeys();
        if (!gameOver)
            updateCommands();
        handlePause();
        handleSpeedToggle();
        updateSlowMotion();
        if (!gameOver) {
            spawn();
            updateSelection();
        } else
            endDelay--;
        if (endDelay > 0) {
            updateMessage();
            checkCollisions();
            updateSnakes();
            if (score < 20)
                Engine.gateAnim.tick();
        } else {
            // Clamped at zero, so the results check below stays true on every later frame.
            resultDelay = (resultDelay > 0 ? resultDelay - 1 : 0);
            endDelay = 0;
            // pendingResults is cleared inside finishRound, so the round is recorded on the first
            // frame with endDelay at zero and never again.
            if (pendingResults)
                finishRound();
            if ((!Engine.newRecord && resultDelay == 0)
                    || Engine.newRecord)
                Screens.showResults();
            else
                Engine.setCommands(53, 53);
        }
    }

    /**
     * endDelay stays at 30 until gameOver, so while the caller's !gameOver test holds this always
     * sets the in-play commands.
     */
    private void updateCommands() {
        if (endDelay != 0)
            Engine.setCommands(226, 132);
    }

    /**
     * After gameOver it only sets the 53/53 commands until the results screen's condition holds,
     * and it never pauses. During play, the mask 8192 key opens screen 7 with item 146 selected
     * and stops sounds.
     */
    private void handlePause() {
        if (gameOver) {
            if (!Engine.newRecord && resultDelay == 0
                    || Engine.newRecord)
                return;
            Engine.setCommands(53, 53);
            return;
        }
        if (Engine.isPressed(8192L, 8192L)
                && endDelay != 0) {
            Engine.menuIndex = 0;
            Engine.stopSounds();
            Screens.selectItem(7, Screens.findItem(7, 146));
            Engine.setState(104);
            Screens.show(7);
        }
    }

    /**
     * Key mask 1024 flips between the two speeds; with layout[8] = 100 that is 75 and 150. The
     * spawn delay adapts at the next spawn through applyLevelSpeed.
     */
    private void handleSpeedToggle() {
        if (Engine.isPressed(1024L, 1024L)
                && endDelay != 0)
            baseSpeed = (baseSpeed == 75 * Engine.layout[8] / 100 ? 150 : 75) * Engine.layout[8] / 100;
    }

    /**
     * While not slowed, slowLevel is refilled as slowStep * slowMax / 240, reaching slowMax after
     * about 240 frames. A level above slowMax undoes the step, so slowStep stops growing. Key mask
     * 4096 freezes the current level and switches to draining.
     */
    private void updateSlowMotion() {
        if (endDelay != 0) {
            if (slowDirection == 1) {
                if (Engine.isPressed(4096L, 4096L)) {
                    slowDirection = -1;
                    slowLevel = slowStep * slowMax / 240;
                    slowStep = 0;
                    slowHold = 30;
                } else {
                    slowLevel = slowStep * slowMax / 240;
                    if (slowLevel > slowMax) {
                        slowStep--;
                        slowLevel = slowMax;
                    }
                }
                slowStep += slowDirection;
            }
            // While slowed, slowStep falls by one per frame, so the reserve slowLevel + slowStep *
            // slowMax / 120 drops at twice the fill rate. A full reserve lasts about 120 frames.
            // When the reserve goes negative both values are zeroed, and on a later frame the
            // direction returns to 1.
            if (slowDirection == -1) {
                if (slowLevel == 0
                        && slowStep == 0)
                    slowDirection = 1;
                else {
                    slowStep += slowDirection;
                    if (slowLevel + slowStep * slowMax / 120 < 0) {
                        slowLevel = 0;
                        slowStep = 0;
                    }
                }
                slowHold--;
            }
        }

        // Slowed speed is 10 percent, integer: 75 gives 7.
        speed = (slowDirection == 1 ? baseSpeed : baseSpeed * 10 / 100);
        // This runs after the direction may have been reset to 1, so slow motion lasts at least 30
        // frames even with an empty reserve.
        if (slowHold > 0)
            slowDirection = -1;
    }

    private void updateSelection() {
        if (selectCooldown > 0) {
            selectCooldown--;
        }
        // The select key counts whether it is held or newly pressed.
        int held = !Engine.isHeld(16416L, 16416L) && !Engine.isPressed(16416L, 16416L) ? 0 : 1;
        // The cooldown is re-armed on the frame it has fallen to 0, so while the key is held,
        // selectCooldown == 4 is true once every 4 frames.
        if (selectCooldown <= 0
                && held == 1)
            selectCooldown = 4;
        // Runs when the selected snake has left state 4 or the key repeat fired. If it is not
        // waiting, the next waiting non-special snake is chosen by searching forward with
        // wraparound, and a snake that was in state 4 is returned to state 3. A waiting regular
        // snake is simply re-armed, and a kind-10 snake moves the index on by one.
        if (selected != -1
                && (snakes[selected].state != 4
                || selectCooldown == 4)) {
            if (snakes[selected].state != 3) {
                // move the selection to the next waiting snake
                for (int i = selected + 1; i != selected; i++) {
                    // From index 0, slots 1 to 7 have already been searched, so wrapping would
                    // only return to 0; the search stops instead. If nothing is found, selected
                    // keeps its old value.
                    if (i >= SNAKE_COUNT) {
                        if (selected == 0)
                            break;
                        i = 0;
                    }
                    if (snakes[i].state == 3
                            && snakes[i].kind != 10) {
                        if (snakes[selected].state == 4)
                            snakes[selected].state = 3;
                        snakes[i].state = 4;
                        selected = i;
                        break;
                    }
                }
                snakes[selected].selectionFlag = false;
                snakes[selected].selectionTicks = 0;
            } else if (snakes[selected].kind != 10) {
                snakes[selected].state = 4;
                snakes[selected].selectionFlag = false;
                snakes[selected].selectionTicks = 0;
            } else {
                selected++;
                if (selected >= SNAKE_COUNT)
                    selected = 0;
            }
        } else if (selected == -1
                && (!manualSelect || selectCooldown == 4)) {
            // Only reached with no selection, and in manual mode only on a repeat frame; it takes
            // the lowest-index waiting non-special snake.
            for (int i = 0; i < SNAKE_COUNT; i++) {
                if (snakes[i].state == 3
                        && snakes[i].kind != 10) {
                    snakes[i].state = 4;
                    selected = i;
                    snakes[selected].selectionFlag = false;
                    snakes[selected].selectionTicks = 0;
                    break;
                }
            }
        }
        // Key mask 1 drops the selection and enters manual mode. The return skips the numbered
        // pick, so a number key takes effect on a later frame.
        if (Engine.isPressed(1L, 1L)) {
            if (selected != -1
                    && snakes[selected].state == 4)
                snakes[selected].state = 3;

            selected = -1;
            manualSelect = true;
            return;
        }
        // A numbered key picks a snake only in manual mode with nothing selected, and the select
        // sound plays only when a pick succeeded.
        if (selected == -1
                && manualSelect) {
            selectByKey();
            if (selected != -1) {
                snakes[selected].state = 4;
                snakes[selected].selectionFlag = false;
                snakes[selected].selectionTicks = 0;
                Engine.playSelectSound();
            }
        }
    }

    /**
     * Keys are tested in index order, so when several are pressed the lowest eligible index wins.
     * Masks 2, 4, 8, 16, 64, 128, 256 and 512 map to indices 0 to 7.
     */
    private void selectByKey() {
        if (Engine.isPressed(2L, 2L)
                && snakes[0].state == 3
                && snakes[0].kind != 10) {
            selected = 0;
        } else if (Engine.isPressed(4L, 4L)
                && snakes[1].state == 3
                && snakes[1].kind != 10) {
            selected = 1;
        } else if (Engine.isPressed(8L, 8L)
                && snakes[2].state == 3
                && snakes[2].kind != 10) {
            selected = 2;
        } else if (Engine.isPressed(16L, 16L)
                && snakes[3].state == 3
                && snakes[3].kind != 10) {
            selected = 3;
        } else if (Engine.isPressed(64L, 64L)
                && snakes[4].state == 3
                && snakes[4].kind != 10) {
            selected = 4;
        } else if (Engine.isPressed(128L, 128L)
                && snakes[5].state == 3
                && snakes[5].kind != 10) {
            selected = 5;
        } else if (Engine.isPressed(256L, 256L)
                && snakes[6].state == 3
                && snakes[6].kind != 10) {
            selected = 6;
        } else if (Engine.isPressed(512L, 512L)
                && snakes[7].state == 3
                && snakes[7].kind != 10) {
            selected = 7;
        }
    }

    /**
     * With L = layout[63], the offset starts at 2L and halves its distance to L each frame. For
     * example, L = 20 goes 40, 30, 25, 23, 22, 21, then snaps to 20. It rests there for 30 frames,
     * or none if another message is queued. Below L it halves toward 0 each frame, by at least 1,
     * and the next message loads at zero.
     */
    private void updateMessage() {
        if (messageOffset <= 0) {
            messageId = pendingMessageId;
            pendingMessageId = -1;
            messageOffset = Engine.layout[63] << 1;
        } else if (messageOffset > Engine.layout[63]) {
            int step = (messageOffset - Engine.layout[63]) * 50 / 100;
            if (step == 0) {
                messageOffset = Engine.layout[63];
                if (pendingMessageId == -1)
                    messageHold = 30;
                else
                    messageHold = 0;
            } else
                messageOffset -= step;
        } else if (messageOffset == Engine.layout[63]) {
            // A queued message cuts the hold short, so messages follow each other without pausing.
            messageHold = (pendingMessageId != -1 ? 0 : messageHold - 1);
            if (messageHold <= 0)
                messageOffset--;
        } else {
            // For example, 19 goes 10, 5, 3, 2, 1, 0; the minimum step of 1 keeps small offsets
            // from stalling.
            int step = messageOffset * 50 / 100;
            messageOffset -= (step == 0 ? 1 : step);
        }
        // With no message the offset is pinned at 0, so the first branch retries pendingMessageId
        // every frame.
        if (messageId == -1)
            messageOffset = 0;
    }

    /**
     * Tests each pair of snakes not in state 0 or 5 once. A pair closer than the crash threshold,
     * with neither snake in state 1 or 2, crashes and ends the round. Other pairs within a wider
     * range get near-miss flags and warnings. Warning timers are then advanced for all snakes.
     */
    private void checkCollisions() {
        for (int i = 7; i >= 0; i--) {
            snakes[i].nearMiss = false;
            snakes[i].marked = false;
        }
        int crashed = 0;
        for (int first = 0; first < 7; first++) {
            if (snakes[first].state != 0
                    && snakes[first].state != 5) {
                for (int second = first + 1; second < SNAKE_COUNT; second++) {
                    if (snakes[second].state != 0
                            && snakes[second].state != 5) {
                        int dx = snakes[first].x - snakes[second].x;
                        int dy = snakes[first].y - snakes[second].y;
                        int reach = (snakes[first].radius + snakes[second].radius)
                                * (snakes[first].radius + snakes[second].radius);
                        int distance = dx * dx + dy * dy;
                        // The threshold is the squared sum of radii minus 50 scaled twice by
                        // layout[8] percent. With layout[8] = 100 and radii of 10, that is 400 -
                        // 50 = 350, so dx = 15 and dy = 10 (325) crash. Pairs that are close but
                        // in state 1 or 2 fall through to the near-miss test.
                        if (distance < reach + -50 * Engine.layout[8] / 100 * Engine.layout[8] / 100
                                && snakes[second].state != 1 && snakes[second].state != 2
                                && snakes[first].state != 1 && snakes[first].state != 2) {
                            // Each snake is tallied under its kind only on entering state 6, so a
                            // snake touching several others counts once.
                            if (snakes[first].state != 6) {
                                crashCounts[snakes[first].kind]++;
                                snakes[first].state = 6;
                            }
                            if (snakes[second].state != 6) {
                                crashCounts[snakes[second].kind]++;
                                snakes[second].state = 6;
                            }
                            if (!gameOver) {
                                gameOver = true;
                                pendingResults = true;
                            }
                            snakes[first].marked = true;
                            snakes[second].marked = true;
                            // Warnings and the crash sound fire only when at least one snake of
                            // the pair had not crashed before, so later frames of the same contact
                            // stay quiet.
                            if (!snakes[first].crashed || !snakes[second].crashed) {
                                snakes[first].crashed = true;
                                snakes[second].crashed = true;
                                snakes[first].warning = true;
                                snakes[second].warning = true;
                                crashed = 1;
                            }
                        } else {
                            boolean close = false;
                            // The near-miss range adds 2500 scaled twice by layout[8] percent;
                            // with layout[8] = 100 and radii of 10, it is 2900.
                            if (distance < reach + 2500 * Engine.layout[8] / 100 * Engine.layout[8] / 100)
                                close = markNearMiss(first, second, 2);
                            if (close) {
                                snakes[first].nearMiss = true;
                                snakes[second].nearMiss = true;
                            }
                        }
                    }
                }
            }
        }
        // warned keeps the previous frame's warning. From the first snake whose warning switched
        // on this frame, the timer restarts at 15 for it and every later index. Snakes not warned
        // this frame are zeroed, and the decrement leaves a fresh timer at 14.
        int warningStarted = 0;
        for (int i = 0; i < SNAKE_COUNT; i++) {
            if (snakes[i].warning && !snakes[i].warned) {
                warningStarted = 1;
            }
            snakes[i].warned = snakes[i].warning;
            snakes[i].warning = false;
            if (warningStarted != 0) {
                snakes[i].warningTimer = 15;
            }
            if (!snakes[i].warned)
                snakes[i].warningTimer = 0;
            if (snakes[i].warningTimer > 0)
                snakes[i].warningTimer--;
        }
        // One alert and sound per frame, however many pairs crashed.
        if (crashed != 0) {
            Engine.setAlert(true);
            Engine.playCrashSound();
        }
        frameCounter--;
        if (frameCounter == 0)
            frameCounter = 64000;
    }

    /**
     * Marks both snakes and starts their warning on every call, but reports false when
     * frameCounter is a multiple of period. With period 2 the near-miss flag is set only on odd
     * counts, so the warning frame blinks.
     */
    private boolean markNearMiss(int first, int second, int period) {
        boolean result = true;
        snakes[first].marked = true;
        snakes[second].marked = true;
        if (frameCounter % period < 1)
            result = false;
        snakes[first].warning = true;
        snakes[second].warning = true;
        return result;
    }

    /**
     * Effects update before snakes, and snakes update in index order.
     */
    private void updateSnakes() {
        Engine.effects.update();
        for (int i = 0; i < SNAKE_COUNT; i++)
            snakes[i].update();
    }

    /**
     * Records the round for Engine.level: play count, running average, best score with its
     * highlight, last score, peak snake count, total score and crash tallies per kind. It then
     * saves, signals a record and shows screen 16.
     */
    private void finishRound() {
        pendingResults = false;
        Engine.playCounts[Engine.level]++;
        // Integer running mean: an average of 40 over two games plus a score of 70 gives (80 + 70)
        // / 3 = 50.
        Engine.averageScores[Engine.level] = (Engine.averageScores[Engine.level] * (Engine.playCounts[Engine.level] - 1) + score) / Engine.playCounts[Engine.level];
        // Strictly greater, so tying the best score is not a record.
        Engine.newRecord = score > Engine.bestScores[Engine.level];
        if (Engine.field.score > Engine.bestScores[Engine.level]) {
            Engine.bestScores[Engine.level] = Engine.field.score;
            // count the leading zero digits of the new best score
            int width = 2;
            int digit = 0;
            int divisor = 1000;
            // Counts zero digits from the thousands place down, at most four. Score 120 has one
            // leading zero, so width is 3 and bestHighlight is 2. Score 7 gives 0, and any score
            // with a nonzero thousands digit gives 3.
            while (digit < 4 && Engine.field.score / divisor % 10 == 0) {
                width++;
                digit++;
                divisor = divisor / 10;
            }
            bestHighlight = 5 - width;
            Engine.onNewBest();
        }
        Engine.lastScores[Engine.level] = score;
        // Keeps the larger of the stored peak and this round's peak.
        Engine.maxSnakeRecords[Engine.level] = Engine.maxSnakeRecords[Engine.level] >= maxSnakes ? Engine.maxSnakeRecords[Engine.level] : maxSnakes;
        Engine.totalScores[Engine.level] += score;
        for (int i = 0; i < 11; i++) {
            Engine.crashTotals[Engine.level][i] += crashCounts[i];
        }
        Engine.saveStats();
        if (Engine.newRecord) {
            Engine.setAlert(true);
            Engine.playRecordSound();
        }
        Screens.show(16);
        Screens.selectItem(16, Screens.findItem(16, 156));
    }
}
