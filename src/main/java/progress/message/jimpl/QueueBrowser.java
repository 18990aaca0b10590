/*
 * Lets a client read messages on a local queue without removing them, over its own child
 * connection registered with the session's queue connection. The constructor subscribes a handler
 * to the queue's subject and sends an open request carrying the queue name and selector. It then
 * subscribes to an end-of-browse subject and publishes a first prefetch request. Delivered
 * messages collect in messageBuffer, and sendPrefetch asks for prefetchCount more whenever
 * buffered plus outstanding messages fall to the threshold. messageBuffer is the lock and
 * wait/notify monitor shared with the handlers and the enumeration, and close undoes the setup and
 * wakes any waiters.
 */
package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

public class QueueBrowser implements progress.message.jclient.QueueBrowser {
  Session owningSession = null;
  javax.jms.Queue queue = null;
  String queueName = null;
  private IMessageHandler messageHandler;
  private IMessageHandler endOfBrowseHandler;
  /**
   * Holds delivered messages awaiting the enumeration; it also guards the prefetch settings and is
   * notified when a prefetch request goes out or the browser closes.
   */
  MessageBuffer messageBuffer = 
  new MessageBuffer(this);
  String messageSelector = null;

  private MessageHandler browserHandler = null;
  private Subscription subscription = null;
  private Subscription endOfBrowseSubscription = null;
  progress.message.zclient.Connection connection = null;
  private QueueConnection queueConnection = null;
  /**
   * Messages requested but not yet delivered: sendPrefetch adds prefetchCount per request, and
   * decrementOutstanding takes off one at a time.
   */
  private int outstandingCount = 0;
  /**
   * With the defaults (threshold 0, count 1), a new request goes out only when the buffer is empty
   * and nothing is outstanding.
   */
  private int prefetchThreshold = 0;
  private int prefetchCount = 1;
  private progress.message.zclient.Message prefetchMessage = null;
  private Envelope prefetchEnvelope = null;
  
  boolean closed = false;
  private boolean enumerationStarted = false;

  private String applicationId;
  private String effectiveUid;
  
  // Job resolvers passed along with the open and close browser requests.
  protected IJobResolver openJobResolver = null;
  protected IJobResolver closeJobResolver = null;

  public QueueBrowser(QueueSession owningSession, javax.jms.Queue queue) 
      throws JMSException {
    this(owningSession, queue, (String) null);
  }

