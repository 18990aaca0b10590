package progress.message.zclient.xonce;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.zclient.Envelope;
import progress.message.zclient.IDirectSender;
import progress.message.zclient.prAccessor;

/**
 * Implements a simple input/output transport channel
 * dispatching messages to an IO mechanism provided by an
 * IDirectSender.  
 *
 * @see progress.message.zclient.IDirectSender
 */
public class MgramIDRTransport extends BaseIDRTransport implements IIDRTransport
{
    /** the 'nail up' channel that all communication is dispatched out on. */
    private int channel = -1;

    /**
     * the sender that we send all messages out on.
     */
    private IDirectSender sender = null;

    /**
     * Create a new transport.
     * @wthreaded
     */
    public MgramIDRTransport(boolean activefo,
                             int channel,
                             String brokerZoneId,
                             IDirectSender sender, 
                             IIDROutboundSupport outboundSupport,
                             IIDRInboundSupport inboundSupport)
    {
        super(activefo, brokerZoneId, outboundSupport, inboundSupport);

        this.channel = channel;
        this.sender = sender;
    }

    /**
     * Called by the ClientChannel strictly to
     * deallocate held resources.  Not related to
     * failover processing.
     * @wthreaded
     */
    public synchronized void close()
    {
        // don't need anything here.
    }

    /**
     * Hard abort called by mgram factory close().
     * This MUST NOT CALL BACK TO THE SENDER!!!
     * @wthreaded
     */
    public synchronized void abort()
    {
        // don't need to do anything here.
    }

    /**
     * Sets the sender that all messages are sent out on.
     */
    public void setSender(IDirectSender sender)
    {
        this.sender = sender;
    }

    public IDirectSender getSender()
    {
        return sender;
    }

    /**
     * Send an IDR message out on the wire.
     * Does not enqueue the message to the in-doubt list.
     */
    protected void sendMgram(IMgram msg) throws EGeneralException
    {
        // Every outbound mgram is stamped with the fixed channel, replacing whatever channel it
        // carried.
        msg.setChannel(channel);
        // sender must be non-null here; setSender may have replaced the one given to the
        // constructor, and the current one is used.
        sender.sendDirect(msg);
    }

    /**
     * Forwards to sendMgram().
     */
    protected void forwardMgram(IMgram msg) throws EGeneralException
    {
        // This transport has one destination, so forwarding and relaying are plain sends on the
        // same channel.
        sendMgram(msg);
    }

    /**
     * Not supported for this type of IDR transport (illegal call).
     */
    protected void sendMgramTo(IMgram msg, 
                       Envelope toEnv) throws EGeneralException
    {
        // Addressed sends have no meaning on a single fixed channel, so the call fails with
        // EAssertFailure.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * Forwards to sendMgram().
     */
    protected void relayMgram(IMgram msg) throws EGeneralException
    {
        sendMgram(msg);
    }

    /**
     * Dispatching the IDR mechanism back into the local vm is an illegal
     * operation.
     */
    public void handleIDR(Envelope env)
    {
        // This transport only sends outward; inbound IDR dispatch is rejected.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    
}
