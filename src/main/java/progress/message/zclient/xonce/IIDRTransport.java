package progress.message.zclient.xonce;

import progress.message.zclient.Envelope;

/**
 * The channel an in-doubt resolution (IDR) exchange runs over.
 */
public interface IIDRTransport
{
    /**
     * Releases the transport's resources.
     */
    public void close();

    /**
     * Stops the exchange and closes the transport.
     */
    public void abort();

    /**
     * Handles an IDR message received from the peer.
     */
    public void handleIDR(Envelope envelope);
}
