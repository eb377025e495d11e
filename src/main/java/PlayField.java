/*
 * Runs one round of a game in which up to eight Trail units enter from the field's edges, follow
 * paths, and end play once two of them touch. reset(true) builds the per-difficulty tables in a
 * fixed order: aim points from sprite frames, edge paths that copy those aim points, then the wave
 * table of spawn delays and weights. Each frame, update() calls processInput, which spawns through
 * spawnUnit and changes the selected unit, then processDeployment, which animates a label, runs
 * resolveCollisions and advances every unit by its state. After the first hit a 30-frame countdown
 * runs out, finishRound records statistics in GameCanvas, and paint draws the field, trails, units
 * and frame from the same shared fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions throughout use the inner-centre expression layout[4] + 5 + ((layout[2] - 10) >> 1) and
 * its y twin built from layout[5] and layout[3]: the middle of the area inside the 5-pixel border
 * that paint draws. Example: layout[4] 0 and layout[2] 240 give 0 + 5 + 115 = 120. Unit sizes,
 * speed limits and collision thresholds are percentages of layout[8], so that one entry scales the
 * whole game.
 */
final class PlayField {
    /**
     * Frame-level state for update(): 0 for the single frame after reset, 1 afterwards; no other
     * value is assigned in this class.
     */
    private byte state;
    /**
     * Copy of GameCanvas.mirrorLayout taken at each reset.
     */
    boolean mirrored;
    /**
     * One row per entry of GameCanvas.sequenceIds (4 rows); each row holds three points as x,y
     * pairs in slots 0..5, a doubled squared distance in slot 6 and an extrapolated point in 7..8,
     * all filled by computeAimPoints.
     */
    int[][] aimPoints;
    /**
     * Eight reusable unit slots. State codes used here: 0 free for spawnUnit, 1 just placed, 2 a
     * one-frame step to 3, 3 idle, 4 selected, 6 hit; state 5 is skipped by collisions and drawn
     * first.
     */
    Trail[] units;
    int originX;
    int originY;
    /**
     * Read but not increased in this class: values under 20 keep the hint animation running and
     * visible, and finishRound records it.
     */
    int score;
    /**
     * Number of placeUnit calls since reset; spawnUnit stops placing once it reaches 8, and
     * peakDeployed tracks its maximum.
     */
    byte deployedCount;
    /**
     * Frame countdown: reset sets 30, processInput subtracts one each frame while inCombat, and
     * update stops normal play once it is no longer positive.
     */
    int livesLeft;
    /**
     * Set by resolveCollisions at the first hit; from then on processInput only counts livesLeft
     * down and skips spawning and selection.
     */
    boolean inCombat;
    /**
     * Select-key repeat timer: 4 marks a press accepted this frame, and it counts down to 0 before
     * another press is taken.
     */
    private int cooldown;
    /**
     * True once a class-10 unit has been placed; it suppresses the forced special spawn on
     * difficulty 3 until reset clears it.
     */
    boolean hasSpecial;
    /**
     * Largest deployedCount seen this round; finishRound keeps the larger of this and
     * GameCanvas.bestPeak.
     */
    int peakDeployed;
    /**
     * Shown beside the score by the HUD during play; reset sets 0.
     */
    int bonusValue;
    /**
     * When true, the slot keys in processInput may pick a unit directly; key bit 1 sets it true
     * again.
     */
    boolean selectionFree;
    /**
     * Frames left before spawnUnit may place the next unit; units in state 1 hold it at 1 or more
     * (see processDeployment).
     */
    private int spawnDelay;
    /**
     * Current entry of the wave table; it advances by one per non-special spawn and stops at
     * waveCount.
     */
    int levelIndex;
    /**
     * Slot of the selected unit, or -1 for none.
     */
    int activeIndex;
    /**
     * Frames to wait after the countdown ends before the round-over menu is activated; starts at
     * 60.
     */
    private int retreatTimer;
    /**
     * Incremented once per spawnUnit call, so it counts frames outside combat; it also drives the
     * blink in paint.
     */
    int tick;
    /**
     * Tick of the last forced special spawn, and the next field is the gap in ticks before
     * another; both are used only on difficulty 3.
     */
    private int lastSpecialTick;
    private int nextSpecialAt;
    /**
     * Scale applied to wave delays, in percent; applyDifficulty sets it from the difficulty and
     * the current speedLimit.
     */
    private int difficultyPercent;
    /**
     * Set by loadWave for difficulties 0 and 2 and cleared by reset; this class does not read it.
     */
    boolean scripted;
    /**
     * Value passed to the best-score HUD after the round; finishRound derives it from a new
     * record's digits, otherwise it stays 0.
     */
    private int scoreDigits;
    /**
     * Hits per unit class 0..10 this round, added to GameCanvas.killTotals by finishRound.
     */
    int[] killCounts;
    /**
     * Index of the last wave entry written; -1 means empty, and addWave and duplicateWave
     * pre-increment it.
     */
    int waveCount;
    /**
     * Row 0 holds each wave entry's minimum spawn delay and row 1 its maximum; 500 entries cap the
     * table length.
     */
    private int[][] spawnRange;
    /**
     * typeWeights[t][k] is the weight of unit type t (0..3) for wave entry k.
     */
    private int[][] typeWeights;
    /**
     * typeWeightsB[s][k] is the weight of edge slot s (0..3) for wave entry k, which picks the
     * column of typeChoices.
     */
    private int[][] typeWeightsB;
    /**
     * Unit class placed for each type 0..3; set per difficulty by loadWave and passed to
     * placeUnit.
     */
    private int[] unitClass;
    /**
     * typeChoices[type][edgeSlot] is a spawn position code 0..15 for the switch in spawnUnit.
     */
    private int[][] typeChoices;
    /**
     * Percentage applied speedStep times to each new spawn delay.
     */
    private int speedFactor;
    int maxTime;
    /**
     * Type and edge slot of the previous spawn; spawnUnit uses only index 0.
     */
    private int[] lastType;
    private int[] lastSlot;
    /**
     * Label id currently drawn over the field, or -1 for none; taken from target when bounceOffset
     * reaches 0.
     */
    private int hoverTarget;
    /**
     * Frames the label rests at bounceOffset == layout[63] before it starts to move away.
     */
    private int delayTimer;
    /**
     * Vertical offset of the label in pixels, animated by processDeployment between 2 * layout[63]
     * and 0.
     */
    private int bounceOffset;
    /**
     * Indexed [edge 0..3][variant 0..1][axis 0 for x, 1 for y][waypoint 0..5]: the fixed paths
     * class-10 units follow.
     */
    private int[][][][] pathPoints;
    /**
     * Value 1 or 2 per path, ORed into the unit's hasSpecial bits in placeUnit.
     */
    private int[][] pathTypes;
    /**
     * Counts down once per resolveCollisions call from 64000 and wraps; its parity makes close
     * pairs blink.
     */
    private int cycleTimer;
    /**
     * Set with inCombat at the first hit and cleared by finishRound, so the round is recorded
     * once.
     */
    private boolean collided;
    /**
     * Toggles between 75% and 150% of layout[8]; it divides both the state-1 wait and
     * difficultyPercent, so the higher value halves them.
     */
    public int speedLimit;
    /**
     * Label id waiting to be shown; processDeployment moves it into hoverTarget and resets it to
     * -1.
     */
    public int target;
    /**
     * Number of times speedFactor is applied to each new spawn delay; reset sets 0.
     */
    int speedStep;
    int spawnLimit;

    /**
     * Allocates every array once; reset refills them in place, so their sizes are fixed for the
     * object's life. The final reset(false) reads GameCanvas.layout and mirrorLayout, so those
     * must exist before a PlayField is built.
     */
    PlayField() {
        this.units = new Trail[8];
        int i = 0;
        while (true) {
            if (i >= 8) {
                break;
            }
            this.units[i] = new Trail();
            i++;
        }
        this.aimPoints = new int[4][];
        int i2 = 0;
        while (true) {
            if (i2 >= 4) {
                break;
            }
            this.aimPoints[i2] = new int[9];
            i2++;
        }
        this.killCounts = new int[11];
        // Shape [4][2][2][6] as described at the field; it stays zero until computePathTable runs.
        this.pathPoints = new int[4][][][];
        int i3 = 0;
        while (true) {
            if (i3 >= 4) {
                break;
            }
            this.pathPoints[i3] = new int[2][][];
            int i4 = 0;
            while (true) {
                if (i4 >= 2) {
                    break;
                }
                this.pathPoints[i3][i4] = new int[2][];
                int i5 = 0;
                while (true) {
                    if (i5 >= 2) {
                        break;
                    }
                    this.pathPoints[i3][i4][i5] = new int[6];
                    int i6 = 0;
                    while (true) {
                        if (i6 >= 6) {
                            break;
                        }
                        this.pathPoints[i3][i4][i5][i6] = 0;
                        i6++;
                    }
                    i5++;
                }
                i4++;
            }
            i3++;
        }
        this.pathTypes = new int[4][];
        int i7 = 0;
        while (true) {
            if (i7 >= 4) {
                break;
            }
            this.pathTypes[i7] = new int[2];
            int i8 = 0;
            while (true) {
                if (i8 >= 2) {
                    break;
                }
                this.pathTypes[i7][i8] = 0;
                i8++;
            }
            i7++;
        }
        // Two rows of 500; each wave table loadWave builds must stay below 500 entries.
        this.spawnRange = new int[2][];
        int i9 = 1;
        while (true) {
            if (i9 < 0) {
                break;
            }
            this.spawnRange[i9] = new int[500];
            i9--;
        }
        this.typeWeights = new int[4][];
        this.typeWeightsB = new int[4][];
        this.unitClass = new int[4];
        this.typeChoices = new int[4][];
        int i10 = 3;
        while (true) {
            if (i10 < 0) {
                break;
            }
            this.typeWeights[i10] = new int[500];
            this.typeWeightsB[i10] = new int[500];
            this.typeChoices[i10] = new int[4];
            i10--;
        }
        this.lastType = new int[2];
        this.lastSlot = new int[2];
        this.speedFactor = 87;
        this.spawnLimit = 10;
        this.maxTime = 100;
        reset(false);
    }

