/*
 * A lane enemy whose x and y are fixed point with 8 fractional bits, so >> 8 gives pixels and 256
 * units make one pixel. One of the setUp methods arms it, then the scene calls updateAndDraw every
 * frame. That call runs the script, moves the creature, applies any queued state once the current
 * animation has finished, and draws the frame picked from elapsed game time. The hit methods cut
 * health and go through setState, which either switches state at once or stores it in nextState
 * until the animation ends.
 */
import javax.microedition.lcdui.Graphics;

// An enemy standing in one of the track lanes: a walker, flyer or dropper.
// It runs a small state machine, can follow a script started by startScript,
// and animates and draws itself from the frame tables below.
public final class Creature {
	private final byte[][] frameTableA = {{0, 1}, {0, 0, 1, 2, 3, 2, 1}, {1, 4, 4}, {1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5}, {1}, {0, 1}};
	private final byte[][] frameTableB = {{0, 1}, {0, 0, 1}, {1, -1}, {1, -1}, {1, 1}, {0, -1}};
	private boolean animDone;
	private int animStart;
	private int frameIndex;
	public boolean active = false;
	public int kind;		// 0 = walker, 1 = flyer, 2 = dropper
	public int state;	// 0 = stand, 1 = walk, 2 = hit, 3 = dead, 4 = turn around, 5 = fires track event 2
	public int nextState;
	public int direction;
	public int health;
	public int x;
	public int y;
	private int lane;		// track lane, sets the drawing height
	private int step;		// current step of the script started by startScript
	public boolean idle;	// runs a script instead of following the camera

	/**
	 * Leaves y unset because updateAndDraw recomputes y from the lane on every frame. Direction 1
	 * makes a walk move x left.
	 */
	public final void setUpWalker(int x, int y) {
		active = true;
		kind = 0;
		health = 10;
		this.x = x;
		lane = y;
		state = 0;
		nextState = -1;
		direction = 1;
		idle = true;
		step = 0;
	}

	/**
	 * Direction 0 makes a walk move x right. The effect is placed using the height of sprite 66,
	 * the sprite set flyers and droppers are drawn with.
	 */
	public final void setUpFlyer(int x, int y) {
		active = true;
		kind = 1;
		health = 10;
		this.x = x;
		lane = y;
		this.y = floorOf(y) << 8;
		state = 0;
		nextState = -1;
		direction = 0;
		idle = false;
		if (!GameScene.instance.paused)
			GameScene.instance.showEffect(this.x >> 8, (this.y >> 8) - GameScene.instance.sprites[66].height - 20, 3);
	}

	public final void setUpDropper(int x, int y) {
		active = true;
		kind = 2;
		health = 10;
		this.x = x;
		lane = y;
		this.y = floorOf(y) << 8;
		state = 0;
		nextState = -1;
		direction = 1;
		idle = false;
		if (!GameScene.instance.paused)
			GameScene.instance.showEffect(this.x >> 8, (this.y >> 8) - GameScene.instance.sprites[66].height - 20, 3);
	}

	// Changes the state now, or queues it when not allowed yet;
	// dead is final and state 5 only gives way to hit or dead
	public final void setState(int newState, boolean allowed) {
		if(newState == state)
			return;
		if(state == 3)
			return;
		if(state == 5 && newState != 3 && newState != 2)
			return;
		if(!allowed) {
			nextState = newState;
			return;
		}
		state = newState;
		animDone = false;
		animStart = GameScene.instance.gameTime;
		switch(state) {
			case 5: {
				Stage.current.triggerEvent(2);
			} break;
			// A creature that dies while not running a script records the stage time and raises
			// failedShown, but only the first time.
			case 3: {
				if(!idle)
					if(!Stage.current.failedShown) {
						Stage.current.markTime = Stage.current.gameTime;
						Stage.current.failedShown = true;
					}
			} break;
			case 4: {
				if(direction == 0)
					direction = 1;
				else
					direction = 0;
			}
		}
	}

	// the y it stands at on a lane: the lane's floor, but 21 px higher on the canal (lane -1)
	private static int floorOf(int lane) {
		return Stage.floorOf(lane) + ((lane == -1) ? -21 : 0);
	}

	/**
	 * Applies the queued state only after the current animation has finished, then clears the
	 * queue with -1.
	 */
	private void applyPendingState() {
		if(!animDone)
			return;
		if(nextState == -1)
			return;
		setState(nextState, true);
		nextState = -1;
	}

	// Push attacks (5 or 6) that land close by in the same lane knock the creature back
	public final boolean tryPush(int x, int oclane, int attack, int facing) {
		// Measures how far ahead of the attacker the creature is in pixels, with the sign flipped
		// for facing 0. It counts as a hit from 4 px behind up to 35 px ahead.
		int dist = this.x - x;
		if(facing == 0)
			dist = -dist;
		dist >>= 8;
		if(oclane == lane && dist > -5 && dist < 36) {
			switch(attack) {
				case 5: case 6:
					health--;
					setState(2, true);
					// Knocks the creature 2 px (512 units) away from the attacker's side.
					if(x < this.x)
						this.x += 512;
					else
						this.x -= 512;
					this.setState((GameScene.instance.shaking ? 5: 1), false);
					return true;
			}
		}
		return false;
	}

