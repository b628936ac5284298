/*
 * Decodes run-length coded, indexed-colour sprite data into one RGB image per frame, reading
 * either a given byte array or a class resource. Frames can be mirrored and recoloured, and shared
 * results are kept in a static cache keyed by path, flags and whether a palette was given. load()
 * returns null when any exception occurs while reading or decoding. loadPalette() produces the
 * byte array that load() takes as its palette. releaseAll() empties the cache, so the next load of
 * any path decodes it again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite: its frames and their drawing offsets. The file holds a frame count, a colour table
// (index 0 is transparent) and per frame: offset x/y, width, height and run-length coded colour indexes.
public final class Sprite {
    public static int        cacheSize = 32;   // shared sprites kept at most
    private static Hashtable cache     = new Hashtable();

    public Image[] frames;
    public int[]   frameX;
    public int[]   frameY;
    public int     frameCount;
    public int     width;
    public int     height;

    // flags: bit 1 mirrors the frames horizontally, bit 2 vertically; a palette replaces the colours.
    // A shared sprite stays in the cache, and is handed out again, until releaseAll().
    public static Sprite load(String path, int flags, byte[] data, byte[] palette, boolean shared) {
        // For example, path "/a.bin" with flags 1 and a palette gives the key "/a.bin#1p".
        String key = path + "#" + flags + (palette != null ? "p" : "");
        Sprite sprite = (Sprite) cache.get(key);
        if (sprite != null) return sprite;
        try {
            DataInputStream in = new DataInputStream(data != null ? new ByteArrayInputStream(data) : Sprite.class.getResourceAsStream(path));
            sprite = new Sprite();
            sprite.frameCount = in.readUnsignedByte();
            // A count byte of n yields n + 1 entries; index 0 is never filled, so it stays 0, a
            // fully transparent ARGB value.
            int[] colors = new int[in.readUnsignedByte() + 1];
            for (int i = 1; i < colors.length; i++)
                colors[i] = 0xFF000000 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
            // Only indexes whose whole triple fits are replaced: a 6-byte palette overrides
            // indexes 1 and 2, and later indexes keep the file's colours.
            for (int i = 1; palette != null && i < colors.length && i * 3 <= palette.length; i++)
                colors[i] = 0xFF000000 | (palette[i * 3 - 3] & 255) << 16 | (palette[i * 3 - 2] & 255) << 8 | (palette[i * 3 - 1] & 255);
            sprite.frames = new Image[sprite.frameCount];
            sprite.frameX = new int[sprite.frameCount];
            sprite.frameY = new int[sprite.frameCount];
            for (int f = 0; f < sprite.frameCount; f++) {
                sprite.frameX[f] = in.readShort();
                sprite.frameY[f] = in.readShort();
                int w = in.readUnsignedShort();
                int h = in.readUnsignedShort();
                int[] pixels = new int[w * h];
                for (int p = 0; p < pixels.length; ) {
                    int run = in.readUnsignedByte();
                    int color = colors[in.readUnsignedByte()];
                    // Runs fill pixels in row order, and mirroring moves each one to its flipped
                    // place; with w = 4, p = 1 and bit 1 set, the pixel lands at x = 2.
                    for (; run > 0; run--, p++) {
                        int x = p % w, y = p / w;
                        if ((flags & 1) != 0) x = w - 1 - x;
                        if ((flags & 2) != 0) y = h - 1 - y;
                        pixels[y * w + x] = color;
                    }
                }
                sprite.frames[f] = Image.createRGBImage(pixels, w, h, true);
                if (w > sprite.width) sprite.width = w;
                if (h > sprite.height) sprite.height = h;
            }
            // Runs as a second pass because the overall width and height are only known after
            // every frame is read; width 10, frameX 2 and a frame 3 wide give a mirrored frameX of
            // 5.
            for (int f = 0; f < sprite.frameCount; f++) {
                if ((flags & 1) != 0) sprite.frameX[f] = sprite.width - sprite.frameX[f] - sprite.frames[f].getWidth();
                if ((flags & 2) != 0) sprite.frameY[f] = sprite.height - sprite.frameY[f] - sprite.frames[f].getHeight();
            }
            in.close();
        } catch (Exception e) {
            return null;
        }
        // Once cacheSize entries are held, further shared sprites are still returned but are not
        // cached.
        if (shared && cache.size() < cacheSize) cache.put(key, sprite);
        return sprite;
    }

    // a palette file: RGB triples for the colour indexes 1, 2, ...
    public static byte[] loadPalette(String path, boolean unused) {
        try {
            DataInputStream in = new DataInputStream(Sprite.class.getResourceAsStream(path));
            // At most 768 bytes are read, which is 256 RGB triples; the result is trimmed to the
            // bytes actually read.
            byte[] buffer = new byte[768];
            int length = 0, n;
            while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0) length += n;
            in.close();
            byte[] palette = new byte[length];
            System.arraycopy(buffer, 0, palette, 0, length);
            return palette;
        } catch (Exception e) {
            return null;
        }
    }

    public static void releaseAll() {
        cache.clear();
    }

    // a negative frame draws nothing
    public final void draw(Graphics g, int frame, int x, int y) {
        if (frame < 0) return;
        g.drawImage(frames[frame], x + frameX[frame], y + frameY[frame], Graphics.TOP | Graphics.LEFT);
    }
}
