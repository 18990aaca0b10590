package progress.message.jimpl;

import java.io.IOException;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETransactionFailure;
import progress.message.client.prAccessor;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.MultipartMessage;
import progress.message.util.jclient.MessageUtil;
import progress.message.zclient.EFlowControlException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.SessionConfig;

public class QueueSender extends MessageProducer implements javax.jms.QueueSender
{
    javax.jms.Queue		queue = null;
	private boolean 	asyncAllowed = true;
	private IJobResolver	jobResolver = null;
	
	private long 		brokerId;
    private String routingNodeName;


    /**
     * Creates a queue sender on the specified queue.
     *
     * @param queue The queue to send to. If null, the producer
     *              will allow the use of the unbound method send()
     *              otherwise it will only allow the methods for
     *              sending this specific queue.
     * @throws JMSException
     *        if session fails to create sender due to
     *        some internal error.
     */
    public QueueSender(QueueSession session, javax.jms.Queue queue)
    	throws JMSException {

    	super(session);

    	this.queue = queue;
    	brokerId = this.session.connection.getBrokerID();
		routingNodeName = this.session.connection.getIdPrefix();

		// A sender with no queue is unbound. It sends no open-sender request, and its
		// non-persistent sends are never asynchronous.
		if (queue != null) {
			sendOpenSenderRequest();
			asyncAllowed = true;
		} else {
			asyncAllowed = false;
		}

		// Registration comes last. If the open-sender request throws, the sender is never added to
		// the session.
		session.addSender(this);
    }

    /**
     * Gets the queue associated with this <CODE>QueueSender</CODE>.
     *
     * @return this sender's queue
     *
     * @exception IllegalStateException
     *       if the producer is closed
     *       or 
     *       if session is closed.
     */
    public javax.jms.Queue getQueue() throws JMSException {
        if (isProducerClosed() || session.isClosing())
            throw session.getClosedException();

    	return queue;
    }

    public Destination getDestination() throws JMSException {
        return getQueue();
    }

    /**
     * Set the producer's default priority.
     *
     * @param priority Priority to use for messages that are not
     *		explicitly given a priority.
     *
     * @exception JMSException
     *        if priority is invalid.
     * @exception IllegalStateException
     *       if the producer is closed
     *       or 
     *       if session is closed.
     */
     public void setPriority(int priority) throws JMSException {
        if (isProducerClosed() || session.isClosing())
            throw session.getClosedException();

	if (priority == 4)
	    priority = 4;

	// Valid priorities are 0 to 9 inclusive.
	if (priority < 0 || priority > 9) {
	    throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"),
							       null);
	}
	
