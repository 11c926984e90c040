import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/* A pause saves the match; Exit (from the pause menu) ends the MIDlet with the match,
 * settings and statistics saved; the next start offers the match, and resuming it deals nothing new.
 * (Here the emulator's hideNotify on destroy saves too, so Exit's own save is not told apart.) */
@RunWith(MidletRunner.class)
public class SaveResumeTest
{
    @Test
    public void pauseAndExitSaveAndTheNextStartResumes() throws Throwable
    {
        MidletHost.toMainMenu();
        MidletHost.startGame(2);
        CMIDlet.instance.pauseApp(); // as the phone pauses the MIDlet
        assertEquals("Yukon saved on pause", 2, MidletHost.savedRecord()[114]);
        CMIDlet.instance.startApp();
        MidletHost.waitMenu(6);
        MidletHost.tapListItem(131);
        final int paused = GameEngine.table.elapsedTime;
        MidletHost.waitFor("the clock", new MidletHost.Condition() { public boolean holds() {
            return GameEngine.table.elapsedTime > paused + 500;
        } });
        GameEngine.bestTimes[5] = 3723000; // set after the pause: saved on the way out
        GameEngine.winCounts[5] = 300;
        GameEngine.defaultGameType = 9;
        GameEngine.spiderSuitSetting = 2;
        MidletHost.openPauseMenu();
        String saved = "game " + GameEngine.table.gameType + "\n" + TableHost.dump() + GameEngine.table.elapsedTime;
        MidletHost.tapListItem(119);
        MidletHost.waitMenu(7);
        MidletHost.answer(true);
        // the frame loop's thread ends the MIDlet (GameCanvas.run calls notifyDestroyed); a start
        // before it has returned would have the new MIDlet's context dropped in its place
        long end = System.currentTimeMillis() + 30000;
        while (frameLoopRunning())
        {
            assertTrue("the MIDlet destroyed", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals("exit", 100, GameEngine.state);
        MidletHost.inRestarted(MidletRunner.restart(), SaveResumeTest.class, "resume", saved);
    }

    private static boolean frameLoopRunning()
    {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run"))
                    return true;
        return false;
    }

    public static void resume(String saved) throws Exception
    {
        MidletHost.toMainMenu();
        assertEquals(3723000, GameEngine.bestTimes[5]);
        assertEquals(300, GameEngine.winCounts[5]);
        assertEquals(9, GameEngine.defaultGameType);
        assertEquals(2, GameEngine.spiderSuitSetting);
        MidletHost.openMainItem(110, 1);
        MidletHost.tapListItem(131);
        MidletHost.waitState(4);
        assertEquals(-1, GameEngine.board.menuId);
        int cut = saved.lastIndexOf('\n') + 1; // the time follows the layout's last line
        assertEquals(saved.substring(0, cut), "game " + GameEngine.table.gameType + "\n" + TableHost.dump());
        assertTrue(GameEngine.table.elapsedTime >= Integer.parseInt(saved.substring(cut)));
    }
}
