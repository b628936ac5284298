/*
 * Plays one game session as a chain of steps. NAME_ASCENDING runs the tests a_ to f_, and each
 * picks up the engine, story and menu where the previous one left the single running MIDlet. The
 * helpers read the current story page, the scene state and the menu state, and poll them through
 * Emulator.until. Every wait is bounded, and a false result fails its assert. normalReveal is
 * measured in b_ and compared in e_, so e_ has no baseline when it runs alone.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The flow: menu -> intro and chapter 1 -> level 1 -> won -> chapter 2 -> skipped -> boat level lost ->
// menu with Continue -> chapter 2 again -> menu -> Exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    /**
     * Zero until b_ sets it, and e_ compares against it.
     */
    static long normalReveal;   // ms for page 201 to show in full, no key held

    static GameEngine engine() {
        return Emulator.engine();
    }

    /**
     * Throws instead of returning null, so polled conditions can read story() fields directly.
     */
    static StoryScene story() {
        StoryScene story = engine().story;
        if (story == null) throw new AssertionError("no story");
        return story;
    }

    static boolean page(int scene) {
        StoryScene story = engine().story;
        return story != null && story.currentScene == scene;
    }

    /**
     * A level counts as running only under the given screen id, with a current scene whose
     * sceneState is 2.
     */
    static boolean running(int screenId) {
        GameScene scene = engine().currentScene;
        return GameEngine.screenId == screenId && scene != null && scene.sceneState == 2;
    }

    /**
     * The clock starts only once the page appears, so loading before it is not timed. It stops
     * when the text is full or another page replaces it, for example 3000 ms for a whole page.
     */
    static long reveal(int scene) {
        assertTrue("page " + scene, Emulator.until(() -> page(scene), 10000));
        long start = System.currentTimeMillis();
        assertTrue(Emulator.until(() -> !page(scene) || story().sceneDone, 5000));
        return System.currentTimeMillis() - start;
    }

    /**
     * Zeroing both lives and health ends the level as a lost last life; the wait for the main
     * menu's state 3 gives up after 20 s.
     */
    static void loseLastLife() {
        engine().currentScene.lives = 0;
        engine().currentScene.playerHealth = 0;
        assertTrue("back to the main menu", Emulator.until(() -> engine().menu != null && engine().menu.screenState == 3, 20000));
        Emulator.sleep(300);
    }

    @Test
    public void a_newGamePlaysIntroAndChapter1IntoLevel1() {
        Emulator.mainMenu();
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.until(() -> engine().menu.screenState == 5, 3000));
        Emulator.sleep(300);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.until(() -> engine().story != null, 10000));
        List<Integer> shown = new ArrayList<>();   // the pages, each once its text showed in full
        long end = System.currentTimeMillis() + 60000;
        // Down is pressed only where a full page waits for input, so every page's text shows in
        // full before it is recorded. The loop ends when the story closes or after 60 s.
        while (engine().story != null && System.currentTimeMillis() < end) {
            StoryScene story = engine().story;
            if (story != null && story.sceneDone && !shown.contains(story.currentScene)) shown.add(story.currentScene);
            if (story != null && story.textWaitingInput && !story.sceneDone) Emulator.press(Emulator.DOWN);
            Emulator.sleep(5);
        }
        // Every page in order, each recorded once, with none skipped.
        assertEquals(Arrays.asList(3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 100, 101, 102), shown);
        assertTrue("level 1 runs", Emulator.until(() -> running(0x2000000), 20000));
        assertEquals(1, GameEngine.level);
    }

    @Test
    public void b_wonLevelIsSavedAndChapter2Follows() {
        // Forcing the win ends level 1 without playing it.
        engine().currentScene.winning = true;
        normalReveal = reveal(201);
        assertEquals("level 2 reached is saved", 2, GameEngine.getSavedLevel());
        // Page 202 is still shown and not done 600 ms after it filled, so a full page waits for a
        // key instead of moving on by itself.
        assertTrue("a full page waits", Emulator.until(() -> page(202) && story().textWaitingInput && !story().sceneDone, 5000));
        Emulator.sleep(600);
        assertTrue("until a key", page(202) && !story().sceneDone);
        Emulator.press(Emulator.DOWN);
        assertTrue("Down pages on", Emulator.until(() -> !page(202) || story().sceneDone, 2000));
    }

    @Test
    public void c_softKeySkipsToTheBoatLevel() {
        // The soft key skips the rest of chapter 2 straight to the level under screen id
        // 0x4000000.
        Emulator.press(Emulator.SELECT);
        assertTrue(Emulator.until(() -> running(0x4000000), 20000));
        assertEquals(2, GameEngine.level);
    }

    @Test
    public void d_lostLevelLeadsToMenuThatContinuesAtLevel2() {
        loseLastLife();
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.until(() -> engine().menu.screenState == 5, 3000));
        // The level 2 saved in b_ adds a Continue row, so the play menu has two rows and Fire on
        // the first continues.
        assertEquals("Continue and New Game", 2, engine().menu.rowCounts[5]);
        Emulator.sleep(300);
        Emulator.press(Emulator.FIRE);
        assertTrue("Continue shows chapter 2", Emulator.until(() -> page(200), 10000));
        assertEquals(2, GameEngine.level);
    }

    @Test
    public void e_holding5SpeedsTheTextAnd5PagesOn() {
        assertTrue(Emulator.until(() -> page(201), 5000));
        // The key is sent straight to the canvas and released only after reveal returns, so 5
        // stays held while the page fills.
        GameMIDlet.sGameCanvas.keyPressed('5');
        long fast = reveal(201);
        GameMIDlet.sGameCanvas.keyReleased('5');
        // For example, with normalReveal at 3000 ms the held reveal must take under 2000 ms; the
        // integer division rounds the limit down.
        assertTrue("5 held: " + fast + " ms, none: " + normalReveal + " ms", fast < normalReveal * 2 / 3);
        assertTrue(Emulator.until(() -> page(202) && story().textWaitingInput && !story().sceneDone, 5000));
        Emulator.press('5');
        assertTrue("5 pages on", Emulator.until(() -> !page(202) || story().sceneDone, 2000));
    }

    @Test
    public void f_exitAsksShowsClosingScreenAndEnds() {
        // e_ may leave chapter 2 showing; Back from it leads on to the boat level, which the next
        // wait requires.
        if (engine().story != null) Emulator.press(Emulator.BACK);
        assertTrue(Emulator.until(() -> running(0x4000000), 20000));
        loseLastLife();
        // Four Downs from the top row reach Exit in this menu.
        for (int i = 0; i < 4; i++) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("Exit asks", Emulator.until(() -> engine().menu.screenState == 17, 3000));
        Emulator.sleep(300);
        Emulator.press(Emulator.SELECT);
        assertTrue("closing screen", Emulator.until(() -> engine().menu.screenState == 16, 3000));
        // After 1.5 s the MIDlet is still current, so the closing screen stays up for a while
        // before the MIDlet ends within 3 more seconds.
        Emulator.sleep(1500);
        assertSame("still shown", GameMIDlet.sGameMIDlet, MIDletBridge.getCurrentMIDlet());
        assertTrue("the MIDlet ended", Emulator.until(() -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.sGameMIDlet, 3000));
    }
}
