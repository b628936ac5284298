/*
 * Runs the side-scrolling stage one frame at a time. runFrame first checks the scene state and the
 * pause, dialog and bomb-panel flags, then updateLargo turns keys into movement, strikes and
 * death, and updateLevel walks the level file's records to release enemies, characters, events and
 * the win. The level records also hold play state: resetState clears the spawn-area columns 9–11,
 * the door columns 12–13 and the placed-enemy flags, while the character and cut-scene flags stay
 * set. Positions are fixed point with 8 fraction bits, and times are screen ticks, about 1024 a
 * second. Grunts and Projectiles call blocksAt, hitLargo, walkable and the blast methods to learn
 * what they hit.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The side-scrolling stage of levels 1, 3 and 6 (screen 0x2000000). Largo walks along two lanes (the
 * floor of lane n lies at y = 100 + (1 - n) * 64; lane -1 below is the canal), punches, kicks and throws
 * knives, while the level file's spawn areas, doors and placed enemies send Grunts at him. Boxes, cans,
 * gondolas, pickups, bombs, rain and the effects are Projectiles; Zorzi and the level 3 characters are
 * Creatures. The game area (GA lines) bounds the level; its end wins it.
 */
public final class Stage extends GameScene {
    /**
     * Points at the newest Stage; the constructor also makes it GameScene.instance, which is how
     * Grunts reach this stage.
     */
    public static Stage current;

    public int       timeLimit;     // seconds for the level, 0 = none (TIME_F line)
    public int       shakeOffset;   // vertical offset of the view while the screen shakes
    public int       lastEvent;     // the story event (dialog) started last
    public boolean   levelTuneOff;  // the level tune stays off: a finish tune plays
    public int       rainDrops;     // rain drops alive
    /**
     * takeItem fills the first zero slot; once all ten are used, lives are still granted but not
     * recorded.
     */
    public int[]     lifeTakenAt;   // centres of boxes whose extra life was taken
    public LevelLoader levelData;
    public TileLayer background;

    public int       lane;           // Largo's lane: 0 or 1
    private int      facing;         // 0 = left, 1 = right
    private int      fromLane;       // lane left by the last jump
    /**
     * Starting 1000 ticks in the past keeps the 200-tick jump gate open and the jump arc in
     * drawLargo off at gameTime 0.
     */
    private int      jumpTime = -1000;
    private int      action;         // 0 none, 5 punch, 6 kick, 7 throw
    private int      actionTime;
    /**
     * Starts at 0, so the first attack is a punch (5), because 0 is not 5.
     */
    private int      lastAttack;     // 5 or 6: punch and kick take turns
    private boolean  crouching;
    private boolean  leaning;
    private boolean  dead;
    /**
     * Like jumpTime, starting in the past keeps hitLargo's 300-tick grace and the 150-tick hurt
     * frame off at the start.
     */
    private int      hurtTime = -1000;
    private int      timeStart;
    /**
     * -1 means no shake is running; updateShake stamps the start on the first shaking frame.
     */
    private int      shakeStart = -1;
    private boolean  checkpointReached;
    private boolean  tunePlaying;
    private int      startX;
    private int      endX;
    private Projectile bomb;         // the bomb whose panel is open

    /**
     * Loads nothing; GameEngine.startLevel calls initLevel right after construction.
     */
    public Stage(int level) {
        GameScene.instance = this;
        current = this;
    }

    public final void initLevel(int id) {
        level = id;
        gameTime = 0;
        lifeTakenAt = new int[10];
        creatures = new Creature[] { new Creature(), new Creature() };
        for (int i = 0; i < 18; i++) gruntEnemies[i] = new Grunt();
        levelData = new LevelLoader(level);
        startX = 0;
        endX = 0;
        // startX is the first GA record's left edge and endX the largest right edge; records
        // [0,800] and [700,1500] give startX 0 and endX 1500.
        for (int i = 0; i < levelData.gaCount; i++) {
            if (i == 0) startX = levelData.gaData[i][0];
            if (levelData.gaData[i][1] > endX) endX = levelData.gaData[i][1];
        }
        levelWidth = endX << 8;
        levelHeight = GameCanvas.screenHeight << 8;
        background = new TileLayer();
        // A failed load is ignored and the level still runs.
        try {
            background.load(level == 1 ? "/tst_level1_1.bin" : level == 3 ? "/tst_level2_wide.bin" : "/tst_level4_wide.bin", 0, true);
        } catch (Exception e) {
        }
        MusicPlayer.getInstance().load("/FightingTuneSP");
        MusicPlayer.getInstance().load("/FinishGoodSP");
        MusicPlayer.getInstance().load("/FinishBadSP");
    }

