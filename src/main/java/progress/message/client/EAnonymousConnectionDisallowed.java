package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class EAnonymousConnectionDisallowed extends EGeneralException
{
    /**
     * Every instance carries error id -1, so tell this condition apart by its type.
     */
    public EAnonymousConnectionDisallowed()
    {
        super(-1, null);
    }

    public EAnonymousConnectionDisallowed(String msg)
    {
        super(-1, msg);
    }
}
