package progress.message.zclient;

/**
 * Callback that receives the messages delivered to a MessageHandler.
 */
public interface IMessageHandler
{
    /**
     * Handle a message received on the given session.
     */
    public void handleMessage(Session session, Envelope envelope);
}
