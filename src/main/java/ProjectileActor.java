/*
 * Projectile that advances its animation on each update and draws at an x from
 * GameplayScreen.toScreenX. Drawing is skipped while it is more than 50 above offY, and it sets
 * its state to -1 once it is more than 350 below offY.
 */
import javax.microedition.lcdui.Graphics;

public final class ProjectileActor extends Actor {

	int frame;
	SpriteRenderer animator;

	public ProjectileActor(int x, int y, SpriteRenderer sprite, int unused, int offset, int frameIndex) {
		posX = x;
		posY = y;
		offsetX = offset;
		frame = frameIndex;
		animator = sprite;
	}

	public final void reset() {
	}

	public final int handleEvent(int eventType, int x, int y, int extra) {
		return 0;
	}

	public final void update() {
		animator.advanceAnim(frame);
	}

	public final void draw(Graphics g, int offX, int offY) {
		if (posY < offY - 50) {
			return;
		}
		animator.drawAnchoredSized(g, frame, toScreenX(posX - offX, posY - offY), posY - offY, 20);
		if (offY + 350 < posY) {
			state = -1;
		}
	}

	private static int toScreenX(int x, int y) {
		return GameplayScreen.toScreenX(x, y);
	}
}
