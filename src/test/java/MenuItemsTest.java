/*
 * Drives the running MIDlet through the main menu's rows other than play by pressing keys through
 * Player and then reading the static state of MenuScreen2, MenuScreen3 and GameData2. Each test
 * first calls atMenu and finishes by backing out to menu state 5, so the next test starts from the
 * same rows. The helpers open a row by its item id and wait for the menu state that row leads to,
 * read the option id under the Options cursor, and check whether an item id is among the visible
 * rows. restart makes the checks after it read the saved record rather than memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The main menu's other rows: Options, name entry, Help, About and the promotion link. */
public class MenuItemsTest
{
    /**
     * 42 is the key code of '*', which these tests use to delete a letter in name entry. BACK is
     * the left soft key.
     */
    static final int STAR = 42, BACK = Player.SOFT_LEFT;

    static MenuScreen2 menu()
    {
        return StartTest.menu();
    }

    /** Boots once per JVM; every test starts from the main menu and ends there. */
    static void atMenu()
    {
        // Only the first test in this JVM boots the MIDlet. Later tests reuse the running one.
        if (GloftSPB3.canvas == null)
        {
            StartTest.bootToMenu();
        }
        // A test that left the game or a grid may still be on its way back, so this allows up to
        // 300 frames for the menu screen to reach state 5.
        Player.waitUntil(new Player.Condition() {
            public boolean holds() { return Clock.currentScreen instanceof MenuScreen2 && menu().state == 5; } }, 300);
    }

    static void waitState(final int state)
    {
        // The condition is read once after each frame. This gives up after 20 frames.
        Player.waitUntil(new Player.Condition() { public boolean holds() { return menu().state == state; } }, 20);
    }

    static void open(int item, int state)
    {
        // selectItem presses down at most 10 times until the cursor is on the row showing this id.
        // For example, open(6, 8) opens Options and waits for state 8.
        StartTest.selectItem(item);
        Player.press(Player.FIRE);
        waitState(state);
    }

    static boolean listed(int item)
    {
        // Only the first itemCount entries of visibleItems are rows. Anything past them is
        // ignored.
        for (int i = 0; i < MenuScreen2.itemCount; i++)
        {
            if (MenuScreen2.visibleItems[i] == item)
            {
                return true;
            }
        }
        return false;
    }

    static int option()
    {
        // This is the id of the Options row under the cursor. In these tests 22 is sound, 28 is
        // change name and 27 is reset data.
        return MenuScreen3.activeOptions[GameData2.menuIndex];
    }

    /** What a new start reads back: the record as saved, over whatever is in memory now. */
    static void restart()
    {
        for (int i = 0; i < GameData2.values.length; i++)
        {
            // Every value is overwritten with -7 and the name with "?". A field that load leaves
            // alone then shows a value no test expects instead of a stale correct one.
            GameData2.values[i] = -7;
        }
        GameData2.playerName = "?";
        GameData2.load();
    }

    @Test
    public void soundOptionIsSavedAndStillSetAfterARestart()
    {
        atMenu();
        open(6, 8);
        assertEquals(22, option());
        boolean before = Settings.soundOn;
        // Right flips sound on the sound row, and the flip is saved at once. If sound was on, the
        // saved value 0 becomes 0 and 1 means on.
        Player.press(Player.RIGHT);
        assertEquals(!before, Settings.soundOn);
        restart();
        assertEquals(before ? 0 : 1, GameData2.getValue(0));
        Player.press(Player.LEFT);
        assertEquals(before, Settings.soundOn);
        restart();
        assertEquals(before ? 1 : 0, GameData2.getValue(0));
        // Back leaves Options for the rows (state 5), the state every test ends in.
        Player.press(BACK);
        waitState(5);
    }

