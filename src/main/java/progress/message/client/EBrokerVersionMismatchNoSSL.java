package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EBrokerVersionMismatchNoSSL.
 */
public class EBrokerVersionMismatchNoSSL extends EGeneralException
{
    public EBrokerVersionMismatchNoSSL(String msg, byte brokerVersion, int requiredVersion)
    {
        // Unlike EBrokerVersionMismatch, a null msg is written into the text as "null".
        super(ErrorCodes.ERROR_ID_EBrokerVersionMismatchNoSSL,
              msg + " (broker " + brokerVersion + ", required " + requiredVersion + ")");
    }
}
