import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 4 (GameplayScreen): steer the craft down the channel while the towed rider collects
 * pickups; normal mode to the goal or to a loss, challenge mode to the results.
 */
public class Game4Test
{
    static boolean booted;

    static GameplayScreen game()
    {
        return (GameplayScreen) Clock.currentScreen;
    }

    static boolean inGame()
    {
        return Clock.currentScreen instanceof GameplayScreen;
    }

    static boolean playing()
    {
        return inGame() && game().screenState == 1001;
    }

    static void boot()
    {
        if (!booted)
        {
            StartTest.bootToMenu();
            booted = true;
        }
        Settings.invincible = false;
    }

    /** Sets the mission as the level select does (menus-and-saves.md 7) and loads the game. */
    static void load(int mode, int goal, int stage)
    {
        boot();
        Player.startMission(4, mode, goal, stage);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return inGame(); } }, 300);
    }

    /** Presses 5 when loading has finished, then waits for the intro and the countdown. */
    static int pressFiveAndWaitForPlay()
    {
        Player.waitUntil(new Player.Condition() { public boolean holds() { return game().stepIndex == 9; } }, 200);
        assertEquals("loading waits for 5", 1007, game().screenState);
        Player.press(53);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return game().screenState != 1007; } }, 20);
        assertEquals(1000, game().screenState);
        int start = Clock.frame;
        Player.waitUntil(new Player.Condition() { public boolean holds() { return playing(); } }, 200);
        return Clock.frame - start;
    }

    /** x of a border line at world row y; walks the points without moving the list's cursor. */
    static int borderX(LinkList line, int y)
    {
        Actor prev = null;
        for (Actor a = line.head; a != null; a = a.next)
        {
            if (prev != null && prev.posY >= y && a.posY <= y)
            {
                return prev.posY == a.posY ? a.posX : prev.posX + (a.posX - prev.posX) * (y - prev.posY) / (a.posY - prev.posY);
            }
            prev = a;
        }
        return 64;
    }

    /** Steers with 4/6 towards the channel centre a little ahead, as a player does, for n frames. */
    static void steer(int n)
    {
        for (int i = 0; i < n && playing(); i++)
        {
            GameplayScreen g = game();
            Pendulum w = g.walker;
            int y = g.cameraY + w.posY - 24;
            int centre = (borderX(g.topPlatforms, y) + borderX(g.bottomPlatforms, y)) / 2;
            int ahead = w.posX + 3 * w.swing;
            int key = ahead < centre - 3 && w.direction != 1 ? 54 : ahead > centre + 3 && w.direction != 0 ? 52 : 0;
            if (key != 0)
            {
                GloftSPB3.canvas.keyPressed(key);
                Player.frames(1);
                GloftSPB3.canvas.keyReleased(key);
            }
            else
            {
                Player.frames(1);
            }
        }
    }

    static void steerUntil(Player.Condition c, int maxFrames)
    {
        for (int i = 0; i < maxFrames && !c.holds(); i += 5)
        {
            steer(5);
        }
        assertTrue("condition not reached while steering", c.holds());
    }

    static void waitForState(final int state, int maxFrames)
    {
        Player.waitUntil(new Player.Condition() { public boolean holds() { return !inGame() || game().screenState == state; } }, maxFrames);
        assertTrue(inGame());
    }

    static void waitForMenu()
    {
        boot();
        if (!(Clock.currentScreen instanceof MenuScreen2) || StartTest.menu().state != 5)
        {
            StartTest.toMainMenu();
        }
    }

    static GameSelectScreen grid()
    {
        return (GameSelectScreen) Clock.currentScreen;
    }

    /** Normal mode from the main menu: Play, pick game 4 in the grid, the character, the level, 5; steer to the goal. */
    @Test
    public void normalRoundFromTheGridReachesTheGoal()
    {
        waitForMenu();
        GameData2.selectedGame = 2;
        StartTest.selectItem(5);
        Player.press(Player.FIRE);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof GameSelectScreen && grid().stateId == 500; } }, 300);
        Player.press(Player.UP);
        Player.press(Player.LEFT);
        assertEquals("the cursor is on game 4", 4, GameSelectScreen.gameCursor);
        for (int i = 0; i < 40 && !inGame(); i++)
        {
            if (Clock.currentScreen instanceof GameSelectScreen && grid().stateId == 18 && GameSelectScreen.level > 0)
            {
                Player.press(Player.LEFT); // level 0 of the missions lists game 4
                continue;
            }
            Player.press(Player.FIRE);
            Player.frames(10);
        }
        assertTrue("the grid loads game 4", inGame());
        assertEquals(0, GameData2.selGameMode);
        assertEquals(4, GameData2.currentLevel);
        int goal = GameData2.goalCount;
        assertTrue(goal > 0);
        assertTrue("the intro panel (40 ticks), then the countdown", pressFiveAndWaitForPlay() > 60);
        assertEquals("normal mode starts at the mission's start level", GameData2.startStage, game().level);

        steerUntil(new Player.Condition() { public boolean holds() { return !playing(); } }, 1500);
        assertEquals("the goal ends the round", 1009, game().screenState);
        assertTrue(BlinkGameScreen.score >= goal);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return Clock.currentScreen instanceof GameSelectScreen; } }, 200);
        assertTrue("finish(true) opens the level select", GameSelectScreen.inProgress);
        assertEquals(1, GameData2.getValue(GameData.attemptIndex));
    }

    /** A crash more than 5 s after GO: the crash sequence, the result, then the next attempt. */
    @Test
    public void lossAfterFiveSecondsShowsTheResultAndTheNextAttempt()
    {
        load(0, 50, 1);
        pressFiveAndWaitForPlay();
        steer(10);
        assertEquals(1001, game().screenState);
        BlinkGameScreen.lastTickMillis -= 6000; // GO was more than 5 s ago
        Player.waitUntil(new Player.Condition() { public boolean holds() { return game().screenState != 1001; } }, 100);
        assertEquals("without steering the craft hits a border", 1008, game().screenState);
        waitForState(1002, 100);
        waitForState(1000, 40);
        assertEquals("advanceStage counts the attempt", 2, GameData2.getValue(GameData.attemptIndex));
        assertFalse(BlinkGameScreen.shouldRetryBlink);
        assertEquals(1, game().level);
        assertEquals(0, BlinkGameScreen.score);
    }

    /** A crash within 5 s of GO: the level starts again with the retry text, same attempt. */
    @Test
    public void earlyLossRestartsTheLevel()
    {
        load(0, 50, 3);
        pressFiveAndWaitForPlay();
        game().walker.direction = 0; // the craft drifts left on its own in the first round
        Player.waitUntil(new Player.Condition() { public boolean holds() { return game().screenState != 1001; } }, 60);
        assertFalse(BlinkGameScreen.hasElapsed(5000));
        assertEquals("restarted at once", 1000, game().screenState);
        assertTrue("the intro shows the retry text", BlinkGameScreen.shouldRetryBlink);
        assertEquals(3, game().level);
        assertEquals(1, GameData2.getValue(GameData.attemptIndex));
        Player.waitUntil(new Player.Condition() { public boolean holds() { return playing(); } }, 200);
        assertEquals("the craft goes straight after a retry", 2, game().walker.direction);
        assertTrue("and blinks", game().isRetryActive());
        Player.press(53);
        assertEquals("5 at rest swings right", 1, game().walker.direction);
        Player.press(53);
        assertEquals("5 reverses", 0, game().walker.direction);
    }

    /** Challenge: level 1, no intro, no goal; a loss ends in the results with this game's points. */
    @Test
    public void challengeRoundEndsInTheResults()
    {
        load(1, 1, 5);
        assertTrue("no intro panel, only the countdown", pressFiveAndWaitForPlay() < 40);
        assertEquals("challenge starts at level 1", 1, game().level);
        steerUntil(new Player.Condition() { public boolean holds() { return BlinkGameScreen.score >= 2; } }, 300);
        steer(3);
        assertEquals("no goal in challenge mode", 1001, game().screenState);
        BlinkGameScreen.lastTickMillis -= 6000; // GO was more than 5 s ago
        Player.waitUntil(new Player.Condition() { public boolean holds() { return game().screenState != 1001; } }, 100);
        assertEquals(1008, game().screenState);
        final GameplayScreen g = game();
        Player.waitUntil(new Player.Condition() { public boolean holds() { return g.pendingState == 1; } }, 200);
        assertTrue("the results open over the game", g.nextScreen instanceof MainMenuScreen);
        assertEquals("50 % of the time", (g.time + g.timeBonus) * 50 / 100, MainMenuScreen.bestScore);
        assertEquals("the time counts double", 0, g.time % 2);
    }

    /** Passing the end of the bands appends the next level and play goes on. */
    @Test
    public void levelUpAppendsTheNextLevel()
    {
        load(1, 50, 1);
        pressFiveAndWaitForPlay();
        Settings.invincible = true; // cannot lose: only the level-up is looked at
        final GameplayScreen g = game();
        final int end = g.scrollLimit;
        for (int i = 0; i < 30 && g.level == 1; i++)
        {
            if (g.cameraY > end + 100)
            {
                g.cameraY = end + 100; // near the end of level 1 (again if the loop's own step overwrote it)
            }
            Player.frames(1);
        }
        assertEquals(2, g.level);
        assertTrue("bands of level 2 follow", g.scrollLimit < end);
        assertEquals(end + 128, g.scrollOffset);
        assertNotNull(g.walker.meter);
        assertEquals("level-up text", 16, g.walker.meter.hero.textTimer);
        final int y = g.cameraY;
        Player.frames(10);
        assertEquals(1001, g.screenState);
        assertTrue("the channel keeps scrolling", g.cameraY < y - 30);
    }
}
