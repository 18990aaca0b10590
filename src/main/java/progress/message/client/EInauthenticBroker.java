package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class EInauthenticBroker extends EGeneralException
{
    /**
     * Error id -1 is shared by several classes, so catch this one by type.
     */
    public EInauthenticBroker()
    {
        super(-1, null);
    }

    public EInauthenticBroker(String msg)
    {
        super(-1, msg);
    }
}
