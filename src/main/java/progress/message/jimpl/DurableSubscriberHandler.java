/*
 * Completes each delivered envelope for a durable subscriber, passing true as the second flag for
 * persistent labels and false otherwise, with the guarantee setting of the subscriber's handler.
 */
package progress.message.jimpl;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

class DurableSubscriberHandler extends MessageHandler {

  private final DurableSubscriber subscriber;

  DurableSubscriberHandler(DurableSubscriber subscriber, boolean guaranteed) {
    super(null, true, guaranteed);
    this.subscriber = subscriber;
  }

  public void handleMessage(progress.message.zclient.Session sess, Envelope env) {
    if (subscriber.connection.exceptionListener != null) {
    }
    if (env.getLabel().isPersistent()) {
      env.handlerDone(subscriber.zMessageHandler.isGuaranteed(), true);
    } else {
      env.handlerDone(subscriber.zMessageHandler.isGuaranteed(), false);
    }
  }
}
