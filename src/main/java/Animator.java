/*
 * Holds one on-screen sprite instance: a fixed-point position, an index into FlightCanvas.sprites,
 * the group being played and its frame timing. update() advances the timer once per call, and
 * paint() hands the current group frame to SpriteData.paintGroupFrame with flags as the transform
 * bits, so a group must be chosen with setSequence before anything draws.
 */
import javax.microedition.lcdui.Graphics;

public final class Animator {
    // position in fixed point, 10 fractional bits
    public int x;
    public int y;
    public int spriteIndex;
    public int altIndex;
    public int sequence;
    public int frame;
    public int frameTick;
    public int elapsed;
    public int flags;
    public boolean stopped;

    public Animator() {
        sequence = -1;
        altIndex = -1;
    }

    /**
     * Clears the group, so setSequence must follow before anything draws, and sets stopped, which
     * keeps advanceFrame from moving frames.
     */
    public final void setSprite(int index) {
        sequence = -1;
        spriteIndex = index;
        stopped = true;
    }

    /**
     * Bit 0x100 or 0x200 freezes the current frame; the low bits of flags reach paintGroupFrame as
     * mirror bits.
     */
    public final void update() {
        if ((flags & 0x100) != 0) {
            return;
        }
        if ((flags & 0x200) == 0) {
            advanceFrame();
        }
    }

    public final void paint(Graphics g) {
        drawFrame(g, spriteIndex);
    }

    /**
     * The alternate sprite is drawn with this instance's group and frame, so its group tables must
     * cover them.
     */
    public final void paintWithAlt(Graphics g, boolean alt) {
        int target = spriteIndex;
        if (alt && altIndex != -1) {
            target = altIndex;
        }
        drawFrame(g, target);
    }

    private void drawFrame(Graphics g, int index) {
        if (index == -1) {
            return;
        }
        if (FlightCanvas.sprites == null) {
            return;
        }
        if (FlightCanvas.sprites[index] == null) {
            return;
        }
        if (sequence == -1) {
            return;
        }
        FlightCanvas.sprites[index].paintGroupFrame(g, sequence, frame, x >> 10, y >> 10, flags);
    }

    public final void setSequence(short group) {
        // Asking for the group already playing keeps its current frame and timing.
        if (group == sequence) {
            return;
        }
        sequence = group;
        reset();
    }

    public final void reset() {
        elapsed = 0;
        frame = 0;
        frameTick = 0;
    }

    private void advanceFrame() {
        if (spriteIndex == -1) {
            return;
        }
        if (FlightCanvas.sprites == null) {
            return;
        }
        if (FlightCanvas.sprites[spriteIndex] == null) {
            return;
        }
        if (sequence == -1) {
            return;
        }
        if (stopped) {
            return;
        }

        // A zero duration (a stored 255) holds this frame indefinitely. With duration 3, frameTick
        // counts 1, 2, 3 and the third call moves on, wrapping to frame 0 after the group's last
        // frame.
        short duration = FlightCanvas.sprites[spriteIndex].groupDurations[sequence][frame];
        if (duration == 0) {
            elapsed = 0;
            return;
        }

        elapsed++;
        frameTick++;
        if (frameTick >= duration) {
            frameTick = 0;
            frame++;

            if (frame >= FlightCanvas.sprites[spriteIndex].groupFrameCounts[sequence]) {
                elapsed = 0;
                frame = 0;
                frameTick = 0;
            }
        }
    }

    /**
     * setPosition(3, 5) stores 3072 and 5120, which drawFrame shifts back to 3 and 5.
     */
    public final void setPosition(int xi, int yi) {
        x = xi << 10;
        y = yi << 10;
    }

    /**
     * Writes into the shared SpriteData, so every animator using this sprite index sees the new
     * image frame.
     */
    public final void setImageFrame(int imageFrame) {
        FlightCanvas.sprites[spriteIndex].imageFrame = imageFrame;
    }
}
