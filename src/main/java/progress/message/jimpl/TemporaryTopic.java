package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.zclient.SessionConfig;

/**
 * A topic that lives as long as the connection that created it. The broker knows nothing of it:
 * its name is unique to the connection, and only that connection may subscribe to it.
 */
public class TemporaryTopic extends Topic implements javax.jms.TemporaryTopic
{
   private TopicConnection connection;
   private boolean deleted = false;

   public TemporaryTopic(TopicSession session) throws JMSException
   {
      // The name must exist before super() runs. The true flag skips the reserved-name checks,
      // which this generated name would not pass.
      super(createName(session.connection), true);
      this.connection = (TopicConnection) session.connection;
      // Registered by name so that isNotOwnedBy finds it on this connection.
      connection.addTemporaryTopic(getTopicName(), this);
   }

   /**
    * The name is the temporary topic prefix, then the broker id and a new connection id.
    */
   private static String createName(Connection connection) throws JMSException
   {
      try
      {
         // Each call takes a new connection id, so two topics of one connection never share a
         // name. For example, broker 7 and id 12 give the prefix followed by ".7.12".
         return SessionConfig.getDirectedSubjectPrefix("TemporaryTopics") + "." + connection.getBrokerID()
            + "." + connection.nextConnectionID();
      }
      catch (EGeneralException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   boolean isDeleted()
   {
      return deleted;
   }

   /**
    * Removes the topic from its connection; publishing to it is then refused.
    */
   public void delete() throws JMSException
   {
      // The flag is set before removal, so the topic counts as deleted even if removal throws.
      deleted = true;
      connection.removeTemporaryTopic(getTopicName());
   }

   /**
    * @return true if the named temporary topic was not created by the given connection
    */
   static boolean isNotOwnedBy(String topicName, TopicConnection connection)
   {
      // True for any name not registered on this connection, including a topic already deleted.
      return connection.getTemporaryTopic(topicName) == null;
   }
}
