package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EEmptyEnvelope.
 */
public class EEmptyEnvelope extends EGeneralException
{
    /**
     * The message-less form leaves getMessage() null; the error id stays the same.
     */
    public EEmptyEnvelope()
    {
        super(ErrorCodes.ERROR_ID_EEmptyEnvelope, null);
    }

    public EEmptyEnvelope(String msg)
    {
        super(ErrorCodes.ERROR_ID_EEmptyEnvelope, msg);
    }
}
