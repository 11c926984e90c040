import javax.microedition.lcdui.Display;

/*
 * Taps the running MIDlet's canvas and waits for the engine to get somewhere (test classes run
 * through MidletRunner). The navigation helpers tap where Board.update and GameEngine hit-test, on
 * the 320x480 screen: soft keys are the 64x32 corners at the bottom, list rows and settings rows
 * follow Board's row arithmetic, read from the running Board (panel top, font heights, widths).
 * Menu ids: 0 main carousel, 1 play, 2 choose game, 3 settings, 4 help, 5 controls, 6 pause,
 * 7-13 yes/no questions (7 exit, 8 main menu, 9 new game, 11 restart, 13 reset statistics),
 * 14 about, 16 statistics, 23 language list. Item ids are text ids (lang_en: line N+1 is id N).
 */
final class MidletHost
{
    // the program's canvas is shown, so touches reach it
    static void start() throws Exception
    {
        waitFor("the canvas", new Condition() { public boolean holds() {
            return CMIDlet.instance != null && Display.getDisplay(CMIDlet.instance).getCurrent() instanceof GameCanvas;
        } });
    }

    // reads a private field of the program, for what the screen shows but no member hands out
    static Object field(Class<?> owner, Object target, String name) throws Exception
    {
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static int boardInt(String name) throws Exception
    {
        return ((Integer) field(Board.class, GameEngine.board, name)).intValue();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
        settle();
    }

    /*
     * The program writes its state on the thread that paints, with no locks: a value read here
     * may lag behind one read just before (a win count behind the state it led to). A no-op run
     * on that thread and handed back under a lock makes all it wrote before visible here. After
     * Exit that thread may be gone: then the wait gives up after 2 s.
     */
    static void settle() throws InterruptedException
    {
        final Object lock = new Object();
        final boolean[] done = new boolean[1];
        Display.getDisplay(CMIDlet.instance).callSerially(new Runnable() { public void run() {
            synchronized (lock)
            {
                done[0] = true;
                lock.notifyAll();
            }
        } });
        long end = System.currentTimeMillis() + 2000;
        synchronized (lock)
        {
            while (!done[0] && System.currentTimeMillis() < end)
                lock.wait(100);
        }
    }

    static void waitState(final int state) throws Exception
    {
        waitFor("engine state " + state, new Condition() { public boolean holds() {
            return GameEngine.state == state;
        } });
    }

    // the menu is open, its panel at rest (Board.animState 0, input read again) and no load runs
    static void waitMenu(final int menu) throws Exception
    {
        waitFor("menu " + menu, new Condition() { public boolean holds() throws Exception {
            return GameEngine.board != null && GameEngine.board.menuId == menu && boardInt("animState") == 0
                    && !GameCanvas.isStateSet();
        } });
    }

    // waits until the frame loop has started n more ticks; none come while loading, paused or ended
    static void frames(int n) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        for (int i = 0; i < n; i++)
        {
            int e = GameEngine.elapsed;
            while (GameEngine.elapsed == e && !GameCanvas.isStateSet() && !GameCanvas.paused && GameEngine.state != 100)
            {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting for a frame");
                Thread.sleep(10);
            }
        }
    }

