/*
 * A fixed target actor. In state 2 it animates with the global clock until hitTest finds a point
 * near it and switches it to state 15. update then counts six burst frames and sets state -1,
 * after which draw shows nothing. Kind 0 draws its idle animation from frameOffset; other kinds
 * use animation 5.
 */
import javax.microedition.lcdui.Graphics;

public final class Target extends Actor
{
	GameplayScreen owner;
	
	int frame;
	int kind;
	int frameOffset;
	
	/**
	 * Constructor
	 * @param x init X pos
	 * @param y init Y pos
	 */
	
	Target(GameplayScreen owner, int x, int y, int kind, int frameOffset )
	{
		this.owner = owner;
		lastX = posX = x;
		lastY = posY = y;
		state = 2;
		
		this.frame = 0;
		
		this.frameOffset = frameOffset;
		this.kind = kind;
	}

	final void reset()
	{
		
	} 
	

	public final void update()
	{
		if( 15 ==  state )
		{
			frame++;
			if( frame >= 6 )
			{
				state = -1;
			}
		}
	}
	

	public final void draw(Graphics g, int offX, int offY)
	{
		if( 0 == kind  )
		{
			if( 15 == state )
				owner.effectSprite.drawAnimated( g, 1,  frame , lastX - offX, lastY - offY);
			else if( 2 == state )
				owner.effectSprite.drawAnimated( g, frameOffset, Clock.frame,  lastX - offX, lastY - offY);
		}
		else
		{
			if( 15 == state )
				owner.effectSprite.drawAnimated( g, 1,  frame , lastX - offX, lastY - offY);
				else if( 2 == state ) owner.effectSprite.drawAnimated( g,5,  Clock.frame, lastX - offX, lastY - offY);
			
		}
		
	}
	


	
	public final boolean hitTest(int x, int y)
	{
		if(  2 != state ) return false;
			
			
	  // 625 is 25 squared and the test is strict, so a point 15 across and 20 down (225 + 400 =
	  // 625) is not a hit.
	  if( 625 > distanceSquared( lastX, lastY, x, y ))
	  {
		  state = 15;
		
		  return true;
	  }
	  return false;
	}
	
	private static int distanceSquared( int x1, int y1, int x2, int y2 )
	{
		return (x2-x1)*(x2-x1)+(y2-y1)*(y2-y1);
	}
	
	

}
