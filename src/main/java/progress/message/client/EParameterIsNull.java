package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EParameterIsNull.
 */
public class EParameterIsNull extends EGeneralException
{
    /**
     * The error id is fixed for both forms; msg is optional and may be null.
     */
    public EParameterIsNull()
    {
        super(ErrorCodes.ERROR_ID_EParameterIsNull, null);
    }

    public EParameterIsNull(String msg)
    {
        super(ErrorCodes.ERROR_ID_EParameterIsNull, msg);
    }
}
