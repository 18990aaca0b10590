package progress.message.zclient;

/**
 * Raised when the security attributes asked of a message do not fit together.
 */
public class ESecurityInvalidLogistics extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare or catch it.
     */
    public ESecurityInvalidLogistics(String msg)
    {
        super(msg);
    }
}
