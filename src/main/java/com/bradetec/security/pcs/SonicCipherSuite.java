package com.bradetec.security.pcs;

/**
 * The default cipher suite, used when the broker names none in the connect
 * handshake. It serves the settings held in AbstractCipherSuite's static
 * fields, and its messages are protected by the built-in protection.
 */
public class SonicCipherSuite extends AbstractCipherSuite
{
    /**
     * One instance is made at class load, and getInstance always returns it.
     */
    private static final SonicCipherSuite instance = new SonicCipherSuite();

    private SonicCipherSuite()
    {
        // "DES/ECB/NoPadding" splits into {"DES", "ECB", "NoPadding"}, and the digest strings are
        // {"SHA-1", "20", "8"}.
        super(CIPHER_TRANSFORMATION.split("/"),
              new String[] { DIGEST_ALGORITHM, String.valueOf(HASH_LENGTH), String.valueOf(SECRET_KEY_LENGTH) },
              SECRET_KEY_LENGTH, BLOCK_SIZE, HASH_LENGTH);
    }

    public static IPluggableCipherSuite getInstance()
    {
        return instance;
    }

    /**
     * @return Always true.
     */
    public boolean isSonicCipherSuite()
    {
        return true;
    }
}
