package progress.message.zclient;

/**
 * Raised when a quality of protection is not known.
 */
public class EUnknownQop extends Exception
{
    /**
     * Checked, so callers must handle or declare an unknown qop.
     */
    public EUnknownQop(String msg)
    {
        super(msg);
    }
}