    // Starts the level, or restarts it at the checkpoint after a life was lost.
    public final void resetState() {
        super.resetState();
        // Health is refilled to 10 on every restart; knives are raised to 5, but a larger count is
        // kept.
        playerHealth = maxHealth = 10;
        if (knives < 5) knives = 5;
        // The restart point is the checkpoint (spData[0]) or startX, plus 40 px; a checkpoint at
        // 1200 gives playerX = 1240 << 8.
        playerX = ((checkpointReached ? levelData.spData[0] : startX) + 40) << 8;
        playerY = 100 << 8;
        lane = 1;
        facing = 1;
        action = 0;
        crouching = leaning = dead = false;
        bombActive = false;
        timeStart = gameTime;
        shakeStart = -1;
        shakeOffset = 0;
        rainDrops = 0;
        initParticles();
        for (int i = 0; i < 18; i++) gruntEnemies[i].active = false;
        // Spawn area column 9 is its state (0 waiting, 1 active, 2 cleared), 10 the enemies sent
        // and 11 the last spawn time; clearing them lets every area fire again.
        for (int i = 0; i < levelData.saCount; i++) levelData.saData[i][9] = levelData.saData[i][10] = levelData.saData[i][11] = 0;
        for (int i = 0; i < levelData.doCount; i++) levelData.doData[i][12] = levelData.doData[i][13] = 0;
        // On a checkpoint restart, placed enemies left of the checkpoint are marked as already
        // spawned so they do not come back behind Largo.
        for (int i = 0; i < levelData.enCount; i++) levelData.enData[i][3] = checkpointReached && levelData.enData[i][1] < levelData.spData[0] ? 1 : 0;
        // Boxes are rebuilt from boData: type 7 uncovered, 8 double, any other covered, each
        // taking columns 2–6.
        for (int i = 0; i < levelData.boCount; i++) {
            int[] b = levelData.boData[i];
            Projectile p = getFreeParticle();
            if (b[0] == 7) p.initUncoveredBox(b[1] << 8, b[2], b[3], b[4], b[5], b[6]);
            else if (b[0] == 8) p.initDoubleBox(b[1] << 8, b[2], b[3], b[4], b[5], b[6]);
            else p.initCoveredBox(b[1] << 8, b[2], b[3], b[4], b[5], b[6]);
        }
        for (int i = 0; i < levelData.caCount; i++) getFreeParticle().initCan(levelData.caData[i][0] << 8, levelData.caData[i][1]);
        for (int i = 0; i < levelData.goCount; i++) {
            int[] go = levelData.goData[i];
            getFreeParticle().initGondola(go[0] << 8, go[1] == 1 ? go[2] : -go[2], go[3], true);
        }
        for (int i = 0; i < levelData.piCount; i++) {
            int[] pi = levelData.piData[i];
            getFreeParticle().initBonus(pi[1] << 8, pi[2], pi[0], pi[3]);
        }
        for (int i = 0; i < levelData.bnCount; i++) {
            // Time bombs are only rebuilt while the password has not been found, so a defused bomb
            // stays gone after a restart.
            if (!passwordCorrect) getFreeParticle().initTimeBomb(levelData.bnData[i][1] << 8, levelData.bnData[i][2], levelData.bnData[i][0] == 1);
        }
        // Zorzi stays with Largo once he was met
        if (creatures[0].kind == 0 && creatures[0].active && !creatures[0].idle) {
            // Zorzi is put 30 px to the left of Largo on his lane.
            creatures[0].setUpWalker(playerX - (30 << 8), lane);
            creatures[0].idle = false;
            creatures[0].direction = 0;
        }
        // Cleared so that attack can open the bomb panel again.
        eventTriggered = false;
        moveCamera();
    }

