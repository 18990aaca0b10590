package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EInvalidSelectorException.
 */
public class EInvalidSelectorException extends EGeneralException
{
    /**
     * The error id is fixed for both forms; msg is optional and may be null.
     */
    public EInvalidSelectorException()
    {
        super(ErrorCodes.ERROR_ID_EInvalidSelectorException, null);
    }

    public EInvalidSelectorException(String msg)
    {
        super(ErrorCodes.ERROR_ID_EInvalidSelectorException, msg);
    }
}
