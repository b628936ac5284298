import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Runs one screen at a time (the menu, a story or a level) and holds the statics that the screens share.
public final class GameEngine {
    // the screen now shown: 0x1000000 menu, 0x2000000 side-scrolling stage, 0x4000000 boat level, 0x8000000 chase; 0 a story
    public static int        screenId        = 0;
    public static int        level           = 1;      // the level being played (1..6)
    public static int        nextStory       = 0;      // the story to show next
    public static boolean    soundEnabled    = true;
    public static boolean    godMode         = false;  // keeps the player's blinking invulnerability on
    public static int        stageCounter    = 0;      // boat levels won since the start
    public static boolean    active          = false;  // set once the engine runs; GameCanvas then moves the clocks past a pause
    public static boolean    suspended       = false;  // set while a pause on hideNotify is not wanted
    public static long       gameTimeMillis, menuTimeMillis, levelTimeMillis;
    public static Transition transition      = new Transition();

    public GameScene  currentScene;
    MenuScreen menu;
    StoryScene story;
    private boolean    firstStart = true;

    public GameEngine() {
        active = true;
        gameTimeMillis = System.currentTimeMillis();
        showMenu();
    }

    private void showMenu() {
        // 16777216 is 0x1000000, the menu's screen id, which GameCanvas and the scenes can read
        // from screenId.
        screenId = 16777216;
        currentScene = null;
        // Only the first menu after start gets argument 1; every later return to the menu passes
        // 0.
        menu = new MenuScreen(firstStart ? 1 : 0);
        firstStart = false;
        menu.initialize();
        menuTimeMillis = System.currentTimeMillis();
    }

    private void showStory(int storyId) {
        screenId = 0;
        currentScene = null;
        story = new StoryScene();
        story.start(storyId);
    }

    private void startLevel(int id) {
        screenId = id;
        switch (id) {
            case 33554432:  currentScene = new Stage(level);      break;
            case 67108864:  currentScene = new LevelScene(level); break;
            // Any id other than the stage and the boat level, 0x8000000 among them, starts a
            // chase.
            default:        currentScene = new ChaseLevel(level); break;
        }
        currentScene.initLevel(level);
        levelTimeMillis = System.currentTimeMillis();
    }

    // --- ticks: 1/16384 s; the screens count in about 1/1024 s ---
    public int runFrame(Graphics g, int ticks) {
        // Converts 1/16384 s ticks to the screens' 1/1024 s units: 16384 ticks (one second) give
        // 1024.
        int elapsed = ticks >> 4;
        if (menu != null) {
            // 268435456 (0x10000000) from the menu means leave it for the story in nextStory.
            if (menu.updateAndPaint(g, elapsed) == 268435456) {
                menu = null;
                showStory(nextStory);
            }
        } else if (story != null) {
            int next = story.render(g, elapsed);
            if (next != 0) {
                story = null;
                // A story returns 0 while it runs, 0x1000000 to go back to the menu, and otherwise
                // the screen id of the level to start.
                if (next == 16777216) showMenu();
                else startLevel(next);
            }
        } else if (currentScene != null) {
            int result = currentScene.runFrame(g, elapsed);
            if (result == 268435456) showStory(nextStory);
            else if (result == 16777216) showMenu();
        }
        // Always returns 0.
        return 0;
    }

    // --- saved progress: the level reached, kept in the record store ---
    public static void saveLevel(int reached) {
        // Any record store failure is caught and ignored, so a save may simply not happen and a
        // read then gives -1.
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // The cast keeps only the low 8 bits; levels 1..6 fit in the single byte stored.
            byte[] data = { (byte) reached };
            try {
                // In a new store the first added record gets id 1, which later saves overwrite and
                // getSavedLevel reads.
                if (store.getNumRecords() == 0) store.addRecord(data, 0, 1);
                else store.setRecord(1, data, 0, 1);
            } finally {
                // Closed in finally so the store is closed even when adding or setting the record
                // throws.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // the saved level, -1 when nothing is saved
    public static int getSavedLevel() {
        int reached = -1;
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() > 0) reached = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return reached;
    }
}
