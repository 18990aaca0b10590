package progress.message.jimpl;

import java.util.Date;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;
import progress.message.zclient.Subscription;

/**
 * A durable topic subscriber. Its subscription lives on the broker under the application id
 * "$DURABLE$" + client id + "$" + subscription name and keeps the messages published while no
 * subscriber is active. Closing the subscriber leaves the subscription in place;
 * TopicSession.unsubscribe removes it.
 */
public class DurableSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber
{
    /**
     * The parser class is loaded by name only when a selector must be evaluated on the client.
     */
    private static final String selectorFactoryClassName = "progress.message.jimpl.parser.SelectorFactory";

    boolean noLocal = false;
    javax.jms.Topic topic = null;

    /** The subscription name. */
    private String name;

    /** The topic's subject, as bound and subscribed. */
    private String subject;

    /** Bound to the topic subject; puts the messages on the received queue. */
    private IMessageHandler topicHandler;

    public DurableSubscriber(Connection connection, TopicSession session, String name, javax.jms.Topic topic)
        throws JMSException
    {
        // No selector, noLocal false, and an expiry of 0, which leaves the stored messages'
        // expiration unset.
        this(connection, session, name, topic, null, false, 0);
    }

    public DurableSubscriber(Connection connection, TopicSession session, String name, javax.jms.Topic topic,
                             long messageExpiry) throws JMSException
    {
        this(connection, session, name, topic, null, false, messageExpiry);
    }

    public DurableSubscriber(Connection connection, TopicSession session, String name, javax.jms.Topic topic,
                             String selector, boolean noLocal) throws JMSException
    {
        this(connection, session, name, topic, selector, noLocal, 0);
    }

    /**
     * Opens the durable's own channel on the connection and subscribes it to the topic. A
     * subscription the durable kept for another topic or selector is deleted first. A positive
     * messageExpiry is the time, in milliseconds, the broker keeps the messages stored for it.
     */
    public DurableSubscriber(Connection connection, TopicSession session, String name, javax.jms.Topic topic,
                             String selector, boolean noLocal, long messageExpiry) throws JMSException
    {
        this(connection, session, name, topic, selector, noLocal, messageExpiry, null);
    }

    /**
     * A durable subscriber of a connection consumer: ccHandler takes each message, on the
     * subscriber's own dispatch thread.
     */
    public DurableSubscriber(Connection connection, TopicSession session, String name, javax.jms.Topic topic,
                             String selector, IMessageHandler ccHandler) throws JMSException
    {
        // A connection consumer's durable never uses noLocal or a message expiry.
        this(connection, session, name, topic, selector, false, 0, ccHandler);
    }

    private DurableSubscriber(Connection connection, TopicSession session, String name, javax.jms.Topic topic,
                              String selector, boolean noLocal, long messageExpiry, IMessageHandler ccHandler)
        throws JMSException
    {
        super(session);

        // Checked before any channel is opened, so nothing needs undoing on this failure.
        if (topic == null)
            throw new InvalidDestinationException(prAccessor.getString("DEST_T_NULL"));

        DestinationNames.validateSelector(selector);

        this.connection = connection;
        this.topic = topic;
        this.name = name;
        this.noLocal = noLocal;
        this.messageSelector = selector;
        boolean selectorAtBroker = connection.getSelectorAtBroker();

        // Only create a message selector object if the client does the filtering.
        if (!selectorAtBroker && selector != null && selector.length() > 0)
        {
            ISelectorFactory selectorFactory = null;
            try
            {
                // Any failure to load or cast the parser class becomes a JMSException naming the
                // class.
                selectorFactory = (ISelectorFactory) Class.forName(selectorFactoryClassName).newInstance();
            }
            catch (Exception e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") +
                                                          selectorFactoryClassName, e);
            }
            this.selector = selectorFactory.createMessageSelector(selector);
        }

        // The messages filtered out on the client are acknowledged by the session's processor.
        if (ccHandler == null && (noLocal || this.selector != null))
        {
            // With ccHandler set the handler gets every message and nothing is filtered out, so no
            // acknowledge processing is needed.
            if (session.getDeliveryHelper() == null)
                session.ensureAcknowledgeProcessing();
        }

