package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Thrown by a commit while a channel of the transaction is still active.
 */
public class ChannelActiveException extends JMSException
{
    private long time;

    public ChannelActiveException(String reason, long time)
    {
        // reason becomes the JMS message, and no error code is set, so getErrorCode() returns
        // null.
        super(reason);
        this.time = time;
    }

    /** @return the time the broker gave with the failure */
    public long getTime()
    {
        return time;
    }
}
