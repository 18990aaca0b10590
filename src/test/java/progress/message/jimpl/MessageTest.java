/*
 * Exercises the client message classes directly, with no connection. Property tests check typed
 * conversions and the read-only flag. Body tests check the state machine in which a body is
 * write-only until reset and read-only after it. Map and text bodies are marshalled into an
 * envelope and read back by a message built from that envelope.
 */
package progress.message.jimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import org.junit.Test;

/** Message properties and bodies, without a broker. */
public class MessageTest
{
    @Test
    public void propertiesConvertAsJmsAllows() throws Exception
    {
        Message m = new Message();
        m.setIntProperty("i", 7);
        m.setStringProperty("s", "12");
        // An int property widens to long and reads as a string.
        assertEquals(7L, m.getLongProperty("i"));
        assertEquals("7", m.getStringProperty("i"));
        // A string property holding digits is parsed when read as an int.
        assertEquals(12, m.getIntProperty("s"));
        try
        {
            // Reading the int property as a short is a narrowing conversion and is refused.
            m.getShortProperty("i");
            fail();
        }
        catch (MessageFormatException expected)
        {
        }
        try
        {
            // Only values the property conversions accept can be stored, so a plain Object is
            // refused.
            m.setObjectProperty("o", new Object());
            fail();
        }
        catch (MessageFormatException expected)
        {
        }
        m.setPropertiesReadOnly(true);
        try
        {
            m.setIntProperty("j", 1);
            fail();
        }
        catch (MessageNotWriteableException expected)
        {
        }
        // clearProperties removes the properties and also lifts the read-only state, so setting a
        // property succeeds again.
        m.clearProperties();
        m.setIntProperty("j", 1);
        assertEquals(1, m.getIntProperty("j"));
    }

    @Test
    public void clientSetHeadersAndGroupPropertiesReadBack() throws Exception
    {
        Message m = new Message();
        m.setStringProperty("JMSXGroupID", "g");
        assertEquals("g", m.getStringProperty("JMSXGroupID"));
        m.setJMSReplyTo(new Queue("R"));
        // Setting the reply-to to null clears the earlier value.
        m.setJMSReplyTo(null);
        assertNull(m.getJMSReplyTo());
    }

    @Test
    public void bytesAndStreamBodiesReadBackAfterReset() throws Exception
    {
        BytesMessage b = new BytesMessage();
        b.writeInt(5);
        b.writeUTF("abc");
        b.reset();
        // The expected length of 11 is 4 bytes for the int plus 4 and 3 for the UTF string.
        assertEquals(4 + 4 + 3, b.getBodyLength());
        assertEquals(5, b.readInt());
        assertEquals("abc", b.readUTF());

        StreamMessage s = new StreamMessage();
        s.writeInt(5);
        s.writeString("abc");
        s.writeBytes(new byte[] { 1, 2, 3 });
        s.writeObject(Double.valueOf(1.5));
        s.reset();
        // A stream int field can be read as a long, which is a widening conversion.
        assertEquals(5L, s.readLong());
        assertEquals("abc", s.readString());
        byte[] buf = new byte[3];
        // readBytes returns the count copied, here all 3 bytes. The next call returns -1 for the
        // finished byte field, and only then does reading move on to the double.
        assertEquals(3, s.readBytes(buf));
        assertArrayEquals(new byte[] { 1, 2, 3 }, buf);
        assertEquals(-1, s.readBytes(buf));
        assertEquals(Double.valueOf(1.5), s.readObject());
        try
        {
            // Reading past the last field throws MessageEOFException.
            s.readInt();
            fail();
        }
        catch (MessageEOFException expected)
        {
        }
    }

    @Test
    public void refusedStreamReadLeavesTheReadPosition() throws Exception
    {
        StreamMessage s = new StreamMessage();
        s.writeString("abc");
        s.writeInt(5);
        s.writeObject(null);
        s.writeInt(6);
        s.reset();
        try
        {
            // "abc" cannot be parsed as an int. The read fails without moving the position, so
            // readString still gets "abc".
            s.readInt();
            fail();
        }
        catch (NumberFormatException expected)
        {
        }
        assertEquals("abc", s.readString());
        try
        {
            // A byte read of the int field is refused, and the int still reads as 5 afterwards.
            s.readBytes(new byte[1]);
            fail();
        }
        catch (MessageFormatException expected)
        {
        }
        assertEquals(5, s.readInt());
        // The null field read as bytes gives -1, and the next read moves on to 6.
        assertEquals(-1, s.readBytes(new byte[1]));
        assertEquals(6, s.readInt());
    }

    @Test
    public void mapTextAndObjectBodiesReadBackFromTheEnvelope() throws Exception
    {
        MapMessage map = new MapMessage();
        map.setInt("n", 3);
        map.setString("t", "x");
        // marshal writes the map into the envelope; the second MapMessage decodes it from that
        // envelope.
        map.marshal();
        MapMessage mapRead = new MapMessage(map.getEnvelope());
        assertEquals(3, mapRead.getInt("n"));
        assertEquals("x", mapRead.getString("t"));
        // An entry that was never set reads as false.
        assertFalse(mapRead.getBoolean("unset"));

        TextMessage text = new TextMessage();
        text.setText("hello");
        text.marshal();
        assertEquals("hello", new TextMessage(text.getEnvelope()).getText());

        ObjectMessage object = new ObjectMessage();
        object.setObject("payload");
        // The object body reads back directly, with no marshal step.
        assertEquals("payload", object.getObject());
    }

    @Test
    public void bodiesRefuseReadsWhileWritableAndWritesAfterReset() throws Exception
    {
        BytesMessage b = new BytesMessage();
        StreamMessage s = new StreamMessage();
        try
        {
            // A new body is write-only, so reads fail until reset.
            b.readInt();
            fail();
        }
        catch (MessageNotReadableException expected)
        {
        }
        try
        {
            s.readInt();
            fail();
        }
        catch (MessageNotReadableException expected)
        {
        }
        b.reset();
        s.reset();
        try
        {
            // After reset the body is read-only, so writes fail.
            b.writeInt(1);
            fail();
        }
        catch (MessageNotWriteableException expected)
        {
        }
        try
        {
            s.writeInt(1);
            fail();
        }
        catch (MessageNotWriteableException expected)
        {
        }
        TextMessage t = new TextMessage();
        // setBodyReadOnly alone, without reset, blocks setText.
        t.setBodyReadOnly(true);
        try
        {
            t.setText("x");
            fail();
        }
        catch (MessageNotWriteableException expected)
        {
        }
        assertTrue(t.isBodyReadOnly());
    }
}
