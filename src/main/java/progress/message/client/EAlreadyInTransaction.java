package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EAlreadyInTransaction.
 */
public class EAlreadyInTransaction extends EGeneralException
{
    /**
     * Both constructors give the same error id; msg only adds text and may be null.
     */
    public EAlreadyInTransaction()
    {
        super(ErrorCodes.ERROR_ID_EAlreadyInTransaction, null);
    }

    public EAlreadyInTransaction(String msg)
    {
        super(ErrorCodes.ERROR_ID_EAlreadyInTransaction, msg);
    }
}
