package progress.message.jimpl;

import java.io.Serializable;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.Referenceable;

/**
 * A Queue object encapsulates a provider specific queue name.
 *
 * @see                javax.jms.Queue
 */

public class Queue extends progress.message.jclient.Queue implements javax.jms.Queue, Referenceable, Serializable
{
   protected String queuePrefix = null;
   protected String fullName = null;

   /**
    * Construct a Queue for given Queue name.
    *
    * @param queueName the name of the queue, optionally prefixed with
    *        a routing name, for example
    *        routingName::queueName.
    *
    * @exception javax.jms.JMSException
    *	NOTE JMS operation fails due to a JMS error.
    *
    * @exception javax.jms.InvalidDestinationException
    *	NOTE the queueName used is not valid.
    */

   public Queue(String queueName) throws JMSException
   {
      this(queueName, false);
   }

   /**
    * With skipReservedCheck set, nothing is validated and queuePrefix stays null even if the name
    * holds "::".
    */
   public Queue(String queueName, boolean skipReservedCheck) throws InvalidDestinationException
   {
      if (!skipReservedCheck)
      {
         // Validate the queue name and, if present, the routing prefix
         // before the last "::".
         int separatorIndex = queueName.lastIndexOf("::");
         // The split uses the last "::". For example, "a::b::q" gives routing name "a::b" and
         // queue name "q". A null name throws NullPointerException here.
         if (separatorIndex == -1)
         {
            DestinationNames.validateQueueName(queueName);
            queuePrefix = null;
         }
         else
         {
            queuePrefix = queueName.substring(0, separatorIndex);
            DestinationNames.validateRoutingName(queuePrefix);
            DestinationNames.validateQueueName(queueName.substring(separatorIndex + 2));
         }
      }
      // The full name keeps any routing prefix.
      this.fullName = queueName;
   }

   /**
    * Return the fullName of a queue, which is equivalent to
    * queueName for non-routed destinations, but includes
    * the prefix for routed destinations.
    *
    * @suppress
    */
   public String getFullName()
   {
      return fullName;
   }

   /**
    * Return the name of this Queue object.
    *
    * @exception javax.jms.JMSException
    *    NOTE JMS operation fails due to a JMS error.
    *
    * @return the queue's name.
    **/
   public String getQueueName() throws JMSException
   {
      // Returns the full name, prefix included, not just the part after "::".
      return fullName;
   }

   /**
    * @suppress
    */
   String getPrefix() throws JMSException
   {
      return queuePrefix;
   }

   /**
    * @suppress
    */
   public String toString()
   {
      return fullName;
   }

   void setFullName(String fullName)
   {
      // queuePrefix is not re-derived, so it keeps whatever the constructor set.
      this.fullName = fullName;
   }
}
