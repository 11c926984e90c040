import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/* Jobs 2 and 14: the main menu carousel; without a "moregames" resource it has no 6th item. */
@RunWith(MidletRunner.class)
public class MainMenuTest
{
    @Test
    public void carouselStepsByTapAndSwipeAndOpensTheShownItem() throws Exception
    {
        MidletHost.toMainMenu();
        assertArrayEquals(new int[] { 119, 117, 110, 116, 115 }, GameEngine.board.menuItems[0]);
        assertEquals(0, GameCanvas.readResource(new CompactString("moregames")).length);
        assertEquals("Play is shown first", 110, MidletHost.mainItem());
        MidletHost.stepMain(true);
        assertEquals(116, MidletHost.mainItem());
        MidletHost.stepMain(false);
        MidletHost.stepMain(false);
        assertEquals(117, MidletHost.mainItem());
        MidletHost.swipe(250, 300, 100, 300);
        assertEquals(119, MidletHost.mainItem());
        MidletHost.swipe(250, 300, 100, 300);
        assertEquals("left of the first item is the last", 115, MidletHost.mainItem());
        MidletHost.swipe(100, 300, 250, 300);
        assertEquals(119, MidletHost.mainItem());

        MidletHost.showMainItem(116);
        MidletHost.openShownItem(16);
        MidletHost.back(0);
        assertEquals("back shows the item that was opened", 116, MidletHost.mainItem());
    }
}
