package progress.message.zclient;

import progress.message.util.DebugState;
import progress.message.util.PriorityQueue;

/**
 * Queue of incoming Envelopes and their associated handlers waiting for
 * dispatch, ordered by the Envelope's priority. Inserting an entry wakes any
 * threads waiting on the queue.
 */

public final class MessageHandlerQueue extends DebugObject {
    /**
     * Holds the envelope most recently taken. It is reset to null at the start of each take.
     */
    private Envelope lastEnvelope = null; // Envelope last extracted from the queue

    /**
     * Envelopes and handlers sit in two queues keyed by the same priority. They stay paired only
     * if each add is matched by one takeEnvelope followed by one takeHandler under the same outer
     * lock.
     */
    private PriorityQueue envelopeQueue = new PriorityQueue(13);

    private PriorityQueue handlerQueue = new PriorityQueue(13);

    public MessageHandlerQueue() {
        super(DebugState.GLOBAL_DEBUG_ON ? "MessageHandlerQueue" : null);
    }

    /**
     * Queues an Envelope with its handler. Any threads waiting on the queue
     * are awoken.
     * 
     * @param envelopeX
     *                the Envelope to queue
     * @param iMessageHandlerX
     *                the associated MessageHandler for the Envelope
     */
    public synchronized void addElement(Envelope envelopeX,
            IMessageHandler iMessageHandlerX) {
        int priority = envelopeX.getLabel().getPriority();

        envelopeQueue.enqueue(envelopeX, priority);
        handlerQueue.enqueue(iMessageHandlerX, priority);

        // This wakes blocked takers for any new entry.
        notifyAll();

        if (debugOn)
            debug("just added message " + envelopeX.toString());
    }

    /**
     * Extracts the next Envelope from the queue. This method blocks until an
     * Envelope is available.
     * 
     * @return the next Envelope from the queue.
     */

    synchronized Envelope takeEnvelope() throws InterruptedException {
        lastEnvelope = null;

        // The loop re-checks after every wakeup, because a notifyAll from detach can wake it with
        // nothing queued. Interruption ends the wait with InterruptedException.
        while (envelopeQueue.isEmpty())
            wait();

        lastEnvelope = (Envelope) envelopeQueue.dequeue();

        if (debugOn)
            debug("extracted message: " + lastEnvelope.toString());

        return lastEnvelope;
    }

    synchronized IMessageHandler takeHandler() throws InterruptedException {
        while (handlerQueue.isEmpty())
            wait();

        IMessageHandler iMsgHandler = (IMessageHandler) handlerQueue.dequeue();

        if (debugOn)
            debug("extracted ihandler: " + iMsgHandler.toString());
        return iMsgHandler;
    }

    int getEnvelopeCount() {
        return envelopeQueue.getEnqueued();
    }

}
