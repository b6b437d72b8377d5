/*
 * Runs one sprite through a few states. State 999 idles, event 19 plays animation 0 once as state
 * 1001 and then loops animation 1, and state 1000 rises until y is clamped at 60, which leads to
 * -1. update advances the current frame and copies the position into lastX and lastY, and draw
 * paints from those, shifted by y.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedScreen extends Actor {
    int tick;
    int frame;
    int riseSpeed = 0;
    SpriteRenderer renderer;
    int paintCount;

    public AnimatedScreen() {
        lastY = 107;
        posY = 107;
        lastX = 10;
        posX = 10;
        riseSpeed = 0;
        frame = 1;
        state = 999;
        tick = 0;
        paintCount = 0;
    }

    public final void reset() {
    }

    public final void setRenderer(SpriteRenderer renderer) {
        this.renderer = renderer;
    }

    public final int handleEvent(int event, int x, int y, int extra) {
        switch (event) {
            case 3:
                this.posX = x;
                this.posY = y;
                this.lastX = this.posX;
                this.lastY = this.posY;
                break;
            case 19:
                this.state = 1001;
                this.renderer.startAnim(0, false);
                this.frame = 0;
                this.tick = 0;
        }

        return 0;
    }

    public final void update() {
        // This is tested before moving, so a rise that clamps y to 60 ends the state only on the
        // following update.
        if (60 == this.posY) {
            this.state = -1;
        }

        if (1000 == this.state) {
            this.riseSpeed += 3;
            // Speed grows by 3 and y drops by its square: from 107, speeds 3, 6 and 9 give 98, 62
            // and -19, and the -19 is clamped up to 60.
            this.posY -= this.riseSpeed * this.riseSpeed;
            this.renderer.advanceAnim(this.frame);
        } else if (999 == this.state) {
            this.tick = (this.tick + 1) % 5;
            this.renderer.advanceAnim(this.frame);
        }

        if (60 > this.posY) {
            this.posY = 60;
        }

        if (1001 == this.state) {
            if (this.renderer.isAnimDone(0)) {
                this.renderer.startAnim(1, true);
                this.frame = 1;
                this.state = -1;
            }

            this.renderer.advanceAnim(this.frame);
        }

        this.lastX = this.posX;
        this.lastY = this.posY;
    }

    public final void draw(Graphics graphics, int x, int y) {
        ++this.paintCount;
        if (999 == this.state) {
            this.paintCount = 0;
            // Idle frames are drawn 10 pixels lower. Anchor 20 matches no case in
            // drawAnchoredSized, so x and y are used as given.
            this.renderer.drawAnchoredSized(graphics, this.frame, this.lastX, this.lastY - y + 10, 20);
        } else {
            this.renderer.drawAnchoredSized(graphics, this.frame, this.lastX, this.lastY - y, 20);
        }
    }
}
