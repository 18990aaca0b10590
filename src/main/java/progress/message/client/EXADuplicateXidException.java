package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class EXADuplicateXidException extends EGeneralException
{
    public EXADuplicateXidException()
    {
        super(-1, null);
    }

    public EXADuplicateXidException(String msg)
    {
        super(-1, msg);
    }
}
