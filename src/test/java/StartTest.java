import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: splash, loading, the sound question, the title, the logo, the main menu; Exit. */
public class StartTest
{
    static MenuScreen2 menu()
    {
        return (MenuScreen2) Clock.currentScreen;
    }

    /** Boots the MIDlet and answers the way a player does, up to the main menu (state 5). */
    static void bootToMenu()
    {
        Player.start();
        Player.waitUntil(new Player.Condition() { public boolean holds() { return menu().state == 3; } }, 400);
        Player.press(Player.FIRE); // "Sound on?" with No preselected
        Player.waitUntil(new Player.Condition() { public boolean holds() { return menu().state == 4; } }, 50);
        Player.press(53); // "press 5" at the title
        waitMenu();
    }

    /** Waits for the main menu's rows (state 5). */
    static void waitMenu()
    {
        Player.waitUntil(new Player.Condition() { public boolean holds() {
            return Clock.currentScreen instanceof MenuScreen2 && menu().state == 5; } }, 300);
    }

    /** Back to the main menu (stage 1, no boot), as the games' and grids' way back opens it. */
    static void toMainMenu()
    {
        MenuScreen2.stage = 1;
        Clock.startStage(12, false);
        waitMenu();
    }

    /** Moves the menu cursor to the row showing item id, as a player does with the down key. */
    static void selectItem(final int id)
    {
        Player.pressUntil(Player.DOWN, new Player.Condition() {
            public boolean holds() { return MenuScreen2.visibleItems[GameData2.selectedIndex] == id; } }, 10);
    }

    @Test
    public void startsToTheMainMenuAndExitsOnYes()
    {
        bootToMenu();
        assertFalse("No was preselected: sound stays off", Settings.soundOn);
        int first = GameData2.selectedIndex;
        Player.press(Player.UP);
        assertEquals("up wraps to the last row", MenuScreen2.itemCount - 1, GameData2.selectedIndex);
        Player.press(Player.DOWN);
        assertEquals(first, GameData2.selectedIndex);

        selectItem(9);
        Player.press(Player.FIRE);
        assertEquals("Exit? is asked", 11, menu().state);
        assertEquals("No is preselected", 1, GameData2.selectedOption);
        Player.press(Player.FIRE);
        assertEquals("No stays in the menu", 5, menu().state);
        assertTrue(Clock.running);

        Player.press(Player.FIRE);
        assertEquals(11, menu().state);
        Player.press(Player.LEFT);
        assertEquals(0, GameData2.selectedOption);
        GloftSPB3.canvas.keyPressed(Player.FIRE);
        Player.waitUntil(new Player.Condition() { public boolean holds() { return !Clock.running; } }, 20);
    }
}
