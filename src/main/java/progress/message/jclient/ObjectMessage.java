package progress.message.jclient;

/**
 * A ObjectMessage of this client.
 */
public interface ObjectMessage extends Message, javax.jms.ObjectMessage
{
}
