package com.bradetec.security.pcs;

/**
 * A cipher suite: the cipher and the digest used for message protection.
 */
public interface IPluggableCipherSuite
{
    /** @return the JCE transformation, algorithm/mode/padding */
    public String getCipherTransformation();

    /** @return the cipher algorithm (DES, DESEDE or a JCE key algorithm name) */
    public String getCipherAlgorithm();

    /** @return the secret key length in bytes */
    public int getSecretKeyLength();

    /** @return the cipher block size in bytes */
    public int getBlockSize();

    /** @return the MessageDigest algorithm name */
    public String getDigestAlgorithm();

    /** @return the digest length in bytes */
    public int getHashLength();

    /** @return the suite as sent in the connect handshake */
    public CipherSuiteInfo getCipherSuiteInfo();

    /** @return true for the default suite, which uses the built-in protection */
    public boolean isSonicCipherSuite();
}
