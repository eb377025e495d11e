/*
 * Drives one flying object along a polyline of path nodes kept in parallel arrays: xs/ys hold the
 * points, and lengths/dirs hold each segment's length and its heading in 16 steps. spawn seeds a
 * straight two-node path, update runs a per-tick state machine, and checkKeys and moveHead restart
 * or extend the path from key input. moveHead tests the new points against up to four lane targets
 * and, on a hit, appends approach nodes. step moves the head along the first segment in fixed
 * point and drops each node once it is reached, while paint and paintTrail draw from the same
 * arrays; much of the shared state lives in static fields of FlightCanvas and its session.
 */
import javax.microedition.lcdui.Graphics;

public final class Snake
{
	/**
	 * headX/headY are the drawn position, on or beyond the segment from node 0 to node 1.
	 * accumX/accumY accumulate fixed-point travel along that segment; in state 1, accumX instead
	 * counts blink ticks. size scales travel speed in step, and zero makes step do nothing.
	 */
	public int headX, headY, speedX, speedY, radius, size, accumX, accumY;
	/**
	 * The offset last passed to moveHead; together with redraw it decides whether a path extension
	 * is smoothed again.
	 */
	public int lastX, lastY;
	public boolean redraw;
	/**
	 * 1 once moveHead has built a key path; 0 makes the next key move restart the path from the
	 * head at node 0.
	 */
	public int hasPath;
	/**
	 * capturing is set while a key path exists and cleared when the head runs out of path;
	 * hasTrail makes paintTrail draw the path.
	 */
	public boolean capturing, hasTrail;
	/**
	 * state is 0 inactive, 1 blinking before entry, 2 a one-tick transition, 3 moving, 4
	 * key-steered, 5 entering a target. kind indexes FlightCanvas.animators and picks spawn
	 * settings; bits 0-3 of flags choose which lanePoints rows findCollision tests.
	 */
	public byte state, kind, flags;
	/**
	 * Copied from the lane row last hit; collideX == -1 makes the approach end at the centre
	 * instead of the edge point.
	 */
	public int collideX, collideCx, collideCy;
	public int edgeX, edgeY;
	/**
	 * Node where the path met a target, and the last appended node. Both hold the capacity minus
	 * one when there is no target, and step decrements them as nodes are dropped.
	 */
	public int tailIndex, lastIndex;
	public boolean visible;
	/**
	 * spriteIndex is the blinking entry sprite; drawIndex is the animator sequence, 0 after a
	 * target hit and 1 otherwise.
	 */
	public int spriteIndex, drawIndex;
	public int owner;
	/**
	 * Path nodes, with 666666 after the last one; count is the index of the last node of a key
	 * path. lengths[i] and dirs[i] describe the segment from node i to node i+1.
	 */
	public int[] xs;
	public int[] ys;
	public int[] lengths;
	public int[] dirs;
	public int count;
	/**
	 * Displayed heading on the 16-step circle, turned toward dirs[0] by syncFrame.
	 */
	public int frame;
	public boolean waiting, paused, dying, warnBlink, warned;
	public int timer;
	public int timeout;
	
	public Snake()
	{
		// Capacity is 750*layout[8]/100 nodes and one fewer segments; the index loops below are
		// bounded by the same expression.
		xs = new int[750*FlightCanvas.layout[8]/100];
		ys = new int[750*FlightCanvas.layout[8]/100];
		lengths = new int[750*FlightCanvas.layout[8]/100-1];
		dirs = new int[750*FlightCanvas.layout[8]/100-1];
		this.reset();
	}

	public final void reset()
	{
		headX = headY = 0;
		speedX = speedY = 1;
		radius = 12*FlightCanvas.layout[8]/100;
		size = 0;
		accumX = accumY = 0;
		hasPath = 0;
		lastX = lastY = 0;
		redraw = true;
		collideX = collideCx = collideCy = 0;
		edgeX = edgeY = 0;
		// Capacity minus one is the "no target" marker that paintTrail, moveHead and step test
		// for.
		tailIndex = lastIndex = 750*FlightCanvas.layout[8]/100-1;
		state = 0;
		kind = flags = 0;
		// 666666 marks an unused path node
		for (int i = 750*FlightCanvas.layout[8]/100-1; i >= 0; i--)
		{
			xs[i] = 666666;
			ys[i] = 666666;
			if (i > 0)
			{
				lengths[i-1] = 666666;
				dirs[i-1] = 0;
			}
		}
		frame = 0;
		spriteIndex = 0;
		drawIndex = 1;
		count = 0;
		capturing = hasTrail = false;
		owner = 0;
		paused = waiting = dying = warned = warnBlink = false;
		visible = true;
		timer = 0;
		timeout = 92;
	}

