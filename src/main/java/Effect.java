/**
 * Score popup of EntityList. offsetX is 0 while idle, 1 while shown and -1 once it has timed out.
 * EntityList never sets its owner, so there is nothing to draw it with.
 */
final class Effect extends Actor {

	int timer;

	Effect(SpriteRenderer owner) {
	}

	public final int handleEvent(int eventType, int x, int y, int delay) {
		if (eventType == 100) {
			timer = 0;
			offsetX = 1;
		}
		return 0;
	}

	public final void update() {
		if (offsetX == 1 && ++timer >= 10) {
			offsetX = -1;
		}
	}
}
