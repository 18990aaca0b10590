package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EAlreadyConnected.
 */
public class EAlreadyConnected extends EGeneralException
{
    /**
     * With no message, getMessage() returns null and the error id alone names the condition.
     */
    public EAlreadyConnected()
    {
        super(ErrorCodes.ERROR_ID_EAlreadyConnected, null);
    }

    public EAlreadyConnected(String msg)
    {
        super(ErrorCodes.ERROR_ID_EAlreadyConnected, msg);
    }
}
