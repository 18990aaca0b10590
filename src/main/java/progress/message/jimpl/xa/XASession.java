/*
 * Nearly every javax.jms.Session call is forwarded to the inner session from getQueueSession,
 * while commit and rollback are refused because completion goes through the XAResource. The
 * constructor builds that resource at once and passes it this object. acquireSession supplies
 * zclient sessions for branches, either new or bound to a prepared broker transaction id. Closing
 * sets a flag and releases the resource's branches; subclasses supply the inner session and react
 * to its close event, which arrives through handleEvent.
 */
package progress.message.jimpl.xa;

import java.io.Serializable;
import java.util.EventObject;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionInProgressException;
import javax.transaction.xa.XAException;

import progress.message.client.EGeneralException;
import progress.message.jimpl.Connection;
import progress.message.jimpl.EventHandler;
import progress.message.jimpl.IAfterDeliveryListener;
import progress.message.jimpl.IBeforeDeliveryListener;
import progress.message.jimpl.IServerSessionReleaseListener;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.SessionCloseEvent;

/**
 * Base of the XA sessions. The JMS work is done by the inner session that getQueueSession
 * returns; this class owns the XAResource, and gives each transaction branch its own
 * zclient session on the underlying connection.
 */
public abstract class XASession implements javax.jms.XASession, EventHandler
{
    /**
     * The XA connection this session belongs to; getZConnection reaches the underlying connection
     * through it.
     */
    private XAQueueConnection xaConnection;
    /**
     * Made once in the constructor and never replaced, so getXAResource returns the same instance
     * on every call and close releases that one.
     */
    private XAResource xaResource;
    /**
     * Set only by close and never cleared; isClosing reports it.
     */
    private boolean closing = false;

    // XA settings copied into each inner session when it is made
    private boolean enforceLocallyTransactedOnXAEnlistment = false;
    private boolean useInternalThreadForCCDelivery = false;
    /**
     * The listeners are null until a setter stores one; each getter returns whatever was last set,
     * null included.
     */
    private IBeforeDeliveryListener beforeDeliveryListener = null;
    private IAfterDeliveryListener afterDeliveryListener = null;
    private IServerSessionReleaseListener serverSessionReleaseListener = null;

    XASession(XAQueueConnection aConnection, boolean isXATransacted, int acknowledgeMode)
        throws JMSException
    {
        // The connection must be stored before the resource is made, because the resource's first
        // zclient session comes through getZConnection, which reads this field.
        this.xaConnection = aConnection;
        try
        {
            // The resource takes a zclient session from this object at once, so a connection
            // that cannot be made fails here rather than in getXAResource.
            this.xaResource = new XAResource(this);
        }
        catch (XAException e)
        {
            // An XAException is not a JMSException, so its error code goes into the message text
            // and the session is not created.
            throw JMSExceptionUtil.createJMSException("XAResource: error code " + e.errorCode, e);
        }
    }

    /**
     * @return the session that does the JMS work of this XA session
     */
    public abstract javax.jms.QueueSession getQueueSession() throws JMSException;

    /**
     * Called when the inner session fires its SessionCloseEvent.
     */
    protected abstract void onSessionClose(SessionCloseEvent evt);

    /**
     * Only a SessionCloseEvent is acted on; any other event type is ignored.
     */
    public void handleEvent(EventObject event)
    {
        if (event instanceof SessionCloseEvent)
            onSessionClose((SessionCloseEvent) event);
    }

    public javax.transaction.xa.XAResource getXAResource()
    {
        return xaResource;
    }

    /**
     * The javax.jms.XASession view of the inner session is the same object getQueueSession
     * returns.
     */
    public javax.jms.Session getSession() throws JMSException
    {
        return getQueueSession();
    }

    public boolean isClosing()
    {
        return closing;
    }

    /**
     * Releases the XA resource and its branches. Subclasses close the inner session.
     */
    public void close() throws JMSException
    {
        // Set before releasing, so isClosing is already true while the resource releases its
        // branches, and it stays true afterwards.
        closing = true;
        xaResource.releaseResources();
    }

