package progress.message.zclient;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import progress.message.client.EInterrupted;
import progress.message.client.EInterruptedByFailover;
import progress.message.client.ETimeout;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConstants;
import progress.message.util.IndexedList;
import progress.message.zclient.xonce.IOutboundContext;

/**
 * The outbound state of one channel: the queue of mgrams the ClientSender
 * writes for it, the guaranteed mgrams sent and not yet acked by the broker,
 * the flow control levels, and the guaranteed messages received on the
 * channel and not yet acked (what is in doubt after a failover).
 * <p>
 * One limiter counts the bytes queued and the bytes sent and not yet acked;
 * above its capacity it quenches the lower priorities, and senders of those
 * priorities wait (see waitToEnqueue) until acks and writes free room.
 */
public class ConnectionInfo implements IOutboundContext
{
    private Connection connection;

    private PayloadSenderQueue queue;

    /** lowest priority the sender writes (set by the broker's flow control) */
    private int minSendPriority = 0;

    /** lowest priority that may be enqueued (set by the limiter) */
    private int minEnqueuePriority = 0;

    /** set once the channel's socket is gone; sends then fail */
    boolean dropped = false;

    /** acks held back until the next flush of a JMS session */
    private Vector deferredAcks = new Vector();

    /** guaranteed messages received and not yet acked, by tracking number */
    private TreeMap msgPendingAck = new TreeMap();
    /**
     * The same for queue messages; they are acked in order (see removeQMsgPendingAck).
     */
    private TreeMap qMsgPendingAck = new TreeMap();

    /** the same, for the messages in doubt after the socket dropped */
    private TreeMap inDoubtMsgs = new TreeMap();
    /**
     * Filled only by connectionDropped; emptied as the acks come or by expireInDoubt.
     */
    private TreeMap inDoubtQMsgs = new TreeMap();
    /**
     * 0 until the first drop; after that, the time of the last drop.
     */
    private long inDoubtTime = 0;

    ConnectionInfo(Connection connection)
    {
        this.connection = connection;
        // One limiter is given twice, for the queued bytes and for the bytes sent and not yet
        // acked, so both count against one capacity.
        PrioQueueLimiter limiter = new PrioQueueLimiter(SessionConfig.OUTPUT_BUFFER_SIZE,
                                                        SessionConfig.MIN_BUFFER_SIZE_PER_USER_PRIORITY,
                                                        SessionConfig.PRIORITY_OUTPUT_BUFFER_SIZE,
                                                        new InfoQuencher(this));
        // MAX_PRIORITY + 1 levels, so every priority from 0 to MAX_PRIORITY has its own queue.
        queue = new PayloadSenderQueue(this, new ClientOutQueue(MgramConstants.MAX_PRIORITY + 1),
                                       limiter, new IndexedList(), limiter,
                                       connection.getApplicationId());
    }

    public Connection getConnection()
    {
        return connection;
    }

    /**
     * Queues an mgram for the sender thread.
     *
     * @exception EInterruptedByFailover if the channel's socket is gone
     */
    public void send(IMgram mgram) throws EInterruptedByFailover
    {
        send(mgram, false);
    }

    /**
     * Queues an mgram; an async delivery is not kept for resending after a failover.
     */
    void send(IMgram mgram, boolean asyncDelivery) throws EInterruptedByFailover
    {
        if (dropped)
            throw new EInterruptedByFailover();
        // held acks go out first, so they stay ahead of a commit that follows them
        flushAcks();
        queue.enqueue(mgram, mgram.getPriority(), 0, 0, null, asyncDelivery);
        // Wakes the sender thread to write what was just queued.
        connection.getClientSender().notifyMsgEnqueued();
    }

    /**
     * Takes out what is queued and not yet written.
     */
    Vector takeQueued()
    {
        Vector taken = new Vector();
        synchronized (queue)
        {
            // Priority 0 and above covers every priority, so all that is queued and not yet
            // written is taken.
            for (Object pw; (pw = queue.outQueue.dequeueAtOrAbove(0)) != null;)
                taken.addElement(pw);
        }
        return taken;
    }

    /**
     * Queues again what takeQueued took, in its order.
     */
    void requeue(Vector taken)
    {
        synchronized (queue)
        {
            for (int i = 0; i < taken.size(); i++)
            {
                PayloadWrapper pw = (PayloadWrapper) taken.elementAt(i);
                // Each mgram goes back under its own priority.
                queue.outQueue.enqueue(pw, pw.getPriority());
            }
        }
        connection.getClientSender().notifyMsgEnqueued();
    }

    /**
     * Holds an ack until the next flush (see ClientSender's monitor interval).
     */
    void deferAck(IMgram ack)
    {
        // Vector.addElement locks the vector, the lock flushAcks holds, so an ack deferred during
        // a flush waits for it to end.
        deferredAcks.addElement(ack);
    }

