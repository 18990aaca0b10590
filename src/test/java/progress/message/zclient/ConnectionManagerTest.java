/*
 * Starts a StubBroker on a system-chosen port and checks that ConnectionManager can connect,
 * disconnect on request and connect again, with the Connection reporting itself connected after
 * the second connect.
 */
package progress.message.zclient;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import progress.message.client.Credentials;
import progress.message.stubbroker.StubBroker;

public class ConnectionManagerTest
{
    @Test
    public void connectsAgainAfterARequestedDisconnect() throws Exception
    {
        StubBroker broker = new StubBroker(0, null);
        broker.start();
        try
        {
            String url = "tcp://127.0.0.1:" + broker.getPort();
            Connection c = new Connection("$CONNECTION$", new Credentials("Administrator", "Administrator", null),
                                          new MessageHandler(null, true, true));
            ConnectionManager manager = new ConnectionManager(c);
            assertTrue(manager.requestConnect(url));
            manager.requestDisconnect(false);
            assertTrue(manager.requestConnect(url));
            assertTrue(c.isConnected());
            manager.requestDisconnect(false);
        }
        finally
        {
            // The broker is stopped in finally, so this runs even when an assertion fails.
            broker.stop();
        }
    }
}
