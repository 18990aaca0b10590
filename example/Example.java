/*
 * Sends one text message through a JMS queue and one through a topic on the broker at the given
 * URL, receives each back and prints its text. The queue connection is closed before the topic
 * connection opens, so the two exchanges run one after the other.
 */
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;

/**
 * Sends and receives on a queue, then publishes and subscribes on a topic,
 * printing what it receives. Argument: the broker URL (default
 * tcp://127.0.0.1:2506, where the stand-in broker listens).
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        String url = args.length > 0 ? args[0] : "tcp://127.0.0.1:2506";

        QueueConnection qc = new QueueConnectionFactory(url, "Administrator", "Administrator").createQueueConnection();
        QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = qs.createQueue("SampleQ1");
        // The message is sent before any receiver exists; the queue holds it until a receiver
        // takes it.
        qs.createSender(queue).send(qs.createTextMessage("Hello, queue"));
        MessageConsumer receiver = qs.createReceiver(queue);
        // Messages are delivered to receivers only after the connection is started.
        qc.start();
        // Waits up to 5000 ms; on timeout receive returns null, which print shows as "nothing".
        print("queue", receiver.receive(5000));
        qc.close();

        TopicConnection tc = new TopicConnectionFactory(url, "Administrator", "Administrator").createTopicConnection();
        TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = ts.createTopic("sample.news");
        // Subscribes before publishing, because a non-durable subscriber gets only messages
        // published after it subscribes.
        TopicSubscriber subscriber = ts.createSubscriber(topic);
        tc.start();
        ts.createPublisher(topic).publish(ts.createTextMessage("Hello, topic"));
        print("topic", subscriber.receive(5000));
        tc.close();
    }

    private static void print(String from, Message m) throws Exception
    {
        System.out.println("Received from the " + from + ": "
                           + (m == null ? "nothing" : ((TextMessage) m).getText()));
    }
}
