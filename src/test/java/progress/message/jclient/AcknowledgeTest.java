/*
 * Checks that both a transacted rollback and a client-acknowledge recover redeliver unacknowledged
 * messages with the redelivered flag set. It also checks that a commit or an acknowledge then
 * leaves queue A empty for a new receiver.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.junit.Before;
import org.junit.Test;

public class AcknowledgeTest extends BrokerCase
{
    QueueConnection qc;
    Queue q;

    @Before
    public void open() throws Exception
    {
        qc = queueConnection();
        qc.start();
        // Queue A is created once in setup and shared by the sessions of each test.
        q = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createQueue("A");
    }

    /** Receives the next message, checks its text and redelivered flag. */
    static Message expect(QueueReceiver r, String text, boolean redelivered) throws Exception
    {
        Message m = r.receive(WAIT);
        assertEquals(text, text(m));
        assertEquals(redelivered, m.getJMSRedelivered());
        return m;
    }

    /** Nothing is left on the queue for a fresh receiver. */
    void assertEmpty() throws Exception
    {
        // A fresh receiver waits only NONE milliseconds, so a null result means no message was
        // left to deliver.
        assertNull(qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(q).receive(NONE));
    }

    @Test
    public void transactedRollbackRedeliversAndCommitDelivers() throws Exception
    {
        QueueSession ps = qc.createQueueSession(true, 0);
        QueueSession cs = qc.createQueueSession(true, 0);
        QueueSender p = ps.createSender(q);
        QueueReceiver r = cs.createReceiver(q);
        p.send(ps.createTextMessage("a"));
        p.send(ps.createTextMessage("b"));
        // Sends in a transacted session stay invisible until that session commits.
        assertNull(r.receive(NONE));
        ps.commit();
        expect(r, "a", false);
        // The rollback returns only "a". "b" was never received, so it later arrives as a first
        // delivery.
        cs.rollback();
        expect(r, "a", true);
        expect(r, "b", false);
        cs.commit();
        r.close();
        assertEmpty();
    }

    @Test
    public void clientAcknowledgeRecoverRedelivers() throws Exception
    {
        QueueSession cs = qc.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        QueueSender p = cs.createSender(q);
        p.send(cs.createTextMessage("a"));
        p.send(cs.createTextMessage("b"));
        QueueReceiver r = cs.createReceiver(q);
        expect(r, "a", false);
        expect(r, "b", false);
        // recover redelivers every message the session has not acknowledged, so both "a" and "b"
        // come back flagged.
        cs.recover();
        expect(r, "a", true);
        // In client acknowledge mode, acknowledging one message acknowledges every message the
        // session has consumed, which empties the queue.
        expect(r, "b", true).acknowledge();
        cs.close();
        assertEmpty();
    }
}
