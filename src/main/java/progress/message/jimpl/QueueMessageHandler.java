/*
 * Delivery callback for browsed queue messages: it converts each envelope, appends it to the
 * browser's buffer, counts it in flight on the owning session, lowers the outstanding count, and
 * acknowledges the envelope's message.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

class QueueMessageHandler implements IMessageHandler {

  private final QueueBrowser browser;

  private QueueMessageHandler(QueueBrowser browser) {
    this.browser = browser;
  }

  public void handleMessage(progress.message.zclient.Session sess, Envelope env) {
    Message m = null;
    try {
      m = QueueBrowser.createMessage(browser, env);
      // Enqueues directly rather than via receiveMessage, so notifyAll here wakes every waiter at
      // once after all three updates are visible.
      synchronized (browser.messageBuffer) {
        browser.messageBuffer.enqueue(m);
        browser.owningSession.incrementInFlight();
        QueueBrowser.decrementOutstanding(browser);
        browser.messageBuffer.notifyAll();
      }
    } catch (JMSException jmsEx) {
      // just ignore, don't add
      return;
    } finally {
      // In finally, so it runs after both the success path and the early return on conversion
      // failure.
      browser.acknowledge(m);
    }
  }

  // Lets the owning browser construct this handler.
  QueueMessageHandler(QueueBrowser browser, EmptyPlaceholderC marker) {
    this(browser);
  }
}
