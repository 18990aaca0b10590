package progress.message.zclient.xonce;

import java.util.List;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.zclient.Connection;

/* client side Test  mock up */
public class TestIDROutboundSupport implements IIDROutboundSupport {
    private IIDRTransport transport = null;
    private IDoubtResolverCompletionListener completionListener = null;
    private boolean dnrsDone = false;
    private boolean ugasDone = false;
    private Connection connection = null;
    private String applicationId = null;

    /**
     * Returned as is for every recipient channel; its size alone decides
     * hasGuaranteedMessagesPending.
     */
    private Vector gmpTrackNums;

    /**
     * With no track numbers seeded, hasGuaranteedMessagesPending returns false for this instance.
     */
    public TestIDROutboundSupport(String applicationId) {
        gmpTrackNums = new Vector();
        this.applicationId=applicationId;
    }
    public TestIDROutboundSupport(Connection connection)
    {
        this.connection = connection;
        gmpTrackNums = new Vector();
        this.applicationId = connection.getApplicationId();
        // Seeds one pending track number, so an instance built from a connection reports
        // guaranteed messages pending.
        gmpTrackNums.add(new Long(2));
    }

    // hack for testing
    public List getGMPTrackNums(int recipientChannel) {
        return gmpTrackNums;
    }

    public boolean hasGuaranteedMessagesPending() {
        return gmpTrackNums.size() > 0;
    }

    public void dnrReceived(long trackNumber, int recipientChannel) {
        System.out.println("dnrReceived:" + this.applicationId + ":"+ recipientChannel + ":" +trackNumber);
        
    }

    public void allDNRsReceived() {
        System.out.println("allDNRsReceived" + applicationId);
        dnrsDone = true;
        // Fires only when the UGA side has also finished; the listener must already be set, and
        // each later call fires it again.
        if (dnrsDone && ugasDone) {
            completionListener.completed(this, 0);
        } 
    }

    public void ugaReceived(long trackNumber, int recipientChannel) {
        System.out.println("ugaReceived:" + this.applicationId + ":"+ recipientChannel + ":" +trackNumber);
        
    }

    public void allUGAsReceived() {
        System.out.println("allUGAsReceived" + applicationId);
        ugasDone = true;
        // Mirrors allDNRsReceived, so whichever of the two methods runs second triggers
        // completion.
        if (dnrsDone && ugasDone) {
            completionListener.completed(this, 0);
        }
        
        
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
}
