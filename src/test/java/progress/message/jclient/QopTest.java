/*
 * Sets protection levels at the broker for topic "T" and for "$Q.Q", the name under which queue
 * "Q" is checked. Before each test it sends texts through them and then asks the broker, through
 * securitySeen, which level each message arrived with. A second test uses the per-message
 * encryption property on a topic with no level set.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Before;
import org.junit.Test;

/** Message protection: the stand-in broker with protected subjects. */
public class QopTest extends BrokerCase
{
    /**
     * 20000 characters: new char[] is all '\0', and replace turns each into 'x'.
     */
    static final String LONG = new String(new char[20000]).replace('\0', 'x');

    @Before
    public void protect()
    {
        broker.setQop("T", 2);
        broker.setQop("$Q.Q", 3);
    }

    TopicSession topicSession() throws Exception
    {
        TopicConnection tc = topicConnection();
        tc.start();
        return tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /** Sends "a", "b" and a long text; they arrive intact and in order. */
    void carry(Session s, MessageProducer p, MessageConsumer c) throws Exception
    {
        // Two short texts and a long one, checked for content and order.
        String[] texts = { "a", "b", LONG };
        for (String t : texts)
            p.send(s.createTextMessage(t));
        for (String t : texts)
            assertEquals(t, text(c.receive(WAIT)));
    }

    @Test
    public void protectedTopicAndQueueCarryTextsProtectedAfterTheFirst() throws Exception
    {
        TopicSession ts = topicSession();
        Topic t = ts.createTopic("T");
        carry(ts, ts.createPublisher(t), ts.createSubscriber(t));
        // The broker expects level 0 for the first text and the configured level 2 for the two
        // after it.
        assertEquals(Arrays.asList(0, 2, 2), broker.securitySeen("T"));

        QueueConnection qc = queueConnection();
        qc.start();
        QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = qs.createQueue("Q");
        carry(qs, qs.createSender(q), qs.createReceiver(q));
        assertEquals(Arrays.asList(0, 3, 3), broker.securitySeen("$Q.Q"));
    }

    @Test
    public void perMessageEncryptionOnAnUnlistedTopic() throws Exception
    {
        TopicSession s = topicSession();
        TopicSubscriber sub = s.createSubscriber(s.createTopic("U"));
        TextMessage m = s.createTextMessage("secret");
        // The topic "U" has no level set, so any protection comes only from this property.
        m.setBooleanProperty("JMS_SonicMQ_perMessageEncryption", true);
        s.createPublisher(s.createTopic("U")).publish(m);
        assertEquals("secret", text(sub.receive(WAIT)));
        // Only one message went out, so one level is recorded.
        assertEquals(Arrays.asList(6), broker.securitySeen("U"));
    }
}
