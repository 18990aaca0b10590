package progress.message.zclient;

/**
 * Told when a managed connection is made or lost.
 */
public interface ConnectionListener
{
    /**
     * Called once the managed connection is made.
     */
    public void connected(Connection connection);

    /**
     * @param reason the cause, or null
     * @param code the error code, 0 for a requested disconnect
     */
    public void disconnected(Connection connection, String reason, int code);
}
