package progress.message.zclient.xonce;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Iterator;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConstants;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;

/**
 * Runs the in-doubt resolution (IDR) exchange between two peers:
 * <ol>
 * <li>The side that starts sends an IDR_REQ with its inbound DNR and UGA
 * lists; it asks for a response if it has guaranteed messages pending.</li>
 * <li>The peer passes the lists to its outbound support, then answers with
 * an IDR_RSP carrying its own lists if one was asked for, else with an
 * IDR_ACK.</li>
 * <li>On an IDR_RSP the starter passes the lists to its outbound support,
 * counts its own lists confirmed and publishes an IDR_ACK, which confirms
 * the peer's lists.</li>
 * </ol>
 * An IDR body is [byte subType][byte flags: 1 more, 2 senderHasDoubt,
 * 4 responseRequired], then the DNR pub/sub, DNR PTP, UGA pub/sub and UGA
 * PTP lists, each [int n][n longs].
 * <p>
 * Subclasses carry the mgrams either as request/reply messages
 * (publishRequest, sendRequest, sendReply, rejectOperation) or as raw
 * mgrams (forwardMgram, sendMgram, sendMgramTo, relayMgram); by default
 * each of the former passes its mgram to its counterpart among the latter.
 */
public abstract class BaseIDRTransport extends DebugObject implements IIDRTransport
{
    /** Whether the transport serves an active failover. */
    protected boolean activeFailover;

    /** The application id (or zone) of this side, for diagnostics. */
    protected String applicationId;

    protected IIDROutboundSupport outboundSupport;
    protected IIDRInboundSupport inboundSupport;

    private IDRMgramFactory factory = new IDRMgramFactory();

    /** True from sending a request until its answer came. */
    private boolean awaitingResponse = false;

    protected BaseIDRTransport(boolean activeFailover, String applicationId,
                               IIDROutboundSupport outboundSupport, IIDRInboundSupport inboundSupport)
    {
        super("IDRTransport");
        this.activeFailover = activeFailover;
        this.applicationId = applicationId;
        this.outboundSupport = outboundSupport;
        this.inboundSupport = inboundSupport;
        // setTransport receives this object before any subclass constructor body has run, so it
        // must not rely on subclass fields.
        outboundSupport.setTransport(this);
        inboundSupport.setTransport(this);
    }

    /**
     * Starts the exchange by sending the IDR_REQ.
     */
    public void initiateIDR() throws EGeneralException
    {
        // doubt sets both senderHasDoubt and responseRequired, so the peer is asked for its lists
        // only when guaranteed messages are pending.
        boolean doubt = outboundSupport.hasGuaranteedMessagesPending();
        // Set before sending, so an answer that arrives while the loop is still sending is already
        // expected.
        awaitingResponse = true;
        // There may be several mgrams, flagged with 1 (more), and each one is sent as its own
        // request.
        for (Iterator i = factory.buildIDRMgrams(true, doubt, doubt, inboundSupport).iterator(); i.hasNext();)
            sendRequest((IMgram) i.next());
    }

    /**
     * Acts on an IDR message received from the peer.
     */
    protected void interpretIDR(Envelope envelope) throws IOException
    {
        IMgram mgram = envelope.getMgram();
        // A body shorter than the layout in the class comment makes the reads throw EOFException.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(mgram.getRawBody()));
        byte subType = in.readByte();
        byte flags = in.readByte();
        if (debugOn)
            debug(applicationId + ": IDR subtype " + subType + " flags " + flags);
        switch (subType)
        {
        case MgramConstants.IDR_REQ:
            // The peer's lists are handed on before any answer is sent.
            receiveLists(in, mgram.getChannel());
            // Flag 4 is responseRequired.
            if ((flags & 4) != 0)
            {
                // The response carries this side's lists with neither doubt nor responseRequired
                // set. Without flag 4, a single IDR_ACK is sent instead.
                for (Iterator i = factory.buildIDRMgrams(false, false, false, inboundSupport).iterator(); i.hasNext();)
                    sendReply((IMgram) i.next(), envelope);
            }
            else
                sendReply(factory.buildIDRAck(), envelope);
            break;

        case MgramConstants.IDR_RSP:
            // Cleared first, so an IDR_ACK that follows is no longer taken as an answer without
            // lists.
            awaitingResponse = false;
            receiveLists(in, mgram.getChannel());
            // An IDR_RSP shows that the peer has received this side's lists.
            inboundSupport.allDNRsConfirmed();
            inboundSupport.allUGAsConfirmed();
            // Published rather than sent as a request, since no reply to the ACK is expected.
            publishRequest(factory.buildIDRAck());
            break;

        case MgramConstants.IDR_ACK:
            if (awaitingResponse)
            {
                // the peer had no lists to give
                awaitingResponse = false;
                outboundSupport.allDNRsReceived();
                outboundSupport.allUGAsReceived();
            }
            // Every ACK confirms the lists this side sent, whether it answers a request or an
            // IDR_RSP.
            inboundSupport.allDNRsConfirmed();
            inboundSupport.allUGAsConfirmed();
            break;

        default:
            // By default, rejectOperation relays the mgram.
            rejectOperation(mgram);
        }
    }

    /**
     * Passes the four lists of an IDR body to the outbound support.
     */
    private void receiveLists(DataInputStream in, int channel) throws IOException
    {
        for (int list = 0; list < 4; list++)
        {
            // Each list is a count followed by that many longs. A count of zero or less reads
            // nothing more.
            for (int n = in.readInt(); n > 0; n--)
            {
                long trackNum = in.readLong();
                // Lists 0 and 1 are the DNR lists and 2 and 3 the UGA lists. Pub/sub and PTP
                // entries are treated the same here.
                if (list < 2)
                    outboundSupport.dnrReceived(trackNum, channel);
                else
                    outboundSupport.ugaReceived(trackNum, channel);
            }
        }
        // Receipt is marked complete once all four lists are read, even when every list was empty.
        outboundSupport.allDNRsReceived();
        outboundSupport.allUGAsReceived();
    }

    /** Publishes an mgram to the peer; no reply is expected. */
    protected void publishRequest(IMgram mgram) throws EGeneralException
    {
        forwardMgram(mgram);
    }

    /** Sends an mgram to the peer, whose reply comes back to handleIDR. */
    protected void sendRequest(IMgram mgram) throws EGeneralException
    {
        sendMgram(mgram);
    }

    /** Answers the request the envelope carried. */
    protected void sendReply(IMgram mgram, Envelope request) throws EGeneralException
    {
        sendMgramTo(mgram, request);
    }

    /** Deals with an IDR mgram of unknown subtype. */
    protected void rejectOperation(IMgram mgram) throws EGeneralException
    {
        relayMgram(mgram);
    }

    /**
     * The four raw-mgram methods do nothing here, so a subclass that overrides neither set of
     * methods sends nothing.
     */
    protected void sendMgram(IMgram mgram) throws EGeneralException
    {
    }

    protected void forwardMgram(IMgram mgram) throws EGeneralException
    {
    }

    protected void sendMgramTo(IMgram mgram, Envelope toEnvelope) throws EGeneralException
    {
    }

    protected void relayMgram(IMgram mgram) throws EGeneralException
    {
    }
}
