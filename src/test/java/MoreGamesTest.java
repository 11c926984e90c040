import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/* More games, the main menu's 6th item, opens the stand-in screen; a tap closes it. */
@RunWith(MidletRunner.class)
public class MoreGamesTest
{
    private static BaseCanvas screen() throws Exception
    {
        return (BaseCanvas) MidletHost.field(GameCanvas.class, null, "moreGamesScreen");
    }

    @Test
    public void moreGamesTakesPaintAndPointerUntilATapClosesIt() throws Exception
    {
        MidletHost.toMainMenu();
        MidletHost.showMainItem(172);
        MidletHost.press(GameEngine.SCRW / 2, MidletHost.mainLabelY());
        // no frame ticks the engine once the screen is open, so only the tick seeing the release is awaited
        MidletHost.touch(false, GameEngine.SCRW / 2, MidletHost.mainLabelY());
        MidletHost.waitFor("the more games screen", new MidletHost.Condition() { public boolean holds() throws Exception {
            return screen() != null && screen().isActive();
        } });
        int elapsed = GameEngine.elapsed;
        Thread.sleep(500);
        assertEquals("paint draws the screen and ticks the engine no more", elapsed, GameEngine.elapsed);

        // the press goes to the screen, which closes, and not to the carousel's step zone
        MidletHost.stepMain(true);
        assertNull(screen());
        assertEquals(172, MidletHost.mainItem());
        MidletHost.stepMain(true);
        assertEquals(119, MidletHost.mainItem());
    }
}
