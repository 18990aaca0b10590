package progress.message.zclient;

import progress.message.client.ESecurityGeneralException;

/**
 * Per-message cryptography of a connection: session and digest keys, encryption of mgram parts,
 * digests and MACs. A cipher suite supplies the implementation.
 */
public interface IMessageProtection
{
    /**
     * @return true for the product's own cipher suites, false for pluggable ones
     */
    public boolean isSonicCipherSuite();

    /**
     * Prepares the session cipher; mode 1 encrypts, mode 2 decrypts.
     */
    public void init(int mode, byte[] key);

    /**
     * Length in bytes of the secret key this suite uses.
     */
    public int getSecretKeyLength();

    public byte[] generateSessionKey(byte[] keySource, int keyStrength);

    public byte[] generateDigestKey(byte[] keySource);

    public int encrypt(byte[] key, byte[] iv, int offset, int length, byte[] output, int outOffset)
        throws ESecurityGeneralException;

    /**
     * Encrypts the parts of the list with the given key and returns the encrypted bytes.
     */
    public byte[] encrypt(byte[] key, CryptoInfoLinkedList parts) throws ESecurityGeneralException;

    /**
     * Takes no key, so the session cipher must first be set up by init with mode 1.
     */
    public int encryptWithSessionKey(byte[] input, int offset, int length, byte[] output, int outOffset)
        throws ESecurityGeneralException;

    public int decrypt(byte[] data, byte[] iv, int offset, int length, byte[] output, int outOffset)
        throws ESecurityGeneralException;

    /**
     * Decrypts the parts of the list in place with the given key.
     */
    public void decrypt(byte[] key, CryptoInfoLinkedList parts) throws ESecurityGeneralException;

    /**
     * Takes no key, so the session cipher must first be set up by init with mode 2.
     */
    public int decryptWithSessionKey(byte[] input, int offset, int length, byte[] output, int outOffset)
        throws ESecurityGeneralException;

    /**
     * @return the number of bytes that encrypting size bytes produces
     */
    public int getOutputSize(int size);

    /**
     * At most outLength bytes go to output at outOffset. A digest is getHashSize bytes long.
     */
    public int digest(byte[] input, int offset, int length, byte[] output, int outOffset, int outLength)
        throws ESecurityGeneralException;

    /**
     * The key is a byte range here; the overload below takes it as a list of parts.
     */
    public int mac(byte[] input, int inOffset, int inLength, byte[] key, int keyOffset, int keyLength,
                   byte[] result, int resultOffset, int resultLength) throws ESecurityGeneralException;

    public int mac(byte[] input, int inOffset, int inLength, CryptoInfoLinkedList keyParts,
                   byte[] result, int resultOffset, int resultLength) throws ESecurityGeneralException;

    /**
     * Tells whether the MAC given matches the one computed over the input with the key.
     */
    public boolean verifyMac(byte[] input, int inOffset, int inLength, byte[] key, int keyOffset, int keyLength,
                             byte[] mac, int macOffset, int macLength) throws ESecurityGeneralException;

    public boolean verifyMac(byte[] input, int inOffset, int inLength, CryptoInfoLinkedList keyParts,
                             byte[] mac, int macOffset, int macLength) throws ESecurityGeneralException;

    /**
     * @return the length of a digest, which is also the length of a MAC
     */
    public int getHashSize();
}
