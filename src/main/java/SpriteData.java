/*
 * Parses one packed sprite description and paints it through an ImageSet. The data defines image
 * regions, frames built from regions or nested frames at offsets, and groups that list frames with
 * per-step offsets, durations and flip bits. Painting runs paintGroupFrame, then paintPart and
 * paintFrameAt, which visits each part and either cuts a region out of imageSet or recurses into a
 * nested frame. load must run before painting, and loadImages must supply imageSet before any
 * region is drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteData {
    public short flags;
    public short regionCount;
    public short[] regionX;
    public short[] regionY;
    public byte[] regionWidth;
    public byte[] regionHeight;
    public short frameCount;
    public short[] frameXs16;
    public byte[] frameXs;
    public short[] frameYs16;
    public byte[] frameYs;
    public short[] frameWidths;
    public short[] frameHeights;
    public short[] partCounts;
    public short[][] partIndices;
    public short[][] partOffsetX16;
    public byte[][] partOffsetX;
    public short[][] partOffsetY16;
    public byte[][] partOffsetY;
    public byte[][] partFlags;
    public short groupCount;
    public short[] groupFrameCounts;
    public short[][] frameIndices;
    public short[][] groupXs;
    public short[][] groupYs;
    public short[][] groupDurations;
    public byte[][] groupFlags;
    public short sequenceCount;
    public short[][] sequenceTable;
    /**
     * Row of sequenceTable that drawRegion uses; row 0 is the identity mapping built by load.
     */
    public short currentSequence;
    /**
     * Image frame that drawRegion selects in imageSet before each cut; Animator.setImageFrame
     * writes it.
     */
    public int imageFrame;
    public ImageSet imageSet;

    public SpriteData() {
    }

    /**
     * Drops every table from an earlier load so they can be collected before new ones are
     * allocated; imageSet is kept.
     */
    private void releaseArrays() {
        regionX = null;
        regionY = null;
        regionWidth = null;
        regionHeight = null;
        frameWidths = null;
        frameHeights = null;

        frameXs16 = null;
        frameXs = null;
        frameYs16 = null;
        frameYs = null;

        partIndices = null;

        partOffsetX16 = null;
        partOffsetX = null;
        partOffsetY16 = null;
        partOffsetY = null;
        partFlags = null;

        groupFrameCounts = null;
        frameIndices = null;
        groupXs = null;
        groupYs = null;
        groupDurations = null;
        groupFlags = null;

        partCounts = null;
    }

    private void releaseImages() {
        imageSet = null;
    }

    // flag bits select between 8-bit and 16-bit storage for each table
    public final void load(byte[] data, int pos) {
        releaseArrays();

        // Field order must match the stream exactly, since one misread width shifts every later
        // field. Bit 4 widens region count and sequence entries, 1 and 2 widen region X and Y, and
        // 256 and 512 omit region widths and heights. 8 widens frame count and group frame
        // indices, 4096 and 8192 widen frame and group X and Y, and 16384 and 32768 widen part
        // offsets. 128 adds frame sizes, 64 adds part and group flip bytes, and 32 adds group
        // offsets.
        flags = FlightCanvas.readShortLE(data, pos);
        pos += 2;

        if ((flags & 4) == 0) {
            regionCount = FlightCanvas.unsignedByte(data, pos++);
        } else {
            regionCount = FlightCanvas.readShortLE(data, pos);
            pos += 2;
        }

        regionX = new short[regionCount];
        regionY = new short[regionCount];
        regionWidth = new byte[regionCount];
        regionHeight = new byte[regionCount];

        for (int i = 0; i < regionCount; i++) {
            if ((flags & 1) == 0) {
                regionX[i] = FlightCanvas.unsignedByte(data, pos++);
            } else {
                regionX[i] = FlightCanvas.readShortLE(data, pos);
                pos += 2;
            }
        }

        for (int i = 0; i < regionCount; i++) {
            if ((flags & 2) == 0) {
                regionY[i] = FlightCanvas.unsignedByte(data, pos++);
            } else {
                regionY[i] = FlightCanvas.readShortLE(data, pos);
                pos += 2;
            }
        }

        for (int i = 0; i < regionCount; i++) {
            if ((flags & 256) == 0) {
                regionWidth[i] = (byte) FlightCanvas.unsignedByte(data, pos++);
            }
        }

        for (int i = 0; i < regionCount; i++) {
            if ((flags & 512) == 0) {
                regionHeight[i] = (byte) FlightCanvas.unsignedByte(data, pos++);
            }
        }

        if ((flags & 8) == 0) {
            frameCount = FlightCanvas.unsignedByte(data, pos++);
        } else {
            frameCount = FlightCanvas.readShortLE(data, pos);
            pos += 2;
        }

        // Only one array of each 8-bit/16-bit pair is allocated; the getters test the same bits to
        // pick it, and the other stays null.
        if ((flags & 4096) == 0) {
            frameXs = new byte[frameCount];
        } else {
            frameXs16 = new short[frameCount];
        }

        if ((flags & 8192) == 0) {
            frameYs = new byte[frameCount];
        } else {
            frameYs16 = new short[frameCount];
        }

        frameWidths = new short[frameCount];
        frameHeights = new short[frameCount];
        partCounts = new short[frameCount];
        partIndices = new short[frameCount][];
        partFlags = new byte[frameCount][];

        if ((flags & 16384) == 0) {
            partOffsetX = new byte[frameCount][];
        } else {
            partOffsetX16 = new short[frameCount][];
        }

        if ((flags & 32768) == 0) {
            partOffsetY = new byte[frameCount][];
        } else {
            partOffsetY16 = new short[frameCount][];
        }

        // Without bit 128 every frame's width and height stay 0, and paintFrameAt's mirror and
        // vertical-flip placement then uses 0.
        if ((flags & 128) != 0) {
            for (int i = 0; i < frameCount; i++) {
                if ((flags & 1024) == 0) {
                    frameWidths[i] = ((byte) FlightCanvas.unsignedByte(data, pos++));
                } else {
                    frameWidths[i] = FlightCanvas.readShortLE(data, pos);
                    pos += 2;
                }
            }

            for (int i = 0; i < frameCount; i++) {
                if ((flags & 2048) == 0) {
                    frameHeights[i] = ((byte) FlightCanvas.unsignedByte(data, pos++));
                } else {
                    frameHeights[i] = FlightCanvas.readShortLE(data, pos);
                    pos += 2;
                }
            }
        }

        for (int i = 0; i < frameCount; i++) {
            if ((flags & 4096) == 0) {
                // 8-bit frame origins are taken straight from the signed byte, so they range from
                // -128 to 127.
                frameXs[i] = data[pos++];
            } else {
                frameXs16[i] = FlightCanvas.readShortLE(data, pos);
                pos += 2;
            }
        }

        for (int i = 0; i < frameCount; i++) {
            if ((flags & 8192) == 0) {
                frameYs[i] = data[pos++];
            } else {
                frameYs16[i] = FlightCanvas.readShortLE(data, pos);
                pos += 2;
            }
        }

        // A frame's part count is always one byte whatever the flags; the per-part arrays sized
        // here are filled by the passes below.
        for (int i = 0; i < frameCount; i++) {
            partCounts[i] = FlightCanvas.unsignedByte(data, pos++);
            partIndices[i] = new short[partCounts[i]];
            if ((flags & 16384) == 0) {
                partOffsetX[i] = new byte[partCounts[i]];
            } else {
                partOffsetX16[i] = new short[partCounts[i]];
            }
            if ((flags & 32768) == 0) {
                partOffsetY[i] = new byte[partCounts[i]];
            } else {
                partOffsetY16[i] = new short[partCounts[i]];
            }
            partFlags[i] = new byte[partCounts[i]];
        }

        if ((flags & 64) != 0) {
            for (int i = 0; i < frameCount; i++) {
                for (int j = 0; j < partCounts[i]; j++) {
                    partFlags[i][j] = data[pos++];
                }
            }
        }

        // Part indices are always 16-bit; bit 4 of the part's flag byte decides whether one names
        // a region or another frame.
        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < partCounts[i]; j++) {
                partIndices[i][j] = FlightCanvas.readShortLE(data, pos);
                pos += 2;
            }
        }

        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < partCounts[i]; j++) {
                if ((flags & 16384) == 0) {
                    // The (byte) cast makes the offset signed: a value of 250 becomes -6.
                    partOffsetX[i][j] = (byte) FlightCanvas.unsignedByte(data, pos++);
                } else {
                    partOffsetX16[i][j] = FlightCanvas.readShortLE(data, pos);
                    pos += 2;
                }
            }
        }

        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < partCounts[i]; j++) {
                if ((flags & 32768) == 0) {
                    partOffsetY[i][j] = (byte) FlightCanvas.unsignedByte(data, pos++);
                } else {
                    partOffsetY16[i][j] = FlightCanvas.readShortLE(data, pos);
                    pos += 2;
                }
            }
        }

        // Groups are what Animator plays: each step holds a frame index, a duration and an
        // optional offset and flip byte.
        groupCount = FlightCanvas.unsignedByte(data, pos++);

        groupFrameCounts = new short[groupCount];
        frameIndices = new short[groupCount][];
        groupXs = new short[groupCount][];
        groupYs = new short[groupCount][];
        groupDurations = new short[groupCount][];
        groupFlags = new byte[groupCount][];

        for (int i = 0; i < groupCount; i++) {
            groupFrameCounts[i] = FlightCanvas.unsignedByte(data, pos++);

            groupXs[i] = new short[groupFrameCounts[i]];
            groupYs[i] = new short[groupFrameCounts[i]];
            groupDurations[i] = new short[groupFrameCounts[i]];
            groupFlags[i] = new byte[groupFrameCounts[i]];
            frameIndices[i] = new short[groupFrameCounts[i]];
        }

        for (int i = 0; i < groupCount; i++) {
            for (int j = 0; j < groupFrameCounts[i]; j++) {
                if ((flags & 8) == 0) {
                    frameIndices[i][j] = FlightCanvas.unsignedByte(data, pos++);
                } else {
                    frameIndices[i][j] = FlightCanvas.readShortLE(data, pos);
                    pos += 2;
                }
            }
        }

        for (int i = 0; i < groupCount; i++) {
            for (int j = 0; j < groupFrameCounts[i]; j++) {
                // A stored 255 becomes 0, which Animator.advanceFrame treats as a step that never
                // ends.
                groupDurations[i][j] = FlightCanvas.unsignedByte(data, pos++);
                if (groupDurations[i][j] == 255) {
                    groupDurations[i][j] = 0;
                }
            }
        }

        // Without bit 32 group offsets stay 0, so frames draw at the animator's position unmoved.
        if ((flags & 32) != 0) {
            for (int i = 0; i < groupCount; i++) {
                for (int j = 0; j < groupFrameCounts[i]; j++) {
                    if ((flags & 4096) == 0) {
                        groupXs[i][j] = data[pos++];
                    } else {
                        groupXs[i][j] = FlightCanvas.readShortLE(data, pos);
                        pos += 2;
                    }
                }
            }

            for (int i = 0; i < groupCount; i++) {
                for (int j = 0; j < groupFrameCounts[i]; j++) {
                    if ((flags & 8192) == 0) {
                        groupYs[i][j] = data[pos++];
                    } else {
                        groupYs[i][j] = FlightCanvas.readShortLE(data, pos);
                        pos += 2;
                    }
                }
            }
        }

        // Bit 64 also supplies one flip byte per group step; without it they stay 0 and leave the
        // caller's transform unchanged.
        if ((flags & 64) != 0) {
            for (int i = 0; i < groupCount; i++) {
                for (int j = 0; j < groupFrameCounts[i]; j++) {
                    if ((flags & 64) != 0) {
                        groupFlags[i][j] = data[pos++];
                    }
                }
            }
        }

        // The count is read as a signed byte and the table gets an extra row: row 0 maps each
        // region to itself, and rows 1..sequenceCount hold stored remappings, one entry per
        // region.
        sequenceCount = data[pos++];

        sequenceTable = new short[sequenceCount + 1][regionCount];

        for (int i = 0; i < regionCount; i++) {
            sequenceTable[0][i] = (short) i;
        }

        for (int i = 1; i <= sequenceCount; i++) {
            for (int j = 0; j < regionCount; j++) {
                if ((flags & 4) == 0) {
                    sequenceTable[i][j] = FlightCanvas.unsignedByte(data, pos++);
                } else {
                    sequenceTable[i][j] = FlightCanvas.readShortLE(data, pos);
                    pos += 2;
                }
            }
        }
    }

    public final void loadImages(byte[] data, int pos) {
        releaseImages();
        imageSet = new ImageSet();
        imageSet.load(data, pos);
    }

    /**
     * The step's flip byte is XORed into the transform, so a step flagged 1 mirrors an unmirrored
     * sprite and unmirrors one the caller already mirrored.
     */
    public final void paintGroupFrame(Graphics g, int group, int frame, int x, int y, int transform) {
        paintPart(g, frameIndices[group][frame], x + groupXs[group][frame], y + groupYs[group][frame], transform ^ groupFlags[group][frame]);
    }

    public final void paintPart(Graphics g, int partIndex, int x, int y, int transform) {
        paintFrameAt(g, partIndex, x, y, transform, true);
    }

    /**
     * With fromOrigin true, as paintPart always passes, x and y are the frame's origin and the stored
     * frame X and Y are subtracted to reach its top-left; with false they are added first and
     * cancel out. In clipMode 1 the canvas clip is captured once for all the frame's regions and
     * restored at the end.
     */
    private void paintFrameAt(Graphics g, int frame, int x, int y, int transform, boolean fromOrigin) {
        if (ImageSet.clipMode == 1) {
            ImageSet.clipLeft = g.getClipX();
            ImageSet.clipRight = ImageSet.clipLeft + g.getClipWidth();
            ImageSet.clipTop = g.getClipY();
            ImageSet.clipBottom = ImageSet.clipTop + g.getClipHeight();
        }

        if (!fromOrigin) {
            x += getFrameX(frame);
            y += getFrameY(frame);
        }

        int startX;
        if ((transform & 1) == 0) {
            startX = x - getFrameX(frame);
        } else {
            startX = x - frameWidths[frame] + getFrameX(frame);
        }

        // A vertical flip reflects the frame about y, as the horizontal mirror does about x.
        int startY;
        if ((transform & 2) == 0) {
            startY = y - getFrameY(frame);
        } else {
            startY = y - frameHeights[frame] + getFrameY(frame);
        }

        byte[] partFlagRow = partFlags[frame];
        short[] partIdx = partIndices[frame];

        // Parts are visited last to first, so part 0 is drawn last and ends up on top.
        for (int n = partCounts[frame] - 1; n >= 0; n--) {
            int drawX;
            // A horizontal mirror reflects the frame about x: with frame X 0, width 40 and x =
            // 100, startX is 60, and a 10-wide region at offset 5 lands at 60 + 40 - 5 - 10 = 85,
            // covering 85..94 instead of 105..114.
            if ((transform & 1) == 0) {
                drawX = startX + partOffsetXAt(frame, n);
            } else {
                drawX = startX + frameWidths[frame] - partOffsetXAt(frame, n);
                // Nested frames skip the width subtraction because their own paintFrameAt call
                // mirrors with their own frame width.
                if ((partFlagRow[n] & 4) == 0) {
                    drawX -= regionWidth[partIdx[n]];
                }
            }

            int drawY;
            if ((transform & 2) == 0) {
                drawY = startY + partOffsetYAt(frame, n);
            } else {
                drawY = startY + frameHeights[frame] - partOffsetYAt(frame, n);
                if ((partFlagRow[n] & 4) == 0) {
                    drawY -= regionHeight[partIdx[n]];
                }
            }

            // flag bit 4 marks a nested frame instead of an image region
            if ((partFlagRow[n] & 4) == 0) {
                drawRegion(g, partIdx[n], drawX, drawY, transform ^ partFlagRow[n]);
            } else {
                paintPart(g, partIdx[n], drawX, drawY, transform ^ partFlagRow[n]);
            }
        }

        if (ImageSet.clipMode == 1) {
            g.setClip(ImageSet.clipLeft, ImageSet.clipTop, ImageSet.clipRight - ImageSet.clipLeft, ImageSet.clipBottom - ImageSet.clipTop);
        }
    }

    private void drawRegion(Graphics g, int part, int x, int y, int transform) {
        // The part index passes through the currentSequence row before selecting a region, so one
        // frame layout can show different regions per sequence.
        short region = sequenceTable[currentSequence][part];
        short srcX = regionX[region];
        short srcY = regionY[region];
        byte width = regionWidth[region];
        byte height = regionHeight[region];

        // Only bits 1 and 2 of the combined transform reach ImageSet, as its horizontal and
        // vertical mirror bits.
        byte mirror = 0;
        if ((transform & 1) != 0) {
            mirror = 1;
        }
        if ((transform & 2) != 0) {
            mirror |= 2;
        }

        // Every region cut reselects imageFrame, which decodes that image on first use.
        imageSet.setFrame(imageFrame);
        imageSet.drawRegion(g, srcX, srcY, width, height, mirror, x, y, 0);
    }

    public final int getFrameX(int frame) {
        if ((flags & 4096) == 0) {
            return frameXs[frame];
        }
        return frameXs16[frame];
    }

    public final int getFrameY(int frame) {
        if ((flags & 8192) == 0) {
            return frameYs[frame];
        }
        return frameYs16[frame];
    }

    public final int getFrameWidth(int frame) {
        return frameWidths[frame];
    }

    public final int getFrameHeight(int frame) {
        return frameHeights[frame];
    }

    /**
     * The first argument indexes a group and the second a step in it; the result is the size of
     * the frame that step shows.
     */
    public final int getStepWidth(int group, int step) {
        return frameWidths[frameIndices[group][step]];
    }

    public final int getStepHeight(int group, int step) {
        return frameHeights[frameIndices[group][step]];
    }

    private int partOffsetXAt(int frame, int part) {
        if ((flags & 16384) == 0) {
            return partOffsetX[frame][part];
        }
        return partOffsetX16[frame][part];
    }

    private int partOffsetYAt(int frame, int part) {
        if ((flags & 32768) == 0) {
            return partOffsetY[frame][part];
        }
        return partOffsetY16[frame][part];
    }
}
