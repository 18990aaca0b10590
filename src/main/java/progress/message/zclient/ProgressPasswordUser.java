package progress.message.zclient;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import progress.message.util.EAssertFailure;

/**
 * A user with the test pattern derived from the password. Both sides of the
 * connect handshake build it the same way; bytes 6 to 13 of the test pattern
 * are the DES key of the password challenge.
 */
public class ProgressPasswordUser
{
    private String name;
    private byte[] testPattern;
    private boolean internalUser;

    /**
     * A user whose test pattern is the SHA-1 digest of the password.
     */
    public ProgressPasswordUser(String name, String password)
    {
        this(name, password, false);
    }

    /**
     * @param internalUser true if the user is kept in the broker's own user store
     */
    public ProgressPasswordUser(String name, String password, boolean internalUser)
    {
        this.name = name;
        this.internalUser = internalUser;
        try
        {
            // Uses UTF-8 so that both sides get the same digest whatever their default charset.
            testPattern = doSHA(password.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform supports UTF-8, so this does not happen.
            throw new EAssertFailure(e);
        }
    }

    /**
     * A user whose test pattern is given; it must be at least 14 bytes.
     */
    public ProgressPasswordUser(String name, byte[] testPattern)
    {
        this.name = name;
        // The array is kept as given, not copied, so later changes by the caller show up in the
        // test pattern.
        this.testPattern = testPattern;
    }

    /**
     * Returns the SHA-1 digest (20 bytes) of the data.
     */
    public static byte[] doSHA(byte[] data)
    {
        try
        {
            // getInstance returns a new digest on each call, so concurrent callers share no digest
            // state.
            return MessageDigest.getInstance("SHA-1").digest(data);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1.
            throw new EAssertFailure(e);
        }
    }

    public String getName()
    {
        return name;
    }

    public byte[] getTestPattern()
    {
        return testPattern;
    }

    public boolean isInternalUser()
    {
        return internalUser;
    }
}
