package progress.message.jclient;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * A queue, named by its queue name, optionally prefixed with a routing
 * name, as in routingName::queueName.
 *
 * @see javax.jms.Queue
 */
public class Queue implements javax.jms.Queue, Referenceable, Serializable
{
    private String queueName;

    /**
     * For subclasses that keep the name themselves and override getQueueName.
     */
    protected Queue()
    {
    }

    public Queue(String queueName)
    {
        this.queueName = queueName;
    }

    public String getQueueName() throws JMSException
    {
        return queueName;
    }

    /**
     * Returns the field, not getQueueName(), so it is null for a subclass built with the protected
     * constructor unless that subclass overrides it.
     */
    public String toString()
    {
        return queueName;
    }

    /**
     * The reference holds the class name and the queue name under "queueName".
     */
    public Reference getReference() throws NamingException
    {
        try
        {
            return new Reference(getClass().getName(), new StringRefAddr("queueName", getQueueName()));
        }
        catch (JMSException e)
        {
            // getQueueName() may throw in a subclass; the JMSException is kept as the root cause
            // for the naming caller.
            NamingException ne = new NamingException(e.getMessage());
            ne.setRootCause(e);
            throw ne;
        }
    }
}
