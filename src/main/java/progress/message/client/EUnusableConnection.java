package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EUnusableConnection.
 */
public class EUnusableConnection extends EGeneralException
{
    /**
     * Without a message, getMessage() returns null and only the error id remains.
     */
    public EUnusableConnection()
    {
        super(ErrorCodes.ERROR_ID_EUnusableConnection, null);
    }

    public EUnusableConnection(String msg)
    {
        super(ErrorCodes.ERROR_ID_EUnusableConnection, msg);
    }
}
