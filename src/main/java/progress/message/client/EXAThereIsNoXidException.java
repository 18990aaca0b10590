package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class EXAThereIsNoXidException extends EGeneralException
{
    public EXAThereIsNoXidException()
    {
        super(-1, null);
    }

    public EXAThereIsNoXidException(String msg)
    {
        super(-1, msg);
    }
}
