package progress.message.crypto;

import java.io.IOException;
import java.io.InputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;

/**
 * Decrypts what SecureOutputStream wrote. It reads whole blocks only, and
 * no more than the blocks holding the bytes asked for, so a reader that
 * takes a message's payload and pad leaves the wrapped stream at the next
 * mgram. Loaded by name by ClientListener.
 */
public class SecureInputStream extends InputStream implements ISecureInputStream
{
    private InputStream in;
    private IMessageProtection protection;
    private byte[] buffer;
    private int pos;
    private int count;

    public void initSecureInputStream(InputStream in, IMessageProtection protection, byte[] buffer)
    {
        this.in = in;
        this.protection = protection;
        this.buffer = buffer;
        this.pos = 0;
        this.count = 0;
    }

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        read(b, 0, 1);
        return b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        // Returns at once for len 0, so no block is read from the wrapped stream.
        if (len == 0)
        {
            return 0;
        }
        // Refills only when drained, so decrypted bytes left from the last refill are served
        // first.
        if (pos == count)
        {
            // the blocks that hold len bytes, no more than the buffer takes
            int n = protection.getOutputSize(Math.min(len, buffer.length));
            StreamUtil.readBytes(in, buffer, 0, n);
            // Decrypts in place; from here on the buffer holds plain bytes.
            protection.decryptWithSessionKey(buffer, 0, n, buffer, 0);
            pos = 0;
            count = n;
        }
        // Returns at most count - pos bytes, so one call can return fewer than len and callers
        // must loop.
        int n = Math.min(len, count - pos);
        System.arraycopy(buffer, pos, b, off, n);
        pos += n;
        return n;
    }
}
