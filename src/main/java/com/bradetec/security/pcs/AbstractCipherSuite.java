package com.bradetec.security.pcs;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import progress.message.zclient.IMessageProtection;

/**
 * Base of the cipher suites, and the factory of suites, ciphers and
 * message protection objects. The static fields hold the default suite's
 * settings, which the built-in protection uses.
 */
public abstract class AbstractCipherSuite implements IPluggableCipherSuite
{
    /** Default suite: cipher transformation. */
    public static final String CIPHER_TRANSFORMATION = "DES/ECB/NoPadding";

    /** Default suite: cipher algorithm. */
    public static final String CIPHER_ALGORITHM = "DES";

    /** Default suite: secret key length in bytes. */
    public static final int SECRET_KEY_LENGTH = 8;

    /** Default suite: cipher block size in bytes. */
    public static final int BLOCK_SIZE = 8;

    /** Default suite: digest algorithm. */
    public static final String DIGEST_ALGORITHM = "SHA-1";

    /** Default suite: digest length in bytes. */
    public static final int HASH_LENGTH = 20;

    /** Class of the built-in message protection. */
    private static final String DEFAULT_PROTECTION = "com.bradetec.security.pcs.DefaultMessageProtection";

    /**
     * Mode and block size of the cipher last made by getNewCipherInstance;
     * the protection classes ask isCipherModeECB and getAlgorithmParameterSpec
     * right after making a cipher.
     */
    private static boolean lastModeECB = true;
    /**
     * Shared by every suite and thread, so a caller must read them right after its own
     * getNewCipherInstance call.
     */
    private static int lastBlockSize = BLOCK_SIZE;

    private final String[] transformation;
    private final String[] digest;
    private final int secretKeyLength;
    private final int blockSize;
    private final int hashLength;

    /**
     * @param transformation {algorithm, mode, padding}
     * @param digest {digest algorithm, hash length, secret key length}
     */
    protected AbstractCipherSuite(String[] transformation, String[] digest,
                                  int secretKeyLength, int blockSize, int hashLength)
    {
        this.transformation = transformation;
        this.digest = digest;
        this.secretKeyLength = secretKeyLength;
        this.blockSize = blockSize;
        this.hashLength = hashLength;
    }

    /**
     * Makes a suite from the parts a CipherSuiteInfo carries.
     *
     * @exception EInvalidCipherSuiteException if the JDK has no such cipher
     * or digest, or a length is not a number
     */
    public static IPluggableCipherSuite getCipherSuiteInstance(String algorithm, String mode, String padding,
                                                               String digestAlgorithm, String hashLength,
                                                               String secretKeyLength)
        throws EInvalidCipherSuiteException
    {
        String[] transformation = new String[] { algorithm, mode, padding };
        String[] digest = new String[] { digestAlgorithm, hashLength, secretKeyLength };
        // Making the cipher checks that the transformation exists, gives the block size the suite
        // records, and updates lastModeECB and lastBlockSize.
        Cipher cipher = getNewCipherInstance(algorithm + "/" + mode + "/" + padding);
        try
        {
            // The result is discarded; the call only makes an unknown digest fail here as
            // EInvalidCipherSuiteException.
            MessageDigest.getInstance(digestAlgorithm);
            // The lengths are trimmed before parsing, so " 16" is accepted and "16x" is reported
            // as an invalid length. The block size comes from the cipher, not from the arguments.
            return new AbstractCipherSuite(transformation, digest, Integer.parseInt(secretKeyLength.trim()),
                                           cipher.getBlockSize(), Integer.parseInt(hashLength.trim()))
            {
                // Suites made here always answer false, so they get a PluggableMessageProtection.
                public boolean isSonicCipherSuite()
                {
                    return false;
                }
            };
        }
        catch (GeneralSecurityException e)
        {
            throw new EInvalidCipherSuiteException("Cannot create a MessageDigest. " + e.getMessage());
        }
        catch (NumberFormatException e)
        {
            throw new EInvalidCipherSuiteException("Invalid length. " + e.getMessage());
        }
    }

    /**
     * @exception EInvalidCipherSuiteException if the JDK has no such cipher
     */
    public static Cipher getNewCipherInstance(String transformation) throws EInvalidCipherSuiteException
    {
        try
        {
            Cipher cipher = Cipher.getInstance(transformation);
            String[] parts = transformation.split("/");
            // A transformation with no mode, such as "DES", counts as ECB; "DES/CBC/PKCS5Padding"
            // gives false.
            lastModeECB = parts.length < 2 || parts[1].equalsIgnoreCase("ECB");
            lastBlockSize = cipher.getBlockSize();
            return cipher;
        }
        catch (GeneralSecurityException e)
        {
            throw new EInvalidCipherSuiteException("Cannot create a Cipher. " + e.getMessage());
        }
    }

    /**
     * @return true if the cipher last made takes no IV
     */
    public static boolean isCipherModeECB()
    {
        return lastModeECB;
    }

    /**
     * @return an IV of the first block-size bytes of the given key bytes
     */
    public static AlgorithmParameterSpec getAlgorithmParameterSpec(byte[] bytes, int offset, int length)
    {
        // The IV is capped at the last cipher's block size: 16 key bytes with an 8-byte block give
        // an 8-byte IV from offset. bytes must hold that many from offset.
        return new IvParameterSpec(bytes, offset, Math.min(length, lastBlockSize));
    }

    /**
     * @return a new built-in message protection, of the default suite
     */
    public static IMessageProtection getNewMessageProtectionInstance()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        // Loaded by name, so a missing class only shows as ClassNotFoundException when this runs.
        return (IMessageProtection) Class.forName(DEFAULT_PROTECTION).newInstance();
    }

    /**
     * @return the built-in protection for the default suite, otherwise a
     * PluggableMessageProtection for the suite
     */
    public static IMessageProtection getNewMessageProtectionInstance(IPluggableCipherSuite suite)
        throws EInvalidCipherSuiteException, ClassNotFoundException, IllegalAccessException,
               InstantiationException
    {
        if (suite.isSonicCipherSuite())
        {
            return getNewMessageProtectionInstance();
        }
        return new PluggableMessageProtection(suite);
    }

    public String getCipherTransformation()
    {
        // {"DES", "ECB", "NoPadding"} gives "DES/ECB/NoPadding".
        return transformation[0] + "/" + transformation[1] + "/" + transformation[2];
    }

    public String getCipherAlgorithm()
    {
        return transformation[0];
    }

    public int getSecretKeyLength()
    {
        return secretKeyLength;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    public String getDigestAlgorithm()
    {
        return digest[0];
    }

    public int getHashLength()
    {
        return hashLength;
    }

    /**
     * @return this suite alone
     */
    public CipherSuiteInfo getCipherSuiteInfo()
    {
        CipherSuiteInfo info = new CipherSuiteInfo();
        // The arrays are stored as they are, not copied.
        info.addCipherSuite(transformation, digest);
        return info;
    }
}
