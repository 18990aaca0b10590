/*
 * Builds a ConnectionConsumer over the given pool, then opens its receiving side: a QueueReceiver
 * on the queue, a TopicSubscriber, or a DurableSubscriber when a subscription name is given. The
 * consumer is returned only after opening succeeds; if opening throws, the exception propagates
 * and nothing is returned. maxMessages is not passed on.
 */
package progress.message.jimpl.aspi;

import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import progress.message.jimpl.ICCFactory;
import progress.message.jimpl.QueueConnection;
import progress.message.jimpl.TopicConnection;

/**
 * Creates the connection consumers of a queue or topic connection, which load this class by name.
 * A consumer hands each ServerSession one message per start, so it never assigns more than
 * maxMessages (at least 1) to a session at one time.
 */
public class CCFactory implements ICCFactory
{
    public javax.jms.ConnectionConsumer createConnectionConsumer(QueueConnection connection, javax.jms.Queue queue,
                                                                 String messageSelector, ServerSessionPool sessionPool,
                                                                 int maxMessages) throws JMSException
    {
        // Construction and opening are separate steps because the receiver is created with this
        // consumer as its message handler, and messages may arrive before the receiver's
        // constructor returns.
        ConnectionConsumer consumer = new ConnectionConsumer(sessionPool);
        consumer.openReceiver(connection, queue, messageSelector);
        return consumer;
    }

    public javax.jms.ConnectionConsumer createConnectionConsumer(TopicConnection connection, javax.jms.Topic topic,
                                                                 String messageSelector, ServerSessionPool sessionPool,
                                                                 int maxMessages) throws JMSException
    {
        ConnectionConsumer consumer = new ConnectionConsumer(sessionPool);
        // A null subscription name makes openSubscriber create a non-durable TopicSubscriber.
        consumer.openSubscriber(connection, topic, null, messageSelector);
        return consumer;
    }

    public javax.jms.ConnectionConsumer createDurableConnectionConsumer(TopicConnection connection,
                                                                        javax.jms.Topic topic,
                                                                        String subscriptionName,
                                                                        String messageSelector,
                                                                        ServerSessionPool sessionPool,
                                                                        int maxMessages) throws JMSException
    {
        ConnectionConsumer consumer = new ConnectionConsumer(sessionPool);
        // A non-null subscriptionName makes openSubscriber create a DurableSubscriber.
        consumer.openSubscriber(connection, topic, subscriptionName, messageSelector);
        return consumer;
    }
}
