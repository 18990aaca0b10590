package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EUsage.
 */
public class EUsage extends EGeneralException
{
    /**
     * The caller chooses the error id; this class sets none of its own.
     */
    public EUsage(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
