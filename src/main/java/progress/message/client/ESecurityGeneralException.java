package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class ESecurityGeneralException extends EGeneralException
{
    public ESecurityGeneralException()
    {
        super(-1, null);
    }

    public ESecurityGeneralException(String msg)
    {
        super(-1, msg);
    }

    /**
     * Lets subclasses such as EInauthenticClient pass their own id, while the public constructors
     * always use -1.
     */
    protected ESecurityGeneralException(int errorId, String msg)
    {
        super(errorId, msg);
    }
}
