package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class EUnauthorizedClient extends EGeneralException
{
    /**
     * This extends EGeneralException directly, so ESecurityGeneralException handlers miss it; its
     * id is -1.
     */
    public EUnauthorizedClient()
    {
        super(-1, null);
    }

    public EUnauthorizedClient(String msg)
    {
        super(-1, msg);
    }
}
