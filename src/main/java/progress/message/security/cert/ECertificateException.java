package progress.message.security.cert;

/**
 * Raised when a certificate or a distinguished name cannot be read.
 */
public class ECertificateException extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it; the message is kept as given.
     */
    public ECertificateException(String msg)
    {
        super(msg);
    }
}
