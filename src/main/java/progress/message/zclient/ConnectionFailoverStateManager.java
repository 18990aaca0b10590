package progress.message.zclient;

import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.util.DebugState;

/**
 * This class holds the connection failover state and redundant connections information for our broker.
 */
public class ConnectionFailoverStateManager extends DebugObject
{
    /**
     * Null until the first update call.
     */
    private ConnectionFailoverStatus failoverStatus = null;
    private Connection connection;
    
    public ConnectionFailoverStateManager(Connection connection)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "ConnectionFailoverStateManager" : null);
        this.connection = connection;
    }

    /**
     * Returns our current failover status for this connection.
     * @return our current failover status
     */
    public ConnectionFailoverStatus getConnectionFailoverStatus()
    {
        return failoverStatus;
    }
    
    /**
     * Replaces the status with a new one built from the handle and this connection's local URL.
     * The same URLs are then passed to the reconnector.
     */
    public void update(IFailoverStatusNotificationHandle handle)
    {
        failoverStatus = new ConnectionFailoverStatus(handle.getState(), connection.localURL, handle.getRedundantURLs());
        failoverStatus.getRedundantURLs();
        // Update the redundancy association
        // set the redundant urls to the reconnector.
        connection.getReconnector().notifyRedundancyAssociation(
           	failoverStatus.getLocalURL(), failoverStatus.getRedundantURLs());
    }
}
