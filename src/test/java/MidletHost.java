import javax.microedition.lcdui.Display;

/*
 * Taps the running MIDlet's canvas and waits for the engine to get somewhere (test classes run
 * through MidletRunner).
 */
final class MidletHost
{
    static GameCanvas canvas;

    static void start() throws InterruptedException
    {
        waitFor("the canvas", new Condition() { public boolean holds() {
            return CMIDlet.instance != null && Display.getDisplay(CMIDlet.instance).getCurrent() instanceof GameCanvas;
        } });
        canvas = (GameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    // reads a private field of the program, for what the screen shows but no member hands out
    static Object field(Class<?> owner, Object target, String name) throws Exception
    {
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    interface Condition
    {
        boolean holds();
    }

    static void waitFor(String what, Condition c) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void waitState(final int state) throws InterruptedException
    {
        waitFor("engine state " + state, new Condition() { public boolean holds() {
            return GameEngine.state == state;
        } });
    }

    static void waitMenu(final int menu) throws InterruptedException
    {
        waitFor("menu " + menu, new Condition() { public boolean holds() {
            return GameEngine.board != null && GameEngine.board.menuId == menu;
        } });
    }

    // a short tap: the engine sees the press in one frame and the release in a later one
    static void tap(int x, int y) throws InterruptedException
    {
        canvas.pointerPressed(x, y);
        Thread.sleep(80);
        canvas.pointerReleased(x, y);
        Thread.sleep(80);
    }

    static void hold(int x, int y) throws InterruptedException
    {
        canvas.pointerPressed(x, y);
        Thread.sleep(300);
        canvas.pointerReleased(x, y);
        Thread.sleep(80);
    }

    static void swipe(int x0, int y0, int x1, int y1) throws InterruptedException
    {
        canvas.pointerPressed(x0, y0);
        Thread.sleep(80);
        canvas.pointerReleased(x1, y1);
        Thread.sleep(80);
    }
}
