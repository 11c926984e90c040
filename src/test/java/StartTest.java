import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class StartTest
{
    @Test
    public void firstStartShowsLanguagesSoundQuestionSplashAndMenu() throws Exception
    {
        MidletHost.start();
        MidletHost.waitState(12);
        MidletHost.waitFor("the language list", new MidletHost.Condition() { public boolean holds() {
            return GameEngine.languageCount == 1;
        } });
        Thread.sleep(300);
        assertEquals("no saved language: the list stays up", 12, GameEngine.state);
        MidletHost.tap(160, 68);
        MidletHost.waitState(1);
        MidletHost.tap(20, 465);
        MidletHost.waitState(2);
        assertEquals(1, GameEngine.soundMode);
        MidletHost.waitState(3);
        MidletHost.waitMenu(0);
        assertTrue(MidletHost.field(GameEngine.class, null, "aboutText").toString().indexOf("1.0.0") >= 0);
    }
}
