package progress.message.zclient.xonce;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.util.ISizedEnumeration;
import progress.message.util.SizedEnumeration;
import progress.message.zclient.Connection;

/**
 * A client side InboundSupport mock-up for testing.
 */
public class TestIDRInboundSupport implements IIDRInboundSupport {

    private Vector trackNums = null;
    private IIDRTransport transport = null;
    private IDoubtResolverCompletionListener completionListener = null;
    private Connection connection = null;
    private String applicationId = null;
    
    /**
     * Leaves connection null; only the application id is used, and only in printed output.
     */
    public TestIDRInboundSupport(String applicationId, String trackNums) {
        initTrackNums(null, applicationId, trackNums);
    }
    
    public TestIDRInboundSupport(Connection connection, String trackNums) {
        initTrackNums(connection, connection.getApplicationId(), trackNums);
    }
    
    /**
     * Parses each comma-separated token with Long.valueOf, so "5,7" gives [5, 7]; an empty list
     * gives no entries, and a token that is not a number throws NumberFormatException.
     */
    private void initTrackNums(Connection connection, String applicationId, String trackNumList) {
        this.connection = connection;
        this.applicationId = applicationId;
        trackNums = new Vector();
        StringTokenizer st = new StringTokenizer(trackNumList, ",");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            trackNums.add(Long.valueOf(s));
        }
        return;
    }

    /**
     * Ignores the type and wraps the shared vector, so DNR and UGA queries see the same numbers.
     */
    public ISizedEnumeration getDNRTrackNums(int type) {
        return new SizedEnumeration(trackNums);
    }

    public List getUGATrackNums(int type) {
        return trackNums;
    }

    public void setTransport(IIDRTransport transport) {
        this.transport = transport;
    }
    
    public void initiateResolution() throws EGeneralException {
    }

    public void onDisconnectDuringResolution() {
    }

    public void setCompletionListener(IDoubtResolverCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void allDNRsConfirmed() {
        System.out.println("allDNRsConfirmed" + applicationId );
        // Requires setCompletionListener to have been called first, because the listener is not
        // checked for null.
        completionListener.completed(this, 0);

    }

    public void allUGAsConfirmed() {
        System.out.println("allUGAsConfirmed" + applicationId);
    }
}
