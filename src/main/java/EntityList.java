/*
 * Keeps a pool of effects in a LinkList, and each new Effect is built with the owner
 * SpriteRenderer. spawnAt restarts an effect whose offsetX is 0 or appends a new one. updateAll
 * advances each effect and unlinks those whose offsetX becomes -1, and paintAll draws them in list
 * order. The list cursor is shared by all three walks, so each walk begins with resetToHead.
 */
import javax.microedition.lcdui.Graphics;

public final class EntityList
{
	SpriteRenderer owner;
	LinkList list = new LinkList();
	
	EntityList()
	{
		
	}
	
	public final void dispose()
	{
		list.clear();
		list = null;
		owner = null;
	}
	
	public final void clear()
	{
		list.clear();
	}

	public final void spawnAt(int x, int y, int delay)
	{
		Effect effect;
		// an idle effect is reused before a new one is created
		list.resetToHead();
		while(null != list.cursor)
		{
			if(0 == list.cursor.offsetX)
			{
				list.cursor.handleEvent(100, x, y, delay);
				return;
			}
			else if(list.cursor == list.tail) break;
			list.stepForward();
		}
		effect = new Effect(owner);
		effect.handleEvent(100, x, y, delay);
		list.add(effect);
	}
	
	public final void updateAll()
	{
		list.resetToHead();
		while(null != list.cursor)
		{
			list.cursor.update();

			if(-1 == list.cursor.offsetX)
			{
				// removeCurrent already moves the cursor, to the next node or to the previous one
				// when the tail goes, so no step follows.
				list.removeCurrent();
			}
			else
			{
				if(list.cursor == list.tail) break;
				list.stepForward();
			}

		}
	}
	
	public final void paintAll(Graphics g, int offsetX, int offsetY)
	{
		list.resetToHead();
		while(null != list.cursor)
		{
			list.cursor.draw(g, offsetX, offsetY);
				if(list.cursor == list.tail) break;
				list.stepForward();
		}
	}
}
