package progress.message.zclient.xonce;

import java.util.List;

/**
 * The sending side of an IDR exchange: it holds the guaranteed messages
 * pending an ack and learns from the peer's DNR and UGA lists how the peer
 * answered them.
 */
public interface IIDROutboundSupport extends IDoubtResolver
{
    /**
     * Returns the tracking numbers (Long) of the guaranteed messages pending
     * for the recipient channel.
     */
    public List getGMPTrackNums(int recipientChannel);

    /**
     * ConnectionIDRSupport answers from the same pending list that getGMPTrackNums returns.
     */
    public boolean hasGuaranteedMessagesPending();

    /**
     * The peer answered this message with a destination not responding ack.
     */
    public void dnrReceived(long trackNumber, int recipientChannel);

    /**
     * Signals that the DNR lists are complete.
     */
    public void allDNRsReceived();

    /**
     * The peer has acknowledged this message.
     */
    public void ugaReceived(long trackNumber, int recipientChannel);

    /**
     * Signals that the UGA lists are complete. ConnectionIDRSupport queues the rest again here, so
     * this must follow every ugaReceived.
     */
    public void allUGAsReceived();

    public void setTransport(IIDRTransport transport);
}
