/*
 * Runs the game's front end: it loads the menu art one resource per frame, plays an optional intro
 * and a title animation, then drives nested menus, scrolling text pages and yes/no screens until
 * play starts or the application exits. updateAndPaint is the single per-frame entry point: it
 * first applies any screen change queued by setState through buildScreenLayout, then draws and
 * reads keys for the current screenState. Each screen is a list of animated items kept in parallel
 * arrays. An id below 128 draws that sprite, while ids from 128 up draw strips, menu rows, softkey
 * labels and text pages. Motion uses 8-bit fixed point: drawItems turns frame time into 0..256
 * progress, shapes it with easeCurve and places the item with lerp. initialize must run before the
 * first frame, and the method returns 268435456 once the menu has released its art to start a
 * game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
    /**
     * Current screen id, which also indexes rowCounts and rowY. The drawn labels show 3 as the
     * main menu, 4 as options, 5 as play, 20 as help, 7, 11 and 12 as scrolling pages, and 14, 15,
     * 17, 18 and 19 as confirmation screens. Also 1 is loading, 2 the title, 13 the intro, 6 the
     * exit transition and 16 the closing logo. It stays 0 until the first layout is applied, so
     * the first frame takes the default black fill.
     */
    public int screenState;
    /**
     * Screen requested by setState; it stays pending here until buildScreenLayout copies it into
     * screenState and clears it back to 0.
     */
    private int nextState;
    /**
     * Non-zero while a screen change is pending. setState stores 1 + flags, so even flags of 0
     * mark a change; bit 0x4 of the stored value makes the change skip the item setup.
     */
    private int transitionFlags;    
    /**
     * Wall-clock time of the last setState. States 15 and 16 time out on it, so their delays run
     * in real milliseconds and ignore the clamp applied to frameTime.
     */
    private long stateStartTime;
    /**
     * Loaded art, with one slot per entry of resourcePaths and the same index. Slot 0 has no path
     * and stays null. The code uses slot 8 as the font for every textRenderer call, tiles slot 9
     * for the strips, and draws several frames of slot 6 for softkeys, strip edges and scroll
     * markers.
     */
    public Sprite[] sprites;
    /**
     * Drawn only by state 16. It is loaded in initialize rather than in the per-frame loader.
     */
    public Sprite logoSprite;
    /**
     * Next slot for state 1 to load; it advances by one per frame until it passes the end of
     * resourcePaths.
     */
    private int loadIndex;  
    /**
     * Resource per sprite slot, with the sprite index equal to the array index. Slots 6 and 7 name
     * the same resource but are loaded with different entries of resourceFlags.
     */
    private final String[] resourcePaths = new String[]{
        null, "/m_title", "/m_title2", "/m_larg", "/m_dupuis", "/m_copyrght", "/m_stuf", "/m_stuf", "/h_f", "/m_overlay"
    };
    /**
     * Second argument of Sprite.load for the slot of the same index. It must have as many entries
     * as resourcePaths.
     */
    private final int[] resourceFlags = new int[]{
        4, 0, 0, 0, 0, 0, 0, 1, 0, 0
    };
    /**
     * Needed only while initialize composes backBuffer; the reference is dropped right after.
     */
    private TileLayer background;
    /**
     * Backdrop composed once in initialize and copied to the screen at the start of every menu
     * frame, so the tile layer is not redrawn each frame.
     */
    private Image backBuffer;
    /**
     * Number of item slots filled by the current layout. buildScreenLayout resets it, and
     * addContinuedItem depends on it matching the slot order of the previous layout.
     */
    private int drawCount;
    /**
     * Item id per slot. Below 128 it picks a sprite from sprites; from 128 up it picks one of the
     * drawn cases in drawItems.
     */
    private int[] spriteIds;
    /**
     * Start and target positions of each item, in pixels.
     */
    private int[] startX;
    private int[] startY;
    private int[] endX;
    private int[] endY;
    /**
     * Position drawn on the last frame. drawItems writes it, and addContinuedItem and the cursor
     * move read it so that a new motion starts where the item actually is.
     */
    private int[] currentX;
    private int[] currentY;
    /**
     * Frame time at which each item starts moving, in the same units as frameTime.
     */
    private int[] startTime;
    /**
     * Frame time each item takes to go from 0 to 256 progress.
     */
    private int[] duration;
    /**
     * easeCurve breakpoints for each item, on the 0..256 progress scale.
     */
    private int[] easeStart;
    private int[] easeEnd;
    public TextRenderer textRenderer;
    /**
     * Pixel spacing between menu rows and the height of the highlight bar.
     */
    private static int rowHeight = 13;  
    /**
     * Stays 12 until loading finishes, then becomes the measured height of the slot 8 font. It is
     * the paragraph gap on the text pages and the unit of their scroll limits.
     */
    public int lineHeight;
    /**
     * Top and bottom margins in pixels of the band that text pages scroll in. They are set when
     * the title screen is built and are static, so they are shared by every instance.
     */
    public static int menuTop;
    public static int menuBottom;
    /**
     * Static, so once the key sequence sets it, later menus built by new instances in the same run
     * keep the level and god mode rows.
     */
    public static boolean cheatEnabled;
    // Progress through the secret key sequence that unlocks the level and god mode options
    private boolean[] cheatProgress;
    /**
     * Slot that holds the highlight bar (id 139), remembered so that cursor moves can retarget its
     * motion.
     */
    private int selectionIndex;
    /**
     * Selected row on list screens; it is reset to 0 whenever a menu layout is built.
     */
    private int cursorIndex;
    /**
     * Sum of clamped elapsed times since the current layout was built. Item timing and the title
     * and intro timeouts read it.
     */
    private int frameTime;
    /**
     * Vertical scroll of text pages in fifths of a pixel, drawn as scrollPos / 5. setState puts it
     * at lineHeight * 5, so a page starts lineHeight pixels below the top of its band.
     */
    public int scrollPos;
    /**
     * Number of selectable rows per screen id. Entries left at 0 give a screen no rows.
     */
    public int[] rowCounts;
    /**
     * Y of the first row per screen id. It is computed once loading finishes, centring rowCounts
     * rows around screenHeight / 2 + 28.
     */
    private int[] rowY;
    /**
     * Height of the text page drawn on the last frame. drawItems recomputes it every frame and the
     * scroll limits read it.
     */
    public int textHeight;
    /**
     * True when the saved level is neither -1 nor 1. It adds the Continue row to the play menu and
     * shifts the level and god mode rows down by one.
     */
    private boolean hasSave;
    /**
     * When true, loading goes to the intro (state 13), and the title screen slides the intro text
     * away.
     */
    private boolean showIntro;
    /**
     * Read from application properties in initialize; these decide whether a buy entry appears on
     * the main menu and whether exit passes through the buy screen.
     */
    private boolean buyMenuEnabled;
    private boolean buyExitEnabled;
    private String menuLabel;
    private String exitQuestion;

    /**
     * Any non-zero level turns on the intro. No art is loaded until initialize.
     */
    public MenuScreen(final int level) {
        this.screenState = 0;
        this.nextState = 0;
        this.transitionFlags = 0;
        this.lineHeight = 12;
        this.stateStartTime = 0L;
        this.showIntro = false;
        this.showIntro = (level != 0);
    }

    /**
     * Prepares all menu state, composes the backdrop and queues the loading screen. It must run
     * once before updateAndPaint, because every array drawItems and the key handling use is
     * allocated here.
     */
    public final void initialize() {
        // Both buy flags and texts are read once; changes to the properties later have no effect
        // on this menu.
        this.buyMenuEnabled = isBuyEnabled(true);
        this.buyExitEnabled = isBuyEnabled(false);
        this.menuLabel = getBuyText(true);
        this.exitQuestion = getBuyText(false);
        this.stateStartTime = 0L;
        // Applies the stored sound setting to MusicPlayer and frees any clips left loaded before
        // the menu starts.
        MusicPlayer.setEnabled(GameEngine.soundEnabled);
        MusicPlayer.getInstance().releaseAll();
        this.cheatProgress = new boolean[6];
        this.resetCheatProgress();
        // Level 1 is the start of a new game, so a saved level of 1 does not count as progress.
        this.hasSave = (GameEngine.getSavedLevel() != -1 && GameEngine.getSavedLevel() != 1);
        this.drawCount = 0;
        // Twenty item slots per screen. The largest layout, the main menu with six rows, fills 16
        // of them: six carried-over slots, title, footer, left softkey, highlight bar and the
        // rows.
        this.spriteIds = new int[20];
        this.startX = new int[20];
        this.startY = new int[20];
        this.endX = new int[20];
        this.endY = new int[20];
        this.currentX = new int[20];
        this.currentY = new int[20];
        this.startTime = new int[20];
        this.duration = new int[20];
        this.easeStart = new int[20];
        this.easeEnd = new int[20];
        // Indexed by screen id (0..20), the same as screenState.
        this.rowCounts = new int[21];
        // Main menu rows: Play, Options, Help, About and Exit, plus the buy label inserted before
        // Exit when the menu buy option is on.
        this.rowCounts[3] = 5;
        if (this.buyMenuEnabled) {
            this.rowCounts[3] = 6;
        }
        this.rowCounts[4] = 1;
        this.rowCounts[4] = 2;
        // Help menu: the two page choices.
        this.rowCounts[20] = 2;
        // Play menu starts with Continue and New Game. The unlocked level and god mode rows raise
        // it to 4, and without a save the Continue row is removed. Example: unlocked and no save
        // gives 4 - 1 = 3 rows (New Game, level, god mode).
        this.rowCounts[5] = 2;
        if (MenuScreen.cheatEnabled) {
            this.rowCounts[5] = 4;
        }
        if (!this.hasSave) {
            --this.rowCounts[5];
        }
        this.rowCounts[6] = 1;
        // Text pages and confirmation screens have no list rows, so they get no row items or
        // highlight bar.
        this.rowCounts[11] = 0;
        this.rowCounts[12] = 0;
        this.rowCounts[13] = 0;
        this.rowCounts[16] = 0;
        this.rowCounts[17] = 0;
        this.rowCounts[18] = 0;
        this.rowCounts[19] = 0;
        this.rowCounts[14] = 0;
        this.rowCounts[15] = 0;
        // One slot per resource path; state 1 fills them later.
        this.sprites = new Sprite[this.resourcePaths.length];
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = null;
        }
        this.rowY = new int[21];
        // Defaults for a new game. The play menu overwrites them when continuing or when the level
        // row is changed.
        GameEngine.level = 1;
        GameEngine.nextStory = 0;
        this.textRenderer = new TextRenderer();
        this.background = new TileLayer();
        try {
            this.background.load("/menu_bg.bin", 0, true);
        }
        catch (Exception ex) {}
        // Backbuffer the size of the screen. It is filled with the same colour each frame uses
        // before the blit, then covered with tiles.
        this.backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        final Graphics g = this.backBuffer.getGraphics();
        g.setColor(15, 63, 13);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Six copies of tile layer 0 at x 0 and 130 and y 0, 130 and 260.
        this.background.draw(g, 0, 0, 0);
        this.background.draw(g, 0, 130, 0);
        this.background.draw(g, 0, 0, 130);
        this.background.draw(g, 0, 130, 130);
        this.background.draw(g, 0, 0, 260);
        this.background.draw(g, 0, 130, 260);
        // The composed image holds everything needed, so the tile layer can be released.
        this.background = null;
        this.logoSprite = Sprite.load("/b_handsonlogo_x820.bin", 0, null, null, true);
        // Queues the loading screen; it becomes active on the first updateAndPaint call.
        this.setState(1, 0);
    }

    /**
     * Returns true only when both HO-URL and HO-BuySetup are present and non-empty, and
     * HO-BuySetup contains "menu" (forMenu) or "exit" (otherwise). Example: a setup value listing
     * both words turns on both the menu entry and the exit screen.
     */
    private static boolean isBuyEnabled(final boolean forMenu) {
        final String s = GameMIDlet.sGameMIDlet.getAppProperty("HO-URL");
        final String property = GameMIDlet.sGameMIDlet.getAppProperty("HO-BuySetup");
        if (property == null || property.length() == 0 || s == null || s.length() == 0) {
            return false;
        }
        if (forMenu) {
            return property.indexOf("menu") > -1;
        }
        return property.indexOf("exit") > -1;
    }

    /**
     * Returns the HO-Label or HO-Question property when it is set and non-empty, with escape
     * sequences decoded. Otherwise it returns the built-in English label or exit question.
     */
    private static String getBuyText(final boolean forLabel) {
        String s = null;
        if (forLabel) {
            s = GameMIDlet.sGameMIDlet.getAppProperty("HO-Label");
        } else {
            s = GameMIDlet.sGameMIDlet.getAppProperty("HO-Question");
        }
        if (s != null && s.length() != 0) {
            // Decode \\uXXXX escapes written in the application property
            if (s.indexOf("\\u") >= 0) {
                // pos is incremented past each backslash before the next character is checked for
                // u. The backslash slot then receives the character parsed in base 16 from the
                // four following digits, and the u plus the four digits are deleted. Each escape
                // therefore shrinks the buffer by five characters, and the scan continues from the
                // decoded character.
                int pos = 0;
                final StringBuffer sb = new StringBuffer(s);
                final char[] dst = new char[4];
                do {
                    if (sb.charAt(pos++) == '\\' && sb.charAt(pos) == 'u') {
                        sb.getChars(pos + 1, pos + 5, dst, 0);
                        sb.setCharAt(pos - 1, (char)Integer.parseInt(new String(dst), 16));
                        sb.delete(pos, pos + 5);
                    }
                } while (pos < sb.length());
                return sb.toString();
            }
            return s;
        }
        if (forLabel) {
            return "More Games";
        }
        return "Are you sure? This will exit the application. A web browser will be launched";
    }

    /**
     * Only records the request; buildScreenLayout applies it at the start of the next frame, so
     * the frame in progress finishes with the old items. It also scrolls text pages back to their
     * top and restarts the wall-clock timer.
     */
    private void setState(final int state, final int flags) {
        this.transitionFlags = 1 + flags;
        this.nextState = state;
        this.scrollPos = this.lineHeight * 5;
        this.stateStartTime = System.currentTimeMillis();
    }

    /**
     * Applies a pending setState. It switches screenState and, unless bit 0x4 is set, rebuilds the
     * item list for the new screen from scratch. It runs at the start of updateAndPaint, so the
     * new layout reads currentX and currentY as drawn on the previous frame.
     */
    private void buildScreenLayout() {
        if (this.transitionFlags == 0) {
            return;
        }
        this.screenState = this.nextState;
        this.nextState = 0;
        if ((this.transitionFlags & 0x4) == 0x0) {
            switch (this.screenState) {
                // Restart the per-frame loader from slot 0; slots that already hold a sprite are
                // skipped.
                case 1: {
                    this.loadIndex = 0;
                    break;
                }
                case 13: {
                    // The intro shows only the centred text item, which does not move because its
                    // start and end are equal.
                    this.frameTime = 0;
                    this.drawCount = 0;
                    this.addAnimatedItem(146, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 51, 204, 0, 128);
                    break;
                }
                case 2: {
                    // Layout bounds for the text pages, derived from the title art height. Example
                    // at 320 pixels high: menuBottom = 320 - 53 * 5 - 16 + 2 = 41.
                    MenuScreen.menuTop = GameCanvas.screenHeight / 12 + this.sprites[1].height + 18 + 2;
                    MenuScreen.menuBottom = GameCanvas.screenHeight - GameCanvas.screenHeight / 6 * 5 - 16 + 2;
                    MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/TitleThemeSP"), 1);
                    // Title layout. Slots 0 to 5 must stay in this order (sprite 3, top strip 128,
                    // sprites 1 and 2, sprites 4 and 5), because every menu layout continues the
                    // items in slots 0 to 5 by position. Slot 0 slides sprite 3 in from the right
                    // edge to a centred position on the bottom edge.
                    this.frameTime = 0;
                    this.drawCount = 0;
                    this.addAnimatedItem(3, GameCanvas.screenWidth, GameCanvas.screenHeight - this.sprites[3].height, GameCanvas.screenWidth - this.sprites[3].width >> 1, GameCanvas.screenHeight - this.sprites[3].height, 102, 102, 0, 128);
                    // The top strip starts and ends at y = -16, so it stays parked above the
                    // screen here; the menu layouts later move it down into view.
                    this.addAnimatedItem(128, 0, -16, 0, -16, 0, 256, 128, 128);
                    // Sprite 1 drops from y = -360 to 100 pixels above the screen centre minus
                    // half its height, over 204 units after a 51-unit delay.
                    this.addAnimatedItem(1, GameCanvas.screenWidth - this.sprites[1].width >> 1, -360, GameCanvas.screenWidth - this.sprites[1].width >> 1, GameCanvas.screenHeight / 2 - (this.sprites[1].height >> 1) - 100, 51, 204, 0, 128);
                    // Sprite 2 slides in from x = -350 and lands just below where sprite 1 stops.
                    this.addAnimatedItem(2, -350, GameCanvas.screenHeight / 2 + (this.sprites[1].height >> 1) + 2 - 100, GameCanvas.screenWidth - this.sprites[2].width >> 1, GameCanvas.screenHeight / 2 + (this.sprites[1].height >> 1) + 2 - 100, 102, 204, 0, 128);
                    // Sprites 4 and 5 rise from just below the bottom edge into the left and right
                    // corners.
                    this.addAnimatedItem(4, 0, GameCanvas.screenHeight, 0, GameCanvas.screenHeight - this.sprites[4].height, 102, 153, 128, 128);
                    this.addAnimatedItem(5, GameCanvas.screenWidth - this.sprites[5].width, GameCanvas.screenHeight, GameCanvas.screenWidth - this.sprites[5].width, GameCanvas.screenHeight - this.sprites[5].height, 102, 153, 128, 128);
                    // When the intro ran, its text starts centred as it was drawn and slides left
                    // off the screen, using slot 6 after the six slots above.
                    if (this.showIntro) {
                        this.addAnimatedItem(146, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, -GameCanvas.screenWidth, GameCanvas.screenHeight >> 1, 102, 102, 0, 128);
                        break;
                    }
                    break;
                }
                case 3:
				case 4:
				case 5:
				case 7:
				case 11:
				case 12:
				case 14:
				case 15:
				case 17:
				case 18:
				case 19:
				case 20: {
                    // Every menu, page and confirmation screen shares this layout, which resets
                    // the cursor to the first row.
                    this.frameTime = 0;
                    this.drawCount = 0;
                    this.cursorIndex = 0;
                    // addContinuedItem keeps the sprite ids of the previous layout, so these six
                    // calls move the title art set up for state 2 to their menu positions: sprite
                    // 3 off the right edge, the top strip down to just under the title, and
                    // sprites 1 and 2 to the top. Going from one menu to another, these slots
                    // already sit at their targets, so they stay still.
                    this.addContinuedItem(GameCanvas.screenWidth, GameCanvas.screenHeight - this.sprites[3].height, 51, 153, 128, 128);
                    this.addContinuedItem(0, GameCanvas.screenHeight / 12 + this.sprites[1].height + 18, 51, 153, 128, 128);
                    this.addContinuedItem(GameCanvas.screenWidth - this.sprites[1].width >> 1, GameCanvas.screenHeight / 12 - 12, 51, 153, 128, 128);
                    this.addContinuedItem(GameCanvas.screenWidth - this.sprites[2].width >> 1, GameCanvas.screenHeight / 12 + this.sprites[1].height + 2 - 12, 51, 153, 128, 128);
                    // Sprites 4 and 5 sink below the screen. An easeOut of 256 means the motion
                    // has no slowing phase.
                    this.addContinuedItem(0, GameCanvas.screenHeight, 51, 153, 128, 256);
                    this.addContinuedItem(GameCanvas.screenWidth - this.sprites[5].width, GameCanvas.screenHeight, 51, 153, 128, 256);
                    // Screen title slides in from the left and centres under the top art.
                    this.addAnimatedItem(150, -350, GameCanvas.screenHeight / 12 + this.sprites[1].height + 5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 12 + this.sprites[1].height + 5, 128, 230, 0, 128);
                    // Bottom strip, left out on screen 15.
                    if (this.screenState != 15) {
                        this.addAnimatedItem(129, 0, GameCanvas.screenHeight, 0, GameCanvas.screenHeight / 6 * 5, 51, 153, 128, 128);
                    }
                    if (this.screenState != 6) {
                        // Left softkey (Select or Yes) everywhere except the three text pages.
                        if (this.screenState != 11 && this.screenState != 12 && this.screenState != 7) {
                            this.addAnimatedItem(131, 60, GameCanvas.screenHeight, 60, GameCanvas.screenHeight - 20, 51, 153, 128, 128);
                        }
                        // Right softkey (Back, No or Exit) everywhere except the main menu.
                        if (this.screenState != 3) {
                            this.addAnimatedItem(130, GameCanvas.screenWidth - 60, GameCanvas.screenHeight, GameCanvas.screenWidth - 60, GameCanvas.screenHeight - 20, 51, 153, 128, 128);
                        }
                    }
                    // Text pages are fixed at the top of the scroll band; scrolling is applied
                    // when the text is drawn, not through item motion.
                    if (this.screenState == 11) {
                        this.addAnimatedItem(144, GameCanvas.screenWidth / 2, MenuScreen.menuTop, GameCanvas.screenWidth / 2, MenuScreen.menuTop, 102, 102, 0, 128);
                    }
                    if (this.screenState == 12) {
                        this.addAnimatedItem(145, GameCanvas.screenWidth / 2, MenuScreen.menuTop, GameCanvas.screenWidth / 2, MenuScreen.menuTop, 102, 102, 0, 128);
                    }
                    if (this.screenState == 7) {
                        this.addAnimatedItem(140, GameCanvas.screenWidth / 2, MenuScreen.menuTop, GameCanvas.screenWidth / 2, MenuScreen.menuTop, 102, 102, 0, 128);
                    }
                    // Only the list screens 3, 4, 5 and 20 reach this branch. selectionIndex takes
                    // the slot before it is filled, and the bar slides from the bottom-right
                    // corner onto the first row at rowY - 1.
                    if (this.screenState != 11 && this.screenState != 12 && this.screenState != 7 && this.screenState != 14 && this.screenState != 15 && this.screenState != 17 && this.screenState != 18 && this.screenState != 19) {
                        this.selectionIndex = this.drawCount;
                        this.addAnimatedItem(139, GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.screenWidth / 2 - 8, this.rowY[this.screenState] - 1, 128, 220, 0, 128);
                    }
                    if (this.screenState == 17 || this.screenState == 18) {
                        this.addAnimatedItem(148, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 51, 204, 0, 128);
                    }
                    if (this.screenState == 19) {
                        this.addAnimatedItem(149, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 51, 204, 0, 128);
                    }
                    if (this.screenState == 14) {
                        this.addAnimatedItem(147, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 51, 204, 0, 128);
                    }
                    // One item per row, ids 132 and up. Each row slides from x = 1.5 screen widths
                    // to the centre, and rows are rowHeight apart. Example: 5 rows on a 320-pixel
                    // screen give rowY = 160 + 28 - 65 / 2 = 156, so the rows sit at 156, 169,
                    // 182, 195 and 208.
                    for (int i = 0; i < this.rowCounts[this.screenState]; ++i) {
                        this.addAnimatedItem(132 + i, GameCanvas.screenWidth + GameCanvas.screenWidth / 2, this.rowY[this.screenState] + i * MenuScreen.rowHeight, GameCanvas.screenWidth / 2, this.rowY[this.screenState] + i * MenuScreen.rowHeight, 128, 230, 0, 128);
                    }
                    break;
                }
            }
        }
        // Cleared so the layout is built only once per setState.
        this.transitionFlags = 0;
    }

    /**
     * Fills the next free slot with an item moving from (fromX, fromY) to (toX, toY). It starts at
     * frame time `start` and lasts `length`, with easeIn and easeOut as breakpoints on the 0..256
     * scale. Example: start 51 and length 204 with frameTime 153 gives progress (102 << 8) / 204 =
     * 128, halfway through the motion.
     */
    private void addAnimatedItem(final int id, final int fromX, final int fromY, final int toX, final int toY, final int start, final int length, final int easeIn, final int easeOut) {
        this.spriteIds[this.drawCount] = id;
        this.startX[this.drawCount] = fromX;
        this.startY[this.drawCount] = fromY;
        this.currentX[this.drawCount] = fromX;
        this.startY[this.drawCount] = fromY;
        this.endX[this.drawCount] = toX;
        this.endY[this.drawCount] = toY;
        this.startTime[this.drawCount] = start;
        this.duration[this.drawCount] = length;
        this.easeStart[this.drawCount] = easeIn;
        this.easeEnd[this.drawCount] = easeOut;
        ++this.drawCount;
    }

    // Moves the item already in this slot from its last drawn position to a new target
    private void addContinuedItem(final int toX, final int toY, final int start, final int length, final int easeIn, final int easeOut) {
        // The slot index is the same drawCount as in the previous layout, and spriteIds is not
        // touched, so the item keeps its id and starts from where it was last drawn.
        this.startX[this.drawCount] = this.currentX[this.drawCount];
        this.startY[this.drawCount] = this.currentY[this.drawCount];
        this.endX[this.drawCount] = toX;
        this.endY[this.drawCount] = toY;
        this.startTime[this.drawCount] = start;
        this.duration[this.drawCount] = length;
        this.easeStart[this.drawCount] = easeIn;
        this.easeEnd[this.drawCount] = easeOut;
        ++this.drawCount;
    }

    /**
     * Advances the menu by one frame and draws it into graphics. It returns 0 while the menu stays
     * up and 268435456 once the exit transition has finished and the art has been released.
     */
    public final int updateAndPaint(final Graphics graphics, final int elapsed) {
        int result = 0;
        int delta = elapsed;
        // Clamp so that a long pause moves animations by at most 128 units. Example: a 500-unit
        // stall adds only 128 to frameTime.
        if (delta > 128) {
            delta = 128;
        }
        this.frameTime += delta;
        // Apply any screen change first, so a newly built layout is drawn in this same frame.
        this.buildScreenLayout();
        switch (this.screenState) {
            case 1: {
                // Loads one sprite per frame. Slots with no path or with art already present are
                // skipped, and only slot 8 passes true as the last Sprite.load argument.
                if (this.sprites[this.loadIndex] == null && this.resourcePaths[this.loadIndex] != null) {
                    this.sprites[this.loadIndex] = Sprite.load(this.resourcePaths[this.loadIndex], this.resourceFlags[this.loadIndex], null, null, this.loadIndex == 8);
                }
                if (++this.loadIndex >= this.resourcePaths.length) {
                    // The font height comes from measuring a string of letters. The row position
                    // for every screen id is then fixed once, and later changes to rowCounts do
                    // not move rowY.
                    this.lineHeight = this.textRenderer.getHeight(this.sprites[8], "ABCDEFGHIJKLMNOUPRSTUWXYZabcdefghijklmnouprstuwxyz");
                    for (int i = 0; i < 21; ++i) {
                        this.rowY[i] = GameCanvas.screenHeight / 2 + 28 - this.rowCounts[i] * MenuScreen.rowHeight / 2;
                    }
                    // GameEngine.transition is drawn by state 6; it is reset here, before any menu
                    // exists.
                    GameEngine.transition.reset();
                    if (this.showIntro) {
                        this.setState(13, 0);
                        break;
                    }
                    this.setState(2, 0);
                    break;
                }
                break;
            }
            case 2: {
                graphics.setColor(15, 63, 13);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(this.backBuffer, 0, 0, 0);
                this.drawItems(graphics);
                // The title animation moves on to the main menu after 1024 units of frame time, or
                // at once on key bit 1 or 32.
                if (this.frameTime > 1024 || GameCanvas.isPressed(1) || GameCanvas.isPressed(32)) {
                    this.setState(3, 0);
                    break;
                }
                break;
            }
            case 3: {
                // The key sequence is checked only on the main menu; the case then falls through
                // into the shared menu handling below.
                this.checkCheatCode();
            }
            case 4:
            case 5:
            case 6:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20: {
                graphics.setColor(15, 63, 13);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(this.backBuffer, 0, 0, 0);
                // State 6 has no layout of its own, so only the backdrop is drawn under the
                // transition.
                if (this.screenState != 6) {
                    this.drawItems(graphics);
                }
                if (this.screenState == 6) {
                    // Keeps drawing the transition while its draw returns true. When it returns
                    // false, the music stops and all menu art is released before the finished
                    // signal is returned.
                    if (GameEngine.transition.draw(graphics)) {
                        break;
                    }
                    MusicPlayer.getInstance().stopCurrent();
                    this.releaseResources();
                    // Tells the caller that the menu has finished
                    result = 268435456;
                    break;
                }
                else {
                    boolean moved = false;
                    // Key bit 64 steps back one level: submenus and the buy and exit screens
                    // return to the main menu, reset confirmation returns to options, and
                    // overwrite confirmation returns to play.
                    if (GameCanvas.isPressed(64)) {
                        if (this.screenState == 4 || this.screenState == 5 || this.screenState == 12 || this.screenState == 14 || this.screenState == 17 || this.screenState == 20) {
                            MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep2"), 1);
                            this.setState(3, 0);
                            break;
                        }
                        else if (this.screenState == 18) {
                            this.setState(4, 0);
                            break;
                        }
                        else if (this.screenState == 19) {
                            this.setState(5, 0);
                            break;
                        }
                        else if (this.screenState == 15) {
                            this.setState(16, 0);
                        }
                    }
                    // Key bit 8 moves the cursor up on list screens, wrapping from the first row
                    // to the last. Example: with 5 rows, cursor 0 becomes 4.
                    if (GameCanvas.isPressed(8) && (this.screenState == 3 || this.screenState == 4 || this.screenState == 5 || this.screenState == 20)) {
                        MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep1"), 1);
                        if (this.cursorIndex > 0) {
                            --this.cursorIndex;
                        }
                        else {
                            this.cursorIndex = this.rowCounts[this.screenState] - 1;
                        }
                        moved = true;
                    }
                    // Key bit 16 moves the cursor down and wraps from the last row to row 0.
                    if (GameCanvas.isPressed(16)) {
                        MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep1"), 1);
                        if (this.screenState == 3 || this.screenState == 4 || this.screenState == 5 || this.screenState == 20) {
                            if (this.cursorIndex < this.rowCounts[this.screenState] - 1) {
                                ++this.cursorIndex;
                            }
                            else {
                                this.cursorIndex = 0;
                            }
                            moved = true;
                        }
                    }
                    // Key bit 2 on the play menu. On the level row (index 1 without a save, 2 with
                    // one) it steps the level down, wrapping from 1 to 6, and sets nextStory to
                    // match. The pairs are 1→0, 2→6, 3→2, 4→7, 5→8 and 6→4.
                    if (GameCanvas.isPressed(2)) {
                        if (this.screenState == 5) {
                            if ((!this.hasSave && this.cursorIndex == 1) || (this.hasSave && this.cursorIndex == 2)) {
                                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep1"), 1);
                                switch (GameEngine.level) {
                                    case 1: {
                                        GameEngine.level = 6;
                                        GameEngine.nextStory = 4;
                                        break;
                                    }
                                    case 2: {
                                        GameEngine.level = 1;
                                        GameEngine.nextStory = 0;
                                        break;
                                    }
                                    case 3: {
                                        GameEngine.level = 2;
                                        GameEngine.nextStory = 6;
                                        break;
                                    }
                                    case 4: {
                                        GameEngine.level = 3;
                                        GameEngine.nextStory = 2;
                                        break;
                                    }
                                    case 5: {
                                        GameEngine.level = 4;
                                        GameEngine.nextStory = 7;
                                        break;
                                    }
                                    case 6: {
                                        GameEngine.level = 5;
                                        GameEngine.nextStory = 8;
                                        break;
                                    }
                                }
                            }
                            // The god mode row sits one below the level row, so its index also
                            // depends on hasSave.
                            if ((!this.hasSave && this.cursorIndex == 2) || (this.hasSave && this.cursorIndex == 3)) {
                                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep1"), 1);
                                GameEngine.godMode = !GameEngine.godMode;
                            }
                        }
                    }
                    // Key bit 4 steps the level up, wrapping from 6 to 1, with the same level and
                    // nextStory pairs as key bit 2.
                    if (GameCanvas.isPressed(4) && this.screenState == 5) {
                        if ((!this.hasSave && this.cursorIndex == 1) || (this.hasSave && this.cursorIndex == 2)) {
                            MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep1"), 1);
                            switch (GameEngine.level) {
                                case 1: {
                                    GameEngine.level = 2;
                                    GameEngine.nextStory = 6;
                                    break;
                                }
                                case 2: {
                                    GameEngine.level = 3;
                                    GameEngine.nextStory = 2;
                                    break;
                                }
                                case 3: {
                                    GameEngine.level = 4;
                                    GameEngine.nextStory = 7;
                                    break;
                                }
                                case 4: {
                                    GameEngine.level = 5;
                                    GameEngine.nextStory = 8;
                                    break;
                                }
                                case 5: {
                                    GameEngine.level = 6;
                                    GameEngine.nextStory = 4;
                                    break;
                                }
                                case 6: {
                                    GameEngine.level = 1;
                                    GameEngine.nextStory = 0;
                                    break;
                                }
                            }
                        }
                        if ((!this.hasSave && this.cursorIndex == 2) || (this.hasSave && this.cursorIndex == 3)) {
                            MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep1"), 1);
                            GameEngine.godMode = !GameEngine.godMode;
                        }
                    }
                    // Key bit 1 or 32 selects the current row.
                    if (GameCanvas.isPressed(1) || GameCanvas.isPressed(32)) {
                        switch (this.screenState) {
                            case 3: {
                                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep2"), 1);
                                // Main menu rows in order: play, options, help, about, then either
                                // the buy screen (14) and exit confirmation (17), or exit
                                // confirmation alone when there is no buy entry.
                                switch (this.cursorIndex) {
                                    case 0: {
                                        this.setState(5, 0);
                                        break;
                                    }
                                    case 1: {
                                        this.setState(4, 0);
                                        break;
                                    }
                                    case 2: {
                                        this.setState(20, 0);
                                        break;
                                    }
                                    case 3: {
                                        this.setState(12, 0);
                                        break;
                                    }
                                    case 4: {
                                        if (this.buyMenuEnabled) {
                                            this.setState(14, 0);
                                            break;
                                        }
                                        this.setState(17, 0);
                                        break;
                                    }
                                    case 5: {
                                        this.setState(17, 0);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 4: {
                                switch (this.cursorIndex) {
                                    case 0: {
                                        // Turning sound off stops playback and frees all loaded
                                        // clips before disabling the player. Turning it on enables
                                        // the player first, so the confirmation beep can sound.
                                        if (GameEngine.soundEnabled) {
                                            MusicPlayer.getInstance().stopCurrent();
                                            MusicPlayer.getInstance().stopCurrent();
                                            MusicPlayer.getInstance().releaseAll();
                                            MusicPlayer.setEnabled(false);
                                        }
                                        else {
                                            MusicPlayer.setEnabled(true);
                                            MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep1"), 1);
                                        }
                                        GameEngine.soundEnabled = !GameEngine.soundEnabled;
                                        break;
                                    }
                                    case 1: {
                                        MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep1"), 1);
                                        this.setState(18, 0);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 5: {
                                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep2"), 1);
                                switch (this.cursorIndex) {
                                    case 0: {
                                        // Continue resumes the saved level with its matching
                                        // nextStory, unless the level row is unlocked, in which
                                        // case the level already chosen on that row is used.
                                        if (this.hasSave && !MenuScreen.cheatEnabled) {
                                            GameEngine.level = GameEngine.getSavedLevel();
                                            switch (GameEngine.level) {
                                                case 1: {
                                                    GameEngine.level = 1;
                                                    GameEngine.nextStory = 0;
                                                    break;
                                                }
                                                case 2: {
                                                    GameEngine.level = 2;
                                                    GameEngine.nextStory = 6;
                                                    break;
                                                }
                                                case 3: {
                                                    GameEngine.level = 3;
                                                    GameEngine.nextStory = 2;
                                                    break;
                                                }
                                                case 4: {
                                                    GameEngine.level = 4;
                                                    GameEngine.nextStory = 7;
                                                    break;
                                                }
                                                case 5: {
                                                    GameEngine.level = 5;
                                                    GameEngine.nextStory = 8;
                                                    break;
                                                }
                                                case 6: {
                                                    GameEngine.level = 6;
                                                    GameEngine.nextStory = 4;
                                                    break;
                                                }
                                            }
                                        }
                                        this.setState(6, 0);
                                        break;
                                    }
                                    // With a save, New Game first asks for confirmation (19),
                                    // since it will replace the progress. Without a save, this row
                                    // is the level row and selecting it starts the game.
                                    case 1: {
                                        MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep2"), 1);
                                        if (this.hasSave) {
                                            this.setState(19, 0);
                                            break;
                                        }
                                        this.setState(6, 0);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 20: {
                                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep2"), 1);
                                switch (this.cursorIndex) {
                                    case 0: {
                                        this.setState(11, 0);
                                        break;
                                    }
                                    case 1: {
                                        this.setState(7, 0);
                                        break;
                                    }
                                }
                                break;
                            }
                            // Both buy screens open the HO-URL address through the platform and
                            // exit the application. If the request throws or no address is set,
                            // they return to the main menu.
                            case 14:
							case 15: {
                                final String appProperty = GameMIDlet.sGameMIDlet.getAppProperty("HO-URL");
                                if (appProperty != null && appProperty.length() != 0) {
                                    try {
                                        GameMIDlet.sGameMIDlet.platformRequest(appProperty);
                                        GameMIDlet.Exit();
                                        break;
                                    }
                                    catch (Exception ex) {
                                        this.setState(3, 0);
                                        break;
                                    }
                                }
                                this.setState(3, 0);
                                break;
                            }
                            case 17: {
                                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep2"), 1);
                                // Confirmed exit goes through the buy screen (15) when the exit
                                // buy option is on; otherwise it goes straight to the closing logo
                                // (16).
                                if (this.buyExitEnabled) {
                                    this.setState(15, 0);
                                    break;
                                }
                                this.setState(16, 0);
                                break;
                            }
                            case 18: {
                                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep2"), 1);
                                // Resetting saves level 1, which no longer counts as a save, so
                                // the play menu loses its Continue row. rowCounts[5] is
                                // decremented only if a save existed, so it stays in step with
                                // hasSave.
                                if (this.hasSave) {
                                    --this.rowCounts[5];
                                }
                                GameEngine.saveLevel(1);
                                this.hasSave = false;
                                this.setState(3, 0);
                                break;
                            }
                            case 19: {
                                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep2"), 1);
                                this.setState(6, 0);
                                break;
                            }
                        }
                    }
                    // Slide the selection bar to the newly selected row
                    if (moved) {
                        // Restart the bar's motion from where it is drawn now toward the chosen
                        // row, over 76 units of frame time, using the ease values given when the
                        // bar was added.
                        this.startY[this.selectionIndex] = this.currentY[this.selectionIndex];
                        this.endY[this.selectionIndex] = this.rowY[this.screenState] + this.cursorIndex * MenuScreen.rowHeight - 1;
                        this.startTime[this.selectionIndex] = this.frameTime;
                        this.duration[this.selectionIndex] = 76;
                        break;
                    }
                    break;
                }
            }
            case 7:
			case 11:
			case 12: {
                graphics.setColor(15, 63, 13);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(this.backBuffer, 0, 0, 0);
                this.drawItems(graphics);
                // Number of whole font lines that fit in the band between menuTop and menuBottom.
                // Example: 320 - 100 - 41 = 179 pixels with 12-pixel lines gives 14 lines, or 168
                // pixels.
                final int visibleLines = (GameCanvas.screenHeight - MenuScreen.menuTop - MenuScreen.menuBottom) / this.lineHeight;
                final int visibleHeight = visibleLines * this.lineHeight;
                // Frame 0 of sprite 6 shows above the bottom strip once the page has moved up from
                // its start. Frame 1 shows near the bottom while the page has not yet reached its
                // lowest scroll.
                if (this.scrollPos < this.lineHeight * 5) {
                    this.sprites[6].draw(graphics, 0, GameCanvas.screenWidth / 2 - this.sprites[6].width / 2, GameCanvas.screenHeight - MenuScreen.menuBottom + 2);
                }
                if (this.scrollPos / 5 > -(this.textHeight - visibleHeight + 2) - this.lineHeight) {
                    this.sprites[6].draw(graphics, 1, GameCanvas.screenWidth / 2 - this.sprites[6].width / 2, GameCanvas.screenHeight - 2 - 12);
                }
                if (GameCanvas.isHeld(16)) {
                    // Holding key bit 16 scrolls the text up by 2 * delta fifths of a pixel per
                    // frame. Example: delta 50 moves 20 pixels. The scroll is clamped so the last
                    // line stops inside the band, at -(textHeight - visibleHeight + 2) -
                    // lineHeight pixels.
                    this.scrollPos -= 2 * delta;
                    if (this.scrollPos / 5 < -(this.textHeight - visibleHeight + 2) - this.lineHeight) {
                        this.scrollPos = (-(this.textHeight - visibleHeight + 2) - this.lineHeight) * 5;
                    }
                }
                if (GameCanvas.isHeld(8)) {
                    // Holding key bit 8 scrolls back down, never past the starting offset of
                    // lineHeight pixels.
                    this.scrollPos += 2 * delta;
                    if (this.scrollPos > this.lineHeight * 5) {
                        this.scrollPos = this.lineHeight * 5;
                    }
                }
                if (GameCanvas.isPressed(64)) {
                    // The two help pages return to the help menu; the about page returns to the
                    // main menu.
                    if (this.screenState == 11 || this.screenState == 7) {
                        this.setState(20, 0);
                        MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep2"), 1);
                        break;
                    }
                    this.setState(3, 0);
                    MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Beep2"), 1);
                    break;
                }
                break;
            }
			case 13: {
                graphics.setColor(15, 63, 13);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(this.backBuffer, 0, 0, 0);
                this.drawItems(graphics);
                // The intro lasts 512 units of frame time, or until key bit 1 or 32, and is
                // followed by the title animation.
                if (this.frameTime > 512 || GameCanvas.isPressed(1) || GameCanvas.isPressed(32)) {
                    this.setState(2, 0);
                    break;
                }
                break;
            }
			// Closing screen: the logo centred on black with one text line at the top and one at
			// the bottom. The application exits after 2000 real milliseconds.
			case 16: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.logoSprite.draw(graphics, 0, (GameCanvas.screenWidth - this.logoSprite.width) / 2, (GameCanvas.screenHeight - this.logoSprite.height) / 2);
                this.textRenderer.drawWrapped(graphics, this.sprites[8], "(c) 2007 Bluefield Interactive", -1, 0, 99, 0, GameCanvas.screenWidth, GameCanvas.screenWidth / 2, 2, 1, 0);
                this.textRenderer.drawWrapped(graphics, this.sprites[8], "www.bluefield.example", -1, 0, 99, 0, GameCanvas.screenWidth, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2, 1, 2);
                if (System.currentTimeMillis() - this.stateStartTime > 2000L) {
                    GameMIDlet.Exit();
                    break;
                }
                break;
            }
			default: {
                // Any screen id without a case, such as 0 before the first layout, is drawn as
                // plain black.
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;
            }
        }
        // The exit buy screen closes on its own after 4000 real milliseconds if nothing is
        // selected.
        if (this.screenState == 15 && System.currentTimeMillis() - this.stateStartTime > 4000L) {
            this.setState(16, 0);
        }
        return result;
    }

    // Watches for a secret key sequence on the main menu that unlocks extra play options
    private void checkCheatCode() {
        // A press of 1024, then 4096, then 1024, then 2048 sets flags 0 to 3, and the last step
        // unlocks the rows. Each step ignores its allowed repeat key, and any other key clears all
        // flags. Later stages are tested before earlier ones, so a flag set in this call is tested
        // only on a later call. On unlock the play menu grows to 4 rows, or 3 without a save.
        if (this.cheatProgress[2]) {
            if (this.cheatKeyPressed(2048, 1024)) {
                this.cheatProgress[3] = true;
                MenuScreen.cheatEnabled = true;
                this.rowCounts[5] = 4;
                if (!this.hasSave) {
                    --this.rowCounts[5];
                }
            }
        }
        else if (this.cheatProgress[1] && this.cheatKeyPressed(1024, 4096)) {
            this.cheatProgress[2] = true;
        }
        if (this.cheatProgress[0]) {
            if (this.cheatKeyPressed(4096, 1024)) {
                this.cheatProgress[1] = true;
            }
        }
        else if (this.cheatKeyPressed(1024, 1024)) {
            this.cheatProgress[0] = true;
        }
    }

    private void resetCheatProgress() {
        // Clears every step of the key sequence.
        for (int i = 0; i < this.cheatProgress.length; ++i) {
            this.cheatProgress[i] = false;
        }
    }

    // True if the expected key was pressed; any key other than the two given resets the sequence
    private boolean cheatKeyPressed(final int expectedKey, final int allowedKey) {
        // Scans key bits from 1 up to 262144 (19 bits). GameCanvas.keys is zeroed each time a
        // pressed bit is found. Any bit other than the two given clears the sequence, and the
        // method returns true as soon as the expected bit is found.
        int key = 1;
        while (key <= 262144) {
            if (GameCanvas.isPressed(key)) {
                GameCanvas.keys = 0;
                if (key != expectedKey && key != allowedKey) {
                    this.resetCheatProgress();
                }
                if (key == expectedKey) {
                    return true;
                }
            }
            key <<= 1;
        }
        return false;
    }

    /**
     * Drops every sprite and the backdrop and calls Sprite.releaseAll so the game can reuse the
     * memory. After this only a new initialize can draw the menu again.
     */
    private void releaseResources() {
        this.logoSprite = null;
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = null;
        }
        this.backBuffer = null;
        Sprite.releaseAll();
        System.gc();
    }

    /**
     * Draws every item in slot order, so later slots paint over earlier ones. Each item's position
     * is recomputed from frame time, so items stay in step however many frames pass.
     */
    private void drawItems(final Graphics graphics) {
        for (int i = 0; i < this.drawCount; ++i) {
            // Progress on the 0..256 scale; it is negative before startTime, which easeCurve maps
            // to 0. Example: frameTime 102, startTime 51, duration 204 gives (51 << 8) / 204 = 64,
            // and easeCurve(0, 128, 64) gives 85.
            final int progress = (this.frameTime - this.startTime[i] << 8) / this.duration[i];
            final int eased = easeCurve(this.easeStart[i], this.easeEnd[i], progress);
            int x;
            int y;
            // Once eased progress reaches 256, the item snaps to its exact target, avoiding any
            // rounding in lerp.
            if (eased >= 256) {
                x = this.endX[i];
                y = this.endY[i];
            }
            else {
                x = lerp(this.startX[i], this.endX[i], eased);
                y = lerp(this.startY[i], this.endY[i], eased);
            }
            // Stored so the next layout or a cursor move can start from this drawn position.
            this.currentX[i] = x;
            this.currentY[i] = y;
            if (this.spriteIds[i] < 128) {
                this.sprites[this.spriteIds[i]].draw(graphics, 0, x, y);
            }
            else {
                String s = null;
                // The slot 9 tile's width is used as both the horizontal and the vertical step
                // when the strips are tiled.
                final int width = this.sprites[9].width;
                final int clipHeight = GameCanvas.screenHeight - MenuScreen.menuTop - MenuScreen.menuBottom;
                switch (this.spriteIds[i]) {
                    case 128: {
                        // Top strip: edge frame 7 is repeated every 16 pixels at y, and tiles fill
                        // every row above it up to just past the top edge.
                        for (int j = 0; j <= GameCanvas.screenWidth - 16; j += 16) {
                            this.sprites[6].draw(graphics, 7, j, y);
                        }
                        for (int tileY = y - width; tileY >= -width; tileY -= width) {
                            for (int tileX = 0; tileX <= GameCanvas.screenWidth; tileX += width) {
                                this.sprites[9].draw(graphics, 0, tileX, tileY);
                            }
                        }
                        break;
                    }
                    case 129: {
                        // Bottom strip: edge frame 6 at y, then tile rows from 16 pixels below y
                        // down to the bottom; the first step is 16 and later steps are the tile
                        // width.
                        for (int k = 0; k <= GameCanvas.screenWidth - 16; k += 16) {
                            this.sprites[6].draw(graphics, 6, k, y);
                        }
                        int step = 16;
                        for (int tileY = y + step; tileY <= GameCanvas.screenHeight; tileY += step) {
                            for (int tileX = 0; tileX <= GameCanvas.screenWidth; tileX += width) {
                                this.sprites[9].draw(graphics, 0, tileX, tileY);
                            }
                            step = width;
                        }
                        break;
                    }
                    // First list row. The label depends on the screen, and the play menu shows
                    // Continue or New Game depending on hasSave. Every row label is centred on x.
                    case 132: {
                        if (this.screenState == 5) {
                            if (this.hasSave) {
                                s = "Continue";
                            }
                            else {
                                s = "New Game";
                            }
                        }
                        if (this.screenState == 3) {
                            s = "Play";
                        }
                        if (this.screenState == 4) {
                            if (GameEngine.soundEnabled) {
                                s = "Sound: On";
                            }
                            else {
                                s = "Sound: Off";
                            }
                        }
                        if (this.screenState == 20) {
                            s = "How to Play?";
                        }
                        if (s != null) {
                            this.textRenderer.drawText(graphics, this.sprites[8], s, x - this.textRenderer.getWidth(this.sprites[8], s) / 2, y);
                        }
                        break;
                    }
                    // Second row. On the play menu without a save, this is the level row, showing
                    // the current GameEngine.level.
                    case 133: {
                        if (this.screenState == 5) {
                            if (this.hasSave) {
                                s = "New Game";
                            }
                            else {
                                s = "level: " + GameEngine.level;
                            }
                        }
                        if (this.screenState == 4) {
                            s = "Reset Progression";
                        }
                        if (this.screenState == 3) {
                            s = "Options";
                        }
                        if (this.screenState == 20) {
                            s = "Who is Largo Winch?";
                        }
                        if (s != null) {
                            this.textRenderer.drawText(graphics, this.sprites[8], s, x - this.textRenderer.getWidth(this.sprites[8], s) / 2, y);
                        }
                        break;
                    }
                    // Third row: the level row on the play menu with a save, or god mode without
                    // one.
                    case 134: {
                        if (this.screenState == 5) {
                            if (this.hasSave) {
                                s = "level: " + GameEngine.level;
                            }
                            else if (GameEngine.godMode) {
                                s = "god mode: ON";
                            }
                            else {
                                s = "god mode: OFF";
                            }
                        }
                        if (this.screenState == 3) {
                            s = "Help";
                        }
                        if (s != null) {
                            this.textRenderer.drawText(graphics, this.sprites[8], s, x - this.textRenderer.getWidth(this.sprites[8], s) / 2, y);
                        }
                        break;
                    }
                    case 135: {
                        if (this.screenState == 5 && this.hasSave) {
                            if (GameEngine.godMode) {
                                s = "god mode: ON";
                            }
                            else {
                                s = "god mode: OFF";
                            }
                        }
                        if (this.screenState == 3) {
                            s = "About";
                        }
                        if (s != null) {
                            this.textRenderer.drawText(graphics, this.sprites[8], s, x - this.textRenderer.getWidth(this.sprites[8], s) / 2, y);
                        }
                        break;
                    }
                    case 136: {
                        if (this.screenState == 3) {
                            if (this.buyMenuEnabled) {
                                s = this.menuLabel;
                            }
                            else {
                                s = "Exit";
                            }
                            this.textRenderer.drawText(graphics, this.sprites[8], s, x - this.textRenderer.getWidth(this.sprites[8], s) / 2, y);
                        }
                        break;
                    }
                    case 137: {
                        if (this.screenState == 3 && this.buyMenuEnabled) {
                            s = "Exit";
                            this.textRenderer.drawText(graphics, this.sprites[8], s, x - this.textRenderer.getWidth(this.sprites[8], s) / 2, y);
                        }
                        break;
                    }
                    // Highlight bar: a filled band rowHeight + 1 pixels tall across the screen,
                    // with 2-pixel lines at its top and just below it.
                    case 139: {
                        graphics.setColor(5069389);
                        graphics.fillRect(0, y, GameCanvas.screenWidth, MenuScreen.rowHeight + 1);
                        graphics.setColor(4798537);
                        graphics.fillRect(0, y, GameCanvas.screenWidth, 2);
                        graphics.fillRect(0, y + MenuScreen.rowHeight + 1, GameCanvas.screenWidth, 2);
                        break;
                    }
                    // Right softkey: edge frame 8 of sprite 6 with black filled to its right and
                    // below. The label is centred 38 pixels right of x and reads Exit on the buy
                    // exit screen, No on confirmation screens, or Back.
                    case 130: {
                        this.sprites[6].draw(graphics, 8, x, y);
                        graphics.setColor(0);
                        graphics.fillRect(x + 16, y, GameCanvas.screenWidth, 32);
                        graphics.fillRect(x, y + 16, GameCanvas.screenWidth, 32);
                        if (this.screenState == 15) {
                            s = "Exit";
                            this.textRenderer.drawText(graphics, this.sprites[8], s, x + 38 - this.textRenderer.getWidth(this.sprites[8], s) / 2, y);
                            break;
                        }
                        if (this.screenState == 17 || this.screenState == 18 || this.screenState == 19 || this.screenState == 14) {
                            s = "No";
                            this.textRenderer.drawText(graphics, this.sprites[8], s, x + 38 - this.textRenderer.getWidth(this.sprites[8], s) / 2, y);
                            break;
                        }
                        s = "Back";
                        this.textRenderer.drawText(graphics, this.sprites[8], s, x + 38 - this.textRenderer.getWidth(this.sprites[8], s) / 2, y);
                        break;
                    }
                    case 131: {
                        // Left softkey. On the buy exit screen it blacks out everything below y
                        // and shows the buy label. Elsewhere it draws edge frame 4 with black to
                        // its left and centres Yes or Select 38 pixels left of x.
                        graphics.setColor(0);
                        if (this.screenState == 15) {
                            graphics.fillRect(0, y, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        }
                        else {
                            this.sprites[6].draw(graphics, 4, x - 16, y);
                            graphics.setColor(0);
                            graphics.fillRect(0, y, x - 16, 32);
                            graphics.fillRect(0, y + 16, x + 1, 32);
                        }
                        if (this.screenState == 15) {
                            s = this.menuLabel;
                            this.textRenderer.drawText(graphics, this.sprites[8], s, x - 55, y);
                            break;
                        }
                        if (this.screenState == 17 || this.screenState == 18 || this.screenState == 19 || this.screenState == 14) {
                            s = "Yes";
                            this.textRenderer.drawText(graphics, this.sprites[8], s, x - 38 - this.textRenderer.getWidth(this.sprites[8], s) / 2, y);
                            break;
                        }
                        s = "Select";
                        this.textRenderer.drawText(graphics, this.sprites[8], s, x - 38 - this.textRenderer.getWidth(this.sprites[8], s) / 2, y);
                        break;
                    }
                    case 140: {
                        // About-character page. Drawing is clipped to the scroll band and
                        // textHeight is rebuilt from zero each frame: three paragraphs in a
                        // 176-pixel column centred on the screen, each line offset by scrollPos /
                        // 5. The return value of each drawWrapped call is added to textHeight,
                        // with lineHeight added between paragraphs. The clip is restored
                        // afterwards so later items draw over the whole screen.
                        graphics.setClip(0, MenuScreen.menuTop, GameCanvas.screenWidth, clipHeight - 1);
                        this.textHeight = 0;
                        for (int l = 0; l < 3; ++l) {
                            switch (l) {
                                case 0: {
                                    s = "Largo Winch grew up on the streets of Sarajevo the hard way, but all that changed when he was adopted by one of the richest men in the world.";
                                    break;
                                }
                                case 1: {
                                    s = "When Largo's father is murdered, he suddenly finds himself a billionaire thrust into a world of corporate intrigue and greed.";
                                    break;
                                }
                                case 2: {
                                    s = "Largo may be a billionaire, but it isn't in his nature to sit around. He relies on his streetwise and intelligence to survive the cut throat business world. His casual nature and charm makes him a success with the ladies. Armed with these qualities Largo manages to get in and out of trouble with both.";
                                    break;
                                }
                            }
                            this.textHeight += this.textRenderer.drawWrapped(graphics, this.sprites[8], s, -1, 0, 99, (GameCanvas.screenWidth - 176) / 2, (GameCanvas.screenWidth + 176) / 2, x - 2, y + this.textHeight + this.scrollPos / 5 - 1, 1, 0);
                            if (l < 2) {
                                this.textHeight += this.lineHeight;
                            }
                        }
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    case 144: {
                        // How-to-play page: 29 lines laid out like the page above, with a
                        // lineHeight gap after each line except the last. A single space stands
                        // for a blank line.
                        graphics.setClip(0, MenuScreen.menuTop, GameCanvas.screenWidth, clipHeight - 1);
                        this.textHeight = 0;
                        for (int line = 0; line < 29; ++line) {
                            String text;
                            switch (line) {
                                case 0: {
                                    text = "Objective: Largo must fight his way through waves of dangerous killers and eventually discover who is plotting against him and his corporation. This adventure will take him from Paris to Venice, and then finally to New York.";
                                    break;
                                }
                                case 1: {
                                    text = " ";
                                    break;
                                }
                                case 2: {
                                    text = "Largo Control:";
                                    break;
                                }
                                case 3: {
                                    text = "Left and Right or 4 and 6 to WALK.";
                                    break;
                                }
                                case 4: {
                                    text = "Up and Down or 2 and 8 to JUMP up on to or off a platform.";
                                    break;
                                }
                                case 5: {
                                    text = "Down or 8 to CROUCH.";
                                    break;
                                }
                                case 6: {
                                    text = "While crouching, Left and Right or 4 and 6 to LEAN forward.";
                                    break;
                                }
                                case 7: {
                                    text = " ";
                                    break;
                                }
                                case 8: {
                                    text = "Largo Action:";
                                    break;
                                }
                                case 9: {
                                    text = "5 or Action key to PUNCH, KICK and disarm BOMBS.";
                                    break;
                                }
                                case 10: {
                                    text = "1 to throw KNIFE in the left direction.";
                                    break;
                                }
                                case 11: {
                                    text = "3 to throw KNIFE in the right direction.";
                                    break;
                                }
                                case 12: {
                                    text = "While standing up 7 and 9 to crouch and throw KNIFE.";
                                    break;
                                }
                                case 13: {
                                    text = " ";
                                    break;
                                }
                                case 14: {
                                    text = "Boat and Helicopter Control:";
                                    break;
                                }
                                case 15: {
                                    text = "Left and Right or 4 and 6 to STEER.";
                                    break;
                                }
                                case 16: {
                                    text = "Up and Down or 2 and 8 for ACCELERATION.";
                                    break;
                                }
                                case 17: {
                                    text = " ";
                                    break;
                                }
                                case 18: {
                                    text = "Hint: The password to disarming the bomb is given in Chapter 1.";
                                    break;
                                }
                                case 19: {
                                    text = " ";
                                    break;
                                }
                                case 20: {
                                    text = "Menus and pause screen:";
                                    break;
                                }
                                case 21: {
                                    text = "Press any softkey to skip dialogs and introduction texts.";
                                    break;
                                }
                                case 22: {
                                    text = "Down or 8 to read the text further.";
                                    break;
                                }
                                case 23: {
                                    text = "Use softkeys to browse through menus and pause screen.";
                                    break;
                                }
                                case 24: {
                                    text = "When playing, press Right softkey to pause the game. Press it again to go back to the game.";
                                    break;
                                }
                                case 25: {
                                    text = " ";
                                    break;
                                }
                                case 26: {
                                    text = "Bonus and items:";
                                    break;
                                }
                                case 27: {
                                    text = "Health bonus gives a full bar of health. Heart bonus gives one extra life up to three lives maximum in total. Knife bonus gives knives up to ten units.";
                                    break;
                                }
                                case 28: {
                                    text = "The billboard shows Largo health and lives on the top left corner and remaining knives on the top right corner.";
                                    break;
                                }
                                default: {
                                    text = " ";
                                    break;
                                }
                            }
                            this.textHeight += this.textRenderer.drawWrapped(graphics, this.sprites[8], text, -1, 0, 99, (GameCanvas.screenWidth - 176) / 2, (GameCanvas.screenWidth + 176) / 2, x - 2, y + this.textHeight + this.scrollPos / 5 - 1, 1, 0);
                            if (line < 28) {
                                this.textHeight += this.lineHeight;
                            }
                        }
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    case 146: {
                        // Intro text: three lines centred on x and placed around y.
                        this.textRenderer.drawWrapped(graphics, this.sprites[8], "From the comic book of", -1, 0, 99, 2, GameCanvas.screenWidth, x, y - 20, 1, 0);
                        this.textRenderer.drawWrapped(graphics, this.sprites[8], "J.V. Hamme and P. Francq", -1, 0, 99, 2, GameCanvas.screenWidth, x, y - 6, 1, 0);
                        this.textRenderer.drawWrapped(graphics, this.sprites[8], "(c) Dupuis, 2007", -1, 0, 99, 2, GameCanvas.screenWidth, x, y + 28, 1, 0);
                        break;
                    }
                    case 147: {
                        // Buy question from HO-Question or its default, wrapped between 2 and
                        // screenWidth - 2 pixels and centred on x.
                        this.textRenderer.drawWrapped(graphics, this.sprites[8], this.exitQuestion, -1, 0, 99, 2, GameCanvas.screenWidth - 2, x, y, 1, 0);
                        break;
                    }
                    case 148: {
                        this.textRenderer.drawWrapped(graphics, this.sprites[8], "Are you sure?", -1, 0, 99, 2, GameCanvas.screenWidth - 2, x, y + 10, 1, 0);
                        break;
                    }
                    case 149: {
                        this.textRenderer.drawWrapped(graphics, this.sprites[8], "Are you sure? Your progression will be lost.", -1, 0, 99, 2, GameCanvas.screenWidth - 2, x, y + 10, 1, 0);
                        break;
                    }
                    case 145: {
                        // Credits page: 28 lines clipped to the scroll band. Unlike the other
                        // pages, no lineHeight gap is added, so only drawWrapped's returned
                        // heights add up in textHeight.
                        graphics.setClip(0, MenuScreen.menuTop, GameCanvas.screenWidth, clipHeight - 1);
                        this.textHeight = 0;
                        for (int line = 0; line < 28; ++line) {
                            switch (line) {
                                case 0: {
                                    s = "Northwind is a leading developer and publisher of video games for mobile phones.";
                                    break;
                                }
                                case 1: {
                                    s = " ";
                                    break;
                                }
                                case 2: {
                                    s = "Northwind develops video games for mobile JAVA, Symbian, BREW and I-mode platforms and devices.";
                                    break;
                                }
                                case 3: {
                                    s = " ";
                                    break;
                                }
                                case 4: {
                                    s = "Check out www.northwind.example for more information or mail info@northwind.example.";
                                    break;
                                }
                                case 5: {
                                    s = " ";
                                    break;
                                }
                                case 6: {
                                    s = "Based on the comic book of J.Van Hamme and P.Francq (c) Dupuis 2007.";
                                    break;
                                }
                                case 7: {
                                    s = " ";
                                    break;
                                }
                                case 8: {
                                    s = "Northwind Game Team:";
                                    break;
                                }
                                case 9: {
                                    s = " ";
                                    break;
                                }
                                case 10: {
                                    s = "Project Manager:";
                                    break;
                                }
                                case 11: {
                                    s = "Jordan Reed";
                                    break;
                                }
                                case 12: {
                                    s = " ";
                                    break;
                                }
                                case 13: {
                                    s = "Game Design:";
                                    break;
                                }
                                case 14: {
                                    s = "Robin Hale, Casey Brook";
                                    break;
                                }
                                case 15: {
                                    s = " ";
                                    break;
                                }
                                case 16: {
                                    s = "Graphics:";
                                    break;
                                }
                                case 17: {
                                    s = "Robin Hale, Taylor Marsh, Drew Fenn";
                                    break;
                                }
                                case 18: {
                                    s = " ";
                                    break;
                                }
                                case 19: {
                                    s = "Programming:";
                                    break;
                                }
                                case 20: {
                                    s = "Morgan Pike, Jamie Holt, Avery Lane";
                                    break;
                                }
                                case 21: {
                                    s = " ";
                                    break;
                                }
                                case 22: {
                                    s = "Sound FX:";
                                    break;
                                }
                                case 23: {
                                    s = "Quinn Ashby";
                                    break;
                                }
                                case 24: {
                                    s = " ";
                                    break;
                                }
                                case 25: {
                                    s = "Largo Winch";
                                    break;
                                }
                                case 26: {
                                    s = "See Venice... and Die";
                                    break;
                                }
                                case 27: {
                                    s = "v 1.49.0";
                                    break;
                                }
                            }
                            this.textHeight += this.textRenderer.drawWrapped(graphics, this.sprites[8], s, -1, 0, 99, (GameCanvas.screenWidth - 176) / 2, (GameCanvas.screenWidth + 176) / 2, x - 2, y + this.textHeight + this.scrollPos / 5 - 1, 1, 0);
                        }
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    case 150: {
                        // Screen title centred on x. The label comes from the current screen id,
                        // and screens without one draw a single space.
                        switch (this.screenState) {
                            case 3: {
                                s = "Menu";
                                break;
                            }
                            case 4: {
                                s = "Options";
                                break;
                            }
                            case 5: {
                                s = "Play";
                                break;
                            }
                            case 20: {
                                s = "Help";
                                break;
                            }
                            case 12: {
                                s = "About";
                                break;
                            }
                            case 7:
                            case 8:
                            case 9:
                            case 10: {
                                s = "Who is Largo Winch?";
                                break;
                            }
                            case 11: {
                                s = "How to Play?";
                                break;
                            }
                            case 14: {
                                s = this.menuLabel;
                                break;
                            }
                            case 17: {
                                s = "Exit";
                                break;
                            }
                            default: {
                                s = " ";
                                break;
                            }
                        }
                        this.textRenderer.drawText(graphics, this.sprites[8], s, x - this.textRenderer.getWidth(this.sprites[8], s) / 2, y);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Linear blend with t on the 0..256 scale, clamped at both ends. Example: from -360 to 100
     * with t = 85 gives -360 + (460 * 85 >> 8) = -360 + 152 = -208.
     */
    public static int lerp(final int from, final int to, final int t) {
        if (t < 0) {
            return from;
        }
        if (t >= 256) {
            return to;
        }
        return from + ((to - from) * t >> 8);
    }

    // Fixed-point ease-in/ease-out curve: t in 0..256 maps to progress 0..256
    public static int easeCurve(final int easeIn, final int easeOut, final int t) {
        // Progress speeds up until easeIn, runs at a constant slope until easeOut, then slows to
        // 256. The slope is chosen so that the three pieces together reach exactly 256. An easeIn
        // of 0 skips the speed-up, and an easeOut of 256 skips the slow-down, since t of 256
        // returns before its divide.
        if (t < 0) {
            return 0;
        }
        if (t >= 256) {
            return 256;
        }
        int value = 0;
        int work = 512 << 8;
        // Slope of the constant phase in 8-bit fixed point. Example: easeIn 0 and easeOut 128 give
        // 131072 / 384 = 341, about 1.33 progress per unit of t.
        final int slope = work / (256 + easeOut - easeIn);
        if (t < easeIn) {
            // Speed-up phase: the curve grows with t squared and reaches half the slope times
            // easeIn at t = easeIn. Example: easeIn 128 and easeOut 128 give slope 512; t = 64
            // gives (512 * 64 >> 8) * 64 / 256 = 32.
            value = (slope * t >> 8) * t / (easeIn << 1);
        }
        else {
            // Constant phase: progress at easeIn plus slope * (t - easeIn). Example: slope 341,
            // easeIn 0 and t = 64 give 85.
            value = slope * easeIn >> 9;
            if (t < easeOut) {
                value += slope * (t - easeIn) >> 8;
            }
            else {
                // Slow-down phase: work is the value at easeOut, and the added term shrinks to
                // zero slope at t = 256. Example: easeIn 0, easeOut 128 and t = 255 give 170 + 32
                // * 341 / 128 = 255, then 256 at t = 256.
                work = value + ((easeOut - easeIn) * slope >> 8);
                value = work + (t - (t * t >> 9) - easeOut + (easeOut * easeOut >> 9)) * slope / (256 - easeOut);
            }
        }
        return value;
    }
}
