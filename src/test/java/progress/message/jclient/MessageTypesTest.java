/*
 * Checks that each JMS message type keeps its body and headers when sent over a queue and received
 * back. A started session is opened before each test, and roundTrip sends on queue "M" and returns
 * what a new receiver gets within WAIT.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;

import org.junit.Before;
import org.junit.Test;

public class MessageTypesTest extends BrokerCase
{
    QueueSession s;

    @Before
    public void open() throws Exception
    {
        QueueConnection qc = queueConnection();
        qc.start();
        s = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /** Sends the message over a queue and returns what arrives. */
    @SuppressWarnings("unchecked")
    <M extends Message> M roundTrip(M m) throws Exception
    {
        Queue q = s.createQueue("M");
        s.createSender(q).send(m);
        // The unchecked cast hands back the caller's message type; if nothing arrives the result
        // is null and the test's next call fails.
        return (M) s.createReceiver(q).receive(WAIT);
    }

    @Test
    public void text() throws Exception
    {
        // The accented character checks that non-ASCII text is carried intact.
        assertEquals("h\u00e9llo", text(roundTrip(s.createTextMessage("h\u00e9llo"))));
    }

    @Test
    public void bytes() throws Exception
    {
        BytesMessage m = s.createBytesMessage();
        m.writeBytes(new byte[] { 1, 2, 3 });
        m.writeInt(42);
        m = roundTrip(m);
        byte[] b = new byte[3];
        // readBytes returns how many bytes it read, here 3, the array's length, leaving the int to
        // be read next.
        assertEquals(3, m.readBytes(b));
        assertArrayEquals(new byte[] { 1, 2, 3 }, b);
        assertEquals(42, m.readInt());
    }

    @Test
    public void map() throws Exception
    {
        MapMessage m = s.createMapMessage();
        m.setString("s", "v");
        m.setInt("i", 7);
        m.setDouble("d", 1.5);
        m = roundTrip(m);
        assertEquals("v", m.getString("s"));
        assertEquals(7, m.getInt("i"));
        // A delta of 0 demands exact equality, which holds because 1.5 is exact in binary.
        assertEquals(1.5, m.getDouble("d"), 0);
    }

    @Test
    public void object() throws Exception
    {
        // ArrayList is serializable; equals compares the lists element by element, so the
        // deserialized copy matches.
        ObjectMessage m = roundTrip(s.createObjectMessage(new java.util.ArrayList<String>(Arrays.asList("x", "y"))));
        assertEquals(Arrays.asList("x", "y"), m.getObject());
    }

    @Test
    public void stream() throws Exception
    {
        StreamMessage m = s.createStreamMessage();
        m.writeString("s");
        m.writeLong(9L);
        m.writeBoolean(true);
        m = roundTrip(m);
        // Stream values must be read back in the order written: string, long, boolean.
        assertEquals("s", m.readString());
        assertEquals(9L, m.readLong());
        assertTrue(m.readBoolean());
    }

    @Test
    public void plainMessageWithProperties() throws Exception
    {
        Message m = s.createMessage();
        m.setStringProperty("s", "v");
        m.setIntProperty("i", 3);
        m.setBooleanProperty("b", true);
        // The correlation ID checks that a header, not only properties, survives the trip.
        m.setJMSCorrelationID("corr");
        m = roundTrip(m);
        assertEquals("v", m.getStringProperty("s"));
        assertEquals(3, m.getIntProperty("i"));
        assertTrue(m.getBooleanProperty("b"));
        assertEquals("corr", m.getJMSCorrelationID());
    }
}
