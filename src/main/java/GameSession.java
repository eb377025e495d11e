/*
 * Runs one play session on a rectangular board. The session holds eight Snake enemies, spawns them
 * on timers drawn from per-mode wave tables, lets the player select one, ends the game on the
 * first collision, and stores the results. Almost all geometry is read from the shared
 * FlightCanvas.layout array and FlightCanvas.sprites, so FlightCanvas must be set up before a
 * session is built or reset. run() skips its first call and then calls runFrame() once per frame,
 * which reads keys, updates the jump and zoom, spawns and selects enemies, checks collisions and
 * updates enemies; after game over it counts down to finishLevel() and the menu. reset(true)
 * builds lanes, bonus paths and wave tables, and update() rebuilds them and rotates live enemies
 * when FlightCanvas.landscape has changed.
 */
import javax.microedition.lcdui.Graphics;

public final class GameSession {
	
	public byte phase; /* 0 until the first frame, then 1 */
	public int selected; /* selected enemy, -1 if none */
	public boolean numberSelect; /* enemies are picked with the number keys */
	public byte spawnCount; /* number of enemies spawned */
	public int scale; /* current zoom size */
	public int currentSize; /* size in use, reduced while jumping */
	public int prevSelected; /* entry shown by the selector */
	public int pendingSelected; /* entry shown next by the selector */
	public int flashTimer; /* time the selector stays at rest */
	public int bounce; /* selector slide offset */
	public Snake[] enemies = new Snake[8]; /* list of enemies */
	public int peakSpawn; /* max. number of enemies spawned */
	public int[] killsByType; /* number of kills per enemy type */
	public int score; /* level score */
	public int[][] lanePoints; /* calculation points for the lanes */
	public int[][][][] paths; /* bonus enemy paths per side and variant */
	public int[][] routeWeights; /* lane flags given to the bonus enemy of each path */
	public int endTimer; /* frames left after the game is over */
	public int endWait; /* frames left before the menu is shown */
	public int tick; /* game tick, counts down from 64000 */
	public boolean gameOver;
	public boolean resultPending; /* results still have to be stored */
	public boolean bossSpawned; /* a bonus enemy has been spawned */
	public int hintCooldown; /* delay between selection key repeats */
	public int bonusLimit; /* maximum height for bonus jump */
	public int jumpOffset; /* jump height */
	public int jumpDir; /* jump direction */
	public int jumpVelocity; /* speed for bonus jump */
	public int airTime; /* air time for bonus jump */
	public int fadeAlpha; /* alpha of the zoom indicator */
	public boolean mirrored; /* paths mirrored or not */
	/**
	 * Board center that enemy positions were last built or rotated for. update() rotates around
	 * this stored value before it recomputes it from FlightCanvas.layout, so it must not be
	 * refreshed before that rotation.
	 */
	public int centerX;
	/**
	 * Paired with centerX and set at the same places, reset() and the end of update().
	 */
	public int centerY;
	public int spawnDelay; /* frames until the next spawn */
	/**
	 * Column of the route tables in use. spawnWave moves it on by one for each regular spawn until
	 * it reaches routeCount, and then it stays on the last column.
	 */
	public int waveIndex;
	public int bonusWindow; /* frames between bonus enemies */
	public int lastBonusTick; /* frame the last bonus enemy was due */
	public int frame; /* frame counter */
	/**
	 * Index of the last filled route column, not a count. The loaders start it at -1 and addRoute
	 * pre-increments it, so three entries leave it at 2.
	 */
	public int routeCount;
	/**
	 * Minimum [0] and maximum [1] spawn delay for each column, before speedScale and the division
	 * by 65 turn them into frames.
	 */
	public int[][] routeTimes;
	/**
	 * Percentage applied to routeTimes, set per mode by setDifficulty and scaled by the current
	 * zoom size.
	 */
	public int speedScale;
	public int[][] routeCosts; /* weights for picking the enemy type */
	public int[][] routeSpawnWeights; /* weights for picking the route */
	/**
	 * Kind passed to spawnEnemy for each of the four weighted enemy types, set per mode by
	 * setupWaves.
	 */
	public int[] spriteFrames;
	/**
	 * Edge slot from 0 to 15 for each type and route, indexed [type][route]. spawnWave passes the
	 * slot to its position switch.
	 */
	public int[][] typeFrames;
	/**
	 * Set by setupWaves for game modes 0 and 2 only. It enables the every-50-points rule in
	 * rampUp.
	 */
	public boolean hasBossWave;
	public int bonusKillCounter; /* number of times the spawn delay is shortened */
	/**
	 * Percentage that each ramp step keeps of a new spawn delay, applied bonusKillCounter times in
	 * spawnWave.
	 */
	public int decayPercent;
	/**
	 * Score step at which rampUp shortens the delay while the score is below rampLimit.
	 */
	public int bonusKillInterval;
	public int rampLimit; /* score below which the spawn delay keeps shrinking */
	public int[] lastType; /* index of last type of enemy spawned */
	public int[] lastRoute; /* index of last route spawned */
	/**
	 * Style passed to drawNumber for the live score while endTimer is not 0. reset() sets it to 0.
	 */
	public int scoreStyle;
	public int rankIndex; /* rank to display in the game */
	
	/**
	 * Allocates every table once at a fixed size. reset() and the builders only overwrite entries,
	 * so these sizes bound what they may write: 8 enemies, 4 lanes of 9 values and 500 route
	 * columns.
	 */
	public GameSession() {
		for (int i = 8; --i >= 0;) {
			enemies[i] = new Snake();
		}
		lanePoints = new int[4][];
		for (int j = 0; j < 4; ++j) {
			lanePoints[j] = new int[9];
		}
		killsByType = new int[11];
		paths = new int[4][][][];
		for (int k = 0; k < 4; ++k) {
			paths[k] = new int[2][][];
			for (int l = 0; l < 2; ++l) {
				paths[k][l] = new int[2][];
				for (int i1 = 0; i1 < 2; ++i1) {
					// Layout is paths[side][variant][axis][point], with axis 0 for x and 1 for y.
					// Points 0 to 3 come from layout offsets, and points 4 and 5 come from a lane.
					paths[k][l][i1] = new int[6];
					for (int l1 = 0; l1 < 6; ++l1) {
						paths[k][l][i1][l1] = 0;
					}
				}
			}
		}
		routeWeights = new int[4][];
		for (int i1 = 0; i1 < 4; ++i1) {
			routeWeights[i1] = new int[2];
			for (int i2 = 0; i2 < 2; ++i2) {
				routeWeights[i1][i2] = 0;
			}
		}
		routeTimes = new int[2][];
		for (int i2 = 1; i2 >= 0; --i2) {
			routeTimes[i2] = new int[500];
		}
		routeCosts = new int[4][];
		routeSpawnWeights = new int[4][];
		spriteFrames = new int[4];
		typeFrames = new int[4][];
		for (int i3 = 3; i3 >= 0; --i3) {
			routeCosts[i3] = new int[500];
			routeSpawnWeights[i3] = new int[500];
			typeFrames[i3] = new int[4];
		}
		lastType = new int[2];
		lastRoute = new int[2];
		// Initial values only. On reset(true), setDifficulty overwrites decayPercent per game
		// mode.
		decayPercent = 97;
		bonusKillInterval = 10;
		rampLimit = 100;
		// reset(false) reads FlightCanvas.landscape and FlightCanvas.layout, so those must be set before a GameSession is
		// built, and every array above must exist first.
		reset(false);
	}

