package progress.message.jimpl;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.TransactionRolledBackException;

import org.w3c.dom.Document;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EChannelTransactionFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.ChannelActiveException;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.XMLMessage;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;

public abstract class Session implements progress.message.jclient.Session
{

	private static final String XMESSAGE_FACTORY_CLASS_NAME = 
                    "progress.message.jimpl.xmessage.XMessageFactory";

	//The associated JMS connection.
	Connection connection = null;

	//The core connection (hides the JMS connection from the JMS session).
	progress.message.zclient.Connection zConnection = null;

	//The message handler.
	MessageHandler messageHandler = null;

	//An object that handles messages dispatched to this session.
	private IMessageHandler  messageHandlerCallback = null;

	// The session's delivery mode.
	int deliveryMode = MODE_UNSET;

	// The session's delivery thread.
	SessionDeliveryThread deliveryThread = null;

	// The client ID.
	String clientId;

	// The session is not in use.
	static final int MODE_UNSET = 0;

	// The session is synchronous.
	static final int MODE_SYNC = 1;

	// The session is asynchronous.
	static final int MODE_ASYNC = 2;

	// The session is being used as a CC.
	static final int MODE_CONNECTION_CONSUMER = 3;

	// The acknowledge mode.
	int acknowledgeMode;

	// acknowledge mode of session prior to its association with an XA session.
	int originalAcknowledgeMode;

	// Is this a Session in transaction mode ? 
	boolean transacted;

	// Is this a Session in transacted mode by default.
	boolean defaultTransacted;

	// Indicates that the transaction timeout flag was set.
	protected boolean transactionTimedOut = false;

	// current Z session(determined by xa txn )
	protected progress.message.zclient.Session currentZSession = null;

	/**
	* Is a PERSISTENT a default delivery mode
	*/
	private boolean defaultToPersistentDelivery = false;

	// The number of messages assigned to this session but not yet handled by
	// the app.
	int inFlightCount = 0;

	// True if this session is being closed.
	protected boolean closing = false;

	// TRUE if the thread was stopped.
	protected boolean deliveryStopped = false;

	// An object for handling serialization on waiting for everything to drain.
	private Object stateLock = new Object();

	// The unacknowledged queue.
	// This queue has received but unacknowledged messages 
	private UnacknowledgedMessagesQueue unacknowledgedQueue = new UnacknowledgedMessagesQueue();

	// The original unacknowledged queue of the session. 
	// When associated with an xa transaction, the unacknowledged queue
	// is changed to the one provided by xa transaction; this keeps the
	// original unacknowledged queue for use when dissociating.
	private UnacknowledgedMessagesQueue originalUnacknowledgedQueue = unacknowledgedQueue;

	// Z session of the session before changing to xa z session. 
	// using when dissociate.
	private progress.message.zclient.Session originalZSession = null;

	// indicate this local Session is associated to an xa transaction.
	private boolean associatedToXA = false;

	// A list of EventHandler's.
	private Vector eventHandlers = null;

	// Indicate this local Session comes from an xa transaction
	private boolean fromXASession = false;

	//indicate the last message processed will be deferred acknowlegement
	private boolean lastMessageDeferred = false;

	// Used to prevent multiple closes from executing simultaneously.
	protected Object closeLock = new Object();

	// Indicates that a message is being processed. 
	// When this flag is true, the close() method will block (to allow the current
	// message to be delivered)
	private boolean deliveringMessage = false;

	// The current message.
	Message currentMessage = null;

	// Holds a message for acknowledging
	private MessageHolder deliveryAckTracker = new MessageHolder(this);

	// The MessageListener.
	MessageListener messageListener = null;

	// The ServerSession.
	javax.jms.ServerSession serverSession = null;

	// The before listener (an app-specific object that will be notified
	// before any message is delivered to the Session).
	IBeforeDeliveryListener beforeDeliveryListener = null;

	// The after listener (an app-specific object that will be notified
	// after any message is delivered to the Session).
	IAfterDeliveryListener afterDeliveryListener = null;

	// Indicates whether the internal thread should be used for CC message delivery.
	boolean useInternalThreadForCCDelivery = false;

	// An object to call back (okToClose()) when the session is closable.
	IServerSessionReleaseListener serverSessionReleaseListener = null;

	// The connection consumer that loaded the current message.
	IConnectionConsumer connectionConsumer = null;

	// If true, stopping the delivery thread does not wait for it to terminate.
	private boolean interruptDelivery = false;

	// True while the delivery thread is being stopped during close.
	protected boolean closingOnDeliveryThread = false;

	// Indicates whether deferred acknowledgement is done in XA TXN.
	private boolean deferredAckInXATxn = false;

	// Indicate local session is enforced to be locally transacted 
	// when enlisted in XA txn.
	private boolean enforceLocalTxnOnXAEnlistment = false;

