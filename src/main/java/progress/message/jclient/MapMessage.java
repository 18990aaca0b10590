package progress.message.jclient;

/**
 * A MapMessage of this client.
 */
public interface MapMessage extends Message, javax.jms.MapMessage
{
}
