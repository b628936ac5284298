/*
 * A pooled world object that can act as a knife, thrown shot, lobbed bomb, explosion, smoke puff,
 * bonus pickup, box, can, gondola, time bomb, raindrop or debris, aimed bullet, jump platform or
 * dock, chosen by kind. Each init method claims the object by setting active, kind, a fixed-point
 * position (8 fractional bits), lane, pixel size and the per-kind args slots, and most stamp
 * startFrame with the scene clock. render runs once per frame, computes motion from the age since
 * startFrame, draws the sprites, and clears active when the object leaves the screen, hits
 * something or finishes its animation. Other code tests rectangles with checkCollision, knife hits
 * with isHitAt, and smashes boxes with breakOpen, which draws new bonus objects from the shared
 * pool.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile
{
  /**
   * False means the slot is free; render and the collision checks treat an inactive object as
   * absent, and init methods set it back to true.
   */
  public boolean active;
  
  /**
   * Selects both the init layout of args and the branch taken in render and checkCollision; docks
   * use 17 to 20 directly as given to initDock.
   */
  public int kind;
  
  /**
   * Scene gameTime when the object was initialised; render subtracts it from the current time to
   * get the age that drives movement and animation frames.
   */
  private int startFrame;
  
  // Positions are fixed-point values with 8 fractional bits.
  public int posX;
  public int posY;
  
  /**
   * Position computed by the last render call for moving kinds; isHitAt reads travelX, so its
   * answer lags until render has run for the current frame.
   */
  private int travelX;
  private int travelY;
  
  /**
   * Row the object sits on: the baseline y is ((1 - lane) << 6) + 100 pixels, so lane 0 gives 164,
   * lane 1 gives 100, lane 2 gives 36. A value of -1 marks rain, debris and gondolas, which are
   * not on a row.
   */
  public int lane;
  
  /**
   * Stored from the init flag and forwarded to the stage and boss hit tests; for knives and throws
   * it also picks the vertical offset from the row.
   */
  private boolean flipped;
  
  /**
   * Pixel size used by checkCollision, breakOpen and the render layouts; position stays
   * fixed-point while width and height are whole pixels.
   */
  public int width;
  
  public int height;
  
  /**
   * Per-kind parameters: direction and vertical step for shots, target lane for bombs, velocity
   * for bullets, bonus frames and flash counter for boxes, speed and limits for gondolas.
   */
  public int[] args = new int[5];
  
  public Projectile()
  {
    this.active = false;
  }
  
  /**
   * Starts a knife at the given fixed-point x moving left when the last argument is 0 and right
   * otherwise. It also plays the knife sound.
   */
  public final void initKnife(int paramInt1, int paramInt2, boolean paramBoolean, int paramInt3)
  {
    this.active = true;
    
    this.kind = 1;
    
    this.flipped = paramBoolean;
    
    this.posX = paramInt1;
    
    // Shift binds looser than subtraction, so this is (1 - lane) << 6; with lane 0 it gives 64,
    // plus 100 gives a baseline of 164 pixels.
    this.posY = (1 - paramInt2 << 6);
    this.posY += 100;
    // Lifts the knife above the row, by 60 pixels when flipped and 40 otherwise. For lane 0 it
    // ends at 104 or 124 pixels before conversion to fixed point.
    this.posY -= (paramBoolean ? 60 : 40);
    this.posY <<= 8;
    
    this.lane = paramInt2;
    
    this.args[0] = paramInt3;
    
    this.startFrame = GameScene.instance.gameTime;
    
    MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Knife"), 1);
  }
  
  /**
   * Starts a thrown shot offset 16 pixels to the throwing side. The fifth argument is a vertical
   * step that render multiplies by age, and its sign also picks the start height.
   */
  public final void initThrow(int paramInt1, int paramInt2, boolean paramBoolean, int paramInt3, int paramInt4)
  {
    this.active = true;
    
    this.kind = 2;
    
    this.flipped = paramBoolean;
    
    // Centres the shot sprite on the given x by taking off half of sprite 4's width, converted to
    // fixed point.
    this.posX = (paramInt1 - (GameScene.instance.sprites[4].width >> 1 << 8));
    this.posX += ((paramInt3 == 0 ? -16 : 16) << 8);
    
    this.posY = (1 - paramInt2 << 6);
    this.posY += 100;
    // Start height above the row depends on the vertical step: level throws start 35 (flipped) or
    // 22 pixels up, upward ones 55 and downward ones 11 in both cases.
    if (paramBoolean)
    {
      if (paramInt4 == 0) {
        this.posY -= 35;
      } else if (paramInt4 < 0) {
        this.posY -= 55;
      } else {
        this.posY -= 11;
      }
    }
    else
    {
      if (paramInt4 == 0) {
        this.posY -= 22;
      } else if (paramInt4 < 0) {
        this.posY -= 55;
      } else {
        this.posY -= 11;
      }
    }
    this.posY <<= 8;
    
    this.lane = paramInt2;
    
    this.args[0] = paramInt3;
    // Used in render as travelY = posY + age * 140 * args[1], so 0 keeps the shot level and -1 or
    // 1 moves it up or down.
    this.args[1] = paramInt4;
    
    this.startFrame = GameScene.instance.gameTime;
  }
  
  /**
   * Starts a bullet with a constant per-tick velocity in args[0..1]. An angle of -1 aims at the
   * player's current position; any other value is scaled and turned into a direction through the
   * scene's cos and sin tables.
   */
  public final void initBullet(int paramInt1, int paramInt2, int paramInt3)
  {
    this.active = true;
    
    this.kind = 15;
    
    this.posX = paramInt1;
    this.posY = paramInt2;
    
    int i = 0;
    // Aiming copies the raw offset to the player, so the speed loops below rescale it to the
    // screen's target length.
    if (paramInt3 == -1)
    {
      this.args[0] = (GameScene.instance.playerX - this.posX);
      this.args[1] = (GameScene.instance.playerY - this.posY);
      
      if (GameEngine.screenId == 134217728) {
        i = 204;
      }
      if (GameEngine.screenId == 67108864) {
        i = 128;
      }
    }
    else
    {
      // Integer scaling before the table lookup; the product must stay inside int range, which
      // holds for any angle below about 30000.
      paramInt3 = paramInt3 * 71111 / 100000;
      this.args[0] = GameScene.cosFixed(paramInt3);
      this.args[1] = GameScene.sinFixed(paramInt3);
      
      if (GameEngine.screenId == 134217728) {
        i = 128;
      }
      if (GameEngine.screenId == 67108864) {
        i = 170;
      }
    }
    // Grows the vector by a tenth per pass until |x| + |y| reaches the target i. The /10 test
    // stops the loop once both parts are below 10, where the tenth rounds to 0 and the loop would
    // never end.
    while (Math.abs(this.args[0]) + Math.abs(this.args[1]) < i && (this.args[0] / 10 | this.args[1] / 10) != 0)
    {
      this.args[0] += this.args[0] / 10;
      this.args[1] += this.args[1] / 10;
    }
    // Shrinks by a tenth until |x| + |y| is at most i. With (200, 0) and i = 128 it goes 180, 162,
    // 146, 132, 119. On other screens i stays 0, so the vector shrinks until both parts are under
    // 10.
    while (Math.abs(this.args[0]) + Math.abs(this.args[1]) > i && (this.args[0] / 10 | this.args[1] / 10) != 0)
    {
      this.args[0] -= this.args[0] / 10;
      this.args[1] -= this.args[1] / 10;
    }
    this.startFrame = GameScene.instance.gameTime;
    
    MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Bullet"), 1);
  }
  
  /**
   * Starts a bomb lobbed from the given x, offset to the throwing side like a throw. The last
   * argument is the lane it lands on, kept in args[1] for the fall test and the explosion.
   */
  public final void initBomb(int paramInt1, int paramInt2, boolean paramBoolean, int paramInt3, int paramInt4)
  {
    this.active = true;
    
    this.kind = 3;
    
    this.flipped = paramBoolean;
    
    this.posX = (paramInt1 - (GameScene.instance.sprites[4].width >> 1 << 8));
    this.posX += ((paramInt3 == 0 ? -16 : 16) << 8);
    
    this.posY = (1 - paramInt2 << 6);
    this.posY += 100;
    this.posY <<= 8;
    
    this.lane = paramInt2;
    
    this.args[0] = paramInt3;
    // render compares this target lane with the start lane to choose the arc height, and explodes
    // on that lane's baseline.
    this.args[1] = paramInt4;
    
    this.startFrame = GameScene.instance.gameTime;
  }
  
  /**
   * Starts an explosion on a lane with x centred like the throw sprite. Damage is dealt by render
   * only on its first tick.
   */
  public final void initExplosion(int paramInt1, int paramInt2)
  {
    this.active = true;
    
    this.kind = 4;
    
    this.posX = (paramInt1 - (GameScene.instance.sprites[4].width >> 1 << 8));
    
    this.posY = (1 - paramInt2 << 6);
    this.posY += 100;
    this.posY <<= 8;
    
    this.lane = paramInt2;
    
    this.startFrame = GameScene.instance.gameTime;
    
    // Extra effect placed near the blast with a jitter of -13 to 13 pixels on each axis, since
    // nextInt() % 14 keeps the sign of the random value.
    GameScene.instance.showEffect(
      (this.posX >> 8) - 30 + GameScene.random.nextInt() % 14, 
      (this.posY >> 8) - 80 + GameScene.random.nextInt() % 14, 1);
    
    MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Explosion"), 1);
  }
  
  /**
   * Starts a smoke puff at a fixed-point point.
   */
  public final void initSmoke(int paramInt1, int paramInt2)
  {
    // When the scene is frozen nothing is set, so the object keeps its previous state; the sound
    // below plays in both cases.
    if (!GameScene.instance.frozen)
    {
      this.active = true;
      
      this.kind = 5;
      
      this.posX = paramInt1;
      this.posY = paramInt2;
      
      this.startFrame = GameScene.instance.gameTime;
    }
    MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Explosion"), 1);
  }
  
  /**
   * Starts a bonus pickup on a lane. args[0] is the sprite 50 frame drawn, args[1] comes from the
   * box's args[3], and args[2] counts the drop animation.
   */
  public final void initBonus(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.active = true;
    
    this.kind = 6;
    
    this.posX = paramInt1;
    
    this.lane = paramInt2;
    
    this.posY = (1 - paramInt2 << 6);
    this.posY += 100;
    // Spawns 24 pixels above the row; on the screen that animates drops, render moves it down and
    // then pins it 8 pixels above the row.
    this.posY -= 24;
    this.posY <<= 8;
    
    this.width = 16;
    this.height = 16;
    
    this.args[0] = paramInt3;
    this.args[1] = paramInt4;
    // Reset so the drop animation in render starts from zero for this pickup.
    this.args[2] = 0;
    
    this.startFrame = GameScene.instance.gameTime;
  }
  
  /**
   * Places a bonus pickup at an exact fixed-point point with frame args[0]. Lane, args[1] and
   * args[2] keep whatever the slot held before.
   */
  public final void initBonusAt(int paramInt1, int paramInt2, int paramInt3)
  {
    this.active = true;
    
    this.kind = 6;
    
    this.posX = paramInt1;
    this.posY = paramInt2;
    
    this.width = 16;
    this.height = 16;
    
    this.args[0] = paramInt3;
    
    this.startFrame = GameScene.instance.gameTime;
  }
  
  /**
   * Places a time bomb on a lane's baseline. args[0] = 0 makes render draw it blinking with a
   * bobbing marker above.
   */
  public final void initTimeBomb(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    this.active = true;
    
    this.kind = 13;
    
    this.args[0] = 0;
    // args[1] is written only when the flag is set; otherwise the slot's earlier value stays.
    if (paramBoolean) {
      this.args[1] = 1;
    }
    this.posX = paramInt1;
    
    this.lane = paramInt2;
    
    this.posY = (1 - paramInt2 << 6);
    this.posY += 100;
    this.posY <<= 8;
    
    this.width = GameScene.instance.sprites[64].width;
    this.height = GameScene.instance.sprites[64].height;
  }
  
  /**
   * Starts a dock of kind 17 to 20, which render draws as one to four pieces. Each piece is 16
   * pixels wide, giving widths 16, 32, 48 and 64.
   */
  public final void initDock(int paramInt1, int paramInt2, int paramInt3)
  {
    this.active = true;
    
    this.kind = paramInt3;
    
    this.posX = paramInt1;
    this.posY = paramInt2;
    
    // Kinds outside 17 to 20 leave width as it was; height is set to 19 in every case.
    switch (this.kind)
    {
    case 17: 
      this.width = 16;
      break;
    case 18: 
      this.width = 32;
      break;
    case 19: 
      this.width = 48;
      break;
    case 20: 
      this.width = 64;
    }
    this.height = 19;
  }
  
  /**
   * Starts a jump platform, 42 by 11 pixels.
   */
  public final void initJumpPlatform(int paramInt1, int paramInt2)
  {
    this.active = true;
    
    this.kind = 16;
    
    // 5376 is 21 << 8, half the 42-pixel width, so the given x becomes the platform's centre.
    this.posX = (paramInt1 - 5376);
    this.posY = paramInt2;
    
    this.width = 42;
    this.height = 11;
  }
  
  /**
   * Starts a single box on a lane's baseline. args[0..2] are bonus frames for up to three spawned
   * pickups (-1 for none), args[3] is passed on to each pickup, and args[4] is the flash counter
   * used once it is broken.
   */
  public final void initUncoveredBox(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    this.active = true;
    
    this.kind = 7;
    
    this.args[0] = paramInt3;
    this.args[1] = paramInt4;
    this.args[2] = paramInt5;
    this.args[3] = paramInt6;
    this.args[4] = 0;
    
    this.posX = paramInt1;
    
    this.lane = paramInt2;
    
    this.posY = (1 - paramInt2 << 6);
    this.posY += 100;
    this.posY <<= 8;
    
    this.width = GameScene.instance.sprites[53].width;
    this.height = GameScene.instance.sprites[53].height;
  }
  
  /**
   * Same layout as initUncoveredBox; only kind 9 differs, and render and checkCollision handle
   * kinds 7 and 9 the same way.
   */
  public final void initCoveredBox(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    this.active = true;
    
    this.kind = 9;
    
    this.args[0] = paramInt3;
    this.args[1] = paramInt4;
    this.args[2] = paramInt5;
    this.args[3] = paramInt6;
    this.args[4] = 0;
    
    this.posX = paramInt1;
    
    this.lane = paramInt2;
    
    this.posY = (1 - paramInt2 << 6);
    this.posY += 100;
    this.posY <<= 8;
    
    this.width = GameScene.instance.sprites[53].width;
    this.height = GameScene.instance.sprites[53].height;
  }
  
  /**
   * Same layout as the single box but two sprites tall, drawn stacked in render.
   */
  public final void initDoubleBox(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    this.active = true;
    
    this.kind = 8;
    
    this.args[0] = paramInt3;
    this.args[1] = paramInt4;
    this.args[2] = paramInt5;
    this.args[3] = paramInt6;
    this.args[4] = 0;
    
    this.posX = paramInt1;
    
    this.lane = paramInt2;
    
    this.posY = (1 - paramInt2 << 6);
    this.posY += 100;
    this.posY <<= 8;
    
    this.width = GameScene.instance.sprites[53].width;
    this.height = GameScene.instance.sprites[53].height;
    
    // Doubling height makes checkCollision and the break flash cover both stacked sprites.
    this.height *= 2;
  }
  
  /**
   * Places a can on a lane's baseline, sized from sprite 55; it blocks knives and shots through
   * checkCollision.
   */
  public final void initCan(int paramInt1, int paramInt2)
  {
    this.active = true;
    
    this.kind = 10;
    
    this.posX = paramInt1;
    
    this.lane = paramInt2;
    
    this.posY = (1 - paramInt2 << 6);
    this.posY += 100;
    this.posY <<= 8;
    
    this.width = GameScene.instance.sprites[55].width;
    this.height = GameScene.instance.sprites[55].height;
  }
  
  /**
   * Starts a raindrop splash at a fixed-point x.
   */
  public final void initRainDrop(int paramInt)
  {
    this.active = true;
    
    this.kind = 14;
    
    this.posX = paramInt;
    
    this.lane = -1;
    // 0 marks a counted raindrop: render lowers Stage.current.rainDrops when its animation ends,
    // while debris uses 1 and is not counted.
    this.args[0] = 0;
    
    // nextInt() % 26 lies in -25..25, so the absolute value puts the splash between 205 and 230
    // pixels down.
    this.posY = (230 - Math.abs(GameScene.random.nextInt() % 26));
    this.posY <<= 8;
    
    this.startFrame = GameScene.instance.gameTime;
    
    this.width = GameScene.instance.sprites[70].width;
    this.height = GameScene.instance.sprites[70].height;
  }
  
  /**
   * Reuses the raindrop kind for gondola debris at a given fixed-point point; args[0] = 1 keeps it
   * out of the rain counter.
   */
  private void initDebris(int paramInt1, int paramInt2)
  {
    this.active = true;
    
    this.kind = 14;
    
    this.posX = paramInt1;
    
    this.lane = -1;
    this.args[0] = 1;
    
    this.posY = paramInt2;
    
    this.width = GameScene.instance.sprites[70].width;
    this.height = GameScene.instance.sprites[70].height;
    
    this.startFrame = GameScene.instance.gameTime;
  }
  
  /**
   * Starts a gondola at a fixed-point x with speed args[0], start pixel x args[1] and travel limit
   * args[2] in pixels. args[4] is set when it has a nonzero speed and the flag is set; while
   * args[4] is nonzero render holds it still and draws the marker.
   */
  public final void initGondola(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    this.active = true;
    
    this.kind = 12;
    
    this.posX = paramInt1;
    
    this.lane = -1;
    
    // With lane -1 the shift gives 128, so y is 128 - 16 + 100 + 1 = 213 pixels before conversion.
    this.posY = (1 - this.lane << 6);
    this.posY -= 16;
    this.posY += 100;
    this.posY += 1;
    this.posY <<= 8;
    
    // render moves posX by frameStep * speed / 5 each frame and stops once (posX >> 8) - args[1]
    // reaches args[2].
    this.args[0] = paramInt2;
    this.args[1] = (this.posX >> 8);
    this.args[2] = paramInt3;
    
    this.args[3] = (paramBoolean ? 1 : 0);
    
    // Computed after args[0] and args[3] are stored, so it reflects this call's values.
    this.args[4] = ((this.args[0] != 0) && (this.args[3] != 0) ? 1 : 0);
    
    this.width = GameScene.instance.sprites[63].width;
    this.height = GameScene.instance.sprites[63].height;
  }
  
  /**
   * Tests a knife against a fixed-point x on a lane, using the position from the last render.
   */
  public final boolean isHitAt(int paramInt1, int paramInt2)
  {
    if (this.kind != 1) {
      return false;
    }
    if (paramInt2 != this.lane) {
      return false;
    }
    // 20480 is 80 << 8, so a hit means the x lies within 80 pixels either side of the knife.
    if ((paramInt1 > this.travelX - 20480) && (paramInt1 < this.travelX + 20480)) {
      return true;
    }
    return false;
  }
  
  /**
   * Advances and draws this object for one frame, ending it when its kind's end rule is met.
   * frameStep scales gondola and pickup motion, and the three flags only gate gondola movement.
   */
  public final void render(Graphics g, int frameStep, boolean inputFlag, boolean glimmer, boolean touchFlag)
  {
    // Every moving kind computes its position from this age rather than from per-frame steps, so
    // the path repeats exactly for the same start values.
    int age = GameScene.instance.gameTime - this.startFrame;
    switch (kind)
    {
    case 1: 
      {
        // 240 fixed-point units per tick is just under one pixel; args[0] = 0 sends it left.
        travelX = posX + age * 240 * (args[0]==0?-1:1);
        travelY = posY;
        
        int rx = travelX - GameScene.instance.cameraX;
        int ry = travelY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        // Checks the first 60 pool entries with a 2 by 6 rectangle. Only boxes and cans (kinds 7
        // to 10) stop the knife, and its own entry returns -1.
        for (int i = 0; i < 60; i++)
        {
          int hitType = Stage.current.particles[i].checkCollision(rx, ry, 2, 6);
          if ((hitType == 7) || (hitType == 9) || (hitType == 8) || (hitType == 10))
          {
            this.active = false;
            return;
          }
        }
        // Stage blocking is checked after the pool, so a box in the way ends the knife first.
        if (Stage.current.blocksAt(travelX, this.lane, this.flipped, args[0])) {
          this.active = false;
          return;
        }
        int time = GameScene.instance.gameTime - startFrame;
        
        // Cycles four frames, moving to the next every 32 ticks.
        int frame = (time >> 5) & 0x3;
        
        GameScene.instance.sprites[11].draw(g, frame, rx, ry);
        // Leaving the screen ends the knife only after it is drawn this frame, with a 20-pixel
        // margin on each side.
        if (rx > GameCanvas.screenWidth + 20) {
          active = false;
        }
        if (rx < -GameScene.instance.sprites[11].width - 20) {
          active = false;
        }
        break;
      }
    case 2: 
      {
        // args[1] is the vertical step: y changes by 140 units per tick times this value.
        int horizontalVelocity = args[1];
        
        travelX = posX + age * 140 * (args[0]==0?-1:1);
        travelY = posY + age * 140 * horizontalVelocity;
        
        int rx = travelX - GameScene.instance.cameraX;
        int ry = travelY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        for (int j = 0; j < 60; j++)
        {
          int hitType = Stage.current.particles[j].checkCollision(rx, ry, 1, 1);
          if ((hitType == 7) || (hitType == 9) || (hitType == 8) || (hitType == 10))
          {
            this.active = false;
            return;
          }
        }
        // The stage test also receives whether the shot moves vertically.
        if (Stage.current.blocksAt(travelX, travelY, this.lane, this.flipped, args[0], args[1] != 0)) {
          this.active = false;
          return;
        }
        // In a boss battle the first creature can absorb the shot and end it.
        if (GameScene.instance.isBossBattle()) {
          if (GameScene.instance.creatures[0].hitByShot(travelX, travelY, this.lane, this.flipped, args[1] != 0))
          {
            this.active = false;
            return;
          }
        }
        if (rx > GameCanvas.screenWidth) {
          active = false;
        }
        if (rx < -GameScene.instance.sprites[4].width) {
          active = false;
        }
        // Floor line in screen pixels: level height minus camera y, minus 64 and the current
        // shake. The shot ends when its sprite bottom passes it.
        int highMark = (GameScene.levelHeight >> 8) - (Stage.current.cameraY >> 8) - 64 - Stage.current.shakeOffset;
        if (ry + GameScene.instance.sprites[4].height > highMark) {
          active = false;
        }
        GameScene.instance.sprites[4].draw(g, 0, rx, ry);
        
        break;
      }
    case 3: 
      {
        // Horizontal speed is 80 units per tick, a third of the knife's.
        travelX = posX + age * 80 * (args[0]==0?-1:1);
        // Shifting age by 80 centres the parabola, so the bomb rises for 80 ticks and then falls.
        // At age 0 the squared term is 6400, which is 25 pixels below the peak.
        age -= 80;
        // Throwing to a higher lane uses a peak 134 pixels (34304) above the start row instead of
        // 70 pixels (17920).
        if (lane < args[1])
        {
          travelY = posY - 34304 + age * age;
        }
        else
        {
          travelY = posY - 17920 + age * age;
        }
        int rx = travelX - GameScene.instance.cameraX;
        int ry = travelY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        // Baseline of the target lane in pixels; once the bomb falls below it, an explosion is
        // spawned there from the pool and the bomb ends.
        int rowY = (1 - args[1] << 6) + 100;
        if (travelY >> 8 > rowY)
        {
          Projectile p = Stage.current.getFreeParticle();
          if (p != null) {
            p.initExplosion(travelX, args[1]);
          }
          active = false;
          return;
        }
        int time = GameScene.instance.gameTime - startFrame;
        
        int frame = (time >> 5) & 0x3;
        
        GameScene.instance.sprites[12].draw(g, frame, rx - 16, ry - 16);
        
        break;
      }
    case 4: 
      {
        // Age in ticks; the blast's effects fire only when it is 0, so the hits apply once, and
        // only if render runs on the same tick as initExplosion.
        int timeFrame = GameScene.instance.gameTime - startFrame;
        if (timeFrame == 0)
        {
          Stage.current.spawnSparks(posX, lane);
          Stage.current.blastHitsLargo(posX, lane);
          Stage.current.blastHitsGrunts(posX, posY, lane);
          if (GameScene.instance.isBossBattle()) {
            GameScene.instance.creatures[0].hitByBlast(posX, lane);
          }
        }
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        // One frame every 32 ticks; the explosion ends after the last frame of sprite 13.
        int frame = (timeFrame >> 5);
        if (frame >= GameScene.instance.sprites[13].frameCount)
        {
          active = false;
          return;
        }
        GameScene.instance.sprites[13].draw(g, frame, rx - 30, ry - 71 + 1);
        
        break;
      }
    case 5: 
      {
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        int timeFrame = GameScene.instance.gameTime - startFrame;
        
        // Smoke runs twice as fast as the explosion, one frame per 16 ticks.
        int frame = (timeFrame >> 4);
        if (frame >= GameScene.instance.sprites[49].frameCount)
        {
          active = false;
          return;
        }
        GameScene.instance.sprites[49].draw(g, frame, rx - 11, ry - 11);
        
        break;
      }
    case 6: 
      {
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        // Only this screen animates the drop; elsewhere the pickup stays where it spawned.
        if (GameEngine.screenId == 33554432) {
          if (args[2] < 8)
          {
            // Moves down half of frameStep pixels per frame while the counter climbs by the same
            // amount, until the counter reaches 8.
            posY += (frameStep << 8) / 2;
            
            args[2] += frameStep / 2;
          }
          else
          {
            // Pins the pickup 8 pixels above the row, 16 below its spawn point, so any overshoot
            // is removed.
            posY = (1 - lane << 6) + 100;
            
            posY -= 8;
            posY <<= 8;
          }
        }
        GameScene.instance.sprites[50].draw(g, args[0], rx - 8, ry - 8 - 1);
        
        break;
      }
    case 7: 
    case 9: 
      {
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        GameScene.instance.sprites[53].draw(g, 0, rx, ry - height + 1);
        // breakOpen sets args[4] to 2; this draws one white frame, counts down to 1 and ends the
        // box. While args[4] is 0 the box is drawn plainly.
        if (args[4] != 0)
        {
          g.setColor(16777215);
          g.fillRect(rx, ry - height + 1, width, height);
          
          args[4] -= 1;
          if (args[4] == 1) {
            active = false;
          }
        }
        break;
      }
    case 8: 
      {
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        // Height is already doubled, so these two draws place the sprites at the top and at the
        // middle of the double box.
        GameScene.instance.sprites[53].draw(g, 0, rx, ry - height / 2 - height / 2 + 1);
        GameScene.instance.sprites[53].draw(g, 0, rx, ry - height / 2 + 1);
        if (args[4] != 0)
        {
          g.setColor(16777215);
          g.fillRect(rx, ry - height + 1, width, height);
          
          args[4] -= 1;
          if (args[4] == 1) {
            active = false;
          }
        }
        break;
      }
    case 10: 
      {
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        GameScene.instance.sprites[55].draw(g, 0, rx, ry - height + 1);
        
        break;
      }
    case 12: 
      {
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        
        boolean p = false;
        // The gondola moves only when none of the three flags is set, args[4] is 0 and the stage's
        // last event is neither 14 nor 3.
        if ((inputFlag == false) && (glimmer == false) && (touchFlag == false) && (args[4] == 0) && (Stage.current.lastEvent != 14) && (Stage.current.lastEvent != 3)) {
          // Pixels travelled from the start x are compared with the limit; once reached, speed is
          // zeroed so it never moves again.
          if ((posX >> 8) - args[1] < args[2])
          {
            posX += frameStep * args[0] / 5;
            
            p = true;
          }
          else
          {
            args[0] = 0;
          }
        }
        // Off-screen gondolas skip drawing and debris, but movement above has already been
        // applied.
        if (rx > GameCanvas.screenWidth) {
          break;
        }
        if (rx + width < 0) {
          break;
        }
        if (p)
        {
          // Debris x is a random point from a sixth of the width to two thirds of it across the
          // gondola, and y is 4 pixels (1024) below its position.
          int debrisX = posX + (width / 6 << 8) + Math.abs(GameScene.random.nextInt() % (width / 2 << 8));
          
          int debrisY = this.posY + 1024;
          // nextInt() % 3 lies in -2..2, so debris is spawned in about a third of moving frames,
          // and only if the pool has a free slot.
          if (GameScene.random.nextInt() % 3 == 0)
          {
            Projectile pm = Stage.current.getFreeParticle();
            if (pm != null) {
              pm.initDebris(debrisX, debrisY);
            }
          }
        }
        GameScene.instance.sprites[63].draw(g, 0, rx, ry - height);
        if (args[4] != 0)
        {
          int sx = rx + width / 2;
          int mx = GameScene.instance.sprites[79].width / 2;
          // The marker bobs with the cosine of age, scaled down by 50.
          int msu = GameScene.cosFixed(GameScene.instance.gameTime - startFrame);
          msu = msu / 50;
          GameScene.instance.sprites[79].draw(g, 0, sx - mx, ry - height - msu);
        }
        break;
      }
    case 13: 
      {
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        // args[0] = 0 shows the active state: two frames alternating every 16 ticks plus a bobbing
        // marker one and a half heights above the base.
        if (args[0] == 0)
        {
          int time = GameScene.instance.gameTime - startFrame;
          int frame = (time >> 4) % 2;
          
          GameScene.instance.sprites[64].draw(g, frame, rx, ry - height + 1);
          
          int sx = rx + width / 2;
          int mx = GameScene.instance.sprites[79].width / 2;
          int msu = GameScene.cosFixed(GameScene.instance.gameTime - startFrame);
          msu = msu / 50;
          GameScene.instance.sprites[79].draw(g, 0, sx - mx, ry - height * 3 / 2 - msu);
        }
        else
        {
          GameScene.instance.sprites[64].draw(g, 0, rx, ry - height + 1);
        }
        break;
      }
    case 14: 
      {
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        int timeFrame = GameScene.instance.gameTime - startFrame;
        
        int frame = (timeFrame >> 5);
        // One frame per 32 ticks; when the animation ends a raindrop also lowers the stage's
        // raindrop count.
        if (frame >= GameScene.instance.sprites[70].frameCount)
        {
          this.active = false;
          if (args[0] == 0) {
            Stage.current.rainDrops -= 1;
          }
          return;
        }
        GameScene.instance.sprites[70].draw(g, frame, rx, ry - height);
        
        break;
      }
    case 15: 
      {
        // On this screen an unpaused scroll moves the bullet's origin too, so it keeps its place
        // in the scrolling level.
        if ((!GameScene.instance.paused) && 
        
          (GameEngine.screenId == 67108864)) {
          posY += LevelScene.current.scrollDeltaY;
        }
        int tempX = args[0];
        int tempY = args[1];
        
        // Velocity in args is per tick, so the position is origin plus age times velocity.
        travelX = posX + age * tempX;
        travelY = posY + age * tempY;
        
        int rx = travelX - GameScene.instance.cameraX;
        int ry = travelY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        // On this screen the bullet ends on the player or the roof; elsewhere it ends on hazards,
        // on rectangles and when past the level's horizontal limits.
        if (GameEngine.screenId == 134217728)
        {
          if (ChaseLevel.current.collidesWithPlayer(rx, ry, GameScene.instance.sprites[4].width, GameScene.instance.sprites[4].height))
          {
            active = false;
            return;
          }
          if (ChaseLevel.current.collidesWithRoof(rx, ry, GameScene.instance.sprites[4].width, GameScene.instance.sprites[4].height))
          {
            active = false;
            return;
          }
        }
        else
        {
          if (LevelScene.current.hitsHazard(rx, ry, GameScene.instance.sprites[4].width, GameScene.instance.sprites[4].height))
          {
            active = false;
            return;
          }
          if (LevelScene.current.hitsRect(rx, ry, GameScene.instance.sprites[4].width, GameScene.instance.sprites[4].height))
          {
            active = false;
            return;
          }
          if (travelX < LevelScene.leftLimit)
          {
            active = false;
            return;
          }
          if (travelX > LevelScene.rightLimit)
          {
            active = false;
            return;
          }
        }
        int frame = 0;
        GameScene.instance.sprites[4].draw(g, frame, rx, ry);
        // Drawn before the off-screen tests; it ends one sprite beyond the top or bottom edge, or
        // 50 pixels past the sides.
        if (ry > GameCanvas.screenHeight) {
          active = false;
        }
        if (ry < -GameScene.instance.sprites[4].height) {
          active = false;
        }
        if (rx > GameCanvas.screenWidth + 50) {
          active = false;
        }
        if (rx < -GameScene.instance.sprites[4].width - 50) {
          active = false;
        }
        break;
      }
    case 16: 
      {
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        // The two base sprites alternate frames every 64 ticks.
        int time = GameScene.instance.gameTime - startFrame;
        
        int frame = (time >> 6) % 2;
        
        GameScene.instance.sprites[88].draw(g, frame, rx - 2 - 4, ry - height);
        GameScene.instance.sprites[88].draw(g, frame, rx + width / 2 + 2 - 4, ry - height);
        
        // The upper parts bob with cos(age * 2) >> 7, independent of the base animation.
        int py = ry + (GameScene.cosFixed(age * 2) >> 7);
        
        GameScene.instance.sprites[75].draw(g, 0, rx - 2, py - height);
        GameScene.instance.sprites[75].draw(g, 0, rx + width / 2 + 2, py - height);
        
        time = GameScene.instance.gameTime - startFrame;
        
        // The centre sprite climbs in three 5-pixel steps, moving every 32 ticks and repeating.
        frame = (time >> 5) % 3;
        
        GameScene.instance.sprites[87].draw(g, 0, rx + width / 2 - GameScene.instance.sprites[87].width / 2, py - height + 25 - frame * 5);
        
        break;
      }
    case 17: 
      {
        // Docks end once they sit more than two screen heights below the level camera.
        if (posY > LevelScene.current.cameraY + (GameCanvas.screenHeight << 8) * 2)
        {
          this.active = false;
          return;
        }
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        // A single-piece dock picks its sprite by comparing its x with half the span between the
        // level limits.
        int mid = (LevelScene.rightLimit - LevelScene.leftLimit) / 2;
        if (posX < mid) {
          GameScene.instance.sprites[89].draw(g, 0, rx, ry);
        } else {
          GameScene.instance.sprites[76].draw(g, 0, rx, ry);
        }
        break;
      }
    case 18: 
      {
        if (posY > LevelScene.current.cameraY + (GameCanvas.screenHeight << 8) * 2)
        {
          this.active = false;
          return;
        }
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        // Each wider dock repeats sprite 76 pieces side by side and closes with sprite 89; pieces
        // after the first use frame 1.
        GameScene.instance.sprites[76].draw(g, 0, rx, ry);
        GameScene.instance.sprites[89].draw(g, 0, rx + GameScene.instance.sprites[76].width, ry);
        
        break;
      }
    case 19: 
      {
        if (posY > LevelScene.current.cameraY + (GameCanvas.screenHeight << 8) * 2)
        {
          this.active = false;
          return;
        }
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        GameScene.instance.sprites[76].draw(g, 0, rx, ry);
        GameScene.instance.sprites[76].draw(g, 1, rx + GameScene.instance.sprites[76].width, ry);
        GameScene.instance.sprites[89].draw(g, 0, rx + GameScene.instance.sprites[76].width * 2, ry);
        
        break;
      }
    case 20: 
      {
        if (posY > LevelScene.current.cameraY + (GameCanvas.screenHeight << 8) * 2)
        {
          this.active = false;
          return;
        }
        int rx = posX - GameScene.instance.cameraX;
        int ry = this.posY - GameScene.instance.cameraY;
        
        rx >>= 8; ry >>= 8;
        GameScene.instance.sprites[76].draw(g, 0, rx, ry);
        GameScene.instance.sprites[76].draw(g, 1, rx + GameScene.instance.sprites[76].width, ry);
        GameScene.instance.sprites[76].draw(g, 1, rx + GameScene.instance.sprites[76].width * 2, ry);
        GameScene.instance.sprites[89].draw(g, 0, rx + GameScene.instance.sprites[76].width * 3, ry);
      }
    }
  }
  
  /**
   * Tests a screen-pixel rectangle against this object and returns its kind on overlap, else -1.
   * Only pickups, boxes, cans and time bombs can be hit; every other kind and any inactive object
   * returns -1.
   */
  public final int checkCollision(int ex, int ey, int ew, int eh)
  {
    if (!this.active) {
      return -1;
    }
    boolean p = false;
    int h;
    switch (this.kind)
    {
    // Pickups use a 16-pixel square centred on their position, matching how render draws them.
    case 6: 
      int rx = this.posX - GameScene.instance.cameraX;
      int ry = this.posY - GameScene.instance.cameraY;
      
      rx >>= 8; ry >>= 8;rx -= 8; ry -= 8;
      if (GameScene.rectsOverlap(ex, ey, ew, eh, rx, ry, 16, 16)) {
        p = true;
      }
      if (!p) {
        break;
      }
      return this.kind;
    case 7: 
    case 9: 
    case 8: 
    case 10: 
      // Boxes, cans and time bombs sit with their bottom edge on posY, so the rectangle spans
      // height pixels upward.
      h = this.posX - GameScene.instance.cameraX >> 8;
      int v = this.posY - GameScene.instance.cameraY >> 8;
      if (GameScene.rectsOverlap(ex, ey, ew, eh, h, v - this.height, this.width, this.height)) {
        p = true;
      }
      if (!p) {
        break;
      }
      return this.kind;
    case 13: 
      h = this.posX - GameScene.instance.cameraX >> 8;
      v = this.posY - GameScene.instance.cameraY >> 8;
      if (GameScene.rectsOverlap(ex, ey, ew, eh, h, v - this.height, this.width, this.height)) {
        p = true;
      }
      if (!p) {
        break;
      }
      return this.kind;
    }
    return -1;
  }
  
  /**
   * Breaks a box when the hero faces it, stands on its lane and is close enough, then starts its
   * flash and spawns up to three pickups. d = 0 means facing left and d = 1 facing right, and
   * heroMidX is fixed-point.
   */
  public final boolean breakOpen(int heroMidX, int arg, int d)
  {
    boolean b = false;
    // Uses the box edge nearer the hero: the right edge when the box lies to the hero's left.
    int farAhead = this.posX;
    if (this.posX < heroMidX) {
      farAhead += (this.width << 8);
    }
    int diff = farAhead - heroMidX;
    // Facing left flips the sign, so the distance is positive for a box ahead either way.
    if (d == 0) {
      diff = -diff;
    }
    // Subtracts 16 fixed-point units, about a sixteenth of a pixel. Example: hero at 100 px facing
    // right and box at 120 px gives 5104, or 19 pixels, which is under 36 and counts as a hit.
    diff -= 16;
    int tx = diff >> 8;
    // A box behind the hero is never broken.
    if ((farAhead > heroMidX) && (d == 0)) {
      return false;
    }
    if ((farAhead < heroMidX) && (d == 1)) {
      return false;
    }
    if (arg == this.lane) {
      b = tx < 36;
    }
    if (!b) {
      return b;
    }
    // Starts the one-frame white flash handled in render, after which the box ends.
    this.args[4] = 2;
    if (this.args[0] != -1)
    {
      int midX;
      // On this screen, a pickup of frame 1 or 3 whose box centre is listed in lifeTakenAt is not
      // spawned. The method returns at once, so slots 1 and 2 are skipped too.
      if ((GameEngine.screenId == 33554432) && (
      
        (this.args[0] == 3) || 
        (this.args[0] == 1))) {
        for (int i = 0; i < Stage.current.lifeTakenAt.length; i++) {
          if (Stage.current.lifeTakenAt[i] == this.posX + (this.width << 8) / 2) {
            return b;
          }
        }
      }
      Projectile p = Stage.current.getFreeParticle();
      if (p != null)
      {
        midX = this.posX + (this.width << 8) / 2;
        
        p.initBonus(midX, this.lane, this.args[0], this.args[3]);
      }
    }
    // Each further pickup is spawned half a box width further right than the one before.
    if (this.args[1] != -1)
    {
      Projectile p = Stage.current.getFreeParticle();
      if (p != null)
      {
        int midX = this.posX + (this.width << 8) / 2;
        midX += (this.width << 8) / 2;
        p.initBonus(midX, this.lane, this.args[1], this.args[3]);
      }
    }
    if (this.args[2] != -1)
    {
      Projectile p = Stage.current.getFreeParticle();
      if (p != null)
      {
        int midX = this.posX + (this.width << 8) / 2;
        midX += (this.width << 8) / 2;
        midX += (this.width << 8) / 2;
        p.initBonus(midX, this.lane, this.args[2], this.args[3]);
      }
    }
    return b;
  }
}
