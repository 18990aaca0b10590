package progress.message.jclient.xa;

/**
 * A point-to-point connection whose sessions take part in distributed (XA) transactions.
 */
public interface XAQueueConnection extends progress.message.jclient.QueueConnection, javax.jms.XAQueueConnection
{
}
