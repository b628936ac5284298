/*
 * Plays story cutscenes. The first scene loads one image per frame. After that, each numbered
 * story scene is built into a list of up to 16 sprites that slide from a start to an end position
 * over time, and its dialogue is typed out a few characters at a time with paging. start prepares
 * the state and queues the loading scene. The caller then calls render once per frame. render
 * applies any queued scene through advanceScene, draws the sprites through drawSprites and handles
 * keys for paging, fast-forward, skipping and scene advance. Most of this state is shared across
 * calls: sceneTimer and textTimer drive every animation, and setPendingScene resets the text state
 * before each scene change. render returns 0 to keep playing, or a nonzero code after it sets
 * GameEngine.level and releases the images.
 */
import javax.microedition.lcdui.Graphics;

public final class StoryScene {
  /**
   * Scene shown now. 0 draws nothing, 1 is the loading scene, and any other value is a story
   * scene. render maps ranges of these numbers to a level and a return code.
   */
  public int currentScene = 0;
  /**
   * Scene queued by setPendingScene and applied by the next advanceScene. 0 means nothing is
   * queued, so scene 0 itself can never be queued.
   */
  private int pendingScene = 0;
  /**
   * First story scene for the chosen story, queued once loading finishes. A story value with no
   * case in start keeps whatever value this field already holds.
   */
  private int startScene = 0;
  /**
   * Images indexed like imagePaths. An entry is null until the loading scene reaches it, and null
   * again after releaseImages.
   */
  public Sprite[] images;
  /**
   * Next imagePaths index the loading scene will load. One image is loaded per frame.
   */
  private int loadIndex;
  private final String[] imagePaths = new String[]{"/s_i0", "/s_i1", "/h_f", "/i_largo", "/i_charity", "/i_marcini", "/i_sullivan", "/i_freddy", "/i_domenica", "/i_zorzi", "/s_c1", "/s_c3", "/s_c4", "/s_c6", "/o_tinyArrow", "/m_chapt", "/h_f4", "/s_c2", "/s_c5"};
  /**
   * Mode passed unchanged to Sprite.load for the image at the same index in imagePaths.
   */
  private final int[] imageModes = new int[]{4, 4, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /**
   * Slots in use in the parallel sprite arrays below. It is reset to 0 on every scene change. The
   * arrays hold 16 entries, and nothing checks the count against that.
   */
  private int spriteCount;
  /**
   * Sprite kind: below 64 it is an index into images, 64 to 69 is a frame of images[16], and 128
   * and up is a text id.
   */
  private int[] spriteIds;
  /**
   * Start position of each sprite. spriteX2 and spriteY2 hold its end position.
   */
  private int[] spriteX;
  private int[] spriteY;
  private int[] spriteX2;
  private int[] spriteY2;
  /**
   * Position computed for each sprite by the most recent drawSprites call.
   */
  private int[] spriteCurX;
  private int[] spriteCurY;
  /**
   * sceneTimer value at which each slide begins. spriteDuration holds its length in the same
   * units.
   */
  private int[] spriteStart;
  private int[] spriteDuration;
  /**
   * The two arguments given to MenuScreen.easeCurve along with the progress value.
   */
  private int[] spriteEaseIn;
  private int[] spriteEaseOut;
  // Display mode of each text sprite, indexed by text id - 128
  private int[] spriteFlags;
  /**
   * Draws every text sprite, using images[2] as the font image.
   */
  public TextRenderer textRenderer;
  /**
   * Sum of render's clamped elapsed values since the current scene was entered.
   */
  private int sceneTimer;
  /**
   * sceneTimer value at which the typed text finished. Advancing to the next scene sets it to 0,
   * so a scene already marked done at setup counts its 400-unit wait from time 0.
   */
  private int sceneDoneTimer;
  public boolean sceneDone;
  /**
   * Typing progress of the current scene's text, at 6 units per character shown. It is shared by
   * all typed text sprites and reset by setPendingScene.
   */
  private int textTimer;
  /**
   * Number of lines the typed text has been scrolled up.
   */
  private int textPageOffset;
  /**
   * Line count returned by the previous drawWrapped call. Comparing against it shows when a frame
   * adds characters but no new lines fit.
   */
  private int textDrawnLines;
  /**
   * True while the text page is full: typing pauses and the arrow is drawn until key 16 or 1 is
   * pressed.
   */
  public boolean textWaitingInput;
  /**
   * Set while key 1 is held during typing. It triples the typing speed.
   */
  private boolean fastForward;

  /**
   * Prepares a new run for the given story. It loads the shared resources if they are not loaded
   * yet and picks the first story scene. It then allocates 16 sprite slots, clears every image
   * slot, creates a fresh text renderer, and queues scene 1 so the next render starts loading
   * images. Story 3 and values outside 0 to 8 have no case, so they leave startScene unchanged.
   */
  public final void start(int story) {
    if (!ResourceManager.getInstance().loaded) {
      ResourceManager.getInstance().load();
    }

    switch(story) {
      case 0:
        this.startScene = 3;
        break;
      case 1:
        this.startScene = 100;
        break;
      case 2:
        this.startScene = 301;
        break;
      case 4:
        this.startScene = 601;
        break;
      case 5:
        this.startScene = 701;
        break;
      case 6:
        this.startScene = 200;
        break;
      case 7:
        this.startScene = 400;
        break;
      case 8:
        this.startScene = 500;
    }

    this.spriteCount = 0;
    this.spriteIds = new int[16];
    this.spriteX = new int[16];
    this.spriteY = new int[16];
    this.spriteX2 = new int[16];
    this.spriteY2 = new int[16];
    this.spriteCurX = new int[16];
    this.spriteCurY = new int[16];
    this.spriteStart = new int[16];
    this.spriteDuration = new int[16];
    this.spriteEaseIn = new int[16];
    this.spriteEaseOut = new int[16];
    this.images = new Sprite[this.imagePaths.length];

    for(int index = 0; index < this.imagePaths.length; ++index) {
      this.images[index] = null;
    }

    // 55 entries cover text ids 128 to 182, the range drawSprites has strings for.
    this.spriteFlags = new int[55];
    this.textRenderer = new TextRenderer();
    // Scene 1 is the loading scene. startScene is queued only once every image has been loaded.
    this.setPendingScene(1);
  }

  /**
   * Queues a scene and resets the per-scene text state, so the new scene types from its first
   * character with no lines scrolled. The switch itself happens in advanceScene at the start of
   * the next render.
   */
  private void setPendingScene(int scene) {
    this.pendingScene = scene;
    this.textTimer = 0;
    this.sceneDone = false;
    this.textPageOffset = 0;
    this.textWaitingInput = false;
  }

  /**
   * Applies a queued scene. It resets sceneTimer and empties the sprite list, then adds that
   * scene's sprites. Every story case starts with a background image, and most add a bottom image
   * and one text sprite. Chapter scenes also add the chapter header and its number. Cases that set
   * sceneDone here have no typed text, so render moves on once sceneTimer passes 400 or key 1 is
   * pressed. A scene number with no case leaves the list empty.
   */
  private void advanceScene() {
    if (this.pendingScene != 0) {
      this.currentScene = this.pendingScene;
      this.pendingScene = 0;
      this.sceneTimer = 0;
      this.spriteCount = 0;
      switch(this.currentScene) {
        case 0:
        default:
          break;
        case 1:
          // Loading restarts from the first image path.
          this.loadIndex = 0;
          break;
        case 2:
          this.addCenteredSprite(0, true);
          this.sceneDone = true;
          break;
        case 3:
          this.addCenteredSprite(0, true);
          this.addTextSprite(128);
          break;
        case 4:
          this.addCenteredSprite(0, false);
          this.addBottomSprite(4);
          this.addPlainSprite(129);
          break;
        case 5:
          this.addCenteredSprite(0, false);
          this.addBottomSprite(3);
          this.addPlainSprite(130);
          break;
        case 6:
          this.addCenteredSprite(0, false);
          this.addBottomSprite(4);
          this.addPlainSprite(131);
          break;
        case 7:
          this.addCenteredSprite(0, false);
          this.addBottomSprite(5);
          this.addPlainSprite(132);
          break;
        case 8:
          this.addCenteredSprite(1, true);
          this.addTextSprite(133);
          break;
        case 9:
          this.addCenteredSprite(1, false);
          this.addBottomSprite(6);
          this.addPlainSprite(134);
          break;
        case 10:
          this.addCenteredSprite(1, false);
          this.addBottomSprite(3);
          this.addPlainSprite(135);
          break;
        case 11:
          this.addCenteredSprite(1, false);
          this.addBottomSprite(6);
          this.addPlainSprite(136);
          break;
        case 12:
          this.addCenteredSprite(1, false);
          this.addBottomSprite(3);
          this.addPlainSprite(137);
          break;
        case 100:
          this.addCenteredSprite(10, false);
          this.addTitleSprite(138, true);
          this.addOptionSprites(1, true);
          this.sceneDone = true;
          break;
        case 101:
          this.addCenteredSprite(10, false);
          this.addTextSprite(139);
          this.addOptionSprites(1, false);
          break;
        case 102:
          this.addCenteredSprite(10, false);
          this.addWarningSprite(140);
          this.addOptionSprites(1, false);
          break;
        case 200:
          this.addCenteredSprite(17, false);
          this.addTitleSprite(166, true);
          this.addOptionSprites(2, true);
          this.sceneDone = true;
          break;
        case 201:
          this.addCenteredSprite(17, false);
          this.addTextSprite(167);
          this.addOptionSprites(2, false);
          break;
        case 202:
          this.addCenteredSprite(17, false);
          this.addBottomSprite(3);
          this.addPlainSprite(168);
          this.addOptionSprites(2, false);
          break;
        case 203:
          this.addCenteredSprite(17, false);
          this.addBottomSprite(6);
          this.addPlainSprite(169);
          this.addOptionSprites(2, false);
          break;
        case 204:
          this.addCenteredSprite(17, false);
          this.addBottomSprite(3);
          this.addPlainSprite(170);
          this.addOptionSprites(2, false);
          break;
        case 205:
          this.addCenteredSprite(17, false);
          this.addWarningSprite(171);
          this.addOptionSprites(2, false);
          break;
        case 301:
          this.addCenteredSprite(11, false);
          this.addTitleSprite(143, true);
          this.addOptionSprites(3, true);
          this.sceneDone = true;
          break;
        case 302:
          this.addCenteredSprite(11, false);
          this.addTextSprite(144);
          this.addOptionSprites(3, false);
          break;
        case 303:
          this.addCenteredSprite(11, false);
          this.addBottomSprite(5);
          this.addPlainSprite(145);
          this.addOptionSprites(3, false);
          break;
        case 304:
          this.addCenteredSprite(11, false);
          this.addBottomSprite(8);
          this.addPlainSprite(146);
          this.addOptionSprites(3, false);
          break;
        case 305:
          this.addCenteredSprite(11, false);
          this.addBottomSprite(3);
          this.addPlainSprite(147);
          this.addOptionSprites(3, false);
          break;
        case 306:
          this.addCenteredSprite(11, false);
          this.addWarningSprite(148);
          this.addOptionSprites(3, false);
          break;
        case 400:
          this.addCenteredSprite(12, false);
          this.addTitleSprite(172, true);
          this.addOptionSprites(4, true);
          this.sceneDone = true;
          break;
        case 401:
          this.addCenteredSprite(12, false);
          this.addTextSprite(173);
          this.addOptionSprites(4, false);
          break;
        case 402:
          this.addCenteredSprite(12, false);
          this.addBottomSprite(8);
          this.addPlainSprite(174);
          this.addOptionSprites(4, false);
          break;
        case 403:
          this.addCenteredSprite(12, false);
          this.addBottomSprite(3);
          this.addPlainSprite(175);
          this.addOptionSprites(4, false);
          break;
        case 404:
          this.addCenteredSprite(12, false);
          this.addWarningSprite(176);
          this.addOptionSprites(4, false);
          break;
        case 500:
          this.addCenteredSprite(18, false);
          this.addTitleSprite(177, true);
          this.addOptionSprites(5, true);
          this.sceneDone = true;
          break;
        case 501:
          this.addCenteredSprite(18, false);
          this.addTextSprite(178);
          this.addOptionSprites(5, false);
          break;
        case 502:
          this.addCenteredSprite(18, false);
          this.addBottomSprite(7);
          this.addPlainSprite(179);
          this.addOptionSprites(5, false);
          break;
        case 503:
          this.addCenteredSprite(18, false);
          this.addBottomSprite(3);
          this.addPlainSprite(180);
          this.addOptionSprites(5, false);
          break;
        case 504:
          this.addCenteredSprite(18, false);
          this.addWarningSprite(181);
          this.addOptionSprites(5, false);
          break;
        case 601:
          this.addCenteredSprite(13, false);
          this.addTitleSprite(153, true);
          this.addOptionSprites(6, true);
          this.sceneDone = true;
          break;
        case 602:
          this.addCenteredSprite(13, false);
          this.addTextSprite(154);
          this.addOptionSprites(6, false);
          break;
        case 603:
          this.addCenteredSprite(13, false);
          this.addBottomSprite(6);
          this.addPlainSprite(155);
          this.addOptionSprites(6, false);
          break;
        case 604:
          this.addCenteredSprite(13, false);
          this.addBottomSprite(3);
          this.addPlainSprite(156);
          this.addOptionSprites(6, false);
          break;
        case 605:
          this.addCenteredSprite(13, false);
          this.addBottomSprite(6);
          this.addPlainSprite(157);
          this.addOptionSprites(6, false);
          break;
        case 606:
          this.addCenteredSprite(13, false);
          this.addBottomSprite(3);
          this.addPlainSprite(158);
          this.addOptionSprites(6, false);
          break;
        case 607:
          this.addCenteredSprite(13, false);
          this.addWarningSprite(159);
          this.addOptionSprites(6, false);
          break;
        case 701:
          this.addCenteredSprite(13, false);
          this.sceneDone = true;
          break;
        case 702:
          this.addCenteredSprite(13, false);
          this.addTextSprite(160);
          break;
        case 703:
          this.addCenteredSprite(13, false);
          this.addBottomSprite(4);
          this.addPlainSprite(161);
          break;
        case 704:
          this.addCenteredSprite(13, false);
          this.addBottomSprite(3);
          this.addPlainSprite(162);
          break;
        case 705:
          this.addCenteredSprite(13, false);
          this.addBottomSprite(6);
          this.addPlainSprite(163);
          break;
        case 706:
          this.addCenteredSprite(13, false);
          this.addBottomSprite(3);
          this.addPlainSprite(164);
          break;
        case 707:
          this.addCenteredSprite(13, false);
          this.addPlainSprite(165);
      }

    }
  }

  /**
   * Adds a background image at y 38, centered horizontally. The center expression evaluates as
   * (screenWidth - width) >> 1, because the shift binds more loosely than the subtraction: a
   * 176-wide screen and a 120-wide image give 28. With fromRight the image starts at x =
   * screenWidth, just off the right edge, and slides in from time 102 over 102 units. Otherwise
   * its start and end match and it stays still.
   */
  private void addCenteredSprite(int imageIndex, boolean fromRight) {
    int startX = GameCanvas.screenWidth;
    if (!fromRight) {
      startX = GameCanvas.screenWidth - this.images[imageIndex].width >> 1;
    }
    this.addSprite(imageIndex, startX, 38, GameCanvas.screenWidth - this.images[imageIndex].width >> 1, 38, 102, 102, 0, 128);
  }

  /**
   * Adds typed dialogue text below the header area, at y = 60 + images[10].height +
   * images[3].height + 8, starting at time 51 over 204 units. In drawSprites, flags 0, 1 and 3 all
   * take the same typed-text path, which ignores the stored x and wraps between the edges of the
   * centered images[0]. Only flags 2 and 4 are drawn differently.
   */
  private void addTextSprite(int textId) {
    this.spriteFlags[textId - 128] = 1;
    this.addSprite(textId, GameCanvas.screenWidth / 2, 60 + this.images[10].height + this.images[3].height + 8, GameCanvas.screenWidth / 2, 60 + this.images[10].height + this.images[3].height + 8, 51, 204, 0, 128);
  }

  /**
   * Same placement and timing as addTextSprite, with flag 3.
   */
  private void addWarningSprite(int textId) {
    this.spriteFlags[textId - 128] = 3;
    this.addSprite(textId, GameCanvas.screenWidth / 2, 60 + this.images[10].height + this.images[3].height + 8, GameCanvas.screenWidth / 2, 60 + this.images[10].height + this.images[3].height + 8, 51, 204, 0, 128);
  }

  /**
   * Same placement and timing as addTextSprite, with flag 0.
   */
  private void addPlainSprite(int textId) {
    this.spriteFlags[textId - 128] = 0;
    this.addSprite(textId, GameCanvas.screenWidth / 2, 60 + this.images[10].height + this.images[3].height + 8, GameCanvas.screenWidth / 2, 60 + this.images[10].height + this.images[3].height + 8, 51, 204, 0, 128);
  }

  /**
   * Adds a title drawn in one piece (flag 2) at y 45, aligned with the left edge of the centered
   * images[10]. With fromRight it starts at the right screen edge and slides in from time 25 over
   * 102 units.
   */
  private void addTitleSprite(int textId, boolean fromRight) {
    this.spriteFlags[textId - 128] = 2;
    int startX = GameCanvas.screenWidth;
    if (!fromRight) {
      startX = GameCanvas.screenWidth - this.images[10].width >> 1;
    }
    this.addSprite(textId, startX, 45, GameCanvas.screenWidth - this.images[10].width >> 1, 45, 25, 102, 0, 128);
  }

  /**
   * Adds the chapter header images[15] and, beside it, a chapter number sprite. The header ends at
   * 38 minus five quarters of its own height, so it sits above the background at y 38: a 16-high
   * header ends at 38 - 20 = 18. With slideIn it drops in from y -100. Otherwise it starts at its
   * end point.
   */
  private void addOptionSprites(int chapter, boolean slideIn) {
    int startY = -100;
    if (!slideIn) {
      startY = 38 - this.images[15].height * 5 / 4;
    }
    this.addSprite(15, GameCanvas.screenWidth - this.images[10].width >> 1, startY, GameCanvas.screenWidth - this.images[10].width >> 1, 38 - this.images[15].height * 5 / 4, 25, 102, 0, 128);
    // Chapters 1 to 6 map to ids 64 to 69, which drawSprites turns into frames 0 to 5 of
    // images[16].
    int chapterSprite = 0;
    switch(chapter) {
      case 1:
        chapterSprite = 64;
        break;
      case 2:
        chapterSprite = 65;
        break;
      case 3:
        chapterSprite = 66;
        break;
      case 4:
        chapterSprite = 67;
        break;
      case 5:
        chapterSprite = 68;
        break;
      case 6:
        chapterSprite = 69;
    }

    // The number sits 3 px right of the header's right edge and 3 px lower. It uses the header's
    // timing, so the two move together.
    this.addSprite(chapterSprite, (GameCanvas.screenWidth - this.images[10].width >> 1) + this.images[15].width + 3, startY + 3, (GameCanvas.screenWidth - this.images[10].width >> 1) + this.images[15].width + 3, 38 - this.images[15].height * 5 / 4 + 3, 25, 102, 0, 128);
  }

  /**
   * Adds an image that stays still. It is left-aligned with the centered images[0], and its bottom
   * sits 17 px (3 - 20) above the bottom of images[0] when that image is vertically centered. For
   * a 208-high screen, images[0] 160 high and this image 60 high: (208 - 160) / 2 = 24, then 24 +
   * 160 - 60 + 3 - 20 = 107.
   */
  private void addBottomSprite(int imageIndex) {
    this.addSprite(imageIndex, GameCanvas.screenWidth - this.images[0].width >> 1, (GameCanvas.screenHeight - this.images[0].height) / 2 + this.images[0].height - this.images[imageIndex].height + 3 - 20, GameCanvas.screenWidth - this.images[0].width >> 1, (GameCanvas.screenHeight - this.images[0].height) / 2 + this.images[0].height - this.images[imageIndex].height + 3 - 20, 102, 102, 0, 128);
  }

  /**
   * Appends one sprite to the next free slot; nothing checks it against the 16-slot capacity. The
   * largest setup in advanceScene adds five sprites. The current position is recomputed by
   * drawSprites every frame.
   */
  private void addSprite(int id, int startX, int startY, int endX, int endY, int startTime, int duration, int easeFrom, int easeTo) {
    this.spriteIds[this.spriteCount] = id;
    this.spriteX[this.spriteCount] = startX;
    this.spriteY[this.spriteCount] = startY;
    this.spriteCurX[this.spriteCount] = startX;
    this.spriteY[this.spriteCount] = startY;
    this.spriteX2[this.spriteCount] = endX;
    this.spriteY2[this.spriteCount] = endY;
    this.spriteStart[this.spriteCount] = startTime;
    this.spriteDuration[this.spriteCount] = duration;
    this.spriteEaseIn[this.spriteCount] = easeFrom;
    this.spriteEaseOut[this.spriteCount] = easeTo;
    ++this.spriteCount;
  }

  /**
   * Per-frame entry point. elapsed is capped at 128, so a long pause moves animations and typing
   * at most 128 units in one frame. It returns 0 while the cutscene continues. It returns a
   * nonzero code after releasing resources and setting GameEngine.level, when the player skips or
   * the last scene of a chapter ends.
   */
  public final int render(Graphics graphics, int elapsed) {
    if (elapsed > 128) {
      elapsed = 128;
    }

    // When advanceScene switches scenes it sets sceneTimer back to 0, so the elapsed time added
    // here is dropped on a scene's first frame.
    this.sceneTimer += elapsed;
    this.advanceScene();
    // The loading scene draws nothing, so the screen is cleared only for other scenes.
    if (this.currentScene != 1) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    switch(this.currentScene) {
      case 0:
        break;
      case 1:
        // One image is loaded per frame. Entry 2, the font used by the text renderer, is the only
        // one loaded with the "/pal_font4.pal" palette and a true flag.
        if (this.images[this.loadIndex] == null && this.imagePaths[this.loadIndex] != null) {
          this.images[this.loadIndex] = this.loadIndex == 2 ? Sprite.load(this.imagePaths[this.loadIndex], this.imageModes[this.loadIndex], null, Sprite.loadPalette("/pal_font4.pal", true), true) : Sprite.load(this.imagePaths[this.loadIndex], this.imageModes[this.loadIndex], null, null, false);
        }

        ++this.loadIndex;
        // After the last image, the story's first scene is queued and GameEngine.transition is
        // reset before any story scene uses it.
        if (this.loadIndex >= this.imagePaths.length) {
          this.setPendingScene(this.startScene);
          GameEngine.transition.reset();
        }
        break;
      default:
        this.drawSprites(graphics, elapsed);
        // Key 64 or 32 skips the cutscene from any story scene. Unlike the chapter-end path below,
        // it calls transition.draw once without checking its result. The level and code depend on
        // the scene range: below 200 gives level 1; 200 to 300 gives level 2; 301 to 399 gives
        // level 3; 400 to 499 gives level 4; 500 to 600 gives level 5; 601 to 700 gives level 6;
        // 701 and up gives level 1 with 16777216. Scene 305, for example, sets level 3 and returns
        // 33554432.
        if (GameCanvas.isPressed(64) || GameCanvas.isPressed(32)) {
          GameEngine.transition.draw(graphics);
          ResourceManager.getInstance().release();
          this.releaseImages();
          if (this.currentScene < 200) {
            GameEngine.level = 1;
            return 33554432;
          }

          if (this.currentScene < 301) {
            GameEngine.level = 2;
            return 67108864;
          }

          if (this.currentScene < 400) {
            GameEngine.level = 3;
            return 33554432;
          }

          if (this.currentScene < 500) {
            GameEngine.level = 4;
            return 67108864;
          }

          if (this.currentScene < 601) {
            GameEngine.level = 5;
            return 134217728;
          }

          if (this.currentScene < 701) {
            GameEngine.level = 6;
            return 33554432;
          }

          GameEngine.level = 1;
          return 16777216;
        }

        // The scene ends once its text is done and either more than 400 units have passed since
        // then or key 1 is pressed. Scenes done at setup have sceneDoneTimer 0, so they wait until
        // sceneTimer itself passes 400.
        if (this.sceneDone && (this.sceneTimer - this.sceneDoneTimer > 400 || GameCanvas.isPressed(1))) {
          // Scene 12 ends the opening sequence, which continues with scene 100 instead of 13.
          if (this.currentScene == 12) {
            this.setPendingScene(100);
            break;
          }

          // Last scene of a chapter. While transition.draw returns true the frame returns 0, and
          // this check runs again next frame. Once it returns false, resources are released and
          // the same level and code as the skip path for that range are returned.
          if (this.currentScene == 102) {
            if (GameEngine.transition.draw(graphics)) {
              return 0;
            }

            ResourceManager.getInstance().release();
            this.releaseImages();
            GameEngine.level = 1;
            return 33554432;
          }

          if (this.currentScene == 205) {
            if (GameEngine.transition.draw(graphics)) {
              return 0;
            }

            ResourceManager.getInstance().release();
            this.releaseImages();
            GameEngine.level = 2;
            return 67108864;
          }

          if (this.currentScene == 306) {
            if (GameEngine.transition.draw(graphics)) {
              return 0;
            }

            ResourceManager.getInstance().release();
            this.releaseImages();
            GameEngine.level = 3;
            return 33554432;
          }

          if (this.currentScene == 404) {
            if (GameEngine.transition.draw(graphics)) {
              return 0;
            }

            ResourceManager.getInstance().release();
            this.releaseImages();
            GameEngine.level = 4;
            return 67108864;
          }

          if (this.currentScene == 504) {
            if (GameEngine.transition.draw(graphics)) {
              return 0;
            }

            ResourceManager.getInstance().release();
            this.releaseImages();
            GameEngine.level = 5;
            return 134217728;
          }

          if (this.currentScene == 607) {
            if (GameEngine.transition.draw(graphics)) {
              return 0;
            }

            ResourceManager.getInstance().release();
            this.releaseImages();
            GameEngine.level = 6;
            return 33554432;
          }

          if (this.currentScene == 707) {
            if (GameEngine.transition.draw(graphics)) {
              return 0;
            }

            ResourceManager.getInstance().release();
            this.releaseImages();
            GameEngine.level = 1;
            return 16777216;
          }

          // Any other scene moves on to the next scene number.
          this.setPendingScene(this.currentScene + 1);
          this.sceneDoneTimer = 0;
        }
    }

    // Paging and fast-forward input applies only to story scenes.
    if (this.currentScene != 0 && this.currentScene != 1) {
      if (this.textWaitingInput) {
        // While the page is full, key 16 or 1 scrolls the text up one line and resumes typing.
        if ((GameCanvas.isPressed(16) || GameCanvas.isPressed(1)) && !this.sceneDone) {
          ++this.textPageOffset;
          this.textWaitingInput = false;
        }
      } else if (GameCanvas.isHeld(1)) {
        if (!this.sceneDone) {
          this.fastForward = true;
        }
      } else {
        this.fastForward = false;
      }

      if (this.textWaitingInput && !this.sceneDone) {
        // Draws the arrow image centered at the bottom, overlapping the bottom edge by 1 px, while
        // the text waits for a key.
        this.images[14].draw(graphics, 0, GameCanvas.screenWidth / 2 - this.images[14].width / 2, GameCanvas.screenHeight - this.images[14].height + 1);
      }
    }

    return 0;
  }

  /**
   * Drops every image reference, asks Sprite to release everything, and requests a garbage
   * collection before control leaves the cutscene.
   */
  private void releaseImages() {
    for(int index = 0; index < this.images.length; ++index) {
      this.images[index] = null;
    }

    Sprite.releaseAll();
    System.gc();
  }

  /**
   * Moves and draws every sprite in the list. Progress is measured in 1/256 steps: ((sceneTimer -
   * start) << 8) / duration. For example, sceneTimer 153, start 102 and duration 102 give 51 * 256
   * / 102 = 128, halfway. That value passes through easeCurve, and the result interpolates both
   * axes with lerp.
   */
  private void drawSprites(Graphics graphics, int elapsed) {
    for(int index = 0; index < this.spriteCount; ++index) {
      int factor = MenuScreen.easeCurve(this.spriteEaseIn[index], this.spriteEaseOut[index], (this.sceneTimer - this.spriteStart[index] << 8) / this.spriteDuration[index]);
      int x = MenuScreen.lerp(this.spriteX[index], this.spriteX2[index], factor);
      int y = MenuScreen.lerp(this.spriteY[index], this.spriteY2[index], factor);
      this.spriteCurX[index] = x;
      this.spriteCurY[index] = y;
      // Image sprites always draw frame 0 of their image.
      if (this.spriteIds[index] < 64) {
        this.images[this.spriteIds[index]].draw(graphics, 0, x, y);
      } else {
        // Ids 64 to 69 pick frames 0 to 5 of images[16]. Any other id from 70 to 127 is skipped.
        if (this.spriteIds[index] < 128) {
          int frame = 0;
          switch(this.spriteIds[index]) {
            case 64:
              frame = 0;
              break;
            case 65:
              frame = 1;
              break;
            case 66:
              frame = 2;
              break;
            case 67:
              frame = 3;
              break;
            case 68:
              frame = 4;
              break;
            case 69:
              frame = 5;
              break;
            default:
              continue;
          }

          this.images[16].draw(graphics, frame, x, y);
        } else {
          // Ids of 128 and up select their string here. The id minus 128 also indexes spriteFlags.
          String text = null;
          switch(this.spriteIds[index]) {
            case 128:
              text = "Paris, France: Wednesday, 14:00 Aboard a site seeing boat on the river Seine.";
              break;
            case 129:
              text = "Charity: Largo, why don't you come with me to Venice? It's the perfect time for Venice!";
              break;
            case 130:
              text = "Largo: I have an important meeting concerning Winch Corp's oil interests that I can't get out of.";
              break;
            case 131:
              text = "Charity: Meeting! You used to be so wild and carefree. Sigh...";
              break;
            case 132:
              text = "Marchini: .........";
              break;
            case 133:
              text = "New York, United States (Thursday 09:15) At Winch Corporation's headquarters.";
              break;
            case 134:
              text = "Sullivan: Largo, this fax just came in! What do you make of it?";
              break;
            case 135:
              text = "Largo: John, something about this fax tells me that it is something I should take care of personally.";
              break;
            case 136:
              text = "Sullivan: I don't like it. It could be an attempt to kidnap you. You are billionaire after all.";
              break;
            case 137:
              text = "Largo: Don't worry about me John, I can take care of myself.";
              break;
            case 138:
              text = "Zorzi's message";
              break;
            case 139:
              text = "Venice, Italy (Saturday 01:30) Along the Grand Canal.";
              break;
            case 140:
              text = "Find the informant.";
              break;
            case 141:
            case 142:
            case 149:
            case 150:
            case 151:
            case 152:
            default:
              break;
            case 143:
              text = "Marchini's move";
              break;
            case 144:
              text = "Venice, Italy (Saturday 09:00) Domenica's house.";
              break;
            case 145:
              text = "Marchini: You'll be joining your friend Charity.";
              break;
            case 146:
              text = "Domenica: To hell I will.... Help! Largo!";
              break;
            case 147:
              text = "Largo: .........";
              break;
            case 148:
              text = "Follow Marchini and rescue Domenica.";
              break;
            case 153:
              text = "Last chance";
              break;
            case 154:
              text = "New York, United States (Saturday 17:30) Entrance to the Winch Corporation\u2019s head office.";
              break;
            case 155:
              text = "Sullivan: I took care of the police and they understand our situation. The building is currently being evacuated. Largo... I think the bombs are in the building...";
              break;
            case 156:
              text = "Largo: I have to go! Time is running out for Charity.";
              break;
            case 157:
              text = "Sullivan: Good luck Largo!";
              break;
            case 158:
              text = "Largo: Thanks John. I'll need it.";
              break;
            case 159:
              text = "Press the 5 key near a bomb to disarm it.";
              break;
            case 160:
              text = "New York, United States (Saturday 18:00) Roof top of the Winch Head Office building.";
              break;
            case 161:
              text = "Charity: Largo! I was so scared! Marchini was going to blow up the Winch Head office along with you and me!!!";
              break;
            case 162:
              text = "Largo: It's all over now.";
              break;
            case 163:
              text = "Sullivan: Largo! Are you and Charity ok?";
              break;
            case 164:
              text = "Largo: Yeah, we are ok, thank you. Just contact the police and have them arrest Cotton. I want to make sure that he is put away for a very long time.";
              break;
            case 165:
              text = "With Charity as a witness and evidence found on Marchini, Largo has enough evidence for the Police to have Cotton arrested for attempted murder. It is assured that Cotton will be in jail for a long time to come.......";
              break;
            case 166:
              text = "Fast getaway";
              break;
            case 167:
              text = "Venice, Italy (Saturday 02:00) In a power boat on the canals of Venice.";
              break;
            case 168:
              text = "Largo: John, It seems a \"Mr.Brown\" has it in for us. I want you to see what you can find out. In the mean time I am going lay low at a friend's.";
              break;
            case 169:
              text = "Sullivan: Ok Largo, I'll see what I can find out. Will you be back in time for the important...";
              break;
            case 170:
              text = "Largo: John... I have to go. I have to deal with some uninvited guests.";
              break;
            case 171:
              text = "Keep Largo's boat from being destroyed by the obstacles.";
              break;
            case 172:
              text = "Areckless chase";
              break;
            case 173:
              text = "Venice, Italy (Saturday 09:30) Along the Grand Canal.";
              break;
            case 174:
              text = "Domenica: Largo! They have Charity! Quick he is getting away with her.";
              break;
            case 175:
              text = "Largo: We\u2019ll take that boat over there. I can hotwire this boat in a second.";
              break;
            case 176:
              text = "Avoid the destruction of any police boats, while follow Marchini to rescue Charity.";
              break;
            case 177:
              text = "Freddy's stunts";
              break;
            case 178:
              text = "New York, United States (Saturday 16:00) JFK Airport.";
              break;
            case 179:
              text = "Freddy: Largo the no tolerance NYPD are never going to let us fly this helicopter through the city.";
              break;
            case 180:
              text = "Largo: I don't give a damn! We won't make in time if we don't.";
              break;
            case 181:
              text = "Dodge the buildings and helicopters.";
              break;
            case 182:
              text = "Loading";
          }

          int length = text.length();
          if (this.spriteFlags[this.spriteIds[index] - 128] == 2) {
            // Mode 2 draws the whole string as one line, 6 px above the sprite's y.
            this.textRenderer.drawText(graphics, this.images[2], text, x, y - 6);
          } else if (this.spriteFlags[this.spriteIds[index] - 128] == 4) {
            // Mode 4 draws the full text wrapped at once, between the left and right edges of the
            // centered images[0].
            this.textRenderer.drawWrapped(graphics, this.images[2], text, length, 0, 100, (GameCanvas.screenWidth - this.images[0].width) / 2, (GameCanvas.screenWidth + this.images[0].width) / 2, x, y, 1, 1);
          } else {
            // Typed text shows textTimer / 6 characters. The count is taken before textTimer
            // advances, so the check at the end of this method can tell whether new characters
            // appeared this frame.
            int shownBefore = this.textTimer / 6;
            if (!this.textWaitingInput) {
              // Typing stops while waiting for a key, and runs at three times speed under
              // fast-forward.
              this.textTimer += this.fastForward ? elapsed * 3 : elapsed;
            }

            // End test, traced: a 50-character text needs 300 units. With no lines scrolled it
            // counts as finished once textTimer reaches 288, and textTimer then jumps to 300 so
            // every character shows. Each scrolled line moves the finish 12 units earlier.
            // sceneDoneTimer starts the 400-unit wait in render.
            if (this.textTimer + (this.textPageOffset + 1) * 12 >= length * 6 && !this.sceneDone) {
              this.textTimer = length * 6;
              this.sceneDone = true;
              this.sceneDoneTimer = this.sceneTimer;
            }

            int shownAfter = this.textTimer / 6;
            // One line's height, measured on a sample alphabet, sets how far each scrolled line
            // moves the text up.
            int lineHeight = this.textRenderer.getHeight(this.images[2], "ABCDEFGHIJKLMNOUPRSTUWXYZabcdefghijklmnouprstuwxyz");
            int previousDrawn = this.textDrawnLines;
            // Draws the typed prefix starting from the scrolled line offset. It wraps between the
            // left edge of the centered images[0] and 2 px short of its right edge, with the start
            // y raised one line height per scrolled line. The returned line count is kept for the
            // next frame's full-page check.
            this.textDrawnLines = this.textRenderer.drawWrapped(graphics, this.images[2], text, this.textTimer / 6, this.textPageOffset, 4, (GameCanvas.screenWidth - this.images[0].width) / 2, (GameCanvas.screenWidth + this.images[0].width) / 2 - 2, 1, y - this.textPageOffset * lineHeight, 3, 0);
            // More characters are due but nothing new fit on the page: wait for a key press
            if (shownBefore != shownAfter && previousDrawn == this.textDrawnLines) {
              this.textWaitingInput = true;
            }
          }
        }
      }
    }
  }
}
