package progress.message.zclient;

/**
 * Builds the chain of handlers run when the socket of a connection drops.
 */
public interface ISocketDropHandlerChainFactory
{
    /**
     * Returns the head of the chain for the connection.
     */
    public SocketDropHandler create(Connection conn);
}
