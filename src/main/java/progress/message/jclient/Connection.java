package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A connection to the broker: the JMS connection plus the settings this client adds.
 */
public interface Connection extends javax.jms.Connection
{
    /**
     * Registers the listener that the local store tells about messages the broker rejected.
     */
    public void setRejectionListener(RejectionListener rejectListener) throws JMSException;

    /** @return the user name the broker knows this connection by */
    public String getUsername();

    /** @return the connect id (application id) of this connection */
    public String getConnectID();

    /** Sets the interval, in seconds, at which the connection pings the broker. */
    public void setPingInterval(long interval);

    /** @return the URL of the broker this connection is connected to */
    public String getBrokerURL();

    /** @return the routing node name of the broker this connection is connected to */
    public String getRoutingNodeName();

    /** @return the local store directory given in the connection properties */
    public String getLocalStoreDirectory();

    /** @return true if the connection was made fault tolerant */
    public boolean getEnableFaultTolerance();

    /** @return true if the local store is enabled */
    public boolean isPersistenceEnabled();
}
