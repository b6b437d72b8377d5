/*
 * The scatter is built in three steps. Rows are added as x, y, width, height groups of four ints,
 * setup supplies the sprite, the item ids and a layout that maps each id to a row, and build then
 * places every item. The random sequence always starts from the same seed, so each build gives the
 * same positions. draw subtracts the scroll position set by setPosition.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Decoration scatter: count items, cycling through the item ids, placed at fixed pseudo-random
 * spots inside the row rectangle given by layout[i]. The layout is built once by build().
 */
final class ImageBank
{
    int count;
    SpriteRenderer sprite;
    int[] itemIds;
    int[] layout;
    int[] rows = new int[0];
    int[] itemX;
    int[] itemY;
    int[] itemId;
    int posX;
    int posY;

    ImageBank(int count, int kinds, boolean flag, int[] perItem, int mode) {
        this.count = count;
    }

    void setup(SpriteRenderer s, int[] itemIds, int[] alignX, int[] alignY, int[] spacing, int[] layout) {
        this.sprite = s;
        this.itemIds = itemIds;
        this.layout = layout;
    }

    void addRow(int x, int y, int w, int h) {
        // The array grows by four ints for each row, so row r starts at index 4 * r.
        int[] r = new int[rows.length + 4];
        System.arraycopy(rows, 0, r, 0, rows.length);
        r[rows.length] = x;
        r[rows.length + 1] = y;
        r[rows.length + 2] = w;
        r[rows.length + 3] = h;
        rows = r;
    }

    void addRowAlt(int x, int y, int w, int h) {
        addRow(x, y, w, h);
    }

    void addRowAt(int x, int y, int w, int h) {
        addRow(x, y, w, h);
    }

    void build() {
        itemX = new int[count];
        itemY = new int[count];
        itemId = new int[count];
        int n = itemIds.length;
        int seed = 12345;
        for (int i = 0; i < count; i++) {
            // Items cycle through the ids: with three ids, item 4 uses id index 1.
            int k = i % n;
            itemId[i] = itemIds[k];
            int row = layout[k] * 4;
            // A layout entry outside the added rows falls back to the first row; with no rows at
            // all, rows[0] below throws.
            if (row < 0 || row + 3 >= rows.length) {
                row = 0;
            }
            seed = seed * 1103515245 + 12345;
            // The unsigned shift keeps the value non-negative, so rx and ry lie in 0 to 999; with
            // a row width of 100 and rx 250, the item sits 25 pixels right of the row's x.
            int rx = (seed >>> 8) % 1000;
            seed = seed * 1103515245 + 12345;
            int ry = (seed >>> 8) % 1000;
            itemX[i] = rows[row] + rows[row + 2] * rx / 1000;
            itemY[i] = rows[row + 1] + rows[row + 3] * ry / 1000;
        }
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    void draw(Graphics g) {
        for (int i = 0; i < count; i++) {
            // The offset grows without bound, so y wraps over a 256-row band.
            int y = ((itemY[i] - posY) % 256 + 256) % 256 - 64;
            sprite.drawPlain(g, itemId[i], itemX[i] - posX, y);
        }
    }
}
