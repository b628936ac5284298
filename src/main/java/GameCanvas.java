import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Owns the loop thread. Key state is a bitmask: game actions use bits 1..16, soft keys 32/64, and
 * digits 512 upward.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int  screenWidth  = 0;
    public static int  screenHeight = 0;
    public static int  keys         = 0;
    public static int  pressedKeys  = 0;
    public static int  lastKeys     = 0;

    private volatile Thread gameThread = null;
    public GameEngine game;

    private long           lastFrameTime = 0;
    private int            frameResult   = 0;
    private long           currentTime;

    public static boolean  paused        = false;
    public static long     pauseStartTime;

    // --- Konstruktor ---
    public GameCanvas() {
        setFullScreenMode(true);
        paused = false;
    }

    // --- Canvas vorbereiten, wenn das Spiel auf andere Anwendung umgeschaltet wurde (pause) ---
    public final void hideNotify() {
        pauseStartTime = System.currentTimeMillis();
        
        // Musik in der Pausephase hart stoppen.
        MusicPlayer.getInstance().stopCurrent();
        
        if (!GameEngine.suspended) if (GameEngine.screenId == 67108864 || GameEngine.screenId == 134217728 || GameEngine.screenId == 33554432) if (game.currentScene != null) {
            paused = true;
            // Only scenes in state 2 on the three in-game screens are paused.
            if (game.currentScene.sceneState == 2) if (!game.currentScene.paused) game.currentScene.pauseGame();
        }
    }

    // --- Canvas vorbereiten, wenn das Spiel von anderer Anwendung wieder aktiviert wurde (unpause) ---
    public final void showNotify() {
        if (GameEngine.active && pauseStartTime != 0) 
        {
        	// Shifts all three clocks by the hidden time so elapsed-time logic skips the
        	// suspension. Zeroing pauseStartTime prevents adding it twice.
        	GameEngine.gameTimeMillis += (System.currentTimeMillis() - pauseStartTime);
        	GameEngine.menuTimeMillis += (System.currentTimeMillis() - pauseStartTime);
        	GameEngine.levelTimeMillis += (System.currentTimeMillis() - pauseStartTime);
        	pauseStartTime = 0;
        }

        // Releases during the hidden phase are lost, so all key state is cleared.
        lastKeys = 0;
        pressedKeys = 0;
        keys = 0;
        paused = false;
    }

    // --- Zeichenroutine, wird neu aufgerufen, wenn GameCanvas die repaint()-Methode aufruft ---
    public final void paint(Graphics g) {
        if (paused) {
            // statt 1 Sek. sollte man hier eher die Dauer der Unterbrechung betrachten
        	if ((System.currentTimeMillis() - currentTime) < 1000) {
        		showNotify();
        	}
        }
        
        if (screenWidth == 0 || screenHeight == 0)  {
            // The size is fixed at 240×320. The engine is created on the first paint, and the
            // thread is started once.
            screenWidth = 240;
            screenHeight = 320;

            // startup
            game = new GameEngine();
            lastFrameTime = System.currentTimeMillis();

            gameThread = new Thread(this);
            gameThread.start();
        }

        if (game == null) return;

        // --- frameResult > 0: Spiel nach gc() neu erzeugen ---
        if (frameResult > 0) {
            // Wiederherstellungsprozess starten
            
            game = null;
            System.gc();
            game = new GameEngine();
            currentTime = System.currentTimeMillis();
            // Backdating by 1 ms makes the first ticks value 16.
            lastFrameTime = currentTime - 1;
        }
        else {
            // hier sind wir im normalen Spielzustand
            currentTime = System.currentTimeMillis();
        }

        // Spieltaste Informationen abrufen
        pressedKeys = keys & (keys ^ lastKeys);
        lastKeys = keys;

        // Obergrenze festlegen
        int ticks = (int) (((currentTime - lastFrameTime) << 14) / 1000);
        int maxofs = 1638; // 100ms in Ticks
        if (ticks > maxofs) ticks = maxofs;

        // --- FrameResult: 0 - normales Bild, 1-n Spiel neu erzeugen, -1 Spiel wird beendet ---
        frameResult = game.runFrame(g, ticks);

        lastFrameTime = currentTime;

        // --- Spiel wird beendet > gameThread beenden ---
        if (frameResult == -1) {
            game = null;
            // Clearing gameThread ends run(), which then exits the MIDlet.
            gameThread = null;
        }
    }

    public final void run() {
        Thread t = Thread.currentThread();
        try {
            while (t == gameThread) {
                repaint();      // ruft Methode paint() auf
                Thread.yield();
                
                // Any exception, including an interrupt, also ends the loop and exits.
                Thread.sleep(1);
            }
        } catch (Exception e) {
        }
        GameMIDlet.Exit();
    }
    
    // --- KeyCode auf Bitmask mappen ---
    private int keyToMask(int keyCode) {
        int key_mask = 0;

        // herstellerspezifische und numerische Tasten
        switch (keyCode) {
            case -7: return 64;
            case -6: return 32;
            case Canvas.KEY_NUM0: key_mask = 512;  break;
            case Canvas.KEY_NUM1: key_mask = 1024;  break;
            case Canvas.KEY_NUM2: key_mask = 2048;  break;
            case Canvas.KEY_NUM3: key_mask = 4096;  break;
            case Canvas.KEY_NUM4: key_mask = 8192;  break;
            case Canvas.KEY_NUM5: key_mask = 16384;  break;
            case Canvas.KEY_NUM6: key_mask = 0x8000;  break;
            case Canvas.KEY_NUM7: key_mask = 0x10000;  break;
            case Canvas.KEY_NUM8: key_mask = 0x20000;  break;
            case Canvas.KEY_NUM9: key_mask = 0x40000;  break;
        }

        // Cursor-Tasten (5 is Fire also on hosts that leave it unmapped)
        int action = getGameAction(keyCode);
        // Key 5 then sets both 16384 and the fire bit 1.
        if (action == 0 && keyCode == Canvas.KEY_NUM5) action = Canvas.FIRE;
        switch (action) {
            case Canvas.UP:     key_mask |= 8; break;
            case Canvas.LEFT:   key_mask |= 2; break;
            case Canvas.RIGHT:  key_mask |= 4; break;
            case Canvas.DOWN:   key_mask |= 16; break;
            case Canvas.FIRE:   key_mask |= 1; break;
        }
        return key_mask;
    }

    public static boolean isPressed(int keyMask) {
        if ((pressedKeys & keyMask) != 0) return true;
        else return false;
    }

    public static boolean isHeld(int keyMask) {
        // After paint, lastKeys equals this frame's keys, so this means "down now".
        if ((lastKeys & keyMask) != 0) return true;
        else return false;
    }

    public final void keyPressed(int iKeyCode) {
        // iKeyCode auf BitMask mappen
        keys |= keyToMask(iKeyCode);
    }

    public final void keyReleased(int iKeyCode) {
        keys &= ~keyToMask(iKeyCode);
    }
}
