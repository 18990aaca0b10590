package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_ENotImplemented.
 */
public class ENotImplemented extends RuntimeException
{
    public ENotImplemented(String msg)
    {
        super(msg);
    }

    public int getErrorId()
    {
        return ErrorCodes.ERROR_ID_ENotImplemented;
    }
}
