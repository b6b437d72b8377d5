/*
 * Plays game 11 through the real canvas. Each test starts from the main menu with default saved
 * data, starts a mission or a challenge, then waits frame by frame on TowerScene fields and taps 5
 * to make walkers jump. Helpers find the walker nearest the top unit, wait until it is within a
 * pixel range and tap; others shift the clock back or skip to the last wave to force a loss or the
 * end of a round. The assertions cover stacking, points, gauge lean, narrowing rounds and the flow
 * from results to GameData2 and the menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Game 11, TowerScene: animals walk in at the foot of the tower and jump onto it on 5. Played
 * with the keys a player presses, through the screen Clock.loadLevel(11) creates.
 */
public class Game11Test
{
    /**
     * The key codes are the character codes of the digits 2, 4, 5, 6 and 8.
     */
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    static TowerScene tower()
    {
        // This is null while any other screen is current, so the wait conditions check it before
        // reading fields.
        return Clock.currentScreen instanceof TowerScene ? (TowerScene) Clock.currentScreen : null;
    }

    @Before
    public void toMenuWithDefaults()
    {
        // The game boots only once, and later tests reuse the same canvas.
        if (GloftSPB3.canvas == null)
        {
            StartTest.bootToMenu();
        }
        // Saving the defaults makes each test start from the same record, with the attempt counter
        // at 1.
        GameData2.reset();
        GameData2.save(false);
        Settings.invincible = false;
    }

    @After
    public void canLoseAgain()
    {
        // Clearing the flag here also covers a test that failed before it could clear the flag
        // itself.
        Settings.invincible = false;
    }

    /** Waits for the game's loading to end, presses 5 and waits for the countdown's end. */
    static TowerScene pressFiveAndPlay()
    {
        Player.waitUntil(new Player.Condition() {
            // stepIndex 9 is treated as the end of loading; the wait lasts at most 300 frames.
            public boolean holds() { return tower() != null && tower().stepIndex == 9; } }, 300);
        final TowerScene t = tower();
        assertEquals("loading waits for 5", 1007, t.screenState);
        Player.press(KEY_5);
        Player.waitUntil(new Player.Condition() {
            // After the press the scene must reach 1000 within 20 frames.
            public boolean holds() { return t.screenState == 1000; } }, 20);
        return t;
    }

    static void waitState(final TowerScene t, final int state, int frames)
    {
        Player.waitUntil(new Player.Condition() {
            public boolean holds() { return t.screenState == state; } }, frames);
    }

    /** Normal mode, the mission as the level select applies it (menus-and-saves.md section 7). */
    static TowerScene startMission(int goalCount, int startStage)
    {
        return startMission(goalCount, startStage, false);
    }

    /** skipIntro: the panel's 40 ticks are cut short (rule tests). */
    static TowerScene startMission(int goalCount, int startStage, boolean skipIntro)
    {
        // Applies game 11's mission with the given goal and start level, the way the level select
        // does.
        Player.startMission(11, 0, goalCount, startStage);
        TowerScene t = pressFiveAndPlay();
        assertTrue("normal mode shows the intro panel", t.introTimer < 40);
        if (skipIntro)
        {
            // Setting the timer to its end value cuts the intro panel short.
            t.introTimer = 40;
        }
        // 1001 is the play state in which walkers come in and 5 takes effect.
        waitState(t, 1001, 200);
        return t;
    }

    /** The walker 5 makes jump: the walking animal nearest to the top unit, or -1. */
    static int nearestWalker(TowerScene t)
    {
        int best = -1;
        for (int i = 0; i < 12; i++)
        {
            // Only walkers that are alive and walking (state 0) count. The comparison is strict,
            // so of two walkers at the same distance the lower index is kept.
            if (t.enemyAlive[i] && t.enemyState[i] == 0 && (best < 0
                    || Math.abs(t.enemyCol[i] - t.unitX[t.currentUnit]) < Math.abs(t.enemyCol[best] - t.unitX[t.currentUnit])))
            {
                best = i;
            }
        }
        return best;
    }

    /** Offset of a walker from the top unit (positive: right of it). */
    static int offset(TowerScene t, int i)
    {
        return t.enemyCol[i] - t.unitX[t.currentUnit];
    }

