package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class EIntegrityCompromised extends ESecurityGeneralException
{
    /**
     * This extends ESecurityGeneralException, so handlers of that type catch it too; its id is -1.
     */
    public EIntegrityCompromised()
    {
        super(-1, null);
    }

    public EIntegrityCompromised(String msg)
    {
        super(-1, msg);
    }
}