    /**
     * With buildTables false this only clears state. With buildTables true it also builds the aim points, the path
     * table and the wave table for the current GameCanvas.difficulty, and draws the first spawn
     * delay.
     */
    final void reset(boolean buildTables) {
        // Everything below is recomputed from GameCanvas on each call, so a layout or mirror
        // change takes effect at the next reset.
        this.mirrored = GameCanvas.mirrorLayout;
        // originX and originY are set to the inner centre of the field.
        this.originX = GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.originY = GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.target = -1;
        this.hoverTarget = -1;
        this.delayTimer = 0;
        this.bounceOffset = 0;
        this.state = (byte) 0;
        int i = 0;
        while (i < 8) {
            this.units[i].reset();
            i++;
        }
        this.peakDeployed = 0;
        int i2 = 0;
        while (i2 < 11) {
            this.killCounts[i2] = 0;
            i2++;
        }
        // The later pair wins: reset leaves activeIndex -1 and selectionFree true.
        this.activeIndex = 0;
        this.selectionFree = false;
        this.activeIndex = -1;
        this.selectionFree = true;
        this.deployedCount = (byte) 0;
        // Normal speed is 75% of layout[8], for example 75 when layout[8] is 100; processInput
        // toggles it with 150%.
        this.speedLimit = (GameCanvas.layout[8] * 75) / 100;
        this.score = 0;
        this.cycleTimer = 64000;
        // 30 frames of play after the first hit, then a further 60 frames before the menu; see
        // update.
        this.livesLeft = 30;
        this.retreatTimer = 60;
        this.inCombat = false;
        this.collided = false;
        GameCanvas.pendingInput = 0;
        this.hasSpecial = false;
        this.cooldown = 0;
        int i3 = 0;
        while (i3 < 4) {
            int i4 = 0;
            while (i4 < 9) {
                this.aimPoints[i3][i4] = 0;
                i4++;
            }
            i3++;
        }
        this.spawnDelay = 0;
        this.levelIndex = 0;
        this.tick = 0;
        // lastSpecialTick equals tick (0) and nextSpecialAt is 0 unless the difficulty-3 branch
        // below resets them.
        this.lastSpecialTick = this.tick;
        this.nextSpecialAt = 0;
        this.waveCount = 0;
        this.difficultyPercent = 100;
        // All 500 entries of each table are zeroed; loadWave then writes only entries
        // 0..waveCount, and levelIndex never passes waveCount.
        int i5 = 1;
        while (i5 >= 0) {
            int i6 = 499;
            while (i6 >= 0) {
                this.spawnRange[i5][i6] = 0;
                i6--;
            }
            i5--;
        }
        int i7 = 3;
        while (i7 >= 0) {
            this.unitClass[i7] = 0;
            int i8 = 499;
            while (i8 >= 0) {
                this.typeWeights[i7][i8] = 0;
                this.typeWeightsB[i7][i8] = 0;
                i8--;
            }
            int i9 = 3;
            while (i9 >= 0) {
                this.typeChoices[i7][i9] = 0;
                i9--;
            }
            i7--;
        }
        // -1 never equals a real pick, so the first spawn never counts as a repeat.
        int i10 = 1;
        while (i10 >= 0) {
            this.lastType[i10] = -1;
            this.lastSlot[i10] = -1;
            i10--;
        }
        this.scripted = false;
        this.speedStep = 0;
        // Order matters: computePathTable copies aimPoints, so computeAimPoints must run first;
        // the delay below reads the wave table loadWave fills and the difficultyPercent
        // applyDifficulty sets.
        if (buildTables) {
            computeAimPoints();
            computePathTable();
            loadWave();
            applyDifficulty();
            // Same delay formula as spawnUnit: each bound is scaled by difficultyPercent and
            // divided by 65, then a random value between them is drawn. Example 5000..6000 at 50%:
            // bounds 38 and 46, result 38..46. Equal bounds give the fixed value, e.g. 0 for most
            // first entries.
            if (this.spawnRange[1][this.levelIndex] > this.spawnRange[0][this.levelIndex]) {
                this.spawnDelay = ((this.spawnRange[0][this.levelIndex] * this.difficultyPercent) / 100) / 65;
                this.spawnDelay += (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % ((((this.spawnRange[1][this.levelIndex] * this.difficultyPercent) / 100) / 65) - (((this.spawnRange[0][this.levelIndex] * this.difficultyPercent) / 100) / 65) + 1);
            } else {
                this.spawnDelay = ((this.spawnRange[1][this.levelIndex] * this.difficultyPercent) / 100) / 65;
            }
            // On difficulty 3 the first forced special comes 15..30 ticks after the start.
            if (GameCanvas.difficulty == 3) {
                this.lastSpecialTick = this.tick;
                this.nextSpecialAt = 15 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 16);
            }
        }
        // Clears GameCanvas.selectedSlot and the two HUD values so nothing from the previous round
        // is shown.
        GameCanvas.selectedSlot = -1;
        this.bonusValue = 0;
        this.scoreDigits = 0;
    }

    /**
     * All four listed difficulties use 50%; difficulty 0 gets speedFactor 87, the others 89, and
     * any other value keeps the previous settings.
     */
    private void applyDifficulty() {
        switch (GameCanvas.difficulty) {
            case 0:
                this.speedFactor = 87;
                this.difficultyPercent = 50;
                break;
            case 1:
                this.speedFactor = 89;
                this.difficultyPercent = 50;
                break;
            case 2:
                this.speedFactor = 89;
                this.difficultyPercent = 50;
                break;
            case 3:
                this.speedFactor = 89;
                this.difficultyPercent = 50;
                break;
            default:
                break;
        }
        // Rescales by normal speed over current speedLimit, which must not be 0. Example with
        // layout[8] 100: 50 * 75 / 75 = 50 at normal speed, 50 * 75 / 150 = 25 at doubled speed,
        // halving the next spawn delays.
        this.difficultyPercent = (this.difficultyPercent * ((GameCanvas.layout[8] * 75) / 100)) / this.speedLimit;
    }

    /**
     * Builds the wave table and per-type spawn data for GameCanvas.difficulty. Entry k supplies
     * the delay before the k-th normal spawn and the weights used to pick it; after the last entry
     * it repeats. For each difficulty the sixteen typeChoices values are a permutation of 0..15,
     * so each position code belongs to one type and edge slot. Under mirrorLayout every code maps
     * the same way: top 0..3 become left 15..12, right 4..7 become top 0..3, bottom 8..11 become
     * right 7..4, left 12..15 become bottom 8..11.
     */
    final void loadWave() {
        boolean z = GameCanvas.mirrorLayout;
        switch (GameCanvas.difficulty) {
            case 0:
                // Difficulty 0 uses three entries: the first has no delay and only type 2, and
                // from the second on every spawn uses the fixed 3000 delay with all four types.
                this.scripted = true;
                this.waveCount = -1;
                addWave(0, 0, 0, 0, 100, 0, 100, 100, 100, 100);
                addWave(3000, 3000, 80, 60, 100, 120, 100, 100, 100, 100);
                duplicateWave();
                this.unitClass[0] = 4;
                this.typeChoices[0][0] = z ? 15 : 0;
                this.typeChoices[0][1] = z ? 12 : 3;
                this.typeChoices[0][2] = z ? 2 : 6;
                this.typeChoices[0][3] = z ? 7 : 8;
                this.unitClass[1] = 9;
                this.typeChoices[1][0] = z ? 14 : 1;
                this.typeChoices[1][1] = z ? 1 : 5;
                this.typeChoices[1][2] = z ? 5 : 10;
                this.typeChoices[1][3] = z ? 10 : 14;
                this.unitClass[2] = 6;
                this.typeChoices[2][0] = z ? 13 : 2;
                this.typeChoices[2][1] = z ? 4 : 11;
                this.typeChoices[2][2] = z ? 6 : 9;
                this.typeChoices[2][3] = z ? 9 : 13;
                this.unitClass[3] = 2;
                this.typeChoices[3][0] = z ? 0 : 4;
                this.typeChoices[3][1] = z ? 3 : 7;
                this.typeChoices[3][2] = z ? 11 : 15;
                this.typeChoices[3][3] = z ? 8 : 12;
                return;
            case 1:
                // Difficulty 1 starts with type 2 only and widens the type mix in stages; a single
                // entry with a long fixed delay (9000 or 12000) precedes each run of duplicates.
                this.waveCount = -1;
                addWave(0, 0, 0, 0, 100, 0, 100, 100, 70, 50);
                addWave(6000, 8000, 0, 0, 100, 0, 100, 100, 70, 50);
                addWave(6000, 7000, 0, 0, 100, 0, 100, 100, 70, 50);
                addWave(6000, 6000, 0, 0, 100, 0, 100, 100, 70, 50);
                duplicateWave();
                addWave(9000, 9000, 100, 0, 0, 0, 100, 100, 70, 50);
                addWave(5000, 7000, 100, 0, 100, 0, 100, 100, 70, 50);
                duplicateWaves(2);
                addWave(12000, 12000, 0, 100, 0, 0, 100, 100, 70, 50);
                addWave(4000, 6000, 0, 70, 100, 0, 100, 100, 70, 50);
                duplicateWaves(4);
                addWave(4000, 6000, 80, 50, 100, 0, 100, 100, 70, 50);
                duplicateWave();
                addWave(12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100);
                addWave(3000, 5000, 80, 50, 100, 130, 100, 100, 100, 100);
                duplicateWaves(9);
                addWave(12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100);
                addWave(3000, 4000, 80, 50, 100, 130, 100, 100, 100, 100);
                duplicateWaves(13);
                addWave(12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100);
                addWave(3000, 3000, 80, 50, 100, 130, 100, 100, 100, 100);
                duplicateWaves(2);
                // unitClass values become the Trail index given to placeUnit, which chooses size,
                // speed and hasSpecial bit from it.
                this.unitClass[0] = 5;
                this.typeChoices[0][0] = z ? 14 : 1;
                this.typeChoices[0][1] = z ? 2 : 6;
                this.typeChoices[0][2] = z ? 5 : 10;
                this.typeChoices[0][3] = z ? 10 : 14;
                this.unitClass[1] = 8;
                this.typeChoices[1][0] = z ? 13 : 2;
                this.typeChoices[1][1] = z ? 1 : 5;
                this.typeChoices[1][2] = z ? 6 : 9;
                this.typeChoices[1][3] = z ? 9 : 13;
                this.unitClass[2] = 1;
                this.typeChoices[2][0] = z ? 15 : 0;
                this.typeChoices[2][1] = z ? 12 : 3;
                this.typeChoices[2][2] = z ? 4 : 11;
                this.typeChoices[2][3] = z ? 7 : 8;
                this.unitClass[3] = 3;
                this.typeChoices[3][0] = z ? 0 : 4;
                this.typeChoices[3][1] = z ? 3 : 7;
                this.typeChoices[3][2] = z ? 11 : 15;
                this.typeChoices[3][3] = z ? 8 : 12;
                return;
            case 2:
                this.scripted = true;
                // Difficulty 2 takes its delays and weights from loadWaveSetA.
                loadWaveSetA();
                this.unitClass[0] = 7;
                this.typeChoices[0][0] = z ? 12 : 3;
                this.typeChoices[0][1] = z ? 3 : 7;
                this.typeChoices[0][2] = z ? 6 : 9;
                this.typeChoices[0][3] = z ? 9 : 13;
                this.unitClass[1] = 8;
                this.typeChoices[1][0] = z ? 15 : 0;
                this.typeChoices[1][1] = z ? 0 : 4;
                this.typeChoices[1][2] = z ? 4 : 11;
                this.typeChoices[1][3] = z ? 11 : 15;
                this.unitClass[2] = 1;
                this.typeChoices[2][0] = z ? 13 : 2;
                this.typeChoices[2][1] = z ? 1 : 5;
                this.typeChoices[2][2] = z ? 5 : 10;
                this.typeChoices[2][3] = z ? 10 : 14;
                this.unitClass[3] = 3;
                this.typeChoices[3][0] = z ? 14 : 1;
                this.typeChoices[3][1] = z ? 2 : 6;
                this.typeChoices[3][2] = z ? 7 : 8;
                this.typeChoices[3][3] = z ? 8 : 12;
                return;
            case 3:
                // Difficulty 3 takes its delays and weights from loadWaveSetB and gets forced
                // specials from spawnUnit.
                loadWaveSetB();
                this.unitClass[0] = 5;
                this.typeChoices[0][0] = z ? 15 : 0;
                this.typeChoices[0][1] = z ? 0 : 4;
                this.typeChoices[0][2] = z ? 4 : 11;
                this.typeChoices[0][3] = z ? 11 : 15;
                this.unitClass[1] = 8;
                this.typeChoices[1][0] = z ? 14 : 1;
                this.typeChoices[1][1] = z ? 1 : 5;
                this.typeChoices[1][2] = z ? 5 : 10;
                this.typeChoices[1][3] = z ? 10 : 14;
                this.unitClass[2] = 1;
                this.typeChoices[2][0] = z ? 13 : 2;
                this.typeChoices[2][1] = z ? 2 : 6;
                this.typeChoices[2][2] = z ? 6 : 9;
                this.typeChoices[2][3] = z ? 9 : 13;
                this.unitClass[3] = 3;
                this.typeChoices[3][0] = z ? 12 : 3;
                this.typeChoices[3][1] = z ? 3 : 7;
                this.typeChoices[3][2] = z ? 7 : 8;
                this.typeChoices[3][3] = z ? 8 : 12;
                return;
            default:
                return;
        }
    }

