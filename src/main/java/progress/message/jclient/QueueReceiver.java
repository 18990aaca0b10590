package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A QueueReceiver that fetches messages from the broker ahead of need.
 */
public interface QueueReceiver extends javax.jms.QueueReceiver
{
    /** Sets how many messages are asked for at a time. */
    public void setPrefetchCount(int count) throws JMSException;

    public int getPrefetchCount();

    /** Sets how few messages may be left before more are asked for. */
    public void setPrefetchThreshold(int threshold) throws JMSException;

    public int getPrefetchThreshold();
}
