/*
 * Tests reading from zclient Message bodies: a body built from an offset slice starts at that
 * offset, stream-style reads return unsigned bytes and then -1, and objects written after a read
 * are still read back in order.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageBodyTest
{
    @Test
    public void aSliceIsReadFromItsFirstByte() throws Exception
    {
        byte[] data = {9, 9, 1, 2, 3};
        assertEquals(1, new Message(data, 2, 3).readByte());
        // Both the constructor and setBody with offset 2 and length 3 must read the byte at index
        // 2 first.
        assertEquals(1, new Message().setBody(data, 2, 3).readByte());
    }

    @Test
    public void streamReadsGiveUnsignedBytesThenEndOfStream() throws Exception
    {
        Message m = new Message(new byte[] {(byte) 0xFF, 7});
        assertEquals(255, m.read());
        byte[] b = new byte[4];
        // Only one byte is left after the single read, so a request for four returns 1, and every
        // later read returns -1.
        assertEquals(1, m.read(b, 0, 4));
        assertEquals(-1, m.read(b, 0, 4));
        assertEquals(-1, m.read());
    }

    @Test
    public void objectsWrittenAfterAReadAreReadFromTheGrownBody() throws Exception
    {
        Message m = new Message();
        m.writeObject("first");
        assertEquals("first", m.readObject());
        StringBuffer big = new StringBuffer();
        for (int i = 0; i < 500; i++)
            big.append("grow");
        // 500 copies of "grow" make a 2000-character string, so the body must grow past what the
        // first object used.
        m.writeObject(big.toString());
        assertEquals(big.toString(), m.readObject());
    }
}
