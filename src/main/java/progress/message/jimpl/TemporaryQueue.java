package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.SessionConfig;

/**
 * A queue that lives as long as the connection that created it. It is registered with the
 * broker when it is created and deleted when the connection closes.
 */
public class TemporaryQueue extends Queue implements javax.jms.TemporaryQueue
{
   private QueueConnection connection;
   private boolean global;

   /**
    * Creates and registers a temporary queue. A global queue takes the given name as it is, so
    * other connections can name it; any other gets a serial of its connection appended.
    */
   public TemporaryQueue(QueueSession session, boolean global, String name) throws JMSException
   {
      // The name must exist before super() runs, hence the static helper. The session's connection
      // must be a QueueConnection.
      super(createName((QueueConnection) session.connection, global, name), true);
      this.connection = (QueueConnection) session.connection;
      this.global = global;
      // Registered under the full name, which is what notCreatedBy and deletion look up.
      connection.addTempQueue(getQueueName(), this);
   }

   private static String createName(QueueConnection connection, boolean global, String name)
   {
      // For example, the name "q" gives the prefix followed by ".q"; two global queues with one
      // name get the same full name.
      if (global)
         return SessionConfig.JMS_TEMPORARY_QUEUE_PREFIX + "." + name;
      // Incremented before it is read, so each call gets a new serial. For example, serial 3
      // becomes 4 and the name ends in ".q.4".
      connection.incrementTempQueueSerial();
      return SessionConfig.JMS_TEMPORARY_QUEUE_PREFIX + "." + name + "." + connection.getTempQueueSerial();
   }

   /**
    * @return true for a queue made by createGlobalTemporaryQueue
    */
   boolean isGlobal()
   {
      return global;
   }

   /**
    * Deletes the queue on the broker.
    */
   public void delete() throws JMSException
   {
      // Deleted by name through the connection that registered it.
      connection.deleteTempQueue(getQueueName());
   }

   /**
    * @return true if the named temporary queue was not created by the given connection
    */
   static boolean notCreatedBy(String queueName, QueueConnection connection)
   {
      // True for any name this connection did not register, whichever connection made it.
      return connection.getTempQueue(queueName) == null;
   }
}
