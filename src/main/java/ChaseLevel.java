/*
 * Runs a vertically scrolling stage in which the camera follows a sampled curve upward while the
 * player moves freely inside the visible area, with positions in 8.8 fixed point. Each frame
 * runFrame moves the camera from the accumulated progress and draws the tiles and projected marker
 * objects, caching their screen boxes. It then advances the scripted phases and the player
 * physics, tests collisions against those cached boxes, and draws enemies, player, particles and
 * HUD. updateLevel spawns table entries as the camera passes their y, starts the finish sequence
 * when the camera reaches the top, and handles death and respawn through resetState. markTime is
 * shared by the damage cooldowns, the death timing and the finish animation, and each of them
 * restamps it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Level 5: a chase stage. The camera follows a path sampled from a
 * CurveSampler while the player steers freely on screen with the D-pad.
 * Enemies and pickups are spawned from the stage's LevelLoader tables.
 */
public final class ChaseLevel extends GameScene {

    // progress along the camera path
    private int progress;
    // progress at which the checkpoint is reached
    private int checkpointProgress = 11500;
    // checkpoint reached: restarts resume at checkpointProgress and late spawns are skipped
    private boolean checkpointReached;

    /**
     * Sampled with a parameter from 0 to 2^20; each sample gives an x,y pair in pixels, which
     * callers shift left by 8 into fixed point.
     */
    private CurveSampler cameraPath;

    // start angle of the arc drawn around the player (fixed point)
    private int wheelAngle;
    // rotation phase of the lines drawn around the player (fixed point)
    private int animPhase;

    // y positions of collected extra lives; these are not spawned again
    private int[] collectedItems;

    // player state:
    //    0 = playing
    //    1 = destroyed (explosion, then respawn while lives remain)
    private int state;

    // true while a scripted phase controls the player
    private boolean inAnimation;
    // scripted phase for inAnimation:
    //     1 = move up into the screen at the start
    //     2 = fly to the goal marker and stop on it
    //     3 = finish at the goal
    private int phase;

    // current tilt, eased toward targetTilt (fixed point)
    private int tilt;
    // tilt requested by the steering input
    private int targetTilt;

    // player velocity (fixed point)
    public int velocityX;
    /**
     * Velocities are fixed-point pixels per 256 time units, and each step adds (velocity*dt)>>8.
     * For example, 0xA000 at dt 16 moves 2560, which is 10 pixels.
     */
    public int velocityY;
    // camera movement during the last frame; -1 until the camera first moves
    public int scrollDeltaX;
    /**
     * scrollDeltaY is added to playerY every frame, so the player keeps its screen position while
     * the camera climbs.
     */
    public int scrollDeltaY;

    // remaining hit-flash frames (sprite swaps to 98..)
    private int hitFlash;

    // screen positions of the roofs drawn at the markers, cached while drawing for hit tests
    public int[] roofX;
    /**
     * Indexed like the tile layer's markers (32 slots) and rewritten by every drawLevelObjects
     * call; the collision tests read whatever the latest draw stored.
     */
    public int[] roofY;

    // spawn tables of the current stage
    public LevelLoader levelData;

    // self reference
    public static ChaseLevel current;

    /**
     * The argument is ignored; registering the object in both static slots means
     * GameScene.instance and ChaseLevel.current refer to the same scene.
     */
    public ChaseLevel(int unused) {
        GameScene.instance = this;
        current = this;
    }

    public final void initLevel(int id) {
        level = id;
        gameTime = 0;

        // Ten slots, with zero meaning empty. The list is created only here, so it survives
        // resetState and spawnPickups can keep skipping extra lives already taken.
        collectedItems = new int[10];
        for (int i = 0; i < collectedItems.length; i++) collectedItems[i] = 0;

        roofX = new int[32];
        roofY = new int[32];

        // load the level-5 tile layer; cell count times cell size gives the
        // level size in fixed-point pixels.
        tileLayer = new TileLayer();
        // Exceptions from loading are discarded and setup continues.
        try {
            tileLayer.load("/lev5.bin", 0, false);
        } catch (Exception ignored) {
        }
        // For example, 20 cells of 16 pixels give 320 pixels, stored as 320<<8 = 81920.
        GameScene.levelWidth = (tileLayer.cellsWide[0] * tileLayer.pixelWidth[0]) << 8;
        GameScene.levelHeight = (tileLayer.cellsHigh[0] * tileLayer.pixelHeight[0]) << 8;

        cameraPath = new CurveSampler();
        cameraPath.setPoints(CurveSampler.defaultPoints);

        // The tunes are loaded up front; later play calls pass load again with the same name and
        // use its result as the handle.
        MusicPlayer.getInstance().load("/ChaseTuneSP");
        MusicPlayer.getInstance().load("/FinishGoodSP");
        MusicPlayer.getInstance().load("/FinishBadSP");
    }

