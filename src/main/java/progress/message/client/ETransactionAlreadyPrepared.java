package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_ETransactionAlreadyPrepared.
 */
public class ETransactionAlreadyPrepared extends EGeneralException
{
    /**
     * Both constructors carry the same error id, and msg only adds optional text, possibly null.
     */
    public ETransactionAlreadyPrepared()
    {
        super(ErrorCodes.ERROR_ID_ETransactionAlreadyPrepared, null);
    }

    public ETransactionAlreadyPrepared(String msg)
    {
        super(ErrorCodes.ERROR_ID_ETransactionAlreadyPrepared, msg);
    }
}
