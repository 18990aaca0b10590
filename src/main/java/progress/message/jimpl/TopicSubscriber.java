package progress.message.jimpl;

import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSelectorException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SubjectUtil;
import progress.message.zclient.Subscription;

/**
 * progress.message.jimpl.TopicSubscriber implements JMS TopicSubscriber
 */
public class TopicSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber {
    /**
     * The parser class is loaded by name only when a selector must be evaluated on the client, so
     * it is needed at runtime only in that case.
     */
    private static final String selectorFactoryClassName = "progress.message.jimpl.parser.SelectorFactory";

    boolean noLocal = false;
    javax.jms.Topic topic = null;
    private IMessageHandler messageListener;

    /** Subscription made for this subscriber. */
    private Subscription subscription = null;

    /** Set when the selector is evaluated at the broker. If not set, the
     * client creates its own message selector and filters locally.
     */
    private boolean subscribeFlag = false;

    /** True for a subscriber owned by its TopicConnection rather than by a session. */
    boolean connectionSubscriber = false;

    /**
     * Public TopicSubscriber(TopicSession session, javax.jms.Topic topic)
     * constructor.
     *
     * @param session TopicSession in which the TopicSubscriber is created
     * @param topic Topic object
     */
    public TopicSubscriber(TopicSession session, javax.jms.Topic topic) throws JMSException {
        // No selector and noLocal false, so the subscriber receives every message on the topic and
        // never needs a client-side selector.
        this(session, topic, null, false);
    }

