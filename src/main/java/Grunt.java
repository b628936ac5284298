import javax.microedition.lcdui.Graphics;

// An enemy of the side-scrolling stage. Kinds are the level file's types: 0..3 = A1..A4 (fighters),
// 4..7 = B1..B4 (throwers: B1, B2 and B3 shoot, B4 throws grenades), 8 = M (the boss of a level).
// It walks up to Largo on its lane (following him to his lane now and then), strikes or throws,
// is hurt by punches, kicks, knives and explosions, falls and vanishes.
public final class Grunt {
    // sprite pair (two facings) of each kind
    private static final int[] spriteOfKind = { 14, 16, 18, 20, 22, 24, 26, 26, 24 };

    public boolean active = false;
    public int     kind;
    public int     state;       // act, but 8 for the boss of level 6 (GameScene.getBossIndex shows its bar)
    private int    act;         // 0 = walk, 1 = strike, 2 = hurt, 3 = throw
    public boolean dying;
    public int     x;           // fixed point
    public int     y;           // fixed point, the floor of its lane
    public int     lane;
    public int     facing;      // 0 = left, 1 = right
    public int     health;
    public int     maxHealth;
    private int    stateTime;
    private int    lastAttack;

    public final void spawn(int kind, int x, int lane) {
        active = true;
        dying = false;
        this.kind = kind;
        this.x = x;
        this.lane = lane;
        y = Stage.floorOf(lane) << 8;
        // The boss has 10 health, fighters (kinds 0..3) 3 and throwers 2.
        health = maxHealth = (kind == 8) ? 10 : (kind < 4 ? 3 : 2);
        setState(0);
        // Starting the attack clock at spawn keeps a new enemy from striking at once: a fighter
        // waits 700 units, a thrower 1500.
        lastAttack = GameScene.instance.gameTime;
    }

    private void setState(int newState) {
        act = newState;
        // state follows act, except the boss of level 6 always reports 8.
        state = kind == 8 && GameScene.instance.level == 6 ? 8 : newState;
        stateTime = GameScene.instance.gameTime;
    }

    private boolean isThrower() {
        return kind >= 4 && kind <= 7;
    }

    // a hit from Largo (or an explosion); true when it landed
    public final boolean hurt(int damage, int fromX) {
        // An enemy being hurt cannot be hit again until its 300-unit hurt act ends.
        if (!active || dying || act == 2) return false;
        health -= damage;
        // Knocks it back 6 px, in fixed point, away from where the hit came from.
        x += (fromX < x ? 6 : -6) << 8;
        MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Hurt"), 1);
        if (health <= 0) {
            dying = true;
            stateTime = GameScene.instance.gameTime;
        } else {
            setState(2);
        }
        return true;
    }

    public final void updateAndDraw(Graphics g, Stage stage, boolean moving, int dt) {
        int now = stage.gameTime;
        if (moving) {
            if (dying) {
                // A dying enemy shows its falling frame for 800 units and then frees its slot.
                if (now - stateTime > 800) active = false;
            } else {
                update(stage, now, dt);
            }
        }
        int frame;
        if (dying) frame = 6;
        else if (act == 2) frame = 5;
        else if (act == 1) frame = 3;
        else if (act == 3) frame = 4;
        else frame = 1 + ((now >> 7) & 1);
        // The second sprite of each pair faces left; -13 and -50 place the sprite's feet at x, y.
        stage.sprites[spriteOfKind[kind] + (facing == 0 ? 1 : 0)].draw(g, frame, ((x - stage.cameraX) >> 8) - 13, ((y - stage.cameraY) >> 8) - 50);
    }

    private void update(Stage stage, int now, int dt) {
        int dx = stage.playerX - x;
        facing = dx < 0 ? 0 : 1;
        switch (act) {
            case 2:
                if (now - stateTime > 300) setState(0);
                return;
            case 1:
            case 3:
                if (now - stateTime > 250) setState(0);
                return;
        }
        // About once in 400 frames an enemy on another lane moves to Largo's lane.
        if (lane != stage.lane && GameScene.random.nextInt() % 400 == 0) {
            lane = stage.lane;
            y = Stage.floorOf(lane) << 8;
        }
        int distance = Math.abs(dx) >> 8;
        // Throwers keep 90 px off, but only where Largo can walk; elsewhere they close to 20 px
        // like fighters.
        int keep = isThrower() && stage.walkable(x) ? 90 : 20;   // none stays where Largo cannot reach it
        // 20 per time unit in 1/256 px: with dt around 1/1024 s that is 20 * 1024 / 256 = 80 px
        // per second.
        int step = (dx < 0 ? -20 : 20) * dt;
        if (distance > keep) x += step;
        else if (isThrower() && distance < keep - 30 && stage.walkable(x - step)) x -= step;
        // No attack during the cooldown (1500 for throwers, 700 for fighters) or while on another
        // lane.
        if (now - lastAttack < (isThrower() ? 1500 : 700) || lane != stage.lane) return;
        if (isThrower() && distance < 200) {
            lastAttack = now;
            setState(3);
            Projectile p = stage.getFreeParticle();
            if (kind == 7) p.initBomb(x, lane, true, facing, stage.lane);
            else p.initThrow(x, lane, true, facing, 0);
        } else if (!isThrower() && distance <= keep + 4) {
            lastAttack = now;
            setState(1);
            stage.hitLargo(kind == 8 ? 2 : 1);
        }
    }
}
