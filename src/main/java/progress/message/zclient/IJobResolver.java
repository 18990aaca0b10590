package progress.message.zclient;

/**
 * Resolves a job that was in doubt when its connection failed over.
 */
public interface IJobResolver
{
    /**
     * Called with a job that was left in doubt by a failover.
     */
    public void resolveJob(Job job);
}
