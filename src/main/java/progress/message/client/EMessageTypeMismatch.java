package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EMessageTypeMismatch.
 */
public class EMessageTypeMismatch extends EGeneralException
{
    /**
     * The no-argument form leaves getMessage() null; the error id stays the same.
     */
    public EMessageTypeMismatch()
    {
        super(ErrorCodes.ERROR_ID_EMessageTypeMismatch, null);
    }

    public EMessageTypeMismatch(String msg)
    {
        super(ErrorCodes.ERROR_ID_EMessageTypeMismatch, msg);
    }
}