    public final void resetState() {
        // Called from updateLevel on each respawn. It rebuilds per-attempt state, while
        // collectedItems and checkpointReached carry over.
        super.resetState();

        playerHealth = 8;
        maxHealth = 8;
        state = 0;
        progress = 0;
        hitFlash = 0;

        inAnimation = false;
        scrollDeltaX = -1;
        scrollDeltaY = -1;

        // starting camera at the bottom of the level, player below the curve's start point.
        cameraX = GameScene.levelWidth / 2 - (GameCanvas.screenWidth / 2 << 8);
        cameraY = GameScene.levelHeight - (GameCanvas.screenHeight << 8);
        playerX = (cameraPath.sample(0)[0] << 8);
        playerY = (cameraPath.sample(0)[1] << 8)
                   + ((GameCanvas.screenHeight << 8) / 2)
                   + 13312;

        velocityX = 0;
        velocityY = 0;

        if (checkpointReached) {
            progress = checkpointProgress;
            // Maps progress onto the 2^20 curve range, with 28000 progress units covering the
            // whole path; 11500 gives 11500*1048576/28000 = 430665. The camera is set to the raw
            // path point, and moveCamera re-centers and clamps it on the next frame. The player is
            // placed a full screen below it.
            int st = (int) ((progress * 1048576L) / 28000);
            cameraX = cameraPath.sample(st)[0] << 8;
            cameraY = cameraPath.sample(st)[1] << 8;
            playerX = cameraX;
            playerY = cameraY + (GameCanvas.screenHeight << 8);
        }

        // A fresh LevelLoader clears every spawned flag in column 7, so enemies can appear again
        // after a respawn. The checkpoint filter in updateLevel keeps entries with y above 3330
        // out.
        levelData = null;
        levelData = new LevelLoader(level);

        initParticles();
        initCopters();
        spawnPickups();

        // Every start or restart begins in scripted phase 1, which blocks steering and stops
        // progress until the player has climbed into view.
        setPhase(1);
    }

    // takes damage
    private void damage(int amount) {
        // hitFlash is set even when no health is lost, so blocked hits still flash the sprite for
        // three drawn frames.
        if (!invulnerable && !winning) playerHealth -= amount;
        hitFlash = 3;
    }

    public final int runFrame(Graphics g, int dt) {
        // Codes from GameScene's frame are passed straight through before any of this scene's work
        // runs.
        int out = super.runFrame(g, dt);
        if (out == 0x01000000) return 0x01000000;
        if (out == 0x10000000) return 0x10000000;

        // Order matters here. The camera moves before anything is drawn, and drawLevelObjects
        // fills roofX/roofY before updatePhysics tests against them. Each later draw call layers
        // on top of the earlier ones.
        if (sceneState == 2) {
            moveCamera(dt);
            drawBackground(g);
            updateLevel();
            updateAnimation(dt);
            int physStatus = updatePhysics(dt);
            drawCopters(g, dt);
            drawPlayer(g, dt);
            drawParticles(g, dt);
            drawHud(g, 4, 4);

            if (losing) drawGameOver(g);
            else if (failedShown) drawFailed(g);

            if (paused) drawPauseMenu(g);
            if (physStatus == 0x01000000) return 0x01000000;
        }
        return 0;
    }

    // ---- draw level background ----

    private void drawBackground(Graphics g) {
        // Tiles are drawn at the negated camera pixel position, so the layer scrolls opposite to
        // the camera.
        tileLayer.draw(g, 0, -(cameraX >> 8), -(cameraY >> 8));
        drawLevelObjects(g);
    }

