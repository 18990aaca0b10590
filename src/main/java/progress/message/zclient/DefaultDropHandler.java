package progress.message.zclient;

import java.util.Enumeration;

import progress.message.net.ISocket;
import progress.message.util.AutoVec;

/**
 * A simple, default handler for connection drops.
 */
public class DefaultDropHandler extends SocketDropHandler {

    /** Only one SocketDropEvent can be handled per connection */
    private boolean dropHandled = false;

    private Connection connection;

    public DefaultDropHandler(Connection conn) {
        super("DefaultDropHandler");

        connection = conn;
    }


    /**
     * The flag is tested and set under this handler's lock, so only the first drop event proceeds;
     * later ones return at once.
     */
    public void socketDropped(int state, int reason, ISocket sock) {
        /* Only handle ONE drop event per connection */
        synchronized (this) {
            if (dropHandled) {
                // Already handled.
                return;
            }
            dropHandled = true;
        }

        Enumeration e;

        /* Drop the connection together with all its brethren */
        synchronized(connection) {
            // Works on a copy of the brethren list while holding the connection's lock.
            AutoVec brethren = connection.cloneBrethren();

            int dropReason;

            Connection aConn;

            // Value for setting dropReason
            dropReason = -5;

            // Reason -3 is passed through; every other reason is recorded as -5.
            if(reason == -3)
                dropReason = -3;

            // Every connection is marked dropped before any is notified, so the second pass finds
            // all siblings already marked.
            for(e = brethren.elements(); e.hasMoreElements(); ) {
                aConn = (Connection)e.nextElement();

                // Null entries in the copy are skipped.
                if(aConn != null){
                    // Since this connection is going down
                    // along with the other connections
                    aConn.setUnconnected();
                    aConn.setDropReason(dropReason);
                    aConn.getConnectionInfo().connectionDropped();
                }
            }

            for(e = brethren.elements(); e.hasMoreElements(); ) {
                aConn = (Connection)e.nextElement();

                if(aConn != null)
                    aConn.notifyDropped(state, reason);
            }
        }
    }
}
