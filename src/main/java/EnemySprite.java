/*
 * Simulates and draws one enemy sprite whose behaviour depends on kind, which is set by one of
 * three spawn methods that must run before updateAndPaint. Each frame, updateAndPaint does one of
 * three things: it plays the death sequence, it culls a sprite that is far off screen, or it runs
 * AI or commanded steering, integrates velocity, handles the level limits, obstacles and other
 * sprites, and then draws. Obstacles are active particles of kinds 17 to 20 in LevelScene.current,
 * and other sprites are found through findEnemyHit, so collisions change shared level state as
 * well as this object. midX is static and shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemySprite {

    public boolean active;

    /**
     * Variant: spawnEnemyBoat, spawnPoliceBoat and spawnTouristBoat set 1, 2 and 3. Kinds 1, 2 and
     * 5 take the steering path in updateGround, while 3 only drifts sideways.
     */
    public int kind;

    /**
     * Behaviour state: updateAi runs 0 as idle, 1 as patrol, 2 as chase and 3 as retreat. Mode 4
     * means dying and stops movement, collisions and drawing.
     */
    public int mode;

    /**
     * Game time at spawn; a kind 2 sprite stops wandering and retreats once 1536 ticks have passed
     * since it.
     */
    private int spawnTime;

    // Positions and velocities are fixed point with 8 fractional bits.
    public int x;

    public int y;

    /**
     * At zero or below, the next updateAndPaint starts the dying sequence.
     */
    private int health;

    /**
     * Horizontal thrust per tick in the same fixed-point scale; applyDrag also uses it as the drag
     * step.
     */
    private int accel;

    /**
     * Vertical steering step, divided by the factor passed to steerUp and steerDown.
     */
    private int steerAccel;

    public int velX;

    public int velY;

    /**
     * Cap on the magnitude of velX in either direction.
     */
    private int maxVelX;

    /**
     * The target steerUp uses once grounded is 0; kind 2 switches it to -10880 after 1536 ticks.
     */
    private int targetVelY;

    /**
     * Stronger upward target that steerUp uses while grounded is still 1.
     */
    private int targetVelYUp;

    /**
     * Screen-relative y in fixed point that the sprite must rise above before grounded clears.
     */
    private int floorY;

    /**
     * 1 until steerUp finds the sprite above floorY, then 0; only spawnEnemyBoat sets it to 1.
     * avoidObstacles also reads it to pick the steerDown factor.
     */
    private int grounded;

    /**
     * Minimum ticks between shots in chase.
     */
    public int shotCooldown;

    public int lastShotTime;

    private int lastHitTime;

    /**
     * Time of the last edge damage, so clampToBounds damages at most once per 128 ticks.
     */
    private int lastEdgeHitTime;

    public int deathTime;

    /**
     * onHit sets this and updateGround clears it 64 ticks after the last hit. While it is set,
     * kind 2 can be damaged and touching a level limit hurts.
     */
    public boolean hurt;

    /**
     * For kind 1 this is re-rolled every frame in updateAi; for kind 2 it stays true until the
     * 1536-tick switch to retreat.
     */
    private boolean wandering;

    public boolean commanded;

    public int commandValue;

    /**
     * Set by the accelerate methods and cleared at the end of updateAi; if it is still false after
     * the mode behaviour, drag is applied.
     */
    private boolean moved;

    /**
     * In patrol and chase, true makes the next sideways move pick a direction from the side of
     * midX; false keeps going in lastDirection.
     */
    private boolean turning;

    /**
     * 1 after accelerateForward (+x), 0 after accelerateBack (-x).
     */
    private int lastDirection;

    /**
     * Flash frames still to draw; kind 2 keeps counting below zero to time its low-health
     * blinking.
     */
    private int flashFrames;

    /**
     * Middle x of the level limits, refreshed by resetDefaults and used to pick a side when
     * turning or dodging a kind 3 sprite.
     */
    private static int midX;

    /**
     * Shared tail of the kind 1 and kind 2 spawns. Stamping lastEdgeHitTime here blocks edge
     * damage for the first 128 ticks. Example: leftLimit 0 and rightLimit 51200 give midX 25600.
     */
    private void resetDefaults() {
        this.active = true;
        this.turning = true;
        this.commanded = false;
        this.moved = false;
        this.flashFrames = 0;
        this.commandValue = 0;
        this.spawnTime = GameScene.instance.gameTime;
        this.lastEdgeHitTime = GameScene.instance.gameTime;
        midX = (LevelScene.rightLimit - LevelScene.leftLimit) / 2 + LevelScene.leftLimit;
    }

    /**
     * Kind 1 starts in patrol or chase at even odds with health 8, so one 10-point hit from an
     * obstacle, a level limit or a kind 3 sprite destroys it.
     */
    public final void spawnEnemyBoat(int x, int y) {
        this.wandering = true;
        this.kind = 1;

        if(Math.abs(GameScene.random.nextInt() % 2) == 0)
            this.mode = 1;
        else
            this.mode = 2;

        this.shotCooldown = 256;
        // Backdating by half the cooldown lets the first chase shot come 128 ticks after spawn
        // instead of 256.
        this.lastShotTime = GameScene.instance.gameTime - this.shotCooldown / 2;
        this.x = x;
        this.y = y;
        // 204800 in total; at dt 16 one accelerateForward call adds 204800*16>>8 = 12800 to velX,
        // so two calls reach the 22528 cap.
        this.accel = 30720 + 174080;
        this.steerAccel = 38400;
        this.velX = 0;
        this.velY = LevelScene.current.velocityY;
        this.maxVelX = 22528;
        this.targetVelY = -45056;
        this.targetVelYUp = -81920;

        // Picks one of three floor lines at even odds: 34 pixels below the screen bottom, the
        // bottom itself, or 34 pixels above it. Because + binds tighter than <<, the pixel sum is
        // shifted as a whole.
        switch(Math.abs(GameScene.random.nextInt() % 3)) {
        case 0:
            this.floorY = GameCanvas.screenHeight + 34 << 8;
            break;
        case 1:
            this.floorY = GameCanvas.screenHeight << 8;
            break;
        case 2:
            this.floorY = GameCanvas.screenHeight - 34 << 8;
            break;
        }

        this.grounded = 1;
        this.health = 8;
        resetDefaults();
    }

    /**
     * Kind 2 always starts in patrol with health 8; takeDamage lowers its health only while hurt
     * is set.
     */
    public final void spawnPoliceBoat(int x, int y) {
        this.wandering = true;
        this.kind = 2;
        this.mode = 1;
        this.x = x;
        this.y = y;
        this.accel = 174080 + 30720;
        this.steerAccel = 28800;
        this.velX = 0;
        this.velY = 0;
        // The absolute remainder is 0 to 5631, so the cap ranges from 22528 to 28159.
        this.maxVelX = 22528 + Math.abs(GameScene.random.nextInt() % 5632);
        this.targetVelY = -52224;
        this.health = 8;
        resetDefaults();
    }

    /**
     * Kind 3 skips resetDefaults because its update path is only moveFixed, which reads velX.
     * Health 99999999 is far beyond the 1- and 10-point hits in this class; other sprites remove
     * it by clearing active on collision.
     */
    public final void spawnTouristBoat(int x, int y, int velX) {
        this.active = true;
        this.kind = 3;
        this.mode = 0;
        this.x = x;
        this.y = y;
        this.health = 99999999;
        this.velX = velX;
        this.spawnTime = GameScene.instance.gameTime;
    }

    /**
     * Starts or renews the 64-tick hurt window that updateGround checks at its end.
     */
    public final void onHit() {
        this.lastHitTime = GameScene.instance.gameTime;
        this.hurt = true;
    }

    /**
     * Kind 2 loses health only while hurt, and every other kind always does. The flash restarts
     * either way, so an ignored hit on kind 2 still flashes.
     */
    public final void takeDamage(int damage) {
        if(this.kind != 2 || this.hurt)
            this.health-=damage;

        this.flashFrames = 3;
    }

    /**
     * While paused, only drawing runs, and drawSprite still counts flashFrames down.
     */
    public final void updateAndPaint(Graphics g, int dt) {
        if(!GameScene.instance.paused) {
            // The death time is stamped once; later frames keep mode 4 and go straight to
            // updateDying without drawing.
            if(this.health <= 0 && this.mode != 4) {
                this.deathTime = GameScene.instance.gameTime;
                this.mode = 4;
            }
            if(this.mode == 4) {
                updateDying();
                return;
            }
            // A culled sprite is deactivated and not drawn.
            if(isOffScreen())
                return;

            // Low-health kind 2 blinking: flashFrames drops by one per drawn frame. From 3 it
            // flashes at 3, 2 and 1, shows normally from 0 to -5 and is reset here at -6, a
            // nine-frame cycle.
            if(this.kind == 2 && this.health <= 2 && this.flashFrames <= -6)
                this.flashFrames = 3;

            if(this.mode != 4)
                switch(this.kind) {
                case 1:
                case 2:
                case 5:
                    updateGround(g, dt);
                    break;

                // Kind 3 only drifts horizontally, with no steering or collision handling of its
                // own.
                case 3:
                    moveFixed(dt);
                    break;
                }
        }
        drawSprite(g);
    }

    /**
     * Puffs smoke at random spots around the sprite, more often early on, and deactivates it 256
     * ticks after death.
     */
    private void updateDying() {
        int smokeX = 0;
        int smokeY = 0;

        // The mask leaves 0 to 47, so the pixel offset lies between -23 and 24; y is lifted a
        // further 17 pixels.
        int offsetX = ((GameScene.random.nextInt() & 0x2f) - 23) << 8;
        int offsetY = (((GameScene.random.nextInt() & 0x2f) - 23) - 17) << 8;

        Projectile smoke;
        // Smoke odds are one in three per frame for the first 50 ticks and one in five until tick
        // 192, then none. A full particle pool simply skips the puff.
        if(GameScene.instance.gameTime - this.deathTime < 50) {
            if(GameScene.random.nextInt()
                    % 3 == 0 && (smoke = GameScene.instance.getFreeParticle()) != null)
                smoke.initSmoke(this.x + offsetX, this.y + offsetY);
        } else
        if(GameScene.instance.gameTime - this.deathTime < 192 && GameScene.random.nextInt()
                % 5 == 0 && (smoke = GameScene.instance.getFreeParticle()) != null)
            smoke.initSmoke(this.x + offsetX, this.y + offsetY);

        if(this.mode == 4) {
            // A dying kind 2 costs the player. With lives left, failedShown is set and markTime
            // stamped once; with none, playerHealth is set to 0 on each such frame.
            if(this.kind == 2 && !LevelScene.current.failedShown) {
                if(LevelScene.current.lives > 0) {
                    LevelScene.current.markTime = LevelScene.current.gameTime;
                    LevelScene.current.failedShown = true;
                } else LevelScene.current.playerHealth = 0;
            }
            if(GameScene.instance.gameTime - this.deathTime > 256) {
                // Only a kind 2 death that set failedShown takes a life and resets the level
                // state, just before this sprite deactivates.
                if(this.kind == 2 && LevelScene.current.failedShown) {
                    LevelScene.current.lives--;
                    LevelScene.current.resetState();
                }
                this.active = false;
            }
        }
    }

    /**
     * Example: velX -512 and dt 16 move x by -8192>>8 = -32, an eighth of a pixel.
     */
    private void moveFixed(int dt) {
        int deltaX = 0;
        deltaX = this.velX * dt;
        this.x += deltaX >> 8;
    }

    /**
     * Velocity changes come first, then the position step, then limits, obstacles and other
     * sprites. This order lets corrections from the collision steps override the frame's movement.
     */
    private void updateGround(Graphics g, int dt) {
        if(this.commanded)
            updateCommanded(dt);
        else
            updateAi(dt);

        if(this.mode != 4) {
            int deltaX = 0;
            int deltaY = 0;

            deltaX = this.velX * dt;
            this.x += deltaX >> 8;

            deltaY = this.velY * dt;
            this.y += deltaY >> 8;
        }
        clampToBounds();
        hitsBlock();

        if(this.kind != 3)
            swapWithNeighbor(g);

        if(this.hurt && GameScene.instance.gameTime - this.lastHitTime > 64)
            this.hurt = false;
    }

    /**
     * Picks a mode from kind, randomness and the player's position. Obstacle avoidance then takes
     * priority over the mode behaviour.
     */
    private void updateAi(int dt) {
        if(this.kind == 1) {

            // Two draws per frame: the first clears wandering about 99 times in 100, and the
            // second sets it again about 39 times in 40. So wandering ends true in roughly 39
            // frames of 40, whatever it was before.
            if(this.wandering && GameScene.random.nextInt() % 100 != 0) {
                this.wandering = false;
            }
            if(!this.wandering && GameScene.random.nextInt() % 40 != 0) {
                this.wandering = true;
            }

            if(!this.wandering)
                this.mode = 0;

            // A wandering kind 1 chases when more than 51 pixels (13056) from the player's y and
            // patrols otherwise; a hurt one always patrols.
            if(this.wandering)
                if(Math.abs(this.y - LevelScene.current.playerY) > 13056)
                    this.mode = 2;
                else
                    this.mode = 1;

            if(this.hurt)
                this.mode = 1;
        }

        if(this.kind == 2) {

            // Past 1536 ticks, kind 2 retreats with a smaller upward target, and updateAi never
            // sets wandering back.
            if(GameScene.instance.gameTime - this.spawnTime >= 1536) {
                this.targetVelY = -10880;
                this.wandering = false;
            }
            if(!this.wandering)
                this.mode = 3;

            if(this.wandering)
                this.mode = 1;
        }

        // When avoidance returns true, the mode behaviour and drag are both skipped this frame.
        if(!avoidObstacles(dt)) {
            if(this.mode == 3)
                retreat(dt);

            if(this.mode == 0)
                idle(dt);

            if(this.mode == 1)
                patrol(dt);

            if(this.mode == 2)
                chase(dt);

            // Drag applies only when no accelerate call ran this frame.
            if(!this.moved)
                applyDrag(dt);
        }
        // Cleared on every path, including the avoidance one, so each frame starts with no
        // recorded thrust.
        this.moved = false;
    }

    /**
     * Always steers toward the player's y. Within 30 pixels (7680) of it, it thrusts toward the
     * player's x. Otherwise it moves sideways only while within 18 pixels (4608) of the player's
     * x; farther away it just sets turning, so the next sideways move picks a fresh direction.
     */
    private void patrol(int dt) {
        faceTarget(dt);

        boolean tooCloseY = Math.abs(this.y - LevelScene.current.playerY) < 7680;

        if(tooCloseY) {
            if(this.x < LevelScene.current.playerX) {
                if(!isBlockedAhead())
                    accelerateForward(dt, 100);
            } else
            if(!isBlockedBehind())
                accelerateBack(dt, 100);
            return;
        }
        if(Math.abs(this.x - LevelScene.current.playerX) < 4608)
            if(this.turning) {
                if(this.x < midX)
                    if(isBlockedAhead())
                        return;
                    else
                        accelerateForward(dt, 100);
                else
                if(isBlockedBehind())
                    return;
                else
                    accelerateBack(dt, 100);
                this.turning = false;
            } else {
                // Keeps the last direction until within 30 pixels of the limit ahead, then turns;
                // about one frame in 100 it also turns at random.
                if(this.lastDirection == 1) {
                    if(!isBlockedAhead())
                        accelerateForward(dt, 100);
                    if(LevelScene.rightLimit - this.x < 7680)
                        this.turning = true;
                } else {
                    if(!isBlockedBehind())
                        accelerateBack(dt, 100);
                    if(this.x - LevelScene.leftLimit < 7680)
                        this.turning = true;
                }
                if(GameScene.random.nextInt() % 100 != 0)
                    return;
                this.turning = true;
            }
        else
            this.turning = true;
    }

    /**
     * Steers toward the player's y only while more than 68 pixels away and fires on its cooldown.
     * It then runs the same sideways turning logic as patrol.
     */
    private void chase(int dt) {
        approach(dt);

        // Fires once shotCooldown ticks have passed since lastShotTime; the bullet starts 17
        // pixels (4352) above the sprite with direction -1.
        if(GameScene.instance.gameTime - this.shotCooldown >= this.lastShotTime) {
            this.lastShotTime = GameScene.instance.gameTime;
            GameScene.instance.getFreeParticle().initBullet(this.x, this.y - 17 * 2 * 128, -1);
        }

        // Despite its name, this flag tests horizontal distance to the player, under 18 pixels.
        boolean tooCloseY = Math.abs(this.x - LevelScene.current.playerX) < 4608;

        if(tooCloseY) {
            if(this.turning) {
                if(this.x < midX)
                    if(isBlockedAhead())
                        return;
                    else
                        accelerateForward(dt, 100);
                else
                if(isBlockedBehind())
                    return;
                else
                    accelerateBack(dt, 100);
                this.turning = false;
            } else {
                if(this.lastDirection == 1) {
                    if(!isBlockedAhead())
                        accelerateForward(dt, 100);
                    if(LevelScene.rightLimit - this.x < 7680)
                        this.turning = true;
                } else {
                    if(!isBlockedBehind())
                        accelerateBack(dt, 100);
                    if(this.x - LevelScene.leftLimit < 7680)
                        this.turning = true;
                }
                if(GameScene.random.nextInt() % 100 != 0)
                    return;
                this.turning = true;
            }
        } else
            this.turning = true;
    }

    /**
     * No sideways thrust, so updateAi applies drag after it.
     */
    private void idle(int dt) {
        approach(dt);
    }

    /**
     * Within 30 pixels of the player's y, it thrusts away from the player's x. It always calls
     * steerDown, which leaves velY at -12800 or below.
     */
    private void retreat(int dt) {
        boolean tooCloseY = Math.abs(this.y - LevelScene.current.playerY) < 7680;

        if(tooCloseY) {
            if(this.x < LevelScene.current.playerX) {
                if(!isBlockedBehind())
                    accelerateBack(dt, 100);
            } else
            if(!isBlockedAhead())
                accelerateForward(dt, 100);
        }
        steerDown(dt, 1);
    }

    /**
     * Vertical steering only, and only when more than 68 pixels (17408) from the player's y.
     */
    private void approach(int dt) {
        boolean tooCloseY = Math.abs(this.y - LevelScene.current.playerY) < 17408;

        if(tooCloseY)
            return;
        faceTarget(dt);
    }

    /**
     * Equal y leaves velY untouched.
     */
    private void faceTarget(int dt) {
        if(this.y > LevelScene.current.playerY)
            steerUp(dt, 1);
        if(this.y < LevelScene.current.playerY)
            steerDown(dt, 1);
    }

    /**
     * First probes a 2 by 3 grid of 15x34 screen-pixel boxes against active obstacle particles of
     * kinds 17 to 20. The columns are the own footprint and 30 pixels toward +x; the rows are the
     * footprint row and 17 pixels above and below. It then checks three boxes at 0, 30 and 60
     * pixels toward +x, raised 8 pixels, for kind 3 sprites. Because the own-footprint column is
     * included, an overlapping obstacle blocks both directions.
     */
    private boolean isBlockedAhead() {
        for(int i = 0; i < 2; i++) {
            for(int sign = -1; sign < 2; sign++) {
                int adjX = (this.x - LevelScene.current.cameraX >> 8) - 15 / 2 + i * 15 * 2;
                int adjY = (this.y - LevelScene.current.cameraY >> 8) - 34 - sign * 17;
                for(int j = 0; j < 60; j++) {
                    if(LevelScene.current.particles[j].active && (LevelScene.current.particles[j].kind == 17 || LevelScene.current.particles[j].kind == 18 || LevelScene.current.particles[j].kind == 19 || LevelScene.current.particles[j].kind == 20) && GameScene.rectsOverlap(LevelScene.current.particles[j].posX - LevelScene.current.cameraX >> 8, LevelScene.current.particles[j].posY - LevelScene.current.cameraY >> 8, LevelScene.current.particles[j].width, LevelScene.current.particles[j].height, adjX, adjY, 15, 34))
                        return true;
                }
            }
        }

        for(int i = 0; i < 3; i++) {
            int tileX = (this.x - LevelScene.current.cameraX >> 8) - 15 / 2;
            int tileY = (this.y - LevelScene.current.cameraY >> 8) - 34;
            int checkX = tileX + i * 15 * 2;
            int checkY = tileY - 8;
            EnemySprite collider = LevelScene.current.findEnemyHit(checkX, checkY, 15, 34, this);
            if(collider != null && collider.kind == 3)
                return true;
        }

        return false;
    }

    /**
     * Mirror of isBlockedAhead toward -x, with the column offsets subtracted.
     */
    private boolean isBlockedBehind() {
        for(int i = 0; i < 2; i++) {
            for(int sign = -1; sign < 2; sign++) {
                int adjX = (this.x - LevelScene.current.cameraX >> 8) - 15 / 2 - i * 15 * 2;
                int adjY = (this.y - LevelScene.current.cameraY >> 8) - 34 - sign * 17;
                for(int j = 0; j < 60; j++) {
                    if(LevelScene.current.particles[j].active && (LevelScene.current.particles[j].kind == 17 || LevelScene.current.particles[j].kind == 18 || LevelScene.current.particles[j].kind == 19 || LevelScene.current.particles[j].kind == 20) && GameScene.rectsOverlap(LevelScene.current.particles[j].posX - LevelScene.current.cameraX >> 8, LevelScene.current.particles[j].posY - LevelScene.current.cameraY >> 8, LevelScene.current.particles[j].width, LevelScene.current.particles[j].height, adjX, adjY, 15, 34))
                        return true;
                }
            }
        }

        for(int i = 0; i < 3; i++) {
            int tileX = (this.x - LevelScene.current.cameraX >> 8) - 15 / 2;
            int tileY = (this.y - LevelScene.current.cameraY >> 8) - 34;
            int checkX = tileX - i * 15 * 2;
            int checkY = tileY - 8;
            EnemySprite collider = LevelScene.current.findEnemyHit(checkX, checkY, 15, 34, this);
            if(collider != null && collider.kind == 3)
                return true;
        }

        return false;
    }

    /**
     * Probes a 2 by 4 grid of 15x34 boxes. Columns start one pixel left of the footprint and 18
     * pixels right of that; rows run from one box below the footprint to two above. The first
     * obstacle or kind 3 sprite found makes it dodge sideways at 160% thrust and reduce upward
     * speed. It returns true whenever something was found, even if the dodge was blocked.
     */
    private boolean avoidObstacles(int dt) {
        for(int i = 0; i < 2; i++) {
            for(int j = -1; j < 3; j++) {
                int adjX = (this.x - LevelScene.current.cameraX >> 8) - 15 / 2 - 1;
                int adjY = (this.y - LevelScene.current.cameraY >> 8) - 34;
                int checkX = adjX + i * 18;
                int checkY = adjY - j * 34;
                for(int k = 0; k < 60; k++) {
                    if(LevelScene.current.particles[k].active && (LevelScene.current.particles[k].kind == 17 || LevelScene.current.particles[k].kind == 18 || LevelScene.current.particles[k].kind == 19 || LevelScene.current.particles[k].kind == 20) && GameScene.rectsOverlap(LevelScene.current.particles[k].posX - LevelScene.current.cameraX >> 8, LevelScene.current.particles[k].posY - LevelScene.current.cameraY >> 8, LevelScene.current.particles[k].width, LevelScene.current.particles[k].height, checkX, checkY, 15, 34)) {
                        // An obstacle whose x equals leftLimit exactly sends the sprite toward +x;
                        // any other sends it toward -x.
                        if(LevelScene.current.particles[k].posX == LevelScene.leftLimit) {
                            if(isBlockedAhead())
                                return true;
                            accelerateForward(dt, 160);
                            // steerDown runs with factor 1 while grounded and factor 4, a quarter
                            // of the step, otherwise.
                            if(this.grounded == 1)
                                steerDown(dt, 1);
                            else
                                steerDown(dt, 4);
                        } else {
                            if(isBlockedBehind())
                                return true;
                            accelerateBack(dt, 160);
                            if(this.grounded == 1)
                                steerDown(dt, 1);
                            else
                                steerDown(dt, 4);
                        }
                        return true;
                    }
                }

                // The -7 and +14 cancel out, so this box starts at the sprite's centre x and
                // extends 30 pixels toward +x.
                int tileX = (this.x - LevelScene.current.cameraX >> 8) - 15 / 2 - 7;
                int tileY = (this.y - LevelScene.current.cameraY >> 8) - 34;
                int wideX = tileX + 14;
                int wideY = tileY - j * 34;
                EnemySprite collider = null;
                collider = LevelScene.current.findEnemyHit(wideX, wideY, 30, 34, this);
                if(collider != null && collider.kind == 3) {
                    // Dodges toward +x when the kind 3 sprite's x plus 13 pixels lies left of
                    // midX, otherwise toward -x.
                    if(collider.x + 13 * 256 < midX) {
                        if(isBlockedAhead())
                            return true;
                        accelerateForward(dt, 160);
                        if(this.grounded == 1)
                            steerDown(dt, 1);
                        else
                            steerDown(dt, 4);
                    } else {
                        if(isBlockedBehind())
                            return true;
                        accelerateBack(dt, 160);
                        if(this.grounded == 1)
                            steerDown(dt, 1);
                        else
                            steerDown(dt, 4);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * While velY is above the target, it subtracts steerAccel/factor*dt>>8; at or below the
     * target, velY is set to the target. Example: steerAccel 38400, factor 1 and dt 16 give steps
     * of 2400.
     */
    private void steerUp(int dt, int factor) {
        int accelStep = 0;
        // Once the sprite is above its floor line on screen, grounded clears and stays clear,
        // switching the target from targetVelYUp to targetVelY.
        if(this.y - LevelScene.current.cameraY < this.floorY)
            this.grounded = 0;
        int target = this.grounded == 1 ? this.targetVelYUp : this.targetVelY;
        if(-this.velY < -target) {
            accelStep = this.steerAccel / factor * dt;
            this.velY -= accelStep >> 8;
        } else {
            this.velY = target;
        }
    }

    /**
     * Raises velY by the same step, but a result above -12800 (-50 << 8) is set to -12800,
     * including a velY already above it. Example: -45056 with a step of 2400 becomes -42656.
     */
    private void steerDown(int dt, int factor) {
        int accelStep = 0;
        accelStep = this.steerAccel / factor * dt;
        if(-(this.velY + (accelStep >> 8)) >= 50 << 8) {
            this.velY += accelStep >> 8;
        } else {
            this.velY = -50 << 8;
        }
    }

    /**
     * boost is a percentage of accel. The method records +x as lastDirection and marks thrust for
     * the drag check in updateAi.
     */
    private void accelerateForward(int dt, int boost) {
        int accelStep = 0;
        this.lastDirection = 1;
        accelStep = this.accel * boost / 100;
        this.velX += accelStep * dt >> 8;
        if(this.velX > this.maxVelX)
            this.velX = this.maxVelX;
        this.moved = true;
    }

    private void accelerateBack(int dt, int boost) {
        this.lastDirection = 0;
        int accelStep = this.accel * boost / 100;
        this.velX -= accelStep * dt >> 8;
        if(-this.velX > this.maxVelX)
            this.velX = -this.maxVelX;
        this.moved = true;
    }

    /**
     * Moves velX toward zero by accel*dt>>8; a zero velX is left alone.
     */
    private void applyDrag(int dt) {
        int drag = this.accel * dt >> 8;
        if(this.velX < 0)
            this.velX += drag;
        else
        if(this.velX > 0)
            this.velX -= drag;
    }

    /**
     * Returns true when x was outside the level limits; x is then placed one pixel (256) inside
     * and velX is zeroed.
     */
    private boolean clampToBounds() {
        if(this.mode == 4)
            return false;

        if(this.x < LevelScene.leftLimit || this.x > LevelScene.rightLimit) {

            // Touching a limit while hurt costs kind 1 a fatal 10 points and kind 2 one point, at
            // most once per 128 ticks.
            if(this.hurt && GameScene.instance.gameTime - this.lastEdgeHitTime > 128) {
                if(this.kind == 1)
                    takeDamage(10);

                if(this.kind == 2)
                    takeDamage(1);

                this.lastEdgeHitTime = GameScene.instance.gameTime;
            }

            this.velX = 0;
            if(this.x < LevelScene.leftLimit) {
                this.x = LevelScene.leftLimit + 256;
            } else
            if(this.x > LevelScene.rightLimit)
                this.x = LevelScene.rightLimit - 256;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the 15x34 footprint, anchored at its bottom centre, against active obstacle particles.
     * Only the first overlap is handled, and that obstacle is deactivated so it cannot hit again.
     */
    private boolean hitsBlock() {
        if(this.mode == 4)
            return false;

        int spriteX = this.x - LevelScene.current.cameraX >> 8;
        int spriteY = this.y - LevelScene.current.cameraY >> 8;
        int hitX = spriteX - 15 / 2;
        int hitY = spriteY - 34;
        for(int i = 0; i < 60; i++)
            if(LevelScene.current.particles[i].active && (LevelScene.current.particles[i].kind == 17 || LevelScene.current.particles[i].kind == 18 || LevelScene.current.particles[i].kind == 19 || LevelScene.current.particles[i].kind == 20) && GameScene.rectsOverlap(LevelScene.current.particles[i].posX - LevelScene.current.cameraX >> 8, LevelScene.current.particles[i].posY - LevelScene.current.cameraY >> 8, LevelScene.current.particles[i].width, LevelScene.current.particles[i].height, hitX, hitY, 15, 34)) {
                if(this.kind == 1)
                    takeDamage(10);

                // Kind 2 takes damage only while hurt, matching the check in takeDamage.
                if(this.kind == 2 && this.hurt)
                    takeDamage(1);

                this.velY /= 2;
                int offsetX = 0;
                int offsetY = 0;
                for(int j = 0; j < 6; j++) {
                    // Six puffs land at random points inside the obstacle; the pixel offsets are
                    // shifted to fixed point before adding to its position.
                    offsetX = Math.abs(GameScene.random.nextInt() % LevelScene.current.particles[i].width);
                    offsetY = Math.abs(GameScene.random.nextInt() % LevelScene.current.particles[i].height);
                    offsetX <<= 8;
                    offsetY <<= 8;
                    Projectile smoke = GameScene.instance.getFreeParticle();
                    if(smoke != null)
                        smoke.initSmoke(LevelScene.current.particles[i].posX + offsetX, LevelScene.current.particles[i].posY + offsetY);
                }

                LevelScene.current.particles[i].active = false;
                return true;
            }

        return false;
    }

    /**
     * Handles the first other sprite found at this sprite's footprint. It is skipped while dying
     * or more than 40 pixels outside the screen vertically, and returns true when a live neighbour
     * was found.
     */
    private boolean swapWithNeighbor(Graphics g) {
        if(this.mode == 4)
            return false;
        int spriteX = this.x - LevelScene.current.cameraX >> 8;
        int spriteY = this.y - LevelScene.current.cameraY >> 8;
        if(spriteY < -40 || spriteY > GameCanvas.screenHeight + 40)
            return false;
        EnemySprite neighbor = null;
        neighbor = LevelScene.current.findEnemyHit(spriteX - 15 / 2, spriteY - 34, 15, 34, this);
        if(neighbor == null || neighbor.mode == 4)
            return false;
        boolean swapVerticalHit = false;
        // A y gap over 27 pixels (6912) counts as vertical contact; a smaller gap counts as side
        // by side.
        int yOverlap = Math.abs(this.y - neighbor.y);
        if(yOverlap > 27 * 256)
            swapVerticalHit = true;

        if(!swapVerticalHit) {
            if(neighbor.kind == 2 || neighbor.kind == 1 || neighbor.kind == 5) {
                int shiftX = 0;
                int shiftY = 0;
                // Each sprite jumps to 15 pixels beyond the other's old position, keeping their
                // order; this sprite stays put while exactly on a limit. Example: this.x 10000 and
                // neighbour 11000 become 7160 and 13840.
                if(this.x < neighbor.x) {
                    int newNeighborX = neighbor.x - 15 * 256;
                    int newOwnerX = this.x + 15 * 256;
                    if(this.x != LevelScene.leftLimit && this.x != LevelScene.rightLimit)
                        this.x = newNeighborX;
                    neighbor.x = newOwnerX;
                } else {
                    int newNeighborX = neighbor.x + 15 * 256;
                    int newOwnerX = this.x - 15 * 256;
                    if(this.x != LevelScene.leftLimit && this.x != LevelScene.rightLimit)
                        this.x = newNeighborX;
                    neighbor.x = newOwnerX;
                }
                // The two sprites swap horizontal speeds and take one point of damage each.
                int savedVel = this.velX;
                this.velX = neighbor.velX;
                neighbor.velX = savedVel;
                takeDamage(1);
                neighbor.takeDamage(1);
            }
            // Running into a kind 3 sprite costs this sprite 10 points and halves velY. It also
            // puffs smoke near the other sprite and removes it.
            if(neighbor.kind == 3) {
                takeDamage(10);
                this.velY /= 2;
                int offsetX = 0;
                int offsetY = 0;
                for(int i = 0; i < 6; i++) {
                    offsetX = Math.abs(GameScene.random.nextInt() % 39);
                    offsetY = Math.abs(GameScene.random.nextInt() % 16);
                    offsetX <<= 8;
                    offsetY <<= 8;
                    Projectile smoke = GameScene.instance.getFreeParticle();
                    if(smoke != null)
                        smoke.initSmoke(neighbor.x + offsetX - 104 - 53 - GameScene.instance.sprites[49].width, neighbor.y + offsetY - 44 - 22 - GameScene.instance.sprites[49].height);
                }
                neighbor.active = false;
            }
        } else {
            // Vertical contact moves this sprite 34 pixels (17*512) above or below the neighbour,
            // on its own side, and the kinds listed on the next condition swap vertical speeds.
            if(this.y < neighbor.y)
                this.y = neighbor.y - 17 * 512;
            else
                this.y = neighbor.y + 17 * 512;
            if(neighbor.kind == 2 || neighbor.kind == 1 || neighbor.kind == 5) {
                int savedVel = this.velY;
                this.velY = neighbor.velY;
                neighbor.velY = savedVel;
            }
            // Both take a point here whatever the neighbour's kind; a kind 3 neighbour then gets
            // the same crash handling as in the side case.
            takeDamage(1);
            neighbor.takeDamage(1);
            if(neighbor.kind == 3) {
                takeDamage(10);
                this.velY /= 2;
                int offsetX = 0;
                int offsetY = 0;
                for(int i = 0; i < 6; i++) {
                    offsetX = Math.abs(GameScene.random.nextInt() % 39);
                    offsetY = Math.abs(GameScene.random.nextInt() % 16);
                    offsetX <<= 8;
                    offsetY <<= 8;
                    Projectile smoke = GameScene.instance.getFreeParticle();
                    if(smoke != null)
                        smoke.initSmoke(neighbor.x + offsetX - 104 - 53 - GameScene.instance.sprites[49].width, neighbor.y + offsetY - 44 - 22 - GameScene.instance.sprites[49].height);
                }
                neighbor.active = false;
            }
        }
        return true;
    }

    /**
     * Deactivates the sprite and returns true once it is more than 100 pixels above the camera.
     * The same happens below the screen bottom beyond 50 pixels for kind 3 and 200 for the others.
     */
    private boolean isOffScreen() {
        int screenY = this.y - GameScene.instance.cameraY;
        if(screenY >> 8 < -100) {
            this.active = false;
            return true;
        }
        if(this.kind == 3) {
            if(screenY >> 8 > GameCanvas.screenHeight + 50) {
                this.active = false;
                return true;
            }
        } else
        if(screenY >> 8 > GameCanvas.screenHeight + 200) {
            this.active = false;
            return true;
        }
        return false;
    }

    /**
     * Kinds 1 and 2 are drawn with the footprint's bottom centre at the position, 7 pixels left
     * and 34 up. Kind 3 is drawn 26 left and 22 up, and the sign of velX picks its image.
     */
    private void drawSprite(Graphics g) {
        int drawX = (this.x - GameScene.instance.cameraX) >> 8;
        int drawY = (this.y - GameScene.instance.cameraY) >> 8;
        if(this.mode == 4)
            return;
        // sprites[78] is drawn under kinds 1 and 2 only while velY is nonzero. Its offset is an
        // eighth of the upward speed in pixels minus a quarter of its height, capped at its
        // height. Example: velY -45056 gives 176/8 = 22.
        int shadowOffset = -(this.velY >> 8) / 8 - GameScene.instance.sprites[78].height / 4;
        if(shadowOffset > GameScene.instance.sprites[78].height)
            shadowOffset = GameScene.instance.sprites[78].height;
        if(this.kind == 1 || this.kind == 2) {
            // (gameTime >> 4) % 3 steps through three frames, one every 16 ticks.
            if(this.velY != 0)
                GameScene.instance.sprites[78].draw(g, (GameScene.instance.gameTime >> 4) % 3, (drawX - GameScene.instance.sprites[78].width / 2), (drawY - GameScene.instance.sprites[78].height + shadowOffset));
        }
        if(this.kind == 1) {
            // Kind 1 shows sprites[94] for each remaining flash frame, counting down to 0.
            if(this.flashFrames != 0) {
                this.flashFrames--;
                GameScene.instance.sprites[94].draw(g, 0, (drawX - 15 / 2), (drawY - 34));
            } else {
                GameScene.instance.sprites[6].draw(g, 0, (drawX - 15 / 2), (drawY - 34));
            }
        } else
        if(this.kind == 2) {
            // Kind 2 decrements in both branches, and the negative count feeds the blink reset in
            // updateAndPaint. Its normal image alternates two frames every 64 ticks.
            if(this.flashFrames > 0) {
                this.flashFrames--;
                GameScene.instance.sprites[94].draw(g, 0, (drawX - 15 / 2), (drawY - 34));
            } else {
                this.flashFrames--;
                GameScene.instance.sprites[77].draw(g, (GameScene.instance.gameTime >> 6) % 2, (drawX - 15 / 2), (drawY - 34));
            }
        } else
        if(this.kind == 3) {
            if(this.velX < 0)
                GameScene.instance.sprites[7].draw(g, 0, (drawX - 104 / 4), (drawY - 44 / 2));
            else
                GameScene.instance.sprites[8].draw(g, 0, (drawX - 104 / 4), (drawY - 44 / 2));
        }
    }

    /**
     * Hands control to updateCommanded until the next resetDefaults clears commanded.
     */
    public final void setCommand(int command) {
        this.commanded = true;
        this.commandValue = command;
    }

    /**
     * Commands 256 and 288 thrust away from the player's x, let avoidObstacles add a dodge, and
     * steer upward. Any other value leaves the velocities unchanged, since drag is applied only in
     * updateAi.
     */
    private void updateCommanded(int dt) {
        switch(this.commandValue) {
        case 256:
        case 288:
            if(this.x < LevelScene.current.playerX) {
                if(!isBlockedBehind())
                    accelerateBack(dt, 100);
            } else
            if(!isBlockedAhead())
                accelerateForward(dt, 100);
            avoidObstacles(dt);
            steerUp(dt, 1);
            break;
        }
    }
}
