package progress.message.client;

/**
 * Raised by the client library for an operation it does not implement.
 */
public class ENotImplemented extends RuntimeException
{
    /**
     * This is unchecked, unlike the EGeneralException family, so no throws clause declares it.
     */
    public ENotImplemented(String msg)
    {
        super(msg);
    }
}
