package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EInvalidTTLException.
 */
public class EInvalidTTLException extends EGeneralException
{
    /**
     * The rejected expiration becomes the message: an expiration of -5 gives "-5".
     */
    public EInvalidTTLException(long expiration)
    {
        super(ErrorCodes.ERROR_ID_EInvalidTTLException, String.valueOf(expiration));
    }
}
