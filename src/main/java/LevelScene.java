/*
 * Runs one playable stretch of a vertically scrolling level. The player's sprite climbs toward the
 * top of the map (y decreasing) between two side limits, while boats, copters, hazards, pickups
 * and jump platforms are spawned from LevelLoader tables as the player passes their rows.
 * initLevel loads tile layers and sounds, and resetState then places the player and camera and
 * starts the opening cutscene. runFrame drives each frame: level logic, drawing, cutscene and
 * player physics, copters, HUD, camera, then overlays. Positions and velocities are fixed-point
 * with 8 fractional bits, and most timed effects compare gameTime against the shared markTime,
 * which hits, jumps, deaths and resets all restamp.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Level gameplay state. Manages the player character (large sprite), enemy boats,
 * world collision, hazards, pickups, camera scrolling, and cutscenes.
 */
public final class LevelScene extends GameScene
{
	// --- Player physics ---
	public int velocityX;    // horizontal velocity (fixed-point)
	public int velocityY;    // vertical velocity (fixed-point), negative = upward
	/**
	 * Per-life level tables. resetState reads the checkpoint flag from the old instance before
	 * replacing it, and updateLevel marks spawn rows as fired in column 4 of these arrays so each
	 * row spawns once.
	 */
	public  LevelLoader levelData;

	/** Game phase: 0=normal, 1=death sequence. */
	private int phase;
	/**
	 * Set by hits from kind-3 enemies and by dock hazards. While true, vertical input is ignored
	 * and updatePlayer slows the climb until upward speed drops to 80*320, then clears the flag.
	 */
	private boolean knockedBack;
	/**
	 * Blocks player input and damage. startCutscene sets it, and only case 1 of updateCutscene
	 * clears it.
	 */
	private boolean inCutscene;
	/**
	 * Selects the cutscene that updateCutscene plays: 1 is the opening climb to cruising speed,
	 * and 256 or 288 are the level-end drift.
	 */
	private int pendingEvent;
		
	// --- Horizontal play-area limits (fixed-point) ---
	public static int leftLimit  = 86 << 8;
	/**
	 * 86 and 190 pixels in fixed-point. clampToBounds, the dock spawn positions and the end
	 * cutscene all measure from these two values.
	 */
	public static int rightLimit = 190 << 8;

	// --- Player state ---
	public boolean touching;
	public boolean jumping;
	/**
	 * Frames left to show the hit sprite. takeDamage sets it to 3, and drawPlayer counts it down
	 * once per drawn frame.
	 */
	private int hitFlashTimer;
	/**
	 * Ten slots, where 0 marks an empty slot. Only initLevel clears them, so life pickups
	 * collected before a death are not respawned by spawnPickupsAndPlatforms after resetState.
	 */
	private int[] collectedPositions; // Y positions of collected life pickups

	// ================================================================
	// Initialization
	// ================================================================

	public LevelScene(int commandId)
	{
		// Publishes this scene through both static references so enemies and particles can reach
		// it. Nothing is loaded until initLevel and resetState run.
		GameScene.instance = this;
		current = this;
	}

	public static LevelScene current;

	/**
	 * Must run before resetState, because the camera and player start positions come from the
	 * levelWidth and levelHeight computed here.
	 */
	public final void initLevel(int cmd)
	{
		level = cmd;
		gameTime = 0;

		// Clearing only here means a new level forgets collected pickups, while deaths within the
		// level keep them.
		collectedPositions = new int[10];
		for (int i = 0; i < collectedPositions.length; i++)
			collectedPositions[i] = 0;

		background = new TileLayer();
		foreground = new TileLayer();

		try
		{
			// Only levels 2 and 4 have layer files here. Level 4 passes false as the third load
			// argument where level 2 passes true.
			switch (level)
			{
				case 2: background.load("/lev2_1a.bin", 4, true);
					    foreground.load("/lev2_1b.bin", 5, true); break;
				case 4: background.load("/lev4_1a.bin", 4, false);
					    foreground.load("/lev4_1b.bin", 5, false); break;
			}
		}
		catch (Exception e) { }

		// Camera limits based on level dimensions
		levelWidth = (background.cellsWide[0] * background.pixelWidth[0]) << 8;
        // Doubled because drawMapLayers places the foreground half the level width to the right.
        // For example, 10 cells of 16 px give 160 px, so levelWidth becomes 320 px and the
        // foreground starts at 160 px.
        levelWidth *= 2;
		levelHeight = (background.cellsHigh[0] * background.pixelHeight[0]) << 8;

		// Preloads the chase tune and both finish tunes. updateLevel plays FinishGoodSP when the
		// camera reaches the top.
		MusicPlayer.getInstance().load("/ChaseTuneSP");
		MusicPlayer.getInstance().load("/FinishGoodSP");
		MusicPlayer.getInstance().load("/FinishBadSP");
	}

	/**
	 * Called at the start of a level and after each lost life. It restores health, timers and
	 * velocities, rebuilds the spawn tables and begins cutscene 1.
	 */
	public final void resetState()
	{
		super.resetState();
		// Large player stats
		playerHealth = 7;
		maxHealth = 7;
		inCutscene = false;

		// Restamping markTime restarts every markTime-based timer: invulnerability, jump length,
		// hit cooldowns and the death sequence.
		markTime = gameTime;
		phase = 0;
		knockedBack = false;
		hitFlashTimer = 0;
		jumping = false;
		velocityX = 0;
		velocityY = 0;

		// The camera starts at the bottom of the map, and updateCamera clamps it to the valid
		// range on the first frame.
		cameraX = levelWidth / 2;
		cameraY = levelHeight;
		playerX = levelWidth / 2;
		playerY = levelHeight;

		// Restart from the checkpoint once it has been reached
		if (levelData != null)
		{
			// updateLevel sets spYData[1] once the player climbs past row spYData[0], so a death
			// after that point restarts the player at that row.
			if (levelData.spYData[1] == 1)
				cameraY = playerY = levelData.spYData[0] << 8;
		}

		levelData = null;
		// The old tables must be read before this line, because the replacement is what
		// spawnPickupsAndPlatforms and updateLevel work from.
		levelData = new LevelLoader(level);

		initEnemies();
		initParticles();
		initCopters();

		spawnPickupsAndPlatforms();

		// Cutscene 1 accelerates the player upward to cruising speed before input is accepted.
		startCutscene(1);
	}

