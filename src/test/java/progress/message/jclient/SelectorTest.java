/*
 * Tests message selectors end to end on queues, browsers and topic subscribers, and checks that a
 * malformed selector is refused. Before each test queue "SQ" gets m1 to m4 with int property n
 * equal to 1 to 4, and the connection is started only after sending. topicSession builds a factory
 * with setSelectorAtBroker, so each topic test runs once with client-side and once with
 * broker-side filtering. It records each connection so they are closed afterwards.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.jms.InvalidSelectorException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Selectors end to end: queue ones are evaluated by the broker, topic ones by the client or the broker. */
public class SelectorTest extends BrokerCase
{
    QueueSession s;
    Queue q;
    /**
     * Topic connections to close after each test.
     */
    final List<TopicConnection> topicConnections = new ArrayList<TopicConnection>();

    @Before
    public void open() throws Exception
    {
        QueueConnection qc = queueConnection();
        s = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        q = s.createQueue("SQ");
        QueueSender p = s.createSender(q);
        for (int n = 1; n <= 4; n++)
        {
            Message m = s.createTextMessage("m" + n);
            m.setIntProperty("n", n);
            p.send(m);
        }
        qc.start();
    }

    /** A topic session whose subscribers evaluate selectors on the client or at the broker. */
    TopicSession topicSession(boolean atBroker) throws Exception
    {
        TopicConnectionFactory f = new TopicConnectionFactory(url(), "Administrator", "Administrator");
        f.setSelectorAtBroker(atBroker);
        TopicConnection tc = f.createTopicConnection();
        topicConnections.add(tc);
        tc.start();
        return tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @After
    public void closeTopicConnections() throws Exception
    {
        for (TopicConnection tc : topicConnections)
            tc.close();
    }

    @Test
    public void queueReceiverTakesOnlyMatchingAndLeavesTheRest() throws Exception
    {
        // Only m3 and m4 satisfy n > 2; m1 and m2 stay on the queue for the plain receiver that
        // follows.
        QueueReceiver r = s.createReceiver(q, "n > 2");
        assertEquals("m3", text(r.receive(WAIT)));
        assertEquals("m4", text(r.receive(WAIT)));
        assertNull(r.receive(NONE));
        r.close();
        r = s.createReceiver(q);
        assertEquals("m1", text(r.receive(WAIT)));
        assertEquals("m2", text(r.receive(WAIT)));
    }

    @Test
    public void browserListsOnlyMatching() throws Exception
    {
        // Matches m2 and m4 only.
        Enumeration<?> e = s.createBrowser(q, "n = 2 OR n = 4").getEnumeration();
        assertEquals("m2", text((Message) e.nextElement()));
        assertEquals("m4", text((Message) e.nextElement()));
        assertFalse(e.hasMoreElements());
    }

    @Test
    public void topicSubscriberFiltersOnClientAndAtBroker() throws Exception
    {
        for (boolean atBroker : new boolean[] { false, true })
        {
            TopicSession ts = topicSession(atBroker);
            // The LIKE 'r%' pattern matches "red" and "rose" but not "blue"; noLocal is false, so
            // messages from this connection are delivered.
            TopicSubscriber sub = ts.createSubscriber(ts.createTopic("colors"), "color LIKE 'r%'", false);
            TopicPublisher p = ts.createPublisher(ts.createTopic("colors"));
            for (String c : new String[] { "red", "blue", "rose" })
            {
                Message m = ts.createTextMessage(c);
                m.setStringProperty("color", c);
                p.publish(m);
            }
            assertEquals("red", text(sub.receive(WAIT)));
            assertEquals("rose", text(sub.receive(WAIT)));
            assertNull(sub.receive(NONE));
            // Closed so the next pass starts with only a fresh subscriber on its own connection.
            sub.close();
        }
    }

    @Test
    public void malformedSelectorIsRefused() throws Exception
    {
        TopicSession client = topicSession(false);
        // This local variable hides the inherited broker field for the rest of the method.
        TopicSession broker = topicSession(true);
        String bad = "n > AND";
        // Cases 0 to 3: queue receiver, queue browser, client-evaluated subscriber,
        // broker-evaluated subscriber.
        for (int i = 0; i < 4; i++)
        {
            try
            {
                if (i == 0)
                    s.createReceiver(q, bad);
                else if (i == 1)
                    s.createBrowser(q, bad).getEnumeration();
                else
                    (i == 2 ? client : broker).createSubscriber(client.createTopic("T"), bad, false);
                fail("accepted selector, case " + i);
            }
            catch (InvalidSelectorException e)
            {
            }
        }
    }
}
