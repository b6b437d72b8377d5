/*
 * Draws a title backdrop: an animated tiled sprite fills the view and scrolls vertically with
 * offsetY, and a linked list of entities is updated in tick and drawn in paint. tick drops an
 * entity once its update leaves its state at -1, and countdown cycles from 15 down to below zero
 * and back to 15.
 */
import javax.microedition.lcdui.Graphics;

public final class TitleScreen3 extends BaseScreen
{
    LinkList entities = new LinkList();
    
    
    int countdown;
    SpriteRenderer tileMap;
    
    public TitleScreen3()
    {
        Assets assets = Game.loadSpriteData( 2 );
        assets.configure( GameData2.variant, 0, -1, -1 );
        tileMap = new SpriteRenderer( assets );
        tileMap.startAnim( 0, true );
    }
    
    private void resetCountdown()
    {
        countdown = 15;
    }
    
    public final void reset()
    {
        countdown = 15;
        entities.clear();
    }
    
    public final void tick()
    {
        countdown--;
        
        if ( 0 > countdown )
        {
            resetCountdown();
        }
    
        // The walk ends at the tail or on a null cursor. After removeCurrent the loop re-checks
        // the cursor without calling stepForward.
        entities.resetToHead();
        
        while ( null != entities.cursor )
        {
            entities.cursor.update();
            
            if ( -1 == entities.cursor.state )
            {
                entities.removeCurrent();
                continue;
            }
            
            if ( entities.cursor == entities.tail )
            {
                break;
            }
            
            entities.stepForward();
        }
    }
    
    private void paintBackground(Graphics graphics, int offsetY)
    {
        // Calculate background row count
        tileMap.setPalette(GameData2.variant);
        int tileWidth = tileMap.getWidth(0);
        int tileHeight = tileMap.getHeight(0);
        // 128 over the tile height plus 2 covers a partly shown row at each edge. With 32-pixel
        // tiles that is 6 rows.
        int rowCount = (128 / tileHeight) + 2;
        // One extra column covers the right edge; with 32-pixel tiles that is 5 columns spanning x
        // 0 to 160.
        int colCount = (128 / tileWidth) + 1;
        
        for (int row = 0; row < rowCount; row++)
        {
            // Paint on screen
            for (int col = 0; col < colCount; col++)
            {
                // Rows start one tile above the top and shift up by offsetY modulo the tile
                // height. With 32-pixel tiles and offsetY 40, row 0 is at y -40 and row 5 at y
                // 120.
                this.tileMap.drawIndexed(graphics, 0, col * tileWidth, (row * tileHeight) - (offsetY % tileHeight) - tileHeight);
            }
        }
        
        // The animation steps once per paint, after every tile has been drawn with the same frame.
        tileMap.advanceAnim(0);
    }
        
    
    public final void paint( Graphics graphics, int offsetX, int offsetY )
    {
        paintBackground( graphics, offsetY );
        
        entities.resetToHead();
        
        while ( null != entities.cursor )
        {
            entities.cursor.draw( graphics, offsetX, offsetY );
            
            if ( entities.cursor == entities.tail )
            {
                break;
            }
            
            entities.stepForward();
        }
        
        
    }
}
