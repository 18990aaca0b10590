package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EUnknownTransaction.
 */
public class EUnknownTransaction extends EGeneralException
{
    /**
     * The error id is fixed for both forms; msg is optional and may be null.
     */
    public EUnknownTransaction()
    {
        super(ErrorCodes.ERROR_ID_EUnknownTransaction, null);
    }

    public EUnknownTransaction(String msg)
    {
        super(ErrorCodes.ERROR_ID_EUnknownTransaction, msg);
    }
}
