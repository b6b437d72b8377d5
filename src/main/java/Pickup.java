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

	Pickup(GameScreen2 host, int x, int y, int speed, int variant, int kind) {
		this.host = host;
		posX = x;
		posY = y;
		this.speed = speed;
		this.variant = variant;
		this.kind = kind;
	}

	public final void update() {
		posX = posX + speed;
		if (collected) {
			age++;
		}
		if (age >= 9 || -20 > posX) {
			state = -1;
		}
	}

	public final boolean hitTest(int bubbleX, int bubbleY) {
		// Hits within 20 pixels of a point 7 above the bubble, like EnemyActor.
		if (!collected && Game.isNear(posX, posY, bubbleX, bubbleY - 7, 20)) {
			collected = true;
			return true;
		}
		return false;
	}

	public final void draw(Graphics g, int xPos, int yPos) {
		if (!collected) {
			host.paintSlotEffect(posX, posY - yPos, 0, kind == 0 ? variant : 5);
		} else {
			host.drawPickupEffect(posX, posY - yPos, age);
		}
	}
}
