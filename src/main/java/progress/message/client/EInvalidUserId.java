package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EInvalidUserId.
 */
public class EInvalidUserId extends EGeneralException
{
    /**
     * Without a message, getMessage() returns null; only the error id remains.
     */
    public EInvalidUserId()
    {
        super(ErrorCodes.ERROR_ID_EInvalidUserId, null);
    }

    public EInvalidUserId(String msg)
    {
        super(ErrorCodes.ERROR_ID_EInvalidUserId, msg);
    }
}
