package progress.message.zclient;

/**
 * Create the "handler chain" for socket drop events.
 */
public class DefaultSocketDropHandlerChainFactory implements ISocketDropHandlerChainFactory {
    public SocketDropHandler create(Connection conn) {
        SocketDropHandler result = null, head = null, current;

        /* The default handler is always the last in the chain.
         */
        current = new DefaultDropHandler(conn);
        // The default handler ends the chain, so it has no successor.
        current.setSuccessor(null);
        head = current;
        result = head;

        /* For fault tolerant connections, a fault tolerant handler is placed
         * in front of the default handler.
         */
        if (conn.isFaultTolerant()) {
            // A fault tolerant connection gets this handler at the head, with the default handler
            // as its successor. Otherwise the chain is the default handler alone.
            current = new FaultTolerantDropHandler(conn);
            current.setSuccessor(head);
            head = current;
            result = head;
        }

        return result;
    }
}
