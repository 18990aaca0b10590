package progress.message.zclient;

import java.util.Enumeration;
import java.util.Stack;

import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.xonce.IOutboundContext;

public class PayloadSenderQueue extends ClientSenderQueue
{

    /**
     * Constructor
     *
     * @param outQueue out queue for this
     * @param outLimiter oubound limiter for out queue
     * @param pendingQueue pending queue for this
     * @param pendingLimiter pending limiter for pending queue
     */
    public PayloadSenderQueue(IOutboundContext ctx,
                              ClientOutQueue outQueue,
                              PrioQueueLimiter outLimiter,
                              IndexedList pendingQueue,
                              PrioQueueLimiter pendingLimiter,
                              String queueName)
    {
        super(ctx, outQueue, outLimiter, pendingQueue, pendingLimiter, queueName);
        if (DebugState.GLOBAL_DEBUG_ON)
            this.debugName("PayloadSenderQueue");
    }

    /**
     * Do pre-queuing and enqueue the specified payload.
     * 
     * @param data the payload; may be one of: <br>
     * 1) IMgram <br>
     * 2) progress.message.zclient.Envelope <br>
     * 3) other payload object 
     */
    public synchronized void enqueue(Object data, int priority) throws Exception
    {
    	// create payload wrapper
    	enqueue(data, priority, 0, 0, null, false);
    }
    
	/**
     * Do pre-queuing and enqueue the specified payload.
     * 
     * @param data the payload; may be one of: <br>
     * 1) IMgram <br>
     * 2) progress.message.zclient.Envelope <br>
     * 3) other payload object 
     */
    public synchronized void enqueue(Object data, int priority, long trackingNum,
    									long expDate, String destPath,
    									boolean asyncDelivery)
    {
    	// Create a wrapping object for the Envelope or IMgram
    	// more info not necessarily specified in data (if IMgram)
    	// is passed separately
    	PayloadWrapper pw = new PayloadWrapper(data, priority, trackingNum,
                                               expDate, destPath,
                                               asyncDelivery, queueName);


    	// if the destination is known and blocked, then
        // postpone this job by adding it the resumption
        // list (to preserve ordering)

    	String destination = pw.getDestination();
        // A blocked destination holds new messages in its resume list to keep their order.
        // Discardable ones are dropped outright, before any limiter or pending accounting.
        if ((destination != null) && blockedDestinations.containsKey(destination)) {
        	if (pw.isDiscardable())
        		return;
            BlockedDestList resumeList = (BlockedDestList)blockedDestinations.get(destination);
            resumeList.addUnsent(pw);
        }
        else {
            outQueue.enqueue(pw, pw.getPriority());
        }
        // The out limiter counts held messages as well as queued ones. dequeue subtracts the same
        // length later.
        outLimiter.add(pw.getLength(),pw.getPriority());

        // Nackable messages, and persistent non-discardable synchronous ones on a fault-tolerant
        // connection, are kept pending for possible resend. A message is kept pending and
        // counted in pendingLimiter once, even if both conditions hold.
        if (pw.isNackable()) {
            pendingQueue.appendNoDup(pw.getTrackingNum(),pw);
            pendingLimiter.add(pw.getLength(),pw.getPriority());
        }
        // if we have a faulttolerant connection,
        // we need to reclaim all msgs not discardable
        else if (outboundContext.isFaultTolerant() == true &&
                pw.isPersistent() == true && pw.isDiscardable() == false &&
                pw.isAsyncDelivery() == false) {
            pendingQueue.appendNoDup(pw.getTrackingNum(),pw);
            pendingLimiter.add(pw.getLength(),pw.getPriority());
        }

        // This wakes threads waiting on this queue, for example senders waiting on the limiter.
        notifyAll();

    }    // enqueue

    /**
     * Dequeue the next object at or above the specified priority.
     *
     * @param highestPrio the lowest priority to retrieve
     *
     * @return the next unwrapped payload, or null if none
     */
    public synchronized Object dequeueAtOrAbove(int highestPrio)
    {

        PayloadWrapper pw = (PayloadWrapper) outQueue.dequeueAtOrAbove(highestPrio);
        if ( pw == null ) return null;

        Object ret = pw.getPayload();
        if ( ret == null) return null;

        // Adding the negative length releases the amount added at enqueue. A null payload returns
        // early without releasing it.
        outLimiter.add(0-pw.getLength(), pw.getPriority());

        notifyAll();
        return ret;
    }    // dequeueAtOrAbove

    /**
     * Dequeue the next object at the specified priority.
     *
     * @param nextPrio the priority to retrieve
     *
     * @return the next unwrapped payload, or null if none
     */
    public synchronized Object dequeue(int nextPrio)
    {

        PayloadWrapper pw = (PayloadWrapper) outQueue.dequeue(nextPrio);
        if ( pw == null ) return null;

        Object ret = pw.getPayload();
        if ( ret == null) return null;

        outLimiter.add(0-pw.getLength(), nextPrio);

        notifyAll();
        return ret;
    }    // dequeue