    public final int runFrame(Graphics g, int dt) {
        // A nonzero result from the base scene is a screen change and is passed straight up.
        int result = super.runFrame(g, dt);
        if (result != 0) return result;
        // Only scene state 2 plays; winning on level 6 returns before the stage updates or draws
        // anything.
        if (sceneState != 2 || (winning && level == 6)) return 0;
        // The cap limits how far one slow frame moves things: at dt 128, walking moves 24 * 128 =
        // 3072, or 12 px.
        if (dt > 128) dt = 128;
        if (!tunePlaying) {
            tunePlaying = true;
            // The tune starts once per Stage, on its first playing frame.
            playLevelTune(0);
        }
        // Level 1 is won while dialog 5 is showing.
        if (level == 1 && frozen && dialogIndex == 5) win();
        // the clock running out strikes with the bomb panel open too; the panel stays until the restart
        boolean moving = !paused && !frozen && !winning && !losing && (!bombActive || dead || timeOut());
        if (moving) {
            updateLargo(dt);
            updateLevel();
        }
        // Panel keys are read only while Largo lives and no pause or dialog is up.
        if (bombActive && !dead && !paused && !frozen) updateBombPanel();
        updateShake();
        moveCamera();

        // The background repeats every screen width, starting at minus the camera's offset within
        // one width; width 176 and camera 200 px give draws at -24 and 152.
        for (int x = -((cameraX >> 8) % GameCanvas.screenWidth); x < GameCanvas.screenWidth; x += GameCanvas.screenWidth)
            background.draw(g, 0, x, shakeOffset);
        drawParticles(g, dt);
        for (int i = 0; i < creatures.length; i++)
            if (creatures[i].active) creatures[i].updateAndDraw(g, dt, frozen || bombActive || winning, paused);
        for (int i = 0; i < 18; i++)
            if (gruntEnemies[i].active) gruntEnemies[i].updateAndDraw(g, this, moving, dt);
        drawLargo(g);
        drawFrontParticles(g, dt);
        if (effectActive) drawEffect(g);
        drawHud(g, 4, 4);
        if (timeLimit > 0) {
            // Remaining seconds are the limit minus elapsed ticks / 1024, never below 0; a limit
            // of 90 after 30720 ticks shows 60.
            String time = "" + Math.max(0, timeLimit - (gameTime - timeStart) / 1024);
            textRenderer.drawText(g, sprites[52], time, GameCanvas.screenWidth / 2 - textRenderer.getWidth(sprites[52], time) / 2, 4);
        }
        if (bombActive) drawBombPanel(g);
        if (frozen) drawDialog(g);
        if (losing) drawGameOver(g);
        else if (failedShown) drawFailed(g);
        if (paused) drawPauseMenu(g);
        return 0;
    }

    // --- Largo ---

    // the y of lane n's floor
    static int floorOf(int n) {
        // Lane 1 gives 100, lane 0 gives 164 and lane -1 gives 228.
        return 100 + (1 - n) * 64;
    }

