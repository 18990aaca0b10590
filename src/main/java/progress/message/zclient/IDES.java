package progress.message.zclient;

/**
 * The DES cipher used by the connect handshake. Input is always a
 * multiple of 8 bytes; no padding is added.
 */
public interface IDES
{
    /**
     * @param mode 1 to encrypt, 2 to decrypt
     * @param key the key; only its first 8 bytes are used
     */
    public void init(int mode, byte[] key);

    /**
     * Encrypts or decrypts len bytes of in at inOff into out at outOff.
     */
    public void doFinal(byte[] in, int inOff, int len, byte[] out, int outOff);
}
