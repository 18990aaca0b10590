/*
 * Gives an XA queue session a plain QueueSession, built on demand on the owning connection's
 * underlying queue connection with this session's transacted flag and acknowledge mode. The plain
 * session is marked as coming from an XA session, receives this session's XA and delivery listener
 * settings, and has this session registered as its event handler. Deferred-ack calls pass through
 * to it. Closing this session closes the plain session and removes this session from its
 * connection.
 */
package progress.message.jimpl.xa;

import javax.jms.JMSException;

import progress.message.jimpl.QueueConnection;
import progress.message.jimpl.QueueSession;
import progress.message.jimpl.SessionCloseEvent;

public class XAQueueSession extends XASession 
                            implements progress.message.jclient.xa.XAQueueSession
{
    private XAQueueConnection connection = null;
    private QueueSession queueSession = null;

    private boolean transacted;
    private int acknowledgeMode;

    XAQueueSession(XAQueueConnection aConnection, 
                   boolean  aIsXATransacted, 
                   int      acknowledgeMode)
        throws JMSException
    {
        super(aConnection, aIsXATransacted, acknowledgeMode);

        this.connection = aConnection;
        this.transacted = aIsXATransacted;
        this.acknowledgeMode = acknowledgeMode;
    }

    public javax.jms.QueueSession getQueueSession()
        throws JMSException
    {
        // While this session is closing, the existing field is returned, possibly null, and
        // nothing new is built.
        if (isClosing()) {
           return queueSession;
        }

        // Rebuilt when absent or closing. Calling getQueueConnection may itself open the
        // connection's underlying queue connection.
        if ((queueSession == null) || queueSession.isClosing()) {
            XAQueueConnection connection = (XAQueueConnection) this.connection;

            // create QueueSession here
            queueSession =
                new QueueSession((QueueConnection)connection.getQueueConnection(),
                                           transacted,
                                           acknowledgeMode);
            queueSession.setFromXASession(true);
            // copy the XA settings from this session to the new
            // underlying queue session. for all other settings defaults are used.
            queueSession.setEnforceLocallyTransactedOnXAEnlistment(getEnforceLocallyTransactedOnXAEnlistment());
            queueSession.setUseInternalThreadForCCDelivery(getUseInternalThreadForCCDelivery());
            queueSession.setAfterDeliveryListener(getAfterDeliveryListener());
            queueSession.setBeforeDeliveryListener(getBeforeDeliveryListener());
            queueSession.setServerSessionReleaseListener(getServerSessionReleaseListener());

            // Handler events from the plain session reach onSessionClose, which ignores them.
            queueSession.addEventHandler(this);            
        }
        return queueSession;
    }

    public void close()
        throws JMSException
    {
        super.close();

        closeQueueSession();

        // Runs after both closes, so the connection's session vector loses this entry even when
        // close is called directly.
        connection.removeSession(this);
    }
    
    /**
     * May create the plain session just to store the flag on it.
     */
    public void setDeferredAck(boolean a) throws JMSException
    {
        ((QueueSession)getQueueSession()).setDeferredAckInXATxn(a);
    }
    
    public boolean isDeferredAck() throws JMSException
    {
        return ((QueueSession)getQueueSession()).isDeferredAckInXATxn(); 
    }

	protected void onSessionClose(SessionCloseEvent evt)
	{
		// nothing to do
		return;
	}

    private synchronized void closeQueueSession()
        throws JMSException
    {
        if (queueSession == null) {
            return;
        }
        // The handler is detached before close, so the plain session's own close is not reported
        // back to this session.
        queueSession.removeEventHandler(this);
        queueSession.close();
    }
}