	/**
	 * Sets the heading to the first segment's direction, so syncFrame has no turning to do at
	 * first.
	 */
	public final void spawn(byte kind, int startX, int startY, int secondX, int secondY, int owner)
	{
		this.owner = owner;
		this.kind = kind;
		spriteIndex = 42;
		state = 1;
		headX = startX;
		headY = startY;
		xs[0] = startX;
		ys[0] = startY;
		xs[1] = secondX;
		ys[1] = secondY;
		updateLengths(0, 1);
		frame = dirs[0];
		// Radius scales with layout[8] like the capacity, and size sets speed. Kinds 1-3 test lane
		// bit 0, kinds 4-7 bit 1, kinds 8-9 bit 2 (plus bit 3 when planeSlot is 33), and kind 10
		// tests none and uses sprite 41.
		switch (this.kind)
		{
		case 1: setRadius(10*FlightCanvas.layout[8]/100, 250);   flags |= 1; break;
		case 2: setRadius(10*FlightCanvas.layout[8]/100, 450);   flags |= 1; break;
		case 3: setRadius(12*FlightCanvas.layout[8]/100, 375);   flags |= 1; break;
		case 4: setRadius(10*FlightCanvas.layout[8]/100, 208);   flags |= 2; break;
		case 5: setRadius(7*FlightCanvas.layout[8]/100, 167);    flags |= 2; break;
		case 6: setRadius(11*FlightCanvas.layout[8]/100, 200);   flags |= 2; break;
		case 7: setRadius(10*FlightCanvas.layout[8]/100, 167);   flags |= 2; break;
		case 8: setRadius(12*FlightCanvas.layout[8]/100, 125);   flags |= 4; if (FlightCanvas.planeSlot == 33) flags |= 8; break;
		case 9: setRadius(12*FlightCanvas.layout[8]/100, 139);   flags |= 4; if (FlightCanvas.planeSlot == 33) flags |= 8; break;
		case 10: setRadius(11*FlightCanvas.layout[8]/100, 280);  spriteIndex = 41; break;
		}
	}

	private void setRadius(int radius, int size)
	{
		this.radius = radius;
		this.size = size;
	}

	public final void paint(Graphics graphics)
	{
		if (!visible) return;
		if (state != 0)
		{
			if (state == 2 || state == 1)
			{
				// Alternates in groups of three ticks: ticks 0-2 are drawn and ticks 3-5 hidden.
				if ((FlightCanvas.session.tick/3)%2 == 0)
				{
					int x = headX, y = headY;
					int size = (FlightCanvas.sprites[spriteIndex].getFrameWidth(2)>>1)+1;
					// A head lying exactly on the inner border is moved inward to half the frame
					// width plus one; e.g. size 9 gives layout[4]+9. The ternaries move it only
					// when size exceeds 3.
					if (x == FlightCanvas.layout[4]+3)
						x = FlightCanvas.layout[4]+3 >= FlightCanvas.layout[4]+size ? FlightCanvas.layout[4] + 3 : FlightCanvas.layout[4] + size;
					else if (x == FlightCanvas.layout[4]+3+(FlightCanvas.layout[2]-6))
						x = FlightCanvas.layout[4]+3+(FlightCanvas.layout[2]-6) <= FlightCanvas.layout[4]+FlightCanvas.layout[2]-size ? FlightCanvas.layout[4]+3+(FlightCanvas.layout[2]-6) : FlightCanvas.layout[4]+FlightCanvas.layout[2]-size;
					if (y == FlightCanvas.layout[5]+3)
						y = FlightCanvas.layout[5]+3 >= FlightCanvas.layout[5]+size ? FlightCanvas.layout[5] + 3 : FlightCanvas.layout[5] + size;
					else if (y == FlightCanvas.layout[5]+3+(FlightCanvas.layout[3]-6))
						y = FlightCanvas.layout[5]+3+(FlightCanvas.layout[3]-6) <= FlightCanvas.layout[5]+FlightCanvas.layout[3]-size ? FlightCanvas.layout[5]+3+(FlightCanvas.layout[3]-6) : FlightCanvas.layout[5]+FlightCanvas.layout[3]-size;
					FlightCanvas.sprites[spriteIndex].paintPart(graphics, 2, x, y, 0);
				}
			}
			else
			{
				// The animator is shared by every object of this kind, so it is reloaded from this
				// object before drawing. Clearing stopped lets step advance it once more.
				FlightCanvas.animators[kind].setSequence((short)drawIndex);
				FlightCanvas.animators[kind].frame = frame;
				FlightCanvas.animators[kind].setPosition(headX, headY);
				FlightCanvas.animators[kind].paintWithAlt(graphics, state == 5);
				FlightCanvas.animators[kind].stopped = false;
			}
			if (state == 4 && !capturing)
			{
				FlightCanvas.mainAnimator.frame = 1;
				FlightCanvas.mainAnimator.setPosition(headX, headY);
				FlightCanvas.mainAnimator.paint(graphics);
			}
		}
	}

