package progress.message.jimpl;

/**
 * Implementation objects are not thread safe. The user must provide
 * synchronization.
 */
public abstract class MessageProducer implements javax.jms.MessageProducer
{
   /**
    * JMS priorities run from 0 to 9; this is the value a new producer starts with.
    */
   final static int DEFAULT_PRIORITY = 4;

   boolean closed;
   Session session;
   long timeToLive;
   int priority;
   int deliveryMode;
   boolean disableMessageId;
   boolean disableMessageTimestamp;
   protected boolean ackEnabled;

   public MessageProducer(Session session)
   {
      this.session = session;
      
      // Read once from the connection at construction and not refreshed. The session and its
      // connection must be non-null.
      ackEnabled = this.session.connection.isSecure();
      timeToLive = 0;
      // New producers default to persistent delivery, no expiry (time to live 0), and message IDs
      // and timestamps enabled.
      deliveryMode = javax.jms.DeliveryMode.PERSISTENT;
      priority = DEFAULT_PRIORITY;
      disableMessageId = false;
      disableMessageTimestamp = false;

      closed = false;
   }


   /**
    * Set the producer's disabled message identifier header status.
    *
    * @param        value the message identifier header setting:<br>
    *               <CODE>true</CODE> no message ID is requested<br>
    *               <CODE>false</CODE>	a message ID is requested.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- Producer or Session is closed.
    *
    * @see                javax.jms.MessageProducer#setDisableMessageID
    */
   public void setDisableMessageID(boolean value) throws javax.jms.JMSException
   {
      // Every accessor checks the producer and its session first, so a closed one throws the
      // session's closed exception.
      if (isProducerClosed() || session.isClosing())
         throw session.getClosedException();

      disableMessageId = value;
   }


   /**
    * @return The disabled message identifier header setting.
    */
   public boolean getDisableMessageID() throws javax.jms.JMSException
   {
      if (isProducerClosed() || session.isClosing())
         throw session.getClosedException();

      return disableMessageId;
   }


   /**
    * Set the producer to disable, if true, or enable, if
    * false, message timestamps.
    *
    * @param         value
    *                the message timestamp header request
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- Producer or Session is closed.
    *
    * @see javax.jms.MessageProducer#setDisableMessageTimestamp
    **/
   public void setDisableMessageTimestamp(boolean value) throws javax.jms.JMSException
   {
      if (isProducerClosed() || session.isClosing())
         throw session.getClosedException();

      disableMessageTimestamp = value;
   }


   /**
    * Get the producer's default setting of JMSTimestamp.
    *
    * @return        the timestamp header request
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- Producer or Session is closed.
    *
    * @see                javax.jms.MessageProducer#getDisableMessageTimestamp
    **/
   public boolean getDisableMessageTimestamp() throws javax.jms.JMSException
   {
      if (isProducerClosed() || session.isClosing())
         throw session.getClosedException();

      return disableMessageTimestamp;
   }


   /**
    * Set the producer's default message delivery mode.
    *
    * @param         value
    *                the message delivery mode: {@link javax.jms.DeliveryMode#PERSISTENT}, or
    *                {@link javax.jms.DeliveryMode#NON_PERSISTENT}.
    *
    * @exception javax.jms.JMSException
    *	NOTE Producer or Session is closed.
    *
    * @see                javax.jms.MessageProducer#setDeliveryMode
    **/
   public void setDeliveryMode(int value) throws javax.jms.JMSException
   {
      if (isProducerClosed() || session.isClosing())
         throw session.getClosedException();

      // The value is stored without checking it against the DeliveryMode constants.
      deliveryMode  = value;
   }


   /**
    * @return The message delivery mode value.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- Producer or Session is closed.
    *
    * @see                javax.jms.MessageProducer#getDeliveryMode
    **/
   public int getDeliveryMode() throws javax.jms.JMSException
   {
      if (isProducerClosed() || session.isClosing())
         throw session.getClosedException();

      return deliveryMode;
   }


   /**
    * Set the producer's default message priority level.
    *
    * @param         value
    *                the message priority level.
    *
    * @exception javax.jms.JMSException
    *    NOTE Producer or Session is closed.
    *
    * @see                javax.jms.MessageProducer#setPriority
    **/
   public void setPriority(int value) throws javax.jms.JMSException
   {
      if (isProducerClosed() || session.isClosing())
         throw session.getClosedException();

      // Any int is accepted; nothing limits it to the 0 to 9 range.
      priority = value;
   }


   /**
    * Get the producer's default message priority setting.
    *
    * @exception javax.jms.JMSException
    *    NOTE Producer or Session is closed.
    *
    * @see                javax.jms.MessageProducer#getPriority
    **/
   public int getPriority() throws javax.jms.JMSException
   {
      if (isProducerClosed() || session.isClosing())
         throw session.getClosedException();

      return priority;
   }


   /**
    * Set the default length of time in milliseconds for which a
    * produced message should last.
    *
    * @param         value
    *                the message time to live, in milliseconds.
    *
    * @exception javax.jms.JMSException
    *    NOTE Producer or Session is closed.
    *
    * @see                javax.jms.MessageProducer#setTimeToLive
    **/

   public void setTimeToLive(long value) throws javax.jms.JMSException
   {
      if (isProducerClosed() || session.isClosing())
         throw session.getClosedException();

      // 0 means the message never expires. Negative values are accepted as given.
      timeToLive	  = value; //  in milliseconds
   }


   /**
    * Get the default length of time in milliseconds for which a
    * produced message should last.
    *
    * @return the message time to live.
    *
    * @see                javax.jms.MessageProducer#getTimeToLive
    **/
   public long getTimeToLive() throws javax.jms.JMSException
   {
      if (isProducerClosed() || session.isClosing())
         throw session.getClosedException();

      return timeToLive;
   }


   /**
    * This implementation does nothing.
    *
    * @see                javax.jms.MessageProducer#close
    **/
   public void close() throws javax.jms.JMSException
   {
   }

   boolean isProducerClosed()
   {
      // Use for verification on close
      return closed;
   }
}
