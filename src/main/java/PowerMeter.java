import javax.microedition.lcdui.Graphics;

/**
 * Towed follower of a Pendulum. Its Hero shows the pop-up texts.
 */
public final class PowerMeter {

	Hero hero;
	int meterX;	// world x, follows the craft with a lag
	int meterY;	// screen row
	int meterHeight;
	int length;

	public PowerMeter(Graphics g, int x, int y, int length) {
		this.length = length;
		meterX = x;
		meterY = y + length;
		meterHeight = meterY;
		hero = new Hero(g, 0);
		hero.posX = meterX;
		hero.posY = meterY;
	}

	public final void setHost(SpriteRenderer host) {
		hero.sprite = host;
	}

	public final void setPosition(int x, int row) {
		meterX += (x - meterX) / 3;
		meterY = row + length;
		meterHeight = meterY;
	}

	public final void update() {
		hero.placeAt(meterX, meterY);
	}

	public final void draw(Graphics g, int offsetX, int offsetY) {
		int x = GameplayScreen.toScreenX(meterX - offsetX, meterY);
		// The hero is painted at the follower's screen x; its own y is kept (it sinks in 1008).
		hero.paint(g, hero.posX - x, 0);
	}
}
