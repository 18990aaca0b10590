package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_ENotInTransaction.
 */
public class ENotInTransaction extends EGeneralException
{
    /**
     * Both constructors give one error id; a null msg leaves getMessage() null.
     */
    public ENotInTransaction()
    {
        super(ErrorCodes.ERROR_ID_ENotInTransaction, null);
    }

    public ENotInTransaction(String msg)
    {
        super(ErrorCodes.ERROR_ID_ENotInTransaction, msg);
    }
}
