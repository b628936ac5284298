// MakeResources: makes the plain placeholder resources of the game (flat-colour sprites, glyphs of a
// system font, silent MIDI tunes, "xmap" maps and the .des level files) in the folder given as argument.
// Run: java tools/MakeResources.java src/main/resources   (JDK only; fonts through headless AWT)
//
// Sprite file: u8 frames, u8 N, N*(r,g,b) for palette indices 1..N (0 = transparent), then per frame
// s16 offX, s16 offY, u16 w, u16 h and RLE pairs (u8 count 1..255, u8 index) row-major; big-endian.
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;

public class MakeResources {
    // Flat rectangles: path, width, height, frame count, colour [offX offY]; 1px darker border.
    static final String RECTS = """
        o_copter        20  45  1 3C78DC   # player helicopter (ChaseLevel: px-10,py-15)
        o_copter1       20  45  1 4682E6   # player helicopter tilted (index 2 is the mirrored copy)
        o_copter2       20  45  1 C83C3C   # enemy helicopter (Enemy: sx-31,sy-25)
        o_mcopter       20  45  1 E6C828   # Marchini's helicopter
        o_copterFlash   20  45  1 FFFFFF   # hit flash of o_copter
        o_copter1Flash  20  45  1 FFFFF0   # hit flash of o_copter1
        o_coptershdw    20  45  1 1E1E28   # helicopter shadow
        o_bull           4   4  1 FFF050   # bullet
        o_lboat         15  34  1 326EE6   # Largo's boat (x-7,y-35, 15x35 hit box)
        o_lboatFlash    15  34  1 FFFFFF   # its hit flash
        o_lboatSh       15  34  1 28283C   # its stunned/jumping shadow
        o_eboat         15  34  1 C83232   # enemy boat (x-7,y-34)
        o_eboatFlash    15  34  1 FFE6E6   # its hit flash
        o_pboat         15  34  2 E6E6FF   # police boat, (gameTime>>6)%2
        o_tboat         52  22  1 F0F0DC   # tourist boat (x-26,y-22, 53x22 hit box)
        fx_bw           15  10  3 DCF0FF   # boat wake, (gameTime>>4)%3
        o_dock          16  19  2 8C643C   # dock piece, 16 px per DOCKn step, height 19
        o_jumpPlatform  19  11  1 B4783C   # jump ramp half (platform is 42x11)
        o_jumpArrow     10  10  1 FFDC00   # arrow over the ramp
        fx_jp            8   6  2 E6F0FF   # ramp splash, (time>>6)%2
        o_sky          240  60  1 5A96DC   # sky strip (boat levels, not drawn yet)
        o_roof          64  64  1 965040   # rooftop, chase level (side pieces step 64)
        o_fd            64  16  1 6E645A  0 -16   # building side below the roof
        o_fu            64  16  1 82786E   # building side above the roof
        o_fr            16  64  1 645A50 -16  0   # building side right of the roof
        o_fl            16  64  1 786E64   # building side left of the roof
        larg            26  50 12 3C5AC8   # Largo, side-scrolling stage
        e1              26  50 12 AA2828   # enemies, side-scrolling stage
        e2              26  50 12 963C1E
        eA              26  50 12 782878
        eB              26  50 12 287878
        eC              26  50 12 828228
        eD              26  50 12 5A3214
        gunm            26  50 12 3C3C3C
        zorz            38  50  6 5A468C   # Zorzi (x-19,y-49), Creature.frameTableA max 5
        g1              64  63  2 6E4628   # Creature kind 1/2 (x-32,y-63), frameTableB max 1
        gA              64  63  1 C8AA5A   # overlay drawn on g1, frame 0
        o_knif          12   4  4 C8C8D2   # thrown knife, (time>>5)&3
        o_gren          10  10  4 465A28   # grenade, (time>>5)&3
        o_bomb          16  16  2 3C3C3C   # bomb, (time>>4)%2
        o_box1          24  24  1 966E3C   # box / missile body
        o_can           16  24  1 9696A0   # can
        o_gondola       60  24  1 28283C   # gondola beam
        o_rain           6  12  4 A0B4FF   # rain / debris, runs through its frames
        fx_xp1          22  22  6 FFC83C   # small explosion (x-11,y-11), frame = time>>4
        fx_xp2          60  70  6 FF8C00   # big explosion (x-30,y-70), frame = time>>5
        fx_ono          40  30  5 FFFF78   # onomatopoeia bubbles, frames 0..4
        o_bon           16  16  4 00C850   # bonus: 0 health, 1/3 life, 2 knives (x-8,y-9)
        h_icon          22  22  1 3C5AC8   # HUD portrait
        h_knif           8  16  1 D2D2DC   # HUD knife icon
        o_tinyArrow      8   6  2 FFFFFF   # "more" arrow; frame 1 on the bomb panel (index 84 flips it)
        m_overlay       32  32  1 14281E   # tiled behind pause/menu screens
        m_stuf          16  16  9 1E3C28   # menu/dialog pieces: 0,1 arrows, 4,8 corners, 5 tile, 6,7 edges
        i_bomb         160  80  1 505050   # level-6 bomb panel
        i_LEDoff         8   8  1 3C3C3C
        i_LEDgreen       8   8  1 00DC00
        i_LEDred         8   8  1 E60000
        i_largo         40  60  1 3C5AC8   # dialog/story portraits
        i_zorzi         40  60  1 5A468C
        i_domenica      40  60  1 C85A8C
        i_marcini       40  60  1 A08C28
        i_charity       40  60  1 E6A078
        i_sullivan      40  60  1 6E826E
        i_freddy        40  60  1 8C6E50
        s_i0           200 120  1 465A82   # story pictures (drawn at y 38)
        s_i1           200 120  1 5A4682
        s_c1           200 120  1 2D5A8C
        s_c2           200 120  1 8C5A2D
        s_c3           200 120  1 2D8C5A
        s_c4           200 120  1 5A2D8C
        s_c5           200 120  1 8C2D5A
        s_c6           200 120  1 5A8C2D
        s_e3           200 200  1 6E5050   # level-6 ending picture
        m_title        200  40  1 B41E1E   # menu title
        m_title2       160  20  1 DCC83C   # menu subtitle
        m_larg         100 140  1 3C5AC8   # Largo on the menu screen
        m_dupuis        48  32  1 F0C800   # publisher logo, bottom left
        m_copyrght      64  24  1 C8C8C8   # copyright block, bottom right
        menu_bg.bin    130 130  1 144619   # menu background, tiled at 130 px
        b_handsonlogo_x820.bin 120 60 1 C82828   # splash logo
        """;

