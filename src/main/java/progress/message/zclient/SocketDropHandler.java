package progress.message.zclient;

import progress.message.net.ISocket;

/**
 * Root class of a chain of responsibility that is invoked
 * when a socket is dropped.
 * <p>
 * Subclasses override socketDropped and call forward to pass
 * the event on to the successor in the chain.
 */
public abstract class SocketDropHandler extends DebugObject {
    /**
     * Private successor set in the chain of responsibility pattern
     */
    private SocketDropHandler successor;
    /**
     * Creates a handler with the default name
     */
    public SocketDropHandler() {
        super("SocketDropHandler");
    }
    /**
     * Constructor that specifies name
     */
    public SocketDropHandler(String name) {
        super(name);
    }
    /**
     * Sets the next handler in the chain
     */
    public final void setSuccessor(SocketDropHandler handler) {
        // No check for cycles; a handler that reaches itself again recurses until the stack
        // overflows.
        successor = handler;
    }
    /**
     * Returns the next handler in the chain
     */
    public final SocketDropHandler getSuccessor() {
        return successor;
    }
    /**
     * Called when a socket is dropped; by default forwards
     * to the successor.
     */
    public void socketDropped(int numberEnvsWritten
, int indexLastNotWritten
, ISocket socket) 
    {
        // Subclasses that override this must call forward themselves, or the event stops at them.
        forward( numberEnvsWritten, indexLastNotWritten, socket);
    }
    /**
     * Passes the event to the successor, if any
     */
    public final void forward(int numberEnvsWritten
                          , int indexLastNotWritten
                          , ISocket socket) 
    {
        // At the end of the chain the event is dropped silently.
        if (successor != null) {
            successor.socketDropped( numberEnvsWritten
                              , indexLastNotWritten
                              , socket);
        }
    }
}
