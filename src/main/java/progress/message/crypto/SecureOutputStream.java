package progress.message.crypto;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;

/**
 * Encrypts the secure part of mgrams for the default cipher suite. The
 * bytes are gathered in the buffer (a multiple of the block size) and
 * encrypted with the session key when it is full and at doFinal(); the
 * writer pads each message to whole blocks, so the encrypted bytes are as
 * many as the plain ones. Loaded by name by ClientSender.
 */
public class SecureOutputStream extends OutputStream implements ISecureOutputStream
{
    private OutputStream out;
    private IMessageProtection protection;
    private byte[] buffer;
    private int count;

    public void initSecureOutputStream(OutputStream out, IMessageProtection protection, byte[] buffer)
    {
        this.out = out;
        this.protection = protection;
        this.buffer = buffer;
        this.count = 0;
    }

    public IMessageProtection getMessageProtection()
    {
        return protection;
    }

    public void write(int b) throws IOException
    {
        // The buffer is encrypted and written the moment it fills, never held full.
        buffer[count++] = (byte) b;
        if (count == buffer.length)
        {
            encryptBuffer();
        }
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            // Copies only what fits and encrypts each time the buffer fills. For example, 20 bytes
            // into a 16-byte buffer holding 10 copies 6, encrypts 16, then buffers 14.
            int n = Math.min(len, buffer.length - count);
            System.arraycopy(b, off, buffer, count, n);
            count += n;
            off += n;
            len -= n;
            if (count == buffer.length)
            {
                encryptBuffer();
            }
        }
    }

    /**
     * Encrypts and writes what is buffered, which must be whole blocks, and
     * flushes the wrapped stream.
     */
    public void doFinal() throws IOException
    {
        encryptBuffer();
        out.flush();
    }

    public void flush() throws IOException
    {
        // Passes through without encrypting the partial buffer; only doFinal writes buffered
        // bytes.
        out.flush();
    }

    private void encryptBuffer() throws IOException
    {
        int n = count;
        count = 0;
        // Encrypts in place, so afterwards the buffer holds cipher bytes, not the plain ones.
        protection.encryptWithSessionKey(buffer, 0, n, buffer, 0);
        out.write(buffer, 0, n);
    }
}
