import javax.microedition.lcdui.Graphics;

/**
 * Coin (kind 0) or shield (kind 1) flying left across GameScreen2. It can be collected once;
 * after that it plays the collect effect for 9 updates and then marks itself finished.
 */
final class Pickup extends Actor {

	GameScreen2 host;
	int speed;
	int variant;
	int kind;
	boolean collected;
	int age;
	int targetX;
	int targetY;

	Pickup(GameScreen2 host, int x, int y, int speed, int variant, int kind) {
		this.host = host;
		posX = x;
		posY = y;
		lastX = posX;
		lastY = posY;
		this.speed = speed;
		this.variant = variant;
		this.kind = kind;
		collected = false;
		age = 0;
		state = 0;
	}

	public final int handleEvent(int eventType, int x, int y, int arg3) {
		if (eventType == 16) {
			targetX = x;
			targetY = y;
		}
		return 0;
	}

	public final void update() {
		posX = posX + speed;
		lastX = posX;
		lastY = posY;
		if (collected) {
			age++;
			if (age >= 9) {
				state = -1;
			}
		}
		if (-20 > posX) {
			state = -1;
		}
	}

	public final boolean hitTest(int bubbleX, int bubbleY) {
		if (collected) {
			return false;
		}
		// Hits within 20 pixels of a point 7 above the bubble, like EnemyActor.
		if (Game.isNear(lastX, lastY, bubbleX, bubbleY - 7, 20)) {
			collected = true;
			age = 0;
			return true;
		}
		return false;
	}

	public final void draw(Graphics g, int xPos, int yPos) {
		if (!collected) {
			host.paintSlotEffect(lastX, lastY - yPos, 0, kind == 0 ? variant : 5);
		} else {
			host.drawPickupEffect(lastX, lastY - yPos, age);
		}
	}
}
