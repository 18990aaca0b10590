package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;

public class QueueSession extends Session implements progress.message.jclient.QueueSession {

	Vector receivers = new Vector();
	Vector senders = new Vector();
	Vector browsers = new Vector();
	/**
	 * The one-element array serves both as the lock and as the flag. start() and stop() change the
	 * zConnection delivery state and this flag together under one monitor.
	 */
	boolean[] deliveryStarted = {false};



	/**
	 * Creates a new queue session with the specified
	 * transaction mode and acknowledgement mode.
	 *
	 * @param qc the queue connection with
	 *		which the session is instantiated.
	 * @param transacted the transactional mode of the session.
	 * @param acknowledgeMode the acknowledgement mode of the session.
	 * @exception JMSException if session fails to
	 * 		initialize for some reason.
	 */
	public QueueSession(QueueConnection qc, boolean transacted, int acknowledgeMode) throws JMSException {

		super(qc, transacted, acknowledgeMode);
		// The session is registered with the connection before delivery starts. A transacted
		// session begins its first unit of work at once.
		qc.addSession(this);

		try {
			if (connection.isStarted()) {
				start();
			}

			if (this.transacted) {
			    currentZSession.beginWork();
	    }
		}
		catch (EUnusableConnection e) {
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch (EGeneralException e) {
			throw JMSExceptionUtil.createJMSException(e);
		}
	}



    /**
     * Creates a queue identity given a Queue name.
     *
     * <P>This facility is provided for the rare cases where clients need to
     * dynamically manipulate queue identity. It allows the creation of a
     * queue identity with a provider-specific name. Clients that depend
     * on this ability are not portable.
     *
     * <P>Note that this method simply creates an queue object. It does not
     * create the physical queue in the JMS provider.  The JMS provider's
     * administrator must create the physical queue.
     *
     * @param queueName the name of this queue
     *
     * @exception JMSException if a Queue cannot be created.
     *
     */
	public javax.jms.Queue createQueue(String queueName)
		throws JMSException {

		if (isClosing())
			throw getClosedException();

	    return new progress.message.jclient.Queue(queueName);
	}
    
    /**
     * Disables or enables flow control for this session.
     *  
     * @param disabled Is flow control disabled in this session
     */
     
    public void setFlowControlDisabled(boolean disabled) {
    	zConnection.setFlowControlDisabled(disabled);
    }


    /**
     * Creates a QueueReceiver for the specified queue. Messages sent to the queue
     * will be received by the queue receiver.
     *
     * @param queue the queue to create a receiver for.
     *
     * @exception JMSException if receiver fails to be created due
     *		to some internal error.
     * @exception InvalidDestinationException if an invalid
     *		queue is specified.
     */
	public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue)
		throws JMSException {
			
		if (isClosing())
			throw getClosedException();

		// The persistence check runs before the null-queue check, so its failure takes precedence.
		connection.checkPersistence("createReceiver");
		
		if (queue == null) {
	    	throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
		}

		// Names under the temporary-queue prefix are refused when this connection did not create
		// the temporary queue.
		if (queue.getQueueName().startsWith("$ISYS.USERS.TemporaryQueues.")) {
			if (TemporaryQueue.notCreatedBy(queue.getQueueName(), (QueueConnection) connection)) {
				throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"), null);
			}
		}

		return new QueueReceiver(this, queue);
	}
    
