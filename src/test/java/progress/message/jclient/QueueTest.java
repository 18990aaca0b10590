/*
 * Checks point-to-point behaviour on queue "Q": synchronous and listener receipt, priority order,
 * browsing, expiry, temporary reply queues, and closing a session. Before each test open() creates
 * the session and the shared sender p and starts the connection, so receivers created later get
 * messages at once.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.junit.Before;
import org.junit.Test;

public class QueueTest extends BrokerCase
{
    QueueSession s;
    Queue q;
    QueueSender p;

    @Before
    public void open() throws Exception
    {
        QueueConnection qc = queueConnection();
        s = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        q = s.createQueue("Q");
        p = s.createSender(q);
        qc.start();
    }

    void send(String... texts) throws Exception
    {
        for (String t : texts)
            p.send(s.createTextMessage(t));
    }

    @Test
    public void sendAndReceiveSynchronously() throws Exception
    {
        QueueReceiver r = s.createReceiver(q);
        // receiveNoWait returns null while the queue is empty.
        assertNull(r.receiveNoWait());
        send("a", "b");
        // receive() with no timeout blocks until "a" arrives.
        Message a = r.receive();
        assertEquals("a", text(a));
        // The send used no delivery mode, so it carries the JMS default, persistent.
        assertEquals(DeliveryMode.PERSISTENT, a.getJMSDeliveryMode());
        assertEquals("b", text(r.receive(WAIT)));
        assertNull(r.receive(NONE));
        assertNull(r.receiveNoWait());
    }

    @Test
    public void closingASessionClosesItsReceivers() throws Exception
    {
        QueueConnection qc = queueConnection();
        QueueSession other = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        // This listener discards what it gets; once its session is closed it must no longer take
        // messages, so "a" reaches the other receiver.
        other.createReceiver(q).setMessageListener(m -> { });
        qc.start();
        other.close();
        send("a");
        assertEquals("a", text(s.createReceiver(q).receive(WAIT)));
    }

    @Test
    public void listenerReceivesAsynchronously() throws Exception
    {
        final LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
        s.createReceiver(q).setMessageListener(m -> got.add(m));
        send("a", "b");
        assertEquals("a", text(got.poll(WAIT, TimeUnit.MILLISECONDS)));
        assertEquals("b", text(got.poll(WAIT, TimeUnit.MILLISECONDS)));
    }

    @Test
    public void higherPriorityIsReceivedFirst() throws Exception
    {
        int[] priorities = { 1, 9, 4 };
        for (int i = 0; i < priorities.length; i++)
            p.send(s.createTextMessage("p" + priorities[i]), DeliveryMode.PERSISTENT, priorities[i], 0);
        QueueReceiver r = s.createReceiver(q);
        // Sent as 1, 9, 4 and created after all three are queued, the receiver must get them
        // highest priority first: p9, p4, p1.
        assertEquals("p9", text(r.receive(WAIT)));
        assertEquals("p4", text(r.receive(WAIT)));
        assertEquals("p1", text(r.receive(WAIT)));
    }

    @Test
    public void browseShowsWithoutConsuming() throws Exception
    {
        send("a", "b");
        Enumeration<?> e = s.createBrowser(q).getEnumeration();
        assertEquals("a", text((Message) e.nextElement()));
        assertEquals("b", text((Message) e.nextElement()));
        assertFalse(e.hasMoreElements());
        // Browsing consumed nothing, so "a" is still first for a receiver.
        assertEquals("a", text(s.createReceiver(q).receive(WAIT)));
    }

    @Test
    public void expiredMessageIsNotDelivered() throws Exception
    {
        // 100 ms to live and a 200 ms sleep make "short" expire before any receiver exists; "long"
        // has 60 s.
        p.send(s.createTextMessage("short"), DeliveryMode.NON_PERSISTENT, 4, 100);
        p.send(s.createTextMessage("long"), DeliveryMode.NON_PERSISTENT, 4, 60000);
        Thread.sleep(200);
        QueueReceiver r = s.createReceiver(q);
        assertEquals("long", text(r.receive(WAIT)));
        assertNull(r.receive(NONE));
    }

    @Test
    public void temporaryQueueCarriesReply() throws Exception
    {
        TemporaryQueue replies = s.createTemporaryQueue();
        Message request = s.createTextMessage("ping");
        request.setJMSReplyTo(replies);
        p.send(request);
        Message got = s.createReceiver(q).receive(WAIT);
        // The reply goes to the queue read from the request's JMSReplyTo, the temporary queue.
        s.createSender((Queue) got.getJMSReplyTo()).send(s.createTextMessage("pong"));
        assertEquals("pong", text(s.createReceiver(replies).receive(WAIT)));
    }
}
