/*
 * Steps and draws one animated sprite from the shared GameCanvas.sprites table, keeping its own
 * sequence, frame and tick counters. setSprite or setSequence choose what to play, updateFrame
 * advances one tick per call while unpaused, and paint draws the current frame at the stored
 * position plus that frame's offset. Both updateFrame and paint do nothing while sequence is -1,
 * as it is after construction or setSprite.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteAnimator {
     private int elapsed;
     int lastSequence;
     boolean paused;
     // Position in 10-bit fixed point
     private int posX;
     private int posY;
     /**
      * Ticks spent on the current frame, compared against that frame's duration.
      */
     private int frameTicks;
     int spriteIndex;
     private int frame;
     int sequence;

     SpriteAnimator() {
          this.sequence = -1;
          this.lastSequence = -1;
     }

     /**
      * Pauses without clearing paused again anywhere here, so updateFrame only advances once
      * paused is cleared from outside.
      */
     final void setSprite(final int spriteIndex) {
          this.sequence = -1;
          this.spriteIndex = spriteIndex;
          this.paused = true;
     }

     final void updateFrame() {
          if (this.spriteIndex == -1 || GameCanvas.sprites == null || GameCanvas.sprites[this.spriteIndex] == null || this.sequence == -1) {
               return;
          }
          if (!this.paused) {
               final short duration;
               // A zero duration holds the current frame indefinitely and keeps elapsed at zero.
               if ((duration = GameCanvas.sprites[this.spriteIndex].durations[this.sequence][this.frame]) == 0) {
                    this.elapsed = 0;
                    return;
               }
               ++this.elapsed;
               if (++this.frameTicks >= duration) {
                    this.frameTicks = 0;
                    // Past the last frame the sequence loops to frame 0; with 3 frames the frame
                    // goes 0, 1, 2, 0.
                    if (++this.frame >= GameCanvas.sprites[this.spriteIndex].frameCounts[this.sequence]) {
                         this.frame = (this.elapsed = 0);
                         this.frameTicks = 0;
                    }
               }
          }
     }

     final void paint(final Graphics graphics) {
          this.paint(graphics, this.spriteIndex);
     }

     final void paint(final Graphics graphics, final int spriteIndex) {
          if (spriteIndex == -1 || GameCanvas.sprites == null || GameCanvas.sprites[spriteIndex] == null || this.sequence == -1) {
               return;
          }
          // Dropping the 10 fractional bits gives whole pixels; posX 5120 gives x 5.
          final int x = this.posX >> 10;
          final int y = this.posY >> 10;
          final Sprite sprite;
          final Sprite sprite2 = sprite = GameCanvas.sprites[spriteIndex];
          final int sequence = this.sequence;
          final int frame = this.frame;
          final int drawX = x + sprite2.offsetX[sequence][frame];
          final int drawY = y + sprite.offsetY[sequence][frame];
          final int transform = sprite.transforms[sequence][frame];
          final int flip = 0;
          sprite.paintFrame(graphics, sprite.frameIds[sequence][frame], drawX, drawY, transform ^ flip);
     }

     final void setSequence(final short sequence) {
          // Setting the current sequence again keeps its frame progress instead of restarting it.
          if (sequence == this.sequence) {
               return;
          }
          this.sequence = sequence;
          this.resetFrame();
     }

     final void resetFrame() {
          this.elapsed = 0;
          this.frame = 0;
          this.frameTicks = 0;
     }

     final void setPosition(final int x, final int y) {
          // Stored in 10-bit fixed point, so x 5 becomes 5120.
          this.posX = x << 10;
          this.posY = y << 10;
     }
}
