package progress.message.jclient.xa;

import javax.jms.JMSException;

/**
 * A point-to-point session whose work is done in the XA transaction branch its XAResource has
 * started.
 */
public interface XAQueueSession extends javax.jms.XAQueueSession
{
    /**
     * Defers the acknowledgement of each received message until the branch is ended, so it is
     * made in that branch.
     */
    public void setDeferredAck(boolean deferred) throws JMSException;

    /** @return true if acknowledgements are deferred to the end of the branch */
    public boolean isDeferredAck() throws JMSException;
}