	public final boolean hitByBlast(int x, int y) {
		boolean q = false;
		// Here y is compared as a lane. The blast hits anything within 40 px (10240 units) on
		// either side, unless the creature is already dead.
		if(y == lane) {
			if(x > this.x - 10240)
				if(x < this.x + 10240)
					q = true;
		}
		switch(state) {
			case 3: q = false;
		}
		if(q) {
			health--;
			setState(2, true);
			this.setState((GameScene.instance.shaking ? 5: 1), false);
			return true;
		}
		return false;
	}

	public final boolean hitByShot(int x, int y, int oclane, boolean diff, boolean depth) {
		boolean q = false;
		// A flat shot needs the same lane and at most 12 px of horizontal distance. A depth shot
		// uses a box from 44 px above to 4 px below y and 4 px to each side.
		if(!depth) {
			if(oclane == lane) {
				if(x > this.x - 3072)
					if(x < this.x + 3072)
						q = true;
			}
		} else {
			if(y > this.y - 11264)
				if(y < this.y + 1024)
					if(x > this.x - 1024)
						if(x < this.x + 1024)
							q = true;
		}
		if(diff)
			switch(state) {
				case 3:
					q = false;
			}
		if(q) {
			health--;
			setState(2, true);
			// While the scene shakes, a hit kills outright once shakeDelay reaches 160 and
			// otherwise queues no follow-up state.
			if(GameScene.instance.shaking) {
				if(GameScene.instance.shakeDelay >= 160) {
					health = 0;
					this.setState(3, true);
				}
			} else {
				if(idle) this.setState(0, false);
					else this.setState(1, false);
			}
			return true;
		}
		return false;
	}

	/**
	 * Maps a script code to its first step. An unknown code gives step 0, which runScript ignores,
	 * so the creature only stands idle.
	 */
	public final void startScript(int code) {
		idle = true;
		switch(code) {
			case(160): step = 161;
			       break;
			case(192): step = 193;
			       break;
			case(224): step = 225;
			       break;
			case(234): step = 234;
			       break;
			case(239): step = 239;
			       break;
			default: step = 0;
			         break;
		}
	}

	/**
	 * Cases that break move on to the next step; cases that return repeat the same step on the
	 * next frame. For example, 226 waits until walking, and 227 waits until the player is at least
	 * 20 px (5120 units) to the right before turning around.
	 */
	private void runScript(int dt) {
		switch(step) {
			case(161): { setState(5, false);
			} break;
			case(162): { direction = 1;
			} break;
			case(225): { setState(4, true);
			} break;
			case(226): { if(state != 1) {
					setState(1, true);
				} else return;
			} break;
			case(227): { if(x < Stage.current.playerX && Stage.current.playerX - x >= 5120) {
						setState(4, true);
					} else return;
			} break;
			case(239): { setState(0, true);
					x += 128 * dt / 5;
					if(!GameScene.instance.paused)
						GameScene.instance.showEffect((x >> 8) - 25, (y >> 8) - GameScene.instance.sprites[66].height - 10, 3);
			} break;
			// Steps 240 and 234 never advance, so the creature keeps drifting right by 128*dt/5
			// units for as long as the script runs. With dt 10 that is 256 units, or 1 px, per
			// frame.
			case(240): case(234): { setState(0, true);
					x += 128 * dt / 5;
			} return;
			// Waits for any active kind 8 grunt that is no more than 30 px past the player, then
			// shows an effect, starts walking and advances the step.
			case(193): { for(int i = 0; i < 18; i++)
					if(Stage.current.gruntEnemies[i].active) if(
							Stage.current.gruntEnemies[i].kind == 8 ) {
						if(Stage.current.gruntEnemies[i].x -
								Stage.current.playerX <= 30*256) {
							if(!GameScene.instance.paused)
								GameScene.instance.showEffect(x >> 8, (y >> 8) - GameScene.instance.sprites[66].height - 20, 3);
							setState(1, true);
							step++;
						}
					}
			} return;
			default: return;
		}
		step++;
	}

	// Restores full health from a kind 6 item spanning this position in the same lane, and uses it up
	private boolean claimPickups() {
		// Only kind 6 items whose args[0] is 0 count. Each one whose span strictly contains x uses
		// up that item. The method returns false whatever it finds.
		for(int i = 0; i < 60; i++) {
			if(!Stage.current.particles[i].active) continue;
			if(Stage.current.particles[i].kind == 6) {
				if(Stage.current.particles[i].args[0] != 0)
					continue;
			} else continue;
			if(Stage.current.particles[i].posX < x) {
				if(Stage.current.particles[i].posX + (Stage.current.particles[i].width << 8) > x) {
					if(lane == Stage.current.particles[i].lane) {
						health = 10;
						Stage.current.particles[i].active = false;
					}
				}
			}
		}
		return false;
	}

