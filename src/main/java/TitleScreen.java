/*
 * Paints the title screen. The constructor builds sprite data 15 into map, and reset zeroes the
 * origin and lays out an image bank of six item ids. Each paint fills the background with a
 * variant colour, draws animation 6 with the clock, then draws the image bank on top.
 */
import javax.microedition.lcdui.Graphics;

final class TitleScreen extends BaseScreen
{
	public TitleScreen() 
	{
		final Assets assets = Game.loadSpriteData(15);
		assets.configure(0, 0, -1, -1);
		assets.build();

		map = new SpriteRenderer(assets);

		areaWidth = Game.screenWidth;
		areaHeight = Game.screenHeight;
	}

	final void reset() {
		originX = 0;
		originY = 0;
		buildImageBank();
	}

	final void tick() {

	}


	final void paint(Graphics g, int offx, int offy) {
		graphics = g;
		originX = offx;
		originY = offy;
		
		map.setPalette( GameData2.variant );
		
		// Half the scroll offset gives parallax: offx 40 moves the bank by 20.
		imageBank.setPosition(offx / 2, offy / 2);
		drawBackground();
		imageBank.draw(g);
	}
	
	private void drawBackground() {

		graphics.setColor((( 0 == GameData2.variant) ? 0x00C8F8 : 0x0C72A1 ));

		graphics.fillRect(0, 0, 128, 128);

		map.drawAnimated(graphics,6, Clock.frame, 0,  0);


	}
	
	private void buildImageBank() {
		final int[] itemIds = 
		{
			7,8,9,4,0,2
		};
		final int w = -1;
		final int h = -1;

		final int[] alignX = { w, w, w, w, w, w, w, w };
		final int[] alignY = { h, h, h, h, h, h, h, h };

		final int[] spacing = {100,100};
		final int[] layout = { 0, 0, 1, 1, 2, 2, 3, 3,};
		
		final int[] cy = { 0, 0, 0, 0, 0, 0, 0, 0};
		
		imageBank = new ImageBank(10, 1, false, cy, 0);
		imageBank.setup(map, itemIds, alignX, alignY, spacing, layout);

		
		imageBank.addRow(0, 20, areaWidth, 296);
		imageBank.addRowAlt(0, 20, areaWidth, 296);
		imageBank.addRowAt(0, 0, areaWidth, areaHeight); 
		
		imageBank.build();
	}
}
