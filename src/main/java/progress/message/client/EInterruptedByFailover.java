package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class EInterruptedByFailover extends EGeneralException
{
    /**
     * Error id -1 is shared with other classes, so tell this condition by its type.
     */
    public EInterruptedByFailover()
    {
        super(-1, null);
    }

    public EInterruptedByFailover(String msg)
    {
        super(-1, msg);
    }
}
