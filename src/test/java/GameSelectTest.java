/*
 * Drives GameSelectScreen from the main menu with the same key presses a player would use. The
 * @Before method resets saved data to first-run defaults, saves them and returns to the main menu,
 * so every test starts from the same grid cursor, character and level cap. Tests that need more
 * unlocked write values into GameData2 before opening a screen. openGrid and openHighScores enter
 * through a menu item id and wait for the screen's state id, 500 for the grid and 40000 for the
 * high scores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Game selection: the grid, the character select, the level select with its level-up banner and
 * the high-score viewer, played from the main menu with the keys a player presses.
 */
public class GameSelectTest
{
    /**
     * Character codes of the digits 2, 4, 5, 6 and 8 on the keypad.
     */
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    static GameSelectScreen select()
    {
        return Clock.currentScreen instanceof GameSelectScreen ? (GameSelectScreen) Clock.currentScreen : null;
    }

    /**
     * Waits up to 300 frames for the selection screen to reach the state; callers assert
     * afterwards where it matters.
     */
    static void waitState(final int state)
    {
        Player.waitUntil(new Player.Condition() {
            public boolean holds() { return select() != null && select().stateId == state; } }, 300);
    }

    static void waitScreen(final Class<?> c)
    {
        Player.waitUntil(new Player.Condition() {
            public boolean holds() { return c.isInstance(Clock.currentScreen); } }, 400);
    }

    /** Each test starts at the main menu with the saved defaults (first run). */
    @Before
    public void toMenuWithDefaults()
    {
        // Boots only when no canvas exists yet, that is, in the first test run in this JVM.
        if (GloftSPB3.canvas == null)
        {
            StartTest.bootToMenu();
        }
        // reset followed by save writes the defaults, so saved values from an earlier test do not
        // carry over.
        GameData2.reset();
        GameData2.save(false);
        GameData2.selectedGame = 2; // the session values of a fresh start
        GameSelectScreen.charCursor = 0;
        StartTest.toMainMenu();
    }

    /** Main menu item id, then 5: the grid opens through the loading dialog. */
    static void openGrid(int item)
    {
        StartTest.selectItem(item);
        Player.press(Player.FIRE);
        waitState(500);
    }

    @Test
    public void gridAndCharacterSelectLoadTheChosenGameInChallenge()
    {
        // The menu is rebuilt after the values are written, so the Challenge item they unlock is
        // listed when item 4 is opened.
        GameData2.setValue(2, 1); // a name was entered
        GameData2.setValue(GameData.gamePlayedIndex + 2, 1); // a game was played once: Challenge is listed
        MenuScreen2.rebuildMenuItems();
        openGrid(4);
        assertEquals(1, GameData2.selGameMode);
        assertEquals("the cursor starts on the selected game", 2, GameSelectScreen.gameIds[GameSelectScreen.gameCursor]);
        // 8 leaves the cursor on cell 2 because that cell's down neighbour is itself; 2 then moves
        // it to cell 3.
        Player.press(KEY_8);
        assertEquals("8 keeps to neighbourTable: cell 2 has nothing below", 2, GameSelectScreen.gameCursor);
        Player.press(KEY_2);
        assertEquals("2 moves up by neighbourTable", 3, GameSelectScreen.gameCursor);

        // The first pick of this game plays reveal state 21 and writes 2 to slot 6 + 3.
        Player.press(KEY_5);
        assertEquals("the first pick plays the reveal", 21, select().stateId);
        assertEquals(2, GameData2.getValue(6 + 3));
        waitState(6000);
        // The soft-left key goes back to the grid; picking the same game again skips the reveal
        // and goes straight to 6000.
        Player.press(Player.SOFT_LEFT);
        waitState(500);
        Player.press(KEY_5);
        assertEquals("the reveal plays once", 6000, select().stateId);

        assertEquals(0, GameSelectScreen.charCursor);
        Player.press(KEY_6);
        assertEquals(1, GameSelectScreen.charCursor);
        // With two characters, 6 from cursor 1 wraps to 0 and 4 from 0 wraps to 1.
        Player.press(KEY_6);
        assertEquals("right wraps", 0, GameSelectScreen.charCursor);
        Player.press(KEY_4);
        assertEquals("left wraps", 1, GameSelectScreen.charCursor);
        Player.press(KEY_5);
        assertEquals("the second character is revealed once", 22, select().stateId);
        assertEquals(2, GameData2.getValue(394 + 3 * GameData.modeCount + 1));

        // In challenge mode the game loads straight from the character select, with no level
        // select in between.
        waitScreen(GameLevel.class);
        assertEquals("challenge loads the game id at once", 3, GameData2.currentLevel);
        assertEquals(1, GameData2.variant);
    }

    @Test
    public void lockedGameOffersOnlyBackToTheMainMenu()
    {
        // Clearing slot 6 + 2 locks the game under the cursor before the grid opens.
        GameData2.setValue(6 + 2, 0); // the game under the cursor is locked
        openGrid(5);
        assertEquals(0, GameData2.selGameMode);
        Player.frames(2);
        assertEquals("only Back on the soft keys", 2, Game.leftKeyState);
        assertEquals(4, Game.rightKeyState);
        Player.press(KEY_5);
        // Neither 5 nor the right soft key leaves state 500 while the game is locked.
        Player.press(Player.SOFT_RIGHT);
        assertEquals("a locked game is refused", 500, select().stateId);

        Player.press(Player.SOFT_LEFT);
        StartTest.waitMenu();
        assertEquals("back returns to the menu, not to the boot", 1, MenuScreen2.stage);
    }

