package progress.message.jclient;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

import org.junit.After;
import org.junit.Before;

import progress.message.stubbroker.StubBroker;

/** Starts the stand-in broker on a free loopback port before each test and stops it after. */
public abstract class BrokerCase
{
    /**
     * WAIT is in ms for a message that must arrive; NONE is in ms spent showing nothing arrives.
     */
    static final long WAIT = 5000;
    static final long NONE = 300;

    StubBroker broker;
    private final List<javax.jms.Connection> opened = new ArrayList<javax.jms.Connection>();

    @Before
    public void startBroker() throws Exception
    {
        // Port 0 asks for a free port; getPort reports the one bound.
        broker = new StubBroker(0, null);
        broker.start();
    }

    @After
    public void stopBroker()
    {
        // Each close failure is ignored so the rest still close and the broker always stops.
        for (javax.jms.Connection c : opened)
        {
            try
            {
                c.close();
            }
            catch (Exception e)
            {
            }
        }
        broker.stop();
    }

    String url()
    {
        return "tcp://127.0.0.1:" + broker.getPort();
    }

    /** A queue connection, not started, closed after the test. */
    javax.jms.QueueConnection queueConnection() throws JMSException
    {
        // These credentials must match the broker's; ConnectionTest relies on a wrong password
        // being refused.
        javax.jms.QueueConnection c = new QueueConnectionFactory(url(), "Administrator", "Administrator").createQueueConnection();
        opened.add(c);
        return c;
    }

    /** A topic connection, not started, closed after the test. */
    javax.jms.TopicConnection topicConnection() throws JMSException
    {
        javax.jms.TopicConnection c = new TopicConnectionFactory(url(), "Administrator", "Administrator").createTopicConnection();
        opened.add(c);
        return c;
    }

    static String text(javax.jms.Message m) throws JMSException
    {
        return m == null ? null : ((javax.jms.TextMessage) m).getText();
    }
}
