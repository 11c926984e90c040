/*
 * Runs the game on a Canvas. The run() thread loops until GameEngine.state reaches 100, calling
 * repaint and serviceRepaints every 20 ms. Each paint folds queued pointer-generated key events
 * into GameEngine's key masks, computes a clamped frame delta and calls game.tick. While state is
 * not -1, paint draws a progress bar instead, and the loop starts the engine on a new thread for
 * states 0 to 3. Static helpers share one resource stream for little-endian reads, keep one save
 * record in RMS, load tile sets and manage an optional more-games screen that takes over drawing
 * and presses while active.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Set by pauseGame and cleared by resumeGame; while true the run loop sleeps instead of
     * repainting, and the pointer handlers ignore input.
     */
    public static volatile boolean paused = false;
    /**
     * Queued key events: the top byte is 1 for a press and 0 for a release, and the low 24 bits
     * hold the key mask; paint consumes the first eventCount entries and resets the count.
     */
    private static int[] events = new int[10];
    static int eventCount = 0;
    /**
     * Time of the previous tick, used for the frame delta; setState(-1) refreshes it so play
     * resumes from the moment loading ends.
     */
    private long lastTickTime;
    private static BaseCanvas moreGamesScreen = null;
    private static GameEngine game = null;
    private static Random random;
    private long frameStartTime = -1L;
    /**
     * Nesting count for pause requests: only the step from 0 to 1 pauses, and only the return to 0
     * resumes.
     */
    private int pauseDepth = 0;
    /**
     * Volatile because run() sets it on its own thread while paint reads it on the UI thread;
     * until then paint only clears the screen to black.
     */
    private static volatile boolean ready = false;
    private boolean debugToggle = false;
    /**
     * Shared by openResource, the read helpers and closeResource, so only one resource can be open
     * at a time.
     */
    private static InputStream resourceStream;
    private static byte[] resourceBuffer = new byte[4096];
    /**
     * Set by a press in the upper half of the screen when cheats are enabled; a later release in
     * the lower half then queues the cheat key.
     */
    private static boolean cheatArmed = false;

	private static boolean moreGamesChecked = false;
	private static boolean moreGamesResult = false;

    private static GameCanvas instance;
    /**
     * -1 means normal play; any other value shows the loading bar.
     */
    private int state = -1;
    /**
     * Index 0 to 5 of the progress cell that is filled while loading.
     */
    private int frameIndex = 0;
    private boolean loading = false;

    GameCanvas()
    {
        instance = this;
        game = new GameEngine();
        lastTickTime = System.currentTimeMillis();
        random = new Random();
        random.setSeed(lastTickTime);
        MIDlet midlet = CMIDlet.instance;
        String note = midlet.getAppProperty("CHEATS");
        // Cheats depend only on whether the CHEATS application property exists, not on its value.
        if (note == null)
        {
            SolitaireTable.cheatEnabled = false;
        }
        else
        {
            SolitaireTable.cheatEnabled = true;
        }
    }

    // returns a value in [0, max]; the first argument is not used
    static final int randomInt(final int unusedMin, final int max)
    {
        int r = (max + 1);
        if (0 == r)
            return 0;//prevent division by zero
        int v = random.nextInt();
        if (v < 0)
            v = -v;
        // With max 5, r is 6, a draw of -17 becomes 17, and 17 % 6 gives 5.
        return v % r;
    }

    static final boolean isBackKeyPressed()
    {
        return GameEngine.isKeyPressed(524288);
    }

    public final void keyPressed(int keyCode)
    {
        // Hardware keys only flip debugToggle; they never add to the event queue.
        if (keyCode == KEY_NUM9)
        {
        	debugToggle = !debugToggle;
        }
    }

    public final void keyReleased(int keyCode)
    {
    }

    public final void hideNotify()
    {
        pauseGame();
    }

    public final void showNotify()
    {
        resumeGame();
    }

    public final void resumeGame()
    {
        // Clamping at zero keeps an unmatched resume, such as a showNotify with no earlier
        // hideNotify, from leaving the count negative and blocking later pauses.
        pauseDepth--;
        if (pauseDepth < 0)
            pauseDepth = 0;
        if (pauseDepth != 0)
            return;
        if (paused)
        {
            // Input, the event queue and the frame delta are cleared before unpausing, so keys
            // held while paused do not act on the first tick.
            GameEngine.resetInput();
            eventCount = 0;
            GameEngine.frameDelta = 0;
            GameEngine.onResume();
            paused = false;
        }
    }

    public final void pauseGame()
    {
        pauseDepth++;
        if (1 != pauseDepth)
            return;
        if (!paused)
        {
            paused = true;
            // Pausing also clears input, pauses sound and saves.
            GameEngine.onPause();
        }
    }

    public final void paint(Graphics g)
    {
        CharUtil.resetGraphics(g);
        if (-1 != state)
        {
            //loading
            int sw = super.getWidth();
            int sh = super.getHeight();
            // paint the progress bar
            int w = sw / 7;
            int totalSize = (w * (6));
            totalSize += 4;//pad room for border
            int x = ((sw - totalSize) >> 1);
            int y = sh >> 1;
            int innerX = x + 2 + (w * frameIndex);
            int innerY = y + 2;

            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            g.setColor(0xffffff);
            g.drawRect(x, y, totalSize - 1, 9);
            g.fillRect(innerX, innerY, w, 6);
            return;
        }

        if (!ready)
        {
            g.setColor(0);
            g.fillRect(0, 0, GameEngine.SCRW, GameEngine.SCRH);
            return;
        }

        try
        {
            BaseCanvas mGames = GameCanvas.moreGamesScreen;

            //handle more games screen
            if (isMoreGamesActive())
            {
                mGames.paint(g);
                return;
            }

            // The engine draws through this Graphics during tick.
            GameEngine.graphics = g;

            GameCanvas gc = this;
            int i;
            // pre-process the event buffer
            int key;
            // First pass: every queued press sets its bit before the tick.
            for (i = 0; i < eventCount; i++)
            {
                boolean pressed = (events[i] >> 24) == 1;
                key = events[i] & 0x00ffffff;  // the top byte holds the press/release mode

                if (pressed)
                {
                    GameEngine.keys |= key;
                }
            }
            // Second pass: a release clears its bit only when no press of the same key is queued,
            // so a press and release in one frame still shows the key down for this tick; for
            // [press 0x100, release 0x100] bit 0x100 stays set.
            for (i = 0; i < eventCount; i++)
            {
                boolean pressed = (events[i] >> 24) == 1;
                key = events[i] & 0x00ffffff;

                if (!pressed)
                {
                    int j;  // check whether some other keys of the same value were pressed
                    for (j = 0; j < eventCount; j++)
                    {
                        if (((events[j] & 0x00ffffff) == key) && ((events[j] >> 24) == 1))
                        {
                            // a pending press of the same key keeps it down
                            break;
                        }
                    }
                    if (j == eventCount)
                    {
                        GameEngine.keys &= ~key;
                    }
                }
            } // done pre-processing the keys
            if (0 != GameEngine.pointerDown)
            {
                // While pointerDown is non-zero, holdTime gains the time since the previous frame
                // started.
                GameEngine.holdTime += (System.currentTimeMillis() - gc.frameStartTime);
            }
            long time = System.currentTimeMillis();
            long delta = time - gc.lastTickTime;
            // The delta is clamped to 0 to 256 ms, so a long stall or a clock step backwards
            // cannot give the tick a huge or negative step; it is passed as a short.
            if (delta > 256)
                delta = 256;
            if (delta < 0)
                delta = 0;
            GameEngine.frameDelta = (short) delta;
            gc.lastTickTime = time;
            // Taken before the tick, so the next frame's idle time includes this tick and paint.
            frameStartTime = System.currentTimeMillis();
            game.tick(GameEngine.frameDelta);
            // post-process the event buffer
            // release keys whose release events arrived this frame
            for (i = 0; i < eventCount; i++)
            {
                boolean pressed = (events[i] >> 24) == 1;
                key = events[i] & 0x00ffffff;

                if (!pressed)
                {
                    GameEngine.keys &= ~key;
                }
            } // done post-processing the keys
            eventCount = 0;

            GameEngine.previousKeys = GameEngine.keys;
            GameEngine.lastPointerDown = GameEngine.pointerDown;
            if (0 == GameEngine.pointerDown)
            {
                // holdTime restarts when the pointer is not held, or once it passes 50 ms.
                GameEngine.holdTime = 0;
            }
            else if (GameEngine.holdTime > 50)
            {
                GameEngine.holdTime = 0;
            }
        }
        catch (Throwable e)
        {
            // A failing frame is printed and swallowed, so painting continues on later frames.
            System.out.println("EXCEPTION: "+e.toString());
            e.printStackTrace();
        }
    }

    public final void run()
    {
        setFullScreenMode(true);
        int loadWaitTime = 200;
        try
        {
            // Waits 200 ms after switching to full screen before reading the size; getWidth and
            // getHeight here are the overrides, so the engine always gets 320 by 480.
            Thread.sleep (loadWaitTime);
        }
        catch (Throwable e)
        {
        }

        GameEngine.SCRW = getWidth();
        GameEngine.SCRH = getHeight();
        super.getWidth();
        super.getHeight();
        ready = true;
        System.currentTimeMillis();
        long lastActiveCheck = System.currentTimeMillis();
        while (GameEngine.state != 100)
        {
            // periodically cycle pause/resume as a fail-safe
            try
            {
                // lastActiveCheck is refreshed every pass, so this fires only when a single pass
                // or a suspension of the thread took over 3 s; the pause and resume pair then
                // returns to the menu and clears input if the depth was 0.
                if (System.currentTimeMillis() - lastActiveCheck > 3000)
                {
                    pauseGame();
                    resumeGame();
                }
                lastActiveCheck = System.currentTimeMillis();

                if (paused)
                {
                    try
                    {
                        Thread.sleep( 250 );
                    }
                    catch( InterruptedException ie )
                    {
                        // ignore
                    }
                    continue;
                }

			   	BaseCanvas mGames = GameCanvas.moreGamesScreen;
                // Once the more-games screen goes inactive its reference is dropped, so paint and
                // presses go back to the game.
                if (mGames != null)
                {
                    mGames.update();
                    if (! mGames.isActive())
                    {
                        System.out.println("Destroying moregames!");
                        GameCanvas.moreGamesScreen = null;
                    }
                }

                if (-1 != state)
                {
                    GameCanvas gc = this;
                    // While loading, frameIndex advances every 250 ms through 0 to 5; this
                    // continues until setState(-1) clears loading.
                    if (gc.loading)
                    {
                        try
                        {
                            Thread.sleep( 250 );
                        }
                        catch( InterruptedException ie ){}

                        gc.frameIndex++;
                        if (6 == gc.frameIndex)
                        {
                            gc.frameIndex = 0;
                        }

                    }
                    else
                    {
                        boolean actionLoad = false;
                        switch (gc.state)
                        {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                actionLoad = true;
                                break;
                        }
                        if (actionLoad)
                        {
                            // States 0 to 3 start the engine's run method on a new thread; other
                            // non -1 states only show the bar.
                            new Thread(game).start();
                        }
                        gc.loading = true;
                    }
                }
			    repaint();
                // serviceRepaints makes paint, and so one tick, finish before the 20 ms sleep.
                serviceRepaints();
                try
                {
                    Thread.sleep (20);
                }
                catch (Exception e)
                {

                }
            }
            catch (Exception e)
            {

            }
        }
        // Leaving the loop ends the MIDlet.
        GameEngine.midlet.destroyApp(false);
        GameEngine.midlet.notifyDestroyed();
    }

    static final void openResource(String res)
    {
        // The leading slash makes the path absolute within the application's resources; the stream
        // is null when the resource is absent.
        resourceStream = "a".getClass().getResourceAsStream("/" + res);
    }

    static byte[] readResource(CompactString res)
    {
        openResource(res.toString());
        int size = 0;
        try
        {
            // Reads to the end of the stream into the shared buffer, which doubles when full; the
            // returned array is sized to the bytes read (none for an empty or absent resource).
            int count;
            while ((count = resourceStream.read (resourceBuffer, size, resourceBuffer.length - size)) > 0)
            {
                size += count;
                if (size == resourceBuffer.length)
                {
                    byte[] larger = new byte[size << 1];
                    System.arraycopy(resourceBuffer, 0, larger, 0, size);
                    resourceBuffer = larger;
                }
            }
        }
        catch (Exception e)
        {
        }
        // Closed before copying; the data is already in the shared buffer.
        closeResource();

        byte[] resbytes = new byte[size];
        System.arraycopy(resourceBuffer, 0, resbytes, 0, size);
        return resbytes;
    }

    static void closeResource()
    {
        try
        {
            resourceStream.close();
        }
        catch (Exception e)
        {
        }
        resourceStream = null;
    }
    /**
     * Reads a byte from a resource file.
     * @return - Byte read from resource file
     *           or 0 on error
     */
    static final byte readByte()
    {
        try
        {
            // At end of stream read returns -1, which this cast turns into (byte) -1, not 0.
            return (byte) resourceStream.read();
        }
        catch (Exception e) {}
        return 0;
    }
    /**
     * Reads short from a resource file.
     * @return - Short read from a resource file
     *           or 0 on error
     */
    static final short readShort()
    {
        try
        {
            int v;
            // Little-endian: bytes 0x34, 0x12 give 0x1234.
            v =  resourceStream.read() & 0xff;
            v += (resourceStream.read() & 0xff) << 8;
            return (short) v;
        }
        catch (Exception e) {}
        return 0;
    }
    /**
     * Reads an int from a resource file.
     * @return - Int read from a resource file
     *           or 0 on error
     */
    static final int readInt()
    {
        int v = 0;
        try
        {
            int v0 = (resourceStream.read() & 0xff);
            int v1 = (resourceStream.read() & 0xff);
            int v2 = (resourceStream.read() & 0xff);
            int v3 = (resourceStream.read() & 0xff);
            // Little-endian: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
            v = v3 << 24 | v2 << 16 | v1 << 8 | v0;
        }
        catch (Exception e) {}
        return v;
    }

    static boolean hasSavedData()
    {
        boolean bSavedGame = false;
        try
        {
            // A save exists when the "solitaire_conf" store, created if absent, holds any record.
            RecordStore rs = RecordStore.openRecordStore ("solitaire_conf", true);
            RecordEnumeration records = rs.enumerateRecords( null, null, false );
            bSavedGame = records.hasNextElement();
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        return bSavedGame;
    }
    static byte[] loadSavedData()
    {
        byte[] bytes = null;
        try
        {
            RecordStore rs = RecordStore.openRecordStore ("solitaire_conf", true);
            RecordEnumeration records = rs.enumerateRecords( null, null, false );
            if (records.hasNextElement())
            {
                // Only the first enumerated record is read.
                int recId = records.nextRecordId();
                try
                {
                    bytes = rs.getRecord (recId);
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        return bytes;
    }
    static void saveData (byte[] bytes)
    {
        try
        {
            // The whole store is deleted first so it holds exactly one record; a missing store is
            // ignored. If the add then fails, no saved data remains.
            RecordStore.deleteRecordStore("solitaire_conf");
        }
        catch (Exception e)
        {

        }
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("solitaire_conf", true);
            rs.addRecord (bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            if (rs != null)
                rs.closeRecordStore();
        }
        catch (Exception e)
        {

        }
    }

    static Sprite loadTileSet(String path)
    {
        int i, k, m, n;
        Sprite s = new Sprite();

        // try reading the tileset image
        try
        {
            // The image size is only a fallback; a .tid file overwrites it.
            Image image = Image.createImage("/" + path + ".png");
            s.width = image.getWidth();
            s.height = image.getHeight();
            s.image = image;
        }
        catch (Exception e){}
        // open the stream to read the rest of the data
        openResource(path + ".tid");
        if (null == resourceStream)
            return s;
        try
        {
            DataInputStream rs = new DataInputStream(resourceStream);

            s.width = rs.readShort() & 0x0ffff;
            s.height = rs.readShort() & 0x0ffff;
            s.commands = new byte[rs.readShort() & 0x0ffff];
            rs.readFully(s.commands);
            // read the frames
            n = rs.readByte() & 0x0ff;
            s.frames = new short[n][];
            for (i = 0; i < n; i++)
            {
                m = rs.readByte() & 0x0ff;
                s.frames[i] = new short[m];
                for (k = 0; k < m; k++)
                {
                    s.frames[i][k] = rs.readShort();
                }
            }
            rs.close();
        }
        catch (Exception e)
        {
            // A read error returns the partly filled sprite; finally still closes the shared
            // stream.
            return s;
        }
        finally
        {
            closeResource();
        }

        return s;
    }

    public final int getHeight()
    {
        // Fixed logical size; code that needs the real canvas size calls super.getHeight().
        return 480;
    }

    public final int getWidth()
    {
        return 320;
    }

    protected final void pointerPressed (int x, int y)
    {
        System.out.println ("PointerPressed:"+x+","+y);
        // Presses are ignored while loading or paused; an active more-games screen takes them
        // before the engine.
        if (-1 != state)
            return;

        if (paused)
            return;
        BaseCanvas mGames = GameCanvas.moreGamesScreen;
        //handle more games screen
        if (isMoreGamesActive())
        {
            mGames.pressAt (x, y);
            return;
        }
        if (game != null)
            GameEngine.pointerPressed(x, y);
        // Armed by a press in the upper half of the real canvas height; it stays set until the
        // next press.
        cheatArmed = (SolitaireTable.cheatEnabled && y < super.getHeight()>>1);
    }
    protected final void pointerReleased (int x, int y)
    {
        System.out.println ("PointerReleased:" + x +","+y);
        if (-1 != state)
            return;

        if (paused)
            return;
        /*handle more games screen*/
        if (isMoreGamesActive())
        {
            return;
        }
        if (game != null)
            GameEngine.pointerReleased(x, y);
        // A release in the lower half after an armed press queues a press, then after 500 ms on
        // this thread a release, of key 0x100, so paint usually sees the press in an earlier frame
        // than the release.
        if (SolitaireTable.cheatEnabled && cheatArmed && y > super.getHeight()>>1)
        {
            // press and release of the cheat key
            events[eventCount++] = 0x01000000 | 0x100;
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException wake)
            {
                // ignore
            }
            events[eventCount++] = 0x00000000 | 0x100;
        }

    }
    protected final void pointerDragged (int x, int y)
    {
        // Drags are only logged and never reach the engine.
        System.out.println ("PointerDragged:"+x+","+y);
        if (-1 != state)
            return;

        if (paused)
            return;
        /*handle more games screen*/
        if (isMoreGamesActive())
        {
            return;
        }
    }

    public static void initMoreGames()
    {
        // Sound stops, and a SpriteCanvas sized to the engine screen loads the "moregames" data.
        SoundManager.stop();
        System.out.println ("ensureMG");

        BaseCanvas mGames = new SpriteCanvas(GameEngine.SCRW, GameEngine.SCRH);
        mGames.loadData(readResource(new CompactString("moregames")));
        Object[] fonts = new Object[5];
        // Only when small fonts exist are the five items set, all to the same font picked by the
        // current theme's font colour; the screen is stored either way.
        if (GameEngine.smallFonts != null)
        {
            for (int i = 0 ; i < 5; i++)
            {
                fonts[i] = GameEngine.smallFonts[SolitaireTable.fontColorByTheme[GameEngine.currentTheme]];
            }
            mGames.setItems(fonts);
            System.out.println ("resetting mg");
            if (mGames.hasPendingData())
            {
                mGames.reset();
            }
        }
        moreGamesScreen = mGames;
    }

	public static boolean checkMoreGamesOnce()
    {
        // The first call builds a screen just to ask whether data is pending, then discards it;
        // every later call returns that cached answer.
        if (! moreGamesChecked )
        {
            moreGamesChecked = true;
			initMoreGames();
            moreGamesResult = false;
            try
            {
                moreGamesResult = moreGamesScreen.hasPendingData();
            }
            catch (Exception exc)
            {
                // ignore this just for fail-safety
            }

            moreGamesScreen = null; // remove the instance

        }
        return moreGamesResult;
    }

    private static boolean isMoreGamesActive()
    {
        if (moreGamesScreen != null && moreGamesScreen.isActive())
        {
            return true;
        }
        return false;
	}

    public static boolean isStateSet()
    {
        // True while the loading state is set.
        if (-1 != instance.state)
        {
            return true;
        }
        return false;
    }

    public static void setState(int state)
    {
        instance.state = state;
        // Returning to -1 refreshes lastTickTime and clears loading, so the next non -1 state
        // starts a new load.
        if (-1 == instance.state)
        {
            instance.lastTickTime = System.currentTimeMillis();
            instance.loading = false;
        }
    }

    public static void clearState()
    {
        setState(-1);
    }
}