  public QueueBrowser(QueueSession owningSession, javax.jms.Queue queue, 
                      String messageSelector) 
      throws JMSException {

    if (queue == null) {
      throw new InvalidDestinationException
                  (prAccessor.getString("DEST_Q_NULL"));
    }

    String routeName = DestinationNames.getRoutingName(queue);
    String nodeName = owningSession.connection.getRoutingNodeName();

    // A routing name that is null, empty or equal to this connection's routing node counts as
    // local; any other routing name is rejected.
    if ((routeName != null) && (!routeName.equals(nodeName)) && (!routeName.equals(""))) {
      throw new InvalidDestinationException
                  (prAccessor.getString("QUEUEBROWSER_CANNOT_USE_REMOTE_QUEUE"));
    }

    this.owningSession = owningSession;
    this.queueConnection = (QueueConnection) owningSession.connection;
    this.messageSelector = messageSelector;

    try {
      this.queue = queue;

      // Fails before any connection or subscription is created if the parent connection is not
      // open.
      queueConnection.checkOpen();

      browserHandler = new BrowserHandler(this);
      // This flag is read again in acknowledge when marking envelopes done.
      browserHandler.setGuaranteed(true);

      connection = new progress.message.zclient.Connection
                       ("$QB$", null, browserHandler);

      /*
       * Register our connection with the parent connection, then connect
       * it through the parent connection.
       */
      queueConnection.addConnection(connection); 

      // Must follow addConnection, since the child connects through the parent's underlying
      // connection.
      connection.connect(queueConnection.zConnection);

      /*
       * Cache the application ID and user ID used to build the admin subject names.
       */
      applicationId = connection.getApplicationId();
      // These cached ids feed the admin and end-of-browse subject names, so openBrowser and
      // getEndOfBrowseName rely on this having run.
      effectiveUid = connection.getEffectiveUid();
      
      /* make sure messages can be delivered */
      connection.startDelivery();

      /* create message handler */
      messageHandler = new QueueMessageHandler(this,null);

      queueName = DestinationNames.getSubjectName(this.queue);
      String queueSubName = getQueueSubscriptionName(queueName);

      /* subscribe to queue */
      subscription = browserHandler.getSession().subscribe(
          queueSubName);

      // For this one queue name the handler is bound to the pattern "$Q.#" instead of the single
      // "$Q." subject used for every other queue.
      if (queueName.equals("SonicMQ.deadMessage")) {
        browserHandler.bind("$Q.#", messageHandler);
      } else {
        browserHandler.bind(queueSubName, messageHandler);
      }

      owningSession.addBrowser(this);

      try {
        openBrowser(messageSelector);
      } catch (JMSException je) {
        // A failed open undoes both the connection and the session registration before rethrowing;
        // the catch blocks below only clean up the connection.
        connection.cleanUp();
        owningSession.removeBrowser(this);
        throw je;
      }

      // The end-of-browse subscription and the first prefetch happen only after the open request
      // succeeded.
      String endOfBrowse = getEndOfBrowseName();

      /* create an endOfBrowse handler */
      endOfBrowseHandler = new EndOfBrowseHandler(this,null);

      /* subscribe to the EOB name */
      endOfBrowseSubscription = browserHandler.getSession().subscribe(
          endOfBrowse);
      browserHandler.bind(endOfBrowse, endOfBrowseHandler);

      /* create a prefetch envelope */
      createPrefetchEnvelope();

      /* Now try to prefetch some messages */
      sendPrefetch();

    } catch (ESecurityPolicyViolation se) {
      // Clean up the browser's connection on failure.
      if (connection != null) { connection.cleanUp(); }
      // The null check covers failures raised before the connection exists, such as from
      // checkOpen.
      throw JMSExceptionUtil.createJMSException(se);
    } catch (EParameterIsNull pn) {
      if (connection != null) { connection.cleanUp(); }
      throw JMSExceptionUtil.createJMSException(pn);
    } catch (EInvalidSubjectSyntax is) {
      if (connection != null) { connection.cleanUp(); }
      throw JMSExceptionUtil.createJMSException(is);
    } catch (ENetworkFailure nf) {
      if (connection != null) { connection.cleanUp(); }
      throw JMSExceptionUtil.createJMSException(nf);
    } catch (EUnusableConnection uc) {
      if (connection != null) { connection.cleanUp(); }
      throw JMSExceptionUtil.createJMSException(uc);
    } catch (EGeneralException eg) {
      if (connection != null) { connection.cleanUp(); }
      throw JMSExceptionUtil.createJMSException(eg);
    }
  }

  public void close()
      throws JMSException {
    // Set first so isClosed callers see the browser as closed while teardown is still running.
    closed = true;

    queueConnection.removeConnection(connection);

    try {
      try {
        // ENotConnected is swallowed here and below so teardown goes on when the link is already
        // gone.
        closeBrowser();
      } catch (ENotConnected ne) { }

      try {
        subscription.cancel();
      } catch (ENotConnected ne) { }

      String queueSubName = getQueueSubscriptionName(this.queue.getQueueName());
      browserHandler.unbind(queueSubName, messageHandler);

      try {
        endOfBrowseSubscription.cancel();
      } catch (ENotConnected ne) { }

      String endOfBrowse = getEndOfBrowseName();
      browserHandler.unbind(endOfBrowse, endOfBrowseHandler);

      // Emptying the buffer and notifying wakes any thread blocked on it, so it can see the
      // browser is closed.
      synchronized (messageBuffer) {
        messageBuffer.removeAllMessages();
        messageBuffer.notifyAll();
      }

      try {
        connection.disconnect(false);
      } catch (ENotConnected ne) { }

      ((QueueSession)owningSession).removeBrowser(this);
    } catch (EParameterIsNull pn) {
       throw JMSExceptionUtil.createJMSException(pn);
    } catch (ENetworkFailure nf) {
       throw JMSExceptionUtil.createJMSException(nf);
    } catch (ESecurityPolicyViolation se) {
       throw JMSExceptionUtil.createJMSException(se);
    } catch (EGeneralException eg) {
       throw JMSExceptionUtil.createJMSException(eg);
    }
  }