	public final void paintTrail(Graphics graphics)
	{
		if (hasTrail && state != 5)
		{
			graphics.setColor(0xcccccc);
			if (state == 4 && capturing)
				graphics.setColor(0xffffff);
			if (kind == 10)
				graphics.setColor(0x004786);
			// The trail starts at the head rather than at node 0, so node 0 holds the head while
			// drawing and is put back afterwards.
			int tempX = xs[0], tempY = ys[0];
			xs[0] = headX;
			ys[0] = headY;
			// Objects that are neither selected nor kind 10 get plain one-pixel lines; the others
			// get a dashed, thickened trail.
			if (owner != FlightCanvas.session.selected && kind != 10)
			{
				for (int i = count-1; i >= 0; i--)
					drawSegment(graphics, xs[i], ys[i], xs[i+1], ys[i+1], dirs[i], false);
			}
			else
			{
				int x1 = xs[count], y1 = ys[count], patternLength = 0;
				boolean drawing = true;
				// Walks from the path end back to the head, drawing runs of 3 pixels with gaps of
				// 4 between them and splitting segments where a run ends. For example, a 10-pixel
				// segment is drawn for 3, skipped for 4, then drawn for the last 3.
				for (int i = count-1; i >= 0; i--)
				{
					while (x1 != xs[i] || y1 != ys[i])
					{
						int threshold = drawing ? 3 : 4;
						int segmentLength = segmentLength(x1, y1, xs[i], ys[i]), x2 = xs[i], y2 = ys[i];
						if (patternLength + segmentLength > threshold)
						{
							int length = patternLength;
							patternLength = threshold;
							// The point threshold-length pixels along the segment from x1.
							x2 = x1+(threshold-length)*(xs[i]-x1)/segmentLength;
							y2 = y1+(threshold-length)*(ys[i]-y1)/segmentLength;
						}
						else
							patternLength += segmentLength;
						if (drawing && (x1 != x2 || y1 != y2))
							drawSegment(graphics, x1, y1, x2, y2, dirs[i], true);
						x1 = x2; y1 = y2;
						if (patternLength == threshold)
						{
							drawing = !drawing;
							patternLength = 0;
						}
					}
				}
			}
			xs[0] = tempX;
			ys[0] = tempY;
		}
		// A key path with no target gets marker frame 2 at its last node.
		if (state == 4 && capturing)
		{
			if (tailIndex == 750*FlightCanvas.layout[8]/100-1)
			{
				FlightCanvas.mainAnimator.frame = 2;
				FlightCanvas.mainAnimator.setPosition(xs[count], ys[count]);
				FlightCanvas.mainAnimator.paint(graphics);
			}
		}
	}

	private static void drawSegment(Graphics graphics, int x1, int y1, int x2, int y2, int dir, boolean shaded)
	{
		// Swaps by adding and subtracting so that the endpoints run left to right, or top to
		// bottom when vertical.
		if (x1 > x2 || x1 == x2 && y1 > y2)
		{
			x2 = x1+x2; x1 = x2-x1; x2 -= x1;
			y2 = y1+y2; y1 = y2-y1; y2 -= y1;
		}
		if (!shaded)
		{
			graphics.drawLine(x1, y1, x2, y2);
			return;
		}
		// dir is in steps of 22.5 degrees, so dir 5 gives 112. Quadrant signs and the in-quadrant
		// sine or cosine are reduced to -1, 0 or 1, which gives a one-pixel offset. The three
		// lines (full offset, offset on one axis, original) form a thick line.
		int angle = dir*225/10, directionX = 1, directionY = 1;
		if (angle <= 90 || (angle > 90 && angle <= 180))
			directionY = -1;
		if (angle <= 90 || (angle > 270))
			directionX = -1;
		boolean cos = angle/90 != 0 && angle/90 != 2;
		angle %= 90;
		int offsetX = directionX*(cos ? FlightCanvas.cosDegrees(angle) : FlightCanvas.sinDegrees(angle)), offsetY = directionY*(cos ? FlightCanvas.sinDegrees(angle) : FlightCanvas.cosDegrees(angle));
		offsetX = offsetX == 0 ? 0 : offsetX/(offsetX > 0 ? offsetX : -offsetX);
		offsetY = offsetY == 0 ? 0 : offsetY/(offsetY > 0 ? offsetY : -offsetY);
		graphics.drawLine(x1-offsetX, y1+offsetY, x2-offsetX, y2+offsetY);
		if (x1-offsetX > x1) graphics.drawLine(x1-offsetX, y1, x2-offsetX, y2);
		else                 graphics.drawLine(x1, y1+offsetY, x2, y2+offsetY);
		graphics.drawLine(x1, y1, x2, y2);
	}