    /**
     * A press or release handed to the thread that paints, and so runs GameEngine.tick, as the
     * emulator hands a real touch: between two frames. It waits for the next tick, which sees it.
     */
    static void touch(final boolean press, final int x, final int y) throws Exception
    {
        final int[] tick = new int[1];
        TableHost.onUi(new Runnable() { public void run() {
            GameCanvas canvas = (GameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
            if (press)
                canvas.pointerPressed(x, y);
            else
                canvas.pointerReleased(x, y);
            tick[0] = GameEngine.elapsed;
        } });
        waitFor("a tick", new Condition() { public boolean holds() {
            return GameEngine.elapsed != tick[0];
        } });
    }

    static void press(int x, int y) throws Exception
    {
        touch(true, x, y);
    }

    // and waits until the tick that saw it is done (the next one starts)
    static void release(int x, int y) throws Exception
    {
        touch(false, x, y);
        frames(1);
        settle();
    }

    // a short tap: the press held for one tick only, so it never counts as a hold (GameEngine.isLongPress)
    static void tap(int x, int y) throws Exception
    {
        press(x, y);
        release(x, y);
    }

    static void hold(int x, int y) throws Exception
    {
        press(x, y);
        Thread.sleep(300);
        release(x, y);
    }

    static void swipe(int x0, int y0, int x1, int y1) throws Exception
    {
        press(x0, y0);
        release(x1, y1);
    }

    // GameEngine.isLeftSoftTapped / isRightSoftTapped: (0,SCRH-32,64,32) and (SCRW-64,SCRH-32,64,32)
    static void leftSoft() throws Exception
    {
        tap(32, GameEngine.SCRH - 16);
    }

    // also "back" on every menu but the main one, and the pause key in a match
    static void rightSoft() throws Exception
    {
        tap(GameEngine.SCRW - 32, GameEngine.SCRH - 16);
    }

    // width of a text in the menu font (all colours share one layout) or the small font
    static int width(boolean menuFont, CompactString text) throws Exception
    {
        Object font = menuFont ? ((Object[]) field(GameEngine.class, null, "menuFonts"))[0] : GameEngine.smallFonts[0];
        short[] w = (short[]) field(font.getClass(), font, "w");
        String s = text.toString();
        int n = 0;
        for (int i = 0; i < s.length(); i++)
            n += s.charAt(i) < 256 ? w[s.charAt(i)] : 0;
        return n;
    }

    /**
     * From a fresh start (language list on the first start, then the sound question) to menu 0.
     * It answers "No" to sound: no MIDI player is made, whose first set-up can stall this host for
     * seconds (long enough for GameCanvas.run's 3 s fail-safe to pause and resume the game).
     */
    static void toMainMenu() throws Exception
    {
        start();
        waitFor("the language list or the sound question", new Condition() { public boolean holds() throws Exception {
            return GameEngine.state == 1 || GameEngine.state == 12 && Boolean.TRUE.equals(field(GameEngine.class, null, "languagesLoaded"));
        } });
        if (GameEngine.state == 12)
        {
            // GameEngine.tick state 12: rows of menu-font height + 2 from SCRH/8
            tap(GameEngine.SCRW / 2, (GameEngine.SCRH >> 3) + (GameEngine.getFontHeight(0) + 2) / 2);
            waitState(1);
        }
        rightSoft();
        waitMenu(0);
    }

    static int mainItem() throws Exception
    {
        return GameEngine.board.menuItems[0][boardInt("selectedIndex")];
    }

    // Board.update case 0: the label box and the 160 px zones 20 px beside it
    static int mainLabelY()
    {
        int textH = GameEngine.getFontHeight(0) + 15;
        return GameEngine.SCRH - (GameEngine.sprites[8].height >> 1) - (GameEngine.getFontHeight(0) >> 1) + textH / 2;
    }

    private static int mainLabelWidth() throws Exception
    {
        return width(true, GameEngine.getUpperText(mainItem()));
    }

    static void stepMain(boolean right) throws Exception
    {
        int w = mainLabelWidth();
        tap(right ? ((GameEngine.SCRW + w) >> 1) + 20 + 80 : ((GameEngine.SCRW - w) >> 1) - 20 - 80, mainLabelY());
    }

    static void showMainItem(int itemId) throws Exception
    {
        for (int i = 0; i < 6 && mainItem() != itemId; i++)
            stepMain(true);
        if (mainItem() != itemId)
            throw new AssertionError("main menu item " + itemId + " not found");
    }

    /** Taps the main-menu label and waits for the menu it opens (its panel at rest). */
    static void openShownItem(int menu) throws Exception
    {
        tap(GameEngine.SCRW / 2, mainLabelY());
        waitMenu(menu);
    }

    static void openMainItem(int itemId, int menu) throws Exception
    {
        showMainItem(itemId);
        openShownItem(menu);
    }

    private static final int[] QUESTIONS = { 158, 159, 161, 162, 163, 164, 165 };

    // Board.updateList: first row y and row pitch of the centred lists
    private static int[] listGeometry() throws Exception
    {
        int m = GameEngine.board.menuId;
        int offset = m == 6 ? 35 : 30;
        int spacing = 35;
        if (m >= 7 && m <= 13)
        {
            int w = boardInt("panelWidth") - 20;
            offset += CharUtil.wrapText(GameEngine.getText(QUESTIONS[m - 7]), GameEngine.smallFonts[0], w, (short) 10)[0] << 3;
            spacing = 20;
        }
        int y = boardInt("scrollY") + GameEngine.getFontHeight(0) + 3 + offset;
        return new int[] { y, spacing };
    }

    /**
     * Taps an item of the active centred list (menus 1, 2, 4, 6, 7-13, 15), paging the three-row
     * window by swipes until it is shown; the item is a text id (5 + game type on menu 2).
     */
    static void tapListItem(int itemId) throws Exception
    {
        int[] items = GameEngine.board.menuItems[GameEngine.board.menuId];
        int index = 0;
        while (items[index] != itemId)
            index++;
        int first;
        while (index < (first = boardInt("scrollIndex")) || index >= first + 3)
            swipeVertical(index > first);
        int[] g = listGeometry();
        int y = g[0];
        int h = g[1];
        if (items.length == 2)
        {
            y += (g[1] >> 1) + index * (g[1] + (g[1] >> 1));
            h += 10;
        }
        else
            y += (index - first) * g[1];
        tap(GameEngine.SCRW / 2, y - 10 + h / 2);
    }

    // a swipe down pages lists and the settings down (Board.pageDown), up pages up; it stays in the
    // lower half of the screen, so with CHEATS it is not the debug gesture
    static void swipeVertical(boolean down) throws Exception
    {
        swipe(160, down ? 260 : 420, 160, down ? 420 : 260);
    }

    /** Answers the yes/no question on menus 7 to 13. */
    static void answer(boolean yes) throws Exception
    {
        tapListItem(yes ? 144 : 145);
    }

    /** Steps the value of settings row (menu 3) by a tap on the arrow zone beside its value. */
    static void stepSetting(int row, boolean right) throws Exception
    {
        showSettingRow(row);
        int y = settingRowY(row) + GameEngine.getFontHeight(1);
        int item = GameEngine.board.menuItems[3][row];
        int opt = ((int[]) field(Board.class, GameEngine.board, "optionValues"))[row];
        int value = GameEngine.board.menuItems[item & 0xffff][opt];
        int w = width(false, value == 135 ? GameEngine.themes[opt].themeName : GameEngine.getText(value));
        tap(right ? ((GameEngine.SCRW + w) >> 1) + 40 : ((GameEngine.SCRW - w) >> 1) - 40, y + 5);
    }

    // the settings page shows two rows
    static void showSettingRow(int row) throws Exception
    {
        while (row < boardInt("scrollIndex"))
            swipeVertical(false);
        while (row >= boardInt("scrollIndex") + 2)
            swipeVertical(true);
    }

    // Board.update case 3: top of a visible settings row (its label line)
    static int settingRowY(int row) throws Exception
    {
        int y = boardInt("scrollY") + (GameEngine.getFontHeight(0) << 1) + 6;
        for (int i = boardInt("scrollIndex"); i < row; i++)
            y += GameEngine.getFontHeight(1) + 35;
        return y;
    }

    /** Taps a plain settings row (Language, Reset statistics) and waits for the menu it opens. */
    static void openSettingRow(int row, int menu) throws Exception
    {
        showSettingRow(row);
        tap(GameEngine.SCRW / 2, settingRowY(row) + 5);
        waitMenu(menu);
    }

    /** Steps the game shown in the header of menus 5 (controls) and 16 (statistics): Board.updateHeader. */
    static void stepHeader(boolean right) throws Exception
    {
        int w = width(true, GameEngine.getText(boardInt("selectedIndex") + 5));
        int y = boardInt("scrollY") + (GameEngine.getFontHeight(0) << 1) - 10 + 32;
        tap(right ? ((GameEngine.SCRW + w) >> 1) + 80 : ((GameEngine.SCRW - w) >> 1) - 80, y);
    }

    /** Taps a row of the settings' language list (menu 23, hit-tested in Board.render). */
    static void tapLanguage(int row) throws Exception
    {
        int h = GameEngine.getFontHeight(0);
        int y = boardInt("scrollY") + (h << 1) + (h >> 1) - GameEngine.getFontHeight(1) + row * h;
        tap(GameEngine.SCRW / 2, y + h / 2);
    }

    /**
     * From the main menu: Play, Choose game, the game (confirming "new game" when a match is
     * saved), and "No" to the tutorial offer of a first play, so a normal match runs (state 4).
     */
    static void startGame(int gameType) throws Exception
    {
        openMainItem(110, 1);
        tapListItem(112);
        waitMenu(2);
        boolean offer = !GameEngine.introShown[gameType];
        tapListItem(gameType + 5);
        if (GameEngine.savedGameType != -1)
        {
            waitMenu(9);
            answer(true);
        }
        if (offer)
        {
            waitState(9);
            rightSoft();
        }
        waitState(4);
        waitFor("no menu", new Condition() { public boolean holds() {
            return GameEngine.board.menuId == -1;
        } });
    }

    /** In a match: the pause key (bottom right) opens the pause menu. */
    static void openPauseMenu() throws Exception
    {
        rightSoft();
        waitMenu(6);
    }

    /** With the CHEATS property: a press in the upper half released in the lower half wins the match. */
    static void debugWin() throws Exception
    {
        swipe(160, 100, 160, 400);
    }

    /**
     * The record GameSaver keeps in RMS. Read it only when no save can be running (e.g. once the
     * menu that follows the save is shown): opening the store meanwhile disturbs its rewrite.
     */
    static byte[] savedRecord()
    {
        return GameCanvas.loadSavedData();
    }

    /** Back (bottom right) and wait for the menu it returns to. */
    static void back(int menu) throws Exception
    {
        rightSoft();
        waitMenu(menu);
    }

    /**
     * Runs a public static method (String) of the test class in the program started by
     * MidletRunner.restart(): there GameEngine and the rest, and these helpers, are the new
     * program's classes. Only JDK types (such as the String) pass between the two.
     */
    static void inRestarted(ClassLoader loader, Class<?> test, String method, String arg) throws Throwable
    {
        try
        {
            loader.loadClass(test.getName()).getMethod(method, String.class).invoke(null, arg);
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            throw e.getCause();
        }
    }
}
