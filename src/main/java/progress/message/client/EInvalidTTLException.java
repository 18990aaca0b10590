package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class EInvalidTTLException extends EGeneralException
{
    public EInvalidTTLException(long expiration)
    {
        super(ErrorCodes.ERROR_ID_EInvalidTTLException, String.valueOf(expiration));
    }
}
