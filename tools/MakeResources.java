import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources: usage {@code java tools/MakeResources.java <outdir>}.
 * <outdir>/r/<id> (no extension) for every global id the game loads, and two blank PNGs at
 * <outdir>/. The formats are the ones the game's readers expect: the text table (id 0),
 * ObjectReader values (49, 50, 51, 56, 57, sprite metadata 29 and 30), level pieces
 * (58-137, 139-218, 219-222, 223-332) and a silent MIDI file (333-342).
 */
public class MakeResources {

    static Path out;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java tools/MakeResources.java <outdir>");
            System.exit(2);
        }
        Path root = Paths.get(args[0]);
        out = root.resolve("r");
        Files.createDirectories(out);

        write(0, textTable(readTexts()));
        write(49, intTable(fighterPhases()));
        write(50, intTable(hazardPeriods()));
        write(51, intTable(missions()));
        write(56, new byte[] {0x01, 0x00});
        write(57, new byte[] {0x01, 0x00});
        write(29, intTable(gridSprite(true)));
        write(30, intTable(gridSprite(false)));
        byte[] midi = hex("4D546864000000060000000100604D54726B000000058360FF2F00");
        for (int id = 333; id <= 342; id++) {
            write(id, midi);
        }

        for (int level = 1; level <= 20; level++) {
            for (int k = 0; k < 4; k++) {
                write(58 + 4 * (level - 1) + k, diveGroup(level, k));
                write(135 + 4 * level + k, orbitGroup(level, k));
            }
            for (int k = 0; k < 5; k++) {
                write(233 + (level - 1) * 5 + k, channelBand(level, 10 * level + k, false));
            }
        }
        for (int k = 0; k < 4; k++) {
            write(219 + k, towerRow(k));
        }
        for (int k = 0; k < 5; k++) {
            write(223 + k, channelBand(1, 1000 + k, true));
            write(228 + k, channelBand(1, 2000 + k, true));
        }

        BufferedImage blank = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(blank, "png", root.resolve("new_arrow_right.png").toFile());
        ImageIO.write(blank, "png", root.resolve("new_arrow_up.png").toFile());
    }

    static void write(int id, byte[] data) throws IOException {
        Files.write(out.resolve(Integer.toString(id)), data);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    // ---------------------------------------------------------------- texts (id 0)

    /** tools/texts.txt, relative to the project root (Maven runs this program there). */
    static List<String> readTexts() throws IOException {
        return Files.readAllLines(Paths.get("tools", "texts.txt"), StandardCharsets.ISO_8859_1);
    }

    /** byte 2, u16be count, u16be offsets relative to 3 + 2*count, NUL-ended Latin-1 strings. */
    static byte[] textTable(List<String> lines) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int n = lines.size();
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            offsets[i] = body.size();
            for (char c : lines.get(i).toCharArray()) {
                if (c < 0x20 || c > 0xFF) {
                    throw new IllegalArgumentException("text " + i + ": character " + (int) c);
                }
                body.write(c);
            }
            body.write(0);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(2);
        b.write(n >> 8);
        b.write(n);
        for (int o : offsets) {
            b.write(o >> 8);
            b.write(o);
        }
        b.writeBytes(body.toByteArray());
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- ObjectReader values

    /** int[][]: header 0x26/0x2E, then rows of 16-bit (0x12/0x1A) or 32-bit (0x22/0x2A) ints. */
    static byte[] intTable(int[][] rows) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        header(b, 0x26, rows.length);
        for (int[] row : rows) {
            boolean wide = false;
            for (int v : row) {
                wide |= v < -32768 || v > 32767;
            }
            header(b, wide ? 0x22 : 0x12, row.length);
            for (int v : row) {
                b.write(v);
                b.write(v >> 8);
                if (wide) {
                    b.write(v >> 16);
                    b.write(v >> 24);
                }
            }
        }
        return b.toByteArray();
    }

    static void header(ByteArrayOutputStream b, int header, int length) {
        if (length > 255) {
            b.write(header | 8);
            b.write(length);
            b.write(length >> 8);
        } else {
            b.write(header);
            b.write(length);
        }
    }

    /** Game 2, id 49: row difficulty*5+phase = countdown, interval, speed, shoot %, wave, kind %s, coin %. */
    static int[][] fighterPhases() {
        int[][] rows = new int[105][];
        for (int d = 0; d <= 20; d++) {
            for (int p = 0; p < 5; p++) {
                rows[d * 5 + p] = new int[] {
                    120 + 10 * p, Math.max(14, 40 - d), 1 + d / 5, Math.min(40, 2 * d),
                    1 + (d >= 8 ? 1 : 0) + (d >= 15 ? 1 : 0), Math.min(30, 3 * d), Math.min(25, 2 * d),
                    d >= 5 ? Math.min(20, d) : 0, d >= 10 ? Math.min(15, d - 5) : 0, Math.max(25, 45 - d)};
            }
        }
        return rows;
    }

    /** Game 2, id 50: row difficulty = ground-hazard period (shows only when below the phase countdown). */
    static int[][] hazardPeriods() {
        int[][] rows = new int[21][];
        for (int d = 0; d <= 20; d++) {
            rows[d] = new int[] {d < 3 ? 999 : Math.max(40, 130 - 4 * d)};
        }
        return rows;
    }

    /** Id 51: 4 rows per level 0..5 of {gameId, goalCount, startStage}. */
    static int[][] missions() {
        int[] games = {2, 3, 4, 5, 7, 11};
        int[][] rows = new int[24][];
        for (int level = 0; level < 6; level++) {
            for (int k = 0; k < 4; k++) {
                int game = games[(level + k) % 6];
                int goal = 3 + level + (k & 1);
                if (game == 11) {
                    goal = 3 + level / 2;
                }
                rows[level * 4 + k] = new int[] {game, goal, 1 + level};
            }
        }
        return rows;
    }

    /**
     * Sprites 29 and 30 (GameSelectScreen draws whole layouts at (64,64)): one 18x14 cell per game
     * id. Sprite 30: modules 0..11 = cells. Sprite 29: modules 2..13 = cells, 0 and 61 = the whole
     * screen, 62..73 = the "new" marks (a small box in each cell's corner), 74..85 = the cells
     * grown by 3 px; frames 1..12 point at the cells, 35..46 at the marks, 48..59 at the grown
     * cells, 76 is empty, 77 a box above a character cell, other frames f at module f. Animations
     * a show frame a, except the reveals: 48..59 (a game) blink their grown cell and 0 (a
     * character) blinks frame 77, four times each.
     */
    static int[][] gridSprite(boolean grid) {
        int[][] cells = {{92, 36}, {92, 56}, {70, 76}, {70, 56}, {48, 56}, {48, 36},
                         {26, 36}, {4, 56}, {4, 76}, {92, 76}, {70, 36}, {26, 56}};
        if (!grid) {
            int[] modules = new int[48];
            for (int i = 0; i < 12; i++) {
                setModule(modules, i, cells[i][0] - 64, cells[i][1] - 64, 18, 14);
            }
            return new int[][] {modules};
        }
        int[] modules = new int[86 * 4];
        for (int m = 0; m < 62; m++) {
            setModule(modules, m, 0, 0, 16, 16);
        }
        setModule(modules, 0, -64, -64, 128, 128);
        setModule(modules, 61, -64, -64, 128, 128);
        setModule(modules, 77, -2, 0, 20, 24);
        for (int i = 0; i < 12; i++) {
            setModule(modules, 2 + i, cells[i][0] - 64, cells[i][1] - 64, 18, 14);
            setModule(modules, 62 + i, cells[i][0] - 64 + 12, cells[i][1] - 64 + 2, 4, 4);
            setModule(modules, 74 + i, cells[i][0] - 64 - 3, cells[i][1] - 64 - 3, 24, 20);
        }
        int frames = 78;
        int[] index = new int[frames + 1];
        int[] data = new int[frames * 4];
        int n = 0;
        for (int f = 0; f < frames; f++) {
            int m = f;
            if (f >= 1 && f <= 12) {
                m = f + 1;
            } else if (f >= 35 && f <= 46) {
                m = f + 27;
            } else if (f >= 48 && f <= 59) {
                m = f + 26;
            }
            if (f != 76) {
                data[n++ * 4] = m;
            }
            index[f + 1] = n;
        }
        int anims = 78;
        int[] animIndex = new int[anims + 1];
        List<Integer> animData = new ArrayList<>();
        for (int a = 0; a < anims; a++) {
            boolean reveal = a == 0 || a >= 48 && a <= 59;
            for (int k = 0; k < (reveal ? 8 : 1); k++) {
                int frame = !reveal ? a : k % 2 == 1 ? 76 : a == 0 ? 77 : a;
                animData.add(frame);
                animData.add(0);
                animData.add(0);
                animData.add(reveal ? 2 : 1);
            }
            animIndex[a + 1] = animData.size() / 4;
        }
        int[] anim = new int[animData.size()];
        for (int i = 0; i < anim.length; i++) {
            anim[i] = animData.get(i);
        }
        return new int[][] {modules, index, java.util.Arrays.copyOf(data, n * 4), animIndex, anim};
    }

    static void setModule(int[] modules, int m, int x, int y, int w, int h) {
        modules[m * 4] = x;
        modules[m * 4 + 1] = y;
        modules[m * 4 + 2] = w;
        modules[m * 4 + 3] = h;
    }

    // ---------------------------------------------------------------- level pieces

    /** One record: kind, then index, offsetX, (unused), offsetY, width, height, delay. */
    record Rec(int kind, int index, int offsetX, int offsetY, int width, int height, int delay) {}

    /** count byte, zeros, size at 36 (int LE), zeros to 50, then 29-byte records. */
    static byte[] piece(int size, List<Rec> recs) {
        if (recs.size() > 127) {
            throw new IllegalArgumentException("too many records: " + recs.size());
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(recs.size());
        b.writeBytes(new byte[35]);
        le(b, size);
        b.writeBytes(new byte[10]);
        for (Rec r : recs) {
            b.write(r.kind);
            le(b, r.index);
            le(b, r.offsetX);
            le(b, 0);
            le(b, r.offsetY);
            le(b, r.width);
            le(b, r.height);
            le(b, r.delay);
        }
        return b.toByteArray();
    }

    static void le(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
        b.write(v >> 16);
        b.write(v >> 24);
    }

    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Game 3 (GameLevel), level L pieces 135+4L+k. x = index - 50, y = offsetX + horizon, the
     * layout climbs (negative offsets and size; the next piece starts size - 70 higher). Bodies
     * every 88 px upward, 65 px sideways at most, so each is reachable from the one below; pieces
     * begin and end with x in 35..75. Stars halfway between two bodies, 44 px from each: taken in
     * flight, out of reach (orbit 22 + hit 20) while orbiting. The first record is an ordinary
     * body (the start body).
     * Kinds 1..3 static (offsetY spin, width turns before breaking, height satellites, delay
     * satellite speed + 1), 10..12 moving sideways (height travel, delay speed), 4 stars.
     */
    static byte[] orbitGroup(int level, int k) {
        Random rnd = new Random(3000 + level * 10 + k);
        int n = 3 + rnd.nextInt(2);
        List<Rec> bodies = new ArrayList<>();
        List<Rec> stars = new ArrayList<>();
        int x = 35 + rnd.nextInt(41);
        for (int j = 0; j < n; j++) {
            int y = -5 - 88 * j;
            if (j > 0) {
                int nx = j == n - 1 ? 35 + rnd.nextInt(41) : clamp(x - 45 + rnd.nextInt(91), 10, 100);
                stars.add(new Rec(4, (x + nx) / 2 + 50, y + 44 + 5, 0, 0, 0, 0));
                x = nx;
            }
            int size = level < 4 ? 1 : level < 8 ? 1 + rnd.nextInt(2) : 1 + rnd.nextInt(3);
            int spin = (3 + (level - 1) / 4) * (rnd.nextBoolean() ? 1 : -1);
            boolean start = k == 0 && j == 0;
            if (!start && level >= 6 && rnd.nextInt(4) == 0) {
                int travel = 15 + rnd.nextInt(11);
                int bx = clamp(x, 10 + travel, 100 - travel);
                bodies.add(new Rec(9 + size, bx + 50, y, spin, 0, travel, 1));
                x = bx;
                continue;
            }
            int turns = !start && level >= 4 && rnd.nextInt(5) == 0 ? 2 + rnd.nextInt(2) : 0;
            int sats = !start && level >= 5 && rnd.nextInt(7) == 0 ? 1 : 0;
            bodies.add(new Rec(size, x + 50, y, spin, turns, sats, sats > 0 ? 3 + rnd.nextInt(3) : 1));
        }
        // a star on the way up to the next piece
        stars.add(new Rec(4, x + 50, -5 - 88 * (n - 1) - 44 + 5, 0, 0, 0, 0));
        bodies.addAll(stars);
        return piece(-18 - 88 * (n - 1), bodies);
    }

    /**
     * Game 7 (PlayerShip), level L pieces 58+4(L-1)+k: groups stacked downward; x = index - 28,
     * y = |offsetX| inside a group of height |size| (240..320). Kind 12 coins along a winding
     * path, kinds 1..5 enemies (offsetY move -1/0/1, width signed range, height speed, delay
     * fire period > 0).
     */
    static byte[] diveGroup(int level, int k) {
        Random rnd = new Random(7000 + level * 10 + k);
        int size = 240 + 20 * rnd.nextInt(5);
        List<Rec> recs = new ArrayList<>();
        int x = 30 + rnd.nextInt(70);
        for (int y = k == 0 ? 40 : 20; y < size - 10; y += 40 + rnd.nextInt(20)) {
            x = clamp(x - 35 + rnd.nextInt(71), 10, 118);
            recs.add(new Rec(12, x + 28, y, 0, 0, 0, 0));
        }
        int enemies = 1 + level / 4;
        int maxKind = level < 4 ? 1 : level < 7 ? 3 : level < 10 ? 4 : 5;
        for (int e = 0; e < enemies; e++) {
            int kind = 1 + rnd.nextInt(maxKind);
            int ex = 10 + rnd.nextInt(109);
            int ey = 30 + rnd.nextInt(size - 40);
            int move = rnd.nextInt(3) - 1;
            int range = (10 + rnd.nextInt(21)) * (rnd.nextBoolean() ? 1 : -1);
            recs.add(new Rec(kind, ex + 28, ey, move, range, 1 + rnd.nextInt(2), 30 + rnd.nextInt(31)));
        }
        return piece(size, recs);
    }

    /**
     * Game 11 (TowerScene), pieces 219..222: kind 1 pickups at x = index (64 +- 40), y = offsetX
     * + scrollOffset, rows 20..40 px apart going up; size negative (the next row set is above).
     */
    static byte[] towerRow(int k) {
        Random rnd = new Random(11000 + k);
        int size = -200;
        List<Rec> recs = new ArrayList<>();
        for (int y = -10; y > size; y -= 20 + rnd.nextInt(21)) {
            recs.add(new Rec(1, 24 + rnd.nextInt(81), y, 0, 0, 0, 0));
        }
        return piece(size, recs);
    }

    /**
     * Game 4 (GameplayScreen) band: y = offsetX - first.offsetX + scrollLimit, records by
     * decreasing offsetX. Type (offsetY) 0/1 left/right border points every 80 rows, so a segment
     * often spans both the craft row (68) and the tow row (108) and both are tested; bands start
     * and end at x 0 / 128, as the two start points do, so they join. Centre and half-width move
     * at most 20 and 10 px per 80 rows (slope <= 0.4 px per row, the craft swings up to 3 px per
     * 6 rows); the centre wanders up to 40 px from 64, so going straight on crashes, and the
     * half-width stays >= 44, so the craft keeps >= 2 * (44 - 23) px clear of the borders (a
     * crossing within ~22 px crashes). Per 40 rows: a pickup (type 2, 40 %) the tow
     * can reach, about 14 a level, so a goal takes some seconds; from level 2 an obstacle (8..11,
     * 30 %) on one side where the channel leaves >= 20 px to pass it on the other (a pickup may
     * lie on the free side), or a bonus (15, 10 %); clouds 3..7 anywhere, scenery 12..14 outside.
     */
    static byte[] channelBand(int level, int seed, boolean end) {
        Random rnd = new Random(4000 + seed);
        int steps = 3 + rnd.nextInt(3);
        int height = steps * 80;
        int[] c = new int[steps + 1];
        int[] w = new int[steps + 1];
        c[0] = c[steps] = 64;
        w[0] = w[steps] = 64;
        int wmin = Math.max(44, 54 - level / 2);
        for (int i = 1; i < steps; i++) {
            int left = steps - i;
            c[i] = clamp(c[i - 1] - 20 + rnd.nextInt(41), 64 - Math.min(40, 20 * left), 64 + Math.min(40, 20 * left));
            w[i] = clamp(w[i - 1] - 10 + rnd.nextInt(15), Math.max(wmin, 64 - 10 * left), 64);
        }
        List<Rec> recs = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            recs.add(new Rec(0, c[i] - w[i], -80 * i, 0, 0, 0, 0));
            recs.add(new Rec(0, c[i] + w[i], -80 * i, 1, 0, 0, 0));
        }
        for (int j = 0; j < 2 * steps; j++) {
            int i = j / 2;
            int y = -40 * j - 20;
            int mc = (c[i] + c[i + 1]) / 2;
            int mw = Math.min(w[i], w[i + 1]);
            int r = rnd.nextInt(10);
            int reach = mw - 30;
            if (level >= 2 && j > 0 && r < 3 && mw >= 50) {
                int side = rnd.nextBoolean() ? 1 : -1;
                int d = 12 + rnd.nextInt(mw - 41);
                recs.add(new Rec(0, mc + side * d, y, 8 + rnd.nextInt(4), 0, 0, 0));
                if (rnd.nextBoolean()) {
                    recs.add(new Rec(0, mc + side * (d + 5 - mw) / 2, y - 4, 2, 0, 0, 0));
                }
            } else if (level >= 2 && r == 3 && !end) {
                recs.add(new Rec(0, mc - reach + rnd.nextInt(2 * reach + 1), y, 15, 0, 0, 0));
            } else if (r >= 6) {
                recs.add(new Rec(0, mc - reach + rnd.nextInt(2 * reach + 1), y, 2, 0, 0, 0));
            }
            if (rnd.nextInt(3) == 0) {
                recs.add(new Rec(0, rnd.nextInt(129), y - 10, 3 + rnd.nextInt(5), 0, 0, 0));
            }
            if (rnd.nextInt(3) == 0) {
                int side = rnd.nextBoolean() ? 1 : -1;
                recs.add(new Rec(0, mc + side * (mw + 12), y + 10, 12 + rnd.nextInt(3), 0, 0, 0));
            }
        }
        // stable sort: borders first at equal rows, so the first record is the left border at 0
        recs.sort(Comparator.comparingInt((Rec q) -> -q.offsetX).thenComparingInt(q -> q.offsetY > 1 ? 1 : 0));
        return piece(-height, recs);
    }
}
