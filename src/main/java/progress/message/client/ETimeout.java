package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_ETimeout.
 */
public class ETimeout extends EGeneralException
{
    /**
     * The no-argument form leaves getMessage() null; the error id is unchanged.
     */
    public ETimeout()
    {
        super(ErrorCodes.ERROR_ID_ETimeout, null);
    }

    public ETimeout(String msg)
    {
        super(ErrorCodes.ERROR_ID_ETimeout, msg);
    }
}
