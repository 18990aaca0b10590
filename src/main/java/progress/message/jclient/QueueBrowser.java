package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A QueueBrowser that fetches messages from the broker ahead of need.
 */
public interface QueueBrowser extends javax.jms.QueueBrowser
{
    /** Sets how many messages are asked for at a time. */
    public void setPrefetchCount(int count) throws JMSException;

    /**
     * The count last set with setPrefetchCount.
     */
    public int getPrefetchCount();

    /** Sets how few messages may be left before more are asked for. */
    public void setPrefetchThreshold(int threshold) throws JMSException;

    /**
     * The threshold last set with setPrefetchThreshold.
     */
    public int getPrefetchThreshold();
}
