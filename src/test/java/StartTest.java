/*
 * Checks the first start, from the language list through the sound question and splash to the
 * menu, then a restart that skips the list. Name order runs the first test first, and the second
 * depends on the language record it saved.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    @Test
    public void firstStartShowsLanguagesSoundQuestionSplashAndMenu() throws Exception
    {
        MidletHost.start();
        // State 12 is the language list.
        MidletHost.waitState(12);
        MidletHost.waitFor("the language list", new MidletHost.Condition() { public boolean holds() {
            return GameEngine.languageCount == 1;
        } });
        // After 300 ms the state is still 12: without a saved language the list waits for a
        // choice.
        Thread.sleep(300);
        assertEquals("no saved language: the list stays up", 12, GameEngine.state);
        MidletHost.tap(160, 68);
        MidletHost.waitState(1);
        // A tap near the bottom left answers the sound question, leaving soundMode at 1.
        MidletHost.tap(20, 465);
        MidletHost.waitState(2);
        assertEquals(1, GameEngine.soundMode);
        MidletHost.waitState(3);
        MidletHost.waitMenu(0);
        assertTrue(MidletHost.field(GameEngine.class, null, "aboutText").toString().indexOf("1.0.0") >= 0);
    }

    // runs after the first start (name order), which saved the chosen language
    @Test
    public void secondStartSkipsTheLanguageList() throws Throwable
    {
        RecordStore store = RecordStore.openRecordStore("sol_lang", false);
        assertArrayEquals(new byte[] { 0 }, store.getRecord(1));
        store.closeRecordStore();
        // soundQuestionFirst runs inside a restarted midlet.
        MidletHost.inRestarted(MidletRunner.restart(), StartTest.class, "soundQuestionFirst", null);
    }

    public static void soundQuestionFirst(String unused) throws Exception
    {
        MidletHost.start();
        MidletHost.waitState(1);
        // The saved language index 0 is in effect on the restarted start.
        assertEquals(0, CharUtil.currentLanguage());
    }
}