    /**
     * Queues the acks held back so far.
     */
    public void flushAcks()
    {
        synchronized (deferredAcks)
        {
            while (!deferredAcks.isEmpty())
            {
                // Taken from the front, so acks go out in the order they were deferred.
                IMgram ack = (IMgram) deferredAcks.remove(0);
                queue.enqueue(ack, ack.getPriority(), 0, 0, null, false);
                connection.getClientSender().notifyMsgEnqueued();
            }
        }
    }

    /**
     * @return the next mgram the sender may write (null if none)
     */
    public Object getNextMgram()
    {
        // Mgrams below the broker's minimum priority stay queued until it is lowered.
        return queue.dequeueAtOrAbove(minSendPriority);
    }

    /**
     * Waits until an mgram of this priority may be enqueued.
     *
     * @param timeout milliseconds to wait at most, 0 or less for no limit
     * @param noWait throw at once instead of waiting (flow control disabled)
     */
    synchronized void waitToEnqueue(int priority, long timeout, boolean noWait)
        throws EInterrupted, ETimeout, EFlowControlException
    {
        // With timeout 500 the whole wait, across every wakeup, ends 500 ms from here.
        long deadline = System.currentTimeMillis() + timeout;
        // Rechecked after each wakeup, since notifyAll wakes on any change; a drop ends the wait
        // so the send then throws EInterruptedByFailover.
        while (priority < minEnqueuePriority && !dropped)
        {
            if (noWait)
                throw new EFlowControlException(SessionConfig.MSG_BLOCKED_DUE_TO_FLOW_CONTROL);
            // wait(0) waits with no limit.
            long wait = 0;
            if (timeout > 0)
            {
                wait = deadline - System.currentTimeMillis();
                if (wait <= 0)
                    throw new ETimeout();
            }
            try
            {
                // Woken by setMinEnqueuePriority, notifyBlockedSenders and connectionDropped,
                // which all use this monitor.
                wait(wait);
            }
            catch (InterruptedException e)
            {
                throw new EInterrupted();
            }
        }
    }

    /**
     * The broker acked a guaranteed mgram: it is no longer kept for resending.
     *
     * @return the acked mgram, or null if none was pending under the id
     */
    public IMgram ack(long id, IMgram ackMgram)
    {
        // Also takes its bytes off the limiter.
        PayloadWrapper pw = removeNackedMsg(id);
        if (pw == null)
            return null;
        // The freed room may let a waiting sender enqueue.
        notifyBlockedSenders();
        return (IMgram) pw.getPayload();
    }

