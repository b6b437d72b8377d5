/*
 * Drives game 5 through the running frame loop. boot reaches the main menu once per JVM, launch
 * sets the mission through Player.startMission, and startOnFive waits out loading before pressing
 * 5 and waiting for state 1001. drop, fruitAway and fruitOnCatcher write straight into
 * GameScreen's parallel drop arrays, so a test can place a fruit or bomb where it will be caught
 * or missed. letFruitFall keeps pressing 5 until play ends. Statics such as Settings.invincible
 * and BlinkGameScreen.score are shared by all tests, so each test sets what it relies on and the
 * @After method turns invincibility off again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Game 5 (GameScreen): the runner with the trailing catchers and the falling fruit, in normal and
 * challenge mode, as Clock.loadLevel(5) creates it.
 */
public class Game5Test
{
    /**
     * Set after the first bootToMenu, so later tests in the same JVM reuse the running game;
     * nothing resets it.
     */
    private static boolean booted;

    static GameScreen game()
    {
        // Null while any other screen is current, so every condition below checks for null before
        // reading a field.
        return Clock.currentScreen instanceof GameScreen ? (GameScreen) Clock.currentScreen : null;
    }

    static GameSelectScreen select()
    {
        return Clock.currentScreen instanceof GameSelectScreen ? (GameSelectScreen) Clock.currentScreen : null;
    }

    static void boot()
    {
        if (!booted)
        {
            StartTest.bootToMenu();
            booted = true;
        }
    }

    /**
     * state must be final because the anonymous Condition reads it; callers assert the state
     * afterwards where the outcome matters.
     */
    static void waitState(final int state, int maxFrames)
    {
        Player.waitUntil(new Player.Condition() {
            public boolean holds() { return game() != null && game().screenState == state; } }, maxFrames);
    }

    /** Waits for the loading screen's "press 5", presses 5 and waits for the play state. */
    static void startOnFive()
    {
        Player.waitUntil(new Player.Condition() {
            // Waits for loading to reach step 9; the assertion that follows then checks the screen
            // is still in 1007, so nothing began before the key.
            public boolean holds() { return game() != null && game().stepIndex == 9; } }, 200);
        assertEquals("loading waits for 5", 1007, game().screenState);
        // 53 is the character code of the digit 5, the key that starts the round.
        Player.press(53);
        waitState(1001, 200);
    }

    /** Starts game 5 the way the level select (normal) or the grid (challenge) does. */
    static void launch(int mode, int goal, int stage)
    {
        boot();
        // A previous test may have left these shared flags set, so both are cleared before the
        // mission starts.
        Settings.invincible = false;
        BlinkGameScreen.shouldRetryBlink = false;
        Player.startMission(5, mode, goal, stage);
        startOnFive();
    }

    /** Puts a fruit (or bomb, type 6) into a free drop slot, falling at (x, y). */
    static int drop(GameScreen g, int type, int lives, int x, int y)
    {
        // Advances one frame before writing, so the free-slot search sees the arrays after that
        // frame.
        Player.frames(1);
        int i = 0;
        // Takes the first inactive slot with no bound check, so at least one slot must be free or
        // the index runs past the arrays and throws.
        while (g.dropActive[i])
        {
            i++;
        }
        g.dropType[i] = type;
        g.dropState[i] = 0;
        g.dropLives[i] = lives;
        g.dropFrame[i] = 0;
        // Current and start positions are both (x, y), with zero offset and no sideways speed.
        g.dropX[i] = g.dropStartX[i] = x;
        g.dropY[i] = g.dropStartY[i] = y;
        g.dropOffsetX[i] = g.dropOffsetY[i] = 0;
        g.dropSpeedX[i] = 0;
        g.dropSpeedY[i] = 300;
        g.dropGravity[i] = 50;
        g.dropDescending[i] = true;
        g.dropRight[i] = true;
        g.dropCount++;
        // The slot is marked active only after every field is filled and dropCount is raised.
        g.dropActive[i] = true;
        return i;
    }

    /** A fruit just above the floor, as far as the field allows from both catchers. */
    static int fruitAway(GameScreen g, int lives)
    {
        // Keeps the x whose distance to the nearer catcher is largest; ties keep the earlier x.
        // Example: with playerX 30 and secondX 90, x 10 scores 20 and x 58 scores min(28, 32) =
        // 28; x 62 and x 118 also score 28 but only tie, so 58 is kept.
        int best = 10;
        for (int x = 10; x <= 118; x += 4)
        {
            if (gap(g, x) > gap(g, best))
            {
                best = x;
            }
        }
        // Type 25 at floorY - 2; lives goes straight into dropLives.
        return drop(g, 25, lives, best, g.floorY - 2);
    }

