/*
 * Plays numbered sound resources through the MIDP media API on a small set of channels, routing
 * every change through an EventQueue. The static entry points turn each request into an integer
 * event: most are queued and handled on the queue's worker in handleEvent, while pause and
 * internal follow-ups call handleEvent directly on the calling thread. A Player is built from
 * resource bytes whenever a track starts. The end of a track is detected either by a
 * PlayerListener callback or by a deadline checked on the queue's idle cycles through the
 * active-event list. Channel state lives in static arrays filled when the singleton is first
 * built.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Implements both listener interfaces: queue events arrive in handleEvent, player events in
 * playerUpdate.
 */
public final class SoundManager
    implements PlayerListener, QueueListener
{

    private static SoundManager instance = null;
    private EventQueue queue;
    private boolean paused;
    // event types that are re-sent on every idle cycle of the queue
    private volatile int activeEvents[];
    private Object activeLock;
    private volatile int sequence;
    private boolean ready;
    private boolean muted;
    private static boolean sendAsync = true;
    private boolean busy[];
    private int lastState[];
    private boolean soundEnabled;
    private boolean autoStop;
    private int cacheSlots[];
    private Object cachedPlayers[];
    /**
     * Per-channel time in ms at which a timed track ends, -1 for none; null while no deadline is
     * set.
     */
    private long stopComplete[];
    private int m_failCount;
    private int reserved[];
    private String resource[];
    private String mimeType[];
    private long durations[];
    /**
     * Upper bound for resource ids, set by countResources.
     */
    private int resourceCount;
    private int byteCacheSlots[];
    private Object cachedBytes[];
    /**
     * The channel arrays are static but filled by the instance constructor through initArrays;
     * index 0 is the channel used by play and stop, the last index the scratch channel for the
     * player cache.
     */
    private static int volumes[] = null;
    /**
     * Resource id per channel, -1 for an empty channel.
     */
    private static int tracks[] = null;
    private static boolean loops[] = null;
    private static Object players[] = null;
    /**
     * Math.min(1, 2) is 1, so the byte-level cache paths are the ones taken and the constructor
     * sets up two channels.
     */
    private static final int CACHE_STRATEGY = Math.min(1, 2);

    public static void resume()
    {
        SoundManager sm;
        // Clearing stopped before sending lets the worker started by event 3 keep running instead
        // of exiting after one cycle.
        if((sm = getInstance()).paused)
        {
            sm.paused = false;
            sm.queue.clearStopped();
            send(sendAsync, 3, null);
        }
    }

    public static void pause()
    {
        SoundManager sm;
        if(!(sm = getInstance()).paused)
            try
            {
                // Event 2 runs synchronously while paused is still false, because stopPlayer only
                // touches a player when not paused; the finally marks paused even if stopping
                // throws.
                send(false, 2, null);
                getInstance().queue.setStopped(true);
            }
            finally
            {
                sm.paused = true;
            }
    }

    public static void setSoundEnabled(boolean enabled)
    {
        // Event 4; with sendAsync the handler also waits 500 ms on the worker before restarting
        // sound.
        send(sendAsync, 4, new Object[] {
            new Boolean(enabled)
        });
    }

    public static void play(int track, boolean loop)
    {
        // Event 0 plays the given resource id on channel 0, replacing whatever that channel held.
        send(sendAsync, 0, new Object[] {
            new Integer(track), new Boolean(loop)
        });
    }

    public static void stop()
    {
        send(sendAsync, 1, null);
    }

    private static int send(boolean async, int type, Object params[])
    {
        // Async sends return the ring slot from enqueue; sync sends run every listener on the
        // calling thread and return -1.
        int index = -1;
        SoundManager sm = getInstance();
        if(async)
            index = sm.queue.enqueue(type, params);
        else
            sm.queue.notifyListeners(type, params);
        return index;
    }

    protected SoundManager()
    {
        paused = false;
        activeEvents = null;
        activeLock = new Object();
        sequence = 0;
        ready = false;
        muted = false;
        busy = null;
        lastState = null;
        soundEnabled = true;
        autoStop = true;
        cacheSlots = null;
        cachedPlayers = null;
        stopComplete = null;
        m_failCount = 0;
        reserved = null;
        resource = null;
        mimeType = null;
        durations = null;
        resourceCount = 0;
        byteCacheSlots = null;
        cachedBytes = null;
        // The 50 ms timeout also sets the queue's static sleep, the polling period for track
        // deadlines.
        queue = new EventQueue(false, 16, 50);
        if(CACHE_STRATEGY > 0)
            initArrays(2);
        else
            initArrays(1);
        mimeType = (new String[] {
            "audio/x-wav", "audio/x-wav", "audio/x-wav", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", 
            "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"
        });
        // resourceCount must be set before readDurations, since getMimeType and getResources
        // reject ids at or above it; this first call still sees no resources and yields 0.
        countResources();
        resource = (new String[] {
            "place.wav", "flip.wav", "flip2.wav", "casino.mid", "casino_win.mid", "casino_lose.mid", "egypt.mid", "egypt_win.mid", 
            "egypt_lose.mid", "hollywood.mid", "hollywood_win.mid", "hollywood_lose.mid", "beachcity.mid", "beachcity_win.mid", "beachcity_lose.mid"
        });
        countResources();
        // Allocates one duration per resource and fills the MIDI entries from their files; wave
        // entries stay 0, which updateListener treats as a track to watch with a listener.
        readDurations();
    }

    private static SoundManager getInstance()
    {
        if(instance == null)
        {
            instance = new SoundManager();
            instance.queue.addListener(instance);
        }
        return instance;
    }

    public final void handleEvent(EventQueue queue, int type, Object params[])
    {
        int track;
        // The first switch handles the internal events 10, 1001 and 1002, the second the requests
        // 0 to 8 and 11, so no type is handled twice.
        switch(type)
        {
        case 10:
            // Event 10 comes from checkStopTimes when a timed track has run its length: a looped
            // channel restarts, any other is stopped and emptied.
            if(loops[track = ((Integer)params[0]).intValue()])
                reload(track);
            else
                stopPlayer(track, true);
            break;

        case 1001:
            updateStates(false, -1);
            break;

        case 1002:
            reload(((Integer)params[0]).intValue());
            break;

        default:
            break;
        }
        switch(type)
        {
        case 0:
            playTrack(0, ((Integer)params[0]).intValue(), ((Boolean)params[1]).booleanValue());
            return;

        case 1:
            stopPlayer(0, true);
            return;

        case 2:
            // Pause stops every existing player but keeps the ids and loop flags, so resume can
            // restart them.
            for(int i = 0; i < getTrackCount(); i++)
                if(players[i] != null)
                    stopPlayer(i, false);

            return;

        case 3:
            // Only channels for which hasTrack holds, that is set and looped, are restarted;
            // one-shot tracks are stopped and emptied.
            if(autoStop)
            {
                for(int i = 0; i < getTrackCount(); i++)
                    if(hasTrack(i))
                        playTrack(i, tracks[i], loops[i]);
                    else
                        stopPlayer(i, true);

            }
            return;

        case 4:
        {
            boolean enabled = ((Boolean)params[0]).booleanValue();
            int index = 0;
            // A repeat of the current setting does nothing.
            if(enabled != this.soundEnabled)
            {
                // Stopping without unloading keeps channel 0's id and loop flag for the restart
                // below.
                if(this.soundEnabled)
                    stopPlayer(index, false);
                this.soundEnabled = enabled;
                if(this.soundEnabled)
                {
                    if(sendAsync)
                        try
                        {
                            Thread.sleep(500L);
                        }
                        catch(InterruptedException _ex) { }
                    // another toggle is already queued, leave the restart to it
                    if(this.queue.hasPending() && this.queue.peekType() == 4)
                    {
                        System.out.println("Skip often option toggle");
                        // break leaves the switch just as return would, skipping the restart.
                        break;
                    }
                    // hasTrack limits the restart to a looped track on channel 0.
                    if(hasTrack(index))
                        playTrack(index, tracks[index], loops[index]);
                }
            }
            return;
        }

        case 5:
        {
            int volume = ((Integer)params[0]).intValue();
            int index = 0;
            if(volume < 0)
                volume = 0;
            if(volume > 100)
                volume = 100;
            int oldVolume;
            if((oldVolume = volumes[index]) != volume)
            {
                // Only on or off matters: any level above zero is stored as 100. Example: stored
                // 100 and request 0 sends a sync toggle off and stores 0; stored 0 and request 40
                // toggles on and stores 100.
                int newVolume = volume != 0 ? 100 : 0;
                if(oldVolume == 0 && newVolume != 0)
                    send(false, 4, new Object[] {
                        new Boolean(true)
                    });
                if(oldVolume != 0 && newVolume == 0)
                    send(false, 4, new Object[] {
                        new Boolean(false)
                    });
                volumes[index] = newVolume;
            }
            return;
        }

        case 6:
            preload(params);
            return;

        case 7:
            clearCache();
            return;

        case 8:
            checkStopTimes();
            // Event 8 is one of the idle-cycle events: it ends any timed track whose deadline has
            // passed.
            break;

        case 11:
            // Event 11 is the queue's idle event while any active types exist.
            sendActive();
            return;

        default:
            break;
        }
    }

    private void addActive(int type)
    {
        // Adds a type to the copy-on-write set replayed on idle cycles and sets event 11 as the
        // queue's idle event; a type already present is not added again.
        synchronized(activeLock)
        {
            if(activeEvents == null)
            {
                activeEvents = new int[1];
                activeEvents[0] = type;
                queue.schedulePending(11, null);
                return;
            }
            for(int i = 0; i < activeEvents.length; i++)
                if(activeEvents[i] == type)
                {
                    queue.schedulePending(11, null);
                    return;
                }

            int events[] = new int[activeEvents.length + 1];
            System.arraycopy(activeEvents, 0, events, 0, activeEvents.length);
            events[events.length - 1] = type;
            activeEvents = events;
            queue.schedulePending(11, null);
        }
    }

    private void removeActive(int type)
    {
        synchronized(activeLock)
        {
            if(activeEvents == null)
                return;
            // A single remaining entry empties the list and turns the idle event off with type -1.
            if(activeEvents.length - 1 == 0)
            {
                activeEvents = null;
                queue.schedulePending(-1, null);
                return;
            }
            int i;
            // An absent type leaves the list unchanged; otherwise the entry is cut out with two
            // copies around index i.
            for(i = 0; i < activeEvents.length && activeEvents[i] != type; i++) { }
            if(i < activeEvents.length)
            {
                int events[] = new int[activeEvents.length - 1];
                System.arraycopy(activeEvents, 0, events, 0, i);
                System.arraycopy(activeEvents, i + 1, events, i, activeEvents.length - 1 - i);
                activeEvents = events;
            }
        }
    }

    private void sendActive()
    {
        if(this.activeEvents == null)
            return;
        // Snapshots the volatile array so a concurrent add or remove does not change the loop;
        // each type is handled synchronously on the worker.
        int events[] = this.activeEvents;
        for(int i = 0; i < events.length; i++)
            send(false, events[i], null);

    }

    private void createPlayer(int track, boolean unusedCached)
    {
        // The channel's resource id selects the bytes and MIME type; the Player is built from an
        // in-memory stream, and on any failure the channel's player is left null.
        int id = tracks[track];
        try
        {
            byte data[];
            if((data = getResources(id)) == null)
            {
                players[track] = null;
                return;
            }
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), getMimeType(id));
            players[track] = player;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            players[track] = null;
        }
    }

    private boolean startPlayer(int track)
    {
        Player player;
        if((player = (Player)players[track]) == null)
            return false;
        try
        {
            // Watching is set up before start; a failed start releases the player, clears the
            // channel's slot and returns false.
            updateListener(true, track);
            player.start();
            return true;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            releasePlayer(track);
            players[track] = null;
            return false;
        }
    }

    private void releasePlayer(int track)
    {
        // Deregisters watching, then deallocates and closes; errors are ignored and callers clear
        // players[track] themselves.
        Player player;
        if((player = (Player)players[track]) == null)
            return;
        try
        {
            updateListener(false, track);
            player.deallocate();
            player.close();
        }
        catch(Throwable _ex) { }
    }

    // looped tracks and those with no measured length (the wave effects) are watched through the
    // listener, the others through their MIDI duration
    private void updateListener(boolean start, int track)
    {
        try
        {
            int id = tracks[track];
            boolean loop = loops[track];
            Player player = (Player)players[track];
            if(start)
            {
                if(loop)
                {
                    player.addPlayerListener(this);
                    return;
                }
                if(loop)
                {
                    if(busy == null)
                    {
                        busy = new boolean[getTrackCount()];
                        lastState = new int[getTrackCount()];
                    }
                    busy[track] = true;
                    updateStates(true, track);
                    addActive(1001);
                    return;
                }
                // Ids outside the resource range count as length 0 and fall back to the listener;
                // the length is added to currentTimeMillis, so it is taken as milliseconds.
                long duration = durations != null && isValidIndex(id) ? durations[id] : 0L;
                if(duration == 0L)
                {
                    player.addPlayerListener(this);
                    return;
                }
                if(stopComplete == null)
                {
                    stopComplete = new long[getTrackCount()];
                    for(int i = 0; i < stopComplete.length; i++)
                        stopComplete[i] = -1L;

                }
                // Example: a 3000 ms tune started at time t gets the deadline t + 3000, and
                // addActive(8) makes idle cycles run checkStopTimes.
                stopComplete[track] = System.currentTimeMillis() + duration;
                addActive(8);
                return;
            }
            if(loop)
            {
                player.removePlayerListener(this);
                return;
            }
            if(loop)
            {
                if(busy == null)
                {
                    busy = new boolean[getTrackCount()];
                    lastState = new int[getTrackCount()];
                }
                updateStates(true, track);
                busy[track] = false;
                int idle = 1;
                for(int i = 0; i < busy.length; i++)
                    idle = idle != 0 && !busy[i] ? 1 : 0;

                if(idle != 0)
                    removeActive(1001);
                return;
            }
            // A non-looped track drops both its deadline and its listener, since either may have
            // been set at start.
            markStopped(track);
            player.removePlayerListener(this);
        }
        catch(Throwable _ex) { }
    }

    private void updateStates(boolean start, int id)
    {
        // With start set, records the channel's current player state; otherwise every busy channel
        // is reloaded when its player is gone or, for a looped channel, its state fell below the
        // recorded one, such as STARTED recorded and PREFETCHED now.
        if(start)
        {
            Player player;
            if((player = (Player)players[id]) != null)
                lastState[id] = player.getState();
            return;
        }
        for(int i = 0; i < getTrackCount(); i++)
            if(busy[i])
            {
                Player player = (Player)players[i];
                int state = 0;
                boolean needsReload = !(player != null && ((state = player.getState()) >= lastState[i] || !shouldLoop(i)));
                lastState[i] = state;
                if(needsReload)
                    reload(i);
            }

    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        int trackId = -1;
        // Maps the callback's player back to its channel; players held by no channel are ignored.
        for(int i = 0; i < getTrackCount(); i++)
        {
            if(players[i] != player)
                continue;
            trackId = i;
            break;
        }

        if(trackId == -1)
            return;
        if(event == "deviceAvailable")
            return;
        if(event == "deviceUnavailable")
            return;
        // endOfMedia on a looped channel queues a reload as event 1002; otherwise event 1 stops
        // and empties channel 0.
        if(event == "endOfMedia")
        {
            if(shouldLoop(trackId))
                send(sendAsync, 1002, new Object[] {
                    new Integer(trackId)
                });
            else
                send(sendAsync, 1, null);
        }
    }

    private void reload(int track)
    {
        // The id and loop flag are read first and replayed after the stop; with sound on, the stop
        // clears the player, so playTrack does not skip a looped track as already playing.
        int id = tracks[track];
        boolean loop = loops[track];
        stopPlayer(track, false);
        playTrack(track, id, loop);
    }

    private boolean shouldLoop(int track)
    {
        // hasTrack already requires loops[track], so this is true exactly when the channel is
        // marked looped.
        if(hasTrack(track) || loops[track])
            return true;
        return false;
    }

    private void playTrack(int track, int trackNum, boolean loop)
    {
        // -1 means no track, so nothing happens.
        if(trackNum == -1)
            return;
        boolean play = true;
        if(players[track] != null)
        {
            int playingId = tracks[track];
            boolean playingLoop = loops[track];
            // the same looped track is already playing
            if(trackNum == playingId && loop == playingLoop && loop)
                play = false;
        }
        if(!play)
            return;
        // Ids with no resource name are ignored and leave the channel untouched.
        if(!hasFile(trackNum))
            return;
        if(!hasFile(trackNum))
            return;
        // An occupied channel is stopped and emptied before the new id is written.
        if(tracks[track] != -1)
            stopPlayer(track, true);
        setTrack(track, trackNum, loop);
        // While sound is off or paused only the id is recorded, so a later resume or toggle can
        // start it if it loops.
        if(soundEnabled && !paused)
        {
            if(players[track] != null)
                clearPlayer(track);
            cachePlayer(track);
            if(players[track] == null || !startPlayer(track))
            {
                players[track] = null;
                // A failed start empties the channel unless the incremented failure count is still
                // at most zero, in which case the request is queued again as event 0.
                if(++m_failCount <= 0)
                {
                    send(true, 0, new Object[] {
                        new Integer(trackNum), new Boolean(loop)
                    });
                    return;
                }
                setTrack(track, -1, false);
                return;
            }
            m_failCount = 0;
        }
    }

    private void stopPlayer(int track, boolean unload)
    {
        // The player is only touched while sound is on and not paused; unload still forgets the id
        // and loop flag in any state.
        if(soundEnabled && !paused && players[track] != null)
        {
            Player player;
            if((player = (Player)players[track]) != null)
            {
                try
                {
                    updateListener(false, track);
                    player.stop();
                }
                catch(Throwable e)
                {
                    players[track] = null;
                    e.printStackTrace();
                }
            }
            clearPlayer(track);
        }
        if(unload)
            setTrack(track, -1, false);
    }

    private void preload(Object params[])
    {
        if(params == null)
            return;
        // With strategy 1, preloading just reads each id's bytes through getResources.
        if(CACHE_STRATEGY == 2)
        {
            int id = getTrackCount() - 1;
            for(int i = 0; i < params.length; i++)
            {
                setTrack(id, ((Integer)params[i]).intValue(), false);
                cachePlayer(id);
            }

            return;
        }
        if(CACHE_STRATEGY == 1)
            for(int i = 0; i < params.length; i++)
                getResources(((Integer)params[i]).intValue());

    }

    private void clearCache()
    {
        if(CACHE_STRATEGY == 2)
        {
            int cacheTrackId = getTrackCount() - 1;
            synchronized(this)
            {
                for(int i = 0; i < cachedPlayers.length; i++)
                {
                    if(cachedPlayers[i] == null)
                        continue;
                    // releasePlayer works on a channel index, so each cached player is parked in
                    // the scratch channel to be released.
                    players[cacheTrackId] = cachedPlayers[i];
                    releasePlayer(cacheTrackId);
                    players[cacheTrackId] = null;
                }

                cachedPlayers = null;
                cacheSlots = null;
            }
        } else
        if(CACHE_STRATEGY == 1)
            clearByteCache();
    }

    private boolean hasTrack(int id)
    {
        int track;
        if((track = tracks[id]) == -1)
            return false;
        int flags = 0;
        boolean loop = loops[id];
        // flags is 0, so the test reduces to !loop: the result is true only for a set channel
        // marked looped.
        if((flags & 2) == 0 && (!loop || (flags & 4) != 0))
            return false;
        return true;
    }

    private void cachePlayer(int id)
    {
        // Outside strategy 2, and inside it too while flags is 0, a fresh player is built on each
        // call.
        if(CACHE_STRATEGY != 2)
        {
            createPlayer(id, false);
            return;
        }
        int key = tracks[id];
        int flags = 0;
        if((flags & 1) != 0)
        {
            synchronized(this)
            {
                if(cacheSlots == null)
                {
                    cachedPlayers = new Object[8];
                    cacheSlots = createSlots(8);
                }
                // acquireSlot returns true on a miss: an evicted player is released and a new one
                // created and stored at the slot's object index; a hit reuses the cached player.
                if(acquireSlot(key, cachedPlayers, cacheSlots))
                {
                    if(getSlotObject(cachedPlayers, cacheSlots) != null)
                        releasePlayer(id);
                    createPlayer(id, true);
                    putSlotObject(players[id], cachedPlayers, cacheSlots);
                } else
                {
                    players[id] = getSlotObject(cachedPlayers, cacheSlots);
                }
            }
        } else
        {
            createPlayer(id, false);
        }
    }

    private void clearPlayer(int id)
    {
        // Both branches release the channel's player and clear its slot while flags is 0.
        if(CACHE_STRATEGY == 2)
        {
            int flags = 0;
            if((flags & 1) == 0)
                releasePlayer(id);
            players[id] = null;
            return;
        }
        releasePlayer(id);
        players[id] = null;
    }

    private void markStopped(int id)
    {
        // The array is created lazily with -1 meaning no deadline; once no channel has one, the
        // array is dropped and event 8 leaves the idle cycle.
        if(stopComplete == null)
        {
            stopComplete = new long[getTrackCount()];
            for(int i = 0; i < stopComplete.length; i++)
                stopComplete[i] = -1L;

        }
        stopComplete[id] = -1L;
        int allStopped = 1;
        for(int i = 0; i < stopComplete.length; i++)
            allStopped = allStopped != 0 && stopComplete[i] == -1L ? 1 : 0;

        if(allStopped != 0)
        {
            stopComplete = null;
            removeActive(8);
        }
    }

    private void checkStopTimes()
    {
        if(stopComplete == null)
            return;
        long time = System.currentTimeMillis();
        for(int i = 0; i < stopComplete.length; i++)
            if(stopComplete[i] != -1L && stopComplete[i] - time <= 0L)
            {
                // Clearing the deadline before event 10 matters: a restart there sets a new
                // deadline, which clearing afterwards would wipe.
                markStopped(i);
                send(false, 10, new Object[] {
                    new Integer(i)
                });
                // markStopped, here or inside event 10, may null the array once no deadline is
                // left, so the loop must stop.
                if(stopComplete == null)
                    return;
            }

    }

    private String getMimeType(int id)
    {
        // Ids out of range fall back to audio/midi.
        if(mimeType != null && isValidIndex(id))
            return mimeType[id];
        else
            return "audio/midi";
    }

    private byte[] getResources(int id)
    {
        // With strategy 1 and flags 0, the bytes are read from the resource on every call;
        // out-of-range ids give null.
        if(isValidIndex(id))
        {
            if(CACHE_STRATEGY != 1)
                return readResource(id);
            int flags = 0;
            if((flags & 1) != 0)
                return readCachedBytes(id);
            else
                return readResource(id);
        } else
        {
            return null;
        }
    }

    private boolean hasFile(int id)
    {
        if(isValidIndex(id) && resource != null && resource[id] != null)
            return true;
        return false;
    }

    private byte[] readResource(int id)
    {
        if(resource[id] == null)
            return null;
        InputStream ins = null;
        byte data[] = null;
        try
        {
            // The leading slash makes the name absolute on the classpath; a missing resource gives
            // null.
            if((ins = getClass().getResourceAsStream((new StringBuffer()).append("/").append(resource[id]).toString())) == null)
                return null;
            // The buffer is sized by available() and filled by reads until it is full or the
            // stream ends.
            data = new byte[ins.available()];
            int count;
            for(int n = 0; n < data.length && (count = ins.read(data, n, data.length - n)) > 0; n += count) { }
        }
        catch(IOException _ex) { }
        if(ins != null)
            try
            {
                ins.close();
            }
            catch(IOException _ex)
            {
                // A failed close discards the data.
                return null;
            }
        return data;
    }

    private boolean isValidIndex(int index)
    {
        if(index < 0 || index >= resourceCount)
            return false;
        else
            return true;
    }

    private void countResources()
    {
        // The count is the larger of the two array lengths, 0 while both are null.
        int newCount = 0;
        if(resource != null)
            newCount = Math.max(0, resource.length);
        if(durations != null)
            newCount = Math.max(newCount, durations.length);
        resourceCount = newCount;
    }

    private void readDurations()
    {
        if(durations == null)
            durations = new long[resourceCount];
        for(int i = 0; i < durations.length; i++)
        {
            // Only MIDI entries not yet measured are read; a read error leaves the entry at 0.
            if(getMimeType(i).equals("audio/midi") && durations[i] == 0L)
            {
                try
                {
                    byte data[];
                    if((data = getResources(i)) != null)
                        durations[i] = new MidiDurationReader(new ByteArrayInputStream(data)).getDuration();
                }
                catch(IOException _ex) { }
            }
        }

    }

    private synchronized byte[] readCachedBytes(int id)
    {
        // Created lazily with 8 slots; a miss reads the file and stores the data only when it is
        // not null, a hit returns the cached array.
        if(byteCacheSlots == null)
        {
            byteCacheSlots = createSlots(8);
            cachedBytes = new Object[8];
        }
        if(acquireSlot(id, cachedBytes, byteCacheSlots))
        {
            byte data[];
            if((data = readResource(id)) != null)
                putSlotObject(data, cachedBytes, byteCacheSlots);
            return data;
        }
        return (byte[])getSlotObject(cachedBytes, byteCacheSlots);
    }

    private synchronized void clearByteCache()
    {
        byteCacheSlots = null;
        cachedBytes = null;
    }

    private static void initArrays(int count)
    {
        // Every channel starts at volume 100.
        volumes = new int[count];
        for(int i = 0; i < volumes.length; i++)
            volumes[i] = 100;

        tracks = new int[count];
        loops = new boolean[count];
        players = new Object[count];
    }

    private static int getTrackCount()
    {
        // The channel count is the length of volumes, 0 before initArrays.
        if(volumes == null)
            return 0;
        return volumes.length;
    }

    private static void setTrack(int track, int id, boolean loop)
    {
        // An id of -1 marks the channel empty.
        tracks[track] = id;
        loops[track] = loop;
    }

    private static int[] createSlots(int unusedSize)
    {
        // Always 8 slots whatever the argument; -1 marks an empty slot.
        int slots[] = new int[8];
        for(int i = 0; i < 8; i++)
            slots[i] = -1;

        return slots;
    }

    private static Object getSlotObject(Object objects[], int slots[])
    {
        // Slot 0 holds the entry acquireSlot last touched, so this reads its object, and
        // putSlotObject below writes it.
        return objects[slots[0] >> 16];
    }

    private static void putSlotObject(Object object, Object objects[], int slots[])
    {
        objects[slots[0] >> 16] = object;
    }

    // Each slot keeps the key in its low 16 bits and the object index in its high 16 bits,
    // most recently used first. Returns true when the key was not cached yet.
    private synchronized boolean acquireSlot(int key, Object objects[], int slots[])
    {
        int i;
        // A hit moves its slot to the front and returns false, leaving the object in place.
        for(i = 0; i < slots.length && slots[i] != -1; i++)
            if((slots[i] & 0xffff) == key)
            {
                int slot = slots[i];
                System.arraycopy(slots, 0, slots, 1, i);
                slots[0] = slot;
                return false;
            }

        // With no free slot, the last and least recently used one is evicted and its object index
        // reused.
        if(i == slots.length)
            i = slots.length - 1;
        int index;
        // -1 >> 16 is still -1, which marks an empty slot; the first null object index is then
        // taken.
        if((index = slots[i] >> 16) == -1)
        {
            for(int j = 0; j < objects.length; j++)
                if(objects[j] == null)
                {
                    index = j;
                    break;
                }

        }
        System.arraycopy(slots, 0, slots, 1, i);
        // Example: key 3 at object index 2 is stored as 3 + (2 << 16) = 131075; & 0xffff gives
        // back 3 and >> 16 gives 2, so keys must fit in 16 bits.
        slots[0] = key + (index << 16);
        return true;
    }
}
