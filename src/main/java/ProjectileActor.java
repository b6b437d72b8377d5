import javax.microedition.lcdui.Graphics;

public final class ProjectileActor extends Actor {

	int frame;
	SpriteRenderer animator;

	public ProjectileActor(int x, int y, SpriteRenderer sprite, int i, int j, int k) {
		posX = x;
		posY = y;
		offsetX = j;
		frame = k;
		animator = sprite;
	}

	public final void reset() {
	}

	public final int handleEvent(int eventType, int x, int y, int arg3) {
		return 0;
	}

	public final void update() {
		animator.advanceAnim(frame);
	}

	public final void draw(Graphics g, int xPos, int yPos) {
		// Skipped while more than 50 above the view. Once more than 350 below, it is set to state
		// -1 after this last draw.
		if (posY < yPos - 50) {
			return;
		}
		animator.drawAnchoredSized(g, frame, xOffset(posX - xPos, posY - yPos), posY - yPos, 20);
		if (yPos + 350 < posY) {
			state = -1;
		}
	}

	private static int xOffset(int x, int y) {
		return GameplayScreen.toScreenX(x, y);
	}
}
