/*
 * Simulates and draws one enemy craft per instance, with positions in 8-bit fixed point (pixels <<
 * 8). A spawn method sets the behaviour mode, fire timing and start point, and resetState clears
 * everything else. Each frame, update emits smoke after a hit, fires on a timer, tests roof and
 * enemy collisions, advances the mode's movement and culls the enemy off-screen, then drawBody
 * renders it. All movement goes through moveToward on a 256-step angle, using the shared game
 * clock, cameras and particle pool of the scene classes.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy {

    public boolean alive = false;
    public int     mode;
    /**
     * Game time of the last spawn; the timed phases in updateShooter and updateBurst count from
     * it.
     */
    private int    spawnTime;
    public int     fireInterval;

    public int     lastFireTime;
    public int     x;
    public int     y;
    public int     shotPattern;
    private int    angle;
    private int    turnAngle;
    public int     hitTime;
    public boolean hasCommand;
    public int     command;
    private int    moveSpeed;
    private int    moveAngle;
    private boolean canFire;
    private int    lastAngle;    // zuletzt bewegte Richtung
    private int    lastSpeed;
    private int    lastMaxDist;
    /**
     * Start point of the current moveToward leg, reset whenever its angle, speed or maxDist
     * changes.
     */
    private int    originX;
    private int    originY;
    /**
     * tilt, burstCount and sway are used as speeds, built up over frames by the mode update
     * methods.
     */
    private int    tilt;
    private int    burstCount;
    private int    sway;

    public int     kind; // 1 = getroffen
    
    /**
     * Shared tail of every spawn method. It must run after mode and fire timing are set but before
     * mode-specific fields such as moveSpeed, which it zeroes.
     */
    private void resetState() {
        alive = true;
        hasCommand = false;
        command = 0;
        canFire = true;
        kind = 0;
        spawnTime = GameScene.instance.gameTime;
        lastAngle = 0;
        lastSpeed = 0;
        lastMaxDist = 0;
        originX = 0;
        originY = 0;
        moveSpeed = 0;
        tilt = 0;
        burstCount = 0;
        sway = 0;
    }

    /**
     * shotPattern -1 matches no case in update, so this enemy never shoots even though
     * fireInterval -1 lets the timer pass every frame. The 5632 added to x is subtracted again
     * when bullets are placed.
     */
    public final void spawnAt(int posX, int posY, int type) {
        mode = type;
        fireInterval = -1;
        lastFireTime = GameScene.instance.gameTime;
        shotPattern = -1;
        resetState();
        x = posX;
        y = posY;
        x += 5632;
    }

    public final void spawnTimed(int posX, int posY, int dTime, int fireState) {
        mode = 0;
        fireInterval = dTime;
        // Back-dating the last shot by half an interval makes the first shot come half an interval
        // after spawn; dTime 100 fires first after 50 units.
        lastFireTime = GameScene.instance.gameTime - (fireInterval / 2);
        shotPattern = fireState;
        resetState();
        x = posX;
        y = posY;
        x += 5632;
    }

    public final void spawnLinked(int posX, int posY, int dAngle, int dSpeed, int dTime, int fireState) {
        mode = 1;
        fireInterval = dTime;
        lastFireTime = GameScene.instance.gameTime - (fireInterval / 2);
        shotPattern = fireState;
        resetState();
        moveSpeed = dSpeed;
        moveAngle = dAngle;
        x = posX;
        y = posY;
        x += 5632;
    }

    public final void spawnShooter(int posX) {
        mode = 9;
        fireInterval = 100;
        lastFireTime = GameScene.instance.gameTime - (fireInterval / 2);
        shotPattern = 1;
        resetState();

        moveSpeed = 20;
        x = posX;
        // Starts 80 pixels above the camera top; updateShooter then flies it down and brakes it.
        y = LevelScene.current.cameraY - 20480;
    }

    public final void spawnDiver(int posX) {
        mode = 10;
        fireInterval = 100;
        lastFireTime = GameScene.instance.gameTime - (fireInterval / 2);
        shotPattern = 1;
        resetState();

        moveSpeed = 20;
        x = posX;
        // Starts 80 pixels below the screen bottom.
        y = LevelScene.current.cameraY + (GameCanvas.screenHeight << 8) + 20480;
    }

    /**
     * While paused nothing is simulated, but the enemy is still drawn.
     */
    public final void update(Graphics g, int ticks) {
        int sx = 0;
        int sy = 0;
        if (!GameScene.instance.paused) {
            if (kind == 1) {
                // smoke trail after a hit
                int rx = (GameScene.random.nextInt() & 0x2F) - 23;
                int ry = (GameScene.random.nextInt() & 0x2F) - 23;
                rx <<= 8;
                ry <<= 8;

                Projectile smoke;
                // Smoke is densest for 50 units after the hit (about one frame in three), thinner
                // up to 192 (about one in five), and then stops.
                if (GameScene.instance.gameTime - hitTime < 50) {
                    // smoke immediately after hit
                    if (GameScene.random.nextInt() % 3 == 0) {
                        smoke = GameScene.instance.getFreeParticle();
                        if (smoke != null) smoke.initSmoke(x + rx, y + ry);
                    }
                }
                else if (GameScene.instance.gameTime - hitTime < 192) {
                    // still smoke at the final striking point
                    if (GameScene.random.nextInt() % 5 == 0) {
                        smoke = GameScene.instance.getFreeParticle();
                        if (smoke != null) smoke.initSmoke(x + rx, y + ry);
                    }
                }
            }

            // update enemy
            if (kind != 1) {
                if (canFire) {
                    // shoot
                    if (GameScene.instance.gameTime - fireInterval >= lastFireTime) {
                        lastFireTime = GameScene.instance.gameTime;
                        switch (shotPattern) {
                            // single shot
                            case 0:
                                GameScene.instance.getFreeParticle().initBullet(x - 5632, y, -1);
                                break;

                            // single fire
                            case 1:
                                GameScene.instance.getFreeParticle().initBullet(x - 5632, y, 0);
                                break;

                            case 11:
                                // Four bullets a quarter turn apart whose shared angle drops by
                                // gameTime / 5, so successive volleys form a turning cross.
                                GameScene.instance.getFreeParticle().initBullet(x - 5632, y, 0 - (GameScene.instance.gameTime / 5));
                                GameScene.instance.getFreeParticle().initBullet(x - 5632, y, 180 - (GameScene.instance.gameTime / 5));
                                GameScene.instance.getFreeParticle().initBullet(x - 5632, y, 90 - (GameScene.instance.gameTime / 5));
                                GameScene.instance.getFreeParticle().initBullet(x - 5632, y, 270 - (GameScene.instance.gameTime / 5));
                                break;

                            case 12:
                                GameScene.instance.getFreeParticle().initBullet(x - 5632, y, 0 - (GameScene.sinFixed(GameScene.instance.gameTime) / 7));
                                break;
                        }
                    }
                }
            }

            // screen position
            sx = x;
            sy = y;
            GameScene scene;
            int cx;
            // On screen id 134217728 the ChaseLevel camera is used, otherwise LevelScene's.
            if (GameEngine.screenId == 134217728) {
                cx = ((sx - ChaseLevel.current.cameraX) >> 8);
                scene = ChaseLevel.current;
            } else {
                cx = ((sx - LevelScene.current.cameraX) >> 8);
                scene = LevelScene.current;
            }
            int cy = ((sy - scene.cameraY) >> 8);

            // The -31/-25 offset turns the position into the sprite's top-left corner, the same
            // offset drawBody uses.
            if (canHit(cx - 31, cy - 25) && kind != 1) {
                hitTime = GameScene.instance.gameTime;
                kind = 1;
            }

            if (GameEngine.screenId == 134217728) tryGrab(g);

            // deactivate hitstone
            if (kind == 1 && GameScene.instance.gameTime - hitTime > 256) {
                alive = false;
                return;
            }

            // A command replaces the mode movement for the rest of this spawn, since only
            // resetState clears hasCommand.
            if (hasCommand) updateCommand(ticks);
            else if (kind != 1) {
                if (mode == 1) moveToward(moveAngle, moveSpeed, -1, ticks);
                else if (mode == 9 || mode == 10) {
                    // Shooters and divers are first carried along with the level scroll, then
                    // apply their own motion.
                    y += LevelScene.current.scrollDeltaY;
                    updateShooter(ticks);
                } else if (mode == 13 || mode == 14) {
                    updateBurst(ticks);
                }
            }

            // Culled once its screen y is more than 200 pixels below the bottom or 249 above the
            // top.
            if (cy > GameCanvas.screenHeight + 200) alive = false;
            if (cy < -249) alive = false;
        }
        drawBody(g, ticks);
    }

    private void updateBurst(int ticks) {
        // After 2400 units an extra drift at angle 180 is added, with speed tilt / 5 growing with
        // elapsed ticks.
        if (GameScene.instance.gameTime - spawnTime > 2400) {
            tilt += ticks;
            moveToward(180, tilt / 5, -1, ticks);
            fireInterval = 10000;
        }

        // choose next state
        burstCount += ticks;
        // Capping at 120 limits the forward speed burstCount / 20 to 6.
        if (burstCount > 120) burstCount = 120;

        if (mode == 13) {
            fireInterval = 50;
            shotPattern = 11;
            moveToward(180, burstCount / 20, -1, ticks);
        } else if (mode == 14) {
            // shoot or wait
            if (((GameScene.instance.gameTime - spawnTime) / 200) % 2 == 0) fireInterval = 20;
            else fireInterval = 10000;
            shotPattern = 12;
            // check player
            if (x - 7936 < ChaseLevel.current.playerX - 1280) {
                sway += ticks / 2;
                if (sway > 34) sway = 34;
            } else {
                sway -= ticks / 2;
                if (sway < -34) sway = -34;
            }

            moveToward(90, sway / 2, -1, ticks);
            moveToward(180, burstCount / 20, -1, ticks);
        }

    }

    /**
     * Runs in three phases. First it flies in with firing off and brakes once it is past the
     * camera edge. Then it hovers, tracks the player sideways and fires. After 768 units since
     * spawn it stops firing and speeds away at angle 0.
     */
    private void updateShooter(int ticks) {
        // move to position
        if (moveSpeed != 0) {
            canFire = false;
            if (mode == 9) moveToward(0, moveSpeed, -1, ticks);
            else moveToward(180, moveSpeed, -1, ticks);

            // A shooter brakes once below the camera top, and a diver once less than 24 pixels
            // below it; each frame removes ticks / 2 of speed.
            if (mode == 9 && y > LevelScene.current.cameraY || mode == 10 && y - 6144 < LevelScene.current.cameraY) {
                moveSpeed -= (ticks / 2);
                if (moveSpeed < 0) moveSpeed = 0;
            }
        }

        // compute next position & enable fire
        if (moveSpeed == 0) {
            canFire = true;
            // check player
            if (x - 7936 < LevelScene.current.playerX - 1792) {
                tilt += ticks / 2;
                if (tilt > 18) tilt = 18;
            } else {
                tilt -= ticks / 2;
                if (tilt < -18) tilt = -18;
            }

            moveToward(90, tilt, -1, ticks);
        }

        // finish state?
        if (moveSpeed == 0) {
            if (GameScene.instance.gameTime - spawnTime > 768) {
                canFire = false;
                // burstCount grows by one per frame, so the departure keeps accelerating.
                burstCount++;

                moveToward(0, burstCount, -1, ticks);
            }
        }
    }

    private void drawBody(Graphics g, int ticks) {
        if (kind != 1) {
            drawShadow(g);

            // physical body
            int sx = x;
            int sy = y;
            sx = ((sx - GameScene.instance.cameraX) >> 8);
            sy = ((sy - GameScene.instance.cameraY) >> 8);

            int frame = (GameScene.instance.gameTime - spawnTime) >> 4;
            frame = frame & 0;

            if (mode != 13 && mode != 14) GameScene.instance.sprites[3].draw(g, frame, sx - 31, sy - 25);
            else GameScene.instance.sprites[91].draw(g, frame, sx - 31, sy - 25);

            // light-beams
            if (!GameScene.instance.paused) angle += (600 * ticks);
            int a = (angle >> 8) & 255;

            int s = GameScene.sinFixed(a) * 32;
            int c = GameScene.cosFixed(a) * 32;
            s >>= 8;
            c >>= 8;

            int tx = sx - 31 + 10;
            int ty = sy - 25 + 35;

            g.setColor(0x000000);

            // The four endpoints are (s, c) rotated by quarter turns, giving a spinning cross of
            // 32-pixel-scaled beams.
            g.drawLine(tx, ty, tx + s, ty + c);
            g.drawLine(tx, ty, tx - c, ty + s);
            g.drawLine(tx, ty, tx - s, ty - c);
            g.drawLine(tx, ty, tx + c, ty - s);

            // circle around
            if (!GameScene.instance.paused) turnAngle += (2400 * ticks);
            // turnAngle >> 8 wrapped at 360 is the arc's start in degrees; drawArc sweeps 45
            // degrees of a 64-pixel circle around the beam centre.
            int ta = (turnAngle >> 8) % (360);

            g.setColor(0xFFFFFF);
            g.drawArc(tx - 32, ty - 32, 64, 64, ta, 360 / 8);
        }
    }

    /**
     * Places the shadow by shrinking the distance to the screen's bottom-right corner to 6/8
     * horizontally and 7/8 vertically. For example, sx 40 on a 240-wide screen gives sdx 200 →
     * 150, so the shadow is drawn at x 90.
     */
    private void drawShadow(Graphics g) {
        // shadow
        if (kind != 1) {
            int sx = x;
            int sy = y;
            sx = ((sx - GameScene.instance.cameraX) >> 8);
            sy = ((sy - GameScene.instance.cameraY) >> 8);

            int sdx = GameCanvas.screenWidth - sx;
            int sdy = GameCanvas.screenHeight - sy;

             int FUDGE = 6;
             int SHIFT = 3;
             
             sdx = (sdx * FUDGE) >> SHIFT;
             sdy = (sdy * (FUDGE + 1)) >> SHIFT;
 
             int dx = GameCanvas.screenWidth - sdx;
             int dy = GameCanvas.screenHeight - sdy;

             GameScene.instance.sprites[29].draw(g, 0, (dx - 15 + 15), (dy - 12 + 15));
        }
    }

    private boolean canHit(int checkX, int checkY) {
        if (kind == 1) return false;
        boolean hit = false;
        // Only on the chase screen and not for modes 13/14, the 22 x 49 body box is tested against
        // each roof marker, sized like sprite 28; the first overlap ends the scan.
        if (GameEngine.screenId == 134217728 && mode != 13 && mode != 14) {
            for (int i = 0; i < ChaseLevel.current.tileLayer.markerCount; i++)
                if (GameScene.rectsOverlap(checkX, checkY, 22, 49, ChaseLevel.current.roofX[i], ChaseLevel.current.roofY[i], ChaseLevel.current.sprites[28].width, ChaseLevel.current.sprites[28].height)) {
                    hit = true;
                    break;
                }
        }
        return hit;
    }

    /**
     * Asks ChaseLevel for another enemy overlapping this one's 22 x 49 box. A collision marks both
     * as hit, except that modes 13 and 14 are never knocked out this way.
     */
    private boolean tryGrab(Graphics g) {
        if (kind == 1) return false;
        int sx = x;
        int sy = y;
        sx = ((sx - ChaseLevel.current.cameraX) >> 8);
        sy = ((sy - ChaseLevel.current.cameraY) >> 8);
        Enemy b = null;
        b = ChaseLevel.current.findCopterHit(sx - 31, sy - 25, 22, 49, this);
        if (b != null && b.kind != 1) {
            // do grab
            if (mode != 13 && mode != 14) {
                kind = 1;
                hitTime = GameScene.instance.gameTime;
            }
            if (b.mode != 13 && b.mode != 14) {
                b.kind = 1;
                b.hitTime = GameScene.instance.gameTime;
            }
            return true;
        } else return false;
    }

    /**
     * Moves by sinFixed/cosFixed of the angle times tSpeed / 40 per tick. maxDist -1 means no
     * limit; otherwise it returns true and stops moving once the distance from the leg's origin
     * reaches maxDist pixels.
     */
    private boolean moveToward(int tAngle, int tSpeed, int maxDist, int ticks) {
        boolean reached = false;

        // Changed angle?
        int angle = (tAngle * 71111) / 100000;
        if (angle != lastAngle || tSpeed != lastSpeed || maxDist != lastMaxDist) {
            lastAngle = angle;
            lastSpeed = tSpeed;
            lastMaxDist = maxDist;
            originX = x;
            originY = y;
        }

        // Check reached
        if (maxDist != -1) {
            int dx = x - originX;
            int dy = y - originY;
            int dist = (GameScene.sqrtFixed(((dx * dx) + (dy * dy)) >> 8));
            if (dist >= (maxDist << 8)) reached = true;
        }

        // Move
        if (!reached) {
            x += ((((GameScene.sinFixed(angle) * tSpeed) / 40)) * ticks);
            y += ((((GameScene.cosFixed(angle) * tSpeed) / 40)) * ticks);
        }

        return reached;
    }

    public final void setCommand(int i) {
        hasCommand = true;
        command = i;
    }

    /**
     * Only command 0x0100 is acted on, as a slow move at angle 0 with speed 3; any other value
     * leaves the enemy still.
     */
    private void updateCommand(int ticks) {
        switch (command) {
            case 0x0100:
                moveToward(0, 3, -1, ticks);
                break;
        }
    }

}
