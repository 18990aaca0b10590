package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that encrypts what is written to it before passing it on to the wrapped
 * stream. The implementing class is loaded by name and must be an OutputStream.
 */
public interface ISecureOutputStream
{
    /**
     * @param out the stream the encrypted bytes go to
     * @param protection the protection that encrypts them
     * @param buffer a work buffer, or null
     */
    public void initSecureOutputStream(OutputStream out, IMessageProtection protection, byte[] buffer);

    /**
     * Returns the protection that encrypts this stream.
     */
    public IMessageProtection getMessageProtection();

    /**
     * Encrypts and writes out whatever the cipher still holds.
     */
    public void doFinal() throws IOException;
}