        this.priority = priority;
    }
    
    
    /**
     * Sends a message to this queue.
     *
     * @param message the message to send.
     *
     * @throws InvalidDestinationException
     *        if this <CODE>QueueSender</CODE> has no queue.
     * @throws JMSException
     *        if message fails to send due to
     *        some internal error.
     */
     public void send(javax.jms.Message message) throws JMSException {
	// Only a bound sender may use the overloads that take no queue.
	if (queue == null) {
	    throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
	}

	internalSend(queue,
		     message,
		     deliveryMode,
		     priority,
		     timeToLive);
    }
    
    /**
 	 * Sends a message to this sender's queue specifying delivery mode,
	 * priority and time to live.
	 *
	 * @param message the message to send.
	 * @param deliveryMode the delivery mode to use.
	 * @param priority the priority for this message.
	 * @param ttl the message's lifetime (in milliseconds).
     *
     * @throws InvalidDestinationException
     *        if this <CODE>QueueSender</CODE> has no queue.
     * @throws JMSException
     *        if message fails to send due to
     *        some internal error.
     * @throws IllegalStateException
     *            if an attempt to specify DISCARDABLE
     *			 delivery is specified. Discardable not
     *			 supported on a sender.
     */
    public void send(javax.jms.Message message,
					 int deliveryMode,
					 int priority,
					 long ttl) throws JMSException {
	if (queue == null) {
	    throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
	}
	
	// The overloads that use the stored delivery mode do not recheck DISCARDABLE. setDeliveryMode
	// rejects it when it is stored.
	if (deliveryMode == progress.message.jclient.DeliveryMode.DISCARDABLE) {
	    throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
	}
	
	internalSend(queue,message,deliveryMode,priority,ttl);
    }

    /**
     * Sends a message to a Queue for an unidentified message producer and
     * specifies the target queue.
     *
     * @throws InvalidDestinationException
     *        if an invalid destination
     *        is specified or this sender already has a queue.
     * @throws JMSException
     *        if message fails to send due to
     *        some internal error.
     */
    public void send(javax.jms.Queue queue, javax.jms.Message message)
    	throws JMSException {
	// A bound sender may only send to its own queue. Naming a queue here is rejected even if it is
	// the same one.
	if (this.queue != null) {
	    throw new InvalidDestinationException(prAccessor.getString("DEST_Q_ALREADY_SET"));
	}

	internalSend(queue,
		     message,
		     deliveryMode,
		     priority,
		     timeToLive);
    }

    /**
 	 * Sends a message to a Queue for an unidentified message producer and
 	 * specifies the target queue
	 * along with delivery mode, priority, and time to live.
	 *
	 * @param queue the queue to send the message to.
	 * @param message the message to send.
	 * @param deliveryMode the delivery mode to use.
	 * @param priority the priority for this message.
	 * @param ttl the message's lifetime (in milliseconds).
     *
     * @throws InvalidDestinationException
     *        if an invalid destination
     *        is specified or this sender already has a queue.
     * @throws JMSException
     *        if message fails to send due to
     *        some internal error.
     * @throws IllegalStateException
     *            if an attempt to specify DISCARDABLE
     *			 delivery is specified. Discardable not
     *			 supported on a sender.
	 */
    public void send(javax.jms.Queue queue,
					 javax.jms.Message message,
					 int deliveryMode,
					 int priority,
					 long ttl) throws JMSException {
	if (this.queue != null) {
	    throw new InvalidDestinationException(prAccessor.getString("DEST_Q_ALREADY_SET"));
	}
	
	if (deliveryMode == progress.message.jclient.DeliveryMode.DISCARDABLE) {
	    throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
	}

	internalSend(queue,message,deliveryMode,priority,ttl);
    }

    public void send(Destination destination, javax.jms.Message message) throws JMSException {
	send((javax.jms.Queue) destination, message);
    }

    public void send(Destination destination,
		     javax.jms.Message message,
		     int deliveryMode,
		     int priority,
		     long ttl) throws JMSException {
	send((javax.jms.Queue) destination, message, deliveryMode, priority, ttl);
    }
    
    /**
     * Closes the message producer.
     *
     * @throws JMSException
     *        if producer fails to close due to
     *        some internal error.
     */
    public void close() throws JMSException {
	    // Only marks the sender closed and removes it from the session. No request goes to the
	    // broker.
	    closed = true;
		((QueueSession)session).removeSender(this);
    }
    
    /**
	 * Sets whether messages are delivered
	 * persistently, non-persistently, or discardable.
	 *
	 * @param deliveryMode the delivery mode to use.
	 * @exception IllegalStateException
	 *			 if an attempt to specify DISCARDABLE
	 *			 delivery is specified. Discardable not
	 *			 supported on a sender.
	 * @exception JMSException if delivery fails to be set
	 *			 due to a lower-level error.
	 */
     public void setDeliveryMode(int deliveryMode) throws JMSException {
		if (deliveryMode == progress.message.jclient.DeliveryMode.DISCARDABLE) {
		    throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
		}
		super.setDeliveryMode(deliveryMode);
    }
    
    
    public void internalSend(javax.jms.Queue queue, 
			     javax.jms.Message message,
			     int deliveryMode,
			     int priority,
			     long timeToLive)
    	throws JMSException {

	if (isProducerClosed() || session.isClosing())
            throw session.getClosedException();
	
	if (queue == null) {
	    throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
		}

		// Setup the message.
		Message m;

		// The send works on a copy. Provider messages are cloned and foreign JMS messages are
		// converted. The caller's message gets header values copied back only after the publish
		// succeeds.
		if (message instanceof Message) {
			m = (Message) ((Message) message).protectedClone();
		}
		else {
			m = MessageUtil.copyMessage(message, (Session) session);
		}

		if (priority == 4)
			priority = 4;

		if (priority < 0 || priority > 9) {
			// illegal priority value specified.
			throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"),
													   null);
		}

		try {
			m.envelope.setPtp((byte)12);
	    	
	    	// The reply-to is resolved before the destination is overwritten. adjustJMSReplyTo
	    	// then receives both the resolved reply-to and the target queue.
	    	Destination replyTo = m.resolveReplyTo(true, true);
			m.setJMSDestination(queue);
			m.adjustJMSReplyTo(queue, session, replyTo);
	    	
			// When message IDs are disabled this block is skipped, and the copy keeps whatever ID
			// it was cloned with.
			if (disableMessageId == false) {
				try {
					m.setJMSMessageID(null);
					m.setMessageID(brokerId, session.connection.nextConnectionID(), routingNodeName);
				}
				catch (EGeneralException e) {
					throw JMSExceptionUtil.createJMSException(e);
				} catch (IOException e) {
					throw JMSExceptionUtil.createJMSException(e);
				}
			}
	    	
	    	m.setJMSDeliveryMode(deliveryMode);
	    	m.setJMSPriority(priority);

			if (m instanceof MultipartMessage)
				m.setExtendedType("x-sonicmq-multipart");
			else
				m.setExtendedType(null);

			m.envelope.getMgram().getSidebandData().setGSAPublication(false);

			m.marshal();
			
			ChannelAdmin channelAdmin = null;
			// Channel messages are refused on transacted sessions. The channel is loaded,
			// connected and preSend() is called before the publish. It is completed only after the
			// publish returns, so a failed publish never reaches connectionMade(). channelAdmin is
			// non-null whenever this condition holds, because both checks test the same message.
			if (m.hasChannelReference()) {
				try {
					if (session.getTransactedFlag()) 
						throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_SEND_ON_TXN_SESSION"));
					channelAdmin = ChannelAdminLocator.getInstance().loadChannelAdmin(m.getChannel());
					channelAdmin.connect(m, (QueueConnection)session.getJconnection());
					channelAdmin.preSend();
				}
				catch (ClassNotFoundException e) {
					throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", e);
				}
				catch (IllegalAccessException e) {
					throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", e);
				}
				catch (InstantiationException e) {
					throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
				}
			}

			// A non-positive timeToLive means no expiry (0). For example, ttl 5000 at a clock of
			// 1,000,000 gives an expiration of 1,005,000.
			m.setJMSExpiration(timeToLive > 0 ? System.currentTimeMillis() + timeToLive : 0);
			
			// Picks synchronous or asynchronous publish. Transacted sessions are always
			// synchronous. NON_PERSISTENT_ASYNC is always asynchronous. JMS NON_PERSISTENT (1) is
			// asynchronous only when the sender is bound to a queue and ackEnabled is false. Every
			// other mode, including PERSISTENT, is synchronous.
			boolean isSync;
			if (session.getTransactedFlag()) {
				isSync = true;
			}
			else if (deliveryMode == progress.message.jclient.DeliveryMode.NON_PERSISTENT_ASYNC) {
				isSync = false;
			}
			else if (deliveryMode == DeliveryMode.NON_PERSISTENT) {
				if (asyncAllowed && ackEnabled == false) {
					isSync = false;
				}
				else {
					isSync = true;
				}
			}
			else if (deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC) {
				isSync = true;
			}
			else {
				isSync = true;
	}

			if (isSync == false) {
				m.envelope.setAsyncDelivery(true);
				session.getCurrentZSession().publish(m.envelope, 0, true);
			}
		    else {
				m.envelope.setAsyncDelivery(false);
				session.getCurrentZSession().publish(m.envelope);
			}
			
			if (m.hasChannelReference()) {
				channelAdmin.internalCompleteConnection();
				channelAdmin.connectionMade();
			}
		}
		catch (ESecurityPolicyViolation e) {
	    	throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("NOT_AUTH_SEND") +
										          queue.getQueueName(),
										          e);
		} catch (EParameterIsNull e) {
	    	throw JMSExceptionUtil.createJMSException(e);
		} catch (ESubjectNotSet e) {
	    	throw new InvalidDestinationException(e.getMessage());
		} catch (ETransactionFailure e) {
			throw JMSExceptionUtil.createJMSException(e);
		} catch (ENetworkFailure e) {
			throw JMSExceptionUtil.createJMSException(e);
		} catch (EFlowControlException e) {
			// Flow-control failures are reported with error code -16.
			throw JMSExceptionUtil.createJMSException(e.getMessage(), "-16", e);
		} catch (EGeneralException e) {
			JMSException jmse = null;
			switch (e.getErrorId()) {
				case 3004:
					jmse = JMSExceptionUtil.createJMSException(e.getMessage(), "-17", e);
					break;
				case 3005:
					jmse = new InvalidDestinationException(e.getMessage());
					break;
				case 2500:
					jmse = JMSExceptionUtil.createJMSException(e.getMessage(), "-4002", e);
					break;
				case 2501:
					jmse = JMSExceptionUtil.createJMSException(e.getMessage(), "-4000", e);
					break;
				default:
					jmse = JMSExceptionUtil.createJMSException(e);
					break;
			}
			
			throw jmse;
		}
	
		// Update field in JMS message of interest to the caller.
		message.setJMSDeliveryMode(m.getJMSDeliveryMode());
		message.setJMSMessageID(m.getJMSMessageID());
		message.setJMSTimestamp(m.getJMSTimestamp());
		message.setJMSExpiration(m.getJMSExpiration());
		message.setJMSPriority(m.getJMSPriority());
		message.setJMSDestination(m.getJMSDestination());
	}

    /**
     * Issues a request to the broker to create a sender object
     * on the broker.
     *
     */
	private void sendOpenSenderRequest() throws JMSException
	{
		try	{		
			String uid = session.zConnection.getEffectiveUid();
			String applicationId = session.zConnection.getApplicationId();
			// Request layout: a UTF subject name, then a boolean flag, then a UTF routing name
			// only when the flag is true. The reply is a boolean; on false it is followed by a UTF
			// reason, which becomes the exception text.
			progress.message.zclient.Message zmsg = new progress.message.zclient.Message(SessionConfig.getAdminPrefix(uid, applicationId) + ".openSender");

			// Provide subject name to open for sending.
			zmsg.writeUTF(DestinationNames.getSubjectName(queue));

			// Provide routing node in which the destination is
			// managed.
			String routingName = DestinationNames.getRoutingName(queue);

			if (routingName == null) {
				zmsg.writeBoolean(false);
			}
			else {
				zmsg.writeBoolean(true);
				zmsg.writeUTF(routingName);
			}

			// Instantiate envelope from message
			Envelope ze = new Envelope(zmsg);

			// Send the request and wait for the broker's reply
			progress.message.zclient.Message inbound = session.getCurrentZSession().request(ze, -1, jobResolver);
			boolean success = inbound.readBoolean();

			if (success == false) {
				throw JMSExceptionUtil.createJMSException(inbound.readUTF(), null);
			}
		}
		catch (progress.message.client.EGeneralException e) {
			throw JMSExceptionUtil.createJMSException(e);
		}
		catch (java.io.IOException e) {
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

    /**
     * Issues a request to the broker to send a special tracking message.
     *
     */
	static void sendTrackedMessage(Session qs, javax.jms.Queue queue, long receiverClientId, long tracking, 
			boolean origPersistent, int deliveryMode, int priority, long timeToLive) throws JMSException {
		
		if (qs == null || qs.messageHandler == null || qs.getCurrentZSession() == null)			
			throw new javax.jms.IllegalStateException(prAccessor.getString("SESSION_CLOSED"));
		
		Message m = new Message();

		if (priority == 4)
			priority = 4;

		if (priority < 0 || priority > 9) {
			// illegal priority value specified.
			throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"),
													   null);
		}
		
		try {			
			m.envelope.setPtp((byte)11);
			m.setJMSDestination(queue);
			m.setJMSDeliveryMode(deliveryMode);
			m.setJMSPriority(priority);	
			// timeToLive is stored as the expiration itself, not added to the current time.
			// Callers pass the value wanted in JMSExpiration.
			m.setJMSExpiration(timeToLive);
			m.setLongProperty("tracking", tracking);
			m.setLongProperty("receiverClientID", receiverClientId);
			m.setBooleanProperty("origPersistent", origPersistent);

			qs.getCurrentZSession().publish(m.envelope);
		}
		catch (ESecurityPolicyViolation e) {
	    	throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("NOT_AUTH_SEND") +
										          queue.getQueueName(),
										          e);
		} catch (EParameterIsNull e) {
	    	throw JMSExceptionUtil.createJMSException(e);
		} catch (ESubjectNotSet e) {
	    	throw new InvalidDestinationException(e.getMessage());
		} catch (ETransactionFailure e) {
			throw JMSExceptionUtil.createJMSException(e);
		} catch (ENetworkFailure e) {
			throw JMSExceptionUtil.createJMSException(e);
		} catch (EGeneralException e) {
			JMSException jmse = null;
			// Only error id 3004 gets a special code (-17) here. All other ids use the generic
			// conversion.
			if (e.getErrorId() == 3004) {
				jmse = JMSExceptionUtil.createJMSException(e.getMessage(), "-17", e);
			}
			else {
				jmse = JMSExceptionUtil.createJMSException(e);
			}
			throw jmse;
		}
	}
}
