package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_ETransactionFailure.
 */
public class ETransactionFailure extends EGeneralException
{
    /**
     * The caller supplies the error id; this class fixes none of its own.
     */
    public ETransactionFailure(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
