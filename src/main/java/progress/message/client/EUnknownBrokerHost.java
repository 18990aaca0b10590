package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EUnknownBrokerHost.
 */
public class EUnknownBrokerHost extends EGeneralException
{
    /**
     * Both constructors give one error id; a null msg leaves getMessage() null.
     */
    public EUnknownBrokerHost()
    {
        super(ErrorCodes.ERROR_ID_EUnknownBrokerHost, null);
    }

    public EUnknownBrokerHost(String msg)
    {
        super(ErrorCodes.ERROR_ID_EUnknownBrokerHost, msg);
    }
}
