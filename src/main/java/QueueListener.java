/**
 * One method, handleEvent, takes an EventQueue, an int event type and parameters.
 */
public interface QueueListener
{
    void handleEvent(EventQueue queue, int type, Object[] params);
}
