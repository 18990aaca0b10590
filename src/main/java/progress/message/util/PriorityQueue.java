package progress.message.util;

import java.util.LinkedList;

/**
 * Queue with priority levels 0 to numPriorities - 1. The highest priority
 * comes out first, and objects of one priority come out in the order they
 * went in.
 */
public class PriorityQueue
{
    /**
     * An object held by the queue.
     */
    public static class PriorityQueueElement
    {
        private Object payload;

        PriorityQueueElement(Object payload)
        {
            this.payload = payload;
        }

        public Object getPayload()
        {
            return payload;
        }
    }

    protected int numPriorities;

    /** One FIFO list of PriorityQueueElements per priority. */
    private LinkedList[] levels;

    private int enqueued = 0;

    public PriorityQueue(int numPriorities)
    {
        this.numPriorities = numPriorities;
        // Levels are indexed by priority, so a priority outside 0 to numPriorities - 1 throws
        // ArrayIndexOutOfBoundsException.
        levels = new LinkedList[numPriorities];
        for (int i = 0; i < numPriorities; i++)
            levels[i] = new LinkedList();
    }

    public synchronized void enqueue(Object obj, int priority)
    {
        levels[priority].addLast(new PriorityQueueElement(obj));
        // enqueued counts elements across all levels; in this class only dequeueElement lowers it.
        enqueued++;
    }

    /**
     * Takes the oldest object of the highest priority; null when empty.
     */
    public synchronized Object dequeue()
    {
        return payloadOf(dequeueElement(0, numPriorities - 1));
    }

    /**
     * Takes the oldest object of exactly this priority; null when there is none.
     */
    public synchronized Object dequeue(int priority)
    {
        return payloadOf(dequeueElement(priority, priority));
    }

    /**
     * Takes the oldest object of the highest priority that is at or above
     * the given one; null when there is none.
     */
    public synchronized Object dequeueAtOrAbove(int priority)
    {
        return payloadOf(dequeueElement(priority, numPriorities - 1));
    }

    public synchronized boolean isEmpty()
    {
        return enqueued == 0;
    }

    /**
     * Returns the number of objects in the queue.
     */
    public synchronized int getEnqueued()
    {
        return enqueued;
    }

    /**
     * Removes and returns the first element of the highest non-empty level
     * from highest down to lowest, or null. Every dequeue goes through here,
     * so a subclass can override it to pass over elements.
     */
    protected synchronized PriorityQueueElement dequeueElement(int lowest, int highest)
    {
        // Walks from highest down. With 4 levels and objects at 1 and 3, dequeueAtOrAbove(2) takes
        // the one at 3, and dequeue(2) returns null.
        for (int p = highest; p >= lowest; p--)
        {
            if (!levels[p].isEmpty())
            {
                // An override that removes elements itself must lower enqueued too, or isEmpty
                // stays false.
                enqueued--;
                return (PriorityQueueElement) levels[p].removeFirst();
            }
        }
        return null;
    }

    private static Object payloadOf(PriorityQueueElement element)
    {
        return element == null ? null : element.payload;
    }
}