    /**
     * The broker refused a guaranteed mgram for now: it is queued again.
     */
    public PayloadWrapper nack(long id)
    {
        try
        {
            PayloadWrapper pw = (PayloadWrapper) queue.nack(id);
            connection.getClientSender().notifyMsgEnqueued();
            return pw;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Forgets a nacked mgram.
     */
    public PayloadWrapper removeNackedMsg(long id)
    {
        // Same lock as takeQueued and requeue, so the removal and the limiter update happen as one
        // step.
        synchronized (queue)
        {
            PayloadWrapper pw = (PayloadWrapper) queue.pendingQueue.remove(id);
            if (pw != null)
                queue.pendingLimiter.add(-pw.getLength(), pw.getPriority());
            return pw;
        }
    }

    /**
     * @return the tracking numbers (Long) of the guaranteed mgrams sent and not yet acked
     */
    public List getPendingTrackNums()
    {
        return queue.pendingQueue.keys();
    }

    /**
     * After an in-doubt resolution: the guaranteed mgrams still pending are queued again,
     * except requests, which are dropped (their callers fail, see Connection.resolveJobs).
     */
    public void resendPending()
    {
        List ids = getPendingTrackNums();
        for (int i = 0; i < ids.size(); i++)
        {
            long id = ((Long) ids.get(i)).longValue();
            PayloadWrapper pw = (PayloadWrapper) queue.pendingQueue.get(id);
            // A request is acked only to drop it; there is no ack mgram.
            if (pw != null && ((IMgram) pw.getPayload()).isRequest())
                ack(id, null);
            else
                nack(id);
        }
    }

    /**
     * @return true if the guaranteed mgram is sent and not yet acked
     */
    boolean isPending(long id)
    {
        return queue.pendingQueue.get(id) != null;
    }

    public boolean isAsyncDelivery(long id)
    {
        return queue.isAsyncDelivery(id);
    }

    public void onBlock(String dest, boolean routing)
    {
        try
        {
            queue.onBlock(dest, routing);
        }
        catch (Exception e)
        {
            if (SessionConfig.DEBUG)
                e.printStackTrace();
        }
    }

    public void onResumeBegin(String dest, boolean routing)
    {
        queue.onResumeBegin(dest, routing);
    }

    public void onResumeComplete(String dest, boolean routing)
    {
        queue.onResumeComplete(dest, routing);
    }

    /**
     * Wakes the senders waiting for room in the queue.
     */
    public synchronized void notifyBlockedSenders()
    {
        notifyAll();
    }

    public void setMinSendPriority(int priority)
    {
        // Not synchronized; getNextMgram reads it on the sender thread.
        minSendPriority = priority;
    }

    /**
     * Called by the limiter (through InfoQuencher) when the lowest priority
     * that may be enqueued changes.
     */
    public synchronized void setMinEnqueuePriority(int priority)
    {
        minEnqueuePriority = priority;
        notifyAll();
    }

    /**
     * The channel's socket is gone: nothing more is sent on it, the waiting
     * senders are woken, and the received messages not yet acked become in
     * doubt.
     */
    public void connectionDropped()
    {
        // Set first, so sends from here on throw instead of queueing.
        dropped = true;
        queue.dumpOutQueue();
        // Held acks belong to the dropped socket; their messages become in doubt below.
        deferredAcks.removeAllElements();
        synchronized (this)
        {
            // Added to whatever is still in doubt from an earlier drop.
            inDoubtMsgs.putAll(msgPendingAck);
            inDoubtQMsgs.putAll(qMsgPendingAck);
            msgPendingAck.clear();
            qMsgPendingAck.clear();
            // Wakes waitToEnqueue, which stops waiting once dropped is set.
            notifyAll();
        }
        // Set even when nothing is in doubt.
        setInDoubtTime();
    }

    /**
     * The socket dropped again while the channel was being resolved.
     */
    public void onDisconnectDuringResolution()
    {
        // The in-doubt state is dropped, not resolved.
        expireInDoubt();
        queue.dumpOutQueue();
        notifyBlockedSenders();
    }

    /**
     * Records a guaranteed queue message received on this channel, until it
     * is acked; only a fault tolerant connection needs to know what is in doubt.
     */
    public synchronized void rcvdGuarQMsg(long guar, IMgram mgram)
    {
        // Without fault tolerance nothing is recorded, so hasInDoubtState stays false.
        if (connection.isFaultTolerant())
            qMsgPendingAck.put(new Long(guar), mgram);
    }

    /**
     * Records a guaranteed (persistent) topic message received on this channel.
     */
    public synchronized void rcvdGuarMsg(long guar, IMgram mgram)
    {
        if (connection.isFaultTolerant())
            msgPendingAck.put(new Long(guar), mgram);
    }

    // ------------------------------------------------------------
    // IOutboundContext

    public boolean isFaultTolerant()
    {
        return connection.isFaultTolerant();
    }

    /**
     * Queue messages are acked in order: every one up to the id is done.
     */
    public synchronized IMgram removeQMsgPendingAck(long id)
    {
        IMgram mgram = (IMgram) qMsgPendingAck.get(new Long(id));
        // Inclusive: with 5, 7 and 9 pending, id 7 removes 5 and 7 and leaves 9; the result is
        // null if 7 itself was not pending.
        qMsgPendingAck.headMap(new Long(id), true).clear();
        return mgram;
    }

    public synchronized IMgram removeMsgPendingAck(long id)
    {
        // Topic messages are acked one at a time, not in order.
        return (IMgram) msgPendingAck.remove(new Long(id));
    }

    public synchronized void inDoubtQMsgAcked(long id)
    {
        inDoubtQMsgs.remove(new Long(id));
    }

    public synchronized void inDoubtMsgAcked(long id)
    {
        inDoubtMsgs.remove(new Long(id));
    }

    public synchronized void allInDoubtMsgsAcked(List qMsgPendingAcks, List msgPendingAcks)
    {
        for (Iterator i = qMsgPendingAcks.iterator(); i.hasNext();)
            inDoubtQMsgs.remove(i.next());
        for (Iterator i = msgPendingAcks.iterator(); i.hasNext();)
            inDoubtMsgs.remove(i.next());
    }

    public synchronized void expireInDoubt()
    {
        inDoubtMsgs.clear();
        inDoubtQMsgs.clear();
    }

    public synchronized boolean hasInDoubtState()
    {
        return !inDoubtMsgs.isEmpty() || !inDoubtQMsgs.isEmpty();
    }

    public void setInDoubtTime()
    {
        inDoubtTime = System.currentTimeMillis();
    }

    public long getInDoubtTime()
    {
        return inDoubtTime;
    }

    /**
     * A message that was in doubt arrived again: ack it again and it is no
     * longer in doubt.
     */
    public void sendAckAck(IMgram mgram)
    {
        long guar = mgram.getGuarenteedTrackingNum();
        boolean isQueue = (mgram.getType() == 12);
        // The ack is queued before the message stops counting as in doubt.
        connection.sendAck(guar, isQueue, 0);
        if (isQueue)
            inDoubtQMsgAcked(guar);
        else
            inDoubtMsgAcked(guar);
    }
}
