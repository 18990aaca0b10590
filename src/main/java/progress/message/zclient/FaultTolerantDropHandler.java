package progress.message.zclient;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.net.ISocket;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IDoubtResolverCompletionListener;
import progress.message.zclient.xonce.SocketDoubtResolver;

/**
 * First handler of the drop chain of a fault tolerant connection. It
 * reconnects to the broker the connection was on, one of its standby brokers
 * or another of its broker list, then resolves what was in doubt on every
 * channel of the socket, then their secondary state. Only if that fails
 * until the reconnect timeout is up is the drop passed on to the next handler.
 */
public class FaultTolerantDropHandler extends SocketDropHandler
    implements IDoubtResolverCompletionListener
{
    /** milliseconds between two passes over the broker URLs */
    private static final long RETRY_PAUSE = 500;

    private Connection connection;

    /** The socket whose drop is being handled. */
    private ISocket droppedSocket = null;
    /** The socket of the last attempt given up; its drop is not handled. */
    private ISocket abandonedSocket = null;

    /** The resolution in progress, or null. */
    private SocketDoubtResolver resolver = null;
    /**
     * False while the channels are resolved, true once their secondary state is being resolved.
     */
    private boolean secondaryPhase = false;
    /**
     * Set by failed for the current resolver; read right after initiateResolution.
     */
    private boolean resolutionFailed = false;

    public FaultTolerantDropHandler(Connection conn)
    {
        super("FaultTolerantDropHandler");
        connection = conn;
    }

    /**
     * Tries the broker URLs (see Reconnector) in passes 500 ms apart until one connects and
     * resolves, or the reconnect timeout is up (one pass if it is not set); a redirect is
     * followed. If none succeeds, the connection is cleaned up and the drop passed on.
     */
    public void socketDropped(int state, int reason, ISocket socket)
    {
        synchronized (this)
        {
            // Each socket's drop is handled once.
            if (socket == droppedSocket || socket == abandonedSocket)
                return;
            droppedSocket = socket;
            // A drop during a resolution: that resolution is told and discarded.
            if (resolver != null)
                resolver.onDisconnectDuringResolution();
            resolver = null;
        }

        // With a timeout of 0 the deadline is now, so pause returns false after the first pass.
        long deadline = System.currentTimeMillis() + connection.getFailoverReconnectTimeout();
        do
        {
            // Asked again on each pass.
            Vector urls = connection.getReconnector().getReconnectURLs(connection.getBrokerList());
            for (int i = 0; i < urls.size(); i++)
            {
                // True also when a later drop has taken over; its own call then does the handling.
                if (reconnect((String) urls.elementAt(i), socket))
                    return;
            }
        }
        while (pause(deadline));
        // Reached only when no URL connected and resolved before the deadline.
        connection.cleanUp();
        forward(state, reason, socket);
    }

    /**
     * Connects to the URL and resolves the channels there; a failed attempt's socket is closed.
     *
     * @return true if the connection is back, or a later drop has taken over
     */
    private boolean reconnect(String url, ISocket dropped)
    {
        SocketDoubtResolver r;
        synchronized (this)
        {
            // A later drop replaced droppedSocket; its handling owns reconnecting now.
            if (droppedSocket != dropped)
                return true;
            // Taken before reconnecting, while the channels still count as connected.
            r = resolver = new SocketDoubtResolver(connection);
            r.setCompletionListener(this);
            secondaryPhase = false;
            resolutionFailed = false;
        }
        try
        {
            if (connection.connect(url))
            {
                r.initiateResolution();
                synchronized (this)
                {
                    // Not failed so far; the resolution may still finish later through completed.
                    if (!resolutionFailed)
                        return true;
                }
            }
        }
        catch (Exception e)
        {
            // an IOException or a RuntimeException: this attempt failed
            if (debugOn)
                debug("reconnect to " + url + " failed: " + e);
        }
        // The socket this attempt opened, if it got that far.
        ISocket s = connection.getSocket();
        synchronized (this)
        {
            if (droppedSocket != dropped)
                return true;
            resolver = null;
            // Recorded before notifySocketFailure, so socketDropped returns at once for this
            // socket.
            abandonedSocket = s;
        }
        if (s != null)
        {
            // the connection counts as dropped again; this handler ignores that socket's drop
            connection.notifySocketFailure(-5, 0, s);
            try
            {
                s.close();
            }
            catch (IOException e)
            {
            }
        }
        return false;
    }

    /**
     * Waits before the next pass.
     *
     * @return false once the deadline has passed
     */
    private static boolean pause(long deadline)
    {
        // With the deadline 200 ms away it sleeps 200 ms; once the deadline has passed it returns
        // false.
        long wait = Math.min(RETRY_PAUSE, deadline - System.currentTimeMillis());
        if (wait <= 0)
            return false;
        try
        {
            Thread.sleep(wait);
        }
        catch (InterruptedException e)
        {
            // the thread may be the dropped socket's sender, which its listener interrupts
        }
        // An interrupt does not end the retries; they go on until the deadline.
        return true;
    }

    /**
     * The channels are resolved first, then their secondary state; after
     * that every channel is connected again.
     */
    public synchronized void completed(IDoubtResolver r, int status)
    {
        // A resolver from an abandoned attempt is ignored.
        if (r != resolver)
            return;
        if (!secondaryPhase)
        {
            secondaryPhase = true;
            try
            {
                resolver.initiateSecondaryStateResolution();
            }
            catch (IOException e)
            {
                // Marks this attempt as failed, as a failure report would.
                failed(r, e);
            }
            return;
        }
        resolver = null;
        // The loop runs over a copy; null entries are skipped.
        for (Enumeration e = connection.cloneBrethren().elements(); e.hasMoreElements();)
        {
            Connection c = (Connection) e.nextElement();
            if (c != null)
                c.setConnected();
        }
    }

    public synchronized void failed(IDoubtResolver r, IOException failure)
    {
        // Only the current resolver's failure counts.
        if (r == resolver)
            resolutionFailed = true;
    }
}
