import javax.microedition.lcdui.Graphics;

/**
 * Score popup of EntityList. offsetX is 0 while idle, 1 while shown and -1 once it has timed out.
 */
final class Effect extends Actor {

	SpriteRenderer owner;
	int type;
	int timer;

	Effect(SpriteRenderer owner) {
		this.owner = owner;
	}

	public final int handleEvent(int eventType, int arg1, int arg2, int arg3) {
		if (eventType == 100) {
			type = arg1;
			posX = arg2;
			posY = arg3;
			lastX = posX;
			lastY = posY;
			timer = 0;
			offsetX = 1;
		}
		return 0;
	}

	public final void update() {
		if (offsetX != 1) {
			return;
		}
		timer++;
		lastY = posY - timer;
		if (timer >= 10) {
			offsetX = -1;
		}
	}

	public final void draw(Graphics g, int xPos, int yPos) {
		// EntityList never sets its owner, so there may be nothing to draw with.
		if (offsetX != 1 || owner == null) {
			return;
		}
		owner.drawPlain(g, type, lastX, lastY - yPos);
	}
}
