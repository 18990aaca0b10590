package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EMessageNotSent.
 */
public class EMessageNotSent extends EGeneralException
{
    /**
     * Both constructors carry the same error id; msg may be null.
     */
    public EMessageNotSent()
    {
        super(ErrorCodes.ERROR_ID_EMessageNotSent, null);
    }

    public EMessageNotSent(String msg)
    {
        super(ErrorCodes.ERROR_ID_EMessageNotSent, msg);
    }
}
