package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class ESecurityPolicyViolation extends EGeneralException
{
    /**
     * This extends EGeneralException directly, so ESecurityGeneralException handlers do not catch
     * it.
     */
    public ESecurityPolicyViolation()
    {
        super(-1, null);
    }

    public ESecurityPolicyViolation(String msg)
    {
        super(-1, msg);
    }
}
