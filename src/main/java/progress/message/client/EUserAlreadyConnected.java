package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EUserAlreadyConnected.
 */
public class EUserAlreadyConnected extends EGeneralException
{
    /**
     * Both constructors carry one error id; a null msg leaves getMessage() null.
     */
    public EUserAlreadyConnected()
    {
        super(ErrorCodes.ERROR_ID_EUserAlreadyConnected, null);
    }

    public EUserAlreadyConnected(String msg)
    {
        super(ErrorCodes.ERROR_ID_EUserAlreadyConnected, msg);
    }
}
