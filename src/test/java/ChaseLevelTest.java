import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The helicopter chase, level 5 (ChaseLevel). Its private progress (0..28000, checkpoint 11500) moves the camera
// along the path; it and the copter's position are set to get somewhere quickly.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChaseLevelTest {
    /**
     * Shared by the tests in name order. a to h continue in the one level 5 that a started.
     */
    private static ChaseLevel s;

    private static int screenX() {
        // `-` binds tighter than `>>`, so this is (playerX - cameraX) >> 8 in screen pixels.
        return s.playerX - s.cameraX >> 8;
    }

    private static int screenY() {
        return s.playerY - s.cameraY >> 8;
    }

    private static boolean hovering() {
        // No vertical speed, with the copter more than 38 px above the screen's bottom edge.
        return s.velocityY == 0 && screenY() < GameCanvas.screenHeight - 38;
    }

    // again if the game's own step of that frame overwrote it
    private static void fly(int progress) throws Exception {
        // `progress` is private, so it is set through reflection.
        Field field = ChaseLevel.class.getDeclaredField("progress");
        field.setAccessible(true);
        // Repeated only while the value read back is below the target, at most ten times (about
        // 500 ms).
        for (int i = 0; i < 10 && (i == 0 || field.getInt(s) < progress); i++) {
            field.setInt(s, progress);
            Emulator.sleep(50);
        }
    }

    // the copter put on the pickup of that kind (0 health, 3 life), while there is one
    private static boolean onPickup(int kind) {
        for (Projectile p : s.particles)
            if (p != null && p.active && p.kind == 6 && p.args[0] == kind) {
                // The copter is moved onto the pickup on every poll until the pickup is gone.
                s.playerX = p.posX;
                s.playerY = p.posY;
                return true;
            }
        return false;
    }

    @Test
    public void a_level5StartsWithTheCopterRisingIntoView() {
        s = (ChaseLevel) Emulator.playLevel(5);
        assertEquals(0x8000000, GameEngine.screenId);
        assertTrue(Emulator.until(() -> s.levelData != null, 2000));
        // At the start the copter is below the bottom of the screen.
        assertTrue("below the view", screenY() > GameCanvas.screenHeight);
        assertTrue("rises into it", Emulator.until(ChaseLevelTest::hovering, 3000));
    }

    @Test
    public void b_enemyFireHurts() {
        // the copter waits where it started: the first gunship's shot finds it
        assertTrue(Emulator.until(() -> s.playerHealth < 8, 5000));
        // Health goes from 8 to 7: one shot.
        assertEquals("one shot", 7, s.playerHealth);
    }

    @Test
    public void c_theArrowsSteer() {
        int x = screenX(), y = screenY();
        assertTrue("Left", Emulator.holdUntil(Emulator.LEFT, () -> screenX() < x - 20, 2000));
        assertTrue("Right", Emulator.holdUntil(Emulator.RIGHT, () -> screenX() > x + 20, 2000));
        assertTrue("Up", Emulator.holdUntil(Emulator.UP, () -> screenY() < y - 20, 2000));
        assertTrue("Down", Emulator.holdUntil(Emulator.DOWN, () -> screenY() > y + 20, 2000));
    }

    @Test
    public void d_rooftopsHurt() {
        int health = s.playerHealth;
        // Waits for a roof 40 to 220 px down the screen, so the copter placed on it stays in view.
        assertTrue(Emulator.until(() -> s.tileLayer.markerCount > 0 && s.roofY[0] > 40 && s.roofY[0] < 220, 8000));
        // `+` binds before `<<`: the roof's screen x plus 32 px, shifted, then the camera added.
        // The same holds for y below.
        s.playerX = s.cameraX + (s.roofX[0] + 32 << 8); // onto the rooftop in view
        s.playerY = s.cameraY + (s.roofY[0] + 32 << 8);
        assertTrue(Emulator.until(() -> s.playerHealth < health, 2000));
    }

    @Test
    public void e_beforeTheCheckpointALostLifeRestartsAtTheStart() {
        int lives = s.lives;
        s.playerHealth = 0;
        assertTrue("FAILED!", Emulator.until(() -> s.failedShown, 3000));
        // A camera top past 5900 is the start of the path.
        assertTrue(Emulator.until(() -> s.lives == lives - 1 && s.cameraY >> 8 > 5900, 3000));
        assertTrue(Emulator.until(ChaseLevelTest::hovering, 3000));
        // The restart refills health to 8.
        assertEquals(8, s.playerHealth);
    }

    // ChaseLevel.checkPickups: a pickup that can do nothing (full health, three lives) stays for later
    @Test
    public void f_pickupsHealAndAddALife() throws Exception {
        s.invulnerable = GameEngine.godMode = true;
        fly(11400); // the health pickup at 3500 in view
        // False means the pickup was still there after 300 ms with the copter on it.
        assertFalse("untouched at full health", Emulator.until(() -> !onPickup(0), 300));
        s.playerHealth = 3;
        // With health at 3, the pickup fills it to 8.
        assertTrue("heals", Emulator.until(() -> !onPickup(0) && s.playerHealth == 8, 2000));
        int lives = s.lives;
        fly(18400); // the life pickup at 2000 in view
        assertTrue("adds a life", Emulator.until(() -> !onPickup(3) && s.lives == lives + 1, 2000));
    }

    @Test
    public void g_pastTheCheckpointALostLifeRestartsThere() throws Exception {
        // Progress 12000 is past the checkpoint at 11500.
        fly(12000);
        int lives = s.lives;
        s.playerHealth = 0;
        // the camera of the checkpoint (progress 11500) has its top at y 3345
        assertTrue(Emulator.until(() -> s.lives == lives - 1 && Math.abs((s.cameraY >> 8) - 3345) < 150, 4000));
        assertTrue(Emulator.until(ChaseLevelTest::hovering, 3000));
    }

    @Test
    public void h_losingEveryLifeEndsInGameOverAndTheMenu() {
        s.lives = 0;
        s.playerHealth = 0;
        assertTrue("GAME OVER", Emulator.until(() -> s.losing, 3000));
        assertTrue(Emulator.until(() -> Emulator.engine().menu != null, 5000));
    }

    @Test
    public void i_reachingTheGoalLandsTheCopterAndWins() throws Exception {
        s = (ChaseLevel) Emulator.playLevel(5);
        assertTrue(Emulator.until(ChaseLevelTest::hovering, 3000));
        s.invulnerable = GameEngine.godMode = true;
        fly(24000); // near the end of the path
        assertTrue(Emulator.until(() -> s.winning, 10000));
        // The copter has landed, so both speeds are 0.
        assertTrue("landed", s.velocityX == 0 && s.velocityY == 0);
        assertTrue(Emulator.until(() -> GameEngine.screenId == 0, 5000));
        assertEquals("won: level 6 saved", 6, GameEngine.getSavedLevel());
    }

    // TileLayer.load, as for lev5.bin: two-byte sizes and counts past 255, colour bytes past 127. The map has two
    // rows of a shape column (filled 300 x 2 px in 80C0FF, then 383 empty shapes and a green box at x 10..20)
    // and a cell column of 256 x 257 px cells.
    @Test
    public void j_aMapReadsSizesCountsAndColoursPastOneByte() throws Exception {
        Emulator.start();
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        // ISO-8859-1 keeps each character as one byte.
        map.write("xmap\u001a".getBytes("ISO-8859-1"));
        // The (byte) casts are needed for values past 127.
        map.write(new byte[] { 0, 2, 2, 1, (byte) 0x80, (byte) 0xC0, (byte) 0xFF, 0, 1, 44, 1, 2, 0,
                0, 0, 0, 0, 1, 1, 1, 1, 0, 1, 0 });
        for (int row = 0; row < 2; row++) {
            // The same bytes are written for each of the two rows.
            map.write(new byte[] { (byte) 0x80, 1 });
            map.write(new byte[383]);
            map.write(new byte[] { 2, 0, (byte) 255, 0, 0, 0, 10, 0, 2, 0, 20, 0, 0, 0 });
        }
        // Written to the root of the compiled test classes, the place the path "/t_map.bin" points
        // to.
        File classes = new File(ChaseLevelTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (FileOutputStream out = new FileOutputStream(new File(classes, "t_map.bin"))) {
            map.writeTo(out);
        }
        TileLayer layer = new TileLayer();
        layer.load("/t_map.bin", 0, false);
        assertEquals(256, layer.pixelWidth[1]);
        assertEquals(257, layer.pixelHeight[1]);
        // 4 px high covers the two rows. x 250 lies inside the 300 px fill, and x 15 inside the
        // box at 10..20.
        Image image = Image.createImage(320, 4);
        Graphics g = image.getGraphics();
        layer.drawFirstColumn(g, 1, 0, 0);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 250, 1, 1, 1);
        // Alpha is masked off, leaving only the RGB to compare.
        assertEquals("filled 300 px wide in its colour", 0x80C0FF, rgb[0] & 0xFFFFFF);
        image.getRGB(rgb, 0, 1, 15, 1, 1, 1);
        assertEquals("the 384th shape of the second row", 0x00FF00, rgb[0] & 0xFFFFFF);
    }
}
