/*
 * Message handler whose handleMessage is empty, so envelopes routed to it get no processing here;
 * the public-facing constructor takes an EmptyPlaceholderE marker to reach the private one.
 */
package progress.message.jimpl;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

class TopicNoOpHandler extends MessageHandler {

  private final TopicSession session;

  private TopicNoOpHandler(TopicSession session) {
    this.session = session;
  }

  public void handleMessage(progress.message.zclient.Session sess, Envelope env) {}

  // Lets the owning session construct this handler.
  TopicNoOpHandler(TopicSession session, EmptyPlaceholderE marker) {
    this(session);
  }
}
