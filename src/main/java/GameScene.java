/*
 * Runs the shared part of an in-game scene: a sprite loader keyed by screen mode and level, the
 * scene clock, the win, lose and exit-to-menu sequences, the pause menu with sound toggle and
 * scrolling help, a sliding dialog panel, the HUD, a one-shot effect, fixed-size pools behind
 * boats, copters and particles, and fixed-point math helpers. runFrame is the per-frame entry
 * point. It first plays any finishing sequence, then advances gameTime, applies a state change
 * queued by changeState, and either loads one sprite (state 1) or reads pause-menu input (state
 * 2). A non-zero return tells the caller the scene is over, and by then every sprite reference has
 * been dropped. The draw methods read the sprites array by fixed index, so they rely on those
 * entries having been loaded for the current screen mode and level.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class GameScene
{
    public static GameScene instance;
    // 256-entry sine table plus a 64-entry overlap so cosine can index past the end
    public static short[] sineTable = new short[320];
    /**
     * Shared generator for visual jitter; nextInt() can be negative, so the % results taken from
     * it span both signs.
     */
    public static Random random = new Random();
    /**
     * Current state: 1 loads sprites and 2 is play, where pause-menu input is read; runFrame does
     * nothing for any other value.
     */
    public int sceneState = 0;
    public int nextState = 0;
    /**
     * Zero means no change is pending; changeState stores 1 + flags, so any call makes it
     * non-zero. If the stored value has the bit worth 4 set (flags 3 gives 4), the state switches
     * without running its entry actions.
     */
    public int stateFlags = 0;
    /**
     * Next position in spritePaths to consider while loading; set back to 0 each time state 1 is
     * entered.
     */
    private int loadIndex;
    /**
     * Resource paths by sprite index. The three tables are parallel, so spriteFlags and
     * spriteLevels must be at least as long as this one. A null path is never loaded, and a path
     * repeated at several indices is loaded separately for each index, with that index's flags.
     */
    private final String[] spritePaths = { "/o_copter", "/o_copter1", "/o_copter1", "/o_copter2", "/o_bull", "/o_lboat", "/o_eboat", "/o_tboat", "/o_tboat", "/larg", "/larg", "/o_knif", "/o_gren", "/fx_xp2", "/e1", "/e1", "/e2", "/e2", "/eA", "/eA", "/eB", "/eB", "/eC", "/eC", "/eD", "/eD", "/gunm", "/gunm", "/o_roof", "/o_coptershdw", "/o_coptershdw", "/o_fd", "/o_fd", "/o_fd", "/o_fd", "/o_fu", "/o_fu", "/o_fu", "/o_fu", "/o_fr", "/o_fr", "/o_fr", "/o_fr", "/o_fl", "/o_fl", "/o_fl", "/o_fl", "/h_icon", "/h_f3", "/fx_xp1", "/o_bon", "/m_overlay", "/h_f", "/o_box1", null, "/o_can", "/h_knif", "/m_stuf", "/i_largo", "/i_zorzi", "/fx_ono", "/zorz", "/zorz", "/o_gondola", "/o_bomb", "/h_f2", "/g1", "/g1", "/gA", "/gA", "/o_rain", "/i_domenica", "/i_marcini", null, null, "/o_jumpPlatform", "/o_dock", "/o_pboat", "/fx_bw", "/o_tinyArrow", "/i_bomb", "/i_LEDoff", "/i_LEDgreen", "/i_LEDred", "/o_tinyArrow", "/i_charity", "/i_sullivan", "/o_jumpArrow", "/fx_jp", "/o_dock", "/h_f3a", "/o_mcopter", null, "/o_lboatFlash", "/o_eboatFlash", "/o_sky", null, "/o_lboatSh", "/o_copterFlash", "/o_copter1Flash", "/o_copter1Flash" };
    /**
     * High bits name the screen modes that need the sprite, and every bit of GameEngine.screenId
     * must be present: 234881024 (0x0E000000) matches screen ids 0x02000000, 0x04000000 and
     * 0x08000000. The low 16 bits go to Sprite.load together with 0x40, e.g. 134217729 loads with
     * 0x41.
     */
    private final int[] spriteFlags = { 134217728, 134217728, 134217729, 201326592, 234881024, 67108864, 67108864, 67108864, 67108865, 33554432, 33554433, 33554432, 33554432, 33554432, 33554433, 33554432, 33554433, 33554432, 33554433, 33554432, 33554433, 33554432, 33554433, 33554432, 33554433, 33554432, 33554433, 33554432, 134217732, 201326592, 201326594, 134258944, 134238464, 134217984, 134217728, 134258944, 134238464, 134217984, 134217728, 134258944, 134238464, 134217984, 134217728, 134258944, 134238464, 134217984, 134217728, 234881024, 234881024, 234881024, 234881024, 234881024, 234881024, 100663300, 33554432, 33554432, 33554432, 234881024, 234881025, 234881024, 33554432, 33554432, 33554433, 33554432, 33554432, 33554432, 33554432, 33554433, 33554432, 33554433, 33554432, 100663296, 100663296, 33554432, 33554433, 67108864, 67108864, 67108864, 67108864, 234881024, 33554432, 33554432, 33554432, 33554432, 33554434, 67108864, 67108864, 67108864, 67108864, 67108865, 33554432, 134217728, 67108864, 67108864, 67108864, 33554432, 33554433, 67108864, 134217728, 134217728, 134217728 };
    /**
     * One bit per level, matched against the mask runFrame builds: 0x01000000 for level 1 up to
     * 0x20000000 for level 6. For example 620756992 is 0x25000000, so that sprite is kept on
     * levels 1, 3 and 6, and 1056964608 (0x3F000000) is kept on all six.
     */
    private final int[] spriteLevels = { 268435456, 268435456, 268435456, 436207616, 1056964608, 167772160, 167772160, 167772160, 167772160, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 620756992, 268435456, 436207616, 436207616, 268435456, 268435456, 268435456, 268435456, 268435456, 268435456, 268435456, 268435456, 268435456, 268435456, 268435456, 268435456, 268435456, 268435456, 268435456, 268435456, 1056964608, 1056964608, 1056964608, 1056964608, 1056964608, 1056964608, 620756992, 620756992, 620756992, 620756992, 1056964608, 1056964608, 452984832, 620756992, 16777216, 16777216, 83886080, 536870912, 536870912, 67108864, 67108864, 67108864, 67108864, 83886080, 201326592, 234881024, 67108864, 67108864, 167772160, 167772160, 134217728, 167772160, 1056964608, 536870912, 536870912, 536870912, 536870912, 536870912, 134217728, 134217728, 167772160, 167772160, 167772160, 620756992, 268435456, 167772160, 167772160, 167772160, 536870912, 536870912, 167772160, 268435456, 268435456, 268435456 };
    /**
     * Loaded sprites by fixed index. Entries not needed for the current screen mode and level stay
     * null, so an index may only be drawn where its flags and level bits match. Index 52 is the
     * font passed to TextRenderer, and index 51 is tiled as the menu background.
     */
    public Sprite[] sprites;
    /**
     * Loaded on the first winning frame of level 6 and dropped when that sequence ends.
     */
    private Sprite endingSprite;
    public TextRenderer textRenderer;
    /**
     * Set while a dialog is shown. It stops gameTime from advancing and is cleared only once the
     * dialog panel has slid fully off screen.
     */
    public boolean frozen;
    /**
     * Selects the dialog text and portrait in drawDialog; some indices chain on to the next index
     * when they finish.
     */
    public int dialogIndex;
    /**
     * Top edge of the dialog panel in screen pixels. It starts below the screen and slides 5
     * pixels per unpaused frame.
     */
    public int dialogY;
    private boolean dialogClosing;
    private boolean dialogOpening;
    /**
     * Number of text lines scrolled off the top of the dialog panel.
     */
    private int dialogLine;
    /**
     * Becomes true once the remaining lines fit in the panel. The dialog then waits up to 3000 ms
     * of wall time from dialogWaitStart, or for a key, before it moves on.
     */
    private boolean dialogWaiting;
    private long dialogWaitStart;
    public int shakeDelay;
    public boolean shaking;
    /**
     * The effect drawn by drawEffect: a point in world pixels, a frame of sprite 60, the gameTime
     * at which it started, and whether it jitters.
     */
    public boolean effectActive;
    public int effectX;
    public int effectY;
    private int effectFrame;
    private int effectStart;
    private boolean effectShakes;
    public boolean bombActive;
    public boolean eventTriggered;
    public int passwordIndex;
    public final String[] passwords = { "Othello", "Hamlet", "Macbeth", "Shakespeare", "Coriolanus", "Romeo" };
    public int passwordCursor;
    public boolean passwordCorrect;
    public long bombStartTime;
    /**
     * Camera and entity coordinates carry 8 fractional bits; the draw code shifts right by 8 to
     * get pixels, so 0x1280 becomes 18.
     */
    public int cameraX;
    public int cameraY;
    public int playerX;
    public int playerY;
    public TileLayer tileLayer;
    public int score;
    public static int levelWidth;
    public static int levelHeight;
    public int lives;
    public int playerHealth;
    public int maxHealth;
    public int knives;
    /**
     * Scene clock, advanced by the clamped elapsed value of each runFrame while not paused or
     * frozen. markTime snapshots it so the finish sequences and closing panels can measure time
     * since they began.
     */
    public int gameTime;
    public int markTime;
    public boolean paused;
    public int menuCursor;
    public boolean failedShown;
    public boolean winning;
    public int winPhase;
    public boolean losing;
    public boolean exitingToMenu;
    private boolean confirmExit;
    private boolean showingHelp;
    public int losePhase;
    public int exitPhase;
    /**
     * Wall-clock times from System.currentTimeMillis; resumeGame moves levelStartTime forward by
     * the time spent paused.
     */
    public long levelStartTime;
    public long pauseStartTime;
    public boolean invulnerable;
    public int level;
    /**
     * Text line height in pixels. It stays 12 until loading ends and is then measured from the
     * font sprite; handleInput and the help page divide by it, so it must stay non-zero.
     */
    public int lineHeight = 12;
    /**
     * Pixels of help text scrolled past, always moved in steps of whole lines.
     */
    private int helpScroll = 0;
    /**
     * After initEnemies, initCopters and initParticles, boats and copters hold 8 objects each and
     * particles holds 60. gruntEnemies gets 18 slots in the constructor, but its elements must be
     * filled before getBossIndex runs on level 6.
     */
    public EnemySprite[] boats;
    public Enemy[] copters;
    public Projectile[] particles;
    public Creature[] creatures;
    public Grunt[] gruntEnemies;
    
    /**
     * Sets the sprite cache size before any sprite is loaded, allocates the sprite and pool
     * arrays, rebuilds the shared sine table and queues state 1, so the first runFrame starts
     * loading sprites. The player begins with 3 lives.
     */
    public GameScene() {
        Sprite.cacheSize = 256;
        this.particles = new Projectile[60];
        this.gruntEnemies = new Grunt[18];
        this.lives = 3;
        this.sprites = new Sprite[this.spritePaths.length];
        for (int i = 0; i < this.spritePaths.length; ++i) {
            this.sprites[i] = null;
        }
        initSineTable();
        this.textRenderer = new TextRenderer();
        this.changeState(1, 0);
    }
    
    /**
     * Returns the scene to plain play: overlays and finish sequences off, the dialog panel parked
     * at the bottom edge, invulnerability on and markTime set to the current gameTime. Clearing
     * the three GameCanvas key fields keeps a key held on the previous screen from counting as a
     * fresh press.
     */
    public void resetState() {
        this.markTime = this.gameTime;
        this.invulnerable = true;
        this.paused = false;
        this.frozen = false;
        this.dialogY = GameCanvas.screenHeight;
        this.dialogOpening = false;
        this.dialogClosing = false;
        this.effectActive = false;
        this.winning = false;
        this.winPhase = 0;
        this.losing = false;
        this.losePhase = 0;
        this.exitPhase = 0;
        this.exitingToMenu = false;
        this.shaking = false;
        this.confirmExit = false;
        this.showingHelp = false;
        this.failedShown = false;
        GameCanvas.lastKeys = 0;
        GameCanvas.pressedKeys = 0;
        GameCanvas.keys = 0;
    }
    
    /**
     * Only queues the change; applyStateChange performs it during the next runFrame, after the
     * clock update. For example, changeState(2, 0) leaves stateFlags at 1 and nextState at 2.
     */
    public final void changeState(final int state, final int flags) {
        this.stateFlags = 1 + flags;
        this.nextState = state;
    }
    
    /**
     * Moves nextState into sceneState and runs the new state's entry actions, unless the bit worth
     * 4 in stateFlags suppresses them.
     */
    private void applyStateChange() {
        if (this.stateFlags == 0) {
            return;
        }
        this.sceneState = this.nextState;
        this.nextState = 0;
        if ((this.stateFlags & 4) == 0) {
            switch (this.sceneState) {
                case 1: {
                    this.loadIndex = 0;
                    break;
                }
                // Entering play stops any music, restarts gameTime at 0, resets the overlays and
                // stamps levelStartTime.
                case 2: {
                    MusicPlayer.getInstance().stopCurrent();
                    this.gameTime = 0;
                    this.resetState();
                    // This re-queue is wiped when stateFlags returns to 0 at the end of the
                    // method, so the entry actions do not run a second time.
                    this.changeState(2, 0);
                    this.levelStartTime = System.currentTimeMillis();
                    break;
                }
            }
        }
        this.stateFlags = 0;
    }
    
    public void initLevel(final int n) {
    }
    
    /**
     * Runs one frame and returns 0 while the scene continues. The finishing sequences are checked
     * in the order win, lose, exit. Each ends by dropping all sprites and returning 268435456
     * (win) or 16777216 (lose or exit). While the win or lose transition is still drawing, the
     * method returns 0 before gameTime is advanced.
     */
    public int runFrame(final Graphics graphics, int elapsed) {
        if (this.winning) {
            // Level 6 shows an ending picture. The first frame only loads it and marks the time.
            // Later frames clear to black and draw it centred, with frame 1 of sprite 60 placed
            // five ninths of the way across and down it.
            if (this.level == 6) {
                if (this.endingSprite == null) {
                    this.endingSprite = Sprite.load("/s_e3", 0, null, null, false);
                    this.markTime = this.gameTime;
                }
                else {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    int gameTimer = this.gameTime - this.markTime;
                    // At t = 190 the divisor below would be 0 and the % would throw, so t is
                    // bumped to 191 and the divisor becomes -1.
                    if (gameTimer == 190) {
                        gameTimer = 191;
                    }
                    // The jitter range shrinks over time. At t = 0, nextInt() % 190 lies in
                    // -189..189, and dividing by 20 gives -9..9 pixels. Once t passes 170 the
                    // divisor is below 20 and the offset is 0; beyond 190 it is forced to 0
                    // anyway.
                    int n2 = GameScene.random.nextInt() % (190 - gameTimer) / 20;
                    int n3 = GameScene.random.nextInt() % (190 - gameTimer) / 20;
                    if (this.gameTime - this.markTime > 190) {
                        n2 = (n3 = 0);
                    }
                    this.endingSprite.draw(graphics, 0, GameCanvas.screenWidth / 2 - this.endingSprite.width / 2, GameCanvas.screenHeight / 2 - this.endingSprite.height / 2);
                    this.sprites[60].draw(graphics, 1, GameCanvas.screenWidth / 2 - this.endingSprite.width / 2 + this.endingSprite.width * 5 / 9 + n2, GameCanvas.screenHeight / 2 - this.endingSprite.height / 2 + this.endingSprite.height * 5 / 9 + n3);
                }
            }
            // One-time win actions. On screen id 33554432 the good finish tune plays, except on
            // level 6. For levels below 6 the next level is saved as progress, and the next story
            // is chosen from the finished level.
            if (this.winPhase == 0) {
                ++this.winPhase;
                if (GameEngine.screenId == 33554432 && this.level != 6) {
                    MusicPlayer.getInstance().stopCurrent();
                    MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/FinishGoodSP"), 1);
                }
                if (GameEngine.screenId == 134217728 || GameEngine.screenId == 67108864) {
                    ++this.winPhase;
                }
                if (this.level < 6) {
                    GameEngine.saveLevel(this.level + 1);
                }
                switch (this.level) {
                    case 1: {
                        GameEngine.nextStory = 6;
                        break;
                    }
                    case 2: {
                        GameEngine.nextStory = 2;
                        break;
                    }
                    case 3: {
                        GameEngine.nextStory = 7;
                        break;
                    }
                    case 4: {
                        GameEngine.nextStory = 8;
                        break;
                    }
                    case 5: {
                        GameEngine.nextStory = 4;
                        break;
                    }
                    case 6: {
                        GameEngine.nextStory = 5;
                        break;
                    }
                }
            }
            if (this.winPhase == 1) {
                if (this.level == 4) {}
                ++this.winPhase;
            }
            // Level 6 holds here until more than 128 units of gameTime have passed since the
            // ending picture loaded; other levels go straight on.
            if (this.winPhase == 2 && (this.level != 6 || this.gameTime - this.markTime > 128)) {
                ++this.winPhase;
            }
            if (this.winPhase >= 3) {
                // transition.draw returns true while the transition is still running, so the scene
                // keeps returning 0 until it finishes; only then are sprites released and the win
                // code returned.
                if (GameEngine.transition.draw(graphics)) {
                    return 0;
                }
                this.winning = false;
                if (this.endingSprite != null) {
                    this.endingSprite = null;
                }
                this.unloadSprites();
                return 268435456;
            }
        }
        // Lose sequence. The first frame marks the time and plays the bad finish tune, and phases
        // 1 and 2 pass within that same call. After more than 1000 units of gameTime the
        // transition runs, and when it ends the sprites are released and 16777216 is returned.
        if (this.losing) {
            if (this.losePhase == 0) {
                this.markTime = this.gameTime;
                ++this.losePhase;
                MusicPlayer.getInstance().stopCurrent();
                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/FinishBadSP"), 1);
            }
            if (this.losePhase == 1) {
                ++this.losePhase;
            }
            if (this.losePhase == 2) {
                ++this.losePhase;
            }
            if (this.losePhase >= 3 && this.gameTime - this.markTime > 1000) {
                if (GameEngine.transition.draw(graphics)) {
                    return 0;
                }
                this.losing = false;
                this.unloadSprites();
                return 16777216;
            }
        }
        // Exit to menu. The first frame marks the time, clears the stage's last event on screen id
        // 33554432, stops music and returns 0. Later frames draw the transition each time and
        // finish after more than 768 units of gameTime, whatever the transition reports.
        if (this.exitingToMenu) {
            if (this.exitPhase == 0) {
                this.markTime = this.gameTime;
                ++this.exitPhase;
                if (GameEngine.screenId == 33554432) {
                    Stage.current.lastEvent = 0;
                }
                MusicPlayer.getInstance().stopCurrent();
                return 0;
            }
            if (this.exitPhase >= 1) {
                GameEngine.transition.draw(graphics);
                if (this.gameTime - this.markTime > 768) {
                    this.exitingToMenu = false;
                    this.unloadSprites();
                    return 16777216;
                }
            }
        }
        // Caps one frame's time step so that a stall does not jump the clock; elapsed 500 becomes
        // 128.
        if (elapsed > 128) {
            elapsed = 128;
        }
        if (!this.paused && !this.frozen) {
            this.gameTime += elapsed;
        }
        // Exit is started from the pause menu, where paused is still true, so this line is what
        // moves the clock during the exit. An unpaused exit would advance it twice per frame.
        if (this.exitingToMenu) {
            this.gameTime += elapsed;
        }
        // A state queued by changeState, including one queued by the loader on the previous frame,
        // takes effect here before the dispatch below.
        this.applyStateChange();
        switch (this.sceneState) {
            case 1: {
                // Loads one sprite per frame that belongs to the current game state and level
                int levelMask = 0;
                // Level bit matched against spriteLevels. A level outside 1..6 leaves the mask at
                // 0, which every entry passes.
                switch (this.level) {
                    case 1: {
                        levelMask = 16777216;
                        break;
                    }
                    case 2: {
                        levelMask = 33554432;
                        break;
                    }
                    case 3: {
                        levelMask = 67108864;
                        break;
                    }
                    case 4: {
                        levelMask = 134217728;
                        break;
                    }
                    case 5: {
                        levelMask = 268435456;
                        break;
                    }
                    case 6: {
                        levelMask = 536870912;
                        break;
                    }
                }
                // Non-matching entries are cleared and skipped without limit within one frame, but
                // the first matching entry ends the frame, so at most one Sprite.load runs per
                // call. An entry that is already loaded is kept, not reloaded. Reaching the end of
                // the table by either exit resets the transition, queues state 2 and measures the
                // line height with sprite 52. That sprite's flags (0x0E000000) and level bits
                // (0x3F000000) match all three screen ids and every level.
                do {
                    if ((this.spriteFlags[this.loadIndex] & GameEngine.screenId) == GameEngine.screenId && (this.spriteLevels[this.loadIndex] & levelMask) == levelMask) {
                        if (this.loadIndex < this.sprites.length && this.sprites[this.loadIndex] == null && this.spritePaths[this.loadIndex] != null) {
                            this.sprites[this.loadIndex] = Sprite.load(this.spritePaths[this.loadIndex], 0x40 | (this.spriteFlags[this.loadIndex] & 0xFFFF), null, null, false);
                        }
                        ++this.loadIndex;
                        if (this.loadIndex >= this.spritePaths.length) {
                            GameEngine.transition.reset();
                            this.changeState(2, 0);
                            this.lineHeight = this.textRenderer.getHeight(this.sprites[52], "ABCDEFGHIJKLMNOUPRSTUWXYZabcdefghijklmnouprstuwxyz");
                            return 0;
                        }
                        return 0;
                    }
                    // Drops the reference to a sprite that the current screen mode and level do
                    // not need.
                    this.sprites[this.loadIndex] = null;
                    ++this.loadIndex;
                } while (this.loadIndex < this.spritePaths.length);
                GameEngine.transition.reset();
                this.changeState(2, 0);
                this.lineHeight = this.textRenderer.getHeight(this.sprites[52], "ABCDEFGHIJKLMNOUPRSTUWXYZabcdefghijklmnouprstuwxyz");
                return 0;
            }
            case 2: {
                this.handleInput();
                break;
            }
        }
        return 0;
    }
    
    /**
     * Drops every sprite reference, has Sprite release its cache and requests a garbage
     * collection. Each finishing sequence calls this just before returning its non-zero code, so
     * no draw method may use sprites after that.
     */
    private void unloadSprites() {
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = null;
        }
        Sprite.releaseAll();
        System.gc();
    }
    
    /**
     * Reads keys by bit value. Key 64 backs out one level (help, then the confirm box, then the
     * pause itself) or pauses play; 32 or 1 selects; 16 and 8 move the cursor down and up.
     * Everything except the key 64 handling runs only while paused.
     */
    private void handleInput() {
        if (GameCanvas.isPressed(64)) {
            MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep2"), 1);
            if (this.showingHelp) {
                if (this.helpScroll == 0) {
                    this.showingHelp = false;
                }
                else {
                    // Scrolls back by the largest whole number of lines that fits in half the
                    // screen width. With width 176 and lineHeight 12 that is 88 / 12 = 7 lines, or
                    // 84 pixels. Going below 0 clamps to 0, and if the page was already at 0, help
                    // closes instead.
                    this.helpScroll -= GameCanvas.screenWidth / 2 / this.lineHeight * this.lineHeight;
                    if (this.helpScroll >= 0) {
                        return;
                    }
                }
                this.helpScroll = 0;
                return;
            }
            if (this.confirmExit) {
                this.confirmExit = false;
                return;
            }
            if (this.paused) {
                this.resumeGame();
                return;
            }
            this.pauseGame();
            return;
        }
        if (this.paused) {
            if (GameCanvas.isPressed(32) || GameCanvas.isPressed(1)) {
                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep2"), 1);
                if (this.confirmExit) {
                    // In the confirm box, item 0 is Yes and starts the exit sequence; item 1 is
                    // No.
                    switch (this.menuCursor) {
                        case 0: {
                            this.confirmExit = false;
                            this.exitingToMenu = true;
                            break;
                        }
                        case 1: {
                            this.confirmExit = false;
                            break;
                        }
                    }
                }
                else if (this.showingHelp) {
                    // Select pages the help forward by the same whole-line step used for going
                    // back. drawPauseMenu closes help once the scroll passes the end of the text.
                    this.helpScroll += GameCanvas.screenWidth / 2 / this.lineHeight * this.lineHeight;
                }
                else {
                    switch (this.menuCursor) {
                        case 0: {
                            GameCanvas.pressedKeys = 0;
                            this.resumeGame();
                            return;
                        }
                        case 1: {
                            // Turning sound off stops and releases all loaded tunes; turning it on
                            // reloads the three tunes. GameEngine.soundEnabled is flipped only
                            // afterwards, so this test reads the old setting.
                            if (GameEngine.soundEnabled) {
                                MusicPlayer.getInstance().stopCurrent();
                                MusicPlayer.getInstance().releaseAll();
                                MusicPlayer.setEnabled(false);
                                MusicPlayer.getInstance().stopCurrent();
                            }
                            else {
                                MusicPlayer.setEnabled(true);
                                MusicPlayer.getInstance().load("/FightingTuneSP");
                                MusicPlayer.getInstance().load("/FinishGoodSP");
                                MusicPlayer.getInstance().load("/FinishBadSP");
                            }
                            GameEngine.soundEnabled = !GameEngine.soundEnabled;
                            break;
                        }
                        case 2: {
                            this.showingHelp = true;
                            return;
                        }
                        case 3: {
                            // The confirm box opens with the cursor on No (item 1), so an
                            // immediate select does not exit.
                            this.confirmExit = true;
                            this.menuCursor = 1;
                            return;
                        }
                    }
                }
            }
            // Item count for cursor wrapping: 2 in the confirm box and 4 in the main pause menu.
            // Help has no cursor, so navigation is skipped there.
            int n2 = 0;
            if (this.confirmExit) {
                n2 = 2;
            }
            else if (!this.showingHelp) {
                n2 = 4;
            }
            if (!this.showingHelp) {
                if (GameCanvas.isPressed(16)) {
                    MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep1"), 1);
                    // Wraps both ways: moving down from the last item returns to 0, and moving up
                    // from 0 gives n2 - 1, which is 3 in the main menu.
                    this.menuCursor = ((this.menuCursor < n2 - 1) ? (this.menuCursor + 1) : 0);
                }
                if (GameCanvas.isPressed(8)) {
                    MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep1"), 1);
                    this.menuCursor = ((this.menuCursor > 0) ? this.menuCursor : n2) - 1;
                }
            }
        }
    }
    
    /**
     * Opens the pause menu on its first item with help and the confirm box closed, and records the
     * wall time so that resumeGame can leave the paused span out of levelStartTime.
     */
    public final void pauseGame() {
        this.showingHelp = false;
        this.confirmExit = false;
        this.paused = true;
        this.helpScroll = 0;
        this.pauseStartTime = System.currentTimeMillis();
        this.menuCursor = 0;
        this.exitPhase = 0;
    }
    
    public final void resumeGame() {
        // On screen id 33554432 the level tune restarts, unless the stage has it switched off or
        // its last event is 17.
        if (GameEngine.screenId == 33554432 && !Stage.current.levelTuneOff && Stage.current.lastEvent != 17) {
            Stage.current.playLevelTune(0);
        }
        // Clearing the key state stops the key that closed the menu from acting in play.
        GameCanvas.lastKeys = 0;
        GameCanvas.pressedKeys = 0;
        GameCanvas.keys = 0;
        this.paused = false;
        // the paused time does not count towards the level time
        this.levelStartTime += System.currentTimeMillis() - this.pauseStartTime;
        this.pauseStartTime = 0L;
    }
    
    /**
     * Draws the health panel at (n, n2), the lives digit beneath it, the knives count at the top
     * right on screen id 33554432, bars above creature 0 on level 1 and above a level-6 grunt in
     * state 8, and sprite 79 at the bottom right. Each bar is made of nested rectangles: a white
     * border, then an empty part and a filled part in two rows, with each row inset by one pixel.
     */
    public final void drawHud(final Graphics graphics, final int n, final int n2) {
        int n3 = n;
        int n4 = n2;
        graphics.setColor(3449588);
        graphics.fillRect(n3 + 1, n4 + 1, 22, 22);
        this.sprites[47].draw(graphics, 0, n3, n4);
        n3 += this.sprites[47].frames[0].getWidth();
        ++n4;
        graphics.setColor(16777215);
        graphics.fillRect(n3, n4, 65, 9);
        ++n3;
        ++n4;
        graphics.setColor(0);
        graphics.fillRect(n3, n4, 63, 7);
        ++n3;
        ++n4;
        int n5;
        // The health fill is 60 pixels at full health, so health 50 of 100 gives 30. Negative
        // health clamps to 0, and maxHealth must not be 0.
        if ((n5 = 60 * this.playerHealth / this.maxHealth) < 0) {
            n5 = 0;
        }
        graphics.setColor(212, 0, 0);
        graphics.fillRect(n3 + n5, n4, 61 - n5, 5);
        if (n5 > 0) {
            graphics.setColor(255, 170, 0);
            graphics.fillRect(n3, n4, n5 + 1, 5);
        }
        ++n3;
        ++n4;
        graphics.setColor(255, 0, 0);
        graphics.fillRect(n3 + n5, n4, 59 - n5, 3);
        if (n5 > 0) {
            graphics.setColor(255, 255, 0);
            graphics.fillRect(n3, n4, n5 - 1, 3);
        }
        n4 += 9;
        // Frame 0 of sprite 48 is drawn first, and the frame numbered by lives is drawn two pixels
        // to its right.
        if (this.lives > 0) {
            this.sprites[48].draw(graphics, 0, n3, n4);
            this.sprites[48].draw(graphics, this.lives, n3 + 2, n4);
        }
        if (GameEngine.screenId == 33554432 && this.knives > 0) {
            final int n8 = GameCanvas.screenWidth - 12;
            // Ten knives need two glyphs: frames 1 and 10 of sprite 90 are drawn side by side and
            // the icon moves further left. Lower counts draw the single frame numbered by the
            // count.
            if (this.knives == 10) {
                this.sprites[56].draw(graphics, 0, n8 - 17, 3);
                this.sprites[90].draw(graphics, 1, n8 - (this.sprites[90].width / 2 + 1), 10);
                this.sprites[90].draw(graphics, 10, n8, 10);
            }
            else {
                this.sprites[56].draw(graphics, 0, n8 - 12, 3);
                this.sprites[90].draw(graphics, this.knives, n8, 10);
            }
        }
        // World coordinates become screen pixels by subtracting the camera and shifting out 8
        // fraction bits. The bar sits 91 pixels above the creature, is 25 pixels wide and is
        // centred by the 12-pixel offset.
        if (this.isBossBattle()) {
            int n9 = (this.creatures[0].x - this.cameraX >> 8) - 12;
            int n10 = (this.creatures[0].y - this.cameraY >> 8) - 49 - 10;
            n10 -= 32;
            graphics.setColor(16777215);
            graphics.fillRect(n9, n10, 25, 5);
            ++n9;
            ++n10;
            int bossFill;
            // This bar assumes 10 as full health: 20 * health / 10 gives 20 pixels at health 10
            // and 10 pixels at health 5.
            if ((bossFill = 20 * this.creatures[0].health / 10) < 0) {
                bossFill = 0;
            }
            graphics.setColor(212, 0, 0);
            graphics.fillRect(n9 + bossFill, n10, 22 - bossFill, 3);
            if (bossFill > 0) {
                graphics.setColor(255, 170, 0);
                graphics.fillRect(n9, n10, bossFill + 2, 3);
            }
            ++n9;
            ++n10;
            graphics.setColor(255, 0, 0);
            graphics.fillRect(n9 + bossFill, n10, 19 - bossFill, 1);
            if (bossFill > 0) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect(n9, n10, bossFill, 1);
            }
        }
        // On level 6, the grunt found by getBossIndex gets a bar 63 pixels above it, scaled by its
        // own maxHealth.
        final int bossLevel = this.getBossIndex();
        if (bossLevel != -1) {
            int n11 = (this.gruntEnemies[bossLevel].x - this.cameraX >> 8) - 12;
            int n12 = (this.gruntEnemies[bossLevel].y - this.cameraY >> 8) - 63;
            graphics.setColor(16777215);
            graphics.fillRect(n11, n12, 25, 5);
            ++n11;
            ++n12;
            int gruntFill;
            if ((gruntFill = 20 * this.gruntEnemies[bossLevel].health / this.gruntEnemies[bossLevel].maxHealth) < 0) {
                gruntFill = 0;
            }
            graphics.setColor(212, 0, 0);
            graphics.fillRect(n11 + gruntFill, n12, 22 - gruntFill, 3);
            if (gruntFill > 0) {
                graphics.setColor(255, 170, 0);
                graphics.fillRect(n11, n12, gruntFill + 2, 3);
            }
            ++n11;
            ++n12;
            graphics.setColor(255, 0, 0);
            graphics.fillRect(n11 + gruntFill, n12, 19 - gruntFill, 1);
            if (gruntFill > 0) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect(n11, n12, gruntFill, 1);
            }
        }
        this.sprites[79].draw(graphics, 0, GameCanvas.screenWidth - this.sprites[79].width - 4, GameCanvas.screenHeight - this.sprites[79].height - 2);
    }
    
    /**
     * Tiles the first frame of sprite 51 from the top-left corner across the whole screen; the
     * last row and column may extend past the edges.
     */
    private void drawBackground(final Graphics graphics) {
        final int width = this.sprites[51].frames[0].getWidth();
        final int height = this.sprites[51].frames[0].getHeight();
        for (int i = 0; i < GameCanvas.screenWidth; i += width) {
            for (int j = 0; j < GameCanvas.screenHeight; j += height) {
                this.sprites[51].draw(graphics, 0, i, j);
            }
        }
    }
    
    /**
     * Closes two background panels from the top and bottom edges at two pixels per unit of
     * gameTime since markTime, so markTime must be set when this screen starts. Once the panels
     * meet in the middle, the text is centred there. On a 208-pixel screen, t = 30 covers 60
     * pixels from each edge, and from t = 52 the panels meet and the text appears.
     */
    public final void drawGameOver(final Graphics graphics) {
        final int width = this.sprites[51].frames[0].getWidth();
        final int height = this.sprites[51].frames[0].getHeight();
        boolean b = false;
        int gameTimer = this.gameTime - this.markTime;
        if ((gameTimer *= 2) >= GameCanvas.screenHeight / 2) {
            gameTimer = GameCanvas.screenHeight / 2;
            b = true;
        }
        for (int i = 0; i < GameCanvas.screenWidth; i += width) {
            for (int j = 0; j < GameCanvas.screenHeight; j += height) {
                // The top clip is one pixel taller so the two halves leave no gap when
                // screenHeight is odd; at 207, rows 0..103 and 104..206 are covered.
                graphics.setClip(0, 0, GameCanvas.screenWidth, gameTimer + 1);
                this.sprites[51].draw(graphics, 0, i, j);
                graphics.setClip(0, GameCanvas.screenHeight - gameTimer, GameCanvas.screenWidth, gameTimer);
                this.sprites[51].draw(graphics, 0, i, j);
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (b) {
            final int n = GameCanvas.screenHeight / 2 - this.textRenderer.getHeight(this.sprites[52], "GAME OVER!") / 2;
            this.textRenderer.drawText(graphics, this.sprites[52], "GAME OVER!", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "GAME OVER!") / 2, n);
            this.textRenderer.drawText(graphics, this.sprites[52], "(Please Wait)", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "(Please Wait)") / 2, n + this.textRenderer.getHeight(this.sprites[52], "GAME OVER!") + 4);
        }
    }
    
    /**
     * Same closing-panel animation as drawGameOver, ending with the FAILED! text instead.
     */
    public final void drawFailed(final Graphics graphics) {
        final int width = this.sprites[51].frames[0].getWidth();
        final int height = this.sprites[51].frames[0].getHeight();
        boolean b = false;
        int gameTimer = this.gameTime - this.markTime;
        if ((gameTimer *= 2) >= GameCanvas.screenHeight / 2) {
            gameTimer = GameCanvas.screenHeight / 2;
            b = true;
        }
        for (int i = 0; i < GameCanvas.screenWidth; i += width) {
            for (int j = 0; j < GameCanvas.screenHeight; j += height) {
                graphics.setClip(0, 0, GameCanvas.screenWidth, gameTimer + 1);
                this.sprites[51].draw(graphics, 0, i, j);
                graphics.setClip(0, GameCanvas.screenHeight - gameTimer, GameCanvas.screenWidth, gameTimer);
                this.sprites[51].draw(graphics, 0, i, j);
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (b) {
            final int n = GameCanvas.screenHeight / 2 - this.textRenderer.getHeight(this.sprites[52], "FAILED!") / 2;
            this.textRenderer.drawText(graphics, this.sprites[52], "FAILED!", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "FAILED!") / 2, n);
            this.textRenderer.drawText(graphics, this.sprites[52], "(Please Wait)", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "(Please Wait)") / 2, n + this.textRenderer.getHeight(this.sprites[52], "FAILED!") + 4);
        }
    }
    
    /**
     * Draws one of three pages over the tiled background: the confirm box, the scrolling help or
     * the main pause menu. A bottom bar with the soft-key labels is drawn under all three.
     */
    public final void drawPauseMenu(final Graphics graphics) {
        this.drawBackground(graphics);
        int n = 0;
        // Highlight rows are 16 pixels apart, starting 28 pixels above the centre for item 0. Each
        // row begins 2 pixels above its text, e.g. item 1 at centre - 12 sits behind text drawn at
        // centre - 10. In the confirm box, items 0 and 1 use the first two rows, where Yes and No
        // are drawn.
        switch (this.menuCursor) {
            case 0: {
                n = GameCanvas.screenHeight / 2 - 24;
                n -= 4;
                break;
            }
            case 1: {
                n = GameCanvas.screenHeight / 2 - 8;
                n -= 4;
                break;
            }
            case 2: {
                n = GameCanvas.screenHeight / 2 + 8;
                n -= 4;
                break;
            }
            case 3: {
                n = GameCanvas.screenHeight / 2 + 24;
                n -= 4;
                break;
            }
        }
        if (!this.showingHelp) {
            graphics.setColor(5069389);
            graphics.fillRect(0, n, GameCanvas.screenWidth, 16);
            graphics.setColor(4798537);
            graphics.fillRect(0, n, GameCanvas.screenWidth, 2);
            graphics.fillRect(0, n + 16, GameCanvas.screenWidth, 2);
        }
        if (this.confirmExit) {
            this.textRenderer.drawText(graphics, this.sprites[52], "Are you sure?", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "Are you sure?") / 2, GameCanvas.screenHeight / 2 - 48 - 2);
            this.textRenderer.drawText(graphics, this.sprites[52], "Yes", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "Yes") / 2, GameCanvas.screenHeight / 2 - 24 - 2);
            this.textRenderer.drawText(graphics, this.sprites[52], "No", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "No") / 2, GameCanvas.screenHeight / 2 - 8 - 2);
        }
        else if (this.showingHelp) {
            // The help window starts a quarter of the way down the screen and holds as many whole
            // lines as fit in half the screen height. With height 208 and lineHeight 12 that is 8
            // lines, or 96 pixels.
            final int n2 = GameCanvas.screenHeight / 2 / this.lineHeight;
            final int n3 = n2 * this.lineHeight;
            graphics.setClip(0, GameCanvas.screenHeight / 4, GameCanvas.screenWidth, n3 - 1);
            int n4 = 0;
            // Each help string is wrapped and drawn below the previous one, shifted up by
            // helpScroll. drawWrapped's result is added to the running height, and lineHeight more
            // is added between strings.
            for (int i = 0; i < 29; ++i) {
                final String s;
                switch (i) {
                    case 0:
                        s = "Objective: Largo must fight his way through waves of dangerous killers and eventually discover who is plotting against him and his corporation. This adventure will take him from Paris to Venice, and then finally to New York.";
                        break;
                    case 1:
                        s = " ";
                        break;
                    case 2:
                        s = "Largo Control:";
                        break;
                    case 3:
                        s = "Left and Right or 4 and 6 to WALK.";
                        break;
                    case 4:
                        s = "Up and Down or 2 and 8 to JUMP up on to or off a platform.";
                        break;
                    case 5:
                        s = "Down or 8 to CROUCH.";
                        break;
                    case 6:
                        s = "While crouching, Left and Right or 4 and 6 to LEAN forward.";
                        break;
                    case 7:
                        s = " ";
                        break;
                    case 8:
                        s = "Largo Action:";
                        break;
                    case 9:
                        s = "5 or Action key to PUNCH, KICK and disarm BOMBS.";
                        break;
                    case 10:
                        s = "1 to throw KNIFE in the left direction.";
                        break;
                    case 11:
                        s = "3 to throw KNIFE in the right direction.";
                        break;
                    case 12:
                        s = "While standing up 7 and 9 to crouch and throw KNIFE.";
                        break;
                    case 13:
                        s = " ";
                        break;
                    case 14:
                        s = "Boat and Helicopter Control:";
                        break;
                    case 15:
                        s = "Left and Right or 4 and 6 to STEER.";
                        break;
                    case 16:
                        s = "Up and Down or 2 and 8 for ACCELERATION.";
                        break;
                    case 17:
                        s = " ";
                        break;
                    case 18:
                        s = "Hint: The password to disarming the bomb is given in Chapter 1.";
                        break;
                    case 19:
                        s = " ";
                        break;
                    case 20:
                        s = "Menus and pause screen:";
                        break;
                    case 21:
                        s = "Press any softkey to skip dialogs and introduction texts.";
                        break;
                    case 22:
                        s = "Down or 8 to read the text further.";
                        break;
                    case 23:
                        s = "Use softkeys to browse through menus and pause screen.";
                        break;
                    case 24:
                        s = "When playing, press Right softkey to pause the game. Press it again to go back to the game.";
                        break;
                    case 25:
                        s = " ";
                        break;
                    case 26:
                        s = "Bonus and items:";
                        break;
                    case 27:
                        s = "Health bonus gives a full bar of health. Heart bonus gives one extra life up to three lives maximum in total. Knife bonus gives knives up to ten units.";
                        break;
                    case 28:
                        s = "The billboard shows Largo health and lives on the top left corner and remaining knives on the top right corner.";
                        break;
                    default:
                        s = " ";
                        break;
                }
                n4 += this.textRenderer.drawWrapped(graphics, this.sprites[52], s, -1, 0, 99, 2, GameCanvas.screenWidth - 2, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 4 + n4 - this.helpScroll - 1, 1, 0);
                // After the last string, a scroll past the total height closes help and resets the
                // scroll, so paging forward past the end returns to the menu.
                if (i < 28) {
                    n4 += this.lineHeight;
                }
                else if (this.helpScroll > n4 - 2) {
                    this.helpScroll = 0;
                    this.showingHelp = false;
                }
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        else {
            this.textRenderer.drawText(graphics, this.sprites[52], "Game Paused", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "Game Paused") / 2, GameCanvas.screenHeight / 2 - 48 - 2);
            this.textRenderer.drawText(graphics, this.sprites[52], "Resume", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "Resume") / 2, GameCanvas.screenHeight / 2 - 24 - 2);
            if (GameEngine.soundEnabled) {
                this.textRenderer.drawText(graphics, this.sprites[52], "Sound: On", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "Sound: On") / 2, GameCanvas.screenHeight / 2 - 8 - 2);
            }
            else {
                this.textRenderer.drawText(graphics, this.sprites[52], "Sound: Off", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "Sound: Off") / 2, GameCanvas.screenHeight / 2 - 8 - 2);
            }
            this.textRenderer.drawText(graphics, this.sprites[52], "Help", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "Help") / 2, GameCanvas.screenHeight / 2 + 8 - 2);
            this.textRenderer.drawText(graphics, this.sprites[52], "Exit to Menu", GameCanvas.screenWidth / 2 - this.textRenderer.getWidth(this.sprites[52], "Exit to Menu") / 2, GameCanvas.screenHeight / 2 + 24 - 2);
        }
        graphics.setColor(0);
        // The soft-key bar is 18 pixels tall on screens at least 115 pixels high and 13 pixels
        // otherwise; the labels are centred in a 15-pixel band at the bottom.
        if (GameCanvas.screenHeight >= 115) {
            graphics.fillRect(0, GameCanvas.screenHeight - 18, GameCanvas.screenWidth, 18);
        }
        else {
            graphics.fillRect(0, GameCanvas.screenHeight - 13, GameCanvas.screenWidth, 13);
        }
        if (this.showingHelp) {
            this.textRenderer.drawText(graphics, this.sprites[52], "Next", 0, GameCanvas.screenHeight - 15 + (15 - this.textRenderer.getHeight(this.sprites[52], "Next")) / 2);
        }
        else {
            this.textRenderer.drawText(graphics, this.sprites[52], "Select", 0, GameCanvas.screenHeight - 15 + (15 - this.textRenderer.getHeight(this.sprites[52], "Select")) / 2);
        }
        this.textRenderer.drawText(graphics, this.sprites[52], "Back", GameCanvas.screenWidth - this.textRenderer.getWidth(this.sprites[52], "Back"), GameCanvas.screenHeight - 15 + (15 - this.textRenderer.getHeight(this.sprites[52], "Back")) / 2);
    }
    
    public final void startShake(final int shakeTime) {
        this.shakeDelay = shakeTime;
        this.shaking = true;
    }
    
    /**
     * Opens a dialog from scratch: the panel starts 12 pixels below the screen and slides up, the
     * text starts at its first line, and gameTime stays frozen until the panel has closed again.
     * drawDialog calls this to chain to the next index.
     */
    public final void startDialog(final int dialogIndex) {
        this.dialogIndex = dialogIndex;
        this.frozen = true;
        this.dialogOpening = true;
        this.dialogY = GameCanvas.screenHeight + 12;
        this.dialogClosing = false;
        this.dialogLine = 0;
        this.dialogWaiting = false;
        this.dialogWaitStart = 0L;
    }
    
    /**
     * Draws and advances the dialog panel each frame. The open position n leaves room for three
     * text lines plus sprite 79, which marks that more text follows. Everything below dialogY is
     * filled with frame 5 of sprite 57, topped by a row of frame 6.
     */
    public final void drawDialog(final Graphics graphics) {
        final int height = this.textRenderer.getHeight(this.sprites[52], "ABCDEFGHIJKLMNOUPRSTUWXYZabcdefghijklmnouprstuwxyz");
        final int n = GameCanvas.screenHeight - (height * 3 + this.sprites[79].height + 2);
        final int width = this.sprites[57].frames[5].getWidth();
        final int height3 = this.sprites[57].frames[5].getHeight();
        for (int i = 0; i < GameCanvas.screenWidth; i += width) {
            for (int j = this.dialogY; j < GameCanvas.screenHeight; j += height3) {
                this.sprites[57].draw(graphics, 5, i, j);
            }
        }
        for (int k = 0; k < GameCanvas.screenWidth; k += width) {
            this.sprites[57].draw(graphics, 6, k, this.dialogY - height3);
        }
        int n2 = 0;
        String text = "";
        // Each index picks a portrait sprite and a text. -1 means no portrait, so the text uses
        // the full width. Index 5 draws only the panel and returns before the slide and advance
        // steps.
        switch (this.dialogIndex) {
            case 0: {
                n2 = 59;
                text = "Zorzi: Largo it's me Zorzi. Quickly! I have a boat waiting.";
                break;
            }
            case 1: {
                n2 = -1;
                text = "Both Largo and Zorzi must reach the awaiting boat.";
                break;
            }
            case 2: {
                n2 = 59;
                text = "Zorzi: Quickly! Get into the boat.";
                break;
            }
            case 3: {
                n2 = 58;
                text = "Largo: Zorzi!!! Watch out!!!";
                break;
            }
            case 4: {
                n2 = 59;
                text = "Zorzi: Argh..... Largo listen.. Mr. Brown.... plotting to harm to you and destroy... the Winch Corporation. I don't... know the exact plan. Just.. Just... Bombs... Shakespeare.. ugh.. Remember.. Shake... speare...";
                break;
            }
            case 5: {
                return;
            }
            case 6: {
                n2 = 71;
                text = "Domenica: Largo! I escaped but they still have Charity!";
                break;
            }
            case 7: {
                n2 = 72;
                text = "Marchini: Let her go.. we have her friend.. Ahahaha!";
                break;
            }
            case 8: {
                n2 = 58;
                text = "Oh no, I need a password to disarm this bomb!!";
                break;
            }
            case 9: {
                n2 = 58;
                text = "I've got to think fast. I only have three chances!";
                break;
            }
            case 10: {
                n2 = 58;
                text = "Now what was that password Zorzi gave to me again?";
                break;
            }
            case 11: {
                n2 = 58;
                text = "No that's not it! Only two chances left!";
                break;
            }
            case 12: {
                n2 = 58;
                text = "Wrong again! This is my final chance... I HAVE to get this right!!";
                break;
            }
            case 13: {
                n2 = 58;
                text = "Oh no! This can't be happe.....";
                break;
            }
            case 14: {
                n2 = 58;
                text = "Yes, that did it! The bombs are disarmed!";
                break;
            }
            case 15: {
                n2 = 85;
                text = "Charity: Help Largo!";
                break;
            }
            case 16: {
                n2 = 72;
                text = "Marchini: It's too late Largo.";
                break;
            }
            case 17: {
                n2 = 58;
                text = "Largo: Damn! They are getting away in that Helicopter. What now? We are sure to be arrested by the police.";
                break;
            }
            case 18: {
                n2 = 71;
                text = "Domenica: Don't worry Largo. Leave the police to me. You start thinking up a plan to get Charity back.";
                break;
            }
            case 19: {
                n2 = -1;
                text = "Venice, Italy (Saturday 11:00) At the police station.";
                break;
            }
            case 20: {
                n2 = 86;
                text = "Sullivan: I have some bad news and good news. Actually the real name of Brown is Cotton and I suspect him to try to kill you. Revenge for having him fired. It also helps his oil company if the Winch Corporation should fall apart.";
                break;
            }
            case 21: {
                n2 = 58;
                text = "Largo: Cotton, uh? I am not going to let either of those happen. Zorzi said something about bombs. Could Cotton plan to hurt the Winch Corporation by blowing something up?";
                break;
            }
            case 22: {
                n2 = 86;
                text = "Sullivan: I am not certain..... Now the bad news.";
                break;
            }
            case 23: {
                n2 = 58;
                text = "Largo: That was the good news? What is the bad then?";
                break;
            }
            case 24: {
                n2 = 86;
                text = "Sullivan: They said that they\u2019ll kill Charity, if you don\u2019t come in person, alone, in 6 hours, to the top of the Winch Head Office building for further instructions. Hurry back to NY Largo! I call Freddy Kaplan, he can pilot your jet better than anyone.";
                break;
            }
        }
        int n3 = 0;
        if (n2 == -1) {
            graphics.setClip(0, this.dialogY, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Shifting the text up by dialogLine lines scrolls it, and the clip hides lines above
            // the panel. The height drawWrapped returns is divided by the line height below to
            // count lines.
            n3 += this.textRenderer.drawWrapped(graphics, this.sprites[52], text, 999, this.dialogLine, 2, 2, GameCanvas.screenWidth - 2, (GameCanvas.screenWidth - 2) / 2, this.dialogY - this.dialogLine * height, 1, 0);
            // The marker appears only when the panel is fully open and more lines remain.
            if (this.dialogY == n && !this.dialogWaiting) {
                this.sprites[79].draw(graphics, 0, GameCanvas.screenWidth / 2 - this.sprites[79].width / 2, GameCanvas.screenHeight - this.sprites[79].height + this.dialogY - n);
            }
        }
        else {
            // The portrait is drawn at the left edge, offset by its frame origin. It is
            // bottom-aligned with the screen when the panel is open and moves with the panel while
            // it slides.
            this.sprites[n2].draw(graphics, 0, -this.sprites[n2].frameX[0], GameCanvas.screenHeight - this.sprites[n2].frames[0].getHeight() - this.sprites[n2].frameY[0] + this.dialogY - n);
            graphics.setClip(0, this.dialogY, GameCanvas.screenWidth, GameCanvas.screenHeight);
            n3 += this.textRenderer.drawWrapped(graphics, this.sprites[52], text, 999, this.dialogLine, 2, this.sprites[n2].width + 2, GameCanvas.screenWidth - 2, (GameCanvas.screenWidth - 2 + this.sprites[n2].width + 2) / 2, this.dialogY - this.dialogLine * height, 1, 0);
            if (this.dialogY == n && !this.dialogWaiting) {
                this.sprites[79].draw(graphics, 0, (GameCanvas.screenWidth + (this.sprites[n2].width - 10)) / 2 - this.sprites[79].width / 2, GameCanvas.screenHeight - this.sprites[79].height + this.dialogY - n);
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Sliding moves 5 pixels per drawn frame and stops while paused. Closing ends 12 pixels
        // below the screen, where frozen is cleared.
        if (!this.paused) {
            if (this.dialogOpening) {
                this.dialogY -= 5;
                if (this.dialogY < n) {
                    this.dialogY = n;
                    this.dialogOpening = false;
                }
            }
            if (this.dialogClosing) {
                this.dialogY += 5;
                if (this.dialogY > GameCanvas.screenHeight + 12) {
                    this.frozen = false;
                    this.dialogY = GameCanvas.screenHeight + 12;
                    this.dialogClosing = false;
                }
            }
            // The dialog waits once the whole text fits in view, tested as n3 / height <=
            // dialogLine + 2; a 4-line text therefore waits when dialogLine reaches 2. Entering
            // the wait stamps the wall-clock start.
            if (this.dialogY != n || n3 / height > this.dialogLine + 2) {
                this.dialogWaiting = false;
            }
            if (this.dialogY == n && n3 / height <= this.dialogLine + 2 && !this.dialogWaiting) {
                this.dialogWaiting = true;
                this.dialogWaitStart = System.currentTimeMillis();
            }
            // Keys 16 or 1 scroll one line while more text remains.
            if ((GameCanvas.isPressed(16) || GameCanvas.isPressed(1)) && this.dialogY == n && !this.dialogWaiting) {
                ++this.dialogLine;
            }
            // A wait ends after 3000 ms or on key 1 or 32. The indices in this list close and
            // unfreeze the game. Index 3 closes with a 160 shake, started only once because
            // dialogClosing stays set. Every other index chains to the next one, and index 9 first
            // activates the stage's bomb.
            if (this.dialogWaiting && (System.currentTimeMillis() - this.dialogWaitStart > 3000L || GameCanvas.isPressed(1) || GameCanvas.isPressed(32))) {
                if (this.dialogIndex == 1 || this.dialogIndex == 5 || this.dialogIndex == 6 || this.dialogIndex == 7 || this.dialogIndex == 10 || this.dialogIndex == 11 || this.dialogIndex == 12 || this.dialogIndex == 13 || this.dialogIndex == 14 || this.dialogIndex == 24) {
                    this.dialogClosing = true;
                    return;
                }
                if (this.dialogIndex == 3) {
                    if (!this.dialogClosing) {
                        this.dialogClosing = true;
                        this.startShake(160);
                        return;
                    }
                }
                else {
                    if (this.dialogIndex == 9) {
                        Stage.current.bombActive = true;
                    }
                    this.startDialog(this.dialogIndex + 1);
                }
            }
        }
    }
    
    /**
     * Starts the one-shot effect. (effectX, effectY) is a point in world pixels, effectFrame
     * selects the frame of sprite 60, and only frame 1 jitters.
     */
    public final void showEffect(final int effectX, final int effectY, final int effectFrame) {
        this.effectStart = this.gameTime;
        this.effectActive = true;
        this.effectX = effectX;
        this.effectY = effectY;
        this.effectFrame = effectFrame;
        this.effectShakes = (this.effectFrame == 1);
    }
    
    /**
     * Centres the chosen frame on the effect point in screen space and keeps frames 0 and 4 inside
     * the screen. effectActive is cleared once more than 150 units of gameTime have passed, so the
     * effect outlasts a pause or dialog.
     */
    public final void drawEffect(final Graphics graphics) {
        final int m = this.effectFrame;
        int n = -(this.cameraX >> 8) + this.effectX - this.sprites[60].frames[m].getWidth() / 2 - this.sprites[60].frameX[m] / 2;
        int n2 = -(this.cameraY >> 8) + this.effectY - this.sprites[60].frames[m].getHeight() / 2 - this.sprites[60].frameY[m];
        if (this.effectFrame == 4 || this.effectFrame == 0) {
            if (n - this.sprites[60].frames[m].getWidth() / 2 - this.sprites[60].frameX[m] / 2 < 0) {
                n = 0 + this.sprites[60].frames[m].getWidth() / 2 - this.sprites[60].frameX[m] / 2;
            }
            if (n + this.sprites[60].frames[m].getWidth() / 2 - this.sprites[60].frameX[m] / 2 > GameCanvas.screenWidth) {
                n = GameCanvas.screenWidth - this.sprites[60].frames[m].getWidth() / 2 - this.sprites[60].frameX[m] / 2;
            }
            if (n2 - this.sprites[60].frames[m].getHeight() / 2 - this.sprites[60].frameY[m] < 0) {
                n2 = 0 + this.sprites[60].frames[m].getHeight() / 2 - this.sprites[60].frameY[m];
            }
            if (n2 + this.sprites[60].frames[m].getHeight() / 2 - this.sprites[60].frameY[m] > GameCanvas.screenHeight) {
                n2 = GameCanvas.screenHeight - this.sprites[60].frames[m].getHeight() / 2 - this.sprites[60].frameY[m];
            }
        }
        // Jitter of -2..2 pixels per axis, since nextInt() % 3 can be negative. It stops while
        // paused, frozen or shaking.
        if (!this.paused && !this.frozen && !this.shaking && this.effectShakes) {
            n += GameScene.random.nextInt() % 3;
            n2 += GameScene.random.nextInt() % 3;
        }
        this.sprites[60].draw(graphics, m, n, n2);
        if (this.gameTime - this.effectStart > 150) {
            this.effectActive = false;
        }
    }
    
    /**
     * True on level 1 while creature 0 is present, active and of kind 0. The creatures array must
     * exist on level 1; other levels never read it here.
     */
    public final boolean isBossBattle() {
        return this.level == 1 && this.creatures[0] != null && this.creatures[0].kind == 0 && this.creatures[0].active;
    }
    
    /**
     * On level 6, returns the first of the 18 grunt slots that is active, in state 8 and not
     * dying, or -1 if none is. Every slot checked must hold an object.
     */
    public final int getBossIndex() {
        if (this.level == 6) {
            for (int i = 0; i < 18; ++i) {
                if (this.gruntEnemies[i].active && this.gruntEnemies[i].state == 8 && !this.gruntEnemies[i].dying) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Creates 8 fresh boat objects, replacing any previous pool.
     */
    public final void initEnemies() {
        this.boats = new EnemySprite[8];
        for (int i = 0; i < 8; ++i) {
            this.boats[i] = new EnemySprite();
        }
    }
    
    public final void drawEnemies(final Graphics graphics, final int n) {
        for (int i = 0; i < 8; ++i) {
            if (this.boats[i].active) {
                this.boats[i].updateAndPaint(graphics, n);
            }
        }
    }
    
    /**
     * Searches from slot 1, so slot 0 is never handed out here. Returns null when slots 1 to 7 are
     * all active.
     */
    public final EnemySprite getFreeEnemy() {
        for (int i = 1; i < 8; ++i) {
            if (!this.boats[i].active) {
                return this.boats[i];
            }
        }
        return null;
    }
    
    /**
     * Returns the first active boat, other than the one passed in, whose hit box overlaps the
     * screen rectangle (n, n2, n3, n4). Kinds 1, 2 and 5 use 15 by 34 pixels from (x - 7, y - 34);
     * kind 3 uses 53 by 22 pixels from (x - 26, y - 22). Other kinds are never hit.
     */
    public final EnemySprite findEnemyHit(final int n, final int n2, final int n3, final int n4, final EnemySprite enemySprite) {
        for (int i = 0; i < 8; ++i) {
            if (this.boats[i].active && this.boats[i] != enemySprite) {
                final int n5 = this.boats[i].x - this.cameraX >> 8;
                final int n6 = this.boats[i].y - this.cameraY >> 8;
                if (this.boats[i].kind == 1 || this.boats[i].kind == 2 || this.boats[i].kind == 5) {
                    if (rectsOverlap(n5 - 7, n6 - 34, 7 + 8, 34, n, n2, n3, n4)) {
                        return this.boats[i];
                    }
                }
                else if (this.boats[i].kind == 3) {
                    if (rectsOverlap(n5 - 26, n6 - 22, 51 + 2, 22, n, n2, n3, n4)) {
                        return this.boats[i];
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Creates 8 fresh copter objects, replacing any previous pool.
     */
    public final void initCopters() {
        this.copters = new Enemy[8];
        for (int i = 0; i < 8; ++i) {
            this.copters[i] = new Enemy();
        }
    }
    
    public final void drawCopters(final Graphics graphics, final int n) {
        for (int i = 0; i < 8; ++i) {
            if (this.copters[i].alive) {
                this.copters[i].update(graphics, n);
            }
        }
    }
    
    /**
     * Returns the first live copter, other than the one passed in and not of kind 1, whose 15 by
     * 33 box at (x - 28, y - 17) overlaps the given screen rectangle. The rectangle is first
     * shrunk by 3 pixels on the left, 4 on the right and 8 at top and bottom.
     */
    public final Enemy findCopterHit(final int n, final int n2, final int n3, final int n4, final Enemy enemy) {
        for (int i = 0; i < 8; ++i) {
            if (this.copters[i].alive && this.copters[i] != enemy && this.copters[i].kind != 1 && rectsOverlap((this.copters[i].x - this.cameraX >> 8) - 31 + 3, (this.copters[i].y - this.cameraY >> 8) - 25 + 8, 15, 33, n + 3, n2 + 8, n3 - 7, n4 - 16)) {
                return this.copters[i];
            }
        }
        return null;
    }
    
    /**
     * Returns the first copter that is not alive. When all 8 are alive, slot 0 is returned, and
     * reusing it overwrites a live copter.
     */
    public final Enemy getFreeCopter() {
        for (int i = 0; i < 8; ++i) {
            if (!this.copters[i].alive) {
                return this.copters[i];
            }
        }
        return this.copters[0];
    }
    
    /**
     * Creates 60 fresh projectiles, replacing any previous ones.
     */
    public final void initParticles() {
        for (int i = 0; i < 60; ++i) {
            this.particles[i] = null;
            this.particles[i] = new Projectile();
        }
    }
    
    /**
     * Kind 12 is skipped here and drawn only by drawFrontParticles, in a separate pass.
     */
    public final void drawParticles(final Graphics graphics, final int n) {
        for (int i = 0; i < 60; ++i) {
            if (this.particles[i].active && this.particles[i].kind != 12) {
                this.particles[i].render(graphics, n, this.paused, this.frozen, this.bombActive);
            }
        }
    }
    
    public final void drawFrontParticles(final Graphics graphics, final int n) {
        for (int i = 0; i < 60; ++i) {
            if (this.particles[i].kind == 12 && this.particles[i].active) {
                this.particles[i].render(graphics, n, this.paused, this.frozen, this.bombActive);
            }
        }
    }
    
    /**
     * Only active kind-1 projectiles take part in this hit test.
     */
    public final boolean isParticleHit(final int n, final int n2) {
        for (int i = 0; i < 60; ++i) {
            if (this.particles[i].active && this.particles[i].kind == 1 && this.particles[i].isHitAt(n, n2)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Falls back to slot 0 when all 60 are active, so a new projectile replaces that one.
     */
    public final Projectile getFreeParticle() {
        for (int i = 0; i < 60; ++i) {
            if (!this.particles[i].active) {
                return this.particles[i];
            }
        }
        return this.particles[0];
    }
    
    // Builds the first quarter of the sine wave with CORDIC steps and mirrors it
    private static void initSineTable() {
        // Rotation angle for each step, on a scale where entry i of the quarter wave targets i <<
        // 8, so i = 64 targets 16384. Starting from the vector (256, 0), each step rotates toward
        // the target by the next angle, with a tangent factor that halves from 1.0 (256 in 8.8
        // fixed point).
        final int[] array = { 8192, 4836, 2555, 1297, 651, 326, 163, 81, 41, 20, 10 };
        GameScene.sineTable[0] = 0;
        // Only entries 1..64, the rising quarter, are computed; entry 0 is set to 0 above.
        for (int i = 1; i < 65; ++i) {
            final int n = i << 8;
            int n2;
            int n3;
            int n4;
            if (n > 16384) {
                n2 = 0;
                n3 = 256;
                n4 = 64;
            }
            else if (n < -16384) {
                n2 = 0;
                n3 = -256;
                n4 = -16384;
            }
            else {
                n2 = 256;
                n3 = 0;
                n4 = 0;
            }
            int n5 = 256;
            for (int j = 0; j <= 10; ++j) {
                final int n6 = array[j];
                final int n7 = n2;
                if (n - n4 < 0) {
                    n2 += mulFixed(n3, n5);
                    n3 -= mulFixed(n7, n5);
                    n4 -= n6;
                }
                else {
                    n2 -= mulFixed(n3, n5);
                    n3 += mulFixed(n7, n5);
                    n4 += n6;
                }
                n5 >>= 1;
            }
            // The y part is scaled by 155/256 to undo the length growth the rotations add, giving
            // a sine where 256 means 1.0.
            GameScene.sineTable[i] = (short)mulFixed(n3, 155);
        }
        // Mirrors the quarter wave: indices 65..128 copy 63..0, so entry 128 equals entry 0, which
        // is 0. Indices 128..255 are then the first half negated, and the final copy fills
        // 256..319 from 0..63.
        for (int k = 0; k < 64; ++k) {
            GameScene.sineTable[k + 65] = GameScene.sineTable[63 - k];
        }
        for (int l = 0; l < 128; ++l) {
            GameScene.sineTable[l + 128] = (short)(-GameScene.sineTable[l]);
        }
        System.arraycopy(GameScene.sineTable, 0, GameScene.sineTable, 256, 64);
    }
    
    /**
     * Multiplies two numbers with 8 fraction bits through a long so the product cannot overflow
     * before the shift: 384 * 512 (1.5 * 2.0) gives 768, which is 3.0.
     */
    private static final int mulFixed(final int n, final int n2) {
        return (int)((long)n * n2 >> 8);
    }
    
    /**
     * Divides with 8 fraction bits: n is shifted up 16 bits in a long, divided, then shifted down
     * 8, so divFixed(512, 256) = 512 (2.0 / 1.0). A zero divisor throws ArithmeticException.
     */
    private static final int divFixed(final int n, final int n2) {
        return (int)(((long)n << 8 << 8) / n2 >> 8);
    }
    
    /**
     * Square root with 8 fraction bits, by eight Newton steps starting from (n + 256) / 2. For n =
     * 1024 (4.0) the guesses go 640, 524, 512 and then stay at 2.0. For n = -256 the start is 0,
     * and divFixed throws.
     */
    public static int sqrtFixed(final int n) {
        int n2 = n + 256 >> 1;
        for (int i = 0; i < 8; ++i) {
            n2 = (n2 + divFixed(n, n2) >> 1);
        }
        return n2;
    }
    
    /**
     * Angles use 256 per full turn, and 256 in the result means 1.0. Masking wraps any int,
     * including negatives, so sinFixed(-64) reads entry 192, about -256.
     */
    public static final int sinFixed(final int n) {
        return GameScene.sineTable[n & 0xFF];
    }
    
    /**
     * Reads 64 entries, a quarter turn, ahead of the sine, up to index 319.
     */
    public static final int cosFixed(final int n) {
        return GameScene.sineTable[(n & 0xFF) + 64];
    }
    
    // Overlap test using unsigned range checks on the offsets between the two rectangles
    public static final boolean rectsOverlap(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        // Rectangles are (x, y, width, height). Masking the sign bit turns a small negative offset
        // into a huge positive one, so each test checks 0 <= offset <= size in one compare. With y
        // = 0 and height 10 against y = 12 and height 5, 17 > 15 fails. y = 10 gives 15 and
        // passes, so touching edges count as overlap. y = -6 gives -1, which masks to 0x7FFFFFFF
        // and fails.
        if ((n6 - n2 + n8 & 0x7FFFFFFF) > (n4 + n8 & 0x7FFFFFFF)) {
            return false;
        }
        if ((n5 - n + n7 & 0x7FFFFFFF) > (n3 + n7 & 0x7FFFFFFF)) {
            return false;
        }
        return true;
    }
}
