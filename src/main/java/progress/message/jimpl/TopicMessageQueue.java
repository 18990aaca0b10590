package progress.message.jimpl;

/**
 * Special implementation of Queue which blocks and wakes up whenever it's
 * empty/non-empty.
 */
class TopicMessageQueue extends progress.message.util.Queue {
  Session session;

  TopicMessageQueue(TopicSession session) {
    this.session = session;
  }

  /**
   * Add a message and wake a waiting reader.
   */
  public synchronized void addMessage(Message msg) {
    enqueue(msg);
    // notify wakes a single waiting reader per added message.
    notify();
  }

  /**
   * Remove the next message from the message queue.
   */
  public synchronized Message nextMessage() {
    for (;;) {
      if (!isEmpty())
        return (Message) dequeue();

      try {
        // An interrupt is swallowed and the loop checks again.
        wait();
      } catch (InterruptedException ie) {
      }

      // Closing is noticed only after a wakeup; otherwise an empty queue keeps waiting.
      if (session.isClosing())
        return null;
    }
  }
}
