/*
 * Drives game 2 (GameScreen2) through its round flow with the Player helpers and checks the
 * screen's public fields. It also counts colours in the back buffer the loop last drew. The canvas
 * is booted once and shared by every test. Static settings (Settings.invincible, BlinkGameScreen
 * timing and bonus fields) are changed to force outcomes, and the invincible flag is reset after
 * each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/**
 * The common minigame flow (load, press 5, intro, countdown, play, hit, result, goal) on game 2,
 * GameScreen2: the creature lifts the hero, coins count, flyers kill unless the shield is on.
 */
public class Game2Test
{
    /**
     * Both are plain 24-bit RGB values, because pixels() compares colours with the alpha byte
     * masked off.
     */
    static final int PANEL = 0x203050, HUD = 0x4060ff; // Game.drawPanel fill, placeholder colour of sprite 26

    static GameScreen2 game()
    {
        // Null while loading or another screen is current, so every wait condition tests for null
        // before reading fields.
        return Clock.currentScreen instanceof GameScreen2 ? (GameScreen2) Clock.currentScreen : null;
    }

    static void waitState(final int state, int maxFrames)
    {
        Player.waitUntil(new Player.Condition() {
            public boolean holds() { return game() != null && game().screenState == state; } }, maxFrames);
    }

    static void waitSelect(final int state)
    {
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            // The normal test steps through stateId 500, 6000 and then 18 by pressing FIRE each
            // time.
            return Clock.currentScreen instanceof GameSelectScreen && ((GameSelectScreen) Clock.currentScreen).stateId == state; } }, 300);
    }

    /** Waits for the full loading bar and presses 5, as the "press 5" text asks. */
    static GameScreen2 pressFiveWhenLoaded()
    {
        // stepIndex 9 or more marks a full loading bar; 53 is the MIDP key code of the '5' key.
        Player.waitUntil(new Player.Condition() { public boolean holds() { return game() != null && game().stepIndex >= 9; } }, 300);
        Player.press(53);
        // 1000 is the state that holds the intro panel and then the countdown.
        waitState(1000, 20);
        return game();
    }

    /** Starts game 2 the way the character select does once the mission values are set. */
    static GameScreen2 startGame2(int mode)
    {
        // Boots only when no canvas exists yet, so the tests can run in any order on one running
        // game.
        if (GloftSPB3.canvas == null)
        {
            StartTest.bootToMenu();
        }
        Player.frames(1);
        // Game 2 in the given mode, with goal 3 and start stage 1, the same argument order
        // Game3Test.open uses.
        Player.startMission(2, mode, 3, 1);
        return pressFiveWhenLoaded();
    }

    /** Puts a flyer right in front of the hero (between two frames of the loop). */
    static void flyerAtHero(GameScreen2 g)
    {
        // Running one frame first means the flyer is added between two loop frames, not during
        // one.
        Player.frames(1);
        // The flyer sits 7 px above the hero's last position and 5 px ahead of it, close enough to
        // hit on the next frames.
        EnemyActor a = new EnemyActor(g.player.lastY - 7, 0, 3, 0, 0);
        a.setAnimator(g.stageView, 4);
        a.posX = g.player.lastX + 5;
        g.enemyList.add(a);
    }

    /** Number of pixels of one colour in the frame the loop drew last. */
    static int pixels(int rgb)
    {
        try
        {
            // Clock keeps its 128x128 off-screen image in a private field, read here by reflection
            // from the canvas.
            java.lang.reflect.Field f = Clock.class.getDeclaredField("buffer");
            f.setAccessible(true);
            int[] px = new int[128 * 128];
            ((Image) f.get(GloftSPB3.canvas)).getRGB(px, 0, 128, 0, 0, 128, 128);
            int n = 0;
            for (int i = 0; i < px.length; i++)
            {
                n += (px[i] & 0xffffff) == rgb ? 1 : 0;
            }
            return n;
        }
        catch (Exception e)
        {
            // Turns any reflection failure into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    @After
    public void canLoseAgain()
    {
        // The flag is static, so leaving it set would stop later tests from losing.
        Settings.invincible = false;
    }

    @Test
    public void normalRoundReachesTheGoalAndReturnsToTheLevelSelect()
    {
        if (GloftSPB3.canvas == null)
        {
            StartTest.bootToMenu();
        } else
        {
            Player.frames(1);
            StartTest.toMainMenu();
        }
        GameData2.setValue(GameData.levelCapIndex, 0); // level 0 lists game 2 (goal 3)
        GameData2.selectedGame = 2;
        StartTest.selectItem(5);
        Player.press(Player.FIRE);
        // FIRE moves the select screen on, first to the grid (500), then 6000, then the level list
        // (18), and the last FIRE loads the game.
        waitSelect(500);
        Player.press(Player.FIRE);
        waitSelect(6000);
        Player.press(Player.FIRE);
        waitSelect(18);
        Player.press(Player.FIRE);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return game() != null && game().stepIndex >= 2; } }, 300);
        Player.press(53);
        // With the bar only two steps in, 5 leaves the screen in the loading state 1007.
        assertEquals("5 before the bar is full does nothing", 1007, game().screenState);

        final GameScreen2 g = pressFiveWhenLoaded();
        assertEquals(3, GameData2.goalCount);
        // introTimer counts up to 40; below 40 the goal panel is still shown.
        assertTrue("normal mode opens with the intro panel", g.introTimer < 40);
        Player.frames(10);
        assertTrue("the panel is drawn", pixels(PANEL) > 0);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return g.introTimer >= 40; } }, 60);
        Player.frames(3);
        assertEquals(1000, g.screenState);
        assertEquals("the countdown frame no longer shows the panel", 0, pixels(PANEL));
        assertTrue("the scene and its HUD lie under the countdown", pixels(HUD) > 0);
        waitState(1001, 60);

        Player.press(53);
        // 122 is the hero's resting y, so any smaller y means the creature has lifted it.
        assertTrue("5 launches the creature, which lifts the hero", g.player.lastY < 122);

        Settings.invincible = true;
        // Invincibility keeps stray flyers from ending the round before the coin is collected.
        Player.waitUntil(new Player.Condition() { public boolean holds() { return g.player.lastY == 122; } }, 100);
        Player.frames(1);
        // With goal 3, the score is set to 2, so the one coin placed 30 px ahead completes the
        // goal and gives state 1009.
        g.score = GameData2.goalCount - 1;
        g.pickupList.add(new Pickup(g, g.player.lastX + 30, g.player.lastY - 7, -5, 0, 0));
        waitState(1009, 30);
        assertEquals("the coin counted", GameData2.goalCount, g.score);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return Clock.currentScreen != g; } }, 120);
        // Reaching the goal raises the level cap from 0 to 1 and resets the attempt counter to 1.
        assertEquals("finish(true) raised the level cap", 1, GameData2.getValue(GameData.levelCapIndex));
        assertEquals(1, GameData2.getValue(GameData.attemptIndex));
        Player.waitUntil(new Player.Condition() { public boolean holds() { return Clock.currentScreen instanceof GameSelectScreen; } }, 300);
        assertTrue("back at the level select", GameSelectScreen.inProgress);
    }

    @Test
    public void hitAfterFiveSecondsEndsTheRoundAndStartsTheNextAttempt()
    {
        final GameScreen2 g = startGame2(0);
        g.introTimer = 40;
        waitState(1001, 60);
        Player.frames(5);
        // Moving the last tick 6000 ms back makes GO appear 6 s old, past the 5 s window in which
        // a hit restarts the level.
        BlinkGameScreen.lastTickMillis -= 6000;
        flyerAtHero(g);
        Player.frames(2);
        assertEquals("a hit after 5 s is no retry", 1008, g.screenState);
        assertFalse(g.shouldRetryBlink);
        waitState(1002, 150);
        int distance = g.scrollTotal + g.stageOffset;
        // Integer arithmetic truncates, so for example a distance of 257 gives 10280 / 100 = 102.
        assertEquals("the round is recorded scaled to 40 %", distance * 40 / 100, MainMenuScreen.bestScore);
        waitState(1000, 40);
        assertSame("a normal loss retries in place", g, Clock.currentScreen);
        // The loss moved the attempt counter from 1 to 2.
        assertEquals("advanceStage counted the attempt", 2, GameData2.getValue(GameData.attemptIndex));
        assertTrue("the intro panel shows the attempt again", g.introTimer < 40);
        assertEquals(0, g.scrollTotal);
    }

    @Test
    public void hitWithinFiveSecondsRestartsTheLevelWithTheRetryText()
    {
        final GameScreen2 g = startGame2(0);
        g.introTimer = 40;
        waitState(1001, 60);
        // A nonzero pendingBonus turns the shield on, so the flyer is absorbed and play goes on in
        // 1001.
        BlinkGameScreen.pendingBonus = 120;
        flyerAtHero(g);
        Player.frames(3);
        assertEquals("the shield takes the flyer", 1001, g.screenState);

        BlinkGameScreen.pendingBonus = 0;
        Player.frames(1);
        BlinkGameScreen.pendingBonus = 0;
        flyerAtHero(g);
        Player.frames(2);
        assertEquals("an early hit goes back to the intro", 1000, g.screenState);
        assertTrue("with the retry text", g.shouldRetryBlink);
        assertTrue(g.introTimer < 40);
        // An early hit restarts the level without using an attempt, so the counter stays at 1.
        assertEquals("no attempt is used", 1, GameData2.getValue(GameData.attemptIndex));
        waitState(1001, 100);
        Player.frames(1);
        assertFalse(g.shouldRetryBlink);
        assertTrue("the hero blinks after the retry", g.isRetryActive());
    }

    @Test
    public void challengeRoundRunsUntilTheHeroDiesAndOpensTheResults()
    {
        final GameScreen2 g = startGame2(1);
        assertEquals("challenge mode skips the intro panel", 40, g.introTimer);
        waitState(1001, 60);
        int d = g.scrollTotal;
        Player.frames(10);
        // Ten frames at 2 px each give 20; the test accepts anything from 16 up.
        assertTrue("distance counts at 2 per frame", g.scrollTotal - d >= 16);

        Player.frames(1);
        // Zeroing the countdown and setting phaseIndex 4 between frames makes the screen move
        // straight to stage 2.
        g.countdown = 0;
        g.phaseIndex = 4;
        Player.frames(3);
        assertEquals("the next stage follows without a countdown", 2, g.stage);
        assertEquals(1001, g.screenState);

        Player.frames(5);
        BlinkGameScreen.lastTickMillis -= 6000;
        flyerAtHero(g);
        waitState(1002, 150);
        int distance = g.scrollTotal + g.stageOffset;
        // The results appear as MainMenuScreen set as nextScreen with pendingState 1, while the
        // game itself stays in 1002.
        Player.waitUntil(new Player.Condition() { public boolean holds() { return g.nextScreen instanceof MainMenuScreen; } }, 40);
        assertEquals("the results overlay opens", 1, g.pendingState);
        assertEquals(distance * 40 / 100, MainMenuScreen.bestScore);
        assertEquals(1002, g.screenState);
    }

    @Test
    public void theViewFollowsTheRisingHeroWithoutAJump()
    {
        final GameScreen2 g = startGame2(1);
        waitState(1001, 60);
        Settings.invincible = true;
        // viewStep and heroStep keep the largest one-frame move of the view and of the hero; top
        // keeps the highest point reached, which is the smallest y.
        int view = g.viewY, y = g.player.lastY, top = y, viewStep = 0, heroStep = 0;
        for (int i = 0; i < 40; i++)
        {
            if (i % 4 == 0)
            {
                GloftSPB3.canvas.keyPressed(53); // a creature every fourth frame lifts the hero higher
            }
            else
            {
                GloftSPB3.canvas.keyReleased(53);
            }
            Player.frames(1);
            viewStep = Math.max(viewStep, Math.abs(g.viewY - view));
            heroStep = Math.max(heroStep, Math.abs(g.player.lastY - y));
            view = g.viewY;
            y = g.player.lastY;
            top = Math.min(top, y);
        }
        GloftSPB3.canvas.keyReleased(53);
        assertTrue("the hero rose above 70: " + top, top < 70);
        // The view must never move farther than the hero in a single frame; a larger move would
        // mean the view jumped.
        assertTrue("the view moved " + viewStep + " px in a frame, the hero at most " + heroStep, viewStep <= heroStep);
    }
}
