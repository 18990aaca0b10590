/*
 * Tests that the JMS client keeps working when its broker link fails. A broker list skips an
 * address with nothing listening, a redirect moves clients to a second broker, and a fault
 * tolerant connection reconnects without losing, repeating or reporting messages unless its
 * reconnect timeout runs out. The StubBroker controls setAccepting, dropConnections,
 * dropBeforeNextAck, setRedirect and setBackup stage each failure before the client's next call.
 * Connections opened through open() are recorded in a list so the @After method closes them and
 * then stops the optional second broker.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.After;
import org.junit.Test;

import progress.message.stubbroker.StubBroker;

/** Broker lists, redirects and fault tolerant connections across drops. */
public class FaultToleranceTest extends BrokerCase
{
    /**
     * Second broker, null unless other() ran in this test; closeMine stops it after the
     * connections are closed.
     */
    private StubBroker other;
    /**
     * Connections to close after the test; open() adds to it, and the durable subscriber test adds
     * its topic connection by hand.
     */
    private final List<javax.jms.Connection> mine = new ArrayList<javax.jms.Connection>();

    @After
    public void closeMine()
    {
        // Close failures are swallowed so one bad close does not keep the remaining connections
        // from closing or the second broker from stopping.
        for (javax.jms.Connection c : mine)
        {
            try
            {
                c.close();
            }
            catch (Exception e)
            {
            }
        }
        if (other != null)
            other.stop();
    }

    /** A second broker, stopped after the test. */
    private StubBroker other() throws Exception
    {
        // Asks for port 0, and url(b) then builds the address from getPort(), so tests never
        // hard-code a port.
        other = new StubBroker(0, null);
        other.start();
        return other;
    }

    private static String url(StubBroker b)
    {
        return "tcp://127.0.0.1:" + b.getPort();
    }

    private QueueConnectionFactory factory(String brokerURL, boolean faultTolerant)
    {
        QueueConnectionFactory f = new QueueConnectionFactory(brokerURL, "Administrator", "Administrator");
        f.setFaultTolerant(faultTolerant);
        return f;
    }

    /** A connection of the factory, closed after the test. */
    private QueueConnection open(QueueConnectionFactory f) throws JMSException
    {
        QueueConnection c = f.createQueueConnection();
        mine.add(c);
        return c;
    }

    /** A fault tolerant connection to the test's broker that tries to reconnect for the seconds given. */
    private QueueConnection faultTolerant(int seconds) throws JMSException
    {
        QueueConnectionFactory f = factory(url(), true);
        // The reconnect timeout is given in seconds, so 5 lets a one-second outage pass and 2
        // makes a lasting outage fail after about two seconds.
        f.setFailoverReconnectTimeout(seconds);
        return open(f);
    }

    /** Sends the text through a queue of the connection and returns what came back. */
    private static String roundTrip(QueueConnection c, String text) throws JMSException
    {
        QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("ft.roundTrip");
        // Sending needs no started connection; start() must come before receive, or delivery would
        // not begin and receive would return null after WAIT.
        s.createSender(q).send(s.createTextMessage(text));
        c.start();
        String got = text(s.createReceiver(q).receive(WAIT));
        s.close();
        return got;
    }

    /** Drops the broker's sockets and gives the clients time to see it. */
    private static void drop(StubBroker b) throws InterruptedException
    {
        b.dropConnections();
        // The fixed one-second sleep is the only wait that lets the client notice the drop before
        // the test's next call.
        Thread.sleep(1000);
    }

    /** The exceptions the connection's ExceptionListener gets. */
    private static BlockingQueue<JMSException> told(QueueConnection c) throws JMSException
    {
        BlockingQueue<JMSException> told = new LinkedBlockingQueue<JMSException>();
        // Every exception the listener gets is queued, so a test can assert that a failover stayed
        // silent (empty) or was reported exactly once.
        c.setExceptionListener(told::add);
        return told;
    }

