package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class EUnsupportedMgramException extends EGeneralException
{
    /**
     * Every instance carries error id -1, so tell this condition apart by type.
     */
    public EUnsupportedMgramException()
    {
        super(-1, null);
    }

    public EUnsupportedMgramException(String msg)
    {
        super(-1, msg);
    }
}
