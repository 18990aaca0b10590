package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_ENetworkFailure.
 */
public class ENetworkFailure extends EGeneralException
{
    /**
     * The caller picks the error id; this class fixes none of its own.
     */
    public ENetworkFailure(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
