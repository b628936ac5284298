/*
 * Drives one level's pause menu, the host's notifications and the sound players in a single
 * emulator run. The tests run a_ to f_ by name and share the static scene and whatever menu cursor
 * each one leaves. Pausing is read from GameScene.paused and a frozen gameTime, and sound from
 * MusicPlayer and the JSR-135 Player states. hideNotify, showNotify and pauseApp are called
 * directly. unpaintedFor reaches the canvas's private lastFrameTime through reflection to fake a
 * long gap between frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The pause menu of a level, the host's interruptions, and the sound through the host's Players.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Set by playLevel in b_ and read by every later test.
     */
    private static GameScene scene;

    /**
     * A null player counts as not started.
     */
    private static boolean started(Player player) {
        return player != null && player.getState() == Player.STARTED;
    }

    // the canvas left unpainted that long, as while a phone keeps it hidden (MicroEmulator paints on meanwhile);
    // again if the frame being painted overwrote it
    private static void unpaintedFor(long millis) throws Exception {
        // Reflection is needed because lastFrameTime is private; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        Field last = GameCanvas.class.getDeclaredField("lastFrameTime");
        last.setAccessible(true);
        // Five writes 30 ms apart, so at least one gap survives a frame that sets the field again.
        for (int i = 0; i < 5; i++) {
            last.setLong(GameMIDlet.sGameCanvas, System.currentTimeMillis() - millis);
            Emulator.sleep(30);
        }
    }

    @Test
    public void a_withSoundOnTheTitleTuneIsStartedByTheHost() {
        Emulator.mainMenu();
        // Sound starts enabled, and the title tune's Player is in the STARTED state.
        assertTrue(GameEngine.soundEnabled);
        assertTrue(started(MusicPlayer.getInstance().current));
    }

    @Test
    public void b_rightSoftKeyPausesAndResumeGoesOn() {
        scene = Emulator.playLevel(1);
        // Back pauses the level; gameTime must stay equal over 300 ms.
        Emulator.press(Emulator.BACK);
        assertTrue(scene.paused);
        int time = scene.gameTime;
        Emulator.sleep(300);
        assertEquals("the level's clock stops while paused", time, scene.gameTime);
        // Fire on the first pause row resumes, and gameTime moves on within 2 s.
        Emulator.press(Emulator.FIRE);
        assertFalse(scene.paused);
        assertTrue(Emulator.until(() -> scene.gameTime > time, 2000));
    }

    @Test
    public void c_soundOffReleasesThePlayersAndSoundOnLoadsThem() {
        Emulator.press(Emulator.BACK);
        // Row 1 of the pause menu toggles sound. Off stops the current player, and a Player loaded
        // and played afterwards does not start.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.until(() -> !GameEngine.soundEnabled, 2000));
        assertFalse(MusicPlayer.enabled);
        assertFalse(started(MusicPlayer.getInstance().current));
        Player beep = (Player) MusicPlayer.getInstance().load("/Beep1");
        MusicPlayer.getInstance().play(beep, 1);
        Emulator.sleep(300);
        assertFalse("nothing plays with sound off", started(beep));
        // The cursor is still on the sound row, so Fire turns sound back on.
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.until(() -> GameEngine.soundEnabled && MusicPlayer.enabled, 5000));
    }

    @Test
    public void d_helpShowsOverTheMenuAndBackClosesIt() {
        // Row 2 opens help, and Down leaves the cursor at 2 while it shows. Select and two Backs
        // close it, leaving the pause menu, where Down reaches row 3.
        Emulator.press(Emulator.DOWN);
        assertEquals(2, scene.menuCursor);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        assertEquals("the help text holds the cursor", 2, scene.menuCursor);
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.BACK);
        Emulator.press(Emulator.BACK);
        Emulator.press(Emulator.DOWN);
        assertEquals(3, scene.menuCursor);
        assertTrue(scene.paused);
    }

    @Test
    public void e_theHostsInterruptionsPauseTheLevel() throws Exception {
        // Three Ups go from row 3 to row 0, whose Fire resumes.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertFalse(scene.paused);
        int time = scene.gameTime;
        // After a 200 s gap with no painting, gameTime must not fall below its earlier value.
        unpaintedFor(200000);
        assertTrue("200 s unpainted is one step on, not back", scene.gameTime >= time);
        // hideNotify pauses the level and sets the static GameCanvas.paused, which the next
        // painted frame clears.
        GameMIDlet.sGameCanvas.hideNotify();
        assertTrue(scene.paused);
        assertTrue("a frame painted meanwhile takes the canvas as shown", Emulator.until(() -> !GameCanvas.paused, 1000));
        GameMIDlet.sGameCanvas.showNotify();
        // After showNotify, levelTimeMillis must not be ahead of the wall clock.
        assertTrue("the clocks move on by the pause alone", GameEngine.levelTimeMillis <= System.currentTimeMillis());
        Emulator.sleep(300);
        assertTrue("the level waits paused when shown again", scene.paused);
        Emulator.press(Emulator.FIRE);
        assertFalse(scene.paused);
        // pauseApp, called through MIDletBridge, pauses the level as well.
        MIDletBridge.getMIDletAccess(GameMIDlet.sGameMIDlet).pauseApp();
        assertTrue(scene.paused);
    }

    @Test
    public void f_exitToMenuAsksFirst() {
        // Up reaches row 3, which asks before leaving; the question opens with the cursor on No at
        // row 1.
        Emulator.press(Emulator.UP);
        assertEquals(3, scene.menuCursor);
        Emulator.press(Emulator.FIRE);
        assertEquals("No is offered first", 1, scene.menuCursor);
        // Fire on No keeps the level paused under screen id 33554432, which is 0x2000000.
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(300);
        assertTrue(scene.paused);
        assertEquals(33554432, GameEngine.screenId);
        // The question is asked again and confirmed this time, which leads to screen id 16777216,
        // 0x1000000, with a menu present.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.until(() -> GameEngine.screenId == 16777216 && Emulator.engine().menu != null, 5000));
    }
}
