/*
 * Plays game 2 on the shared MIDlet and checks its results overlay and pause menu by pressing keys
 * and reading their fields. An overlay is found through the current screen's pendingState and
 * nextScreen. Direct edits to game state run inside Player.betweenFrames, so the loop never draws
 * a half-made change. The chain of tests needs a fixed order. a boots and records a challenge
 * score, and b plays on from those results. c quits to the grid and then the menu, d starts a
 * normal game, and e and f use its pause menu. g quits it, h plays again and returns to the menu,
 * and i ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The two overlays game 2 opens over itself: the challenge results (MainMenuScreen) and the pause
 * menu (MainMenuScreen2). The tests run in name order on one MIDlet, each going on from where the
 * one before left the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseResultsTest
{
    static GameScreen2 game()
    {
        // The cast fails unless game 2 is the current screen. Callers use this only while it runs.
        return (GameScreen2) Clock.currentScreen;
    }

    /** The screen open over the game, or null. */
    static BaseScreen2 overlay()
    {
        BaseScreen2 s = Clock.currentScreen;
        // pendingState 1 means nextScreen is drawn over s. Any other value counts as no overlay.
        return s.pendingState == 1 ? s.nextScreen : null;
    }

    static MainMenuScreen2 pauseMenu()
    {
        return (MainMenuScreen2) overlay();
    }

    static void waitFor(Player.Condition c)
    {
        // waitUntil's deadline here is 300 × 100 ms + 2000 ms, which is 32 seconds.
        Player.waitUntil(c, 300);
    }

    /** From the main menu: item 5 (Play) or 4 (Challenge), the grid, the character, game 2 loaded. */
    static void loadGame2(int item)
    {
        StartTest.selectItem(item);
        Player.press(Player.FIRE);
        // Fire is pressed up to 40 times to get past the grid and the character choice until game
        // 2's screen is current.
        Player.pressUntil(Player.FIRE, new Player.Condition() {
            public boolean holds() { return Clock.currentScreen instanceof GameScreen2; } }, 40);
        // stepIndex 9 is the loaded point where the game waits for its start key.
        waitFor(new Player.Condition() { public boolean holds() { return game().stepIndex == 9; } });
    }

    static void playGame2(int item)
    {
        loadGame2(item);
        startGame2();
    }

    static void startGame2()
    {
        Player.press(Player.FIRE); // "press 5" under the loading bar
        // screenState 1001 is running play. Resuming from pause is checked against it too.
        waitFor(new Player.Condition() { public boolean holds() { return game().screenState == 1001; } });
    }

    /** A flyer reaches the hero after the 5-s retry window, at a distance that makes a high score. */
    static MainMenuScreen loseChallengeRound()
    {
        Player.betweenFrames(new Runnable() { public void run() {
            GameScreen2 g = game();
            // A stageOffset of 5000 is the distance behind the high score.
            g.stageOffset = 5000;
            // Moving the last tick back 6000 ms puts the round past the 5-second retry window, so
            // losing ends the round and opens the results.
            BlinkGameScreen.lastTickMillis -= 6000;
            BlinkGameScreen.pendingBonus = 0;
            // The flyer starts at the hero's last y. Event 3 aims it at the hero's last x and at 7
            // less than the hero's last y, and adding it to enemyList lets the game move it.
            EnemyActor flyer = new EnemyActor(g.player.lastY, 0, 0, 0, 0);
            flyer.setAnimator(g.stageView, 8);
            flyer.handleEvent(3, g.player.lastX, g.player.lastY - 7, 0);
            g.enemyList.add(flyer);
        } });
        waitFor(new Player.Condition() { public boolean holds() { return overlay() instanceof MainMenuScreen; } });
        return (MainMenuScreen) overlay();
    }

    static void waitTicks(final MainMenuScreen results)
    {
        // The results ignore keys until tickCount reaches 10.
        waitFor(new Player.Condition() { public boolean holds() { return results.tickCount >= 10; } });
    }

    static void openPause()
    {
        Player.press(Player.SOFT_LEFT);
        assertTrue("the left soft key opens the pause menu", overlay() instanceof MainMenuScreen2);
        assertTrue(BaseScreen2.paused);
    }

    /** Moves the pause cursor to a row and confirms it. */
    static void choose(int row)
    {
        // Down is pressed from wherever the cursor is until the row is reached.
        while (MainMenuScreen2.selectedIndex != row)
        {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
    }

    /** Leaves the grid with its back key and waits for the main menu. */
    static void gridBackToMenu()
    {
        waitFor(new Player.Condition() { public boolean holds() {
            // The grid takes its back key only in stateId 500.
            return Clock.currentScreen instanceof GameSelectScreen && ((GameSelectScreen) Clock.currentScreen).stateId == 500; } });
        Player.press(Player.SOFT_LEFT);
        waitFor(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof MenuScreen2 && Clock.currentScreen.state == 5; } });
    }

    @Test
    public void a_challengeScoreThatRanksIsRecordedSavedAndReadBack()
    {
        StartTest.bootToMenu();
        Player.betweenFrames(new Runnable() { public void run() {
            // A name was entered once and game 2 was played once: Challenge is offered.
            GameData2.setValue(2, 1);
            GameData2.playerName = "ME";
            GameData2.setValue(GameData.gamePlayedIndex + 2, 1);
            MenuScreen2.rebuildMenuItems();
        } });
        playGame2(4);
        assertEquals(1, GameData2.selGameMode);

        MainMenuScreen results = loseChallengeRound();
        // This press falls in the first 10 ticks, so the same results stay open.
        Player.press(Player.FIRE);
        assertSame("keys are ignored for the first 10 ticks", results, overlay());
        waitTicks(results);
        assertEquals("the new score is the best of game 2", 0, results.rank);
        // The score is the best score plus twice the bonus, which ranks first in game 2's table.
        assertEquals(MainMenuScreen.bestScore + 2 * MainMenuScreen.bonus, results.scoreValue);
        final int score = results.scoreValue;
        assertEquals(score, GameData2.scores[0]);
        assertEquals("ME", GameData2.names[0]);

        // A new start reads the saved record.
        Player.betweenFrames(new Runnable() { public void run() {
            // reset clears memory, load reads the saved record, and selectScoreTable(2) fills
            // scores and names from game 2's table.
            GameData2.reset();
            GameData2.load();
            GameData2.selectScoreTable(2);
        } });
        assertEquals(score, GameData2.scores[0]);
        assertEquals("ME", GameData2.names[0]);
        assertEquals("the old best moved down one row", GameData.defaultScores[2][0], GameData2.scores[1]);
    }

    @Test
    public void b_playAgainStartsANewRound()
    {
        final GameScreen2 g = game();
        // Row 0 of the results is preselected. The same GameScreen2 restarts at stage 1 with
        // stageOffset 0.
        Player.press(Player.FIRE); // "Play again"
        assertEquals("the results closed", null, overlay());
        assertSame(g, Clock.currentScreen);
        assertEquals(0, g.stageOffset);
        assertEquals(1, g.stage);
        waitFor(new Player.Condition() { public boolean holds() { return g.screenState == 1001; } });
    }

    @Test
    public void c_quitFromTheResultsAsksThenReturnsToTheGridAndTheScoreIsListed()
    {
        final MainMenuScreen results = loseChallengeRound();
        waitTicks(results);
        // Down moves to Quit. menuState 1 is the question, and selectedMode 1 is No.
        Player.press(Player.DOWN);
        Player.press(Player.FIRE); // "Quit"
        assertEquals("Quit asks", 1, results.menuState);
        assertEquals("No is preselected", 1, MainMenuScreen.selectedMode);
        Player.press(Player.FIRE);
        assertEquals("No stays in the results", 0, results.menuState);
        assertSame(results, overlay());
        // Fire asks again, left moves to Yes, and Fire leaves for the grid.
        Player.press(Player.FIRE);
        Player.press(Player.LEFT);
        Player.press(Player.FIRE);
        waitFor(new Player.Condition() { public boolean holds() { return Clock.currentScreen instanceof GameSelectScreen; } });
        // currentLevel 14 is the challenge grid. g expects 18 for normal play.
        assertEquals("the challenge grid", 14, GameData2.currentLevel);
        gridBackToMenu();

        // Item 13 opens the high-score view (stateId 40000). Right steps through the games, up to
        // 6 presses, until game 2 is shown.
        StartTest.selectItem(13); // High scores
        Player.press(Player.FIRE);
        waitFor(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof GameSelectScreen && ((GameSelectScreen) Clock.currentScreen).stateId == 40000; } });
        Player.pressUntil(Player.RIGHT, new Player.Condition() {
            public boolean holds() { return GameSelectScreen.gameTypes[GameSelectScreen.gameCursor] == 2; } }, 6);
        assertEquals("game 2 lists the new entry", "ME", GameData2.names[0]);
        Player.press(Player.SOFT_LEFT);
        waitFor(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof MenuScreen2 && Clock.currentScreen.state == 5; } });
    }

    @Test
    public void d_pauseAndResumeKeepTheGameAndItsTime()
    {
        playGame2(5);
        // Play after Challenge starts in mode 0.
        assertEquals("Play after a challenge plays the normal rules", 0, GameData2.selGameMode);
        final GameScreen2 g = game();
        openPause();
        int distance = g.scrollTotal;
        int y = g.player.lastY;
        // This is how long ago the last tick was when the pause began.
        long gap = System.currentTimeMillis() - BlinkGameScreen.lastTickMillis;
        // Forty frames at about 70 ms each are roughly 2.8 s. Had that time counted, the gap would
        // grow by about 2800 ms, well over the 1500 allowed.
        Player.frames(40);
        assertEquals("the game is frozen", distance, g.scrollTotal);
        assertEquals(y, g.player.lastY);
        Player.press(Player.SOFT_LEFT); // back = resume
        long gapAfter = System.currentTimeMillis() - BlinkGameScreen.lastTickMillis;
        assertTrue("pause time does not count: " + gap + " -> " + gapAfter, gapAfter - gap < 1500);
        assertEquals(null, overlay());
        assertFalse(BaseScreen2.paused);
        assertSame(g, Clock.currentScreen);
        assertEquals(1001, g.screenState);
        // leftKeyState 1 means the left soft key is the game's pause key again.
        assertEquals("the soft keys are the game's again", 1, Game.leftKeyState);
        Player.frames(5);
        assertTrue("the game runs on", g.scrollTotal > distance);

        // The MIDlet being hidden opens it too; row 0 resumes.
        Clock.midlet.pauseApp();
        Player.frames(2);
        assertTrue(overlay() instanceof MainMenuScreen2);
        choose(0);
        assertEquals(null, overlay());
        assertEquals(1001, g.screenState);
    }

    @Test
    public void e_soundTogglesAndIsSaved()
    {
        openPause();
        // choose(1) is the sound row. Fire on it flips sound, and the flip is saved.
        final boolean on = Game.isSoundEnabled();
        choose(1);
        assertEquals(!on, Game.isSoundEnabled());
        Player.betweenFrames(new Runnable() { public void run() {
            // The stored value is set back to the old setting before load. Reading the flipped
            // value afterwards shows it came from the saved record.
            GameData2.setValue(0, on ? 1 : 0);
            GameData2.load();
        } });
        assertEquals("saved", on ? 0 : 1, GameData2.getValue(0));
        // The cursor is still on the sound row, where right flips sound back.
        Player.press(Player.RIGHT);
        assertEquals(on, Game.isSoundEnabled());
        Player.press(Player.SOFT_LEFT);
        assertEquals(null, overlay());
    }

    @Test
    public void f_helpShowsItsPagesAndReturnsToThePauseMenu()
    {
        openPause();
        // Row 2 opens help as a MenuScreen3 drawn over the pause menu, so overlay() still returns
        // the pause menu.
        choose(2);
        final MainMenuScreen2 pause = pauseMenu();
        assertTrue("help opens over the pause menu", pause.pendingState == 1 && pause.nextScreen instanceof MenuScreen3);
        // View 16 is a general help page. Right moves to the next entry.
        assertEquals(16, pause.nextScreen.state);
        int page = GameData2.selectedOption;
        Player.press(Player.RIGHT);
        assertEquals(page + 1, GameData2.selectedOption);
        // Back closes only help. The pause menu is shown again in state 0 with the game still
        // paused.
        Player.press(Player.SOFT_LEFT); // back
        assertSame("back to the pause menu", pause, overlay());
        assertEquals(0, pause.pendingState);
        assertEquals(0, pause.state);
        assertTrue(BaseScreen2.paused);
        Player.press(Player.SOFT_LEFT);
        assertEquals(null, overlay());
    }

    @Test
    public void g_quitToSelectionAsksThenGoesToTheNormalGrid()
    {
        openPause();
        // Row 3 asks in state 4 with No (subState 1) preselected. Fire on No returns to state 0.
        choose(3);
        assertEquals("Quit to selection asks", 4, pauseMenu().state);
        assertEquals("No is preselected", 1, MainMenuScreen2.subState);
        Player.press(Player.FIRE);
        assertEquals("No stays in the pause menu", 0, pauseMenu().state);
        // Fire asks again, left picks Yes, and Fire goes to the grid.
        Player.press(Player.FIRE);
        Player.press(Player.LEFT);
        Player.press(Player.FIRE);
        waitFor(new Player.Condition() { public boolean holds() { return Clock.currentScreen instanceof GameSelectScreen; } });
        // currentLevel 18 is the normal grid, since d started normal play. The pause flag is
        // cleared on leaving.
        assertEquals("the grid of normal play", 18, GameData2.currentLevel);
        assertFalse(BaseScreen2.paused);
        gridBackToMenu();
    }

    @Test
    public void h_mainMenuAsksThenGoesToTheMenuNotTheBoot()
    {
        loadGame2(5);
        // During loading, neither the soft key nor pauseApp opens the pause menu.
        Player.press(Player.SOFT_LEFT);
        Clock.midlet.pauseApp();
        Player.frames(2);
        assertEquals("no pause menu while loading", null, overlay());
        startGame2();
        openPause();
        // Row 4 asks in state 3. Yes leads to the menu screen.
        choose(4);
        assertEquals("Main menu asks", 3, pauseMenu().state);
        assertEquals(1, MainMenuScreen2.subState);
        Player.press(Player.LEFT);
        Player.press(Player.FIRE);
        waitFor(new Player.Condition() { public boolean holds() { return Clock.currentScreen instanceof MenuScreen2; } });
        // State 0 would be the boot sequence. The menu instead reaches its rows (5) directly.
        assertNotEquals("no boot sequence", 0, Clock.currentScreen.state);
        waitFor(new Player.Condition() { public boolean holds() { return Clock.currentScreen.state == 5; } });
    }

    @Test
    public void i_exitAsksThenEndsTheMidlet()
    {
        playGame2(5);
        openPause();
        // Row 5 is Exit, asked in state 5.
        choose(5);
        assertEquals("Exit asks", 5, pauseMenu().state);
        assertEquals(1, MainMenuScreen2.subState);
        Player.press(Player.LEFT);
        // Player.press would wait for frames after the release. No frames come once the MIDlet
        // ends, so the key is only pressed.
        GloftSPB3.canvas.keyPressed(Player.FIRE);
        // waitUntil reads the condition when the loop stops even without a new frame.
        Player.waitUntil(new Player.Condition() { public boolean holds() { return !Clock.running; } }, 20);
    }
}
