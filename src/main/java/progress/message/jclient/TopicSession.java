package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A publish/subscribe session, with durable subscriptions whose messages expire.
 */
public interface TopicSession extends Session, javax.jms.TopicSession
{
    /**
     * Creates a durable subscriber whose stored messages live for messageExpiry milliseconds.
     */
    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name,
                                                             long messageExpiry) throws JMSException;

    /**
     * Creates a durable subscriber with a selector whose stored messages live for messageExpiry
     * milliseconds.
     */
    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name,
                                                             String messageSelector, boolean noLocal,
                                                             long messageExpiry) throws JMSException;

    /** Sets whether the durable subscriptions of this session keep strict message order. */
    public void setDurableMessageOrder(boolean order);

    /** @return the session's setting, or else the connection's */
    public boolean getDurableMessageOrder();

    /** Disables or enables flow control for the messages this session publishes. */
    public void setFlowControlDisabled(boolean disabled);
}
