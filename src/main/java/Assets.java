/*
 * Holds one sprite's or one font's layout data and draws it with placeholder shapes and the system
 * font. The constructor reads optional metadata once. Each paint call then resolves a slot or
 * frame into frame modules, and each frame module into a rectangle, with fallbacks wherever data
 * is absent, so every lookup stays in range. Animation slots keep per-instance playback state that
 * a caller moves forward one tick per advanceAnim call. The text path strips ^d palette codes,
 * measures and wraps what is left, and draws colour runs. measure writes the static measuredWidth
 * and lineHeight, which all instances share.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One sprite or one font. There is no artwork: modules are drawn as 1-px outline rectangles in a
 * colour taken from the sprite id and the current palette, and text uses the MIDP system font.
 * The optional metadata /r/<id> is an int[][] of up to five rows: modules (x,y,w,h), frame index,
 * frame modules (module,x,y,flags), anim index, anim frames (frame,x,y,duration).
 */
class Assets
{
    static boolean textFlag;
    /**
     * Written by measure and shared by every instance, so read them straight after the measure
     * call they belong to.
     */
    static int measuredWidth;
    static int lineHeight;

    /**
     * Sprite outline colours, picked by id modulo 8; for example, id 27 gives 27 % 8 = 3, which is
     * 0xE0C000.
     */
    private static final int[] COLORS = {
        0xFF4040, 0x40C040, 0x4060FF, 0xE0C000, 0xC040C0, 0x00C0C0, 0xFF8000, 0x808080
    };
    /**
     * Text colours, picked by palette code modulo 3; for example, code ^4 gives 4 % 3 = 1, which
     * is 0xFFD000.
     */
    private static final int[] TEXT_COLORS = { 0xFFFFFF, 0xFFD000, 0x60FF60 };

    short[] glyphMap;
    /**
     * Frame f owns frameData entries frameIndex[f] up to frameIndex[f+1]. The default 256 zeros
     * are only consulted once hasFrames is set.
     */
    int[] frameIndex;
    /**
     * Four ints per frame module: module, x, y and flags.
     */
    int[] frameData;

    int id;
    int palette;
    /**
     * Palette code that drawString starts each string with, before any ^d code changes it.
     */
    int fontColor;
    /**
     * Four ints per module: x, y, width and height. It stays null without metadata.
     */
    int[] modules;
    /**
     * animIndex works like frameIndex. animData holds four ints per animation frame: frame, x, y
     * and duration in ticks.
     */
    int[] animIndex;
    int[] animData;
    /**
     * Set only when rows 1 and 2 are both present, so frames never read a mismatched index and
     * data pair.
     */
    private boolean hasFrames;

    /** Animation slots: {anim, frame, tick, loop, done} each, null while not started. */
    int[][] slots = new int[0][];

    Assets(int id) {
        this.id = id;
        frameIndex = new int[256];
        frameData = new int[4];
        // Anything other than an int[][] leaves every table at its default, and all drawing then
        // uses the fallback shapes.
        Object meta = ObjectReader.load(id);
        if (meta instanceof int[][]) {
            int[][] rows = (int[][]) meta;
            if (rows.length > 0) modules = rows[0];
            if (rows.length > 2 && rows[1] != null && rows[2] != null) {
                frameIndex = rows[1];
                frameData = rows[2];
                hasFrames = true;
            }
            if (rows.length > 4 && rows[3] != null && rows[4] != null) {
                animIndex = rows[3];
                animData = rows[4];
            }
        }
    }

    static void cleanup() {
    }

    // ---- modules ----

    private boolean hasModule(int m) {
        // Requires all four values of module m to exist. With 8 entries, modules 0 and 1 are valid
        // and module 2 is not.
        return modules != null && m >= 0 && m * 4 + 3 < modules.length;
    }

    private int moduleX(int m) {
        return hasModule(m) ? modules[m * 4] : 0;
    }

