package progress.message.zclient.xonce;

import java.util.List;

import progress.message.msg.IMgram;

/**
 * The outbound context is the side of the write channel
 * that receives acks for in-doubt messages.  
 * Associated with a local link id.  Special contexts are defined
 * for the receive channel (for turning acks into ack-acks), and
 * the transact channel, for turning replies into ack-acks.
 * @see progress.message.zclient.xonce.IInboundContext
 */
public interface IOutboundContext 
{
    
    /**
     * Return if we are fault-tolerant
     */
    public boolean isFaultTolerant();

    /**
    * Find all messages whose id is less than or equal to the specified id and 
    * remove them from the message linked list
    */
    public IMgram removeQMsgPendingAck(long id);

    /**
     * Remove the message corresponding to the id
     */
    public IMgram removeMsgPendingAck(long id);

    /**
     * Called by the ClientChannel when an in-doubt queue message
     * is acknowledged by a message with the same id.
     */
    public void inDoubtQMsgAcked(long id);

    /**
     * Called by the ClientChannel when an in-doubt message
     * is acknowledged by a message with the same id.
     */
    public void inDoubtMsgAcked(long id);

    /**
     * Called by the ClientChannel when all
     * in-doubt messages are removed through an OperationHandle.
     */
    public void allInDoubtMsgsAcked(List qMsgPendingAcks, 
                                    List msgPendingAck);

    /**
     * Expire all in doubt state for in-doubt
     * mgrams received from the broker or write channel.
     */
    public void expireInDoubt();

    /**
     * Return whether or not we have any in-doubt state after we
     * have resolved all in doubt and reconnected to a backup broker.
     */
    public boolean hasInDoubtState();

    /**
     * Save the 'in-doubt time'.
     * We use this later to determine which messages are not in-doubt
     * at the beginning of the reconnect/resolution phase,
     * since these messages are the ones that we should
     * now accept as NEW.  For example, messages may
     * have been enqueued by other clients after our consumer
     * disconnected to fail over to a backup server!
     */
    public void setInDoubtTime();

    /**
     * Return the 'in-doubt time'.
     * We use this later to determine which messages are not in-doubt
     * at the beginning of the reconnect/resolution phase,
     * since these messages are the ones that we should
     * now accept as NEW.  For example, messages may
     * have been enqueued by other clients after our consumer
     * disconnected to fail over to a backup server!
     */
    public long getInDoubtTime();

    /**
     * Create an ack-ack for the in-doubt status of this message
     * and dispatch it.  Ack-ack messages are triggered on the receive
     * channel by delivery of a guaranteed message, and
     * on the transact channel by delivery of a transaction reply.
     */
    public void sendAckAck(IMgram mgram);

}
