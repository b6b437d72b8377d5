import javax.microedition.lcdui.Graphics;

/**
 * Up-down moving object.
 */
public final class Oscillator extends Actor
{
	int speed;
	int offsetY;
	int dy;
	SpriteRenderer renderer;
	int spriteId;
	
	
	/**
	 * Constructor
	 * @param px init X pos
	 * @param py init Y pos
	 * @param speed X axis move speed
	 * @param moveType movement type
	 */
	public Oscillator( int px, int py, int speed, int moveType, SpriteRenderer renderer, int spriteId )
	{
		lastX = posX = px;
		lastY = posY = py;
		this.speed = speed;
		// The movement type is kept in the inherited offsetX. 10 bobs offsetY; 9 and 5 apply it to
		// lastY.
		this.offsetX = moveType;
		dy = 5;
		offsetY = -70;
		this.renderer = renderer;
		this.spriteId = spriteId;
		this.renderer.startAnim(this.spriteId, true);
	}
	

	
	public final void reset(){}
	
	public final int handleEvent(int eventCode, int x, int y, int extra) {
		return 0;
	}
	
	/**
	 * Update
	 */
	public final void update()
	{
		posX += speed;
		//
		//  Y axis
		//
		if( 10 == offsetX )
		{
			offsetY += dy;
			// Reverses only after passing the limit, so offsetY spans -75..75.
			if( 70 < offsetY )
			{
				dy = -5;
			}
			if( -70 > offsetY )
			{
				dy = 5;
			}
		}
		
		lastX = posX;
		
		if( 9 == offsetX || 5 == offsetX )
		{
			// offsetY stays -70 unless the type is 10, so this gives posY - 14.
			lastY = posY + (offsetY/5);
		}
		
		renderer.advanceAnim(spriteId);
	}

	public final void draw(Graphics g, int offX, int offY) {
		renderer.drawAnchoredSized( g, spriteId, lastX, lastY - offY, 20 );
	}

	
}
