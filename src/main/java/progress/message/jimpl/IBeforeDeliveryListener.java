package progress.message.jimpl;

/**
 * Told before a session hands a message to its listener.
 */
public interface IBeforeDeliveryListener
{
    /**
     * Gets the delivering session and the message before its listener sees it.
     */
    public void beforeDelivery(javax.jms.Session session, javax.jms.Message message);
}
