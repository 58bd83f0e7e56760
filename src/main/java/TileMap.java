/*
 * Loads one level from /res/map.bin and draws it as a scrolling tile map on a 240x320 screen.
 * loadLevel reads the map layers and the tile and object sprite sets, then calls initBuffer to
 * size an off-screen image slightly larger than the screen. updateView keeps that image filled by
 * rendering only the tile columns and rows that have just come into view. Their positions wrap
 * modulo the buffer size, so new tiles overwrite ones that scrolled away. drawScreen then copies
 * the buffer to the screen in up to four pieces. loadLevel must run before updateView(…, true),
 * and that before drawScreen. getTileAttribute answers per-tile attribute queries.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    public static int bufferWidth;
    public static int bufferHeight;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int mapCols;
    public static int mapRows;
    public static byte tileWidth;
    public static byte tileHeight;
    /**
     * Number of layers renderTiles walks for each cell: base, overlay, then attribute.
     */
    public static int layerCount = 3;
    public static byte[] baseLayer;
    public static byte[] overlayLayer;
    public static byte[] attributeLayer;
    public static int firstCol;
    public static int lastCol;
    public static int firstRow;
    public static int lastRow;
    private static byte animSetCount;
    private static RleSprite[] animSets;
    /**
     * Byte pairs of (sprite set index, frame index), reached through animIndexes.
     */
    private static byte[] animRefs;
    /**
     * Byte pairs per base-layer tile id: a reference into animRefs, then a transform code.
     */
    private static byte[] animIndexes;
    private static byte objectSetCount;
    private static RleSprite[] objectSets;
    private static byte[] objectRefs;
    private static byte[] objectIndexes;
    public static byte screenTilesX;
    public static byte screenTilesY;
    /**
     * When true, drawScreen copies the prerendered buffer; when false, it draws the base layer
     * straight to the screen with drawAnimations.
     */
    public static boolean useSplitDraw = true;

    public static void loadLevel(int levelIndex) {
        DataInputStream mapStream = null;
        try {
            mapStream = new DataInputStream(
                    "".getClass().getResourceAsStream("/res/map.bin"));
            // The file begins with tables of offsets, each preceded by its entry count. Each
            // section of the file uses the same layout: a count byte, count + 1 int offsets, then
            // the records.
            int offsetTableLen = mapStream.readByte();
            int[] levelOffsets = new int[offsetTableLen + 1];

            for (int i = 0; i < levelOffsets.length; ++i) {
                levelOffsets[i] = mapStream.readInt();
            }

            int mapOffsetCount = mapStream.readByte();
            int[] mapOffsets = new int[mapOffsetCount + 1];

            for (int i = 0; i < mapOffsets.length; ++i) {
                mapOffsets[i] = mapStream.readInt();
            }

            // Offsets are relative to the end of the table, so skipping mapOffsets[levelIndex]
            // lands on the start of the chosen level.
            mapStream.skipBytes(mapOffsets[levelIndex]);
            // Masking with 255 reads the dimensions as unsigned, so maps up to 255 tiles per side
            // are possible.
            mapCols = mapStream.readByte() & 255;
            mapRows = mapStream.readByte() & 255;
            tileWidth = mapStream.readByte();
            tileHeight = mapStream.readByte();
            mapPixelWidth = (short)(mapCols * tileWidth);
            mapPixelHeight = (short)(mapRows * tileHeight);
            byte tileset = mapStream.readByte();
            byte objectSet = mapStream.readByte();
            // All three layers are row-major arrays of one byte per cell, indexed row * mapCols +
            // col.
            baseLayer = new byte[mapCols * mapRows];
            mapStream.readFully(baseLayer);
            overlayLayer = new byte[mapCols * mapRows];
            mapStream.readFully(overlayLayer);
            attributeLayer = new byte[mapCols * mapRows];
            mapStream.readFully(attributeLayer);

            // The checks run in sequence on the same cell, and none of the new values (12, 10, 13,
            // 0) is matched by a later check, so each cell is rewritten at most once. Empty cells
            // (-1) become 0.
            for (int i = 0; i < attributeLayer.length; ++i) {
                if (attributeLayer[i] == 2) {
                    attributeLayer[i] = 12;
                }

                if (attributeLayer[i] == 3) {
                    attributeLayer[i] = 10;
                }

                if (attributeLayer[i] == 4) {
                    attributeLayer[i] = 13;
                }

                if (attributeLayer[i] == -1) {
                    attributeLayer[i] = 0;
                }
            }

            // Skips the remaining level records, assuming the chosen one took exactly up to
            // mapOffsets[levelIndex + 1], so the stream reaches the tileset section.
            mapStream.skipBytes(mapOffsets[mapOffsetCount] - mapOffsets[levelIndex + 1]);
            byte tilesetOffsetCount = mapStream.readByte();
            int[] tilesetOffsets = new int[tilesetOffsetCount + 1];

            for (int i = 0; i < tilesetOffsets.length; ++i) {
                tilesetOffsets[i] = mapStream.readInt();
            }

            mapStream.skipBytes(tilesetOffsets[tileset]);
            animSetCount = mapStream.readByte();
            animSets = new RleSprite[animSetCount];

            for (int i = 0; i < animSetCount; i++) {
                animSets[i] = RleSprite.load(mapStream);
            }

            int animRefLen = mapStream.readByte() & 255;
            // The stored count is a number of pairs, hence the doubled length.
            animRefs = new byte[animRefLen << 1];
            mapStream.readFully(animRefs);
            int animIndexLen = mapStream.readByte() & 255;
            animIndexes = new byte[animIndexLen << 1];
            mapStream.readFully(animIndexes);
            // Same skip pattern as the level section, leaving the stream at the sprite-set
            // section.
            mapStream.skipBytes(tilesetOffsets[tilesetOffsetCount] - tilesetOffsets[tileset + 1]);
            byte spriteOffsetCount = mapStream.readByte();
            int[] spriteOffsets = new int[spriteOffsetCount + 1];

            for (int i = 0; i < spriteOffsets.length; ++i) {
                spriteOffsets[i] = mapStream.readInt();
            }

            mapStream.skipBytes(spriteOffsets[objectSet]);
            objectSetCount = mapStream.readByte();
            objectSets = new RleSprite[objectSetCount];

            for (int i = 0; i < objectSetCount; ++i) {
                objectSets[i] = RleSprite.load(mapStream);
            }

            int objectRefLen = mapStream.readByte() & 255;
            objectRefs = new byte[objectRefLen << 1];
            mapStream.readFully(objectRefs);
            int objectIndexLen = mapStream.readByte() & 255;
            objectIndexes = new byte[objectIndexLen << 1];
            mapStream.readFully(objectIndexes);
            mapStream.skipBytes(spriteOffsets[spriteOffsetCount] - spriteOffsets[objectSet + 1]);
            // Number of tiles needed to cover the screen when scrolled. Example with tileHeight
            // 24: 320 / 24 = 13, remainder 8 adds one to make 14, and the final increment gives 15
            // to cover a partly visible tile at each edge.
            screenTilesX = (byte)(240 / tileWidth);
            screenTilesY = (byte)(320 / tileHeight);

            if (240 % tileWidth != 0) {
                ++screenTilesX;
            }

            if (320 % tileHeight != 0) {
                ++screenTilesY;
            }

            ++screenTilesX;
            ++screenTilesY;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mapStream != null) {
                mapStream.close();
            }
        } catch (Exception e) {
        }

        initBuffer();
    }

    /**
     * Only drops references and zeroes the map size; the sprites are not released one by one, and
     * the buffer image is kept.
     */
    public static void unload() {
        mapCols = 0;
        mapRows = 0;
        baseLayer = null;
        overlayLayer = null;
        attributeLayer = null;
        int i;
        if (animSets != null) {
            for (i = 0; i < animSetCount; ++i) {
                if (animSets[i] != null) {
                    animSets[i] = null;
                }
            }

            animSets = null;
            animRefs = null;
            animIndexes = null;
        }

        if (objectSets != null) {
            for (i = 0; i < objectSetCount; ++i) {
                if (objectSets[i] != null) {
                    objectSets[i] = null;
                }
            }

            objectSets = null;
            objectRefs = null;
            objectIndexes = null;
        }

        System.gc();
    }

    /**
     * Sizes the wrap-around buffer so it always exceeds the 240x320 screen. Examples: tileWidth 16
     * gives 240 + 16 = 256; tileWidth 18 gives (13 + 2) * 18 = 270; tileHeight 16 gives 320 + 32 =
     * 352.
     */
    private static void initBuffer() {
        if (240 % tileWidth == 0) {
            bufferWidth = 240 + tileWidth;
        } else {
            bufferWidth = (240 / tileWidth + 2) * tileWidth;
        }

        if (320 % tileHeight == 0) {
            bufferHeight = 320 + 2 * tileHeight;
        } else {
            bufferHeight = (320 / tileHeight + 2) * tileHeight;
        }

        // The image is created only on the first call; later calls recompute the sizes and fetch
        // the Graphics of the existing image.
        if (bufferImage == null) {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
        }

        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Works out which tile range the view at (screenX, screenY) covers, then renders only what
     * changed since the last call. Example with tileWidth 16: screenX 40 gives columns 2 to 2 + 15
     * = 17.
     */
    public static void updateView(int screenX, int screenY, boolean init) {
        int startCol = screenX / tileWidth;
        int endCol = startCol + (240 + tileWidth - 1) / tileWidth;
        int startRow = screenY / tileHeight;
        int endRow = startRow + 320 / tileHeight + 1;
        // init renders the whole range and records it, so the checks below find nothing changed on
        // that call.
        if (init) {
            renderTiles(startCol, startRow, endCol, endRow);
            firstCol = startCol;
            firstRow = startRow;
            lastCol = endCol;
            lastRow = endRow;
        }

        if (firstCol != startCol || lastCol != endCol) {
            int drawStart;
            int drawEnd;

            // Scrolled right: only the new columns past the old lastCol are drawn. Example: old
            // 2..17, new 3..18 renders column 18. Scrolled left: the columns before the old
            // firstCol are drawn.
            if (firstCol < startCol) {
                drawStart = lastCol + 1;
                drawEnd = endCol;
            } else {
                drawStart = startCol;
                drawEnd = firstCol - 1;
            }

            // The column strip uses the new row range, and the row strip below uses the new column
            // range, so a diagonal move also fills the corner.
            renderTiles(drawStart, startRow, drawEnd, endRow);
            firstCol = startCol;
            lastCol = endCol;
        }

        if (firstRow != startRow || lastRow != endRow) {
            int drawStart;
            int drawEnd;

            if (firstRow < startRow) {
                drawStart = lastRow + 1;
                drawEnd = endRow;
            } else {
                drawStart = startRow;
                drawEnd = firstRow - 1;
            }

            renderTiles(startCol, drawStart, endCol, drawEnd);
            firstRow = startRow;
            lastRow = endRow;
        }
    }

    // Draws the given tile range into the wrap-around buffer image.
    private static void renderTiles(int startCol, int startRow, int endCol, int endRow) {
        // The range is clamped to the map, so off-map positions stay at the colour they were last
        // drawn with.
        int tile = 0;

        if (startCol < 0) {
            startCol = 0;
        }

        if (startRow < 0) {
            startRow = 0;
        }

        if (endCol >= mapCols) {
            endCol = mapCols - 1;
        }

        if (endRow >= mapRows) {
            endRow = mapRows - 1;
        }

        // Buffer positions are taken modulo the buffer size. Example: bufferWidth 256 with
        // 16-pixel tiles puts column 17 at x 272 % 256 = 16, over column 1's old slot.
        int tileY = startRow * tileHeight % bufferHeight;

        for (int row = startRow; row <= endRow; ++row) {
            int tileX = startCol * tileWidth % bufferWidth;

            for (int col = startCol; col <= endCol; ++col) {
                // Each cell is cleared first, so tiles with transparent pixels don't show whatever
                // was previously drawn in that wrapped slot.
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(tileX, tileY, tileWidth, tileHeight);
                for (int layer = 0; layer < layerCount; ++layer) {
                    int cell = mapCols * row + col;
                    if (layer == 0) {
                        // -1 marks an empty cell; other bytes are read as unsigned tile ids 0 to
                        // 255.
                        tile = baseLayer[cell] != -1
                                ? baseLayer[cell] & 255
                                : baseLayer[cell];
                    } else if (layer == 1) {
                        tile = overlayLayer[cell] != -1
                                ? overlayLayer[cell] & 255
                                : overlayLayer[cell];
                    } else if (layer == 2) {
                        tile = attributeLayer[cell];
                    }

                    // The attribute layer is painted as coloured markers only when Debug.enabled
                    // is true. Otherwise layer 2 matches neither drawing branch and adds nothing.
                    if (Debug.enabled && layer == 2 && tile >= 0) {
                        switch (tile) {
                            case 7:
                                bufferGraphics.setColor(16711680);
                                bufferGraphics.fillRect(tileX, tileY, tileWidth - 1,
                                        tileHeight - 1);
                                break;
                            case 10:
                                bufferGraphics.setColor(65280);
                                bufferGraphics.fillRect(tileX, tileY, tileWidth - 1,
                                        tileHeight - 1);
                                break;
                            case 11:
                                bufferGraphics.setColor(255);
                                bufferGraphics.fillRect(tileX, tileY, tileWidth - 1,
                                        tileHeight - 1);
                                break;
                            case 12:
                                bufferGraphics.setColor(16711680);
                                bufferGraphics.fillRect(tileX, tileY, tileWidth - 1,
                                        tileHeight - 1);
                                break;
                            case 13:
                                bufferGraphics.setColor(16711680);
                                bufferGraphics.fillRect(tileX, tileY, tileWidth - 1,
                                        tileHeight - 1);
                        }
                    } else if (tile >= 0) {
                        if (layer == 0) {
                            try {
                                // Two lookups: tile t reads animIndexes[2t] and [2t + 1] for a
                                // reference and a transform, then the reference r reads
                                // animRefs[2r] and [2r + 1] for the sprite set and frame. Anchor
                                // 20 is top-left.
                                int refIndex = animIndexes[tile << 1] & 255;
                                byte transform = animIndexes[(tile << 1) + 1];
                                int animSetIndex = refIndex << 1;
                                byte setIndex = animRefs[animSetIndex++];
                                byte frameIndex = animRefs[animSetIndex];
                                animSets[setIndex].drawFrame(bufferGraphics,
                                        frameIndex, tileX, tileY, 20, transform);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (layer == 1) {
                            try {
                                // Same two-step lookup as the base layer, through objectIndexes
                                // and objectRefs into objectSets.
                                int refIndex = objectIndexes[tile << 1] & 255;
                                byte transform = objectIndexes[(tile << 1) + 1];
                                int objectSetIndex = refIndex << 1;
                                byte setIndex = objectRefs[objectSetIndex++];
                                byte objectFrameIndex = objectRefs[objectSetIndex];
                                objectSets[setIndex].drawFrame(bufferGraphics,
                                        objectFrameIndex, tileX, tileY, 20, transform);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                tileX += tileWidth;

                // Wraps to the left edge of the buffer instead of drawing past it.
                if (tileX >= bufferWidth) {
                    tileX -= bufferWidth;
                }
            }

            tileY += tileHeight;

            if (tileY >= bufferHeight) {
                tileY -= bufferHeight;
            }
        }
    }

    /**
     * Draws the base layer directly to g for a screenTilesX by screenTilesY block starting at tile
     * (col, row), shifted up and left by the pixel offset (x, y). Rows past the map end the
     * method, and columns past it end that row.
     */
    private static void drawAnimations(Graphics g, int col, int row, int x, int y) {
        int startRow = row;
        int endRow = row + screenTilesY;
        int startCol = col;
        int endCol = col + screenTilesX;

        for (int i = startRow; i < endRow; ++i) {
            if (i >= 0) {
                if (i >= mapRows) {
                    return;
                }

                for (int j = startCol; j < endCol; ++j) {
                    if (j >= 0) {
                        if (j >= mapCols) {
                            break;
                        }

                        int tileX = (j - col) * tileWidth - x;
                        int tileY = (i - row) * tileHeight - y;

                        int tile = baseLayer[i * mapCols + j];
                        if (tile != -1) {
                            tile &= 255;
                        }

                        if (tile > -1) {
                            byte refIndex = animIndexes[tile << 1];
                            byte transform = animIndexes[(tile << 1) + 1];
                            int index = refIndex << 1;
                            byte setIndex = animRefs[index++];
                            byte frameIndex = animRefs[index];
                            animSets[setIndex].drawFrame(g, frameIndex, tileX,
                                    tileY, 20, transform);
                        }
                    }
                }
            }
        }
    }

    /**
     * Buffer coordinates are view coordinates modulo the buffer size. Each axis wraps when its end
     * is below its start. Because initBuffer makes the buffer larger than the screen, the ends
     * never equal the starts.
     */
    public static void drawScreen(Graphics g, int viewX, int viewY) {
        if (!GameEngine.mapVisible) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
        } else {
            int bufXStart = viewX % bufferWidth;
            int bufYStart = viewY % bufferHeight;
            int bufXEnd = (viewX + 240) % bufferWidth;
            int bufYEnd = (viewY + 320) % bufferHeight;
            short row = (short)(viewY / tileHeight);
            short col = (short)(viewX / tileWidth);
            byte yOffset = (byte)(viewY % tileHeight);
            byte xOffset = (byte)(viewX % tileWidth);
            if (!useSplitDraw) {
                drawAnimations(g, col, row, xOffset, yOffset);
            } else if (bufXEnd > bufXStart) {
                if (bufYEnd > bufYStart) {
                    drawBufferRegion(g, bufXStart, bufYStart, 240, 320, 0, 0);
                } else {
                    drawBufferRegion(g, bufXStart, bufYStart, 240, 320 - bufYEnd, 0, 0);
                    drawBufferRegion(g, bufXStart, 0, 240, bufYEnd, 0, 320 - bufYEnd);
                }
            } else if (bufYEnd > bufYStart) {
                // Example: bufferWidth 256 and viewX 100 give start 100 and end 340 % 256 = 84.
                // The left piece is buffer x 100 to 255 (156 wide) at screen x 0, and the right
                // piece is buffer x 0 to 83 at screen x 156.
                drawBufferRegion(g, bufXStart, bufYStart, 240 - bufXEnd, 320, 0, 0);
                drawBufferRegion(g, 0, bufYStart, bufXEnd, 320, 240 - bufXEnd, 0);
            } else {
                drawBufferRegion(g, bufXStart, bufYStart, 240 - bufXEnd, 320 - bufYEnd, 0, 0);
                drawBufferRegion(g, bufXStart, 0, 240 - bufXEnd, bufYEnd, 0, 320 - bufYEnd);
                drawBufferRegion(g, 0, bufYStart, bufXEnd, 320 - bufYEnd, 240 - bufXEnd, 0);
                drawBufferRegion(g, 0, 0, bufXEnd, bufYEnd, 240 - bufXEnd, 320 - bufYEnd);
            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer offset so buffer point (bufX,
     * bufY) lands at (screenX, screenY); only the clipped part shows. Anchor 20 is top-left.
     */
    private static void drawBufferRegion(Graphics g, int bufX, int bufY, int width, int height, int screenX, int screenY) {
        g.setClip(screenX, screenY, width, height);
        g.drawImage(bufferImage, screenX - bufX, screenY - bufY, 20);
    }

    /**
     * Takes tile coordinates. Cells outside the map report 15. Inside the map, the stored byte is
     * masked with 79 so that only those bits are returned.
     */
    public static int getTileAttribute(int x, int y) {
        if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
            byte attribute = attributeLayer[mapCols * y + x];
            return attribute & 79;
        } else {
            return 15;
        }
    }
}
