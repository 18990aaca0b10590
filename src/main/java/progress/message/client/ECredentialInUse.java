package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class ECredentialInUse extends EGeneralException
{
    /**
     * The id is -1 for both constructors, so only the class distinguishes this condition.
     */
    public ECredentialInUse()
    {
        super(-1, null);
    }

    public ECredentialInUse(String msg)
    {
        super(-1, msg);
    }
}
