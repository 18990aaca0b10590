package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EXADuplicateXidException.
 */
public class EXADuplicateXidException extends EGeneralException
{
    /**
     * The error id is fixed for both forms, and msg is optional text that may be null.
     */
    public EXADuplicateXidException()
    {
        super(ErrorCodes.ERROR_ID_EXADuplicateXidException, null);
    }

    public EXADuplicateXidException(String msg)
    {
        super(ErrorCodes.ERROR_ID_EXADuplicateXidException, msg);
    }
}
