import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The boat levels 2 and 4 (LevelScene). Places from l2.des / l4.des: river y (16000 up to 0), x + 46; the boat
// is put near them, the rest is the game's own loop.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoatLevelTest {
    /**
     * -40 << 10 = -40960, which is -160 << 8 on the 8-bit fraction the positions use. It is
     * negative because the river runs from y 16000 up to 0.
     */
    private static final int CRUISE = -40 << 10;
    /**
     * Shared by the tests in name order: b to e go on in the level 2 scene that a started.
     */
    private static LevelScene s;

    // again if the game's own step of that frame overwrote it
    private static void put(int x, int y) {
        // The first pass always sets the place. It repeats only while the y read back is more than
        // 30 px off, at most ten times (about 300 ms).
        for (int i = 0; i < 10 && (i == 0 || Math.abs((s.playerY >> 8) - y) > 30); i++) {
            // Sideways speed is zeroed so the boat does not drift off the place just set.
            s.velocityX = 0;
            s.playerX = x << 8;
            s.playerY = y << 8;
            Emulator.sleep(30);
        }
    }

    // a particle of that kind (any y: -1) near that river y
    private static boolean active(int kind, int y) {
        // The particle array can hold nulls. A y below 0 matches a particle of that kind anywhere.
        for (Projectile p : s.particles)
            if (p != null && p.active && p.kind == kind && (y < 0 || Math.abs((p.posY >> 8) - y) < 8)) return true;
        return false;
    }

    // out of the next level through the pause menu, the progress the win saved forgotten (as Emulator.playLevel needs)
    private static void leaveToTheMenu() throws Exception {
        // SELECT skips the story before the next level. State 2 is that level running, which is
        // what playLevel also waits for.
        Emulator.press(Emulator.SELECT);
        assertTrue(Emulator.until(() -> Emulator.engine().currentScene != null && Emulator.engine().currentScene.sceneState == 2, 20000));
        // Deleted while still in the level, before the menu is reached.
        RecordStore.deleteRecordStore("progress");
        for (int key : new int[] { Emulator.BACK, Emulator.UP, Emulator.FIRE, Emulator.UP, Emulator.FIRE }) Emulator.press(key);
        assertTrue(Emulator.until(() -> Emulator.engine().menu != null, 5000));
    }

    @Test
    public void a_level2StartsAndTheArrowsChangeSpeedAndSteer() {
        // Tests b to e keep playing this scene, so a lost life or game over in one carries into
        // the next.
        s = (LevelScene) Emulator.playLevel(2);
        assertEquals(2, s.level);
        // Checks for the exact speed the boat sets off at with no key held.
        assertTrue("sets off", Emulator.until(() -> s.velocityY == CRUISE, 3000));
        // Read before steering. The lambdas below need these locals to stay fixed.
        int y = s.playerY, x = s.playerX;
        assertTrue("Up speeds up", Emulator.holdUntil(Emulator.UP, () -> s.velocityY < CRUISE, 2000));
        assertTrue("Down slows down", Emulator.holdUntil(Emulator.DOWN, () -> s.velocityY > CRUISE, 2000));
        // The boat has moved up the river (smaller y) during the two holds.
        assertTrue(s.playerY < y);
        // 10 << 8 = 2560, which is 10 px on the positions' scale.
        assertTrue("Left", Emulator.holdUntil(Emulator.LEFT, () -> s.playerX < x - (10 << 8), 2000));
        assertTrue("Right", Emulator.holdUntil(Emulator.RIGHT, () -> s.playerX > x + (10 << 8), 2000));
    }

    @Test
    public void b_enemyBoatsAndChoppersComeAndShoot() {
        // God mode stays on through c. Test d switches it off once the ramp is passed.
        s.invulnerable = GameEngine.godMode = true; // not hurt
        put(120, 14100); // the enemy boat of 14000 comes from the top
        assertTrue("an enemy boat comes and shoots", Emulator.until(() -> {
            for (EnemySprite e : s.boats)
                if (e != null && e.active && e.kind == 1 && e.y > s.cameraY && e.y < s.cameraY + (320 << 8))
                    return active(15, -1);
            return false;
        }, 5000));
        put(120, 10500); // the chopper of 10400
        assertTrue("a chopper comes and shoots", Emulator.until(() -> {
            for (Enemy e : s.copters)
                if (e != null && e.alive && e.mode == 9 && e.y > s.cameraY)
                    return active(15, e.y >> 8);
            return false;
        }, 5000));
    }

    // Projectile.initBullet: a shot aimed at the boat from the boat's own place has no direction to scale
    @Test(timeout = 10000)
    public void ba_aShotAimedFromTheBoatsOwnPlaceIsFired() {
        Emulator.press(Emulator.BACK); // the boat stands still
        Projectile shot = s.getFreeParticle();
        // The target is the boat's own position, so the aim vector is zero. The test timeout fails
        // the run if this hangs.
        shot.initBullet(s.playerX, s.playerY, -1);
        assertTrue(shot.active && shot.kind == 15);
        // A frame has to take this key. The scene must not be left paused afterwards.
        Emulator.press(Emulator.FIRE);
        assertFalse(s.paused);
    }

    @Test
    public void c_aLostLifeRestartsAtTheStartThenAtTheCheckpoint() {
        int lives = s.lives;
        // Zero health costs a life on a later frame.
        s.playerHealth = 0;
        assertTrue("FAILED!", Emulator.until(() -> s.failedShown, 3000));
        // The restart lands within 1000 px of the river's start at 16000.
        assertTrue("before the checkpoint (8000): from the start", Emulator.until(() -> s.lives == lives - 1 && s.playerY >> 8 > 15000, 3000));
        // 7900 is above the checkpoint at 8000, because y falls going upstream.
        put(120, 7900);
        s.playerHealth = 0;
        // Two lives lost in all; the restart is within 200 px of the checkpoint.
        assertTrue("past it: from there", Emulator.until(() -> s.lives == lives - 2 && Math.abs((s.playerY >> 8) - 8000) < 200, 5000));
        // A restart refills health to 7.
        assertEquals(7, s.playerHealth);
    }

    @Test
    public void d_aRampThrowsTheBoatIntoAJumpBoatsAndDocksHurtAPickupHeals() {
        put(116, 6815); // on the ramp at 6800
        assertTrue("jumps", Emulator.until(() -> s.jumping, 2000));
        assertTrue("lands", Emulator.until(() -> !s.jumping, 2000));
        // God mode is off from here, so each contact below costs exactly one point: 7 to 6, then 6
        // to 5.
        s.invulnerable = GameEngine.godMode = false;
        put(170, 6010); // by the tourist boat setting off at 6000 from the right bank
        assertTrue("the boat hurts", Emulator.until(() -> s.playerHealth == 6, 2000));
        Emulator.sleep(100); // past the 50 ticks between two hits
        put(92, 4840); // against the dock at 4800 on the left bank
        assertTrue("the dock hurts", Emulator.until(() -> s.playerHealth == 5 && !active(17, 4800), 2000));
        // With health at 3, the pickup must bring it back to 7.
        s.playerHealth = 3;
        put(136, 9230); // on the health pickup at 9200
        assertTrue("the pickup heals", Emulator.until(() -> s.playerHealth == 7 && !active(6, 9200), 2000));
    }

    @Test
    public void e_losingTheLastLifeEndsInGameOverAndTheMenu() {
        // Lives go to 0 before health. The other order would restart the level instead of ending
        // it.
        s.lives = 0;
        s.playerHealth = 0;
        assertTrue("GAME OVER", Emulator.until(() -> s.losing, 3000));
        assertTrue(Emulator.until(() -> Emulator.engine().menu != null, 5000));
    }

    @Test
    public void f_level4PlaysTheClosingDialogsThenWins() throws Exception {
        // A fresh level 4 from the menu that test e left on screen.
        s = (LevelScene) Emulator.playLevel(4);
        assertEquals(4, s.level);
        s.invulnerable = GameEngine.godMode = true;
        put(120, 400); // just below the top
        StringBuilder dialogs = new StringBuilder();
        // The first dialog gets 5 s to appear. Each later one gets 1 s, and the loop ends when
        // none follows.
        assertTrue(Emulator.until(() -> s.frozen, 5000));
        while (Emulator.until(() -> s.frozen, 1000)) {
            // Each index is recorded once, even when one FIRE press does not close its dialog.
            if (!dialogs.toString().endsWith(" " + s.dialogIndex)) dialogs.append(" " + s.dialogIndex);
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(" 15 16 17 18 19 20 21 22 23 24", dialogs.toString());
        // Screen 0 is reached only after the win.
        assertTrue(Emulator.until(() -> GameEngine.screenId == 0, 5000));
        // The saved level is the one after the level won (4 to 5).
        assertEquals("won: level 5 saved", 5, GameEngine.getSavedLevel());
        leaveToTheMenu();
    }

    @Test
    public void g_reachingTheTopWinsLevel2() throws Exception {
        // A fresh level 2; test f deleted the saved progress, as playLevel needs.
        s = (LevelScene) Emulator.playLevel(2);
        s.invulnerable = GameEngine.godMode = true;
        put(120, 400);
        // The win can end before a poll sees `winning`, so screen 0 also counts.
        assertTrue(Emulator.until(() -> s.winning || GameEngine.screenId == 0, 5000));
        assertTrue("stopped at the top", s.cameraY == 0 && s.velocityY == 0 && s.velocityX == 0);
        assertTrue(Emulator.until(() -> GameEngine.screenId == 0, 5000));
        // Won level 2, so level 3 is saved.
        assertEquals(3, GameEngine.getSavedLevel());
        leaveToTheMenu();
    }

    // EnemySprite.updateDying: a sunk police boat costs a life, and the last one ends the game
    @Test
    public void h_sinkingAPoliceBoatCostsALifeAndTheLastOneEndsTheGame() {
        s = (LevelScene) Emulator.playLevel(4);
        assertTrue(Emulator.until(() -> s.boats != null, 2000));
        s.invulnerable = GameEngine.godMode = true; // the boat itself is not hurt
        // The first round costs the last spare life; the second, with 0 lives, ends the game.
        for (int lives = 1; lives >= 0; lives--) {
            s.lives = lives;
            put(120, 13300); // the police boat of 13200 comes from below
            assertTrue(Emulator.until(() -> {
                for (EnemySprite e : s.boats)
                    if (e != null && e.active && e.kind == 2 && e.mode != 4) {
                        // A boat in mode 4 is skipped, so each round acts on another boat.
                        e.onHit(); // rammed till it sinks
                        e.takeDamage(8);
                        return true;
                    }
                return false;
            }, 5000));
            // Lives go 1 to 0 and the FAILED screen must close before the second round.
            if (lives > 0) assertTrue("FAILED!, then again", Emulator.until(() -> s.lives == 0 && !s.failedShown, 4000));
        }
        assertTrue("GAME OVER", Emulator.until(() -> s.losing, 3000));
        assertTrue(Emulator.until(() -> Emulator.engine().menu != null, 5000));
        // Losing with no lives left does not take lives below 0.
        assertEquals(0, s.lives);
    }
}
