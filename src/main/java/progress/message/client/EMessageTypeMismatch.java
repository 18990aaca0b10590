package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class EMessageTypeMismatch extends EGeneralException
{
    public EMessageTypeMismatch()
    {
        super(-1, null);
    }

    public EMessageTypeMismatch(String msg)
    {
        super(-1, msg);
    }
}
