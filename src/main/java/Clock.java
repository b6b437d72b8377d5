/*
 * Runs the game thread: each frame takes at most one queued key, sends input to the top overlay,
 * updates either the overlay chain or the game, paints into the off-screen image and blocks until
 * the display has shown it. The UI thread only enqueues keys and sets flags under the object's
 * monitor, and step copies them into Game's statics inside the same lock. currentScreen is static
 * and can be replaced mid-frame by startStage; step then stops working for the old screen.
 * Overlays are a chain linked through nextScreen and pendingState, and they are updated and
 * painted bottom to top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas and the main loop: one frame every 70 ms, drawn into a 128x128 back buffer that
 * paint blits centred on the display.
 */
final class Clock extends Canvas
    implements Runnable
{

    /**
     * Replaced by startStage. step compares it with its own snapshot to drop the rest of a frame
     * once the screen has changed.
     */
    static BaseScreen2 currentScreen;
    /**
     * Counts loop passes, even failed ones; Game.drawLoadingIndicator uses it to choose the lit
     * dot.
     */
    static int frame;
    static GloftSPB3 midlet;
    /**
     * Cleared by Game.shutdown; the loop ends after the frame in progress.
     */
    static boolean running;

    private Image buffer;
    // Presses queued by the UI thread; the loop takes one per frame.
    private int[] keyQueue = new int[16];
    /**
     * Ring buffer over keyQueue: queueHead is the oldest press and queueSize is the count waiting.
     */
    private int queueHead;
    private int queueSize;
    /**
     * The last pressed key code, kept until a release of that same code.
     */
    private int held;
    /**
     * Set by any release, so the next frame runs input even with no press queued.
     */
    private boolean released;
    private boolean pauseQueued;

    Clock(GloftSPB3 m)
    {
        setFullScreenMode(true);
        midlet = m;
        buffer = Image.createImage(128, 128);
        // Both Graphics point into the off-screen image, so screen drawing stays invisible until
        // paint copies it.
        Game.graphics = Game.screenGraphics = buffer.getGraphics();
        // Saved data is loaded before the sound player and the first screen are created.
        GameData2.load();
        new SoundPlayer();
        // The first screen is built directly: LoadingScreen needs the fonts that MenuScreen2 creates.
        currentScreen = new MenuScreen2(false);
        running = true;
        // Started only after currentScreen is set, because the loop uses it from its first pass.
        new Thread(this).start();
    }

    public void run()
    {
        while(running)
        {
            long start = System.currentTimeMillis();
            try
            {
                // An exception in one frame is printed and the loop goes on; keys are still
                // cleared and the frame still counted.
                step();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // A press is visible for exactly one frame because keyCode and softKeyPressed are
            // zeroed here.
            Game.clearKeys();
            frame++;
            // Sleeps for the rest of the 70 ms: a 25 ms frame sleeps 45 ms, and a frame over 70 ms
            // does not sleep.
            long rest = 70 - (System.currentTimeMillis() - start);
            if(rest > 0)
            {
                try
                {
                    Thread.sleep(rest);
                }
                catch(InterruptedException e)
                {
                }
            }
        }
    }

    private static BaseScreen2 child(BaseScreen2 p)
    {
        return p.pendingState == 1 ? p.nextScreen : null;
    }

    private static boolean canPause(BaseScreen2 s)
    {
        // Pause opens only on a game screen that has no overlay and is not in state 1007.
        return s instanceof BlinkGameScreen && child(s) == null && s.screenState != 1007;
    }

    private static void openPause(BaseScreen2 s)
    {
        ((BlinkGameScreen)s).initNormalState();
        BaseScreen2.paused = true;
        SoundPlayer.pauseSound();
    }

    private void step()
    {
        BaseScreen2 s = currentScreen;
        boolean activity;
        boolean pause;
        // The same monitor as the key callbacks, so the queue and the flags are read as one
        // consistent snapshot.
        synchronized(this)
        {
            if(queueSize > 0)
            {
                int k = keyQueue[queueHead];
                queueHead = (queueHead + 1) % keyQueue.length;
                queueSize--;
                // Soft keys -6 and -7 go to softKeyPressed; every other code goes to keyCode.
                if(k == -6 || k == -7)
                {
                    Game.softKeyPressed = k;
                } else
                {
                    Game.keyCode = k;
                }
            }
            Game.heldKey = held;
            // Computed before released is cleared, so a release alone still counts as activity
            // this frame.
            activity = Game.keyCode != 0 || Game.softKeyPressed != 0 || held != 0 || released;
            released = false;
            pause = pauseQueued;
            pauseQueued = false;
        }
        // A pause requested by hideNotify is applied before any input is handled.
        if(pause && canPause(s))
        {
            openPause(s);
        }
        BaseScreen2 leaf = s;
        // Input goes only to the deepest open overlay.
        while(child(leaf) != null)
        {
            leaf = child(leaf);
        }
        // Input only on frames with key activity: a press, a held key or a release.
        if(activity)
        {
            int k = Game.softKeyPressed;
            int label = k == -6 ? Game.leftKeyState : k == -7 ? Game.rightKeyState : 0;
            // A soft key labelled 1 opens the pause overlay instead of reaching the screen; on
            // screens that cannot pause it goes to handleInput.
            if(label == 1 && canPause(s))
            {
                openPause(s);
            } else
            {
                leaf.handleInput();
            }
        }
        // Input may have started a new stage; the old screen gets no update or paint after that.
        if(currentScreen != s)
        {
            return;
        }
        if(child(s) != null)
        {
            // The game stays frozen; only the screens above it run.
            BaseScreen2 p = s;
            BaseScreen2 c;
            while((c = child(p)) != null)
            {
                // A child that already asked to close is not updated, but one that asks during its
                // update is closed on the same frame.
                if(c.pendingState != 2)
                {
                    c.update();
                }
                if(c.pendingState == 2)
                {
                    // Unlinking c also drops any overlays above it, and the break stops updates
                    // for the rest of this frame.
                    p.pendingState = 0;
                    p.nextScreen = null;
                    c.pendingState = 0;
                    // Closing the first overlay unpauses the game and clears keys, so the closing
                    // press does not reach the game.
                    if(p == s)
                    {
                        BaseScreen2.paused = false;
                        Game.clearKeys();
                    }
                    break;
                }
                p = c;
            }
        } else
        if(s instanceof BlinkGameScreen)
        {
            BlinkGameScreen b = (BlinkGameScreen)s;
            // Game states 1000 and 1002 have their own update methods instead of update().
            switch(b.screenState)
            {
            case 1000:
                b.updateCountdown();
                break;
            case 1002:
                b.updateResult();
                break;
            default:
                b.update();
                break;
            }
            if(b.transitioning)
            {
                b.updateFade();
            }
        } else
        {
            s.update();
        }
        if(currentScreen != s)
        {
            return;
        }
        Game.graphics.setClip(0, 0, 128, 128);
        if(s instanceof BlinkGameScreen)
        {
            // The placeholder art has no opaque backdrop: each game frame starts from black.
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 128, 128);
        }
        // The base screen paints first and the overlay chain paints over it, bottom to top.
        s.paint();
        if(s instanceof BlinkGameScreen)
        {
            if(s.screenState == 1000)
            {
                ((BlinkGameScreen)s).paintGame();
            } else
            if(s.screenState == 1002)
            {
                ((BlinkGameScreen)s).paintResult();
            }
        }
        for(BaseScreen2 c = child(s); c != null; c = child(c))
        {
            c.paint();
        }
        // Soft-key labels are drawn on top of everything except on these two screens.
        if(!(s instanceof MenuScreen2) && !(s instanceof GameSelectScreen))
        {
            Game.drawSoftKeys();
        }
        repaint();
        // Waits until paint has copied the image, so the next frame does not draw into it
        // mid-copy.
        serviceRepaints();
    }

    protected void paint(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Centres the 128x128 image: on a 176x208 display it lands at (24, 40).
        g.drawImage(buffer, (getWidth() - 128) / 2, (getHeight() - 128) / 2, Graphics.TOP | Graphics.LEFT);
    }

    protected synchronized void keyPressed(int k)
    {
        if(!Game.inputEnabled)
        {
            return;
        }
        // A full queue drops the press, but held still records it.
        if(queueSize < keyQueue.length)
        {
            keyQueue[(queueHead + queueSize) % keyQueue.length] = k;
            queueSize++;
        }
        held = k;
    }

    protected synchronized void keyReleased(int k)
    {
        if(held == k)
        {
            held = 0;
        }
        // Set by any release, even one of a key other than held.
        released = true;
    }

    protected synchronized void hideNotify()
    {
        SoundPlayer.pauseSound();
        pauseQueued = true;
    }

    static void startStage(int id, boolean fromMenu)
    {
        BaseScreen2.paused = false;
        Game.clearKeys();
        // The running step sees the new screen and returns before painting the old one.
        currentScreen = new LoadingScreen(fromMenu, id);
    }

    // Runs on the loader thread of LoadingScreen; never returns null.
    static BaseScreen2 loadLevel(int id)
    {
        // Ids 14 and 18 clear GameSelectScreen.inProgress and 15 sets it, before building the
        // screen; unknown ids fall back to a selection screen.
        switch(id)
        {
        case 2:
            return new GameScreen2(false);
        case 3:
            return new GameLevel(false);
        case 4:
            return new GameplayScreen(false);
        case 5:
            return new GameScreen(false);
        case 7:
            return new PlayerShip(false);
        case 11:
            return new TowerScene(false);
        case 12:
            return new MenuScreen2(false);
        case 14:
        case 18:
            GameSelectScreen.inProgress = false;
            return new GameSelectScreen(false);
        case 15:
            GameSelectScreen.inProgress = true;
            return new GameSelectScreen(false);
        case 17:
            return GameSelectScreen.create(false);
        default:
            return new GameSelectScreen(false);
        }
    }

    static void quit()
    {
        Game.shutdown();
        midlet.notifyDestroyed();
    }
}
