/*
 * Restores secondary state for one connection after recovery. If the connection has an
 * application-level resolver, that resolver does the work and this object forwards its outcome to
 * its own listener. Otherwise it restarts delivery when delivery had been started, sends the
 * non-persistent subscriptions again, and reports success at once, within the same call.
 */
package progress.message.zclient.xonce;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.zclient.Connection;
import progress.message.zclient.Subscription;

/**
 * Implements secondary state recovery on a single connection.
 */
public class SecondaryStateResolver implements
IDoubtResolver,
IDoubtResolverCompletionListener {

    private IDoubtResolverCompletionListener completionListener = null;
    private Connection connection = null;

    public SecondaryStateResolver(Connection connection) {
        this.connection = connection;
    }

    public void initiateResolution() throws IOException {
        // use application level recovery, if present
        IDoubtResolver applicationLevelResolver = connection.getApplicationLevelResolver();
        // This object registers itself as the delegate's listener, so completion and failure pass
        // through completed and failed below.
        if (applicationLevelResolver != null) {
            applicationLevelResolver.setCompletionListener(this);
            applicationLevelResolver.initiateResolution();
        }
        else {
            // allow dispatcher to resume
            if (connection.getDeliveryStarted() == true) {
                connection.startDelivery();
            }

            // resend subscriptions
            sendSubscribeRequests();

            // notify
            if (completionListener != null) completionListener.completed(this, 0);
        }
    }

    public void onDisconnectDuringResolution() {
        // ignored
    }

    public void setCompletionListener(IDoubtResolverCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Forwards with status 0 whatever result the delegate reported, and names this object as the
     * source.
     */
    public void completed(IDoubtResolver resolver, int result) {
        if (completionListener != null) {
            completionListener.completed(this, 0);
        }
    }

    public void failed(IDoubtResolver resolver, IOException failure) {
        if (completionListener != null) {
            completionListener.failed(this, failure);
        }
    }

    private void sendSubscribeRequests() throws IOException{
        // only non-persistent subscriptions are re-sent
        Vector savedSubscriptions = new Vector();
        
        // Sends a subscribe request again for each entry in the local subscription table whose
        // delivery label is not persistent.
        Enumeration e = connection.getLocalSubscriptionTable().elements();
        while(e.hasMoreElements()){
            Subscription sub = (Subscription)e.nextElement();
            
            if (!sub.getDeliveryLabelNoLock().isPersistent()) {
            
                sub.sendSubscribeRequestNoLock();
            
            }
        }
        
    }
}
