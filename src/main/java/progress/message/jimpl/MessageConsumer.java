package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

/**
* A MessageConsumer object is responsible for receiving and dispatching Messages
* off from a destination queue or topic.
*
* @see         javax.jms.MessageConsumer
*/
public abstract class MessageConsumer implements javax.jms.MessageConsumer, Cloneable
{
   Connection connection=null;
   Session session = null;
   MessageListener messageListener = null;
   IMessageSelector selector = null;
   String messageSelector = null;
   ConsumerMessageQueue receivedQueue = new ConsumerMessageQueue(this);
   int acknowledgeMode = javax.jms.Session.AUTO_ACKNOWLEDGE;
   boolean deliveryStarted = false;
   boolean closed = false;
   /**
    * Shared with the session, so waits and notifies on it line up with session-wide close and
    * delivery start.
    */
   protected Object closeLock; // consumer wide-close lock

   progress.message.zclient.Connection zConnection = null;
   MessageHandler zMessageHandler = null;

   boolean recoverFlag = false;

   /**
    * close and markClosed treat a consumer that is closed but still close-pending as not yet
    * closed, and run the close again.
    */
   boolean closePending;
   /**
    * Takes the close lock and the acknowledge mode from the session. With a null session,
    * closeLock stays null until bindSession sets it, and every synchronized block here needs it.
    */
   public MessageConsumer(Session session)
   {
      this.session = session;
      if (this.session != null)
      {
         this.closeLock = session.getCloseLock();
         this.acknowledgeMode = this.session.getAcknowledgeMode();
      }
   }

   /**
	* Get the consumer's message selector value used in consumer creation,
	* null if one was not used.
	*
	* @return	the consumer's message selector
	*
	* @exception javax.jms.JMSException
	*	NOTE Consumer or Session is closed.
	* */
   public String getMessageSelector() throws JMSException
   {
      if (isClosing() || session.isClosing())
         throw session.getClosedException();
      return messageSelector;
   }

   /**
    * Return the listener for this message consumer.
    **/
   public MessageListener getMessageListener() throws JMSException
   {
      if (isClosing() || session.isClosing())
         throw session.getClosedException();
      return messageListener;
   }

   /**
    * Set the message listener for this consumer.
    **/
   public void setMessageListener(MessageListener messageListener) throws JMSException
   {
      if (isClosing() || session.isClosing())
         throw session.getClosedException();
      // asynchronous delivery
      session.setDeliveryMode(Session.MODE_ASYNC);
      // The queue is signalled only when a listener first appears or is finally removed. Swapping
      // one listener for another signals nothing.
      if ((this.messageListener == null) &&
          (messageListener != null)) {
        receivedQueue.signalAllAdded();
      } else if ((this.messageListener != null) && (messageListener == null)) {
        receivedQueue.signalAllRemoved();
      }
      this.messageListener = messageListener;
   }

   /**
    * Receive the next message for a consumer.
    *
    * Waits until delivery has been started, then takes the next message
    * from the received messages queue. Returns null if this consumer or
    * its session is closed while waiting.
    *
    * @exception javax.jms.JMSException
    *	NOTE Consumer or Session is closed, or the wait was interrupted.
    *
    * @return             the next message produced for this message
    * consumer.
    **/
   public javax.jms.Message receive() throws JMSException
   {
      if (isClosing() || session.isClosing())
         throw session.getClosedException();

      Message message = null;

      // synchronous delivery
      session.setDeliveryMode(Session.MODE_SYNC);

      // Acknowledge now the previous message
      session.acknowledgePreviousAndQueue(null);

      synchronized(closeLock)
      {
         // The loop re-checks after every wake-up. startDeliveryInternal and close both call
         // notifyAll on this lock.
         while (!deliveryStarted && !isClosing() && !session.isClosing())
         {
            try
            {
               closeLock.wait();
            }
            catch (InterruptedException e)
            {
               throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"),"-24",e);
            }
         }
         // A close during the wait returns null rather than throwing.
         if (isClosing() || session.isClosing())
            return null;
      }

      // This runs after closeLock is released. Holding the lock while blocked here would keep
      // close from taking it.
      message = getReceivedMessagesQueue().nextMessage();
      return processReceived(message);
   }

