/*
 * Shared static state and helpers used by all screens and by the main loop. A static initialiser
 * fills 360-entry trigonometry tables scaled by 1000, which the angle helpers read. Resource bytes
 * are parsed through the readOffset cursor, so a caller must set it before reading a new array.
 * Shared sprites load lazily, each at most once, and are then kept. The sound setting is written
 * to SoundPlayer, Settings and GameData2.values[0] together, so it is saved with the game data.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static core shared by every screen: back buffer, keys, soft keys, maths, loaders, sound and
 * the small drawing helpers. Hero and AnimationData extend it to reach these statics unqualified,
 * so no static method here may share a signature with one of their instance methods.
 */
class Game
{
	// Screen and graphics. Clock sets graphics and screenGraphics to the same back buffer.
	static Graphics graphics;
	static Graphics screenGraphics;
	/**
	 * The back buffer is a fixed 128x128, so the centre is (64, 64).
	 */
	static int screenWidth = 128;
	static int screenHeight = 128;
	static int centerX = 64;
	static int centerY = 64;

	// Keys. Clock fills keyCode, heldKey and softKeyPressed at the start of each frame and clears
	// keyCode and softKeyPressed at its end.
	static int keyCode;
	static int heldKey;
	static boolean keyHeld, inputBlocked;
	/** The soft key pressed this frame: -6 left, -7 right, 0 none. */
	static int softKeyPressed;
	/**
	 * When false, Clock.keyPressed drops presses before they reach the queue.
	 */
	static boolean inputEnabled = true;

	// Soft key labels: 1 menu/pause, 2 back, 3 ok, 4 none.
	static int leftKeyState = 4, rightKeyState = 4;

	// Menus and lists.
	static boolean menuReturnPending;
	static int scrollOffset, scrollLimit, scrollLimitTop;
	static int scrollDir = 1;
	static boolean gameActive, menuActive;
	// Written by GameLevel when the player lands on a body; nothing reads it.
	static int spinSpeed;

	// Fonts (created by MenuScreen2 while booting).
	static TextRenderer textRenderer;
	static TextRenderer itemFont;
	static TextRenderer labelFont;

	// Shared sprites.
	static SpriteRenderer backdrop;
	static SpriteRenderer menuImages;
	static SpriteRenderer iconSprite;
	static SpriteRenderer iconSprites;
	static SpriteRenderer menuSprite;
	static SpriteRenderer slotSprite;
	static SpriteRenderer hudSprite;
	static SpriteRenderer softKeySprite;
	static SpriteRenderer headerSprite;
	static SpriteRenderer numberSprites;
	static SpriteRenderer fontSprite;

	// Resource reading.
	static int readOffset;

	// Trigonometry: cos[a] = 1000 cos a, sin[a] = -1000 sin a (y grows downwards, 90 is up).
	static int[] cosTable = new int[360];
	static int[] sinTable = new int[360];

	/**
	 * One generator shared by all the random helpers.
	 */
	private static Random rnd = new Random();

	static
	{
		for (int a = 0; a < 360; a++)
		{
			double r = Math.toRadians(a);
			// floor(v + 0.5) rounds to the nearest integer: at 60 degrees cos gives 500 and sin
			// gives -866.
			cosTable[a] = (int) Math.floor(1000.0 * Math.cos(r) + 0.5);
			sinTable[a] = (int) Math.floor(-1000.0 * Math.sin(r) + 0.5);
		}
	}

	// ---------------------------------------------------------------- keys

	static void clearKeys()
	{
		// heldKey is not touched; Clock sets it again every frame.
		keyCode = 0;
		softKeyPressed = 0;
	}

	static void setKeyRepeat(boolean on)
	{
	}

	static void setInputEnabled(boolean on)
	{
		inputEnabled = on;
	}

	static void processInput()
	{
	}

	static void setSoftKeys(int left, int right)
	{
		leftKeyState = left;
		rightKeyState = right;
	}

	static int pendingCommand()
	{
		// An ok label (3) gives 2, back (2) gives 1, and anything else gives 0, including label 1,
		// which Clock handles itself.
		int label = softKeyPressed == -6 ? leftKeyState : softKeyPressed == -7 ? rightKeyState : 0;
		if (label == 3)
		{
			return 2;
		}
		if (label == 2)
		{
			return 1;
		}
		return 0;
	}

