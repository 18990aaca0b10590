package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_ETransactionRollbackByBroker.
 */
public class ETransactionRollbackByBroker extends EGeneralException
{
    /**
     * Both constructors give the same error id; the message-less form leaves getMessage()
     * returning null.
     */
    public ETransactionRollbackByBroker()
    {
        super(ErrorCodes.ERROR_ID_ETransactionRollbackByBroker, null);
    }

    public ETransactionRollbackByBroker(String msg)
    {
        super(ErrorCodes.ERROR_ID_ETransactionRollbackByBroker, msg);
    }
}
