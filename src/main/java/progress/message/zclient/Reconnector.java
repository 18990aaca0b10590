package progress.message.zclient;

import java.util.Arrays;
import java.util.Vector;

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
        // A null array becomes an empty one, so getReconnectURLs can list it without a check.
        this.redundantURLs = (redundantURLs != null) ? redundantURLs : new String[0];
    }

    /**
     * The URLs a dropped connection tries, in order: the broker's, its redundant ones, then the
     * rest of the broker list (which may be null).
     */
    synchronized Vector getReconnectURLs(String[] brokerList)
    {
        Vector urls = new Vector();
        if (localURL != null)
            urls.addElement(localURL);
        // Only the broker list entries below are checked against the URLs already listed.
        urls.addAll(Arrays.asList(redundantURLs));
        // A null broker list adds nothing.
        for (int i = 0; brokerList != null && i < brokerList.length; i++)
        {
            if (!urls.contains(brokerList[i]))
                urls.addElement(brokerList[i]);
        }
        return urls;
    }
}
