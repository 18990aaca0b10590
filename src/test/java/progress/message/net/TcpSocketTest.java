/*
 * Checks the TCP socket factory by joining a client to a one-connection loopback server and
 * passing bytes both ways. It also checks TCP_NODELAY, which the client takes from SessionConfig
 * and the accepted socket takes from the server properties.
 */
package progress.message.net;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Properties;

import org.junit.Test;

import progress.message.net.tcp.ProgressTcpSocketFactory;
import progress.message.zclient.SessionConfig;

public class TcpSocketTest
{
    /** Connects a client to a server made with these properties; returns {client, accepted}. */
    static ProgressSocket[] connect(Properties props) throws Exception
    {
        ProgressSocketFactory factory = new ProgressTcpSocketFactory();
        // Port 0 lets the system pick a free port; the server is bound to 127.0.0.1.
        ProgressServerSocket server = factory.createProgressServerSocket(null, 0, 1, InetAddress.getByName("127.0.0.1"), props);
        try
        {
            ProgressSocket client = factory.createProgressSocket(null, "127.0.0.1", server.serverSocket.getLocalPort(), null);
            return new ProgressSocket[] { client, server.accept() };
        }
        finally
        {
            // Only the listening socket is closed; the client and accepted sockets stay open for
            // the caller.
            server.close();
        }
    }

    @Test
    public void clientConnectsDirectlyWithSessionNoDelayAndCarriesBytes() throws Exception
    {
        ProgressSocket[] s = connect(null);
        s[0].getOutputStream().write(42);
        assertEquals(42, s[1].getInputStream().read());
        s[1].getOutputStream().write(7);
        assertEquals(7, s[0].getInputStream().read());
        assertEquals(SessionConfig.TCP_NODELAY, s[0].socket.getTcpNoDelay());
        s[0].close();
        // After the client closes, the accepted side reads end of stream.
        assertEquals(-1, s[1].getInputStream().read());
        s[1].close();
    }

    @Test
    public void acceptedSocketTakesNoDelayFromPropertiesAndDefaultsToTrue() throws Exception
    {
        Properties props = new Properties();
        // A Boolean.FALSE under "TCP_NODELAY" turns no-delay off on the accepted socket; an empty
        // Properties leaves it true.
        props.put("TCP_NODELAY", Boolean.FALSE);
        ProgressSocket[] off = connect(props);
        assertFalse(off[1].socket.getTcpNoDelay());
        ProgressSocket[] on = connect(new Properties());
        assertTrue(on[1].socket.getTcpNoDelay());
        off[0].close(); off[1].close(); on[0].close(); on[1].close();
    }
}
