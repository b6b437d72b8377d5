/*
 * Scrolling backdrop: the constructor loads sprite set 10, reset builds an ImageBank from it, and
 * paint sets the palette from the variant. paint also moves the image bank by half the scroll
 * offsets and draws animation 0 twice, 160 pixels apart, so the pattern repeats vertically.
 */
import javax.microedition.lcdui.Graphics;

final class TitleScreen2 extends BaseScreen {
	public TitleScreen2() {
		Assets assets = Game.loadSpriteData(10);
		this.map = new SpriteRenderer(assets);
	}

	final void reset() {
		originX = 0;
		originY = 0;
		buildImageBank();
	}

	final void tick() {
	}

	final void paint(Graphics g, int xStart, int yStart) {
		this.graphics = g;
		this.originX = xStart;
		this.originY = yStart;
		map.setPalette(GameData2.variant);
		imageBank.setPosition(xStart / 2, yStart / 2);
		
		// For example, yStart 250 draws the two copies at y 90 and -70, which covers the 160-pixel
		// repeat.
		map.drawAnimated(g, 0, Clock.frame, (xStart + -100) + 64 - 2, yStart % 160);
		map.drawAnimated(g, 0, Clock.frame, (xStart + -100) + 64 - 2, (yStart % 160) - 160);
	}

	private void buildImageBank() {
		int[] itemIds = { 0, 1 };
		int[] alignX = { -1, -1 };
		int[] alignY = { -1, -1 };
		int[] spacing = { 100, 100 };
		int[] layout = { 1, 0 };
		int[] transforms = { 0, 0 };
		imageBank = new ImageBank(5, 3, false, transforms, 1);
		imageBank.setup(map, itemIds, alignX, alignY, spacing, layout);
		imageBank.addRow(0, 20, 128, 128);
		imageBank.addRowAlt(0, 20, 128, 128);
		imageBank.addRowAt(0, 0, 128, 128);
		imageBank.build();
	}
}
