import org.microemu.app.Headless;

/**
 * Starts the MIDlet on MicroEmulator's headless device, as the README's start command does with a
 * window, and plays it with the keys a player presses, frame by frame of the game's own loop.
 */
final class Player
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition
    {
        boolean holds();
    }

    /** Starts GloftSPB3 once per test JVM and waits for its first frames. */
    static void start()
    {
        if (GloftSPB3.canvas == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                    "target/classes/GloftSPB3.jad", "GloftSPB3"});
        }
        waitUntil(new Condition() { public boolean holds() { return Clock.frame > 0; } }, 200);
    }

    /**
     * Sets the mission as the level select does (mode, goal, start level, first attempt; the
     * challenge grid sets the mode alone) and loads game id.
     */
    static void startMission(int id, int mode, int goal, int stage)
    {
        GameData2.selGameMode = mode;
        GameData2.selectedGame = id;
        GameData2.goalCount = goal;
        GameData2.startStage = stage;
        GameData2.setValue(GameData.attemptIndex, 1);
        Clock.startStage(id, false);
    }

    /** Waits for n frames of the loop. */
    static void frames(int n)
    {
        final int end = Clock.frame + n;
        waitUntil(new Condition() { public boolean holds() { return Clock.frame >= end; } }, n + 50);
    }

    /** Presses and releases a key, as a player does, and lets the game see it. */
    static void press(int key)
    {
        GloftSPB3.canvas.keyPressed(key);
        frames(2);
        GloftSPB3.canvas.keyReleased(key);
        frames(2);
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n)
    {
        GloftSPB3.canvas.keyPressed(key);
        frames(n);
        GloftSPB3.canvas.keyReleased(key);
        frames(2);
    }

    /** Presses the key every few frames until the condition holds; fails past maxPresses. */
    static void pressUntil(int key, Condition c, int maxPresses)
    {
        for (int i = 0; i < maxPresses; i++)
        {
            if (c.holds())
            {
                return;
            }
            press(key);
        }
        if (!c.holds())
        {
            throw new AssertionError("condition not reached after " + maxPresses + " presses of " + key);
        }
    }

    /**
     * Waits until the condition holds; fails after maxFrames frames (at about 70 ms each). The
     * condition is read just after a frame ends, while the loop sleeps, so that it and the test's
     * next reads see whole frames.
     */
    static void waitUntil(Condition c, int maxFrames)
    {
        long deadline = System.currentTimeMillis() + maxFrames * 100L + 2000;
        int seen = Clock.frame;
        while (true)
        {
            if (Clock.frame != seen || !Clock.running)
            {
                seen = Clock.frame;
                if (c.holds())
                {
                    return;
                }
            }
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("condition not reached in " + maxFrames + " frames (screen "
                        + Clock.currentScreen + ")");
            }
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs r between two frames: the loop waits at the start of its next frame until r is done. */
    static void betweenFrames(Runnable r)
    {
        synchronized (GloftSPB3.canvas)
        {
            long deadline = System.currentTimeMillis() + 2000;
            while (!loopWaiting())
            {
                if (System.currentTimeMillis() > deadline)
                {
                    throw new AssertionError("the loop did not reach its next frame");
                }
                Thread.yield();
            }
            r.run();
        }
    }

    private static boolean loopWaiting()
    {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
        {
            StackTraceElement[] st = e.getValue();
            if (e.getKey().getState() == Thread.State.BLOCKED && st.length > 0 && st[0].getClassName().equals("Clock")
                    && st[0].getMethodName().equals("step"))
            {
                return true;
            }
        }
        return false;
    }
}
