package progress.message.zclient;

/**
 * Codes the listener and sender threads report to the connection through
 * reportFailure, reportCompromise and closeWithError.
 */
public interface IErrorCodes
{
    /** Message integrity check failed. */
    public static final int INTEGRITY_COMPROMISED = -3;
    /** I/O failure on the socket. */
    public static final int NETWORK_FAILURE = -5;
    /** The broker's version is not supported; the info is the broker version. */
    public static final int VERSION_MISMATCH = -15;
    /** The connection is closing. */
    public static final int CONNECTION_CLOSING = -17;
    /** An mgram came that the protocol does not expect. */
    public static final int UNEXPECTED_MGRAM = -19;
    /** An mgram could not be parsed. */
    public static final int MGRAM_FORMAT_ERROR = -20;
    /** Internal error. */
    public static final int INTERNAL_ERROR = -22;
    /** The broker did not accept the client's credentials. */
    public static final int INAUTHENTIC_CLIENT = -25;
    /** The broker failed to prove it knows the password. */
    public static final int INAUTHENTIC_BROKER = -26;
    /** The broker redirects the client to another broker. */
    public static final int BROKER_REDIRECT = -34;
    /** Strict version checking refused a broker below session version 25. */
    public static final int STRICT_VERSION_MISMATCH = -36;
    /** The fault tolerant broker redirects the client to its peer. */
    public static final int FAILOVER_REDIRECT = -37;
}
