/*
 * Checks the connection lifecycle against the broker. It opens and closes both kinds of connection
 * and confirms that a wrong password and a missing user name are refused. It checks that the
 * exception listener hears when the broker drops connections and that a stopped connection holds
 * delivery back.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.junit.Test;

public class ConnectionTest extends BrokerCase
{
    @Test
    public void connectsAndCloses() throws Exception
    {
        QueueConnection qc = queueConnection();
        qc.start();
        qc.close();
        topicConnection().close();
    }

    @Test(expected = JMSSecurityException.class)
    public void wrongPasswordIsRefused() throws Exception
    {
        new QueueConnectionFactory(url(), "Administrator", "wrong").createQueueConnection().close();
    }

    @Test
    public void exceptionListenerToldWhenBrokerDropsConnection() throws Exception
    {
        final CountDownLatch told = new CountDownLatch(1);
        // The listener counts the latch down on whatever thread reports the drop, and the wait for
        // it is bounded by WAIT.
        queueConnection().setExceptionListener(e -> told.countDown());
        broker.dropConnections();
        assertTrue(told.await(WAIT, TimeUnit.MILLISECONDS));
    }

    @Test
    public void stoppedConnectionHoldsDeliveryBack() throws Exception
    {
        QueueConnection qc = queueConnection();
        QueueSession s = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver r = s.createReceiver(s.createQueue("hold"));
        QueueSender p = s.createSender(s.createQueue("hold"));
        p.send(s.createTextMessage("1"));
        // The connection has not been started, so the message it sent is not delivered yet.
        assertNull(r.receive(NONE));
        qc.start();
        assertEquals("1", text(r.receive(WAIT)));
        qc.stop();
        p.send(s.createTextMessage("2"));
        // After stop, a newly sent message waits until the connection is started again.
        assertNull(r.receive(NONE));
        qc.start();
        assertEquals("2", text(r.receive(WAIT)));
    }

    @Test(expected = JMSSecurityException.class)
    public void connectionWithoutUserNameIsRefused() throws Exception
    {
        // A factory given only the URL carries no user name, and the login is refused.
        new QueueConnectionFactory(url()).createQueueConnection().close();
    }
}
