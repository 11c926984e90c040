import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * The tutorial offered on the first play of a game (state 9) and the one chosen from
 * Help; the scripted deal and its messages play to "tutorial complete" (state 7).
 */
@RunWith(MidletRunner.class)
public class TutorialTest
{
    // "Next" (the left soft key) through every message, to the end
    private static void playTutorial(int game) throws Exception
    {
        MidletHost.waitState(4);
        assertTrue(TableHost.t().hasMessages());
        assertEquals(game, TableHost.t().gameType);
        String deal = TableHost.dump();
        for (int i = 0; i < 40 && GameEngine.state == 4; i++)
        {
            TableHost.idle();
            if (GameEngine.state == 4)
                MidletHost.tap(32, GameEngine.SCRH - 16);
        }
        assertEquals("tutorial complete", 7, GameEngine.state);
        assertFalse("the scripted moves were played", deal.equals(TableHost.dump()));
        assertEquals(0, TableHost.t().selection.cardCount);
        assertTrue(GameEngine.introShown[game]);
        MidletHost.rightSoft();
    }

    @Test
    public void firstPlayOffersTheTutorialThenTheMatch() throws Exception
    {
        TableHost.mainMenu();
        MidletHost.openMainItem(110, 1);
        MidletHost.tapListItem(112);
        MidletHost.waitMenu(2);
        MidletHost.tapListItem(9 + 5);
        MidletHost.waitState(9);
        MidletHost.leftSoft();
        playTutorial(9);
        MidletHost.waitFor("the match after the tutorial", new MidletHost.Condition() { public boolean holds() {
            return GameEngine.state == 4 && TableHost.t() != null && !TableHost.t().hasMessages();
        } });
        assertEquals(9, TableHost.t().gameType);
    }

    @Test
    public void helpOffersTheTutorials() throws Exception
    {
        TableHost.mainMenu();
        MidletHost.openMainItem(117, 4);
        MidletHost.tapListItem(120);
        MidletHost.waitMenu(15);
        MidletHost.tapListItem(6 + 5);
        playTutorial(6);
        MidletHost.waitMenu(0);
    }
}
