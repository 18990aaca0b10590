/*
 * Declares the three ways a queue or topic connection obtains a ConnectionConsumer: on a queue, on
 * a topic, or on a named durable topic subscription.
 */
package progress.message.jimpl;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * Creates connection consumers. The implementation is loaded by name.
 */
public interface ICCFactory
{
    /**
     * Messages received from the queue are handed to ServerSessions taken from sessionPool.
     */
    public ConnectionConsumer createConnectionConsumer(QueueConnection connection, javax.jms.Queue queue,
                                                       String messageSelector, ServerSessionPool sessionPool,
                                                       int maxMessages) throws JMSException;

    /**
     * The non-durable topic form; unlike the durable one below, it takes no subscription name.
     */
    public ConnectionConsumer createConnectionConsumer(TopicConnection connection, javax.jms.Topic topic,
                                                       String messageSelector, ServerSessionPool sessionPool,
                                                       int maxMessages) throws JMSException;

    /**
     * subscriptionName names the durable subscription the consumer receives from.
     */
    public ConnectionConsumer createDurableConnectionConsumer(TopicConnection connection, javax.jms.Topic topic,
                                                              String subscriptionName, String messageSelector,
                                                              ServerSessionPool sessionPool, int maxMessages)
        throws JMSException;
}
