import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the handset's promotion-link service. The real service lives outside this
 * program; this one keeps the link enabled, shows the link title on its page and returns to
 * the menu on select or back.
 */
final class Platform
{
    static String title = "";

    static boolean isLinkEnabled()
    {
        return true;
    }

    static int getLinkType()
    {
        return 0;
    }

    static void showLink(String linkTitle, int mode)
    {
        title = linkTitle;
    }

    // 25 is select and 26 is back; 0 means no action this frame.
    static boolean handleKey(int action)
    {
        return action == 25 || action == 26;
    }

    static void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(title, 64, 64 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor)
    {
        g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
