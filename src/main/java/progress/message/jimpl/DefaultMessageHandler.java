/*
 * Delivery callback for a queue receiver: each envelope becomes a read-only message that is queued
 * for the receiver. A failed conversion drops the message and leaves the outstanding-request count
 * unchanged.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

class DefaultMessageHandler implements IMessageHandler {

  private final QueueReceiver receiver;

  private DefaultMessageHandler(QueueReceiver receiver) {
    this.receiver = receiver;
  }

  public void handleMessage(progress.message.zclient.Session sess, Envelope env) {
    Message m = null;

    try {
      m = receiver.createReadOnlyMessage(env);

      // Holding the queue's lock makes the decrement and the enqueue one step for other code
      // synchronized on the same queue.
      synchronized (receiver.receivedQueue) {
        receiver.outstandingRequested--;
        receiver.receivedQueue.receiveMessage(m);
      }
    } catch (JMSException jmsEx) {
      // can't do anything with this message, so drop it
    }
  }

  // Lets the owning receiver construct this handler.
  DefaultMessageHandler(QueueReceiver receiver, EmptyPlaceholderF marker) {
    this(receiver);
  }
}
