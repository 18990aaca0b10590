/*
 * Coordinates doubt resolution for every connected connection that shares a socket with one main
 * connection. The constructor snapshots the brethren and nulls out entries that are absent or
 * disconnected; every later pass skips the nulls. initiateResolution reconnects the main
 * connection and then each brethren with a non-zero channel, then starts one ChannelDoubtResolver
 * per connection. initiateSecondaryStateResolution does the same with SecondaryStateResolver. Both
 * collect the child resolvers in a shared list, and the listener hears once, when that list
 * empties or when any child fails.
 */
package progress.message.zclient.xonce;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.util.AutoVec;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;

/**
 * Manages doubt resolution on all connections on a given socket
 */
public class SocketDoubtResolver extends DebugObject implements
IDoubtResolver,
IDoubtResolverCompletionListener {

    /**
     * Child resolvers not yet finished; completed removes from it and failed clears it.
     */
    Vector resolvers = new Vector();
    IDoubtResolverCompletionListener completionListener = null;
    Connection connection = null;
    /**
     * Index positions are kept when an entry is nulled, because setElementAt replaces the entry
     * and does not remove it.
     */
    AutoVec connections = null; // copy of known brethren

    public SocketDoubtResolver(Connection c){
        super("SocketDoubtResolver");
        connection = c;
        connections = connection.cloneBrethren();
        for(int i=0; i<connections.size();i++){
            Connection c1 = (Connection)connections.elementAt(i);
            if((c1==null) || (!c1.isConnected())){
                connections.setElementAt(null,i);
            }
        }
    }

    /**
     * For each live connection with a non-zero channel, aborts pending synchronous operations with
     * code -5, passes the event on to its connection info, and marks it connected.
     */
    public void onDisconnectDuringResolution() {
        for(int i=0; i<connections.size();i++){
            Connection c = (Connection)connections.elementAt(i);
            if((c==null) || (c.getChannel()==0)){
                continue;
            }
    
            c.terminateSyncOps(-5, false); // signal connection to abort any sync operations
            c.getConnectionInfo().onDisconnectDuringResolution();
            c.setConnected(); // indicate that connection is done reconnecting.

        }
    }

    public void initiateSecondaryStateResolution() throws EGeneralException, IOException {
        // The list is cleared first so that resolvers left over from an earlier pass do not delay
        // completion.
        resolvers.clear();
        for (Enumeration ctrlrsEnum = connections.elements(); ctrlrsEnum.hasMoreElements(); ) {
            Connection c = (Connection)ctrlrsEnum.nextElement();
            if(c==null) {
                continue;
            }
            SecondaryStateResolver r = new SecondaryStateResolver(c);
            r.setCompletionListener(this);
            resolvers.add(r);
        }
        // iterate over a clone, completion callbacks modify the list
        for (Enumeration ctrlrsEnum = ((Vector)resolvers.clone()).elements(); ctrlrsEnum.hasMoreElements(); ) {
            SecondaryStateResolver r = (SecondaryStateResolver)ctrlrsEnum.nextElement();
            r.initiateResolution();
        }
    }

    public void initiateResolution() throws EGeneralException, IOException {

        // establish messaging connections
        connection.performPostConnectOperations(true);
        for(int i=0; i<connections.size();i++){
            Connection c = (Connection)connections.elementAt(i);
            if((c==null) || (c.getChannel()==0)){
                continue;
            }
            c.connectWithRecoveryOpt(connection, true);
        }

        // do doubt resolution
        for (Enumeration ctrlrsEnum = connections.elements(); ctrlrsEnum.hasMoreElements(); ) {
            Connection c = (Connection)ctrlrsEnum.nextElement();
            if(c==null) {
                continue;
            }
            ChannelDoubtResolver r = new ChannelDoubtResolver(c);
            r.setCompletionListener(this);
            resolvers.add(r);
        }
        // iterate over a clone, completion callbacks modify the list
        for (Enumeration ctrlrsEnum = ((Vector)resolvers.clone()).elements(); ctrlrsEnum.hasMoreElements(); ) {
            ChannelDoubtResolver r = (ChannelDoubtResolver)ctrlrsEnum.nextElement();
            r.initiateResolution();
        }
    }

    public void setCompletionListener(IDoubtResolverCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Clearing the list means the listener hears about the first failure, named with this object
     * as the source.
     */
    public void failed(IDoubtResolver resolver, IOException failure) {
        resolvers.clear();
        if (completionListener != null) {
            completionListener.failed(this, failure);
        }
    }

    /**
     * The listener is told only when the last child completes, and it gets that child's status;
     * with three children, only the third completion is passed on.
     */
    public void completed(IDoubtResolver resolver, int resolutionStatus) {
        resolvers.remove(resolver);
        if (resolvers.size() == 0 && completionListener != null) {
            completionListener.completed(this, resolutionStatus);
        }
    }
}
