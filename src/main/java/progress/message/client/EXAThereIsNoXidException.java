package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EXAThereIsNoXidException.
 */
public class EXAThereIsNoXidException extends EGeneralException
{
    /**
     * The no-argument form leaves getMessage() null, while the error id stays the same for both
     * constructors.
     */
    public EXAThereIsNoXidException()
    {
        super(ErrorCodes.ERROR_ID_EXAThereIsNoXidException, null);
    }

    public EXAThereIsNoXidException(String msg)
    {
        super(ErrorCodes.ERROR_ID_EXAThereIsNoXidException, msg);
    }
}
