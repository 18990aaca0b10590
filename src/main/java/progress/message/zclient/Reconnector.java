package progress.message.zclient;

/**
 * Keeps, for one connection, the broker URL it is connected to and the
 * redundant (standby) broker URLs the broker announced in its failover
 * status. A fault tolerant connection reconnects to these after a drop.
 */
class Reconnector
{
    /** URL of the broker the connection is connected to */
    String localURL;

    /** URLs of the redundant brokers, never null */
    String[] redundantURLs = new String[0];

    /**
     * Records the broker URL and its redundant URLs, as announced by the
     * broker during the connect handshake.
     */
    synchronized void notifyRedundancyAssociation(String localURL, String[] redundantURLs)
    {
        this.localURL = localURL;
        this.redundantURLs = (redundantURLs != null) ? redundantURLs : new String[0];
    }
}
