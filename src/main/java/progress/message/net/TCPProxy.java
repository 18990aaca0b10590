package progress.message.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

/**
 * Connects through the SOCKS proxy that the JVM's proxy settings (socksProxyHost,
 * socksProxyPort, or an installed ProxySelector) give for a host.
 */
public final class TCPProxy
{
    private TCPProxy()
    {
    }

    /**
     * @return a socket connected to host:port through the proxy, or null when no proxy is
     *         configured for that host
     */
    public static Socket connectProxy(String host, int port)
        throws IOException
    {
        // Returning null with no default selector tells the caller that no proxy applies.
        ProxySelector selector = ProxySelector.getDefault();
        if(selector == null)
            return null;
        List proxies;
        try
        {
            // The default selector matches the socket scheme against the SOCKS settings. A host
            // that cannot form a URI is treated as having no proxy.
            proxies = selector.select(new URI("socket", null, host, port, null, null, null));
        }
        catch(URISyntaxException _ex)
        {
            return null;
        }
        // Only the first SOCKS entry is used. HTTP and DIRECT entries are skipped, so a
        // DIRECT-only list yields null.
        for(Iterator it = proxies.iterator(); it.hasNext();)
        {
            Proxy proxy = (Proxy)it.next();
            if(proxy.type() == Proxy.Type.SOCKS)
            {
                // With no timeout given, connect waits as long as the platform allows, and an
                // IOException ends the search without trying later entries.
                Socket socket = new Socket(proxy);
                // The proxy resolves the host name.
                socket.connect(InetSocketAddress.createUnresolved(host, port));
                return socket;
            }
        }
        return null;
    }
}
