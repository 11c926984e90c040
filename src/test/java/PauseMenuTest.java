/*
 * Drives a match's pause menu on the running MIDlet: it starts game type 4, opens the pause menu
 * and checks where each item leads and how the player gets back. Item 131 returns to the same
 * table with the sound running again. Item 142, confirmed in menu 8, goes back to the main menu
 * and saves the match, which the play menu then resumes with the same layout. The sub-menus are
 * walked and backed out of, and item 137, confirmed in menu 11, deals a new match of the same
 * game. Each step waits for the UI to reach its menu or state, so the steps must run in this
 * order.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/* The pause menu of a match; its sub-menus go back to it (exit itself: SaveResumeTest). */
@RunWith(MidletRunner.class)
public class PauseMenuTest
{
    @Test
    public void pauseMenuItemsAndTheirWayBack() throws Exception
    {
        MidletHost.toMainMenu();
        MidletHost.startGame(4);
        // Kept so the later assertSame shows that returning to the match keeps the table rather
        // than dealing a new one.
        final SolitaireTable match = GameEngine.table;
        // The field is static, so it is read with a null target; the same object is checked before
        // and after the pause.
        Object sound = MidletHost.field(SoundManager.class, null, "instance");
        MidletHost.openPauseMenu();
        assertEquals("sound pauses", true, MidletHost.field(SoundManager.class, sound, "paused"));
        MidletHost.tapListItem(131);
        MidletHost.waitFor("the match again", new MidletHost.Condition() { public boolean holds() {
            return GameEngine.board.menuId == -1;
        } });
        assertSame(match, GameEngine.table);
        assertEquals(4, GameEngine.state);
        assertEquals(false, MidletHost.field(SoundManager.class, sound, "paused"));

        MidletHost.openPauseMenu();
        // The layout is taken before saving, so it can be compared with the resumed match.
        String layout = TableHost.dump();
        MidletHost.tapListItem(142);
        MidletHost.waitMenu(8);
        MidletHost.answer(true);
        MidletHost.waitMenu(0);
        assertEquals(3, GameEngine.state);
        // Byte 114 of the saved record holds the saved match's game type, here 4.
        assertEquals("the match is saved", 4, MidletHost.savedRecord()[114]);
        // The play menu (menu 1) now offers item 131, which resumes the saved match instead of
        // returning to a paused one.
        MidletHost.openMainItem(110, 1);
        MidletHost.tapListItem(131);
        MidletHost.waitState(4);
        assertEquals("and resumed", layout, TableHost.dump());

        MidletHost.openPauseMenu();
        MidletHost.tapListItem(115);
        MidletHost.waitMenu(3);
        MidletHost.back(6);
        MidletHost.tapListItem(117);
        MidletHost.waitMenu(4);
        MidletHost.tapListItem(122);
        MidletHost.waitMenu(5);
        // The controls screen opens on the game being played, here game type 4.
        assertEquals("controls of the game played", 4, MidletHost.boardInt("selectedIndex"));
        MidletHost.back(4);
        MidletHost.back(6);
        MidletHost.tapListItem(119);
        MidletHost.waitMenu(7);
        // Answering no to item 119's question leaves the player in the pause menu (menu 6).
        MidletHost.answer(false);
        MidletHost.waitMenu(6);

        // Kept so the wait below can tell a new deal from the resumed table.
        final SolitaireTable resumed = GameEngine.table;
        MidletHost.tapListItem(137);
        MidletHost.waitMenu(11);
        MidletHost.answer(true);
        MidletHost.waitFor("a new deal", new MidletHost.Condition() { public boolean holds() {
            return GameEngine.table != resumed && GameEngine.board.menuId == -1;
        } });
        assertEquals(4, GameEngine.table.gameType);
        assertEquals(4, GameEngine.state);
    }
}
