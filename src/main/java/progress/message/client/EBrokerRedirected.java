package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EBrokerRedirected.
 */
public class EBrokerRedirected extends EGeneralException
{
    private String newBrokerURL;

    public EBrokerRedirected(String newBrokerURL)
    {
        // The new URL doubles as the message, so getMessage() and getNewBrokerURL() return the
        // same string.
        super(ErrorCodes.ERROR_ID_EBrokerRedirected, newBrokerURL);
        this.newBrokerURL = newBrokerURL;
    }

    /**
     * @return the URL of the broker that the client is sent to
     */
    public String getNewBrokerURL()
    {
        return newBrokerURL;
    }
}
