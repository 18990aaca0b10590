package progress.message.zclient;

import progress.message.net.ISocket;

/**
 * The part of a connection that the shared handshake and diagnostic code
 * (ConnectHandshaker, the xonce mgram trace) is typed against.
 */
public abstract class BaseConnection extends DebugObject
{
    /**
     * The name is passed up to DebugObject as given.
     */
    protected BaseConnection(String name)
    {
        super(name);
    }

    /**
     * @return the socket this connection talks over, or null while it is not connected
     */
    public abstract ISocket getSocket();
}
