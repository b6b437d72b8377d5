/*
 * Declares the shared screen state and the reset, tick and paint contract, where paint receives a
 * graphics context and a drawing offset.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
    int originX;
    int originY;
    
    
    int slot;
    SpriteRenderer map;
    Graphics graphics;
    int areaWidth;
    int areaHeight;
    ImageBank imageBank;
    
    abstract void reset();
    
    abstract void tick();
    
    abstract void paint( Graphics graphics, int offsetX, int offsetY );
    
}
