/*
 * Checks the menu screen through TestPhone: the start screen that waits for a key, the main menu's
 * highlight, the help screens with paging and back keys, and the start of a new game. Tests either
 * use the start screen reached at boot or open a fresh menu screen through the engine's pending
 * state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    private MenuScreen menu;

    /** The menu as the game opens it after a battle: the start screen, then any key. */
    private void openMainMenu() throws Exception {
        // A menu opened this way begins on the start screen, like the one the logos lead to.
        menu = (MenuScreen) TestPhone.open(GameEngine.STATE_MAIN_MENU);
        assertEquals(MenuScreen.STATE_START, menu.state);
        // RIGHT serves as the any key.
        TestPhone.press(TestPhone.RIGHT);
        assertEquals(MenuScreen.STATE_MAIN, menu.state);
    }

    @Test
    public void logosLeadToTheStartScreenAndAnyKeyOpensTheMainMenu() throws Exception {
        // The first call plays the logos; later calls return at once, so startScreen is always the
        // screen reached at that point.
        TestPhone.boot();
        assertEquals(MenuScreen.STATE_START, TestPhone.startScreen.state);
        menu = (MenuScreen) TestPhone.open(GameEngine.STATE_MAIN_MENU);
        // the title sheet, loaded again for the menu
        assertEquals(0xe0b040, TestPhone.pixel(30, 25));
        TestPhone.press(TestPhone.RIGHT);
        assertEquals(MenuScreen.STATE_MAIN, menu.state);
    }

    @Test
    public void withoutASaveTheCursorPassesOverContinue() throws Exception {
        TestPhone.boot();
        // The menu of the screen reached at boot, before any test could save a game.
        Menu main = (Menu) TestPhone.get(TestPhone.startScreen, "mainMenu");
        // The highlight starts at index 1 rather than 0.
        assertEquals(1, main.highlightIndex);
        main.handleKey(0, TestPhone.DOWN);
        assertEquals("游戏帮助", main.getSelectedItem());
        main.handleKey(0, TestPhone.UP);
        assertEquals("新游戏", main.getSelectedItem());
    }

    @Test
    public void removingALaterItemKeepsTheFirstSelected() throws Exception {
        openMainMenu();
        Menu main = (Menu) TestPhone.get(menu, "mainMenu");
        // Removing index 3, which comes after the highlight, leaves the highlighted text
        // unchanged.
        main.removeItem(3);
        assertEquals("新游戏", main.getSelectedItem());
    }

    @Test
    public void helpPagesShowEachSectionOfTheHelpText() throws Exception {
        openMainMenu();
        // Two UPs from the starting item reach the help entry.
        TestPhone.press(TestPhone.UP);
        TestPhone.press(TestPhone.UP);
        TestPhone.press(TestPhone.CHOOSE);
        assertEquals(MenuScreen.STATE_HELP_MENU, menu.state);
        for (int section = 0; section < 3; section++) {
            TestPhone.press(TestPhone.CHOOSE);
            assertEquals(MenuScreen.STATE_HELP_TEXT, menu.state);
            // Each section is one line of HELP.txt, which the screen splits into helpLines.
            assertEquals(TestPhone.resourceLine("/HELP.txt", section),
                    TestPhone.joined((String[]) TestPhone.get(menu, "helpLines")));
            int page = ((Integer) TestPhone.get(menu, "linesPerPage")).intValue();
            // DOWN scrolls one page, so helpLine advances by linesPerPage; UP scrolls back to 0.
            TestPhone.press(TestPhone.DOWN);
            assertEquals(page, TestPhone.get(menu, "helpLine"));
            TestPhone.press(TestPhone.UP);
            assertEquals(0, TestPhone.get(menu, "helpLine"));
            TestPhone.press(TestPhone.BACK);
            assertEquals(MenuScreen.STATE_HELP_MENU, menu.state);
            // Moves to the next section for the following round.
            TestPhone.press(TestPhone.DOWN);
        }
        // After the three sections, the next item opens the developer page and the one after it
        // opens the service page.
        TestPhone.press(TestPhone.CHOOSE);
        assertEquals(MenuScreen.STATE_DEVELOPER, menu.state);
        TestPhone.press(TestPhone.BACK);
        TestPhone.press(TestPhone.DOWN);
        TestPhone.press(TestPhone.CHOOSE);
        assertEquals(MenuScreen.STATE_SERVICE, menu.state);
        TestPhone.press(TestPhone.BACK);
        // Two BACKs: from the service page to the help menu, then from the help menu to the main
        // menu.
        TestPhone.press(TestPhone.BACK);
        assertEquals(MenuScreen.STATE_MAIN, menu.state);
    }

    @Test
    public void newGameOpensTheFirstMission() throws Exception {
        openMainMenu();
        TestPhone.press(TestPhone.CHOOSE);
        // The pending change to a battle is applied on the next frame.
        TestPhone.frame(0);
        assertTrue(TestPhone.screen() instanceof BattleScreen);
        assertEquals(1, TestPhone.get(TestPhone.screen(), "missionNo"));
    }
}