	private static int segmentLength(int x1, int y1, int x2, int y2)
	{
		int dx = x2-x1, dy = y2-y1;
		// Gives 1 for coincident points, so the divisions by segment length in paintTrail and step
		// never divide by zero.
		return (dx == 0 && dy == 0) ? 1 : FlightCanvas.integerSqrt(dx*dx+dy*dy);
	}

	public final void updateLengths(int start, int end)
	{
		for (int i = start; i < end; i++)
		{
			lengths[i] = segmentLength(xs[i], ys[i], xs[i+1], ys[i+1]);
			int dx = xs[i]-xs[i+1] , dy = ys[i]-ys[i+1];
			// Rounds the angle to the nearest 22.5-degree step: 90 gives (40+5)/10 = 4, and 350
			// gives (155+5)/10 = 16, which wraps to 0. The vector runs from node i+1 back to node
			// i.
			dirs[i] = (FlightCanvas.arcTangentDegrees(dx, dy)*100/225+5)/10%16;
		}
	}

	public final void update()
	{
		switch (state)
		{
		case 1: //blinking before entering
			// Keeps session.spawnDelay at least 1 while this object blinks.
			if (FlightCanvas.session.spawnDelay <= 0) FlightCanvas.session.spawnDelay = 1;
			accumX++;
			// The blink is shorter when currentSize is larger. With waiting set, the object stays
			// in state 1 after its blink and decrements timeout each tick; accumX stays above the
			// limit, so the check repeats until timeout reaches zero.
			if (accumX > 30*(75*FlightCanvas.layout[8]/100)/FlightCanvas.session.currentSize)
			{
				if (waiting && timeout > 0)
				{
					timeout--;
					return;
				}
				accumX = 0;
				state = 2;
			}
			break;

		// Lasts one tick, so the entry sprite is painted once more before the animator takes over.
		case 2:
			state = 3;
			break;

		case 3:
			step(0, 1);
			break;

		case 4: //steered by the keys
			// There is no break: state 4 steers and then moves in the same tick.
			checkKeys();

		case 5: //entering a target
			step(0, 1);
			break;
		}
	}

	/**
	 * Each held or repeating key adds 7 pixels on its axes. Keys on different axes combine, e.g.
	 * into (7,-7), while opposite keys cancel and no move is made.
	 */
	private void checkKeys()
	{
		boolean moved = false;
		int offsetX = 0, offsetY = 0;
		if (FlightCanvas.isKeyPressed(0x20004, 0x20040) || FlightCanvas.isKeyRepeated(0x20004, 0x20040)) { moved = true; offsetY -= 7; }
		if (FlightCanvas.isKeyPressed(0x40100, 0x40010) || FlightCanvas.isKeyRepeated(0x40100, 0x40010)) { moved = true; offsetY += 7; }
		if (FlightCanvas.isKeyPressed(0x8010, 0x8004) || FlightCanvas.isKeyRepeated(0x8010, 0x8004)) { moved = true; offsetX -= 7; }
		if (FlightCanvas.isKeyPressed(0x10040, 0x10100) || FlightCanvas.isKeyRepeated(0x10040, 0x10100)) { moved = true; offsetX += 7; }
		if (FlightCanvas.isKeyPressed(2, 2) || FlightCanvas.isKeyRepeated(2, 2)) { moved = true; offsetX -= 7; offsetY -= 7; }
		if (FlightCanvas.isKeyPressed(8, 8) || FlightCanvas.isKeyRepeated(8, 8)) { moved = true; offsetX += 7; offsetY -= 7; }
		if (FlightCanvas.isKeyPressed(128, 128) || FlightCanvas.isKeyRepeated(128, 128)) { moved = true; offsetX -= 7; offsetY += 7; }
		if (FlightCanvas.isKeyPressed(512, 512) || FlightCanvas.isKeyRepeated(512, 512)) { moved = true; offsetX += 7; offsetY += 7; }
		if (moved && (offsetX != 0 || offsetY != 0))
			moveBy(offsetX, offsetY, 0);
	}

	/**
	 * Without a path, node 0 is set to the head and restored if moveHead refuses. With a path,
	 * moveHead extends from the last used node, found by scanning for the first 666666.
	 */
	private void moveBy(int offsetX, int offsetY, int node)
	{
		if (hasPath == 0)
		{
			int tempX = xs[0], tempY = ys[0];
			xs[0] = headX;
			ys[0] = headY;
			if (!moveHead(0, offsetX, offsetY, node))
			{
				xs[0] = tempX;
				ys[0] = tempY;
			}
		}
		else
		{
			int i = 0;
			while (xs[i] != 666666) i++;
			moveHead(i-1, offsetX, offsetY, node);
		}
	}

