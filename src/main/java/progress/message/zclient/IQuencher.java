package progress.message.zclient;

/**
 * Told by a PrioQueueLimiter which priorities may still be enqueued.
 */
public interface IQuencher
{
    /**
     * Only messages of this priority or higher may be enqueued.
     */
    public void setMinEnqueuePriority(int level);
}