    @Test
    public void resetDataAsksWithNoPreselectedThenRestoresTheDefaultsButTheSound()
    {
        atMenu();
        // This builds progress: level cap 2, value 2 (a name was entered) set to 1, a name, a
        // current score and a top entry in score table 3. All of it is then saved.
        GameData2.setValue(GameData.levelCapIndex, 2);
        GameData2.setValue(2, 1);
        GameData2.playerName = "ANNA";
        GameData2.addScore(500);
        GameData2.recordScore(3, 99999, "ANNA");
        GameData2.save(false);
        // The rows are rebuilt from the values, so Challenge (item 4) now appears.
        MenuScreen2.rebuildMenuItems();
        assertTrue("Challenge is offered after progress", listed(4));
        int sound = GameData2.getValue(0);

        open(6, 8);
        // With a name present, the rows are sound, change name, then reset data.
        Player.press(Player.DOWN);
        assertEquals("Change name is listed once a name exists", 28, option());
        Player.press(Player.DOWN);
        assertEquals(27, option());
        // sceneView state 12 is the confirm question, and selectedOption 1 means No.
        Player.press(Player.FIRE);
        assertEquals(12, menu().sceneView.state);
        assertEquals("No is preselected", 1, GameData2.selectedOption);
        Player.press(Player.FIRE);
        assertEquals(8, menu().sceneView.state);
        assertEquals("No keeps the data", 2, GameData2.getValue(GameData.levelCapIndex));

        Player.press(Player.FIRE);
        assertEquals(12, menu().sceneView.state);
        // Left moves the answer to Yes (0). Confirming then shows the done message, state 13.
        Player.press(Player.LEFT);
        Player.press(Player.FIRE);
        assertEquals("the done message", 13, menu().sceneView.state);
        restart();
        assertEquals(0, GameData2.getValue(GameData.levelCapIndex));
        assertEquals(0, GameData2.getValue(2));
        assertEquals("", GameData2.playerName);
        assertEquals(0, GameData2.currentScore());
        // The scores and names arrays hold one table at a time, so table 3 is loaded before it is
        // compared with the defaults.
        GameData2.selectScoreTable(3);
        assertEquals(GameData.defaultScores[3][0], GameData2.scores[0]);
        assertEquals(GameData.defaultNames[0], GameData2.names[0]);
        assertEquals("the sound setting is kept", sound, GameData2.getValue(0));
        assertFalse("Challenge is hidden again", listed(4));
        // The cursor stays on the Options row even though the Challenge row above it is gone.
        assertEquals(6, MenuScreen2.visibleItems[GameData2.selectedIndex]);

        // Fire dismisses the done message and returns to the Options rows (8).
        Player.press(Player.FIRE);
        assertEquals(8, menu().sceneView.state);
        Player.press(Player.DOWN);
        assertEquals("Change name is hidden again", 27, option());
        Player.press(BACK);
        waitState(5);
    }

    @Test
    public void nameEntryBeforeTheFirstChallengeTakesMultiTapLettersAndRefusesABlankName()
    {
        atMenu();
        // Level cap 1 with no name entered yet offers Challenge. Opening it leads to name entry
        // (state 20) rather than the grid.
        GameData2.setValue(GameData.levelCapIndex, 1);
        GameData2.setValue(2, 0);
        GameData2.playerName = "";
        MenuScreen2.rebuildMenuItems();
        open(4, 20);

        // Key 0 gives a space. rightKeyState 4 is the soft key without OK, shown while the name is
        // blank.
        Player.press(48); // key 0: a space
        Player.frames(2);
        assertEquals("no OK for a blank name", 4, Game.rightKeyState);
        Player.press(Player.FIRE);
        assertEquals("a blank name is refused", 20, menu().state);
        // The star removes the space, so the letters below start from an empty name.
        Player.press(STAR);

        // P (key 7 five times wraps), '.', L, a pause commits L, J (same key), U, W, G, A; key 6 is one past 8.
        int[] keys = {55, 55, 55, 55, 55, 49, 53, 53, 53, 0, 53, 56, 56, 57, 52, 50, 54};
        for (int k : keys)
        {
            if (k == 0)
            {
                // Sixteen frames without a key commit the pending letter. The next press of the
                // same key then starts a new letter instead of cycling.
                Player.frames(16);
            }
            else
            {
                Player.press(k);
            }
        }
        assertEquals("8 letters at most", "P.LJUWGA", MenuScreen2.inputBuffer);
        // The star drops the last of the eight letters.
        Player.press(STAR);
        assertEquals("* deletes", "P.LJUWG", MenuScreen2.committedText);
        // A non-blank name is accepted and goes straight to the level grid in challenge mode
        // (selGameMode 1). Value 2 is saved as 1, so the next Challenge skips name entry.
        Player.press(Player.FIRE);
        Player.waitUntil(new Player.Condition() {
            public boolean holds() { return Clock.currentScreen instanceof GameSelectScreen; } }, 100);
        assertEquals(1, GameData2.selGameMode);
        restart();
        assertEquals("P.LJUWG", GameData2.playerName);
        assertEquals(1, GameData2.getValue(2));

        final GameSelectScreen grid = (GameSelectScreen) Clock.currentScreen;
        // The grid only takes its back key in stateId 500. Its back leads to the main menu that
        // atMenu waits for.
        Player.waitUntil(new Player.Condition() { public boolean holds() { return grid.stateId == 500; } }, 100);
        Player.press(BACK);
        atMenu();
    }

