package progress.message.client;

/**
 * Raised by the client library; the error id is -1.
 */
public class ENonrepudiationFailed extends EGeneralException
{
    /**
     * Every instance carries error id -1, so identify this condition by its type.
     */
    public ENonrepudiationFailed()
    {
        super(-1, null);
    }

    public ENonrepudiationFailed(String msg)
    {
        super(-1, msg);
    }
}