	/**
	 * Tests the rows selected by flags in index order; a row is hit when the squared distance from
	 * (x,y) to its point [2],[3] is at most [6]. The first hit fills the collide and edge fields
	 * that moveHead uses.
	 */
	private boolean findCollision(int x, int y, int flags)
	{
		for (int i = 0; i < 4; i++)
			if (((flags>>i)&1) == 1 && (FlightCanvas.session.lanePoints[i][2]-x)*(FlightCanvas.session.lanePoints[i][2]-x)+(FlightCanvas.session.lanePoints[i][3]-y)*(FlightCanvas.session.lanePoints[i][3]-y) <= FlightCanvas.session.lanePoints[i][6])
			{
				collideX = FlightCanvas.session.lanePoints[i][7];
				collideCx = FlightCanvas.session.lanePoints[i][2];
				collideCy = FlightCanvas.session.lanePoints[i][3];
				edgeX = FlightCanvas.session.lanePoints[i][0];
				edgeY = FlightCanvas.session.lanePoints[i][1];
				return true;
			}
		return false;
	}

	/**
	 * Returns false with nothing changed if the node count is over its cap, a target is already
	 * captured, or the new point lies within 2 pixels of the inner border. Otherwise, starting
	 * from node 0 first wipes the old path.
	 */
	private boolean moveHead(int startNode, int offsetX, int offsetY, int node)
	{
		if (count > 500*FlightCanvas.layout[8]/100) return false;
		if (tailIndex != 750*FlightCanvas.layout[8]/100-1 && capturing) return false;
		if (xs[startNode]+offsetX <= FlightCanvas.layout[4]+3+2 || xs[startNode]+offsetX >= FlightCanvas.layout[4]+3+(FlightCanvas.layout[2]-6)-2) return false;
		if (ys[startNode]+offsetY <= FlightCanvas.layout[5]+3+2 || ys[startNode]+offsetY >= FlightCanvas.layout[5]+3+(FlightCanvas.layout[3]-6)-2) return false;
		boolean exit = false;
		if (startNode == 0)
		{
			speedX = speedY = 1;
			accumX = accumY = 0;
			tailIndex = lastIndex = 750*FlightCanvas.layout[8]/100-1;
			for (int i = 1; i < 750*FlightCanvas.layout[8]/100; i++)
			{
				xs[i] = ys[i] = 666666;
				lengths[i-1] = 666666;
				dirs[i-1] = 0;
			}
		}
		final int startX = xs[startNode]+offsetX, startY = ys[startNode]+offsetY;
		// Splits the move into length/7 sub-steps, one node each. partPixels is the larger axis
		// component of a sub-step, so the scan tests about one point per pixel. With (7,-7),
		// length is 9 if integerSqrt rounds down, division is 1, and eight points are tested.
		int length = FlightCanvas.integerSqrt(offsetX*offsetX+offsetY*offsetY);
		int division = length/7;
		int partPixels = division == 0 ? 0 : (offsetX/division > 0 ? offsetX/division : -(offsetX/division)) < (offsetY/division > 0 ? offsetY/division : -(offsetY/division)) ? (offsetY/division > 0 ? offsetY/division : -(offsetY/division)) : (offsetX/division > 0 ? offsetX/division : -(offsetX/division));
		int vecX = startNode;
		for (int i = 1; i <= division; i++)
		{
			xs[vecX+1] = xs[startNode]+i*offsetX/division;
			ys[vecX+1] = ys[startNode]+i*offsetY/division;
			if (partPixels != 0)
			{
				// j counts down, so points are tested from the previous node toward the new one,
				// and the node is pulled back onto the nearest hit.
				for (int j = partPixels; j >= 0; j--)
					if (findCollision(xs[vecX+1]-j*offsetX/division/partPixels, ys[vecX+1]-j*offsetY/division/partPixels, flags))
					{
						xs[vecX+1] -= j*offsetX/division/partPixels;
						ys[vecX+1] -= j*offsetY/division/partPixels;
						exit = true;
						break;
					}
			}
			else if (findCollision(xs[vecX+1], ys[vecX+1], flags))
				exit = true;
			if (exit) break;
			vecX++;
		}
		// If the slot after the last node does not already hold the target point, the target is
		// written there and the gap is scanned again. The result is then moved onto the last node,
		// so the path ends at index vecX.
		if (!exit && (xs[vecX+1] != startX || ys[vecX+1] != startY))
		{
			length = (startX-xs[vecX] > 0 ? startX-xs[vecX] : -(startX-xs[vecX])) < (startY-ys[vecX] > 0 ? startY-ys[vecX] : -(startY-ys[vecX])) ? (startY-ys[vecX] > 0 ? startY-ys[vecX] : -(startY-ys[vecX])) : (startX-xs[vecX] > 0 ? startX-xs[vecX] : -(startX-xs[vecX]));
			xs[vecX+1] = startX; ys[vecX+1] = startY;
			if (length != 0)
			{
				for (int j = length; j >= 0; j--)
					if (findCollision(xs[vecX+1]-j*(startX-xs[vecX])/length, ys[vecX+1]-j*(startX-xs[vecX])/length, flags))
					{
						xs[vecX+1] -= j*(startX-xs[vecX])/length;
						ys[vecX+1] -= j*(startX-xs[vecX])/length;
						exit = true;
						break;
					}
			}
			else
				exit = findCollision(xs[vecX+1], ys[vecX+1], flags);
			xs[vecX] = xs[vecX+1];
			ys[vecX] = ys[vecX+1];
			xs[vecX+1] = ys[vecX+1] = 666666;
		}
		if (exit)
		{
			// append the nodes leading into the hit target
			tailIndex = vecX++;
			// tailIndex keeps the node of the hit. With collideX not -1, the appended nodes are
			// the centre, a point one eighth of the way toward the edge point, and the edge point.
			// With -1 they close in by quarters: from 40 pixels away they step 10, then 7, then
			// reach the centre.
			if (collideX != -1)
			{
				xs[vecX] = collideCx;
				ys[vecX] = collideCy;
			}
			else
			{
				xs[vecX] = xs[vecX-1] + (collideCx-xs[vecX-1] >> 2);
				ys[vecX] = ys[vecX-1] + (collideCy-ys[vecX-1] >> 2);
			}
			vecX++;
			if (collideX != -1)
			{
				xs[vecX] = xs[vecX-1] + (edgeX-xs[vecX-1] >> 3);
				ys[vecX] = ys[vecX-1] + (edgeY-ys[vecX-1] >> 3);
			}
			else
			{
				xs[vecX] = xs[vecX-1] + (collideCx-xs[vecX-1] >> 2);
				ys[vecX] = ys[vecX-1] + (collideCy-ys[vecX-1] >> 2);
			}
			vecX++;
			if (collideX != -1)
				{ xs[vecX] = edgeX; ys[vecX] = edgeY; }
			else
				{ xs[vecX] = collideCx; ys[vecX] = collideCy; }
			lastIndex = vecX;
			drawIndex = 0;
		}
		// Smooths only when extending a path or on a hit, and only if the offset changed, a hit
		// occurred or redraw is still set. redraw stays set for one more matching move, so each
		// new direction is smoothed twice. On a hit, the last two nodes are left out, so the path
		// still ends on the target.
		if (startNode != 0 || exit)
		{
			if (redraw || lastX != offsetX || lastY != offsetY || exit)
			{
				redraw = lastX == offsetX && lastY == offsetY ? false : true;
				lastX = offsetX; lastY = offsetY;
				smoothPath(startNode-node >= 1 ? startNode-node : 1, exit ? vecX-1 : vecX);
			}
		}
		else
			{ lastX = offsetX; lastY = offsetY; redraw = true; }
		updateLengths(0, vecX);
		hasTrail = capturing = true;
		count = vecX;
		// If the last two nodes coincide, the last one is nudged one pixel in the move's direction
		// so the final segment has a heading.
		if (xs[count] == xs[count-1] && ys[count] == ys[count-1])
		{
			if (offsetX != 0)
				xs[count] = xs[count-1] + offsetX/(offsetX > 0 ? offsetX : -offsetX);
			if (offsetY != 0)
				ys[count] = ys[count-1] + offsetY/(offsetY > 0 ? offsetY : -offsetY);
			updateLengths(count-1, count);
		}
		if (!exit)
			drawIndex = 1;
		hasPath = 1;
		return true;
	}

