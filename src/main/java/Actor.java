/*
 * Base for game objects: current and last position, a state code, prev/next links, and empty
 * default update, draw, event and hit-test methods.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
	int offsetX;
	int posX;
	int posY;
	int lastX;
	int lastY;
	int state;
	Actor prev;
	Actor next;

	void reset() {
	}

	public void update() {
	}

	public void draw(Graphics g, int x, int y) {
	}

	public int handleEvent(int eventType, int x, int y, int extra) {
		return 0;
	}

	public boolean hitTest(int x, int y) {
		return false;
	}
}