	// ================================================================
	// Game loop
	// ================================================================

	public final int runFrame(Graphics g, int deltaMs)
	{
		int result = super.runFrame(g, deltaMs);
		// These two codes from the base scene end the frame at once and are passed up unchanged.
		if (result == 16777216) return 16777216;	
		else if (result == 268435456) return 268435456;	
				
		// Gameplay runs and draws only while the base scene reports state 2.
		if(sceneState == 2)
		{
			if(level == 4)
			{
				// Level 4 clears the screen to black before the layers are drawn.
				g.setColor(0x000000); g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			// Level logic runs before drawing, so anything spawned this frame is drawn this frame.
			updateLevel();
			// Render
			if(dialogIndex < 19)
			{
				// The draw order sets the layering: map, wake, particles, enemies, jump shadow,
				// then the player on top.
				drawMapLayers(g);
	
				drawWake(g);
				drawParticles(g, deltaMs);
				// Draw boats first
				drawEnemies(g, deltaMs);
				// Draw the jump shadow
				drawJumpShadow(g);
				// Draw player on top
				drawPlayer(g);

				// The cutscene adjusts velocities first, so updatePlayer applies them in the same
				// frame. Because movement happens after drawing, the sprite shows the previous
				// frame's position.
				updateCutscene(deltaMs);
				updatePlayer(g,deltaMs);
				// Update and draw the copters
				drawCopters(g, deltaMs);
				// HUD
				drawHud(g,4,4);
				// Camera
				updateCamera();
			}

			if (frozen) 
				drawDialog(g);
			// runEndEvent switches on shakeDelay. Case 256 bumps it so that branch runs once,
			// while case 288 repeats every frame while shaking.
			if (shaking) 
				runEndEvent();
			// Overlays
			if (losing) 
				drawGameOver(g);
			else if (failedShown) 
				drawFailed(g);
			if (paused) 
				drawPauseMenu(g);
		}
		// Any frame that did not end the scene returns 0.
		return 0;
	}

	// ================================================================
	// Player update & physics
	// ================================================================

	private void takeDamage(int damage)
	{
		// Health drops only when the player is not invulnerable, not winning, not showing the
		// failed overlay and not in a cutscene.
		if (!invulnerable)
		{
			if (!winning)
			{
				if (!failedShown)
				{
					if (!inCutscene)
					{
						playerHealth -= damage;
					}
				}
			}
		}

		// The hit flash is set even when the damage was blocked, so every contact still shows
		// feedback.
		hitFlashTimer = 3;
	}

	private int drawPlayer(Graphics g)
	{
		if(phase == 0)
		{
			// While invulnerable, the sprite is skipped whenever bit 0x20 of gameTime is set, so
			// it blinks in 32-tick halves. God mode always draws it.
			if(!invulnerable || ((gameTime & 0x20) == 0) || GameEngine.godMode)
			{
				// Player sprite (large variant)
				final int playerOffsetX = -7;
				// These offsets place the sprite so playerX/playerY sit near its bottom centre.
				// The collision checks below use the same offsets with a 15x35 box.
				final int playerOffsetY = -35;
				int screenX = (playerX - cameraX) >> 8;
				int screenY = (playerY - cameraY) >> 8;
				// Sprite 93 is shown while the hit flash lasts; otherwise sprite 5 is used.
				Sprite sprite = (hitFlashTimer != 0) ? sprites[93] : sprites[5];
				if (hitFlashTimer != 0) hitFlashTimer--;
				sprite.draw(g, 0, screenX + playerOffsetX, screenY + playerOffsetY);
			}
		}
		return 0;
	}

	private void drawWake(Graphics g)
	{
		// No wake is drawn while jumping, because the player is airborne.
		if(!jumping)
		{
			if(phase == 0)
			{
				if(!invulnerable || ((gameTime & 0x20) == 0) || GameEngine.godMode)
				{
					int screenX = (playerX - cameraX) >> 8;
					int screenY = (playerY - cameraY) >> 8;

					// Wake while moving vertically
					if (velocityY != 0)
					{
						// Cycles frames 0, 1, 2, changing every 16 ticks.
						int trailFrame = (gameTime >> 4) % 3;
						// Faster climbing pushes the wake further behind. At cruising speed
						// (velocityY = -40960), -(velocityY>>8)/8 = 20; with a 32 px wake sprite
						// that gives 20 - 8 = 12, capped at the sprite height.
						int trailSpacing = -(velocityY >> 8) / 8 - sprites[78].height / 4;
						if (trailSpacing > sprites[78].height) trailSpacing = sprites[78].height;
						sprites[78].draw(g, trailFrame, screenX - sprites[78].width / 2, screenY - sprites[78].height + trailSpacing);
					}
				}
			}
		}
	}

	// Used for the jump shadow's offset
	private int offsetX;
	/**
	 * Shadow offset from the sprite position, rebuilt on every call.
	 */
	private int offsetY;
	private void drawJumpShadow(Graphics g)
	{
		int screenX = (playerX - cameraX) >> 8;
		int screenY = (playerY - cameraY) >> 8;	
		offsetX = 2;
		offsetY = 3;
		if (jumping)
		{
			// The shadow drifts away as the jump rises, holds, then returns. Elapsed 0..72 grows
			// the offset from 2 to 9. Elapsed 73..145 stays at 9. From 146 the offset is 9 -
			// (elapsed-110)/10, giving 6 at 146 and 0 from 200 until the jump ends at 220.
			int elapsed = gameTime - markTime;
			if (elapsed < 73)
			{
				offsetX += elapsed / 10;
				offsetY += elapsed / 10;
			}
			else if (elapsed < 146)
			{
				offsetX += 7;
				offsetY += 7;
			}			
			else if(elapsed >= 146)
			{
				offsetX += 7;
				offsetY += 7;
				offsetX += -(elapsed - 110) / 10;
				offsetY += -(elapsed - 110) / 10;
				if(offsetX < 0) offsetX = 0;
				if(offsetY < 0) offsetY = 0;
			}
					final int playerOffsetX = -7;
					final int playerOffsetY = -35;
			if(phase == 0)
			{
						// Uses the same blink rule as drawPlayer, so the shadow and the player
						// vanish together.
						if(!invulnerable || ((gameTime & 0x20) == 0) || GameEngine.godMode)
		                sprites[97].draw(g, 0, screenX + playerOffsetX + offsetX, screenY + playerOffsetY + offsetY);
			}
		}		
	}

	private void updateCamera()
	{
		if(paused) return;

		// Camera follows the player, looking further ahead at higher speed
		int oldCamY = cameraY;
		// Targets the player's y minus half the screen and 4/3 of the player sprite height.
		int camTargetY = (playerY - (GameCanvas.screenHeight / 2 << 8)) - (sprites[5].height << 8);
		camTargetY -= (sprites[5].height << 8) / 3;
		int scrollOffset = 0; 
		// The speed term is zero at cruising speed (velocityY = -40960) and scales with the
		// difference. It uses 14/20 above cruise and 7/20 below. For example, velocityY = -60000
		// gives +13328, and velocityY = -20000 gives -7336.
		if(-velocityY > 40 << 10) scrollOffset -= (((40 << 10) + velocityY) * 14) / 20;
		else scrollOffset -= (((40 << 10) + velocityY) * 7) / 20;
		camTargetY += scrollOffset;

		// X is fixed at the centre of the level width and does not follow the player.
		cameraX = (levelWidth - (GameCanvas.screenWidth << 8)) / 2;
		// This reduces to cameraY = camTargetY, so the camera snaps to its target with no easing
		// before the clamps.
		cameraY -= cameraY - camTargetY;
		if (cameraY < 0) cameraY = 0;
		if (cameraY > levelHeight - (GameCanvas.screenHeight << 8)) cameraY = levelHeight - (GameCanvas.screenHeight << 8);

		// Public per-frame vertical scroll amount, negative while climbing, for use by other scene
		// objects.
		scrollDeltaY = cameraY - oldCamY;
	}

	public TileLayer background;
	public TileLayer foreground;

	public int 			scrollDeltaY;
	/**
	 * Converts the fixed-point camera to whole pixels and draws both layers at the same vertical
	 * offset.
	 */
	private void drawMapLayers(Graphics g)
	{
		// Background layer (scrolls at 1:1)
		background.draw(g, 0, -(cameraX >> 8), -(cameraY >> 8));

		// Second layer, placed half the level width to the right
		foreground.draw(g, 0, -(cameraX >> 8) + ((levelWidth >> 8) / 2), -(cameraY >> 8));
	}

	/**
	 * Called from updatePlayer only during the death phase. It decays velocityY toward zero by
	 * 19200*deltaMs>>8 per call; at 40 ms that is 3000, so a climb of -40960 stops in 14 calls.
	 */
	private void updateFalling(int deltaMs)
	{
		if (phase == 1) // death/fall
		{
			int gravity = 80 * 240;
			int decel = (gravity * deltaMs) >> 8;
			if (velocityY < 0) { velocityY += decel; if (velocityY > 0) velocityY = 0; }
			else { velocityY -= decel; if (velocityY < 0) velocityY = 0; }
		}
		// Keeps moving the wreck by the decaying velocity.
		playerY += (velocityY * deltaMs) >> 8;

		// Random smoke offset: the masked value in 0..47, minus 23, converted to fixed-point.
		int ox = ((random.nextInt() & 47) - 23) << 8;
		int oy = ((random.nextInt() & 47) - 23) << 8;

		// Smoke is denser for the first 100 ticks after death, roughly one call in three, then one
		// in five until tick 384, then stops.
		if (gameTime - markTime < 100)
		{
			if (random.nextInt() % 3 == 0)
			{
				Projectile particle = getFreeParticle();
				if (particle != null) particle.initSmoke(playerX + ox, playerY + oy);
			}
		}
		else if (gameTime - markTime < 24 * 16)
		{
			if (random.nextInt() % 5 == 0)
			{
				Projectile particle = getFreeParticle();
				if (particle != null) particle.initSmoke(playerX + ox, playerY + oy);
			}
		}
	}

	/**
	 * Per-frame physics: timers, death entry, vertical and horizontal thrust, movement, then
	 * collisions.
	 */
	private void updatePlayer(Graphics g, int deltaMs)
	{
		if(paused) return;
		// Invulnerability lasts 384 ticks after markTime, except in god mode where it never
		// expires.
		if(invulnerable) if(!GameEngine.godMode) if (gameTime - markTime > 24 * 16) invulnerable = false;
		// A jump lasts 220 ticks from the markTime stamp set by checkJumpPlatforms.
		if (phase != 1 && jumping && gameTime - markTime > 10 * 22) jumping = false;

		if(sceneState == 2)
		{
			// Entering phase 1 restamps markTime, so the smoke in updateFalling and the overlay
			// timing in updateLevel count from the moment of death.
			if (playerHealth <= 0 && phase != 1) { markTime = gameTime; phase = 1; }
		}

		// Once dying, only the fall runs, and input and collisions stop.
		if (phase == 1) { updateFalling(deltaMs); return; }

		// ============ Vertical movement ============
		boolean movingUp = false, movingDown = false;
		if (!jumping && !inCutscene && !knockedBack)
		{
			// Parsed as (0 - 40) << 10 = -40960, the cruising velocity.
			int downLimit = 0 - 40 << 10;
			if (phase != 1)
			{
				// Key 8 adds upward thrust, halved once already faster than cruise. Speed is
				// capped at 170*256 upward; at 40 ms a frame, the full thrust adds 6000.
				if (GameCanvas.isHeld(8))
				{
					movingUp = true;
					int thrust = 80 * 480;
					if (-velocityY > 40 * 1024) thrust = 80 * 240;
					velocityY -= (thrust * deltaMs) >> 8;
					if (-velocityY > 170 * 256) velocityY = 0 - 170 * 256;
				}
				// Key 16 slows the climb but never below 80*320 upward, so the player always keeps
				// rising.
				if (GameCanvas.isHeld(16))
				{

					movingDown = true;
					velocityY += (80 * 480 * deltaMs) >> 8;
					if (-velocityY < 80 * 320) velocityY = 0 - 80 * 320;
				}
			}
			// With no vertical key held, velocity moves toward -40960 from either side and snaps
			// to it on overshoot.
			if (!movingUp && !movingDown)
			{
				// Settle back to cruising speed
				int gravity = 80 * 480;
				if (-velocityY < 0 - downLimit)
				{
					velocityY -= (gravity * deltaMs) >> 8;
					if (-velocityY > 0 - downLimit) velocityY = downLimit;
				}
				else
				{
					velocityY += (gravity * deltaMs) >> 8;
					if (-velocityY < 0 - downLimit) velocityY = downLimit;
				}
			}
		}
		// Knockback brakes three times harder than normal until upward speed falls to 80*320, then
		// hands control back.
		if (knockedBack)
		{
			// Knocked back after a hit
			int gravity = 80 * 480 * 3;
			velocityY += (gravity * deltaMs) >> 8;
			if (-velocityY < 80 * 320) { velocityY = 0 - 80 * 320; knockedBack = false; }
		}
		// ============ Horizontal movement ============
		boolean movingLeft = false, movingRight = false;
		if (!jumping && !inCutscene)
		{
			if (phase != 1)
			{
				// Reversing uses the stronger 384000 thrust, so turning is quicker than
				// accelerating from rest.
				if (GameCanvas.isHeld(2) || GameCanvas.isPressed(2))
				{
					movingLeft = true;
					int thrust = this.velocityX > 0 ? 384000 : 230400;
					this.velocityX -= (thrust * deltaMs) >> 8;
				}
				if (GameCanvas.isHeld(4) || GameCanvas.isPressed(4))
				{
					movingRight = true;
					int thrust = this.velocityX < 0 ? 384000 : 230400;
					this.velocityX += (thrust * deltaMs) >> 8;
				}
			}

			// With no horizontal key, velocity decays toward zero and stops exactly at zero.
			if (!movingLeft && !movingRight)
			{
				int decel = (230400 * deltaMs) >> 8;
				if (this.velocityX < 0) { this.velocityX += decel; if (this.velocityX > 0) this.velocityX = 0; }
				else { this.velocityX -= decel; if (this.velocityX < 0) this.velocityX = 0; }
			}
		}
		// Caps horizontal speed at 28160 in both directions.
		int maxSpeed = 44 * 640;
		if (this.velocityX > maxSpeed) this.velocityX = maxSpeed;
		if (this.velocityX < 0 - maxSpeed) this.velocityX = 0 - maxSpeed;

		// Apply velocity
		if(phase != 1) playerY += (velocityY * deltaMs) >> 8;
		if(phase != 1) playerX += (velocityX * deltaMs) >> 8;
		// ============ Collision checks ============
		if(phase != 1)
		{
			// While jumping, the player passes over boats, hazards and platforms, but side limits
			// and pickups are still checked.
			if (!jumping)
			{			
				collideWithEnemy(g);
				checkHazardHits();
				checkJumpPlatforms();
			}

			// Runs after collideWithEnemy, so the touching flag it sets makes the wall cost health
			// only when an enemy pins the player there.
			clampToBounds();
			checkPickups();
		}

		// Cleared each frame so a contact affects only the clampToBounds call of the same frame.
		touching = false;	
	}

	// Used for collision detection
	private boolean collideWithEnemy(Graphics g)
	{
		// Uses the 15x35 box in screen pixels, the same frame as the one drawPlayer uses. Enemies
		// in mode 4 are ignored.
		final int playerOffsetX = -7;
		final int playerOffsetY = -35;
		int screenX = (playerX - cameraX) >> 8;
		int screenY = (playerY - cameraY) >> 8;
		final int playerW = 15;
		final int playerH = 35;
		EnemySprite hitEnemy = null;
		if ((hitEnemy = findEnemyHit(screenX + playerOffsetX, screenY + playerOffsetY, playerW, playerH, hitEnemy)) != null)
		{
			if (hitEnemy.mode != 4)
			{
				touching = true;
				boolean defeated = false;
				// defeated is set when the vertical gap exceeds 7*1024 (28 px). Such contacts skip
				// the sideways exchange and push the enemy apart vertically, except for kind 3.
				if (Math.abs(playerY - hitEnemy.y) > 7 * 1024)
					defeated = true;

				if (!defeated)
				{	
					// A kind-3 enemy explodes into six smoke puffs and is removed on any contact.
					// The player loses health at most once per 50 ticks and is knocked back.
					if(hitEnemy.kind == 3)
					{
						if (gameTime - markTime > 50)
						{
							takeDamage(1);
							MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/LargoAttack"), 1);
							markTime = gameTime; 		
						}    
						knockedBack = true;
						// Explode into particles
						for (int i = 0; i < 6; i++)
						{
							int rndX = Math.abs(random.nextInt() % 39);
							int rndY = Math.abs(random.nextInt() % 16); 
							int ox = rndX << 8;
							int oy = rndY << 8;
							Projectile particle = GameScene.instance.getFreeParticle();
						    if (particle != null) particle.initSmoke(hitEnemy.x + ox - 104 - 53 - sprites[49].width, hitEnemy.y + oy - (35 + 9) - 22 - sprites[49].height);
						}
						hitEnemy.active = false; 
						return true;
					}
					else 
					{
						hitEnemy.onHit();

						// Separate player and enemy horizontally
						int newPlayerX;
						int newEnemyX;
						// Puts the two 15 px apart on their current sides. For example, a player
						// at 100 px and an enemy at 105 px become 90 and 115.
						if (playerX < hitEnemy.x)
						{
							newPlayerX = hitEnemy.x - 15 * 256; 
							newEnemyX = playerX + 15 * 256;
						}
						else
						{
							newPlayerX = hitEnemy.x + 15 * 256; 
							newEnemyX = playerX - 15 * 256;
						}
						playerX = newPlayerX; 
						hitEnemy.x = newEnemyX;

						// Whoever is moving faster toward the other wins. For example, a player at
						// 20000 against an enemy at 5000 damages the enemy, sets its velX to 30000
						// and reverses the player to -20000. Otherwise the player takes the damage
						// and gets 1.5 times the enemy's velX.
						if (velocityX > 0 && velocityX > hitEnemy.velX || velocityX < 0 && velocityX < hitEnemy.velX)
						{
							// The enemy's own cooldown uses its deathTime, with the same 50-tick
							// gap as the player's markTime.
							if (gameTime - hitEnemy.deathTime > 50)
							{
								hitEnemy.takeDamage(1); 
								MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/LargoAttack"), 1);
								hitEnemy.velX = velocityX * 6/4; velocityX = 0 - velocityX; 
								hitEnemy.deathTime = gameTime; 			
							}    

						}
						else
						{
							if (gameTime - markTime > 50)
							{
								takeDamage(1); 
								MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/LargoAttack"), 1);
								velocityX = hitEnemy.velX*6/4; hitEnemy.velX = 0 - hitEnemy.velX; 
								markTime = gameTime; 			
							}    

						}
					}

					return true;
				}
				else if(hitEnemy.kind == 3)
				{
					if (gameTime - markTime > 50)
					{
						takeDamage(1);
						MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/LargoAttack"), 1);
						markTime = gameTime; 		
					}    
					knockedBack = true;
					// Explode into particles
					for (int i = 0; i < 6; i++)
					{
						int rndX = Math.abs(random.nextInt() % 39);
						int rndY = Math.abs(random.nextInt() % 16); 
						int ox = rndX << 8;
						int oy = rndY << 8;
						Projectile particle = GameScene.instance.getFreeParticle();
						if (particle != null) particle.initSmoke(hitEnemy.x + ox - 104 - 53 - sprites[49].width, hitEnemy.y + oy - (35 + 9) - 22 - sprites[49].height);
					}
					hitEnemy.active = false; 
					return true;
				}
				else
				{
					// Bounce off
					if (playerY < hitEnemy.y) hitEnemy.y = playerY + 35 * 256;
					else hitEnemy.y = playerY - 35 * 256;
				}
				return true;
			}
		}
		return false;
	}

	// Keeps the player between the side limits
	private boolean clampToBounds()
	{
		// Outside a limit, the player is put back on the limit. Damage applies only when pinned by
		// an enemy this frame, with a 128-tick cooldown.
		if (playerX < leftLimit || playerX > rightLimit ) 
		{
			if(touching)
			{
				if (gameTime - markTime > 128)
				{
					takeDamage(1);
					MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/LargoAttack"), 1);
					markTime = gameTime; 		
				}    
					
			}
			
			if(playerX < leftLimit) playerX = leftLimit;
			else if(playerX > rightLimit) playerX = rightLimit;
			touching = false;
			return true;
		}
		return false;
	}

	// Used for collision detection
	private boolean checkHazardHits()
	{		
		// Kinds 17 to 20 are the docks spawned by updateLevel. The test uses a narrower 10x24 box
		// inset 2 px and 5 px from the player box.
		final int playerOffsetX = -7;
		final int playerOffsetY = -35;
		int screenX = (playerX - cameraX) >> 8;
		int screenY = (playerY - cameraY) >> 8;	
		screenX += playerOffsetX;
		screenY += playerOffsetY;
		for (int i = 0; i < 60; i++)
		{
			if(particles[i].active)
			if (particles[i].kind == 17 || particles[i].kind == 18 || particles[i].kind == 19 || particles[i].kind == 20)
			{
				int evX = (particles[i].posX - cameraX) >> 8;
				int evY = (particles[i].posY - cameraY) >> 8;

				// Only hazards whose top is on screen vertically can hit.
				if (evY > 0 && evY < GameCanvas.screenHeight)
				{
					if (rectsOverlap(evX, evY, particles[i].width, particles[i].height, screenX + 2, screenY + 5, 10, 24))
					{
							if (gameTime - markTime > 50)
							{
								takeDamage(1);
								MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/LargoAttack"), 1);
								markTime = gameTime; 		
							}    
							knockedBack = true;
							// Explode into particles
							for (int j = 0; j < 6; j++)
							{
								int rndX = Math.abs(random.nextInt() % particles[i].width);
								int rndY = Math.abs(random.nextInt() % particles[i].height); 
								int ox = rndX << 8;
								int oy = rndY << 8;
								Projectile particle = GameScene.instance.getFreeParticle();
								if (particle != null) particle.initSmoke(particles[i].posX + ox, particles[i].posY + oy);
							}
							// The hazard is consumed, and only the first hit per frame counts.
							particles[i].active = false; 
						return true;
					}
				}
			}
		}
		return false;
	}

	// Used for collision detection
	private boolean checkJumpPlatforms()
	{		
		// Kind 16 is a jump platform anchored by its bottom edge, so its top is found by
		// subtracting its height.
		final int playerOffsetX = -7;
		final int playerOffsetY = -35;
		int screenX = (playerX - cameraX) >> 8;
		int screenY = (playerY - cameraY) >> 8;	
		int playerW = 15;
		int playerH = 35;				
		screenX += playerOffsetX;
		screenY += playerOffsetY;

		for (int i = 0; i < 60; i++)
		{
			if(particles[i].active)
			if (particles[i].kind == 16)
			{
				int evX = (particles[i].posX - cameraX) >> 8;
				int evY = (particles[i].posY - cameraY) >> 8;
				evY -= particles[i].height;
				if (evY > 0 && evY < GameCanvas.screenHeight)
				{
					if (rectsOverlap(evX, evY, particles[i].width, particles[i].height, screenX, screenY, playerW, playerH))
					{
						// A jump starts only while moving up or stopped. It zeroes horizontal
						// speed and restamps the shared markTime, which times both the jump and
						// the shadow arc.
						if (velocityY <= 0)
						{
							jumping = true; 
							MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Knive" + ""), 1);

							velocityX = 0; markTime = gameTime; 
						}
						
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean checkPickups()
	{	
		// Kind 6 pickups are tested with their box shifted 8 px up and left. args[0] of 0 refills
		// health, and 1 or 3 adds a life up to 3.
		final int playerOffsetX = -7;
		final int playerOffsetY = -35;
		int screenX = (playerX - cameraX) >> 8;
		int screenY = (playerY - cameraY) >> 8;	
		int playerW = 15;
		int playerH = 35;				
		screenX += playerOffsetX;
		screenY += playerOffsetY;
		
		for (int idx = 0; idx < 60; idx++)
		{
			if(particles[idx].active)
			if (particles[idx].kind == 6)
			{
				int evX = (particles[idx].posX - cameraX) >> 8;
				int evY = (particles[idx].posY - cameraY) >> 8;
				evX -= 1*8;
				evY -= 1*8;
				if (evY > 0 && evY < GameCanvas.screenHeight)
				{
					if (rectsOverlap(evX, evY, particles[idx].width, particles[idx].height, screenX, screenY, playerW, playerH))
					{
						switch (particles[idx].args[0])
						{
							case 0: 
							// A pickup that is not needed returns false and stays active for
							// later.
							if(playerHealth != maxHealth) 
							{
								playerHealth = maxHealth;
								MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Health"), 1);
							}
							else return false;
							break;
							case 3: 
							case 1: 
							if(lives < 3)
							{
								lives++;
								for(int i = 0; i < collectedPositions.length; i++)
								{
									// Records the pickup's y in the first free slot. If all ten
									// slots are full, it is not recorded and would respawn after a
									// death.
									if(collectedPositions[i] == 0) 
									{
										collectedPositions[i] = particles[idx].posY; 
										break;
									}
								}
								MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/Life"), 1);
							}
							else return false;
							break;
						}	
						particles[idx].active = false;			
						return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * Lets other objects test a screen-space rectangle against the narrow 10x24 hitbox. A hit
	 * calls takeDamage directly, with no markTime cooldown.
	 */
	public final boolean hitsRect(int rx, int ry, int rw, int rh)
	{
		final int playerOffsetX = -7;
		final int playerOffsetY = -35;
		int screenX = (playerX - cameraX) >> 8;
		int screenY = (playerY - cameraY) >> 8;	
		screenX += playerOffsetX;
		screenY += playerOffsetY;
		if (rectsOverlap(rx, ry, rw, rh, screenX + 2, screenY + 5, 10, 24))
		{
			takeDamage(1); return true;
		}
		return false;
	}

	/**
	 * Reports whether a screen-space rectangle overlaps any active dock hazard, without dealing
	 * damage.
	 */
	public final boolean hitsHazard(int hx, int hy, int hw, int hh)
	{

		for (int i = 0; i < 60; i++)
		{
			if(particles[i].active)
			if (particles[i].kind == 17 || particles[i].kind == 18 || particles[i].kind == 19 || particles[i].kind == 20)
			{
				if (rectsOverlap(hx, hy, hw, hh, (particles[i].posX - cameraX) >> 8, (particles[i].posY - cameraY) >> 8, particles[i].width, particles[i].height))
					return true;
			}
		}
		return false;
	}
		
	// ================================================================
	// Enemy management
	// ================================================================

	private void spawnPickupsAndPlatforms() 
	{ 
		// Pickup rows hold type, column and y row. X is column*256 plus 46 px, and rows whose y
		// matches a collected slot are skipped.
		for(int i = 0; i < levelData.piYCount; i++)
		{
			boolean hit = false;
			for(int j = 0; j < collectedPositions.length; j++)
			{
				// Skip pickups that were already collected
				if(collectedPositions[j] != levelData.piYData[i][2] << 8) continue;
				hit = true; break;
			}
			Projectile particle; if(hit) continue;
			if ((particle  = getFreeParticle()) != null) particle.initBonusAt(levelData.piYData[i][1]*256+46 * 256, levelData.piYData[i][2] << 8, levelData.piYData[i][0]);
		}

		// Obstacle rows of kind 16 spawn as jump platforms all at once; the other obstacle kinds
		// are spawned by distance in updateLevel.
		for(int i = 0; i < levelData.obCount; i++)
		{
			if(levelData.obData[i][0] != 16) continue;
			Projectile particle;
			if ((particle = getFreeParticle()) != null) particle.initJumpPlatform(levelData.obData[i][1]*256+46 * 256, levelData.obData[i][2] << 8);		
		}
	}

	private boolean isBossOnScreen() 
	{ 
		// True when boats[0] is active and within one screen height of the player vertically.
		if(boats[0].active == false) return false;
		int half = Math.abs(playerY - boats[0].y) ;
		if(half < GameCanvas.screenHeight << 8) return true;
		return false; 
	}

	/**
	 * Per-frame level rules: end triggers, the death timeline, the checkpoint and distance-based
	 * spawning.
	 */
	private void updateLevel()
	{
		if(paused) return;

		if(level == 2)
		{ 
		// Level 2 ends when the camera reaches the top outside a cutscene, starting the 288 end
		// sequence.
		if(cameraY <= 0 && inCutscene == false)
		{
			startShake(288); 
			MusicPlayer.getInstance().stopCurrent();
			MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/FinishGoodSP"), 1);
			return;
		}	
		}	
		else if(level == 4)
		{
		// Level 4 ends the same way with 256, guarded by shaking. It first removes active
		// particles of kinds 5 and 15.
		if(cameraY <= 0 && shaking == false)
		{

			for (int i = 0; i < 60; i++)
			{
				if(particles[i].kind == 5 || particles[i].kind == 15)
				if(particles[i].active) particles[i].active = false;				
			}
			startShake(256); 
			MusicPlayer.getInstance().stopCurrent();
			MusicPlayer.getInstance().play(MusicPlayer.getInstance().load("/FinishGoodSP"), 1);
			return;
		}	
		}		
		
		// The overlay appears 256 ticks after death: failed if lives remain, otherwise game over.
		// markTime is restamped there, so a life is spent and resetState runs 512 ticks later,
		// about 768 ticks after death.
		if(phase == 1) 
		{
			if(gameTime - markTime > 16*16) 
			{
				if(lives > 0)
				{
					if(failedShown == false) 		
					{
						markTime = gameTime;
						failedShown = true;
					}
				}
				else
				{
					if(losing == false) 		
					{
						markTime = gameTime; 
						losing = true;
					}
				}
			}
			if(gameTime - markTime > 32*16) 
			{
				if(lives <= 0) 
				{
					losing = true;
					return;
				}
				else
				{
					lives -= 1;
					resetState();
				}
			}
		}

		if(level == 2)
		{
		// Level 2 is won once the end cutscene has stopped the player and all eight boats are
		// inactive.
		if(cameraY <= 0 && inCutscene == true && velocityX == 0 && velocityY == 0)
		{
			boolean enIsActive = false;
            for(int i = 0; i < 8;i++)
            {
                if(boats[i].active == false) continue;
				enIsActive = true;
				break;
            }
			if(enIsActive) return;
			GameEngine.stageCounter++;
			winning = true; return;
		}	
		}
		else if(level == 4)
		{
		// Level 4 is won once the camera is at the top and the dialog has unfrozen.
		if(cameraY <= 0 && frozen == false)
		{
			GameEngine.stageCounter++;
			winning = true; return;
		}	
		}
		// The checkpoint flag is set once, when the player's y passes row spYData[0].
		if(levelData.spYData[1] == 1) {}
		else if(playerY <= levelData.spYData[0] << 8) {levelData.spYData[1] = 1;}

		// While the player's pixel y is inside a saY range and boats[0] is not within a screen,
		// boats[0] respawns below the screen bottom.
		if(!inCutscene)
		for(int i = 0; i < levelData.saYCount; i++)
		{
			if(levelData.saYData[i][0] <= playerY >> 8)
			if(levelData.saYData[i][1] >= playerY >> 8)
			{
				if(isBossOnScreen() == false)
				{
					EnemySprite slime = boats[0];
					if (slime != null) slime.spawnEnemyBoat(playerX, cameraY + (GameCanvas.screenHeight << 8) + 10880);

				}
			}
		}

		// Enemy rows hold type, column, y row, a below-screen flag and a fired flag. After the
		// checkpoint, rows at or below it are skipped. A row fires once the player reaches its y.
		for(int i = 0; i < levelData.enYCount; i++)
		{
			if(levelData.spYData[1] == 1) 
			{
				if(levelData.enYData[i][2] >= levelData.spYData[0]) 
				continue;
			}

			if(levelData.enYData[i][4] == 1) continue;
			if(levelData.enYData[i][2] < playerY >> 8) continue;
			levelData.enYData[i][4] = 1;
			EnemySprite en;
			int spawnY = cameraY;
			// A flag of 1 spawns the enemy 34 px below the screen bottom; otherwise it spawns at
			// the camera's top edge.
			if(levelData.enYData[i][3] == 1) 
			{
				spawnY +=  GameCanvas.screenHeight << 8;
				spawnY += 34 * 256;
			}
			int spawnX = levelData.enYData[i][1]*256+46 * 256;
			// Types 1 and 2 use the boat pool and 9 and 10 use the copter pool. Other types are
			// still marked as fired but spawn nothing.
			switch(levelData.enYData[i][0])
			{
				default: break;				
				case 2: if ((en = getFreeEnemy()) != null) en.spawnPoliceBoat(spawnX, spawnY); break;
				case 1: 
				if ((en = getFreeEnemy()) != null) en.spawnEnemyBoat(spawnX, spawnY); 														   
				break;
				case 9: 
				Enemy en2;
				if ((en2 = getFreeCopter()) != null) en2.spawnShooter(spawnX); 														   
				break;
				case 10: 
				if ((en2 = getFreeCopter()) != null) en2.spawnDiver(spawnX); 														   
				break;
			}
		}
			
		for(int i = 0; i < levelData.obCount; i++)
		{
			// Kind 3 rows launch a tourist boat once within one screen above the player. It starts
			// at 72 px moving right at 20 to 39 px, or with flag 1 from the right edge moving
			// left.
			if(levelData.obData[i][0] == 3)
			{
				if(levelData.obData[i][2] >= (playerY >> 8) - GameCanvas.screenHeight)
				{
					if(levelData.obData[i][4] != 1)				
					{
						levelData.obData[i][4] = 1;

						int spawnX = 72 * 256;
						int speed = (20 + (Math.abs(random.nextInt() % 20))) << 8;

						if(levelData.obData[i][3] == 1) 
						{
							spawnX = levelWidth - 26 * 256 - 46 * 256; 
							speed = 0 - speed;
						}

						EnemySprite beam;
						if ((beam = getFreeEnemy()) != null) 
							beam.spawnTouristBoat(spawnX, levelData.obData[i][2] << 8, speed); 
					}
				}
			}
		}

		for(int i = 0; i < levelData.obCount; i++)
		{
		// Dock rows spawn two screens ahead, at leftLimit or, with flag 1, at rightLimit minus 16
		// px per kind step. For example, kind 19 on the right starts at 190 - 48 = 142 px.
		if(levelData.obData[i][0] == 17 || levelData.obData[i][0] == 18 || levelData.obData[i][0] == 19 || levelData.obData[i][0] == 20)
		{
			if(levelData.obData[i][2] >= (playerY >> 8) - (GameCanvas.screenHeight * 2))
			{
				if(levelData.obData[i][4] != 1)				
				{
					levelData.obData[i][4] = 1;
					int spawnX = 0;
					Projectile proj;
					if(levelData.obData[i][0] == 17)
					{		
						spawnX = leftLimit;
						if(levelData.obData[i][3] == 1)
						{
							spawnX += rightLimit - leftLimit;
							spawnX -= 1*256*16;
						}
					}
					else if(levelData.obData[i][0] == 18)
					{			
						spawnX = leftLimit;
						if(levelData.obData[i][3] == 1)
						{
							spawnX += rightLimit - leftLimit;
							spawnX -= 2*256*16;
						}
					}
					else if(levelData.obData[i][0] == 19)
					{			
						spawnX = leftLimit;
						if(levelData.obData[i][3] == 1)
						{
							spawnX += rightLimit - leftLimit;
							spawnX -= 3*256*16;
						}
					}
					else if(levelData.obData[i][0] == 20)
					{			
						spawnX = leftLimit;
						if(levelData.obData[i][3] == 1)
						{
							spawnX += rightLimit - leftLimit;
							spawnX -= 4*256*16;
						}
					}
					if ((proj = getFreeParticle()) != null) proj.initDock(spawnX, levelData.obData[i][2] << 8, levelData.obData[i][0]);	
				}
			}
		}
		}
	}

	// Level-end events
	private void runEndEvent()
	{
		// Case 256 runs once: it commands the boats other than kind 3, drops a timed copter from
		// above the centre and opens dialog 15. Case 288 re-sends the command to the boats every
		// frame while shaking.
		int commandId = shakeDelay;
		switch (commandId)
		{
			case 256:
				if(!inCutscene) startCutscene(commandId);
				for (int i = 0; i < 8; i++)
				{
					if (boats[i].active == false) continue;
					if (boats[i].kind == 3) continue;
					boats[i].setCommand(commandId);
				}
				Enemy en = getFreeCopter();
				en.spawnTimed((rightLimit + leftLimit) / 2, -50 * 256, 1000, 0);
				en.setCommand(commandId);
				startDialog(15);
				shakeDelay += 1;	
				break;
			case 288:
				if(!inCutscene) startCutscene(commandId);
				for (int i = 0; i < 8; i++)
				{
					if (boats[i].active == false) continue;
					if (boats[i].kind == 3) continue;

					boats[i].setCommand(commandId);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * updateCutscene plays the event until its own end condition clears inCutscene.
	 */
	private void startCutscene(int event)
	{
		pendingEvent = event;
		inCutscene = true;
	}

	/**
	 * Overrides player velocities while inCutscene is set, before updatePlayer applies them.
	 */
	private void updateCutscene(int deltaMs)
	{
		if(paused) return;
		if(inCutscene)
		{
		switch(pendingEvent)
		{
			case 256: 
			case 288: 
			{
				// Player slows down to a stop
				int gravity = 80 * 480;
				// The climb slows to zero and cannot reverse into a downward drift.
				velocityY += (gravity * deltaMs) >> 8;
				if (-velocityY <= 0) velocityY = 0;
				// Drift toward the nearer side limit

				int midX = leftLimit + (rightLimit - leftLimit) / 2;
				int gravity2 = 72 * 640;
				int antiGravity2 = (gravity2 * deltaMs) >> 8;
				if (playerX > midX) 
				{
					if(velocityX < 0) velocityX = 0;
					if (playerX < rightLimit - 256) velocityX += antiGravity2;
					else velocityX = 0;
				}
				else
				{
					if(velocityX > 0) velocityX = 0;
					if (playerX > leftLimit + 256) velocityX -= antiGravity2;
					else velocityX = 0;
				}
				if (velocityX > 9386) velocityX = 9386;
				if (velocityX < -9386) velocityX = -9386;
				break;
			}
			case 1: 
			{
				// Player accelerates up to cruising speed
				int gravity = 80 * 480;
				// Accelerates upward until cruising speed; at 40 ms a frame, 6000 is added each
				// frame, so it takes about seven frames before control returns.
				velocityY -= (gravity * deltaMs) >> 8;
				if (-velocityY >= 40 * 1024) inCutscene = false;
				break;
			}
			default: break;
			}
		}
	}
}
