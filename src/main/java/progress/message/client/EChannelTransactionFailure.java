package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EChannelTransactionFailure.
 */
public class EChannelTransactionFailure extends EGeneralException
{
    private long time;

    public EChannelTransactionFailure(short rc, String msg)
    {
        // The return code is appended to the message, so rc 3 gives "msg (3)".
        super(ErrorCodes.ERROR_ID_EChannelTransactionFailure, msg + " (" + rc + ")");
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    /**
     * This is 0 until setTime is called.
     */
    public long getTime()
    {
        return time;
    }
}