    private int moduleY(int m) {
        return hasModule(m) ? modules[m * 4 + 1] : 0;
    }

    int getModuleWidth(int m) {
        // An unknown module is drawn as 16x16. Sizes of zero or less become 1, so drawRect never
        // gets a negative width.
        int w = hasModule(m) ? modules[m * 4 + 2] : 16;
        return w > 0 ? w : 1;
    }

    int getModuleHeight(int m) {
        int h = hasModule(m) ? modules[m * 4 + 3] : 16;
        return h > 0 ? h : 1;
    }

    private int color() {
        // The double modulo keeps negative ids in range: id -3 gives (-3 % 8 + 8) % 8 = 5.
        int c = COLORS[(id % 8 + 8) % 8];
        if (palette > 0) {
            // An odd palette inverts the colour (0xFF4040 becomes 0x00BFBF). An even non-zero
            // palette halves each channel (0xFF4040 becomes 0x7F2020).
            c = (palette & 1) != 0 ? c ^ 0xFFFFFF : (c >> 1) & 0x7F7F7F;
        }
        return c;
    }

    void paintModule(Graphics g, int m, int x, int y, int flags, int hx, int hy) {
        int w = getModuleWidth(m);
        int h = getModuleHeight(m);
        // Flag bit 0 mirrors the module horizontally: the offset is negated and the box extends
        // left. For x=50 with module x 4 and width 10, px is 36 instead of 54.
        int px = (flags & 1) != 0 ? x - moduleX(m) - w : x + moduleX(m);
        int py = (flags & 2) != 0 ? y - moduleY(m) - h : y + moduleY(m);
        g.setColor(color());
        // Passing w-1 and h-1 makes the outline cover exactly w by h pixels.
        g.drawRect(px, py, w - 1, h - 1);
    }

    // ---- frames ----

    private boolean hasFrame(int f) {
        // The f+1 bound is needed because a frame's count reads the next index entry.
        return hasFrames && f >= 0 && f + 1 < frameIndex.length;
    }

    private int frameStart(int f) {
        return hasFrame(f) ? frameIndex[f] : 0;
    }

    private int frameCount(int f) {
        return hasFrame(f) ? frameIndex[f + 1] - frameIndex[f] : 1;
    }

    private int fmValue(int f, int i, int k) {
        if (!hasFrame(f)) {
            // Without frame data, frame f falls back to drawing module f alone at offset 0 with no
            // flags.
            return k == 0 ? f : 0;
        }
        int p = (frameStart(f) + i) * 4 + k;
        return p >= 0 && p < frameData.length ? frameData[p] : 0;
    }

    private void paintFrameAt(Graphics g, int f, int x, int y, int flags) {
        int n = frameCount(f);
        for (int i = 0; i < n; i++) {
            int fx = fmValue(f, i, 1);
            int fy = fmValue(f, i, 2);
            // XOR combines the module's own flip with the caller's, so flipping both ways cancels
            // out.
            int mf = flags ^ fmValue(f, i, 3);
            // The frame-module offset is mirrored by the caller's flags, matching how paintModule
            // mirrors the module's own offset.
            paintModule(g, fmValue(f, i, 0), (flags & 1) != 0 ? x - fx : x + fx, (flags & 2) != 0 ? y - fy : y + fy, mf, 0, 0);
        }
    }

    /**
     * s is a slot number if startAnim has run for it, and otherwise a frame number. The same value
     * can therefore draw different things.
     */
    void paintFrame(Graphics g, int s, int x, int y, int flags, int hx, int hy) {
        if (isStarted(s)) {
            paintAnimFrame(g, slots[s][0], slots[s][1], x, y, flags, hx, hy);
        } else {
            paintFrameAt(g, s, x, y, flags);
        }
    }