	// The session constructor.
	Session(Connection connection,
        	 boolean transacted, 
		 int acknowledgeMode) throws JMSException
        {
		// For transacted sessions the persistence check runs first, so a failure leaves no session
		// state behind.
		if (transacted)
		{
	        	connection.checkPersistence("Transacted Session"); 
		}
		
		this.transacted = transacted;
		this.acknowledgeMode = acknowledgeMode;
		this.connection = connection;

		defaultToPersistentDelivery = connection.isDefaultToPersistentDelivery();

		//the session takes over the client ID of its connection
		this.clientId = this.connection.getClientID();

		// A transacted session ignores the requested acknowledge mode and always uses
		// AUTO_ACKNOWLEDGE. Only a non-transacted session validates the mode.
		if (this.transacted)
		{
			this.acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
		}
		else
		{
			// Accepted modes are the three JMS modes plus 1004. Anything else fails before a core
			// connection is created.
			if ( this.acknowledgeMode != Session.AUTO_ACKNOWLEDGE 
			&& this.acknowledgeMode != Session.CLIENT_ACKNOWLEDGE 
			&& this.acknowledgeMode != Session.DUPS_OK_ACKNOWLEDGE
			&& this.acknowledgeMode != 1004 )
			{
				throw JMSExceptionUtil.createJMSException(
					prAccessor.getString("INVALID_ACKMODE"), null);
			}
		}

		//maintain the original acknowledgeMode of the session
		originalAcknowledgeMode = this.acknowledgeMode;

		//maintain the original transacted flag of the session
		defaultTransacted = this.transacted;

		// Every failure cleans up a partly built core connection before converting the exception.
		// zConnection is still null if createZConnection itself failed.
		try
		{
			messageHandlerCallback = new SessionMessageHandler(this, null);

			if (!this.transacted)
				messageHandler = new MessageHandler(messageHandlerCallback, true, true);
			else
				messageHandler = new MessageHandler(messageHandlerCallback, true, false);

			messageHandler.setGuaranteed(true);

			zConnection = this.connection.getConnectionFactory().createZConnection(
				"$SESSION$",
				null,
				messageHandler,
				true);

			this.connection.addConnection(zConnection);

			zConnection.connect(this.connection.zConnection);

			// The z session is read only after connect. It becomes both the current and the
			// original z session, and XA association later replaces only the current one.
			currentZSession = messageHandler.getSession(); 

			originalZSession = currentZSession;
		 }
		 catch (EUnusableConnection ex)
		 {
			if (zConnection != null)
				zConnection.cleanUp();

			throw JMSExceptionUtil.createJMSException(ex);
		 }
		 catch (EParameterIsNull ex)
		 {
			if (zConnection != null)
				zConnection.cleanUp();

			throw JMSExceptionUtil.createJMSException(ex);
		 }
		 catch (EAlreadyConnected ex)
		 {
			if (zConnection != null)
				zConnection.cleanUp();

			throw JMSExceptionUtil.createJMSException(ex);
		 }
		 catch (EAnonymousConnectionDisallowed ex)
		 {
			if (zConnection != null)
				zConnection.cleanUp();

			throw JMSExceptionUtil.createJMSException(ex);
		 }
		 catch (EConnectionLimitExceeded ex)
		 {
			if (zConnection != null)
				zConnection.cleanUp();

			// Only the connection-limit failure carries an explicit error code, -26.
			throw JMSExceptionUtil.createJMSException(ex.getMessage(), "-26", ex);
		 }
		 catch (EUserAlreadyConnected ex)
		 {
			if (zConnection != null)
				zConnection.cleanUp();

			throw JMSExceptionUtil.createJMSException(ex);
		 }
		 catch (ESecurityPolicyViolation ex)
		 {
			if (zConnection != null)
				zConnection.cleanUp();

			throw JMSExceptionUtil.createJMSException(ex);
		 }
		 catch (ENoSubscribersFound ex)
		 {
			if (zConnection != null)
				zConnection.cleanUp();

			throw JMSExceptionUtil.createJMSException(ex);
		 }
		 catch (ENetworkFailure ex)
		 {
			if (zConnection != null)
				zConnection.cleanUp();

			throw JMSExceptionUtil.createJMSException(ex);
		 }
		 catch (EGeneralException ex)
		 {
			if (zConnection != null)
				zConnection.cleanUp();

			throw JMSExceptionUtil.createJMSException(ex);
		 }
	}


	/**
	* Sets a BeforeDeliveryListener for this Session.
	**/
	public void setBeforeDeliveryListener(IBeforeDeliveryListener beforeDeliveryListener)
	{
		this.beforeDeliveryListener = beforeDeliveryListener;
	}


	/**
	* Gets the BeforeDeliveryListener for this Session.
	**/

	public IBeforeDeliveryListener getBeforeDeliveryListener()
	{
		return beforeDeliveryListener;
	}

	/**
	* Sets an AfterDeliveryListener for this Session.
	**/
	public void setAfterDeliveryListener(IAfterDeliveryListener afterDeliveryListener)
	{
		this.afterDeliveryListener = afterDeliveryListener;
	}


	/**
	* Gets the AfterDeliveryListener for this Session.
	**/
	public IAfterDeliveryListener getAfterDeliveryListener()
	{
		return afterDeliveryListener;
	}

	/**
	* Sets a ServerSessionReleaseListener for this Session.
	**/
	public void setServerSessionReleaseListener(IServerSessionReleaseListener serverSessionReleaseListener)
	{
		this.serverSessionReleaseListener = serverSessionReleaseListener;
	}

	/**
	* Gets the ServerSessionReleaseListener for this Session.
	**/
	public IServerSessionReleaseListener getServerSessionReleaseListener()
	{
		return serverSessionReleaseListener;
	}

	/**
	* Sets a flag indicating whether the internal thread should be used for
	* connection consumer delivery.
	**/
	public void setUseInternalThreadForCCDelivery(boolean useInternalThreadForCCDelivery)
	{
		this.useInternalThreadForCCDelivery = useInternalThreadForCCDelivery;
	}



	/**
	* Gets the flag indicating whether the internal thread is used for
	* connection consumer delivery.
	**/

	public boolean getUseInternalThreadForCCDelivery()
	{
		return useInternalThreadForCCDelivery;
	}





	protected Session(Connection connection, 
    		boolean transacted,
		int acknowledgeMode,
		boolean fromXASession) throws JMSException
        {
            this(connection, transacted,  acknowledgeMode);
            // The XA flag is set only after full construction. During the constructor the session
            // counts as non-XA.
            this.fromXASession = fromXASession;
        }

	public void setFromXASession(boolean val)
	{
		 fromXASession = val;
	}

        boolean isFromXASession()
        {
            return fromXASession;
        }

	/**
	* Create a ByteMessage.
	**/
	public javax.jms.BytesMessage createBytesMessage() throws JMSException
	{
		if (isClosing())
			throw getClosedException();

		return new BytesMessage();
	}


	/**
	* Create a MapMessage.
	**/
	public javax.jms.MapMessage createMapMessage() throws JMSException
	{
		if (isClosing())
			throw getClosedException();

		return new MapMessage();
	}


	/**
	* Create a Message.
	**/
	public javax.jms.Message createMessage() throws JMSException
	{
		if (isClosing())
			throw getClosedException();

		return new Message();
	}


	/**
	* Create an ObjectMessage.
	**/
	public javax.jms.ObjectMessage createObjectMessage() throws JMSException
	{
		if (isClosing())
			throw getClosedException();

		return new ObjectMessage();
	}

	/**
	* Create an ObjectMessage.
	**/
	public javax.jms.ObjectMessage createObjectMessage(Serializable object) throws JMSException
	{
		if (isClosing())
			throw getClosedException();

		ObjectMessage msg = new ObjectMessage();
		msg.setObject(object);

		return msg;
	}


	/**
	* Create a StreamMessage.
	**/
	public javax.jms.StreamMessage createStreamMessage() throws JMSException
	{
		if (isClosing())
			throw getClosedException();

		return new StreamMessage();
	}


	/**
	* Create a TextMessage.
	**/
	public javax.jms.TextMessage createTextMessage() throws JMSException
	{
		if (isClosing())
			throw getClosedException();

		return new TextMessage();
	}


	/**
	* Create a TextMessage.
	**/
	public javax.jms.TextMessage createTextMessage(String text) throws JMSException
	{
		if (isClosing())
			throw getClosedException();

		TextMessage msg = new TextMessage();
		msg.setText(text);

		return msg;
	}



