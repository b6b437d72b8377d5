/*
 * Stationary pickup that animates in place and counts as hit when a point is less than about 17.3
 * pixels away (squared distance under 300). setAnimator picks animation 15 to 18 for kinds 8 to 11
 * and keeps 0 for any other kind; it must run before update or draw.
 */
import javax.microedition.lcdui.Graphics;

public final class PickupActor extends Actor {

	SpriteRenderer animator;
	int frameIndex;
	int kind;

	public PickupActor(int x, int y, int type) {
		posX = x;
		lastX = x;
		posY = y;
		lastY = y;
		kind = type;
	}

	public final void reset() {
	}

	public final void setAnimator(SpriteRenderer renderer) {
		animator = renderer;
		switch (kind) {
		default:
			break;
		case 8:
			frameIndex = 15;
			break;
		case 9:
			frameIndex = 16;
			break;
		case 10:
			frameIndex = 17;
			break;
		case 11:
			frameIndex = 18;
			break;
		}
	}

	public final int handleEvent(int eventType, int x, int y, int extra) {
		return 0;
	}

	public final void update() {
		animator.advanceAnim(frameIndex);
	}

	public final void draw(Graphics g, int x, int y) {
		// The x coordinate goes through GameplayScreen.toScreenX using both camera-relative
		// coordinates, while y is only offset.
		animator.drawAnchoredSized(g, frameIndex, screenX(lastX - x, lastY - y), lastY - y, 20);
	}

	public final boolean hitTest(int x, int y) {
		return 300 > distanceSq(lastX, lastY, x, y);
	}

	// squared distance between two points
	private static int distanceSq(int x1, int y1, int x2, int y2) {
		int sum = 0;
		sum += (x2 - x1) * (x2 - x1);
		sum += (y2 - y1) * (y2 - y1);
		return sum;
	}

	private static int screenX(int x, int y) {
		return GameplayScreen.toScreenX(x, y);
	}
}
