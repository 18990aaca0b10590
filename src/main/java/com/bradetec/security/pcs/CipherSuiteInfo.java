package com.bradetec.security.pcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The cipher suites a broker offers in the connect handshake, the first
 * being the one to use. Each suite is a transformation {algorithm, mode,
 * padding} and a digest {algorithm, hash length, secret key length}.
 * Byte form: [short n], then per suite the transformation and the digest,
 * each as [byte count][count UTF strings]. Bytes after the last suite
 * (the handshake pads to 8) are ignored.
 */
public class CipherSuiteInfo
{
    private final Vector transformations = new Vector();
    private final Vector digests = new Vector();

    public CipherSuiteInfo()
    {
    }

    /**
     * Appends a suite.
     */
    void addCipherSuite(String[] transformation, String[] digest)
    {
        transformations.addElement(transformation);
        digests.addElement(digest);
    }

    /**
     * @return the transformation parts of suite idx (0 is the default)
     */
    public String[] getTransformation(int idx)
    {
        return (String[]) transformations.elementAt(idx);
    }

    /**
     * @return the digest parts of suite idx (0 is the default)
     */
    public String[] getDigest(int idx)
    {
        return (String[]) digests.elementAt(idx);
    }

    public byte[] writeBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Written as a short and read back signed, so up to 32767 suites round-trip.
        out.writeShort(transformations.size());
        for (int i = 0; i < transformations.size(); i++)
        {
            writeStrings(out, getTransformation(i));
            writeStrings(out, getDigest(i));
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Replaces the suites with those in bytes.
     *
     * @exception IOException if the bytes end too early
     */
    public void readBytes(byte[] bytes) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        // Cleared first, so after an IOException partway the object holds only the suites read so
        // far.
        transformations.removeAllElements();
        digests.removeAllElements();
        // A negative count reads as no suites, since the loop then never runs.
        int n = in.readShort();
        for (int i = 0; i < n; i++)
        {
            // Java evaluates arguments left to right, so the transformation is read before the
            // digest, matching writeBytes.
            addCipherSuite(readStrings(in), readStrings(in));
        }
    }

    private static void writeStrings(DataOutputStream out, String[] values) throws IOException
    {
        // The count is one byte, read back unsigned, so up to 255 strings per array round-trip.
        out.writeByte(values.length);
        for (int i = 0; i < values.length; i++)
        {
            // writeUTF allows at most 65535 encoded bytes per string and throws
            // UTFDataFormatException beyond that.
            out.writeUTF(values[i]);
        }
    }

    private static String[] readStrings(DataInputStream in) throws IOException
    {
        String[] values = new String[in.readUnsignedByte()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = in.readUTF();
        }
        return values;
    }
}