    int getFrameModule(int s, int i) {
        int f = s;
        if (isStarted(s)) {
            // For a running slot, the module is looked up in the animation's current frame rather
            // than in frame s.
            f = afValue(slots[s][0], slots[s][1], 0);
        }
        if (i < 0 || i >= frameCount(f)) {
            i = 0;
        }
        return fmValue(f, i, 0);
    }

    // ---- animations ----

    private boolean hasAnim(int a) {
        return animIndex != null && a >= 0 && a + 1 < animIndex.length;
    }

    int getFrameLength(int a) {
        // An animation with no entries counts as one frame, so callers looping over frames always
        // get at least one.
        int n = hasAnim(a) ? animIndex[a + 1] - animIndex[a] : 1;
        return n > 0 ? n : 1;
    }

    private int afValue(int a, int af, int k) {
        // Without data, animation a acts as a single frame showing frame a with duration 1.
        if (!hasAnim(a) || animIndex[a + 1] <= animIndex[a]) {
            return k == 0 ? a : (k == 3 ? 1 : 0);
        }
        if (af < 0 || af >= getFrameLength(a)) {
            af = 0;
        }
        int p = (animIndex[a] + af) * 4 + k;
        int v = p >= 0 && p < animData.length ? animData[p] : 0;
        // Durations below 1 are read as 1, so advanceAnim always moves forward.
        return k == 3 && v < 1 ? 1 : v;
    }

    /**
     * Total ticks of one pass; for example, durations 3, 2 and 5 sum to 10.
     */
    int getAnimLength(int a) {
        int sum = 0;
        int n = getFrameLength(a);
        for (int i = 0; i < n; i++) {
            sum += afValue(a, i, 3);
        }
        return sum > 0 ? sum : 1;
    }

    /**
     * Subtracts durations until tick goes negative. With durations 3, 2 and 5, tick 4 becomes 1
     * and then -1, giving frame 1. Ticks past the total stay on the last frame without wrapping.
     */
    int getAnimFrame(int a, int tick) {
        if (tick < 0) {
            return 0;
        }
        int n = getFrameLength(a);
        for (int i = 0; i < n; i++) {
            tick -= afValue(a, i, 3);
            if (tick < 0) {
                return i;
            }
        }
        return n - 1;
    }

    void paintAnimFrame(Graphics g, int a, int af, int x, int y, int flags, int hx, int hy) {
        // The animation-frame offset is added unmirrored. The flags only mirror the offsets inside
        // the frame.
        paintFrameAt(g, afValue(a, af, 0), x + afValue(a, af, 1), y + afValue(a, af, 2), flags);
    }

    // ---- animation slots ----

    private boolean isStarted(int s) {
        return s >= 0 && s < slots.length && slots[s] != null;
    }

    /**
     * Grows the array to slot+8 so nearby slots need no new array: from length 0, slot 3 gives
     * length 11. Restarting a slot resets its frame, tick and done flag.
     */
    void startAnim(int slot, int anim, boolean loop) {
        if (slot < 0) {
            return;
        }
        if (slot >= slots.length) {
            int[][] grown = new int[slot + 8][];
            System.arraycopy(slots, 0, grown, 0, slots.length);
            slots = grown;
        }
        slots[slot] = new int[] {anim, 0, 0, loop ? 1 : 0, 0};
    }

    void advanceAnim(int slot) {
        if (isAnimDone(slot)) {
            return;
        }
        int[] sl = slots[slot];
        // The tick counts up against the current frame's duration; with duration 3 the frame
        // changes on every third call.
        if (++sl[2] < afValue(sl[0], sl[1], 3)) {
            return;
        }
        sl[2] = 0;
        // On the last frame a looping slot wraps to frame 0. Otherwise it sets done and stays on
        // that frame, and later calls return early.
        if (sl[1] + 1 < getFrameLength(sl[0])) {
            ++sl[1];
        } else if (sl[3] != 0) {
            sl[1] = 0;
        } else {
            sl[4] = 1;
        }
    }

    boolean isAnimDone(int slot) {
        // A slot that was never started counts as done.
        return !isStarted(slot) || slots[slot][4] != 0;
    }

