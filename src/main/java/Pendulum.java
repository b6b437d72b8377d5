/*
 * Moves a swinging actor sideways with a velocity that ramps one step per update toward -3 or +3
 * by direction. It picks one of five animation levels from that velocity and keeps a power meter
 * on its position. setHost must come before update or draw, which use host, and it passes host on
 * to the meter. The power methods start timers on the meter's hero.
 */
import javax.microedition.lcdui.Graphics;

public final class Pendulum extends Actor{
	 
	SpriteRenderer host;
	int level;
	int swing;
	int direction;

	PowerMeter meter;
	
	
	public Pendulum(Graphics g)  
	{		
		//init position
		lastX = posX = 64;
		lastY = posY = 68;
		swing = 0;
		level = 2;
		// Direction 0 ramps left and 1 ramps right, chosen from stored value 2.
		direction = ( 0 == GameData2.getValue( 2 )) ? 0 : 1;

		meter = new PowerMeter( g, posX, posY, 30 );	
	}
	
		
	public final void reset(){
		
		meter = null;
	}
	
	
	public final void setHost(SpriteRenderer host){
		this.host = host;
		meter.setHost(host);
	}
		
	
	
	
	public final int  handleEvent(int eventCode, int tx, int ty, int extra)
	{   
		switch (eventCode)
        {
	 	 	case 3:			
	 	 		posX = tx;
	 	 		lastX = tx;
	 	 		posY = ty;
	 	 		lastY = ty;
	 	 	
		 	 	break;
	 	 	default:
	 	 		break;
        }
        return 0;
	}
	
	public final void update(){
		
		//swing end point
		if( 0 == direction )
		{
			if( swing > -3 ) swing--;
		}
		else if( 1 == direction )
		{
			if( swing < 3 )	swing++;
		}
		
		posX += swing;
		
		//animation
		int x = swing + 3;
		// x runs 0 to 6: 6 gives level 4, 4-5 give 3, 3 gives 2, 2 gives 1, 0-1 give 0; at rest,
		// swing 0 gives x 3, level 2.
		if( 5 < x ) level = 4;
		else if( 3 < x ) level = 3;
		else if( 2 < x ) level = 2;
		else if( 1 < x ) level = 1;
		else level= 0;
		
		host.advanceAnim( level );
		
		meter.setPosition(posX, posY);
		meter.update();
		 
		 //update 
		 lastX = posX;
		 lastY = posY;
		
	}
	
	public int frame = 0;
	public final void paintTrail( Graphics g, int offsetX, int offsetY)
	{
		if(BlinkGameScreen.hasElapsed(  3000 ) )return ;
		
		//trail drawing, every second frame
		if( 0 == frame%2 )
		{
			// Drawn on even calls only, and not at all once 3000 has elapsed.
			host.drawAligned(g, 54, offsetX, offsetY, 0x14);
		}
		
		frame++;
	}

	
	public final void draw( Graphics g, int offsetX, int offsetY)
	{
		//pendulum drawing
		host.setPalette( GameData2.variant );
		int x = toScreenX( lastX - offsetX, lastY );
		host.drawAnchoredSized(g, level, x, lastY, 20 );
		
		//draw text
		((GameplayScreen) Clock.currentScreen).paintHint( x , lastY - 40);
		
		host.setPalette( 0 );
		
		//gauge draw
		meter.draw( g, offsetX, offsetY );
	}
	
	
	
	

	
	public final boolean hitTest(int x, int y){

		return false;
	}
	
	
	public final void reverseDirection(){
		
		// From rest it always heads right; otherwise it toggles between 0 and 1.
		if( 0 == swing )
		{
			direction = 1;
		}
		else
			direction = (direction + 1)%2;

	}
	
	private static int toScreenX( int x, int y )
	{
		return GameplayScreen.toScreenX( x, y );
	}
	
	/**
	 * power change
	 */
	public final void boostPower()
	{
		meter.hero.startTimer( 256, 20 );
	}
	


	public final void resetPower()
	{
		meter.hero.startTimer( 16, 20 );
	}
	
	
	public final void setPower( int timer, int sec  )
	{
		meter.hero.startTimer( timer, sec );
	}
	

}