    private void moveCamera(int dt) {
        if (paused) return;

        // The camera does not move while destroyed, so the screen stays on the crash until
        // respawn.
        if (state == 1) return;

        int prevCamX = cameraX;
        int prevCamY = cameraY;

        // Progress only grows outside scripted phases, so the camera holds still during phase 1
        // and the finish sequence.
        if (!inAnimation) progress += dt;

        long st = (progress * 1048576L) / 28000;
        // Parameter values past 2^20 are clamped to 2^20-1, so sampling stays inside the curve
        // once progress passes 28000.
        if (st > 1048576) st = 1048575;

        int[] s = null;
        s = cameraPath.sample((int) st);
        cameraX = s[0] << 8;
        cameraY = s[1] << 8;

        // center screen
        cameraX -= (GameCanvas.screenWidth << 8) / 2;
        cameraY -= (GameCanvas.screenHeight << 8) / 2;

        // The horizontal clamp keeps the view within the level. The top clamp is half a tile cell,
        // and updateLevel treats reaching it as arriving at the finish.
        if (cameraX < 0) cameraX = 0;
        if (cameraX > GameScene.levelWidth - (GameCanvas.screenWidth << 8))
            cameraX = GameScene.levelWidth - (GameCanvas.screenWidth << 8);

        if (cameraY < (tileLayer.pixelHeight[0] << 8) / 2) cameraY = (tileLayer.pixelHeight[0] << 8) / 2;
        if (cameraY > GameScene.levelHeight - (GameCanvas.screenHeight << 8))
            cameraY = GameScene.levelHeight - (GameCanvas.screenHeight << 8);

        // first-frame guard
        if (scrollDeltaX != -1) {
            scrollDeltaX = cameraX - prevCamX;
            scrollDeltaY = cameraY - prevCamY;
        } else {
            scrollDeltaX = 0;
        }
    }

