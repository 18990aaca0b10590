package progress.message.client;

/**
 * Base of the client library's checked exceptions. Each carries the error id of
 * its condition, one of the values in {@link ErrorCodes}.
 */
public class EGeneralException extends java.io.IOException
{
    private int errorId;

    /**
     * As an IOException, every client error fits I/O throws clauses and is caught by IOException
     * handlers.
     */
    public EGeneralException(int errorId, String msg)
    {
        super(msg);
        this.errorId = errorId;
    }

    /**
     * @return the error id of this condition
     */
    public int getErrorId()
    {
        return errorId;
    }
}