  void startDelivery()
      throws JMSException {
    try {
      connection.startDelivery();
    } catch (EUnusableConnection uc) {
      throw JMSExceptionUtil.createJMSException(uc);
    } catch (ENetworkFailure nf) {
      throw JMSExceptionUtil.createJMSException(nf);
    } catch (ESecurityPolicyViolation se) {
      // Security violations become a JMS security exception here, not the plain JMSException the
      // constructor produces.
      throw JMSExceptionUtil.createJMSSecurityException(se);
    } catch (EGeneralException eg) {
      throw JMSExceptionUtil.createJMSException(eg);
    }
  }

  void stopDelivery()
      throws JMSException {
    try {
      connection.stopDelivery();
    } catch (EUnusableConnection uc) {
      throw JMSExceptionUtil.createJMSException(uc);
    } catch (ENetworkFailure nf) {
      throw JMSExceptionUtil.createJMSException(nf);
    } catch (ESecurityPolicyViolation se) {
      throw JMSExceptionUtil.createJMSSecurityException(se);
    } catch (EGeneralException eg) {
      throw JMSExceptionUtil.createJMSException(eg);
    }
  }

  public javax.jms.Queue getQueue()
      throws JMSException {
    return queue;
  }

  public String getMessageSelector() throws JMSException {
    return messageSelector;
  }

  public Enumeration getEnumeration() throws JMSException {
    // Each call resets the shared flag, and every enumeration returned reads from this browser's
    // single buffer.
    enumerationStarted = false;
    return new BrowserEnumeration(this);
  }

  public void setPrefetchCount(int prefetchCount) throws JMSException {
    if ( isClosed() || owningSession.isClosing() ) {
      throw owningSession.getClosedException();
    }

    // The count must be at least 1 and not below the threshold; for example, with threshold 5 a
    // count of 3 is rejected.
    if ( prefetchCount < 1 || prefetchCount < prefetchThreshold ) {
      throw new JMSException(prAccessor.getString("INVALID_PREFETCH_COUNT"));
    }

    synchronized ( messageBuffer ) {
      this.prefetchCount = prefetchCount;
      // The envelope is rebuilt under the lock so the next sendPrefetch requests the new count.
      createPrefetchEnvelope();
    }
  }

  public int getPrefetchCount() {
    return prefetchCount;
  }

  public void setPrefetchThreshold(int prefetchThreshold) throws JMSException {
    if ( isClosed() || owningSession.isClosing() ) {
      throw owningSession.getClosedException();
    }

    // A threshold equal to the prefetch count is allowed.
    if ( prefetchThreshold > prefetchCount ) {
      throw new JMSException(prAccessor.getString("INVALID_PREFETCH_THRESHOLD"));
    }

    synchronized ( messageBuffer ) {
      this.prefetchThreshold = prefetchThreshold;
    }
  }

  public int getPrefetchThreshold() {
    return prefetchThreshold;
  }

  void acknowledge(Message message) {
    /* Mark the message's envelope as handled. */
    message.getEnvelope().handlerDone(browserHandler.isGuaranteed(), false);
  }

  private Message toMessage(Envelope envelope) throws JMSException {
    Message message = Message.createMessage(envelope);
    // Browsed messages are handed out with properties and body read-only.
    message.setPropertiesReadOnly(true);
    message.setBodyReadOnly(true);
    return message;
  }

  /** Signal that we want to start browsing the queue.
   */
  private void openBrowser(String messageSelector)
      throws JMSException, EGeneralException {

    String subName = getOpenBrowserName();

    progress.message.zclient.Message sm = 
      new progress.message.zclient.Message(subName);

    try {
      sm.writeUTF(DestinationNames.getSubjectName(queue));
      // A null selector is sent as an empty string.
      sm.writeUTF(messageSelector == null ? "" : messageSelector);

      Envelope env = new Envelope(sm);

      /* request to open the browser on the queue */
      sm = browserHandler.getSession().request(env, -1, openJobResolver);

      /* extract the reply */
      if (!sm.readBoolean() /* success */) {

        String explanation = sm.readUTF();
        int errorCode = sm.readInt();

        if (errorCode == 1) {
          throw new InvalidSelectorException(explanation);
        } else {
          throw JMSExceptionUtil.createJMSException(explanation, null);
        }
      }

    } catch (IOException ie) {
      throw JMSExceptionUtil.createJMSException(ie);
    }
  }