	static void drawSoftKeys()
	{
		if (softKeySprite == null)
		{
			return;
		}
		// Labels 1 to 3 draw sprite frames 0 to 2; label 4 draws nothing.
		if (leftKeyState >= 1 && leftKeyState < 4)
		{
			softKeySprite.drawAnchored(graphics, leftKeyState - 1, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightKeyState >= 1 && rightKeyState < 4)
		{
			softKeySprite.drawAnchored(graphics, rightKeyState - 1, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	// ---------------------------------------------------------------- random and maths

	static int random(int n)
	{
		// Returns 0 for n of 0 or less instead of calling nextInt with an illegal bound.
		if (n <= 0)
		{
			return 0;
		}
		return rnd.nextInt(n);
	}

	static int randomRange(int a, int b)
	{
		if (b < a)
		{
			return a;
		}
		// Both ends are inclusive: randomRange(3, 5) gives 3 + random(3), so 3, 4 or 5.
		return a + random(b - a + 1);
	}

	static boolean chance(int pct)
	{
		// chance(25) succeeds for draws 0 to 24, which is 25 of the 100 outcomes.
		return random(100) < pct;
	}

	static int cycle(int n, int t)
	{
		int r = t % n;
		// Keeps the result non-negative: cycle(5, -7) gives -7 % 5 = -2, then 3.
		return r < 0 ? r + n : r;
	}

	static boolean isNear(int x1, int y1, int x2, int y2, int r)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		// Compares squared distances, so no root is taken; a distance exactly r counts as near.
		return dx * dx + dy * dy <= r * r;
	}

	static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// The comparisons are strict, so touching edges do not overlap: x1=0, w1=10 and x2=10 give
		// 10 < 10, which is false.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	static int sqrt(int v)
	{
		// exact for every int; a negative v gives NaN, which casts to 0
		return (int) Math.sqrt(v);
	}

	static int interpolate(int t, int n, int a, int b)
	{
		// t is capped at n. For t=3, n=4, a=0 and b=100 the result is 75, and any t of 4 or more
		// gives 100.
		return a + (b - a) * Math.min(t, n) / n;
	}

	static int addAngle(int a, int d)
	{
		return normalizeAngle(a + d);
	}

	static int normalizeAngle(int a)
	{
		// Maps any angle into 0..359: -30 gives 330 and 725 gives 5.
		return (a % 360 + 360) % 360;
	}

	static int angleX(int x, int a, int r)
	{
		// angleX(10, 60, 20) gives 10 + 500*20/1000 = 20.
		return x + cosTable[normalizeAngle(a)] * r / 1000;
	}

	static int angleY(int y, int a, int r)
	{
		// angleY(10, 90, 20) gives 10 + (-1000)*20/1000 = -10, which is upwards on screen.
		return y + sinTable[normalizeAngle(a)] * r / 1000;
	}

	/** Heading from point 1 to point 2 (atan2(-dy, dx)), the table angle pointing closest. */
	static int angleBetween(int x1, int y1, int x2, int y2)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx == 0 && dy == 0)
		{
			return 0;
		}
		// The table direction (cos[a], sin[a]) in front of the vector with the smallest sideways
		// offset.
		int best = 0;
		long bestCross = Long.MAX_VALUE;
		for (int a = 0; a < 360; a++)
		{
			// dot > 0 keeps only directions less than 90 degrees from the vector. The cross
			// product's size is the sideways error, and a tie keeps the lower angle. For dx=10,
			// dy=-10, angle 45 gives cross 0.
			long dot = (long) cosTable[a] * dx + (long) sinTable[a] * dy;
			long cross = (long) cosTable[a] * dy - (long) sinTable[a] * dx;
			if (cross < 0)
			{
				cross = -cross;
			}
			if (dot > 0 && cross < bestCross)
			{
				bestCross = cross;
				best = a;
			}
		}
		return best;
	}

	// ---------------------------------------------------------------- menus and lists

	static int nextIndex(int i, int n)
	{
		// Wraps around: nextIndex(4, 5) is 0 and prevIndex(0, 5) is 4.
		return (i + 1) % n;
	}

	static int prevIndex(int i, int n)
	{
		return (i + n - 1) % n;
	}

	static int nextClamped(int i, int n)
	{
		// Stops at the ends instead of wrapping: at n-1 for next and at lo for previous.
		return i + 1 < n ? i + 1 : i;
	}

	static int prevClamped(int i, int lo)
	{
		return i > lo ? i - 1 : i;
	}

	static void setMenuMode(boolean on)
	{
	}

	static void prepareMenu()
	{
		// Each loader builds only the sprites that are still null, so repeated calls cost nothing.
		loadMenuGraphics();
		loadInterface(true);
		loadSharedSprites();
	}

	static void prepareSoftKeys()
	{
		if (softKeySprite == null)
		{
			softKeySprite = new SpriteRenderer(loadSpriteData(33));
		}
	}

	static void setCamera(int x, int y)
	{
	}

	static boolean isUnlocked(int index)
	{
		return GameData2.getValue(index) != 0;
	}

	static boolean canAfford(int cost, int points)
	{
		return points >= cost;
	}

	// ---------------------------------------------------------------- text

	static String toDisplayString(String s)
	{
		return s;
	}

	// ---------------------------------------------------------------- resources

	static byte[] loadResource(int id, boolean last)
	{
		InputStream in = null;
		try
		{
			in = Game.class.getResourceAsStream("/r/" + id);
			if (in == null)
			{
				return null;
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0)
			{
				data.write(buf, 0, n);
			}
			return data.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	static int packOf(int id)
	{
		// Ids of 334 and up map to 16, id 333 to 15, and all others to 0.
		return id >= 334 ? 16 : id == 333 ? 15 : 0;
	}

	static byte readCount(byte[] d)
	{
		return readByte(d);
	}

	static byte readByte(byte[] d)
	{
		// The cursor advances even past the end, so a short array reads as zeros while later
		// fields stay aligned.
		int i = readOffset++;
		if (d == null || i < 0 || i >= d.length)
		{
			return 0;
		}
		return d[i];
	}

	static int readInt(byte[] d)
	{
		int v = 0;
		for (int k = 0; k < 4; k++)
		{
			// Little-endian: bytes 01 02 00 00 give 0x0201, which is 513.
			v |= (readByte(d) & 0xFF) << (8 * k);
		}
		return v;
	}

	static void finishLoading()
	{
	}

	static Assets loadSpriteData(int id)
	{
		return new Assets(id);
	}

	static Assets loadFont(int id, boolean a, boolean b)
	{
		return new Assets(id);
	}

	static Image loadImage(String name)
	{
		try
		{
			return Image.createImage("/" + name);
		}
		catch (Exception e)
		{
			// A missing image gives a blank 8x8 image, so callers never get null.
			return Image.createImage(8, 8);
		}
	}

	static void loadMenuGraphics()
	{
		if (backdrop == null)
		{
			backdrop = new SpriteRenderer(loadSpriteData(27));
		}
		if (menuImages == null)
		{
			menuImages = new SpriteRenderer(loadSpriteData(31));
		}
	}

	static void loadInterface(boolean flag)
	{
		if (iconSprite == null)
		{
			iconSprite = new SpriteRenderer(loadSpriteData(32));
		}
		if (headerSprite == null)
		{
			headerSprite = new SpriteRenderer(loadSpriteData(34));
		}
		if (fontSprite == null)
		{
			fontSprite = new SpriteRenderer(loadSpriteData(8));
		}
	}

	static void loadSharedSprites()
	{
		if (numberSprites == null)
		{
			numberSprites = new SpriteRenderer(loadSpriteData(36));
		}
	}

	static void finishLoad()
	{
	}

	static void releaseCaches()
	{
	}

	static void prepareLevel(int id)
	{
	}

	static void log(String s)
	{
		System.out.println(s);
	}

	// ---------------------------------------------------------------- sound

	static void playSound(int id, boolean loop)
	{
		SoundPlayer.play(id, loop);
	}

	static void startMusic(int gameId)
	{
		// The same looping track 333 plays whatever gameId is.
		SoundPlayer.play(333, true);
	}

	static void setSoundEnabled(boolean on)
	{
		// Writes all the sound flags together, and mirrors the value into slot 0 of the saved
		// data.
		SoundPlayer.musicEnabled = SoundPlayer.effectsEnabled = SoundPlayer.enabled = Settings.soundOn = on;
		GameData2.values[0] = on ? 1 : 0;
		if (!on)
		{
			SoundPlayer.reset();
		}
	}

	static boolean isSoundEnabled()
	{
		return Settings.soundOn;
	}

	static boolean isMusicOn()
	{
		return SoundPlayer.musicEnabled;
	}

	static boolean isVibrateOn()
	{
		return Settings.vibrateOn;
	}

	static void setVibrateOn(boolean on)
	{
		Settings.vibrateOn = on;
	}

	static void handleKey(int key)
	{
		if (key == -3)
		{
			// Steps slot 0 through 0, 1 and 2 with wraparound: -3 goes back (+2 mod 3, so 0
			// becomes 2) and -4 goes forward (0 becomes 1).
			GameData2.values[0] = (GameData2.values[0] + 2) % 3;
		}
		else if (key == -4)
		{
			GameData2.values[0] = (GameData2.values[0] + 1) % 3;
		}
	}

	// ---------------------------------------------------------------- drawing (placeholders)

	static void drawPanel(int x, int y, int w, int h, int style)
	{
		graphics.setColor(0x203050);
		graphics.fillRect(x, y, w, h);
		// Style 0 only fills the panel; any other style adds a 1-px white border.
		if (style != 0 && w > 0 && h > 0)
		{
			graphics.setColor(0xFFFFFF);
			graphics.drawRect(x, y, w - 1, h - 1);
		}
	}

	/** Yes (text 37) in the left half, No (text 38) in the right; sel 0 or 1 is highlighted. */
	static void drawChoice(int x, int y, int w, int sel)
	{
		int half = w / 2;
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		for (int i = 0; i < 2; i++)
		{
			int bx = x + i * half;
			graphics.setColor(i == sel ? 0xFFCC00 : 0x404040);
			// Each box is 10 px high and half-2 wide, leaving a 1-px gap on each side.
			graphics.fillRect(bx + 1, y, half - 2, 10);
			graphics.setColor(0xFFFFFF);
			graphics.drawRect(bx + 1, y, half - 3, 9);
			graphics.setColor(i == sel ? 0x000000 : 0xFFFFFF);
			// The label is centred on the box's middle row, y+5.
			graphics.drawString(TextRenderer.getString(37 + i), bx + half / 2, y + 5 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	static void drawCursor(int x, int y)
	{
		graphics.setColor(0xFFCC00);
		graphics.fillRect(x, y, 10, 10);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(x, y, 9, 9);
	}

	static void drawCursorAt(int x, int y)
	{
		graphics.setColor(0xFFCC00);
		// A small triangle pointing right, 4 px wide and 6 px tall.
		graphics.fillTriangle(x, y, x, y + 6, x + 4, y + 3);
	}

	static void drawHighlight(int x, int y, String s, TextRenderer f, boolean centred)
	{
		drawUnderline(x, y, f.stringWidth(s) + 6, f, centred);
	}

	static void drawUnderline(int x, int y, int w, TextRenderer f, boolean centred)
	{
		int bx = centred ? x - w / 2 : x;
		graphics.setColor(0x3060A0);
		// under the line of text whose top is y
		graphics.fillRect(bx, y + f.lineHeight() - 2, w, 3);
	}

	static int itemWidth(int textId)
	{
		return textRenderer.stringWidthById(textId);
	}

	static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0)
		{
			return;
		}
		// One row is built and drawn h times, so memory grows with w only.
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
		{
			row[i] = argb;
		}
		// drawn as an image: MicroEmulator's drawRGB writes the alpha instead of blending it
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int j = 0; j < h; j++)
		{
			g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
		}
	}

	static void drawDigits(SpriteRenderer s, int value, int base, int x, int y, int anchor)
	{
		// base and the digit width are ignored; the number is drawn as system-font text.
		layoutSprite(s, value, 0, x, y, anchor);
	}

	static int layoutSprite(SpriteRenderer s, int value, int digitW, int x, int y, int anchor)
	{
		String text = String.valueOf(value);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int w = font.stringWidth(text);
		graphics.setFont(font);
		graphics.setColor(0xFFFFFF);
		// A RIGHT anchor puts the text's right edge at x, and otherwise its left edge. y is always
		// the top. Returns the width drawn.
		graphics.drawString(text, (anchor & Graphics.RIGHT) != 0 ? x - w : x, y, Graphics.TOP | Graphics.LEFT);
		return w;
	}

	static void drawFlash(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	static void drawFade(Graphics g, int n)
	{
		if (n < 0)
		{
			n = 0;
		}
		if (n > 15)
		{
			n = 15;
		}
		// n is clamped to 0..15 and alpha is n*16, so the darkest step is 240 of 255 black and is
		// never fully opaque.
		fillAlphaRect(g, (n * 16) << 24, 0, 0, screenWidth, screenHeight);
	}

	static void resetTransition()
	{
	}

	static void showLoading()
	{
	}

	static void setBusy(boolean on)
	{
	}

	static void drawLoadingDialog(int step, int total)
	{
		backdrop.drawPlain(graphics, 38, 64, 64);
		drawPanel(14, 54, 100, 20, 2);
		graphics.setColor(0xFFCC00);
		// The bar scales to 92 px: step 3 of total 4 fills 69 px, and a step past the total fills
		// the whole bar.
		graphics.fillRect(18, 62, 92 * Math.min(step, total) / total, 4);
	}

	static void drawLoadingIndicator(int x, int y)
	{
		graphics.setColor(0xFFFFFF);
		for (int i = 0; i < 3; i++)
		{
			// The lit dot moves one place each frame. The dots sit 5 px apart at x-7, x-2 and x+3.
			if (i == Clock.frame % 3)
			{
				graphics.fillRect(x - 7 + i * 5, y - 2, 4, 4);
			}
			else
			{
				graphics.drawRect(x - 7 + i * 5, y - 2, 3, 3);
			}
		}
	}

	// ---------------------------------------------------------------- shutdown

	static void shutdown()
	{
		// Stops the loop, resets the sound, then saves the game data.
		Clock.running = false;
		SoundPlayer.reset();
		GameData2.save(false);
	}
}
