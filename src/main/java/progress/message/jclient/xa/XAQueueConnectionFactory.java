/*
 * Builds XA point-to-point connections and tracks the open ones per user name, in a lazily built
 * Hashtable of Vectors. createXAQueueConnection constructs the jimpl XA connection with this
 * factory as an argument, then registers it. unRegistryXAQueueConnection takes a connection back
 * out and drops a user's entry once that user's list is empty. Both registry methods are
 * synchronized on the factory, so the map and its lists change under one lock.
 */
package progress.message.jclient.xa;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;

import progress.message.jclient.QueueConnectionFactory;

/**
 * Creates the XA point-to-point connections to a broker. The XA connections it made are kept
 * per user until they are closed.
 */
public class XAQueueConnectionFactory extends QueueConnectionFactory
                                      implements javax.jms.XAQueueConnectionFactory
{
    // user name -> Vector of the open XA connections of that user
    private transient Hashtable xaConnections;

    public XAQueueConnectionFactory()
    {
    }

    public XAQueueConnectionFactory(String brokerURL)
    {
        super(brokerURL);
    }

    public XAQueueConnectionFactory(String brokerURL, String connectID)
    {
        super(brokerURL, connectID);
    }

    public XAQueueConnectionFactory(String brokerURL, String defaultUser, String defaultPassword)
    {
        super(brokerURL, defaultUser, defaultPassword);
    }

    public XAQueueConnectionFactory(String brokerURL, String connectID, String defaultUser,
                                    String defaultPassword)
    {
        super(brokerURL, connectID, defaultUser, defaultPassword);
    }

    public javax.jms.XAQueueConnection createXAQueueConnection() throws JMSException
    {
        return createXAQueueConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.XAQueueConnection createXAQueueConnection(String user, String password)
        throws JMSException
    {
        // The factory passes itself into the connection. Unlike the plain path, no client ID is
        // passed here.
        XAQueueConnection connection =
            new progress.message.jimpl.xa.XAQueueConnection(getBrokerURL(), getConnectID(), user,
                                                            password, this,
                                                            getConnectionProperties());
        // The connection is registered only after its constructor returns, so a constructor that
        // throws leaves no entry behind.
        registryXAQueueConnection(user, connection);
        return connection;
    }

    public javax.jms.XAConnection createXAConnection() throws JMSException
    {
        return createXAQueueConnection();
    }

    public javax.jms.XAConnection createXAConnection(String user, String password)
        throws JMSException
    {
        return createXAQueueConnection(user, password);
    }

    /**
     * Creates the plain connection that does the work of an XA connection; the XA connection
     * sets the connect ID first.
     */
    public javax.jms.QueueConnection superCreateQueueConnection(String user, String password)
        throws JMSException
    {
        // Calls QueueConnectionFactory's version, which builds a plain jimpl QueueConnection and
        // does not touch the XA registry.
        return super.createQueueConnection(user, password);
    }

    /**
     * Removes a closed XA connection from the user's list.
     */
    public synchronized void unRegistryXAQueueConnection(String user, XAQueueConnection connection)
    {
        // The map is transient, so it is null before the first registration and after the factory
        // is deserialized. In either case there is nothing to remove.
        if (xaConnections == null)
            return;
        Vector list = (Vector) xaConnections.get(user);
        if (list == null)
            return;
        // Removes only the first equal element, so a connection registered twice would keep one
        // entry.
        list.removeElement(connection);
        // Dropping an emptied list stops the map from keeping users with no open connections. The
        // next registration for that user starts a fresh Vector.
        if (list.isEmpty())
            xaConnections.remove(user);
    }

    private synchronized void registryXAQueueConnection(String user, XAQueueConnection connection)
    {
        // Created here on first use, and again if deserialization has left the transient field
        // null.
        if (xaConnections == null)
            xaConnections = new Hashtable();
        Vector list = (Vector) xaConnections.get(user);
        if (list == null)
        {
            list = new Vector();
            xaConnections.put(user, list);
        }
        list.addElement(connection);
    }
}