    /**
     * Creates a QueueReceiver for the specified queue using a
     * message selector. Messages sent to the queue will be
     * received by the queue receiver.
     *
     * @param queue the queue to create a receiver
     *              for.
     * @param selector the message selector for this consumer.
     *
     * @exception JMSException if receiver fails to be created due
     *		to some internal error.
     * @exception InvalidDestinationException if an invalid
     *		queue is specified.
     */
	public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue, String selector)
		throws JMSException {
			
		if (isClosing())
			throw getClosedException();

		connection.checkPersistence("createReceiver");

		if (queue == null) {
	   		throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
		}

		if (queue.getQueueName().startsWith("$ISYS.USERS.TemporaryQueues.")) {
			if (TemporaryQueue.notCreatedBy(queue.getQueueName(), (QueueConnection) connection)) {
				throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"), null);
			}
		}
		
		return new QueueReceiver(this, queue, selector);
	}

    /**
     * Creates a QueueSender to send messages to the specified queue.
     *
     * @param queue the queue to create a sender for.
     *
     * @exception JMSException if sender fails to be created due
     *		to some internal error.
	 *
     */
	public javax.jms.QueueSender createSender(javax.jms.Queue queue)
		throws JMSException {
			
		if (isClosing())
			throw getClosedException();
			
		QueueSender m = new QueueSender(this, queue);
		// The sender is opened first and only then switched to JMS PERSISTENT (2), so the
		// open-sender request is sent before the mode changes.
		if (super.isDefaultToPersistentDelivery())
		    m.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
		return m;
	}


    /**
     * Creates a queue browser object.
     *
     * @param queue the queue to create a browser for.
     *
     * @exception JMSException if browser fails to be created due
     *		to some internal error.
     */
	public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue)
		throws JMSException {
		if (isClosing())
			throw getClosedException();

	connection.checkPersistence("createBrowser");
		
	return new QueueBrowser(this, queue);
    }
    
    /**
     * Creates a queue browser object to peek at the messages
     * on the specified queue using a message selector.
     *
     * @param queue the queue to create a browser
     *              for.
     * @param selector the message selector for browsing the queue.
     *
     * @exception JMSException if browser fails to be created due
     *		to some internal error.
     */

    public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue, String selector)
    	throws JMSException {
		if (isClosing())
			throw getClosedException();

	connection.checkPersistence("createBrowser");
		
	return new QueueBrowser(this, queue, selector);
    }
    
    
    /**
 	 * Creates a unique TemporaryQueue object.
	 *
     */
	public javax.jms.TemporaryQueue createTemporaryQueue()
		throws JMSException {
			
		if (isClosing())
			throw getClosedException();

	connection.checkPersistence("createTemporaryQueue");

		long brokerIdH = connection.getBrokerIdHigh();
		long brokerId = connection.getBrokerID();
		String idPrefix = connection.getRoutingNodeName();

	// Concatenates the values with no separator. For example, brokerIdH 1, brokerId 23 and prefix
	// "N" give "123N".
	StringBuffer sb = new StringBuffer();
	sb.append("").append(brokerIdH).append(brokerId).append(idPrefix);
	String name = sb.toString();

		return new TemporaryQueue(this, false, name);
    }

	public javax.jms.TemporaryQueue createGlobalTemporaryQueue(String name)
		throws JMSException {				
		if (isClosing())
			throw getClosedException();
		connection.checkPersistence("createGlobalTemporaryQueue");

		return new TemporaryQueue(this, true, name);
	}
    

    void doClose() throws JMSException {
	JMSException exception = null;

	try {
		acknowledgePreviousAndQueue(null);
	}
	catch (JMSException e) {
		// A lost connection is ignored here; any other failure is kept and closing goes on.
		Exception ee = e.getLinkedException();
		if (ee == null || !(ee instanceof ENotConnected))
			exception = e;
	}

	// The session is detached from its connection before anything is stopped or closed.
	connection.removeConnection(zConnection);
	((QueueConnection)connection).removeSession(this);

	try {
		// The flag is set only for the duration of stop() and reset in finally, even when stop()
		// throws.
		closingOnDeliveryThread = true;
		stop();
		stopDeliveryThread();
	}
	catch (JMSException e) {
	    exception = e;
	} finally {
		closingOnDeliveryThread = false;
	}

	// Each list is walked over a clone, because closing a member can remove it from the live
	// Vector, as QueueSender.close() does with senders. Only the first exception is kept; closing
	// goes on for the rest and the exception is thrown at the end.
	Enumeration e = ((Vector)receivers.clone()).elements();
	QueueReceiver receiver;
	while (e.hasMoreElements()) {
	    receiver = (QueueReceiver)e.nextElement();
	    try {
			receiver.markClosed();
	    }
	    catch (JMSException ex) {
			if (exception == null)
			    exception = ex;
	    }
	}
	
	e = ((Vector)browsers.clone()).elements();
	QueueBrowser browser;
	while (e.hasMoreElements()) {
	    browser = (QueueBrowser)e.nextElement();
	    try {
		browser.close();
	    }
	    catch (JMSException ex) {
		if (exception == null)
		    exception = ex;
	    }
	}
	
	e = ((Vector)senders.clone()).elements();
	QueueSender producer;
	while (e.hasMoreElements()) {
	    producer = (QueueSender)e.nextElement();
	    try {
			producer.close();
	    }
	    catch (JMSException ex) {
			if (exception == null)
			    exception = ex;
	    }
	}	

	// Rollback if transacted session.
	
	if ( (getOriginalZSession().getConnection().hierarchicallyConnected()) && (defaultTransacted) )
	{
	    try {
			getOriginalZSession().rollbackWork();
	    }
		catch (ENotConnected ex) {

			// Connection lost before rollback. Just respond
			// and keep going.
		}
	    catch (EGeneralException ex) {
			if (exception == null)
			    exception = JMSExceptionUtil.createJMSException(ex);
	    }
	}
		
	// Listeners are notified before the zConnection is disconnected.
	fireEvent(new SessionCloseEvent(this));

	try {
		zConnection.disconnect(true);
	}
	catch (ENotConnected ex) {
		// Connection lost before disconnect. Just respond
		// and keep going.
	}
	catch (EGeneralException ex) {
	    if (exception == null)
			exception = JMSExceptionUtil.createJMSException(ex);
	}

	// Throw a JMSException if one has been encountered.
	if (exception != null)
	    throw exception;
	}

	/**
	 * Closes the session.
	 *
	 * @exception JMSException if the session fails to close due to
	 * 		some internal error.
	 */
	public void close() throws JMSException {
		super.close();
	}

	/**
	 * Start message delivery for this session.
	 *
	 * @exception JMSException if delivery fails to be started due
	 *		to some internal error.
	 */
	public void start() throws JMSException {
	JMSException exception = null;

	try {
		synchronized (deliveryStarted) {
		zConnection.startDelivery();
		deliveryStarted[0] = true;
		}
	}
	catch (EUnusableConnection e)
	{
	    exception = JMSExceptionUtil.createJMSException(e);
	}
	catch (ENetworkFailure e)
	{
	    exception = JMSExceptionUtil.createJMSException(e);
	}
	catch (ESecurityPolicyViolation e)
	{
	    exception = JMSExceptionUtil.createJMSSecurityException(e);
	}
	catch (EGeneralException e)
	{
	    exception = JMSExceptionUtil.createJMSException(e);
	}	

	// Receivers and browsers are started even if starting the connection delivery failed. The
	// first error is rethrown after all of them have been tried.
	Enumeration e = ((Vector)receivers.clone()).elements();
	QueueReceiver receiver;
	while (e.hasMoreElements()) {
	    receiver = (QueueReceiver) e.nextElement();
	    try {
		receiver.start();
	    }
	    catch (JMSException ex) {
			if (exception == null)
		    exception = ex;
	    }
	}

	e = ((Vector)browsers.clone()).elements();
	QueueBrowser browser;
	while (e.hasMoreElements()) {
	    browser = (QueueBrowser)e.nextElement();
	    try {
			browser.startDelivery();
	    }
	    catch (JMSException ex) {
			if (exception == null)
		    	exception = ex;
	    }
	}

	if (deliveryMode == MODE_ASYNC) {
		startDeliveryThread();
	}

	// Throw an exception if one was found in this session.
	if (exception != null)
	    throw exception;
	}

	/**
	 * Stop message delivery for this session.
	 *
	 * @exception JMSException if delivery fails to be stopped
	 * 		due to some internal error.
	 *
	 */
	public void stop() throws JMSException  {
	JMSException exception = null;

	try
	{
		// Pending acknowledgements are flushed first. A failure whose linked cause is
		// ENotConnected is ignored. Any other failure is thrown at once, before delivery is
		// stopped.
		acknowledgePreviousAndQueue(null);
	}
	catch (javax.jms.JMSException e)
	{
		// This is done so that users who call stop after a connection
		// has been closed won't receive an exception.
	    Exception ee = e.getLinkedException();
	    if (ee == null || !(ee instanceof ENotConnected))
	    {
		throw e;
	    }
	}

	if (deliveryMode == MODE_ASYNC) {
		stopDeliveryThread();
	}

		// A closing session returns here. It skips stopping the zConnection delivery, the
		// receivers and the browsers, but the delivery thread is already stopped.
		if (isClosing())
			return;
		
		try {
			synchronized (deliveryStarted) {
				zConnection.stopDelivery();
				deliveryStarted[0] = false;
			}
		}
		catch (EUnusableConnection e)
		{
			exception = JMSExceptionUtil.createJMSException(e);
		}
		catch (ENetworkFailure e)
		{
			exception = JMSExceptionUtil.createJMSException(e);
		}
		catch (ESecurityPolicyViolation e)
		{
			exception = JMSExceptionUtil.createJMSSecurityException(e);
		}
		catch (EGeneralException e)
		{
			exception = JMSExceptionUtil.createJMSException(e);
		}	

	Enumeration e = ((Vector)receivers.clone()).elements();
	QueueReceiver receiver;
	while (e.hasMoreElements()) {
	    receiver = (QueueReceiver) e.nextElement();
	    try {
			// Receivers already closing are not stopped again.
			if (receiver.isClosing() == false)
		    receiver.stop();
	    }
	    catch (JMSException ex) {
			if (exception == null)
		    	exception = ex;
	    }
	}
	
	e = ((Vector)browsers.clone()).elements();
	QueueBrowser browser;
	while (e.hasMoreElements()) {
	    browser = (QueueBrowser)e.nextElement();
	    try {
			browser.stopDelivery();
	    }
	    catch (JMSException ex) {
			if (exception == null)
		    	exception = ex;
	    }

	}	
	
	// Throw an exception if one was found in this session.
	if (exception != null)
	    throw exception;
	}
	
	public void run() {
	if (deliveryMode == MODE_CONNECTION_CONSUMER) {
	    super.run();
		return;
	}

	while (isDeliveryStopped() == false) {

		// Ensure this thread is supposed to be running.

		if (deliveryThread != Thread.currentThread()) {
			return;
		}

	    try {
	
		waitForInFlight();
		
		// Skip delivery if stopped while waiting.
		if (isDeliveryStopped())
			return;
		
			Enumeration receiverEnum = receivers.elements();
		
		while (receiverEnum.hasMoreElements()) {
	
		    if (isDeliveryStopped())
				return;
	
		    QueueReceiver receiver = (QueueReceiver)receiverEnum.nextElement();
			
			// First deliver all outstanding messages
			deliverMessages(receiver);

			if (isDeliveryStopped())
		    	break;

		    // Deliver any new messages
		    synchronized (closeLock) {
			    if (receiver.isClosing()) {
					continue;
				}
				receiver.makeGetRequest();
		    }
		}
	    }
	
	    catch (InterruptedException ex) {
		return;
	    }
	    catch (Throwable t) {
			t.printStackTrace();
	    }
	    Thread.yield();
	}
    }

    void addReceiver(QueueReceiver qr) {
	receivers.addElement(qr);
    }
    
    void removeReceiver(QueueReceiver qr) {
	receivers.removeElement(qr);
    }
    
    void addSender(QueueSender qs) {
	senders.addElement(qs);
    }
    
    void removeSender(QueueSender qs) {
	senders.removeElement(qs);
    }
    
    void addBrowser(QueueBrowser qb) {
	browsers.addElement(qb);
    }
    
    void removeBrowser(QueueBrowser qb) {
	browsers.removeElement(qb);
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
	super.setMessageListener(listener);
    }

    // The JMS 1.1 methods: the generic ones lead to their queue counterparts, the topic ones are
    // refused.

    public javax.jms.MessageProducer createProducer(javax.jms.Destination destination) throws JMSException {
	return createSender((javax.jms.Queue) destination);
    }

    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination) throws JMSException {
	return createReceiver((javax.jms.Queue) destination);
    }

    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector)
	throws JMSException {
	return createReceiver((javax.jms.Queue) destination, messageSelector);
    }

    /**
     * noLocal has no meaning for a queue.
     */
    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector,
						    boolean noLocal) throws JMSException {
	return createReceiver((javax.jms.Queue) destination, messageSelector);
    }

    public javax.jms.Topic createTopic(String topicName) throws JMSException {
	throw new javax.jms.IllegalStateException(prAccessor.getString("INVALID_METHOD_FOR_QUEUE_SESSION"));
    }

    public javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException {
	throw new javax.jms.IllegalStateException(prAccessor.getString("INVALID_METHOD_FOR_QUEUE_SESSION"));
    }

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name)
	throws JMSException {
	throw new javax.jms.IllegalStateException(prAccessor.getString("INVALID_METHOD_FOR_QUEUE_SESSION"));
    }

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name,
							     String messageSelector, boolean noLocal)
	throws JMSException {
	throw new javax.jms.IllegalStateException(prAccessor.getString("INVALID_METHOD_FOR_QUEUE_SESSION"));
    }

    public void unsubscribe(String name) throws JMSException {
	throw new javax.jms.IllegalStateException(prAccessor.getString("INVALID_METHOD_FOR_QUEUE_SESSION"));
    }
    
}
