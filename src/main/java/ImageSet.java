/*
 * Decodes a set of same-sized images from one packed record and draws rectangles cut from them.
 * load reads a header byte, a shared image byte block and per-frame replacement bytes. loadFrame
 * patches a frame's bytes into the shared block, decodes it with Image.createImage and, for
 * mirrored sets, also decodes a row-reversed copy. setFrame decodes lazily and selects
 * currentFrame, which the draw methods use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet {
    public int frameCount;
    public byte flags;
    public boolean mirrored;
    public Image[] frames;
    public Image[] flippedFrames;
    public int currentFrame = -1;
    public byte[] rawData;
    public byte[][] frameData;
    public int dataLength;
    public int frameLength;
    public int flipOffset;
    public byte[] flipTable;
    public int width;
    public int height;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    /**
     * clipMode 2 makes drawRegion read and restore the Graphics clip on every call, and 1 uses
     * bounds the caller stored in the static fields. 0 skips destination clipping and leaves the
     * clip on the last drawn rectangle.
     */
    static final int CLIP_CANVAS = 2;
    public static int clipMode = CLIP_CANVAS;

    public ImageSet() {
    }

    public final void load(byte[] data, int pos) {
        // Header byte: the low four bits give the frame count, bits 0x30 must be zero for the body
        // to be read, and bit 0x80 requests a mirrored copy.
        frameCount = data[pos] & 0xF;
        flags = (byte)(data[pos] & 0x30);

        frames = new Image[frameCount];
        flippedFrames = new Image[frameCount];

        if (flags == 0) {
            mirrored = (data[pos] & 0x80) != 0;

            // Little-endian 32-bit block length, then a 16-bit per-frame patch length; the byte
            // after them is skipped.
            dataLength = ((data[++pos] & 0xFF)) |
                         ((data[++pos] & 0xFF) << 8) |
                         ((data[++pos] & 0xFF) << 16) |
                         ((data[++pos] & 0xFF) << 24);

            frameLength = ((data[++pos] & 0xFF)) |
                          ((data[++pos] & 0xFF) << 8);
            pos++;

            rawData = new byte[dataLength];
            for (int i = 0; i < dataLength; i++) {
                rawData[i] = data[pos++];
            }

            width = ((rawData[18] & 0xFF) << 8) | (rawData[19] & 0xFF);
            height = ((rawData[22] & 0xFF) << 8) | (rawData[23] & 0xFF);

            if (frameCount > 1) {
                frameData = new byte[frameCount][frameLength];

                // Frame 0's patch is the bytes already in the block at offset 33, saved so they
                // can be restored after other frames are patched in.
                for (int i = 0; i < frameLength; i++) {
                    frameData[0][i] = rawData[33 + i];
                }
                for (int i = 1; i < frameCount; i++) {
                    for (int j = 0; j < frameLength; j++) {
                        frameData[i][j] = data[pos++];
                    }
                }
            }

            if (mirrored) {
                flipOffset = ((data[pos] & 0xFF)) | ((data[pos + 1] & 0xFF) << 8);
                pos += 2;

                flipTable = new byte[8];
                for (int i = 0; i < 8; i++) {
                    flipTable[i] = data[pos++];
                }
            }
        }

        // Single-frame sets decode at once and drop their raw bytes; multi-frame sets need rawData
        // until every frame that will be shown is decoded.
        if (frameCount == 1) {
            setFrame(0);
            releaseData();
        }
    }

    public final void setFrame(int i) {
        if (i >= frameCount) {
            return;
        }
        if (frames[i] == null) {
            loadFrame(i);
        }
        currentFrame = i;
    }

    /**
     * Frames share rawData, so each decode first overwrites the patch area with frame i's bytes;
     * the decoded Image is cached.
     */
    private void loadFrame(int i) {
        if (i >= frameCount) {
            return;
        }
        if (frameCount > 1) {
            for (int j = 0; j < frameLength; j++) {
                rawData[33 + j] = frameData[i][j];
            }
        }
        frames[i] = Image.createImage(rawData, 0, dataLength);
        if (mirrored) {
            // mirrored copy: reverse the bytes of each row, skipping one leading byte per row
            byte[] flipped = new byte[dataLength];
            System.arraycopy(rawData, 0, flipped, 0, dataLength);
            int offset = flipOffset;
            for (int y = 0; y < height; y++) {
                offset++;
                // Swaps width / 2 byte pairs: with width 4 a row a b c d becomes d c b a, and an
                // odd width keeps its middle byte.
                for (int x = 0; x < width / 2; x++) {
                    byte tmp = flipped[offset + x];
                    flipped[offset + x] = flipped[(offset + width) - 1 - x];
                    flipped[(offset + width) - 1 - x] = tmp;
                }
                offset += width;
            }
            for (int j = 0; j < 8; j++) {
                flipped[dataLength - 12 - 8 + j] = flipTable[j];
            }
            flippedFrames[i] = Image.createImage(flipped, 0, dataLength);
        }
    }

    public final void drawCurrent(Graphics g, int x, int y, int anchor) {
        g.drawImage(frames[currentFrame], x, y, anchor);
    }

    public final void drawRegion(Graphics g, int x, int y, int w, int h, int transform, int destX, int destY, int anchor) {
        // Trims the source rectangle to the image: x = -3, w = 10 on a 20-wide image becomes x =
        // 0, w = 7.
        if (x >= width) {
            return;
        }
        if (y >= height) {
            return;
        }
        if (x + w <= 0) {
            return;
        }
        if (y + h <= 0) {
            return;
        }

        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (x + w >= width) {
            w = width - x;
        }
        if (y + h >= height) {
            h = height - y;
        }

        if (clipMode == CLIP_CANVAS) {
            clipLeft = g.getClipX();
            clipRight = clipLeft + g.getClipWidth();
            clipTop = g.getClipY();
            clipBottom = clipTop + g.getClipHeight();
        }

        if (clipMode != 0) {
            if (destX >= clipRight || destX + w < clipLeft || destY >= clipBottom || destY + h < clipTop) {
                return;
            }
            // With a horizontal mirror, trimming the destination's left removes source columns
            // from the right, so x moves only when unmirrored; the right edge is the reverse. Rows
            // are always drawn unmirrored, so trimming the top moves y and the bottom does not.
            if (destX < clipLeft) {
                int diff = clipLeft - destX;
                w -= diff;
                destX = clipLeft;
                if ((transform & 1) == 0) {
                    x += diff;
                }
            }
            if (destX + w > clipRight) {
                int diff = (destX + w) - clipRight;
                w -= diff;
                if ((transform & 1) != 0) {
                    x += diff;
                }
            }
            if (destY < clipTop) {
                int diff = clipTop - destY;
                h -= diff;
                destY = clipTop;
                y += diff;
            }
            if (destY + h > clipBottom) {
                int diff = (destY + h) - clipBottom;
                h -= diff;
            }
        }

        g.setClip(destX, destY, w, h);

        // The whole image is drawn offset so the rectangle lands at the destination and the clip
        // hides the rest. In the flipped image the region starts width - w - x from the left:
        // width 20, x 2, w 5 puts it at columns 13..17, drawn at destX - 13.
        if ((transform & 1) != 0) {
            g.drawImage(flippedFrames[currentFrame], destX - (width - w - x), destY - y, anchor);
        } else {
            g.drawImage(frames[currentFrame], destX - x, destY - y, anchor);
        }

        if (clipMode == CLIP_CANVAS) {
            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        }
    }

    public final void releaseData() {
        frameData = null;
        rawData = null;
    }
}