	/**
	* create an XMLMessage
	*/
	public XMLMessage createXMLMessage() throws JMSException
	{
		IXMessageFactory factory = null;
		try
		{
			// The factory is loaded reflectively on every call. Any failure to find, instantiate
			// or cast it becomes a JMSException naming the class.
			java.lang.Class clz = Class.forName(XMESSAGE_FACTORY_CLASS_NAME);

			factory = (IXMessageFactory)clz.newInstance();
        	}
        	catch(Exception ex)
        	{
           		throw JMSExceptionUtil.createJMSException((prAccessor.getString("LOAD_CLASS_FAILED") +
                	XMESSAGE_FACTORY_CLASS_NAME), ex);
        	}

		if (factory != null )
           	return factory.createXMLMessage();

		return null;
	}

	/**
	* create an XMLMessage with the given String
	*/
	public XMLMessage createXMLMessage(String doc) throws JMSException
	{
      		XMLMessage m = createXMLMessage();
		m.setText(doc);
		return m;
	}

	/**
	* create an XMLMessage with the given Document 
	*/
	public XMLMessage createXMLMessage(Document doc) throws JMSException
	{
      		XMLMessage m = createXMLMessage();
		m.setDocument(doc);
		return m;
	}

	/**
	* create a Multipart Message
	*/
	public MultipartMessage createMultipartMessage() throws JMSException
	{
		IXMessageFactory factory = null;
		try
		{
			java.lang.Class clz = Class.forName(XMESSAGE_FACTORY_CLASS_NAME);
			factory = (IXMessageFactory)clz.newInstance();
        	}
        	catch(Exception ex)
        	{
          	 	throw JMSExceptionUtil.createJMSException
					(prAccessor.getString("LOAD_CLASS_FAILED") +
                  			XMESSAGE_FACTORY_CLASS_NAME, ex);
        	}

		if (factory != null )
			return factory.createMultipartMessage();

		return null;
	}


	 /*
        	*
        	* Set the transaction mode of this session.
        	*/
       public void setTransacted(boolean transacted)
       {
       	this.transacted = transacted;
       	// Turning transactions on forces AUTO_ACKNOWLEDGE. Turning them off does not restore the
       	// earlier mode.
       	if (this.transacted)
       		this.acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
       }





	/*
	 *
	 * Return the transaction mode of this session.
	 *
	 * @return True if the session is in transacted mode.
	 * @exception JMSException if the Session is closing.
	 */
	public boolean getTransacted() throws JMSException
	{
		if (isClosing())
			throw getClosedException();

		//return transacted/non-transacted flag of this session.
		return getTransactedFlag();
	}

	//return transacted/non-transacted flag of this session.
	public boolean getTransactedFlag()
	{
		return this.transacted;
	}



	/**
	* Commit all messages done in this transaction and releases any locks currently held.
	*
	* @exception JMSException If an error occurs.
	*/
	synchronized public void commit() throws JMSException
	{ 
		this.commit(null, 0);
	} 


	synchronized public void commit(String zGroupUUID) throws JMSException
	{ 
		this.commit(zGroupUUID, 0);
	} 

	synchronized public void commit(String zGroupUUID, long distributedId)
		throws JMSException
	{
		// All shorter commit overloads end here. They pass no distribution, transaction type 14
		// and an empty xid.
		this.commit(zGroupUUID, distributedId,
				false,
				14, //txtype
				"");
	}