    private static int gap(GameScreen g, int x)
    {
        return Math.min(Math.abs(x - g.playerX), Math.abs(x - g.secondX));
    }

    /**
     * Plays badly: 5 reverses the runner every few frames, so the trailing catchers stay where
     * they are and the fruit is left to fall, until the round ends.
     */
    static void letFruitFall(int maxPresses)
    {
        Player.pressUntil(53, new Player.Condition() { public boolean holds() {
            return game().screenState != 1001; } }, maxPresses);
    }

    /** A fruit at the first catcher's hands. */
    static int fruitOnCatcher(GameScreen g)
    {
        // Type 34 with 3 lives, at the first catcher's x and 4 above groundY.
        return drop(g, 34, 3, g.playerX, GameScreen.groundY - 4);
    }

    @After
    public void canLoseAgain()
    {
        Settings.invincible = false;
    }

    @Test
    public void pickedInTheGridItIsPlayedToTheMissionGoal()
    {
        boot();
        // Any screen other than MenuScreen2 is left for the main menu before item 5 is picked.
        if (!(Clock.currentScreen instanceof MenuScreen2))
        {
            StartTest.toMainMenu();
        }
        StartTest.selectItem(5);
        Player.press(Player.FIRE);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return select() != null && select().stateId == 500; } }, 300);
        Player.pressUntil(Player.UP, new Player.Condition() { public boolean holds() {
            // Moves up until the grid cursor is on game 5, pressing at most 4 times.
            return GameSelectScreen.gameIds[GameSelectScreen.gameCursor] == 5; } }, 4);
        Player.press(Player.FIRE);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return select() != null && select().stateId == 6000; } }, 100);
        Player.press(Player.FIRE);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return select() != null && GameSelectScreen.inProgress && select().stateId == 18; } }, 300);
        Player.pressUntil(Player.LEFT, new Player.Condition() { public boolean holds() {
            // Moves left to level 0, pressing at most 6 times; the first assertion below checks
            // that this mission plays game 5.
            return GameSelectScreen.level == 0; } }, 6);
        Player.press(Player.FIRE);
        startOnFive();

        GameScreen g = game();
        assertEquals("mission level 0 plays game 5", 5, GameData2.currentLevel);
        assertEquals("starts at the mission's start level", GameData2.startStage, g.level);
        assertEquals(4, GameData2.goalCount);
        // Invincible so the round cannot be lost, and one catch short of the goal, so a single
        // catch wins.
        Settings.invincible = true;
        BlinkGameScreen.score = GameData2.goalCount - 1;
        fruitOnCatcher(g);
        waitState(1009, 20);
        assertEquals(GameData2.goalCount, BlinkGameScreen.score);
        // After the win, play returns to the level select with a mission in progress.
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return select() != null && GameSelectScreen.inProgress; } }, 150);
        assertEquals("a win starts the next mission at attempt 1", 1, GameData2.getValue(GameData.attemptIndex));
    }

    @Test
    public void aLossAfterFiveSecondsShowsTheResultAndTheNextAttempt()
    {
        // Normal mode with goal 99, so reaching the goal cannot end the round, at mission level 2.
        launch(0, 99, 2);
        Settings.invincible = true; // the 5 s pass without a loss
        Player.frames(80);
        Settings.invincible = false;
        // A one-life fruit as far from both catchers as the field allows, so letting it fall loses
        // the round.
        fruitAway(game(), 1);
        letFruitFall(10);
        // A loss after the first seconds gives state 1008 with no retry blink, unlike the early
        // loss in the next test.
        assertEquals(1008, game().screenState);
        assertFalse(game().shouldRetryBlink);
        waitState(1002, 80);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return game().screenState == 1000; } }, 60);
        assertEquals("advanceStage: the next attempt", 2, GameData2.getValue(GameData.attemptIndex));
        assertEquals("the same mission level again", 2, game().level);
        assertEquals(0, BlinkGameScreen.score);
        assertEquals("the intro panel shows the attempt", true, game().introTimer < 40);
        waitState(1001, 120);
    }

    @Test
    public void aFruitThatLandsThreeTimesWithinFiveSecondsRestartsTheLevel()
    {
        launch(0, 99, 1);
        GameScreen g = game();
        // Three lives: the loop records whether a landing took a life while play went on.
        int i = fruitAway(g, 3);
        boolean landedAndPlaying = false;
        for (int n = 0; n < 10 && g.screenState == 1001; n++)
        {
            Player.press(53);
            landedAndPlaying |= g.dropLives[i] < 3 && g.dropLives[i] > 0 && g.screenState == 1001;
        }
        assertTrue("a landing alone does not end the round", landedAndPlaying);
        // The early loss goes straight back to 1000 with the retry flag, and the attempt count
        // stays at 1.
        waitState(1000, 10);
        assertTrue("retry text 241 instead of the title", BlinkGameScreen.shouldRetryBlink);
        assertEquals("no attempt used", 1, GameData2.getValue(GameData.attemptIndex));
        assertEquals(1, g.level);
        waitState(1001, 120);
        assertTrue("the runner blinks for 5 s", g.isRetryActive());
        assertFalse(BlinkGameScreen.shouldRetryBlink);
    }

    @Test
    public void challengeStartsAtLevelOneWithoutGoalAndABombOpensTheResults()
    {
        // Challenge mode asks for stage 7; the assertion shows the game starts at level 1
        // regardless.
        launch(1, 1, 7);
        GameScreen g = game();
        assertEquals("challenge always starts at level 1", 1, g.level);
        Settings.invincible = true;
        int caught = BlinkGameScreen.score;
        int points = g.roundPoints;
        fruitOnCatcher(g);
        Player.frames(3);
        assertEquals(caught + 1, BlinkGameScreen.score);
        assertEquals("a catch at level 1 is 10 points, doubled", points + 20, g.roundPoints);
        Player.frames(80);
        assertEquals("no goal in challenge mode", 1001, g.screenState);
        Settings.invincible = false;
        // Type 6 is the bomb, dropped on the runner's own position with invincibility off.
        drop(g, 6, 1, g.heroX, g.heroY);
        waitState(1008, 10);
        assertEquals("a bomb's death animation", 27, g.deathAnim);
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return game() != null && game().nextScreen instanceof MainMenuScreen; } }, 150);
        // The full roundPoints, not a share of them, becomes the results screen's best score, and
        // the catch count becomes its bonus.
        assertEquals("game 5 counts its points in full", g.roundPoints, MainMenuScreen.bestScore);
        assertEquals(BlinkGameScreen.score, MainMenuScreen.bonus);
    }

    @Test
    public void fourAndSixTurnTheRunnerAndFiveReversesIt()
    {
        launch(0, 99, 1);
        Settings.invincible = true;
        GameScreen g = game();
        assertEquals("runs right from the start", 1, g.motion);
        // 54 and 52 are the codes of digits 6 and 4; motion 1 runs right and 2 runs left, as the
        // heroRawX check confirms.
        Player.press(54);
        assertEquals("6 while running right changes nothing", 1, g.motion);
        Player.press(52);
        assertEquals(2, g.motion);
        Player.frames(4);
        int x = g.heroRawX;
        Player.frames(2);
        assertTrue("runs left", g.heroRawX < x);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return game().facing == 0; } }, 20);
        assertEquals("runner on the bottom", GameScreen.groundY - 8, g.heroY);
        // 5 reverses from left back to right; 4 then 6 leaves motion at 1 again.
        Player.press(53);
        assertEquals(1, g.motion);
        Player.press(52);
        Player.press(54);
        assertEquals(1, g.motion);
    }

    @Test
    public void theLevelEndsWithItsTimeAndPlayGoesOn()
    {
        launch(0, 99, 2);
        Settings.invincible = true;
        GameScreen g = game();
        assertEquals(480, g.stageLength);
        BlinkGameScreen.score = 2;
        // Two frames before stageLength, so the level ends almost at once: level 2 is 480 long and
        // level 3 is 594.
        g.spawnTimer = g.stageLength - 2;
        Player.waitUntil(new Player.Condition() { public boolean holds() { return game().level == 3; } }, 20);
        assertEquals("the next row of the level table", 594, g.stageLength);
        assertEquals(1001, g.screenState);
        assertEquals("catches are kept", 2, BlinkGameScreen.score);
    }
}
