package progress.message.zclient;

import java.io.InputStream;

/**
 * An input stream that decrypts what it reads from the wrapped stream. The implementing class is
 * loaded by name and must be an InputStream.
 */
public interface ISecureInputStream
{
    /**
     * @param in the stream to read the encrypted bytes from
     * @param protection the protection that decrypts them
     * @param buffer a work buffer, or null
     */
    public void initSecureInputStream(InputStream in, IMessageProtection protection, byte[] buffer);
}