    @Test
    public void brokerListEndsOnTheLiveBroker() throws Exception
    {
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the first list entry cannot be connected to.
        ServerSocket s = new ServerSocket(0);
        String dead = "tcp://127.0.0.1:" + s.getLocalPort();
        s.close();
        QueueConnectionFactory f = factory(url(), false);
        // The dead address comes first, so the connection only succeeds by moving on to the
        // second, live entry.
        f.setBrokerList(dead + "," + url());
        QueueConnection c = open(f);
        // The cast to this package's Connection class exposes getBrokerURL, showing which list
        // entry the client ended on.
        assertEquals(url(), ((Connection) c).getBrokerURL());
        assertEquals("listed", roundTrip(c, "listed"));
    }

    @Test
    public void redirectedClientsWorkOnTheNewBroker() throws Exception
    {
        StubBroker b = other();
        broker.setRedirect(url(b));
        // Runs the same checks for a plain factory and a fault tolerant one, since both must
        // follow the broker's redirect.
        for (boolean faultTolerant : new boolean[] { false, true })
        {
            // the plain case: a factory with no setting besides its URL and user
            QueueConnection c = open(faultTolerant ? factory(url(), true)
                                     : new QueueConnectionFactory(url(), "Administrator", "Administrator"));
            assertEquals(url(b), ((Connection) c).getBrokerURL());
            assertEquals("redirected " + faultTolerant, roundTrip(c, "redirected " + faultTolerant));
        }
    }

    @Test
    public void redirectedFaultTolerantClientSurvivesADrop() throws Exception
    {
        StubBroker b = other();
        broker.setRedirect(url(b));
        QueueConnection c = faultTolerant(5);
        BlockingQueue<JMSException> told = told(c);
        // b refuses new connections during drop's one-second sleep and then accepts again; the
        // 5-second timeout covers that gap only if the connection made after the redirect kept it.
        b.setAccepting(false);
        drop(b);   // away for a second: the connection made after the redirect keeps the timeout
        b.setAccepting(true);
        assertEquals("after", roundTrip(c, "after"));
        assertTrue(told.isEmpty());
    }

    @Test
    public void connectionSurvivesADropWithoutLosingOrRepeatingMessages() throws Exception
    {
        QueueConnection c = faultTolerant(5);
        BlockingQueue<JMSException> told = told(c);
        QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("ft.prefetch");
        QueueSender p = s.createSender(q);
        p.send(s.createTextMessage("1"));
        p.send(s.createTextMessage("2"));
        QueueReceiver r = s.createReceiver(q);
        c.start();
        assertEquals("1", text(r.receive(WAIT)));
        // Pausing NONE ms lets "2" be pushed into the client's prefetch before the drop, so the
        // test checks a prefetched message is delivered once, not lost or repeated.
        Thread.sleep(NONE);   // "2" reaches the client's prefetch
        broker.setAccepting(false);
        drop(broker);
        broker.setAccepting(true);
        assertEquals("2", text(r.receive(WAIT)));
        p.send(s.createTextMessage("3"));
        assertEquals("3", text(r.receive(WAIT)));
        // Nothing further may arrive: a redelivered "2" or "3" after reconnecting would show up
        // here.
        assertNull(r.receive(NONE));
        assertTrue(told.isEmpty());
    }

    @Test
    public void brokerAwayPastTheReconnectTimeoutIsToldOnceAfterIt() throws Exception
    {
        QueueConnection c = faultTolerant(2);
        BlockingQueue<JMSException> told = told(c);
        QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender p = s.createSender(s.createQueue("ft.away"));
        // The broker stays closed to new connections for the rest of the test, so the reconnect
        // can only give up.
        broker.setAccepting(false);
        long dropped = System.currentTimeMillis();
        drop(broker);
        try
        {
            p.send(s.createTextMessage("meanwhile"));   // waits for the reconnect, which gives up
            fail("sent while the broker was away");
        }
        catch (JMSException expected)
        {
        }
        // The send may fail only after the 2-second timeout has run from the drop, not as soon as
        // the link is gone.
        assertTrue(System.currentTimeMillis() - dropped >= 2000);
        assertNotNull(told.poll(WAIT, TimeUnit.MILLISECONDS));
        // Polling with NONE after the first exception shows the listener was told only once.
        assertNull(told.poll(NONE, TimeUnit.MILLISECONDS));
    }

