package progress.message.zclient.xonce;

import java.util.List;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.util.ISizedEnumeration;
import progress.message.util.SizedEnumeration;
import progress.message.zclient.Connection;
import progress.message.zclient.ConnectionInfo;

/**
 * Both sides of the in-doubt resolution of one channel after a failover,
 * over its ConnectionInfo. Outbound, the guaranteed mgrams pending an ack
 * are in doubt: those the broker lists as acked are released and their jobs
 * done; once its lists are in, the rest are queued again. Inbound, this
 * client keeps no DNR or UGA lists, so it sends empty ones.
 */
public class ConnectionIDRSupport implements IIDROutboundSupport, IIDRInboundSupport
{
    private Connection connection;
    private ConnectionInfo info;
    private IDoubtResolverCompletionListener completionListener = null;
    private boolean done = false;

    public ConnectionIDRSupport(Connection connection)
    {
        this.connection = connection;
        info = connection.getConnectionInfo();
    }

    public List getGMPTrackNums(int recipientChannel)
    {
        // recipientChannel is ignored: every pending track number of the connection is returned.
        return info.getPendingTrackNums();
    }

    public boolean hasGuaranteedMessagesPending()
    {
        return !info.getPendingTrackNums().isEmpty();
    }

    public void dnrReceived(long trackNumber, int recipientChannel)
    {
    }

    public void allDNRsReceived()
    {
    }

    public void ugaReceived(long trackNumber, int recipientChannel)
    {
        // The broker has this message, so it leaves the pending list before allUGAsReceived queues
        // whatever is still pending.
        info.ack(trackNumber, null);
        connection.terminateJob(trackNumber, 0);
    }

    public void allUGAsReceived()
    {
        // Whatever is still pending here was not acked by the broker and is queued again before
        // waiters wake.
        info.resendPending();
        // done is set under the monitor that await waits on, so the wakeup cannot be lost.
        synchronized (this)
        {
            done = true;
            notifyAll();
        }
        // The listener is called outside the lock.
        if (completionListener != null)
            completionListener.completed(this, 0);
    }

    /**
     * Waits until the broker's lists are in, or the channel's socket is gone.
     *
     * @return true if the lists came
     */
    public synchronized boolean await() throws EInterrupted
    {
        try
        {
            // Polls every 500 ms because nothing notifies when the sender thread dies. The loop
            // notices within about 500 ms.
            while (!done && connection.getClientSender().isAlive())
                wait(500);
        }
        catch (InterruptedException e)
        {
            // The interrupt status is not restored.
            throw new EInterrupted();
        }
        return done;
    }

    public ISizedEnumeration getDNRTrackNums(int type)
    {
        return new SizedEnumeration(new Vector());
    }

    public List getUGATrackNums(int type)
    {
        return new Vector();
    }

    public void allDNRsConfirmed()
    {
    }

    public void allUGAsConfirmed()
    {
    }

    public void setTransport(IIDRTransport transport)
    {
    }

    public void initiateResolution() throws EGeneralException
    {
    }

    public void onDisconnectDuringResolution()
    {
    }

    public void setCompletionListener(IDoubtResolverCompletionListener completionListener)
    {
        this.completionListener = completionListener;
    }
}