	public final boolean updateAndDraw(Graphics render, int dt, boolean slipping, boolean paused) {
		int anim;
		int mtdt;
		claimPickups();
		// Logic is skipped while paused or slipping, but the drawing below still runs, so the
		// animation keeps advancing.
		if(!(paused || slipping)) {
		if(idle) runScript(dt);
		if(state == 3)
			if(animDone) {
				if(Stage.current.lives > 0) {
					Stage.current.lives--;
					Stage.current.resetState();
				} else Stage.current.losing = true;
			}
		switch(state) {
			default:
				break;
			case 1:
				// Speed is in 1/256 px per unit of dt. A walker with dt 10 moves 280 units, about
				// 1.1 px.
				mtdt = (kind == 1 || kind == 2) ? 24*4 : 7*4;
				if(direction == 0)
					x += mtdt * dt;
				else
					x -= mtdt * dt;
				break;
			case 2:
				if(animDone)
					if(health <= 0) {
						setState(3, true);
						break;
					}
				if(!animDone || idle) break;
				setState((GameScene.instance.shaking ? 5: 1), false);
				break;
			case 3:
				// This is the only path that returns true: the dead animation has finished and
				// health is gone.
				if(animDone)
					if(health <= 0) return true;
		}
		if(kind == 0) {
			if(!idle) {
				// A walker that is not running a script heads for the level end. Within half a
				// screen of it, a walking walker switches to state 5; before that it walks while
				// left of four fifths of the screen past the camera, and stands otherwise.
				if(x >= GameScene.levelWidth - (GameCanvas.screenWidth/2 << 8)) {
					if(state == 1) setState(5, true);
				} else {
					if(x < Stage.current.cameraX + (4*GameCanvas.screenWidth/5 << 8))
						setState(1, false);
					else
						setState(0, false);
				}
			}
		}

		applyPendingState();
		}
		switch(kind) {
			case 0: { mtdt = GameScene.instance.gameTime - animStart;
					anim = mtdt/32;
					// Row item 0 selects the mode: 0 loops over the remaining frames, 1 plays them
					// once and holds the last. For example, the walker walk row has six frames, so
					// at 200 time units anim is 6, which marks animDone and wraps to frame 0.
					if(frameTableA[state][0] == 0) {
						if(anim >= frameTableA[state].length - 1)
							animDone = true;
						anim %= frameTableA[state].length - 1;
					}
					if(frameTableA[state][0] == 1)
						if(anim >= frameTableA[state].length - 1) {
							anim = frameTableA[state].length - 2;
							animDone = true;
						}
					frameIndex = anim;
					mtdt = frameTableA[state][anim + 1];
					y = floorOf(lane) << 8;
					int x2 = (x - GameScene.instance.cameraX) >> 8, y2 = (y - GameScene.instance.cameraY) >> 8;
					// A frame value of -1 draws nothing for walkers, and the sprite set is picked
					// by direction.
					if(mtdt != -1)
						GameScene.instance.sprites[61 + direction].draw(render, frameTableA[state][anim + 1], x2 - 19, y2 - 49);
					if(!(GameScene.instance.frozen || GameScene.instance.effectActive || health <= 0))
						if(state != 3)
							if(GameScene.random.nextInt()%200 == 0)
								if(!GameScene.instance.paused)
									GameScene.instance.showEffect(x >> 8, (y >> 8) - GameScene.instance.sprites[61].height - 10, 2);
			} break;
			case 1: case 2: { mtdt = GameScene.instance.gameTime - animStart;
					anim = mtdt/32;
					if(frameTableB[state][0] == 0) {
						if(anim >= frameTableB[state].length - 1)
							animDone = true;
						anim %= frameTableB[state].length - 1;
					}
					if(frameTableB[state][0] == 1)
						if(anim >= frameTableB[state].length - 1) {
							anim = frameTableB[state].length - 2;
							animDone = true;
						}
					frameIndex = anim;
					mtdt = frameTableB[state][anim + 1];
					y = floorOf(lane) << 8;
					int x2 = (x - GameScene.instance.cameraX) >> 8, y2 = (y - GameScene.instance.cameraY) >> 8;
					// Draws the body frame from sets 66 and 67, then overlays frame 0 of the
					// matching set 68 or 69 at the same spot.
					GameScene.instance.sprites[66 + direction].draw(render, frameTableB[state][anim + 1], x2 - 32, y2 - 63);
					GameScene.instance.sprites[66 + direction + 2].draw(render, 0,           x2 - 32, y2 - 63);
			}
		}
		return false;
	}
}
