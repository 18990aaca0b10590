package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EInterrupted.
 */
public class EInterrupted extends EGeneralException
{
    /**
     * Without a message, getMessage() returns null; the error id stays fixed.
     */
    public EInterrupted()
    {
        super(ErrorCodes.ERROR_ID_EInterrupted, null);
    }

    public EInterrupted(String msg)
    {
        super(ErrorCodes.ERROR_ID_EInterrupted, msg);
    }
}
