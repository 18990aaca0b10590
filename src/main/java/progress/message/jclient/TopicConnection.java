package progress.message.jclient;

/**
 * A publish/subscribe connection.
 */
public interface TopicConnection extends Connection, javax.jms.TopicConnection
{
}
