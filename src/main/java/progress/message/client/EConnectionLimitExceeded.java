package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EConnectionLimitExceeded.
 */
public class EConnectionLimitExceeded extends EGeneralException
{
    /**
     * Without a message, getMessage() returns null and only the error id identifies the cause.
     */
    public EConnectionLimitExceeded()
    {
        super(ErrorCodes.ERROR_ID_EConnectionLimitExceeded, null);
    }

    public EConnectionLimitExceeded(String msg)
    {
        super(ErrorCodes.ERROR_ID_EConnectionLimitExceeded, msg);
    }
}
