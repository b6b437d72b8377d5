/*
 * Moves one enemy from x 149 across the screen along a heading chosen by its kind, after a
 * countdown. update runs a state machine: 0 counts the delay down, 1 steers and moves using the
 * cosTable and sinTable lookups, and 2 flies up and right. Either moving state sets state -1 once
 * the enemy leaves the screen. handleEvent type 3 sets the position and type 16 sets the target
 * used by kind 4 and by the animation switches. setAnimator must run before update or draw in
 * states 1 and 2, since both use the animator.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyActor extends Actor {

	int kind;
	int targetX;
	int targetY;
	int speed;
	int speedStep;
	int angle;
	int turnStep;
	int frameCount;
	SpriteRenderer animator;
	int animState;
	int delay;

	/**
	 * Waits spawnDelay + 1 updates before moving, because state 0 ends only once delay drops below
	 * zero; a delay of 0 moves on the first update.
	 */
	public EnemyActor(int spawnY, int type, int initialSpeed, int step, int spawnDelay) {
		posX = 149;
		posY = spawnY;
		lastX = posX;
		lastY = posY;
		kind = type;
		speed = initialSpeed;
		speedStep = step;
		angle = 180;
		frameCount = 0;
		turnStep = 10;
		delay = spawnDelay;
		state = 0;
	}

	public final void reset() {
	}

	public final void setAnimator(SpriteRenderer renderer, int stateId) {
		animator = renderer;
		animState = stateId;
		animator.startAnim(animState, true);
	}

	public final int handleEvent(int eventType, int x, int y, int extra) {
		switch (eventType) {
		default:
			break;
		case 3:
			posX = x;
			posY = y;
			break;
		case 16:
			targetX = x;
			targetY = y;
			break;
		}
		return 0;
	}

	public final void update() {
		switch (state) {
		case 0:
			delay--;
			if (0 > delay) {
				state = 1;
			}
			break;
		case 1:
			// In flight, every seventh update adds speedStep to speed, since frameCount resets
			// only after it passes 6.
			frameCount++;
			if (6 < frameCount) {
				frameCount = 0;
				speed = speed + speedStep;
			}
			switch (kind) {
			case 0:
				angle = 180;
				break;
			case 1:
				angle = 200;
				break;
			case 2:
				angle = 160;
				break;
			case 3:
				// Kind 3 sweeps its heading back and forth in steps of 10: from 180 it climbs to
				// 250 before the check above 240 reverses it, then falls to 110 before turning up
				// again.
				if (angle > 240) {
					turnStep = -10;
				}
				if (angle < 120) {
					turnStep = 10;
				}
				angle = angle + turnStep;
				break;
			case 4:
				// Kind 4 aims at the target only while the target lies to its left, and the
				// heading is clamped to 150..210.
				if (targetX < posX) {
					angle = Game.angleBetween(posX, posY, targetX, targetY);
					if (210 < angle) {
						angle = 210;
					}
					if (150 > angle) {
						angle = 150;
					}
				}
				break;
			}
			// Within 80 pixels of the target horizontally (also true once the target is behind),
			// animation 8 becomes looping 9 and animation 10 becomes one-shot 11; 11 then hands
			// over to 12 once isAnimDone reports it finished.
			if ((80 > lastX - targetX) && (animState == 8)) {
				animState = 9;
				animator.startAnim(animState, true);
			}
			if ((80 > lastX - targetX) && (animState == 10)) {
				animState = 11;
				animator.startAnim(animState, false);
			}
			if ((animator.isAnimDone(11)) && (animState == 11)) {
				animState = 12;
				animator.startAnim(animState, false);
			}
			// Each table entry is multiplied by speed and then divided by 1000, with integer
			// truncation; for example, an entry of 500 at speed 4 gives a step of 2 pixels.
			posX = posX + ((Game.cosTable[angle] * speed) / 1000);
			posY = posY + ((Game.sinTable[angle] * speed) / 1000);
			lastX = posX;
			lastY = posY;
			animator.advanceAnim(animState);
			if (-100 > lastX) {
				state = -1;
				return;
			}
			break;
		case 2:
			// Nothing in this class sets state 2; once set, the enemy moves 30 right and 30 up
			// each update until x passes 240.
			posX = posX + 30;
			posY = posY - 30;
			lastX = posX;
			lastY = posY;
			if (240 < lastX) {
				state = -1;
			}
			animator.advanceAnim(animState);
		}
	}

	public final void draw(Graphics g, int xPos, int yPos) {
		// Enemies still counting down are neither drawn nor hittable.
		if (0 == state) {
			return;
		}
		animator.drawAnchoredSized(g, animState, lastX, lastY - yPos, 20);
	}

	public final boolean hitTest(int x, int y) {
		if (0 == state) {
			return false;
		}
		y = y - 7;
		// Hits within 20 pixels (400 is 20 squared) of a point 7 above (x, y).
		return 400 > distanceSq(lastX, lastY, x, y);
	}

	// squared distance between two points
	private static int distanceSq(int x1, int y1, int x2, int y2) {
		int sum = 0;
		sum += (x2 - x1) * (x2 - x1);
		sum += (y2 - y1) * (y2 - y1);
		return sum;
	}

}