	/**
	 * Replaces each node in [start, end) in place with a point from its neighbours i-2..i+1,
	 * clamping negative indexes to 0; nodes already updated feed later ones. The form 5*(...)/100
	 * is half the usual polynomial, so four equal points of 100 give 5*2000/100 = 100.
	 */
	public final void smoothPath(int start, int end)
	{
		// two Catmull-Rom passes in fixed point, step in tenths
		for (int pass = 0; pass < 2; pass++)
		{
			// t is 1.5 in the first pass and 0.5 in the second.
			int step = 15-pass*10;
			for (int i = start; i < end; i++)
			{
				int i0 = i-2, i1 = i-1, i2 = i, i3 = i+1;
				if (i0 < 0)
					i0++;
				if (i1 < 0)
				{
					i0++;
					i1++;
				}
				int p0 = xs[i0], p1 = xs[i1], p2 = xs[i2], p3 = xs[i3];
				xs[i] = 5*(2*p1*10 + (-p0 + p2)*step + (2*p0 - 5*p1 + 4*p2 - p3)*step*step/10
					+ (-p0 + 3*p1 - 3*p2 + p3)*step*step*step/100)/100;
				p0 = ys[i0]; p1 = ys[i1]; p2 = ys[i2]; p3 = ys[i3];
				ys[i] = 5*(2*p1*10 + (-p0 + p2)*step + (2*p0 - 5*p1 + 4*p2 - p3)*step*step/10
					+ (-p0 + 3*p1 - 3*p2 + p3)*step*step*step/100)/100;
			}
		}
	}

