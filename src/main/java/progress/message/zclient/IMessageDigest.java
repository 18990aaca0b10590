package progress.message.zclient;

/**
 * A message digest fed in pieces.
 */
public interface IMessageDigest
{
    /**
     * Adds bytes to the digest.
     */
    public void add(byte[] data);

    /**
     * Returns the digest of everything added since the last call and
     * starts a new digest.
     */
    public byte[] digest();
}
