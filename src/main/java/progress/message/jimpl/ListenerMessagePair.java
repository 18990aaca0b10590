/*
 * Holds a listener and a message together as one mutable pair with no behaviour.
 */
package progress.message.jimpl;

import javax.jms.MessageListener;

final class ListenerMessagePair {
  MessageListener listener;
  Message message;

  ListenerMessagePair(MessageListener listener, Message message) {
    this.listener = listener;
    this.message = message;
  }
}
