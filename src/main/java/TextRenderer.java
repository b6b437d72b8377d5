/*
 * Loads a table of strings from resource 0 into the static strings array and wraps a font to draw
 * text, either given directly or by string id. loadStrings reads the entry count and decodes each
 * entry with decodeString; every id-based method and getString then indexes that array, which
 * holds four null slots until loadStrings runs. Drawing goes to the font object. drawString saves
 * and restores the font colour around its one call.
 */
import javax.microedition.lcdui.Graphics;

final class TextRenderer
{
	static String[] strings;
	Assets font;
	static {
		strings = new String[4];
		new StringBuffer();
	}
	
	TextRenderer()
	{
	}
	
	TextRenderer(int fontId, int index)
	{
		font = Game.loadFont(fontId, false, true);
		font.glyphMap = (short[])ObjectReader.load(index);
	}

	/**
	 * src[0] gives how many bytes make up the big-endian count that follows. For example, a width
	 * of 2 with bytes 0x01 0x02 gives 258.
	 */
	private static int getIntLen(byte[] src)
	{
		int ret = 0;
		for(int i = 0; i < src[0]; i++)
			ret = (ret << 8) + (src[i + 1] & 0xff);

		return ret;
	}

	/**
	 * Entry index reads its offset from the width bytes starting at 3 + index * width. Its text
	 * starts at that offset plus count * width + 3. For example, with width 2, count 5 and index
	 * 1, the offset comes from bytes 5 and 6 and the text begins at offset + 13.
	 */
	private static String decodeString(byte[] src, int index)
	{
  		if(null == src)
  		{
  			return strings[index];
  		}
  		int i;
  		int count;
		
		count = 0;
		for(i = 0; i < src[0]; i++)
			count = (count << 8) + (src[i + 1] & 0xff);

		int start;
		int offset;

		offset = 0;
		start = 0;
		for(i = 0; i < src[0] ; i++)
			offset = (offset << 8) + (src[i + 3 + index * src[0]] & 0xff);
		int end;
		String s;

		// This scans to the terminating zero byte, so end - start is the byte length.
		for(end = start = offset + (count * src[0] + 3); 0 != src[end]; end++);
		s = null;
		try
		{
			char[] r = new char[end - start];
			int n = 0;
			for(i = 0; i < (end - start); i++)
			{
				// A byte below 32 starts a two-byte character
				if((src[start+i] & 0xff) < ' ')
				{
					// The lead byte becomes the high half and the next byte the low half. i++
					// skips the byte just consumed, so n can end below end - start.
					r[n++] = (char)(src[start+i] << 8 | (src[start+i+1] & 0xff));
					i++;
				}
				else
					r[n++] = (char)(src[start+i] & 0xff);
			}

			// Only the n decoded chars are used, because two-byte pairs leave the tail of r
			// unfilled.
			s = new String(r, 0, n);
		}
		catch(Exception e)
		{
		}

		// If decoding throws, s stays null and that slot of strings is null.
		return s;
	}

	static void loadStrings()
	{
		byte[] data;
		int i, count;

		data = Game.loadResource(0, false);
		count = getIntLen(data);

		// This replaces the four empty slots made by the static initializer. Ids passed in later
		// must be below count.
		strings = new String[count];
		for(i = 0; i < count; i++)
		{
			strings[i] = decodeString(data, i);
		}
	}

	final void drawString(Graphics g, String text, int x, int y, int anchor,  int colour)
	{
		int oldColor = font.getColor();
		font.setColor(colour);
		font.drawString(g, text, x, y, anchor, -1, false);

		font.setColor(oldColor);
	}

	final void drawStringById(Graphics g, int id, int x, int y, int anchor,  int color)
	{
		drawString(g, strings[id], x, y, anchor, color);
	}
	
	final void setColor(int color)
	{
		font.setColor(color);
	}

	final void drawStringAt(Graphics g, String text, int x, int y, int anchor)
	{
		font.drawString(g, text, x, y, anchor, -1, false);
	}

	/**
	 * The count goes through to the font, where the other draw methods pass -1.
	 */
	private void drawStringAligned(Graphics g, String text, int x, int y, int anchor, int count)
	{
		font.drawString(g, text, x, y, anchor, count, false);
	}

	final void drawStringIdAt(Graphics g, int id, int x, int y, int anchor)
	{
		drawStringAt(g, strings[id], x, y, anchor);
	}
	
	final void drawStringIdAligned(Graphics g, int id, int x, int y, int anchor, int count)
	{
		drawStringAligned(g, strings[id], x, y, anchor, count);
	}

	final void clearFlag()
	{
		Assets.textFlag = false;
	}

	/**
	 * All four overloads go to the font's drawText or drawTextWithClear and return its result
	 * unchanged. Start defaults to 0 and colour to the font's current colour.
	 */
	final int drawStringWidth(Graphics g, String text, int x, int y, int w, int h, int start, int anchor, boolean update)
	{
		return font.drawText(g, text, x, y, w, h, start, update, anchor, font.getColor());
	}

	final int drawStringWidth(Graphics g, String text, int x, int y, int w, int h, int anchor, boolean update)
	{
		return font.drawText(g, text, x, y, w, h, 0, update, anchor, font.getColor());
	}

	final int drawStringWidth(Graphics g, String text, int x, int y, int w, int h, int anchor, boolean update, int color)
	{
		return font.drawText(g, text, x, y, w, h, 0, update, anchor, color);
	}
	
	final int drawStringWidth(Graphics g, String text, int x, int y, int w, int h, int anchor, boolean update, int color, boolean clear)
	{
		return font.drawTextWithClear(g, text, x, y, w, h, 0, update, anchor, color, clear);
	}

	final int drawStringIdWidth(Graphics g, int id, int x, int y, int w, int h, int anchor, boolean update)
	{
		return drawStringWidth(g, strings[id], x, y, w, h, anchor, update);
	}

	final int stringWidthById(int id)
	{
		return stringWidth(strings[id]);
	}

	final int stringWidth(String value)
	{
		font.measure(value, -1);
		return Assets.measuredWidth;
	}

	final int lineHeight()
	{
		// This measures strings[0] but returns Assets.lineHeight, not measuredWidth.
		font.measure(strings[0], -1);
		return Assets.lineHeight;
	}


	public static String getString(int i)
	{
		return strings[i];
	}

	static String replaceMarkerWithInt(String origStr, int replaceVal)
	{
		return replaceMarker(origStr, replaceVal + "");
	}

	/**
	 * Only the first "YYY" is replaced. With no marker, origStr itself is returned.
	 */
	static String replaceMarker(String origStr, String replaceStr)
	{
		int i = origStr.indexOf("YYY");
		if(i < 0) return origStr;
		String before = origStr.substring(0, i);
		String after = origStr.substring(i + 3, origStr.length());
		return before + replaceStr + after;
	}
}
