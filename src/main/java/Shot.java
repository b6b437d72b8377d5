import javax.microedition.lcdui.Graphics;

/**
 * One trail puff of a Hero: lives 6 ticks and is drawn as frame 0 of its sprite.
 */
final class Shot
{
    SpriteRenderer sprite;
    int active;
    int x;
    int y;

    Shot(SpriteRenderer s) {
        sprite = s;
    }

    void spawn(int mode, int x, int y) {
        active = 6;
        this.x = x;
        this.y = y;
    }

    void update() {
        active--;
    }

    void draw(Graphics g, int bx, int by) {
        sprite.drawIndexed(g, 0, x - bx, y - by);
    }
}
