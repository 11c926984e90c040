/*
 * Checks the main menu carousel: its six item ids in order, stepping by taps beside the label and
 * by swipes, wrapping past the first item, and that leaving a menu opened from it returns to the
 * item that opened it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/* The main menu carousel; its 6th item, More games, is MoreGamesTest's. */
@RunWith(MidletRunner.class)
public class MainMenuTest
{
    @Test
    public void carouselStepsByTapAndSwipeAndOpensTheShownItem() throws Exception
    {
        MidletHost.toMainMenu();
        assertArrayEquals(new int[] { 119, 117, 110, 116, 115, 172 }, GameEngine.board.menuItems[0]);
        assertEquals("Play is shown first", 110, MidletHost.mainItem());
        // Each tap beside the label moves one item: right of it forward, left of it back.
        MidletHost.stepMain(true);
        assertEquals(116, MidletHost.mainItem());
        MidletHost.stepMain(false);
        MidletHost.stepMain(false);
        assertEquals(117, MidletHost.mainItem());
        // A leftward swipe steps back one item, the same as a tap left of the label: 117 goes to
        // 119.
        MidletHost.swipe(250, 300, 100, 300);
        assertEquals(119, MidletHost.mainItem());
        MidletHost.swipe(250, 300, 100, 300);
        assertEquals("left of the first item is the last", 172, MidletHost.mainItem());
        MidletHost.swipe(100, 300, 250, 300);
        assertEquals(119, MidletHost.mainItem());

        MidletHost.showMainItem(116);
        // Statistics (116) opens menu 16; the right soft key then leaves it for the main menu.
        MidletHost.openShownItem(16);
        MidletHost.rightSoft();
        // Board.update case 4: its button left to the right and up, and slides back from there
        final int[] dx = new int[1];
        MidletHost.waitFor("the slide back", new MidletHost.Condition() { public boolean holds() throws Exception {
            if (MidletHost.boardInt("animState") != 4)
                return false;
            dx[0] = MidletHost.boardInt("animDx");
            return true;
        } });
        assertTrue("still to the right: " + dx[0], dx[0] > 0);
        MidletHost.waitMenu(0);
        assertEquals("back shows the item that was opened", 116, MidletHost.mainItem());
    }
}
