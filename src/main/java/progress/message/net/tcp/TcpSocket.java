/*
 * Client-side TCP connection for the transport, also used to wrap sockets accepted by
 * TcpServerSocket. The public constructor connects to host s on port i, trying the proxy helper
 * first and opening a direct connection only when it returns null.
 */
package progress.message.net.tcp;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import progress.message.net.ProgressSocket;
import progress.message.net.TCPProxy;
import progress.message.zclient.Principal;
import progress.message.zclient.SessionConfig;

final class TcpSocket extends ProgressSocket
{

    public TcpSocket(Principal principal, String s, int i, Object obj)
        throws UnknownHostException, IOException
    {
        if((socket = TCPProxy.connectProxy(s, i)) == null)
        {
            // Only a direct connection gets TCP_NODELAY from the session setting; a proxied socket
            // keeps its settings. A failure to set the option is ignored.
            socket = new Socket(s, i);
            try
            {
                socket.setTcpNoDelay(SessionConfig.TCP_NODELAY);
            }
            catch(SocketException _ex) { }
        }
    }

    TcpSocket(Socket socket)
    {
        this.socket = socket;
    }

    public void setSoTimeout(int i)
        throws IOException
    {
        // Applies to later reads on the underlying socket; 0 means wait without limit.
        socket.setSoTimeout(i);
    }
}
