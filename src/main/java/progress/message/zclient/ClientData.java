package progress.message.zclient;

/**
 * What a client tells the broker about itself when it connects: its
 * preferences (sent in the connect mgram when failover is requested), its
 * JMS client id and its host name.
 */
public class ClientData
{
    private String clientPreferences;
    private String clientID;
    private String clientHost;

    /**
     * Every field starts null and stays null until its setter runs. No setter checks or copies its
     * argument.
     */
    public ClientData()
    {
    }

    public String getClientPreferences()
    {
        return clientPreferences;
    }

    public void setClientPreferences(String clientPreferences)
    {
        this.clientPreferences = clientPreferences;
    }

    public void setClientID(String clientID)
    {
        this.clientID = clientID;
    }

    public void setClientHost(String clientHost)
    {
        this.clientHost = clientHost;
    }
}
