/*
 * Implements a JMS topic session that creates topics, subscribers, durable subscribers, publishers
 * and temporary topics, and keeps the consumers and producers it hands out in three shared
 * collections. Those collections drive the rest of the class. In asynchronous mode, run() waits
 * for in-flight messages and then delivers to each registered subscriber. pauseConsumers and
 * resumeConsumers stop and restart the underlying connection and every consumer, collecting the
 * first error. doClose tears the session down in a fixed order: acknowledge, unregister, stop
 * delivery, mark consumers closed, close publishers, roll back, fire the close event and
 * disconnect, then rethrow the kept error.
 */
package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

/**
 * Adds topic-only behaviour to the shared Session base. The JMS 1.1 generic methods cast their
 * Destination to Topic, so passing a Queue fails with a ClassCastException.
 */
public class TopicSession
    extends Session
    implements progress.message.jclient.TopicSession 
{
    /**
     * Durable subscribers keyed by subscription name. addDurableSubscriber replaces and
     * disconnects any earlier entry, so each name maps to at most one subscriber here.
     */
    Hashtable durableSubscribers = new Hashtable();
    /**
     * Non-durable subscribers. run() enumerates this vector directly, while pause, resume and
     * close enumerate clones of it.
     */
    Vector subscribers = new Vector();
    /**
     * Publishers created through this session, which doClose closes one by one.
     */
    Vector publishers = new Vector();

    /**
     * Session-level override for durable message order. It counts only once durableMessageOrderSet
     * is true.
     */
    private boolean durableMessageOrder = false;
    private boolean durableMessageOrderSet = false;

    /**
     * The delivery helper and the acknowledge processor are both created lazily by
     * ensureAcknowledgeProcessing and released or interrupted by close().
     */
    TopicMessageQueue deliveryHelper = null;
    SessionAcknowledgeProcessor acknowledgeProcessor = null;

    /**
     * Resolved once at class load. Any topic whose name starts with this prefix is treated as
     * temporary by the subscriber checks below.
     */
    private static String temporaryTopicPrefix;
    static
    {
        temporaryTopicPrefix =
            progress.message.zclient.SessionConfig.getDirectedSubjectPrefix("TemporaryTopics");
    }

    /**
     * Registers the session with its connection before anything else, which doClose later undoes
     * with removeSession. If the connection is already started, consumers resume at once. A
     * transacted session also begins its first unit of work on the current zclient session.
     */
    public TopicSession(TopicConnection con, boolean transacted,
                           int acknowledgeMode)
        throws JMSException
    {

        super(con, transacted, acknowledgeMode);

        con.addSession(this);

        try {
            // No subscribers exist yet at this point, so resumeConsumers only starts delivery on
            // the zConnection and, in async mode, the delivery thread.
            if (connection.isStarted()) {
                resumeConsumers();
            }
            if (this.transacted) {
                currentZSession.beginWork();
            }
        }
        catch (EUnusableConnection ex) {
            // zclient exceptions are converted to JMSException so callers see only JMS types.
            throw JMSExceptionUtil.createJMSException(ex);
        }
        catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        }

    }


    /**
     * Only wraps the name in a Topic object; no broker lookup happens here, so unknown names are
     * not detected.
     */
    public javax.jms.Topic createTopic(String topicName)
        throws JMSException
    {
        if (isClosing()) {
            throw getClosedException();
        }

        return new progress.message.jclient.Topic(topicName);

    }

    /**
     * Passes straight through to this session's underlying zConnection.
     */
    public void setFlowControlDisabled(boolean disable) {
        zConnection.setFlowControlDisabled(disable);
    }

    /**
     * Once called, the value overrides the connection default for the rest of the session's life;
     * nothing resets durableMessageOrderSet.
     */
    public void setDurableMessageOrder(boolean order)
    {
        durableMessageOrder = order;
        durableMessageOrderSet = true;
    }

    /**
     * Example: never set and connection flag true gives true; after setDurableMessageOrder(false)
     * it gives false whatever the connection says.
     */
    public boolean getDurableMessageOrder()
    {
        if (durableMessageOrderSet) {
            return durableMessageOrder;
        }
        return connection.getDurableSubscriberMessageOrderFlag();
    }

    /**
     * Reports whether an override exists, not the order value itself.
     */
    public boolean useTopicSessionDurableMessageOrder()
    {
        return durableMessageOrderSet;
    }


    /**
     * Checks run in order: closed session, null topic, temporary topic owned by another connection
     * (security exception), then persistence. A temporary topic created on this same connection
     * passes.
     */
    public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic)
        throws JMSException
    {
        if (isClosing()) {
            throw getClosedException();
        }

        if(topic == null)
        {
            throw new InvalidDestinationException(prAccessor.getString("DEST_T_NULL"));
        }

        if (topic.getTopicName().startsWith(temporaryTopicPrefix)
            && TemporaryTopic.isNotOwnedBy(topic.getTopicName(),
                                          (TopicConnection)connection)) {
            throw 
                JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"),
                                                                    null);
        }

        // The method name is handed to checkPersistence, presumably for its error text; the check
        // may throw and stop creation.
        connection.checkPersistence("createSubscriber");
        return new TopicSubscriber(this, topic);
    }

    /**
     * Same checks as the one-argument form; the selector and noLocal flag go unchanged to the
     * TopicSubscriber constructor.
     */
    public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic,
                                                      String messageSelector,
                                                      boolean noLocal)
        throws JMSException
    {
        if (isClosing()) {
            throw getClosedException();
        }

        if(topic == null)
        {
            throw new InvalidDestinationException(prAccessor.getString("DEST_T_NULL"));
        }

        if (topic.getTopicName().startsWith(temporaryTopicPrefix)
            && TemporaryTopic.isNotOwnedBy(topic.getTopicName(),
                                          (TopicConnection)connection)) {
            throw 
                JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"),
                                                                    null);
        }

        connection.checkPersistence("createSubscriber");
        return new TopicSubscriber(this, topic, messageSelector,
                                          noLocal);
    }


    /**
     * The checks every createDurableSubscriber makes first: the session is open, the topic is
     * set and is not temporary (durable subscriptions on temporary topics are always rejected,
     * whatever connection owns them), and the connection allows persistence.
     */
    private void checkDurableSubscription(javax.jms.Topic topic)
        throws JMSException
    {
        if (isClosing()) {
            throw getClosedException();
        }

        if(topic == null)
        {
            throw new InvalidDestinationException(prAccessor.getString("DEST_T_NULL"));
        }

        if (topic.getTopicName().startsWith(temporaryTopicPrefix)) {
            throw 
                JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_TOPIC_INVALID_DURABLE_SUBSCRIPTION"),
                                                                    null);
        }

        connection.checkPersistence("createDurableSubscriber");
    }

    /**
     * Each durable overload runs checkDurableSubscription first, then builds a DurableSubscriber
     * with the connection, this session, the subscription name and the topic.
     */
    public javax.jms.TopicSubscriber
        createDurableSubscriber(javax.jms.Topic topic,
                                String name)
            throws JMSException
    {
        checkDurableSubscription(topic);
        return new DurableSubscriber(connection, this, name,
                                            topic);

    }

    /**
     * messageExpiry is passed through unchanged to the DurableSubscriber.
     */
    public javax.jms.TopicSubscriber
        createDurableSubscriber(javax.jms.Topic topic,
                                String name,
                                long messageExpiry)
        throws JMSException
    {
        checkDurableSubscription(topic);
        return new DurableSubscriber(connection, this, name,
                                            topic, messageExpiry);

    }

    /**
     * Selector and noLocal are forwarded exactly as given.
     */
    public javax.jms.TopicSubscriber
        createDurableSubscriber(javax.jms.Topic topic,
                                String name,
                                String messageSelector,
                                boolean noLocal)
        throws JMSException
    {
        checkDurableSubscription(topic);
        return new DurableSubscriber(connection, this, name,
                                            topic, messageSelector,
                                            noLocal);

    }

    public javax.jms.TopicSubscriber
        createDurableSubscriber(javax.jms.Topic topic,
                                String name,
                                String messageSelector,
                                boolean noLocal,
                                long messageExpiry)
        throws JMSException
    {
        checkDurableSubscription(topic);
        return new DurableSubscriber(connection, this, name,
                                            topic, messageSelector,
                                            noLocal, messageExpiry);

    }

    /**
     * Publishers start with whatever mode the TopicPublisher constructor sets; only when the
     * session defaults to persistent delivery is the mode raised to PERSISTENT.
     */
    public javax.jms.TopicPublisher createPublisher(javax.jms.Topic topic)
        throws JMSException
    {
        if (isClosing()) {
            throw getClosedException();
        }

        TopicPublisher publisher = new TopicPublisher(this, topic);        

        if (super.isDefaultToPersistentDelivery()) {
            publisher.setDeliveryMode(DeliveryMode.PERSISTENT);
        }

        return publisher;
    }
    
    /**
     * Temporary topics need persistence to be allowed, as subscribers do; the new TemporaryTopic
     * is bound to this session.
     */
    public javax.jms.TemporaryTopic createTemporaryTopic()
        throws JMSException
    {
        if (isClosing()) {
            throw getClosedException();
        }
        connection.checkPersistence("createTemporaryTopic");
        return new TemporaryTopic(this);
    }

    /**
     * super.close() runs first so the session is already closing before the processor thread is
     * interrupted and the helper is dropped.
     */
    public void close()
        throws JMSException
    {
        //
        // Mark as closing
        //
        super.close();

        //
        // Stop the acknowledge processor
        //
        if (acknowledgeProcessor != null) {
            // The processor is a started thread, so interrupt is how it is told to stop.
            acknowledgeProcessor.interrupt();
        }


 	//
	// Drop the delivery helper; the garbage collector reclaims it.
	//
	if( deliveryHelper != null){
	    	deliveryHelper = null;
	}

    }


    /**
     * Each teardown step is attempted even if an earlier one failed; errors are collected and one
     * is rethrown at the end. A failure while stopping delivery replaces any earlier kept error,
     * while later steps keep an existing one.
     */
    void doClose()
        throws JMSException
    {
        JMSException firstJMSEx = null;

        try {
            // Pending acknowledgements are flushed before teardown. A failure linked to
            // ENotConnected is ignored because the connection is already gone.
            acknowledgePreviousAndQueue(null);
        }
        catch(JMSException ex) {
            if (!(ex.getLinkedException() instanceof ENotConnected)) {
                firstJMSEx = ex;
            }
        }

        connection.removeConnection(zConnection);

        ((TopicConnection)connection).removeSession(this);

        try {
            //
            // Stop delivery of all consumers now.
            //
            closingOnDeliveryThread = true;
            // closingOnDeliveryThread stays true only while delivery is paused and the thread
            // stopped; the finally block resets it even when these throw.
            pauseConsumers();
            stopDeliveryThread();
        }
        catch(JMSException jmsEx)
        {
            firstJMSEx = jmsEx;
        }
        finally {
            closingOnDeliveryThread = false;
        }

        //
        // Close out all the Durable Consumers immediately.
        //
        for (Enumeration enumeration = ((Hashtable) durableSubscribers.clone())
                 .elements();
             enumeration.hasMoreElements(); ) {
            DurableSubscriber subscriber =
                (DurableSubscriber) (enumeration.nextElement());
            try {
                subscriber.markClosed();
            }
            catch(JMSException e) {
                if (firstJMSEx == null) {
                    firstJMSEx = e;
                }
            }
        }

        //
        // Close out all the non-durable subscribers.
        //
        for (Enumeration enumeration = ((Vector) subscribers.clone())
                 .elements();
             enumeration.hasMoreElements(); ) {
            TopicSubscriber subscriber =
                (TopicSubscriber) (enumeration.nextElement());
            try {
                subscriber.markClosed();
            }
            catch(JMSException e) {
                if (firstJMSEx == null) {
                    firstJMSEx = e;
                }
            }
        }

        //
        // Close out all the Publishers immediately.
        //
        for (Enumeration enumeration = ((Vector) publishers.clone())
                 .elements();
             enumeration.hasMoreElements(); ) {
            TopicPublisher publisher =
                (TopicPublisher) (enumeration.nextElement());

            try {
                publisher.close();
            }
            catch(JMSException e) {
                if (firstJMSEx == null) {
                    firstJMSEx = e;
                }
            }
        }

        // Rollback if this is a tx session
        if (getOriginalZSession().getConnection().hierarchicallyConnected()
                && defaultTransacted) {
            try {
                getOriginalZSession().rollbackWork();
            }
            catch(EGeneralException e) {
                if (firstJMSEx == null) {
                    firstJMSEx = JMSExceptionUtil.createJMSException(e);
                }
            }
        }

        // Listeners are told of the close before the zConnection is disconnected.
        fireEvent(new SessionCloseEvent(this));

        try {
            // An ENotConnected here means the connection is already down and is not recorded as an
            // error.
            zConnection.disconnect(true);
        }
        catch(ENotConnected e) {
            //
            // Already closed probably.  Nothing to do.
            //
        }

        catch(EGeneralException e) {
            if (firstJMSEx == null) {
                firstJMSEx = JMSExceptionUtil.createJMSException(e);
            }
        }

        // The kept error surfaces only after every step has run.
        if (firstJMSEx != null) {
            throw firstJMSEx;
        }
    }


    /**
     * Cancels a durable subscription by logging in as the durable subject itself. Example:
     * clientId "c1" and name "s" give "$DURABLE$c1$s", and a null clientId gives "$DURABLE$$s".
     */
    public void unsubscribe(String name)
        throws JMSException
    {
        if (isClosing()) {
            throw getClosedException();
        }

        String subjectName = "$DURABLE$" 
            + (clientId == null ? "" : clientId)
            + "$" + name;

        progress.message.zclient.Connection durableConnection = null;
        try {
            // A separate zclient connection under the durable subject, with a no-op handler, used
            // only to inspect and cancel its subscriptions.
            durableConnection =
                new progress.message.zclient.Connection(subjectName,
                                                        null,
                                                        new TopicNoOpHandler(this,
                                                                             null));
            // The new connection reuses this session's zConnection client ID and connects through
            // the connection's zConnection.
            long clientID = zConnection.getClientId();
            durableConnection.connect(
                     connection.zConnection, clientID);

            Subscription[] subs = durableConnection.getSubscriptions("#");
            // Cancels only when exactly one subscription is found.
            if (subs.length == 1) {
                subs[0].cancel();
            }

            // Disconnecting before the not-found check means the helper connection is closed even
            // when InvalidDestinationException follows.
            durableConnection.disconnect(false);
            if (subs.length == 0) {
                throw new InvalidDestinationException(prAccessor.getString("DUR_SUB_DOES_NOT_EXIST"));
            }
        }
        catch(EUserAlreadyConnected e) {
            //
            // If already connected, the subscriber is already active!
            // If we've connected inadvertently, then clean up now.
            //
            if (durableConnection != null) {
                // cleanUp rather than disconnect, since the connect may not have completed.
                durableConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("DUR_SUB_ALREADY_ACTIVE"),
					     		e);
        }
        catch(EInvalidApplicationId e) {
	    // Each failure path cleans up the helper connection, if one was created, before converting
	    // the exception.
	    if (durableConnection != null) {
		durableConnection.cleanUp();
	    }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch(EDefaultHandlerNotSet e) {
	    if (durableConnection != null) {
		durableConnection.cleanUp();
	    }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch(EInvalidUserId e) {
	    if (durableConnection != null) {
		durableConnection.cleanUp();
	    }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch(EGeneralException e) {
	    if (durableConnection != null) {
		durableConnection.cleanUp();
	    }
            throw JMSExceptionUtil.createJMSException(e);
        }
    }


    /**
     * Delivers messages to the subscribers on the session's delivery thread.
     */
    public void run() {
        //waits for interrupted exception or close() 
        //handles out of memory error or any other runtime exception.

        if (deliveryMode == MODE_CONNECTION_CONSUMER) {
            super.run();
            return;

        }

        // The loop also ends when another thread has become deliveryThread, so a replaced thread
        // stops after its current pass.
        while (!isDeliveryStopped() && deliveryThread == Thread.currentThread()) {
            try {
                //
                // Wait for notification of one or more messages
                //
                waitForInFlight();
                // Stop is checked again after waking so a stop during the wait delivers nothing.
                if (isDeliveryStopped()) {
                    return;
                }

                // Non-durable subscribers are served before durable ones on each pass; the stop
                // flag is checked between subscribers.
                for (Enumeration enumeration = subscribers.elements();
                         enumeration.hasMoreElements() && !isDeliveryStopped(); ){
                    deliverMessages((TopicSubscriber)enumeration.nextElement());
                }

                for (Enumeration enumeration = durableSubscribers.elements();
                         enumeration.hasMoreElements() && !isDeliveryStopped(); ){
                    deliverMessages((DurableSubscriber)enumeration.nextElement());
                }
            }
            //
            // This normally indicates a cancel by another thread.
            // So don't start a new wait.
            //
            catch(InterruptedException theIE) {
                return;
            }
            //
            // The catch for out of memory error
            //
            catch(Throwable exc) {
                // Any other error, including OutOfMemoryError, is printed and the loop continues
                // with the next wait.
                exc.printStackTrace();
            }
            //
            // Back off and give someone else a chance.
            //
            Thread.yield();
        }
    }

    /* 
     * Restart all message consumers across all subscribers.
     */
    void resumeConsumers()
        throws JMSException
    {
        // The first error is kept and thrown only after every consumer has been tried and the
        // delivery thread started.
        JMSException jmsEx = null;

        try {
            // If starting zConnection delivery fails, the non-durable loop is skipped, but durable
            // subscribers are still started below.
            zConnection.startDelivery();

            for (Enumeration enumeration = ((Vector) subscribers.clone())
                     .elements();
                 enumeration.hasMoreElements(); ) {
                TopicSubscriber subscriber = 
                    (TopicSubscriber) (enumeration.nextElement());
        
                try {
                    subscriber.startDeliveryInternal();
                }
                catch(JMSException e) {
                    if (jmsEx == null) {
                        jmsEx = e;
                    }
                }
            }
        }
        catch(EUnusableConnection ex) {
            jmsEx = JMSExceptionUtil.createJMSException(ex);
        }
        catch(ENetworkFailure ex) {
            jmsEx = JMSExceptionUtil.createJMSException(ex);
        }
        catch (ESecurityPolicyViolation ex) {
            // A security policy violation becomes a JMS security exception rather than a plain
            // JMSException.
            jmsEx = JMSExceptionUtil.createJMSSecurityException(ex);
        }
        catch(EGeneralException ex) {
            jmsEx = JMSExceptionUtil.createJMSException(ex);
        }

        for (Enumeration enumeration = ((Hashtable) durableSubscribers.clone())
                 .elements();
             enumeration.hasMoreElements(); ) {
            DurableSubscriber subscriber = 
                (DurableSubscriber) (enumeration.nextElement());

            try {
                subscriber.startDeliveryInternal();
            }
            catch(JMSException e) {
                if (jmsEx == null) {
                    jmsEx = e;
                }
            }
        }

        //
        //Start the message delivery thread if necessary 
        //
        if(deliveryMode == MODE_ASYNC)
            startDeliveryThread();

        if (jmsEx != null) {
            throw jmsEx;
        }
    }

    /* 
     * Pause all message consumers across all subscribers.
     */
    void pauseConsumers()
        throws JMSException
    {
        JMSException jmsEx = null;

        // Acknowledge pending messages; a lost connection is ignored.
        try{
            // Acknowledgement errors other than a lost connection propagate at once, before
            // anything has been paused.
            acknowledgePreviousAndQueue(null);
        }
        catch(JMSException ex){
            Exception linkedException = ex.getLinkedException();
            if(linkedException != null && 
               linkedException instanceof ENotConnected){
                // No Op.
            }else{
                throw ex;
            }
        }

        // The async delivery thread is stopped before consumers, so it cannot deliver while they
        // are being paused.
        if(deliveryMode == MODE_ASYNC){
            stopDeliveryThread();
        }


        // When the session is closing, only the acknowledgement and the thread stop are done; the
        // zConnection and consumers are left untouched.
        if (isClosing()) {
            return;
        }

        try {
            zConnection.stopDelivery();
            
            for (Enumeration enumeration = ((Vector) subscribers.clone())
                     .elements();
                 enumeration.hasMoreElements(); ) {
                TopicSubscriber subscriber = 
                    (TopicSubscriber) (enumeration.nextElement());
                
                try {
                    //
                    // Don't stop delivery for closed consumers.
                    //
                    if (!subscriber.isClosing()) {
                        subscriber.stopDeliveryInternal();
                    }
                }
                catch(JMSException e) {
                    if (jmsEx == null) {
                        jmsEx = e;
                    }
                }
            }
        }
        catch(EUnusableConnection ex) {
            jmsEx = JMSExceptionUtil.createJMSException(ex);
        }
        catch(ENetworkFailure ex) {
            jmsEx = JMSExceptionUtil.createJMSException(ex);
        }
        catch (ESecurityPolicyViolation ex) {
            jmsEx = JMSExceptionUtil.createJMSSecurityException(ex);
        }
        catch(EGeneralException ex) {
            jmsEx = JMSExceptionUtil.createJMSException(ex);
        }

        // Durable subscribers are paused even if stopping the zConnection failed, because this
        // loop sits outside that try block.
        for (Enumeration enumeration = ((Hashtable) durableSubscribers.clone())
                 .elements();
             enumeration.hasMoreElements(); ) {
            DurableSubscriber subscriber = 
                (DurableSubscriber) (enumeration.nextElement());
                
            try {
                //
                // Don't stop delivery for closed consumers.
                //
                if (!subscriber.isClosing()) {
                    subscriber.stopDeliveryInternal();
                }
            }
            catch(JMSException e) {
                if (jmsEx == null) {
                    jmsEx = e;
                }
            }
        }
        if (jmsEx != null) {
            throw jmsEx;
        }
    }


    /**
     * Wraps zclient disconnect errors. Here a security policy violation becomes a plain
     * JMSException, unlike in pauseConsumers and resumeConsumers.
     */
    private void disconnectDurableSubscriber(DurableSubscriber subscriber)
        throws JMSException
    {
        try {
            subscriber.disconnectInternal();
        }

        catch(ENotConnected ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        }
        catch(ENetworkFailure ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        }
        catch (ESecurityPolicyViolation ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        }
        catch(EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        }
    }


    void addDurableSubscriber(String name,
                              DurableSubscriber subscriber)
        throws JMSException
    {
        // put returns any subscriber already registered under the name. For example, a second
        // durable subscriber named "s" displaces and disconnects the first. The new one is already
        // stored if that disconnect throws.
        DurableSubscriber previous = 
            (DurableSubscriber) durableSubscribers.put(name, subscriber);
        if (previous != null) {
            disconnectDurableSubscriber(previous);
        }
    }


    void removeDurableSubscriber(String name)
    {
        // Removes whatever subscriber is currently stored under the name, not a particular object.
        durableSubscribers.remove(name);
    }


    void addSubscriber(TopicSubscriber subscriber)
    {
        subscribers.addElement(subscriber);
    }


    void removeSubscriber(TopicSubscriber subscriber)
    {
        // Vector.removeElement drops only the first matching entry; the call has no effect if the
        // subscriber is absent.
        subscribers.removeElement(subscriber);
    }

    void addPublisher(TopicPublisher publisher)
    {
        publishers.addElement(publisher);
    }


    void removePublisher(TopicPublisher publisher)
    {
        publishers.removeElement(publisher);
    }
   
    /**
     * Repeated calls do nothing once both objects exist. The processor is a daemon thread, so it
     * does not keep the JVM alive.
     */
    void ensureAcknowledgeProcessing()
    { 
        if(deliveryHelper == null){
            deliveryHelper =  new TopicMessageQueue(this);
        }
        if (acknowledgeProcessor == null) {
            acknowledgeProcessor = new SessionAcknowledgeProcessor(this);
            acknowledgeProcessor.setDaemon(true);
            acknowledgeProcessor.start();
        }
    }

    TopicMessageQueue 
        getDeliveryHelper()
    {
        // Returns null until ensureAcknowledgeProcessing has run, and again after close().
        return deliveryHelper;
    }

    //
    // The JMS 1.1 methods: the generic ones lead to their topic counterparts, the queue ones are
    // refused.
    //

    public javax.jms.MessageProducer createProducer(javax.jms.Destination destination)
        throws JMSException
    {
        return createPublisher((javax.jms.Topic) destination);
    }

    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination)
        throws JMSException
    {
        return createSubscriber((javax.jms.Topic) destination);
    }

    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination,
                                                    String messageSelector)
        throws JMSException
    {
        // The two-argument form always passes noLocal as false.
        return createSubscriber((javax.jms.Topic) destination, messageSelector, false);
    }

    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination,
                                                    String messageSelector,
                                                    boolean noLocal)
        throws JMSException
    {
        return createSubscriber((javax.jms.Topic) destination, messageSelector, noLocal);
    }

    public javax.jms.Queue createQueue(String queueName)
        throws JMSException
    {
        // Queue operations always fail on a topic session with an IllegalStateException.
        throw new javax.jms.IllegalStateException(prAccessor.getString("INVALID_METHOD_FOR_TOPIC_SESSION"));
    }

    public javax.jms.TemporaryQueue createTemporaryQueue()
        throws JMSException
    {
        throw new javax.jms.IllegalStateException(prAccessor.getString("INVALID_METHOD_FOR_TOPIC_SESSION"));
    }

    public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue)
        throws JMSException
    {
        throw new javax.jms.IllegalStateException(prAccessor.getString("INVALID_METHOD_FOR_TOPIC_SESSION"));
    }

    public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue, String messageSelector)
        throws JMSException
    {
        throw new javax.jms.IllegalStateException(prAccessor.getString("INVALID_METHOD_FOR_TOPIC_SESSION"));
    }
}
