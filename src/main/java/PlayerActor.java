/*
 * Player character whose jump height comes from an arc over airTime, drawn together with a Hero
 * object. jump starts or extends a jump. update advances the arc and lands the player in state 0,
 * or in state 2 while invincible. resetPlayer returns the player to x 25, y 122. The timer and
 * boost calls are passed on to the hero.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends Actor {

	Hero hero;
	int offsetY;
	int baseOffsetY;
	int accel;
	int jumpSpeed;
	int gravity;
	int airTime;
	SpriteRenderer animator;
	int animState;
	boolean grounded = false;
	boolean invincible = false;
	int hitCount;
	int hitFlash;

	/**
	 * variant must be 0 or 1; only those create the animator that the lines below use.
	 */
	public PlayerActor(Graphics g) {
		hero = new Hero(g, GameData2.variant);
		if ((GameData2.variant == 0) || (GameData2.variant == 1)) {
			animator = new SpriteRenderer(Game.loadSpriteData(7));
		}
		if (GameData2.variant == 0) {
			animator.renderer.setRegion(0, 0, -1, -1);
		} else {
			animator.renderer.setRegion(1, 0, -1, -1);
			animator.renderer.setLayer(1);
		}
		animator.renderer.release();
		animState = 1;
		animator.startAnim(1, true);
		resetPlayer();
	}

	public final void reset() {
		// Leaves hero null. draw and resetPlayer both use it, so the actor must not be used
		// after this.
		hero = null;
	}

	public final int handleEvent(int eventType, int x, int y, int extra) {
		switch (eventType) {
		default:
			break;
		case 3:
			posX = x;
			posY = y;
			break;
		}
		return 0;
	}

	public final void update() {
		if (state == 1) {
			airTime++;
			// accel rises by 3 per airborne update toward -3; since jump adds to accel, a jump
			// fired soon after another starts from the larger leftover total.
			if (accel < -3) {
				accel += 3;
			}
			if (jumpSpeed < -20) {
				jumpSpeed = -20;
			}
			// Negative values are above ground; with jumpSpeed -20 and gravity 3, at airTime 4
			// this gives -80 + 24 = -56.
			offsetY = (jumpSpeed * airTime) + (((gravity * airTime) * airTime) / 2);
			if (!grounded) {
				if ((offsetY < 0) && (animState == 2) && (animator.isAnimDone(animState))) {
					setAnimState(3, true);
				}
				if ((offsetY >= 0) && (animState != 1)) {
					setAnimState(1, true);
				}
			}
			// Landing happens when the total offset becomes positive: both offsets return to 0, a
			// non-grounded player goes back to state 0, and invincibility overrides that with
			// state 2.
			if ((offsetY + baseOffsetY > 0) && ((!grounded) || (invincible))) {
				baseOffsetY = 0;
				offsetY = 0;
				if (!grounded) {
					state = 0;
					setAnimState(1, true);
				}
				if (invincible) {
					state = 2;
				}
			}
			if ((invincible) && (animState != 5)) {
				setAnimState(5, true);
			}
		} else if (state == 0) {
			accel = 0;
			offsetY = 0;
			baseOffsetY = 0;
			if ((animState != 1) && (!grounded || (invincible))) {
				setAnimState(1, true);
			}
		} else if (state == 2) {
			accel = 0;
			offsetY = 0;
			baseOffsetY = 0;
			if (animState != 5) {
				setAnimState(5, true);
			}
		}
		// Ground level is y 122, and lastY adds both jump offsets to it.
		lastY = 122 + offsetY + baseOffsetY;
		// hitCount is increased outside this class; every third hit starts a 20-frame flash that
		// draw counts down.
		if (hitCount >= 3) {
			hitFlash = 20;
			hitCount = 0;
		}
		// The shared pendingBonus drops by one each update and is zeroed by resetPlayer.
		if (BlinkGameScreen.pendingBonus > 0) {
			BlinkGameScreen.pendingBonus--;
		}
	}

	public final void setAnimState(int stateId, boolean loop) {
		animState = stateId;
		animator.startAnim(animState, loop);
	}

	public final void draw(Graphics g, int xPos, int yPos) {
		// The animation advances in draw, not update, so it runs only while the player is drawn.
		hero.moveAndReset(lastX + xPos, lastY);
		if (GameData2.variant == 0) {
			animator.setPalette(0);
		} else {
			animator.setPalette(1);
		}
		animator.drawAnchoredSized(g, animState, lastX, lastY - yPos, 20);
		animator.advanceAnim(animState);
		hero.paintText(g, xPos, yPos);
		// The flash frame runs from 0 to 19 as hitFlash counts down from 20 to 1.
		if (hitFlash > 0) {
			((GameScreen2) Clock.currentScreen).effectSprite.drawAnimated(g, 4, 20 - hitFlash, lastX + 40, (lastY - yPos) - 10);
			hitFlash--;
		}
	}

	public final void jump(int jumpAccel) {
		// Folding the current offset into baseOffsetY keeps lastY continuous while airTime restarts
		// at 0.
		baseOffsetY += offsetY;
		// accel carries over between jumps, so repeated jumps add up, and the new upward speed
		// starts from that total.
		accel += jumpAccel;
		airTime = 0;
		gravity = 3;
		jumpSpeed = accel;
		state = 1;
		if ((!grounded) && (animState != 2)) {
			setAnimState(2, false);
		}
	}

	public final void startTimer(int flag, int value) {
		hero.startTimer(flag, value);
	}

	public final void boost() {
		hero.state = 256;
	}

	public final void slowFall() {
		hero.startTimer(256, 20);
	}

	public final void fastFall() {
		hero.startTimer(16, 20);
	}

	public final void resetPlayer() {
		state = 0;
		lastX = 25;
		posX = 25;
		lastY = 122;
		posY = 122;
		hero.reset();
		hero.setTrailVisible(true);
		hero.setMode(16);
		hero.setState(8);
		grounded = false;
		setAnimState(1, true);
		hitCount = 0;
		hitFlash = 0;
		BlinkGameScreen.pendingBonus = 0;
	}
}
