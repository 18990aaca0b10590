package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_ENoSubscribersFound.
 */
public class ENoSubscribersFound extends EGeneralException
{
    /**
     * Both constructors give the same error id; msg may be null.
     */
    public ENoSubscribersFound()
    {
        super(ErrorCodes.ERROR_ID_ENoSubscribersFound, null);
    }

    public ENoSubscribersFound(String msg)
    {
        super(ErrorCodes.ERROR_ID_ENoSubscribersFound, msg);
    }
}