    private void updateLargo(int dt) {
        // Invulnerability ends 384 ticks after markTime, unless godMode keeps it on.
        if (invulnerable && !GameEngine.godMode && gameTime - markTime > 384) invulnerable = false;
        if (dead) {
            // The death sequence: 256 ticks after dying, the failed overlay shows if lives remain,
            // otherwise game over. 512 ticks after the failed overlay, a life is spent and
            // resetState restarts the level; dying at 1000 shows the overlay at 1257 and restarts
            // near 1770.
            if (gameTime - markTime > 256) {
                if (lives > 0) {
                    if (!failedShown) {
                        markTime = gameTime;
                        failedShown = true;
                    }
                } else if (!losing) {
                    markTime = gameTime;
                    losing = true;
                    levelTuneOff = true;
                }
            }
            if (failedShown && gameTime - markTime > 512) {
                lives--;
                resetState();
            }
            return;
        }
        if (playerHealth <= 0 || timeOut()) {
            // Health is forced to 0, so a death from the clock also shows an empty bar.
            playerHealth = 0;
            dead = true;
            markTime = gameTime;
            MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Hurt"), 1);
            return;
        }
        // A punch, kick or throw pose lasts 200 ticks, and while it lasts Largo cannot walk or
        // strike again.
        if (action != 0 && gameTime - actionTime > 200) action = 0;
        boolean left = GameCanvas.isHeld(2) || GameCanvas.isHeld(8192);
        boolean right = GameCanvas.isHeld(4) || GameCanvas.isHeld(0x8000);
        // Crouching only works on lane 0; on lane 1 the same key jumps down instead.
        crouching = (GameCanvas.isHeld(16) || GameCanvas.isHeld(0x20000)) && lane == 0;
        leaning = crouching && (left || right);
        if (left) facing = 0;
        if (right) facing = 1;
        // Jumps are 200 ticks apart, the same as the arc drawn in drawLargo. Up works only from
        // lane 0 and down only from lane 1, so lane stays 0 or 1.
        if (gameTime - jumpTime > 200) {
            if ((GameCanvas.isPressed(8) || GameCanvas.isPressed(2048)) && lane < 1) jump(lane + 1);
            else if ((GameCanvas.isPressed(16) || GameCanvas.isPressed(0x20000)) && lane > 0) jump(lane - 1);
        }
        if (action == 0 && !crouching && (left || right)) {
            // Speed is 24 fixed-point units per tick (dt 16 moves 384, or 1.5 px), clamped between
            // startX + 10 px and lockedEnd.
            playerX += (right ? 24 : -24) * dt;
            if (playerX < (startX + 10) << 8) playerX = (startX + 10) << 8;
            if (playerX > lockedEnd()) playerX = lockedEnd();
        }
        // playerY always sits on the lane floor; the jump arc only shifts the drawing.
        playerY = floorOf(lane) << 8;
        // Striking comes before the four knife keys, which throw left or right, standing or low.
        if (action == 0) {
            if (GameCanvas.isPressed(16384) || GameCanvas.isPressed(1)) attack();
            else if (GameCanvas.isPressed(1024)) throwKnife(0, false);
            else if (GameCanvas.isPressed(4096)) throwKnife(1, false);
            else if (GameCanvas.isPressed(0x10000)) throwKnife(0, true);
            else if (GameCanvas.isPressed(0x40000)) throwKnife(1, true);
        }
        for (int i = 0; i < 60; i++) {
            Projectile p = particles[i];
            // Pickups (kind 6) on Largo's lane within 16 px of him are taken each frame.
            if (p.active && p.kind == 6 && p.lane == lane && Math.abs(p.posX - playerX) < 16 << 8) takeItem(p);
        }
    }

    // the level's clock (TIME_F) has run out
    private boolean timeOut() {
        // A limit of 60 runs out once more than 61440 ticks have passed since timeStart.
        return timeLimit > 0 && gameTime - timeStart > timeLimit * 1024;
    }

    private void jump(int toLane) {
        fromLane = lane;
        lane = toLane;
        jumpTime = gameTime;
    }

    // how far Largo may walk: a spawn area holds him until its enemies are beaten
    private int lockedEnd() {
        // The right bound is 20 px before endX, pulled back to the right edge of any active (state
        // 1) spawn area.
        int end = (endX - 20) << 8;
        for (int i = 0; i < levelData.saCount; i++) {
            int[] sa = levelData.saData[i];
            if (sa[9] == 1) end = Math.min(end, sa[1] << 8);
        }
        return end;
    }

    // whether Largo can walk to x
    public final boolean walkable(int x) {
        // Grunt uses this so throwers do not back off where Largo cannot follow.
        return x >= (startX + 10) << 8 && x <= lockedEnd();
    }

    private void attack() {
        for (int i = 0; i < 60; i++) {
            Projectile p = particles[i];
            // An armed bomb (kind 13, args[0] 0) within 40 px on his lane opens the panel through
            // dialog 8 instead of a strike, once until eventTriggered is cleared.
            if (p.active && p.kind == 13 && p.args[0] == 0 && p.lane == lane && Math.abs(p.posX - playerX) < 40 << 8) {
                if (!eventTriggered) {
                    eventTriggered = true;
                    passwordIndex = 0;
                    passwordCursor = 0;
                    bomb = p;
                    bombStartTime = gameTime;
                    startDialog(8);
                }
                return;
            }
        }
        // Punch (5) and kick (6) alternate.
        action = lastAttack = (lastAttack == 5) ? 6 : 5;
        actionTime = gameTime;
        MusicPlayer.getInstance().play(MusicPlayer.getInstance().load(action == 5 ? "/Punch" : "/Kick"), 1);
        for (int i = 0; i < 18; i++) {
            Grunt grunt = gruntEnemies[i];
            // reach is signed along Largo's facing; enemies from 4 px behind to 34 px ahead on his
            // lane are hit, for 2 damage by a kick and 1 by a punch.
            int reach = (grunt.x - playerX) * (facing == 1 ? 1 : -1);
            if (grunt.active && grunt.lane == lane && reach > -(4 << 8) && reach < (34 << 8)) grunt.hurt(action == 6 ? 2 : 1, playerX);
        }
        for (int i = 0; i < creatures.length; i++)
            if (creatures[i].active) creatures[i].tryPush(playerX, lane, action, facing);
        for (int i = 0; i < 60; i++) {
            Projectile p = particles[i];
            // Box kinds 7–9 with args[4] 0 are offered the blow; breakOpen decides, and the sound
            // plays only when it returns true.
            if (p.active && (p.kind == 7 || p.kind == 8 || p.kind == 9) && p.args[4] == 0 && p.breakOpen(playerX, lane, facing))
                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Box"), 1);
        }
    }

