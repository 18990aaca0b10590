package progress.message.jclient;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * A topic, named by its topic name, optionally prefixed with a routing
 * name, as in routingName::topicName.
 *
 * @see javax.jms.Topic
 */
public class Topic implements javax.jms.Topic, Referenceable, Serializable
{
    private String topicName;

    /**
     * For subclasses that keep the name themselves and override getTopicName.
     */
    protected Topic()
    {
    }

    public Topic(String topicName)
    {
        this.topicName = topicName;
    }

    public String getTopicName() throws JMSException
    {
        return topicName;
    }

    public String toString()
    {
        return topicName;
    }

    /**
     * The reference holds the class name and the topic name under "topicName".
     */
    public Reference getReference() throws NamingException
    {
        try
        {
            return new Reference(getClass().getName(), new StringRefAddr("topicName", getTopicName()));
        }
        catch (JMSException e)
        {
            NamingException ne = new NamingException(e.getMessage());
            ne.setRootCause(e);
            throw ne;
        }
    }
}
