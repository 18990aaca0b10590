package progress.message.jimpl;

import java.util.LinkedList;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * Maintains the messages in a session which have <b>not</b> been acknowledged.
 *
 * @see "Queue"
 */
public class UnacknowledgedMessagesQueue extends progress.message.util.Queue {

    ////// Public Methods ///////////////////////////////////////////////////////


    /**
     * addMessage() marks the msg as redelivered and adds it to this Queue
     * of unacknowledged msgs.
     *
     * @param msg represents the unacknowledged message
     */
    public void addMessage(Message msg) {
        try {
            // Every message kept here is marked redelivered in advance, so a later recovery hands
            // it out flagged.
            msg.setJMSRedelivered(true);
        } catch (JMSException e) {
            // This should never happen.
            throw new InternalError();
        }

        synchronized (this) {
            enqueue(msg);
        }
    }


    /**
     * Atomically removes <em>the</em> given <code>msg</code> from the Queue,
     * having made sure that it&apos;s in here. If not, it makes no changes
     * and returns <code>false</code>.
     *
     * @param msg the message which is to be removed from the Queue
     */
    public synchronized boolean removeMessage(Message msg) {
        Message removedMsg = null;

        // The containment check makes the loop below terminate. Without it, dequeue would run past
        // the end.
        if (!containsMessage(msg)) {
            return false;
        }

        // Remove until you get the msg you really want
        do {
            removedMsg = (Message) dequeue();
        } while (!msg.equals(removedMsg) ||
                    removedMsg.getConsumer() != msg.getConsumer());

        return true;
    }

    /**
     * <em>Atomically</em> removes the messages of this list up to and
     * including the given <code>msg</code> and adds them, in order, to the
     * given vector, with <code>msg</code> itself as the last element.
     * If <code>msg</code> is not in this list, it makes no changes and
     * returns <code>false</code>.
     */
    public synchronized boolean removeMessage(Message msg, Vector markedMsgs) {
        Message removedMsg = null;

        if (!containsMessage(msg)) {
            return false;
        }

        // Transfer ALL messages to the vector until you get the msg you
        // really want.
        do {
            removedMsg = (Message) dequeue();
            if (msg.equals(removedMsg) &&
                        removedMsg.getConsumer() == msg.getConsumer()) {
                break;
            } else {
                markedMsgs.addElement(removedMsg);
            }
        } while (true);

        // The argument msg is appended, not the dequeued element equal to it. The removed match
        // itself is dropped.
        markedMsgs.addElement(msg);
        return true;
    }

    /**
     * @return boolean which indicates whether a message was removed
     */
    public synchronized boolean removeSingleMessage(Message msg) {
        boolean notFound = true;

        // Only the first match is dropped, and the rest are re-enqueued in their original order.
        // For [a, b, a] removing a leaves [b, a].
        Message[] msgs = removeAllMessages();

        for (int i = 0; i < msgs.length; i++) {
            if (notFound && msgs[i].equals(msg) &&
                        msgs[i].getConsumer() == msg.getConsumer()) {
                notFound = false;
            } else
                enqueue(msgs[i]);
        }
        return !notFound;
    }

    public synchronized Message[] removeAllMessages() {
        int n = size();
        Message result[] = new Message[n];

        for (int i = 0; i < n; i++) {
            result[i] = (Message) dequeue();
        }
        return result;
    }

    public synchronized void removeAllMessages(LinkedList connectionConsumerMessages,
                                               LinkedList sessionMessages) {
        int connectnConsumerMessagesCount = 0, sessionMessagesMsgsCount = 0;
        Message dest = null;

        // test if connection consumer
        for (int i = 0, n = size(); i < n; i++) {
            dest = (Message) dequeue();
            if (dest.getConnectionConsumer() != null) {
                connectionConsumerMessages.add(dest);
            } else {
                sessionMessages.add(dest);
            }
        }
        return;
    }

    /**
     * Drains all the messages from this list to the given Vector and
     * return whether anything was done. If this method returns false,
     * then it made no changes to the arg. vector.
     */
    synchronized boolean drainAllMessagesTo(Vector target) {
        Message[] msgs = removeAllMessages();
        if (msgs.length == 0)
            return false;
        else
            for (int i = 0; i < msgs.length; i++)
                target.addElement(msgs[i]);
        return true;
    }

    /////// Package visible methods //////////////////////////////////////////

    /**
     * returns true if this list holds a message received by <code>consumer</code>
     */
    synchronized boolean contains(MessageConsumer consumer) {
        int iter = this.head;
        for (int n = 0; n < this.count; n++) {
            if (((Message) this.elements[iter]).getConsumer() == consumer) {
                return true;
            }
            iter = (iter + 1) % this.elements.length;
        }
        return false;
    }

    /**
     * returns true if this list holds a message equal to <code>msg</code>
     * with the same consumer
     */
    boolean containsMessage(Message msg) {
        int iter = this.head;
        // This walks the circular buffer from head to tail, wrapping to 0 at the array end. When
        // head equals tail the loop does not run, so an empty queue yields false.
        while (iter < this.elements.length && iter != this.tail) {
            if (msg.equals(this.elements[iter]) &&
                        msg.getConsumer() == ((Message) this.elements[iter]).getConsumer()) {
                return true;
            }
            iter++;
            if (iter == this.elements.length) {
                iter = 0;
            }
        }
        return false;
    }
}
