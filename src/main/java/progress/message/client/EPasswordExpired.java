package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class EPasswordExpired extends EGeneralException
{
    /**
     * This is not an ESecurityGeneralException, so security handlers miss it; its error id is -1.
     */
    public EPasswordExpired()
    {
        super(-1, null);
    }

    public EPasswordExpired(String msg)
    {
        super(-1, msg);
    }
}