    /**
     * Waits until the nearest walker, not a flyer, is between min and max px from the top unit
     * (either side), then taps 5; returns that walker.
     */
    static int jumpAt(final TowerScene t, final int min, final int max)
    {
        final int[] found = {-1};
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            int i = nearestWalker(t);
            // The tap waits for play, phase 0 and a walker on foot, so 5 is pressed only when a
            // jump can start.
            if (t.screenState == 1001 && t.phase == 0 && i >= 0 && t.enemyFlying[i] == 0
                    && Math.abs(offset(t, i)) >= min && Math.abs(offset(t, i)) <= max)
            {
                found[0] = i;
                return true;
            }
            return false;
        } }, 200);
        // Pressing and releasing one frame apart makes a single tap.
        GloftSPB3.canvas.keyPressed(KEY_5);
        Player.frames(1);
        GloftSPB3.canvas.keyReleased(KEY_5);
        // found[0] stays -1 unless the condition held.
        return found[0];
    }

    /** Jumps the nearest walker when it is right below the top unit; waits for it to land. */
    static void catchCentred(final TowerScene t)
    {
        // The points are read before the jump, so any change marks the landing; a topple (phase 2)
        // also ends the wait.
        final int points = t.roundPoints;
        jumpAt(t, 0, 3);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return t.roundPoints != points || t.phase == 2; } }, 30);
    }

    /** The 5 s after GO are over: a topple is a loss, not a retry (as if played that long). */
    static void fiveSecondsLater()
    {
        // Moving the last tick time back by 6000 ms makes more than 5 s appear to have passed
        // since GO.
        BlinkGameScreen.lastTickMillis -= 6000;
    }

    @Test
    public void normalRoundReachesTheGoalAndOpensTheLevelSelect()
    {
        Settings.invincible = true; // the debug "cannot lose" flag: a missed walker keeps the tower up
        final TowerScene t = startMission(2, 3);
        assertEquals("the mission's start level", 3, t.level);
        assertEquals(3, t.round);
        // A negative scroll offset is what the assertion takes as the pickup rows lying above the
        // ground.
        assertTrue("pickup rows (219-222) lie above the ground, the next set higher up", t.scrollOffset < -100);
        int pickups = activeSlots(t);
        assertTrue(pickups > 5);

        // With a goal of 2, one more touched pickup reaches it.
        BlinkGameScreen.score = 1; // one pickup short of the goal
        catchCentred(t);
        assertEquals("a centred catch: +10", 10, t.roundPoints);
        assertEquals(2, t.unitCount);
        assertEquals("no lean", 64, t.aimX);
        assertTrue("rows are not placed again while the tower is low", activeSlots(t) <= pickups);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            // Catches keep coming until the state leaves play; the check stops at 12 units.
            if (t.screenState == 1001 && t.phase == 0 && t.unitCount < 12)
            {
                catchCentred(t);
            }
            return t.screenState != 1001; } }, 1500);
        assertEquals("jumping animals touched two pickups: goal", 1009, t.screenState);
        assertEquals(2, BlinkGameScreen.score);

        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof GameSelectScreen; } }, 300);
        assertTrue("GameData2.finish(true) opens the level select", GameSelectScreen.inProgress);
        // finish restores attempt 1 and saves it before the level select opens.
        assertEquals(1, GameData2.getValue(GameData.attemptIndex));
    }

    static int activeSlots(TowerScene t)
    {
        int n = 0;
        for (int i = 0; i < t.slotCount; i++)
        {
            if (t.slotActive[i])
            {
                n++;
            }
        }
        return n;
    }

    @Test
    public void normalLossAfterFiveSecondsShowsTheResultAndPlaysTheMissionAgain()
    {
        final TowerScene t = startMission(50, 2);
        fiveSecondsLater();
        // With no jump, the first walker reaches the edge and sets phase 2.
        Player.waitUntil(new Player.Condition() { public boolean holds() { return t.phase == 2; } }, 100);
        assertEquals("a walker reached the edge unjumped: the tower topples", 1001, t.screenState);
        waitState(t, 1002, 40);
        // The result screen still reads attempt 1; the increase comes only when the mission
        // restarts.
        assertEquals("the result title of a first attempt", 1, GameData2.getValue(GameData.attemptIndex));
        waitState(t, 1000, 40);
        assertEquals("GameData2.advanceStage(false): second attempt", 2, GameData2.getValue(GameData.attemptIndex));
        assertSame(t, Clock.currentScreen);
        assertEquals("the mission again from its start level", 2, t.level);
        assertFalse(BlinkGameScreen.shouldRetryBlink);
        assertTrue("with its intro", t.introTimer < 40);
        assertEquals(0, BlinkGameScreen.score);
        assertEquals(0, t.roundPoints);
    }

    @Test
    public void earlyLossRestartsTheLevelWithTheRetryText()
    {
        final TowerScene t = startMission(50, 2);
        final boolean[] result = {false};
        // A jump 25 to 200 px away from the top unit cannot land on it.
        jumpAt(t, 25, 200); // a walker far from the tower: it misses and lies on the ground
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            result[0] |= t.screenState == 1002;
            // The flag records whether the result state 1002 ever appeared before the restart at
            // 1000.
            return t.screenState == 1000; } }, 60);
        assertFalse("no result", result[0]);
        assertTrue("the intro shows the retry text (241)", BlinkGameScreen.shouldRetryBlink);
        assertEquals("the same level", 2, t.level);
        assertEquals("no attempt used", 1, GameData2.getValue(GameData.attemptIndex));
        assertEquals(1, t.unitCount);
        assertEquals(0, t.phase);
        waitState(t, 1001, 200);
        assertTrue("the walkers blink for 5 s", t.isRetryActive());
        assertFalse(BlinkGameScreen.shouldRetryBlink);
    }

    @Test
    public void challengeFromTheGridRunsWithoutGoalAndEndsInTheResults()
    {
        // These values make the main menu list Challenge; rebuildMenuItems reads them again.
        GameData2.setValue(2, 1); // a name was entered
        GameData2.setValue(GameData.gamePlayedIndex + 2, 1); // a game was played: Challenge is listed
        MenuScreen2.rebuildMenuItems();
        GameData2.goalCount = 0;  // left from an earlier mission: challenge has no goal
        GameData2.startStage = 4;
        GameData2.selectedGame = 2; // the session values of a fresh start
        GameSelectScreen.charCursor = 0;
        StartTest.toMainMenu();
        // Item 4 of the rebuilt menu opens the game grid.
        StartTest.selectItem(4);
        Player.press(Player.FIRE);
        waitGrid(500);
        Player.press(KEY_2);
        Player.press(KEY_4);
        Player.press(KEY_4);
        assertEquals("up, left, left: the tower", 11, GameSelectScreen.gameIds[GameSelectScreen.gameCursor]);
        Player.press(KEY_5);
        // The grid reaches state 6000 after the game is chosen, where 5 starts it.
        waitGrid(6000);
        Player.press(KEY_5);

        TowerScene t = pressFiveAndPlay();
        assertEquals(1, GameData2.selGameMode);
        assertEquals(11, GameData2.currentLevel);
        assertEquals("challenge starts at level 1", 1, t.level);
        assertEquals("no intro panel", 40, t.introTimer);
        waitState(t, 1001, 100);
        catchCentred(t);
        assertEquals("a centred catch counts twice", 20, t.roundPoints);
        assertEquals("no goal", 1001, t.screenState);

        fiveSecondsLater();
        jumpAt(t, 30, 200);
        waitState(t, 1002, 100);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return tower().nextScreen instanceof MainMenuScreen; } }, 40);
        assertEquals("the results open over the game", 1, t.pendingState);
        // In the assertion, best is half of the 20 points scored.
        assertEquals("best: this game's 50 % of the points", 10, MainMenuScreen.bestScore);
        assertEquals("bonus: the pickups (a jump may touch one more)", BlinkGameScreen.score, MainMenuScreen.bonus);
    }

    static void waitGrid(final int state)
    {
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof GameSelectScreen && ((GameSelectScreen) Clock.currentScreen).stateId == state; } }, 300);
    }

    /** The wave table's last wave of the round ends on the next tick. */
    static void endRound(TowerScene t)
    {
        // Placing the last wave at its final tick ends the round on the next update; tickCount is
        // set to 25 along with it.
        t.tickCount = 25;
        t.waveIndex = t.waveCount - 1;
        t.waveType = t.waveRows[t.waveIndex];
        t.waveTick = t.waveTable[t.waveType][1];
    }

    @Test
    public void eachRoundNarrowsTheGaugeAndALeaningTowerFalls()
    {
        final TowerScene t = startMission(50, 1, true);
        endRound(t);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return t.round == 2; } }, 5);
        assertEquals("straight back to play", 1001, t.screenState);
        assertEquals("the gauge narrows by 5", 35, t.powerLevel);
        assertEquals(0, t.phase);
        // The gauge display catches up with powerLevel within 20 frames.
        Player.waitUntil(new Player.Condition() { public boolean holds() { return t.aimGauge.getValue(0) == 35; } }, 20);

        fiveSecondsLater();
        // A lean of 33 fits a gauge of 35 but not the 30 it narrows to next, so the next round
        // clamps it to 30 and topples the tower.
        t.aimX = t.centerX - 33; // leaning left within the gauge
        endRound(t);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return t.round == 3; } }, 5);
        assertEquals(30, t.powerLevel);
        assertEquals("the narrower gauge leaves the lean outside: the tower topples", 2, t.phase);
        assertEquals(t.centerX - 30, t.aimX);
    }

    @Test
    public void offCentreCatchLeansTheGaugeAndOnePastItTopplesTheTower()
    {
        final TowerScene t = startMission(50, 1, true);
        int before = t.unitX[t.currentUnit];
        // An offset of 9 to 13 px makes an off-centre catch worth 5 points.
        final int i = jumpAt(t, 9, 13);
        final int col = t.enemyCol[i];
        Player.waitUntil(new Player.Condition() { public boolean holds() { return t.unitCount == 2 || t.phase == 2; } }, 30);
        assertEquals("caught: the new top unit", 2, t.unitCount);
        assertEquals(col, t.unitX[t.currentUnit]);
        assertEquals("off-centre: +5", 5, t.roundPoints);
        // An offset of 10 px moves aimX from 64 to 84.
        assertEquals("the lean moves by twice the offset", 64 + 2 * (col - before), t.aimX);
        assertEquals(0, t.phase);

        fiveSecondsLater();
        final int[] side = {0};
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            int w = nearestWalker(t);
            // lean toward the side the next walker comes from, up to 4 px inside the gauge
            if (w >= 0 && t.enemyFlying[w] == 0 && Math.abs(offset(t, w)) > 20)
            {
                side[0] = offset(t, w) > 0 ? 1 : -1;
                // A 36 px lean against a gauge of 40; the next off-centre catch, 9 to 13 px out,
                // adds at least 18 and passes the end.
                t.aimX = t.centerX + side[0] * 36;
                return true;
            }
            return false; } }, 100);
        jumpAt(t, 9, 13);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return t.phase == 2; } }, 30);
        assertEquals("caught, then fell", 3, t.unitCount);
        assertEquals("the lean stops at the gauge's end", t.centerX + side[0] * 40, t.aimX);
    }

    @Test
    public void aGrabbedFlyerTopplesTheTower()
    {
        final TowerScene t = startMission(50, 1, true);
        fiveSecondsLater();
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            int w = nearestWalker(t);
            if (w >= 0 && Math.abs(offset(t, w)) <= 3)
            {
                // Marking the walker as a flyer just before the tap makes the jump reach a flyer.
                t.enemyFlying[w] = 1; // a flyer passes over the tower
                return true;
            }
            return false; } }, 100);
        // Tapped directly, since jumpAt never taps while the nearest walker flies.
        GloftSPB3.canvas.keyPressed(KEY_5);
        Player.frames(1);
        GloftSPB3.canvas.keyReleased(KEY_5);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return t.phase == 2; } }, 30);
        assertEquals("not stacked", 1, t.unitCount);
        assertEquals(0, t.roundPoints);
    }

    @Test
    public void playAgainFromTheChallengeResultsStartsOverAtLevelOne()
    {
        // Mode 1 with game 11 starts a challenge without going through the menus.
        GameData2.selGameMode = 1;
        GameData2.selectedGame = 11;
        Clock.startStage(11, false);
        final TowerScene t = pressFiveAndPlay();
        waitState(t, 1001, 100);
        endRound(t);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return t.round == 2; } }, 5);
        catchCentred(t);
        assertEquals(20, t.roundPoints);
        fiveSecondsLater();
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return t.nextScreen instanceof MainMenuScreen; } }, 200);
        Player.frames(12); // the results take keys after 10 ticks
        Player.press(KEY_5); // "Play again" is preselected
        // Play again closes the results at once, so nextScreen is null on the next check.
        assertNull("the results close", t.nextScreen);
        assertEquals(1000, t.screenState);
        assertEquals("start over: level 1", 1, t.level);
        assertEquals(1, t.round);
        assertEquals("points from zero", 0, t.roundPoints);
        assertEquals(0, BlinkGameScreen.score);
        assertEquals(1, t.unitCount);
        waitState(t, 1001, 100);
    }

    /**
     * Twelve units 12 px apart (as off-centre catches stack them) with the lowest still in view
     * when the full slots are compacted: the next catch still finds a slot.
     */
    @Test
    public void aTowerOfTwelveUnitsInViewTakesTheNextCatch()
    {
        final TowerScene t = startMission(50, 1, true);
        Player.betweenFrames(new Runnable() { public void run() {
            // Each unit sits 12 px above the one below, all in unit 0's column.
            for (int i = 1; i < 12; i++)
            {
                t.unitActive[i] = true;
                t.unitX[i] = t.unitX[0];
                t.unitY[i] = t.unitY[0] - 12 * i;
            }
            t.unitCount = 12;
            t.currentUnit = 11;
            t.viewY = 65 - t.unitY[11]; // the top unit at screen y 65, the lowest at 197
        } });
        Player.frames(1);
        // One frame of play compacts the full slots, leaving 11 units and a free slot.
        assertEquals("compaction frees the lowest slot", 11, t.unitCount);
        int top = t.unitY[t.currentUnit];
        catchCentred(t);
        assertEquals(12, t.unitCount);
        // The new top unit sits 12 px above the old one.
        assertEquals("the catch is the new top unit", top - 12, t.unitY[t.currentUnit]);
    }
}
