/*
 * Builds point-to-point broker connections from settings inherited from ConnectionFactory. Every
 * create method, the generic createConnection pair included, ends in createQueueConnection(user,
 * password), which passes the broker URL, connect ID, client ID and connection properties to a new
 * jimpl QueueConnection. The two prefetch setters only store values in the inherited properties
 * map.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Creates the point-to-point connections to a broker.
 */
public class QueueConnectionFactory extends ConnectionFactory implements javax.jms.QueueConnectionFactory
{
    public QueueConnectionFactory()
    {
    }

    public QueueConnectionFactory(String brokerURL)
    {
        super(brokerURL);
    }

    public QueueConnectionFactory(String brokerURL, String connectID)
    {
        super(brokerURL, connectID);
    }

    public QueueConnectionFactory(String brokerURL, String defaultUser, String defaultPassword)
    {
        super(brokerURL, defaultUser, defaultPassword);
    }

    public QueueConnectionFactory(String brokerURL, String connectID, String defaultUser, String defaultPassword)
    {
        super(brokerURL, connectID, defaultUser, defaultPassword);
    }

    /** Sets how many messages each receiver asks for at a time. */
    public void setPrefetchCount(int count)
    {
        // The count is stored as a decimal string, so setPrefetchCount(10) puts "10" under the key
        // "prefetchCount".
        properties.put("prefetchCount", String.valueOf(count));
    }

    /** Sets how few messages a receiver may hold before it asks for more. */
    public void setPrefetchThreshold(int threshold)
    {
        // Stored the same way, under "prefetchThreshold".
        properties.put("prefetchThreshold", String.valueOf(threshold));
    }

    public javax.jms.QueueConnection createQueueConnection() throws JMSException
    {
        // Uses the default user and password held by the base class, so both overloads share one
        // construction path.
        return createQueueConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.QueueConnection createQueueConnection(String user, String password) throws JMSException
    {
        // Each call makes a new connection, and this factory keeps no reference to it.
        return new progress.message.jimpl.QueueConnection(getBrokerURL(), getConnectID(), user, password,
                                                          null, getClientID(), getConnectionProperties());
    }

    public javax.jms.Connection createConnection() throws JMSException
    {
        // Callers of the generic JMS interface still get a point-to-point connection.
        return createQueueConnection();
    }

    public javax.jms.Connection createConnection(String user, String password) throws JMSException
    {
        return createQueueConnection(user, password);
    }
}
