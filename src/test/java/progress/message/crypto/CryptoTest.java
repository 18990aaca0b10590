/*
 * Checks the built-in primitives and both pairs of secure streams. SHA must match the JDK's SHA-1
 * and restart after each digest. DES must decrypt what it encrypted at non-zero offsets. Each
 * stream pair must carry two messages so that reading each message and then skipping its padding
 * uses up the wire bytes exactly.
 */
package progress.message.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.MessageProtectionTest;
import com.bradetec.security.pcs.PluggableSecureInputStream;
import com.bradetec.security.pcs.PluggableSecureOutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;

public class CryptoTest
{
    static final byte[] KEY = "8bytekey".getBytes();

    @Test
    public void shaIsSha1AndResetsAfterDigest() throws Exception
    {
        SHA sha = new SHA();
        sha.add("abc".getBytes());
        sha.add("def".getBytes());
        // A digest after two adds equals SHA-1 of the joined bytes, so add accumulates input.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("abcdef".getBytes()), sha.digest());
        sha.add("x".getBytes());
        // The second digest covers only "x", which shows that digest clears the earlier input.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("x".getBytes()), sha.digest());
    }

    @Test
    public void desDecryptsWhatItEncrypts()
    {
        byte[] plain = "sixteen byte msg".getBytes();
        // The extra leading byte checks that doFinal writes at the output offset it is given, here
        // 1.
        byte[] encrypted = new byte[17];
        DES des = new DES();
        des.init(1, KEY);
        des.doFinal(plain, 0, 16, encrypted, 1);
        byte[] decrypted = new byte[16];
        // The test expects that decrypting with a longer array that starts with the same eight
        // bytes still recovers the plaintext.
        des.init(2, "8bytekey and more".getBytes());
        des.doFinal(encrypted, 1, 16, decrypted, 0);
        assertFalse(Arrays.equals(plain, Arrays.copyOfRange(encrypted, 1, 17)));
        assertArrayEquals(plain, decrypted);
    }

    /** Written and read as DefaultPayload does: payload, pad (built-in suite only on writing), doFinal. */
    static void roundTrip(IMessageProtection writer, ISecureOutputStream out,
                          IMessageProtection reader, ISecureInputStream in, byte[] buffer) throws Exception
    {
        byte[][] messages = { "thirteen byte".getBytes(), "0123456789abcdef".getBytes() };
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // Mode 1 sets up the writer and mode 2 the reader, as this test uses them.
        writer.init(1, KEY);
        out.initSecureOutputStream(wire, writer, buffer);
        for (int i = 0; i < messages.length; i++)
        {
            int n = messages[i].length;
            ((OutputStream) out).write(messages[i]);
            // Only the built-in suite needs the caller to write the padding. The zero bytes bring
            // the message up to getOutputSize(n).
            if (writer.isSonicCipherSuite())
            {
                ((OutputStream) out).write(new byte[writer.getOutputSize(n) - n]);
            }
            // doFinal after each message closes that message's protected unit before the next one
            // starts.
            out.doFinal();
        }
        // Neither message's plaintext word may appear in the bytes on the wire.
        assertFalse(new String(wire.toByteArray()).contains("byte"));

        ByteArrayInputStream wireIn = new ByteArrayInputStream(wire.toByteArray());
        reader.init(2, KEY);
        // The built-in input stream gets its own 64-byte buffer, while the pluggable pair gets
        // null on both sides.
        in.initSecureInputStream(wireIn, reader, buffer == null ? null : new byte[64]);
        for (int i = 0; i < messages.length; i++)
        {
            int n = messages[i].length;
            byte[] read = new byte[n];
            StreamUtil.readBytes((InputStream) in, read, 0, n);
            assertArrayEquals(messages[i], read);
            // The padding after each message is skipped so the next read starts at the next
            // message.
            StreamUtil.skip((InputStream) in, reader.getOutputSize(n) - n);
        }
        // Nothing may be left unread after both messages and their padding.
        assertEquals(0, wireIn.available());
    }

    @Test
    public void secureStreamsReadBackWhatWasWritten() throws Exception
    {
        roundTrip(AbstractCipherSuite.getNewMessageProtectionInstance(), new SecureOutputStream(),
                  AbstractCipherSuite.getNewMessageProtectionInstance(), new SecureInputStream(), new byte[8]);
        roundTrip(MessageProtectionTest.pluggable(), new PluggableSecureOutputStream(),
                  MessageProtectionTest.pluggable(), new PluggableSecureInputStream(), null);
    }
}
