/*
 * Holds the state of one level's board and draws it: eight reusable unit slots, four gates, enemy
 * entry routes and a per-level table of spawn waves. reset(true) works out gate geometry from the
 * board sprite's frames, copies those gate points into the entry routes, fills the wave table with
 * addWave and repeatWave, scales the level speed to the zoom and seeds the first spawn countdown.
 * spawnUnit fills a slot with a first target point or, for type 10, a complete dotted route into a
 * gate. paint layers the board, gate art, HUD, paths, units, border, labels and flash in a fixed
 * order. Game.layout, Game.sprites and Game.level must be set before reset(true), and gates must
 * be filled before the routes copy them.
 */
import javax.microedition.lcdui.Graphics;

final class Stage
	{
	/**
	 * Set to 0 by reset; nothing else in this class changes it.
	 */
	byte              phase;
	/**
	 * Slot index of the unit in focus, or -1 for none. paint and paintLabels both test for -1
	 * before indexing units with it.
	 */
	int               selectedUnit;
	boolean           showLabels;
	byte              unitCount;
	public int        scale;
	public int        cellScale;
	public int        scoreDisplay;
	public int        pendingSelection;
	public int        progressDisplay;
	public int        hudOffset;
	/**
	 * Eight slots made once in the constructor and reused. A unit's index equals its slot, and the
	 * draw loops walk them from 7 down to 0.
	 */
	Unit[]            units                         = new Unit[ 8 ];
	int               maxUnitCount;
	/**
	 * Eleven entries, all set to zero by reset.
	 */
	int[]             counters;
	int               score;
	/**
	 * Nine ints per gate: a first point at [0],[1], points at [2],[3] and [4],[5], twice the
	 * squared distance between those two points at [6], and an approach point at [7],[8], or -1
	 * for gates 2 and 3.
	 */
	int[][]           gates;
	/**
	 * Indexed [side][variant][axis][point]. Axis 0 holds x and axis 1 holds y. Points 0 to 3 are
	 * waypoints, point 4 is the approach point and point 5 is the gate point. reset never clears
	 * it, so after reset(false) it keeps the last values written.
	 */
	private int[][][][] paths;
	/**
	 * For each side and variant, the gateMask bit that spawnUnit ORs into an enemy taking that
	 * route.
	 */
	private int[][]   pathMasks;
	int               endDelay;
	int               resultDelay;
	int               timeLimit;
	boolean           labelsHidden;
	boolean           completed;
	boolean           enemySpawned;
	int               landedCount;
	int               spawnDelay;
	int               spawnTimer;
	int               spawnStep;
	int               arrivals;
	int               collisions;
	int               flashAlpha;
	int               spawnCountdown;
	int               waveIndex;
	int               eventDelay;
	int               lastEventTick;
	int               tick;
	/**
	 * Index of the last wave entry written. addWave and repeatWave increment it before writing, so
	 * -1 means the table is empty.
	 */
	int               waveCount;
	/**
	 * Row 0 holds the shortest spawn interval and row 1 the longest, indexed by wave. There is
	 * room for 500 waves.
	 */
	int[][]           spawnIntervals;
	/**
	 * A percentage applied to spawn intervals, already adjusted by applyLevelSpeed for the current
	 * zoom.
	 */
	int               speedPercent;
	int[][]           typeWeights;
	int[][]           sideWeights;
	int[]             gateTargets;
	int[][]           gateSlots;
	boolean           scripted;
	int               bonusCount;
	/**
	 * Set to 97 by the constructor and overwritten by applyLevelSpeed for levels 0 to 3.
	 */
	int               successRate;
	/**
	 * minGap and maxGap are set only by the constructor, and reset leaves them alone.
	 */
	int               minGap;
	int               maxGap;
	/**
	 * Two entries each, set to -1 by reset. That value lies outside the gate range 0 to 3.
	 */
	int[]             recentGates;
	int[]             recentSlots;
	int               scoreHighlight;
	int               targetHighlight;

	/**
	 * Allocates every array at its fixed size just once. reset clears these arrays in place rather
	 * than making new ones, and reset(false) at the end leaves the board with gates and routes not
	 * yet filled.
	 */
	Stage()
		{
		for ( int i = 0; i < 8; i++ )
			{
			units[ i ] = new Unit();
			}

		gates = new int[ 4 ][];
		for ( int i = 0; i < 4; i++ )
			{
			gates[ i ] = new int[ 9 ];
			}

		counters = new int[ 11 ];

		// Six points per axis: four waypoints, an approach point and a gate point.
		paths = new int[ 4 ][][][];
		for ( int i = 0; i < 4; i++ )
			{
			paths[ i ] = new int[ 2 ][][];
			for ( int j = 0; j < 2; j++ )
				{
				paths[ i ][ j ] = new int[ 2 ][];
				for ( int k = 0; k < 2; k++ )
					{
					paths[ i ][ j ][ k ] = new int[ 6 ];
					for ( int m = 0; m < 6; m++ )
						{
						paths[ i ][ j ][ k ][ m ] = 0;
						}
					}
				}
			}

		pathMasks = new int[ 4 ][];
		for ( int i = 0; i < 4; i++ )
			{
			pathMasks[ i ] = new int[ 2 ];
			for ( int j = 0; j < 2; j++ )
				{
				pathMasks[ i ][ j ] = 0;
				}
			}

		// 500 entries cap how many waves addWave and repeatWave can write; a further call would
		// index past the end.
		spawnIntervals = new int[ 2 ][];
		for ( int i = 1; i >= 0; i-- )
			{
			spawnIntervals[ i ] = new int[ 500 ];
			}

		typeWeights = new int[ 4 ][];
		sideWeights = new int[ 4 ][];
		gateTargets = new int[ 4 ];
		gateSlots = new int[ 4 ][];
		for ( int i = 3; i >= 0; i-- )
			{
			typeWeights[ i ] = new int[ 500 ];
			sideWeights[ i ] = new int[ 500 ];
			gateSlots[ i ] = new int[ 4 ];
			}

		recentGates = new int[ 2 ];
		recentSlots = new int[ 2 ];
		successRate = 97;
		minGap = 10;
		maxGap = 100;

		// Called with false, so no geometry or wave table is built until a later reset(true).
		reset( false );
		}

	/**
	 * Clears the per-level counters, units and tables. When populate is true it also builds gates,
	 * entry routes and the level's wave table, then draws the first spawn countdown. Game.layout
	 * must be set even when populate is false, because scale is derived from it.
	 */
	final void reset( boolean populate )
		{
		// pendingSelection and scoreDisplay start at -1, while progressDisplay and hudOffset start
		// at 0.
		pendingSelection = -1;
		scoreDisplay = -1;
		progressDisplay = 0;
		hudOffset = 0;
		spawnDelay = 0;
		spawnTimer = 0;
		spawnStep = 1;
		arrivals = 0;
		collisions = 0;
		phase = 0;

		for ( int i = 0; i < 8; i++ )
			{
			// Each slot is reset in place, so references to a Unit held elsewhere stay valid.
			units[ i ].reset();
			}

		maxUnitCount = 0;

		for ( int i = 0; i < 11; i++ )
			{
			counters[ i ] = 0;
			}
		selectedUnit = 0;
		showLabels = false;
		unitCount = 0;
		// Both scales start at 75 percent of layout[8]; for example, 100 gives 75. paint compares
		// scale against this value and against 150 percent to choose the zoom icon and the flash
		// layout.
		cellScale = 75 * Game.layout[ 8 ] / 100;
		scale = 75 * Game.layout[ 8 ] / 100;
		score = 0;
		timeLimit = 64000;

		endDelay = 30;
		resultDelay = 60;
		labelsHidden = false;
		completed = false;
		Game.alertTimer = 0;
		enemySpawned = false;
		landedCount = 0;
		// Gates are zeroed first. If the board sprite has not been loaded, they stay zero, and the
		// routes built below copy those zeros.
		for ( int i = 0; i < 4; i++ )
			{
			for ( int j = 0; j < 9; j++ )
				{
				gates[ i ][ j ] = 0;
				}
			}
		spawnCountdown = 0;
		waveIndex = 0;
		tick = 0;
		// tick has just been set to 0, so event timing starts from the same origin.
		lastEventTick = tick;
		eventDelay = 0;
		waveCount = 0;
		speedPercent = 100;
		// Both interval rows are cleared in full, so entries past the new waveCount read as zero.
		for ( int i = 1; i >= 0; i-- )
			{
			for ( int j = 499; j >= 0; j-- )
				{
				spawnIntervals[ i ][ j ] = 0;
				}
			}
		for ( int i = 3; i >= 0; i-- )
			{
			gateTargets[ i ] = 0;
			for ( int j = 499; j >= 0; j-- )
				{
				typeWeights[ i ][ j ] = 0;
				sideWeights[ i ][ j ] = 0;
				}
			for ( int j = 3; j >= 0; j-- )
				{
				gateSlots[ i ][ j ] = 0;
				}
			}
		// The -1 fill comes after the loops above, so it is not overwritten.
		for ( int i = 1; i >= 0; i-- )
			{
			recentGates[ i ] = -1;
			recentSlots[ i ] = -1;
			}
		scripted = false;
		bonusCount = 0;
		if ( populate )
			{
			// Gate geometry needs the board sprite's frame offsets. Without them this block is
			// skipped, but the routes below are still written.
			if ( Game.sprites != null && Game.sprites[ Game.boardSprite ] != null )
				{
				final int sprite = Game.boardSprite;
				Game.gateAnim.setSprite( sprite );
				Game.gateAnim.frame = Game.frameGateA;
				// The board centre is layout[4] + 3 + ((layout[2] - 6) >> 1), because minus binds
				// tighter than shift. For example, layout[4] 0 and layout[2] 240 give 3 + 117 =
				// 120. The same pattern gives y from layout[5] and layout[3].
				Game.gateAnim.setPosition( Game.layout[ 4 ] + 3 + (Game.layout[ 2 ] - 6 >> 1), Game.layout[ 5 ] + 3 + (Game.layout[ 3 ] - 6 >> 1) );
				for ( int i = 0; i < 4; i++ )
					{
					// Every gate point is the board centre minus a frame offset of the board
					// sprite. Gates 0 and 1 take their first point from frame gateFrames[i] + 3,
					// and gates 2 and 3 take it from frame + 1. That makes gates 2 and 3 have
					// equal first and second points.
					if ( i < 2 )
						{
						gates[ i ][ 0 ] = Game.layout[ 4 ] + 3 + (Game.layout[ 2 ] - 6 >> 1) - Game.sprites[ sprite ].frameX( Game.gateFrames[ i ] + 3 );
						gates[ i ][ 1 ] = Game.layout[ 5 ] + 3 + (Game.layout[ 3 ] - 6 >> 1) - Game.sprites[ sprite ].frameY( Game.gateFrames[ i ] + 3 );
						}
					else
						{
						gates[ i ][ 0 ] = Game.layout[ 4 ] + 3 + (Game.layout[ 2 ] - 6 >> 1) - Game.sprites[ sprite ].frameX( Game.gateFrames[ i ] + 1 );
						gates[ i ][ 1 ] = Game.layout[ 5 ] + 3 + (Game.layout[ 3 ] - 6 >> 1) - Game.sprites[ sprite ].frameY( Game.gateFrames[ i ] + 1 );
						}
					gates[ i ][ 2 ] = Game.layout[ 4 ] + 3 + (Game.layout[ 2 ] - 6 >> 1) - Game.sprites[ sprite ].frameX( Game.gateFrames[ i ] + 1 );
					gates[ i ][ 3 ] = Game.layout[ 5 ] + 3 + (Game.layout[ 3 ] - 6 >> 1) - Game.sprites[ sprite ].frameY( Game.gateFrames[ i ] + 1 );
					gates[ i ][ 4 ] = Game.layout[ 4 ] + 3 + (Game.layout[ 2 ] - 6 >> 1) - Game.sprites[ sprite ].frameX( Game.gateFrames[ i ] + 2 );
					gates[ i ][ 5 ] = Game.layout[ 5 ] + 3 + (Game.layout[ 3 ] - 6 >> 1) - Game.sprites[ sprite ].frameY( Game.gateFrames[ i ] + 2 );
					// The shift applies to the whole sum, because << binds looser than +. Points
					// (100,50) and (90,50) give (100 + 0) << 1 = 200.
					gates[ i ][ 6 ] = ( gates[ i ][ 2 ] - gates[ i ][ 4 ] ) * (gates[ i ][ 2 ] - gates[ i ][ 4 ]) + ( gates[ i ][ 3 ] - gates[ i ][ 5 ] ) * (gates[ i ][ 3 ] - gates[ i ][ 5 ]) << 1;
					// The approach point extends from point 2 away from point 4 by twice their
					// difference. Point 2 at (100,50) and point 4 at (90,50) give (120,50).
					if ( i < 2 )
						{
						gates[ i ][ 7 ] = gates[ i ][ 2 ] + 2 * (gates[ i ][ 2 ] - gates[ i ][ 4 ]);
						gates[ i ][ 8 ] = gates[ i ][ 3 ] + 2 * (gates[ i ][ 3 ] - gates[ i ][ 5 ]);
						}
					else
						{
						gates[ i ][ 7 ] = -1;
						gates[ i ][ 8 ] = -1;
						}
					}
				}
			// entry paths per board side and variant: x row, y row, four waypoints, approach point, gate point
			paths[ 0 ][ 0 ][ 0 ][ 0 ] = Game.layout[ 4 ] + 3 + Game.layout[ 77 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 0 ][ 0 ][ 1 ][ 0 ] = Game.layout[ 5 ] + 3 + Game.layout[ 78 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 0 ][ 0 ][ 0 ][ 1 ] = Game.layout[ 4 ] + 3 + Game.layout[ 79 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 0 ][ 0 ][ 1 ][ 1 ] = Game.layout[ 5 ] + 3 + Game.layout[ 80 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 0 ][ 0 ][ 0 ][ 2 ] = Game.layout[ 4 ] + 3 + Game.layout[ 81 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 0 ][ 0 ][ 1 ][ 2 ] = Game.layout[ 5 ] + 3 + Game.layout[ 82 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 0 ][ 0 ][ 0 ][ 3 ] = Game.layout[ 4 ] + 3 + Game.layout[ 83 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 0 ][ 0 ][ 1 ][ 3 ] = Game.layout[ 5 ] + 3 + Game.layout[ 84 ] + (Game.layout[ 3 ] - 6 >> 1);
			// Points 4 and 5 of each route are copied from gates, so they hold whatever the gate
			// loop above produced, or zero if it was skipped.
			paths[ 0 ][ 0 ][ 0 ][ 4 ] = gates[ 0 ][ 7 ];
			paths[ 0 ][ 0 ][ 1 ][ 4 ] = gates[ 0 ][ 8 ];
			paths[ 0 ][ 0 ][ 0 ][ 5 ] = gates[ 0 ][ 0 ];
			paths[ 0 ][ 0 ][ 1 ][ 5 ] = gates[ 0 ][ 1 ];
			// pathMasks holds 1 for routes ending at gate 0 and 2 for routes ending at gate 1.
			// These match the bit positions paint tests in gateMask.
			pathMasks[ 0 ][ 0 ] = 1;
			paths[ 0 ][ 1 ][ 0 ][ 0 ] = Game.layout[ 4 ] + 3 + Game.layout[ 85 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 0 ][ 1 ][ 1 ][ 0 ] = Game.layout[ 5 ] + 3 + Game.layout[ 86 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 0 ][ 1 ][ 0 ][ 1 ] = Game.layout[ 4 ] + 3 + Game.layout[ 87 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 0 ][ 1 ][ 1 ][ 1 ] = Game.layout[ 5 ] + 3 + Game.layout[ 88 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 0 ][ 1 ][ 0 ][ 2 ] = Game.layout[ 4 ] + 3 + Game.layout[ 89 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 0 ][ 1 ][ 1 ][ 2 ] = Game.layout[ 5 ] + 3 + Game.layout[ 90 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 0 ][ 1 ][ 0 ][ 3 ] = Game.layout[ 4 ] + 3 + Game.layout[ 91 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 0 ][ 1 ][ 1 ][ 3 ] = Game.layout[ 5 ] + 3 + Game.layout[ 92 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 0 ][ 1 ][ 0 ][ 4 ] = gates[ 0 ][ 7 ];
			paths[ 0 ][ 1 ][ 1 ][ 4 ] = gates[ 0 ][ 8 ];
			paths[ 0 ][ 1 ][ 0 ][ 5 ] = gates[ 0 ][ 0 ];
			paths[ 0 ][ 1 ][ 1 ][ 5 ] = gates[ 0 ][ 1 ];
			pathMasks[ 0 ][ 1 ] = 1;
			paths[ 1 ][ 0 ][ 0 ][ 0 ] = Game.layout[ 4 ] + 3 + Game.layout[ 93 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 1 ][ 0 ][ 1 ][ 0 ] = Game.layout[ 5 ] + 3 + Game.layout[ 94 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 1 ][ 0 ][ 0 ][ 1 ] = Game.layout[ 4 ] + 3 + Game.layout[ 95 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 1 ][ 0 ][ 1 ][ 1 ] = Game.layout[ 5 ] + 3 + Game.layout[ 96 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 1 ][ 0 ][ 0 ][ 2 ] = Game.layout[ 4 ] + 3 + Game.layout[ 97 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 1 ][ 0 ][ 1 ][ 2 ] = Game.layout[ 5 ] + 3 + Game.layout[ 98 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 1 ][ 0 ][ 0 ][ 3 ] = Game.layout[ 4 ] + 3 + Game.layout[ 99 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 1 ][ 0 ][ 1 ][ 3 ] = Game.layout[ 5 ] + 3 + Game.layout[ 100 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 1 ][ 0 ][ 0 ][ 4 ] = gates[ 1 ][ 7 ];
			paths[ 1 ][ 0 ][ 1 ][ 4 ] = gates[ 1 ][ 8 ];
			paths[ 1 ][ 0 ][ 0 ][ 5 ] = gates[ 1 ][ 0 ];
			paths[ 1 ][ 0 ][ 1 ][ 5 ] = gates[ 1 ][ 1 ];
			pathMasks[ 1 ][ 0 ] = 2;
			paths[ 1 ][ 1 ][ 0 ][ 0 ] = Game.layout[ 4 ] + 3 + Game.layout[ 101 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 1 ][ 1 ][ 1 ][ 0 ] = Game.layout[ 5 ] + 3 + Game.layout[ 102 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 1 ][ 1 ][ 0 ][ 1 ] = Game.layout[ 4 ] + 3 + Game.layout[ 103 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 1 ][ 1 ][ 1 ][ 1 ] = Game.layout[ 5 ] + 3 + Game.layout[ 104 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 1 ][ 1 ][ 0 ][ 2 ] = Game.layout[ 4 ] + 3 + Game.layout[ 105 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 1 ][ 1 ][ 1 ][ 2 ] = Game.layout[ 5 ] + 3 + Game.layout[ 106 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 1 ][ 1 ][ 0 ][ 3 ] = Game.layout[ 4 ] + 3 + Game.layout[ 107 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 1 ][ 1 ][ 1 ][ 3 ] = Game.layout[ 5 ] + 3 + Game.layout[ 108 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 1 ][ 1 ][ 0 ][ 4 ] = gates[ 0 ][ 7 ];
			paths[ 1 ][ 1 ][ 1 ][ 4 ] = gates[ 0 ][ 8 ];
			paths[ 1 ][ 1 ][ 0 ][ 5 ] = gates[ 0 ][ 0 ];
			paths[ 1 ][ 1 ][ 1 ][ 5 ] = gates[ 0 ][ 1 ];
			pathMasks[ 1 ][ 1 ] = 1;
			paths[ 2 ][ 0 ][ 0 ][ 0 ] = Game.layout[ 4 ] + 3 + Game.layout[ 109 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 2 ][ 0 ][ 1 ][ 0 ] = Game.layout[ 5 ] + 3 + Game.layout[ 110 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 2 ][ 0 ][ 0 ][ 1 ] = Game.layout[ 4 ] + 3 + Game.layout[ 111 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 2 ][ 0 ][ 1 ][ 1 ] = Game.layout[ 5 ] + 3 + Game.layout[ 112 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 2 ][ 0 ][ 0 ][ 2 ] = Game.layout[ 4 ] + 3 + Game.layout[ 113 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 2 ][ 0 ][ 1 ][ 2 ] = Game.layout[ 5 ] + 3 + Game.layout[ 114 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 2 ][ 0 ][ 0 ][ 3 ] = Game.layout[ 4 ] + 3 + Game.layout[ 115 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 2 ][ 0 ][ 1 ][ 3 ] = Game.layout[ 5 ] + 3 + Game.layout[ 116 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 2 ][ 0 ][ 0 ][ 4 ] = gates[ 1 ][ 7 ];
			paths[ 2 ][ 0 ][ 1 ][ 4 ] = gates[ 1 ][ 8 ];
			paths[ 2 ][ 0 ][ 0 ][ 5 ] = gates[ 1 ][ 0 ];
			paths[ 2 ][ 0 ][ 1 ][ 5 ] = gates[ 1 ][ 1 ];
			pathMasks[ 2 ][ 0 ] = 2;
			paths[ 2 ][ 1 ][ 0 ][ 0 ] = Game.layout[ 4 ] + 3 + Game.layout[ 117 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 2 ][ 1 ][ 1 ][ 0 ] = Game.layout[ 5 ] + 3 + Game.layout[ 118 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 2 ][ 1 ][ 0 ][ 1 ] = Game.layout[ 4 ] + 3 + Game.layout[ 119 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 2 ][ 1 ][ 1 ][ 1 ] = Game.layout[ 5 ] + 3 + Game.layout[ 120 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 2 ][ 1 ][ 0 ][ 2 ] = Game.layout[ 4 ] + 3 + Game.layout[ 121 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 2 ][ 1 ][ 1 ][ 2 ] = Game.layout[ 5 ] + 3 + Game.layout[ 122 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 2 ][ 1 ][ 0 ][ 3 ] = Game.layout[ 4 ] + 3 + Game.layout[ 123 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 2 ][ 1 ][ 1 ][ 3 ] = Game.layout[ 5 ] + 3 + Game.layout[ 124 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 2 ][ 1 ][ 0 ][ 4 ] = gates[ 1 ][ 7 ];
			paths[ 2 ][ 1 ][ 1 ][ 4 ] = gates[ 1 ][ 8 ];
			paths[ 2 ][ 1 ][ 0 ][ 5 ] = gates[ 1 ][ 0 ];
			paths[ 2 ][ 1 ][ 1 ][ 5 ] = gates[ 1 ][ 1 ];
			pathMasks[ 2 ][ 1 ] = 2;
			paths[ 3 ][ 0 ][ 0 ][ 0 ] = Game.layout[ 4 ] + 3 + Game.layout[ 125 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 3 ][ 0 ][ 1 ][ 0 ] = Game.layout[ 5 ] + 3 + Game.layout[ 126 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 3 ][ 0 ][ 0 ][ 1 ] = Game.layout[ 4 ] + 3 + Game.layout[ 127 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 3 ][ 0 ][ 1 ][ 1 ] = Game.layout[ 5 ] + 3 + Game.layout[ 128 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 3 ][ 0 ][ 0 ][ 2 ] = Game.layout[ 4 ] + 3 + Game.layout[ 129 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 3 ][ 0 ][ 1 ][ 2 ] = Game.layout[ 5 ] + 3 + Game.layout[ 130 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 3 ][ 0 ][ 0 ][ 3 ] = Game.layout[ 4 ] + 3 + Game.layout[ 131 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 3 ][ 0 ][ 1 ][ 3 ] = Game.layout[ 5 ] + 3 + Game.layout[ 132 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 3 ][ 0 ][ 0 ][ 4 ] = gates[ 1 ][ 7 ];
			paths[ 3 ][ 0 ][ 1 ][ 4 ] = gates[ 1 ][ 8 ];
			paths[ 3 ][ 0 ][ 0 ][ 5 ] = gates[ 1 ][ 0 ];
			paths[ 3 ][ 0 ][ 1 ][ 5 ] = gates[ 1 ][ 1 ];
			pathMasks[ 3 ][ 0 ] = 2;
			paths[ 3 ][ 1 ][ 0 ][ 0 ] = Game.layout[ 4 ] + 3 + Game.layout[ 133 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 3 ][ 1 ][ 1 ][ 0 ] = Game.layout[ 5 ] + 3 + Game.layout[ 134 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 3 ][ 1 ][ 0 ][ 1 ] = Game.layout[ 4 ] + 3 + Game.layout[ 135 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 3 ][ 1 ][ 1 ][ 1 ] = Game.layout[ 5 ] + 3 + Game.layout[ 136 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 3 ][ 1 ][ 0 ][ 2 ] = Game.layout[ 4 ] + 3 + Game.layout[ 137 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 3 ][ 1 ][ 1 ][ 2 ] = Game.layout[ 5 ] + 3 + Game.layout[ 138 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 3 ][ 1 ][ 0 ][ 3 ] = Game.layout[ 4 ] + 3 + Game.layout[ 139 ] + (Game.layout[ 2 ] - 6 >> 1);
			paths[ 3 ][ 1 ][ 1 ][ 3 ] = Game.layout[ 5 ] + 3 + Game.layout[ 140 ] + (Game.layout[ 3 ] - 6 >> 1);
			paths[ 3 ][ 1 ][ 0 ][ 4 ] = gates[ 0 ][ 7 ];
			paths[ 3 ][ 1 ][ 1 ][ 4 ] = gates[ 0 ][ 8 ];
			paths[ 3 ][ 1 ][ 0 ][ 5 ] = gates[ 0 ][ 0 ];
			paths[ 3 ][ 1 ][ 1 ][ 5 ] = gates[ 0 ][ 1 ];
			pathMasks[ 3 ][ 1 ] = 1;
			// The spawn delay is read from params[1] of sprite 39, so that sprite must be loaded
			// when populate is true.
			spawnDelay = Game.sprites[ 39 ].params[ 1 ];
			spawnTimer = 0;
			spawnStep = 1;

			// per-level spawn tables
			switch ( Game.level )
				{
				// Level 0 is marked scripted. Its table has three entries: one with a zero
				// interval, then a 3000 entry and its copy.
				case 0:
					{
					scripted = true;
					// Starting at -1 makes the first addWave write entry 0.
					waveCount = -1;
					// The arguments are the shortest and longest interval, four type weights and
					// four side weights, in that order.
					addWave( 0, 0, 0, 0, 100, 0, 100, 100, 100, 100 );
					addWave( 3000, 3000, 80, 60, 100, 120, 100, 100, 100, 100 );
					repeatWave();

					// Each gate gets a gateTargets value and four gateSlots values for this level.
					gateTargets[ 0 ] = 4;
					gateSlots[ 0 ][ 0 ] = 0;
					gateSlots[ 0 ][ 1 ] = 3;
					gateSlots[ 0 ][ 2 ] = 6;
					gateSlots[ 0 ][ 3 ] = 8;

					gateTargets[ 1 ] = 9;
					gateSlots[ 1 ][ 0 ] = 1;
					gateSlots[ 1 ][ 1 ] = 5;
					gateSlots[ 1 ][ 2 ] = 10;
					gateSlots[ 1 ][ 3 ] = 14;

					gateTargets[ 2 ] = 6;
					gateSlots[ 2 ][ 0 ] = 2;
					gateSlots[ 2 ][ 1 ] = 11;
					gateSlots[ 2 ][ 2 ] = 9;
					gateSlots[ 2 ][ 3 ] = 13;

					gateTargets[ 3 ] = 2;
					gateSlots[ 3 ][ 0 ] = 4;
					gateSlots[ 3 ][ 1 ] = 7;
					gateSlots[ 3 ][ 2 ] = 15;
					gateSlots[ 3 ][ 3 ] = 12;
					break;
					}

				// Level 1 is not scripted. Its first entry has zero intervals, so its first
				// countdown is 0; the gaps then shrink in steps down to 3000.
				case 1:
					{
					waveCount = -1;
					addWave( 0, 0, 0, 0, 100, 0, 100, 100, 70, 50 );
					addWave( 6000, 8000, 0, 0, 100, 0, 100, 100, 70, 50 );
					addWave( 6000, 7000, 0, 0, 100, 0, 100, 100, 70, 50 );
					addWave( 6000, 6000, 0, 0, 100, 0, 100, 100, 70, 50 );
					repeatWave();
					addWave( 9000, 9000, 100, 0, 0, 0, 100, 100, 70, 50 );
					addWave( 5000, 7000, 100, 0, 100, 0, 100, 100, 70, 50 );
					repeatWaves( 2 );
					addWave( 12000, 12000, 0, 100, 0, 0, 100, 100, 70, 50 );
					addWave( 4000, 6000, 0, 70, 100, 0, 100, 100, 70, 50 );
					repeatWaves( 4 );
					addWave( 4000, 6000, 80, 50, 100, 0, 100, 100, 70, 50 );
					repeatWave();
					addWave( 12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100 );
					addWave( 3000, 5000, 80, 50, 100, 130, 100, 100, 100, 100 );
					repeatWaves( 9 );
					addWave( 12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100 );
					addWave( 3000, 4000, 80, 50, 100, 130, 100, 100, 100, 100 );
					repeatWaves( 13 );
					addWave( 12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100 );
					addWave( 3000, 3000, 80, 50, 100, 130, 100, 100, 100, 100 );
					repeatWaves( 2 );

					gateTargets[ 0 ] = 5;
					gateSlots[ 0 ][ 0 ] = 1;
					gateSlots[ 0 ][ 1 ] = 6;
					gateSlots[ 0 ][ 2 ] = 10;
					gateSlots[ 0 ][ 3 ] = 14;

					gateTargets[ 1 ] = 8;
					gateSlots[ 1 ][ 0 ] = 2;
					gateSlots[ 1 ][ 1 ] = 5;
					gateSlots[ 1 ][ 2 ] = 9;
					gateSlots[ 1 ][ 3 ] = 13;

					gateTargets[ 2 ] = 1;
					gateSlots[ 2 ][ 0 ] = 0;
					gateSlots[ 2 ][ 1 ] = 3;
					gateSlots[ 2 ][ 2 ] = 11;
					gateSlots[ 2 ][ 3 ] = 8;

					gateTargets[ 3 ] = 3;
					gateSlots[ 3 ][ 0 ] = 4;
					gateSlots[ 3 ][ 1 ] = 7;
					gateSlots[ 3 ][ 2 ] = 15;
					gateSlots[ 3 ][ 3 ] = 12;
					break;
					}

				// Level 2 is scripted like level 0. Side weight 3 stays 0 until the later entries
				// raise it to 100.
				case 2:
					{
					scripted = true;
					waveCount = -1;
					addWave( 0, 0, 0, 0, 100, 0, 100, 100, 50, 0 );
					addWave( 5000, 6000, 0, 0, 100, 0, 100, 100, 50, 0 );
					repeatWave();
					addWave( 5000, 6000, 100, 0, 100, 0, 100, 100, 50, 0 );
					repeatWaves( 2 );
					addWave( 12000, 12000, 0, 100, 0, 0, 100, 100, 50, 0 );
					addWave( 5000, 5000, 80, 40, 100, 0, 100, 100, 50, 0 );
					repeatWaves( 6 );
					addWave( 12000, 12000, 80, 50, 100, 100, 100, 100, 100, 0 );
					addWave( 4000, 5000, 80, 50, 100, 100, 100, 100, 100, 0 );
					repeatWaves( 8 );
					addWave( 10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100 );
					addWave( 4000, 4000, 80, 50, 100, 100, 100, 100, 100, 100 );
					repeatWaves( 9 );
					addWave( 10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100 );
					addWave( 3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100 );
					repeatWaves( 11 );
					addWave( 10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100 );
					addWave( 3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100 );
					repeatWave();
					addWave( 3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100 );
					repeatWaves( 4 );
					addWave( 3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100 );
					repeatWaves( 4 );
					addWave( 9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100 );
					addWave( 3000, 3000, 80, 50, 100, 100, 100, 100, 100, 100 );
					repeatWaves( 11 );
					addWave( 9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100 );
					addWave( 3000, 3000, 80, 50, 100, 100, 100, 100, 100, 100 );
					repeatWaves( 11 );
					addWave( 9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100 );
					addWave( 2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100 );
					repeatWaves( 12 );
					addWave( 8000, 8000, 80, 50, 100, 100, 100, 100, 100, 100 );
					addWave( 2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100 );
					repeatWaves( 11 );
					addWave( 8000, 8000, 80, 50, 100, 100, 100, 100, 100, 100 );
					addWave( 2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100 );
					repeatWave();

					gateTargets[ 0 ] = 7;
					gateSlots[ 0 ][ 0 ] = 3;
					gateSlots[ 0 ][ 1 ] = 7;
					gateSlots[ 0 ][ 2 ] = 9;
					gateSlots[ 0 ][ 3 ] = 13;

					gateTargets[ 1 ] = 8;
					gateSlots[ 1 ][ 0 ] = 0;
					gateSlots[ 1 ][ 1 ] = 4;
					gateSlots[ 1 ][ 2 ] = 11;
					gateSlots[ 1 ][ 3 ] = 15;

					gateTargets[ 2 ] = 1;
					gateSlots[ 2 ][ 0 ] = 2;
					gateSlots[ 2 ][ 1 ] = 5;
					gateSlots[ 2 ][ 2 ] = 10;
					gateSlots[ 2 ][ 3 ] = 14;

					gateTargets[ 3 ] = 3;
					gateSlots[ 3 ][ 0 ] = 1;
					gateSlots[ 3 ][ 1 ] = 6;
					gateSlots[ 3 ][ 2 ] = 8;
					gateSlots[ 3 ][ 3 ] = 12;
					break;
					}

				// Level 3 starts with a nonzero interval, so its first spawn waits. Its early
				// entries each put full side weight on a single side.
				case 3:
					{
					waveCount = -1;
					addWave( 2200, 2700, 0, 0, 100, 0, 100, 0, 0, 0 );
					addWave( 4000, 5000, 0, 0, 100, 0, 0, 0, 100, 0 );
					addWave( 7000, 8000, 0, 0, 100, 50, 0, 100, 0, 0 );
					addWave( 7000, 8000, 0, 40, 100, 70, 0, 0, 0, 100 );
					addWave( 6000, 8000, 60, 40, 100, 50, 100, 100, 70, 50 );
					addWave( 6000, 8000, 60, 40, 100, 50, 100, 100, 100, 100 );
					addWave( 6000, 7000, 0, 0, 0, 100, 100, 100, 100, 100 );
					addWave( 8000, 9000, 70, 60, 100, 50, 100, 100, 70, 50 );
					repeatWave();
					addWave( 4000, 5000, 50, 50, 100, 70, 100, 100, 100, 100 );
					repeatWaves( 4 );
					addWave( 10000, 10000, 50, 50, 100, 70, 100, 100, 100, 100 );
					repeatWave();
					addWave( 4000, 5000, 0, 0, 0, 100, 100, 100, 100, 100 );
					addWave( 5000, 7000, 70, 50, 100, 0, 100, 100, 100, 100 );
					repeatWaves( 2 );
					addWave( 4500, 6500, 70, 50, 100, 70, 100, 100, 100, 100 );
					repeatWaves( 4 );
					addWave( 3000, 4000, 0, 100, 0, 0, 100, 100, 100, 100 );
					addWave( 10000, 10000, 60, 50, 100, 70, 100, 100, 100, 100 );
					repeatWave();
					addWave( 3600, 5400, 60, 50, 100, 70, 100, 100, 100, 100 );
					repeatWaves( 8 );
					addWave( 3600, 5400, 30, 50, 100, 70, 100, 100, 100, 100 );
					repeatWaves( 2 );
					addWave( 3600, 5400, 60, 50, 100, 70, 100, 100, 100, 100 );
					repeatWave();
					addWave( 10000, 10000, 60, 50, 100, 70, 100, 100, 100, 100 );
					repeatWave();
					addWave( 3000, 4000, 50, 40, 100, 70, 100, 100, 100, 100 );
					repeatWaves( 6 );
					addWave( 10000, 10000, 60, 50, 100, 70, 100, 100, 100, 100 );
					repeatWave();
					addWave( 2500, 3500, 50, 40, 100, 60, 100, 100, 100, 100 );
					repeatWaves( 7 );
					addWave( 8000, 8000, 60, 50, 100, 70, 100, 100, 100, 100 );
					addWave( 2500, 3500, 0, 0, 0, 10, 100, 100, 100, 100 );
					repeatWaves( 3 );
					addWave( 3000, 4000, 10, 50, 100, 70, 100, 100, 100, 100 );
					repeatWaves( 5 );
					addWave( 3000, 4000, 0, 0, 0, 100, 100, 0, 0, 0 );
					addWave( 2000, 2000, 0, 0, 0, 100, 0, 0, 100, 0 );
					addWave( 10000, 10000, 50, 0, 100, 0, 100, 100, 100, 100 );
					addWave( 2750, 4000, 50, 40, 100, 60, 100, 100, 100, 100 );
					repeatWave();

					gateTargets[ 0 ] = 5;
					gateSlots[ 0 ][ 0 ] = 0;
					gateSlots[ 0 ][ 1 ] = 4;
					gateSlots[ 0 ][ 2 ] = 11;
					gateSlots[ 0 ][ 3 ] = 15;

					gateTargets[ 1 ] = 8;
					gateSlots[ 1 ][ 0 ] = 1;
					gateSlots[ 1 ][ 1 ] = 5;
					gateSlots[ 1 ][ 2 ] = 10;
					gateSlots[ 1 ][ 3 ] = 14;

					gateTargets[ 2 ] = 1;
					gateSlots[ 2 ][ 0 ] = 2;
					gateSlots[ 2 ][ 1 ] = 6;
					gateSlots[ 2 ][ 2 ] = 9;
					gateSlots[ 2 ][ 3 ] = 13;

					gateTargets[ 3 ] = 3;
					gateSlots[ 3 ][ 0 ] = 3;
					gateSlots[ 3 ][ 1 ] = 7;
					gateSlots[ 3 ][ 2 ] = 8;
					gateSlots[ 3 ][ 3 ] = 12;
					break;
					}

				// Other levels add no waves. waveCount stays 0, entry 0 stays zero, and the
				// countdown below comes out as 0.
				default:
					break;
				}
			// This must run before the countdown is computed, because the countdown uses
			// speedPercent.
			applyLevelSpeed();

			// Both bounds are scaled by speedPercent / 100, then divided by 65. Masking off the
			// sign bit keeps the remainder non-negative, so the result falls anywhere from the
			// scaled minimum to the scaled maximum inclusive. For level 3 at speed 140, 2200 and
			// 2700 become 47 and 58, giving 47 + r % 12. When the bounds are equal, the scaled
			// maximum is used directly.
			if ( spawnIntervals[ 1 ][ waveIndex ] > spawnIntervals[ 0 ][ waveIndex ] )
				spawnCountdown = spawnIntervals[ 0 ][ waveIndex ]
				        * speedPercent
				        / 100
				        / 65
				        + (Game.random.nextInt() & 0x7fffffff)
				        % (spawnIntervals[ 1 ][ waveIndex ]
				           * speedPercent
				           / 100
				           / 65
				           - spawnIntervals[ 0 ][ waveIndex ]
				           * speedPercent
				           / 100
				           / 65 + 1);
			else
				spawnCountdown = spawnIntervals[ 1 ][ waveIndex ]
				        * speedPercent
				        / 100
				        / 65;

			// Only level 3 draws an event delay, from 15 to 30 inclusive, counted from the current
			// tick.
			if ( Game.level == 3 )
				{
				lastEventTick = tick;
				eventDelay = 15 + (Game.random.nextInt() & 0x7fffffff) % 16;
				}
			}
		Game.hintIndex = -1;
		scoreHighlight = 0;
		targetHighlight = 0;
		}

	/**
	 * Sets the success rate and base speed for levels 0 to 3, then rescales the speed by the
	 * default scale over the current scale. scale must be nonzero, which needs layout[8] of at
	 * least 2.
	 */
	final void applyLevelSpeed()
		{
		// After reset, scale equals the default, so the ratio is 1. At double zoom with layout[8]
		// 100, a base of 140 becomes 140 * 75 / 150 = 70. Other levels keep whatever speedPercent
		// already held before the rescale.
		switch ( Game.level )
			{
			case 0:
				successRate = 97;
				speedPercent = 160;
				break;

			case 1:
				successRate = 94;
				speedPercent = 100;
				break;

			case 2:
				successRate = 98;
				speedPercent = 140;
				break;

			case 3:
				successRate = 98;
				speedPercent = 140;
				break;

			default:
				break;
			}

		// scale the level speed to the current zoom
		speedPercent = speedPercent * (75 * Game.layout[ 8 ] / 100) / scale;
		}

	/**
	 * Draws one frame in layers. First come the board and gate art, then the HUD, paths and
	 * markers. Units in state 5 follow, then all units outside states 1 and 5, then the border and
	 * corners. Queued units and labels come next, except in Game.state 70, and the flash and
	 * overlay come last.
	 */
	final void paint( Graphics graphics )
		{
		// The clip is set to the full screen so an earlier clip cannot cut off the board. It is
		// set again after the path pass and before the non-zoomed icon.
		graphics.setClip( 0, 0, Game.layout[ 0 ], Game.layout[ 1 ] );
		// Anchor value 3 combines the MIDP HCENTER and VCENTER flags, so the board image is
		// centred on the board-centre point.
		graphics.drawImage( Game.boardImage, Game.layout[ 4 ] + 3 + (Game.layout[ 2 ] - 6 >> 1), Game.layout[ 5 ] + 3 + (Game.layout[ 3 ] - 6 >> 1), 3 );

		// Gate art is shown only for the selected unit while its state is 4, once for each bit set
		// in its gateMask. Gates 0 and 1 also animate while score is below 20.
		for ( int i = 0; i < 4; i++ )
			if ( selectedUnit != -1
				 && (units[ selectedUnit ].gateMask >> i & 1) == 1
				 && units[ selectedUnit ].state == 4 )
				{
				// Each gate frame is drawn at the board centre, with the sprite frame supplying
				// the gate's own offset.
				Game.sprites[ Game.boardSprite ].draw( graphics, Game.gateFrames[ i ], Game.layout[ 4 ] + 3 + (Game.layout[ 2 ] - 6 >> 1), Game.layout[ 5 ] + 3 + (Game.layout[ 3 ] - 6 >> 1), 0 );

				Game.gateAnim.setSprite( Game.boardSprite );
				if ( (i == 0 || i == 1) && score < 20 )
					{
					Game.gateAnim.frame = i == 0 ? Game.frameGateA : Game.frameGateB;
					Game.gateAnim.setPosition( Game.layout[ 4 ] + 3 + (Game.layout[ 2 ] - 6 >> 1), Game.layout[ 5 ] + 3 + (Game.layout[ 3 ] - 6 >> 1) );
					Game.gateAnim.paint( graphics );
					}
				}

		// hudOffset moves only the message, not the numbers drawn below.
		Game.drawMessage( graphics, scoreDisplay, Game.layout[ 4 ] + 3 + (Game.layout[ 2 ] - 6 >> 1), Game.layout[ 5 ] + 3 + Game.layout[ 61 ] + hudOffset, 17, progressDisplay, 30 );

		// The score sits near the right edge of the inner board, and the level target sits at the
		// matching left position. Both use the same row, layout[5] + 3 + layout[61].
		final int hudX = Game.layout[ 4 ] + 3 + (Game.layout[ 2 ] - 6) - Game.layout[ 59 ] + Game.layout[ 62 ];
		// While endDelay is nonzero, the score is drawn in style 2 with scoreHighlight. Once it
		// reaches 0, that style and targetHighlight move to the level target.
		if ( endDelay != 0 )
			{
			Game.drawNumber( graphics, 2, scoreHighlight, score, hudX, Game.layout[ 5 ] + 3 + Game.layout[ 61 ], false, 8 );
			Game.drawNumber( graphics, 0, 0, Game.levelTargets[ Game.level ], Game.layout[ 4 ] + 3 + Game.layout[ 59 ] + Game.layout[ 62 ], Game.layout[ 5 ] + 3 + Game.layout[ 61 ], false, 4 );
			}
		else
			{
			Game.drawNumber( graphics, 0, 0, score, hudX, Game.layout[ 5 ] + 3 + Game.layout[ 61 ], false, 8 );
			Game.drawNumber( graphics, 2, targetHighlight, Game.levelTargets[ Game.level ], Game.layout[ 4 ] + 3 + Game.layout[ 59 ] + Game.layout[ 62 ], Game.layout[ 5 ] + 3 + Game.layout[ 61 ], false, 4 );
			}

		Game.setFont( 0, Game.layout[ 24 ] );

		final int x = Game.layout[ 4 ] + 3 + (Game.layout[ 2 ] - 6 >> 1);
		final int y = Game.layout[ 5 ] + 3 + Game.layout[ 61 ] + (Game.fontHeight >> 1);
		// The zoomed icon is chosen when scale is exactly 150 percent of layout[8], twice the
		// default set in reset.
		if ( scale == 150 * Game.layout[ 8 ] / 100 )
			{
			Game.drawZoomIcon( graphics, x, y, true );
			}
		else
			{
			graphics.setClip( 0, 0, Game.layout[ 0 ], Game.layout[ 1 ] );
			Game.drawZoomIcon( graphics, x, y, false );
			}

		// Overlays per unit. There is a warning sprite, a blink for type 10 units in state 3, and
		// frame 1 while a highlight timer is running. With tick / 4 % 3 != 0, the blink hides the
		// sprite during ticks 0 to 3 of every 12 and shows it during ticks 4 to 11.
		for ( int i = 7; i >= 0; i-- )
			{
			if ( units[ i ].showWarning )
				Game.sprites[ 42 ].draw( graphics, 0, units[ i ].x, units[ i ].y, 0 );
			// blink enemies waiting at the edge
			if ( tick / 4 % 3 != 0 && units[ i ].type == 10 && units[ i ].state == 3 )
				Game.sprites[ units[ i ].sprite ].draw( graphics, 0, units[ i ].x, units[ i ].y, 0 );
			if ( units[ i ].highlighted && units[ i ].highlightTimer > 0 )
				Game.sprites[ units[ i ].sprite ].draw( graphics, 1, units[ i ].x, units[ i ].y, 0 );
			}

		// Each visible path is drawn, except in state 5. The enemy colour is set last, so it
		// overrides the selected-unit colour.
		for ( int i = 7; i >= 0; i-- )
			{
			Unit m = units[ i ];

			if ( m.pathVisible && m.state != 5 )
				{
				graphics.setColor( 13421772 );
				if ( m.state == 4 && m.selected )
					graphics.setColor( 16777215 );
				if ( m.type == 10 )
					graphics.setColor( 18310 );

				// Point 0 is swapped for the unit's current position so the drawn line starts at
				// the unit. It is restored after drawing, so the stored path is unchanged.
				final int savedX = m.pathX[ 0 ];
				final int savedY = m.pathY[ 0 ];
				m.pathX[ 0 ] = m.x;
				m.pathY[ 0 ] = m.y;
				// Units other than the one selected in Game.stage, and not of type 10, get solid
				// segments. The selected unit and every enemy get the dashed pattern.
				if ( m.index != Game.stage.selectedUnit && m.type != 10 )
					for ( int j = m.pathLength - 1; j >= 0; j-- )
						Unit.drawSegment( graphics, m.pathX[ j ], m.pathY[ j ], m.pathX[ j + 1 ], m.pathY[ j + 1 ], m.angles[ j ], false );
				else
					{
					// dashed path: 3 pixels drawn, 4 pixels skipped
					int px = m.pathX[ m.pathLength ];
					// The walk starts at the path's end and moves back toward point 0, so the dash
					// pattern is anchored at the end point.
					int py = m.pathY[ m.pathLength ];
					int z = 0;
					boolean isOn = true;
					// For each segment, the inner loop keeps going until the pen reaches point j
					// exactly. A dash or gap that carries over continues into the next segment
					// through z and isOn.
					for ( int j = m.pathLength - 1; j >= 0; j-- )
						while ( px != m.pathX[ j ] || py != m.pathY[ j ] )
							{
							// z counts pixels already covered in the current dash or gap. When the
							// rest of the segment would overshoot, it is cut by linear
							// interpolation. Since z + dist > length while z < length, dist is
							// positive there, so the division is defined. Example: z 1, dash on,
							// distance 10 gives a cut 2/10 of the way along.
							final int length = isOn ? 3 : 4;
							int dist = Unit.distance( px, py, m.pathX[ j ], m.pathY[ j ] );

							int nx = m.pathX[ j ];
							int ny = m.pathY[ j ];
							if ( z + dist > length )
								{
								nx = px + (m.pathX[ j ] - px) * (length - z) / dist;
								ny = py + (m.pathY[ j ] - py) * (length - z) / dist;
								z = length;
								}
							else
								z += dist;

							// Only dash runs are drawn; gaps just move the pen. Zero-length pieces
							// are skipped.
							if ( isOn )
								if ( px != nx || py != ny )
									Unit.drawSegment( graphics, px, py, nx, ny, m.angles[ j ], true );

							px = nx;
							py = ny;

							// A completed dash or gap flips the state and restarts the count, so
							// runs alternate 3 on and 4 off.
							if ( z == length )
								{
								isOn = !isOn;
								z = 0;
								}
							}
					}
				m.pathX[ 0 ] = savedX;
				m.pathY[ 0 ] = savedY;
				}

			// A marker is drawn at the path end only for the selected unit in state 4, and only
			// when progress equals 750 percent of layout[8] minus 1.
			if ( m.state == 4 && m.selected )
				if ( m.progress == 750 * Game.layout[ 8 ] / 100 - 1 )
					{
					Game.markerAnim.frame = 2;
					Game.markerAnim.setPosition( m.pathX[ m.pathLength ], m.pathY[ m.pathLength ] );
					Game.markerAnim.paint( graphics );
					}
			}
		// The clip is reset because the path drawing may have narrowed it.
		graphics.setClip( 0, 0, Game.layout[ 0 ], Game.layout[ 1 ] );

		// Units in state 5 are drawn first so that all other visible units appear above them.
		// Units in state 1 are drawn later, above the border.
		for ( int i = 7; i >= 0; i-- )
			if ( units[ i ].state == 5 )
				units[ i ].paint( graphics );

		for ( int i = 7; i >= 0; i-- )
			if ( units[ i ].state != 1 && units[ i ].state != 5 )
				units[ i ].paint( graphics );

		// Three passes at insets 2, 1 and 0, drawn outermost first, so each inner band covers part
		// of the one before. The top and left strips shift inward with the inset. The bottom and
		// right strips keep a fixed origin and shrink by the inset.
		for ( int i = 2; i >= 0; i-- )
			{
			int color, offsetX, offsetY;
			switch ( i )
				{
				default:
				case 2:
					color = 7500139;
					offsetX = offsetY = 0;
					break;
				case 1:
					color = 5395021;
					offsetX = offsetY = 1;
					break;
				case 0:
					color = 2697511;
					offsetX = offsetY = 2;
					break;
				}
			graphics.setColor( color );
			graphics.fillRect( Game.layout[ 4 ] + offsetX, Game.layout[ 5 ] + offsetY, Game.layout[ 2 ] - (offsetX << 1), 3 - offsetY );
			graphics.fillRect( Game.layout[ 4 ] + offsetX, Game.layout[ 5 ] + Game.layout[ 3 ] - 3, Game.layout[ 2 ] - (offsetX << 1), 3 - offsetY );
			graphics.fillRect( Game.layout[ 4 ] + offsetX, Game.layout[ 5 ] + offsetY, 3 - offsetX, Game.layout[ 3 ] - (offsetY << 1) );
			graphics.fillRect( Game.layout[ 4 ] + Game.layout[ 2 ] - 3, Game.layout[ 5 ] + offsetY, 3 - offsetX, Game.layout[ 3 ] - (offsetY << 1) );
			}

		// Sprite 9 puts frame 0 at the top-left corner and frame 1 at the top-right corner, one
		// pixel inside the board.
		Game.sprites[ 9 ].draw( graphics, 0, Game.layout[ 4 ] + 1, Game.layout[ 5 ] + 1, 0 );
		Game.sprites[ 9 ].draw( graphics, 1, Game.layout[ 4 ] + Game.layout[ 2 ] - 1, Game.layout[ 5 ] + 1, 0 );

		// Queued units and labels are drawn after the border so they appear on top. Both are
		// skipped in Game.state 70.
		if ( Game.state != 70 )
			{
			this.paintQueuedUnits( graphics );
			this.paintLabels( graphics );
			}

		// The flash is drawn while flashAlpha is non-negative, using it as the top byte of an ARGB
		// colour. At default zoom there is one centred square of 50 percent of layout[8].
		// Otherwise two such squares sit to the left and right of the centre line.
		if ( flashAlpha >= 0 )
			{
			if ( scale == 75 * Game.layout[ 8 ] / 100 )
				Game.fillAlphaRect( graphics, ( Game.layout[ 0 ] - 50 * Game.layout[ 8 ] / 100) / 2, ( Game.layout[ 1 ] - 50 * Game.layout[ 8 ] / 100) / 2,
						50 * Game.layout[ 8 ] / 100, 50 * Game.layout[ 8 ] / 100, 0xc0c0c0 | flashAlpha << 24 );
			else
				{
				Game.fillAlphaRect( graphics, Game.layout[ 0 ] / 2 - 50 * Game.layout[ 8 ] / 100, ( Game.layout[ 1 ] - 50 * Game.layout[ 8 ] / 100) / 2,
						50 * Game.layout[ 8 ] / 100, 50 * Game.layout[ 8 ] / 100, 0xc0c0c0 | flashAlpha << 24 );
				Game.fillAlphaRect( graphics, Game.layout[ 0 ] / 2, ( Game.layout[ 1 ] - 50 * Game.layout[ 8 ] / 100) / 2, 50 * Game.layout[ 8 ] / 100,
						50 * Game.layout[ 8 ] / 100, 0xc0c0c0 | flashAlpha << 24 );
				}
			// Each frame lowers alpha by 7, so a start of 255 lasts 37 frames (255 down to 3).
			// reset does not touch flashAlpha, so from its default of 0 it draws one fully
			// transparent pass, then stops.
			flashAlpha -= 7;
			}

		Game.paintOverlay( graphics );
		}

    /**
     * Draws one character per waiting unit, only when labels are not hidden, nothing is selected
     * and showLabels is set.
     */
    final void paintLabels(Graphics graphics)
    {
        if (labelsHidden)
        {
            return;
        }
        if (selectedUnit == -1 && showLabels)
        {
            for (int i = 7; i >= 0; i--)
            {
                if (units[i].state == 3)
                {
                    // Units of type 10 get no label.
                    if (units[i].type != 10)
                    {
                        // shadowed key label
                        Game.setFont(256, Game.layout[24]);
                        // Slot i takes character i of the string, which has one character for each
                        // of the eight slots. A style-256 copy offset by one pixel is drawn first,
                        // then the normal style on top.
                        Game.drawText(graphics, "" + "12346789".charAt(i), units[i].x + 1, units[i].y + 1, 3);
                        Game.setFont(0, Game.layout[24]);
                        Game.drawText(graphics, "" + "12346789".charAt(i), units[i].x, units[i].y, 3);
                    }
                }
            }
        }
    }

	/**
	 * Units in state 1 are drawn only here, so they appear above the border that paint draws
	 * before calling this.
	 */
	final void paintQueuedUnits( Graphics graphics )
		{
		for ( int i = 7; i >= 0; i-- )
			if ( units[ i ].state == 1 )
				units[ i ].paint( graphics );
		}

	/**
	 * Fills slot i with a unit of the given type at (x, y) in state 1 and counts it. Type 10 gets
	 * a complete route into a gate. Other types get one target point set by angle. The caller
	 * picks the slot; any previous unit there is overwritten without checks.
	 */
	final void spawnUnit( final int i, final int x, final int y, final int angle, final int typeValue )
		{
		final byte type = (byte) typeValue;
		int dirX = 1, dirY = 1;

		int gate = 0, variant = 0;
		int targetX;
		int targetY;
		// The side is found by exact match of the spawn point against the inner board edges: top,
		// right, bottom, then left. A point on none of them keeps side 0.
		if ( type == 10 )
			{
			// pick the board side the enemy enters from
			if ( y == Game.layout[ 5 ] + 3 )
				gate = 0;
			else if ( x == Game.layout[ 4 ] + 3 + (Game.layout[ 2 ] - 6) )
				gate = 1;
			else if ( y == Game.layout[ 5 ] + 3 + (Game.layout[ 3 ] - 6) )
				gate = 2;
			else if ( x == Game.layout[ 4 ] + 3 )
				gate = 3;

			// Masking off the sign bit keeps the remainder at 0 or 1, so either route variant may
			// be chosen.
			variant = 0 + (Game.random.nextInt() & 0x7fffffff) % 2;

			targetX = paths[ gate ][ variant ][ 0 ][ 0 ];
			targetY = paths[ gate ][ variant ][ 1 ][ 0 ];
			}
		else
			{
			// angle counts steps of 22.5 degrees, so 4 gives 90 and 8 gives 180.
			int degrees = angle * 225 / 10;

			// y points negative for angles up to 180 degrees, and x points negative up to 90 or
			// above 270. The leftover within the quadrant picks sin or cos. Quadrants 0 and 2 use
			// sin for x, and the others use cos.
			if ( degrees <= 90 || degrees > 90 && degrees <= 180 )
				dirY = -1;

			if ( degrees <= 90 || degrees > 270 )
				dirX = -1;

			final boolean evenQuadrant = degrees / 90 == 0 || degrees / 90 == 2;
			final int rest = degrees % 90;
			// Adding 5 before the integer division by 10 rounds the scaled offset. Java division
			// truncates toward zero, so negative offsets round differently from positive ones.
			targetX = x + ( dirX * (evenQuadrant ? Game.sin( rest ) : Game.cos( rest )) + 5) / 10;
			targetY = y + ( dirY * (evenQuadrant ? Game.cos( rest ) : Game.sin( rest )) + 5) / 10;
			}

		final Unit unit = units[ i ];
		unit.index = i;
		unit.type = type;
		unit.sprite = 42;
		// State 1 makes paint draw this unit only through paintQueuedUnits, above the border.
		unit.state = 1;
		unit.x = x;
		unit.y = y;
		unit.pathX[ 0 ] = x;
		unit.pathY[ 0 ] = y;
		unit.pathX[ 1 ] = targetX;
		unit.pathY[ 1 ] = targetY;
		// The initial heading is the angle of the first segment, from the spawn point to the
		// target.
		unit.computeAngles( 0, 1 );
		unit.heading = unit.angles[ 0 ];
		// Each type sets a speed scaled by layout[8] and a second speed value. Its gateMask bits
		// decide which gate art paint shows while the unit is selected in state 4. Types 1 to 3
		// set bit 0, and types 4 to 7 set bit 1.
		switch ( unit.type )
			{
			case 1:
				unit.setSpeed( 10 * Game.layout[ 8 ] / 100, 250 );
				unit.gateMask |= 1;
				break;
			case 2:
				unit.setSpeed( 10 * Game.layout[ 8 ] / 100, 450 );
				unit.gateMask |= 1;
				break;
			case 3:
				unit.setSpeed( 12 * Game.layout[ 8 ] / 100, 375 );
				unit.gateMask |= 1;
				break;
			case 4:
				unit.setSpeed( 10 * Game.layout[ 8 ] / 100, 208 );
				unit.gateMask |= 2;
				break;
			case 5:
				unit.setSpeed( 7 * Game.layout[ 8 ] / 100, 167 );
				unit.gateMask |= 2;
				break;
			case 6:
				unit.setSpeed( 11 * Game.layout[ 8 ] / 100, 200 );
				unit.gateMask |= 2;
				break;
			case 7:
				unit.setSpeed( 10 * Game.layout[ 8 ] / 100, 167 );
				unit.gateMask |= 2;
				break;
			// Types 8 and 9 set bit 2, and in Game.mode 33 they also set bit 3.
			case 8:
				unit.setSpeed( 12 * Game.layout[ 8 ] / 100, 125 );
				unit.gateMask |= 4;
				if ( Game.mode == 33 )
					unit.gateMask |= 8;
				break;
			case 9:
				unit.setSpeed( 12 * Game.layout[ 8 ] / 100, 139 );
				unit.gateMask |= 4;
				if ( Game.mode == 33 )
					unit.gateMask |= 8;
				break;
			// Type 10 uses sprite 41 and sets no bit here. Its bit comes from the chosen route
			// below.
			case 10:
				unit.setSpeed( 11 * Game.layout[ 8 ] / 100, 280 );
				unit.sprite = 41;
				break;
			default:
				break;
			}

		if ( type == 10 )
			{
			units[ i ].gateMask |= pathMasks[ gate ][ variant ];
			units[ i ].pathVisible = true;

			// build the entry path from evenly spaced points between the waypoints
			int n = 0;
			// On entry to each pass, pathX[n] and pathY[n] hold the previous waypoint (at first,
			// the spawn point). Steps of about 12 pixels are written after it. When steps is at
			// least 1, the last step lands exactly on the waypoint, so n is pulled back onto it.
			// Otherwise the waypoint is written at n directly. Example: 30 pixels give steps 30 /
			// 12 = 2, with points at 15 and 30.
			for ( int p = 0; p <= 4; p++ )
				{
				final int dx = paths[ gate ][ variant ][ 0 ][ p ] - units[ i ].pathX[ n ],
						dy = paths[ gate ][ variant ][ 1 ][ p ] - units[ i ].pathY[ n ],
						steps = Game.sqrt( dx * dx + dy * dy ) / 12;
				n++;
				// base marks the point this waypoint's steps are measured from. n has already
				// moved past it.
				final int base = n - 1;

				for ( int s = 1; s <= steps; s++ )
					{
					units[ i ].pathX[ n ] = units[ i ].pathX[ base ] + s * dx / steps;
					units[ i ].pathY[ n ] = units[ i ].pathY[ base ] + s * dy / steps;
					n++;
					}

				if ( units[ i ].pathX[ n - 1 ] == paths[ gate ][ variant ][ 0 ][ p ]
					 && units[ i ].pathY[ n - 1 ] == paths[ gate ][ variant ][ 1 ][ p ] )
					n--;
				else
					{
					units[ i ].pathX[ n ] = paths[ gate ][ variant ][ 0 ][ p ];
					units[ i ].pathY[ n ] = paths[ gate ][ variant ][ 1 ][ p ];
					}
				}
			// After the loop, n indexes route point 4, the approach point, and progress records
			// that index.
			units[ i ].progress = n;

			n++;
			// The next point lies one eighth of the way from the approach point to the gate point.
			// >> 3 is an arithmetic shift, so negative differences round down.
			units[ i ].pathX[ n ] = units[ i ].pathX[ units[ i ].progress ] + ( paths[ gate ][ variant ][ 0 ][ 5 ] - units[ i ].pathX[ units[ i ].progress ] >> 3);
			units[ i ].pathY[ n ] = units[ i ].pathY[ units[ i ].progress ] + ( paths[ gate ][ variant ][ 1 ][ 5 ] - units[ i ].pathY[ units[ i ].progress ] >> 3);

			n++;
			units[ i ].pathX[ n ] = paths[ gate ][ variant ][ 0 ][ 5 ];
			units[ i ].pathY[ n ] = paths[ gate ][ variant ][ 1 ][ 5 ];

			// approachEnd is the index of the gate point. The segment style starts one point
			// earlier, at the eighth-way point.
			units[ i ].approachEnd = n;
			units[ i ].setSegmentStyle( 2, units[ i ].approachEnd - 1 );

			// Angles are computed over the whole route, and pathLength makes the gate point the
			// last point drawn.
			units[ i ].computeAngles( 0, n );
			units[ i ].pathLength = n;
			enemySpawned = true;
			}
		// Every call counts one unit. maxUnitCount keeps the highest value unitCount has reached.
		unitCount++;
		maxUnitCount = maxUnitCount >= unitCount ? maxUnitCount : unitCount;
		}

    /**
     * Appends one wave entry. Calls must be at most 500 after waveCount is set to -1, or the
     * arrays overflow.
     */
    private void addWave(final int minInterval, final int maxInterval, final int type0, final int type1, final int type2, final int type3, final int side0, final int side1, final int side2, final int side3)
    {
        waveCount++;
        spawnIntervals[0][waveCount] = minInterval;
        spawnIntervals[1][waveCount] = maxInterval;
        typeWeights[0][waveCount] = type0;
        typeWeights[1][waveCount] = type1;
        typeWeights[2][waveCount] = type2;
        typeWeights[3][waveCount] = type3;
        sideWeights[0][waveCount] = side0;
        sideWeights[1][waveCount] = side1;
        sideWeights[2][waveCount] = side2;
        sideWeights[3][waveCount] = side3;
    }

    /**
     * Copies the previous entry into a new one, so at least one addWave must come before it. From
     * an empty table it would read index -1.
     */
    private void repeatWave()
    {
        waveCount++;
        spawnIntervals[0][waveCount] = spawnIntervals[0][waveCount - 1];
        spawnIntervals[1][waveCount] = spawnIntervals[1][waveCount - 1];
        typeWeights[0][waveCount] = typeWeights[0][waveCount - 1];
        typeWeights[1][waveCount] = typeWeights[1][waveCount - 1];
        typeWeights[2][waveCount] = typeWeights[2][waveCount - 1];
        typeWeights[3][waveCount] = typeWeights[3][waveCount - 1];
        sideWeights[0][waveCount] = sideWeights[0][waveCount - 1];
        sideWeights[1][waveCount] = sideWeights[1][waveCount - 1];
        sideWeights[2][waveCount] = sideWeights[2][waveCount - 1];
        sideWeights[3][waveCount] = sideWeights[3][waveCount - 1];
    }

	/**
	 * Appends count copies of the last entry, and nothing for 0 or less. An addWave followed by
	 * repeatWaves(2) leaves three equal entries.
	 */
	private void repeatWaves(int count)
	{
		for (int j = 0; j < count; j++)
			repeatWave();
	}

	}
