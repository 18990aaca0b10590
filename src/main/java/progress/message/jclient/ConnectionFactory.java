package progress.message.jclient;

import java.io.Serializable;
import java.util.Hashtable;

import com.bradetec.security.pass.client.ILogin;

/**
 * The settings the queue and topic connection factories share: the broker URL, the connect id,
 * the default user and password, the client id, and the connection properties handed to each
 * connection they create.
 */
public abstract class ConnectionFactory implements Serializable
{
    private String brokerURL;
    private String connectID;
    private String defaultUser;
    private String defaultPassword;
    private String clientID;

    /** The connection properties, under the keys the connection reads. */
    protected Hashtable properties = new Hashtable();

    /**
     * Every field starts null, so no brokerURL goes to connections until setBrokerURL is called.
     */
    protected ConnectionFactory()
    {
    }

    protected ConnectionFactory(String brokerURL)
    {
        this.brokerURL = brokerURL;
    }

    protected ConnectionFactory(String brokerURL, String connectID)
    {
        this.brokerURL = brokerURL;
        this.connectID = connectID;
    }

    /**
     * Three strings mean URL, user and password; there is no (URL, connect id, user) form.
     */
    protected ConnectionFactory(String brokerURL, String defaultUser, String defaultPassword)
    {
        this.brokerURL = brokerURL;
        this.defaultUser = defaultUser;
        this.defaultPassword = defaultPassword;
    }

    protected ConnectionFactory(String brokerURL, String connectID, String defaultUser, String defaultPassword)
    {
        this.brokerURL = brokerURL;
        this.connectID = connectID;
        this.defaultUser = defaultUser;
        this.defaultPassword = defaultPassword;
    }

    /** @return the broker URL, as [protocol://]host[:port] */
    public String getBrokerURL()
    {
        return brokerURL;
    }

    public void setBrokerURL(String brokerURL)
    {
        this.brokerURL = brokerURL;
    }

    /** @return the prefix of the application id of each connection */
    public String getConnectID()
    {
        return connectID;
    }

    public void setConnectID(String connectID)
    {
        this.connectID = connectID;
    }

    /** @return the user of the connections created without one */
    public String getDefaultUser()
    {
        return defaultUser;
    }

    public void setDefaultUser(String defaultUser)
    {
        this.defaultUser = defaultUser;
    }

    /** @return the password of the connections created without a user */
    public String getDefaultPassword()
    {
        return defaultPassword;
    }

    public void setDefaultPassword(String defaultPassword)
    {
        this.defaultPassword = defaultPassword;
    }

    /** @return the JMS client id given to each connection */
    public String getClientID()
    {
        return clientID;
    }

    public void setClientID(String clientID)
    {
        this.clientID = clientID;
    }

    /** Sets the comma-separated list of broker URLs to try in turn. */
    public void setBrokerList(String brokerList)
    {
        properties.put("brokerList", brokerList);
    }

    /** Lets the broker redirect the connection to a less loaded broker. */
    public void setLoadBalancing(boolean loadBalancing)
    {
        properties.put("loadBalancing", String.valueOf(loadBalancing));
    }

    public boolean getLoadBalancing()
    {
        // Boolean.valueOf is true only for "true", ignoring case; an unset key yields null and so
        // false.
        return Boolean.valueOf((String) properties.get("loadBalancing")).booleanValue();
    }

    /** Tries the brokers of the broker list in random order. */
    public void setRandomizeBrokers(boolean randomizeBrokers)
    {
        properties.put("randomizeBrokers", String.valueOf(randomizeBrokers));
    }

    /** Sets the whitespace-separated weights of the brokers of the list; it turns randomizing on. */
    public void setBrokerRandomFactors(String brokerRandomFactors)
    {
        properties.put("brokerRandomFactors", brokerRandomFactors);
    }

    /** Makes PERSISTENT the default delivery mode of the senders and publishers. */
    public void setPersistentDelivery(boolean persistentDelivery)
    {
        properties.put("persistentDelivery", String.valueOf(persistentDelivery));
    }

    public void setFaultTolerant(boolean faultTolerant)
    {
        properties.put("faultTolerant", Boolean.valueOf(faultTolerant));
    }

    /** Sets how long, in seconds, a fault tolerant connection tries to reconnect. */
    public void setFailoverReconnectTimeout(int seconds)
    {
        properties.put("failoverReconnectTimeout", Integer.valueOf(seconds));
    }

    /** Sets the interval, in seconds, at which session acknowledgements are flushed. */
    public void setMonitorInterval(int seconds)
    {
        properties.put("monitorInterval", String.valueOf(seconds));
    }

    /** Sets the interval, in seconds, at which the connection pings the broker. */
    public void setPingInterval(long seconds)
    {
        properties.put("pingInterval", String.valueOf(seconds));
    }

    /** Sets the client preferences sent to the broker when connecting. */
    public void setClientData(String clientData)
    {
        properties.put("clientData", clientData);
    }

    /** Has topic selectors evaluated by the broker instead of by the client. */
    public void setSelectorAtBroker(boolean selectorAtBroker)
    {
        properties.put("selectorAtBroker", Boolean.valueOf(selectorAtBroker));
    }

    public void setDurableSubscriberMessageOrder(boolean order)
    {
        properties.put("durableSubscriberMessageOrder", Boolean.valueOf(order));
    }

    public void setEnableLocalStore(boolean enable)
    {
        properties.put("EnableLocalStore", Boolean.valueOf(enable));
    }

    public void setLocalStoreDirectory(String directory)
    {
        properties.put("LocalStoreDirectory", directory);
    }

    /** Sets the login object whose SPI is handed to the broker when connecting. */
    public void setLoginSPI(ILogin login)
    {
        // The login object itself is stored, so serializing the factory requires it to be
        // Serializable or writing fails with NotSerializableException.
        properties.put("login_spi_object", login);
    }

    /**
     * @return a copy of the connection properties with the broker URL under "brokerURL", so that
     * every connection takes the same connect path, a broker redirect included
     */
    protected Hashtable getConnectionProperties()
    {
        // This is a shallow copy: connections share the values, but their puts leave the factory's
        // table unchanged, so later setter calls affect only later connections.
        Hashtable props = (Hashtable)properties.clone();
        // Skipped when null, since a Hashtable rejects null values; the copy then lacks brokerURL
        // unless properties already held that key.
        if (brokerURL != null)
            props.put("brokerURL", brokerURL);
        return props;
    }
}
