package com.bradetec.security.pcs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;

/**
 * Encrypts the secure part of mgrams for a pluggable cipher suite. The
 * cipher pads by itself and holds back data until the end, so each message
 * is gathered until doFinal() and written as one frame:
 * [int length][encrypted bytes]. Loaded by name by ClientSender.
 */
public class PluggableSecureOutputStream extends OutputStream implements ISecureOutputStream
{
    private OutputStream out;
    private IMessageProtection protection;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /**
     * @param buffer not used (null)
     */
    public void initSecureOutputStream(OutputStream out, IMessageProtection protection, byte[] buffer)
    {
        this.out = out;
        this.protection = protection;
        pending.reset();
    }

    public IMessageProtection getMessageProtection()
    {
        return protection;
    }

    public void write(int b)
    {
        // Bytes are only buffered here; nothing reaches out before doFinal.
        pending.write(b);
    }

    public void write(byte[] b, int off, int len)
    {
        pending.write(b, off, len);
    }

    /**
     * Encrypts the message gathered so far and writes it as one frame.
     */
    public void doFinal() throws IOException
    {
        // getOutputSize gives room for the padded result; the count encryptWithSessionKey returns
        // is what gets framed.
        byte[] encrypted = new byte[protection.getOutputSize(pending.size())];
        int length = protection.encryptWithSessionKey(pending.toByteArray(), 0, pending.size(), encrypted, 0);
        // pending is reset before writing, so it is empty for the next message even if the write
        // fails.
        pending.reset();
        StreamUtil.writeInt(length, out);
        out.write(encrypted, 0, length);
        out.flush();
    }

    public void flush() throws IOException
    {
        // This does not encrypt pending bytes; only doFinal writes them.
        out.flush();
    }
}
