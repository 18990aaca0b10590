package progress.message.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import progress.message.util.EAssertFailure;
import progress.message.zclient.ISHA;

/**
 * SHA-1 over the JDK digest. Loaded by name by the connect handshake.
 */
public class SHA implements ISHA
{
    private final MessageDigest md;

    public SHA()
    {
        try
        {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1, so this failure is treated as an assertion,
            // not a checked error.
            throw new EAssertFailure(e);
        }
    }

    public void add(byte[] data)
    {
        md.update(data);
    }

    /**
     * Returns the 20-byte digest and resets, so the instance can be reused.
     */
    public byte[] digest()
    {
        return md.digest();
    }
}
