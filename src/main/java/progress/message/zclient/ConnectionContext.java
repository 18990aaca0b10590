/*
 * Bundles a connection's socket with its client sender and client listener, and passes channel
 * events on to both. A new channel is registered with the listener and then the sender. A closed
 * channel is released from the listener and then cleared from the sender. socketId is a separate
 * settable number that starts at zero.
 */
package progress.message.zclient;

import progress.message.net.ISocket;

/**
 * Holds the socket, the client sender and the client listener of a connection.
 */
public class ConnectionContext {
    protected ClientSender clientSender;
    protected ClientListener clientListener;
    protected ISocket socket;
    
    private long socketId;

    public long getSocketId() {
        return socketId;
    }

    public void setSocketId(long socketId) {
        this.socketId = socketId;
    }    
    
    public ISocket getSocket() {
        return socket;
    }

    public ClientSender getClientSender() {
        return clientSender;
    }
    
    public ClientListener getClientListener() {
        return clientListener;
    }
    
    public ConnectionContext(ISocket socket, ClientSender clientSender,
            ClientListener clientListener) {
        super();
        this.socket = socket;
        this.clientSender = clientSender;
        this.clientListener = clientListener;
    }

    protected void notifyNewChannel(Connection conn, int channelId) {
        clientListener.newChannel(conn, channelId);
        clientSender.newChannel(conn, channelId);
    }

    protected void notifyChannelClosed(int channelId) {
        clientListener.releaseChannel(channelId);
        clientSender.clearChannel(channelId);
    }
}