    /**
     * public TopicSubscriber(TopicSession session, javax.jms.Topic topic,
     *                        String selector, boolean noLocal) throws JMSException constructor.
     *
     * @param session TopicSession in which the TopicSubscriber is created
     * @param topic Topic object
     * @param selector message selector
     * @param noLocal determines whether or not the TopicSubscriber ignores
     *                messages that originate at the same connection
     */
    public TopicSubscriber(TopicSession session, javax.jms.Topic topic, String selector, boolean noLocal)
            throws JMSException {
        super(session);

        // Make sure the parameters are valid.
        if (topic == null) {
            throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
        }

        // The selector is checked before the connection is touched, so a bad selector fails
        // without creating a ZConnection.
        DestinationNames.validateSelector(selector);

        // Use the session's connection
        connection = this.session.connection;

        // Check that the topic belongs to the routing node connected to.
        String temp = DestinationNames.getRoutingName(topic);
        String connectedNode = connection.getRoutingNodeName();
        // A node name that is null or empty means the topic is local. Only a topic naming a
        // different routing node is rejected.
        if (temp != null && !temp.equals(connectedNode) && !temp.equals("")) {
            throw new InvalidDestinationException(prAccessor.getString("TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC"));
        }

        try {
            // Set object values
            this.topic = topic;
            this.messageSelector = selector;
            // The broker-side setting is read once, at creation. Changing it on the connection
            // later does not affect existing subscribers.
            this.subscribeFlag = this.connection.getSelectorAtBroker();
            this.noLocal = noLocal;
            // The subscriber's own handler takes the messages. It is bound to the topic subject
            // below, after the subscription exists.
            this.messageListener = new SubscriberMessageHandler(this, null);

            // Only create a message selector object if the client is not doing the filtering
            if (!this.subscribeFlag && this.messageSelector != null && this.messageSelector.length() > 0) {
                ISelectorFactory selectorFactory = null;
                try {
                    selectorFactory =
                            (ISelectorFactory) Class.forName(selectorFactoryClassName).newInstance();
                } catch (Exception e) {
                    throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") +
                            selectorFactoryClassName,
                            e);
                }

                // Class.forName(...).newInstance() returns an object or throws, so this null check
                // is only a guard.
                if (selectorFactory != null) {
                    this.selector = selectorFactory.createMessageSelector(this.messageSelector);
                }
            }

            // If client-side filtering is being done.
            if (noLocal || !this.subscribeFlag && this.selector != null) {
                TopicSession topicSession = (TopicSession) this.session;

                if (topicSession.getDeliveryHelper() == null) {
                    topicSession.ensureAcknowledgeProcessing();
                }
            }

            // Create a message handler for the subscriber connection.
            this.zMessageHandler = new MessageHandler(null, true, true);
            // Guaranteed delivery matters in the release loop of unsubscribeAndRelease, where
            // handlerDone is passed isGuaranteed().
            this.zMessageHandler.setGuaranteed(true);

            // create a ZConnection for the messageHandler
            this.zConnection =
                    new progress.message.zclient.Connection("$NONDURABLE$", null, this.zMessageHandler);
            // The connection is registered before connect(), so every catch below can remove it.
            // removeConnection is called even if zConnection is still null.
            this.connection.addConnection(this.zConnection);

            // Connect the connection to the router.
            long sessID = this.session.zConnection.getClientId();

            // The child connection attaches through the parent connection's ZConnection, using the
            // session's client id.
            this.zConnection.connect(this.connection.zConnection, sessID);
            String locTopicName = DestinationNames.getSubjectName(this.topic);
            // The third argument tells the broker whether to evaluate the selector. When false,
            // filtering stays with messageSelector.
            this.subscription = zMessageHandler.getSession().subscribe(locTopicName, this.messageSelector, this.subscribeFlag);
            // The binding happens after subscribe. A message that arrives in between has no
            // listener bound to its subject yet.
            this.zMessageHandler.bind(SubjectUtil.getSubjectTopic(locTopicName), this.messageListener);

            // Registration comes last, so a failed subscriber is never left in the session.
            session.addSubscriber(this);

            // On a stopped connection, delivery begins later, when the connection is started.
            if (this.connection.isStarted()) {
                startDeliveryInternal();
            }
        } catch (InvalidSelectorException e) {
            // Every failure path undoes addConnection and then cleans up the ZConnection before
            // rethrowing it as a JMS exception.
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw e;
        } catch (EInvalidSelectorException eise) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw new InvalidSelectorException(eise.getMessage());
        } catch (ESecurityPolicyViolation spv) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw JMSExceptionUtil.createJMSSecurityException(spv);
        } catch (EParameterIsNull pin) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(pin);
        } catch (EInvalidSubjectSyntax iss) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(iss);
        } catch (ENetworkFailure nf) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(nf);
        } catch (EUnusableConnection uc) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(uc);
        } catch (EGeneralException gen) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(gen);
        } catch (JMSException je) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw je;
        }
    }

    /**
     * Creates a subscriber owned by a TopicConnection.
     *
     * @param connection TopicConnection that is creating the subscriber
     * @param session Session in which the subscriber is created
     * @param topic Topic object
     * @param selector message selector
     * @param messageListener handler that receives the subscriber's messages
     */
    public TopicSubscriber(TopicConnection connection, TopicSession session, javax.jms.Topic topic, String selector,
                           IMessageHandler messageListener) throws JMSException {
        // A connection-owned subscriber has no session-driven lifecycle. It is tracked by the
        // TopicConnection and flagged with connectionSubscriber.
        super(session);
        this.connection = connection;

        DestinationNames.validateSelector(selector);

        // Check that the topic belongs to the routing node connected to.
        if (topic != null) {
            String temp = DestinationNames.getRoutingName(topic);
            String connectedNode = this.connection.getRoutingNodeName();
            if (temp != null && !temp.equals(connectedNode) && !temp.equals("")) {
                throw new InvalidDestinationException(prAccessor.getString("TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC"));
            }
        }

        this.messageSelector = selector;
        this.subscribeFlag = this.connection.getSelectorAtBroker();
        this.topic = topic;
        this.messageListener = messageListener;
        // This flag must be set before the MessageHandler is built, because its third argument is
        // derived from it.
        this.connectionSubscriber = true;

        try {
            // Only create a message selector object if the client is not doing the filtering
            if (!this.subscribeFlag && this.messageSelector != null && this.messageSelector.length() > 0) {
                ISelectorFactory selectorFactory = null;
                try {
                    selectorFactory =
                            (ISelectorFactory) Class.forName(selectorFactoryClassName).newInstance();
                } catch (Exception e) {
                    throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") +
                            selectorFactoryClassName,
                            e);
                }

                if (selectorFactory != null) {
                    this.selector = selectorFactory.createMessageSelector(this.messageSelector);
                }
            }

            // Create a new message handler for the subscriber
            this.zMessageHandler = new MessageHandler(null, true, !this.connectionSubscriber);
            this.zMessageHandler.setGuaranteed(true);

            // create a ZConnection for the messageHandler
            this.zConnection =
                    new progress.message.zclient.Connection("$CC$$TS$", null, this.zMessageHandler);
            this.connection.addConnection(this.zConnection);

            // Connect the connection to the router.
            long sessID = this.connection.zConnection.getClientId();

            this.zConnection.connect(this.connection.zConnection, sessID);
            String locTopicName = DestinationNames.getSubjectName(this.topic);
            this.subscription = zMessageHandler.getSession().subscribe(locTopicName, this.messageSelector, this.subscribeFlag);
            this.zMessageHandler.bind(SubjectUtil.getSubjectTopic(locTopicName), this.messageListener);

            // register the subscriber with the connection
            ((TopicConnection) this.connection).addTopicSubscriber(this);

            if (this.connection.isStarted()) {
                startDeliveryInternal();
            }
        } catch (ESecurityPolicyViolation spv) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            // This message includes the topic name, so it assumes this.topic is not null.
            throw JMSExceptionUtil.createJMSSecurityException(
                    prAccessor.getString("NOT_AUTH_RECV") + this.topic.getTopicName(), spv);
        } catch (EParameterIsNull pin) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(pin);
        } catch (EInvalidSubjectSyntax iss) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(iss);
        } catch (ENetworkFailure nf) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(nf);
        } catch (EUnusableConnection uc) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(uc);
        } catch (InvalidSelectorException e) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw e;
        } catch (EInvalidSelectorException eise) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw new InvalidSelectorException(eise.getMessage());
        } catch (EGeneralException gen) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw JMSExceptionUtil.createJMSException(gen);
        } catch (JMSException je) {
            this.connection.removeConnection(this.zConnection);
            if (this.zConnection != null)
                this.zConnection.cleanUp();
            throw je;
        }
    }

    /**
     * Cancels the subscription and releases its resources.
     */
    void closeResources() throws JMSException {
        // if it is a TopicSubscriber, remove it from its session
        if (!this.connectionSubscriber && this.session.isQueued(this)) {
            cleanUpConsumer();
            this.closed = true;
            return;
        }
        // if it is a connection's TopicSubscriber, remove it from every session
        else if (this.connectionSubscriber) {
            // While the connection is closing, the session walk is skipped and teardown proceeds
            // directly.
            if (!this.connection.isClosing()) {
                Enumeration sessions = this.connection.getSessions();

                Session nextSession = null;
                boolean keptBySession = false;
                while (sessions.hasMoreElements()) {
                    nextSession = (Session) sessions.nextElement();
                    // One session that still keeps the subscriber is enough to stop the full
                    // teardown.
                    if (nextSession.isQueued(this)) {
                        keptBySession = true;
                        break;
                    }
                }

                if (keptBySession) {
                    cleanUpConsumer();
                    this.closed = true;
                    return;
                }
            }
        }
        // The close-pending flag is reset before teardown. The early-return paths above set closed
        // instead.
        this.closePending = false;
        try {
            // flush pending acknowledgements; a lost connection is tolerated
            this.session.acknowledgePreviousAndQueue(null);
        } catch (JMSException e) {
            // A lost connection (ENotConnected) is ignored here so teardown can continue. Any
            // other failure aborts it.
            Exception linkedException = e.getLinkedException();
            if (linkedException == null || !(linkedException instanceof ENotConnected))
                throw e;
        }

        try {

            if (!this.connectionSubscriber) {
                Message[] messages = null;

                // The queue is drained under its own lock, so receive() callers see it empty when
                // they wake.
                synchronized (getReceivedMessagesQueue()) {
                    messages = getReceivedMessagesQueue().removeAllMessages();

                    // wake up threads waiting on the queue
                    getReceivedMessagesQueue().notifyAll();
                }

                // release the received messages
                for (int i = 0; i < messages.length; i++) {
                    // Each drained message is released with the same guaranteed flag its handler
                    // was created with.
                    messages[i].getEnvelope().handlerDone(this.zMessageHandler.isGuaranteed(), false);
                }

                // unregister from the session and remove the ZConnection
                ((TopicSession) this.session).removeSubscriber(this);
                this.connection.removeConnection(this.zConnection);
            } else {
                this.connection.removeConnection(this.zConnection);
                ((TopicConnection) this.connection).removeTopicSubscriber(this);
            }

            // We try to cancel the subscription. If there is a client-connection loss, then we don't.
            try {
                // If the client connection has been lost, the cancel failure is ignored, since the
                // server side is already gone.
                this.subscription.cancel();
            } catch (ENotConnected notConnected) {
                // do nothing.
            }

            String locTopicName = DestinationNames.getSubjectName(this.topic);
            // The unbind uses the plain subject name, while bind used
            // SubjectUtil.getSubjectTopic(...) of that name.
            this.zMessageHandler.unbind(locTopicName, this.messageListener);

            try {
                // Disconnect the Zconnection.
                if (this.zConnection != null) {
                    this.zConnection.disconnect(false);
                }
            } catch (ENotConnected EnCon) {
                // do nothing since a client-connection loss is expected.
            }
        } catch (EParameterIsNull pin) {
            throw JMSExceptionUtil.createJMSException(pin);
        } catch (ENetworkFailure nf) {
            throw JMSExceptionUtil.createJMSException(nf);
        } catch (ESecurityPolicyViolation spv) {
            throw JMSExceptionUtil.createJMSSecurityException(spv);
        } catch (EGeneralException gen) {
            throw JMSExceptionUtil.createJMSException(gen);
        }
    }

    /**
     * Stops delivery to a subscriber whose session still holds one of its unacknowledged
     * messages; the close is finished when that message is acknowledged.
     */
    void cleanUpConsumer() throws JMSException {
        stopDeliveryInternal();
        this.closePending = true;
    }

    public void close() throws JMSException {
        super.close();
    }

    public javax.jms.Topic getTopic() throws JMSException {
        // All of these accessors throw the session's closed exception once either the consumer or
        // its session is closing.
        if (!isClosing() && !this.session.isClosing())
            return this.topic;
        throw this.session.getClosedException();
    }

    public boolean getNoLocal() throws JMSException {
        if (!isClosing() && !this.session.isClosing())
            return this.noLocal;
        throw this.session.getClosedException();
    }

    /**
     * acknowledges a message
     */
    void acknowledge(Envelope envelope) throws JMSException {
        // The acknowledgement uses the session's current acknowledge mode.
        acknowledge(envelope, this.session.getCurrentZSession());
    }

    public javax.jms.Message receive() throws JMSException {
        if (!isClosing() && !this.session.isClosing())
            return super.receive();
        throw this.session.getClosedException();
    }

    public javax.jms.Message receive(long l) throws JMSException {
        if (!isClosing() && !this.session.isClosing())
            return super.receive(l);
        throw this.session.getClosedException();
    }

    public javax.jms.Message receiveNoWait() throws JMSException {
        if (!isClosing() && !this.session.isClosing())
            return super.receiveNoWait();
        throw this.session.getClosedException();
    }
}
