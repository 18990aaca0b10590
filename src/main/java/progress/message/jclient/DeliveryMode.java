package progress.message.jclient;

/**
 * The JMS delivery modes plus the ones this client adds.
 */
public interface DeliveryMode extends javax.jms.DeliveryMode
{
    /**
     * The message may be dropped when the subscriber cannot keep up. Topics only, and not in a
     * transacted session.
     */
    public static final int DISCARDABLE = 3;

    /** Non-persistent, and the send waits for the broker. */
    public static final int NON_PERSISTENT_SYNC = 4;

    /** Non-persistent, and the send does not wait for the broker. */
    public static final int NON_PERSISTENT_ASYNC = 5;
}
