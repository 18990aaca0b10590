package progress.message.jimpl;

/**
 * Told after a session's listener has handled a message and it was acknowledged.
 */
public interface IAfterDeliveryListener
{
    /**
     * Gets the session that delivered the message and the message its listener handled.
     */
    public void afterDelivery(javax.jms.Session session, javax.jms.Message message);
}
