/**
 * A doubly linked list of Actor nodes that uses the nodes' own prev and next links, with one
 * cursor shared by all callers. The cursor is moved by resetToHead, moveToTail, stepForward and
 * stepBack, and removeCurrent acts on it. stepForward and stepBack stop at the ends instead of
 * moving to null, so loops must compare the cursor with tail themselves. clear starts at head and
 * calls removeCurrent until size is zero, and removeCurrent calls reset on each node it unlinks.
 */
final class LinkList
{
	Actor head;
	Actor tail;
	Actor cursor;
	int size = 0;

	public LinkList()
	{
		head = null;
		tail = null;
		cursor = null;
	}

	private void addFirst(Actor actor)
	{
		head = actor;
		tail = actor;
		cursor = actor;
		size++;
	}

	public final void add(Actor actor)
	{
		if(null == head)
		{
			addFirst(actor);		
			return;		
		}
		{
			actor.prev = tail;
			tail.next = actor;
			tail = actor;
			size++;
		}
	}

	public final void removeCurrent()
	{
		Actor next = null;
		if(null == cursor)
		{
			return;
		}
		if(null != cursor.prev)
		{
			cursor.prev.next = cursor.next;
		}
		else
		{
			head = cursor.next;
		}
		if(null != cursor.next)
		{
			cursor.next.prev = cursor.prev;
		}
		else
		{
			tail = cursor.prev;
		}
		// the cursor moves on to the following node, or back to the previous one at the tail
		next = cursor.next;
		if(null == next)
		{
			next = cursor.prev;
		}
		// reset is called only after both neighbours have been relinked and the next cursor
		// position has been taken from this node.
		cursor.reset();
		cursor = null;

		size--;
		cursor = next;
	}

	public final void setCursor(Actor actor)
	{
		cursor = actor;
	}

	public final void stepBack()
	{
		if(cursor == head)
		{
			return;
		}
		{	
			cursor = cursor.prev;
			return;
		}
	}

	public final void resetToHead()
	{
		cursor = head;
	}

	public final void moveToTail()
	{
		cursor = tail;
	}

	public final int getSize()
	{
		return size;
	}

	public final void stepForward()
	{
		if(cursor == tail)
		{
			return;
		}
			cursor = cursor.next;
	}

	public final void clear()
	{
		cursor = head;
		while(0 < size)
		{
			removeCurrent();
		}
	}

}
