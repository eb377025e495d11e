/*
 * Moves one unit along a path of points drawn by the player. Steering input from handleKeys or
 * direct steer calls adds points through tryExtend, which splits each move into steps, snaps to an
 * aim zone found by findCollider, smooths the bend and recomputes each segment's length and 16-way
 * heading. update turns the unit toward the first segment's heading and then advances it in 10-bit
 * fixed point. Each time a segment is passed it drops point 0, and on the last segment it bounces
 * off the playfield border; it scores once the contact point becomes the head. paint draws either
 * the animated sprite or a blinking edge marker. The point arrays use 666666 for empty slots and
 * are sized by FlightCanvas.layout[8], read as a percentage scale.
 */
import javax.microedition.lcdui.Graphics;

final class Trail {
   int posX;
   int posY;
   int dirX;
   int dirY;
   int size;
   private int speed;
   /**
    * Fixed-point travel along the current segment, cleared whenever the segment under the unit
    * changes or the path restarts from point 0.
    */
   int accumX;
   int accumY;
   /**
    * The previous extension vector, and whether it differed from the one before it; tryExtend uses
    * these to decide when to smooth.
    */
   private int lastDx;
   private int lastDy;
   private boolean moved;
   /**
    * Set to 1 once tryExtend accepts a move and to 0 when update runs off the end of the path;
    * steer chooses its starting point from it.
    */
   int hasPath;
   /**
    * collided and changed are both set by each accepted extension and cleared when the path runs
    * out. collided, together with a reached target, blocks further extension; changed makes the
    * unit snap to point 1 once.
    */
   boolean collided;
   boolean changed;
   /**
    * Drives paint and update: 0 draws nothing, 1 and 2 draw the blinking marker, and 5 marks a
    * landing unit whose head reached its contact point. State 4 draws the sprite and also the
    * shared FlightCanvas.trail.
    */
   byte state;
   /**
    * Slot in FlightCanvas.animators; removing the unit in slot 10 also clears field.hasSpecial.
    */
   byte index;
   /**
    * Bit i enables aim point i, for i from 0 to 3, in findCollider.
    */
   byte mask;
   /**
    * targetType through anchorY are copied from the aim point found by findCollider and read when
    * tryExtend appends the approach points.
    */
   private int targetType;
   private int targetX;
   private int targetY;
   private int anchorX;
   private int anchorY;
   /**
    * Index of the point where the path met an aim zone, or capacity minus one while none was met.
    * update decrements it as points are dropped, so 0 means the unit sits at the contact point.
    */
   int endIndex;
   /**
    * Index of the final approach point; reaching 1 while landing leads to the unit's removal.
    */
   int lastIndex;
   private boolean visible;
   int targetIndex;
   /**
    * Passed to the unit sprite: 0 once a path reaches a target, 1 while it does not.
    */
   private int phase;
   int counter;
   /**
    * Point coordinates. Capacity is 750 scaled by the layout percentage, e.g. 750 points at 100
    * and 375 at 50; point 0 is where the current segment starts.
    */
   int[] xs = new int[750 * FlightCanvas.layout[8] / 100];
   int[] ys = new int[750 * FlightCanvas.layout[8] / 100];
   /**
    * lengths[i] and angles[i] describe the segment from point i to point i+1, so these arrays have
    * one slot fewer.
    */
   private int[] lengths = new int[750 * FlightCanvas.layout[8] / 100 - 1];
   int[] angles = new int[750 * FlightCanvas.layout[8] / 100 - 1];
   /**
    * Index of the last point written by tryExtend; it caps path growth at 500 scaled points.
    */
   int count;
   /**
    * Current heading in 16 steps of 22.5 degrees, turned toward angles[0] one step per update.
    */
   int direction;
   boolean wrapped;
   boolean dead;
   boolean paused;
   boolean hit;
   boolean done;
   int bonus;
   int startY;

   Trail() {
      this.reset();
   }

