import javax.microedition.lcdui.Graphics;

/**
 * One trail puff of a Hero: lives 6 ticks and is drawn as frame 0 of its sprite.
 */
final class Shot
{
    SpriteRenderer sprite;
    int ticksLeft;
    int x;
    int y;

    Shot(SpriteRenderer renderer) {
        sprite = renderer;
    }

    void spawn(int mode, int x, int y) {
        ticksLeft = 6;
        this.x = x;
        this.y = y;
    }

    void update() {
        ticksLeft--;
    }

    void draw(Graphics g, int baseX, int baseY) {
        sprite.drawIndexed(g, 0, x - baseX, y - baseY);
    }
}
