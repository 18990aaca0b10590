package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_ENotConnected.
 */
public class ENotConnected extends EGeneralException
{
    /**
     * Without a message, getMessage() returns null; the error id is fixed.
     */
    public ENotConnected()
    {
        super(ErrorCodes.ERROR_ID_ENotConnected, null);
    }

    public ENotConnected(String msg)
    {
        super(ErrorCodes.ERROR_ID_ENotConnected, msg);
    }
}
