package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;

/**
 * A unit of work a connection keeps in its job table until it is done.
 * Status 1 means pending; setStatus wakes the threads joined on the job.
 */
public abstract class Job extends DebugObject
{
    /** 1 while pending, 0 when done, otherwise an error code. */
    protected int status;

    public int getStatus()
    {
        return status;
    }

    /**
     * notifyAll wakes every thread in join or joinMillis. Each one rechecks status, so any value
     * but 1 releases it.
     */
    public synchronized void setStatus(int status)
    {
        this.status = status;
        notifyAll();
    }

    /**
     * Waits while the job is pending.
     */
    public synchronized void join()
        throws EInterrupted, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        try
        {
            // The loop guards against spurious wakeups and against a status set back to 1.
            while (status == 1)
                wait();
        }
        catch (InterruptedException e)
        {
            // wait clears the interrupt flag when it throws, so the caller learns of the interrupt
            // only from EInterrupted.
            throw new EInterrupted();
        }
    }

    /**
     * Waits while the job is pending, at most millis milliseconds; a value of
     * zero or less does not wait.
     *
     * @exception ETimeout if the job is still pending after that time
     */
    synchronized void joinMillis(long millis)
        throws EInterrupted, ETimeout, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        // The deadline is fixed once, so an early wakeup only shortens the rest of the wait. For
        // example, 500 ms with a wakeup after 200 ms waits about 300 ms more.
        long deadline = System.currentTimeMillis() + millis;
        try
        {
            while (status == 1 && millis > 0)
            {
                wait(millis);
                millis = deadline - System.currentTimeMillis();
            }
        }
        catch (InterruptedException e)
        {
            throw new EInterrupted();
        }
        // This is also reached at once when millis starts at zero or less.
        if (status == 1)
            throw new ETimeout();
    }

    /**
     * Called after a failover for a job that was in doubt.
     */
    public abstract void resolve();

    public abstract void start();

    public abstract void suspend();

    public abstract void cancel() throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException;
}
