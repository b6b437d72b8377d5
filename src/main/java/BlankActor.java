/*
 * Actor that only stores a fixed position in both its current and last coordinates; every
 * overridden method does nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class BlankActor extends Actor {
	public BlankActor(int x, int y) {
		posX = x;
		lastX = x;
		posY = y;
		lastY = y;
	}

	public final void reset() {
	}

	public final int handleEvent(int eventType, int x, int y, int extra) {
		return 0;
	}

	public final void update() {
	}

	public final void draw(Graphics g, int xPos, int yPos) {
	}
}
