/*
 * Blocking FIFO of browsed messages for a QueueBrowser. receiveMessage adds a message and wakes
 * one reader, and receiveEndOfBrowse wakes a reader without adding anything. Readers choose
 * between waiting indefinitely, waiting once with a timeout, or not waiting; an interrupt while
 * waiting becomes an InternalError.
 */
package progress.message.jimpl;

class MessageBuffer extends progress.message.util.Queue {

  private final QueueBrowser browser;

  MessageBuffer(QueueBrowser browser) {
    this.browser = browser;
  }

  public synchronized void receiveMessage(Message msg) {
    enqueue(msg);
    notify();
  }

  public synchronized void receiveEndOfBrowse() {
    notify();
  }

  /**
   * Loops until a message arrives, but returns null after any wake-up once the browser is closed.
   */
  public synchronized Message nextMessage() {
    for (;;) {
      if (!isEmpty()) {
        return (Message) dequeue();
      }
      try {
        wait();
      } catch (InterruptedException e) {
        throw new InternalError();
      }
      if (browser.isClosed()) {
        return null;
      }
    }
  }

  /**
   * Waits once; if the queue is still empty afterwards, for example after an end-of-browse
   * wake-up, returns null.
   */
  public synchronized Message nextMessage(long timeout) {
    if (isEmpty()) {
      try {
        wait(timeout);
      } catch (InterruptedException e) {
        throw new InternalError();
      }
    }
    if (isEmpty())
      return null;

    return (Message) dequeue();
  }

  /**
   * Same wait as the timed nextMessage but leaves the message queued, only reporting whether one
   * is there.
   */
  public synchronized boolean anyMessage(long timeout) {
    if (isEmpty()) {
      try {
        wait(timeout);
      } catch (InterruptedException e) {
        throw new InternalError();
      }
    }

    if (isEmpty()) {
      return false;
    }

    return true;
  }

  public synchronized Message nextMessageIfAny() {
    if (isEmpty())
      return null;
    else
      return (Message) dequeue();
  }

  public synchronized void removeAllMessages() {
    int numMessages = size();

    for (int i = 0; i < numMessages; ++i) {
      dequeue();
    }
  }
}
