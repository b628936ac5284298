/*
 * Drives level 6 from outside through Emulator: keys go to the canvas, and each check polls the
 * Stage's public fields until a state holds or a deadline passes. The tests run in name order
 * against one game, so each starts where the last one left it. level6 reuses the running Stage
 * when it is level 6 and only otherwise plays the level from the menu, as after a_ ends in the
 * menu. godMode, a static, is set by most tests and cleared only at the end of d_.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 6: the bombs' password panel, a box, the boss and the end. The level is played twice from the
// menu: first three wrong words lose it, then Shakespeare disarms the bombs.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BombTest {
    /**
     * Reads the engine's current scene on every call instead of keeping one, so a condition
     * follows a restart or a change of scene; a_ allows it to be null once the level is lost.
     */
    private static Stage s() {
        return (Stage) Emulator.engine().currentScene;
    }

    /**
     * Emulator.start only launches the MIDlet when no canvas exists yet, so calling it before each
     * test costs nothing after the first.
     */
    private static Stage level6() {
        Emulator.start();
        GameScene scene = Emulator.engine().currentScene;
        return (Stage) (scene instanceof Stage && scene.level == 6 ? scene : Emulator.playLevel(6));
    }

    /**
     * Positions are fixed point with 8 fraction bits: x 1190 is stored as 1190 << 8 = 304640. The
     * 50 ms sleep lets frames run at the new place.
     */
    private static void at(int x, int lane) {
        s().lane = lane;
        s().playerX = x << 8;
        Emulator.sleep(50);
    }

    // the left soft key through the dialogs (it does not choose on the panel) until done; the dialogs seen
    private static List<Integer> dialogsUntil(Emulator.Condition done) {
        // Each dialog is closed with SELECT, and the wait between dialogs is 20 ms, all within 15
        // s.
        return Emulator.dialogsUntil(done, 15000, Emulator.SELECT, () -> Emulator.sleep(20));
    }

    // 5 next to the bomb at 1200 (lower lane): its dialogs, then the panel
    private static void openPanel() {
        // 10 px left of the bomb, on lane 0.
        at(1190, 0);
        Emulator.press('5');
        assertEquals("[8, 9, 10]", dialogsUntil(() -> s().bombActive && !s().frozen).toString());
    }

    @Test
    public void a_threeWrongWordsLoseTheLevel() {
        level6();
        GameEngine.godMode = true;
        openPanel();
        List<Integer> seen = new ArrayList<>();
        // The cursor is never moved, so each of the three presses picks the same word, and each
        // wrong word brings one dialog.
        for (int i = 0; i < 3; i++) {
            Emulator.press('5');                           // Othello
            seen.addAll(dialogsUntil(() -> s() == null || !s().frozen));
        }
        assertEquals("[11, 12, 13]", seen.toString());
        assertEquals(3, s().passwordIndex);
        assertTrue("lost", Emulator.until(() -> s() == null || s().losing, 3000));
        assertTrue("menu", Emulator.until(() -> Emulator.engine().menu != null, 5000));
    }

    @Test
    public void ab_theClockRunningOutAtThePanelEndsTheLifeThen() {
        Stage s = level6();
        GameEngine.godMode = true;
        s.lives = 2;
        openPanel();
        // Three steps down from where the panel opens land on Shakespeare.
        for (int key : new int[] { Emulator.DOWN, Emulator.DOWN, Emulator.DOWN }) Emulator.press(key);
        assertEquals("Shakespeare", s.passwords[s.passwordCursor]);
        s.timeLimit = 1;                                   // the clock is out
        assertTrue("dies at the open panel", Emulator.until(() -> s.playerHealth == 0 && s.bombActive, 3000));
        s.timeLimit = 400;
        Emulator.press('5');                               // Shakespeare, too late
        assertFalse(s.passwordCorrect);
        // Lives go from 2 to 1, and the new life starts with full health 10.
        assertTrue("the restart closes the panel", Emulator.until(() -> s.lives == 1 && s.playerHealth == 10 && !s.bombActive, 5000));
    }

    @Test
    public void b_shakespeareDisarmsTheBombs() {
        Stage s = level6();
        GameEngine.godMode = true;
        openPanel();
        // Five moves with an UP between them still end three steps down, on the same word as in
        // ab_.
        for (int key : new int[] { Emulator.DOWN, Emulator.DOWN, Emulator.UP, Emulator.DOWN, Emulator.DOWN }) Emulator.press(key);
        assertEquals("Shakespeare", s.passwords[s.passwordCursor]);
        Emulator.press('5');
        assertTrue(s.passwordCorrect);
        assertEquals("[14]", dialogsUntil(() -> !s.frozen).toString());
        // After the right word, no bomb particle (kind 13) may still be active with args[0] 0.
        for (Projectile p : s.particles) assertFalse("armed bomb", p.active && p.kind == 13 && p.args[0] == 0);
        assertFalse(s.bombActive);
    }

    @Test
    public void c_theLifeInTheDoubleBoxIsNotGivenTwice() {
        Stage s = level6();
        s.lives = 2;
        // Round 0: lives 2 become 3 at the box, then the lost life leaves 2. Round 1: the same box
        // adds nothing, so lives stay 3 - 1 = 2.
        for (int round = 0; round < 2; round++) {
            at(1122, 1);                                   // the box at 1150: a life and knives
            Emulator.hold(Emulator.RIGHT, 20);
            Emulator.press('5');
            Emulator.holdUntil(Emulator.RIGHT, () -> s.playerX >> 8 > 1190, 2000);
            assertEquals(round == 0 ? "taken" : "not given again", 3 - round, s.lives);
            s.playerHealth = 0;
            // Copied into a local because the lambda needs an effectively final value.
            int lives = s.lives - 1;
            assertTrue(Emulator.until(() -> s.lives == lives && !s.failedShown && s.playerHealth == 10, 5000));
        }
    }

    @Test
    public void d_theBossShowsItsBarIsBeatenAndTheEndWinsTheLevel() {
        Stage s = level6();
        GameEngine.godMode = true;
        at(1990, 1);
        assertTrue("boss", Emulator.holdUntil(Emulator.RIGHT, () -> s.getBossIndex() != -1, 3000));
        Grunt boss = s.gruntEnemies[s.getBossIndex()];
        // Caps the fight at 30 s so that a boss that is never hit cannot hang the test.
        long end = System.currentTimeMillis() + 30000;
        while (boss.health > 0 && System.currentTimeMillis() < end) {
            // dx is the boss's distance in whole pixels, and health is kept from before this round
            // so that a hit shows as a drop.
            int dx = (boss.x - s.playerX) >> 8, toward = dx > 0 ? Emulator.RIGHT : Emulator.LEFT, health = boss.health;
            // Farther than 24 px: walk toward the boss for 40 ms and measure again before
            // attacking.
            if (Math.abs(dx) > 24) {
                Emulator.hold(toward, 40);
                continue;
            }
            Emulator.hold(toward, 15);
            Emulator.press('5');
            // A hit that leaves the boss alive must still leave its bar on screen.
            if (boss.health < health && boss.health > 0) assertNotEquals("the bar while hurt", -1, s.getBossIndex());
            Emulator.sleep(150);
        }
        assertTrue("beaten", boss.health <= 0);
        assertTrue("wins", Emulator.holdUntil(Emulator.RIGHT, () -> s.winning, 6000));
        assertTrue("the ending", Emulator.until(() -> Emulator.engine().story != null, 8000));
        assertEquals(5, GameEngine.nextStory);
        // Cleared here because the static would otherwise carry over into the next test class run
        // in this JVM.
        GameEngine.godMode = false;
    }
}