    private void throwKnife(int dir, boolean low) {
        if (knives <= 0) return;
        knives--;
        facing = dir;
        action = 7;
        actionTime = gameTime;
        // A low throw shows the crouched throw frame; the knife starts 14 px ahead, and its third
        // argument (standing) is the opposite of low.
        crouching = low;
        getFreeParticle().initKnife(playerX + ((dir == 1 ? 14 : -14) << 8), lane, !low, dir);
    }

    private void takeItem(Projectile p) {
        switch (p.args[0]) {
            case 0:
                // Each case returns without using the item when it would change nothing, so the
                // item stays for later; any other type is used up with no effect.
                if (playerHealth == maxHealth) return;
                playerHealth = maxHealth;
                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Health"), 1);
                break;
            case 1:
            case 3:
                if (lives >= 3) return;
                lives++;
                for (int i = 0; i < lifeTakenAt.length; i++)
                    if (lifeTakenAt[i] == 0) {
                        lifeTakenAt[i] = p.posX;
                        break;
                    }
                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Life"), 1);
                break;
            case 2:
                if (knives >= 10) return;
                // At least one knife is added, and the total stops at 10; 8 knives and args[1] 5
                // give 10.
                knives = Math.min(10, knives + Math.max(1, p.args[1]));
                MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Knife"), 1);
                break;
        }
        p.active = false;
    }

    // an enemy's strike, shot or blast reaches Largo
    public final void hitLargo(int damage) {
        // A 300-tick grace follows each hit; hits are also ignored while Largo is dead,
        // invulnerable or winning, or in godMode.
        if (dead || invulnerable || winning || GameEngine.godMode || gameTime - hurtTime < 300) return;
        playerHealth -= damage;
        hurtTime = gameTime;
        MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/LargoAttack"), 1);
    }

    private void drawLargo(Graphics g) {
        // While invulnerable, Largo is hidden when bit 0x20 of gameTime is set, so he blinks every
        // 32 ticks.
        if (invulnerable && (gameTime & 0x20) != 0 && !GameEngine.godMode) return;
        // The walk frame switches between 1 and 2 every 16 px of x (bit 12 of the fixed point).
        int frame = 1 + ((playerX >> 12) & 1);
        if (dead) frame = 10;
        else if (gameTime - hurtTime < 150) frame = 9;
        else if (action == 7) frame = crouching ? 8 : 7;
        else if (action != 0) frame = action;
        else if (leaning) frame = 4;
        else if (crouching) frame = 3;
        else if (!GameCanvas.isHeld(2 | 4 | 8192 | 0x8000)) frame = 0;
        int y = floorOf(lane);
        int t = gameTime - jumpTime;
        // The arc moves straight from the old floor to the new one over 200 ticks and subtracts a
        // hump t(200 - t)/800, which is 12 px at t 100; from lane 0 to 1 at t 100: 164 - 32 - 12 =
        // 120.
        if (t < 200) y = floorOf(fromLane) + (floorOf(lane) - floorOf(fromLane)) * t / 200 - (t * (200 - t)) / 800;
        sprites[facing == 1 ? 9 : 10].draw(g, frame, ((playerX - cameraX) >> 8) - 13, y - 50 + shakeOffset);
    }

    // --- the level file's objects, spawns and events ---

    // enemies a spawn area (first = 3) or a door (first = 6) sends: two types, each with its amount
    private int enemyTotal(int[] record, int first) {
        // A negative amount counts as 0; amounts 3 and -1 give 3.
        return Math.max(0, record[first + 1]) + Math.max(0, record[first + 3]);
    }