    /**
     * Palette index of a pixel at (x, y) within a frame.
     */
    interface Px { int at(int x, int y); }
    record Fr(int ox, int oy, int w, int h, Px px) {}

    static Path dir;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        dir = Paths.get(args[0]);
        Files.createDirectories(dir);
        for (String line : RECTS.split("\n")) {
            // Fields: name, width, height, frames, hex colour, and optionally offX offY. Both
            // offsets are read once a sixth field exists, so they come as a pair.
            String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
            int w = Integer.parseInt(t[1]), h = Integer.parseInt(t[2]), c = Integer.parseInt(t[4], 16);
            int ox = t.length > 5 ? Integer.parseInt(t[5]) : 0, oy = t.length > 5 ? Integer.parseInt(t[6]) : 0;
            // A 1 px border in index 2, the darker colour; the inside is index 1.
            Px px = (x, y) -> x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 2 : 1;
            // Every frame of a sprite is identical.
            sprite(t[0], new int[] { c, dark(c) }, Collections.nCopies(Integer.parseInt(t[3]), new Fr(ox, oy, w, h, px)));
        }
        fonts();
        // silent: a tempo event, then the end of the track after 8 s (tunes, "...SP") or 0.125 s (effects)
        for (String s : "Beep1 Beep2 Bullet ChaseTuneSP Explosion FightingTuneSP FinishBadSP FinishGoodSP Health Knife Knive LargoAttack Life TitleThemeSP Punch Kick Hurt Box".split(" ")) {
            boolean tune = s.endsWith("SP");
            // Format 0, one track, 96 ticks per quarter, tempo 0x07A120 = 500000 µs per quarter.
            // The delta before end-of-track is the variable-length 8C 00 = 1536 ticks = 16
            // quarters = 8 s, or 80 18 = 24 ticks = 0.125 s. The 12 track bytes are 7 tempo, 2
            // delta and 3 end-of-track.
            write(s + ".mid", new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, -1, 0x51, 3, 7, -95, 32, (byte) (tune ? 0x8C : 0x80), (byte) (tune ? 0 : 0x18), -1, 0x2F, 0 });
        }
        write("pal_font4.pal", new byte[] { -1, -26, -116 });   // story font colour (255,230,140)
        backdrops();
        maps();
        levels();
    }

    static int dark(int c) {
        // Each channel scaled by 3/5: 0x3C78DC gives 0x244884.
        return (c >> 16 & 255) * 3 / 5 << 16 | (c >> 8 & 255) * 3 / 5 << 8 | (c & 255) * 3 / 5;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(dir.resolve(name), data);
    }

    /**
     * writeByte keeps the low 8 bits, so frame and palette counts must stay under 256, and each
     * colour is written as its r, g, b bytes.
     */
    static void sprite(String name, int[] pal, List<Fr> frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(frames.size());
        o.writeByte(pal.length);
        for (int c : pal) { o.writeByte(c >> 16); o.writeByte(c >> 8); o.writeByte(c); }
        for (Fr f : frames) {
            o.writeShort(f.ox()); o.writeShort(f.oy()); o.writeShort(f.w()); o.writeShort(f.h());
            int run = 0, last = -1;
            for (int i = 0; i < f.w() * f.h(); i++) {
                int v = f.px().at(i % f.w(), i / f.w());
                // A run ends at a change of index or at 255 so that its count fits a byte. Runs
                // cross row ends: a border pixel ending one row and the one starting the next join
                // into a run of 2.
                if (run > 0 && (v != last || run == 255)) { o.writeByte(run); o.writeByte(last); run = 0; }
                last = v;
                run++;
            }
            if (run > 0) { o.writeByte(run); o.writeByte(last); }
        }
        write(name, bytes.toByteArray());
    }

    // Fonts: plain SansSerif glyphs, each frame as wide as the advance, all frames of a set cropped
    // to the same rows (the set's line height); palette index 1 is the glyph colour.
    static void fonts() throws IOException {
        Font plain = new Font("SansSerif", Font.PLAIN, 11), big = new Font("SansSerif", Font.BOLD, 14);
        String[] ascii = new String[95];
        // Frame i is the character 32 + i.
        for (int i = 0; i < 95; i++) ascii[i] = String.valueOf((char) (32 + i));
        sprite("h_f", new int[] { 0xFFFFFF }, glyphs(plain, 0, ascii));             // main font, chars 32..126
        sprite("h_f2", new int[] { 0x78FF78 }, glyphs(plain, 0, ascii));            // bomb panel font
        // A 7x6 bitmap: X is palette index 2, the red; '.' is transparent.
        String heart = ".XX.XX." + "XXXXXXX" + "XXXXXXX" + ".XXXXX." + "..XXX.." + "...X...";
        List<Fr> lives = new ArrayList<>(List.of(new Fr(0, 0, 7, 6, (x, y) -> heart.charAt(y * 7 + x) == 'X' ? 2 : 0)));
        lives.addAll(glyphs(plain, 7, "1", "2", "3"));   // offX 7: drawn 2 px right of frame 0, after the heart
        sprite("h_f3", new int[] { 0xFFFFFF, 0xDC1E1E }, lives);                    // lives: 0 heart, 1..3 digits
        sprite("h_f3a", new int[] { 0xFFFFFF }, glyphs(plain, 0, "01234567890".split("")));  // knives; 10 = 1, 10
        sprite("h_f4", new int[] { 0xFFE68C }, glyphs(big, 0, "123456".split("")));   // story chapter numbers
        sprite("m_chapt", new int[] { 0xFFE68C }, glyphs(big, 0, "Chapter"));        // story "Chapter" label
    }

    static List<Fr> glyphs(Font font, int ox, String... texts) {
        Graphics2D g0 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics m = g0.getFontMetrics(font);
        BufferedImage[] ims = new BufferedImage[texts.length];
        // Shared by all texts so every frame gets the same rows. 99 is above any row of these
        // glyph images.
        int top = 99, bottom = -1;
        for (int i = 0; i < texts.length; i++) {
            // Width is the advance, at least 1 px.
            ims[i] = new BufferedImage(Math.max(1, m.stringWidth(texts[i])), m.getAscent() + m.getDescent(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = ims[i].createGraphics();
            // Antialiasing off, so any non-zero alpha is a set pixel.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(texts[i], 0, m.getAscent());
            for (int y = 0; y < ims[i].getHeight(); y++)
                for (int x = 0; x < ims[i].getWidth(); x++)
                    if (ims[i].getRGB(x, y) >>> 24 != 0) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
        }
        List<Fr> frames = new ArrayList<>();
        for (BufferedImage im : ims) {
            int t = top;
            // Frame row y is image row y + top.
            frames.add(new Fr(ox, 0, im.getWidth(), bottom - top + 1, (x, y) -> im.getRGB(x, y + t) >>> 24 != 0 ? 1 : 0));
        }
        return frames;
    }

    // Side-scrolling backdrops (Stage, through TileLayer: not "xmap", so sprites), 240x320, tiled every
    // 240 px: 1 wall, 2 pavement of lane 1 (feet at y 100), 3 pavement of lane 0 (y 164), 4 canal.
    // TileLayer recolours tst_level1_1 and tst_level4_wide with the .pal files (indices 1..4).
    static void backdrops() throws IOException {
        // Bands: y < 70 wall, 70..103 lane 1 pavement, 104..167 lane 0 pavement, 168 on canal.
        Px bands = (x, y) -> y < 70 ? 1 : y < 104 ? 2 : y < 168 ? 3 : 4;
        List<Fr> one = List.of(new Fr(0, 0, 240, 320, bands));
        sprite("tst_level1_1.bin", new int[] { 0x5A5046, 0x827864, 0x6E6455, 0x285078 }, one);      // level 1
        sprite("tst_level2_wide.bin", new int[] { 0x966E50, 0xB4AA96, 0xA09682, 0x286E82 }, one);   // level 3
        sprite("tst_level4_wide.bin", new int[] { 0x64646E, 0x8C8C8C, 0x787878, 0x32323C }, one);   // level 6
        // Four r, g, b triplets for palette indices 1..4. Bytes are signed, so -86 stands for 170.
        write("pal_nightSideScrolling.pal", new byte[] { 30, 30, 60, 60, 60, 80, 50, 50, 70, 10, 20, 50 });
        write("pal_level2_wide.pal", new byte[] { 120, 90, 70, -86, -96, -116, -106, -116, 120, 60, 60, 70 });
    }

    // "xmap" (TileLayer.load): header text ended by byte 26, u8 sub-layer count, zero-ended sub-layer
    // names, u8 rows, u8 cols, per col: u8 hasColor, r, g, b, u8 flags,
    // u8 tileType 0, u16 LE pixelWidth, pixelHeight, cellsWide, cellsHigh (written here from the low byte:
    // keep <= 255); then per cell u8 sub-layer, u8 frame+1 (0 empty, 7 = marker recorded by TileLayer).
    static void xmap(String name, String sub, int rgb, int pw, int ph, int cw, int ch, int[] cells) throws IOException {
        // Each cell takes two bytes: the chase map's 4000 cells are 8000 bytes.
        if ((pw | ph | cw | ch) > 255 || cells.length * 2 >= 65536)
            throw new IllegalArgumentException(name);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(("xmap" + (char) 26).getBytes("ISO-8859-1"));
        o.write(1);
        o.writeBytes((sub + (char) 0).getBytes("ISO-8859-1"));
        // Rows 1, cols 1, hasColor 1, r, g, b, flags 0, tileType 0, then each u16 as its low byte
        // and a 0.
        o.writeBytes(new byte[] { 1, 1, 1, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0,
                (byte) pw, 0, (byte) ph, 0, (byte) cw, 0, (byte) ch, 0 });
        // Sub-layer 0, then the stored frame + 1.
        for (int v : cells) { o.write(0); o.write(v); }
        write(name, o.toByteArray());
    }

    // Boat levels: each half 1 x 200 cells of 120x80 px, level 240 x 16000 px, camera x 0. The river
    // (water = map colour) runs between world x 86 and 190; the bank sub-layer holds frames 0,1 left
    // bank (x < 86) and 2,3 right bank, shades alternating per row. LevelScene loads the "b" map with
    // index 5, which TileLayer hands to Sprite.load as flags (bit 1 mirrors), so frames 2,3 are stored
    // mirrored: bank at x < 50, shown at local x >= 70 (world x >= 190).
    // Chase level: 20 x 200 cells of 32x32 px = 640 x 6400 px (path x 65..500, y 6220..0 plus half a
    // screen); sub-layer frames 0 street, 2 park, 3 plaza, 6 rooftop footprint (marker cells).
    // Rooftop markers (col,row): the first is the goal at level (448,64); the others alternate sides so
    // that each roof stays on one side of the screen while the camera follows CurveSampler's path.
    static final int[][] ROOFS = { { 14, 2 }, { 4, 32 }, { 1, 41 }, { 4, 50 }, { 1, 59 }, { 14, 78 }, { 1, 103 },
            { 4, 112 }, { 1, 121 }, { 4, 130 }, { 2, 139 }, { 4, 168 }, { 1, 177 }, { 4, 186 } };

    static void maps() throws IOException {
        // Per boat level: index 1 and 2 bank shades, 3 the bank's edge.
        int[][] banks = { { 0x5A6E32, 0x50642D, 0x3C3C28 }, { 0x283228, 0x232D23, 0x191919 } };
        for (int k = 0; k < 2; k++) {
            String lev = "lev" + (2 + 2 * k), sub = lev + "_bank";
            // Left frames: shade below x 84, edge at 84..85. Mirrored frames: shade below 48, edge
            // at 48..49. Index 0 lets the water colour show.
            Px[] px = { (x, y) -> x < 84 ? 1 : x < 86 ? 3 : 0, (x, y) -> x < 84 ? 2 : x < 86 ? 3 : 0,
                    (x, y) -> x < 48 ? 1 : x < 50 ? 3 : 0, (x, y) -> x < 48 ? 2 : x < 50 ? 3 : 0 };
            List<Fr> frames = new ArrayList<>();
            for (Px p : px) frames.add(new Fr(0, 0, 120, 80, p));
            sprite(sub, banks[k], frames);
            int[] a = new int[200], b = new int[200];
            // a alternates frames 0 and 1 per row, b frames 2 and 3 (stored +1).
            for (int r = 0; r < 200; r++) { a[r] = 1 + (r & 1); b[r] = 3 + (r & 1); }
            int water = k == 0 ? 0x285A7F : 0x0A1E46;
            xmap(lev + "_1a.bin", sub, water, 120, 80, 1, 200, a);
            xmap(lev + "_1b.bin", sub, water, 120, 80, 1, 200, b);
        }
        int[] city = { 0x3C3C3C, 0x6E6E64, 0x286428, 0x786450, 0x1E3C6E, 0x32323C, 0x1E1E1E };
        List<Fr> tiles = new ArrayList<>();
        // Copied to v for the lambda. Tile i is flat colour index i + 1.
        for (int i = 0; i < 7; i++) { int v = i + 1; tiles.add(new Fr(0, 0, 32, 32, (x, y) -> v)); }
        sprite("lev5_city", city, tiles);
        int[] cells = new int[20 * 200];
        for (int r = 0; r < 200; r++)
            for (int c = 0; c < 20; c++)
                cells[r * 20 + c] = r % 8 == 0 || c % 5 == 0 ? 1 : (r / 8 + c / 5) % 4 == 0 ? 3 : (r / 8 + c / 5) % 7 == 1 ? 4 : 0;
        // Markers overwrite the pattern. Index = row * 20 + col: (14,2) is cell 54, level
        // (448,64).
        for (int[] m : ROOFS) cells[m[1] * 20 + m[0]] = 7;
        xmap("lev5.bin", "lev5_city", 0x48483F, 32, 32, 20, 200, cells);
    }

    // Level files (LevelLoader): one "KEY:value" per line, CRLF (the loader cuts the CR); the loader matches the first six
    // characters and deletes the key's full length, so each key below is spelt with exactly that length.
    // The last key of each record is the one that advances the loader's count.
    static String rec(String keys, String... rows) {
        // Values are matched to keys by position. Each key keeps its colon, e.g. "SA_Y1:14400".
        String[] k = keys.split(" ");
        StringBuilder s = new StringBuilder();
        for (String row : rows) {
            String[] v = row.trim().split("\\s+");
            for (int i = 0; i < k.length; i++) s.append(k[i]).append(v[i]).append("\r\n");
        }
        return s.toString();
    }

    /**
     * The order of keys is the order the loader reads them. The last key of each record advances
     * the count.
     */
    static final String SA = "SA_Y1: SA_Y2:", EN = "EN_Y1: EN_X1: EN_TYPE: EN_POS:", PI = "PI_Y1: PI_X1: PI_TYPE:",
            OB = "OB_Y1: OB_X1: OB_DIR: OB_TYPE:";

    /**
     * Boat x + 46 is world x, so 40 and 144 put objects at the river's edges 86 and 190. Chase Y
     * 4164 becomes level y 5700, and -836 becomes 700.
     */
    static void levels() throws IOException {
        // Boat rivers, 16000 px, climbed from y 16000 to 0; x + 46 is the world x (river 86..190).
        write("l2.des", (rec(SA, "14400 13200", "5600 4400")
                + rec(EN, "14000 60 ENEMYBOAT TOP", "12000 110 ENEMYBOAT BOTTOM", "10400 90 CHOPPER TOP",
                        "7200 70 ENEMYBOAT TOP", "3600 120 ENEMYBOAT TOP", "2400 80 CHOPPER BOTTOM")
                + "SP_Y1:8000\r\n"
                + rec(PI, "9200 90 HEALTH", "4000 60 LIVE")
                + rec(OB, "13200 40 LEFT TOURISTBOAT", "6000 144 RIGHT TOURISTBOAT", "11200 40 LEFT DOCK2",
                        "8400 144 RIGHT DOCK3", "4800 40 LEFT DOCK1", "2800 144 RIGHT DOCK4",
                        "12800 92 LEFT JUMPPLATFORM", "6800 70 LEFT JUMPPLATFORM")).getBytes("US-ASCII"));
        // Three SA pairs, Y1 then Y2, e.g. 14800 down to 13600.
        write("l4.des", (rec(SA, "14800 13600", "8000 6800", "3600 2400")
                + rec(EN, "14400 50 ENEMYBOAT TOP", "13200 120 POLICEBOAT BOTTOM", "11600 80 CHOPPER TOP",
                        "10000 60 POLICEBOAT TOP", "8800 130 ENEMYBOAT BOTTOM", "6000 90 CHOPPER BOTTOM",
                        "4400 70 POLICEBOAT TOP", "2800 110 ENEMYBOAT TOP")
                + "SP_Y1:8000\r\n"
                + rec(PI, "9600 100 HEALTH", "4800 50 LIVE")
                + rec(OB, "14000 144 RIGHT TOURISTBOAT", "7200 40 LEFT TOURISTBOAT", "12400 40 LEFT DOCK3",
                        "10800 144 RIGHT DOCK2", "5600 144 RIGHT DOCK4", "4000 40 LEFT DOCK1",
                        "9200 80 LEFT JUMPPLATFORM", "2000 100 LEFT JUMPPLATFORM")).getBytes("US-ASCII"));
        // Chase: Y values get +1536 in the loader (level y = Y + 1536); x is the level x near the path.
        // STRAIGHT: angle 0 flies down the level, speed ~3.9 px per 256 ticks per unit; shell (Enemy
        // state) 0 aims at the player, 11 fires four ways; rate = ticks between shots.
        write("l5.des", (rec("EN_Y1: EN_X1: EN_TYPE: EN_ANGLE: EN_SPEED: EN_SHELL: EN_RATE:",
                "4164 130 STRAIGHT 0 12 0 384", "3664 130 STRAIGHT 0 12 0 320", "3164 260 STRAIGHT 0 10 0 384",
                "2764 140 STRAIGHT 0 14 0 320", "2364 60 STRAIGHT 0 12 0 384", "1464 220 STRAIGHT 0 12 0 320",
                "1064 400 STRAIGHT 0 10 11 384", "664 440 STRAIGHT 0 12 0 320", "264 140 STRAIGHT 0 12 0 320",
                "-136 100 STRAIGHT 0 12 0 320", "-536 90 STRAIGHT 0 12 0 320", "-836 200 STRAIGHT 0 10 0 384")
                + rec("EN_Y1: EN_X1: EN_TYPE:", "3064 200 MARCHINI3", "1264 330 MARCHINI4", "-336 120 MARCHINI3")
                + rec(PI, "1964 100 HEALTH", "464 100 LIVE")).getBytes("US-ASCII"));
    }
}
