package progress.message.zclient;

import java.security.SecureRandom;

/**
 * The one random number generator of the connect handshake.
 */
public class ProgressSecureRandom
{
    private static SecureRandom random = null;

    /**
     * Created on the first call. The method is synchronized, so concurrent first calls create only
     * one instance.
     */
    public static synchronized SecureRandom theSecureRandom()
    {
        if (random == null)
            random = new SecureRandom();
        return random;
    }
}