    int getEntry(int a, int b) {
        return 0;
    }

    // ---- palettes ----

    void setPalette(int p) {
        // setPalette and setLayer both write palette, so color() uses whichever was called last.
        palette = p;
    }

    void setLayer(int p) {
        palette = p;
    }

    void remap(int p, int a, int b, int c) {
    }

    void configure(int p, int a, int b, int c) {
    }

    void setBounds(int p, int a, int b, int c) {
    }

    void setRegion(int p, int a, int b, int c) {
    }

    void setCell(int p, int a, int b, int c) {
    }

    void apply() {
    }

    void build() {
    }

    void close() {
    }

    void clear() {
    }

    void clearCells() {
    }

    void release() {
    }

    /**
     * After free, paints fall back to 16x16 module boxes and single-module frames. Every slot is
     * gone, so animations must be started again.
     */
    void free() {
        modules = null;
        animIndex = null;
        animData = null;
        hasFrames = false;
        slots = new int[0][];
    }

    // ---- font ----

    int getColor() {
        return fontColor;
    }

    void setColor(int c) {
        fontColor = c;
    }

    String getString(int id) {
        return TextRenderer.getString(id);
    }

    private static Font font() {
        // Every instance uses this one font, so widths from measure match what drawString and
        // drawText draw.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private static int textColor(int p) {
        return TEXT_COLORS[(p % TEXT_COLORS.length + TEXT_COLORS.length) % TEXT_COLORS.length];
    }

    /** True where s has a palette code ^d at i. */
    private static boolean isCode(String s, int i) {
        // Only a '^' followed by a digit is a code. A '^' at the end, or before a non-digit, is
        // drawn as text.
        return s.charAt(i) == '^' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    /** Width of s without ^d codes, at most count visible characters (count < 0: all). */
    private static int plainWidth(Font f, String s, int count) {
        // count caps visible characters only: "^1Hi" with count 1 measures just "H".
        StringBuffer sb = new StringBuffer();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            if (isCode(s, i)) {
                i++;
                continue;
            }
            if (count >= 0 && sb.length() >= count) {
                break;
            }
            sb.append(s.charAt(i));
        }
        return f.stringWidth(sb.toString());
    }

