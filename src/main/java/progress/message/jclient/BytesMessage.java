package progress.message.jclient;

/**
 * A BytesMessage of this client.
 */
public interface BytesMessage extends Message, javax.jms.BytesMessage
{
}
