package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EEnvelopeIsNotRequest.
 */
public class EEnvelopeIsNotRequest extends EGeneralException
{
    /**
     * msg may be null, and the error id is fixed whichever constructor is used.
     */
    public EEnvelopeIsNotRequest()
    {
        super(ErrorCodes.ERROR_ID_EEnvelopeIsNotRequest, null);
    }

    public EEnvelopeIsNotRequest(String msg)
    {
        super(ErrorCodes.ERROR_ID_EEnvelopeIsNotRequest, msg);
    }
}
