package progress.message.jclient;

/**
 * Listener for the messages the broker rejected after the local store had taken them. The local
 * store manager calls it.
 */
public interface RejectionListener
{
}
