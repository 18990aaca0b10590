package progress.message.jclient;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.junit.After;
import org.junit.Test;

import progress.message.stubbroker.StubBroker;

/** Broker lists, redirects and fault tolerant connections across drops. */
public class FaultToleranceTest extends BrokerCase
{
    private StubBroker other;
    private final List<QueueConnection> mine = new ArrayList<QueueConnection>();

    @After
    public void closeMine()
    {
        for (QueueConnection c : mine)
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

    /** Sends the text through a queue of the connection and returns what came back. */
    private static String roundTrip(QueueConnection c, String text) throws JMSException
    {
        QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("ft.roundTrip");
        s.createSender(q).send(s.createTextMessage(text));
        c.start();
        String got = text(s.createReceiver(q).receive(WAIT));
        s.close();
        return got;
    }

    @Test
    public void brokerListEndsOnTheLiveBroker() throws Exception
    {
        ServerSocket s = new ServerSocket(0);
        String dead = "tcp://127.0.0.1:" + s.getLocalPort();
        s.close();
        QueueConnectionFactory f = factory(url(), false);
        f.setBrokerList(dead + "," + url());
        QueueConnection c = open(f);
        assertEquals(url(), ((Connection) c).getBrokerURL());
        assertEquals("listed", roundTrip(c, "listed"));
    }

    @Test
    public void redirectedClientsWorkOnTheNewBroker() throws Exception
    {
        StubBroker b = other();
        broker.setRedirect(url(b));
        for (boolean faultTolerant : new boolean[] { false, true })
        {
            QueueConnection c = open(factory(url(), faultTolerant));
            assertEquals(url(b), ((Connection) c).getBrokerURL());
            assertEquals("redirected " + faultTolerant, roundTrip(c, "redirected " + faultTolerant));
        }
    }
}