    @Test
    public void sendsCutBeforeTheirAckAreResolved() throws Exception
    {
        QueueConnection c = faultTolerant(5);
        BlockingQueue<JMSException> told = told(c);
        QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("ft.cut");
        QueueSender p = s.createSender(q);
        p.setDeliveryMode(DeliveryMode.PERSISTENT);
        // The broker cuts the link in place of the next ack; for this persistent send the client
        // must resolve the outcome after failover so the message is stored once.
        broker.dropBeforeNextAck();
        p.send(s.createTextMessage("cut"));   // taken, its ack lost: returns after the failover
        QueueReceiver r = s.createReceiver(q);
        c.start();
        assertEquals("cut", text(r.receive(WAIT)));
        // No second copy of "cut" is waiting.
        assertNull(r.receive(NONE));
        broker.dropBeforeNextAck();
        try
        {
            // Unlike the send, a lost reply to this request surfaces as a JMSException, yet the
            // connection stays usable and the listener is not told.
            s.createSender(q);   // a request whose reply is lost
            fail("a request cut by the drop succeeded");
        }
        catch (JMSException expected)
        {
        }
        p.send(s.createTextMessage("after"));
        assertEquals("after", text(r.receive(WAIT)));
        assertTrue(told.isEmpty());
    }

    /** Something that takes the test's broker away. */
    private interface Away
    {
        void run() throws Exception;
    }

    /** The connection, on the test's broker, ends on the other broker when that one goes away. */
    private void failsOverToTheOther(QueueConnectionFactory f, Away away) throws Exception
    {
        // Expects other() to have been called already, because the final check compares against
        // the field other.
        QueueConnection c = open(f);
        BlockingQueue<JMSException> told = told(c);
        assertEquals("on A", roundTrip(c, "on A"));
        away.run();
        // One second for the client to see the loss, so the next request runs over the reconnected
        // link.
        Thread.sleep(1000);   // the client sees it before the next request
        assertEquals("on B", roundTrip(c, "on B"));
        assertEquals(url(other), ((Connection) c).getBrokerURL());
        assertTrue(told.isEmpty());
    }

    @Test
    public void clientGoesToTheBackupTheBrokerNamed() throws Exception
    {
        broker.setBackup(url(other()));
        failsOverToTheOther(factory(url(), true), broker::stop);
    }

    @Test
    public void clientGoesOnDownItsBrokerList() throws Exception
    {
        QueueConnectionFactory f = factory(url(), true);
        // The list starts with the main broker, so losing it sends the client to the next entry.
        f.setBrokerList(url() + "," + url(other()));
        failsOverToTheOther(f, broker::stop);
    }

    @Test
    public void reconnectFollowsARedirect() throws Exception
    {
        String to = url(other());
        // The redirect is set before the drop, so the client's reconnect attempt is redirected to
        // the other broker.
        failsOverToTheOther(factory(url(), true), () -> {
            broker.setRedirect(to);
            broker.dropConnections();
        });
    }

    @Test
    public void durableSubscriberKeepsItsChannelAcrossDrops() throws Exception
    {
        TopicConnectionFactory f = new TopicConnectionFactory(url(), "Administrator", "Administrator");
        f.setFaultTolerant(true);
        TopicConnection c = f.createTopicConnection();
        mine.add(c);
        // A client ID must be set before creating a durable subscriber.
        c.setClientID("ft");
        TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic t = s.createTopic("ft.channels");
        // A plain subscriber is opened and closed on the same topic before publishing, so the
        // durable subscription is not the session's only subscription ever made.
        TopicSubscriber gone = s.createSubscriber(t);
        TopicSubscriber d = s.createDurableSubscriber(t, "keeps");
        gone.close();
        TopicPublisher p = s.createPublisher(t);
        c.start();
        // Two drops in a row, so the durable subscription must be restored by each reconnect, and
        // each time exactly one message arrives.
        for (int drop = 0; drop < 2; drop++)
        {
            drop(broker);
            p.publish(s.createTextMessage("after drop " + drop));
            assertEquals("after drop " + drop, text(d.receive(WAIT)));
            assertNull(d.receive(NONE));
        }
    }
}
