/*
 * Wins a game via the cheat hook, then checks its win count, best time and saved record, and steps
 * the statistics page to that game.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/* A win counts for its game, its time is the best, and the statistics page shows that game. */
@RunWith(MidletRunner.class)
@MidletRunner.Cheats
public class StatisticsTest
{
    @Test
    public void aWinIsCountedAndShownForItsGame() throws Exception
    {
        MidletHost.toMainMenu();
        MidletHost.startGame(3);
        MidletHost.debugWin();
        MidletHost.waitState(6);
        int time = GameEngine.table.elapsedTime;
        assertEquals(1, GameEngine.winCounts[3]);
        assertEquals(time, GameEngine.bestTimes[3]);
        MidletHost.rightSoft();
        MidletHost.waitMenu(0);
        // Game 3's win count is byte 11 + 3 × 9 = 38 of the record.
        assertEquals("kept in the record", 1, MidletHost.savedRecord()[11 + 3 * 9]);

        MidletHost.openMainItem(116, 16);
        assertEquals(0, MidletHost.boardInt("selectedIndex"));
        MidletHost.stepHeader(false);
        assertEquals("left of the first game is the last", 11, MidletHost.boardInt("selectedIndex"));
        // Reaching 3 after three forward steps shows the swipe moved one place forward, with 11
        // wrapping to 0.
        MidletHost.swipe(100, 300, 250, 300);
        for (int i = 0; i < 3; i++)
            MidletHost.stepHeader(true);
        assertEquals(3, MidletHost.boardInt("selectedIndex"));
        // the page shows GameEngine.formatDuration(bestTimes[3]) and winCounts[3]
        assertEquals("--:--", GameEngine.formatDuration(0));
        // 65999 ms truncates to 65 s, shown as 01:05; 3725000 ms is 1 h 2 min 5 s, and the hour is
        // not padded.
        assertEquals("01:05", GameEngine.formatDuration(65999));
        assertEquals("1:02:05", GameEngine.formatDuration(3725000));
    }
}
