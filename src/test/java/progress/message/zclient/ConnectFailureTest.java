/*
 * Tests how Connection reports failed connects: connectFailure turns a failure code into a
 * specific exception type, and connect to a port with no listener either throws ENetworkFailure
 * or, after setDisableConnectException(true), returns false and leaves the connection unconnected.
 */
package progress.message.zclient;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

import progress.message.client.Credentials;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.EUserAlreadyConnected;

public class ConnectFailureTest
{
    @Test
    public void failureCodesMapToTheirExceptions()
    {
        assertTrue(Connection.connectFailure(-25, 0, null) instanceof EInauthenticClient);
        assertTrue(Connection.connectFailure(-26, 0, null) instanceof EInauthenticBroker);
        // Unlike the other cases, this code is given a non-zero second argument, 24.
        assertTrue(Connection.connectFailure(-15, 24, null) instanceof EBrokerVersionMismatch);
        assertTrue(Connection.connectFailure(-5, 0, null) instanceof ENetworkFailure);
        assertTrue(Connection.connectFailure(129, 0, null) instanceof EUserAlreadyConnected);
        assertTrue(Connection.connectFailure(150, 0, null) instanceof EConnectionLimitExceeded);
        assertTrue(Connection.connectFailure(170, 0, null) instanceof EInvalidUserId);
        assertTrue(Connection.connectFailure(109, 0, null) instanceof EInvalidApplicationId);
    }

    @Test
    public void unreachableBrokerIsANetworkFailureOrFalse() throws Exception
    {
        // Port 0 lets the system pick a free port; closing the socket at once leaves that port
        // with no listener, so connect below cannot reach a broker.
        ServerSocket s = new ServerSocket(0);
        String url = "tcp://127.0.0.1:" + s.getLocalPort();
        s.close();
        Connection c = new Connection("$CONNECTION$", new Credentials("u", "p", null),
                                      new MessageHandler(null, true, true));
        try
        {
            c.connect(url);
            // Reached only if connect returned instead of throwing.
            fail();
        }
        catch (ENetworkFailure e)
        {
        }
        c.setDisableConnectException(true);
        assertFalse(c.connect(url));
        assertFalse(c.isConnected());
    }
}
