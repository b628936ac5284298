/*
 * Loads a layered tile map from a resource and draws it with the MIDP Graphics API. load either
 * hands the file to Sprite when it lacks an "xmap" header, or parses a sub-layer list, a
 * per-column header table and a raw data block, then precomputes each (row, column) start offset
 * into that block. The draw methods take a row, walk its columns through drawCell and recurse into
 * sub-layers, which can themselves be sprites. Marker positions gathered during a draw are left in
 * public arrays for callers, and getTileAt reads cell bytes through the same offsets, so load must
 * run before either.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class TileLayer {
    /**
     * When set by load, every draw method delegates to it and the map fields stay unused.
     */
    private Sprite sprite;

	private int    rows, cols;
    /**
     * Everything after the column headers; cell grids and shape lists for every (row, column) are
     * packed back to back.
     */
    private byte[] tileData;
    /**
     * Start index into tileData for each cell, stored row-major as row * cols + col; char, so
     * values wrap past 65535.
     */
    private char[] tileOffsets;
    /**
     * Per-column layout: 0 is a cell grid, 1 is a shape list, 3 is skipped when drawing.
     */
    private byte[] tileTypes;
    public char[]  pixelWidth, pixelHeight;
    public char[]  cellsWide, cellsHigh;
    private int[]  colors;
    private byte[] hasColor;
    private byte[] flagBytes;
    /**
     * Screen positions of cells whose frame byte is 7, filled by the last draw call; only the
     * first markerCount entries (at most 32) are valid.
     */
    public int[]   markerX, markerY;
    public int     markerCount;

    /**
     * Child maps indexed by the layer byte stored in grid cells and shape records.
     */
    private TileLayer[] subLayers;
	private int         subMapCount;

    public TileLayer() {
        // No fields are set here, so load must run before any draw or getTileAt call.
        Display.getDisplay(GameMIDlet.sGameMIDlet).numColors();
    }

    public final void load(String path, int index, boolean useSprite) throws Exception {
        StringBuffer magic = new StringBuffer();
        byte[]       buf   = new byte[16];
        InputStream  in    = getClass().getResourceAsStream(path);
        // Collects up to 32 header characters, stopping early at byte value 26.
        for (; magic.length() < 32; ) {
            int ch = in.read();
            if (ch == 26) break;
            magic.append((char)ch);
        }
        // A header shorter than four characters cannot be checked for "xmap", so the whole file
        // goes to Sprite with frame index 0.
        if (magic.length() < 4) {
            in.close();
            this.sprite = null;
            System.gc();
            this.sprite = Sprite.load(path, 0, null, null, false);
            return;
        }
        // files without an "xmap" header are loaded as sprites
        if (magic.charAt(0) != 'x' || magic.charAt(1) != 'm' || magic.charAt(2) != 'a' || magic.charAt(3) != 'p') {
            in.close();
            this.sprite = null;
            System.gc();
            // Two named resources are loaded with a palette and the final flag true when useSprite
            // is set; without it, a slightly different pair of paths gets only the flag.
            if (useSprite) {
                if (path.compareTo("/tst_level1_1.bin") == 0)
                    this.sprite = Sprite.load(path, index, null, Sprite.loadPalette("/pal_nightSideScrolling.pal", true), true);
                else if (path.compareTo("/tst_level4_wide.bin") == 0)
                    this.sprite = Sprite.load(path, index, null, Sprite.loadPalette("/pal_level2_wide.pal", true), true);
                else
                    this.sprite = Sprite.load(path, index, null, null, false);
            } else if (path.compareTo("/tst_level1_1.bin") == 0)
                this.sprite = Sprite.load(path, index, null, null, true);
            else if (path.compareTo("/tst_level2_wide.bin") == 0)
                this.sprite = Sprite.load(path, index, null, null, true);
            else
                this.sprite = Sprite.load(path, index, null, null, false);
            return;
        }
        readFully(in, buf, 0, 1);
        // Sub-layer names follow as zero-terminated strings; each is loaded recursively as "/" +
        // name with the same index and useSprite values.
        this.subMapCount = buf[0] & 255;
        this.subLayers   = new TileLayer[this.subMapCount];
        for (int i = 0; i < this.subMapCount; i++) {
            StringBuffer subName = new StringBuffer();
            int          ch;
            while ((ch = in.read()) != 0)
                subName.append((char)ch);
            this.subLayers[i] = new TileLayer();
            this.subLayers[i].load("/" + subName.toString(), index, useSprite);
        }

        readFully(in, buf, 0, 1);
        // One unsigned byte each, so at most 255 rows and 255 columns.
        this.rows = buf[0] & 255;
        readFully(in, buf, 0, 1);
        this.cols = buf[0] & 255;

        this.tileTypes  = new byte[this.cols];
        this.pixelWidth = new char[this.cols];
        this.pixelHeight = new char[this.cols];
        this.cellsWide   = new char[this.cols];
        this.cellsHigh   = new char[this.cols];
        this.hasColor    = new byte[this.cols];
        this.colors      = new int[this.cols];
        this.flagBytes   = new byte[this.cols];

        for (int col = 0; col < this.cols; col++) {
            this.hasColor[col] = (byte)in.read();
            // A background color is present only when this byte is 1; its three bytes are packed
            // big-endian, so 0x12 0x34 0x56 gives 0x123456.
            if (this.hasColor[col] == 1) {
                this.colors[col] = in.read();
                this.colors[col] <<= 8;
                this.colors[col] += in.read();
                this.colors[col] <<= 8;
                this.colors[col] += in.read();
            }
            this.flagBytes[col] = (byte)in.read();
            this.tileTypes[col] = (byte)in.read();
            switch (this.tileTypes[col]) {
                case 0:
                    readFully(in, buf, 0, 2);
                    // Sizes are little-endian 16-bit: bytes 0x10 0x00 give 16.
                    this.pixelWidth[col] = (char)(((buf[1] & 255) << 8) + (buf[0] & 255));
                    readFully(in, buf, 0, 2);
                    this.pixelHeight[col] = (char)(((buf[1] & 255) << 8) + (buf[0] & 255));
                    // fall through

                case 1:
                case 3:
                    // Grid columns reach here after their pixel sizes and read cell counts too;
                    // shape-list columns use these two fields as pixel width and height for their
                    // background fill.
                    readFully(in, buf, 0, 2);
                    this.cellsWide[col] = (char)(((buf[1] & 255) << 8) + (buf[0] & 255));
                    readFully(in, buf, 0, 2);
                    this.cellsHigh[col] = (char)(((buf[1] & 255) << 8) + (buf[0] & 255));
                    break;
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int                   b;
        while ((b = in.read()) >= 0)
            out.write(b);
        this.tileData = out.toByteArray();
        out.close();
        in.close();

        // Offsets accumulate across all columns of row 0, then row 1, and so on, so each value
        // depends on every earlier cell's size.
        char offset = '\0';
        this.tileOffsets = new char[this.rows * this.cols];
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                this.tileOffsets[row * this.cols + col] = offset;
                switch (this.tileTypes[col]) {
                    case 0:
                        // Two bytes per grid cell: a 20 x 15 grid advances the offset by 600.
                        offset = (char)(offset + (this.cellsWide[col] * this.cellsHigh[col] * 2));
                        break;

                    case 1:
                        char entryCount = (char)(((this.tileData[offset + 1] & 255) << 8) + (this.tileData[offset] & 255));
                        offset += 2;
                        for (int i = 0; i < entryCount; i++) {
                            // Tag 1 carries 6 more bytes and tags 2 and 3 carry 11; any other tag
                            // consumes only its own byte, matching drawCell.
                            switch (this.tileData[offset++]) {
                                case 1:  offset = (char)(offset + 6);  break;
                                case 2:  offset = (char)(offset + 11); break;
                                case 3:  offset = (char)(offset + 11); break;
                            }
                        }
                        break;

                    case 3:
                        char lineCount = (char)(((this.tileData[offset + 1] & 255) << 8) + (this.tileData[offset] & 255));
                        offset += 2;
                        for (int i = 0; i < lineCount; i++) {
                            switch (this.tileData[offset++]) {
                                case 5:
                                    char polyBase = offset;
                                    // For tag 5 the byte three past the tag decides the skip: a
                                    // value of 2 moves the offset to polyBase + 11.
                                    offset = (char)(polyBase + 3 + (this.tileData[polyBase + 3] & 255) * 4);
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Draws column srcX of row srcY at (posX, posY); srcY selects the data block, srcX selects the
     * layout and sizes.
     */
    private void drawCell(Graphics g, int srcY, int srcX, int posX, int posY) {
        int    drawX   = 0, drawY = 0;
        char   shapeCount;

        int ownerIndex = srcY * this.cols + srcX;
        int dataOffset = this.tileOffsets[ownerIndex];

        switch (this.tileTypes[srcX]) {
            case 0:
                int tileId     = 0;
                int cellX      = 0, cellY = 0;
                int pixelX     = 0, pixelY = 0;
                int startCol   = 0, startRow = 0;
                int endCol     = 0, endRow = 0;
                int visW       = 0;
                int visH       = 0;
                int idx        = 0;

                // The grid is skipped when it lies wholly off screen.
                if (posX > GameCanvas.screenWidth) break;
                if (posX + this.cellsWide[srcX] * this.pixelWidth[srcX] < 0) break;
                if (posY > GameCanvas.screenHeight) break;
                if (posY + this.cellsHigh[srcX] * this.pixelHeight[srcX] < 0) break;

                if (this.hasColor[srcX] == 1) {
                    g.setColor(this.colors[srcX]);
                    g.fillRect(posX, posY, this.cellsWide[srcX] * this.pixelWidth[srcX], this.cellsHigh[srcX] * this.pixelHeight[srcX]);
                }

                // Left or top cells that are fully off screen are skipped: posX = -40 with
                // 16-pixel cells starts at column 2.
                if (posX < 0) startCol = visW = -posX / this.pixelWidth[srcX];
                if (posY < 0) startRow = visH = -posY / this.pixelHeight[srcX];

                // Rounds up the visible width into cells and clamps to the grid: a 176-pixel
                // screen with posX = -40 and 16-pixel cells gives (216 + 15) / 16 = 14.
                endCol = ((pixelX = GameCanvas.screenWidth - posX + (this.pixelWidth[srcX] - 1)) / this.pixelWidth[srcX]);
                if (endCol > this.cellsWide[srcX]) endCol = this.cellsWide[srcX];
                endRow = ((pixelY = GameCanvas.screenHeight - posY + (this.pixelHeight[srcX] - 1)) / this.pixelHeight[srcX]);
                if (endRow > this.cellsHigh[srcX]) endRow = this.cellsHigh[srcX];

                pixelY = startRow * this.pixelHeight[srcX];
                for (cellY = startRow; cellY < endRow; cellY++) {
                    pixelX = startCol * this.pixelWidth[srcX];
                    for (cellX = startCol; cellX < endCol; cellX++) {
                        // Each cell is a sub-layer index byte followed by a frame byte; frame 0
                        // means empty, otherwise frame - 1 is drawn.
                        tileId = (this.tileData[dataOffset + (cellY * this.cellsWide[srcX] + cellX) * 2] & 255);
                        idx    = (this.tileData[dataOffset + (cellY * this.cellsWide[srcX] + cellX) * 2 + 1] & 255);
                        if (idx != 0) {
                            this.subLayers[tileId].draw(g, idx - 1, posX + pixelX, posY + pixelY);
                            // cells with index 7 are recorded as markers
                            if (idx == 7 && this.markerCount < 32) {
                                this.markerX[this.markerCount] = posX + pixelX;
                                this.markerY[this.markerCount] = posY + pixelY;
                                this.markerCount++;
                            }
                        }
                        pixelX += this.pixelWidth[srcX];
                    }
                    pixelY += this.pixelHeight[srcX];
                }
                return;

            case 1:
                if (this.hasColor[srcX] == 1) {
                    g.setColor(this.colors[srcX]);
                    g.fillRect(posX, posY, this.cellsWide[srcX], this.cellsHigh[srcX]);
                }
                // The count's high byte is not masked here, unlike in load.
                shapeCount = (char)((this.tileData[dataOffset + 1] << 8) + (this.tileData[dataOffset] & 255));
                dataOffset += 2;
                for (int s = 0; s < shapeCount; s++) {
                    switch (this.tileData[dataOffset++]) {
                        case 1:
                            // Tag 1 places a sub-layer frame at a signed 16-bit little-endian
                            // offset from posX/posY; a zero frame byte skips drawing but still
                            // consumes the 6 bytes.
                            drawX = (this.tileData[dataOffset + 1] << 8) + (this.tileData[dataOffset] & 255);
                            drawY = (this.tileData[dataOffset + 3] << 8) + (this.tileData[dataOffset + 2] & 255);
                            if (this.tileData[dataOffset + 5] != 0)
                                this.subLayers[this.tileData[dataOffset + 4] & 255].draw(g, (this.tileData[dataOffset + 5] & 255) - 1, posX + drawX, posY + drawY);
                            dataOffset += 6;
                            break;

                        case 2:
                            // Tags 2 and 3 share one layout: RGB at 0 to 2, then y1, x1, y2, x2 as
                            // signed 16-bit values relative to posY/posX.
                            int rectMinY = posY + (this.tileData[dataOffset + 4] << 8) + (this.tileData[dataOffset + 3] & 255);
                            int rectMinX = posX + (this.tileData[dataOffset + 6] << 8) + (this.tileData[dataOffset + 5] & 255);
                            int rectMaxY = posY + (this.tileData[dataOffset + 8] << 8) + (this.tileData[dataOffset + 7] & 255);
                            int rectMaxX = posX + (this.tileData[dataOffset + 10] << 8) + (this.tileData[dataOffset + 9] & 255);
                            g.setColor(this.tileData[dataOffset] & 255, this.tileData[dataOffset + 1] & 255, this.tileData[dataOffset + 2] & 255);
                            // The second corner is exclusive; width and height are its difference
                            // from the first.
                            g.fillRect(rectMinX, rectMinY, rectMaxX - rectMinX, rectMaxY - rectMinY);
                            dataOffset += 11;
                            break;

                        case 3:
                            int lineY1 = posY + (this.tileData[dataOffset + 4] << 8) + (this.tileData[dataOffset + 3] & 255);
                            int lineX1 = posX + (this.tileData[dataOffset + 6] << 8) + (this.tileData[dataOffset + 5] & 255);
                            int lineY2 = posY + (this.tileData[dataOffset + 8] << 8) + (this.tileData[dataOffset + 7] & 255);
                            int lineX2 = posX + (this.tileData[dataOffset + 10] << 8) + (this.tileData[dataOffset + 9] & 255);
                            g.setColor(this.tileData[dataOffset] & 255, this.tileData[dataOffset + 1] & 255, this.tileData[dataOffset + 2] & 255);
                            g.drawLine(lineX1, lineY1, lineX2, lineY2);
                            dataOffset += 11;
                            break;
                    }
                }
                break;

            case 3:
                break;
        }
    }

    /**
     * Columns draw in order, so later columns paint over earlier ones. Markers reset to fresh
     * 32-entry arrays first; sub-layer draws reset only their own markers.
     */
    public final void draw(Graphics g, int row, int posX, int posY) {
        if (this.sprite != null) {
            this.sprite.draw(g, row, posX, posY);
            return;
        }
        this.markerCount = 0;
        this.markerX     = new int[32];
        this.markerY     = new int[32];
        for (int col = 0; col < this.cols; col++)
            this.drawCell(g, row, col, posX, posY);
    }

    /**
     * Draws only column 0; following it with drawFromSecondColumn paints the same as draw, but the
     * second call resets the markers, so only markers from column 1 onward remain.
     */
    public final void drawFirstColumn(Graphics g, int row, int posX, int posY) {
        if (this.sprite != null) {
            this.sprite.draw(g, row, posX, posY);
            return;
        }
        this.markerCount = 0;
        this.markerX     = new int[32];
        this.markerY     = new int[32];
        this.drawCell(g, row, 0, posX, posY);
    }

    public final void drawFromSecondColumn(Graphics g, int row, int posX, int posY) {
        if (this.sprite != null) {
            this.sprite.draw(g, row, posX, posY);
            return;
        }
        this.markerCount = 0;
        this.markerX     = new int[32];
        this.markerY     = new int[32];
        for (int col = 1; col < this.cols; col++)
            this.drawCell(g, row, col, posX, posY);
    }

    /**
     * col and row are pixel coordinates inside the grid at column flagIndex of row 0; the result
     * is that cell's frame byte. With 16 x 16 cells and 20 cells per line, pixel (35, 50) is cell
     * (2, 3), byte offset (3 * 20 + 2) * 2 + 1 = 125. Only grid columns have the pixel sizes used
     * here.
     */
    public final int getTileAt(int col, int row, int flagIndex) {
        col = this.tileOffsets[flagIndex] + (row / this.pixelHeight[flagIndex] * this.cellsWide[flagIndex] + col / this.pixelWidth[flagIndex]) * 2;
        return this.tileData[col + 1] & 255;
    }

    /**
     * A len of 0 means the whole buffer. It loops until one read returns exactly the remaining
     * length or the stream ends, and at end of stream it returns quietly, leaving unread bytes
     * unchanged.
     */
    private static void readFully(InputStream in, byte[] buf, int off, int len) throws Exception {
        if (len == 0) len = buf.length;
        for (int total = off;;) {
            int     chunk;
            if (   (chunk = in.read(buf, total, len)) != -1
                && chunk != len) {
                total += chunk;
                len -= chunk;
            } else return;
        }
    }
}