	synchronized public void commit(String zGroupUUID, 
			long distributedId, 
			boolean isDistributed, 
			int txType, 
			String xid)
		throws JMSException
	//This method does the real work in commit by passing 
	//parameters down to zSession's commitWork.
	{ 
		// The transacted check comes before the closed check, so a closed non-transacted session
		// reports NON_TRANSACTED.
		if (!this.transacted)
			throw new javax.jms.IllegalStateException
				(prAccessor.getString("NON_TRANSACTED"));

		if (isClosing())
			throw getClosedException();

		try
		{
			//acknowledge the last message processed. 
			acknowledgeLastAsyncMsg();

			//clear the unacknowledged queue
			getOriginalUnacknowledgedQueue().removeAllMessages();	

			// The commit always goes through the original z session, never the XA one that may be
			// current.
			getOriginalZSession().commitWork(true, 
					zGroupUUID, 
					distributedId,
					isDistributed,
					txType,
					xid);
		}
		catch (EAlreadyInTransaction ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (EUnknownTransaction ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (ENotInTransaction ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (ESecurityPolicyViolation ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (EUnusableConnection ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (ENetworkFailure ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (ETransactionRollbackByBroker ex)
		{
		        TransactionRolledBackException trbe =
                             new TransactionRolledBackException(ex.getMessage());
			trbe.setLinkedException(ex);
			throw trbe;
		}
		catch (EChannelTransactionFailure ex)
		{
		        ChannelActiveException chae =
		            new ChannelActiveException(ex.getMessage(), ex.getTime());
			chae.setLinkedException(ex);
			throw chae;
		}
		catch (ETransactionFailure ex)
		{
			javax.jms.JMSException oex = null;
			// Broker transaction failures with ids 7, 8, 9 and 10 become
			// TransactionRolledBackException with codes -18, -19, -20 and -21. Any other id
			// becomes a general JMSException. The broker exception is linked in every case.
			switch (ex.getErrorId())
			{
			case 7:
				oex = new TransactionRolledBackException(ex.getMessage(),
							"-18");
				break;

			case 8:
				oex = new TransactionRolledBackException(ex.getMessage(),
							"-19");
				break;
			case 9:
				oex = new TransactionRolledBackException(ex.getMessage(),
							"-20");
				break;
			case 10:
				oex = new TransactionRolledBackException(ex.getMessage(),
							"-21");
				break;
			default:
				oex = JMSExceptionUtil.createJMSException(ex);
				break;
			}
			oex.setLinkedException(ex);
			throw oex;
		}
		catch (EGeneralException ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
	}



	/*
	 * Perform a rollback in the Session.
	 *
	 * @exception javax.jms.JMSException 
	 *		if problems rolling back the session.
	 */
	synchronized public void rollback() throws JMSException
	{
		if (!this.transacted)
			throw new javax.jms.IllegalStateException
				(prAccessor.getString("NON_TRANSACTED"));

		if (isClosing())
			throw getClosedException();
		doRollback();
	}

	// the rollback itself; doClose calls it when the session is already marked closing
	synchronized private void doRollback() throws JMSException
	{
		try
		{
			// Clearing currentMessage on the delivery thread or in connection consumer mode stops
			// deliverMessages from acknowledging a message that is about to be rolled back.
			if ( (getDeliveryMode() == MODE_ASYNC &&
				deliveryThread == Thread.currentThread()) || 
				getDeliveryMode() == MODE_CONNECTION_CONSUMER)
			{
				currentMessage = null;
			}

			//requeue the unacknowledged messages
			requeueUnacknowledged();

			//rollback using the original zsession
			getOriginalZSession().rollbackWork(true);
		}
		catch (EAlreadyInTransaction ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (EUnknownTransaction ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (ENotInTransaction ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (ESecurityPolicyViolation ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (EUnusableConnection ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (ENetworkFailure ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (ETransactionFailure ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
		catch (EGeneralException ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
	}


	/*
	 * Closes the session without waiting for a message in delivery.
	 */
	void closeNoWait() throws JMSException
	{
		if (isClosing())
			return;

		closing = true;
		doClose();
	}


	/*
	 * Releases the session's resources: acknowledges the pending message,
	 * stops delivery, rolls back a non-XA transacted session and disconnects.
	 */
	void doClose() throws JMSException
	{
		// Close order: acknowledge the held message, detach the core connection from the JMS
		// connection, stop the delivery thread, roll back a default-transacted non-XA session,
		// then disconnect.
		acknowledgePreviousAndQueue(null);

		connection.removeConnection(zConnection);

		try
		{
			// While this flag is set, a close() that arrives during the stop only stops the
			// delivery thread and returns. The finally clears the flag even if stopping fails.
			closingOnDeliveryThread = true;
			stopDeliveryThread();
		}
		finally
		{
			closingOnDeliveryThread = false;
		}

		if (defaultTransacted && !isXASessionClass())
			doRollback();

		try
		{
			zConnection.disconnect(true);
		}
		catch (EGeneralException ex)
		{
			throw JMSExceptionUtil.createJMSException(ex);
		}
	}


	/**
	* Close the session.
	*
	* @exception JMSException If an error occurs.
	*/
	public void close() throws JMSException
	{
		// Closes are serialized on closeLock. closing is set before waiting, so deliverMessages
		// refuses new work while close waits for the current message. waitForDeliveringMessage
		// requires closeLock to be held, and it is held here.
		synchronized(closeLock)
		{
			if (isClosing() && closingOnDeliveryThread)
			{
				stopDeliveryThread();
				return;
			}

			if (isClosing())
				return;

			closing = true;
			waitForDeliveringMessage();
			doClose();
		}
	}


	// true if this is one of the XA session classes
	private boolean isXASessionClass()
	{
		// XA sessions are recognised by class name, so any class whose name contains one of these
		// strings counts. "XAQueueSession" and "XATopicSession" do not contain "XASession", so
		// each needs its own check.
		String name = getClass().getName();
		return name.indexOf("XASession") >= 0
			|| name.indexOf("XAQueueSession") >= 0
			|| name.indexOf("XATopicSession") >= 0;
	}




	/**
	 * Get the acknowledge mode for the session.
	 * @return An integer indicating the acknowledge mode.
	 */
	public int getAcknowledgeMode()
	{
		return acknowledgeMode;
	}


	/*
	 *  Ack the last message delivered asynchronously unless its
	 *  acknowledgement was deferred.
	 */

	public void acknowledgeLastAsyncMsg() throws JMSException
	{
		// All three branches skip a message whose acknowledgement was deferred to the XA
		// transaction. In each branch currentMessage is cleared even when it was already null. An
		// XA-origin async session acknowledges even from a thread other than the delivery thread.
		if ( getDeliveryMode() == MODE_ASYNC &&
		   	deliveryThread == Thread.currentThread() && !lastMessageDeferred )
		{
			//acknowledges the last message that has been processed by app

			if ( currentMessage != null)
				currentMessage.getConsumer().acknowledge(currentMessage.envelope);
			currentMessage = null;
		}
		else if
			(getDeliveryMode() == MODE_ASYNC &&
			isFromXASession() && !lastMessageDeferred )
		{		
			//acknowledge message if it is from a xa Session

			if ( currentMessage != null)
				currentMessage.getConsumer().acknowledge(currentMessage.envelope);
			currentMessage = null;
		}
                else if
			(getDeliveryMode() == MODE_CONNECTION_CONSUMER &&
			 !lastMessageDeferred)
		{            
			//acknowledge messages that has been processed by app 
			//for ConnectionConsumer.

			if ( currentMessage != null)
				currentMessage.getConsumer().acknowledge(currentMessage.envelope);
			currentMessage = null;

		}
	}	


	/*
	* Associate the session with XAtxn.
	*/

	synchronized public void associateToXAtxn
		(progress.message.zclient.Session zs,
                 UnacknowledgedMessagesQueue usq)
	{
		//if we need it to be locally transacted..
		if (getEnforceLocallyTransactedOnXAEnlistment())
		{
			//Set local transacted flag true
                	this.transacted = true; 

			//ensure acknowledge mode is set to auto acknowledge
			this.acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
		}

		// Only on the async delivery thread, an async session from an XA session, an XA session
		// with deferred ack, or a connection consumer session, the current message moves from the
		// tail of the original queue into the XA queue. If it cannot be moved, because it is not
		// at the end or the queue is empty, it is flagged deferred. acknowledgeLastAsyncMsg then
		// skips it.
		if ( (getDeliveryMode() == MODE_ASYNC &&
			deliveryThread == Thread.currentThread())
			|| (getDeliveryMode() == MODE_ASYNC &&
			isFromXASession())
			|| (isFromXASession() && 
			isDeferredAckInXATxn()) 
			|| getDeliveryMode() == MODE_CONNECTION_CONSUMER)
		{
			// move the message from the end of the 
			// original unacknowledged queue to the given queue.
                        // NoSuchElementException maybe raised if the 
			// original unacknowledged queue is empty.

                        try
                        {
				Object o = 
					getOriginalUnacknowledgedQueue().
					dequeueFromEnd(currentMessage);
				if (o != null)
				{
					usq.enqueue(currentMessage);

					lastMessageDeferred = false;
				}
				else
				{
					lastMessageDeferred = true;
				}
				
                        }
                        catch(NoSuchElementException ne)
                        {
                                lastMessageDeferred = true;
                        }
		}

		// Only the current z session and queue are swapped. The originals are kept, so commit,
		// rollback and requeue keep using the session's own z session, and dissociateToXAtxn can
		// restore them.
		currentZSession = zs;

		unacknowledgedQueue = usq;

		//set associated to xa transaction
		associatedToXA = true;	
	}


	/*
	 * Sets whether acknowledgement is deferred in an XA txn.
	 */
	public void setDeferredAckInXATxn(boolean flag)
	{
		this.deferredAckInXATxn = flag;
	}

        /**
         * Return true if deferred ack is done in xa txn
         */
        public boolean isDeferredAckInXATxn()
        {
                return deferredAckInXATxn;
        }


	/*
	 * Disassociate the session from the XAtxn.
	 */
	synchronized public void dissociateToXAtxn()
	{
		// The held message is flushed only for an XA-origin session with deferred acknowledgement.
		// A failure is printed and swallowed so the rest of the dissociation always runs.
		if(isFromXASession() && isDeferredAckInXATxn())
		{
			//acknowledge the pending message; nothing new is queued
			try
			{
				acknowledgePreviousAndQueue(null);
			}
			catch(JMSException ex)
			{
				ex.printStackTrace();
			}
		}
            
		//using original z session again
		currentZSession = getOriginalZSession();

		//using original unacknowledged queue again
		unacknowledgedQueue = 
			getOriginalUnacknowledgedQueue();

		//restore session's original transacted flag
		this.transacted = defaultTransacted;

		//unassociated with the xa transaction 
		associatedToXA = false;

		//restore session's acknowledgeMode.
		this.acknowledgeMode = originalAcknowledgeMode;
		
	}	

	/*
	 * Return true if the session is associated with an xa transaction.
	 */
	protected boolean isAssociatedWithXA()
	{
		return associatedToXA;
	}

	/*
	 * Return the original z session associated with this session.
	 */
	protected progress.message.zclient.Session getOriginalZSession()
	{
		return originalZSession;
	}	

	/*
	 * Return the original unacknowledged messages queue associated with
	 * this session.
	 */
	private UnacknowledgedMessagesQueue getOriginalUnacknowledgedQueue()
	{
		return originalUnacknowledgedQueue;
	}
	

	protected progress.message.zclient.Connection getZConnection()
	{
		return zConnection;
	}


        /**
        * Add an <code>EventHandler</code>.
        *
        * @param eventHandler The <code>EventHandler</code> to add.
        */
	public void addEventHandler(EventHandler eventHandler)
	{
		if (eventHandlers == null)
			eventHandlers = new Vector();

		synchronized (eventHandlers)
		{
			// Duplicates are detected with equals and ignored.
			if (eventHandlers.contains(eventHandler))
				return;

			eventHandlers.addElement(eventHandler);
		}
	}


	/**
	* Remove an <code>EventHandler</code>.
	*
	* @param eventHandler The <code>EventHandler</code> to remove.
	*/
	public void removeEventHandler(EventHandler eventHandler)
	{
		if (eventHandlers == null)
			return;

		synchronized (eventHandlers)
		{
			eventHandlers.removeElement(eventHandler);
		}
	}

	// fire an <code>eventObject</code>.
	protected void fireEvent(EventObject eventObject)
	{
		if (eventHandlers == null)
			return;

		// Handlers run on a snapshot, so a handler may add or remove handlers without affecting
		// this round. A handler that throws stops the remaining ones.
		Vector currentHandlers = (Vector)eventHandlers.clone();
		if (currentHandlers == null)
			return;

		for (int index = 0; index < currentHandlers.size(); index ++)
			((EventHandler)currentHandlers.elementAt(index)).
				handleEvent(eventObject);
	}


	/**
	* See if a message has already been received for a MessageConsumer.
	*
	* @param MessageConsumer The <code>MessageConsumer</code> to look for.
	*/
	boolean isQueued(MessageConsumer MessageConsumer)
	{
		// This checks the current queue, which is the XA queue while the session is associated.
		return unacknowledgedQueue.contains(MessageConsumer);
	}


	/*
	* Return the current z session. 
	*/

	progress.message.zclient.Session getCurrentZSession()
	{
		return currentZSession;
	}


        /**
         * Recovers all unacknowledged messages for this session.
         *
         * @exception javax.jms.JMSException
         *		If the session is closed.
         * @exception javax.jms.IllegalStateException 
         *      If the session is in transacted mode.
         **/
        public void recover() throws JMSException
        {
                if (isClosing())
               			throw getClosedException();

		// Unlike commit and rollback, recover checks closed before transacted.
		if (transacted)
			throw new javax.jms.IllegalStateException
				(prAccessor.getString("TRANSACTED"));

                if ( (getDeliveryMode() == MODE_ASYNC &&
			  deliveryThread == Thread.currentThread()) ||
			   getDeliveryMode() == MODE_CONNECTION_CONSUMER)
                {
			// For modes other than CLIENT_ACKNOWLEDGE and 1004, the message in delivery is not in
			// the unacknowledged queue yet, so a clone is added to be redelivered with the rest.
			// Clearing currentMessage stops deliverMessages from acknowledging it after the
			// listener returns.
			if ( acknowledgeMode != 1004 
				&& acknowledgeMode != Session.CLIENT_ACKNOWLEDGE )
			{
				getUnacknowledgedQueue().addMessage((Message)(currentMessage).clone());

				currentMessage = null;
			}
               	}


		//First,  acknowledges what's consumed by the app .
                acknowledgePreviousAndQueue(null);

                requeueUnacknowledged();
        }


       /**
        * Redeliver the messages in the original unacknowledged queue.
        *
        * @exception JMSException
        *		If the session is closed.
        **/
       void requeueUnacknowledged() throws JMSException
       {            
            // Requeueing always drains the original queue, even while the current queue belongs to
            // an XA transaction.
            UnacknowledgedMessagesQueue oemq = 
                                getOriginalUnacknowledgedQueue();               

            LinkedList undeliveredMsgs = new LinkedList(),
                       unacknowledgedSortedMsgs = new LinkedList();

            oemq.removeAllMessages(undeliveredMsgs, unacknowledgedSortedMsgs);

            recoverReceivedMessageQueue(undeliveredMsgs, unacknowledgedSortedMsgs);
       }


        /**
        * Recovers MessageConsumer's received messages queue.
        *
        **/
       public void recoverReceivedMessageQueue(LinkedList undeliveredMsgs, LinkedList unackedMsgs)
       {            
               	/*
               	* hand the undelivered messages back to their
               	* connection consumer for redelivery
               	*/

               	if (undeliveredMsgs.size() > 0)
               	{
                  	for(ListIterator undeliveredMsgsItr = undeliveredMsgs.listIterator();
                                                undeliveredMsgsItr.hasNext();)
                   	{
                       		Message undeliveredMsg = (Message)undeliveredMsgsItr.next();
                                ((IConnectionConsumer)undeliveredMsg.getConnectionConsumer()).
                                redeliver(undeliveredMsg.getEnvelope());
                   	}
                }

                /*
               	* put the unacknowledged msgs back on their consumers'
               	* received queues, in reverse order
               	*/
               	if (unackedMsgs.size() > 0)
               	{
                	// Unacknowledged messages are walked from the tail back to the head. Each
                	// requeued message counts as in flight again, which wakes a delivery thread
                	// blocked in waitForInFlight.
                	for(ListIterator    unackedMsgsItr = unackedMsgs.
                                    		listIterator(unackedMsgs.size());
                        	    		unackedMsgsItr.hasPrevious();)
                        {
                        	Message unackedMsg = (Message)unackedMsgsItr.previous();
                        		
                                unackedMsg.getConsumer().getReceivedMessagesQueue().
                                	requeueFirst(unackedMsg);
                        	/*
                        	* increment the inflight counter - the message
                        	* is back on the received queue
                        	*/
                        	incrementInFlight();
                        }
                }
                return;
        }

       /**
        * @return The MessageListener for asynchronous message delivery.
        *
        * @see #setMessageListener(MessageListener)
        *
        * @exception JMSException
        *	If the Session is closing.
        */
        public MessageListener getMessageListener() throws JMSException
        {
               if (isClosing())
               {
                       	throw getClosedException();
               }

               return messageListener;
        }


	/**
	* Sets a MessageListener to receive messages delivered through a
	* connection consumer.
	*
	* @param listener The MessageListener.
	*
	* @exception JMSException if the Session or its Connection is closing.
	*/

   	public void setMessageListener(MessageListener listener) throws JMSException
   	{
		if (isClosing() || connection.isClosing())
               	throw getClosedException();

       		// The mode is set before the listener is stored. If the session is already sync or
       		// async this throws, and the listener stays unchanged.
       		this.connection.checkPersistence("setMessageListener");

       		//set the delivery mode of the session instance
       		setDeliveryMode(MODE_CONNECTION_CONSUMER);

		this.messageListener = listener;
	}




	/**
	* Delivers the message loaded from a connection consumer.
	*/
	public void run()
	{
		// This does nothing unless a message was loaded through loadMsgFromCC, the session is in
		// connection consumer mode, and it is not closing.
		if (currentMessage == null)
			return;

		if (deliveryMode != MODE_CONNECTION_CONSUMER)    
			return;

		if (isClosing())           
			return;
               
		MessageConsumer mc = currentMessage.getConsumer();
                     
		deliverMessages(mc);
     	}


	/*
	* check whether the msg is not yet queued in the session's unacknowledged queue
	*/
	boolean isNotQueued(Message message) throws JMSException
	{
		return !getUnacknowledgedQueue().
			containsMessage(message);

	}



	/*
	* acknowledge one or more previously processed messages 
	* based on session acknowledge mode.
	*/
	void acknowledgeMessage( Message message )
		throws JMSException
	{
		// With CLIENT_ACKNOWLEDGE, a successful drain acknowledges every queued message, not only
		// the given one. If the drain returns false, it falls through to the single-message
		// acknowledgement. Mode 1004 acknowledges only the given message. All other modes do
		// nothing.
		switch (acknowledgeMode)
		{
		case CLIENT_ACKNOWLEDGE:
		{
			Vector msgs = new Vector();
			if (getUnacknowledgedQueue().
			    drainAllMessagesTo(msgs))
			{				
				Enumeration e1 = msgs.elements();
				Message m = null;
				while(e1.hasMoreElements())
				{
					m = (Message) e1.nextElement();
					MessageConsumer mc = m.getConsumer();
					if(mc != null)
					{
						mc.acknowledge(m.envelope);
						m.envelope.setUserAcked();

						// A consumer that was waiting to close is closed once its messages are
						// acknowledged.
						if(mc.isClosing())
						{
							if(mc.isClosePending())
								mc.close();
						}

					}
				}
				return;
			}
			break;
		}
		case 1004:
			break;
		default:
		        return;
		}

		// acknowledge just this message
               	if ( getUnacknowledgedQueue().
		     removeSingleMessage( message ))
		{
			MessageConsumer mc = message.getConsumer();
			if ( mc != null)
			{
				mc.acknowledge(message.envelope);
				message.envelope.setUserAcked();
				if(mc.isClosing())
				{
					if(mc.isClosePending())
						mc.close();
				}
			}
		}

	}   




	/*
	 * @return true, if delivery has been stopped
	 */
	protected boolean isDeliveryStopped()
	{
		return deliveryStopped;
	}


	/*
	 * Marks delivery as stopped and wakes up waiting threads.
	 */

	private void setDeliveryStopped()
	{
		synchronized(stateLock)
		{
			deliveryStopped = true;
			stateLock.notifyAll();
		}
	}

       /**
        * Stop the delivery thread. Unless called on the delivery thread itself,
        * waits (in 60 second intervals) while the thread is alive, unless the
        * transaction timed out or delivery is interrupted.
        */
    	void stopDeliveryThread()
       	{
           	// stopDeliveryThread holds closeLock. The wait below releases closeLock, so
           	// deliverMessages can still finish and notify.
           	synchronized(closeLock)
           	{
               		if (deliveryThread == null || deliveryThread.isStopped())
                   		return;

			SessionDeliveryThread theDT = deliveryThread;


			synchronized(stateLock)
               		{
                   		// The stop flag is set under stateLock with notifyAll, so threads waiting
                   		// on stateLock wake up.
                   		theDT.setStopped();
                   		stateLock.notifyAll();
			
			}

               		// On the delivery thread itself the method returns without waiting, because
               		// waiting for its own end would never finish.
               		if (Thread.currentThread() == theDT)
                   		return;
			
               		try
               		{
				
				// The wait ends when the thread dies, the transaction timed out, or
				// interruptDelivery is set. The flag setters do not notify closeLock, so the 60000
				// ms timeout makes sure they are rechecked. An interrupt ends the wait silently.
				while (theDT.isAlive() && 
				       !isTransactionTimedOut() &&
					!interruptDelivery)
				{
					closeLock.wait(60000);
				}
				
			}
			catch(InterruptedException e)
			{
			}
           	}
       	}


	/**
	* Checks if the session has a delivery thread.
	*/
       	boolean hasDeliveryThread()
       	{
           	return deliveryThread != null;
       	}


	/**
	* Sets the delivery thread to a new thread.
	*/
	public void startDeliveryThread()
	{
		// A new thread is created only when there is none or the old one was stopped. It is a
		// daemon, so it never keeps the JVM alive. deliveryStopped is reset before start so the
		// new thread does not see the old stop.
		if ( deliveryThread == null
			|| deliveryThread.isStopped() == true)
        	{
			deliveryThread = new SessionDeliveryThread(this);
			deliveryThread.setDaemon(true);
			deliveryStopped = false;
			deliveryThread.start();
			
			//reset interrupt flag of delivery, since it is 
			//a new delivery thread now.
			interruptDelivery = false;
		}
	}


	/*
	 * @return true, if the transaction timeout flag was set
	 */
	boolean isTransactionTimedOut()
	{
		return transactionTimedOut;
	}


	/**
	* Sets the delivery mode.
	*
	* @param mode The delivery mode.
	* @exception JMSException if the Session is already used in
	* another delivery mode.
	*/
	 void setDeliveryMode(int mode) throws JMSException
	{
		//if no delivery mode set, just set it
		if (deliveryMode == MODE_UNSET)
		{
			// The mode can be set only once, from MODE_UNSET, and no shown code resets it. An
			// async session starts its thread here only if the connection is already started.
			deliveryMode = mode;
			//since mode has been set, start the delivery thread
			if ( deliveryMode == MODE_ASYNC
			&&   connection.isStarted())
			{
				startDeliveryThread();
			}
		}
		else if (deliveryMode == mode)
		{
			// our mode is already what we're asking to be
			//do nothing
			return;
		}
		else // mode is currently different
		{
			// Asking for a different mode fails, and the message names the mode already in use.
			if (deliveryMode == MODE_SYNC)
				throw JMSExceptionUtil.createJMSException
					(prAccessor.getString("SESSION_IS_SYNC"), null);
			else if (deliveryMode == MODE_ASYNC)
				throw JMSExceptionUtil.createJMSException
					(prAccessor.getString("SESSION_IS_ASYNC"), null);
			else
				throw JMSExceptionUtil.createJMSException
					(prAccessor.getString("SESSION_IS_CC"), null);
		}
	}


	/*
	 * Gets the delivery mode.
	 *
	 * @return The delivery mode.
	 */
	int getDeliveryMode()
	{
		return deliveryMode;
	}


	/*
	 * Whether the receivers of this session must take one message per request. Nothing turns it
	 * on, so the receivers use their prefetch settings.
	 */
	boolean isPrefetchDisabled()
	{
		return false;
	}


	/*
	 * Gets whether the received messages for the MessageConsumer
	 * can be delivered to consumer.
	 */
	boolean isDeliveryAllowed( MessageConsumer MessageConsumer)
	{
		boolean deliveryAllowed = true;

		// In CLIENT_ACKNOWLEDGE or 1004 mode, a consumer with an unacknowledged message gets no
		// further delivery until that message is acknowledged. A closing session never blocks
		// delivery.
		if (!isClosing()
			&& (getAcknowledgeMode() == Session.CLIENT_ACKNOWLEDGE
			|| getAcknowledgeMode() == 1004)
			&& isQueued(MessageConsumer))
		{
			deliveryAllowed = false;
		}

		return deliveryAllowed;
	}



	/**
	 * Deliver the next message to the listener of the MessageConsumer,
	 * or to the session's listener when a connection consumer loaded it.
	 *
	 * @param mc The Message MessageConsumer.
	 */
	void deliverMessages(MessageConsumer mc)
	{
		// A non-null connection consumer means the message was preloaded through loadMsgFromCC.
		// The path then uses the session's own listener and the preloaded message instead of
		// polling the consumer's received queue.
		boolean isNetCC = connectionConsumer != null;

		/*
		* Make sure someone hasn't closed me already
		*/
		MessageListener listener = null;
		// The closing checks and the setting of deliveringMessage share closeLock. A close()
		// either sees the flag and waits for this delivery to end, or it has already set closing
		// and this method returns.
		synchronized(closeLock)
	  	{
			if (mc.isClosing())
				return;

			if (isClosing())
				return;

			deliveringMessage = true;
	  	}

		try
		{
			//Get the message loaded by the CC or the next
			//one from the consumer's received queue.
			Message safeMessage;
			if (isNetCC)
			{
				// With no preloaded message there is nothing to deliver. The outer finally still
				// clears deliveringMessage.
				safeMessage = currentMessage;

				if (safeMessage == null)
					return;
			}
			else
			{
				// The message taken from the received queue becomes currentMessage. That lets
				// rollback() and recover() on this thread find it and cancel its automatic
				// acknowledgement.
				safeMessage = mc.getReceivedMessagesQueue().
						nextMessageIfAny();

				if (safeMessage == null)
					return; 

				safeMessage.setConsumer(mc);
				currentMessage = safeMessage;
			}


			/*
			* Clone the message before passing to the user, so that
			* acknowledgement can proceed safely whatever the user
			* does with it
                        */
                        Message m = (Message)safeMessage.protectedClone();

                        m.setConsumer(mc);

			if (beforeDeliveryListener != null) 
				beforeDeliveryListener.beforeDelivery(this, m);

			// In CLIENT_ACKNOWLEDGE, 1004 and transacted sessions, the original message, not the
			// clone, is kept in the unacknowledged queue. It stays there until it is acknowledged,
			// committed, recovered or rolled back.
			if ( acknowledgeMode == CLIENT_ACKNOWLEDGE
				|| acknowledgeMode == 1004
				|| transacted == true )
			{
				m.unprotectEnvelope();

				getUnacknowledgedQueue().addMessage(safeMessage);
			}

			try
			{
				try
				{
					// getMessageListener throws the closed exception once the session is closing.
					// That exception is caught below as a JMSException and reported to the
					// connection.
					listener = isNetCC ? getMessageListener() : mc.getMessageListener();

					listener.onMessage(m);
				}
				catch(RuntimeException ex)
				{
					// retry once as a redelivery when neither transacted
					// nor acknowledged by the client
					if ((transacted == false 
						&&
						(acknowledgeMode == AUTO_ACKNOWLEDGE 
						||
						acknowledgeMode == DUPS_OK_ACKNOWLEDGE))
						)
					{
						try 
						{
							m = (Message)safeMessage.protectedClone();

							m.setConsumer(mc);

							m.setJMSRedelivered(true); 

							listener.onMessage(m);

						}
						catch(Exception pe)
						{
							pe.printStackTrace(System.err);
						}
					}

				    ex.printStackTrace (System.err);
				    JMSException jmsEx = 
					  JMSExceptionUtil.createJMSException(
					  (prAccessor.getString(
					  "SSN_EXCEPT_IN_MSG_LSTNR")  +ex.getMessage())
							, String.valueOf(-15)
							,ex);
                			connection.notifyException(jmsEx);
            			}
				catch(JMSException ex)
				{
					connection.notifyException(ex);
				}
			}
                	finally
            		{
				// If the consumer or the session started closing while the listener ran, this
				// return skips the acknowledgement, release, after-listener and release-listener
				// steps. The outer finally still clears deliveringMessage.
				synchronized(closeLock)
				{
					if (mc.isClosing())
						return;

					if (isClosing())
						return;
				}

				// Messages are acknowledged automatically in every mode except CLIENT_ACKNOWLEDGE
				// and 1004, including transacted sessions, which always run as AUTO_ACKNOWLEDGE.
				// The null check lets rollback() or recover() on this thread cancel the
				// acknowledgement by clearing currentMessage while the listener runs.
				if (acknowledgeMode != CLIENT_ACKNOWLEDGE
					&& acknowledgeMode != 1004)
				{
					try
					{
						if (currentMessage != null)
							mc.acknowledge(safeMessage.getEnvelope());
					}
					catch(JMSException ex)
					{
						// an interrupted ack on a stopped delivery thread is not reported
						boolean report = true;
						// An acknowledgement interrupted because the delivery thread was being
						// stopped is expected during shutdown, so it is not passed to the
						// connection's exception listener.
						if (deliveryThread != null && deliveryThread.isStopped())
						{
							Exception linkedException = ex.getLinkedException();
							if (linkedException != null
								&& linkedException instanceof EInterrupted)
								report = false;
						}

						if (report)
							connection.notifyException(ex);
					}
				}

				mc.release(safeMessage);

				if (afterDeliveryListener !=null) 
					afterDeliveryListener.afterDelivery(this, m);

				// Clearing the delivery thread and the connection consumer here means the next
				// loadMsgFromCC starts from a clean state. The release listener is told the
				// ServerSession may close only after the acknowledgement and the after-listener
				// have run.
				if (isNetCC)
				{
					//tell the release listener that the
					//ServerSession may be closed now

					if (serverSessionReleaseListener != null)
						serverSessionReleaseListener.okToClose(this);

					deliveryThread = null;
					connectionConsumer = null; 
				} 
			}  
            	}
		finally
		{
			// This runs on every exit, including the early returns. It wakes close() blocked in
			// waitForDeliveringMessage and stopDeliveryThread blocked in its wait on closeLock.
			synchronized(closeLock)
			{
				deliveringMessage = false;
                		closeLock.notifyAll();
			}
		}
	}


	/**
	* Increment the in flight count.
	*/
	void incrementInFlight()
	{
		synchronized(stateLock)
		{
			inFlightCount++;
			// This wakes a delivery thread blocked in waitForInFlight.
			stateLock.notifyAll(); // message has arrived.
		}
	}


	/**
	* Decrement the in flight count.
	*/
	void decrementInFlight()
	{
	
		synchronized(stateLock)
		{
			// No notify is needed here, because waiters only wait for the count to become
			// positive.
			inFlightCount--;
		}
	}


        /**
	* Wait for work, if there is none, until delivery is stopped.
	*/
	void waitForInFlight() throws InterruptedException
	{
		synchronized(stateLock)
		{
			//bail if the system state changed.
			while (inFlightCount <= 0 &&
				!isDeliveryStopped())   
			{ 
				stateLock.wait(); 
			}

		}
	}



	/*
	 * Acknowledges the previously held message and holds the given one.
	 *
	 * @param nextMessage The message to hold for acknowledgement.
	 */
	final protected void acknowledgePreviousAndQueue(Message nextMessage) throws JMSException
	{
		// Only one message is held at a time. Each call acknowledges the previous one and holds
		// the new one. Passing null only flushes. A held message with no consumer is dropped
		// without acknowledgement.
		synchronized (deliveryAckTracker)
		{
			Message previousMsg = deliveryAckTracker.getMessage();

			if (previousMsg != null)
			{

				MessageConsumer consumer = previousMsg.getConsumer();
				if (consumer != null)
				{
					consumer.acknowledge(previousMsg.envelope);
				}
			}
			deliveryAckTracker.setMessage(nextMessage);
		}
	}

	/*
	 * Gets the unacknowledged message queue.
	 *
	 * @return message queue.
	 */
	UnacknowledgedMessagesQueue getUnacknowledgedQueue()
	{
		return unacknowledgedQueue;
	}


	/*
	* Returns the Exception you get when you attempt to use a Session which
	* has been closed.
	*/
	JMSException getClosedException()
	{
		// A session closed by a transaction timeout reports code -23. Any other closed session
		// reports -22.
		if (isTransactionTimedOut())
		{
			return new javax.jms.IllegalStateException
				(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"),
				 "-23" );
		}
     		else
		{
			return new javax.jms.IllegalStateException
				(prAccessor.getString("SESSION_CLOSED"),
				"-22");
		}
	}


	/**
	* @return True if the session is closing.
	*/
	public boolean isClosing()
	{
		return closing;
	}


	/**
	* @param currentMessage The message loaded by a connection consumer.
	*
	*/
	public synchronized void loadMsgFromCC(Message currentMessage) throws JMSException
	{
		if (isClosing())
			throw getClosedException();

		// The message's connection consumer must be an IConnectionConsumer, or the cast fails.
		// currentMessage is already replaced before the cast.
		this.currentMessage = currentMessage;
		this.connectionConsumer = (IConnectionConsumer)this.currentMessage.
			getConnectionConsumer();
	}


	/**
	* @param sess The ServerSession.
	*/
	public void setServerSession(ServerSession sess)
	{
		serverSession = sess;
	}

	/**
	* @return The ServerSession.
	*/
	public ServerSession getServerSession()
	{
		return serverSession;
	}

	public Connection getJconnection()
	{
		return connection;
	}

	/**
	* Used to synchronize various closes 
	* @return The close lock.
	*/
	public Object getCloseLock()
	{
		return closeLock;
	}

	/**
	* @return True if a message is being processed.
	*/
	public boolean isDeliveringMessage()
	{
		return deliveringMessage;
	}


	/**
	* Waits until the message in delivery has been processed.
	* The caller must hold the close lock.
	*/
	public void waitForDeliveringMessage() throws JMSException
	{

		//just bail if we are on the DT
		if (deliveryThread == Thread.currentThread())
			return;


		while ( isDeliveringMessage() )
		{
			try
			{
				closeLock.wait();
			}
			catch(InterruptedException ex)
			{
				throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", ex);
			}
		}
	}

/**
* @return defaultToPersistentDelivery
*/
	public boolean isDefaultToPersistentDelivery()
	{
		return defaultToPersistentDelivery;
	}

        /**
        * Sets whether the session is made locally transacted when 
        * enlisted in an xa txn.
        * @param enforce true to enforce local transactions
        */
        public void setEnforceLocallyTransactedOnXAEnlistment(boolean enforce)
        {
                enforceLocalTxnOnXAEnlistment = enforce;
        }
 
        /**
        * Indicates whether the session is made locally transacted when
        * enlisted in an xa txn
        **/
        public boolean getEnforceLocallyTransactedOnXAEnlistment()
        {
                return enforceLocalTxnOnXAEnlistment;
        }

        /** 
	 * Sets whether stopping the delivery thread should stop waiting for it.
	 **/
	static boolean setInterruptDelivery(Session session, boolean interrupt)
	{
		// This does not notify closeLock. A waiting stopDeliveryThread notices the change at its
		// next 60000 ms timeout or the next notify.
		return (session.interruptDelivery = interrupt);
	}

	/** 
	 * Marks delivery of the given session as stopped.
	 **/
	static void markDeliveryStopped(Session session)
	{
		// This wakes a delivery thread blocked in waitForInFlight so it can see the stop.
		session.setDeliveryStopped();
	}
}
