package com.bradetec.security.pcs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;

/**
 * Decrypts what PluggableSecureOutputStream wrote: when its bytes are used
 * up, it reads the next frame and decrypts it whole. The plain bytes are
 * followed by zeros up to the frame length, so a message reads back as
 * long as its encrypted form, payload then pad, as DefaultPayload reads it.
 * Loaded by name by ClientListener.
 */
public class PluggableSecureInputStream extends InputStream implements ISecureInputStream
{
    private InputStream in;
    private IMessageProtection protection;
    private byte[] frame = new byte[0];
    private int pos;

    /**
     * @param buffer not used (null)
     */
    public void initSecureInputStream(InputStream in, IMessageProtection protection, byte[] buffer)
    {
        this.in = in;
        this.protection = protection;
        frame = new byte[0];
        pos = 0;
    }

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        read(b, 0, 1);
        // The byte is masked to 0-255; this method does not return -1.
        return b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        // This is a loop rather than an if, so a zero-length frame gives nothing and the next
        // frame is read.
        while (pos == frame.length)
        {
            frame = new byte[StreamUtil.readInt(in)];
            StreamUtil.readBytes(in, frame, 0, frame.length);
            // The frame is decrypted in place. The bytes past the plain count are zeroed, so the
            // frame reads back at its full encrypted length.
            int plain = protection.decryptWithSessionKey(frame, 0, frame.length, frame, 0);
            Arrays.fill(frame, plain, frame.length, (byte) 0);
            pos = 0;
        }
        int n = Math.min(len, frame.length - pos);
        System.arraycopy(frame, pos, b, off, n);
        pos += n;
        return n;
    }
}