   javax.jms.Message processReceived(Message message) throws JMSException
   {
      // A null message, or a consumer closed meanwhile, yields null.
      if ( ! isClosing() && (message != null))
      {
         Message clientMessage = null;
         message.setConsumer(this);
         // The client gets a protected clone. The original goes to the unacknowledged queue when
         // needed and is released below.
         clientMessage = (Message)message.protectedClone();
         clientMessage.setConsumer(this);

         // In client acknowledge mode, in mode 1004 or in a transacted
         // session the consumed message is put in the unacknowledged
         // queue; the client receives a protected clone of it.
         if (acknowledgeMode == javax.jms.Session.CLIENT_ACKNOWLEDGE ||
             acknowledgeMode == 1004  ||
             session.getTransactedFlag())
         {
            // Unprotect the envelope of the client copy
            clientMessage.unprotectEnvelope();
            session.getUnacknowledgedQueue().addMessage(message);
         }

         // Acknowledgement order: deferred XA first, then transacted through the subclass, then
         // the session for every mode except CLIENT_ACKNOWLEDGE and 1004. Those two are left for
         // the client.
         if (session.isFromXASession() && session.isDeferredAckInXATxn())
         {
            // deferred acknowledgement in an XA transaction
            session.acknowledgePreviousAndQueue(message);
         }
         else if (session.getTransactedFlag())
         {
            acknowledge(message.getEnvelope());
         }
         else
         {
            if (acknowledgeMode != javax.jms.Session.CLIENT_ACKNOWLEDGE &&
                acknowledgeMode != 1004)
            {
               session.acknowledgePreviousAndQueue(message);
            }
         }
         // We're no longer using that ConsumerMessageQueue copy.
         release(message);
         return clientMessage;
      }
      else
      {
         return null;
      }
   }


   /**
    * Receive the next message produced for this message
    * consumer, or null, if the time out is elapsed.
    * The call also returns a null if this consumer is closed while
    * in the middle of waiting for a message.
    *
    * @exception javax.jms.JMSException
    *	NOTE Consumer or Session is closed, or the wait was interrupted.
    *
    * @param timeout the time out value, in milliseconds.
    *
    * @return the next message for this message consumer in the allocated
    *         time-out period, otherwise null if a message is not produced or
    *         this message consumer is closed.
    */

   public javax.jms.Message receive(long timeout) throws JMSException
   {
      if (isClosing() || session.isClosing())
         throw session.getClosedException();

      Message message = null;
      // synchronous delivery
      session.setDeliveryMode(Session.MODE_SYNC);

      // Acknowledge now the previous message
      session.acknowledgePreviousAndQueue(null);

      // Zero means no wait for delivery start has happened yet.
      long baseTime = 0;
      
      synchronized(closeLock) {
        while ( !deliveryStarted &&
                !isClosing() && 
                !session.isClosing()) {
          if (baseTime == 0) {
            baseTime = System.currentTimeMillis();
          }
          try {
            // A timeout of 0 waits until notified, and the elapsed-time checks below are skipped.
            // A negative timeout makes wait throw IllegalArgumentException.
            closeLock.wait(timeout);
            // For example, with a timeout of 500 and a wake-up after 600 ms, the call returns
            // null.
            if ((timeout > 0) && ((System.currentTimeMillis() - baseTime) > timeout))
               return null;
          }
          catch (InterruptedException e) {
             throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"),"-24",e);
          }
        }

        if (isClosing() || session.isClosing()) {
           return null;
        }

      }
      
      if ((baseTime > 0) && (timeout > 0)) {
         // Only the time left goes to the queue. For example, a timeout of 1000 after 300 ms
         // waiting for delivery start leaves 700.
         timeout = timeout - (System.currentTimeMillis() - baseTime);
         if (timeout <= 0)
            return null;
      }
      
      message = getReceivedMessagesQueue().nextMessage(timeout);
      
      return processReceived(message);
   }

   public javax.jms.Message receiveNoWait() throws JMSException
   {
      if (isClosing() || session.isClosing())
         throw session.getClosedException();

      // synchronous delivery
      session.setDeliveryMode(Session.MODE_SYNC);

      // Acknowledge now the previous message
      session.acknowledgePreviousAndQueue(null);

      synchronized(closeLock)
      {
         // Never waits: if delivery has not started or a close is under way, it returns null at
         // once.
         if (!deliveryStarted || isClosing() || session.isClosing())
         {
            return null;
         }
      }
      Message message = getReceivedMessagesQueue().nextMessageIfAny();
      if (message == null)
      {
         return null;
      }
      return processReceived(message);
   }


   /**
    * Close this message consumer and release the resources
    * allocated for it.
    *
    * This call waits for the message being delivered by the session.
    *
    * Threads waiting in receive are woken up and return a null object.
    *
    * @exception javax.jms.JMSException
    *	NOTE JMS operation fails due to a JMS error.
    *
    * @see javax.jms.MessageConsumer
    **/
   public void close() throws JMSException
   {
      synchronized (closeLock)
      {
         // A repeated close still waits for the session's delivering message, so it never returns
         // while a delivery is in progress.
         if (isClosing() && !isClosePending())
         {
            // Already closed
            session.waitForDeliveringMessage();
            return;
         }

         closed = true;
         session.waitForDeliveringMessage();
         // Wakes threads blocked in receive, which then see the close and return null.
         closeLock.notifyAll();
         closeResources();
      }
   }

   /**
    * Like close, but it neither waits for the delivering message nor takes closeLock itself. The
    * caller must hold closeLock, or notifyAll throws IllegalMonitorStateException.
    */
   void markClosed() throws JMSException
   {
      if (isClosing() && !isClosePending())
      {
         // Already closed
         return;
      }

      closed = true;
      closeLock.notifyAll();

      closeResources();
   }

   abstract void closeResources() throws JMSException;

   Session getSessionInternal()
   {
      return session;
   }

   abstract void acknowledge(Envelope envelope) throws JMSException;