    @Test
    public void changeNameInOptionsOpensTheNameEntryAndReturnsToOptions()
    {
        atMenu();
        // A saved name and value 2 at 1 add the change-name row under sound.
        GameData2.setValue(2, 1);
        GameData2.playerName = "BOB";
        open(6, 8);
        Player.press(Player.DOWN);
        assertEquals(28, option());
        Player.press(Player.FIRE);
        waitState(20);
        // Entry starts from the current name.
        assertEquals("BOB", MenuScreen2.inputBuffer);
        // Back returns to Options (8) and leaves playerName as it was.
        Player.press(BACK);
        waitState(8);
        assertEquals("back discards the change", "BOB", GameData2.playerName);

        // One down press reaches Change name again. Two stars then cut "BOB" to "B", and key 4
        // adds G, saved as "BG".
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        waitState(20);
        Player.press(STAR);
        Player.press(STAR);
        Player.press(52); // G
        Player.press(Player.FIRE);
        waitState(8);
        restart();
        assertEquals("BG", GameData2.playerName);
        Player.press(BACK);
        waitState(5);
    }

    @Test
    public void helpShowsFourGeneralPagesThenOneAnimatedPagePerGame()
    {
        atMenu();
        open(7, 16);
        // The array holds pairs of view state and entry. Four general pages (view 16, entries 0 to
        // 3) come first, then six game pages (view 17). The eleventh pair shows that right from
        // the last page wraps to the first.
        int[] pages = {16, 0, 16, 1, 16, 2, 16, 3, 17, 2, 17, 3, 17, 4, 17, 5, 17, 7, 17, 11, 16, 0};
        for (int i = 0; i < pages.length; i += 2)
        {
            assertEquals("view of page " + i / 2, pages[i], menu().sceneView.state);
            assertEquals("entry of page " + i / 2, pages[i + 1], GameData2.selectedOption);
            // itemIndex is the page number out of ten, so the eleventh step (i / 2 = 10) expects
            // 0.
            assertEquals(i / 2 % 10, GameData2.itemIndex);
            Player.press(Player.RIGHT);
        }
        // After the loop's eleventh right the view is on page 1. The first left goes to page 0,
        // and the second wraps to page 9, whose entry is 11.
        Player.press(Player.LEFT);
        Player.press(Player.LEFT);
        assertEquals("left from the first page goes to the last game", 11, GameData2.selectedOption);
        assertEquals(9, GameData2.itemIndex);
        // Six more lefts step from page 9 to page 3, the last general page.
        for (int i = 0; i < 6; i++)
        {
            Player.press(Player.LEFT);
        }
        assertEquals(16, menu().sceneView.state);
        assertEquals(3, GameData2.selectedOption);
        assertEquals(3, GameData2.itemIndex);
        Player.press(BACK);
        waitState(5);
    }

    /** Width 2, one entry at offset 0: 'A', the two-byte character 0x0141, 'B'. */
    @Test
    public void aTwoByteCharacterOfTheTextTableIsOneCharOfItsString() throws Exception
    {
        byte[] table = {2, 0, 1, 0, 0, 'A', 0x01, 0x41, 'B', 0};
        // getDeclaredMethod finds decodeString whatever its access. The null receiver works
        // because the method is static.
        java.lang.reflect.Method decode = TextRenderer.class.getDeclaredMethod("decodeString", byte[].class, int.class);
        decode.setAccessible(true);
        assertEquals("A\u0141B", decode.invoke(null, table, 0));
    }

    @Test
    public void aboutPagesStartWithTheVersionFromTheMidletsOwnProperties() throws Exception
    {
        atMenu();
        // This reads the version declared right after the gloftspb3 artifactId in the project's
        // pom.xml.
        Matcher m = Pattern.compile("<artifactId>gloftspb3</artifactId>\\s*<version>([^<]+)</version>")
                .matcher(new String(Files.readAllBytes(new File("pom.xml").toPath()), "UTF-8"));
        assertTrue(m.find());
        // The JAD the emulator was started with must carry that same version as MIDlet-Version.
        assertEquals("the build supplies MIDlet-Version", m.group(1), Clock.midlet.getAppProperty("MIDlet-Version"));
        assertTrue(TextRenderer.getString(50).contains("YYY"));

        // About is item 8 and opens state 18 on page 0.
        open(8, 18);
        assertEquals(0, GameData2.selectedOption);
        Player.press(Player.LEFT);
        assertEquals("12 pages, left wraps", 11, GameData2.selectedOption);
        // From page 11, two rights go to 0 and then 1.
        Player.press(Player.RIGHT);
        Player.press(Player.RIGHT);
        assertEquals(1, GameData2.selectedOption);
        Player.press(BACK);
        waitState(5);
    }

    @Test
    public void linkPageShowsTheLinkTitleAndSelectOrBackReturns()
    {
        atMenu();
        // The link row (item 10) opens state 7 and sets the platform title to text 41.
        open(10, 7);
        assertEquals(TextRenderer.getString(41), Platform.title);
        Player.press(Player.FIRE);
        waitState(5);
        // The cursor is still on the link row, so Fire opens the page again for the back-key path.
        Player.press(Player.FIRE);
        waitState(7);
        Player.press(BACK);
        waitState(5);
        assertNotNull(menu().sceneView);
    }
}
