package progress.message.zclient;

import java.io.IOException;
import java.util.Enumeration;

import progress.message.net.ISocket;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IDoubtResolverCompletionListener;
import progress.message.zclient.xonce.SocketDoubtResolver;

/**
 * First handler of the drop chain of a fault tolerant connection. It
 * reconnects to the broker the connection was on or to one of its standby
 * brokers, then resolves what was in doubt on every channel of the socket,
 * then their secondary state. Only if no broker can be reached, or the
 * resolution fails, is the drop passed on to the next handler.
 */
public class FaultTolerantDropHandler extends SocketDropHandler
    implements IDoubtResolverCompletionListener
{
    private Connection connection;

    /** The socket whose drop is being handled. */
    private ISocket droppedSocket = null;
    private int dropState;
    private int dropReason;

    /** The resolution in progress, or null. */
    private SocketDoubtResolver resolver = null;
    private boolean secondaryPhase = false;

    public FaultTolerantDropHandler(Connection conn)
    {
        super("FaultTolerantDropHandler");
        connection = conn;
    }

    public void socketDropped(int state, int reason, ISocket socket)
    {
        synchronized (this)
        {
            // Each socket's drop is handled once.
            if (socket == droppedSocket)
                return;
            droppedSocket = socket;
            dropState = state;
            dropReason = reason;
            if (resolver != null)
                resolver.onDisconnectDuringResolution();
            // Taken before reconnecting, while the channels still count as connected.
            resolver = new SocketDoubtResolver(connection);
            resolver.setCompletionListener(this);
            secondaryPhase = false;
        }

        ConnectionFailoverStatus status =
            connection.getConnectionFailoverStateManager().getConnectionFailoverStatus();
        String[] standby = (status == null) ? null : status.getRedundantURLs();
        int n = (standby == null) ? 0 : standby.length;
        for (int i = -1; status != null && i < n; i++)
        {
            String url = (i < 0) ? status.getLocalURL() : standby[i];
            try
            {
                if (url != null && connection.connect(url))
                {
                    resolver.initiateResolution();
                    return;
                }
            }
            catch (IOException e)
            {
                if (debugOn)
                    debug("reconnect to " + url + " failed: " + e);
            }
        }
        forward(state, reason, socket);
    }

    /**
     * The channels are resolved first, then their secondary state; after
     * that every channel is connected again.
     */
    public synchronized void completed(IDoubtResolver r, int status)
    {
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
                failed(r, e);
            }
            return;
        }
        resolver = null;
        for (Enumeration e = connection.cloneBrethren().elements(); e.hasMoreElements();)
        {
            Connection c = (Connection) e.nextElement();
            if (c != null)
                c.setConnected();
        }
    }

    public synchronized void failed(IDoubtResolver r, IOException failure)
    {
        if (r != resolver)
            return;
        resolver = null;
        forward(dropState, dropReason, droppedSocket);
    }
}