	/**
	 * With build false, reset only clears state. With true, it also builds lanes, paths and wave
	 * tables, and reads FlightCanvas.sprites[39].
	 */
	public final void reset(boolean build) {
		// mirrored records the orientation positions were built for, so update() can tell when
		// FlightCanvas.landscape changes.
		mirrored = FlightCanvas.landscape;
		// Shift has lower precedence than minus, so this is layout[4] + 5 + ((layout[2] - 10) >>
		// 1), the middle of the area inset 5 pixels on each side. With layout[4] 0 and layout[2]
		// 240, the result is 5 + 115 = 120.
		centerX = FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1);
		centerY = FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1);
		pendingSelected = -1;
		prevSelected = -1;
		flashTimer = 0;
		bounce = 0;
		bonusLimit = 0;
		jumpOffset = 0;
		jumpDir = 1;
		jumpVelocity = 0;
		airTime = 0;
		phase = 0;
		for (int i = 8; --i >= 0;) {
			enemies[i].reset();
		}
		peakSpawn = 0;
		for (int i = 11; --i >= 0;) {
			killsByType[i] = 0;
		}
		// Selection starts at index 0 rather than -1, so handleSelection takes its first branch
		// and searches on from enemy 0.
		selected = 0;
		numberSelect = false;
		spawnCount = 0;
		// 75 percent of layout[8], the smaller of the two sizes that handleSpeedKey toggles
		// between. With layout[8] at 100 this is 75, and the larger size is 150.
		currentSize = 75 * FlightCanvas.layout[8] / 100;
		scale = 75 * FlightCanvas.layout[8] / 100;
		score = 0;
		// checkCollisions decrements tick each frame and puts it back to 64000 when it reaches 0,
		// so it stays in 1..64000 for the blink test in checkNear.
		tick = 64000;
		// After game over, enemies keep updating for endTimer frames. endWait then counts down
		// before the menu replaces the board when there is no new record.
		endTimer = 30;
		endWait = 60;
		gameOver = false;
		resultPending = false;
		FlightCanvas.toggleTimer = 0;
		bossSpawned = false;
		hintCooldown = 0;
		for (int j = 0; j < 4; j++) {
			for (int k = 0; k < 9; ++k) {
				lanePoints[j][k] = 0;
			}
		}
		spawnDelay = 0;
		waveIndex = 0;
		frame = 0;
		// With bonusWindow 0 and lastBonusTick equal to frame, no bonus timing is pending.
		// reset(true) draws a real window for game mode 3.
		lastBonusTick = frame;
		bonusWindow = 0;
		routeCount = 0;
		speedScale = 100;
		for (int j = 1; j >= 0; --j) {
			for (int k = 499; k >= 0; --k) {
				routeTimes[j][k] = 0;
			}
		}
		for (int j = 3; j >= 0; --j) {
			spriteFrames[j] = 0;
			for (int k = 499; k >= 0; --k) {
				routeCosts[j][k] = 0;
				routeSpawnWeights[j][k] = 0;
			}
			for (int k = 3; k >= 0; --k) {
				typeFrames[j][k] = 0;
			}
		}
		// -1 matches no type or route that the spawn loop can produce, so the first spawn cannot
		// count as a repeat of the last pair.
		for (int j = 1; j >= 0; --j) {
			lastType[j] = -1;
			lastRoute[j] = -1;
		}
		hasBossWave = false;
		bonusKillCounter = 0;
		// Order matters here. buildRoutes copies lanePoints entries 0, 1, 7 and 8, so
		// buildPathPoints must run first. The delay below needs the route tables from setupWaves
		// and the speedScale from setDifficulty.
		if (build) {
			buildPathPoints();
			buildRoutes();
			bonusLimit = FlightCanvas.sprites[39].getFrameHeight(1);
			jumpOffset = 0;
			jumpDir = 1;
			setupWaves();
			setDifficulty();
			// Picks the first delay from column 0. Every loader puts times 0 and 0 there except
			// the hard one, so the first enemy of those modes appears on the first spawning frame.
			// With the hard tables (2200 to 2700) and speedScale 140, the delay is 47 plus a value
			// from 0 to 11 frames.
			if (routeTimes[1][waveIndex] > routeTimes[0][waveIndex]) {
				spawnDelay = routeTimes[0][waveIndex] * speedScale / 100 / 65
						+ (FlightCanvas.random.nextInt() & 0x7fffffff)
						% ((routeTimes[1][waveIndex] * speedScale / 100 / 65)
								- (routeTimes[0][waveIndex] * speedScale / 100 / 65) + 1);
			} else {
				spawnDelay = routeTimes[1][waveIndex] * speedScale / 100 / 65;
			}
			if (FlightCanvas.gameMode == 3) {
				lastBonusTick = frame;
				// Game mode 3 draws its first bonus window from 15 to 30 frames. The & 0x7fffffff
				// keeps the random value non-negative before the modulo.
				bonusWindow = 15 + (FlightCanvas.random.nextInt() & 0x7fffffff) % 16;
			}
		}
		FlightCanvas.blinkCounter = -1;
		scoreStyle = 0;
		rankIndex = 0;
	}

	/**
	 * Sets the per-mode decay and base speed percentage, then scales speedScale by the small size
	 * divided by the current zoom size. A game mode outside 0 to 3 keeps the previous values, and
	 * speedScale is scaled again from that value.
	 */
	private void setDifficulty() {
		switch (FlightCanvas.gameMode) {
		case 0: // '\0'
			decayPercent = 97;
			speedScale = 160;
			break;
		case 1: // '\001'
			decayPercent = 94;
			speedScale = 100;
			break;
		case 2: // '\002'
			decayPercent = 98;
			speedScale = 140;
			break;
		case 3: // '\003'
			decayPercent = 98;
			speedScale = 140;
			break;
		}
		// With layout[8] at 100 and game mode 2, the small zoom gives 140 * 75 / 75 = 140. The
		// large zoom (scale 150) gives 140 * 75 / 150 = 70, which halves spawn delays.
		speedScale = speedScale * (75 * FlightCanvas.layout[8] / 100) / scale;
	}
	
	/**
	 * Loads the route tables for the current game mode and fills spriteFrames and typeFrames. The
	 * landscape flag picks a second slot for each type and route pair, so spawn sides follow the
	 * orientation.
	 */
	private void setupWaves() {
		boolean flag = FlightCanvas.landscape;
		switch (FlightCanvas.gameMode) {
		case 3: // '\003'
			loadRoutesHard();
			spriteFrames[0] = 5;
			// For example, in game mode 3 type 0 on route 0 spawns from slot 0 (top edge, 25
			// percent across) in portrait, and from slot 15 (left edge, 75 percent down) in
			// landscape.
			typeFrames[0][0] = (flag) ? 15 : 0;
			typeFrames[0][1] = (flag) ? 0 : 4;
			typeFrames[0][2] = (flag) ? 4 : 11;
			typeFrames[0][3] = (flag) ? 11 : 15;
			spriteFrames[1] = 8;
			typeFrames[1][0] = (flag) ? 14 : 1;
			typeFrames[1][1] = (flag) ? 1 : 5;
			typeFrames[1][2] = (flag) ? 5 : 10;
			typeFrames[1][3] = (flag) ? 10 : 14;
			spriteFrames[2] = 1;
			typeFrames[2][0] = (flag) ? 13 : 2;
			typeFrames[2][1] = (flag) ? 2 : 6;
			typeFrames[2][2] = (flag) ? 6 : 9;
			typeFrames[2][3] = (flag) ? 9 : 13;
			spriteFrames[3] = 3;
			typeFrames[3][0] = (flag) ? 12 : 3;
			typeFrames[3][1] = (flag) ? 3 : 7;
			typeFrames[3][2] = (flag) ? 7 : 8;
			typeFrames[3][3] = (flag) ? 8 : 12;
			break;
		case 1: // '\001'
			loadRoutesEasy();
			spriteFrames[0] = 5;
			typeFrames[0][0] = (flag) ? 14 : 1;
			typeFrames[0][1] = (flag) ? 2 : 6;
			typeFrames[0][2] = (flag) ? 5 : 10;
			typeFrames[0][3] = (flag) ? 10 : 14;
			spriteFrames[1] = 8;
			typeFrames[1][0] = (flag) ? 13 : 2;
			typeFrames[1][1] = (flag) ? 1 : 5;
			typeFrames[1][2] = (flag) ? 6 : 9;
			typeFrames[1][3] = (flag) ? 9 : 13;
			spriteFrames[2] = 1;
			typeFrames[2][0] = (flag) ? 15 : 0;
			typeFrames[2][1] = (flag) ? 12 : 3;
			typeFrames[2][2] = (flag) ? 4 : 11;
			typeFrames[2][3] = (flag) ? 7 : 8;
			spriteFrames[3] = 3;
			typeFrames[3][0] = (flag) ? 0 : 4;
			typeFrames[3][1] = (flag) ? 3 : 7;
			typeFrames[3][2] = (flag) ? 11 : 15;
			typeFrames[3][3] = (flag) ? 8 : 12;
			break;
		case 2: // '\002'
			// reset() clears hasBossWave first, so after setupWaves it is true only for game modes
			// 2 and 0.
			hasBossWave = true;
			loadRoutesMedium();
			spriteFrames[0] = 7;
			typeFrames[0][0] = (flag) ? 12 : 3;
			typeFrames[0][1] = (flag) ? 3 : 7;
			typeFrames[0][2] = (flag) ? 6 : 9;
			typeFrames[0][3] = (flag) ? 9 : 13;
			spriteFrames[1] = 8;
			typeFrames[1][0] = (flag) ? 15 : 0;
			typeFrames[1][1] = (flag) ? 0 : 4;
			typeFrames[1][2] = (flag) ? 4 : 11;
			typeFrames[1][3] = (flag) ? 11 : 15;
			spriteFrames[2] = 1;
			typeFrames[2][0] = (flag) ? 13 : 2;
			typeFrames[2][1] = (flag) ? 1 : 5;
			typeFrames[2][2] = (flag) ? 5 : 10;
			typeFrames[2][3] = (flag) ? 10 : 14;
			spriteFrames[3] = 3;
			typeFrames[3][0] = (flag) ? 14 : 1;
			typeFrames[3][1] = (flag) ? 2 : 6;
			typeFrames[3][2] = (flag) ? 7 : 8;
			typeFrames[3][3] = (flag) ? 8 : 12;
			break;
		case 0: // '\0'
			hasBossWave = true;
			loadRoutesIntro();
			spriteFrames[0] = 4;
			typeFrames[0][0] = (flag) ? 15 : 0;
			typeFrames[0][1] = (flag) ? 12 : 3;
			typeFrames[0][2] = (flag) ? 2 : 6;
			typeFrames[0][3] = (flag) ? 7 : 8;
			spriteFrames[1] = 9;
			typeFrames[1][0] = (flag) ? 14 : 1;
			typeFrames[1][1] = (flag) ? 1 : 5;
			typeFrames[1][2] = (flag) ? 5 : 10;
			typeFrames[1][3] = (flag) ? 10 : 14;
			spriteFrames[2] = 6;
			typeFrames[2][0] = (flag) ? 13 : 2;
			typeFrames[2][1] = (flag) ? 4 : 11;
			typeFrames[2][2] = (flag) ? 6 : 9;
			typeFrames[2][3] = (flag) ? 9 : 13;
			spriteFrames[3] = 2;
			typeFrames[3][0] = (flag) ? 0 : 4;
			typeFrames[3][1] = (flag) ? 3 : 7;
			typeFrames[3][2] = (flag) ? 11 : 15;
			typeFrames[3][3] = (flag) ? 8 : 12;
			break;
		}
	}
	
	/**
	 * Computes four lane records from frame offsets of the hangar sprite, measured back from the
	 * board center. If the sprite table or the hangar sprite is absent, it returns and leaves the
	 * previous values, which are zeros after a reset.
	 */
	private void buildPathPoints() {
		if ((FlightCanvas.sprites == null) || (FlightCanvas.sprites[FlightCanvas.hangarSlot] == null))
			return;

		int j = FlightCanvas.hangarSlot;
		if (FlightCanvas.landscape)
			j = FlightCanvas.hangarSlot;
		// Also places the arrow animator at the board center with the first arrow sequence, the
		// state that paintTrails later changes per lane.
		FlightCanvas.arrowAnimator.setSprite(j);
		FlightCanvas.arrowAnimator.sequence = FlightCanvas.firstArrowSequence;
		FlightCanvas.arrowAnimator.setPosition(
				(FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) - 0,
				(FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1)) - 0);
		for (int k = 0; k < 4; k++) {
			// Lanes 0 and 1 take their entry point from frame laneFrames[k] + 3, and lanes 2 and 3
			// take it from frame + 1. Entries 2..5 hold the points of frames + 1 and + 2 for every
			// lane.
			if (k < 2) {
				lanePoints[k][0] = (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) - FlightCanvas.sprites[j].getFrameX(FlightCanvas.laneFrames[k] + 3);
				lanePoints[k][1] = FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1) - FlightCanvas.sprites[j].getFrameY(FlightCanvas.laneFrames[k] + 3);
			} else {
				lanePoints[k][0] = (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) - FlightCanvas.sprites[j].getFrameX(FlightCanvas.laneFrames[k] + 1);
				lanePoints[k][1] = FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1) - FlightCanvas.sprites[j].getFrameY(FlightCanvas.laneFrames[k] + 1);
			}
			lanePoints[k][2] = (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1))
					- FlightCanvas.sprites[j].getFrameX(FlightCanvas.laneFrames[k] + 1);
			lanePoints[k][3] = (FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1))
					- FlightCanvas.sprites[j].getFrameY(FlightCanvas.laneFrames[k] + 1);
			lanePoints[k][4] = (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1))
					- FlightCanvas.sprites[j].getFrameX(FlightCanvas.laneFrames[k] + 2);
			lanePoints[k][5] = (FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1))
					- FlightCanvas.sprites[j].getFrameY(FlightCanvas.laneFrames[k] + 2);
			// Entry 6 is twice the squared distance between points (2,3) and (4,5). For (100,50)
			// and (90,50), that is 2 * 100 = 200.
			lanePoints[k][6] = 2 * ((lanePoints[k][2] - lanePoints[k][4]) * (lanePoints[k][2] - lanePoints[k][4])
					+ (lanePoints[k][3] - lanePoints[k][5]) * (lanePoints[k][3] - lanePoints[k][5]));
			if (k < 2) {
				// Entry (7,8) extends point 2 away from point 4 by twice their difference. With
				// (100,50) and (90,50), this gives (120,50).
				lanePoints[k][7] = lanePoints[k][2] + 2 * (lanePoints[k][2] - lanePoints[k][4]);
				lanePoints[k][8] = lanePoints[k][3] + 2 * (lanePoints[k][3] - lanePoints[k][5]);
			} else {
				// Lanes 2 and 3 get -1 here. buildRoutes reads entries 7 and 8 of lanes 0 and 1
				// only.
				lanePoints[k][7] = -1;
				lanePoints[k][8] = -1;
			}
		}
	}
	
	/**
	 * Fills every bonus path for 4 sides by 2 variants. Points 0 to 3 are layout offsets 77 to 140
	 * added to the board center, points 4 and 5 are a lane's extension and entry points, and
	 * routeWeights gets the bit of the lane used.
	 */
	private void buildRoutes() {
		boolean flag = FlightCanvas.landscape;
		// In landscape the offset pair (a, b) becomes (b, -a), a quarter turn of the same shape.
		// Offsets (10, 20) give x center+20 and y center-10, while portrait gives center+10 and
		// center+20.
		paths[0][0][0][0] = (flag ? FlightCanvas.layout[78] : FlightCanvas.layout[77]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[0][0][1][0] = (flag ? -FlightCanvas.layout[77]
				: FlightCanvas.layout[78]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[0][0][0][1] = (flag ? FlightCanvas.layout[80] : FlightCanvas.layout[79]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[0][0][1][1] = (flag ? -FlightCanvas.layout[79]
				: FlightCanvas.layout[80]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[0][0][0][2] = (flag ? FlightCanvas.layout[82] : FlightCanvas.layout[81]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[0][0][1][2] = (flag ? -FlightCanvas.layout[81]
				: FlightCanvas.layout[82]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[0][0][0][3] = (flag ? FlightCanvas.layout[84] : FlightCanvas.layout[83]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[0][0][1][3] = (flag ? -FlightCanvas.layout[83]
				: FlightCanvas.layout[84]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		// Each path ends on a lane: point 4 is the lane's extension (lanePoints 7,8) and point 5
		// is its entry (lanePoints 0,1). The lane used here must agree with the flag bit in
		// routeWeights.
		paths[0][0][0][4] = lanePoints[0][7];
		paths[0][0][1][4] = lanePoints[0][8];
		paths[0][0][0][5] = lanePoints[0][0];
		paths[0][0][1][5] = lanePoints[0][1];
		// Bit 1 marks lane 0 and bit 2 marks lane 1. spawnEnemy ORs this into the bonus enemy's
		// flags, and paintTrails draws a lane for each set bit.
		routeWeights[0][0] = 0x1;
		paths[0][1][0][0] = (flag ? FlightCanvas.layout[86] : FlightCanvas.layout[85]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[0][1][1][0] = (flag ? -FlightCanvas.layout[85]
				: FlightCanvas.layout[86]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[0][1][0][1] = (flag ? FlightCanvas.layout[88] : FlightCanvas.layout[87]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[0][1][1][1] = (flag ? -FlightCanvas.layout[87]
				: FlightCanvas.layout[88]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[0][1][0][2] = (flag ? FlightCanvas.layout[90] : FlightCanvas.layout[89]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[0][1][1][2] = (flag ? -FlightCanvas.layout[89]
				: FlightCanvas.layout[90]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[0][1][0][3] = (flag ? FlightCanvas.layout[92] : FlightCanvas.layout[91]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[0][1][1][3] = (flag ? -FlightCanvas.layout[91]
				: FlightCanvas.layout[92]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[0][1][0][4] = lanePoints[0][7];
		paths[0][1][1][4] = lanePoints[0][8];
		paths[0][1][0][5] = lanePoints[0][0];
		paths[0][1][1][5] = lanePoints[0][1];
		routeWeights[0][1] = 0x1;
		paths[1][0][0][0] = (flag ? FlightCanvas.layout[94] : FlightCanvas.layout[93]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[1][0][1][0] = (flag ? -FlightCanvas.layout[93]
				: FlightCanvas.layout[94]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[1][0][0][1] = (flag ? FlightCanvas.layout[96] : FlightCanvas.layout[95]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[1][0][1][1] = (flag ? -FlightCanvas.layout[95]
				: FlightCanvas.layout[96]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[1][0][0][2] = (flag ? FlightCanvas.layout[98] : FlightCanvas.layout[97]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[1][0][1][2] = (flag ? -FlightCanvas.layout[97]
				: FlightCanvas.layout[98]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[1][0][0][3] = (flag ? FlightCanvas.layout[100] : FlightCanvas.layout[99]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[1][0][1][3] = (flag ? -FlightCanvas.layout[99]
				: FlightCanvas.layout[100]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[1][0][0][4] = lanePoints[1][7];
		paths[1][0][1][4] = lanePoints[1][8];
		paths[1][0][0][5] = lanePoints[1][0];
		paths[1][0][1][5] = lanePoints[1][1];
		routeWeights[1][0] = 0x2;
		paths[1][1][0][0] = (flag ? FlightCanvas.layout[102] : FlightCanvas.layout[101]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[1][1][1][0] = (flag ? -FlightCanvas.layout[101]
				: FlightCanvas.layout[102]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[1][1][0][1] = (flag ? FlightCanvas.layout[104] : FlightCanvas.layout[103]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[1][1][1][1] = (flag ? -FlightCanvas.layout[103]
				: FlightCanvas.layout[104]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[1][1][0][2] = (flag ? FlightCanvas.layout[106] : FlightCanvas.layout[105]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[1][1][1][2] = (flag ? -FlightCanvas.layout[105]
				: FlightCanvas.layout[106]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[1][1][0][3] = (flag ? FlightCanvas.layout[108] : FlightCanvas.layout[107]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[1][1][1][3] = (flag ? -FlightCanvas.layout[107]
				: FlightCanvas.layout[108]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[1][1][0][4] = lanePoints[0][7];
		paths[1][1][1][4] = lanePoints[0][8];
		paths[1][1][0][5] = lanePoints[0][0];
		paths[1][1][1][5] = lanePoints[0][1];
		routeWeights[1][1] = 0x1;
		paths[2][0][0][0] = (flag ? FlightCanvas.layout[110] : FlightCanvas.layout[109]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[2][0][1][0] = (flag ? -FlightCanvas.layout[109]
				: FlightCanvas.layout[110]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[2][0][0][1] = (flag ? FlightCanvas.layout[112] : FlightCanvas.layout[111]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[2][0][1][1] = (flag ? -FlightCanvas.layout[111]
				: FlightCanvas.layout[112]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[2][0][0][2] = (flag ? FlightCanvas.layout[114] : FlightCanvas.layout[113]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[2][0][1][2] = (flag ? -FlightCanvas.layout[113]
				: FlightCanvas.layout[114]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[2][0][0][3] = (flag ? FlightCanvas.layout[116] : FlightCanvas.layout[115]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[2][0][1][3] = (flag ? -FlightCanvas.layout[115]
				: FlightCanvas.layout[116]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[2][0][0][4] = lanePoints[1][7];
		paths[2][0][1][4] = lanePoints[1][8];
		paths[2][0][0][5] = lanePoints[1][0];
		paths[2][0][1][5] = lanePoints[1][1];
		routeWeights[2][0] = 0x2;
		paths[2][1][0][0] = (flag ? FlightCanvas.layout[118] : FlightCanvas.layout[117]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[2][1][1][0] = (flag ? -FlightCanvas.layout[117]
				: FlightCanvas.layout[118]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[2][1][0][1] = (flag ? FlightCanvas.layout[120] : FlightCanvas.layout[119]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[2][1][1][1] = (flag ? -FlightCanvas.layout[119]
				: FlightCanvas.layout[120]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[2][1][0][2] = (flag ? FlightCanvas.layout[122] : FlightCanvas.layout[121]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[2][1][1][2] = (flag ? -FlightCanvas.layout[121]
				: FlightCanvas.layout[122]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[2][1][0][3] = (flag ? FlightCanvas.layout[124] : FlightCanvas.layout[123]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[2][1][1][3] = (flag ? -FlightCanvas.layout[123]
				: FlightCanvas.layout[124]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[2][1][0][4] = lanePoints[1][7];
		paths[2][1][1][4] = lanePoints[1][8];
		paths[2][1][0][5] = lanePoints[1][0];
		paths[2][1][1][5] = lanePoints[1][1];
		routeWeights[2][1] = 0x2;
		paths[3][0][0][0] = (flag ? FlightCanvas.layout[126] : FlightCanvas.layout[125]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[3][0][1][0] = (flag ? -FlightCanvas.layout[125]
				: FlightCanvas.layout[126]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[3][0][0][1] = (flag ? FlightCanvas.layout[128] : FlightCanvas.layout[127]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[3][0][1][1] = (flag ? -FlightCanvas.layout[127]
				: FlightCanvas.layout[128]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[3][0][0][2] = (flag ? FlightCanvas.layout[130] : FlightCanvas.layout[129]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[3][0][1][2] = (flag ? -FlightCanvas.layout[129]
				: FlightCanvas.layout[130]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[3][0][0][3] = (flag ? FlightCanvas.layout[132] : FlightCanvas.layout[131]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[3][0][1][3] = (flag ? -FlightCanvas.layout[131]
				: FlightCanvas.layout[132]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[3][0][0][4] = lanePoints[1][7];
		paths[3][0][1][4] = lanePoints[1][8];
		paths[3][0][0][5] = lanePoints[1][0];
		paths[3][0][1][5] = lanePoints[1][1];
		routeWeights[3][0] = 0x2;
		paths[3][1][0][0] = (flag ? FlightCanvas.layout[134] : FlightCanvas.layout[133]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[3][1][1][0] = (flag ? -FlightCanvas.layout[133]
				: FlightCanvas.layout[134]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[3][1][0][1] = (flag ? FlightCanvas.layout[136] : FlightCanvas.layout[135]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[3][1][1][1] = (flag ? -FlightCanvas.layout[135]
				: FlightCanvas.layout[136]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[3][1][0][2] = (flag ? FlightCanvas.layout[138] : FlightCanvas.layout[137]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[3][1][1][2] = (flag ? -FlightCanvas.layout[137]
				: FlightCanvas.layout[138]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[3][1][0][3] = (flag ? FlightCanvas.layout[140] : FlightCanvas.layout[139]) + (FlightCanvas.layout[4] + 5) + (FlightCanvas.layout[2] - 10 >> 1);
		paths[3][1][1][3] = (flag ? -FlightCanvas.layout[139]
				: FlightCanvas.layout[140]) + (FlightCanvas.layout[5] + 5) + (FlightCanvas.layout[3] - 10 >> 1);
		paths[3][1][0][4] = lanePoints[0][7];
		paths[3][1][1][4] = lanePoints[0][8];
		paths[3][1][0][5] = lanePoints[0][0];
		paths[3][1][1][5] = lanePoints[0][1];
		routeWeights[3][1] = 0x1;
	}

	/* Steps a 16-direction index by steps, wrapping around */
	private static int wrapIndex(int index, int steps) {
		int result = index;
		// steps must not be 0: steps / |steps| gives the step sign and divides by zero for 0. The index moves
		// one step at a time, wrapping 15 to 0 and 0 to 15. For example, wrapIndex(14, 4) is 2 and
		// wrapIndex(1, -4) is 13.
		int sign = steps / ((steps > 0) ? steps : -steps);
		for (int left = steps; left != 0; left -= sign) {
			if ((result += sign) >= 16)
				result = 0;
			if (result <= -1)
				result = 15;
		}

		return result;
	}
	
	/**
	 * When FlightCanvas.landscape differs from the orientation last built, rotates every active
	 * enemy's head and trail a quarter turn around the stored center into the new center. It then
	 * rebuilds lanes, paths and waves on every call.
	 */
	public final void update() {
		// Clears number selection through FlightCanvas.session.
		FlightCanvas.session.numberSelect = false;
		// mirrored still holds the old orientation here, and centerX and centerY still hold the
		// old center, so the rotation maps old coordinates to new ones.
		if (mirrored != FlightCanvas.landscape) {
			FlightCanvas.drawPlaneInfo();

			/* Rotate every active enemy a quarter turn around the center */
			for (int i = 7; i >= 0; i--) {
				if (enemies[i].state != 0) {
					// Landscape maps (x, y) to (newCx - (oldCy - y), newCy + (oldCx - x)). With
					// old center (100,150), new center (150,100) and point (120,150), the result
					// is (150, 80). The direction index turns 4 of its 16 steps the opposite way.
					int x = enemies[i].headX;
					int y = enemies[i].headY;
					if (FlightCanvas.landscape) {
						enemies[i].frame = wrapIndex(enemies[i].frame, -4);
						enemies[i].headX = (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) - (1 * (centerY - y));
						enemies[i].headY = (FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1)) + (1 * (centerX - x));
					} else {
						enemies[i].frame = wrapIndex(enemies[i].frame, 4);
						enemies[i].headX = (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) + (1 * (centerY - y));
						enemies[i].headY = (FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1)) - (1 * (centerX - x));
					}
					// These three lines swap speedX and speedY without a temporary: a = a + b,
					// then b = a - b (the old a), then a = a - b (the old b). The three lines
					// below do the same for accumX and accumY.
					enemies[i].speedX = enemies[i].speedX + enemies[i].speedY;
					enemies[i].speedY = enemies[i].speedX - enemies[i].speedY;
					enemies[i].speedX = enemies[i].speedX - enemies[i].speedY;
 					enemies[i].accumX = enemies[i].accumX + enemies[i].accumY;
					enemies[i].accumY = enemies[i].accumX - enemies[i].accumY;
					enemies[i].accumX = enemies[i].accumX - enemies[i].accumY;
					// Walks every trail slot up to 750 percent of layout[8] minus 2. Slots that
					// hold 666666 are skipped, so empty entries keep that value after rotation.
					for (int j = (750 * FlightCanvas.layout[8] / 100) - 2; j >= 0; j--) {
						if (enemies[i].xs[j] != 666666) {
							int x2 = enemies[i].xs[j];
							int y2 = enemies[i].ys[j];
							if (FlightCanvas.landscape) {
								enemies[i].dirs[j] = wrapIndex(enemies[i].dirs[j], -4);
								enemies[i].xs[j] = (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) - (1 * (centerY - y2));
								enemies[i].ys[j] = (FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1)) + (1 * (centerX - x2));
							} else {
								enemies[i].dirs[j] = wrapIndex(enemies[i].dirs[j], 4);
								enemies[i].xs[j] = (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) + (1 * (centerY - y2));
								enemies[i].ys[j] = (FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1)) - (1 * (centerX - x2));
							}
						}
					}
				}
			}
		}
		
		/* Rebuild lanes, paths and waves */
		buildPathPoints();
		buildRoutes();
		// setupWaves reloads the route tables from column 0, but waveIndex and the spawn timers
		// are kept, so play continues at the same wave. typeFrames now follow the new orientation.
		setupWaves();

		/* Store current path orientation for mirror effect */
		mirrored = FlightCanvas.landscape;
		// Stored only after the rotation above has used the previous center.
		centerX = FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1);
		centerY = FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1);
	}
	
	/**
	 * Layers are drawn back to front: background, selected lanes, selector, HUD, enemies, borders,
	 * queued enemies and number labels, the zoom fade, and the toggle button last. Queued enemies
	 * and labels are skipped on screen 70.
	 */
	public final void paint(Graphics g) {
		/* Paint background */
		g.setClip(0, 0, FlightCanvas.layout[0], FlightCanvas.layout[1]);
		g.drawImage(FlightCanvas.backgroundImage, (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) - 0,
				FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1) - 0, Graphics.VCENTER | Graphics.HCENTER);

		/* Paint everything */
		paintTrails(g);
		paintSelector(g);
		paintHud(g);
		paintEnemies(g);
		paintBars(g);
		if (FlightCanvas.screen != 70)
		{
			paintQueued(g);
			paintCounters(g);
		}
		paintFade(g);
		FlightCanvas.drawToggleButton(g);
	}

	/**
	 * Draws the selector entry prevSelected centered horizontally, pushed down by the bounce slide
	 * offset. flashTimer and 30 are passed through to drawFadedPage.
	 */
	private void paintSelector(Graphics g) {
		/* Draw active selector */
		FlightCanvas.drawFadedPage(g, prevSelected,
				(FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) - 0,
				(FlightCanvas.layout[5] + 5 + FlightCanvas.layout[61]) + 0 + bounce,
				Graphics.TOP | Graphics.HCENTER, flashTimer, 30);
	}

	/**
	 * While the game runs (endTimer not 0), the score uses scoreStyle and the best score uses
	 * style 0. After the countdown the score uses style 0, and the best score uses style 2 with
	 * rankIndex from finishLevel.
	 */
	private void paintHud(Graphics g) {
		/* Draw card with current score */
		if (endTimer != 0) {
			FlightCanvas.drawNumber(g, 2, scoreStyle, score,
					(FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10)) - FlightCanvas.layout[59],
					(FlightCanvas.layout[5] + 5 + FlightCanvas.layout[61]), false,
					Graphics.RIGHT);
		} else  {
			FlightCanvas.drawNumber(g, 0, 0, score,
					(FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10)) - FlightCanvas.layout[59],
					(FlightCanvas.layout[5] + 5 + FlightCanvas.layout[61]), false,
					Graphics.RIGHT);
		}
		
		/* Draw card with best score */
		FlightCanvas.drawNumber(g, endTimer != 0 ? 0 : 2, endTimer != 0 ? 0 : rankIndex, FlightCanvas.bestScores[FlightCanvas.gameMode],
				(FlightCanvas.layout[4] + 5 + FlightCanvas.layout[59]) + FlightCanvas.layout[62],
				(FlightCanvas.layout[5] + 5 + FlightCanvas.layout[61]), false,
				Graphics.LEFT);
	
		/* Draw active cursor */
		FlightCanvas.setFontAndHeight(0, FlightCanvas.layout[24]);
		// The speed icon gets true when the larger zoom size (150 percent of layout[8]) is active.
		// The other branch first restores the full-screen clip.
		if (scale == 150 * FlightCanvas.layout[8] / 100) {
			FlightCanvas.drawSpeedIcon(g, (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) + 0,
					(((FlightCanvas.layout[5] + 5 + FlightCanvas.layout[61]) + 0) - 0)
							+ (FlightCanvas.fontHeight >> 1),
					true);
		} else {
			g.setClip(0, 0, FlightCanvas.layout[0], FlightCanvas.layout[1]);
			FlightCanvas.drawSpeedIcon(g, (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) + 0,
					(((FlightCanvas.layout[5] + 5 + FlightCanvas.layout[61]) + 0) - 0)
							+ (FlightCanvas.fontHeight >> 1),
					false);
		}
	}
	
	/**
	 * Draws a lane for each bit 0..3 of the selected enemy's flags, but only while that enemy is
	 * in state 4. Nothing is drawn when no enemy is selected.
	 */
	private void paintTrails(Graphics g) {
		for (int i = 0; i < 4; i++) {
			/* If we have a valid selection, check where to draw the lanes */
			if (selected != -1
					&& (enemies[selected].flags >> i & 1) == 1
					&& enemies[selected].state == 4) {
				/* Draw each one of the possible lanes */
				if (FlightCanvas.landscape) {
					FlightCanvas.sprites[FlightCanvas.hangarSlot].paintPart(g, FlightCanvas.laneFrames[i],
							(FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) - 0,
							(FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1)) - 0, 0);
					FlightCanvas.arrowAnimator.setSprite(FlightCanvas.hangarSlot);
				} else {
					FlightCanvas.sprites[FlightCanvas.hangarSlot].paintPart(g, FlightCanvas.laneFrames[i],
							(FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) - 0,
							(FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1)) - 0, 0);
					FlightCanvas.arrowAnimator.setSprite(FlightCanvas.hangarSlot);
				}

				/* While the score is below 20, also draw the arrow on the first two lanes */
				if ((i == 0 || i == 1) && score < 20) {
					// For the first two lanes, and while the score is below 20, the shared arrow
					// animator is switched to the matching sequence and painted at the board
					// center. runFrame advances it only while the score is below 20.
					FlightCanvas.arrowAnimator.sequence = (i == 0) ? FlightCanvas.firstArrowSequence : FlightCanvas.secondArrowSequence;
					FlightCanvas.arrowAnimator.setPosition(
							(FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10 >> 1)) - 0,
							(FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10 >> 1)) - 0);
					FlightCanvas.arrowAnimator.paint(g);
				}
			}
		}
	}

	/**
	 * Draws markers, then all trails, then bodies. State 5 bodies go first so the others appear
	 * over them, and state 1 bodies are left for paintQueued.
	 */
	private void paintEnemies(Graphics g) {
		/* Draw markers under the enemy heads */
		for (int i = 7; i >= 0; i--) {
			// warned and warnBlink are set again each frame by checkCollisions, so these markers
			// show only the current frame's proximity.
			if (enemies[i].warned)
				FlightCanvas.sprites[42].paintPart(g, 0, enemies[i].headX, enemies[i].headY, 0);
			// A bonus enemy (kind 10) in state 3 blinks: (frame / 4) % 3 is 0 for frames 0..3 and
			// nonzero for 4..11, so it shows 8 of every 12 frames.
			if (((frame / 4) % 3) != 0 && enemies[i].kind == 10 && enemies[i].state == 3)
				FlightCanvas.sprites[enemies[i].spriteIndex].paintPart(g, 0, enemies[i].headX, enemies[i].headY, 0);
			// warnBlink alternates each frame through checkNear, and timer is the pause counter
			// from checkCollisions, so this frame shows only during that count.
			if (enemies[i].warnBlink && enemies[i].timer > 0)
				FlightCanvas.sprites[enemies[i].spriteIndex].paintPart(g, 1, enemies[i].headX, enemies[i].headY, 0);
		}
		
		/* Paint trails of everything */
		for (int i = 7; i >= 0; i--)
			enemies[i].paintTrail(g);
	
		/* Draw enemies in state 5 first */
		g.setClip(0, 0, FlightCanvas.layout[0], FlightCanvas.layout[1]);
		// The clip is restored to the full screen before bodies are painted.
		for (int i = 7; i >= 0; i--)
			if (enemies[i].state == 5)
				enemies[i].paint(g);

		/* Draw all other enemies */
		for (int i = 7; i >= 0; i--)
			if (enemies[i].state != 1 && enemies[i].state != 5)
				enemies[i].paint(g);
	}

	/**
	 * Returns at game over. Otherwise, in number mode with nothing selected, it labels each
	 * state-3 non-bonus enemy with the character at its index in "12346789". Enemy 0 is labeled 1
	 * and enemy 4 is labeled 6.
	 */
	public final void paintCounters(Graphics g) {
		/* Check for game over */
		if (gameOver)
			return;
		
		/* In number selection mode, label each selectable enemy with its key */
		if (selected == -1 && numberSelect) {
			for (int i = 7; i >= 0; i--) {
				if (enemies[i].state == 3 && enemies[i].kind != 10) {
					FlightCanvas.setFontAndHeight(256, FlightCanvas.layout[24]);
					if (FlightCanvas.inputMode == 1) {
					}
					// Draws the label twice, first with font style 256 shifted one pixel right and
					// down, then with style 0 at the head position on top.
					FlightCanvas.drawText(g, "12346789".charAt(i)+"", enemies[i].headX + 1,
							(enemies[i].headY + 1) - 0, Graphics.VCENTER | Graphics.HCENTER);
					FlightCanvas.setFontAndHeight(0, FlightCanvas.layout[24]);
					if (FlightCanvas.inputMode == 1) {
					}
					FlightCanvas.drawText(g, "12346789".charAt(i)+"", enemies[i].headX,
							enemies[i].headY - 0, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * Draws the board frame as three nested passes from the outside in (inset 0, 2, then 4). Each
	 * pass fills four strips 5 - inset thick, so each later pass covers part of the one before.
	 */
	private static void paintBars(Graphics g) {
		/* Draw board borders */
		for (int i = 2; i >= 0; i--) {
			// The colors are packed RGB integers given to setColor.
			int color = 0;
			int l = 0;
			int k = 0;
			switch (i) {
			case 0:
				color = 2697511;
				l = 4;
				k = l;
				break;
			case 1:
				color = 5395021;
				l = 2;
				k = l;
				break;
			case 2:
				color = 7500139;
				l = 0;
				k = l;
				break;
			}
			g.setColor(color);
			// Top strip at layout[5] + k. The bottom strip below starts at layout[5] + layout[3] -
			// 5, and the side strips run layout[3] - 2k tall.
			g.fillRect(FlightCanvas.layout[4] + l, FlightCanvas.layout[5] + k, FlightCanvas.layout[2] - 2 * l, 5 - k);
			g.fillRect(FlightCanvas.layout[4] + l, (FlightCanvas.layout[5] + FlightCanvas.layout[3]) - 5, FlightCanvas.layout[2] - 2 * l, 5 - k);
			g.fillRect(FlightCanvas.layout[4] + l, FlightCanvas.layout[5] + k, 5 - l, FlightCanvas.layout[3] - 2 * k);
			g.fillRect((FlightCanvas.layout[4] + FlightCanvas.layout[2]) - 5, FlightCanvas.layout[5] + k, 5 - l, FlightCanvas.layout[3] - 2 * k);
		}

		/* Draw board edges */
		FlightCanvas.sprites[9].paintPart(g, 0, FlightCanvas.layout[4] + 2, FlightCanvas.layout[5] + 2, 0);
		FlightCanvas.sprites[9].paintPart(g, 1, FlightCanvas.layout[4] + FlightCanvas.layout[2] - 2, FlightCanvas.layout[5] + 2, 0);
	}
	
	/**
	 * Paints only enemies in state 1, which paintEnemies skips. paint() calls this after the
	 * borders, so these bodies appear over the frame.
	 */
	public final void paintQueued(Graphics g) {
		for (int i = 7; i >= 0; i--) {
			if (enemies[i].state == 1) {
				enemies[i].paint(g);
			}
		}
	}

	/**
	 * Draws the zoom indicator while fadeAlpha is not negative, with fadeAlpha as the top byte of
	 * the color. It drops by 7 per paint, so the 180 from handleSpeedKey gives 26 draws (180 down
	 * to 5).
	 */
	private void paintFade(Graphics g) {
		/* Fading indicator after switching the size */
		if (fadeAlpha >= 0) {
			// At the small size there is one triangle centered on the screen. At the large size
			// there are two, placed left and right of the screen's middle.
			if (scale == 75 * FlightCanvas.layout[8] / 100) {
				FlightCanvas.fillTriangle(g, (FlightCanvas.layout[0] - 50 * FlightCanvas.layout[8] / 100) / 2, (FlightCanvas.layout[1]
								- 50 * FlightCanvas.layout[8] / 100) / 2, 50 * FlightCanvas.layout[8] / 100, 50 * FlightCanvas.layout[8] / 100, 0xc0c0c0
								| fadeAlpha << 24);
			} else {
				FlightCanvas.fillTriangle(g, FlightCanvas.layout[0] / 2 - 50 * FlightCanvas.layout[8] / 100, (FlightCanvas.layout[1]
								- 50 * FlightCanvas.layout[8] / 100) / 2, 50 * FlightCanvas.layout[8] / 100, 50 * FlightCanvas.layout[8] / 100, 0xc0c0c0
								| fadeAlpha << 24);
				FlightCanvas.fillTriangle(g, FlightCanvas.layout[0] / 2, (FlightCanvas.layout[1]
								- 50 * FlightCanvas.layout[8] / 100) / 2, 50 * FlightCanvas.layout[8] / 100, 50 * FlightCanvas.layout[8] / 100, 0xc0c0c0
								| fadeAlpha << 24);
			}
			fadeAlpha -= 7;
		}
	}

	public final void paintTitle(Graphics g) {
		// Draws the results over the menu. The menu and last score appear once endWait has reached
		// 0, or straight away on a new record. The badge from sprite 40 is drawn in both cases.
		SpriteData images = FlightCanvas.sprites[38];
		int iconHeight = images.getFrameHeight(0);
		FlightCanvas.setFontAndHeight(0, FlightCanvas.layout[24]);
		int offset = MenuScreens.computeOffset(MenuScreens.selected);
		// Equivalent to newRecord || endWait == 0, the same test that runFrame uses to hand over
		// to the menu.
		if (!FlightCanvas.newRecord && endWait == 0 || FlightCanvas.newRecord) {
			MenuScreens.paintMenu(g);
			int y = ((FlightCanvas.layout[5] + FlightCanvas.layout[44]) - (iconHeight >> 1)) - offset;
			FlightCanvas.drawLabel(g, FlightCanvas.layout[2] / 2 - FlightCanvas.layout[53], y, 256,
					144, FlightCanvas.lastScores[FlightCanvas.gameMode], false);
		}
		// Frame 0 of sprite 40 is used for a new record and frame 1 otherwise, placed one icon
		// height above the menu's label line.
		if (FlightCanvas.newRecord)
			FlightCanvas.sprites[40].paintPart(g, 0, FlightCanvas.layout[4] + FlightCanvas.layout[2] / 2, FlightCanvas.layout[5]
					+ FlightCanvas.layout[44] - iconHeight - offset, 0);
		else
			FlightCanvas.sprites[40].paintPart(g, 1, FlightCanvas.layout[4] + FlightCanvas.layout[2] / 2, FlightCanvas.layout[5]
					+ FlightCanvas.layout[44] - iconHeight - offset, 0);
	}
	
	/**
	 * Runs once per frame while the game is on. It counts the spawn delay down, and when the delay
	 * is over it fills the first free enemy slot with a weighted type and route, then draws the
	 * next delay.
	 */
	private void spawnWave() {
		// frame counts only spawning frames, and it is also the clock for the bonus window and the
		// bonus blink in paintEnemies.
		frame++;
		
		/* Count down the delay unless a bonus enemy is due */
		if (spawnDelay > 0 && (frame - lastBonusTick <= bonusWindow || FlightCanvas.gameMode != 3 || bossSpawned)) {
			// In game mode 3, before a bonus enemy has spawned, the countdown stops once the
			// window has passed, and the else branch spawns the bonus enemy even if spawnDelay is
			// above 0.
			spawnDelay--;
		} else if (spawnCount < 8) {
			/* Find a free snake to use */
			for (int i = 0; i < 8; i++) {
				/* Will only look for a free space */
				if (enemies[i].state != 0)
					continue;

				/* Random direction offset */
				int wave = 2 + (FlightCanvas.random.nextInt() & 0x7fffffff) % 5;

				// Read here so the bonus slot below follows the current orientation.
				boolean mirror = FlightCanvas.landscape;
				
				/* Pick a type and a route, avoiding the last pair */
				int routeIdx = -1;
				// -1 makes the first loop test compare against an impossible pair. attempts == 100
				// forces at least one pass, and later passes repeat only while the new pair equals
				// the last one, for up to 100 tries.
				int typeIdx = -1;
				int attempts = 100;
				while (((lastType[0] == typeIdx && lastRoute[0] == routeIdx) || attempts == 100) && attempts > 0) {

					/* Decrease number of attempts left */
					attempts--;
					
					// A bonus roll sets lastBonusTick to frame, so if the pair repeats, the next
					// pass sees frame - lastBonusTick = 0 and rolls a weighted type instead.
					if ((frame - lastBonusTick > bonusWindow) && FlightCanvas.gameMode == 3 && !bossSpawned) {
						/* Spawn a bonus enemy and set the window for the next one */
						lastBonusTick = frame;
						// The next bonus window is from 461 to 1230 spawning frames.
						bonusWindow = 461 + (FlightCanvas.random.nextInt() & 0x7fffffff) % 770;
						typeIdx = 4;					
					} else {

						/* Roll a weighted value across total range */
						int costSum = 0;
						for (int i2 = 0; i2 < 4; ++i2) {
							costSum += routeCosts[i2][waveIndex];
						}
						// The roll covers 0..sum inclusive. With costs 80, 60, 100 and 120 the sum
						// is 360, and a roll of 150 passes type 0 (leaving 70), passes type 1
						// (leaving 10) and stops at type 2.
						int costRand = 0
								+ (FlightCanvas.random.nextInt() & 0x7fffffff)
								% (costSum - 0 + 1);

						/* Find the type the roll falls in */
						int type = 0;
						// A roll equal to the sum stops at the last type, because the remainder
						// then equals its own weight and the < test fails.
						for (; routeCosts[type][waveIndex] < costRand; type++) {
							costRand -= routeCosts[type][waveIndex];
						}
						typeIdx = type;
					}

					/* Roll a weighted value for the route */
					int routeSum = 0;
					for (int k2 = 0; k2 < 4; ++k2) {
						routeSum += routeSpawnWeights[k2][waveIndex];
					}
					int routeRand = 0
							+ (FlightCanvas.random.nextInt() & 0x7fffffff)
							% (routeSum - 0 + 1);

					/* Find the route the roll falls in */
					int route = 0;
					// Same inclusive walk over the route weights. A column like 100, 0, 0, 0 sends
					// rolls 0..100 to route 0.
					for (; routeSpawnWeights[route][waveIndex] < routeRand; route++) {
						routeRand -= routeSpawnWeights[route][waveIndex];
					}
					routeIdx = route;
				}

				/* Record last values to avoid reusing them */
				lastType[0] = typeIdx;
				// Only index 0 of lastType and lastRoute is used for the repeat check.
				lastRoute[0] = routeIdx;
				// Bonus spawns do not advance the wave. Regular spawns advance it until waveIndex
				// reaches routeCount, so the last column repeats from then on.
				if (waveIndex < routeCount && typeIdx != 4)
					waveIndex++;

				/* Reset spawning time */
				setDifficulty();
				// The delay is read from the new column. With 3000 to 5000 and speedScale 100, it
				// is 46 plus 0..30 frames. When the maximum is not above the minimum, the maximum
				// alone is used.
				if (routeTimes[1][waveIndex] > routeTimes[0][waveIndex]) {
					spawnDelay = routeTimes[0][waveIndex] * speedScale / 100 / 65
							+ (FlightCanvas.random.nextInt() & 0x7fffffff)
							% (routeTimes[1][waveIndex] * speedScale / 100 / 65
									- routeTimes[0][waveIndex] * speedScale / 100 / 65 + 1);
				} else {
					spawnDelay = routeTimes[1][waveIndex] * speedScale / 100 / 65;
				}

				/* Shorten the delay once per ramp step */
				for (int i2 = 0; i2 < bonusKillCounter; i2++) {
					// Each step keeps decayPercent percent, rounded to the nearest frame: 60
					// frames at 97 gives (5820 + 50) / 100 = 58.
					spawnDelay = (spawnDelay * decayPercent + 50) / 100;
				}

				/* Determine the spawn position for the enemy */
				int slot = 0;
				// Regular types take their slot from typeFrames. Bonus enemies use slots 16 to 19,
				// the middle of an edge, chosen by route and orientation.
				if (typeIdx != 4) {
					slot = typeFrames[typeIdx][routeIdx];
				} else {
					switch (routeIdx) {
					case 0:
						slot = mirror ? 18 : 19;
						break;						
					case 1:
						slot = mirror ? 19 : 16;
						break;
					case 2:
						slot = mirror ? 16 : 17;
						break;
					case 3:
						slot = mirror ? 17 : 18;
						break;
					}
				}
				
				// Slots 0..15 are four points per edge at 25, 40, 60 and 75 percent of the inner
				// area. The random wave value from 2 to 6 is offset per edge (top +8, right +12
				// modulo 16, bottom +0, left +4) to give a 16-step direction.
				switch (slot) {
				/* Top edge */
				case 0:
					spawnEnemy(i, FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) * 25 / 100, FlightCanvas.layout[5] + 5,
							wave + 8, spriteFrames[typeIdx]);
					break;
				case 1:
					spawnEnemy(i, FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) * 40 / 100, FlightCanvas.layout[5] + 5,
							wave + 8, spriteFrames[typeIdx]);
					break;
				case 2:
					spawnEnemy(i, FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) * 60 / 100, FlightCanvas.layout[5] + 5,
							wave + 8, spriteFrames[typeIdx]);
					break;
				case 3:
					spawnEnemy(i, FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) * 75 / 100, FlightCanvas.layout[5] + 5,
							wave + 8, spriteFrames[typeIdx]);
					break;
									
				/* Right edge */
				case 4:
					spawnEnemy(i, (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10)), FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10) * 25 / 100,
							(wave + 12) % 16, spriteFrames[typeIdx]);
					break;
				case 5:
					spawnEnemy(i, (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10)), FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10) * 40 / 100,
							(wave + 12) % 16, spriteFrames[typeIdx]);
					break;
				case 6:
					spawnEnemy(i, (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10)), FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10) * 60 / 100,
							(wave + 12) % 16, spriteFrames[typeIdx]);
					break;
				case 7:
					spawnEnemy(i, (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10)), FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10) * 75 / 100,
							(wave + 12) % 16, spriteFrames[typeIdx]);
					break;

				/* Bottom edge */
				case 8:				
					// At the bottom slot nearest the left, directions 2 and 3 become 6 and 5. At
					// the rightmost bottom slot, 6 and 5 become 2 and 3.
					if (wave == 2) {
						wave = 6;
					}
					if (wave == 3) {
						wave = 5;
					}
					spawnEnemy(i, FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) * 25 / 100, FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10),
							wave, spriteFrames[typeIdx]);
					break;
				case 9:			
					spawnEnemy(i, FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) * 40 / 100, (FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10)),
							wave, spriteFrames[typeIdx]);
					break;
				case 10:
					spawnEnemy(i, FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) * 60 / 100, FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10),
							wave, spriteFrames[typeIdx]);
					break;
			
				case 11:
					if (wave == 6) {
						wave = 2;
					}
					if (wave == 5) {
						wave = 3;
					}
					spawnEnemy(i, FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) * 75 / 100, FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10),
							wave, spriteFrames[typeIdx]);						
					break;
					
				/* Left edge */
				case 12:
					spawnEnemy(i, FlightCanvas.layout[4] + 5, FlightCanvas.layout[5] + 5 + ((FlightCanvas.layout[3] - 10)) * 25 / 100,
							wave + 4, spriteFrames[typeIdx]);
					break;
				case 13:
					spawnEnemy(i, FlightCanvas.layout[4] + 5, FlightCanvas.layout[5] + 5 + ((FlightCanvas.layout[3] - 10)) * 40 / 100,
							wave + 4, spriteFrames[typeIdx]);
					break;
				case 14:
					spawnEnemy(i, FlightCanvas.layout[4] + 5, FlightCanvas.layout[5] + 5 + ((FlightCanvas.layout[3] - 10)) * 60 / 100,
							wave + 4, spriteFrames[typeIdx]);
					break;
				case 15:
					spawnEnemy(i, FlightCanvas.layout[4] + 5, FlightCanvas.layout[5] + 5 + ((FlightCanvas.layout[3] - 10)) * 75 / 100,
							wave + 4, spriteFrames[typeIdx]);
					break;

				/* Bonus enemies, from the middle of each edge */
				case 16:
					// Bonus slots pass kind 10 instead of a spriteFrames entry, which makes
					// spawnEnemy build a path.
					spawnEnemy(i, FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) * 50 / 100, FlightCanvas.layout[5] + 5,
							wave + 8, 10);
					break;
				case 17:
					spawnEnemy(i, (FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10)), FlightCanvas.layout[5] + 5 + ((FlightCanvas.layout[3] - 10)) * 50 / 100,
							(wave + 12) % 16, 10);
					break;
				case 18:
					spawnEnemy(i, FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) * 50 / 100, FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10),
							wave, 10);
					break;
				case 19:
					spawnEnemy(i, (FlightCanvas.layout[4] + 5), FlightCanvas.layout[5] + 5 + ((FlightCanvas.layout[3] - 10)) * 50 / 100,
							wave + 4, 10);
					break;
				}
				
				// Stops after the first free slot, so at most one enemy spawns per frame. With no
				// free slot spawnDelay stays at 0 and the search runs again next frame.
				break;
			}
		}
	}
	
	/**
	 * Starts enemy i at (x, y). A regular kind gets a target one step along its 16-step direction.
	 * Kind 10 instead gets a side from its spawn edge and a random path variant, and its trail
	 * arrays are filled with that whole path.
	 */
	private void spawnEnemy(int i, int x, int y, int direction, int type) {
		byte kind = (byte) type;
		int signX = 1;
		int signY = 1;
		int side = 0;
		int pathIdx = 0;
		int targetX;
		int targetY;
		// The side is found by comparing the spawn point to the inner edges, so x and y must be
		// exactly the edge values that spawnWave passes. In landscape the side index moves one
		// place.
		if (kind == 10) {
			boolean mirror = FlightCanvas.landscape;
			if (y == FlightCanvas.layout[5] + 5) {
				side = mirror ? 1 : 0;
			} else if (x == FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10)) {
				side = mirror ? 2 : 1;
			} else if (y == FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10)) {
				side = mirror ? 3 : 2;
			} else if (x == FlightCanvas.layout[4] + 5) {
				side = mirror ? 0 : 3;
			}
			// Chooses variant 0 or 1 at random, and the first target is that path's point 0.
			pathIdx = 0 + (FlightCanvas.random.nextInt() & 0x7fffffff) % 2;
			targetX = paths[side][pathIdx][0][0];
			targetY = paths[side][pathIdx][1][0];
		} else {
			/* Aim one step along the direction, in degrees */
			int angle = direction * 225 / 10;
			// Each direction step is 22.5 degrees, truncated: direction 10 gives 225. signY is -1
			// up to 180 degrees, and signX is -1 up to 90 or above 270.
			if (angle <= 90 || angle > 90 && angle <= 180)
				signY = -1;
			if (angle <= 90 || angle > 270)
				signX = -1;
			// In the quadrants starting at 0 and 180 degrees, cosine drives x and sine drives y.
			// In the other two they swap. For 225 the quadrant is 2 and the rest is 45.
			boolean swapped = angle / 90 == 0 || angle / 90 == 2;
			int rest = angle % 90;
			// 5 is added to the signed trig result before the division by 10.
			targetX = x + (signX * (swapped ? FlightCanvas.cosDegrees(rest) : FlightCanvas.sinDegrees(rest)) + 5) / 10;
			targetY = y + (signY * (swapped ? FlightCanvas.sinDegrees(rest) : FlightCanvas.cosDegrees(rest)) + 5) / 10;
		}
		enemies[i].spawn(kind, x, y, targetX, targetY, i);
		if (kind == 10) {
			// The lane bit from routeWeights is OR-ed in after spawn(), so whatever flags spawn()
			// set are kept.
			enemies[i].flags = (byte) (enemies[i].flags | routeWeights[side][pathIdx]);
			enemies[i].hasTrail = true;

			/* Fill the path with points about 12 pixels apart */
			int node = 0;
			// The walk begins at xs[0] and ys[0]. Each pass goes from the point at index node to
			// path point target in distance / 12 equal steps. The last step always lands exactly on
			// the target, because step == steps adds the whole dx and dy.
			for (int target = 0; target <= 4; target++) {
				int dx = paths[side][pathIdx][0][target] - enemies[i].xs[node];
				int dy = paths[side][pathIdx][1][target] - enemies[i].ys[node];
				// Math.sqrt on the squared gap, truncated. A gap of (30, 0) gives 30, and so 2
				// steps of 12 or more pixels.
				int distance = (int) Math.sqrt(dx * dx + dy * dy);
				int steps = distance / 12;
				node++;
				int start = node - 1;
				for (int step = 1; step <= steps; step++) {
					enemies[i].xs[node] = enemies[i].xs[start] + step * dx / steps;
					enemies[i].ys[node] = enemies[i].ys[start] + step * dy / steps;
					node++;
				}

				// After each pass node indexes the point equal to path point target, and the next pass
				// starts from it. With at least one step, that point is already written, so node
				// steps back onto it. With no step (a gap under 12), the target is written at the
				// new index, unless it equals the start.
				if (enemies[i].xs[node - 1] == paths[side][pathIdx][0][target]
						&& enemies[i].ys[node - 1] == paths[side][pathIdx][1][target]) {
					node--;
				} else {
					enemies[i].xs[node] = paths[side][pathIdx][0][target];
					enemies[i].ys[node] = paths[side][pathIdx][1][target];
				}
			}

			// tailIndex marks the point equal to path point 4. Two more points follow: one an
			// eighth of the way toward point 5, then point 5 itself.
			enemies[i].tailIndex = node;
			node++;
			// >> 3 divides by 8 rounding toward negative infinity, so a gap of -9 gives -2.
			enemies[i].xs[node] = enemies[i].xs[enemies[i].tailIndex]
					+ (paths[side][pathIdx][0][5] - enemies[i].xs[enemies[i].tailIndex] >> 3);
			enemies[i].ys[node] = enemies[i].ys[enemies[i].tailIndex]
					+ (paths[side][pathIdx][1][5] - enemies[i].ys[enemies[i].tailIndex] >> 3);
			node++;
			enemies[i].xs[node] = paths[side][pathIdx][0][5];
			enemies[i].ys[node] = paths[side][pathIdx][1][5];
			enemies[i].lastIndex = node;
			// Smooths from index 2 to the point before the last, so the first two points and the
			// final lane entry keep their exact places.
			enemies[i].smoothPath(2, enemies[i].lastIndex - 1);
			enemies[i].updateLengths(0, node);
			enemies[i].count = node;
			// Set once the path exists. spawnWave then stops treating a bonus enemy as due.
			bossSpawned = true;
		}
		// spawnCount gates spawnWave (at most 8), and peakSpawn keeps the largest value it has
		// reached for finishLevel.
		spawnCount++;
		peakSpawn = peakSpawn >= spawnCount ? peakSpawn : spawnCount;
	}

	/**
	 * Each call where a rule matches the current score adds one decay step. With the defaults
	 * (limit 100, interval 10), the scores 10, 20 and so on up to 90 each add a step.
	 */
	public final void rampUp() {
		/* With a boss wave, shorten the delay every 50 points once all waves are reached */
		if (hasBossWave && waveIndex >= routeCount && score > 0 && score % 50 == 0) {
			// Needs a boss-wave mode and the last route column reached. At 100, 150 and so on, one
			// step is added for each matching call.
			bonusKillCounter++;
		}
				
		/* Below the ramp limit, shorten the delay at every interval */
		if (score < rampLimit && score > 0 && score % bonusKillInterval == 0) {
			bonusKillCounter++;
		}
	}
	
	/**
	 * Appends one column: the delay range (t1, t2), the four type weights and the four route
	 * weights. The column index is routeCount after its pre-increment.
	 */
	private void addRoute(int t1, int t2, int cost1, int cost2, int cost3, int cost4, int weight1, int weight2, int weight3, int weight4) {
		// There is no bound check, so the loaders must stay below 500 columns.
		routeCount++;
		routeTimes[0][routeCount] = t1;
		routeTimes[1][routeCount] = t2;
		routeCosts[0][routeCount] = cost1;
		routeCosts[1][routeCount] = cost2;
		routeCosts[2][routeCount] = cost3;
		routeCosts[3][routeCount] = cost4;
		routeSpawnWeights[0][routeCount] = weight1;
		routeSpawnWeights[1][routeCount] = weight2;
		routeSpawnWeights[2][routeCount] = weight3;
		routeSpawnWeights[3][routeCount] = weight4;
	}
	
	/**
	 * Repeats the previous column. It needs at least one earlier addRoute, because with routeCount
	 * at -1 it would read index -1.
	 */
	private void copyLastRoute() {
		routeCount++;
		routeTimes[0][routeCount] = routeTimes[0][routeCount - 1];
		routeTimes[1][routeCount] = routeTimes[1][routeCount - 1];
		routeCosts[0][routeCount] = routeCosts[0][routeCount - 1];
		routeCosts[1][routeCount] = routeCosts[1][routeCount - 1];
		routeCosts[2][routeCount] = routeCosts[2][routeCount - 1];
		routeCosts[3][routeCount] = routeCosts[3][routeCount - 1];
		routeSpawnWeights[0][routeCount] = routeSpawnWeights[0][routeCount - 1];
		routeSpawnWeights[1][routeCount] = routeSpawnWeights[1][routeCount - 1];
		routeSpawnWeights[2][routeCount] = routeSpawnWeights[2][routeCount - 1];
		routeSpawnWeights[3][routeCount] = routeSpawnWeights[3][routeCount - 1];
	}
	
	/**
	 * Appends n copies of the last column, so duplicateRoute(2) adds two columns.
	 */
	private void duplicateRoute(int n) {
		for (int i = 0; i < n; i++)
			copyLastRoute();
	}
	
	private void loadRoutesIntro() {
		// Every loader starts from -1, so the first addRoute writes column 0. Stale columns beyond
		// the new routeCount are never reached, because waveIndex stops at routeCount.
		routeCount = -1;
		// Column 0 of the intro has zero times and type 2 only, so the first enemy comes at once.
		// Column 1 onward spawns every 3000 units with all four types.
		addRoute(0, 0, 0, 0, 100, 0, 100, 100, 100, 100);
		addRoute(3000, 3000, 80, 60, 100, 120, 100, 100, 100, 100);
		copyLastRoute();
	}
	
	private void loadRoutesEasy() {
		routeCount = -1;
		// Easy starts with type 2 only and routes 0 to 3 weighted 100, 100, 70 and 50. Single long
		// pauses such as 9000 or 12000 are placed between groups of faster columns.
		addRoute(0, 0, 0, 0, 100, 0, 100, 100, 70, 50);
		addRoute(6000, 8000, 0, 0, 100, 0, 100, 100, 70, 50);
		addRoute(6000, 7000, 0, 0, 100, 0, 100, 100, 70, 50);
		addRoute(6000, 6000, 0, 0, 100, 0, 100, 100, 70, 50);
		copyLastRoute();
		addRoute(9000, 9000, 100, 0, 0, 0, 100, 100, 70, 50);
		addRoute(5000, 7000, 100, 0, 100, 0, 100, 100, 70, 50);
		duplicateRoute(2);
		addRoute(12000, 12000, 0, 100, 0, 0, 100, 100, 70, 50);
		addRoute(4000, 6000, 0, 70, 100, 0, 100, 100, 70, 50);
		duplicateRoute(4);
		addRoute(4000, 6000, 80, 50, 100, 0, 100, 100, 70, 50);
		copyLastRoute();
		addRoute(12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100);
		addRoute(3000, 5000, 80, 50, 100, 130, 100, 100, 100, 100);
		duplicateRoute(9);
		addRoute(12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100);
		addRoute(3000, 4000, 80, 50, 100, 130, 100, 100, 100, 100);
		duplicateRoute(13);
		addRoute(12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100);
		addRoute(3000, 3000, 80, 50, 100, 130, 100, 100, 100, 100);
		duplicateRoute(2);
	}
	
	/**
	 * Medium keeps route 3 at weight 0 until its later columns, then uses all four routes with
	 * delays shrinking from 5000 to 2500.
	 */
	private void loadRoutesMedium() {
		routeCount = -1; 
		addRoute(0, 0, 0, 0, 100, 0, 100, 100, 50, 0);
		addRoute(5000, 6000, 0, 0, 100, 0, 100, 100, 50, 0);
		copyLastRoute();
		addRoute(5000, 6000, 100, 0, 100, 0, 100, 100, 50, 0);
		duplicateRoute(2);
		addRoute(12000, 12000, 0, 100, 0, 0, 100, 100, 50, 0);
		addRoute(5000, 5000, 80, 40, 100, 0, 100, 100, 50, 0);
		duplicateRoute(6);
		addRoute(12000, 12000, 80, 50, 100, 100, 100, 100, 100, 0);
		addRoute(4000, 5000, 80, 50, 100, 100, 100, 100, 100, 0);
		duplicateRoute(8);
		addRoute(10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100);
		addRoute(4000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
		duplicateRoute(9);
		addRoute(10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100);
		addRoute(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
		duplicateRoute(11);
		addRoute(10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100);
		addRoute(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
		copyLastRoute();
		addRoute(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
		duplicateRoute(4);
		addRoute(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
		duplicateRoute(4);
		addRoute(9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100);
		addRoute(3000, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
		duplicateRoute(11);
		addRoute(9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100);
		addRoute(3000, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
		duplicateRoute(11);
		addRoute(9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100);
		addRoute(2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
		duplicateRoute(12);
		addRoute(8000, 8000, 80, 50, 100, 100, 100, 100, 100, 100);
		addRoute(2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
		duplicateRoute(11);
		addRoute(8000, 8000, 80, 50, 100, 100, 100, 100, 100, 100);
		addRoute(2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
		copyLastRoute();
	}
	
	private void loadRoutesHard() {
		routeCount = -1;    
		// Hard starts with single-route columns, such as route 0 only here and route 2 only next,
		// before mixing routes and types.
		addRoute( 2200,  2700,   0,   0,100,   0,100,  0,  0,  0);		
		addRoute( 4000,  5000,   0,   0,100,   0,  0,  0,100,  0);	
		addRoute( 7000,  8000,   0,   0,100,  50,  0,100,  0,  0);	
		addRoute( 7000,  8000,   0,  40,100,  70,  0,  0,  0,100);	
		addRoute( 6000,  8000,  60,  40,100,  50,100,100, 70, 50);	
		addRoute( 6000,  8000,  60,  40,100,  50,100,100,100,100);	
		addRoute( 6000,  7000,   0,   0,  0, 100,100,100,100,100);
		addRoute( 8000,  9000,  70,  60,100,  50,100,100,  70,50);
		copyLastRoute();
		addRoute( 4000,  5000,  50,  50,100,  70,100,100,100,100);	
		duplicateRoute(4);	
		addRoute(10000, 10000, 50,  50,100,  70,100,100,100,100);
		copyLastRoute();
		addRoute(4000,  5000,   0,   0,  0, 100,100,100,100,100);	
		addRoute(5000,  7000,  70,  50,100,   0,100,100,100,100);	
		duplicateRoute(2);	
		addRoute(4500,  6500,  70,  50,100,  70,100,100,100,100);	
		duplicateRoute(4);	
		addRoute(3000,  4000,   0, 100,  0,   0,100,100,100,100);
		addRoute(10000, 10000, 60,  50,100,  70,100,100,100,100);
		copyLastRoute();
		addRoute(3600,  5400,  60,  50,100,  70,100,100,100,100);	
		duplicateRoute(8);
		addRoute(3600,  5400,  30,  50,100,  70,100,100,100,100);	
		duplicateRoute(2);	
		addRoute(3600,  5400,  60,  50,100,  70,100,100,100,100);
		copyLastRoute();
		addRoute(10000, 10000, 60,  50,100,  70,100,100,100,100);
		copyLastRoute();
		addRoute(3000,  4000,  50,  40,100,  70,100,100,100,100);
		duplicateRoute(6);	
		addRoute(10000, 10000, 60,  50,100,  70,100,100,100,100);
		copyLastRoute();
		addRoute(2500,  3500,  50,  40,100,  60,100,100,100,100);	
		duplicateRoute(7);	
		addRoute(8000,  8000,  60,  50,100,  70,100,100,100,100);
		addRoute(2500,  3500,   0,   0,  0,  10,100,100,100,100);	
		duplicateRoute(3);	
		addRoute(3000,  4000,   10,  50,100,  70,100,100,100,100);
		duplicateRoute(5);	
		addRoute(3000,  4000,   0,   0,  0, 100,100,  0,  0,  0);
		addRoute(2000,  2000,   0,   0,  0, 100,  0,  0,100,  0);
		addRoute(10000, 10000,  50,  0,100,   0,100,100,100,100);
		addRoute(2750,  4000,  50,  40,100,  60,100,100,100,100);
		copyLastRoute();
	}
	
	/**
	 * Phase 0 only moves to phase 1, so the first call does no game work. Later calls blink and
	 * run one frame.
	 */
	public final void run() {		
		switch (phase) {
		default:
			break;

		case 0: // '\0'
			phase = 1;
			break;

		case 1: // '\001'
			/* Setup frame on viewport */
			FlightCanvas.tickBlink();
			
			/* Do computations */
			runFrame();
			
			break;
		}
	}
	
	/**
	 * The fixed order of one frame: soft keys, menu key, zoom key, jump, then spawning and
	 * selection while the game is on. Then come the selector, collisions and enemy updates while
	 * endTimer is above 0, or the end countdown, results and menu handover once it is 0.
	 */
	private void runFrame() {
		/* Prepare game context */
		FlightCanvas.updateToggleButton();

		// Soft keys are set before handleSpecialKey, which can replace them after game over.
		if (!gameOver) {
			showHint();
		}
		
		/* Handle menu key */
		handleSpecialKey();

		/* Handle size key */
		handleSpeedKey();

		/* Update jump behavior */
		updateJump();

		// Spawning and selection stop at game over. endTimer then falls by one per frame from 30.
		if (gameOver == false) {
			/* Check for spawning wave */
			spawnWave();

			/* Handle selection keys */
			handleSelection();
		}
		else
		{
			/* Count down after the game is over */
			endTimer--;
		}

		// Enemies keep moving for the 30 frames after a crash, and their collision checks
		// continue.
		if (endTimer > 0) {
			/* Handle the selector */
			updateShake();

			/* Handle collisions and rules */
			checkCollisions();

			/* Handle every enemy behaviour */
			updateEnemies();
			
			// The arrow animator advances only while the score is below 20, the same limit that
			// paintTrails uses to draw it.
			if (score < 20) { 
				FlightCanvas.arrowAnimator.update();
				return;
			}
		} else {
			/* Count down the wait before the menu */
			endWait = endWait > 0 ? endWait - 1 : 0;
			// Keeps endTimer at 0 in case it went below 0 through the decrement above.
			endTimer = 0;

			/* Store the results once */
			if (resultPending) {
				// resultPending is set once at the first crash and cleared inside finishLevel, so
				// results are stored once per game.
				finishLevel();
			}

			// Same test as in paintTitle: with a new record the menu takes over at once, and
			// otherwise only after endWait has reached 0.
			if ((FlightCanvas.newRecord == false && endWait == 0)
					|| FlightCanvas.newRecord == true) {
				MenuScreens.refreshCurrent();
				return;
			}
			// While waiting before the menu, both soft keys are set to label 53.
			FlightCanvas.setSoftKeys(53, 53);
		}
	}

	/**
	 * Sets the in-game soft key labels while endTimer is not 0.
	 */
	private void showHint() {
		if (endTimer != 0)
			FlightCanvas.setSoftKeys(226, 132);
	}
	
	/**
	 * After game over it sets both soft keys to 53 while the menu is not yet due. While playing,
	 * the menu key mask opens screen 104 with menu 7 and stops sound first.
	 */
	private void handleSpecialKey() {
		if (gameOver) {

			/* Until the menu can be shown */
			if ((FlightCanvas.newRecord == false && endWait == 0) == false
					&& FlightCanvas.newRecord == false) {

				// The condition above reduces to !newRecord && endWait != 0.
				FlightCanvas.setSoftKeys(53, 53);
			}
		}
		/* Otherwise, handle the menu key */
		else
		{
			/* Open the in-game menu */
			if (FlightCanvas.isKeyPressed(8192L, 8192L) && endTimer != 0) {
				// The toggle timer and sound are cleared before the menu screen is requested.
				FlightCanvas.toggleTimer = 0;
				FlightCanvas.stopSoundAndVibration();
				// The cursor of menu 7 is placed on the entry with code 146 before the menu is
				// selected.
				MenuScreens.setCursor(
						7,
						MenuScreens.indexOfCode(7, 146));
				FlightCanvas.requestScreen(104);
				MenuScreens.select(7);
			}
		}
	}

	/**
	 * On the key mask 1024 while playing, swaps scale between 75 and 150 percent of layout[8] and
	 * restarts the fade at alpha 180. The new scale affects speedScale at the next setDifficulty
	 * call.
	 */
	private void handleSpeedKey() {
		/* Toggle between the two sizes */
		if (FlightCanvas.isKeyPressed(1024L, 1024L) && endTimer != 0) {
			fadeAlpha = 180;
			// With layout[8] at 100, this switches between 75 and 150. Any other value of scale
			// becomes 75.
			scale = scale == 75 * FlightCanvas.layout[8] / 100 ? 150 * FlightCanvas.layout[8] / 100
					: 75 * FlightCanvas.layout[8] / 100;
		}
	}
	
	/**
	 * Runs a rise and fall cycle on jumpOffset and jumpVelocity while playing. currentSize is the
	 * full scale while rising, and 10 percent of it otherwise, including while airTime keeps the
	 * fall going.
	 */
	private void updateJump() {
		/* Only while the game runs */
		if (endTimer != 0) {		
			/* Rising */
			if (jumpDir == 1) {
				// The key mask 4096 ends the rise: it fixes jumpOffset from the current velocity,
				// zeroes the velocity and starts 30 frames of air time. The fall branch below then
				// runs in the same frame.
				if (FlightCanvas.isKeyPressed(4096L, 4096L)) {
					jumpDir = -1;
					jumpOffset = (jumpVelocity * bonusLimit) / 240;
					jumpVelocity = 0;
					airTime = 30;
				} else {
					// jumpOffset grows with velocity and is capped at bonusLimit. With bonusLimit
					// 40, the velocity rises until 246 * 40 / 240 = 41 exceeds 40, then it is held
					// there and jumpOffset stays at 40.
					jumpOffset = (jumpVelocity * bonusLimit) / 240;
					if (jumpOffset > bonusLimit) {
						jumpVelocity--;
						jumpOffset = bonusLimit;
					}
				}
				// Adds jumpDir, which is -1 if the key was just pressed, so the fall starts with
				// velocity -1.
				jumpVelocity += jumpDir;
			}

			/* Falling */
			if (jumpDir == -1) {
				// Once offset and velocity are both 0, the rise resumes. airTime is counted down
				// in this branch, and the check at the end of the method forces jumpDir back to -1
				// while it is above 0.
				if (jumpOffset == 0 && jumpVelocity == 0) {
					jumpDir = 1;
				} else {
					jumpVelocity += jumpDir;
					// With bonusLimit 40 and offset 20, the velocity can reach -62 (20 - 20 = 0)
					// before -63 gives 20 - 21 < 0, and then both values return to 0.
					if ((jumpOffset + (jumpVelocity * bonusLimit) / 120) < 0) {
						jumpOffset = 0;
						jumpVelocity = 0;
					}
				}

				/* Track time */
				airTime--;
			}
		}

		/* Adjust size as needed */
		currentSize = jumpDir == 1 ? scale : scale * 10 / 100;

		/* While air time is left, keep falling */
		if (airTime > 0) {
			// Overrides any switch to rising made above while air time remains.
			jumpDir = -1;
		}
	}
	
	/**
	 * Moves the selection between enemies. State 3 is treated as selectable and 4 as selected, and
	 * bonus enemies (kind 10) are not taken. A fresh press of the select mask sets hintCooldown to
	 * 4, so hintCooldown == 4 means the key was pressed this frame.
	 */
	private void handleSelection() {
		if (hintCooldown > 0) {
			--hintCooldown;
		}
		// A press or a repeat counts, but only when the cooldown has run out, so repeats advance
		// at most once every 4 frames.
		boolean selectKey = FlightCanvas.isKeyRepeated(16416L, 16416L)
				|| FlightCanvas.isKeyPressed(16416L, 16416L);
		// The cooldown is lowered before this check, so a value of 4 here comes only from this
		// frame's key.
		if (hintCooldown <= 0 && selectKey) {
			hintCooldown = 4;
		}
		// The selection moves when the selected enemy has left state 4, or when the select key
		// fires.
		if (selected != -1
				&& (enemies[selected].state != 4 || hintCooldown == 4)) {
			// The selected enemy is not in state 3 (for example in state 4 after a key press), so
			// the search moves to the next selectable enemy.
			if (enemies[selected].state != 3) {
				// Cyclic search from selected + 1, wrapping at 8. When selected is 0 the search
				// stops at 8, because indices 1..7 were already checked. If nothing is found,
				// selected stays the same.
				for (int i = selected + 1; i != selected; i++) {
					// The wrap sets i to 0 after the i++ step, so index 0 is checked in the same
					// pass.
					if (i >= 8) {
						if (selected == 0) {
							break;
						}
						i = 0;
					}
					if (enemies[i].state == 3
							&& enemies[i].kind != 10) {
						if (enemies[selected].state == 4)
							enemies[selected].state = 3;
						enemies[i].state = 4;
						selected = i;
						break;
					}
				}

				// Runs whether or not the selection moved, so the kept or new selected enemy has
				// its capture and path cleared.
				enemies[selected].capturing = false;
				enemies[selected].hasPath = 0;
			} else if (enemies[selected].kind != 10) {
				// A selectable enemy that is selected but still in state 3 is promoted to state 4
				// here.
				enemies[selected].state = 4;
				enemies[selected].capturing = false;
				enemies[selected].hasPath = 0;
			} else {
				// A selected bonus enemy cannot be taken, so the index moves on by one and is
				// checked next frame.
				selected++;
				if (selected >= 8) {
					selected = 0;
				}
			}
		} else if (selected == -1 && (!numberSelect || hintCooldown == 4)) {
			// With nothing selected and either no number mode or the select key pressed, the
			// lowest-index selectable enemy is taken.
			for (int j = 0; j < 8; j++) {
				if (enemies[j].state == 3
						&& enemies[j].kind != 10) {
					enemies[j].state = 4;
					selected = j;
					enemies[selected].capturing = false;
					enemies[selected].hasPath = 0;
					break;
				}
			}
		}
		// The key mask 1 drops any selection back to state 3 and enters number mode. The method
		// returns here, so number keys count from the next frame.
		if (FlightCanvas.isKeyPressed(1L, 1L)) {
			if (selected != -1
					&& enemies[selected].state == 4) {
				enemies[selected].state = 3;
			}
			selected = -1;
			numberSelect = true;
			return;
		}
		// In number mode the chosen enemy is promoted, has its capture and path cleared, and plays
		// the select sound.
		if (selected == -1 && numberSelect) {
			pickEnemy();
			if (selected != -1) {
				enemies[selected].state = 4;
				enemies[selected].capturing = false;
				enemies[selected].hasPath = 0;
				FlightCanvas.playSelectSound();
			}
		}
	}

	/**
	 * Maps eight key masks to enemy indexes 0 to 7 in order, the same order as the labels drawn in
	 * paintCounters. Only a state-3 non-bonus enemy is taken, and when several masks are pressed
	 * the lowest index wins.
	 */
	private void pickEnemy() {
		// selected is left unchanged when no mask matches.
		if (FlightCanvas.isKeyPressed(2L, 2L) && enemies[0].state == 3 && enemies[0].kind != 10)
			selected = 0;
		else if (FlightCanvas.isKeyPressed(4L, 4L) && enemies[1].state == 3 && enemies[1].kind != 10)
			selected = 1;
		else if (FlightCanvas.isKeyPressed(8L, 8L) && enemies[2].state == 3 && enemies[2].kind != 10)
			selected = 2;
		else if (FlightCanvas.isKeyPressed(16L, 16L) && enemies[3].state == 3 && enemies[3].kind != 10)
			selected = 3;
		else if (FlightCanvas.isKeyPressed(64L, 64L) && enemies[4].state == 3 && enemies[4].kind != 10)
			selected = 4;
		else if (FlightCanvas.isKeyPressed(128L, 128L) && enemies[5].state == 3 && enemies[5].kind != 10)
			selected = 5;
		else if (FlightCanvas.isKeyPressed(256L, 256L) && enemies[6].state == 3 && enemies[6].kind != 10)
			selected = 6;
		else if (FlightCanvas.isKeyPressed(512L, 512L) && enemies[7].state == 3 && enemies[7].kind != 10)
			selected = 7;
	}
	
	/**
	 * Slides the selector entry on a bounce offset. It starts at twice layout[63], closes half the
	 * gap to layout[63] per frame, rests there, then halves toward 0 (at least 1 per frame) before
	 * the next pending entry is taken.
	 */
	private void updateShake() {
		/* Take the pending entry and restart the slide */
		if (bounce <= 0) {
			// The pending entry becomes the shown one, and the slot is freed for the next.
			prevSelected = pendingSelected;
			pendingSelected = -1;
			// With layout[63] at 10, bounce starts at 20 and slides in as 20, 15, 13, 12, 11, then
			// 10.
			bounce = FlightCanvas.layout[63] << 1;
		}
		/* Slide in */
		else if (bounce > FlightCanvas.layout[63]) {
			int step = ((bounce - FlightCanvas.layout[63]) * 50) / 100;
			// The remaining gap is too small to halve, so bounce lands on layout[63]. The rest
			// lasts 30 frames unless another entry is already pending, in which case it does not
			// wait.
			if (step == 0) {
				bounce = FlightCanvas.layout[63];
				if (pendingSelected == -1) {
					flashTimer = 30;
				} else {
					flashTimer = 0;
				}
			} else {
				bounce -= step;
			}
		}
		/* Rest, then start sliding out */
		else if (bounce == FlightCanvas.layout[63]) {
			// A pending entry cuts the rest short by zeroing flashTimer. Otherwise flashTimer
			// counts down, and bounce leaves the rest value once it reaches 0.
			flashTimer = pendingSelected != -1 ? 0 : flashTimer - 1;
			if (flashTimer <= 0)
				bounce--;
		}
		/* Slide out */
		else {
			// With layout[63] at 10, the slide out goes 9, 5, 3, 2, 1 and then 0, and the next
			// call takes the pending entry.
			int step = (bounce * 50) / 100;
			bounce -= step != 0 ? step : 1;
		}
		// With nothing shown, bounce is held at 0, so each frame tries to take a pending entry.
		if (prevSelected == -1)
			bounce = 0;
	}
	
	/**
	 * Tests each pair of enemies once, skipping states 0 and 5. A close pair that is not in state
	 * 1 or 2 crashes and ends the game. Pairs that are merely near get warnings and a pause. Pause
	 * timers are then updated, a sound plays, and tick moves on.
	 */
	private void checkCollisions() {
		for (int i = 7; i >= 0; i--) {
			// warnBlink and warned are cleared first, so they only reflect this frame.
			enemies[i].warnBlink = false;
			enemies[i].warned = false;
		}
		// crashed is raised only when a crashing pair is not already marked as dying, so the crash
		// sound plays once per pair.
		boolean crashed = false;
		
		/* Check for game over */
		for (int j = 0; j < 7; j++) {
			if (enemies[j].state == 0 || enemies[j].state == 5)
				continue;
			for (int k = j + 1; k < 8; k++) {
				if (enemies[k].state == 0 || enemies[k].state == 5)
					continue;
				int dx = enemies[j].headX - enemies[k].headX;
				int dy = enemies[j].headY - enemies[k].headY;
				// Compares squared distances to avoid a square root.
				int radiiSquared = (enemies[j].radius + enemies[k].radius)
						* (enemies[j].radius + enemies[k].radius);
				int distance = dx * dx + dy * dy;
				// The crash limit is the squared sum of the radii minus 50 * layout[8]² / 10000,
				// evaluated left to right. With radii 5 and 5 and layout[8] at 100, the limit is
				// 100 - 50 = 50, so a gap of (5, 4), squared 41, crashes.
				if (distance < radiiSquared + -50 * FlightCanvas.layout[8] / 100 * FlightCanvas.layout[8] / 100
						&& enemies[k].state != 1 && enemies[k].state != 2
						&& enemies[j].state != 1 && enemies[j].state != 2) {
					// A kill is counted only when an enemy first enters state 6, so an enemy in
					// several crashing pairs counts once.
					if (enemies[j].state != 6) {
						killsByType[enemies[j].kind]++;
						enemies[j].state = 6;
					}
					if (enemies[k].state != 6) {
						killsByType[enemies[k].kind]++;
						enemies[k].state = 6;
					}

					/* End game */
					if (gameOver == false) {
						// Only the first crash sets these flags. resultPending makes runFrame call
						// finishLevel once the countdown ends.
						gameOver = true;
						resultPending = true;
					}

					enemies[j].warned = true;
					enemies[k].warned = true;
					
					// crashed, which plays the crash sound, is raised only while one of the pair is
					// not yet shielded.
					if (!enemies[j].dying || !enemies[k].dying) {
						enemies[j].dying = true;
						enemies[k].dying = true;
						enemies[j].paused = true;
						enemies[k].paused = true;
						crashed = true;
					}
				} else {
					// This branch also covers close pairs that are in state 1 or 2, which get
					// warnings instead of a crash.
					boolean near = false;

					/* Check if we are too close to any other thing */
					if (distance < radiiSquared + 2500 * FlightCanvas.layout[8] / 100 * FlightCanvas.layout[8] / 100) {
						// The warning zone is the squared sum of the radii plus 2500 scaled by
						// layout[8]²: 2600 for radii 5 and 5 at layout[8] 100, or a distance just
						// under 51.
						near = checkNear(j, k, 2);
					}
					
					if (near) {
						enemies[j].warnBlink = true;
						enemies[k].warnBlink = true;
					}
				}
			}
		}
		
		/* Start the pause counter when an enemy gets newly locked on */
		boolean waiting = false;
		// waiting becomes true at the first enemy paused this frame that was not waiting before,
		// and stays true for the rest of the loop. paused is copied into waiting and then cleared
		// for the next frame.
		for (int l = 0; l < 8; l++) {
			if (enemies[l].paused && !enemies[l].waiting)
				waiting = true;
			enemies[l].waiting = enemies[l].paused;
			enemies[l].paused = false;
			// The timer is set to 15 and then lowered in the same pass, so the first value seen is
			// 14. An enemy that is not waiting has its timer zeroed.
			if (waiting)
				enemies[l].timer = 15;
			if (!enemies[l].waiting)
				enemies[l].timer = 0;
			if (enemies[l].timer > 0)
				enemies[l].timer--;
		}

		/* Play a sound as necessary */
		if (crashed) {
			// Both a crash and a new pause play the vibrate sound.
			FlightCanvas.playVibrateSound();
		} else if (waiting) {
			FlightCanvas.playVibrateSound();
		}
		
		/* Decrease game ticks */
		tick--;
		// A tick that reaches 0 is put back to 64000, so the counter is never 0 when checkNear
		// reads it.
		if (tick == 0) {
			tick = 64000;
		}
	}

	private boolean checkNear(int i, int j, int k) {
		boolean flag = true;

		enemies[i].warned = true;
		enemies[j].warned = true;
		
		/* Blink on every k-th tick */
		if (tick % k < 1) {
			// tick % k < 1 holds on every k-th tick, so with k 2 the returned flag, and with it
			// warnBlink, alternates each frame. Both enemies are marked locked even when false is
			// returned.
			flag = false;
		}

		// paused is read by the timer loop in checkCollisions later in the same frame.
		enemies[i].paused = true;
		enemies[j].paused = true;

		/* Return value */
		return flag;
	}

	/**
	 * Advances the shared animator, then updates all eight enemies in index order, including empty
	 * slots.
	 */
	private void updateEnemies() {
		FlightCanvas.mainAnimator.update();
		
		/* Update each enemy based on behaviour */
		for (int i = 0; i < 8; i++) {
			enemies[i].update();
		}
	}

	/**
	 * Stores one game's results for the current mode, sets newRecord and rankIndex, saves the
	 * statistics, and opens the game-over menu.
	 */
	private void finishLevel() {
		// Cleared first, so finishLevel does not run again on later frames.
		resultPending = false;
		FlightCanvas.playCounts[FlightCanvas.gameMode]++;
		// Running integer average: a previous average of 40 over 2 plays and a score of 70 gives
		// (40 * 2 + 70) / 3 = 50.
		FlightCanvas.averageScores[FlightCanvas.gameMode] = ((FlightCanvas.averageScores[FlightCanvas.gameMode] * (FlightCanvas.playCounts[FlightCanvas.gameMode] - 1)) + score)
				/ FlightCanvas.playCounts[FlightCanvas.gameMode];
		// newRecord is computed before bestScores is overwritten below. Moving the overwrite first
		// would make the test false.
		FlightCanvas.newRecord = score > FlightCanvas.bestScores[FlightCanvas.gameMode] ? true : false;

		/* Only save record if it has passed the best score */
		if (FlightCanvas.session.score > FlightCanvas.bestScores[FlightCanvas.gameMode]) {

			/* Count leading zero digits from the thousands down */
			FlightCanvas.bestScores[FlightCanvas.gameMode] = FlightCanvas.session.score;
			// indent starts at 2 and gains one for each leading zero digit from the thousands
			// down, checking up to four digits.
			int indent = 2;
			int i = 0;
			// Score 57 has zero thousands and hundreds, so indent is 4 and rankIndex is 1. Score
			// 1234 gives indent 2 and rank 3, and score 5 gives indent 5 and rank 0.
			for (int divisor = 1000; i < 4
					&& FlightCanvas.session.score / divisor % 10 == 0; divisor /= 10) {
				indent++;
				i++;
			}

			/* Update rank */
			rankIndex = 5 - indent;

			/* Blink the new best score */
			FlightCanvas.startBlink();
		}

		/* Update per-level statistics */
		FlightCanvas.lastScores[FlightCanvas.gameMode] = score;
		// Keeps the larger of the stored peak and this game's peakSpawn.
		FlightCanvas.bestPeaks[FlightCanvas.gameMode] = FlightCanvas.bestPeaks[FlightCanvas.gameMode] >= peakSpawn ? FlightCanvas.bestPeaks[FlightCanvas.gameMode] : peakSpawn;
		FlightCanvas.totalScores[FlightCanvas.gameMode] += score;

		/* Sum all kills */
		for (int i = 0; i < 11; i++) {
			// Adds this game's kills per enemy kind, 11 kinds, to the mode's totals.
			FlightCanvas.categoryTotals[FlightCanvas.gameMode][i] += killsByType[i];
		}

		/* Save the statistics */
		FlightCanvas.saveStats();

		// On a new record, all voices are stopped and the vibrate sound plays after the statistics
		// are saved.
		if (FlightCanvas.newRecord) {
			FlightCanvas.stopAllVoices(true);
			FlightCanvas.playVibrateSound();
		}

		/* Select game over */
		MenuScreens.select(16);
		// The cursor of menu 16 is placed on the entry with code 156 after the menu is selected.
		MenuScreens.setCursor(
				16,
				MenuScreens.indexOfCode(16, 156));
	}
}
