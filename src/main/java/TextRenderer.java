import javax.microedition.lcdui.Graphics;

// Draws text with a bitmap font sprite: frame i holds the character (32 + i).
public final class TextRenderer {

    private static int glyph(char c) {
        if (c == '\u2019') c = '\'';
        if (c < 32 || c > 126) c = '?';
        return c - 32;
    }

    public final int getWidth(Sprite font, String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) width += font.frames[glyph(s.charAt(i))].getWidth();
        return width;
    }

    public final int getHeight(Sprite font, String s) {
        return font.height;
    }

    public final void drawText(Graphics g, Sprite font, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int frame = glyph(s.charAt(i));
            font.draw(g, frame, x, y);
            x += font.frames[frame].getWidth();
        }
    }

    // Wraps the text between left and right and draws the lines startLine .. startLine + maxLines - 1,
    // showing only the first maxChars characters (all when negative). Line 0 lies at y (align 1: the lines
    // are centred on x, else they start at left; anchor 0: y is the top, 1 the middle, 2 the bottom).
    // Returns the height in pixels of the whole text, or while maxChars holds characters back, the number
    // of characters that the shown lines have taken (it stops growing once those lines are full).
    public final int drawWrapped(Graphics g, Sprite font, String s, int maxChars, int startLine, int maxLines,
                                 int left, int right, int x, int y, int align, int anchor) {
        int length = s.length();
        if (maxChars < 0 || maxChars > length) maxChars = length;
        int[] lineStart = new int[length + 1];
        int lines = 0;
        for (int start = 0; start < length; lines++) {
            lineStart[lines] = start;
            int end = start, width = 0;
            while (end < length && s.charAt(end) != ' ') width += font.frames[glyph(s.charAt(end++))].getWidth();
            while (end < length) {
                int next = end + 1, wordWidth = font.frames[glyph(' ')].getWidth();
                while (next < length && s.charAt(next) != ' ') wordWidth += font.frames[glyph(s.charAt(next++))].getWidth();
                if (width + wordWidth > right - left) break;
                width += wordWidth;
                end = next;
            }
            while (end < length && s.charAt(end) == ' ') end++;
            start = end;
        }
        lineStart[lines] = length;
        int h = font.height;
        if (anchor == 1) y -= lines * h / 2;
        if (anchor == 2) y -= lines * h;
        int taken = 0;
        for (int line = startLine; line < lines && line < startLine + maxLines; line++) {
            int end = Math.min(lineStart[line + 1], maxChars);
            if (end <= lineStart[line]) break;
            taken += end - lineStart[line];
            String text = s.substring(lineStart[line], end).trim();
            int lineX = align == 1 ? x - getWidth(font, s.substring(lineStart[line], lineStart[line + 1]).trim()) / 2 : left;
            drawText(g, font, text, lineX, y + line * h);
        }
        return maxChars < length ? taken : lines * h;
    }
}