    private boolean doorsLeft(int area) {
        for (int i = 0; i < levelData.doCount; i++) {
            int[] door = levelData.doData[i];
            // true while any door of this area still has enemies to send.
            if (door[1] == area && door[12] < enemyTotal(door, 6)) return true;
        }
        return false;
    }

    private boolean gruntsAlive() {
        for (int i = 0; i < 18; i++)
            if (gruntEnemies[i].active && !gruntEnemies[i].dying) return true;
        return false;
    }

    private void spawnGrunt(int kind, int x, int floor) {
        // When all 18 slots are active, no enemy is spawned.
        for (int i = 0; i < 18; i++)
            if (!gruntEnemies[i].active) {
                gruntEnemies[i].spawn(kind, x, floor);
                return;
            }
    }

    private void updateLevel() {
        int px = playerX >> 8;
        int screenLeft = cameraX >> 8, screenRight = screenLeft + GameCanvas.screenWidth;
        // Once Largo passes spData[0] (when it is above 0), the checkpoint holds for the rest of
        // this Stage.
        if (levelData.spData[0] > 0 && px >= levelData.spData[0]) checkpointReached = true;
        // spawn areas: enemies come in from the screen's sides while Largo is inside
        for (int i = 0; i < levelData.saCount; i++) {
            int[] sa = levelData.saData[i];
            if (px >= sa[0] && px <= sa[1] && sa[9] == 0) {
                sa[9] = 1;
                // Setting the last spawn one interval back makes the first enemy come at once.
                sa[11] = gameTime - sa[7] * 1024;
            }
            // Enemies come every sa[7] seconds, at least 1, until the area's total is sent.
            if (sa[9] == 1 && sa[10] < enemyTotal(sa, 3) && gameTime - sa[11] >= Math.max(1, sa[7]) * 1024) {
                sa[11] = gameTime;
                // The first sa[4] enemies are of type sa[3] and the rest of type sa[5]; with sa[4]
                // 2 and sa[6] 3 the order is a, a, b, b, b.
                int kind = sa[10] < Math.max(0, sa[4]) ? sa[3] : sa[5];
                // Side 0 is left and 1 right; 2 alternates, with even counts coming from the left.
                // Enemies appear 20 px beyond that screen edge, on lane sa[2].
                int side = sa[8] == 2 ? (sa[10] & 1) : sa[8];
                spawnGrunt(kind, (side == 0 ? screenLeft - 20 : screenRight + 20) << 8, sa[2]);
                sa[10]++;
            }
            // The area is cleared (2) when it has sent all its enemies, its doors are done and no
            // grunt at all is alive, and clearing lifts the bound in lockedEnd.
            if (sa[9] == 1 && sa[10] >= enemyTotal(sa, 3) && !doorsLeft(i) && !gruntsAlive()) sa[9] = 2;
        }
        // doors: enemies step out of them while their spawn area is active
        for (int i = 0; i < levelData.doCount; i++) {
            int[] door = levelData.doData[i];
            int area = door[1];
            // Doors with an out-of-range area, or whose area is not active, are skipped.
            if (area < 0 || area >= levelData.saCount || levelData.saData[area][9] != 1) continue;
            if (door[12] < enemyTotal(door, 6) && gameTime - door[13] >= Math.max(1, door[10]) * 1024) {
                door[13] = gameTime;
                // The first door[7] enemies are of type door[6] and the rest of type door[8],
                // stepping out at x door[0] on lane door[5].
                spawnGrunt(door[12] < Math.max(0, door[7]) ? door[6] : door[8], door[0] << 8, door[5]);
                door[12]++;
            }
        }
        // placed enemies appear as Largo comes near
        for (int i = 0; i < levelData.enCount; i++) {
            int[] en = levelData.enData[i];
            // A placed enemy appears once its x is less than 40 px past the right screen edge, and
            // only once.
            if (en[3] == 0 && en[1] < screenRight + 40) {
                en[3] = 1;
                spawnGrunt(en[0], en[1] << 8, en[2]);
            }
        }
        // Zorzi waits where the level file places him
        for (int i = 0; i < levelData.npCount; i++) {
            int[] np = levelData.npData[i];
            // Zorzi is only placed while creature 0 is free.
            if (!creatures[0].active && np[3] == 0 && np[1] < screenRight) {
                np[3] = 1;
                creatures[0].setUpWalker(np[1] << 8, np[2]);
            }
        }
        // cut scenes: story events and the characters' scripts
        for (int i = 0; i < levelData.csCount; i++) {
            int[] cs = levelData.csData[i];
            // Each cut scene fires once, when Largo reaches cs[1].
            if (cs[2] != 0 || px < cs[1]) continue;
            cs[2] = 1;
            // Ids 192 and 224 bring a creature with that script and start events 6 and 7; any
            // other id is the event itself, and id 0 also sets Zorzi walking.
            if (cs[0] == 192) {
                creatures[0].setUpFlyer((px + 90) << 8, 0);
                creatures[0].startScript(192);
                triggerEvent(6);
            } else if (cs[0] == 224) {
                creatures[1].setUpDropper((px + 100) << 8, 0);
                creatures[1].startScript(224);
                triggerEvent(7);
            } else {
                if (cs[0] == 0) {
                    creatures[0].idle = false;
                    creatures[0].direction = 0;
                }
                triggerEvent(cs[0]);
            }
        }
        // rain over levels that have it
        while (sprites[70] != null && rainDrops < 12) {
            rainDrops++;
            getFreeParticle().initRainDrop((screenLeft + Math.abs(random.nextInt() % GameCanvas.screenWidth)) << 8);
        }
        // the end of the level
        boolean armed = false;
        for (int i = 0; i < 60; i++)
            if (particles[i].active && particles[i].kind == 13 && particles[i].args[0] == 0) armed = true;
        // The level is won within half a screen of endX, when no armed bomb is left and, on level
        // 1, Zorzi is gone.
        if (px >= endX - GameCanvas.screenWidth / 2 && !armed && !(level == 1 && creatures[0].active)) win();
        // Three wrong words at the bomb panel mean game over.
        if (passwordIndex >= 3 && !losing) {
            markTime = gameTime;
            losing = true;
        }
    }

