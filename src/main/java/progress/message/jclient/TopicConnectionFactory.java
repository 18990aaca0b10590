/*
 * Builds publish/subscribe broker connections. Every create method, the generic createConnection
 * pair included, ends in createTopicConnection(user, password), which passes the inherited broker
 * URL, connect ID, client ID and connection properties to a new jimpl TopicConnection.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Creates the publish/subscribe connections to a broker.
 */
public class TopicConnectionFactory extends ConnectionFactory implements javax.jms.TopicConnectionFactory
{
    public TopicConnectionFactory()
    {
    }

    public TopicConnectionFactory(String brokerURL)
    {
        super(brokerURL);
    }

    public TopicConnectionFactory(String brokerURL, String connectID)
    {
        super(brokerURL, connectID);
    }

    public TopicConnectionFactory(String brokerURL, String defaultUser, String defaultPassword)
    {
        super(brokerURL, defaultUser, defaultPassword);
    }

    public TopicConnectionFactory(String brokerURL, String connectID, String defaultUser, String defaultPassword)
    {
        super(brokerURL, connectID, defaultUser, defaultPassword);
    }

    public javax.jms.TopicConnection createTopicConnection() throws JMSException
    {
        // Uses the default user and password held by the base class, so both overloads share one
        // construction path.
        return createTopicConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.TopicConnection createTopicConnection(String user, String password) throws JMSException
    {
        // Each call makes a new connection. Unlike the XA queue factory, this factory keeps no
        // reference to it.
        return new progress.message.jimpl.TopicConnection(getBrokerURL(), getConnectID(), user, password,
                                                          null, getClientID(), getConnectionProperties());
    }

    public javax.jms.Connection createConnection() throws JMSException
    {
        // Callers of the generic JMS interface get a topic connection.
        return createTopicConnection();
    }

    public javax.jms.Connection createConnection(String user, String password) throws JMSException
    {
        return createTopicConnection(user, password);
    }
}
