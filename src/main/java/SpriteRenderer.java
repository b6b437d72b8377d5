/*
 * Wraps an Assets object, passing on animation control and drawing. It adds anchor-based
 * placement, sized either by a module (drawAnchored) or by a frame's first module
 * (drawAnchoredSized), and picks an animation frame by taking a counter modulo the animation
 * length. After release the field is null: only drawAnimated checks for that, and every other
 * method throws NullPointerException.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer
{
    Assets renderer;

    SpriteRenderer(Assets assets) {
        this.renderer = assets;
    }

    final void release() {
        // Frees the assets and drops the reference.
        this.renderer.free();
        this.renderer = null;
    }

    final void startAnims(int endIndex, int startIndex, int offset, boolean loop) {
        // endIndex is exclusive. startAnims(5, 2, 10, true) passes the pairs (12, 2), (13, 3) and
        // (14, 4) with looping on.
        for (int index = startIndex; index < endIndex; ++index) {
            this.renderer.startAnim(index + offset, index, loop);
        }

    }

    final void drawRepeat(int offset, int count, int value) {
        // Draws nothing itself; it forwards to remap with -1 as the fourth argument.
        this.renderer.remap(offset, count, value, -1);
    }

    final void startAnim(int id, boolean loop) {
        // The same id is passed as both arguments.
        this.renderer.startAnim(id, id, loop);
    }

    /**
     * Unlike startAnims, end is inclusive here: start 2 and end 4 build 2, 3 and 4.
     */
    final void startAnimRange(int start, int end, boolean loop) {
        for (int index = start; index <= end; ++index) {
            this.renderer.startAnim(index, index, loop);
        }

    }

    final void startAnim(int slot, int anim, boolean loop) {
        this.renderer.startAnim(slot, anim, loop);
    }

    final int getValue(int first, int second) {
        return this.renderer.getEntry(first, second);
    }

    final void drawAligned(Graphics graphics, int id, int x, int y, int anchor) {
        this.drawAnchored(graphics, id, x, y, anchor);
    }

    final void drawAt(Graphics graphics, int id, int x, int y, int flags) {
        // Unlike drawPlain, this passes the caller's flags through to paintModule.
        this.renderer.paintModule(graphics, id, x, y, flags, 0, 0);
    }

    public final void drawAnimated(Graphics graphics, int id, long frame, int x, int y, int flags) {
        if (this.renderer == null) {
            return;
        }

        // Without the zero-length return below, frame % length would throw ArithmeticException.
        int length = this.renderer.getAnimLength(id);
        if (length == 0) {
            return;
        }

        // Frame 17 with length 5 gives step 2. A negative frame gives a negative step, because
        // Java's % keeps the sign of the dividend.
        int step = (int)(frame % length);
        int animFrame = this.renderer.getAnimFrame(id, step);
        this.renderer.paintAnimFrame(graphics, id, animFrame, x, y, flags, 0, 0);
    }

    public final void drawAnimated(Graphics graphics, int id, long frame, int x, int y) {
        this.drawAnimated(graphics, id, frame, x, y, 0);
    }

    final void drawAnchored(Graphics graphics, int id, int x, int y, int anchor) {
        // The cases match Graphics anchor bit sums, for example 3 = HCENTER|VCENTER. A 30 by 20
        // module drawn at (100, 50) with anchor 3 is painted at (85, 40). Any other value,
        // including TOP|LEFT (20), paints at x and y unchanged.
        switch (anchor) {
            case 3:
                x -= this.getWidth(id) >> 1;
                y -= this.getHeight(id) >> 1;
                break;
            case 6:
                y -= this.getHeight(id) >> 1;
                break;
            case 10:
                x -= this.getWidth(id);
                y -= this.getHeight(id) >> 1;
                break;
            case 17:
                x -= this.getWidth(id) >> 1;
                break;
            case 24:
                x -= this.getWidth(id);
                break;
            case 33:
                x -= this.getWidth(id) >> 1;
                y -= this.getHeight(id);
                break;
            case 36:
                y -= this.getHeight(id);
                break;
            case 40:
                x -= this.getWidth(id);
                y -= this.getHeight(id);
        }

        this.renderer.paintModule(graphics, id, x, y, 0, 0, 0);
    }

    final void drawPlain(Graphics graphics, int id, int x, int y) {
        this.renderer.paintModule(graphics, id, x, y, 0, 0, 0);
    }

    /**
     * Makes the same call as drawPlain.
     */
    final void drawFixed(Graphics graphics, int id, int x, int y) {
        this.renderer.paintModule(graphics, id, x, y, 0, 0, 0);
    }

    final void advanceAnim(int id) {
        this.renderer.advanceAnim(id);
    }

    final void drawAnchoredSized(Graphics graphics, int id, int x, int y, int anchor) {
        // These are the same shifts as drawAnchored, but sized by the frame's first module, and
        // the frame is painted with paintFrame.
        switch (anchor) {
            case 3:
                x -= this.getSpriteWidth(id) >> 1;
                y -= this.getSpriteHeight(id) >> 1;
                break;
            case 6:
                y -= this.getSpriteHeight(id) >> 1;
                break;
            case 10:
                x -= this.getSpriteWidth(id);
                y -= this.getSpriteHeight(id) >> 1;
                break;
            case 17:
                x -= this.getSpriteWidth(id) >> 1;
                break;
            case 24:
                x -= this.getSpriteWidth(id);
                break;
            case 33:
                x -= this.getSpriteWidth(id) >> 1;
                y -= this.getSpriteHeight(id);
                break;
            case 36:
                y -= this.getSpriteHeight(id);
                break;
            case 40:
                x -= this.getSpriteWidth(id);
                y -= this.getSpriteHeight(id);
        }

        this.renderer.paintFrame(graphics, id, x, y, 0, 0, 0);
    }

    final void drawIndexed(Graphics graphics, int id, int x, int y) {
        this.renderer.paintFrame(graphics, id, x, y, 0, 0, 0);
    }

    final void drawWithFlags(Graphics graphics, int id, int x, int y, int flags) {
        this.renderer.paintFrame(graphics, id, x, y, flags, 0, 0);
    }

    private int firstModule(int id) {
        // Takes the module at position 0 of the frame.
        return this.renderer.getFrameModule(id, 0);
    }

    final boolean isAnimDone(int id) {
        return this.renderer.isAnimDone(id);
    }

    final int getWidth(int id) {
        return this.renderer.getModuleWidth(id);
    }

    final int getHeight(int id) {
        return this.renderer.getModuleHeight(id);
    }

    private int getSpriteHeight(int id) {
        // Only the first module is measured, so a frame made of several modules is aligned by that
        // first module's size.
        int module = this.firstModule(id);
        return this.renderer.getModuleHeight(module);
    }

    final int getAnimLength(int id) {
        return this.renderer.getAnimLength(id);
    }

    private int getSpriteWidth(int id) {
        int module = this.firstModule(id);
        return this.renderer.getModuleWidth(module);
    }

    final void setPalette(int id) {
        this.renderer.setPalette(id);
    }
}