   final void reset() {
      this.posX = 0;
      this.posY = 0;
      this.dirX = 1;
      this.dirY = 1;
      this.size = 12 * FlightCanvas.layout[8] / 100;
      this.speed = 0;
      this.accumX = 0;
      this.accumY = 0;
      this.lastDx = 0;
      this.lastDy = 0;
      this.moved = true;
      this.targetType = 0;
      this.targetX = 0;
      this.targetY = 0;
      this.anchorX = 0;
      this.anchorY = 0;
      this.endIndex = 750 * FlightCanvas.layout[8] / 100 - 1;
      this.lastIndex = 750 * FlightCanvas.layout[8] / 100 - 1;
      this.state = 0;
      this.index = 0;
      this.mask = 0;
      // 666666 marks an unused point slot
      for (int i = 750 * FlightCanvas.layout[8] / 100 - 1; i >= 0; i--) {
         this.xs[i] = 666666;
         this.ys[i] = 666666;
         if (i > 0) {
            this.lengths[i - 1] = 666666;
            this.angles[i - 1] = 0;
         }
      }

      this.count = 0;
      this.targetIndex = 0;
      this.phase = 1;
      this.hasPath = 0;
      this.collided = false;
      this.changed = false;
      this.counter = 0;
      this.wrapped = false;
      this.dead = false;
      this.paused = false;
      this.done = false;
      this.hit = false;
      this.direction = 0;
      this.visible = true;
      this.bonus = 0;
      this.startY = 92;
   }

   /**
    * A speed of 0 stops update just after turning, so the unit never moves along its path.
    */
   final void setSizeAndSpeed(int size, int speed) {
      this.size = size;
      this.speed = speed;
   }

