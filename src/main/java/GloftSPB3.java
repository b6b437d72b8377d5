/*
 * Entry point: builds the Clock canvas, rebuilds it if null on start and shows it, forwards pause
 * to hideNotify, and calls Game.shutdown on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSPB3 extends MIDlet
{
    public static Clock canvas = null;

    public GloftSPB3()
    {
        canvas = new Clock(this);
    }

    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new Clock(this);
        }

        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional)
    {
        Game.shutdown();
    }
}
