/*
 * Builds the broker version mismatch error, whose message always ends with both versions in
 * parentheses.
 */
package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EBrokerVersionMismatch.
 */
public class EBrokerVersionMismatch extends EGeneralException
{
    public EBrokerVersionMismatch(int brokerVersion, int requiredVersion)
    {
        this(null, brokerVersion, requiredVersion);
    }

    public EBrokerVersionMismatch(String msg, int brokerVersion, int requiredVersion)
    {
        // A null msg adds no prefix, so versions 5 and 7 give "(broker 5, required 7)"; msg "Bad"
        // gives "Bad (broker 5, required 7)".
        super(ErrorCodes.ERROR_ID_EBrokerVersionMismatch,
              (msg == null ? "" : msg + " ") + "(broker " + brokerVersion + ", required " + requiredVersion + ")");
    }
}
