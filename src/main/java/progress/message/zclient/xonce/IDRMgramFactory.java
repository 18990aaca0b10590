package progress.message.zclient.xonce;

import java.util.List;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.util.ISizedEnumeration;

/**
 * Builds the IDR mgrams (type 23) of an in-doubt resolution exchange.
 */
class IDRMgramFactory
{
    /**
     * Builds a request (IDR_REQ) or response (IDR_RSP) carrying the DNR and
     * UGA lists of the inbound support.
     */
    List buildIDRMgrams(boolean isRequest, boolean responseRequired, boolean senderHasDoubt,
                        IIDRInboundSupport inbound)
    {
        // Each call fetches a fresh DNR enumeration, because toList consumes it.
        return MgramFactory.getMgramFactory().buildIDRMgramList(isRequest, responseRequired, senderHasDoubt,
            toList(inbound.getDNRTrackNums(MgramConstants.TYPE_PUBSUB)),
            toList(inbound.getDNRTrackNums(MgramConstants.TYPE_PTP)),
            inbound.getUGATrackNums(MgramConstants.TYPE_PUBSUB),
            inbound.getUGATrackNums(MgramConstants.TYPE_PTP));
    }

    /**
     * Builds an IDR_ACK, which confirms that the peer's lists arrived.
     */
    IMgram buildIDRAck()
    {
        return MgramFactory.getMgramFactory().buildIDRAckMgram();
    }

    private static List toList(ISizedEnumeration e)
    {
        // Sized from e.size(). Afterwards the enumeration is exhausted; an empty one yields an
        // empty list.
        List list = new Vector(e.size());
        while (e.hasMoreElements())
            list.add(e.nextElement());
        return list;
    }
}
