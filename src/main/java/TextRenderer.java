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
	 * This reads a big-endian integer whose byte count is src[0]. Width 2 with bytes 0x01 0x2C
	 * gives 300.
	 */
	private static int getIntLen(byte[] src)
	{
		int ret = 0;
		for(int i = 0; i < src[0]; i++)
			ret = (ret << 8) + (src[i + 1] & 0xff);

		return ret;
	}

	/**
	 * A null buffer returns the cached string. The layout read is: width byte, count, an offset
	 * table from index 3 (which fits width 2), then zero-terminated text at count*width+3 plus the
	 * offset. Any exception leaves the result null.
	 */
	private static String decodeString(byte[] src, int index)
	{
  		if(null == src)
  		{
  			return strings[index];
  		}
  		int i;
  		int curoff;
		
		curoff = 0;
		for(i = 0; i < src[0]; i++)
			curoff = (curoff << 8) + (src[i + 1] & 0xff);

		int strlen;
		int stroff;

		stroff = 0;
		strlen = 0;
		for(i = 0; i < src[0] ; i++)
			stroff = (stroff << 8) + (src[i + 3 + index * src[0]] & 0xff);
		int p;
		String s;

		// This scans to the terminating zero byte, so p - strlen is the byte length.
		for(p = strlen = stroff + (curoff * src[0] + 3); 0 != src[p]; p++);
		s = null;
		try
		{
			char[] r = new char[p - strlen];
			int n = 0;
			for(i = 0; i < (p - strlen); i++)
			{
				// A byte below 32 starts a two-byte character
				if((src[strlen+i] & 0xff) < ' ')
				{
					r[n++] = (char)(src[strlen+i] << 8 | (src[strlen+i+1] & 0xff));
					i++;
				}
				else
					r[n++] = (char)(src[strlen+i] & 0xff);
			}

			s = new String(r, 0, n);
		}
		catch(Exception e)
		{
		}

		return s;
	}

	static void loadStrings()
	{
		byte[] b;
		int i, ct;

		b = Game.loadResource(0, false);
		ct = getIntLen(b);

		// This replaces the four empty slots made by the static initializer. Ids passed in later
		// must be below ct.
		strings = new String[ct];
		for(i = 0; i < ct; i++)
		{
			strings[i] = decodeString(b, i);
		}
	}

	final void drawString(Graphics g, String h, int x, int y, int anchor,  int colour)
	{
		// The previous colour is restored so a one-off colour does not stay on the font.
		int oldColor = font.getColor();
		font.setColor(colour);
		font.drawString(g, h, x, y, anchor, -1, false);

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

	final void drawStringAt(Graphics g, String h, int x, int y, int anchor)
	{
		font.drawString(g, h, x, y, anchor, -1, false);
	}

	private void drawStringAligned(Graphics g, String h, int x, int y, int anchor, int modulo)
	{
		font.drawString(g, h, x, y, anchor, modulo, false);
	}

	final void drawStringIdAt(Graphics g, int id, int x, int y, int anchor)
	{
		drawStringAt(g, strings[id], x, y, anchor);
	}
	
	final void drawStringIdAligned(Graphics g, int id, int x, int y, int anchor, int modulo)
	{
		drawStringAligned(g, strings[id], x, y, anchor, modulo);
	}

	final void clearFlag()
	{
		Assets.textFlag = false;
	}

	final int drawStringWidth(Graphics g, String h, int x, int y, int anchor, int flags, int modulo, int initialClr, boolean count)
	{
		return font.drawText(g, h, x, y, anchor, flags, modulo, count, initialClr, font.getColor());
	}

	final int drawStringWidth(Graphics g, String h, int x, int y, int anchor, int flags, int modulo, boolean update)
	{
		int ret;

		ret = font.drawText(g, h, x, y, anchor, flags, 0, update, modulo, font.getColor());

		return ret;
	}

	final int drawStringWidth(Graphics g, String h, int x, int y, int anchor, int flags, int countDown, boolean update, int color)
	{
		return font.drawText(g, h, x, y, anchor, flags, 0, update, countDown, color);
	}
	
	final int drawStringWidth(Graphics g, String h, int x, int y, int anchor, int flags, int modulo, boolean update, int color, boolean clear)
	{
		return font.drawTextWithClear(g, h, x, y, anchor, flags, 0, update, modulo, color, clear);
	}

	final int drawStringIdWidth(Graphics g, int id, int x, int y, int anchor, int modulo, int maxLen, boolean update)
	{
		return drawStringWidth(g, strings[id], x, y, anchor, modulo, maxLen, update);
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
		// This measures strings[0] but returns Assets.lastWidth, not measuredWidth.
		font.measure(strings[0], -1);
		return Assets.lastWidth;
	}


	public static String getString(int i)
	{
		return strings[i];
	}

	static String replaceMarkerWithInt(String origStr, int replaceVal)
	{
		return replaceMarker(origStr, new StringBuffer().append(replaceVal).append("").toString());
	}

	static String replaceMarker(String origStr, String replaceStr)
	{
		// Only the first YYY is replaced, and with none the string returns unchanged.
		// replaceMarkerWithInt("Level YYY", 7) gives "Level 7".
		int i = origStr.indexOf("YYY");
		if(i < 0) return origStr;
		String _origBuf1 = origStr.substring(0, i);
		String _origBuf2 = origStr.substring(i + 3, origStr.length());
		return new StringBuffer().append(_origBuf1).append(replaceStr).append(_origBuf2).toString();
	}
}