    /**
     * Each marker is drawn as five layered planes pushed outward from the screen center by factors
     * from 34/34 to 46/34. Only the top plane's position is stored for collisions.
     */
    private void drawLevelObjects(Graphics g) {
        Sprite spr;
        for (int i = 0; i < tileLayer.markerCount; i++) {
            // Marker coordinates are used directly as screen pixels, with a 4,3 offset and no
            // camera subtraction.
            int x = tileLayer.markerX[i] + 4;
            int y = tileLayer.markerY[i] + 3;

            int halfW = sprites[28].width / 2;
            int halfH = sprites[28].height / 2;
            int cx = x + halfW;
            int cy = y + halfH;

            for (int plane = 0; plane < 5; plane++) {
                int px = cx - GameCanvas.screenWidth / 2;
                int py = cy - GameCanvas.screenHeight / 2;
                // For example, a center 68 pixels right of screen center lands at 68*37/34 = 74 on
                // plane 1 and at 68*46/34 = 92 on plane 4.
                px = px * (34 + plane * 3) / 34;
                py = py * (34 + plane * 3) / 34;
                px += GameCanvas.screenWidth / 2;
                py += GameCanvas.screenHeight / 2;

                switch (plane) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // planes 0-3: side pieces facing away from the screen center
                        if (px > GameCanvas.screenWidth / 2) {
                            spr = sprites[43 + plane];
                            spr.draw(g, 0, px - halfW, py - halfH);
                        }
                        if (px < GameCanvas.screenWidth / 2) {
                            spr = sprites[39 + plane];
                            spr.draw(g, 0, px - halfW + 64, py - halfH);
                        }
                        // Vertical pieces work the same way: 35.. below center, and 31.. above
                        // center shifted 64 pixels down.
                        if (py > GameCanvas.screenHeight / 2) {
                            spr = sprites[35 + plane];
                            spr.draw(g, 0, px - halfW, py - halfH);
                        }
                        if (py < GameCanvas.screenHeight / 2) {
                            spr = sprites[31 + plane];
                            spr.draw(g, 0, px - halfW, py - halfH + 64);
                        }
                        break;
                    case 4:
                        // draw the marker sprite and cache its top-left
                        // screen position for the hit tests
                        spr = sprites[28];
                        spr.draw(g, 0, px - halfW, py - halfH);
                        roofX[i] = px - halfW;
                        roofY[i] = py - halfH;
                        break;
                }
            }
        }
    }

    // player vs live enemies that are not already hit
    private boolean checkEnemyCollision() {
        if (invulnerable) return false;
        // Scans the eight enemy slots; enemies whose kind is 1 have already hit the player and are
        // ignored.
        for (int i = 0; i < 8; i++) {
            if (!copters[i].alive) continue;
            if (copters[i].kind == 1) continue;

            // Both rects are in screen pixels. The enemy box is offset by -31,-25 then +3,+8 from
            // its position and is 15x33; the player box is 11x26 near the usual player origin.
            int ex = copters[i].x - cameraX >> 8;
            int ey = copters[i].y - cameraY >> 8;
            ex -= 31;
            ey -= 25;

            if (GameScene.rectsOverlap((playerX - cameraX >> 8) - 10 + 3, (playerY - cameraY >> 8) - 15 + 8,
                    11, 26,
                    ex + 3, ey + 8, 15, 33)) {
                // Damage is limited to once per 50 ticks of markTime. Velocity is reversed as a
                // bounce, and a stationary player is pushed by 100 times the camera's vertical
                // delta instead.
                if (gameTime - markTime > 50) {
                    damage(2);
                    markTime = gameTime;
                    velocityX *= -1;
                    velocityY *= -1;
                    if (velocityY == 0 && velocityX == 0) velocityY -= scrollDeltaY * 100;
                }

                // modes 13 and 14 are not marked as hit
                if (copters[i].mode != 13 && copters[i].mode != 14) {
                    copters[i].hitTime = gameTime;
                    copters[i].kind = 1;
                }
                // Returns at the first overlapping enemy, so at most one enemy is handled per
                // frame.
                return true;
            }
        }
        return false;
    }

    private boolean checkRoofCollision() {
        // Uses the roof boxes cached by the latest draw; scripted phases never take roof hits.
        if (invulnerable || inAnimation) return false;

        for (int i = 0; i < tileLayer.markerCount; i++) {
            int ix = roofX[i];
            int iy = roofY[i];
            int px = playerX - cameraX >> 8;
            int py = playerY - cameraY >> 8;
            int pwL = px - 10;
            int pwT = py - 15;

            // Hits are rate-limited to one per 30 ticks of markTime, which checkEnemyCollision
            // also restamps.
            if (gameTime - markTime > 30 && GameScene.rectsOverlap(
                    pwL, pwT,
                    21, 34,
                    ix, iy, sprites[28].width, sprites[28].height)) {
                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Knive"), 1);
                markTime = gameTime;

                // figure which side of the roof hit the player box
                boolean onBottom = false;
                boolean onLeft = false;
                boolean onRight = false;
                if (GameScene.rectsOverlap(pwL, pwT, 21, 41,
                        ix, iy + sprites[28].height * 7 / 8,
                        sprites[28].width, sprites[28].height / 8)) {
                    onBottom = true;
                }
                if (GameScene.rectsOverlap(pwL, pwT, 21, 41,
                        ix, iy, sprites[28].width / 8, sprites[28].height)) {
                    onLeft = true;
                }
                if (GameScene.rectsOverlap(pwL, pwT, 21, 41,
                        ix + sprites[28].width * 7 / 8, iy,
                        sprites[28].width / 8, sprites[28].height)) {
                    onRight = true;
                }

                damage(1);
                // A bottom hit flips vertical speed and subtracts 100 times the camera's vertical
                // delta. Side hits only turn velocity that points into the roof.
                if (onBottom) {
                    velocityY *= -1;
                    velocityY -= scrollDeltaY * 100;
                }

                if (onLeft && velocityX > 0) velocityX *= -1;
                if (onRight && velocityX < 0) velocityX *= -1;
                return true;
            }
        }
        return false;
    }

    private boolean checkPickups() {
        // Scans all 60 particle slots for active kind-6 particles overlapping a 21x52 box at the
        // player origin.
        for (int i = 0; i < 60; i++) {
            if (!particles[i].active) continue;
            if (particles[i].kind != 6) continue;

            int px = playerX - cameraX >> 8;
            int py = playerY - cameraY >> 8;
            px -= 10;
            py -= 15;
            int ix = particles[i].posX - cameraX >> 8;
            int iy = particles[i].posY - cameraY >> 8;
            ix -= 8;
            iy -= 8;

            if (!GameScene.rectsOverlap(ix, iy,
                    particles[i].width, particles[i].height,
                    px, py, 21, 52)) continue;
            // A pickup the player cannot use is left active and checked again on later frames:
            // kind 0 when health is full, the others at three lives.
            if (particles[i].args[0] == 0 ? playerHealth == maxHealth : lives >= 3) continue;

            particles[i].active = false;
            // Kinds 1 and 3 both add a life and record the pickup's fixed-point y in the first
            // empty collectedItems slot; when all ten slots are used, nothing is recorded. Any
            // other kind is just removed.
            switch (particles[i].args[0]) {
                case 0: // health pickup
                    if (playerHealth == maxHealth) return false;
                    playerHealth = maxHealth;
                    MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Health"), 1);
                    return true;
                case 1: // extra life
                    if (lives >= 3) return false;
                    lives++;
                    for (int j = 0; j < collectedItems.length; j++) {
                        if (collectedItems[j] == 0) {
                            collectedItems[j] = particles[i].posY;
                            break;
                        }
                    }
                    MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Life"), 1);
                    return true;
                case 3: // extra life
                    if (lives >= 3) return false;
                    lives++;
                    for (int j = 0; j < collectedItems.length; j++) {
                        if (collectedItems[j] == 0) {
                            collectedItems[j] = particles[i].posY;
                            break;
                        }
                    }
                    MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Life"), 1);
                    return true;
            }
            return true;
        }
        return false;
    }

    // damages the player if the given screen rect overlaps the player's 21x41 box
    public final boolean collidesWithPlayer(int rx, int ry, int rw, int rh) {
        // Unlike the contact checks there is no markTime cooldown, so every overlapping call costs
        // one health point unless invulnerable.
        if (invulnerable) return false;
        int px = playerX - cameraX >> 8;
        int py = playerY - cameraY >> 8;
        px -= 10;
        py -= 15;
        if (GameScene.rectsOverlap(rx, ry, rw, rh, px, py, 21, 41)) {
            damage(1);
            return true;
        }
        return false;
    }

    // true if the given screen rect overlaps any marker sprite
    public final boolean collidesWithRoof(int rx, int ry, int rw, int rh) {
        // Reads the roof positions cached by the last drawLevelObjects call.
        for (int i = 0; i < tileLayer.markerCount; i++) {
            if (GameScene.rectsOverlap(rx, ry, rw, rh,
                    roofX[i], roofY[i], sprites[28].width, sprites[28].height)) return true;
        }
        return false;
    }

    // ---- per-frame update (steering + physics) ----

    private int updatePhysics(int dt) {
        if (paused) return 0;

        // Entering state 1 stamps markTime, which starts the smoke timing below and the respawn
        // delay in updateLevel.
        if (sceneState == 2 && playerHealth <= 0 && state != 1) {
            markTime = gameTime;
            playerHealth = 0;
            velocityX = 0;
            velocityY = 0;
            state = 1;
        }

        // Invulnerability ends 768 ticks after markTime unless god mode holds it on.
        if (invulnerable && !GameEngine.godMode) {
            if (gameTime - markTime > 768) invulnerable = false;
        }

        // targetTilt is rebuilt from input every frame, so it returns to zero whenever no
        // horizontal key is held.
        targetTilt = 0;

        boolean moveX = false;
        boolean moveY = false;

        if (state == 0) {
            // left / right steering with centering drift
            if (!inAnimation) {
                // Key 2 pushes left and key 4 pushes right; holding both applies both and leaves
                // the right tilt. Reversing uses the stronger 0x30000 rate (12288 per frame at dt
                // 16 against 8192), and speed is capped at 0xA000.
                if (GameCanvas.isHeld(2)) {
                    moveX = true;
                    targetTilt = -3072;
                    int accel = 0x20000;
                    if (velocityX > 0) accel = 0x30000;
                    int steer = (accel * dt) >> 8;
                    velocityX -= steer;
                    if (Math.abs(velocityX) > 0xA000) velocityX = -0xA000;
                }
                if (GameCanvas.isHeld(4)) {
                    moveX = true;
                    targetTilt = 3072;
                    int accel = 0x20000;
                    if (velocityX < 0) accel = 0x30000;
                    int steer = (accel * dt) >> 8;
                    velocityX += steer;
                    if (Math.abs(velocityX) > 0xA000) velocityX = 0xA000;
                }
                // Without input, speed decays by 0xAAAA*dt>>8 (2730 at dt 16) and stops at zero
                // instead of overshooting.
                if (!moveX) {
                    int damp = 0xAAAA;
                    int decay = (damp * dt) >> 8;
                    if (velocityX < 0) {
                        velocityX += decay;
                        if (velocityX > 0) velocityX = 0;
                    } else {
                        velocityX -= decay;
                        if (velocityX < 0) velocityX = 0;
                    }
                }
            }
            // The step applies during scripted phases too, where updateAnimation drives the
            // velocity.
            int moveStepX = (velocityX * dt) >> 8;
            playerX += moveStepX;

            // forward / back thrust
            if (!inAnimation) {
                // Key 8 thrusts up (negative y) and key 16 thrusts down, with the same rates and
                // cap as steering.
                if (GameCanvas.isHeld(8)) {
                    moveY = true;
                    int accel = 0x20000;
                    if (velocityY > 0) accel = 0x30000;
                    int thrust = (accel * dt) >> 8;
                    velocityY -= thrust;
                    if (-velocityY > 0xA000) velocityY = -0xA000;
                }
                if (GameCanvas.isHeld(16)) {
                    moveY = true;
                    int accel = 0x20000;
                    if (velocityY < 0) accel = 0x30000;
                    int thrust = (accel * dt) >> 8;
                    velocityY += thrust;
                    if (velocityY > 0xA000) velocityY = 0xA000;
                }
                if (!moveY) {
                    int decay = 0xAAAA;
                    int pull = (decay * dt) >> 8;
                    if (velocityY < 0) {
                        velocityY += pull;
                        if (velocityY > 0) velocityY = 0;
                    } else {
                        velocityY -= pull;
                        if (velocityY < 0) velocityY = 0;
                    }
                }
            }
            int moveStepY = (velocityY * dt) >> 8;
            playerY += moveStepY;
            // follow the camera scroll
            playerY += scrollDeltaY;

            if (!inAnimation) {
                // clamp to screen vertical band
                if (playerY < cameraY + 6656) {
                    playerY = cameraY + 6656;
                    velocityY = 0;
                }
                if (playerY > cameraY + ((GameCanvas.screenHeight - 39) << 8)) {
                    playerY = cameraY + ((GameCanvas.screenHeight - 39) << 8);
                    velocityY = 0;
                }

                // screen edges block horizontal velocity
                int screenX = playerX - cameraX >> 8;
                // The player is pushed back inside a 21-pixel margin on each side and loses
                // outward speed.
                if (screenX < 21) {
                    playerX += (21 - screenX) << 8;
                    if (velocityX < 0) velocityX = 0;
                }
                if (screenX > GameCanvas.screenWidth - 21) {
                    playerX += (GameCanvas.screenWidth - 21 - screenX) << 8;
                    if (velocityX > 0) velocityX = 0;
                }
            }

            // Pickups are checked before hazards and can be collected even while invulnerable.
            checkPickups();

            if (!invulnerable) {
                checkEnemyCollision();
                checkRoofCollision();
            }
        }

        // In the destroyed state, smoke puffs appear at random offsets of -23 to 24 pixels. They
        // come on about one frame in three for the first 50 ticks, then about one in five until
        // 384 ticks.
        if (state == 1) {
            int ox = Math.abs(GameScene.random.nextInt() % 48) - 23;
            int oy = Math.abs(GameScene.random.nextInt() % 48) - 23;
            ox <<= 8;
            oy <<= 8;
            if (gameTime - markTime < 50) {
                if (GameScene.random.nextInt() % 3 == 0) {
                    Projectile p = getFreeParticle();
                    if (p != null) p.initSmoke(playerX + ox, playerY + oy);
                }
            } else if (gameTime - markTime < 384) {
                if (GameScene.random.nextInt() % 5 == 0) {
                    Projectile p = getFreeParticle();
                    if (p != null) p.initSmoke(playerX + ox, playerY + oy);
                }
            }
        }
        // Every path returns 0.
        return 0;
    }

    // ---- drawing ----

    private void drawPlayer(Graphics g, int dt) {
        Sprite spr;

        // Nothing is drawn in the destroyed state; only the smoke particles show.
        if (state != 0) return;

        int px = playerX - cameraX >> 8;
        int py = playerY - cameraY >> 8;

        // Pose 0 is level, 1 is for leftward input and 2 for rightward input; hit frames use
        // sprites 98 to 100 with the same offset.
        int pose = 0;
        if (targetTilt < 0) pose = 1;
        if (targetTilt > 0) pose = 2;

        // offset sprite + player sprite; blinks while invulnerable is set
        if (sceneState == 2 && (!invulnerable || (gameTime & 0x20) == 0 || GameEngine.godMode)) {
            drawShadow(g);

            spr = null;
            if (hitFlash != 0) {
                // hitFlash counts down per drawn frame, so frames hidden by the blink do not use
                // it up.
                hitFlash--;
                spr = sprites[98 + pose];
            } else {
                spr = sprites[pose];
            }
            spr.draw(g, 0, px - 10, py - 15);
        }

        if (!paused) {
            // spin slows down during phase 3
            if (phase == 3) {
                int delta = (gameTime - markTime) / 2;
                if (delta > 600) {
                    delta = 600;
                    winning = true;
                }
                animPhase += (600 - delta) * dt;
            } else {
                animPhase += 600 * dt;
            }
        }

        // Only the low 8 bits of the integer phase are used as the angle index.
        int rotation = (animPhase >> 8) & 0xFF;

        // ease the tilt toward the target; it narrows the drawn ellipse
        tilt += (((targetTilt - tilt) * dt) >> 8) * 2;
        int bias = tilt >> 8;
        if (bias < 0) bias = -bias;
        int dist = 32 - bias;

        int cx = px;
        int cy = py;
        if (targetTilt < 0) cx -= 3;
        if (targetTilt > 0) cx += 3;

        // four rotating lines around the player
        for (int a = 0; a < 4; a++) {
            for (int b = 0; b < 1; b++) {
                int swayX = GameScene.sinFixed(rotation + (a << 6) + (b << 1)) * dist;
                int swayY = GameScene.cosFixed(rotation + (a << 6) + (b << 1)) * 32;
                swayX >>= 8;
                swayY >>= 8;
                g.setColor(b << 2, b << 2, b << 2);
                g.drawLine(cx, cy, cx + swayX, cy + swayY);
            }
        }

        // The arc start advances 2400*dt per frame (150 degrees at dt 16), reduced to 0..359
        // degrees for drawArc. Its 45-degree sweep shrinks by one degree per 10 ticks in phase 3.
        if (!paused) wheelAngle += 2400 * dt;
        int wheelWrap = wheelAngle >> 8;
        wheelWrap %= 360;
        int wheelLen = 45;
        if (phase == 3) {
            wheelLen = 45 - (gameTime - markTime) / 10;
            if (wheelLen < 0) wheelLen = 0;
        }
        g.setColor(0x00FFFFFF);
        // The ellipse is 2*dist wide and 64 tall around the shifted center, matching the line
        // lengths above.
        g.drawArc(cx - dist, cy - 32, dist * 2, 64, wheelWrap, wheelLen);
    }

    private void drawShadow(Graphics g) {
        Sprite spr;
        // sprite 30 drawn offset from the player; the offset shrinks to zero during phase 3
        int px = playerX - cameraX >> 8;
        int py = playerY - cameraY >> 8;

        // In phase 3 the offset shrinks one pixel per 8 ticks from 30, reaching 0 after 240 ticks.
        int offX = 30;
        int offY = 30;
        if (phase == 3) {
            int elapsed = gameTime - markTime;
            offX = 30 - elapsed / 8;
            offY = 30 - elapsed / 8;
            if (offX < 0) offX = 0;
            if (offY < 0) offY = 0;
        }

        spr = sprites[30];
        spr.draw(g, 0, px - 2 + offX, py - 3 + offY);
    }

    private void setPhase(int ph) {
        // Every phase change blocks input and progress until updateAnimation clears inAnimation.
        // Only phase 1 clears it.
        phase = ph;
        inAnimation = true;
    }

    private void updateAnimation(int dt) {
        int accel = 0;
        int steer = 0;
        if (paused) return;

        if (inAnimation) {
            switch (phase) {
                // Phase 1 accelerates upward by 0x5555*dt>>8 (1365 at dt 16) up to 0xA000. It
                // hands back control once playerY is no lower than 52 pixels above the screen
                // bottom.
                case 1: // move up into the screen
                    int warp = 0x5555;
                    int step = (warp * dt) >> 8;
                    velocityY -= step;
                    if (-velocityY > 0xA000) velocityY = -0xA000;
                    if (playerY > cameraY + (GameCanvas.screenHeight << 8) - 13312)
                        return;
                    inAnimation = false;
                    break;

                case 2:
                    // The goal is marker 0 projected with the plane-4 factor 46/34, as
                    // drawLevelObjects uses, then shifted to the sprite's horizontal middle and
                    // three quarters down. The player point tested is 10 and 26 pixels from its
                    // origin.
                    int gx = tileLayer.markerX[0] + 4;
                    int gy = tileLayer.markerY[0] + 3;
                    int mx = gx - GameCanvas.screenWidth / 2;
                    int my = gy - GameCanvas.screenHeight / 2;
                    mx = mx * 46 / 34;
                    my = my * 46 / 34;
                    mx += GameCanvas.screenWidth / 2;
                    my += GameCanvas.screenHeight / 2;
                    mx += sprites[28].width / 2;
                    my += (sprites[28].height * 3) / 4;

                    int hx = playerX - cameraX >> 8;
                    int hy = playerY - cameraY >> 8;
                    hx += 10;
                    hy += 26;

                    accel = 0x8000;
                    step = (accel * dt) >> 8;
                    steer = 0x8000;
                    int steerStep = (steer * dt) >> 8;

                    // Inside a box one third of the sprite's size from that point, both velocities
                    // brake toward zero by four times the step. Only when both reach zero is
                    // markTime restamped and phase 3 begun.
                    if (hx > mx && hx < mx + sprites[28].width / 3
                            && hy > my && hy < my + sprites[28].height / 3) {
                        int brake = steerStep * 4;
                        int brakeY = steerStep * 4;
                        if (velocityX > 0) {
                            velocityX -= brake;
                            if (velocityX < 0) velocityX = 0;
                        }
                        if (velocityX < 0) {
                            velocityX += brake;
                            if (velocityX > 0) velocityX = 0;
                        }
                        if (velocityY > 0) {
                            velocityY -= brakeY;
                            if (velocityY < 0) velocityY = 0;
                        }
                        if (velocityY < 0) {
                            velocityY += brakeY;
                            if (velocityY > 0) velocityY = 0;
                        }
                        if (velocityX != 0 || velocityY != 0) return;
                        // stopped on the goal: go to phase 3
                        markTime = gameTime;
                        phase++;
                        break;
                    }

                    // Otherwise each axis accelerates toward the goal by 0x8000*dt>>8, up to
                    // 0x3555, so the player homes in and may pass the goal before braking.
                    if (hx > mx) {
                        velocityX -= step;
                        if (-velocityX > 0x3555) velocityX = -0x3555;
                    } else {
                        velocityX += step;
                        if (velocityX > 0x3555) velocityX = 0x3555;
                    }
                    if (hy > my) {
                        velocityY -= step;
                        if (-velocityY > 0x3555) {
                            velocityY = -0x3555;
                            break;
                        }
                    } else {
                        velocityY += step;
                        if (velocityY > 0x3555) velocityY = 0x3555;
                    }
            }
        }
    }

    // ---- game flow: death, finish and spawns ----

    private void updateLevel() {
        if (paused) return;

        // Trace: death at T sets markTime to T. Just after T+256 the failed or game-over overlay
        // starts, and if failedShown was false, markTime is restamped. With lives left, the
        // respawn then runs 512 ticks later and costs one life.
        if (state == 1) {
            // death delay, then respawn while lives remain
            if (gameTime - markTime > 256) {
                if (lives > 0) {
                    if (!failedShown) {
                        markTime = gameTime;
                        failedShown = true;
                    }
                } else if (!losing) {
                    markTime = gameTime;
                    losing = true;
                }
            }
            if (gameTime - markTime > 512) {
                if (lives > 0) {
                    lives--;
                    resetState();
                } else {
                    losing = true;
                    return;
                }
            }
        }

        // Reaching the top camera clamp starts phase 2 once. inAnimation then stays true, so later
        // frames return here without spawning more enemies.
        if (cameraY <= (tileLayer.pixelHeight[0] << 8) / 2) {
            if (!inAnimation) {
                setPhase(2);
                MusicPlayer.getInstance().stopCurrent();
                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/FinishGoodSP"), 1);
            }
            return;
        }

        // The flag stays set through resetState, so respawns resume at checkpointProgress.
        if (!checkpointReached && progress >= checkpointProgress) checkpointReached = true;

        // enemy spawner - spawns each entry once the camera scrolls past it
        for (int i = 0; i < levelData.enPhaseCount; i++) {
            // Column 0 is the type, 1 the x and 2 the y in pixels, and 7 the spawned flag. Once
            // the checkpoint is reached, entries with y above 3330 are skipped; an entry spawns
            // once the camera's top edge rises above its y.
            if (checkpointReached && levelData.enPhaseData[i][2] > 3330) continue;
            if (levelData.enPhaseData[i][7] == 1) continue;
            if (levelData.enPhaseData[i][2] <= cameraY >> 8) continue;

            // The flag is set before a slot is requested, so an entry whose slot request fails, or
            // whose type is not handled, is not tried again.
            levelData.enPhaseData[i][7] = 1;
            Enemy proj = getFreeCopter();
            switch (levelData.enPhaseData[i][0]) {
                case 0x0D:
                case 0x0E:
                    if (proj != null) {
                        // Enemies appear 98 pixels above the table position (25088 = 98<<8).
                        proj.spawnAt(levelData.enPhaseData[i][1] << 8,
                                (levelData.enPhaseData[i][2] << 8) - 25088,
                                levelData.enPhaseData[i][0]);
                    }
                    break;
                case 0x01:
                    if (proj != null) {
                        proj.spawnLinked(levelData.enPhaseData[i][1] << 8,
                                (levelData.enPhaseData[i][2] << 8) - 25088,
                                levelData.enPhaseData[i][3],
                                levelData.enPhaseData[i][4],
                                levelData.enPhaseData[i][6],
                                levelData.enPhaseData[i][5]);
                    }
                    break;
            }
        }
    }

    // ---- helpers ----

    // spawns the stage's pickups, skipping extra lives already collected
    private void spawnPickups() {
        // collectedItems holds fixed-point y values, so the table y is shifted by 8 to compare.
        // Only collected lives are recorded, so health pickups return after every respawn. A
        // pickup whose slot request fails is skipped, not retried.
        for (int i = 0; i < levelData.piPhaseCount; i++) {
            boolean found = false;
            for (int j = 0; j < collectedItems.length; j++) {
                if (collectedItems[j] == (levelData.piPhaseData[i][2] << 8)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                Projectile p = getFreeParticle();
                if (p == null) continue;
                p.initBonusAt(levelData.piPhaseData[i][1] << 8,
                        levelData.piPhaseData[i][2] << 8,
                        levelData.piPhaseData[i][0]);
            }
        }
    }
}
