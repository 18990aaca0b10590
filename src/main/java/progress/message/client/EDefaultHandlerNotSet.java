package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EDefaultHandlerNotSet.
 */
public class EDefaultHandlerNotSet extends EGeneralException
{
    /**
     * No message is set, so getMessage() returns null; use getErrorId() instead.
     */
    public EDefaultHandlerNotSet()
    {
        super(ErrorCodes.ERROR_ID_EDefaultHandlerNotSet, null);
    }

    public EDefaultHandlerNotSet(String msg)
    {
        super(ErrorCodes.ERROR_ID_EDefaultHandlerNotSet, msg);
    }
}