    /** Draws one line from its top-left corner; returns the palette in force at its end. */
    private static int drawLine(Graphics g, Font f, String s, int x, int y, int count, int pal) {
        g.setFont(f);
        StringBuffer sb = new StringBuffer();
        int shown = 0;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            if (isCode(s, i)) {
                // Draws the pending run in the old colour before switching, and moves x by its
                // width so the runs join up.
                if (sb.length() > 0) {
                    g.setColor(textColor(pal));
                    g.drawString(sb.toString(), x, y, Graphics.TOP | Graphics.LEFT);
                    x += f.stringWidth(sb.toString());
                    sb.setLength(0);
                }
                // A code uses two characters; the pre-increment skips its digit.
                pal = s.charAt(++i) - '0';
                continue;
            }
            if (count >= 0 && shown >= count) {
                break;
            }
            sb.append(s.charAt(i));
            shown++;
        }
        if (sb.length() > 0) {
            g.setColor(textColor(pal));
            g.drawString(sb.toString(), x, y, Graphics.TOP | Graphics.LEFT);
        }
        // Returned so that a caller drawing several lines can carry the colour into the next line.
        return pal;
    }

    /**
     * HCENTER takes precedence over RIGHT; anything else is treated as left-aligned.
     */
    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor, int count, boolean f) {
        if (s == null) {
            s = "";
        }
        Font fn = font();
        // The width covers only the visible part. A right-aligned partial string therefore grows
        // leftwards as count rises.
        int w = plainWidth(fn, s, count);
        int h = fn.getHeight();
        x = alignX(x, w, anchor);
        // Converts the vertical anchor to a top edge; TOP, or no vertical bit, keeps y.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= fn.getBaselinePosition();
        }
        drawLine(g, fn, s, x, y, count, fontColor);
    }

    /** Splits s into lines no wider than w (at spaces where possible). */
    private static String[] wrap(Font fn, String s, int w) {
        // Each line sums character widths until they pass w, then backs up to the last space if
        // there is one. A '\n' ends a line early.
        java.util.Vector lines = new java.util.Vector();
        int n = s.length();
        int start = 0;
        while (start < n) {
            int lastSpace = -1;
            int end = start;
            int width = 0;
            while (end < n && s.charAt(end) != '\n') {
                char c = s.charAt(end);
                if (isCode(s, end)) {
                    // Codes add no width, and a line never breaks between '^' and its digit.
                    end += 2;
                    continue;
                }
                if (c == ' ') {
                    lastSpace = end;
                }
                width += fn.charWidth(c);
                // The end > start test puts at least one character on each line, so the loop moves
                // forward even when w is narrower than one character.
                if (end > start && width > w) {
                    break;
                }
                end++;
            }
            // Backs up to a space only when the line broke on width and a space follows the line
            // start; otherwise the word is split where it overflowed.
            if (end < n && s.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            lines.addElement(s.substring(start, end));
            start = end;
            // Only one space or newline is consumed at a break; further spaces stay at the start
            // of the next line.
            if (start < n && (s.charAt(start) == ' ' || s.charAt(start) == '\n')) {
                start++;
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * Returns how far the text extends past the box. Five 12-px lines in h=40 with start 0 give
     * 60-40-0 = 20 px still hidden; start scrolls the text up.
     */
    int drawText(Graphics g, String s, int x, int y, int w, int h, int start, boolean f, int anchor, int pal) {
        if (s == null) {
            s = "";
        }
        Font fn = font();
        int lh = fn.getHeight();
        // Only centred text is narrowed; left- or right-anchored text keeps its full width.
        if ((anchor & Graphics.HCENTER) != 0 && w > 120) {
            // centred text stays on the 128-px screen (the help pages pass 146 px)
            w = 120;
        }
        // A width of 0 or less is treated as 1, which puts one character on each line.
        String[] lines = wrap(fn, s, w > 0 ? w : 1);
        int blockHeight = lines.length * lh;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - blockHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - blockHeight;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the current clip: it limits drawing vertically to the box and
        // keeps the existing horizontal bounds.
        g.clipRect(cx, top, cw, h);
        for (int i = 0; i < lines.length; i++) {
            int ly = top + i * lh - start;
            int lw = plainWidth(fn, lines[i], -1);
            // Lines outside the box are not drawn, but their codes still update pal so later
            // visible lines get the right colour.
            if (ly + lh > top && ly < top + h) {
                pal = drawLine(g, fn, lines[i], alignX(x, lw, anchor), ly, -1, pal);
            } else {
                pal = lastPalette(lines[i], pal);
            }
        }
        // Restores the caller's clip, which clipRect narrowed.
        g.setClip(cx, cy, cw, ch);
        return blockHeight - h - start;
    }

    /**
     * Returns the palette in force at the end of s without drawing anything.
     */
    private static int lastPalette(String s, int pal) {
        for (int i = 0; i < s.length(); i++) {
            if (isCode(s, i)) {
                pal = s.charAt(++i) - '0';
            }
        }
        return pal;
    }

    int drawTextWithClear(Graphics g, String s, int x, int y, int w, int h, int start, boolean f, int anchor, int pal, boolean clear) {
        // Both clear and f are ignored; the result is drawText's overflow.
        return drawText(g, s, x, y, w, h, start, f, anchor, pal);
    }

    void measure(String s, int count) {
        Font fn = font();
        // A null string is measured as empty, giving width 0.
        measuredWidth = plainWidth(fn, s == null ? "" : s, count);
        lineHeight = fn.getHeight();
    }
}
