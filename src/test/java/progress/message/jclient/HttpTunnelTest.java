package progress.message.jclient;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Before;
import org.junit.Test;

/** The jobs over an http:// broker URL, through the client's HTTP tunnel. */
public class HttpTunnelTest extends BrokerCase
{
    @Before
    public void startHttp() throws Exception
    {
        broker.startHttp(0);
    }

    String url()
    {
        // The port comes from getHttpPort after startHttp(0), not a fixed number.
        return "http://127.0.0.1:" + broker.getHttpPort();
    }

    @Test(timeout = 60000)
    public void queueAndTopicTrafficGoesThroughTheTunnel() throws Exception
    {
        // A 100000-character body exercises a message much larger than the short ones around it.
        char[] big = new char[100000];
        Arrays.fill(big, 'x');
        QueueConnection qc = queueConnection();
        qc.start();
        QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender p = qs.createSender(qs.createQueue("H"));
        QueueReceiver r = qs.createReceiver(qs.createQueue("H"));
        // "a", the big text and "b" are sent in that order and must come back in the same order.
        for (String t : new String[] { "a", new String(big), "b" })
            p.send(qs.createTextMessage(t));
        assertEquals("a", text(r.receive(WAIT)));
        assertEquals(new String(big), text(r.receive(WAIT)));
        assertEquals("b", text(r.receive(WAIT)));

        TopicConnection tc = topicConnection();
        tc.start();
        TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber sub = ts.createSubscriber(ts.createTopic("HT"));
        ts.createPublisher(ts.createTopic("HT")).publish(ts.createTextMessage("t"));
        assertEquals("t", text(sub.receive(WAIT)));

        // Both closes together must finish within WAIT ms, so a tunnel that blocks on close fails
        // the test.
        long start = System.currentTimeMillis();
        qc.close();
        tc.close();
        assertTrue(System.currentTimeMillis() - start < WAIT);
    }

    @Test(timeout = 60000)
    public void brokerDropReachesTheExceptionListener() throws Exception
    {
        final CountDownLatch told = new CountDownLatch(1);
        // The connection is not kept; only the latch records that the listener ran after the
        // broker dropped its sockets.
        queueConnection().setExceptionListener(e -> told.countDown());
        broker.dropConnections();
        assertTrue(told.await(WAIT, TimeUnit.MILLISECONDS));
    }
}