  /**
   * Close the browser.
   */
  private void closeBrowser() throws JMSException, EGeneralException {
    String subName = getCloseBrowserName();

    progress.message.zclient.Message sm =
      new progress.message.zclient.Message(subName);

    try {
      sm.writeUTF(DestinationNames.getSubjectName(queue));
    } catch (IOException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }

    Envelope envelope = new Envelope(sm);

    /* We ignore any reply */
    browserHandler.getSession().requestEnvelope(envelope, -1, closeJobResolver);
  }

  void sendPrefetch() throws EGeneralException {

    synchronized (messageBuffer) {

      // Example with count 10 and threshold 3: buffer 2 plus outstanding 0 gives 2, which is
      // within 3, so a request is published and outstanding becomes 10; the next call sees 2 + 10
      // = 12 and sends nothing.
      if (messageBuffer.size() + outstandingCount <= prefetchThreshold) {

        browserHandler.getSession().publish(prefetchEnvelope, 0, false);
        outstandingCount += prefetchCount;
        // Wakes threads waiting on the buffer after each request is published.
        messageBuffer.notifyAll();

      }
    }
  }

  boolean isClosed() {
    return closed;
  }

  // Accessors for the handlers and the enumeration of this browser.

  static boolean isEnumerationStarted(QueueBrowser browser) {
    // These static accessors give the handlers and the enumeration access to private browser
    // state.
    return browser.enumerationStarted;
  }

  static void setEnumerationStarted(QueueBrowser browser, boolean started) {
    browser.enumerationStarted = started;
  }

  static void decrementOutstanding(QueueBrowser browser) {
    browser.outstandingCount--;
  }

  static MessageHandler getBrowserHandler(QueueBrowser browser) {
    return browser.browserHandler;
  }

  static IMessageHandler getMessageHandler(QueueBrowser browser) {
    return browser.messageHandler;
  }

  static QueueConnection getQueueConnection(QueueBrowser browser) {
    return browser.queueConnection;
  }

  static Message createMessage(QueueBrowser browser, Envelope envelope) throws JMSException {
    return browser.toMessage(envelope);
  }

  String getQueueSubscriptionName(String queueName) {
    // For example, queue subject "orders" gives "$Q.orders", the subject the constructor
    // subscribes to.
    return new StringBuffer().append("$Q.").append(queueName).toString();
  }

  String getOpenBrowserName() {
    // Built from the admin prefix of the cached user and application ids, so it is only valid
    // after connect has run.
    return new StringBuffer().append(
        SessionConfig.getAdminPrefix(effectiveUid, applicationId))
                             .append(".openBrowser").toString();
  }

  String getCloseBrowserName() {
    return new StringBuffer().append(
        SessionConfig.getAdminPrefix(effectiveUid, applicationId))
                             .append(".closeBrowser").toString();
  }

  String getEndOfBrowseName() {
    // Uses the queue client prefix, unlike the open and close names, which use the admin prefix.
    return new StringBuffer().append(
        QueueUtil.getQueueClientPrefix(effectiveUid, applicationId))
                             .append(".endOfBrowse").toString();
  }

  void createPrefetchEnvelope() {
    String name = null;

    try {
      name = getQueueSubscriptionName(DestinationNames.getSubjectName(queue));
    } catch (JMSException ex) {
      ex.printStackTrace();
    }

    // The request is addressed to the queue's "$Q." subject, and its body holds a short request
    // type followed by the int count.
    prefetchMessage = new progress.message.zclient.Message (name);
    // request type, followed by the number of messages to prefetch
    prefetchMessage.writeShort(3);
    prefetchMessage.writeInt(prefetchCount);
    // Rebuilt by the constructor and by setPrefetchCount, and reused by every sendPrefetch until
    // the count changes.
    prefetchEnvelope = new Envelope(prefetchMessage);
    // point-to-point flags for the browse request
    prefetchEnvelope.setPtp((byte) 13);
  }
}
