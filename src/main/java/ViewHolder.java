/*
 * Builds one BaseScreen for a numeric id at construction and forwards enter, tick and paint to it.
 * Only id 2 receives the Graphics. Ids other than 2, 3, 4, 5, 7 and 11 leave view null, so later
 * calls throw NullPointerException.
 */
import javax.microedition.lcdui.Graphics;

public final class ViewHolder {
    BaseScreen view;
    int viewId;

    public ViewHolder(Graphics graphics, int id) {
        viewId = id;
        view = createView(graphics, viewId);
    }

    private static BaseScreen createView(Graphics graphics, int id) {
        switch (id) {
            case 3:
                return new TitleScreen();
            case 4:
                return new MenuScreen();
            case 5:
                return new TitleScreen2();
            case 7:
                return new TitleScreen3();
            case 11:
                return new ProgressView();
            case 2:
                return new ObstacleField(graphics);
            default:
                return null;
        }
    }

    public final void enter() {
        view.reset();
    }

    public final void tick() {
        view.tick();
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        view.paint(graphics, offsetX, offsetY);
    }
}
