import javax.microedition.lcdui.Graphics;

public final class Cloud extends Actor {

	SpriteRenderer animator;
	int frameIndex;

	public Cloud(int x, int y, int species) {
		posX = x;
		posY = y;
		// Species 3 to 7 map to frames 0 to 4.
		frameIndex = species - 3;
	}

	public final void setRenderer(SpriteRenderer renderer) {
		animator = renderer;
	}

	public final void update() {
		animator.advanceAnim(frameIndex);
	}

	public final void draw(Graphics g, int x, int y) {
		animator.drawAnchoredSized(g, frameIndex, GameplayScreen.toScreenX(posX - x, posY - y), posY - y, 20);
		// Once more than 350 below the view, it is set to state -1 after this last draw.
		if (y + 350 < posY) {
			state = -1;
		}
	}
}
