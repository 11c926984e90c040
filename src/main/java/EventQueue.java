/**
 * Runs a growable ring buffer of integer-typed events with argument arrays, drained by one worker
 * thread that hands each event to every registered listener. enqueue writes under the shared lock
 * and starts the worker on first use. run takes the head under the same lock but calls listeners
 * outside it, so listeners may enqueue again. When the ring is empty the worker sleeps for the
 * static sleep time and then sends the pending idle event, if one is set. setStopped(true) ends
 * the worker after its current cycle, and the worker then clears its thread reference.
 */
public final class EventQueue
    implements Runnable
{

    public EventQueue()
    {
        this(false, 16);
    }

    private EventQueue(boolean stopped, int amount)
    {
        writeIndex = 0;
        readIndex = 0;
        this.stopped = false;
        pendingType = -1;
        pendingArgs = null;
        worker = null;
        eventListeners = null;
        lock = new Object();
        this.stopped = stopped;
        // One spare slot tells a full ring apart from an empty one: amount 16 gives 17 slots,
        // holding at most 16 unread events.
        eventTypes = new int[amount + 1];
        eventArgs = new Object[amount + 1][];
    }

    public EventQueue(boolean stopped, int amount, int timeout)
    {
        this(stopped, amount);
        // sleepTime is static, so this timeout sets the idle sleep for every queue, not only this
        // one.
        sleepTime = timeout;
    }

    public final void addListener(QueueListener listener)
    {
        synchronized(lock)
        {
            if(listener == null)
                return;
            if(eventListeners == null)
            {
                eventListeners = new QueueListener[1];
                eventListeners[0] = listener;
                return;
            }
            // Adding the same listener twice does nothing; the array is replaced, never edited in
            // place, so notifyListeners can walk a snapshot without the lock.
            for(int i = 0; i < eventListeners.length; i++)
                if(eventListeners[i] == listener)
                    return;

            QueueListener listeners[] = new QueueListener[eventListeners.length + 1];
            System.arraycopy(eventListeners, 0, listeners, 0, eventListeners.length);
            listeners[listeners.length - 1] = listener;
            eventListeners = listeners;
        }
    }

    public final void notifyListeners(int type, Object args[])
    {
        QueueListener listeners[];
        // The volatile listener array is read once, so a listener added during the loop is first
        // called on the next event; a listener that throws only has its trace printed and the rest
        // still run.
        if((listeners = eventListeners) == null)
            return;
        for(int i = 0; i < listeners.length; i++)
            try
            {
                listeners[i].handleEvent(this, type, args);
            }
            catch(Throwable ex)
            {
                ex.printStackTrace();
            }
    }

    public final int enqueue(int eventType, Object args[])
    {
        int writePos;
        synchronized(lock)
        {
            // a full ring (one slot always stays free) doubles, its unread events first
            if((writeIndex + 1) % eventTypes.length == readIndex)
            {
                // Example: 17 slots with read at 5 and write at 4 is full, since (4 + 1) % 17 ==
                // 5; the 16 events from slot 5 onward are copied in order into a 33-slot ring, so
                // read becomes 0 and write 16.
                int count = eventTypes.length - 1;
                int types[] = new int[(count << 1) + 1];
                Object argsList[][] = new Object[types.length][];
                for(int i = 0; i < count; i++)
                {
                    types[i] = eventTypes[(readIndex + i) % eventTypes.length];
                    argsList[i] = eventArgs[(readIndex + i) % eventTypes.length];
                }
                eventTypes = types;
                eventArgs = argsList;
                readIndex = 0;
                writeIndex = count;
            }
            writePos = writeIndex;
            eventTypes[writePos] = eventType;
            eventArgs[writePos] = args;
            writeIndex = (writePos + 1) % eventTypes.length;
        }
        // After a stop the worker clears its reference, so a later enqueue starts a new thread
        // here; the second check under the instance monitor repeats the test once the monitor is
        // held.
        if(worker == null)
            synchronized(this)
            {
                if(worker == null)
                {
                    worker = new Thread(this);
                    worker.start();
                }
            }
        // The returned slot index only holds until the ring next grows, which moves every unread
        // event.
        return writePos;
    }

    // sets the event that is sent on every idle cycle of the worker
    public final void schedulePending(int type, Object args[])
    {
        // A type of -1 turns the idle event off; these two fields are written without the queue
        // lock.
        pendingType = type;
        pendingArgs = args;
        synchronized(this)
        {
            if(worker == null)
            {
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    public final boolean hasPending()
    {
        // Reads the two volatile indexes without the lock, so the answer can be stale by the time
        // it is used.
        if(writeIndex != readIndex)
            return true;
        else
            return false;
    }

    public final int peekType()
    {
        int readPos;
        // Unlocked read of the next event's type, or -1 when the ring is empty.
        if((readPos = getHeadIndex()) != -1)
            return eventTypes[readPos];
        else
            return -1;
    }

    public final void setStopped(boolean flag)
    {
        stopped = flag;
    }

    public final void clearStopped()
    {
        stopped = false;
    }

    public final void run()
    {
        // Do-while: even with stopped already set, a newly started worker runs one cycle before it
        // exits.
        do
        {
            int readPos;
            int type = 0;
            Object args[] = null;
            synchronized(lock)
            {
                if((readPos = getHeadIndex()) != -1)
                {
                    type = eventTypes[readPos];
                    args = eventArgs[readPos];
                    eventTypes[readPos] = 0;
                    // Advancing readIndex modulo the current length inside the lock keeps it
                    // consistent with a growth done by enqueue.
                    readIndex++;
                    readIndex %= eventTypes.length;
                }
            }
            if(readPos != -1)
            {
                // Listeners run outside the lock, so a handler can enqueue, even grow the ring,
                // without blocking on itself.
                notifyListeners(type, args);
            } else
            {
                try
                {
                    Thread.sleep(sleepTime);
                }
                catch(Throwable _ex) { }
                // The idle event follows an empty poll and a sleep, so with a 50 ms sleep it fires
                // roughly every 50 ms while nothing is queued.
                if(pendingType != -1)
                    notifyListeners(pendingType, pendingArgs);
            }
        } while(!stopped);
        // Clearing the reference lets the next enqueue or schedulePending start a new worker.
        worker = null;
    }

    private int getHeadIndex()
    {
        // Equal indexes mean the ring is empty.
        if(writeIndex == readIndex)
            return -1;
        else
            return readIndex;
    }

    private volatile int writeIndex;
    private int eventTypes[];
    private Object eventArgs[][];
    private volatile int readIndex;
    private boolean stopped;
    private static int sleepTime = 50;
    private int pendingType;
    private Object pendingArgs[];
    private volatile QueueListener eventListeners[];
    private static volatile boolean distributionOrganized = false;
    private Thread worker;
    private Object lock;

}
