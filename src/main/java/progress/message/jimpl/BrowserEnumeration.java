package progress.message.jimpl;

import java.util.Enumeration;

import progress.message.client.EGeneralException;

class BrowserEnumeration implements Enumeration {

  private final QueueBrowser browser;

  BrowserEnumeration(QueueBrowser browser) {
    this.browser = browser;
  }

  /**
   * Returns null when no message arrives within 10 seconds, or when the browser has closed.
   */
  public synchronized Object nextElement() {
    Message m = null;
    try {
      // ensure enough messages have been prefetched.
      browser.sendPrefetch();
    } catch (EGeneralException ex) {
      ex.printStackTrace();
    }
    m = browser.messageBuffer.nextMessage(10000L);
    if (browser.isClosed()) {
      // the browser was closed while waiting
      return null;
    }
    return m;
  }

  public boolean hasMoreElements() {
    if (!browser.messageBuffer.isEmpty()) {
      return true;
    }
    
    // empty as far as we know, see if the end of the browse has been
    // received already.
    if (QueueBrowser.isEnumerationStarted(browser)) {
      return false;
    }

    try {
      // the broker queue is either starved or empty; send an early prefetch.
      browser.sendPrefetch();
    } catch (EGeneralException ex) {
      ex.printStackTrace();
    }

    // Waits up to 5 seconds. A timeout with no end marker still answers true, so the next
    // nextElement may return null.
    if (browser.messageBuffer.anyMessage(5000L)) {
      // new message has been issued
      return true;
    } else {
      // didn't succeed yet, did we receive the end of the browse?
      if (QueueBrowser.isEnumerationStarted(browser)) {
        return false;
      } else {
        // state is unknown, looks like we timed out waiting for a
        //  response.
        return true;
      }
    }
  }
}
