/*
 * Blocking FIFO of messages for one consumer that keeps the session's in-flight counter in step
 * while the consumer has a message listener. Arrivals go through receiveMessage; readers take them
 * with the blocking, timed or non-blocking nextMessage variants. In CLIENT_ACKNOWLEDGE mode
 * messages stay queued until a listener exists, and readers get null instead.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.client.prAccessor;

class ConsumerMessageQueue extends progress.message.util.Queue {

  private final MessageConsumer consumer;

  ConsumerMessageQueue(MessageConsumer consumer) {
    this.consumer = consumer;
  }

  /**
   * Counts a message only while a listener is set; the signalAll methods below adjust
   * unconditionally, so three queued messages move the session count by three.
   */
  private synchronized void signalMessageAdded() {
    if (consumer.messageListener != null) {
      consumer.session.incrementInFlight();
    }
  }

  private synchronized void signalMessageRemoved() {
    if (consumer.messageListener != null)
      consumer.session.decrementInFlight();
  }

  synchronized void signalAllAdded() {
    int numMessages = size();

    for (int i = 0; i < numMessages; ++i) {
      consumer.session.incrementInFlight();
    }
  }

  synchronized void signalAllRemoved() {
    int numMessages = size();

    for (int i = 0; i < numMessages; ++i) {
      consumer.session.decrementInFlight();
    }
  }
  
  /**
   * Determine whether messages in this queue can be locally delivered right
   * now.
   */
  private boolean isDeliverable() {
    // Only CLIENT_ACKNOWLEDGE without a listener blocks delivery; every other mode is deliverable.
    if (consumer.session.getDeliveryMode() == Session.CLIENT_ACKNOWLEDGE) {
      if (consumer.messageListener != null)
        return true;
      else
        return false;
    }
    else {
      return true;
    }
  }
  
  /**
   * Add a message and wake a waiting reader if it can be delivered.
   */
  public synchronized void receiveMessage(Message msg) {
    enqueue(msg);
    signalMessageAdded();
    // An undeliverable message is still queued and counted; only the wake-up is withheld, and
    // notify wakes a single waiter.
    if (this.isDeliverable()) {
      notify();
    }
  }

  /**
   * Remove the next message from the receive message queue.
   */
  public synchronized Message nextMessage() throws JMSException {
    // Returns null immediately if messages are waiting but undeliverable, and after any wake-up
    // once the consumer is closing; an interrupt becomes a JMSException with code "-24".
    for (;;) {
      if (!isEmpty()) {
        if (this.isDeliverable()) {
          signalMessageRemoved();
          return (Message) dequeue();
        } else {
          return null;
        }
      }
      try {
        wait();
      } catch (InterruptedException e) {
        throw JMSExceptionUtil.createJMSException(prAccessor
          .getString("STR006"), "-24", e);
      }
      if (consumer.isClosing()) {
        return null;
      }
    }
  }

  /**
   * Remove the next message from the receive message queue. The call will
   * block until a message is available or the timeout expires.
   */
  public synchronized Message nextMessage(long timeOut) throws JMSException {
    // Waits at most once, so a timeout or a wake-up that leaves the queue empty yields null; per
    // Object.wait, a timeout of 0 waits with no limit.
    if (isEmpty()) {
      try {
        wait(timeOut);
      } catch (InterruptedException e) {
        throw JMSExceptionUtil.createJMSException(prAccessor
          .getString("STR006"), "-24", e);
      }
    }

    if (isEmpty()) {
      return null;
    }

    if (this.isDeliverable()) {
      signalMessageRemoved();
      return (Message) dequeue();
    } else {
      return null;
    }
  }

  /**
   * Never blocks: null when empty or undeliverable.
   */
  public synchronized Message nextMessageIfAny() {
    if (isEmpty())
      return null;
    else 
      if (this.isDeliverable()) {
        signalMessageRemoved();
        return (Message) dequeue();
      } else {
        return null;
      }
  }

  synchronized void requeueFirst(Message msg) {
    // Puts the message back at the head without touching the in-flight counter.
    prepend(msg);
  }

  /**
   * Drains every message regardless of deliverability, decrementing once per message when a
   * listener is set; an empty queue gives a zero-length array.
   */
  public synchronized Message[] removeAllMessages() {
    int ib;
    int numMessages = size();
    Message[] rc = new Message[numMessages];

    for (ib = 0; ib < numMessages; ++ib) {
      signalMessageRemoved();
      Message m = (Message) dequeue();
      rc[ib] = m;
    }

    return rc;
  }
}
