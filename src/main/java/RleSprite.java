/*
 * Loads a run-length-encoded sprite sheet from a stream and draws its frames. load reads the
 * palettes, the per-frame sizes and offsets, and the packed run bytes. Each frame is decoded into
 * an RGB Image only the first time it is drawn for the current palette, then kept in a per-palette
 * cache. Drawing goes through drawClippedImage, which maps the transform code through
 * transformOrder and clips to the TileMap buffer. selectPalette chooses which palette and cache
 * slots are used.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RleSprite {

    /**
     * Count of low bits in each run byte that hold the palette index; the bits above them hold the
     * run length minus one.
     */
    private byte shift;
    private byte paletteCount;
    private short paletteSize;
    private int[] palette;
    private short frameCount;
    private short[] frameSizes;
    /**
     * Has frameCount + 1 entries: the runs of frame i sit in pixelData from frameOffsets[i] up to
     * frameOffsets[i + 1], and the last entry is the total run byte count.
     */
    private int[] frameOffsets;
    private byte[] pixelData;
    private int runMask;
    private int colorMask;
    private int paletteBase;
    private int frameBase;
    /**
     * One slot per frame per palette, indexed frameBase + frame and filled lazily by drawFrame.
     */
    private Image[] frameImages;
    private int frameWidth;
    private int frameHeight;
    /**
     * Reused for every frame under 5000 pixels, so each such decode overwrites the pixels of the
     * previous one.
     */
    private static int[] sharedBuffer;
    private static int[] decodeBuffer;
    public static final int[] transformOrder;

    private void selectPalette(int index) {
        if (index >= 0 && index < paletteCount) {
            // Example: with paletteSize 16, index 2 gives paletteBase 32, so colours come from
            // palette[32..47], and frameBase 2 * frameCount selects that palette's block of cached
            // images.
            paletteBase = index * paletteSize;
            frameBase = index * frameCount;
        } else {
            throw new IllegalArgumentException("Pallette index is illegal!");
        }
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor,
            int transform) {
        try {
            // frameSizes holds width and height pairs, so frame f has its width at 2f and its
            // height at 2f + 1.
            this.frameWidth = this.frameSizes[frame << 1];
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.frameHeight = this.frameSizes[(frame << 1) + 1];

        // A cached image is reused, so a frame is decoded once per palette.
        if (this.frameImages[this.frameBase + frame] == null) {
            this.frameImages[this.frameBase + frame] = this.createFrameImage(
                    frame, this.frameWidth, this.frameHeight);
        }

        drawClippedImage(g, this.frameImages[this.frameBase + frame], 0, 0,
                this.frameWidth, this.frameHeight, x, y, anchor, transform);
    }

    private Image createFrameImage(int frame, int width, int height) {
        this.decodeFrame(frame, width * height);
        return Image.createRGBImage(decodeBuffer, width, height, true);
    }

    public final int getFrameWidth(int frame) {
        return this.frameSizes[frame << 1];
    }

    public final int getFrameHeight(int frame) {
        return this.frameSizes[(frame << 1) + 1];
    }

    /**
     * Expands the frame's runs into decodeBuffer. pixCount first selects the shared or a new
     * buffer, then is reset and reused as the write position.
     */
    private void decodeFrame(int frame, int pixCount) {
        if (pixCount < 5000) {
            decodeBuffer = sharedBuffer;
        } else {
            decodeBuffer = new int[pixCount];
        }

        pixCount = 0;

        int color;
        for (int offset = this.frameOffsets[frame]; offset < this.frameOffsets[frame + 1]; ++offset) {
            color = 0;
            // high bits hold the run length minus one, low bits the palette entry
            int runLength = ((this.pixelData[offset] >> this.shift) & this.runMask) + 1;

            try {
                color = this.palette[this.paletteBase + (this.pixelData[offset] & this.colorMask)];
            } catch (Exception e) {
                e.printStackTrace();
            }

            while (runLength-- > 0) {
                decodeBuffer[pixCount++] = color;
            }
        }
    }

    public static RleSprite load(DataInputStream dis) throws Exception {
        RleSprite rsprite = new RleSprite();
        // The leading byte is read and discarded.
        dis.readByte();
        rsprite.shift = dis.readByte();
        rsprite.paletteCount = dis.readByte();
        rsprite.paletteSize = dis.readShort();
        rsprite.palette = new int[rsprite.paletteSize];

        int i;
        for (i = 0; i < rsprite.paletteSize; ++i) {
            rsprite.palette[i] = dis.readInt();
        }

        rsprite.frameCount = dis.readShort();
        rsprite.frameSizes = new short[rsprite.frameCount << 1];

        for (i = 0; i < rsprite.frameCount; ++i) {
            rsprite.frameSizes[i << 1] = dis.readShort();
            rsprite.frameSizes[(i << 1) + 1] = dis.readShort();
        }

        rsprite.frameOffsets = new int[rsprite.frameCount + 1];

        for (i = 0; i < rsprite.frameOffsets.length; ++i) {
            rsprite.frameOffsets[i] = dis.readInt();
        }

        // The final offset gives the total length of the run data for all frames.
        rsprite.pixelData = new byte[rsprite.frameOffsets[rsprite.frameCount]];
        dis.readFully(rsprite.pixelData);
        // Example with shift 5: runMask is 7 and colorMask is 31. A byte of 69 gives a run of ((69
        // >> 5) & 7) + 1 = 3 pixels of palette entry 69 & 31 = 5. For negative bytes, the mask
        // removes the sign bits that >> copies in.
        rsprite.runMask = 255 >> rsprite.shift;
        rsprite.colorMask = ~(-1 << rsprite.shift);
        // Starting at palette 0 sets paletteBase and frameBase to zero before any draw.
        rsprite.selectPalette(0);
        rsprite.frameImages = new Image[rsprite.frameCount
                * rsprite.paletteCount];
        return rsprite;
    }

    /**
     * Drops every array and cached image, so the sprite can't be drawn or decoded afterwards.
     */
    public final void release() {
        this.palette = null;
        this.frameSizes = null;
        this.frameOffsets = null;
        this.pixelData = null;

        for (int i = 0; i < this.frameImages.length; ++i) {
            this.frameImages[i] = null;
        }

        this.frameImages = null;
        System.gc();
    }

    private static void drawClippedImage(Graphics g, Image img, int srcX, int srcY,
            int width, int height, int x, int y, int anchor, int trans) {
        // The caller's transform code is used as an index into transformOrder, and the value found
        // there is passed to drawRegion.
        int transform = transformOrder[trans];

        if (srcX < 0) {
            srcX = 0;
        }

        if (srcY < 0) {
            srcY = 0;
        }

        // Shrinks the region so it stays inside the image: an image 16 wide with srcX 0 and width
        // 20 ends with width 16.
        if (srcX + width > img.getWidth()) {
            width -= srcX + width - img.getWidth();
        }

        if (srcY + height > img.getHeight()) {
            height -= srcY + height - img.getHeight();
        }

        // The clip is set to the whole TileMap buffer before drawing, so a clip left by earlier
        // drawing can't cut the frame, and is set again afterwards for later callers.
        g.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
        g.drawRegion(img, srcX, srcY, width, height, transform, x, y, anchor);
        g.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
    }

    static {
        sharedBuffer = new int[5000];
        transformOrder = new int[] { 0, 6, 3, 5, 2, 1, 7, 4 };
    }
}
