package progress.message.util;

/**
 * Raised when an internal consistency check fails.
 */
public class EAssertFailure extends Error
{
    /**
     * This is an Error, so catch (Exception) blocks do not stop it on its way up.
     */
    public EAssertFailure(String msg)
    {
        super(msg);
    }

    public EAssertFailure(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public EAssertFailure(Throwable cause)
    {
        super(cause);
    }
}