   final void paint(Graphics g) {
      if (!this.visible) {
         return;
      }
      if (this.state != 0) {
         if (this.state != 2 && this.state != 1) {
            // Animated branch: pushes phase, heading and position into the shared animator before
            // drawing. A landing unit (state 5) draws lastSequence whenever one is set.
            SpriteAnimator animator = FlightCanvas.animators[this.index];
            FlightCanvas.unitSprites[animator.spriteIndex].phase = this.phase;
            FlightCanvas.animators[this.index].sequence = this.direction;
            FlightCanvas.animators[this.index].setPosition(this.posX, this.posY);
            SpriteAnimator current = FlightCanvas.animators[this.index];
            boolean landed = this.state == 5;
            current.paint(g, landed && current.lastSequence != -1 ? current.lastSequence : current.spriteIndex);
            // Clearing paused lets the next update advance this animator by one frame, so frames
            // advance at most once per paint.
            FlightCanvas.animators[this.index].paused = false;
         } else if (FlightCanvas.field.ticks / 3 % 2 == 0) {
            // blinking marker, kept inside the playfield border
            int x = this.posX;
            int y = this.posY;
            // The marker shows for 3 ticks and hides for 3. margin is half of parts[2] plus one,
            // and a marker lying exactly on the inset border line is pushed inward by it; e.g.
            // with parts[2] of 20 it sits 11 pixels from the field edge instead of 5.
            int margin = (FlightCanvas.unitSprites[this.targetIndex].parts[2] >> 1) + 1;
            if (x == FlightCanvas.layout[4] + 5) {
               x = FlightCanvas.layout[4] + 5 >= FlightCanvas.layout[4] + margin
                     ? FlightCanvas.layout[4] + 5 : FlightCanvas.layout[4] + margin;
            } else if (x == FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10)) {
               x = FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) <= FlightCanvas.layout[4] + FlightCanvas.layout[2] - margin
                     ? FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) : FlightCanvas.layout[4] + FlightCanvas.layout[2] - margin;
            }
            if (y == FlightCanvas.layout[5] + 5) {
               y = FlightCanvas.layout[5] + 5 >= FlightCanvas.layout[5] + margin
                     ? FlightCanvas.layout[5] + 5 : FlightCanvas.layout[5] + margin;
            } else if (y == FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10)) {
               y = FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10) <= FlightCanvas.layout[5] + FlightCanvas.layout[3] - margin
                     ? FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10) : FlightCanvas.layout[5] + FlightCanvas.layout[3] - margin;
            }
            FlightCanvas.unitSprites[this.targetIndex].draw(g, 2, x, y, 0);
         }

         // In state 4, while collided is false, the shared FlightCanvas.trail is given this unit's
         // position through setSizeAndSpeed and then painted.
         if (this.state == 4 && !this.collided) {
            FlightCanvas.trail.dirX = 1;
            FlightCanvas.trail.setSizeAndSpeed(this.posX, this.posY);
            FlightCanvas.trail.paint(g);
         }
      }
   }

   /**
    * Draws a path segment. The thick form adds two lines offset by one pixel in directions derived
    * from angle, which counts sixteenths of a turn.
    */
   static void drawSegment(Graphics g, int x1, int y1, int x2, int y2, int angle, boolean thick) {
      // always draw from left to right (top to bottom when vertical)
      if (x1 > x2) {
         int tmp = x1;
         x1 = x2;
         x2 = tmp;
         tmp = y1;
         y1 = y2;
         y2 = tmp;
      } else if (x1 == x2 && y1 > y2) {
         int tmp = x1;
         x1 = x2;
         x2 = tmp;
         tmp = y1;
         y1 = y2;
         y2 = tmp;
      }

      if (!thick) {
         g.drawLine(x1, y1, x2, y2);
         return;
      }

      // Converts sixteenths of a turn to degrees: 4 gives 90 and 10 gives 225.
      int degrees = angle * 225 / 10;
      int signX = 1;
      int signY = 1;
      // signY is -1 for headings up to 180 degrees, and signX is -1 up to 90 or above 270; e.g.
      // 225 keeps both at +1.
      if (degrees <= 90 || degrees > 90 && degrees <= 180) {
         signY = -1;
      }
      if (degrees <= 90 || degrees > 270) {
         signX = -1;
      }
      // In quadrants 1 and 3 the sine and cosine roles swap so the offset turns with the heading;
      // rest is the angle within its quadrant.
      boolean oddQuadrant = degrees / 90 != 0 && degrees / 90 != 2;
      int rest = degrees % 90;
      int offX = signX * (oddQuadrant ? FlightCanvas.cosine(rest) : FlightCanvas.sine(rest));
      int offY = signY * (oddQuadrant ? FlightCanvas.sine(rest) : FlightCanvas.cosine(rest));
      // Only the sign of each offset is kept, giving steps of -1, 0 or 1 pixel whatever scale sine
      // and cosine return.
      int stepX = offX == 0 ? 0 : offX / (offX > 0 ? offX : -offX);
      int stepY = offY == 0 ? 0 : offY / (offY > 0 ? offY : -offY);
      g.drawLine(x1 - stepX, y1 + stepY, x2 - stepX, y2 + stepY);
      // The middle line is shifted on one axis only: x when stepX is negative, otherwise y.
      if (x1 - stepX > x1) {
         g.drawLine(x1 - stepX, y1, x2 - stepX, y2);
      } else {
         g.drawLine(x1, y1 + stepY, x2, y2 + stepY);
      }
      g.drawLine(x1, y1, x2, y2);
   }

   /**
    * Truncated Euclidean distance, e.g. (0,0) to (3,4) gives 5. Coincident points give 1 instead
    * of 0, so update can divide by any segment length that came from here.
    */
   static int distance(int x1, int y1, int x2, int y2) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      if ((dx | dy) == 0) {
         return 1;
      } else {
         return (int)Math.sqrt(dx * dx + dy * dy);
      }
   }

   /**
    * Recomputes lengths and headings for segments start through end-1, which needs points start
    * through end filled.
    */
   final void updateSegments(int start, int end) {
      for (int i = start; i < end; i++) {
         this.lengths[i] = distance(this.xs[i], this.ys[i], this.xs[i + 1], this.ys[i + 1]);
         int dx = this.xs[i] - this.xs[i + 1];
         int dy = this.ys[i] - this.ys[i + 1];
         // heading quantized to 16 directions
         this.angles[i] = (FlightCanvas.angleOf(dx, dy) * 100 / 225 + 5) / 10 % 16;
      }
   }

   /**
    * Collects held or tapped keys into one move of 7 pixels per axis. Diagonal keys add to both
    * axes and opposite keys cancel, so steer runs only for a nonzero net move; e.g. the first and
    * third key groups together give (-7,-7).
    */
   final void handleKeys() {
      boolean pressed = false;
      int dx = 0;
      int dy = 0;
      if (FlightCanvas.keyHeld(131076L, 131136L) || FlightCanvas.keyTapped(131076L, 131136L)) {
         pressed = true;
         dy -= 7;
      }

      if (FlightCanvas.keyHeld(262400L, 262160L) || FlightCanvas.keyTapped(262400L, 262160L)) {
         pressed = true;
         dy += 7;
      }

      if (FlightCanvas.keyHeld(32784L, 32772L) || FlightCanvas.keyTapped(32784L, 32772L)) {
         pressed = true;
         dx -= 7;
      }

      if (FlightCanvas.keyHeld(65600L, 65792L) || FlightCanvas.keyTapped(65600L, 65792L)) {
         pressed = true;
         dx += 7;
      }

      if (FlightCanvas.keyHeld(2L, 2L) || FlightCanvas.keyTapped(2L, 2L)) {
         pressed = true;
         dx -= 7;
         dy -= 7;
      }

      if (FlightCanvas.keyHeld(8L, 8L) || FlightCanvas.keyTapped(8L, 8L)) {
         pressed = true;
         dx += 7;
         dy -= 7;
      }

      if (FlightCanvas.keyHeld(128L, 128L) || FlightCanvas.keyTapped(128L, 128L)) {
         pressed = true;
         dx -= 7;
         dy += 7;
      }

      if (FlightCanvas.keyHeld(512L, 512L) || FlightCanvas.keyTapped(512L, 512L)) {
         pressed = true;
         dx += 7;
         dy += 7;
      }

      if (pressed && (dx != 0 || dy != 0)) {
         this.steer(dx, dy, 0);
      }
   }

   /**
    * Without a path, the move starts from the unit's own position, which is written into point 0
    * only for the attempt and restored if tryExtend rejects it. With a path, it continues from the
    * last filled point, found by scanning to the first sentinel, so point 0 must be filled
    * whenever hasPath is set. spread pulls the start of the smoothing window back by that many
    * points.
    */
   final void steer(int dx, int dy, int spread) {
      if (this.hasPath == 0) {
         int oldX = this.xs[0];
         int oldY = this.ys[0];
         this.xs[0] = this.posX;
         this.ys[0] = this.posY;
         if (!this.tryExtend(0, dx, dy, spread)) {
            this.xs[0] = oldX;
            this.ys[0] = oldY;
         }
         return;
      }

      int index;
      for (index = 0; this.xs[index] != 666666; ++index) {
      }

      this.tryExtend(index - 1, dx, dy, spread);
   }

   /**
    * Tries aim points 0 to 3 in order, skipping those not enabled in mask. A hit needs the squared
    * distance to the point at columns 2 and 3 to be no larger than column 6, so a radius of 10
    * needs 100 there. The first hit copies its type (column 7), centre and anchor (columns 0 and
    * 1).
    */
   private boolean findCollider(int x, int y, int mask) {
      for (int i = 0; i < 4; ++i) {
         if ((mask >> i & 1) == 1
               && (FlightCanvas.field.aimPoints[i][2] - x) * (FlightCanvas.field.aimPoints[i][2] - x)
               + (FlightCanvas.field.aimPoints[i][3] - y) * (FlightCanvas.field.aimPoints[i][3] - y)
               <= FlightCanvas.field.aimPoints[i][6]) {
            this.targetType = FlightCanvas.field.aimPoints[i][7];
            this.targetX = FlightCanvas.field.aimPoints[i][2];
            this.targetY = FlightCanvas.field.aimPoints[i][3];
            this.anchorX = FlightCanvas.field.aimPoints[i][0];
            this.anchorY = FlightCanvas.field.aimPoints[i][1];
            return true;
         }
      }

      return false;
   }

   /**
    * Adds the move (dx,dy) after point index and reports whether it was accepted; a rejected move
    * changes nothing. It is rejected when the path already exceeds 500 scaled points, when a
    * reached target's path is still active, or when the end lies within 7 pixels of the field
    * edge.
    */
   private boolean tryExtend(int index, int dx, int dy, int spread) {
      if (this.count > 500 * FlightCanvas.layout[8] / 100) {
         return false;
      } else if (this.endIndex != 750 * FlightCanvas.layout[8] / 100 - 1 && this.collided) {
         return false;
      } else if (this.xs[index] + dx > FlightCanvas.layout[4] + 5 + 2 && this.xs[index] + dx < FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) - 2 && this.ys[index] + dy > FlightCanvas.layout[5] + 5 + 2 && this.ys[index] + dy < FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10) - 2) {
         boolean reached = false;
         // Extending from point 0 discards the old route and any travel progress, so the new route
         // replaces it rather than extending it.
         if (index == 0) {
            this.endIndex = 750 * FlightCanvas.layout[8] / 100 - 1;
            this.lastIndex = 750 * FlightCanvas.layout[8] / 100 - 1;
            this.dirX = 1;
            this.dirY = 1;
            this.accumX = 0;
            this.accumY = 0;

            for (int i = 1; i < 750 * FlightCanvas.layout[8] / 100; ++i) {
               this.xs[i] = 666666;
               this.ys[i] = 666666;
               this.lengths[i - 1] = 666666;
               this.angles[i - 1] = 0;
            }
         }

         int start = index;
         int endX = this.xs[index] + dx;
         int endY = this.ys[index] + dy;
         // split the move into points roughly 7 pixels apart
         int steps = (int)Math.sqrt(dx * dx + dy * dy) / 7;
         // stride is the larger per-step change on either axis; e.g. dx 21, dy 7 gives steps 3
         // (square root 22, divided by 7) and stride 7.
         int stride = steps == 0 ? 0 : (dx / steps > 0 ? dx / steps : -(dx / steps)) >= (dy / steps > 0 ? dy / steps : -(dy / steps)) ? dx / steps > 0 ? dx / steps : -(dx / steps) : (dy / steps > 0 ? dy / steps : -(dy / steps));

         for (int step = 1; step <= steps; ++step) {
            this.xs[index + 1] = this.xs[start] + step * dx / steps;
            this.ys[index + 1] = this.ys[start] + step * dy / steps;
            if (stride != 0) {
               // back runs from stride down to 0, from near the previous point toward the new one,
               // so the first hit is the earliest contact along the step.
               for (int back = stride; back >= 0; --back) {
                  if (this.findCollider(this.xs[index + 1] - back * dx / steps / stride, this.ys[index + 1] - back * dy / steps / stride, this.mask)) {
                     this.xs[index + 1] -= back * dx / steps / stride;
                     this.ys[index + 1] -= back * dy / steps / stride;
                     reached = true;
                     break;
                  }
               }
            } else if (this.findCollider(this.xs[index + 1], this.ys[index + 1], this.mask)) {
               reached = true;
            }

            if (reached) {
               break;
            }

            ++index;
         }

         // Integer division can leave the last point short of the requested end, and steps is 0
         // for moves under 7 pixels. In that case the end point, found with the same backward scan
         // over span pixels, overwrites the last point instead of being appended.
         if (!reached && (this.xs[index + 1] != endX || this.ys[index + 1] != endY)) {
            int span = (endX - this.xs[index] > 0 ? endX - this.xs[index] : -(endX - this.xs[index]))
                  >= (endY - this.ys[index] > 0 ? endY - this.ys[index] : -(endY - this.ys[index]))
                  ? endX - this.xs[index] > 0 ? endX - this.xs[index] : -(endX - this.xs[index])
                  : endY - this.ys[index] > 0 ? endY - this.ys[index] : -(endY - this.ys[index]);
            this.xs[index + 1] = endX;
            this.ys[index + 1] = endY;
            if (span != 0) {
               for (int back = span; back >= 0; --back) {
                  if (this.findCollider(this.xs[index + 1] - back * (endX - this.xs[index]) / span, this.ys[index + 1] - back * (endY - this.ys[index]) / span, this.mask)) {
                     this.xs[index + 1] -= back * (endX - this.xs[index]) / span;
                     this.ys[index + 1] -= back * (endY - this.ys[index]) / span;
                     reached = true;
                     break;
                  }
               }
            } else {
               reached = this.findCollider(this.xs[index + 1], this.ys[index + 1], this.mask);
            }

            this.xs[index] = this.xs[index + 1];
            this.ys[index] = this.ys[index + 1];
            this.xs[index + 1] = 666666;
            this.ys[index + 1] = 666666;
         }

         if (reached) {
            // append the approach points toward the reached target
            this.endIndex = index;
            ++index;
            // With a typed target, the route runs to the target centre, then one eighth of the way
            // on toward the anchor, then to the anchor. With type -1 it closes on the target in
            // quarter steps; e.g. from (0,0) toward (80,40) it adds (20,10), (35,17) and (80,40).
            if (this.targetType != -1) {
               this.xs[index] = this.targetX;
               this.ys[index] = this.targetY;
            } else {
               this.xs[index] = this.xs[index - 1] + (this.targetX - this.xs[index - 1] >> 2);
               this.ys[index] = this.ys[index - 1] + (this.targetY - this.ys[index - 1] >> 2);
            }

            ++index;
            if (this.targetType != -1) {
               this.xs[index] = this.xs[index - 1] + (this.anchorX - this.xs[index - 1] >> 3);
               this.ys[index] = this.ys[index - 1] + (this.anchorY - this.ys[index - 1] >> 3);
            } else {
               this.xs[index] = this.xs[index - 1] + (this.targetX - this.xs[index - 1] >> 2);
               this.ys[index] = this.ys[index - 1] + (this.targetY - this.ys[index - 1] >> 2);
            }

            ++index;
            if (this.targetType != -1) {
               this.xs[index] = this.anchorX;
               this.ys[index] = this.anchorY;
            } else {
               this.xs[index] = this.targetX;
               this.ys[index] = this.targetY;
            }

            this.lastIndex = index;
            this.phase = 0;
            reached = true;
         }

         // A first move from point 0 only records its vector. Later moves are smoothed when the
         // vector changed, when the previous move had changed it, or on contact, so a straight run
         // is smoothed once and then left alone.
         if (start == 0 && !reached) {
            this.lastDx = dx;
            this.lastDy = dy;
            this.moved = true;
         } else if (this.moved || this.lastDx != dx || this.lastDy != dy || reached) {
            if (this.lastDx == dx && this.lastDy == dy) {
               this.moved = false;
            } else {
               this.lastDx = dx;
               this.lastDy = dy;
               this.moved = true;
            }

            // The window starts at max(1, start - spread), so point 0 is never moved. After a
            // contact it leaves the last two added points in place.
            this.smooth(1 >= start - spread ? 1 : start - spread, reached ? index - 1 : index);
         }

         this.updateSegments(0, index);
         this.collided = true;
         this.changed = true;
         this.count = index;
         // A final point equal to its predecessor is nudged one pixel per axis in the move's
         // direction and its segment recomputed; e.g. a move of (-7,0) puts it one pixel left.
         if (this.xs[this.count] == this.xs[this.count - 1] && this.ys[this.count] == this.ys[this.count - 1]) {
            if (dx != 0) {
               this.xs[this.count] = this.xs[this.count - 1] + dx / (dx > 0 ? dx : -dx);
            }

            if (dy != 0) {
               this.ys[this.count] = this.ys[this.count - 1] + dy / (dy > 0 ? dy : -dy);
            }

            this.updateSegments(this.count - 1, this.count);
         }

         if (!reached) {
            this.phase = 1;
         }

         this.hasPath = 1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Replaces each point from start to end-1, in place, with the Catmull-Rom cubic through points
    * i-2 to i+1. The expression equals half of 2p1 + (p2-p0)T + (2p0-5p1+4p2-p3)T² +
    * (p3-p0+3p1-3p2)T³, with T = t/10. Later points read neighbours that were already smoothed.
    */
   final void smooth(int start, int end) {
      // two passes of cubic spline smoothing over the points
      for (int pass = 0; pass < 2; ++pass) {
         // t is 15 on the first pass and 5 on the second, so T is 1.5 and then 0.5.
         int t = 15 - pass * 10;

         for (int i = start; i < end; ++i) {
            int p0 = i - 2;
            int p1 = i - 1;
            int p2 = i;
            int p3 = i + 1;
            // Negative indices are clamped, so i = 1 uses point 0 for both p0 and p1. Point i+1 is
            // read, so end must not pass the last filled index.
            if (p0 < 0) {
               ++p0;
            }

            if (p1 < 0) {
               ++p0;
               ++p1;
            }

            int x0 = this.xs[p0];
            int x1 = this.xs[p1];
            int x2 = this.xs[p2];
            int x3 = this.xs[p3];
            this.xs[i] = 5 * ((x1 << 1) * 10 + (-x0 + x2) * t
                  + ((x0 << 1) - x1 * 5 + (x2 << 2) - x3) * t * t / 10
                  + (-x0 + x1 * 3 - x2 * 3 + x3) * t * t * t / 100) / 100;
            int y0 = this.ys[p0];
            int y1 = this.ys[p1];
            int y2 = this.ys[p2];
            int y3 = this.ys[p3];
            this.ys[i] = 5 * ((y1 << 1) * 10 + (-y0 + y2) * t
                  + ((y0 << 1) - y1 * 5 + (y2 << 2) - y3) * t * t / 10
                  + (-y0 + y1 * 3 - y2 * 3 + y3) * t * t * t / 100) / 100;
         }
      }
   }

   /**
    * Per-tick step: advances the animator frame, then turns toward the first segment. Only once
    * facing it does the unit move along the path, land, drop passed points or bounce.
    */
   final void update() {
      if (!FlightCanvas.animators[this.index].paused) {
         FlightCanvas.animators[this.index].updateFrame();
         FlightCanvas.animators[this.index].paused = true;
      }

      // turn one step toward the heading of the first segment
      if (this.direction != this.angles[0]) {
         // Turns the shorter way round the 16 headings, since a difference beyond 8 reverses the
         // step. E.g. direction 14 toward 1 gives diff -13, so it steps +1 to 15 and then wraps to
         // 0.
         int diff = this.angles[0] - this.direction;
         int absDiff = diff > 0 ? diff : -diff;
         int step = diff / absDiff;
         if (absDiff > 8) {
            step = -step;
         }

         this.direction += step;
         if (this.direction == 16) {
            this.direction = 0;
         }

         if (this.direction == -1) {
            this.direction = 15;
         }
      }

      // Movement waits until the heading matches, so a sharp turn costs one update per sixteenth
      // of a turn.
      if (this.direction != this.angles[0]) {
         return;
      }

      if (this.speed == 0) {
         return;
      }

      // endIndex 0 with no travel means the contact point has become point 0, so landing starts;
      // the state 5 check makes this block run only once.
      if (this.endIndex == 0 && this.accumX == 0 && this.accumY == 0 && this.state != 5) {
         this.state = 5;
         if (this.counter == FlightCanvas.field.activeIndex) {
            FlightCanvas.field.activeIndex = -1;
            FlightCanvas.field.selectionFree = false;
         }

         if (FlightCanvas.field.deployedCount <= 1) {
            FlightCanvas.field.selectionFree = false;
         }

         ++FlightCanvas.field.score;
         // Counts leading zeros of the score read as four digits. For scores 1 to 9999 bonusValue
         // ends one below the digit count; e.g. 42 gives digits 4 and bonusValue 1, and 1234 gives
         // 3.
         int digits = 2;
         int divisor = 1000;
         for (int i = 0; i < 4 && FlightCanvas.field.score / divisor % 10 == 0; i++, divisor /= 10) {
            digits++;
         }

         FlightCanvas.field.bonusValue = 5 - digits;
         FlightCanvas.refreshHud();
         PlayField playField = FlightCanvas.field;
         // Speed steps up every 50 points once a scripted run is past its waves. It also steps up
         // every spawnLimit points while the score is under maxTime, which needs spawnLimit to be
         // nonzero there.
         if (playField.scripted && playField.levelIndex >= playField.waveCount && playField.score > 0 && playField.score % 50 == 0) {
            playField.speedStep++;
         }

         if (playField.score < playField.maxTime && playField.score > 0 && playField.score % playField.spawnLimit == 0) {
            playField.speedStep++;
         }

         FlightCanvas.spawnNext();
         int low = 0;
         int high = 0;
         switch (FlightCanvas.difficulty) {
         case 0:
            low = 71;
            high = 75;
            break;
         case 1:
            low = 59;
            high = 65;
            break;
         case 2:
            low = 66;
            high = 70;
            break;
         case 3:
            low = 54;
            high = 58;
            break;
         default:
            break;
         }

         // Picks a random target from low to high-1; masking the sign bit keeps the remainder
         // non-negative. E.g. difficulty 0 gives 71 to 74.
         FlightCanvas.field.target = low + (0 + (FlightCanvas.random.nextInt() & 0x7fffffff) % (high - low - 1 + 1));
      }

      // fixed-point (10 bit) movement along the first segment
      int scale = (this.speed << 10 << 11 >> 10 << 10) / 768000;
      int stepX = (this.dirX << 10) * (FlightCanvas.field.speedLimit << 10) >> 10;
      int stepY = (this.dirY << 10) * (FlightCanvas.field.speedLimit << 10) >> 10;
      // Each tick adds about speedLimit times 10.24 per unit of dir to the accumulators, and
      // travel in pixels is accum times scale shifted right by 20. E.g. speedLimit 10 at speed 750
      // adds 102 per tick and first reaches one pixel on the sixth tick.
      int incX = (stepX << 10) / 102400;
      int incY = (stepY << 10) / 102400;
      this.accumX += incX;
      this.accumY += incY;
      int moveX = this.accumX * scale >> 10;
      int moveY = this.accumY * scale >> 10;
      int pixelX = moveX >> 10;
      int pixelY = moveY >> 10;
      // insideSegment stays true until that travel reaches the first segment's length. lengths[0]
      // is never 0, since distance returns at least 1, so the ratios below never divide by zero.
      boolean insideSegment = (int)Math.sqrt(pixelX * pixelX + pixelY * pixelY) < this.lengths[0];
      // While landing, the unit toggles its visibility every tick and is removed once it passes
      // the segment ending at its last approach point.
      if (1 == this.lastIndex && this.state == 5) {
         if (!insideSegment) {
            --FlightCanvas.field.deployedCount;
            if (this.index == 10) {
               FlightCanvas.field.hasSpecial = false;
            }

            this.reset();
            return;
         }

         this.visible = !this.visible;
      }

      // Past the segment with more points ahead: place the unit at the overshoot position, shift
      // every array down one slot to drop point 0, and restart travel from zero.
      if (!insideSegment && this.xs[2] != 666666) {
         int segX = this.xs[1] - this.xs[0] << 10;
         int segY = this.ys[1] - this.ys[0] << 10;
         // ratio is travel over length in 10-bit fixed point, so offX is the segment vector scaled
         // by it; a ratio above 1.0 places the unit slightly past point 1.
         int ratioX = (moveX << 10) / (this.lengths[0] << 10);
         int ratioY = (moveY << 10) / (this.lengths[0] << 10);
         int offX = ratioX * segX >> 10;
         int offY = ratioY * segY >> 10;
         this.posX = this.xs[0] + (offX >> 10);
         this.posY = this.ys[0] + (offY >> 10);

         // drop the passed point
         for (int i = 0; i < 750 * FlightCanvas.layout[8] / 100 && this.xs[i] != 666666; ++i) {
            this.xs[i] = this.xs[i + 1];
            this.ys[i] = this.ys[i + 1];
            this.lengths[i] = this.lengths[i + 1];
            this.angles[i] = this.angles[i + 1];
         }

         --this.count;
         // heading is the old first segment's direction. If the new first segment keeps it, or
         // points off the axis headings 0, 4, 8 and 12, point 0 moves to the unit's position so
         // the segment starts where the unit is.
         int heading = (FlightCanvas.angleOf(segX, segY) * 100 / 225 + 5) / 10 % 16;
         if (this.count > 1 && (heading == this.angles[0] || this.angles[0] != 0 && this.angles[0] != 4 && this.angles[0] != 8 && this.angles[0] != 12)) {
            this.xs[0] = this.posX;
            this.ys[0] = this.posY;
            this.updateSegments(0, 1);
         }

         // Shifting the points down moves the contact and approach indices with them; the
         // no-target value is left untouched.
         if (this.endIndex != 750 * FlightCanvas.layout[8] / 100 - 1) {
            --this.endIndex;
            --this.lastIndex;
         }

         this.dirX = 1;
         this.dirY = 1;
         this.accumX = 0;
         this.accumY = 0;
         return;
      }

      // With no point ahead, the path is used up and steer starts afresh from the unit's position.
      // After a fresh extension, changed makes the unit snap once to point 1; otherwise it keeps
      // flying along the last segment.
      if (!insideSegment) {
         this.hasPath = 0;
         this.collided = false;
         if (this.changed) {
            this.changed = false;
            this.posX = this.xs[1];
            this.posY = this.ys[1];
            return;
         }
      }

      int segX = this.xs[1] - this.xs[0] << 10;
      int segY = this.ys[1] - this.ys[0] << 10;
      int ratioX = (moveX << 10) / (this.lengths[0] << 10);
      int ratioY = (moveY << 10) / (this.lengths[0] << 10);
      int offX = ratioX * segX >> 10;
      int offY = ratioY * segY >> 10;
      int prevX = this.posX;
      int prevY = this.posY;
      this.posX = this.xs[0] + (offX >> 10);
      this.posY = this.ys[0] + (offY >> 10);
      // bounce off the playfield border when on the last segment
      if (this.xs[2] == 666666 && (this.posX < FlightCanvas.layout[4] + 5 || this.posX > FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10) || this.posY < FlightCanvas.layout[5] + 5 || this.posY > FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10))) {
         this.dirX = 1;
         this.dirY = 1;
         this.accumX = 0;
         this.accumY = 0;
         // Leaving the border on the last segment cancels the step and returns point 0 to the
         // previous position. For a crossed x edge, point 1 takes point 0's old x and its y shifts
         // by half the x distance travelled, in a random direction, until it differs from point
         // 0's y; a crossed y edge is handled the same way.
         boolean bounceY = false;
         boolean bounceX = false;
         int distX = this.posX - this.xs[0] > 0 ? this.posX - this.xs[0] : -(this.posX - this.xs[0]);
         int distY = this.posY - this.ys[0] > 0 ? this.posY - this.ys[0] : -(this.posY - this.ys[0]);
         if (this.posX < FlightCanvas.layout[4] + 5 || this.posX > FlightCanvas.layout[4] + 5 + (FlightCanvas.layout[2] - 10)) {
            this.xs[1] = this.xs[0];
            bounceX = true;
         }

         this.xs[0] = prevX;
         this.posX = prevX;
         if (this.posY < FlightCanvas.layout[5] + 5 || this.posY > FlightCanvas.layout[5] + 5 + (FlightCanvas.layout[3] - 10)) {
            this.ys[1] = this.ys[0];
            bounceY = true;
         }

         this.ys[0] = prevY;
         this.posY = prevY;
         if (bounceY) {
            do {
               this.xs[1] += ((0 + (FlightCanvas.random.nextInt() & 0x7fffffff) % 1001) % 2 == 0 ? -1 : 1) * (distY >> 1);
            } while (this.xs[1] == this.xs[0]);
         }

         if (bounceX) {
            do {
               this.ys[1] += ((0 + (FlightCanvas.random.nextInt() & 0x7fffffff) % 1001) % 2 == 0 ? -1 : 1) * (distX >> 1);
            } while (this.ys[1] == this.ys[0]);
         }

         // Recomputing segment 0 gives update a new heading to turn toward on the next tick.
         this.updateSegments(0, 1);
      }
   }
}