    private void win() {
        if (winning) return;
        winning = true;
        levelTuneOff = true;
        // Clearing frozen closes any dialog.
        frozen = false;
    }

    public final void triggerEvent(int event) {
        lastEvent = event;
        // Event 2 also starts Zorzi's script 160.
        if (event == 2 && creatures[0].active) creatures[0].startScript(160);
        startDialog(event);
    }

    public final void playLevelTune(int loop) {
        levelTuneOff = false;
        MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/FightingTuneSP"), loop);
    }

    // the screen shakes for shakeDelay; the shake after dialog 3 is the shot that hits Zorzi
    private void updateShake() {
        if (!shaking) {
            shakeStart = -1;
            shakeOffset = 0;
            return;
        }
        if (shakeStart < 0) shakeStart = gameTime;
        // The offset runs from -2 to 2, because % keeps the sign of nextInt.
        shakeOffset = random.nextInt() % 3;
        if (gameTime - shakeStart > shakeDelay && !frozen) {
            if (shakeDelay == 160 && level == 1 && creatures[0].active) {
                creatures[0].health = 0;
                creatures[0].setState(3, true);
                triggerEvent(4);
            }
            shaking = false;
        }
    }

    private void moveCamera() {
        // The camera is centred on Largo, then clamped to the level's right end and then to
        // startX, so startX wins when the level is narrower than the screen.
        cameraX = playerX - (GameCanvas.screenWidth / 2 << 8);
        if (cameraX > levelWidth - (GameCanvas.screenWidth << 8)) cameraX = levelWidth - (GameCanvas.screenWidth << 8);
        if (cameraX < startX << 8) cameraX = startX << 8;
        // Grunts draw with y - cameraY, so this moves them along with the shake.
        cameraY = -(shakeOffset << 8);
    }

    // --- what knives, bullets and blasts hit ---

    // Largo's knife at x on a lane: it strikes an enemy, or leaves the game area
    public final boolean blocksAt(int x, int onLane, boolean standing, int dir) {
        for (int i = 0; i < 18; i++) {
            Grunt grunt = gruntEnemies[i];
            if (grunt.active && !grunt.dying && grunt.lane == onLane && Math.abs(grunt.x - x) < 12 << 8) {
                // Only the first enemy within 12 px is struck; fromX lies 1 px behind the knife,
                // so hurt pushes the enemy along the knife's path.
                grunt.hurt(1, x - ((dir == 0 ? -1 : 1) << 8));
                return true;
            }
        }
        return outside(x);
    }

