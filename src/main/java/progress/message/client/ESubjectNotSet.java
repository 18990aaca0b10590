package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_ESubjectNotSet.
 */
public class ESubjectNotSet extends EGeneralException
{
    /**
     * Without a message, getMessage() returns null; the error id stays fixed.
     */
    public ESubjectNotSet()
    {
        super(ErrorCodes.ERROR_ID_ESubjectNotSet, null);
    }

    public ESubjectNotSet(String msg)
    {
        super(ErrorCodes.ERROR_ID_ESubjectNotSet, msg);
    }
}
