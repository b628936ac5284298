import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

// Test helper: runs the MIDlet in MicroEmulator's Headless inside this JVM (one start per JVM: the game
// keeps its state in statics), sends keys to GameCanvas and waits for what the game's classes do.
public final class Emulator {
    /**
     * Digit keys are sent as their char codes, for example '5' = 53.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    public interface Condition {
        boolean met();
    }

    public static void start() {
        // Only one start per JVM; later calls wait for the running game.
        if (GameMIDlet.sGameCanvas == null) {
            // With the system class loader, the game's classes are the same ones whose statics the
            // tests read.
            Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet" });
        }
        if (!until(() -> GameMIDlet.sGameCanvas != null && GameMIDlet.sGameCanvas.game != null, 10000)) {
            throw new AssertionError("the MIDlet did not start");
        }
    }

    public static GameEngine engine() {
        return GameMIDlet.sGameCanvas.game;
    }

    // a key held for a few frames, then let go
    public static void press(int keyCode) {
        hold(keyCode, 60);
    }

    // each change of the keys is held until a frame has read it, so that no press is lost
    public static void hold(int keyCode, long millis) {
        GameMIDlet.sGameCanvas.keyPressed(keyCode);
        // keys and lastKeys are equal once a frame has copied the new keys.
        until(() -> GameCanvas.lastKeys == GameCanvas.keys, 5000);
        sleep(millis);
        GameMIDlet.sGameCanvas.keyReleased(keyCode);
        until(() -> GameCanvas.lastKeys == GameCanvas.keys, 5000);
        sleep(30);
    }

    // a key held down until the condition is met (or the time is up)
    public static boolean holdUntil(int keyCode, Condition condition, long millis) {
        GameMIDlet.sGameCanvas.keyPressed(keyCode);
        boolean met = until(condition, millis);
        GameMIDlet.sGameCanvas.keyReleased(keyCode);
        // Gives the release time to take effect before the next step.
        sleep(200);
        return met;
    }

    // the key pressed through each dialog the level shows until done (meanwhile run between dialogs);
    // the dialogs seen, in order
    public static List<Integer> dialogsUntil(Condition done, long millis, int keyCode, Runnable meanwhile) {
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        while (!done.met() && System.currentTimeMillis() < end) {
            GameScene scene = engine().currentScene;
            if (scene != null && scene.frozen) {
                // Only a change of index is recorded, so a dialog that outlasts one press counts
                // once.
                if (seen.isEmpty() || seen.get(seen.size() - 1) != scene.dialogIndex) seen.add(scene.dialogIndex);
                press(keyCode);
            } else {
                meanwhile.run();
            }
        }
        return seen;
    }

    public static boolean until(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.met()) return true;
            sleep(20);
        }
        // One last check at the deadline, so a condition met during the final sleep still counts.
        return condition.met();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // from the start: past the intro and the title to the main menu (state 3)
    public static MenuScreen mainMenu() {
        start();
        // If the intro does not reach the menu in 20 s, SELECT is pressed once to skip it.
        if (!until(() -> engine().menu != null && engine().menu.screenState == 3, 20000)) {
            press(SELECT);
            until(() -> engine().menu != null && engine().menu.screenState == 3, 10000);
        }
        MenuScreen menu = engine().menu;
        if (menu == null || menu.screenState != 3) throw new AssertionError("no main menu");
        return menu;
    }

    // the cheat (1, 3, 1, 2 on the main menu), Play, level select set to the level, then the story skipped:
    // returns once the level runs
    public static GameScene playLevel(int level) {
        mainMenu();
        for (int key : new int[] { '1', '3', '1', '2' }) press(key);
        press(FIRE);
        until(() -> engine().menu.screenState == 5, 3000);
        sleep(400);
        // With a saved game, the level-select row is two steps down; otherwise one.
        int rows = GameEngine.getSavedLevel() > 1 ? 2 : 1;   // Continue comes first when a game is saved
        for (int i = 0; i < rows; i++) press(DOWN);
        // At most six steps right, stopping as soon as GameEngine.level is the one asked for.
        for (int i = 0; i < 6 && GameEngine.level != level; i++) press(RIGHT);
        for (int i = 0; i < rows; i++) press(UP);
        press(FIRE);
        if (!until(() -> engine().story != null, 10000)) throw new AssertionError("no story");
        // Gives the story time to take keys before SELECT skips it.
        sleep(500);
        press(SELECT);
        if (!until(() -> engine().currentScene != null && engine().currentScene.sceneState == 2 && engine().currentScene.gameTime > 0, 20000))
            throw new AssertionError("level " + level + " did not start");
        return engine().currentScene;
    }
}
