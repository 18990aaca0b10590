/*
 * Checks connection consumers, where the provider takes a ServerSession from an
 * application-supplied pool, loads its session with messages and starts it. Pool runs each session
 * on a new thread and puts the ServerSession back in the pool once run returns. All of the pool's
 * sessions share one listener that appends message text to got, and tests drain got through take.
 * The XML and multipart tests check that these message types keep their type and content after a
 * send and receive on queue X.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Connection consumers with an application server's ServerSessionPool, and XML / multipart messages. */
public class ConnectionConsumerTest extends BrokerCase
{
    /** What the listeners of the pool's sessions received. */
    final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

    /** The application server's part: each ServerSession runs its session on a thread and then returns to the pool. */
    class Pool implements ServerSessionPool
    {
        /**
         * getServerSession blocks on this queue, so no more than size sessions are ever out of the
         * pool at once.
         */
        final BlockingQueue<ServerSession> free = new LinkedBlockingQueue<ServerSession>();

        Pool(javax.jms.Connection c, int size) throws JMSException
        {
            MessageListener listener = new MessageListener()
            {
                public void onMessage(javax.jms.Message m)
                {
                    try
                    {
                        // A failure is recorded as text, so the test sees a wrong value instead of
                        // timing out.
                        got.add(text(m));
                    }
                    catch (JMSException e)
                    {
                        got.add(e.toString());
                    }
                }
            };
            for (int i = 0; i < size; i++)
            {
                // The session kind follows the connection kind, so one pool class serves both
                // queue and topic consumers.
                final Session s = c instanceof QueueConnection
                    ? ((QueueConnection) c).createQueueSession(false, Session.AUTO_ACKNOWLEDGE)
                    : ((TopicConnection) c).createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                s.setMessageListener(listener);
                free.add(new ServerSession()
                {
                    public Session getSession()
                    {
                        return s;
                    }

                    public void start()
                    {
                        final ServerSession self = this;
                        new Thread()
                        {
                            public void run()
                            {
                                // run delivers the messages the provider loaded into this session
                                // to the shared listener.
                                s.run();
                                // The session goes back only after run returns, so it is never
                                // handed out while it is still delivering.
                                free.add(self);
                            }
                        }.start();
                    }
                });
            }
        }

        public ServerSession getServerSession() throws JMSException
        {
            try
            {
                return free.take();
            }
            catch (InterruptedException e)
            {
                // getServerSession may only throw JMSException, so an interrupted wait is turned
                // into one.
                throw new JMSException("interrupted");
            }
        }
    }

    List<String> take(int n) throws Exception
    {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < n; i++)
            l.add(got.poll(WAIT, TimeUnit.MILLISECONDS));
        // Two sessions deliver on separate threads in any order, so the texts are sorted before
        // they are compared.
        Collections.sort(l);
        return l;
    }

    @Test
    public void queueMessagesReachThePoolSessionsListener() throws Exception
    {
        QueueConnection qc = queueConnection();
        QueueSession s = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("CCQ");
        // With maxMessages 1, each ServerSession is loaded with at most one message at a time.
        javax.jms.ConnectionConsumer cc = qc.createConnectionConsumer(q, null, new Pool(qc, 2), 1);
        qc.start();
        for (String t : new String[] { "a", "b", "c", "d", "e" })
            s.createSender(q).send(s.createTextMessage(t));
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), take(5));
        // No further delivery may follow, which would be a duplicate.
        assertNull(got.poll(NONE, TimeUnit.MILLISECONDS));
        cc.close();
        // The queue is empty once the consumer is closed, so the pool consumed every message.
        assertNull(s.createReceiver(q).receive(NONE));
    }

    @Test
    public void durableConnectionConsumerGetsWhatWasPublished() throws Exception
    {
        TopicConnection tc = topicConnection();
        TopicSession s = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic t = s.createTopic("CCT");
        // The durable subscription exists before anything is published, so both messages are kept
        // for it.
        tc.createDurableConnectionConsumer(t, "ccdur", null, new Pool(tc, 2), 1);
        tc.start();
        s.createPublisher(t).publish(s.createTextMessage("x"));
        s.createPublisher(t).publish(s.createTextMessage("y"));
        assertEquals(Arrays.asList("x", "y"), take(2));
    }

    QueueSession queueSession() throws Exception
    {
        QueueConnection qc = queueConnection();
        qc.start();
        return qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    javax.jms.Message roundTrip(QueueSession s, javax.jms.Message m) throws Exception
    {
        Queue q = s.createQueue("X");
        s.createSender(q).send(m);
        return s.createReceiver(q).receive(WAIT);
    }

    @Test
    public void xmlMessageArrivesWithItsDocument() throws Exception
    {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = d.createElement("order");
        root.setAttribute("id", "7");
        root.appendChild(d.createTextNode("two pens"));
        d.appendChild(root);
        QueueSession s = queueSession();
        // createXMLMessage is not part of JMS, so the session is cast to the provider's own
        // Session type.
        XMLMessage sent = ((progress.message.jclient.Session) s).createXMLMessage(d);
        XMLMessage m = (XMLMessage) roundTrip(s, sent);
        // The text must match, and the document parsed back from it must keep the element,
        // attribute and text.
        assertEquals(sent.getText(), m.getText());
        Element got = m.getDocument().getDocumentElement();
        assertEquals("order", got.getTagName());
        assertEquals("7", got.getAttribute("id"));
        assertEquals("two pens", got.getTextContent());
    }

    @Test
    public void multipartMessageArrivesAsMultipart() throws Exception
    {
        QueueSession s = queueSession();
        MultipartMessage sent = ((progress.message.jclient.Session) s).createMultipartMessage();
        sent.setStringProperty("part", "one");
        javax.jms.Message m = roundTrip(s, sent);
        assertTrue(m instanceof MultipartMessage);
        assertEquals("one", m.getStringProperty("part"));
    }
}