    /**
     * Empty the out queue of messages destined for the blocked
     * destination and add them to its resume list so they can be
     * resent after resume.
     *
     * @param dest the destination blocked while resuming
     * @param isOlb true if the resume list is for a routing queue
     */
    public synchronized void onBlock(String dest, boolean isOlb)
    throws Exception
    {
        // get next resume list if it exists
        BlockedDestList resumeList = (BlockedDestList) blockedDestinations.get(dest);
        // The resume list is created on the first block, so later enqueues for this destination
        // are held.
        if (resumeList == null) {
          // there will be a new resume list for this destination
          resumeList = new BlockedDestList(dest);
          // add the list to blockedDestinations for future use
          blockedDestinations.put(dest, resumeList);
        }
        if (isOlb) {
            resumeList.setForRoutingQueue();
        }

        // The whole out queue is drained and other destinations are requeued from tmpQueue.
        // Priority order is kept, but the order among equal priorities follows the order the
        // temporary queue returns them in.
        PriorityQueue tmpQueue = new PriorityQueue(outQueue.getNumPriorities());
        PayloadWrapper pw = null;
        Object data = null;
        
        // scan entire out queue looking for messages with this blocked dest
        while (outQueue.isEmpty() == false) {

            pw = (PayloadWrapper) outQueue.dequeue();
            String destPath = pw.getDestination();

            if (destPath != null && destPath.equals(dest))  {

            	// Discardable messages for the blocked destination are dropped here, and
            	// their length is released from the out limiter.
            	if (pw.isDiscardable()) {
            		outLimiter.add(0-pw.getLength(), pw.getPriority());
            		continue;
            	}

                resumeList.addUnsent(pw);
            }
            else
                tmpQueue.enqueue(pw,pw.getPriority());
        }

        // put back the messages for other destinations
        pw = null;

        while (tmpQueue.isEmpty() == false) {
            pw = (PayloadWrapper) tmpQueue.dequeue();

            outQueue.enqueue(pw, pw.getPriority());
        }

    }    // onBlock

    /**
     * Mark the destination's resume list as resuming and requeue its
     * messages in the order given by the nack stack.
     *
     * @param dest -  destination to begin processing
     * @param isOlb -  not used here
     *
     */
    public synchronized void onResumeBegin(String dest, boolean isOlb)
    {

        // get next resume list if it exists
        BlockedDestList resumeList = (BlockedDestList) blockedDestinations.get(dest);
        if (resumeList != null) {
	synchronized (resumeList) {

            resumeList.setResuming(true);

            // Nacked messages go back onto the out queue first. Unsent ones wait until
            // onResumeComplete, so resent messages come before never-sent ones.
            Stack sortStack = resumeList.buildOrderedNackStack();
            PayloadWrapper pw = null;
            while (sortStack.isEmpty() == false) {
                   pw = (PayloadWrapper) sortStack.pop();
                   outQueue.enqueue(pw, pw.getPriority());
            }
	}
        }
    }    // onResumeBegin

    /**
     * Remove the destination from the blocked destinations and requeue the
     * unsent messages of its resume list.
     *
     * @param dest -  destination to complete processing
     * @param isOlb -  not used here
     *
     */
    public synchronized void onResumeComplete(String dest, boolean isOlb)
    {

        // The queue lock keeps new enqueues for dest waiting until the held messages
        // have been requeued.
        BlockedDestList resumeList = (BlockedDestList) blockedDestinations.remove(dest);
        if (resumeList != null) {

	synchronized (resumeList) {
            resumeList.setResuming(false);

            Stack sortStack = resumeList.buildOrderedUnsentStack();

            while (sortStack.isEmpty() == false) {
                PayloadWrapper pw = (PayloadWrapper) sortStack.pop();
                outQueue.enqueue(pw, pw.getPriority());
            }
	}
        }
    }    // onResumeComplete

    /**
     * Looks up the pending message with the given tracking number and
     * requeues it. If its destination is blocked and not resuming, the
     * message is added to the destination's nacked list instead.
     *
     * @param orig - tracking number of the nacked message
     * 
     * @return the restored PayloadWrapper, or null if it is not pending
     */
    public synchronized Object nack(long orig)
    throws Exception
    {

        PayloadWrapper pw = (PayloadWrapper) pendingQueue.get(orig);
        if (pw == null) return pw;

        String dest = pw.getDestination();

        // For a destination that is not blocked, or that is resuming, the message is requeued at
        // once. Otherwise it waits in the nacked list until resume begins. Either way its length
        // is added back to the out limiter.
        BlockedDestList resumeList = dest == null ? null : (BlockedDestList) blockedDestinations.get(dest);
        
        if (resumeList == null) {
            outQueue.enqueue(pw, pw.getPriority());
            outLimiter.add(pw.getLength(), pw.getPriority());
            return pw;
        }

	synchronized (resumeList) {

        if (resumeList.isResuming() == true) {
            outQueue.enqueue(pw, pw.getPriority());
        }
        else {
            resumeList.addNacked(pw);
	}
        outLimiter.add(pw.getLength(), pw.getPriority());

	}

        return pw;
    }    // nack

    /**
     * Returns an array of all Blocked Destinations in this
     * PayloadSenderQueue.
     *
     * @return array of String objects (one per blocked destination)
     */
    public synchronized String[] getBlockedDestinations() 
    {
    	String result[] = new String[blockedDestinations.size()];
    	int i = 0;
    	
    	// This snapshot is taken under the queue lock. Keys come out in Hashtable enumeration
    	// order.
    	for (Enumeration e = blockedDestinations.keys();e.hasMoreElements();) {
    		result[i++] = (String)e.nextElement();
    	}
    	
    	return result;
    }
    
    /**
     * Unknown or no-longer-pending IDs report false.
     */
    public boolean isAsyncDelivery(long msgID) 
    {
    	boolean res = false;
    	
        PayloadWrapper pw = (PayloadWrapper) pendingQueue.get(msgID);
        
        if (pw != null) {
        	res = pw.isAsyncDelivery();
        }
        
        return res;
    }

    
}    // class
