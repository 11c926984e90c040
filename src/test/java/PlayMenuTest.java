/*
 * Checks that the play menu starts the right match. The default game type and game mode are set
 * directly on GameEngine's statics. Starting from item 111 must deal a match with those settings
 * once the tutorial question (state 9) is skipped. After that match is saved, the menu lists item
 * 131 first. Picking another game from menu 2 then asks in menu 9 before dropping the saved match:
 * no keeps it, and yes starts the chosen game and clears savedGameType to -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/* The play menu starts the right match (resuming a saved one: PauseMenuTest, SaveResumeTest). */
@RunWith(MidletRunner.class)
public class PlayMenuTest
{
    @Test
    public void defaultGameAndChosenGameStartWithTheirSettings() throws Exception
    {
        MidletHost.toMainMenu();
        GameEngine.defaultGameType = 0; // default game Klondike, drawn as set: Vegas
        GameEngine.gameModeSetting = 2;
        MidletHost.openMainItem(110, 1);
        // With no saved match, the play menu lists only items 111 and 112.
        assertArrayEquals("nothing to resume", new int[] { 111, 112 }, GameEngine.board.menuItems[1]);
        MidletHost.tapListItem(111);
        MidletHost.waitState(9);
        MidletHost.rightSoft(); // no tutorial
        MidletHost.waitState(4);
        assertEquals(0, GameEngine.table.gameType);
        assertEquals(2, GameEngine.table.drawMode);

        MidletHost.openPauseMenu();
        MidletHost.tapListItem(142);
        MidletHost.waitMenu(8);
        MidletHost.answer(true);
        MidletHost.waitMenu(0);
        assertEquals("the match was kept", 0, GameEngine.savedGameType);
        MidletHost.openMainItem(110, 1);
        // With a saved match, item 131 comes before the other two.
        assertArrayEquals(new int[] { 131, 111, 112 }, GameEngine.board.menuItems[1]);
        MidletHost.tapListItem(112);
        MidletHost.waitMenu(2);
        // Set before the pick, because the value is read when the match is dealt.
        GameEngine.variantSetting = 1;
        // Games in menu 2 are items 5 plus the game type, so 7 + 5 picks game 7, which the later
        // gameType assertion confirms.
        MidletHost.tapListItem(7 + 5);
        MidletHost.waitMenu(9);
        // A no returns to menu 2 and keeps the saved match.
        MidletHost.answer(false);
        MidletHost.waitMenu(2);
        assertEquals(0, GameEngine.savedGameType);
        MidletHost.tapListItem(7 + 5);
        MidletHost.waitMenu(9);
        MidletHost.answer(true);
        MidletHost.waitState(9);
        MidletHost.rightSoft();
        MidletHost.waitState(4);
        assertEquals(7, GameEngine.table.gameType);
        assertEquals("Canfield draw 3", 1, GameEngine.table.variant);
        // Starting another game drops the saved match.
        assertEquals(-1, GameEngine.savedGameType);
    }
}
