/*
 * Checks TextRenderer's wrapping, clipping, return values and alignment by comparing pixels from
 * drawWrapped with drawText calls placed by hand, all on one 240×320 image. lines recovers where
 * drawWrapped breaks a text from the character counts it returns, and most tests build their
 * expected pictures from those lines. loadFont starts the emulator before it loads the /h_f font
 * sprite and creates the image.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// TextRenderer's wrapping through the game's font /h_f, drawn into an image of the running emulator.
public class TextRendererTest {
    static final String TEXT = "Largo Winch grew up on the streets of Sarajevo the hard way, but all that changed when he was adopted.";
    /**
     * The bounds are 130 pixels from L to R, with the first line's top at Y.
     */
    static final int L = 20, R = 150, Y = 40;
    static final TextRenderer text = new TextRenderer();
    static Sprite font;
    static Image image;
    /**
     * The font's height, which the tests take as the line height.
     */
    static int h;

    interface Drawing {
        void draw(Graphics g);
    }

    @BeforeClass
    public static void loadFont() {
        Emulator.start();
        font = Sprite.load("/h_f", 0, null, null, false);
        h = font.height;
        image = Image.createImage(240, 320);
    }

    /**
     * Clearing to black makes every other pixel ink from the drawing.
     */
    static int[] pixels(Drawing drawing) {
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawing.draw(g);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static int wrapped(String s, int maxChars, int startLine, int maxLines) {
        // Draws onto the image without clearing, and only the return value is used; -1 as maxChars
        // sets no limit.
        return text.drawWrapped(image.getGraphics(), font, s, maxChars, startLine, maxLines, L, R, 0, Y, 0, 0);
    }

    // the lines as drawWrapped breaks them, read from the characters each line takes
    static List<String> lines(String s) {
        List<String> lines = new ArrayList<>();
        // With no character limit the call returns the height, so height divided by h is the line
        // count.
        int count = wrapped(s, -1, 0, 99) / h, start = 0;
        for (int line = 0; line < count; line++) {
            // s.length() - 1 keeps maxChars below the text's length, so the call returns
            // characters taken instead of the height. The last line simply runs to the end.
            int end = line == count - 1 ? s.length() : start + wrapped(s, s.length() - 1, line, 1);
            // trim drops the space at each break.
            lines.add(s.substring(start, end).trim());
            start = end;
        }
        return lines;
    }

    @Test
    public void wholeWordsFillEachLineWithinTheBounds() {
        List<String> lines = lines(TEXT);
        // Joined with single spaces, the lines give back TEXT, so no character is lost.
        assertEquals("no character lost, spaces at the breaks dropped", TEXT, String.join(" ", lines));
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(lines.get(i), text.getWidth(font, lines.get(i)) <= R - L);
            // Each break comes as late as possible, since adding the next line's first word would
            // exceed 130 pixels.
            if (i + 1 < lines.size())
                assertTrue("the next word fits on " + lines.get(i), text.getWidth(font, lines.get(i) + " " + lines.get(i + 1).split(" ")[0]) > R - L);
        }
        int[] rgb = pixels(g -> text.drawWrapped(g, font, TEXT, -1, 0, 99, L, R, 0, Y, 0, 0));
        // Ink may appear only in columns 20 to 149.
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) != 0) assertTrue("ink at x " + i % 240, i % 240 >= L && i % 240 < R);
        // A word wider than 130 pixels is neither split nor joined with its neighbours.
        assertEquals("a word wider than the bounds keeps a line of its own",
                java.util.Arrays.asList("a", "Supercalifragilisticexpialidocious", "b"), lines("a Supercalifragilisticexpialidocious b"));
    }

    @Test
    public void showsOnlyTheGivenLinesAndCharacters() {
        List<String> lines = lines(TEXT);
        assertArrayEquals("lines 1 and 2 at their own rows", pixels(g -> {
            text.drawText(g, font, lines.get(1), L, Y + h);
            text.drawText(g, font, lines.get(2), L, Y + 2 * h);
        }), pixels(g -> text.drawWrapped(g, font, TEXT, -1, 1, 2, L, R, 0, Y, 0, 0)));
        int shown = lines.get(0).length() + 1 + 4;
        assertArrayEquals("the first " + shown + " characters", pixels(g -> {
            text.drawText(g, font, lines.get(0), L, Y);
            text.drawText(g, font, lines.get(1).substring(0, 4), L, Y + h);
        }), pixels(g -> text.drawWrapped(g, font, TEXT, shown, 0, 99, L, R, 0, Y, 0, 0)));
    }

    @Test
    public void returnsTheHeightOrTheCharactersTaken() {
        int count = lines(TEXT).size();
        assertTrue(count > 2);
        // The full height comes back even with maxLines 2, and also when maxChars runs past the
        // text's end.
        assertEquals(count * h, wrapped(TEXT, -1, 0, 2));
        assertEquals(count * h, wrapped(TEXT, TEXT.length() + 5, 0, 2));
        // A single space still takes one line.
        assertEquals("a blank paragraph is one line", h, wrapped(" ", -1, 0, 99));
        int first = wrapped(TEXT, TEXT.length() - 1, 0, 1);
        assertEquals(7, wrapped(TEXT, 7, 0, 1));
        assertEquals(first - 1, wrapped(TEXT, first - 1, 0, 1));
        // Below the first line's count, maxChars comes back as given; above it, the count stops at
        // that line's characters.
        assertEquals("a full page stops taking characters", first, wrapped(TEXT, first + 9, 0, 1));
    }

    @Test
    public void centresLinesAndAnchorsTheBlock() {
        List<String> lines = lines(TEXT);
        int n = lines.size(), x = (L + R) / 2;
        for (int anchor = 0; anchor < 3; anchor++) {
            // Anchor 0 puts the block's top at Y, 1 centres it on Y, and 2 puts its bottom at Y.
            // For example, 5 lines of 10 px with anchor 1 start at Y - 25.
            int top = Y - anchor * n * h / 2, a = anchor;
            assertArrayEquals("anchor " + anchor, pixels(g -> {
                // Each line is centred on x = 85, halfway between L and R.
                for (int i = 0; i < n; i++) text.drawText(g, font, lines.get(i), x - text.getWidth(font, lines.get(i)) / 2, top + i * h);
            }), pixels(g -> text.drawWrapped(g, font, TEXT, -1, 0, 99, L, R, x, Y, 1, a)));
        }
    }

    @Test
    public void typographicApostropheAndUnknownCharacters() {
        // The right single quotation mark draws as an ASCII apostrophe, and the unknown character
        // é draws as a question mark.
        assertArrayEquals(pixels(g -> text.drawText(g, font, "It's ?", L, Y)), pixels(g -> text.drawText(g, font, "It\u2019s \u00e9", L, Y)));
    }
}
