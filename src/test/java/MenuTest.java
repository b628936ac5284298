/*
 * Drives the main menu and its subscreens in one emulator started from a written descriptor, so
 * the More Games row and its URL exist. select and to move through rows and wait on
 * MenuScreen.screenState. They re-read the static menu each time, because a lost level brings a
 * new MenuScreen, and roundTrip makes one. The tests run a_ to f_ by name, each returning to state
 * 3, and pass on the saved level and the cheat rows. f_ ends the MIDlet, so it must run last.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// The main menu's entries, run with a descriptor that sets HO-URL and HO-BuySetup (More Games).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * f_ looks for this URL among the host's messages.
     */
    static final String URL = "http://more.example/games";
    /**
     * A Vector, whose methods are synchronized, because the listener adds to it while f_ polls its
     * toString.
     */
    static final Vector<String> messages = new Vector<>();
    static MenuScreen menu;

    @BeforeClass
    public static void startWithDescriptor() throws Exception {
        // The descriptor names GameMIDlet as MIDlet-1 and adds the two HO- properties;
        // deleteOnExit removes the file when the JVM ends.
        File jad = File.createTempFile("menu", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Largo Winch, , GameMIDlet\nHO-URL: " + URL + "\nHO-BuySetup: menu\n");
        }
        // Keeps only each message's text, which is where f_ finds the URL.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet", "--propertiesjad", jad.getPath() });
        Emulator.until(() -> GameMIDlet.sGameCanvas != null, 10000);
        menu = Emulator.mainMenu();
    }

    /**
     * Waits up to 5 s for the state. It takes the engine's menu again, since it may be a new
     * MenuScreen, then pauses 300 ms before the next key.
     */
    static void to(int state) {
        assertTrue("menu state " + state, Emulator.until(() -> Emulator.engine().menu != null && Emulator.engine().menu.screenState == state, 5000));
        menu = Emulator.engine().menu;
        Emulator.sleep(300);
    }

    // Down to the row, Fire, then the state it leads to
    static void select(int row, int state) {
        // Downs are counted from the cursor's current row, so row is an index only when the cursor
        // starts at the top.
        for (int i = 0; i < row; i++) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        to(state);
    }

    // the text's offset in pixels after the key was held
    static int scrolled(int key, long millis) {
        Emulator.hold(key, millis);
        // The pixel offset is scrollPos divided by 5, so 150 gives 30. The offset falls as the
        // text moves up.
        return menu.scrollPos / 5;
    }

    // New Game (no saved game in this menu), the story skipped, the level's last life lost: a new menu
    static void roundTrip() {
        // Play leads to state 5, whose only row, New Game, starts the story. Select skips it, and
        // zeroed lives and health then lose the level back to state 3.
        select(0, 5);
        Emulator.press(Emulator.FIRE);
        assertTrue("no story", Emulator.until(() -> Emulator.engine().story != null, 10000));
        Emulator.sleep(300);
        Emulator.press(Emulator.SELECT);
        assertTrue(Emulator.until(() -> Emulator.engine().currentScene != null && Emulator.engine().currentScene.sceneState == 2, 20000));
        Emulator.engine().currentScene.lives = 0;
        Emulator.engine().currentScene.playerHealth = 0;
        to(3);
    }

    @Test
    public void a_helpAndAboutOpenTheirTextsWhichScroll() {
        // Row 2 of the main menu, Help, opens state 20, and that screen's row 0 opens the
        // scrolling text in state 11.
        select(2, 20);
        select(0, 11);
        int top = menu.scrollPos / 5;
        int end = scrolled(Emulator.DOWN, 3000);
        // Scrolling down lowers the offset, so end lies below top.
        assertTrue("Down scrolls", end < top);
        assertEquals("and stops at the end", end, scrolled(Emulator.DOWN, 500));
        // The text's bottom sits at menuTop plus textHeight plus the negative offset. It must lie
        // on or above the screen height less menuBottom.
        assertTrue("the end comes into view", MenuScreen.menuTop + menu.textHeight + end <= GameCanvas.screenHeight - MenuScreen.menuBottom);
        assertEquals("Up scrolls back to the top", top, scrolled(Emulator.UP, 3000));
        Emulator.press(Emulator.BACK);
        to(20);
        // Row 1 of state 20 opens state 7; later, row 3 of the main menu, About, opens state 12.
        select(1, 7);
        Emulator.press(Emulator.BACK);
        to(20);
        Emulator.press(Emulator.BACK);
        to(3);
        select(3, 12);
        Emulator.press(Emulator.BACK);
        to(3);
    }

    @Test
    public void b_optionsTogglesSound() {
        // Row 1 of the main menu, Options, opens state 4. There Fire on row 0 turns sound off, and
        // the next Fire turns it back on.
        select(1, 4);
        Emulator.press(Emulator.FIRE);
        // until returns false only after 300 ms without sound coming back, so this shows that
        // sound stays off.
        assertFalse(Emulator.until(() -> GameEngine.soundEnabled, 300));
        assertFalse(MusicPlayer.enabled);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.until(() -> GameEngine.soundEnabled && MusicPlayer.enabled, 1000));
        Emulator.press(Emulator.BACK);
        to(3);
    }

    @Test
    public void c_newGameAfterASavedGameAsks() {
        select(0, 5);
        assertEquals("no Continue without a saved game", 1, menu.rowCounts[5]);
        Emulator.press(Emulator.BACK);
        to(3);
        // Saving alone leaves this menu with one row; Continue shows only in the new menu that
        // roundTrip's lost level brings.
        GameEngine.saveLevel(3);
        roundTrip();
        select(0, 5);
        assertEquals("Continue and New Game", 2, menu.rowCounts[5]);
        // Down moves to New Game, which with a saved game asks first, in state 19.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        to(19);
        Emulator.press(Emulator.BACK);
        to(5);
        Emulator.press(Emulator.BACK);
        to(3);
    }

    @Test
    public void d_resetProgressionAsksThenContinueIsGone() {
        // In Options, row 1 asks in state 18; Select confirms, and the saved level drops to 1.
        select(1, 4);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        to(18);
        Emulator.press(Emulator.SELECT);
        to(3);
        assertEquals(1, GameEngine.getSavedLevel());
        select(0, 5);
        assertEquals(1, menu.rowCounts[5]);
        Emulator.press(Emulator.BACK);
        to(3);
        // Even after a level has been played again, a saved level of 1 adds no Continue row.
        roundTrip();
        select(0, 5);
        assertEquals("a saved level 1 is no progress", 1, menu.rowCounts[5]);
        Emulator.press(Emulator.BACK);
        to(3);
    }

    @Test
    public void e_cheatSequenceAddsLevelSelectAndGodMode() {
        // The 4 breaks the sequence after '1','3', so the play menu keeps one row; '1','3','1','2'
        // then adds two rows.
        for (int key : new int[] { '1', '3', '4', '1', '2' }) Emulator.press(key);
        select(0, 5);
        assertEquals("a wrong key starts the sequence over", 1, menu.rowCounts[5]);
        Emulator.press(Emulator.BACK);
        to(3);
        for (int key : new int[] { '1', '3', '1', '2' }) Emulator.press(key);
        select(0, 5);
        assertEquals("New Game, level, god mode", 3, menu.rowCounts[5]);
        Emulator.press(Emulator.DOWN);
        // Right on the level row goes from 1 to 2 and sets nextStory to 6. Two Lefts go 2, 1, then
        // wrap to 6, with nextStory 4.
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, GameEngine.level);
        assertEquals("chapter 2 first", 6, GameEngine.nextStory);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals("Left from level 1 wraps", 6, GameEngine.level);
        assertEquals(4, GameEngine.nextStory);
        boolean god = GameEngine.godMode;
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertEquals(!god, GameEngine.godMode);
        Emulator.press(Emulator.BACK);
        to(3);
    }

    @Test
    public void f_moreGamesHandsTheUrlToTheHostAndEnds() {
        // Six rows, counting the descriptor's More Games.
        assertEquals("Play, Options, Help, About, More Games, Exit", 6, menu.rowCounts[3]);
        // Row 4, More Games, opens state 14. Back leaves it the first time; the second time,
        // Select confirms.
        select(4, 14);
        Emulator.press(Emulator.BACK);
        to(3);
        select(4, 14);
        GameCanvas canvas = GameMIDlet.sGameCanvas;   // Yes: the MIDlet ends while the key is down
        // The key goes straight to the canvas and is released only after the wait below, once the
        // MIDlet has ended.
        canvas.keyPressed(Emulator.SELECT);
        // The URL shows up among the messages the listener records.
        assertTrue("platformRequest(HO-URL)", Emulator.until(() -> messages.toString().contains(URL), 5000));
        assertTrue("the MIDlet ended", Emulator.until(() -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.sGameMIDlet, 5000));
        canvas.keyReleased(Emulator.SELECT);
    }
}
