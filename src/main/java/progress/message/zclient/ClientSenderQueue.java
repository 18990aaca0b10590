package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.zclient.xonce.IOutboundContext;

/**
 * Base class holding the outQueue and outLimiter, the pendingQueue and
 * pendingLimiter, and the blocked destinations.
 */
public abstract class ClientSenderQueue extends DebugObject {

	/** Hashtable of BlockedDestLists indexed by destination name. */
	Hashtable blockedDestinations;

	ClientOutQueue outQueue;
	PrioQueueLimiter outLimiter;
	IndexedList pendingQueue;
	PrioQueueLimiter pendingLimiter;
	// debugging
	protected String queueName = null;

	/** 
	 * Outbound threading interface */
	IOutboundContext outboundContext;

	public ClientSenderQueue(IOutboundContext ob, ClientOutQueue outQueue,
			PrioQueueLimiter outLimiter, IndexedList pendingQueue,
			PrioQueueLimiter pendingLimiter, String queueName) {
		super(DebugState.GLOBAL_DEBUG_ON ? "ClientSenderQueue" : null);

		outboundContext = ob;
		this.outQueue = outQueue;
		this.outLimiter = outLimiter;
		this.pendingQueue = pendingQueue;
		this.pendingLimiter = pendingLimiter;
		// Key is destination name and value is a BlockedDestList.
		blockedDestinations = new Hashtable();
		this.queueName = queueName;
	}

	/**
	 * Enqueue a message on the outgoing queue.
	 */
	public abstract void enqueue(Object msg, int index)
			throws Exception;

	/**
	 * Dequeue a message from the outgoing queue, but take only those at the
	 * specified priority or higher.
	 */
	public abstract Object dequeueAtOrAbove(int pri);

	/**
	 * Dequeue a message from the outgoing queue, but take only those at exactly
	 * the specified priority.
	 */
	public abstract Object dequeue(int pri);

	/**
	 * Check if there are any outgoing messages at all, blocked or nonBlocked
	 */
	public synchronized boolean checkForOutgoingMsgs() {
		// Blocked messages count as outgoing even when outQueue is empty.
		if ((!outQueue.isEmpty()) || (!blockedDestinations.isEmpty())) {
			return true;
		}
		// else
		return false;
	}

	/**
	 * Check if there are any blocked messages
	 */
	public synchronized boolean checkForBlockedMsgs() {
		if (!blockedDestinations.isEmpty()) {
			return true;
		}
		// else
		return false;
	}

	/**
	 * Empty out the blocked lists and the outgoing queue, and reset the
	 * out limiter.
	 */
	public synchronized void dumpOutQueue() {
		// Each list is removed and then emptied so that no blocked references remain.
		if (!blockedDestinations.isEmpty()) {
			Enumeration e = blockedDestinations.keys();
			BlockedDestList blist = null;
			Object key = null;
			while (e.hasMoreElements()) {
				key = e.nextElement();
				blist = (BlockedDestList) blockedDestinations.remove(key);
				// Cleanup any blocked refs
				blist.emptyBlockedList();
			}
		}
		// outQueue is emptied under its own lock as well as this object's.
		synchronized (outQueue) {
			while (!outQueue.isEmpty()) {
				outQueue.dequeue();
			}
		}

		outLimiter.reset();
	}

	/**
	 * Swaps in the given pending queue and limiter as a pair, replacing the current ones without
	 * copying.
	 */
	public synchronized void restorePendingQmsgs(IndexedList pq,
			PrioQueueLimiter l) {
		pendingQueue = pq;
		pendingLimiter = l;
	}

	/**
	 * Deal with a nack. Remove the nacked message from the outQueue, if it is
	 * present, and return it.
	 */
	public abstract Object nack(long pMsgId) throws Exception;

	
	/**
	 * Outbound delivery blocked.
	 */
	public abstract void onBlock(String msg1, boolean msg2) throws Exception;

	/**
	 * Outbound delivery resumed.
	 */
	public abstract void onResumeBegin(String name, boolean routingBit);

	/**
	 * Outbound delivery resume complete.
	 */
	public abstract void onResumeComplete(String name, boolean routingBit);

	/**
	 * Check if a destination is blocked.
	 */
	public synchronized boolean isDestinationBlocked(String destinationName) {
		if (blockedDestinations.containsKey(destinationName)) {
			return true;
		}
		// else
		return false;
	}

}
