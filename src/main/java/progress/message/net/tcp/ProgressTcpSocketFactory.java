/*
 * Plain-TCP socket factory: each call builds a new socket object and returns it as the transport's
 * ProgressServerSocket or ProgressSocket. Both server overloads reach the same TcpServerSocket
 * constructor and differ only in whether a Properties map is passed. Client sockets come from
 * TcpSocket, which may connect through a proxy.
 */
package progress.message.net.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.zclient.Principal;

public final class ProgressTcpSocketFactory extends ProgressSocketFactory
{

    public ProgressServerSocket createProgressServerSocket(Principal principal, int i, int j, InetAddress inetaddress)
        throws IOException
    {
        // With null properties, accepted sockets keep the platform's default TCP_NODELAY setting.
        return new TcpServerSocket(principal, i, j, inetaddress, null);
    }

    public ProgressServerSocket createProgressServerSocket(Principal principal, int i, int j, InetAddress inetaddress, Properties properties)
        throws IOException
    {
        return new TcpServerSocket(principal, i, j, inetaddress, properties);
    }

    public ProgressSocket createProgressSocket(Principal principal, String s, int i, Object obj)
        throws IOException
    {
        return new TcpSocket(principal, s, i, obj);
    }

    public ProgressTcpSocketFactory()
    {
    }
}
