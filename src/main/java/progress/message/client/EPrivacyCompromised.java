package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class EPrivacyCompromised extends EGeneralException
{
    /**
     * This extends EGeneralException directly, so ESecurityGeneralException handlers do not catch
     * it.
     */
    public EPrivacyCompromised()
    {
        super(-1, null);
    }

    public EPrivacyCompromised(String msg)
    {
        super(-1, msg);
    }
}