        try
        {
            zMessageHandler = new DurableSubscriberHandler(this, ccHandler == null);
            zMessageHandler.setGuaranteed(true);
            topicHandler = ccHandler != null ? ccHandler : new DurableSubscriberMessageHandler(this, null);

            // The application id comes from the client id and the subscription name, so the same
            // pair always reaches the same stored subscription.
            zConnection = new progress.message.zclient.Connection(
                SessionConfig.createDurableAppid(session.clientId, name, ccHandler != null), null, zMessageHandler);
            connection.addConnection(zConnection);
            // A second active subscriber with the same application id fails here with
            // EUserAlreadyConnected.
            zConnection.connect(connection.zConnection, session.zConnection.getClientId());

            subject = DestinationNames.getSubjectName(topic);
            // A null selector and an empty one compare as the same selector.
            String newSelector = (selector == null) ? "" : selector;
            Subscription[] kept = zConnection.getSubscriptions("#");
            for (int i = 0; i < kept.length; i++)
            {
                String keptSelector = kept[i].getMessageSelector();
                // A kept subscription with the same subject and selector is left in place, so its
                // stored messages are still delivered; any other is cancelled.
                if (!kept[i].getSubjectName().equals(subject) ||
                    !newSelector.equals(keptSelector == null ? "" : keptSelector))
                {
                    kept[i].cancel();
                }
            }

            // Cloned so the expiration set below does not change the subject node's own label.
            Label label = (Label) zConnection.getSubjectTree().getSubjectNode(subject).getDeliveryLabel().clone();
            // The expiration is a fixed time: with messageExpiry 60000, stored messages expire one
            // minute after this subscriber was created.
            if (messageExpiry > 0)
                label.setExpiration(new Date(System.currentTimeMillis() + messageExpiry));
            zMessageHandler.getSession().submitSubscription(subject, label, selector, selectorAtBroker,
                                                            session.getDurableMessageOrder());
            // Bound after the subscription is submitted, so the handler exists before the first
            // message can arrive.
            zMessageHandler.bind(SubjectUtil.getSubjectTopic(subject), topicHandler);

            // Only plain subscribers are kept by the session; the connection keeps both kinds by
            // name.
            if (ccHandler == null)
                session.addDurableSubscriber(name, this);
            ((TopicConnection) connection).addDurableSubscriber(name, this);

            // On a stopped connection, delivery waits until the connection starts.
            if (connection.isStarted())
                startDeliveryInternal();
        }
        catch (EUserAlreadyConnected e)
        {
            cleanUpFailed();
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("DUR_SUB_ALREADY_ACTIVE"), e);
        }
        catch (ESecurityPolicyViolation e)
        {
            cleanUpFailed();
            throw JMSExceptionUtil.createJMSSecurityException(e);
        }
        catch (EGeneralException e)
        {
            cleanUpFailed();
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (JMSException e)
        {
            cleanUpFailed();
            throw e;
        }
    }

    private void cleanUpFailed()
    {
        // zConnection is still null when the failure came before the channel was created; only a
        // created channel is cleaned up.
        connection.removeConnection(zConnection);
        if (zConnection != null)
            zConnection.cleanUp();
    }

    public javax.jms.Topic getTopic() throws JMSException
    {
        if (isClosing() || session.isClosing())
            throw session.getClosedException();
        return topic;
    }

    public boolean getNoLocal() throws JMSException
    {
        if (isClosing() || session.isClosing())
            throw session.getClosedException();
        return noLocal;
    }

    /**
     * In a transaction the ack joins the session's transaction; outside one it goes on the
     * durable's own channel, which delivered the message: the session's channel does not send it.
     */
    void acknowledge(Envelope envelope) throws JMSException
    {
        progress.message.zclient.Session zSession = session.getCurrentZSession();
        acknowledge(envelope, zSession.isInWorkScope() ? zSession : zMessageHandler.getSession());
    }

    /**
     * While the session holds an unacknowledged message of this subscriber, delivery stops and the
     * close is finished when that message is acknowledged. Otherwise the subscriber leaves its
     * session and connection and disconnects; the subscription stays on the broker.
     */
    void closeResources() throws JMSException
    {
        // The session still holds an unacknowledged message of this subscriber; acknowledging it
        // later finishes the close.
        if (session.isQueued(this))
        {
            stopDeliveryInternal();
            closePending = true;
            return;
        }
        closePending = false;

        try
        {
            session.acknowledgePreviousAndQueue(null);
        }
        catch (JMSException e)
        {
            // ENotConnected means the channel is already gone, so the close goes on; any other
            // failure stops it.
            Exception linkedException = e.getLinkedException();
            if (linkedException == null || !(linkedException instanceof ENotConnected))
                throw e;
        }

        TopicSession topicSession = (TopicSession) session;
        // Another subscriber may now be registered under this name; only this subscriber's own
        // entry is removed.
        if (topicSession.durableSubscribers.get(name) == this)
            topicSession.removeDurableSubscriber(name);
        TopicConnection topicConnection = (TopicConnection) connection;
        if (topicConnection.durableSubscribers.get(name) == this)
            topicConnection.removeDurableSubscriber(name);

        try
        {
            internalClose();
        }
        catch (ENetworkFailure e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (ESecurityPolicyViolation e)
        {
            throw JMSExceptionUtil.createJMSSecurityException(e);
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Marks the subscriber closed, releases the messages it still holds, unbinds it and
     * disconnects its channel, if that is still connected.
     */
    void internalClose() throws ENotConnected, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        Message[] messages = null;
        // Setting closed and emptying the queue under the queue's lock means a waiting receive
        // sees both together; notifyAll wakes it.
        synchronized (getReceivedMessagesQueue())
        {
            closed = true;
            messages = getReceivedMessagesQueue().removeAllMessages();
            getReceivedMessagesQueue().notifyAll();
        }
        // Runs outside the lock; each message taken from the queue is handed back to the handler
        // as done.
        for (int i = 0; i < messages.length; i++)
            messages[i].getEnvelope().handlerDone(zMessageHandler.isGuaranteed(), false);

        // Unbound before the disconnect, so no further messages reach this subscriber's queue.
        zMessageHandler.unbind(SubjectUtil.getSubjectTopic(subject), topicHandler);

        try
        {
            disconnectInternal();
        }
        catch (ENotConnected e)
        {
            // already disconnected, as after a replacement by the session
        }
    }

    /**
     * Disconnects the subscriber's channel; the subscription stays on the broker.
     */
    void disconnectInternal() throws ENotConnected, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        connection.removeConnection(zConnection);
        zConnection.disconnect(false);
    }
}