    /**
     * Reads offsets of three frames per sequence from the unit sprite, mirrored or not, and turns
     * them into field coordinates by subtracting them from the inner centre. If the sprites are
     * not loaded the method does nothing, leaving the zeros reset wrote, and computePathTable then
     * copies those zeros.
     */
    final void computeAimPoints() {
        if (GameCanvas.sprites != null && GameCanvas.sprites[GameCanvas.unitIndex] != null) {
            int spriteIndex = GameCanvas.unitIndex;
            if (GameCanvas.mirrorLayout) {
                spriteIndex = GameCanvas.altUnitIndex;
            }
            // Also leaves GameCanvas.animator on this sprite, the seqLeft sequence and the inner
            // centre, which paint draws while score is under 20.
            GameCanvas.animator.setSprite(spriteIndex);
            GameCanvas.animator.sequence = GameCanvas.seqLeft;
            GameCanvas.animator.setPosition(GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1), GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1));
            for (int i2 = 0; i2 < 4; i2++) {
                // Rows 0 and 1 take their first point from frame +3, rows 2 and 3 from frame +1,
                // so for rows 2 and 3 points 0 and 1 coincide.
                if (i2 < 2) {
                    this.aimPoints[i2][0] = (GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1)) - GameCanvas.sprites[spriteIndex].frameX(GameCanvas.sequenceIds[i2] + 3);
                    this.aimPoints[i2][1] = (GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1)) - GameCanvas.sprites[spriteIndex].frameY(GameCanvas.sequenceIds[i2] + 3);
                } else {
                    this.aimPoints[i2][0] = (GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1)) - GameCanvas.sprites[spriteIndex].frameX(GameCanvas.sequenceIds[i2] + 1);
                    this.aimPoints[i2][1] = (GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1)) - GameCanvas.sprites[spriteIndex].frameY(GameCanvas.sequenceIds[i2] + 1);
                }
                this.aimPoints[i2][2] = (GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1)) - GameCanvas.sprites[spriteIndex].frameX(GameCanvas.sequenceIds[i2] + 1);
                this.aimPoints[i2][3] = (GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1)) - GameCanvas.sprites[spriteIndex].frameY(GameCanvas.sequenceIds[i2] + 1);
                this.aimPoints[i2][4] = (GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1)) - GameCanvas.sprites[spriteIndex].frameX(GameCanvas.sequenceIds[i2] + 2);
                this.aimPoints[i2][5] = (GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1)) - GameCanvas.sprites[spriteIndex].frameY(GameCanvas.sequenceIds[i2] + 2);
                // Slot 6 is twice the squared distance between points 1 and 2. Example: (100,50)
                // and (90,50) give (10 * 10 + 0 * 0) << 1 = 200.
                this.aimPoints[i2][6] = (((this.aimPoints[i2][2] - this.aimPoints[i2][4]) * (this.aimPoints[i2][2] - this.aimPoints[i2][4])) + ((this.aimPoints[i2][3] - this.aimPoints[i2][5]) * (this.aimPoints[i2][3] - this.aimPoints[i2][5]))) << 1;
                // Rows 0 and 1 extend point 1 away from point 2 by twice their gap: (100,50) and
                // (90,50) give (120,50). computePathTable uses this as waypoint 4 of each path.
                if (i2 < 2) {
                    this.aimPoints[i2][7] = this.aimPoints[i2][2] + (2 * (this.aimPoints[i2][2] - this.aimPoints[i2][4]));
                    this.aimPoints[i2][8] = this.aimPoints[i2][3] + (2 * (this.aimPoints[i2][3] - this.aimPoints[i2][5]));
                } else {
                    // Rows 2 and 3 get -1; no path reads them.
                    this.aimPoints[i2][7] = -1;
                    this.aimPoints[i2][8] = -1;
                }
            }
        }
    }

    /**
     * Fills eight paths, two per edge, from the 64 entries layout[77..140] taken as x,y pairs
     * relative to the inner centre. Under mirrorLayout a pair (a, b) is used as (b, -a), a quarter
     * turn that matches the spawn-code remap in loadWave. Waypoints 4 and 5 copy aimPoints row 0
     * or row 1, and pathTypes records which: 1 for row 0, 2 for row 1.
     */
    final void computePathTable() {
        boolean z = GameCanvas.mirrorLayout;
        // Example: layout[77] 30, layout[78] -40 and inner centre (120,160) give (150,120)
        // normally and (80,130) when mirrored.
        this.pathPoints[0][0][0][0] = (z ? GameCanvas.layout[78] : GameCanvas.layout[77]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[0][0][1][0] = (z ? -GameCanvas.layout[77] : GameCanvas.layout[78]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[0][0][0][1] = (z ? GameCanvas.layout[80] : GameCanvas.layout[79]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[0][0][1][1] = (z ? -GameCanvas.layout[79] : GameCanvas.layout[80]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[0][0][0][2] = (z ? GameCanvas.layout[82] : GameCanvas.layout[81]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[0][0][1][2] = (z ? -GameCanvas.layout[81] : GameCanvas.layout[82]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[0][0][0][3] = (z ? GameCanvas.layout[84] : GameCanvas.layout[83]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[0][0][1][3] = (z ? -GameCanvas.layout[83] : GameCanvas.layout[84]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        // Waypoint 4 is the extrapolated point and waypoint 5 the first aim point; placeUnit ends
        // the path there through a short one-eighth step.
        this.pathPoints[0][0][0][4] = this.aimPoints[0][7];
        this.pathPoints[0][0][1][4] = this.aimPoints[0][8];
        this.pathPoints[0][0][0][5] = this.aimPoints[0][0];
        this.pathPoints[0][0][1][5] = this.aimPoints[0][1];
        this.pathTypes[0][0] = 1;
        this.pathPoints[0][1][0][0] = (z ? GameCanvas.layout[86] : GameCanvas.layout[85]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[0][1][1][0] = (z ? -GameCanvas.layout[85] : GameCanvas.layout[86]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[0][1][0][1] = (z ? GameCanvas.layout[88] : GameCanvas.layout[87]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[0][1][1][1] = (z ? -GameCanvas.layout[87] : GameCanvas.layout[88]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[0][1][0][2] = (z ? GameCanvas.layout[90] : GameCanvas.layout[89]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[0][1][1][2] = (z ? -GameCanvas.layout[89] : GameCanvas.layout[90]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[0][1][0][3] = (z ? GameCanvas.layout[92] : GameCanvas.layout[91]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[0][1][1][3] = (z ? -GameCanvas.layout[91] : GameCanvas.layout[92]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[0][1][0][4] = this.aimPoints[0][7];
        this.pathPoints[0][1][1][4] = this.aimPoints[0][8];
        this.pathPoints[0][1][0][5] = this.aimPoints[0][0];
        this.pathPoints[0][1][1][5] = this.aimPoints[0][1];
        this.pathTypes[0][1] = 1;
        this.pathPoints[1][0][0][0] = (z ? GameCanvas.layout[94] : GameCanvas.layout[93]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[1][0][1][0] = (z ? -GameCanvas.layout[93] : GameCanvas.layout[94]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[1][0][0][1] = (z ? GameCanvas.layout[96] : GameCanvas.layout[95]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[1][0][1][1] = (z ? -GameCanvas.layout[95] : GameCanvas.layout[96]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[1][0][0][2] = (z ? GameCanvas.layout[98] : GameCanvas.layout[97]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[1][0][1][2] = (z ? -GameCanvas.layout[97] : GameCanvas.layout[98]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[1][0][0][3] = (z ? GameCanvas.layout[100] : GameCanvas.layout[99]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[1][0][1][3] = (z ? -GameCanvas.layout[99] : GameCanvas.layout[100]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[1][0][0][4] = this.aimPoints[1][7];
        this.pathPoints[1][0][1][4] = this.aimPoints[1][8];
        this.pathPoints[1][0][0][5] = this.aimPoints[1][0];
        this.pathPoints[1][0][1][5] = this.aimPoints[1][1];
        this.pathTypes[1][0] = 2;
        this.pathPoints[1][1][0][0] = (z ? GameCanvas.layout[102] : GameCanvas.layout[101]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[1][1][1][0] = (z ? -GameCanvas.layout[101] : GameCanvas.layout[102]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[1][1][0][1] = (z ? GameCanvas.layout[104] : GameCanvas.layout[103]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[1][1][1][1] = (z ? -GameCanvas.layout[103] : GameCanvas.layout[104]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[1][1][0][2] = (z ? GameCanvas.layout[106] : GameCanvas.layout[105]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[1][1][1][2] = (z ? -GameCanvas.layout[105] : GameCanvas.layout[106]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[1][1][0][3] = (z ? GameCanvas.layout[108] : GameCanvas.layout[107]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[1][1][1][3] = (z ? -GameCanvas.layout[107] : GameCanvas.layout[108]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[1][1][0][4] = this.aimPoints[0][7];
        this.pathPoints[1][1][1][4] = this.aimPoints[0][8];
        this.pathPoints[1][1][0][5] = this.aimPoints[0][0];
        this.pathPoints[1][1][1][5] = this.aimPoints[0][1];
        this.pathTypes[1][1] = 1;
        this.pathPoints[2][0][0][0] = (z ? GameCanvas.layout[110] : GameCanvas.layout[109]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[2][0][1][0] = (z ? -GameCanvas.layout[109] : GameCanvas.layout[110]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[2][0][0][1] = (z ? GameCanvas.layout[112] : GameCanvas.layout[111]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[2][0][1][1] = (z ? -GameCanvas.layout[111] : GameCanvas.layout[112]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[2][0][0][2] = (z ? GameCanvas.layout[114] : GameCanvas.layout[113]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[2][0][1][2] = (z ? -GameCanvas.layout[113] : GameCanvas.layout[114]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[2][0][0][3] = (z ? GameCanvas.layout[116] : GameCanvas.layout[115]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[2][0][1][3] = (z ? -GameCanvas.layout[115] : GameCanvas.layout[116]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[2][0][0][4] = this.aimPoints[1][7];
        this.pathPoints[2][0][1][4] = this.aimPoints[1][8];
        this.pathPoints[2][0][0][5] = this.aimPoints[1][0];
        this.pathPoints[2][0][1][5] = this.aimPoints[1][1];
        this.pathTypes[2][0] = 2;
        this.pathPoints[2][1][0][0] = (z ? GameCanvas.layout[118] : GameCanvas.layout[117]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[2][1][1][0] = (z ? -GameCanvas.layout[117] : GameCanvas.layout[118]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[2][1][0][1] = (z ? GameCanvas.layout[120] : GameCanvas.layout[119]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[2][1][1][1] = (z ? -GameCanvas.layout[119] : GameCanvas.layout[120]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[2][1][0][2] = (z ? GameCanvas.layout[122] : GameCanvas.layout[121]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[2][1][1][2] = (z ? -GameCanvas.layout[121] : GameCanvas.layout[122]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[2][1][0][3] = (z ? GameCanvas.layout[124] : GameCanvas.layout[123]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[2][1][1][3] = (z ? -GameCanvas.layout[123] : GameCanvas.layout[124]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[2][1][0][4] = this.aimPoints[1][7];
        this.pathPoints[2][1][1][4] = this.aimPoints[1][8];
        this.pathPoints[2][1][0][5] = this.aimPoints[1][0];
        this.pathPoints[2][1][1][5] = this.aimPoints[1][1];
        this.pathTypes[2][1] = 2;
        this.pathPoints[3][0][0][0] = (z ? GameCanvas.layout[126] : GameCanvas.layout[125]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[3][0][1][0] = (z ? -GameCanvas.layout[125] : GameCanvas.layout[126]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[3][0][0][1] = (z ? GameCanvas.layout[128] : GameCanvas.layout[127]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[3][0][1][1] = (z ? -GameCanvas.layout[127] : GameCanvas.layout[128]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[3][0][0][2] = (z ? GameCanvas.layout[130] : GameCanvas.layout[129]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[3][0][1][2] = (z ? -GameCanvas.layout[129] : GameCanvas.layout[130]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[3][0][0][3] = (z ? GameCanvas.layout[132] : GameCanvas.layout[131]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[3][0][1][3] = (z ? -GameCanvas.layout[131] : GameCanvas.layout[132]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[3][0][0][4] = this.aimPoints[1][7];
        this.pathPoints[3][0][1][4] = this.aimPoints[1][8];
        this.pathPoints[3][0][0][5] = this.aimPoints[1][0];
        this.pathPoints[3][0][1][5] = this.aimPoints[1][1];
        this.pathTypes[3][0] = 2;
        this.pathPoints[3][1][0][0] = (z ? GameCanvas.layout[134] : GameCanvas.layout[133]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[3][1][1][0] = (z ? -GameCanvas.layout[133] : GameCanvas.layout[134]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[3][1][0][1] = (z ? GameCanvas.layout[136] : GameCanvas.layout[135]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[3][1][1][1] = (z ? -GameCanvas.layout[135] : GameCanvas.layout[136]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[3][1][0][2] = (z ? GameCanvas.layout[138] : GameCanvas.layout[137]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[3][1][1][2] = (z ? -GameCanvas.layout[137] : GameCanvas.layout[138]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[3][1][0][3] = (z ? GameCanvas.layout[140] : GameCanvas.layout[139]) + GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1);
        this.pathPoints[3][1][1][3] = (z ? -GameCanvas.layout[139] : GameCanvas.layout[140]) + GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1);
        this.pathPoints[3][1][0][4] = this.aimPoints[0][7];
        this.pathPoints[3][1][1][4] = this.aimPoints[0][8];
        this.pathPoints[3][1][0][5] = this.aimPoints[0][0];
        this.pathPoints[3][1][1][5] = this.aimPoints[0][1];
        this.pathTypes[3][1] = 1;
    }

    /**
     * This steps a 16-position direction index by steps, wrapping within 0..15. steps must not be 0,
     * because the sign is found by dividing by |steps|. Example: stepCycle(14, 3) gives 15, 0, 1 and
     * returns 1. stepCycle(1, -2) returns 15.
     */
    static int stepCycle(int direction, int steps) {
        int sign = steps / (steps > 0 ? steps : -steps);
        int result = direction;
        while (steps != 0) {
            result += sign;
            // Wrapping happens per step, so any step count works: stepCycle(0, 35) walks 35 steps
            // and returns 3.
            if (result >= 16) {
                result = 0;
            }
            if (result < 0) {
                result = 15;
            }
            steps -= sign;
        }
        return result;
    }

    /**
     * Draws in layers: background, the selected unit's highlight sprites, the label and HUD,
     * near-miss markers, trails, units outside state 1, the border frame, corner sprites, then
     * state-1 units and GameCanvas.drawOverlay on top.
     */
    final void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.layout[0], GameCanvas.layout[1]);
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the background is centred on the
        // inner centre.
        graphics.drawImage(GameCanvas.background, GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1), GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1), 3);
        for (int i = 0; i < 4; i++) {
            // Highlights only the selected unit, and only in state 4: bit i of its hasSpecial
            // picks sequence i. Classes 1..3 set bit 0, classes 4..7 bit 1, classes 8 and 9 bit 2
            // (plus bit 3 with specialCode 33), and class-10 units bit 0 or 1 from pathTypes.
            if (this.activeIndex != -1 && ((this.units[this.activeIndex].hasSpecial >> i) & 1) == 1 && this.units[this.activeIndex].state == 4) {
                if (GameCanvas.mirrorLayout) {
                    GameCanvas.sprites[GameCanvas.altUnitIndex].paint(graphics, GameCanvas.sequenceIds[i], GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1), GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1), 0);
                    GameCanvas.animator.setSprite(GameCanvas.altUnitIndex);
                } else {
                    GameCanvas.sprites[GameCanvas.unitIndex].paint(graphics, GameCanvas.sequenceIds[i], GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1), GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1), 0);
                    GameCanvas.animator.setSprite(GameCanvas.unitIndex);
                }
                // Sequences 0 and 1 also get the left or right animator overlay while score is
                // under 20; update advances that animator under the same condition.
                if ((i == 0 || i == 1) && this.score < 20) {
                    GameCanvas.animator.sequence = i == 0 ? GameCanvas.seqLeft : GameCanvas.seqRight;
                    GameCanvas.animator.setPosition(GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1), GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) >> 1));
                    GameCanvas.animator.paint(graphics);
                }
            }
        }
        // Anchor 17 is HCENTER | TOP; bounceOffset moves the label down from layout[61] below the
        // inner top.
        if (this.hoverTarget != -1) {
            GameCanvas.setStyle(0, GameCanvas.layout[24]);
            GameCanvas.drawLabel(graphics, this.hoverTarget, GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) >> 1), GameCanvas.layout[5] + 5 + GameCanvas.layout[61] + this.bounceOffset, 17);
        }
        // scoreX is layout[59] in from the inner right edge.
        int scoreX = (GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10)) - GameCanvas.layout[59];
        // During play the score shows with bonusValue and the best score alone; after the
        // countdown the score shows alone and the best score with scoreDigits.
        if (this.livesLeft != 0) {
            GameCanvas.drawHud(graphics, 2, this.bonusValue, this.score, scoreX, GameCanvas.layout[5] + 5 + GameCanvas.layout[61], false, 8);
            GameCanvas.drawHud(graphics, 0, 0, GameCanvas.bestScores[GameCanvas.difficulty], GameCanvas.layout[4] + 5 + GameCanvas.layout[59] + GameCanvas.layout[62], GameCanvas.layout[5] + 5 + GameCanvas.layout[61], false, 4);
        } else {
            GameCanvas.drawHud(graphics, 0, 0, this.score, scoreX, GameCanvas.layout[5] + 5 + GameCanvas.layout[61], false, 8);
            GameCanvas.drawHud(graphics, 2, this.scoreDigits, GameCanvas.bestScores[GameCanvas.difficulty], GameCanvas.layout[4] + 5 + GameCanvas.layout[59] + GameCanvas.layout[62], GameCanvas.layout[5] + 5 + GameCanvas.layout[61], false, 4);
        }
        // Slots are drawn from 7 to 0, so lower slots end up on top.
        for (int i3 = 7; i3 >= 0; i3--) {
            // done is set by resolveCollisions for pairs that hit or are close this frame.
            if (this.units[i3].done) {
                GameCanvas.sprites[50].paint(graphics, 0, this.units[i3].posX, this.units[i3].posY, 0);
            }
            // blink waiting special units
            if (this.tick / 4 % 3 != 0 && this.units[i3].index == 10 && this.units[i3].state == 3) {
                // (tick / 4) % 3 is 0 for ticks 0..3, 12..15 and so on, so the sprite shows on 8
                // ticks out of every 12.
                GameCanvas.sprites[this.units[i3].targetType].paint(graphics, 0, this.units[i3].posX, this.units[i3].posY, 0);
            }
            // nearMiss is set only on odd cycleTimer values, and bonus is positive only for a
            // short while after a new near miss.
            if (this.units[i3].nearMiss && this.units[i3].bonus > 0) {
                GameCanvas.sprites[this.units[i3].targetType].paint(graphics, 1, this.units[i3].posX, this.units[i3].posY, 0);
            }
        }
        for (int i4 = 7; i4 >= 0; i4--) {
            Trail trail = this.units[i4];
            // Trails are drawn only for changed units outside state 5. Later setColor calls
            // override earlier ones: one colour for ordinary trails, another for a selected unit
            // marked collided, and a third for class 10.
            if (trail.changed && trail.state != 5) {
                graphics.setColor(13421772);
                if (trail.state == 4 && trail.collided) {
                    graphics.setColor(16777215);
                }
                if (trail.index == 10) {
                    graphics.setColor(18310);
                }
                // Point 0 is swapped for the unit's current position so the drawn line starts at
                // the unit; the saved values are put back after drawing.
                int savedX = trail.xs[0];
                int savedY = trail.ys[0];
                trail.xs[0] = trail.posX;
                trail.ys[0] = trail.posY;
                // counter holds the slot index set by placeUnit, so this compares the unit with
                // the selection. Other units draw solid segments from the last point back to point
                // 0; the selected unit and class-10 units get a dashed line.
                if (trail.counter != GameCanvas.field.activeIndex && trail.index != 10) {
                    for (int i7 = trail.count - 1; i7 >= 0; i7--) {
                        Trail.drawSegment(graphics, trail.xs[i7], trail.ys[i7], trail.xs[i7 + 1], trail.ys[i7 + 1], trail.angles[i7], false);
                    }
                } else {
                    // dashed path: 3 px drawn, 4 px gap
                    int penX = trail.xs[trail.count];
                    int penY = trail.ys[trail.count];
                    boolean dashOn = true;
                    int phaseProgress = 0;
                    for (int point = trail.count - 1; point >= 0; point--) {
                        while (penX != trail.xs[point] || penY != trail.ys[point]) {
                            int phaseLength = dashOn ? 3 : 4;
                            int distance = Trail.distance(penX, penY, trail.xs[point], trail.ys[point]);
                            int endX = trail.xs[point];
                            int endY = trail.ys[point];
                            // When the rest of the segment exceeds what remains of the phase, the
                            // end is cut at that length. Example with dash 3 and gap 4 along
                            // (0,0)..(10,0): draw to (3,0), gap to (7,0), then draw to (10,0) with
                            // the phase exactly used up.
                            if (phaseProgress + distance > phaseLength) {
                                endX = penX + (((phaseLength - phaseProgress) * (trail.xs[point] - penX)) / distance);
                                endY = penY + (((phaseLength - phaseProgress) * (trail.ys[point] - penY)) / distance);
                                phaseProgress = phaseLength;
                            } else {
                                phaseProgress += distance;
                            }
                            // Zero-length pieces are skipped, and gap phases move the pen without
                            // drawing.
                            if (dashOn && (penX != endX || penY != endY)) {
                                Trail.drawSegment(graphics, penX, penY, endX, endY, trail.angles[point], true);
                            }
                            penX = endX;
                            penY = endY;
                            // Phase progress carries across points, so the dash pattern continues
                            // around corners.
                            if (phaseProgress == phaseLength) {
                                dashOn = !dashOn;
                                phaseProgress = 0;
                            }
                        }
                    }
                }
                trail.xs[0] = savedX;
                trail.ys[0] = savedY;
            }
            // The marker at the trail's last point appears only for a selected, collided unit
            // whose endIndex equals 750% of layout[8] minus one.
            if (trail.state == 4 && trail.collided && trail.endIndex == (750 * GameCanvas.layout[8]) / 100 - 1) {
                GameCanvas.marker.sequence = 2;
                GameCanvas.marker.setPosition(trail.xs[trail.count], trail.ys[trail.count]);
                GameCanvas.marker.paint(graphics);
            }
        }
        graphics.setClip(0, 0, GameCanvas.layout[0], GameCanvas.layout[1]);
        // State-5 units go first so every other unit is drawn over them.
        for (int i15 = 7; i15 >= 0; i15--) {
            if (this.units[i15].state == 5) {
                this.units[i15].paint(graphics);
            }
        }
        // State-1 units are left to paintUnits, which runs after the frame so they appear above
        // it.
        for (int i16 = 7; i16 >= 0; i16--) {
            if (this.units[i16].state != 1 && this.units[i16].state != 5) {
                this.units[i16].paint(graphics);
            }
        }
        // three-tone frame around the field
        for (int pass = 2; pass >= 0; pass--) {
            // Each pass fills the band from its inset to 5 pixels in from the edge, and later
            // passes overpaint the inner part: pass 2 covers pixels 0..4, pass 1 pixels 2..4, pass
            // 0 pixel 4, leaving two, two and one pixel of the three colours.
            int colour = 7500139;
            int insetX = 0;
            int insetY = 0;
            switch (pass) {
                case 0:
                    colour = 2697511;
                    insetX = 4;
                    insetY = 4;
                    break;
                case 1:
                    colour = 5395021;
                    insetX = 2;
                    insetY = 2;
                    break;
                default:
                    break;
            }
            graphics.setColor(colour);
            // The top band's limit reduces to layout[5] + 5, so its rows run from the inset to 4
            // below the frame top; the other three sides are built the same way from their own
            // edges.
            for (int y = GameCanvas.layout[5] + insetY; y < GameCanvas.layout[5] + insetY + 5 - insetY; y++) {
                graphics.drawLine(GameCanvas.layout[4] + insetX, y, (GameCanvas.layout[4] + insetX) + GameCanvas.layout[2] + (-(insetX << 1)) + -1, y);
            }
            for (int y = GameCanvas.layout[5] + GameCanvas.layout[3] - 5; y < GameCanvas.layout[5] + GameCanvas.layout[3] - 5 + 5 - insetY; y++) {
                graphics.drawLine(GameCanvas.layout[4] + insetX, y, (GameCanvas.layout[4] + insetX) + GameCanvas.layout[2] + (-(insetX << 1)) + -1, y);
            }
            int leftY = GameCanvas.layout[5] + insetY;
            while (leftY < GameCanvas.layout[5] + insetY + GameCanvas.layout[3] + (-(insetY << 1))) {
                graphics.drawLine(GameCanvas.layout[4] + insetX, leftY, (GameCanvas.layout[4] + insetX) + 5 + (-insetX) + -1, leftY);
                leftY++;
            }
            int rightY = GameCanvas.layout[5] + insetY;
            while (rightY < GameCanvas.layout[5] + insetY + GameCanvas.layout[3] + (-(insetY << 1))) {
                graphics.drawLine(GameCanvas.layout[4] + GameCanvas.layout[2] - 5, rightY, GameCanvas.layout[4] + GameCanvas.layout[2] - 5 + 5 - insetX - 1, rightY);
                rightY++;
            }
        }
        // Sprite 9 frames 0 and 1 sit 2 pixels inside the top left and top right corners.
        GameCanvas.sprites[9].paint(graphics, 0, GameCanvas.layout[4] + 2, GameCanvas.layout[5] + 2, 0);
        GameCanvas.sprites[9].paint(graphics, 1, (GameCanvas.layout[4] + GameCanvas.layout[2]) - 2, GameCanvas.layout[5] + 2, 0);
        // While GameCanvas.gameState is 70 state-1 units are not drawn here; paintUnits stays
        // callable on its own.
        if (GameCanvas.gameState != 70) {
            paintUnits(graphics);
        }
        GameCanvas.drawOverlay(graphics);
    }

    /**
     * Draws only state-1 units, in the same 7-to-0 order as paint.
     */
    final void paintUnits(Graphics graphics) {
        for (int i = 7; i >= 0; i--) {
            if (this.units[i].state == 1) {
                this.units[i].paint(graphics);
            }
        }
    }

    /**
     * Works out how far the round-over block must move up so it fits above layout[3] - layout[21],
     * then draws the menu, the last score and a record or non-record sprite shifted by that
     * amount.
     */
    final void paintTooltip(Graphics graphics) {
        short spriteHeight = GameCanvas.sprites[46].frameHeights[0];
        GameCanvas.setStyle(0, GameCanvas.layout[24]);
        int node = ActionMenu.current;
        int nodeY = ActionMenu.nodeLayouts[node][1];
        int textWidth = ActionMenu.nodeLayouts[node][2];
        int textId = ActionMenu.nodeCodes[node][0];
        GameCanvas.selectTier(ActionMenu.nodeLayouts[node][3]);
        int lines = GameCanvas.countLines(textId, textWidth);
        // Height is the wrapped line count plus four rows; example: 3 lines at rowHeight 12 give
        // 84 pixels.
        int height = (lines + 4) * GameCanvas.rowHeight;
        // Node 16 adds one and a half times its nodeLayouts[16][7]; a value of 20 adds 30.
        if (node == 16) {
            height += ActionMenu.nodeLayouts[node][7] + (ActionMenu.nodeLayouts[node][7] >> 1);
        }
        int shiftY = 0;
        int top = nodeY - GameCanvas.measureRow(3, 0);
        int bottom = top + height;
        // With wrapScroll the block is centred in layout[3]: shiftY becomes the distance from its
        // natural top to the centred top.
        if (GameCanvas.wrapScroll) {
            int blockHeight = bottom - top;
            int centredTop = (GameCanvas.layout[3] - blockHeight) >> 1;
            shiftY = top - centredTop;
            bottom = centredTop + blockHeight;
        }
        // If the bottom still passes layout[3] - layout[21] the shift is replaced by the overflow
        // plus a quarter row, e.g. 10 over with rowHeight 12 gives 13.
        if (bottom > GameCanvas.layout[3] - GameCanvas.layout[21]) {
            shiftY = (bottom - (GameCanvas.layout[3] - GameCanvas.layout[21])) + (GameCanvas.rowHeight >> 2);
        }
        // The condition reduces to newRecord or retreatTimer == 0, the same test update uses
        // before activating the menu.
        if (!GameCanvas.newRecord && this.retreatTimer == 0 || GameCanvas.newRecord) {
            ActionMenu.paint(graphics);
            GameCanvas.drawStatus(graphics, (GameCanvas.layout[2] / 2) - GameCanvas.layout[53], ((GameCanvas.layout[5] + GameCanvas.layout[44]) - (spriteHeight >> 1)) - shiftY, 144, GameCanvas.lastScores[GameCanvas.difficulty], false);
        }
        // Frame 0 of sprite 48 for a new record, frame 1 otherwise, both at the same spot.
        if (GameCanvas.newRecord) {
            GameCanvas.sprites[48].paint(graphics, 0, GameCanvas.layout[4] + GameCanvas.layout[2] / 2, ((GameCanvas.layout[5] + GameCanvas.layout[44]) - spriteHeight) - shiftY, 0);
            return;
        }
        GameCanvas.sprites[48].paint(graphics, 1, GameCanvas.layout[4] + GameCanvas.layout[2] / 2, ((GameCanvas.layout[5] + GameCanvas.layout[44]) - spriteHeight) - shiftY, 0);
    }

    /**
     * Called once per frame from processInput outside combat, so tick and spawnDelay count those
     * frames. It either counts the delay down and returns, or places at most one unit in the first
     * free slot and then picks the next delay from the new wave entry.
     */
    private void spawnUnit() {
        this.tick++;
        // Waits while a delay remains, unless difficulty 3 has no class-10 unit and more than
        // nextSpecialAt ticks have passed since the last special; that case spawns at once.
        if (this.spawnDelay > 0 && (this.tick - this.lastSpecialTick <= this.nextSpecialAt || GameCanvas.difficulty != 3 || this.hasSpecial)) {
            this.spawnDelay--;
            return;
        }
        // At 8 placements no more units are added; the delay stays at 0, so this check repeats
        // each frame.
        if (this.deployedCount >= 8) {
            return;
        }
        for (int slot = 0; slot < 8; slot++) {
            if (this.units[slot].state == 0) {
                // offset is 2..6 and becomes a direction per edge below.
                int offset = 2 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 5);
                boolean z = GameCanvas.mirrorLayout;
                int type = -1;
                int edgeSlot = -1;
                int tries = 100;
                // pick a type and an edge slot, avoiding an immediate repeat of the last pick
                while (((this.lastType[0] == type && this.lastSlot[0] == edgeSlot) || tries == 100) && tries > 0) {
                    // tries == 100 forces one pass; after that the loop repeats only while the
                    // pick equals the previous one, for at most 100 tries, so a table with a
                    // single possible pick accepts the repeat.
                    tries--;
                    // Forced special: type 4, with the next one 461..1230 ticks later. It still
                    // draws an edge slot from typeWeightsB.
                    if (this.tick - this.lastSpecialTick > this.nextSpecialAt && GameCanvas.difficulty == 3 && !this.hasSpecial) {
                        this.lastSpecialTick = this.tick;
                        this.nextSpecialAt = 461 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 770);
                        type = 4;
                    } else {
                        int typeSum = 0;
                        for (int i = 0; i < 4; i++) {
                            typeSum += this.typeWeights[i][this.levelIndex];
                        }
                        // Weighted draw over 0..sum inclusive, walking the weights while the
                        // remaining draw exceeds them. Example weights 80,60,100,120 and draw 150:
                        // 70 left after type 0, 10 after type 1, stops at type 2. A draw of 0
                        // stops at index 0 whatever its weight.
                        int typeDraw = 0 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % (typeSum + 1));
                        int typePick = 0;
                        while (this.typeWeights[typePick][this.levelIndex] < typeDraw) {
                            typeDraw -= this.typeWeights[typePick][this.levelIndex];
                            typePick++;
                        }
                        type = typePick;
                    }
                    int slotSum = 0;
                    for (int i = 0; i < 4; i++) {
                        slotSum += this.typeWeightsB[i][this.levelIndex];
                    }
                    // Same draw for the edge slot; a table such as 100,0,0,0 gives slot 0 on every
                    // draw.
                    int slotDraw = 0 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % (slotSum + 1));
                    int slotPick = 0;
                    while (this.typeWeightsB[slotPick][this.levelIndex] < slotDraw) {
                        slotDraw -= this.typeWeightsB[slotPick][this.levelIndex];
                        slotPick++;
                    }
                    edgeSlot = slotPick;
                }
                this.lastType[0] = type;
                this.lastSlot[0] = edgeSlot;
                // Only normal spawns advance the wave; a special keeps levelIndex, and the index
                // stops at waveCount so the last entry repeats.
                if (this.levelIndex < this.waveCount && type != 4) {
                    this.levelIndex++;
                }
                // Run again so a speedLimit toggle in processInput affects this delay.
                applyDifficulty();
                if (this.spawnRange[1][this.levelIndex] > this.spawnRange[0][this.levelIndex]) {
                    this.spawnDelay = ((this.spawnRange[0][this.levelIndex] * this.difficultyPercent) / 100) / 65;
                    this.spawnDelay += (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % ((((this.spawnRange[1][this.levelIndex] * this.difficultyPercent) / 100) / 65) - (((this.spawnRange[0][this.levelIndex] * this.difficultyPercent) / 100) / 65) + 1);
                } else {
                    this.spawnDelay = ((this.spawnRange[1][this.levelIndex] * this.difficultyPercent) / 100) / 65;
                }
                // Each step multiplies by speedFactor percent with rounding: 46 at 89% gives 41,
                // then 36.
                for (int i = 0; i < this.speedStep; i++) {
                    this.spawnDelay = ((this.spawnDelay * this.speedFactor) + 50) / 100;
                }
                int choice = 0;
                // Types 0..3 read typeChoices; type 4 maps its edge slot to a midpoint code
                // 16..19, remapped under mirrorLayout like the others. unitClass[type] is only
                // read for codes 0..15, which come from types 0..3.
                if (type != 4) {
                    choice = this.typeChoices[type][edgeSlot];
                } else {
                    switch (edgeSlot) {
                        case 0:
                            choice = z ? 18 : 19;
                            break;
                        case 1:
                            choice = z ? 19 : 16;
                            break;
                        case 2:
                            choice = z ? 16 : 17;
                            break;
                        case 3:
                            choice = z ? 17 : 18;
                            break;
                        default:
                            break;
                    }
                }
                // Codes by edge: 0..3 top at 25, 40, 60, 75 percent of the inner width with
                // direction offset + 8 (10..14); 4..7 right at those heights with (offset + 12) %
                // 16 (14, 15, 0, 1, 2); 8..11 bottom with offset (2..6); 12..15 left with offset +
                // 4 (6..10); 16..19 the midpoints of top, right, bottom and left with class 10.
                switch (choice) {
                    case 0:
                        placeUnit(slot, GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) * 25) / 100, GameCanvas.layout[5] + 5, offset + 8, this.unitClass[type]);
                        return;
                    case 1:
                        placeUnit(slot, GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) * 40) / 100, GameCanvas.layout[5] + 5, offset + 8, this.unitClass[type]);
                        return;
                    case 2:
                        placeUnit(slot, GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) * 60) / 100, GameCanvas.layout[5] + 5, offset + 8, this.unitClass[type]);
                        return;
                    case 3:
                        placeUnit(slot, GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) * 75) / 100, GameCanvas.layout[5] + 5, offset + 8, this.unitClass[type]);
                        return;
                    case 4:
                        placeUnit(slot, ((GameCanvas.layout[4] + 5) + GameCanvas.layout[2]) - 10, GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) * 25) / 100, (offset + 12) % 16, this.unitClass[type]);
                        return;
                    case 5:
                        placeUnit(slot, ((GameCanvas.layout[4] + 5) + GameCanvas.layout[2]) - 10, GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) * 40) / 100, (offset + 12) % 16, this.unitClass[type]);
                        return;
                    case 6:
                        placeUnit(slot, ((GameCanvas.layout[4] + 5) + GameCanvas.layout[2]) - 10, GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) * 60) / 100, (offset + 12) % 16, this.unitClass[type]);
                        return;
                    case 7:
                        placeUnit(slot, ((GameCanvas.layout[4] + 5) + GameCanvas.layout[2]) - 10, GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) * 75) / 100, (offset + 12) % 16, this.unitClass[type]);
                        return;
                    case 8:
                        // At the leftmost bottom code 2 becomes 6 and 3 becomes 5, so only 4..6
                        // remain; code 11 does the reverse, leaving 2..4.
                        if (offset == 2) {
                            offset = 6;
                        }
                        if (offset == 3) {
                            offset = 5;
                        }
                        placeUnit(slot, GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) * 25) / 100, ((GameCanvas.layout[5] + 5) + GameCanvas.layout[3]) - 10, offset, this.unitClass[type]);
                        return;
                    case 9:
                        placeUnit(slot, GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) * 40) / 100, ((GameCanvas.layout[5] + 5) + GameCanvas.layout[3]) - 10, offset, this.unitClass[type]);
                        return;
                    case 10:
                        placeUnit(slot, GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) * 60) / 100, ((GameCanvas.layout[5] + 5) + GameCanvas.layout[3]) - 10, offset, this.unitClass[type]);
                        return;
                    case 11:
                        if (offset == 6) {
                            offset = 2;
                        }
                        if (offset == 5) {
                            offset = 3;
                        }
                        placeUnit(slot, GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) * 75) / 100, ((GameCanvas.layout[5] + 5) + GameCanvas.layout[3]) - 10, offset, this.unitClass[type]);
                        return;
                    case 12:
                        placeUnit(slot, GameCanvas.layout[4] + 5, GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) * 25) / 100, offset + 4, this.unitClass[type]);
                        return;
                    case 13:
                        placeUnit(slot, GameCanvas.layout[4] + 5, GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) * 40) / 100, offset + 4, this.unitClass[type]);
                        return;
                    case 14:
                        placeUnit(slot, GameCanvas.layout[4] + 5, GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) * 60) / 100, offset + 4, this.unitClass[type]);
                        return;
                    case 15:
                        placeUnit(slot, GameCanvas.layout[4] + 5, GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) * 75) / 100, offset + 4, this.unitClass[type]);
                        return;
                    case 16:
                        placeUnit(slot, GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) * 50) / 100, GameCanvas.layout[5] + 5, offset + 8, 10);
                        return;
                    case 17:
                        placeUnit(slot, ((GameCanvas.layout[4] + 5) + GameCanvas.layout[2]) - 10, GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) * 50) / 100, (offset + 12) % 16, 10);
                        return;
                    case 18:
                        placeUnit(slot, GameCanvas.layout[4] + 5 + ((GameCanvas.layout[2] - 10) * 50) / 100, ((GameCanvas.layout[5] + 5) + GameCanvas.layout[3]) - 10, offset, 10);
                        return;
                    case 19:
                        placeUnit(slot, GameCanvas.layout[4] + 5, GameCanvas.layout[5] + 5 + ((GameCanvas.layout[3] - 10) * 50) / 100, offset + 4, 10);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Fills slot i with a unit of class unitIndex at (startX, startY). Normal classes get two
     * points: the start and one step along direction. Class 10 gets the full path for the edge it
     * starts on, in a random variant. Both count towards deployedCount.
     */
    private void placeUnit(int i, int startX, int startY, int direction, int unitIndex) {
        int firstX;
        int firstY;
        byte b = (byte) unitIndex;
        int signY = 1;
        int signX = 1;
        int edge = 0;
        int variant = 0;
        if (b == 10) {
            boolean z = GameCanvas.mirrorLayout;
            // The spawn edge is found by comparing the start point with the frame edges. This only
            // works because spawnUnit passes exactly these edge coordinates. For any other start
            // point, edge stays 0.
            if (startY == GameCanvas.layout[5] + 5) {
                edge = z ? 1 : 0;
            } else if (startX == (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10)) {
                edge = z ? 2 : 1;
            } else if (startY == (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10)) {
                edge = z ? 3 : 2;
            } else if (startX == GameCanvas.layout[4] + 5) {
                edge = z ? 0 : 3;
            }
            // variant 0 or 1 picks one of the two paths for the edge; firstX and firstY are its
            // waypoint 0.
            variant = 0 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 2);
            firstX = this.pathPoints[edge][variant][0][0];
            firstY = this.pathPoints[edge][variant][1][0];
        } else {
            // direction index (16 steps) to degrees
            int degrees = (direction * 225) / 10;
            // The first condition reduces to degrees <= 180: y is negative for 0..180 degrees. x is
            // negative for 0..90 and above 270.
            if (degrees <= 90 || (degrees > 90 && degrees <= 180)) {
                signY = -1;
            }
            if (degrees <= 90 || degrees > 270) {
                signX = -1;
            }
            // In quadrants 0 and 2 cos goes to x and sin to y; in quadrants 1 and 3 they swap,
            // both taken of degrees % 90 with the signs set above.
            boolean cosForX = degrees / 90 == 0 || degrees / 90 == 2;
            // Adding 5 before dividing by 10 rounds the scaled value to the nearest step for
            // positive results.
            firstX = startX + ((signX * (cosForX ? GameCanvas.cosScaled(degrees % 90) : GameCanvas.sinScaled(degrees % 90)) + 5) / 10);
            firstY = startY + ((signY * (cosForX ? GameCanvas.sinScaled(degrees % 90) : GameCanvas.cosScaled(degrees % 90)) + 5) / 10);
        }
        // counter records the slot so paint can compare it with activeIndex.
        this.units[i].counter = i;
        this.units[i].index = b;
        this.units[i].targetType = 50;
        // State 1 starts the wait handled by processDeployment.
        this.units[i].state = (byte) 1;
        this.units[i].posX = startX;
        this.units[i].posY = startY;
        this.units[i].xs[0] = startX;
        this.units[i].ys[0] = startY;
        this.units[i].xs[1] = firstX;
        this.units[i].ys[1] = firstY;
        // speed is copied from angles[0] after updateSegments(0, 1) has run on the first two
        // points.
        this.units[i].updateSegments(0, 1);
        this.units[i].speed = this.units[i].angles[0];
        // Size is a percentage of layout[8] (10 at layout[8] 100 for class 1); each class also ORs
        // one hasSpecial bit that paint uses to choose highlight sequences.
        switch (this.units[i].index) {
            case 1:
                this.units[i].setSizeAndSpeed((10 * GameCanvas.layout[8]) / 100, 250);
                this.units[i].hasSpecial |= 1;
                break;
            case 2:
                this.units[i].setSizeAndSpeed((10 * GameCanvas.layout[8]) / 100, 450);
                this.units[i].hasSpecial |= 1;
                break;
            case 3:
                this.units[i].setSizeAndSpeed((12 * GameCanvas.layout[8]) / 100, 375);
                this.units[i].hasSpecial |= 1;
                break;
            case 4:
                this.units[i].setSizeAndSpeed((10 * GameCanvas.layout[8]) / 100, 208);
                this.units[i].hasSpecial |= 2;
                break;
            case 5:
                this.units[i].setSizeAndSpeed((7 * GameCanvas.layout[8]) / 100, 167);
                this.units[i].hasSpecial |= 2;
                break;
            case 6:
                this.units[i].setSizeAndSpeed((11 * GameCanvas.layout[8]) / 100, 200);
                this.units[i].hasSpecial |= 2;
                break;
            case 7:
                this.units[i].setSizeAndSpeed((10 * GameCanvas.layout[8]) / 100, 167);
                this.units[i].hasSpecial |= 2;
                break;
            case 8:
                this.units[i].setSizeAndSpeed((12 * GameCanvas.layout[8]) / 100, 125);
                this.units[i].hasSpecial |= 4;
                // specialCode 33 adds bit 3 for classes 8 and 9.
                if (GameCanvas.specialCode == 33) {
                    this.units[i].hasSpecial |= 8;
                }
                break;
            case 9:
                this.units[i].setSizeAndSpeed((12 * GameCanvas.layout[8]) / 100, 139);
                this.units[i].hasSpecial |= 4;
                if (GameCanvas.specialCode == 33) {
                    this.units[i].hasSpecial |= 8;
                }
                break;
            case 10:
                // Class 10 gets no bit here but one from pathTypes below; its targetType 49
                // replaces the 50 other classes use for their sprites in paint.
                this.units[i].setSizeAndSpeed((11 * GameCanvas.layout[8]) / 100, 280);
                this.units[i].targetType = 49;
                break;
            default:
                break;
        }
        if (b == 10) {
            this.units[i].hasSpecial |= this.pathTypes[edge][variant];
            this.units[i].changed = true;
            // build the scripted path from the waypoints, subdivided into ~12 px steps
            int point = 0;
            // Each leg to waypoints 0..4 is cut into floor(length / 12) equal pieces, so pieces
            // are 12 to 24 pixels long. Example: a 30-pixel leg gives 2 pieces of 15; a leg under
            // 12 pixels gets no pieces and the waypoint is written directly.
            for (int waypoint = 0; waypoint <= 4; waypoint++) {
                int dx = this.pathPoints[edge][variant][0][waypoint] - this.units[i].xs[point];
                int dy = this.pathPoints[edge][variant][1][waypoint] - this.units[i].ys[point];
                int steps = ((int) Math.sqrt((dx * dx) + (dy * dy))) / 12;
                point++;
                int legStart = point - 1;
                for (int step = 1; step <= steps; step++) {
                    this.units[i].xs[point] = this.units[i].xs[legStart] + ((step * dx) / steps);
                    this.units[i].ys[point] = this.units[i].ys[legStart] + ((step * dy) / steps);
                    point++;
                }
                // After each leg, point indexes the waypoint just reached, so the next leg
                // measures from it. A leg with pieces already ends exactly on the waypoint (step
                // == steps adds the full dx), and point is stepped back onto it.
                if (this.units[i].xs[point - 1] == this.pathPoints[edge][variant][0][waypoint] && this.units[i].ys[point - 1] == this.pathPoints[edge][variant][1][waypoint]) {
                    point--;
                } else {
                    this.units[i].xs[point] = this.pathPoints[edge][variant][0][waypoint];
                    this.units[i].ys[point] = this.pathPoints[edge][variant][1][waypoint];
                }
            }
            // endIndex marks waypoint 4. Two points follow: one eighth of the way to waypoint 5
            // (>> 3 rounds toward negative), then waypoint 5 itself as lastIndex.
            this.units[i].endIndex = point;
            point++;
            // Example: from x 120 towards x 40 the step is -80 >> 3 = -10, giving x 110.
            this.units[i].xs[point] = this.units[i].xs[this.units[i].endIndex] + ((this.pathPoints[edge][variant][0][5] - this.units[i].xs[this.units[i].endIndex]) >> 3);
            this.units[i].ys[point] = this.units[i].ys[this.units[i].endIndex] + ((this.pathPoints[edge][variant][1][5] - this.units[i].ys[this.units[i].endIndex]) >> 3);
            point++;
            this.units[i].xs[point] = this.pathPoints[edge][variant][0][5];
            this.units[i].ys[point] = this.pathPoints[edge][variant][1][5];
            this.units[i].lastIndex = point;
            // smooth is called on points 2 to lastIndex - 1, then segments are rebuilt for all
            // points and count is set to the last index.
            this.units[i].smooth(2, this.units[i].lastIndex - 1);
            this.units[i].updateSegments(0, point);
            this.units[i].count = point;
            // Marks the field as holding a class-10 unit, which stops further forced specials
            // until reset.
            this.hasSpecial = true;
            GameCanvas.playDeploy();
        } else {
            GameCanvas.playDenied();
        }
        // deployedCount is a byte, but spawnUnit stops calling here at 8.
        this.deployedCount = (byte) (this.deployedCount + 1);
        this.peakDeployed = this.peakDeployed >= this.deployedCount ? this.peakDeployed : this.deployedCount;
    }

    /**
     * Appends one entry at waveCount + 1; each loader first sets waveCount to -1 so the table
     * starts at entry 0.
     */
    private void addWave(int minDelay, int maxDelay, int typeWeight0, int typeWeight1, int typeWeight2, int typeWeight3, int slotWeight0, int slotWeight1, int slotWeight2, int slotWeight3) {
        this.waveCount++;
        this.spawnRange[0][this.waveCount] = minDelay;
        this.spawnRange[1][this.waveCount] = maxDelay;
        this.typeWeights[0][this.waveCount] = typeWeight0;
        this.typeWeights[1][this.waveCount] = typeWeight1;
        this.typeWeights[2][this.waveCount] = typeWeight2;
        this.typeWeights[3][this.waveCount] = typeWeight3;
        this.typeWeightsB[0][this.waveCount] = slotWeight0;
        this.typeWeightsB[1][this.waveCount] = slotWeight1;
        this.typeWeightsB[2][this.waveCount] = slotWeight2;
        this.typeWeightsB[3][this.waveCount] = slotWeight3;
    }

    /**
     * Appends a copy of the last entry, so at least one entry must exist.
     */
    private void duplicateWave() {
        this.waveCount++;
        this.spawnRange[0][this.waveCount] = this.spawnRange[0][this.waveCount - 1];
        this.spawnRange[1][this.waveCount] = this.spawnRange[1][this.waveCount - 1];
        this.typeWeights[0][this.waveCount] = this.typeWeights[0][this.waveCount - 1];
        this.typeWeights[1][this.waveCount] = this.typeWeights[1][this.waveCount - 1];
        this.typeWeights[2][this.waveCount] = this.typeWeights[2][this.waveCount - 1];
        this.typeWeights[3][this.waveCount] = this.typeWeights[3][this.waveCount - 1];
        this.typeWeightsB[0][this.waveCount] = this.typeWeightsB[0][this.waveCount - 1];
        this.typeWeightsB[1][this.waveCount] = this.typeWeightsB[1][this.waveCount - 1];
        this.typeWeightsB[2][this.waveCount] = this.typeWeightsB[2][this.waveCount - 1];
        this.typeWeightsB[3][this.waveCount] = this.typeWeightsB[3][this.waveCount - 1];
    }

    /**
     * Appends count copies: addWave followed by duplicateWaves(2) yields three equal entries.
     */
    private void duplicateWaves(int count) {
        for (int i = 0; i < count; i++) {
            duplicateWave();
        }
    }

    /**
     * Difficulty 2: until the first 10000 entry edge slot 3 has weight 0 and, being last, can
     * never be drawn; later entries weight all four slots equally.
     */
    private void loadWaveSetA() {
        this.waveCount = -1;
        addWave(0, 0, 0, 0, 100, 0, 100, 100, 50, 0);
        addWave(5000, 6000, 0, 0, 100, 0, 100, 100, 50, 0);
        duplicateWave();
        addWave(5000, 6000, 100, 0, 100, 0, 100, 100, 50, 0);
        duplicateWaves(2);
        addWave(12000, 12000, 0, 100, 0, 0, 100, 100, 50, 0);
        addWave(5000, 5000, 80, 40, 100, 0, 100, 100, 50, 0);
        duplicateWaves(6);
        addWave(12000, 12000, 80, 50, 100, 100, 100, 100, 100, 0);
        addWave(4000, 5000, 80, 50, 100, 100, 100, 100, 100, 0);
        duplicateWaves(8);
        addWave(10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100);
        addWave(4000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
        duplicateWaves(9);
        addWave(10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100);
        addWave(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
        duplicateWaves(11);
        addWave(10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100);
        addWave(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
        duplicateWave();
        addWave(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
        duplicateWaves(4);
        addWave(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
        duplicateWaves(4);
        addWave(9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100);
        addWave(3000, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
        duplicateWaves(11);
        addWave(9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100);
        addWave(3000, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
        duplicateWaves(11);
        addWave(9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100);
        addWave(2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
        duplicateWaves(12);
        addWave(8000, 8000, 80, 50, 100, 100, 100, 100, 100, 100);
        addWave(2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
        duplicateWaves(11);
        addWave(8000, 8000, 80, 50, 100, 100, 100, 100, 100, 100);
        addWave(2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
        duplicateWave();
    }

    /**
     * Difficulty 3 opens with single-slot entries: slot weights 100,0,0,0 then 0,0,100,0 then
     * 0,100,0,0 then 0,0,0,100, steering the first spawns to one edge slot each (a zero weight at
     * index 0 still wins a draw of 0).
     */
    private void loadWaveSetB() {
        this.waveCount = -1;
        addWave(2200, 2700, 0, 0, 100, 0, 100, 0, 0, 0);
        addWave(4000, 5000, 0, 0, 100, 0, 0, 0, 100, 0);
        addWave(7000, 8000, 0, 0, 100, 50, 0, 100, 0, 0);
        addWave(7000, 8000, 0, 40, 100, 70, 0, 0, 0, 100);
        addWave(6000, 8000, 60, 40, 100, 50, 100, 100, 70, 50);
        addWave(6000, 8000, 60, 40, 100, 50, 100, 100, 100, 100);
        addWave(6000, 7000, 0, 0, 0, 100, 100, 100, 100, 100);
        addWave(8000, 9000, 70, 60, 100, 50, 100, 100, 70, 50);
        duplicateWave();
        addWave(4000, 5000, 50, 50, 100, 70, 100, 100, 100, 100);
        duplicateWaves(4);
        addWave(10000, 10000, 50, 50, 100, 70, 100, 100, 100, 100);
        duplicateWave();
        addWave(4000, 5000, 0, 0, 0, 100, 100, 100, 100, 100);
        addWave(5000, 7000, 70, 50, 100, 0, 100, 100, 100, 100);
        duplicateWaves(2);
        addWave(4500, 6500, 70, 50, 100, 70, 100, 100, 100, 100);
        duplicateWaves(4);
        addWave(3000, 4000, 0, 100, 0, 0, 100, 100, 100, 100);
        addWave(10000, 10000, 60, 50, 100, 70, 100, 100, 100, 100);
        duplicateWave();
        addWave(3600, 5400, 60, 50, 100, 70, 100, 100, 100, 100);
        duplicateWaves(8);
        addWave(3600, 5400, 30, 50, 100, 70, 100, 100, 100, 100);
        duplicateWaves(2);
        addWave(3600, 5400, 60, 50, 100, 70, 100, 100, 100, 100);
        duplicateWave();
        addWave(10000, 10000, 60, 50, 100, 70, 100, 100, 100, 100);
        duplicateWave();
        addWave(3000, 4000, 50, 40, 100, 70, 100, 100, 100, 100);
        duplicateWaves(6);
        addWave(10000, 10000, 60, 50, 100, 70, 100, 100, 100, 100);
        duplicateWave();
        addWave(2500, 3500, 50, 40, 100, 60, 100, 100, 100, 100);
        duplicateWaves(7);
        addWave(8000, 8000, 60, 50, 100, 70, 100, 100, 100, 100);
        addWave(2500, 3500, 0, 0, 0, 10, 100, 100, 100, 100);
        duplicateWaves(3);
        addWave(3000, 4000, 10, 50, 100, 70, 100, 100, 100, 100);
        duplicateWaves(5);
        addWave(3000, 4000, 0, 0, 0, 100, 100, 0, 0, 0);
        addWave(2000, 2000, 0, 0, 0, 100, 0, 0, 100, 0);
        addWave(10000, 10000, 50, 0, 100, 0, 100, 100, 100, 100);
        addWave(2750, 4000, 50, 40, 100, 60, 100, 100, 100, 100);
        duplicateWave();
    }

    final void update() {
        switch (this.state) {
            case 0:
                // The first frame after reset only switches to state 1, so input and spawning
                // start a frame later.
                this.state = (byte) 1;
                return;
            case 1:
                GameCanvas.beginFrame();
                GameCanvas.pollInput();
                processInput();
                // processInput has already spawned this frame; processDeployment then moves units
                // and checks hits. Once livesLeft reaches 0 only the end-of-round branch below
                // runs.
                if (this.livesLeft > 0) {
                    processDeployment();
                    // The hint animator advances only while score is under 20; both exits end the
                    // frame.
                    if (this.score < 20) {
                        GameCanvas.animator.updateFrame();
                        return;
                    }
                    break;
                }
                // retreatTimer counts 60 frames down to 0 and stays there.
                if (this.retreatTimer > 0) {
                    this.retreatTimer--;
                } else {
                    this.retreatTimer = 0;
                }
                this.livesLeft = 0;
                // finishRound clears collided, so statistics are recorded once per round.
                if (this.collided) {
                    finishRound();
                }
                // With a new record the menu opens at once; otherwise it waits for retreatTimer to
                // reach 0, and until then a sound request is queued every frame.
                if (!GameCanvas.newRecord && this.retreatTimer == 0 || GameCanvas.newRecord) {
                    ActionMenu.activateNode(ActionMenu.current);
                    return;
                }
                GameCanvas.queueSound(0x35, 0x35);
                break;
            default:
                break;
        }
    }

    /**
     * Handles one frame of input: the menu key, the speed toggle, then either the combat countdown
     * or spawning plus selection changes from the select key, the deselect key and the eight slot
     * keys.
     */
    private void processInput() {
        if (!this.inCombat && this.livesLeft != 0) {
            GameCanvas.queueSound(0xe3, 0x84);
        }
        if (this.inCombat) {
            // Reduces to retreatTimer != 0 with no new record.
            if ((GameCanvas.newRecord || this.retreatTimer != 0) && !GameCanvas.newRecord) {
                GameCanvas.queueSound(0x35, 0x35);
            }
        } else if (GameCanvas.keyHeld(8192L, 8192L) && this.livesLeft != 0) {
            // Key bit 8192 outside combat clears input, preselects value 146 in menu node 7, sends
            // command 0x68 and selects node 7.
            GameCanvas.pendingInput = 0;
            GameCanvas.clearInput();
            ActionMenu.selectedIndex[7] = ActionMenu.indexOfValue(7, 146);
            GameCanvas.sendCommand(0x68);
            ActionMenu.selectNode(7, -1);
        }
        if (GameCanvas.keyHeld(4096L, 4096L) && this.livesLeft != 0) {
            // Flips between 75% and 150% of layout[8]; applyDifficulty and the state-1 wait read
            // the new value on later frames.
            if (this.speedLimit == (75 * GameCanvas.layout[8]) / 100) {
                this.speedLimit = (150 * GameCanvas.layout[8]) / 100;
            } else {
                this.speedLimit = (75 * GameCanvas.layout[8]) / 100;
            }
        }
        if (this.inCombat) {
            // The post-hit countdown: 30 frames from reset, ending play when it reaches 0; nothing
            // below runs during it.
            this.livesLeft--;
            return;
        }
        spawnUnit();
        // 16416 is bits 16384 and 32; bit 32 belongs to this mask and is not among the slot keys
        // below.
        boolean selectPressed = GameCanvas.keyTapped(16416L, 16416L) || GameCanvas.keyHeld(16416L, 16416L);
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // Holding select gives a fresh press every fourth frame: 4 is set, then 3, 2, 1, 0, and at
        // 0 it is set to 4 again in the same frame.
        if (this.cooldown <= 0 && selectPressed) {
            this.cooldown = 4;
        }
        // The selection changes when the selected unit has left state 4 or select was freshly
        // pressed.
        if (this.activeIndex != -1 && (this.units[this.activeIndex].state != 4 || this.cooldown == 4)) {
            // Unless the unit sits in state 3, the search starts at the next slot and wraps past 7
            // to 0, stopping back at the selected slot; the first idle non-class-10 unit takes
            // state 4 and the old one is set to 3. If none is found the selection stays.
            if (this.units[this.activeIndex].state != 3) {
                // cycle to the next idle unit
                for (int i2 = this.activeIndex + 1; i2 != this.activeIndex; i2++) {
                    if (i2 >= 8) {
                        // When the selected slot is 0 there is nothing to wrap to, since slots
                        // 1..7 were already checked.
                        if (this.activeIndex == 0) {
                            break;
                        }
                        i2 = 0;
                    }
                    if (this.units[i2].state == 3 && this.units[i2].index != 10) {
                        this.units[this.activeIndex].state = 3;
                        this.units[i2].state = 4;
                        this.activeIndex = i2;
                        break;
                    }
                }
                // Clears the collision flags of whichever unit is selected after the search.
                this.units[this.activeIndex].collided = false;
                this.units[this.activeIndex].hit = 0;
            } else if (this.units[this.activeIndex].index != 10) {
                // A selected unit back in state 3 is simply put into state 4 again.
                this.units[this.activeIndex].state = 4;
                this.units[this.activeIndex].collided = false;
                this.units[this.activeIndex].hit = 0;
            } else {
                // A class-10 unit cannot be selected; the index moves on to the next slot,
                // wrapping 7 to 0, and is checked again next frame.
                this.activeIndex++;
                if (this.activeIndex >= 8) {
                    this.activeIndex = 0;
                }
            }
        } else if (this.activeIndex == -1 && selectPressed && (!this.selectionFree || this.cooldown == 4)) {
            // With nothing selected, a fresh select press picks the lowest idle non-class-10 slot;
            // when selectionFree is false any frame with select held will do.
            for (int i3 = 0; i3 < 8; i3++) {
                if (this.units[i3].state == 3 && this.units[i3].index != 10) {
                    this.units[i3].state = 4;
                    this.activeIndex = i3;
                    this.units[this.activeIndex].collided = false;
                    this.units[this.activeIndex].hit = 0;
                    break;
                }
            }
        }
        // Key bit 1 drops the selection, returning a state-4 unit to idle, and re-enables the slot
        // keys.
        if (GameCanvas.keyHeld(1L, 1L)) {
            if (this.activeIndex != -1 && this.units[this.activeIndex].state == 4) {
                this.units[this.activeIndex].state = 3;
            }
            this.activeIndex = -1;
            this.selectionFree = true;
        } else {
            if (this.activeIndex == -1 && this.selectionFree) {
                // Bits 2, 4, 8, 16, 64, 128, 256 and 512 select slots 0..7 directly, checked in
                // that order and only for an idle non-class-10 unit.
                if (GameCanvas.keyHeld(2L, 2L) && this.units[0].state == 3 && this.units[0].index != 10) {
                    this.activeIndex = 0;
                } else if (GameCanvas.keyHeld(4L, 4L) && this.units[1].state == 3 && this.units[1].index != 10) {
                    this.activeIndex = 1;
                } else if (GameCanvas.keyHeld(8L, 8L) && this.units[2].state == 3 && this.units[2].index != 10) {
                    this.activeIndex = 2;
                } else if (GameCanvas.keyHeld(16L, 16L) && this.units[3].state == 3 && this.units[3].index != 10) {
                    this.activeIndex = 3;
                } else if (GameCanvas.keyHeld(64L, 64L) && this.units[4].state == 3 && this.units[4].index != 10) {
                    this.activeIndex = 4;
                } else if (GameCanvas.keyHeld(128L, 128L) && this.units[5].state == 3 && this.units[5].index != 10) {
                    this.activeIndex = 5;
                } else if (GameCanvas.keyHeld(256L, 256L) && this.units[6].state == 3 && this.units[6].index != 10) {
                    this.activeIndex = 6;
                } else if (GameCanvas.keyHeld(512L, 512L) && this.units[7].state == 3 && this.units[7].index != 10) {
                    this.activeIndex = 7;
                }
                // A direct pick becomes state 4 like any other and clears the canvas selection.
                if (this.activeIndex != -1) {
                    this.units[this.activeIndex].state = 4;
                    this.units[this.activeIndex].collided = false;
                    this.units[this.activeIndex].hit = 0;
                    GameCanvas.clearSelection();
                }
            }
        }
    }

    /**
     * Runs each frame while livesLeft is positive: animates the label offset, checks collisions,
     * then advances every slot by its state.
     */
    private void processDeployment() {
        // Label cycle with layout[63] 10: at 0 the waiting target is taken and the offset jumps to
        // 20, then eases 15, 13, 12, 11 and snaps to 10; it rests 30 frames if no new target came,
        // then eases out 9, 5, 3, 2, 1, 0.
        if (this.bounceOffset <= 0) {
            this.hoverTarget = this.target;
            this.target = -1;
            this.bounceOffset = GameCanvas.layout[63] << 1;
        } else if (this.bounceOffset > GameCanvas.layout[63]) {
            int step = ((this.bounceOffset - GameCanvas.layout[63]) * 50) / 100;
            if (step == 0) {
                this.bounceOffset = GameCanvas.layout[63];
                if (this.target == -1) {
                    this.delayTimer = 30;
                } else {
                    this.delayTimer = 0;
                }
            } else {
                this.bounceOffset -= step;
            }
        } else if (this.bounceOffset == GameCanvas.layout[63]) {
            // A new target cuts the rest short so the label moves on at once.
            if (this.target != -1) {
                this.delayTimer = 0;
            } else {
                this.delayTimer--;
            }
            if (this.delayTimer <= 0) {
                this.bounceOffset--;
            }
        } else {
            int step = (this.bounceOffset * 50) / 100;
            if (step == 0) {
                this.bounceOffset--;
            } else {
                this.bounceOffset -= step;
            }
        }
        // With no label the offset stays 0, so a new target is picked up on the next frame.
        if (this.hoverTarget == -1) {
            this.bounceOffset = 0;
        }
        // Collisions use positions from before this frame's unit updates.
        resolveCollisions();
        GameCanvas.marker.updateFrame();
        for (int i3 = 0; i3 < 8; i3++) {
            switch (this.units[i3].state) {
                case 1:
                    // While any unit is in state 1 spawnDelay is held at 1 or more; spawnUnit
                    // decrements it to 0 and this sets it back, so only a forced special can be
                    // placed until all units have left state 1.
                    if (GameCanvas.field.spawnDelay <= 0) {
                        GameCanvas.field.spawnDelay = 1;
                    }
                    this.units[i3].accumX++;
                    // The threshold is 30 at normal speed and 15 at doubled speedLimit (layout[8]
                    // 100: 30 * 75 / 75 = 30); the unit leaves once accumX exceeds it.
                    if (this.units[i3].accumX > (30 * ((75 * GameCanvas.layout[8]) / 100)) / GameCanvas.field.speedLimit) {
                        // A unit that was close to another last frame (wrapped) and has phase left
                        // spends one phase instead of leaving; accumX is kept, so it tries again
                        // next frame.
                        if (this.units[i3].wrapped && this.units[i3].phase > 0) {
                            this.units[i3].phase--;
                            break;
                        }
                        this.units[i3].accumX = 0;
                        this.units[i3].state = (byte) 2;
                    }
                    break;
                // State 2 lasts exactly one frame before the unit becomes idle.
                case 2:
                    this.units[i3].state = (byte) 3;
                    break;
                case 3:
                    this.units[i3].update();
                    break;
                // No break: a selected unit handles keys and then updates like state 5.
                case 4:
                    this.units[i3].handleKeys();
                case 5:
                    this.units[i3].update();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks each pair of units outside states 0 and 5 once, marks hits and near misses, then
     * derives the per-slot near-miss bonus and plays at most one sound.
     */
    private void resolveCollisions() {
        for (int i2 = 7; i2 >= 0; i2--) {
            // These flags are rebuilt from scratch each call, so they reflect only this frame.
            this.units[i2].nearMiss = false;
            this.units[i2].done = false;
        }
        boolean hit = false;
        for (int i3 = 0; i3 < 7; i3++) {
            if (this.units[i3].state != 0 && this.units[i3].state != 5) {
                for (int i4 = i3 + 1; i4 < 8; i4++) {
                    if (this.units[i4].state != 0 && this.units[i4].state != 5) {
                        int dx = this.units[i3].posX - this.units[i4].posX;
                        int dy = this.units[i3].posY - this.units[i4].posY;
                        int radiusSq = (this.units[i3].size + this.units[i4].size) * (this.units[i3].size + this.units[i4].size);
                        int distSq = (dx * dx) + (dy * dy);
                        // Hit test: squared distance below (size sum)^2 minus 50 *
                        // (layout[8]/100)^2, with neither unit in state 1 or 2. Example layout[8]
                        // 100, sizes 10 and 10: 400 - 50 = 350, a hit below about 18.7 pixels
                        // apart.
                        if (distSq < radiusSq + ((((-50) * GameCanvas.layout[8]) / 100) * GameCanvas.layout[8]) / 100 && this.units[i4].state != 1 && this.units[i4].state != 2 && this.units[i3].state != 1 && this.units[i3].state != 2) {
                            // actual hit
                            if (this.units[i3].state != 6) {
                                // Each unit is counted in killCounts once, at its first switch to
                                // state 6.
                                this.killCounts[this.units[i3].index]++;
                                this.units[i3].state = (byte) 6;
                            }
                            if (this.units[i4].state != 6) {
                                this.killCounts[this.units[i4].index]++;
                                this.units[i4].state = (byte) 6;
                            }
                            // The first hit of the round starts the combat countdown and marks the
                            // round for finishRound.
                            if (!this.inCombat) {
                                this.inCombat = true;
                                this.collided = true;
                            }
                            this.units[i3].done = true;
                            this.units[i4].done = true;
                            // hit is set only when at least one of the pair was not yet paused, so
                            // a pair that stays overlapping does not replay the hit sounds.
                            if (!this.units[i3].paused || !this.units[i4].paused) {
                                this.units[i3].paused = true;
                                this.units[i4].paused = true;
                                this.units[i3].dead = true;
                                this.units[i4].dead = true;
                                hit = true;
                            }
                        } else {
                            // close call
                            boolean blink = false;
                            // Close test: squared distance below (size sum)^2 plus 2500 *
                            // (layout[8]/100)^2; with sizes 10 and 10 at layout[8] 100 that is
                            // 2900, about 53.8 pixels. Pairs still in state 1 or 2 land here even
                            // when overlapping.
                            if (distSq < radiusSq + ((((2500 * GameCanvas.layout[8]) / 100) * GameCanvas.layout[8]) / 100)) {
                                this.units[i3].done = true;
                                this.units[i4].done = true;
                                // blink is true on odd cycleTimer values, so nearMiss alternates
                                // frame by frame.
                                blink = this.cycleTimer % 2 > 0;
                                this.units[i3].dead = true;
                                this.units[i4].dead = true;
                            }
                            if (blink) {
                                this.units[i3].nearMiss = true;
                                this.units[i4].nearMiss = true;
                            }
                        }
                    }
                }
            }
        }
        boolean newNearMiss = false;
        for (int i11 = 0; i11 < 8; i11++) {
            // newNearMiss is set for a unit close this frame but not last frame; wrapped then
            // keeps this frame's result for the next call.
            if (this.units[i11].dead && !this.units[i11].wrapped) {
                newNearMiss = true;
            }
            this.units[i11].wrapped = this.units[i11].dead;
            this.units[i11].dead = false;
            // Once a new near miss is found, newNearMiss stays true for the rest of the loop. Every later
            // slot, and the one that set it, gets bonus 15, but only slots still close keep it.
            if (newNearMiss) {
                this.units[i11].bonus = 15;
            }
            if (!this.units[i11].wrapped) {
                this.units[i11].bonus = 0;
            }
            // A fresh near miss shows for 14 frames: bonus 15 is decremented at once, and drops to
            // 0 as soon as the unit is no longer close.
            if (this.units[i11].bonus > 0) {
                this.units[i11].bonus--;
            }
        }
        // A new hit takes precedence over a new near miss for the sound.
        if (hit) {
            GameCanvas.playHitSound();
            GameCanvas.playComboSound();
        } else if (newNearMiss) {
            GameCanvas.playNearSound();
        }
        // The timer skips 0 and restarts at 64000.
        this.cycleTimer--;
        if (this.cycleTimer == 0) {
            this.cycleTimer = 64000;
        }
    }

    /**
     * Records the round in GameCanvas for the current difficulty: play count, running average,
     * best and last score, best peak, totals and kill counts, then saves and opens menu node 16.
     */
    private void finishRound() {
        this.collided = false;
        GameCanvas.playCounts[GameCanvas.difficulty] = GameCanvas.playCounts[GameCanvas.difficulty] + 1;
        // Running integer average: average 100 over 2 plays and score 160 give (100 * 2 + 160) / 3
        // = 120.
        GameCanvas.avgScores[GameCanvas.difficulty] = ((GameCanvas.avgScores[GameCanvas.difficulty] * (GameCanvas.playCounts[GameCanvas.difficulty] - 1)) + this.score) / GameCanvas.playCounts[GameCanvas.difficulty];
        // newRecord is taken before bestScores is updated, so it compares with the old best.
        GameCanvas.newRecord = this.score > GameCanvas.bestScores[GameCanvas.difficulty];
        if (GameCanvas.field.score > GameCanvas.bestScores[GameCanvas.difficulty]) {
            GameCanvas.bestScores[GameCanvas.difficulty] = GameCanvas.field.score;
            int i = 2;
            int divisor = 1000;
            // Counts zero digits from the thousands place down, stopping at the first non-zero:
            // 345 gives i 3 and scoreDigits 2; 1234 gives i 2 and 3; 50 gives i 4 and 1.
            for (int i3 = 0; i3 < 5 && (GameCanvas.field.score / divisor) % 10 == 0; i3++) {
                i++;
                divisor /= 10;
            }
            this.scoreDigits = 5 - i;
            GameCanvas.saveBest();
        }
        GameCanvas.lastScores[GameCanvas.difficulty] = this.score;
        // Keeps the larger of the stored peak and this round's peak.
        GameCanvas.bestPeak[GameCanvas.difficulty] = GameCanvas.bestPeak[GameCanvas.difficulty] >= this.peakDeployed ? GameCanvas.bestPeak[GameCanvas.difficulty] : this.peakDeployed;
        GameCanvas.totalScores[GameCanvas.difficulty] += this.score;
        // Adds this round's hits per class 0..10 to the stored totals.
        for (int i4 = 0; i4 < 11; i4++) {
            GameCanvas.killTotals[GameCanvas.difficulty][i4] += this.killCounts[i4];
        }
        GameCanvas.saveScores();
        if (GameCanvas.newRecord) {
            GameCanvas.playHitSound();
            GameCanvas.playRecordSound();
        }
        // Opens node 16 with value 156 preselected; paintTooltip gives node 16's block extra
        // height.
        ActionMenu.selectNode(16, -1);
        ActionMenu.selectedIndex[16] = ActionMenu.indexOfValue(16, 156);
    }
}
