package progress.message.zclient.xonce;

import java.util.List;

import progress.message.util.ISizedEnumeration;

/**
 * The receiving side of an IDR exchange: it tells the peer the tracking
 * numbers of the guaranteed messages it answered with a destination not
 * responding ack (DNR) and of those it acked without confirmation (UGA,
 * unconfirmed guaranteed acks).
 * The type argument is MgramConstants.TYPE_PTP or TYPE_PUBSUB.
 */
public interface IIDRInboundSupport extends IDoubtResolver
{
    /**
     * Returns the tracking numbers (Long) of the DNR list of that type.
     */
    public ISizedEnumeration getDNRTrackNums(int type);

    /**
     * Returns the tracking numbers (Long) of the UGA list of that type.
     */
    public List getUGATrackNums(int type);

    /**
     * ConnectionIDRSupport ignores this call; its RequestReplyIDRTransport receives it through the
     * constructor instead.
     */
    public void setTransport(IIDRTransport transport);

    /**
     * The peer has received the DNR lists.
     */
    public void allDNRsConfirmed();

    /**
     * The peer has received the UGA lists.
     */
    public void allUGAsConfirmed();
}
