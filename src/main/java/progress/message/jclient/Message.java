package progress.message.jclient;

import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * A message: the JMS message plus acknowledge-and-forward and channels.
 */
public interface Message extends javax.jms.Message
{
    /**
     * Acknowledges this message and sends it on to the given queue, keeping its delivery mode,
     * priority and expiration. The message must come from a QueueReceiver of a session in
     * SINGLE_MESSAGE_ACKNOWLEDGE mode.
     */
    public void acknowledgeAndForward(Destination queue) throws JMSException;

    /**
     * As acknowledgeAndForward(Destination), with the given delivery mode, priority and time to
     * live in milliseconds.
     */
    public void acknowledgeAndForward(Destination queue, int deliveryMode, int priority, long ttl)
        throws JMSException;

    /** @return the channel of this message, or null */
    public Channel getChannel() throws JMSException;

    /** Sets the channel of this message. */
    public void setChannel(Channel channel) throws JMSException;

    /** Copies the channel of the given message into this one. */
    public void setChannel(Message message) throws JMSException;

    /** @return true if this message carries a channel */
    public boolean hasChannel() throws JMSException;
}
