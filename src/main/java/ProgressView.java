/*
 * Paints a flat sky and a ground strip and applies the shake and flash countdowns, one step per
 * paint. begin and end must be paired within one paint, because end undoes the translate that
 * begin applied.
 */
import javax.microedition.lcdui.Graphics;

/**
 * View 11: sky above a ground strip, with the screen shake and flash that GameScreen arms
 * through shakeTime and flashTime.
 */
final class ProgressView extends BaseScreen
{
    static int shakeTime;
    static int flashTime;
    int shiftX;

    public ProgressView() {
        map = new SpriteRenderer(Game.loadSpriteData(22));
    }

    final void reset() {
    }

    final void tick() {
    }

    final void paint(Graphics g, int x, int y) {
        begin(g, x, y);
        end(g, x, y);
    }

    final void begin(Graphics g, int x, int y) {
        shiftX = 0;
        if (shakeTime > 0) {
            // The parity of shakeTime alternates the shift, so 3 gives +2 and 2 gives -2, and the
            // picture jitters until the counter reaches 0.
            shiftX = (shakeTime & 1) != 0 ? 2 : -2;
            shakeTime--;
            g.translate(shiftX, 0);
        }
        g.setColor(0x80C8FF);
        g.fillRect(-4, 0, 136, 128);
        g.setColor(0x40A040);
        // The ground's top edge moves with the y offset, at 96 + y.
        g.fillRect(-4, 96 + y, 136, 128);
    }

    final void end(Graphics g, int x, int y) {
        if (flashTime > 0) {
            g.setColor(0xFFFFFF);
            g.drawRect(0, 0, 127, 127);
            g.drawRect(1, 1, 125, 125);
            flashTime--;
        }
        // shiftX is 0 when there is no shake, so this translate then has no effect.
        g.translate(-shiftX, 0);
    }
}
