import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 7 (PlayerShip, the dive): picked in the grid, loaded, started on 5, played with the held
 * thrust key to a win, to a loss, to an early loss that restarts the level, and in challenge mode
 * to the results.
 */
public class Game7Test
{
    static PlayerShip game()
    {
        return Clock.currentScreen instanceof PlayerShip ? (PlayerShip) Clock.currentScreen : null;
    }

    static int state()
    {
        PlayerShip g = game();
        return g == null ? -1 : g.screenState;
    }

    static void waitForState(final int s, int maxFrames)
    {
        Player.waitUntil(new Player.Condition() { public boolean holds() { return state() == s; } }, maxFrames);
    }

    static int attempt()
    {
        return GameData2.getValue(GameData.attemptIndex);
    }

    static boolean booted;
    static volatile String loopError;

    /** The main menu once per JVM; tests then start the game the way the level select does. */
    static void boot()
    {
        if (!booted)
        {
            StartTest.bootToMenu();
            booted = true;
            // The loop prints what a frame throws and goes on; keep the first one for the tests.
            final java.io.PrintStream err = System.err;
            System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
                public void write(int b) { err.write(b); }
                public void write(byte[] b, int off, int len)
                {
                    String s = new String(b, off, len);
                    if (loopError == null && s.indexOf("Exception") >= 0)
                    {
                        loopError = s;
                    }
                    err.write(b, off, len);
                }
            }, true));
        }
        loopError = null;
    }

    static void assertNoLoopError()
    {
        assertEquals("nothing thrown in the loop", null, loopError);
    }

    /** Size of a level piece, as tools/MakeResources.java writes it (int LE at byte 36). */
    static int pieceSize(int id) throws java.io.IOException
    {
        java.io.DataInputStream in = new java.io.DataInputStream(Game7Test.class.getResourceAsStream("/r/" + id));
        in.skipBytes(36);
        int v = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
        in.close();
        return Math.abs(v);
    }

    /** Waits for the loading steps, presses 5 and lets the intro and countdown run to play. */
    static void pressFiveAndPlay()
    {
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return state() == 1007 && game().stepIndex >= 15; } }, 300);
        assertEquals("nothing starts before 5 is pressed", 1007, state());
        Player.press(53);
        waitForState(1000, 20);
        assertEquals("the goal panel in normal mode only", GameData2.selGameMode == 0, game().introTimer < 40);
        waitForState(1001, 200);
    }

    /** Starts game 7 with the values the level select (normal) or the grid (challenge) sets. */
    static void start(int mode, int goal, int stage)
    {
        boot();
        Settings.invincible = false;
        BlinkGameScreen.shouldRetryBlink = false;
        Player.startMission(7, mode, goal, stage);
        pressFiveAndPlay();
    }

    /** Thrusts down for n frames with 5 held, then lets go until the ship floats up and dies. */
    static void diveAndFloatUp(int n)
    {
        Player.hold(53, n);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return state() != 1001; } }, 150);
    }

    /** Moves the grid cursor with the arrows along the grid's own neighbour table. */
    static void moveGridCursorTo(int id)
    {
        int[] keys = {Player.UP, Player.DOWN, Player.LEFT, Player.RIGHT};
        for (int n = 0; n < 12 && GameSelectScreen.gameIds[GameSelectScreen.gameCursor] != id; n++)
        {
            // breadth-first: the first step of a shortest path to the cell
            int[] first = new int[12];
            java.util.Arrays.fill(first, -1);
            java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<Integer>();
            int from = GameSelectScreen.gameCursor;
            first[from] = 4;
            queue.add(from);
            while (!queue.isEmpty())
            {
                int c = queue.poll();
                for (int d = 0; d < 4; d++)
                {
                    int next = GameSelectScreen.neighbourTable[c][d];
                    if (first[next] < 0)
                    {
                        first[next] = c == from ? d : first[c];
                        queue.add(next);
                    }
                }
            }
            Player.press(keys[first[id]]);
        }
        assertEquals(id, GameSelectScreen.gameIds[GameSelectScreen.gameCursor]);
    }

    @Test
    public void normalRoundFromTheGridReachesTheGoal()
    {
        boot();
        GameData2.setValue(GameData.levelCapIndex, 1); // level 1 (the second) is open: it has game 7
        StartTest.selectItem(5);
        Player.press(Player.FIRE);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof GameSelectScreen && ((GameSelectScreen) Clock.currentScreen).stateId == 500; } }, 300);
        moveGridCursorTo(7);
        Player.press(Player.FIRE);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return ((GameSelectScreen) Clock.currentScreen).stateId == 6000; } }, 200);
        Player.press(Player.FIRE);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof GameSelectScreen && ((GameSelectScreen) Clock.currentScreen).stateId == 18; } }, 300);
        Player.press(Player.FIRE);
        pressFiveAndPlay();
        assertEquals(7, GameData2.currentLevel);
        assertEquals("the mission's start level", GameData2.startStage, game().selectedLevel);
        assertEquals(2, game().selectedLevel);
        assertTrue(GameData2.goalCount > 1);

        // one coin short of the goal; thrust in bursts until a coin is taken
        BlinkGameScreen.score = GameData2.goalCount - 1;
        int y = game().screenY;
        for (int i = 0; i < 60 && state() == 1001; i++)
        {
            Player.hold(53, 6);
            Player.frames(3);
        }
        assertTrue("the dive goes down", game().screenY > y + 100);
        waitForState(1009, 10);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof GameSelectScreen; } }, 200);
        assertTrue("back at the level select", GameSelectScreen.inProgress);
        assertEquals(1, attempt());
        assertNoLoopError();
    }

    @Test
    public void lossAfterFiveSecondsShowsTheResultAndRetries()
    {
        start(0, 20, 1);
        Player.frames(50); // resting at the start depth cannot kill
        assertEquals(1001, state());
        diveAndFloatUp(20); // more than 5 s after GO when the ship reaches the top
        assertEquals(1008, state());
        waitForState(1002, 100);
        waitForState(1000, 40);
        assertEquals("the next attempt", 2, attempt());
        assertFalse(BlinkGameScreen.shouldRetryBlink);
        assertEquals(1, game().selectedLevel);
        assertNoLoopError();
    }

    @Test
    public void earlyLossRestartsTheLevelWithTheRetryText() throws Exception
    {
        start(0, 20, 20);
        diveAndFloatUp(15);
        assertEquals("within 5 s of GO the level restarts", 1000, state());
        assertTrue(BlinkGameScreen.shouldRetryBlink);
        assertEquals(20, game().selectedLevel);
        assertEquals("no attempt is used", 1, attempt());
        // level 20 is laid out from its own pieces 134..137: first, one of the middle two, last
        int ends = pieceSize(134) + pieceSize(137) + 3 * 50;
        int h = game().stageHeight;
        assertTrue("stage height " + h, h == ends + pieceSize(135) || h == ends + pieceSize(136));
        waitForState(1001, 200);
        assertTrue("the ship blinks after the retry", game().isRetryActive());
        assertNoLoopError();
    }

    @Test
    public void challengeRoundEndsInTheResults()
    {
        start(1, 1, 5);
        assertEquals("challenge starts at level 1", 1, game().selectedLevel);
        BlinkGameScreen.score = 3;
        Player.frames(50);
        assertEquals("no goal in challenge mode", 1001, state());
        int y = game().screenY;
        Player.hold(53, 25);
        assertTrue("holding 5 keeps thrusting down", game().screenY - y > 80);
        // let go: buoyancy lifts the ship while its heading swings from side to side
        final int[] swing = {270, 270};
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            if (state() == 1001)
            {
                swing[0] = Math.min(swing[0], game().angle);
                swing[1] = Math.max(swing[1], game().angle);
            }
            return state() != 1001; } }, 150);
        assertEquals(1008, state());
        assertTrue("swings to 210", swing[0] <= 210);
        assertTrue("swings to 330", swing[1] >= 330);
        int coins = BlinkGameScreen.score;
        assertTrue(coins >= 3);
        final PlayerShip g = game();
        int depth = g.displayedScore;
        assertTrue(depth > 0);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return g.pendingState == 1 && g.nextScreen instanceof MainMenuScreen; } }, 200);
        assertEquals("depth points at 100 %", depth, MainMenuScreen.bestScore);
        assertEquals("the coins", coins, MainMenuScreen.bonus);
        assertNoLoopError();
    }

    @Test
    public void aCaughtKindOneBulletGoesIntoTheClimb() throws Exception
    {
        start(1, 1, 1);
        final PlayerShip g = game();
        final java.lang.reflect.Method spawn = PlayerShip.class.getDeclaredMethod("spawnBullet", int.class, int.class, int.class, int.class);
        spawn.setAccessible(true);
        Player.betweenFrames(new Runnable() { public void run() {
            try
            {
                spawn.invoke(g, g.shotScreenX, g.shotScreenY, 1, 0); // a kind-1 bullet right at the ship
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        } });
        Player.waitUntil(new Player.Condition() { public boolean holds() { return g.bonusValue[0] > 0; } }, 5);
        Player.frames(12);
        assertEquals("its 660 went into the climb, 60 a tick", 0, g.bonusValue[0]);
        assertFalse(g.bonusActive[0]);
        assertNoLoopError();
    }
}
