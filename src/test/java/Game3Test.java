import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 3 (GameLevel, orbit a body and hop to the next) as Clock.loadLevel(3) creates it: a normal
 * round from the grid to its goal, a loss, an early loss that restarts the level, a challenge
 * round that ends in the results, and the level pieces the climb rests on.
 */
public class Game3Test
{
    private static boolean booted;

    static GameLevel game()
    {
        return Clock.currentScreen instanceof GameLevel ? (GameLevel) Clock.currentScreen : null;
    }

    static void boot()
    {
        if (!booted)
        {
            StartTest.bootToMenu();
            booted = true;
        }
    }

    /** Opens game 3 with the mission values the level select (or the challenge menu) sets. */
    static void open(int mode, int goal, int stage)
    {
        boot();
        Player.startMission(3, mode, goal, stage);
    }

    /** Waits for the end of loading, presses 5 as the loading screen asks, waits for the intro. */
    static GameLevel pressFive()
    {
        Player.waitUntil(new Player.Condition() {
            public boolean holds() { return game() != null && game().stepIndex == 13; } }, 300);
        assertEquals("loading waits for 5", 1007, game().screenState);
        Player.press(53);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return game().screenState == 1000; } }, 50);
        return game();
    }

    static void waitForGo(final GameLevel g)
    {
        Player.waitUntil(new Player.Condition() { public boolean holds() { return g.screenState == 1001; } }, 200);
    }

    /** The body the player should hop to: the lowest live body above the one orbited. */
    static int nextBody(GameLevel g)
    {
        int best = -1;
        for (int t = 0; t < 60; t++)
        {
            if (g.alive[t] && g.states[t] == 0 && t != g.target && g.posY[t] < g.posY[g.target] - 30
                    && (best < 0 || g.posY[t] > g.posY[best]))
            {
                best = t;
            }
        }
        return best;
    }

    static int aimError(GameLevel g, int t)
    {
        int d = Math.abs(Game.angleBetween(g.curX, g.curY, g.posX[t], g.posY[t]) - g.angle) % 360;
        return d > 180 ? 360 - d : d;
    }

    /** True while a launch would pass no body: nothing within 75 px of the outward ray. */
    static boolean aimsAtNothing(GameLevel g)
    {
        int dx = Game.angleX(0, g.angle, 1000);
        int dy = Game.angleY(0, g.angle, 1000);
        for (int t = 0; t < 60; t++)
        {
            if (g.alive[t] && g.states[t] == 0 && t != g.target)
            {
                int bx = g.posX[t] - g.curX;
                int by = g.posY[t] - g.curY;
                int along = (bx * dx + by * dy) / 1000;
                if (along > -60 && along < 240 && Math.abs(bx * dy - by * dx) / 1000 < 75)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /** Orbits until aimed at the next body, presses 5 and waits for the landing (or the end). */
    static void hop(final GameLevel g)
    {
        final int t = nextBody(g);
        Player.waitUntil(new Player.Condition() {
            public boolean holds() { return g.phase == 0 && aimError(g, t) < 6 || g.screenState != 1001; } }, 300);
        Player.press(Player.FIRE);
        Player.waitUntil(new Player.Condition() {
            public boolean holds() { return g.phase == 0 || g.screenState != 1001; } }, 100);
    }

    /** Orbits until a launch would miss every body and presses 5. */
    static void launchIntoNothing(final GameLevel g)
    {
        Player.waitUntil(new Player.Condition() { public boolean holds() { return aimsAtNothing(g); } }, 300);
        Player.press(Player.FIRE);
    }

    /** Waits until the game reaches the given state, noting whether 1002 (the result) came first. */
    static boolean waitForStateSeeingResult(final GameLevel g, int state, int maxFrames)
    {
        boolean result = false;
        for (int i = 0; i < maxFrames && g.screenState != state; i++)
        {
            result |= g.screenState == 1002;
            Player.frames(1);
        }
        assertEquals(state, g.screenState);
        return result;
    }

    @Test
    public void normalRoundFromTheGridReachesTheGoal()
    {
        boot();
        GameData2.selGameMode = 0; // as the main menu's Play item
        GameData2.selectedGame = 2; // the grid's cursor starts on the last game picked
        Clock.startStage(18, false);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof GameSelectScreen && ((GameSelectScreen) Clock.currentScreen).stateId == 500; } }, 200);
        assertEquals(2, GameSelectScreen.gameIds[GameSelectScreen.gameCursor]);
        Player.press(Player.UP); // cell 3 lies above cell 2 (GameSelectScreen.neighbourTable)
        assertEquals(3, GameSelectScreen.gameIds[GameSelectScreen.gameCursor]);
        Player.press(Player.FIRE); // the first pick plays the reveal (state 21) first
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return ((GameSelectScreen) Clock.currentScreen).stateId == 6000; } }, 100);
        Player.press(Player.FIRE);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof GameSelectScreen && GameSelectScreen.inProgress
                    && ((GameSelectScreen) Clock.currentScreen).stateId == 18; } }, 200);
        Player.pressUntil(Player.LEFT, new Player.Condition() { public boolean holds() {
            return GameSelectScreen.level == 0; } }, 6); // the first mission level lists game 3
        Player.press(Player.FIRE);

        GameLevel g = pressFive();
        assertEquals(3, GameData2.selectedGame);
        assertEquals("starts at the mission's start level", GameData2.startStage, g.level);
        assertTrue("normal mode shows the goal panel first", g.introTimer < 40);
        waitForGo(g);
        assertEquals(0, BlinkGameScreen.score);

        BlinkGameScreen.score = GameData2.goalCount - 1;
        hop(g);
        assertTrue("the star between the bodies is taken in flight", BlinkGameScreen.score >= GameData2.goalCount);
        assertEquals("the goal panel", 1009, g.screenState);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof GameSelectScreen && GameSelectScreen.inProgress; } }, 200);
        assertEquals("the next mission starts with attempt 1", 1, GameData2.getValue(GameData.attemptIndex));
    }

    @Test
    public void lossAfterFiveSecondsShowsTheResultAndTheNextAttempt()
    {
        open(0, 9, 2);
        final GameLevel g = pressFive();
        waitForGo(g);
        BlinkGameScreen.lastTickMillis -= 5000; // as if GO had been shown 5 s ago
        launchIntoNothing(g);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return g.screenState == 1008; } }, 100);
        assertTrue("the result is shown", waitForStateSeeingResult(g, 1000, 100));
        assertEquals("advanceStage counts the attempt", 2, GameData2.getValue(GameData.attemptIndex));
        assertFalse("no retry text", BlinkGameScreen.shouldRetryBlink);
        assertEquals("the same mission again", 2, g.level);
        assertEquals(g, Clock.currentScreen);
    }

    @Test
    public void lossWithinFiveSecondsOfGoRestartsTheLevelWithTheRetryText()
    {
        open(0, 9, 3);
        final GameLevel g = pressFive();
        waitForGo(g);
        BlinkGameScreen.score = 2;
        Player.waitUntil(new Player.Condition() { public boolean holds() { return aimsAtNothing(g); } }, 300);
        BlinkGameScreen.lastTickMillis = System.currentTimeMillis(); // as if GO had just been shown
        Player.press(Player.FIRE);
        assertFalse("no result in between", waitForStateSeeingResult(g, 1000, 100));
        assertTrue("the intro shows the retry text 241", BlinkGameScreen.shouldRetryBlink);
        assertEquals("the level is built again", 3, g.level);
        assertEquals(0, BlinkGameScreen.score);
        assertEquals(0, g.target);
        assertEquals("no attempt is counted", 1, GameData2.getValue(GameData.attemptIndex));
        waitForGo(g);
        assertTrue("the bodies blink after GO", g.isRetryActive());
        assertFalse(BlinkGameScreen.shouldRetryBlink);
    }

    @Test
    public void challengeRoundHasNoGoalAndEndsInTheResults()
    {
        open(1, 1, 4);
        final GameLevel g = pressFive();
        waitForGo(g);
        assertEquals("challenge starts at level 1", 1, g.level);
        hop(g);
        assertTrue(BlinkGameScreen.score >= GameData2.goalCount);
        assertEquals("no goal in challenge mode", 1001, g.screenState);
        BlinkGameScreen.lastTickMillis -= 5000; // as if GO had been shown 5 s ago
        launchIntoNothing(g);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return g.nextScreen != null; } }, 150);
        assertTrue("the challenge results open over the game", g.nextScreen instanceof MainMenuScreen);
        assertEquals(1, g.pendingState);
        assertEquals("height points at 80 %", g.roundPoints * 80 / 100, MainMenuScreen.bestScore);
        assertTrue(MainMenuScreen.bestScore > 0);
        assertEquals(BlinkGameScreen.score, MainMenuScreen.bonus);
    }

    /**
     * Levels 1..20 as GameLevel.loadLevel lays them out from the pieces AnimationData reads (either
     * middle piece): negative sizes, no kind 0, an ordinary start body in view, from every body a
     * body above within one flight (158 px from the orbit, caught within 58), no star in reach
     * of an orbit, and enough stars per level for every game-3 mission.
     */
    @Test
    public void everyLevelCanBeClimbedHopByHop() throws Exception
    {
        int maxGoal = 0;
        for (int[] row : (int[][]) ObjectReader.load(51))
        {
            if (row[0] == 3)
            {
                maxGoal = Math.max(maxGoal, row[1]);
            }
        }
        assertTrue(maxGoal > 0);
        for (int middle = 1; middle <= 2; middle++)
        {
            int[][] bodies = new int[1000][];
            int bodyCount = 0;
            int horizon = 100;
            for (int level = 1; level <= 20; level++)
            {
                int[] run = (int[]) GameLevel.class.getDeclaredField("spriteRun" + level).get(null);
                AnimationData d = new AnimationData();
                d.sequence1 = new int[] {run[0], run[middle], run[middle], run[3]};
                d.loadGroup(1);
                int stars = 0;
                for (int i = 0; i < d.frames.length; i++)
                {
                    assertTrue("size " + d.frameSizes[i], d.frameSizes[i] < 0 && d.frameSizes[i] != -70);
                    for (int k = 0; k < d.frames[i].length; k++)
                    {
                        FrameEntry e = d.frames[i][k];
                        int x = e.index - 50;
                        int y = e.offsetX + horizon;
                        assertTrue("kind " + e.kind, e.kind > 0 && e.kind <= 15);
                        if (i == 0 && k == 0)
                        {
                            assertTrue("start body", e.kind <= 3 && x >= -25 && x <= 103 && e.offsetY < 359);
                        }
                        if (e.kind == 4)
                        {
                            stars++;
                            bodies[bodyCount++] = new int[] {x, y - 5, -1, 0};
                        }
                        else if ((e.kind <= 3 || e.kind >= 10) && e.offsetY < 359)
                        {
                            int r = new int[] {18, 13, 9}[(e.kind - 1) % 3];
                            bodies[bodyCount++] = new int[] {x, y, r, e.kind >= 10 ? e.height : 0};
                        }
                    }
                    horizon += d.frameSizes[i] - 70;
                }
                assertTrue("level " + level + " has " + stars + " stars", stars >= maxGoal);
            }
            int top = Integer.MAX_VALUE;
            for (int b = 0; b < bodyCount; b++)
            {
                if (bodies[b][2] > 0)
                {
                    top = Math.min(top, bodies[b][1]);
                }
            }
            for (int b = 0; b < bodyCount; b++)
            {
                int[] p = bodies[b];
                if (p[2] < 0 || p[1] == top)
                {
                    continue;
                }
                boolean reachable = false;
                for (int c = 0; c < bodyCount; c++)
                {
                    int[] q = bodies[c];
                    int dist = (int) Math.sqrt((double) (q[0] - p[0]) * (q[0] - p[0]) + (q[1] - p[1]) * (q[1] - p[1]));
                    if (q[2] > 0 && q[1] < p[1] && dist + p[3] + q[3] - (p[2] + 4) - 58 <= 150)
                    {
                        reachable = true;
                    }
                    if (q[2] < 0)
                    {
                        int dx = Math.max(0, Math.abs(q[0] - p[0]) - p[3]);
                        int dy = q[1] - p[1];
                        assertTrue("star at " + q[0] + "," + q[1] + " taken from the orbit of " + p[0] + "," + p[1],
                                dx * dx + dy * dy > (p[2] + 4 + 20) * (p[2] + 4 + 20));
                    }
                }
                assertTrue("no body in reach above " + p[0] + "," + p[1], reachable);
            }
        }
    }
}
