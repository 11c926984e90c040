/*
 * Drives the settings screen through MidletHost and checks the GameEngine field behind each row
 * after every step, then checks the bytes that were saved. Methods run in name order, so b_ starts
 * from what a_ left behind: theme 3 and the saved values. c_ tests EventQueue on its own, with no
 * screen involved.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/* Each settings row sets its engine field, wrapping round its list, and is saved;
 * a theme's music is the track SoundManager is asked to play. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest
{
    @Test
    public void a_rowsSetTheirFieldsAndAreSaved() throws Exception
    {
        MidletHost.toMainMenu();
        // Game 2 is given a nonzero best time and win count here, so the zeros checked after the
        // reset on row 7 can only come from that reset.
        GameEngine.bestTimes[2] = 5000;
        GameEngine.winCounts[2] = 3;
        MidletHost.openMainItem(115, 3);
        // stepSetting(row, forward) moves the row's value one place; sound has two values, so a
        // step back from 0 wraps to 1.
        MidletHost.stepSetting(0, false);
        assertEquals("sound: Off wraps to On", 1, GameEngine.soundMode);
        MidletHost.stepSetting(0, true);
        assertEquals("sound: On wraps to Off", 0, GameEngine.soundMode);
        MidletHost.stepSetting(0, true);
        assertEquals(1, GameEngine.soundMode);
        MidletHost.stepSetting(1, true);
        assertEquals("theme: Random wraps to the first", 0, GameEngine.themeOption);
        MidletHost.stepSetting(1, false);
        assertEquals(6, GameEngine.themeOption);
        // Three back steps from Random count down 6, 5, 4 to 3, the theme that b_ relies on.
        for (int i = 0; i < 3; i++)
            MidletHost.stepSetting(1, false);
        assertEquals(3, GameEngine.themeOption);
        MidletHost.stepSetting(2, false);
        // A step back from the first game wraps to 11, the last game index.
        assertEquals("default game: wraps to Baker's Dozen", 11, GameEngine.defaultGameType);
        // Two forward steps leave gameModeSetting at 2.
        MidletHost.stepSetting(3, true);
        MidletHost.stepSetting(3, true);
        assertEquals("Klondike: Vegas", 2, GameEngine.gameModeSetting);
        // Row 4 is changed by a left-to-right swipe rather than a step; the row is first brought
        // into view, and y + 5 keeps the swipe inside it.
        MidletHost.showSettingRow(4);
        int y = MidletHost.settingRowY(4);
        MidletHost.swipe(100, y + 5, 250, y + 5);
        assertEquals("Canfield: draw 3", 1, GameEngine.variantSetting);
        MidletHost.stepSetting(5, false);
        assertEquals("Spiderette: 4 suits", 2, GameEngine.spiderSuitSetting);

        // The language store is deleted first, so the record read below must have been written by
        // this pick.
        RecordStore.deleteRecordStore("sol_lang");
        MidletHost.openSettingRow(6, 23);
        MidletHost.tapLanguage(0);
        MidletHost.waitMenu(3);
        // After the pick, menu 3 comes back with row 6, the language row, still selected.
        assertEquals(6, MidletHost.boardInt("selectedIndex"));
        RecordStore store = RecordStore.openRecordStore("sol_lang", false);
        assertArrayEquals(new byte[] { 0 }, store.getRecord(1));
        store.closeRecordStore();

        // Row 7 asks for a confirmation; answering yes clears the statistics of game 2.
        MidletHost.openSettingRow(7, 13);
        MidletHost.answer(true);
        MidletHost.waitMenu(3);
        assertEquals(0, GameEngine.bestTimes[2]);
        assertEquals(0, GameEngine.winCounts[2]);

        // Leaving the screen applies the theme: currentTheme becomes 3, the themeOption chosen
        // above.
        MidletHost.back(0);
        MidletHost.waitFor("the Nile theme", new MidletHost.Condition() { public boolean holds() {
            return GameEngine.currentTheme == 3;
        } });
        byte[] saved = MidletHost.savedRecord();
        // The first six record bytes are the row values in order: sound 1, theme 3, default game
        // 11, then 2, 1 and 2 for the three game options.
        assertArrayEquals(new byte[] { 1, 3, 11, 2, 1, 2 }, java.util.Arrays.copyOf(saved, 6));
        // Each game has a 9-byte block from byte 6, with its win count at offset 5; for game 2
        // this is 6 + 18 + 5 = 29.
        assertEquals("wins of Yukon", 0, saved[6 + 2 * 9 + 5]);
    }

    @Test
    public void b_themeMusicIsPlayed() throws Exception
    {
        // Theme 3 from a_ is expected to play track 6.
        waitForMusic(6); // Nile's
        MidletHost.openMainItem(115, 3);
        // The screen reopens showing the persisted values, the first six matching the record bytes
        // checked in a_.
        assertArrayEquals("the saved values are shown", new int[] { 1, 3, 11, 2, 1, 2, 0 },
                java.util.Arrays.copyOf((int[]) MidletHost.field(Board.class, GameEngine.board, "optionValues"), 7));
        // One forward step takes the theme from 3 to 4; it applies on leaving.
        MidletHost.stepSetting(1, true);
        MidletHost.back(0);
        assertEquals(4, GameEngine.currentTheme);
        waitForMusic(9); // Hollywood's
        MidletHost.openMainItem(115, 3);
        // Two forward steps take the theme from 4 to 6, Random.
        MidletHost.stepSetting(1, true);
        MidletHost.stepSetting(1, true);
        MidletHost.back(0);
        assertEquals("Random", 6, GameEngine.themeOption);
        // Random resolves to a concrete theme, which must differ from the current one, 4.
        assertNotEquals("random picks another theme", 4, GameEngine.currentTheme);
        // The track expected is the music of whichever theme was drawn.
        waitForMusic(GameEngine.themes[GameEngine.currentTheme].music);
    }

    // EventQueue hands SoundManager its requests: a burst past its 16 slots, sent while the worker
    // is busy with the first, loses none and keeps its order
    @Test
    public void c_soundRequestsQueuedInABurstAllArriveInOrder() throws Exception
    {
        final java.util.List<Integer> seen = java.util.Collections.synchronizedList(new java.util.ArrayList<Integer>());
        final boolean[] open = new boolean[1];
        EventQueue queue = new EventQueue(false, 16, 50);
        // The listener blocks on open, so the worker stays held on the first event while all 20
        // are enqueued, 4 more than the 16 slots.
        queue.addListener(new QueueListener() { public void handleEvent(EventQueue q, int type, Object[] params) {
            synchronized (open)
            {
                while (!open[0])
                    try { open.wait(); } catch (InterruptedException e) { return; }
            }
            seen.add(type);
        } });
        java.util.List<Integer> sent = new java.util.ArrayList<Integer>();
        for (int i = 1; i <= 20; i++)
        {
            queue.enqueue(i, null);
            sent.add(i);
        }
        // Releasing only after every enqueue forces the burst to queue up; notifyAll wakes the
        // blocked worker.
        synchronized (open)
        {
            open[0] = true;
            open.notifyAll();
        }
        // Polls for at most 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && seen.size() < sent.size(); i++)
            Thread.sleep(20);
        // The queue is stopped whether or not every event arrived; the list comparison then checks
        // both count and order.
        queue.setStopped(true);
        assertEquals(sent, seen);
    }

    /**
     * Polls the first entry of SoundManager's private tracks array until it equals track.
     */
    private static void waitForMusic(final int track) throws Exception
    {
        MidletHost.waitFor("music " + track, new MidletHost.Condition() { public boolean holds() throws Exception {
            return ((int[]) MidletHost.field(SoundManager.class, null, "tracks"))[0] == track;
        } });
    }
}