	/**
	 * update always passes 0 and 1.
	 */
	private void step(int start, int end)
	{
		// stopped lets the shared animator advance once per paint, however many objects of this
		// kind call step.
		if (!FlightCanvas.animators[kind].stopped)
		{
			FlightCanvas.animators[kind].update();
			FlightCanvas.animators[kind].stopped = true;
		}
		// No movement while the heading is still turning.
		if (syncFrame()) return;
		if (size == 0) return;
		// Reaching the captured node with no travel pending enters state 5 once. It clears the
		// selection if it belonged to this object, adds to the score and queues a message.
		if (start == tailIndex && accumX == 0 && accumY == 0 && state != 5)
		{
			state = 5;
			if (owner == FlightCanvas.session.selected)
			{
				FlightCanvas.session.selected = -1;
				FlightCanvas.session.numberSelect = false;
			}
			if (FlightCanvas.session.spawnCount <= 1)
				FlightCanvas.session.numberSelect = false;
			FlightCanvas.session.score++;
			int indent = 2;
			// Counts the leading zero digits of the score from the thousands place down to the
			// units, so the score display can be indented to the right.
			for (int i = 0, divisor = 1000; i < 4 && (FlightCanvas.session.score/divisor)%10 == 0; i++, divisor /= 10)
				indent++;
			FlightCanvas.session.scoreStyle = 5-indent;
			FlightCanvas.startBlink();
			FlightCanvas.session.rampUp();
			int min = 0, max = 0;
			switch (FlightCanvas.gameMode)
			{
			case 0: min = 71; max = 75; break;
			case 1: min = 59; max = 65; break;
			case 2: min = 66; max = 70; break;
			case 3: min = 54; max = 58; break;
			}
			// Chooses the message page in [min, max) that the selector shows next. The mask keeps
			// nextInt non-negative before the modulo.
			FlightCanvas.session.pendingSelected = min+(FlightCanvas.random.nextInt()&0x7fffffff)%(max-min);
		}
		// rate = size*2048*1024/768000, so size 250 gives 682. At speed 1, accum grows by
		// currentSize*1024*1024/102400 per tick, and pixels = accum*rate >> 20. With currentSize
		// 10, accum gains 102 per tick and reaches one pixel after 16 ticks.
		int scaled = (size<<10)*2048>>10;
		int rate = (scaled<<10)/768000;
		int velocityX = (speedX<<10)*(FlightCanvas.session.currentSize<<10)>>10;
		int velocityY = (speedY<<10)*(FlightCanvas.session.currentSize<<10)>>10;
		accumX += (velocityX<<10)/102400;
		accumY += (velocityY<<10)/102400;
		int travelX = accumX*rate>>10, travelY = accumY*rate>>10;
		int deltaX = travelX>>10, deltaY = travelY>>10;
		boolean within = FlightCanvas.integerSqrt(deltaX*deltaX+deltaY*deltaY) < lengths[start];
		// On the final node into the target, visibility toggles each tick. Once the head is past
		// that node, reset frees the object and spawnCount drops.
		if (end == lastIndex && state == 5)
		{
			if (!within)
			{
				FlightCanvas.session.spawnCount--;
				if (kind == 10)
				{
					FlightCanvas.session.bossSpawned = false;
				}
				reset();
				return;
			}
			visible = !visible;
		}
		if (!within && xs[end+1] != 666666)
		{
			// segment finished: drop the reached node
			int spanX = xs[end]-xs[start]<<10, spanY = ys[end]-ys[start]<<10;
			// ratio is travel/length scaled by 1024, so start + (ratio*span >> 20) lies at that
			// fraction of the segment, possibly past its end.
			int ratioX = (travelX<<10)/(lengths[start]<<10), ratioY = (travelY<<10)/(lengths[start]<<10);
			headX = xs[start]+((ratioX*spanX>>10)>>10);
			headY = ys[start]+((ratioY*spanY>>10)>>10);
			for (int i = start; i < 750*FlightCanvas.layout[8]/100 && xs[i] != 666666; i++)
			{
				xs[i] = xs[i+1];
				ys[i] = ys[i+1];
				lengths[i] = lengths[i+1];
				dirs[i] = dirs[i+1];
			}
			count--;
			int dir = (FlightCanvas.arcTangentDegrees(spanX, spanY)*100/225+5)/10%16;
			// The head replaces the new first node when the heading is unchanged or the new first
			// segment is not one of the axis directions 0, 4, 8 or 12; otherwise that corner node
			// is kept.
			if (count > 1 && (dir == dirs[start] || dirs[start] != 0 && dirs[start] != 4 && dirs[start] != 8 && dirs[start] != 12))
			{
				xs[start] = headX;
				ys[start] = headY;
				updateLengths(start, start+1);
			}
			// Target indexes move down along with the nodes.
			if (tailIndex != 750*FlightCanvas.layout[8]/100-1)
			{
				tailIndex--;
				lastIndex--;
			}
			speedX = speedY = 1;
			accumX = accumY = 0;
			return;
		}
		// Past the last node, the path is over. The first such tick snaps the head to the end
		// node; later ticks fall through with ratio above 1024 and carry the head straight on
		// beyond it.
		if (!within)
		{
			hasPath = 0;
			capturing = false;
			if (hasTrail)
			{
				hasTrail = false;
				headX = xs[end];
				headY = ys[end];
				return;
			}
		}
		int spanX = xs[end]-xs[start]<<10, spanY = ys[end]-ys[start]<<10;
		int ratioX = (travelX<<10)/(lengths[start]<<10), ratioY = (travelY<<10)/(lengths[start]<<10);
		int prevX = headX, prevY = headY;
		headX = xs[start]+((ratioX*spanX>>10)>>10);
		headY = ys[start]+((ratioY*spanY>>10)>>10);
		// Only on the last segment: the head moves back to its previous position, and the axis it
		// crossed is flattened in the next node before the push below.
		if (xs[end+1] == 666666 && (headX < FlightCanvas.layout[4]+3 || headX > FlightCanvas.layout[4]+3+(FlightCanvas.layout[2]-6) || headY < FlightCanvas.layout[5]+3 || headY > FlightCanvas.layout[5]+3+(FlightCanvas.layout[3]-6)))
		{
			// left the field: turn away from the border at random
			speedX = speedY = 1;
			accumX = accumY = 0;
			boolean outY = false, outX = false;
			int distX = headX-xs[start] > 0 ? headX-xs[start] : -(headX-xs[start]);
			int distY = headY-ys[start] > 0 ? headY-ys[start] : -(headY-ys[start]);
			if (headX < FlightCanvas.layout[4]+3 || headX > FlightCanvas.layout[4]+3+(FlightCanvas.layout[2]-6))
			{
				xs[start+1] = xs[start];
				outX = true;
			}
			xs[start] = prevX;
			headX = prevX;
			if (headY < FlightCanvas.layout[5]+3 || headY > FlightCanvas.layout[5]+3+(FlightCanvas.layout[3]-6))
			{
				ys[start+1] = ys[start];
				outY = true;
			}
			ys[start] = prevY;
			headY = prevY;
			// Pushes the next node sideways by half the distance travelled, at least one pixel, in
			// a random direction, until it differs from the start. A vertical bounce becomes a
			// horizontal move, and the other way round.
			if (outY)
				do xs[start+1] += ((FlightCanvas.random.nextInt()&0x7fffffff)%1001%2 == 0 ? -1 : 1)*(distY > 1 ? distY>>1 : 1);
				while (xs[start+1] == xs[start]);
			if (outX)
				do ys[start+1] += ((FlightCanvas.random.nextInt()&0x7fffffff)%1001%2 == 0 ? -1 : 1)*(distX > 1 ? distX>>1 : 1);
				while (ys[start+1] == ys[start]);
			// Nodes 0 and 1 changed, so the first segment is recomputed.
			updateLengths(start, start+1);
		}
	}

	/**
	 * Turns frame one step the short way toward dirs[0] and returns true while the two still
	 * differ. From frame 1 toward 14, diff 13 is over 8, so the sign flips and frame goes 0, 15,
	 * 14.
	 */
	private boolean syncFrame()
	{
		if (frame != dirs[0])
		{
			int diff = dirs[0]-frame, div = diff;
			if (div < 0) div = -div;
			int dir = diff/div;
			if (div > 8) dir = -dir;
			frame += dir;
			if (frame == 16) frame = 0;
			if (frame == -1) frame = 15;
		}
		if (frame != dirs[0]) return true;
		return false;
	}
}
