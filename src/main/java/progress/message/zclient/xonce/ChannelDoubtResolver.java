/*
 * Resolves what was in doubt on a reconnected channel in two stages. The first stage runs an IDR
 * exchange with the broker and blocks until the broker's lists are in. The second stage passes the
 * channel's pending jobs to a JobResolver. The JobResolver reports back through completed or
 * failed, and those relay the outcome to this resolver's own listener as coming from this
 * resolver.
 */
package progress.message.zclient.xonce;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ErrorCodes;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/**
 * Resolves what was in doubt on one channel after its socket reconnected:
 * first its guaranteed mgrams, by an in-doubt resolution exchange with the
 * broker (ConnectionIDRSupport over a RequestReplyIDRTransport), then the
 * jobs the channel had pending, through a JobResolver.
 */
public class ChannelDoubtResolver extends DebugObject
    implements IDoubtResolver, IDoubtResolverCompletionListener
{
    private Connection connection;
    private IDoubtResolverCompletionListener completionListener = null;

    public ChannelDoubtResolver(Connection connection)
    {
        super("ChannelDoubtResolver");
        this.connection = connection;
    }

    public void initiateResolution() throws EGeneralException, IOException
    {
        ConnectionIDRSupport support = new ConnectionIDRSupport(connection);
        // The one support object serves as both the outbound and the inbound side, because it
        // implements both interfaces.
        RequestReplyIDRTransport transport = new RequestReplyIDRTransport(connection, support, support);
        try
        {
            transport.initiateIDR();
            // await returns false when the client sender thread stops before the lists arrive.
            // That case becomes a network failure, and job resolution is never started.
            if (!support.await())
                throw new ENetworkFailure(ErrorCodes.ERROR_ID_ENetworkFailure, SessionConfig.CONNECT_DROPPED);
        }
        finally
        {
            // The transport is closed whether the exchange succeeds, the connection drops or the
            // wait is interrupted.
            transport.close();
        }
        JobResolver jobResolver = new JobResolver(connection);
        // The listener is set before resolution starts, so an outcome reported from within
        // initiateResolution still reaches this resolver.
        jobResolver.setCompletionListener(this);
        jobResolver.initiateResolution();
    }

    public void onDisconnectDuringResolution()
    {
        // nothing is held
    }

    public void setCompletionListener(IDoubtResolverCompletionListener completionListener)
    {
        this.completionListener = completionListener;
    }

    public void completed(IDoubtResolver resolver, int status)
    {
        // With no listener set, the outcome is dropped. Otherwise the status passes through
        // unchanged.
        if (completionListener != null)
            completionListener.completed(this, status);
    }

    public void failed(IDoubtResolver resolver, IOException failure)
    {
        if (completionListener != null)
            completionListener.failed(this, failure);
    }
}