    /**
     * Acquires a new zclient session for a transaction branch.
     */
    progress.message.zclient.Session acquireSession() throws JMSException
    {
        try
        {
            // Each call makes a new session on the underlying connection; nothing here caches it,
            // so the caller owns it and closes it, as XABranch.release does.
            return new progress.message.zclient.Session(getZConnection(), true);
        }
        catch (EGeneralException e)
        {
            // The zclient exception is converted so callers deal only in JMSException.
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Acquires a zclient session bound to the prepared broker transaction tid.
     */
    progress.message.zclient.Session acquireSession(int tid) throws JMSException
    {
        try
        {
            // Failures are converted as in the other overload; the only difference is the
            // constructor argument, the prepared transaction id instead of the flag.
            return new progress.message.zclient.Session(getZConnection(), tid);
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    // The branch sessions use the underlying connection, the one whose sessions receive the
    // messages, so the broker finds their acknowledgements on the same socket.
    private progress.message.zclient.Connection getZConnection() throws JMSException
    {
        // The cast requires the queue connection to be the jimpl Connection; any other
        // implementation fails here with ClassCastException.
        return ((Connection) xaConnection.getQueueConnection()).getZConnection();
    }

    /**************** XA settings ****************/

    public void setEnforceLocallyTransactedOnXAEnlistment(boolean enforce)
    {
        // Because the value is copied when an inner session is made, a change here reaches only
        // inner sessions made afterwards.
        enforceLocallyTransactedOnXAEnlistment = enforce;
    }

    public boolean getEnforceLocallyTransactedOnXAEnlistment()
    {
        return enforceLocallyTransactedOnXAEnlistment;
    }

    public void setUseInternalThreadForCCDelivery(boolean use)
    {
        // Same copy rule: an inner session made before this call keeps its earlier value.
        useInternalThreadForCCDelivery = use;
    }

    public boolean getUseInternalThreadForCCDelivery()
    {
        return useInternalThreadForCCDelivery;
    }

    public void setBeforeDeliveryListener(IBeforeDeliveryListener listener)
    {
        beforeDeliveryListener = listener;
    }

    public IBeforeDeliveryListener getBeforeDeliveryListener()
    {
        return beforeDeliveryListener;
    }

    public void setAfterDeliveryListener(IAfterDeliveryListener listener)
    {
        afterDeliveryListener = listener;
    }

    public IAfterDeliveryListener getAfterDeliveryListener()
    {
        return afterDeliveryListener;
    }

    public void setServerSessionReleaseListener(IServerSessionReleaseListener listener)
    {
        serverSessionReleaseListener = listener;
    }

    public IServerSessionReleaseListener getServerSessionReleaseListener()
    {
        return serverSessionReleaseListener;
    }

    /**************** javax.jms.Session, delegated to the inner session ****************/

    /**
     * The transaction manager commits an XA session's work, so this always throws.
     */
    public void commit() throws JMSException
    {
        // Nothing is sent to the broker and the inner session is left untouched.
        throw new TransactionInProgressException("commit() is not allowed on an XA session");
    }

    /**
     * The transaction manager rolls back an XA session's work, so this always throws.
     */
    public void rollback() throws JMSException
    {
        throw new TransactionInProgressException("rollback() is not allowed on an XA session");
    }

    public boolean getTransacted() throws JMSException
    {
        // The flag comes from the inner session as it stands and is not fixed by this class.
        return getQueueSession().getTransacted();
    }

    public int getAcknowledgeMode() throws JMSException
    {
        return getQueueSession().getAcknowledgeMode();
    }

    public void recover() throws JMSException
    {
        // A JMSException from getQueueSession or from the inner recover reaches the caller
        // unchanged.
        getQueueSession().recover();
    }

    public MessageListener getMessageListener() throws JMSException
    {
        return getQueueSession().getMessageListener();
    }

    public void setMessageListener(MessageListener listener) throws JMSException
    {
        getQueueSession().setMessageListener(listener);
    }

    public void run()
    {
        try
        {
            // run cannot throw JMSException, so a failure to get the inner session ends run
            // quietly.
            getQueueSession().run();
        }
        catch (JMSException e)
        {
            // no inner session, so there is nothing to deliver
        }
    }

    public BytesMessage createBytesMessage() throws JMSException
    {
        // Message objects come from the inner session; this class adds nothing to them and keeps
        // no reference.
        return getQueueSession().createBytesMessage();
    }

    public MapMessage createMapMessage() throws JMSException
    {
        return getQueueSession().createMapMessage();
    }

    public Message createMessage() throws JMSException
    {
        return getQueueSession().createMessage();
    }

    public ObjectMessage createObjectMessage() throws JMSException
    {
        return getQueueSession().createObjectMessage();
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException
    {
        return getQueueSession().createObjectMessage(object);
    }

    public StreamMessage createStreamMessage() throws JMSException
    {
        return getQueueSession().createStreamMessage();
    }

    public TextMessage createTextMessage() throws JMSException
    {
        return getQueueSession().createTextMessage();
    }

    public TextMessage createTextMessage(String text) throws JMSException
    {
        return getQueueSession().createTextMessage(text);
    }

    public MessageProducer createProducer(Destination destination) throws JMSException
    {
        // The producer belongs to the inner session; this class keeps no reference to it, so
        // closing it is left to the caller or the inner session.
        return getQueueSession().createProducer(destination);
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException
    {
        // The same holds for consumers: they are made and owned by the inner session.
        return getQueueSession().createConsumer(destination);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector)
        throws JMSException
    {
        return getQueueSession().createConsumer(destination, messageSelector);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector,
                                          boolean noLocal)
        throws JMSException
    {
        return getQueueSession().createConsumer(destination, messageSelector, noLocal);
    }

    public Queue createQueue(String queueName) throws JMSException
    {
        // Destinations are resolved by the inner session; no XA state is involved.
        return getQueueSession().createQueue(queueName);
    }

    public Topic createTopic(String topicName) throws JMSException
    {
        return getQueueSession().createTopic(topicName);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
    {
        return getQueueSession().createDurableSubscriber(topic, name);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name,
                                                   String messageSelector, boolean noLocal)
        throws JMSException
    {
        return getQueueSession().createDurableSubscriber(topic, name, messageSelector, noLocal);
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
        return getQueueSession().createBrowser(queue);
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
    {
        return getQueueSession().createBrowser(queue, messageSelector);
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        // A temporary destination is made by the inner session, so its lifetime follows that
        // session rather than any transaction branch.
        return getQueueSession().createTemporaryQueue();
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException
    {
        return getQueueSession().createTemporaryTopic();
    }

    public void unsubscribe(String name) throws JMSException
    {
        // Forwarded like the rest; no XA state in this class is read or changed.
        getQueueSession().unsubscribe(name);
    }
}