    // an enemy's shot at x, y: it hits Largo (a low one only when he stands), or leaves the game area
    public final boolean blocksAt(int x, int y, int onLane, boolean standing, int dir, boolean falling) {
        // A crouching Largo dodges shots unless they are falling.
        if (onLane == lane && !dead && Math.abs(x - playerX) < 12 << 8 && (falling || !crouching)) {
            hitLargo(1);
            return true;
        }
        return outside(x);
    }

    private boolean outside(int x) {
        for (int i = 0; i < levelData.gaCount; i++)
            if (x >= levelData.gaData[i][0] << 8 && x <= levelData.gaData[i][1] << 8) return false;
        return true;
    }

    public final void spawnSparks(int x, int onLane) {
        for (int i = 0; i < 4; i++)
            getFreeParticle().initSmoke(x + ((random.nextInt() % 20) << 8), (floorOf(onLane) - 10 + random.nextInt() % 10) << 8);
    }

    public final void blastHitsLargo(int x, int onLane) {
        // A blast hits within 40 px on Largo's lane for 2 damage, still subject to the checks in
        // hitLargo.
        if (onLane == lane && Math.abs(x - playerX) < 40 << 8) hitLargo(2);
    }

    public final void blastHitsGrunts(int x, int y, int onLane) {
        for (int i = 0; i < 18; i++)
            if (gruntEnemies[i].lane == onLane && Math.abs(gruntEnemies[i].x - x) < 40 << 8) gruntEnemies[i].hurt(2, x);
        startShake(32);
    }

    // --- level 6: the bomb panel ---

    private void updateBombPanel() {
        if (passwordIndex >= 3) {
            bombActive = false;
            return;
        }
        // The cursor wraps; adding length - 1 moves it back one place without going negative.
        if (GameCanvas.isPressed(8) || GameCanvas.isPressed(2048)) passwordCursor = (passwordCursor + passwords.length - 1) % passwords.length;
        if (GameCanvas.isPressed(16) || GameCanvas.isPressed(0x20000)) passwordCursor = (passwordCursor + 1) % passwords.length;
        if (!GameCanvas.isPressed(16384) && !GameCanvas.isPressed(1)) return;
        if (passwords[passwordCursor].equals("Shakespeare")) {
            passwordCorrect = true;
            bombActive = false;
            // Every kind 13 particle is marked defused, which lets the level be won and stops
            // attack from reopening the panel.
            for (int i = 0; i < 60; i++)
                if (particles[i].kind == 13) particles[i].args[0] = 1;
            triggerEvent(14);
        } else {
            passwordIndex++;
            // Wrong words show dialogs 11, 12 and 13; the third closes the panel and shows the
            // blast effect at the bomb.
            startDialog(10 + passwordIndex);
            if (passwordIndex == 3) {
                bombActive = false;
                showEffect(bomb.posX >> 8, (bomb.posY >> 8) - 20, 1);
            }
        }
    }

    private void drawBombPanel(Graphics g) {
        int x = GameCanvas.screenWidth / 2 - sprites[80].width / 2;
        int y = GameCanvas.screenHeight / 3 - sprites[80].height / 2;
        sprites[80].draw(g, 0, x, y);
        for (int i = 0; i < 3; i++) {
            // All lights are 82 once solved, 83 for wrong tries used and 81 for the rest.
            int led = passwordCorrect ? 82 : (i < passwordIndex ? 83 : 81);
            sprites[led].draw(g, 0, x + 8 + i * (sprites[81].width + 4), y + 6);
        }
        String word = passwords[passwordCursor];
        int wordY = y + sprites[80].height / 2;
        textRenderer.drawText(g, sprites[65], word, GameCanvas.screenWidth / 2 - textRenderer.getWidth(sprites[65], word) / 2, wordY);
        // The arrows blink on and off every 256 ticks, counted from when the panel opened.
        if (((gameTime - bombStartTime) & 0x100) == 0) {
            sprites[84].draw(g, 0, GameCanvas.screenWidth / 2 - sprites[84].width / 2, wordY - sprites[84].height - 2);
            sprites[84].draw(g, 1, GameCanvas.screenWidth / 2 - sprites[84].width / 2, wordY + sprites[65].height + 2);
        }
    }
}