    @Test
    public void levelSelectClampsAndAppliesTheMission()
    {
        // Cap 2: the level select opens at 2 and clamps between 0 and the cap.
        GameData2.setValue(GameData.levelCapIndex, 2); // level cap 2
        openGrid(5);
        Player.press(KEY_5);
        waitState(6000);
        Player.press(KEY_5);
        waitState(18);
        assertEquals("normal play opens the level select at the cap", 2, GameSelectScreen.level);
        Player.press(KEY_6);
        assertEquals("right stops at the cap", 2, GameSelectScreen.level);
        Player.press(KEY_4);
        Player.press(KEY_4);
        Player.press(Player.LEFT);
        assertEquals("left stops at 0", 0, GameSelectScreen.level);
        Player.press(Player.RIGHT);
        assertEquals(1, GameSelectScreen.level);

        Player.press(KEY_5);
        // Row 1 * 4 of missionTable is the first mission of level 1; its entries are the game id,
        // the goal and the start stage, as the assertions below compare.
        int[] mission = GameData2.missionTable[1 * 4]; // level 1 lists no game 2: its first mission
        assertNotEquals(2, mission[0]);
        waitScreen(BlinkGameScreen.class);
        assertEquals(mission[0], GameData2.currentLevel);
        assertEquals(mission[1], GameData2.goalCount);
        assertEquals(mission[2], GameData2.startStage);
        assertEquals("first attempt", 1, GameData2.getValue(GameData.attemptIndex));
    }

    @Test
    public void wonMissionRaisesTheLevelAndShowsTheBanner()
    {
        openGrid(5);
        Player.press(KEY_5);
        waitState(6000);
        Player.press(KEY_5);
        waitState(18);
        assertEquals(0, GameSelectScreen.level);
        Player.press(KEY_5);
        waitScreen(GameScreen2.class);
        final BlinkGameScreen game = (BlinkGameScreen) Clock.currentScreen;
        // Presses 5 until the game reaches play, then clears goalCount so the game wins the
        // mission on its own.
        Player.pressUntil(KEY_5, new Player.Condition() {
            public boolean holds() { return game.screenState == 1001; } }, 60);
        GameData2.goalCount = 0; // the goal is reached at once: the game wins the mission itself

        waitState(24);
        assertEquals("the level cap rises", 1, GameSelectScreen.levelCap);
        assertEquals(1, GameData2.getValue(GameData.levelCapIndex));
        assertEquals("the banner starts at the level just done", 0, GameSelectScreen.level);
        // Each 5 steps the banner through states 19, 20 and 23, after which it returns to the
        // level select on level 1.
        Player.press(KEY_5);
        assertEquals(19, select().stateId);
        Player.press(KEY_5);
        assertEquals(20, select().stateId);
        Player.press(KEY_5);
        assertEquals(23, select().stateId);
        waitState(18);
        assertEquals("the level select shows the new level", 1, GameSelectScreen.level);

        Player.press(Player.SOFT_LEFT);
        StartTest.waitMenu();
    }

    @Test
    public void highScoresShowTenRowsPerGameAndMoveToTheNextGame()
    {
        openHighScores();
        GameSelectScreen s = select();
        int game = GameSelectScreen.gameTypes[GameSelectScreen.gameCursor];
        assertArrayEquals("the default table", GameData.defaultScores[game], GameData2.scores);
        assertArrayEquals(GameData.defaultNames, GameData2.names);
        assertEquals(0, s.optionCursor);
        // Nine presses of 8, but the cursor stops at 7, because with three rows visible the last
        // view shows rows 8 to 10.
        for (int i = 0; i < 9; i++)
        {
            Player.press(KEY_8);
        }
        assertEquals("three rows visible: the last shows rows 8-10", 7, s.optionCursor);
        Player.press(Player.UP);
        assertEquals(6, s.optionCursor);

        int cursor = GameSelectScreen.gameCursor;
        // In the high-score viewer, 4 moves the game cursor forward by one, modulo 6. Two presses
        // of RIGHT then give cursor + 5: from cursor 2, 4 gives 3 and RIGHT twice gives 1, which
        // is (2 + 5) % 6.
        Player.press(KEY_4);
        assertEquals((cursor + 1) % 6, GameSelectScreen.gameCursor);
        int next = GameSelectScreen.gameTypes[GameSelectScreen.gameCursor];
        assertNotEquals(game, next);
        assertArrayEquals(GameData.defaultScores[next], GameData2.scores);
        assertEquals("a new game starts at its first row", 0, s.optionCursor);
        Player.press(Player.RIGHT);
        Player.press(Player.RIGHT);
        assertEquals((cursor + 5) % 6, GameSelectScreen.gameCursor);

        Player.press(Player.SOFT_LEFT);
        StartTest.waitMenu();
        assertEquals(1, MenuScreen2.stage);
    }

    static void openHighScores()
    {
        // Menu item 13, then 5, opens the high-score viewer in state 40000.
        StartTest.selectItem(13);
        Player.press(Player.FIRE);
        waitState(40000);
    }
}
