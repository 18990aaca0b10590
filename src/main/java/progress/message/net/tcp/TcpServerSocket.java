/*
 * Listening side of the TCP transport: the constructor binds a java.net.ServerSocket, and each
 * accept call wraps the next incoming connection in a TcpSocket. An optional properties map, kept
 * from construction, decides the TCP_NODELAY option applied to accepted connections.
 */
package progress.message.net.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.zclient.Principal;

class TcpServerSocket extends ProgressServerSocket
{

    /**
     * Options read by accept; when null, accepted sockets are left untouched.
     */
    Hashtable properties;

    TcpServerSocket(Principal principal, int i, int j, InetAddress inetaddress, Properties properties1)
        throws IOException
    {
        properties = null;
        properties = properties1;
        // i is the port and j the backlog, in the order ServerSocket(port, backlog, bindAddr)
        // takes them; a null address binds all local interfaces.
        serverSocket = new ServerSocket(i, j, inetaddress);
    }

    public final ProgressSocket accept()
        throws IOException
    {
        Socket socket = serverSocket.accept();
        if(properties != null)
        {
            Boolean boolean1 = null;
            if(properties != null)
                boolean1 = (Boolean)properties.get("TCP_NODELAY");
            try
            {
                // If a map is present but has no TCP_NODELAY entry, Nagle's algorithm is turned
                // off; an entry must be a Boolean. A SocketException here is ignored, so the
                // connection is still returned.
                if(boolean1 != null)
                    socket.setTcpNoDelay(boolean1.booleanValue());
                else
                    socket.setTcpNoDelay(true);
            }
            catch(SocketException _ex) { }
        }
        return new TcpSocket(socket);
    }
}
