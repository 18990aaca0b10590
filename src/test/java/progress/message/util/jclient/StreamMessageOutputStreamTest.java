/*
 * Round-trip tests for the typed stream-message encoding: values written through
 * StreamMessageOutputStream into a byte buffer must read back in the same order through
 * StreamMessageInputStream, and writing an object of no supported type must raise
 * MessageFormatException.
 */
package progress.message.util.jclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.jms.MessageFormatException;

import org.junit.Test;

public class StreamMessageOutputStreamTest
{
    @Test
    public void everyTypeReadsBackAsWritten() throws Exception
    {
        // One value of each boxed primitive, a string with a non-ASCII character and a null;
        // assertEquals compares by equals, so the null must also read back as null.
        Object[] values = { Boolean.TRUE, Byte.valueOf((byte) -3), Short.valueOf((short) 1234),
            Character.valueOf('x'), Integer.valueOf(-70000), Long.valueOf(1L << 40),
            Float.valueOf(1.5f), Double.valueOf(-2.25), "h\u00e9llo", null };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StreamMessageOutputStream out = new StreamMessageOutputStream(new DataOutputStream(bytes));
        for (int i = 0; i < values.length; i++)
            out.writeObject(values[i]);
        out.writeObject(new byte[] { 1, 2, 3 });
        out.writeString(null);

        StreamMessageInputStream in = new StreamMessageInputStream(
            new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        for (int i = 0; i < values.length; i++)
            assertEquals(values[i], in.readObject());
        // The array is compared by content, since equals on byte[] only matches the same instance.
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) in.readObject());
        assertNull(in.readString());
    }

    @Test(expected = MessageFormatException.class)
    public void unsupportedObjectIsRefused() throws Exception
    {
        new StreamMessageOutputStream(new DataOutputStream(new ByteArrayOutputStream())).writeObject(new Object());
    }
}
