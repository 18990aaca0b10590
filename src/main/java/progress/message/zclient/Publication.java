package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;

/**
 * Waits for the broker to confirm a publication (or a ping) by its tracking
 * number. The ack or ping reply sets the status to 0; a dropped connection
 * sets -5.
 */
public class Publication extends Job
{
    private String subject;
    private boolean unrecoverable = false;

    Publication(Connection connection, String subject)
    {
        debugName("Publication");
        this.subject = subject;
        // Stays pending until an ack, a dropped connection or cancel sets the status.
        status = 1; // pending
    }

    /**
     * An unrecoverable publication cannot be confirmed after a failover.
     */
    void setUnrecoverable(boolean unrecoverable)
    {
        this.unrecoverable = unrecoverable;
    }

    /**
     * After a failover the broker confirms the publication again unless it
     * is unrecoverable; then it fails as not connected.
     */
    public void resolve()
    {
        // A recoverable publication stays pending until the broker confirms it again.
        if (unrecoverable)
            setStatus(-5);
    }

    public synchronized void join()
        throws EInterrupted, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        // super.join only waits; checkStatus then turns the final status into an exception.
        super.join();
        checkStatus();
    }

    synchronized void joinMillis(long millis)
        throws EInterrupted, ETimeout, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        // super.joinMillis throws ETimeout while the status is still pending, so checkStatus never
        // sees 1.
        super.joinMillis(millis);
        checkStatus();
    }

    /**
     * A dropped connection gives ENotConnected; an ack carrying an error id gives that id.
     */
    private void checkStatus() throws EGeneralException
    {
        if (status == -5)
            throw new ENotConnected();
        // Any status other than 0 and -5 is taken as the error id carried by the ack.
        if (status != 0)
            throw new EGeneralException(status, subject);
    }

    public void start() {}

    public void suspend() {}

    /**
     * Stops waiting for the confirmation.
     */
    public void cancel()
    {
        // Status 0 releases the waiters as if the publication had been confirmed, so join returns
        // without an exception.
        setStatus(0);
    }

    public String toString()
    {
        return "Publication: " + subject + " -- status=" + status;
    }
}
