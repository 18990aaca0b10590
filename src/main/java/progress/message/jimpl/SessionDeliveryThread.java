package progress.message.jimpl;

/**
 * The <code>Thread</code> in which asynchronous delivery of
 * <code>Message</code>s for a <code>Session</code> occurs.
 */
final class SessionDeliveryThread extends Thread {

  /** The parent <code>Session</code> */
  private final Session session;

  /** Constructor specifying the parent <code>Session</code> */
  SessionDeliveryThread (Session session) {
    super ("JMS Session Delivery Thread");
    this.session = session;
  }

  /**
   * The cleanup in finally also runs when session.run throws.
   */
  public void run () {
    try {
      session.run ();
    } finally {
      // Delivery is flagged interrupted before closers are woken. While a transaction has timed
      // out, the thread reference is kept.
      synchronized (session.closeLock) {
        Session.setInterruptDelivery (session, true);
        if (!session.isTransactionTimedOut ()) {
          session.deliveryThread = null;
        }
        // Signal even if timed out.
        session.closeLock.notifyAll ();
      }
    }
  }

  public void setStopped () {
    Session.markDeliveryStopped (session);
  }

  public boolean isStopped () {
    return session.isDeliveryStopped ();
  }
}
