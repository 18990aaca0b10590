package progress.message.net;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import progress.message.zclient.Principal;

/**
 * Makes the client and listening sockets of one protocol (tcp, http).
 */
public abstract class ProgressSocketFactory
{
    /**
     * Listens on <code>port</code> of <code>bindAddress</code> with the given backlog.
     */
    public abstract ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog, InetAddress bindAddress)
        throws IOException;

    /**
     * As above; <code>properties</code> holds settings for the accepted sockets.
     */
    public abstract ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog, InetAddress bindAddress, Properties properties)
        throws IOException;

    /**
     * Connects to <code>host</code>:<code>port</code>; <code>context</code> is where the socket
     * reads its settings (a Hashtable or an Applet; null for the system properties).
     */
    public abstract ProgressSocket createProgressSocket(Principal principal, String host, int port, Object context)
        throws IOException;
}
