/*
 * Runs a side-scrolling layer of Oscillator obstacles over a looping two-layer background, all
 * drawn by one SpriteRenderer. reset clears the list and spawns two opening waves using offsets
 * -300 and -100 on the usual spawn x of 300. tick spawns another wave when the scroll position
 * enters a new 400-pixel band, updates each object and drops any whose posX falls below -200.
 * paint stores the scroll position that tick reads, then draws the background and objects when
 * slot is 0, or a row of tiles when slot is 2.
 */
import javax.microedition.lcdui.Graphics;

public final class ObstacleField extends BaseScreen
{
	LinkList objects = new LinkList();
	SpriteRenderer renderer = new SpriteRenderer(Game.loadSpriteData(5));
	int lastBand;
	int scrollX;
	int offset;
	long animFrame;
	
	public ObstacleField(Graphics g)
	{
		renderer.renderer.setBounds(0, 0, -1, -1);
		renderer.renderer.clear();
		renderer.startAnims(7, 0, 0, true);
		renderer.startAnim(6, true);
		animFrame=0;
		objects.clear();
		slot = 0;
		lastBand = 0;
		scrollX = 0;	
		offset = 0;
	}

	private void spawnWave()
	{
		int pattern = Game.random(100) % 6;
		int dist = Game.random(20);
		int dist2 = Game.random(50);
		{
			switch(pattern)
			{
			case 0:
				spawn(9, 300 + dist, -30 + Game.random(10), -6);	
				return;
			case 1:
				spawn(10, 300, -30 + Game.random(10), -6);	
				spawn(11, 300 + 40, -30 + Game.random(10), -6);				
				return;
			case 2:
				spawn(2, 300, 100, -3);
				spawn(10, 300, -30 + Game.random(10), -6);	
				return;
			case 3:
				spawn(11, 300 + 40, -30 + Game.random(10), -6);				
				spawn(10, 300, -30 + Game.random(10), -6);				
				return;
			case 4:
				spawn(10, 300, -30 + Game.random(10), -6);
				spawn(11, 300, -30 + Game.random(10), -6);
				return;
			case 5:
				spawn(2, 300, 100, -3);
				if(Game.random(100) < 50)
					spawn(3, 300 + Game.random(10), 100, -3);
				if(Game.random(100) < 50)
					spawn(4, 300 + Game.randomRange(40,70), 100, -3);
				break;
			default:
			}
		}
	}

	private void spawn(int type, int x, int y, int speedX)
	{
		Oscillator osc;
		// offset shifts every spawn x; reset uses it so the opening waves start near x 0 and 200
		// instead of 300.
		x += offset;
		osc = new Oscillator(x, y, speedX, type, renderer, type);
		objects.add(osc);
	}

	public final void reset()
	{
		objects.clear();
		slot = 0;
		lastBand = 0;
		scrollX = 0;	
		offset = 0;
		offset = -300;
		for(int i=0;i<1;i++)
		{
			spawnWave();
		}
		offset = -100;
		for(int i=0;i<1;i++)
		{
			spawnWave();
		}
		offset = 0;
	}

	public final void tick()
	{
		// a new wave is spawned each time the scroll position enters another 400px band
		if(scrollX/400 != lastBand/400)
		{
			lastBand = scrollX;
			spawnWave();
		}

		objects.resetToHead();
		while(null != objects.cursor)
		{
			objects.cursor.update();
				// removeCurrent already moves the cursor, so no step follows a removal.
				if(-200 > objects.cursor.posX)
				{
					objects.removeCurrent();
				}
				else
				{
					if(objects.cursor == objects.tail)
					{
						return;
					}
					objects.stepForward();
				}

		}
	}

	private void drawBackground(Graphics g, int x, int y)
	{
		renderer.drawAnimated(g,8, animFrame,  - (x % 357), -y);  
		// The 357-pixel layer is drawn again to its right when the first copy ends within the
		// 128-pixel view. For example, at x 300 the first copy ends at 57, so the second starts
		// there.
		if (357 - (x % 357) < 128)
		{
			renderer.drawAnimated(g,8, animFrame, 357 - (x % 357), -y);  
		}

		// The second layer scrolls at a third of the speed of x.
		renderer.drawAnimated(g,7, animFrame,- ((x / 3) % 357), -y);  
		if (357 - ((x / 3) % 357) < 128)
		{
			renderer.drawAnimated(g,7, animFrame, 357 - ((x / 3) % 357), -y);  
		}
		animFrame++;
	}

	public final void paint(Graphics g, int x, int y)
	{
		scrollX = x;
		switch(slot)
		{
		case 0:
			int i = 0;
			drawBackground(g, x, y);
			objects.resetToHead();
			while(null != objects.cursor)
			{
				{
					Oscillator osc;
					osc = (Oscillator)objects.cursor;
					osc.draw(g,x,y);
					if(osc == objects.tail)
					{
						return;
					}
					objects.stepForward();
				}
			}
			break;
		case 2:
			for(i=0;i<6;i++)
			{
				// Tiles 63 pixels wide scroll at 70 percent of x and wrap every 63 pixels.
				int stripX = ((x * 70) / 100);
				stripX = -stripX % 63;
				renderer.drawIndexed(g, 1, i * 63 + stripX - 63, 300 - y);
			}
			
		}
	}
}
