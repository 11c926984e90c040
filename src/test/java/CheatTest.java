import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/* With the CHEATS property, a press in the upper half released in the lower half wins. */
@RunWith(MidletRunner.class)
@MidletRunner.Cheats
public class CheatTest
{
    @Test
    public void debugGestureWinsTheMatch() throws Exception
    {
        TableHost.mainMenu();
        MidletHost.startGame(0);
        TableHost.idle();
        MidletHost.touch(true, 300, 60);
        MidletHost.touch(false, 300, 400);
        MidletHost.waitState(6);
        assertEquals(1, GameEngine.winCounts[0]);
    }
}
