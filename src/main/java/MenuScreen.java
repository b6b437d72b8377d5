/*
 * Paints the menu background: horizontal colour bands with sloped edges, scrolled at a quarter of
 * the vertical offset, followed by banner sprites. The constructor loads sprite data 18 with the
 * variant palette into map. reset zeroes the origin and builds the image bank, which paint
 * positions at a third of the offset. paint stores the Graphics in the inherited field before
 * drawStripes and drawBanner, which both read it.
 */
import javax.microedition.lcdui.Graphics;

final class MenuScreen extends BaseScreen
{
	int bannerY;

	public MenuScreen() 
	{
		final Assets as = Game.loadSpriteData(18);
		as.configure(GameData2.variant, 0, -1, -1);

		super.map = new SpriteRenderer(as);

		areaWidth = Game.screenWidth;
		areaHeight = Game.screenHeight;
	}
	

	
	final void reset() {
		originX = 0;
		originY = 0;
		buildMenu();
	}


	final void tick() 
	{

	}


	
	final void paint(Graphics g, int offx, int offy) 
	{
		graphics = g;
		originY = offy;
		// A third of the offset. The banner below clamps it to 320.
		bannerY = offy / 3;

		imageBank.setPosition(0, offy / 3);
		
		map.setPalette( GameData2.variant);
		
		drawStripes();
		drawBanner();
	}
	
	
	
	private void drawBanner()
	{
		graphics.setColor(0xD0);
	    graphics.fillRect(0, 0, 128, 128);

		// The top banner follows bannerY down to 320; items 13 and 14 move with the full offset.
		int dY = (bannerY<320 ? bannerY : 320);
		
		map.drawPlain(graphics, 10, 0, dY+0);
  		
  		map.drawPlain(graphics,13,64,originY+95);
  		map.drawPlain(graphics,14,108,originY+65-0);		
		
	}

	private void buildMenu() {
		final int[] itemIds = { 6, 4};
  		final int[] alignX = { 7, 5 };
  		final int[] alignY = { -1, -1 };
  		final int[] spacing = { 66, 53 };
		
		final int[] layout = { 0, 1};
		final int[] cx = { 1, 2 };

		imageBank = new ImageBank(5, 2, true, cx, 1);
		imageBank.setup(map, itemIds, alignX, alignY, spacing, layout);

		imageBank.addRow( 26, 20, 211, 200 );
		imageBank.addRowAlt(26, 20, 211, 270);
		imageBank.addRowAt(26, 0, 211, areaHeight);

		imageBank.build();
	}
	
	private void drawStripes() {

		graphics.setColor(0x5FE9FF);

		int offsetY = originY;

		int height1a = 64;
		int offset1a= 0;
		int offset2a = 0;
		int top1a = 0;
		int bottom1a = 1;

		int height1b = 44;
		int offset1b = 10;
		int offset2b = 0;
		int top1b = 0;
		int bottom1b = 0;

		int height2a = 68;
		int offset4a = -6;
		int offset5a = 0;
		int top2a = 0;
		int bottom2a = 1;

		int height2b = 79;
		int offset4b = -8;
		int offset5b = 0;
		int top2b = 0;
		int bottom2b = 0;

		int height3 = 90;
		int offset7 = -23;
		int offset8 = 0;
		int top3 = 0;
		int bottom3 = 1;


		// Each row gives the band height at index 0, the triangle height at its top edge at index
		// 1 and at its bottom edge at index 3; the heights total 345.
		int[][] bands = 
		{
				{ height1a,  offset1a, offset2a, top1a, bottom1a },
				{ height1b, offset1b, offset2b, top1b, bottom1b },
				{ height2a, offset4a, offset5a, top2a, bottom2a },
				{ height2b, offset4b, offset5b, top2b, bottom2b },
				{ height3, offset7, offset8, top3, bottom3 },
		};

	// Quarter-speed scroll wrapped to the area height: originY 400 with height 128 gives 100 % 128
	// = 100.
	offsetY = ( offsetY / 4 ) %  areaHeight;

		drawBars(offsetY, bands, 0xEED6,0x5FFFE7);
		drawBarsRight(offsetY, bands, 0xEED6,0x5FFFE7);
		// Once the view has scrolled, a second copy one areaHeight higher fills the gap above the
		// wrapped first copy.
		if(originY != 0)
		{
			drawBars(offsetY - areaHeight, bands, 0xEED6,0x5FFFE7);
			drawBarsRight(offsetY-areaHeight, bands, 0xEED6,0x5FFFE7);
		}


	}

	/**
	 * Fills full-width bands top to bottom, even rows in colour1 and odd rows in colour2.
	 */
	private void drawBars(int offsetY, int[][] bands, int colour1, int colour2) 
	{
		int offset = offsetY;
		for (int i = 0; i < 5; i++) 
		{
			if ((i % 2) == 0)
				graphics.setColor(colour1);
			else
				graphics.setColor(colour2);

			// horizontal band
			graphics.fillRect(0, offset, areaWidth, bands[i][0]);

			offset += bands[i][0];

		}
	}
	
	private void drawBarsRight(int offsetY, int[][] bands, int colour1, int colour2) 
	{
		int offset = offsetY;
		for (int i = 0; i < 5; i++) 
		{
			if ((i % 2) == 0)
				graphics.setColor(colour1);
			else
				graphics.setColor(colour2);

			// Triangles start at 22 plus a quarter of originX and span 189 pixels; a negative
			// height, such as -6 on row 2, rises above the edge.
			if( bands[i][1] != 0 ) fillTriangle(22 + (originX/4),offset,189,bands[i][1]);

			offset += bands[i][0];

			if( bands[i][3] != 0  ) fillTriangle(22 + (originX/4), offset, 189, bands[i][3] );

		}
	}
	
	/**
	 * Right-angled triangle whose flat side runs along y from sx to sx+dx, with a vertical side dy
	 * pixels long at sx+dx.
	 */
	private void fillTriangle(int sx, int y, int dx, int dy) 
	{
		graphics.fillTriangle(sx, y, sx + dx, y, sx + dx, y + dy );
	}

	
	
	
}
