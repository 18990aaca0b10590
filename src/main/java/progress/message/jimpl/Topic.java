package progress.message.jimpl;

import java.io.Serializable;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.Referenceable;

/**
 * A Topic object encapsulates a provider specific topic name.
 *
 * @see                javax.jms.Topic
 */

public class Topic extends progress.message.jclient.Topic implements javax.jms.Topic, Referenceable, Serializable
{
   protected String routingPrefix = null;
   protected String fullName = null;

   /**
    * Construct a Topic for given topic name.
    *
    * @param topicName the name of the topic, optionally prefixed with
    *        a routing name, for example
    *        routingName::topicName.
    *
    * @exception javax.jms.InvalidDestinationException
    *	NOTE the topicName used is not valid.
    */

   public Topic(String topicName) throws JMSException
   {
      this(topicName, false);
   }

   /**
    * A null topicName throws NullPointerException unless the check is skipped. TemporaryTopic
    * skips it for its generated names.
    */
   public Topic(String topicName, boolean skipReservedCheck) throws InvalidDestinationException
   {
      if (!skipReservedCheck)
      {
         // Validate the topic name and, if present, the routing prefix
         // before the last "::".
         int separatorIndex = topicName.lastIndexOf("::");
         if (separatorIndex == -1)
         {
            DestinationNames.validateTopicName(topicName);
            routingPrefix = null;
         }
         else
         {
            routingPrefix = topicName.substring(0, separatorIndex);
            DestinationNames.validateRoutingName(routingPrefix);
            DestinationNames.validateTopicName(topicName.substring(separatorIndex + 2));
         }
      }
      // The full name, prefix included, is what getTopicName and toString return.
      this.fullName = topicName;
   }

   /**
    * Return the name of this Topic object, with its routing prefix if it has one.
    */
   public String getTopicName() throws JMSException
   {
      return fullName;
   }

   /**
    * @return the routing prefix found when the name was validated, else null
    */
   String getRoutingPrefix()
   {
      // Null whenever the check was skipped, even if the name contains "::".
      return routingPrefix;
   }

   public String toString()
   {
      return fullName;
   }
}
