/*
 * Plays the stage's levels through the menu in one JVM, running the tests a_ to j_ in name order.
 * Each test reuses the running Stage of the level it wants, or starts that level anew through
 * Emulator.playLevel. Positions are fixed point with 8 fraction bits, and at and x convert them to
 * pixels. The helpers move Largo directly, press keys, and poll Stage fields such as frozen,
 * failedShown, losing and lives, plus the particle and enemy arrays. Several tests edit levelData,
 * lives or health to set up a case quickly. GameEngine.godMode is static and carries between
 * tests, so each test sets it, and j_ clears it.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Levels 3 and 1 of the side-scrolling stage, played through the menu in one JVM: level 3 until GAME
// OVER takes the game back to the menu, then level 1 until GAME OVER, then level 1 again to its end.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    /**
     * Throws ClassCastException if the current scene is not a Stage; a null scene comes back as
     * null.
     */
    private static Stage s() {
        return (Stage) Emulator.engine().currentScene;
    }

    /**
     * A Stage already at level n is kept, so a_'s level 3 carries into b_. Otherwise the level
     * starts anew, as level 1 does after b_ ends in the menu.
     */
    private static Stage level(int n) {
        Emulator.start();
        GameScene scene = Emulator.engine().currentScene;
        if (!(scene instanceof Stage) || scene.level != n) scene = Emulator.playLevel(n);
        assertEquals(0x2000000, GameEngine.screenId);
        return (Stage) scene;
    }

    private static void at(int x, int lane) {
        s().lane = lane;
        // x << 8 turns pixels into playerX units: 590 becomes 151040.
        s().playerX = x << 8;
        // 50 ms lets frames run at the new position before the next step.
        Emulator.sleep(50);
    }

    private static int x() {
        return s().playerX >> 8;
    }

    /**
     * Returns the first active kind 6 projectile with that content. In c_ and h_, their asserts
     * show content 0 is the health item and 3 the life item.
     */
    private static Projectile item(int content) {
        for (Projectile p : s().particles) if (p.active && p.kind == 6 && p.args[0] == content) return p;
        return null;
    }

    /**
     * Distances are compared in fixed point, which orders grunts the same as pixels would.
     */
    private static Grunt nearest() {
        Grunt near = null;
        for (Grunt g : s().gruntEnemies)
            if (g.active && !g.dying && (near == null || Math.abs(g.x - s().playerX) < Math.abs(near.x - s().playerX))) near = g;
        return near;
    }

    // punches and kicks the nearest enemy until none is left
    private static void beatAll(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Stops when no grunt is left or time runs out; callers assert nearest() afterwards.
        for (Grunt g; (g = nearest()) != null && System.currentTimeMillis() < end;) {
            int dx = (g.x - s().playerX) >> 8, toward = dx > 0 ? Emulator.RIGHT : Emulator.LEFT;
            // Lane first, then distance, then attack. A grunt 40 px to the right on the same lane
            // is walked toward in 40 ms steps until within 24 px; a 15 ms hold then faces it
            // before 5 is pressed.
            if (g.lane != s().lane) Emulator.press(g.lane > s().lane ? Emulator.UP : Emulator.DOWN);
            else if (Math.abs(dx) > 24) Emulator.hold(toward, 40);
            else {
                Emulator.hold(toward, 15);
                Emulator.press('5');
                Emulator.sleep(150);
            }
        }
    }

    // Fire through the dialogs until done, walking right between them; the dialogs seen, in order
    private static List<Integer> dialogsUntil(Emulator.Condition done, long millis) {
        // Holding Right for 60 ms between Fire presses lets Largo walk on where a dialog ends.
        return Emulator.dialogsUntil(done, millis, Emulator.FIRE, () -> Emulator.hold(Emulator.RIGHT, 60));
    }

    /**
     * Fails if FAILED! never shows, or if the restart does not bring exactly livesAfter lives.
     */
    private static void dieAndRestart(int livesAfter) {
        s().playerHealth = 0;
        assertTrue("FAILED! shows", Emulator.until(() -> s().failedShown, 3000));
        assertTrue("restart", Emulator.until(() -> s().lives == livesAfter && !s().failedShown, 3000));
    }

    private static void openBoxAt(int x, int lane) {
        // Largo stands 28 px left of the box, and a short Right turns him toward it before 5 opens
        // it.
        at(x - 28, lane);
        Emulator.hold(Emulator.RIGHT, 20);
        Emulator.press('5');
    }

    @Test
    public void a_level3MarchiniSceneShowsDialogs6And7() {
        level(3);
        GameEngine.godMode = true;
        at(590, 1);
        // Walking right freezes the stage on dialog 6, with creatures[0] placed as kind 1.
        assertTrue(Emulator.holdUntil(Emulator.RIGHT, () -> s().frozen, 3000));
        assertEquals(6, s().dialogIndex);
        assertTrue("Domenica", s().creatures[0].active && s().creatures[0].kind == 1);
        dialogsUntil(() -> !s().frozen, 5000);
        at(1490, 1);
        assertTrue(Emulator.holdUntil(Emulator.RIGHT, () -> s().frozen, 3000));
        assertEquals(7, s().dialogIndex);
        assertTrue("Marchini", s().creatures[1].active && s().creatures[1].kind == 2);
        dialogsUntil(() -> !s().frozen, 5000);
    }

    @Test
    public void b_noLivesLeftShowsGameOverAndReturnsToTheMenu() {
        level(3);
        GameEngine.godMode = false;
        // With lives 0 and health 1, the first hit is GAME OVER, which returns to the menu's
        // screen id 0x1000000.
        at(1480, 1);              // next to the enemy M placed at 1450
        s().lives = 0;
        s().playerHealth = 1;
        assertTrue("GAME OVER", Emulator.until(() -> s() != null && s().losing, 8000));
        assertTrue("menu", Emulator.until(() -> Emulator.engine().menu != null && GameEngine.screenId == 0x1000000, 5000));
    }

    @Test
    public void c_level1LargoWalksJumpsThrowsAndTakesAnItemFromABox() {
        Stage s = level(1);
        GameEngine.godMode = true;
        // A fresh level 1 puts Largo at x 40 with health 10, 3 lives and 5 knives.
        assertEquals("start", 40, x());
        assertArrayEquals(new int[] { 10, 3, 5 }, new int[] { s.playerHealth, s.lives, s.knives });
        assertTrue("walks", Emulator.holdUntil(Emulator.RIGHT, () -> x() > 60, 2000));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, s.lane);
        Emulator.sleep(200);
        Emulator.press(Emulator.UP);
        assertEquals(1, s.lane);
        // 3 throws a knife, leaving 4 of the 5.
        Emulator.press('3');
        assertEquals(4, s.knives);
        boolean thrown = false;
        for (Projectile p : s.particles) thrown |= p.active && p.kind == 1;
        assertTrue("a knife flies", thrown);
        s.playerHealth = 5;
        openBoxAt(1450, 1);        // LIVE then HEALTH
        assertTrue("box opens", Emulator.until(() -> item(0) != null && item(3) != null, 2000));
        // Walking over the items raises health from 5 back to 10 and uses up item 0, while the
        // life item stays on the ground with 3 lives.
        assertTrue("health taken", Emulator.holdUntil(Emulator.RIGHT, () -> s.playerHealth == 10 && item(0) == null, 2000));
        assertNotNull("no fourth life", item(3));
    }

    @Test
    public void d_knivesAreThrownWhileAnyAndPickupsAddUpToTen() {
        Stage s = level(1);
        at(150, 1);
        s.knives = 0;
        Emulator.press('1');
        // With no knives, 1 throws nothing.
        for (Projectile p : s.particles) assertFalse(p.active && p.kind == 1);
        s.knives = 7;
        assertTrue(Emulator.holdUntil(Emulator.RIGHT, () -> s.knives != 7, 2000));   // KNIVES5 at 200
        // 7 plus the pickup's 5 would be 12, but the count stops at 10.
        assertEquals(10, s.knives);
    }

    @Test
    public void e_enemiesComeFromTheAreaAndItsDoorAndHoldLargoUntilBeaten() {
        Stage s = level(1);
        GameEngine.godMode = true;
        // These edits to the loaded level data take effect when Largo enters the area, as the
        // waits below show.
        s.levelData.saData[1][4] = 0;  // area 900..1100: one A3 from the right
        s.levelData.saData[1][6] = 1;
        s.levelData.doData[0][7] = 1;  // its door at 1000: one A1
        at(880, 0);
        // Walks right until the area's entry at index 9 changes.
        assertTrue(Emulator.holdUntil(Emulator.RIGHT, () -> s.levelData.saData[1][9] != 0, 2000));
        boolean side = false;
        // A grunt's x minus cameraX, in pixels, above screenWidth is still beyond the right edge.
        for (Grunt g : s.gruntEnemies) side |= g.active && (g.x - s.cameraX >> 8) > GameCanvas.screenWidth;
        assertTrue("from the right", side);
        assertTrue("from the door", Emulator.until(() -> {
            for (Grunt g : s.gruntEnemies) if (g.active && Math.abs((g.x >> 8) - 1000) < 4) return true;
            return false;
        }, 4000));
        // Right is held the full 3.5 s with no stop condition; Largo stays at 1100, the area's
        // right end.
        Emulator.holdUntil(Emulator.RIGHT, () -> false, 3500);
        assertEquals("held", 1100, x());
        beatAll(20000);
        assertNull("beaten", nearest());
        // Once every grunt is beaten, Right carries him past 1120.
        assertTrue("let go", Emulator.holdUntil(Emulator.RIGHT, () -> x() > 1120, 2000));
        at(1540, 1);               // into the next area: enemies come again
        Emulator.holdUntil(Emulator.RIGHT, () -> false, 1500);
        // He must stay at or past 1550, the start of the next area.
        assertTrue("not pulled back to the last area: " + x(), x() >= 1550);
    }

    @Test
    public void f_aHitHurtsAndNoHealthShowsFailedAndRestartsAtTheCheckpoint() {
        Stage s = level(1);
        GameEngine.godMode = false;
        at(1600, 1);               // area 1550..1750, past the checkpoint at 1200
        assertTrue("a hit hurts", Emulator.until(() -> s.playerHealth < 10, 8000));
        int lives = s.lives;
        s.knives = 1;
        s.playerHealth = 1;
        assertTrue("FAILED!", Emulator.until(() -> s.failedShown, 8000));
        assertTrue(Emulator.until(() -> !s.failedShown, 3000));
        assertEquals(lives - 1, s.lives);
        // The restart puts him at 1240, 40 past the checkpoint at 1200, just as a level start puts
        // him at 40. Knives are refilled from 1 to 5, and he is on lane 1.
        assertEquals(1240, x());
        assertArrayEquals(new int[] { 10, 5, 1 }, new int[] { s.playerHealth, s.knives, s.lane });
        assertTrue("blinks", s.invulnerable);
        Emulator.sleep(300);
        assertNull("no enemy from behind the checkpoint", nearest());
    }

    @Test
    public void g_aThrowerBeyondTheHeldLineComesWithinReach() {
        Stage s = level(1);
        GameEngine.godMode = true;
        // With no knives, the thrower can be beaten only by fists, so it has to come within the
        // 1100 line where Largo is held.
        s.levelData.saData[1][4] = 1;  // area 900..1100: one B1 from the right, no door
        s.levelData.saData[1][6] = 0;
        s.levelData.doData[0][7] = 0;
        at(1080, 0);
        s.knives = 0;
        // The wait's result is not asserted; beatAll's timeout and the assertNull settle the case.
        Emulator.holdUntil(Emulator.RIGHT, () -> nearest() != null, 2000);
        beatAll(15000);
        assertNull("beaten without knives", nearest());
    }

    @Test
    public void h_theExtraLifeOfABoxIsNotGivenTwice() {
        Stage s = level(1);
        GameEngine.godMode = true;
        // The first death restarts from the level file's state, undoing edits earlier tests made
        // to this running Stage.
        dieAndRestart(s.lives - 1);    // boxes, areas and enemies as the level file has them
        s.lives = 2;
        openBoxAt(1450, 1);
        assertTrue(Emulator.until(() -> item(3) != null, 2000));
        assertTrue("life taken", Emulator.holdUntil(Emulator.RIGHT, () -> s.lives == 3, 2000));
        dieAndRestart(2);
        openBoxAt(1450, 1);
        // Waits until no kind 8 projectile is active, then walks over the box's spot.
        assertTrue(Emulator.until(() -> {
            for (Projectile p : s.particles) if (p.active && p.kind == 8) return false;
            return true;
        }, 2000));
        Emulator.holdUntil(Emulator.RIGHT, () -> x() > 1490, 2000);
        // The second opening leaves no life item, and lives stay at 2.
        assertNull(item(3));
        assertEquals(2, s.lives);
    }

    @Test
    public void i_zorziBeatenOnTheLastLifeIsGameOver() {
        Stage s = level(1);
        GameEngine.godMode = true;
        at(1930, 1);               // met: dialogs 0 and 1, then he follows
        dialogsUntil(() -> !s.frozen && !s.creatures[0].idle, 10000);
        s.lives = 0;
        s.creatures[0].health = 1;
        // Standing 20 px left of Zorzi, with his health at 1 and no lives left, one press of 5
        // beats him. That must end the game instead of restarting it.
        s.playerX = s.creatures[0].x - (20 << 8);
        Emulator.press('5');
        boolean over = Emulator.until(() -> s.losing, 4000);
        assertTrue("GAME OVER, not a restart with lives " + s.lives, over);
        assertTrue("menu", Emulator.until(() -> Emulator.engine().menu != null, 5000));
    }

    @Test
    public void j_zorziWaitsUntilMetFollowsToTheBoatTheDialogsShowInOrderAndTheLevelIsWon() {
        Stage s = level(1);
        GameEngine.godMode = true;
        s.lives = 3;
        at(1900, 1);
        assertTrue(Emulator.until(() -> s.creatures[0].active, 2000));
        // After the restart, Zorzi is back waiting at 2000 until he is met again.
        dieAndRestart(s.lives - 1);
        assertEquals("waits", 2000, s.creatures[0].x >> 8);
        at(1930, 1);
        List<Integer> seen = dialogsUntil(() -> s.winning || Emulator.engine().story != null, 30000);
        // remove(Integer) removes the first dialog 5 by value, not the element at index 5, leaving
        // dialogs 0 to 4 in order.
        seen.remove(Integer.valueOf(5));
        assertEquals("Zorzi at " + (s.creatures[0].x >> 8), "[0, 1, 2, 3, 4]", seen.toString());
        assertTrue("story of chapter 2", Emulator.until(() -> Emulator.engine().story != null, 5000));
        assertEquals(6, GameEngine.nextStory);
        // godMode is static, so it is turned off before later tests run in this JVM.
        GameEngine.godMode = false;
    }
}
