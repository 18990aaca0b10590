package progress.message.zclient;

import progress.message.util.PriorityQueue;

/**
 * A priority queue that drops expired elements when it dequeues.
 */
public abstract class ExpirationPriorityQueue extends PriorityQueue
{
    /** Optional filter consulted by subclasses before the time to expire. */
    protected IExpirationFilter expirationFilter = null;

    public ExpirationPriorityQueue(int numPriorities)
    {
        super(numPriorities);
    }

    /**
     * Returns true if the element has expired and must not be dequeued.
     */
    protected abstract boolean isElementExpired(PriorityQueueElement element);

    /**
     * Passes over and drops the expired elements.
     */
    protected synchronized PriorityQueueElement dequeueElement(int lowest, int highest)
    {
        // The same priority range is asked each time, so an expired element is skipped and the
        // next one tried.
        PriorityQueueElement element = super.dequeueElement(lowest, highest);
        while (element != null && isElementExpired(element))
            element = super.dequeueElement(lowest, highest);
        // Null once nothing unexpired is left in the range.
        return element;
    }
}
