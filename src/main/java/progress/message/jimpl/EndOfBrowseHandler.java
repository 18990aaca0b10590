/*
 * Handles the end-of-browse signal: marks the browser's enumeration as started, which
 * BrowserEnumeration reads as end reached, lowers the outstanding count and wakes a buffer waiter.
 */
package progress.message.jimpl;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

class EndOfBrowseHandler implements IMessageHandler {

  private final QueueBrowser browser;

  private EndOfBrowseHandler(QueueBrowser browser) {
    this.browser = browser;
  }

  public void handleMessage(progress.message.zclient.Session sess, Envelope env) {
    QueueBrowser.setEnumerationStarted(browser, true);
    QueueBrowser.decrementOutstanding(browser);
    // Notifies without adding a message, so a timed wait in anyMessage or nextMessage returns
    // early and finds the buffer empty.
    browser.messageBuffer.receiveEndOfBrowse();
    env.handlerDone(QueueBrowser.getBrowserHandler(browser).isGuaranteed(), false);
  }

  // Lets the owning browser construct this handler.
  EndOfBrowseHandler(QueueBrowser browser, EmptyPlaceholderC marker) {
    this(browser);
  }
}