   /**
    * @suppress
    */
   public synchronized void acknowledge(Envelope envelope, long pTimeToLive) throws JMSException
   {
      try
      {
         // Modes not listed, such as SESSION_TRANSACTED, fall through and acknowledge nothing.
         // DUPS_OK passes true where the others pass false.
         switch(acknowledgeMode)
         {
            case javax.jms.Session.AUTO_ACKNOWLEDGE:
            case javax.jms.Session.CLIENT_ACKNOWLEDGE:
            case 1004:
                  session.getCurrentZSession().acknowledge(envelope, false, pTimeToLive);
               break;
            case javax.jms.Session.DUPS_OK_ACKNOWLEDGE:
               session.getCurrentZSession().acknowledge(envelope, true, pTimeToLive);
               break;
         }
      }
      catch (ESecurityPolicyViolation e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
      catch (ENetworkFailure e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
      catch (ETransactionFailure e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
      catch (EGeneralException e)
      {
               throw JMSExceptionUtil.createJMSException(e);
      }
   }

   /**
    * @suppress
    */
   public void acknowledge(Envelope envelope, progress.message.zclient.Session session) throws JMSException
   {
      try
      {
         switch(acknowledgeMode)
         {
            case javax.jms.Session.AUTO_ACKNOWLEDGE:
            case javax.jms.Session.CLIENT_ACKNOWLEDGE:
            case 1004:
                  session.acknowledge(envelope);
               break;
            case javax.jms.Session.DUPS_OK_ACKNOWLEDGE:
               session.acknowledge(envelope, true);
               break;
         }
      }
      catch (ESecurityPolicyViolation e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
      catch (ENetworkFailure e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
      catch (ETransactionFailure e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
      catch (EGeneralException e)
      {
               throw JMSExceptionUtil.createJMSException(e);
      }
   }


   /**
    * @suppress
    */
   public void release(Envelope envelope)
   {
      // Release is immediate for CLIENT_ACKNOWLEDGE, for 1004, and for transacted sessions.
      // zMessageHandler starts null and must be set before this runs.
      boolean immediate = ((acknowledgeMode == javax.jms.Session.CLIENT_ACKNOWLEDGE) ||
                           (acknowledgeMode == 1004) ||
                           (session.getTransactedFlag()));

      envelope.handlerDone(zMessageHandler.isGuaranteed(), immediate);
   }

   /**
    * @suppress
    */
   public void release(Message message)
   {
      release(message.getEnvelope());
   }

   public boolean isClosing()
   {
      return closed;
   }

   boolean isClosePending()
   {
      return closePending;
   }

   void startDeliveryInternal() throws JMSException
   {
      try
      {
        if (zConnection != null)
           zConnection.startDelivery();
      }
      catch (EUnusableConnection e)
      {
         throw JMSExceptionUtil.createJMSException(e);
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

      synchronized (closeLock)
      {
         // Set only after the connection has started. If startDelivery throws, waiting receivers
         // stay blocked.
         deliveryStarted = true;
         closeLock.notifyAll();
      }
   }

   void stopDeliveryInternal() throws JMSException
   {
      try
      {
        if (zConnection != null)
           zConnection.stopDelivery();
      }
      catch (EUnusableConnection e)
      {
         throw JMSExceptionUtil.createJMSException(e);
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
      // Cleared without the lock or a notify. A receive already past its wait goes on to the
      // queue.
      this.deliveryStarted = false;
   }

   /**
    * @suppress
    */
   public ConsumerMessageQueue getReceivedMessagesQueue()
   {
      return this.receivedQueue;
   }

   public void prependMsg(Message msg)
   {
      // Puts the message back at the head, so it is the next one taken.
      getReceivedMessagesQueue().prepend(msg);
   }

   /**
    * @suppress
    */
   Message createReadOnlyMessage(Envelope envelope) throws JMSException
   {
      Message message = Message.createMessage(envelope);
      message.setPropertiesReadOnly(true);
      message.setBodyReadOnly(true);
      return message;
   }

   /**
    * @suppress
    */
   public void bindSession(Session session) throws JMSException
   {
      // Rejects the call if either this consumer or the new session is closing. The acknowledge
      // mode and close lock then follow the new session.
      if (isClosing() || session.isClosing())
         throw connection.createClosedException();

      this.session = session;
      this.acknowledgeMode = this.session.getAcknowledgeMode();
      this.closeLock = session.getCloseLock();
   }

   /**
    * @suppress
    */
   public IMessageSelector getSelector()
   {
      return selector;
   }

   /**
    * @suppress
    */
   public MessageHandler getZmessageHandler()
   {
      return zMessageHandler;
   }

   /**
    * @suppress
    */
   public progress.message.zclient.Connection getZconnection()
   {
      return zConnection;
   }

   public Object clone()
   {
      try
      {
         // Shallow copy: the clone shares the received queue, the session and the close lock with
         // the original.
         return (MessageConsumer)super.clone();
      }
      catch (CloneNotSupportedException e)
      {
         // compiler should prevent this
         throw new InternalError(e.getMessage());
      }
   }
}
