import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/* Help shows the controls of the game picked in its header, and about shows the version. */
@RunWith(MidletRunner.class)
public class HelpTest
{
    @Test
    public void controlsPerGameAndAboutWithTheVersion() throws Exception
    {
        MidletHost.toMainMenu();
        MidletHost.openMainItem(117, 4);
        MidletHost.tapListItem(122);
        MidletHost.waitMenu(5);
        assertEquals("Klondike", 168, MidletHost.boardInt("textId"));
        MidletHost.stepHeader(true);
        assertEquals("Pyramid", 169, MidletHost.boardInt("textId"));
        MidletHost.swipe(100, 300, 250, 300);
        MidletHost.stepHeader(true);
        assertEquals(3, MidletHost.boardInt("selectedIndex"));
        assertEquals("Golf", 170, MidletHost.boardInt("textId"));
        for (int i = 0; i < 4; i++)
            MidletHost.stepHeader(false);
        assertEquals("Baker's Dozen", 171, MidletHost.boardInt("textId"));
        MidletHost.back(4);
        MidletHost.tapListItem(118);
        MidletHost.waitMenu(14);
        assertEquals(167, MidletHost.boardInt("textId"));
        assertTrue(GameEngine.getText(167).toString().indexOf("Version 1.0.0\n") > 0);
        MidletHost.back(4);
        MidletHost.back(0);
        assertEquals(117, MidletHost.mainItem());
    }

    // CharUtil.wrapText, which lays out every help text, question and message
    @Test
    public void textsWrapAtTheWidthAndAtLineBreaks() throws Exception
    {
        MidletHost.waitFor("the fonts", new MidletHost.Condition() { public boolean holds() throws Exception {
            return Boolean.TRUE.equals(MidletHost.field(GameEngine.class, null, "languagesLoaded"));
        } });
        Object font = GameEngine.smallFonts[0]; // 'a' 6 px, ' ' 3 px
        short[] lines = CharUtil.wrapText(new CompactString("aaa aaa aaa\naa"), font, 45, (short) 10);
        assertArrayEquals("count, then line starts and the end", new short[] { 3, 0, 8, 12, 14 }, java.util.Arrays.copyOf(lines, 5));
        lines = CharUtil.wrapText(new CompactString("aaaaaaaaaa"), font, 45, (short) 10);
        assertArrayEquals("a word wider than the box is cut", new short[] { 2, 0, 7, 10 }, java.util.Arrays.copyOf(lines, 4));
    }

    // CompactString, which holds every text: a copy from a start index, a search from a position
    // and a search whose first characters end the text
    @Test
    public void textCopiesAndSearchesKeepTheirBounds()
    {
        assertEquals("bc", new CompactString("abcd".toCharArray(), 1, 2).toString());
        assertEquals(3, new CompactString("a~b~").indexOf(new CompactString("~"), 2));
        assertEquals(-1, new CompactString("xxab").indexOf(new CompactString("abc"), 0));
    }
}
