/*
 * Receives messages from a point-to-point queue for a session or a connection consumer, pulling
 * them from the broker in prefetch batches. The constructor opens a child zclient connection
 * linked to the parent, asks the broker to open a receiver for the queue and selector, binds
 * handlers to the queue subject, and prebuilds the request envelopes. Messages are pulled by
 * publishing those envelopes: makeGetRequest asks for a batch when buffered plus outstanding
 * messages fall to the threshold, and requestOneAndWait asks for one message and blocks on
 * pendingLock. The one-element started array is both the delivery flag and the monitor that start,
 * stop and the receive calls share. When fault tolerance is on, the receiver also resolves
 * in-doubt state after a reconnect by reopening itself on the broker and reissuing its requests.
 */
package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IDoubtResolverCompletionListener;

public class QueueReceiver extends MessageConsumer implements progress.message.jclient.QueueReceiver, IDoubtResolver
{
  javax.jms.Queue queue = null;
  String queueName = null;
  private IMessageHandler messageHandler;
  private Subscription subscription = null;
  /**
   * Messages asked of the broker but not yet counted off: a batch request adds prefetchCount, a
   * single get adds one, decrementOutstandingRequested subtracts one, and pauseDelivery and
   * initiateResolution reset it to zero.
   */
  int outstandingRequested = 0;
  /**
   * Batch size per get request; defaults to 3, replaced by a positive connection property, and
   * forced to 1 when the session disables prefetch.
   */
  private int prefetchCount = 3;
  /**
   * A batch is requested only while buffered plus outstanding messages are at or below this value;
   * with count 3 and threshold 1, one buffered and none outstanding gives 1 <= 1, so 3 more are
   * requested.
   */
  private int prefetchThreshold = 1;
  /**
   * Chosen through setNoWaitMode; decides whether receiveNoWait polls or blocks on the queue after
   * its single get.
   */
  private boolean noWaitMode = false;
  private Object pendingLock = new Object();
  /**
   * Set under the receivedQueue lock before a single get is published and read under pendingLock;
   * initiateResolution republishes the single get while it is still set.
   */
  private boolean awaitingRequest = false;
  /**
   * These four are rebuilt together by buildPrefetchRequests, because each request carries the
   * current prefetchCount.
   */
  private progress.message.zclient.Message getRequestMessage = null;
  private Envelope getRequestEnvelope = null;
  private progress.message.zclient.Message singleGetMessage = null;
  private Envelope singleGetEnvelope = null;
  /**
   * A one-element array so that it can serve as a mutable flag and as the monitor receive calls
   * wait on.
   */
  boolean[] started = {false};
  protected IJobResolver requestResolver = null;
  protected IJobResolver closeResolver = null;
  /**
   * Threads now blocked in receive, keyed by thread; while it is non-empty, resumeDelivery and
   * initiateResolution request batches even without a listener.
   */
  private Hashtable receivingThreads = new Hashtable();
  IDoubtResolverCompletionListener completionListener = null;
  /** True for a receiver created for a connection consumer. */
  boolean connectionConsumer = false;
  /** Serializes the get requests. */
  Object requestLock = new Object();
  /** Set when delivery began while the receiver was being created. */
  boolean startPending = false;

  /**
   * Create a receiver option that does not use a message selector.
   *
   * @param session QueueSession used
   * @param queue Queue to receive from
   *
   * @exception JMSException if a general failure occurs
   */
  public QueueReceiver(QueueSession session, javax.jms.Queue queue) throws JMSException {
    this(null, session, queue, null, null);
  }

  /**
   * Create a receiver option that has the given message selector criteria.
   *
   * @param session QueueSession used
   * @param queue Queue to receive from
   * @param selector Message selector for this receiver
   *
   * @exception JMSException if a general failure occurs
   */
  public QueueReceiver(QueueSession session, javax.jms.Queue queue, String selector) throws JMSException {
    this(null, session, queue, selector, null);
  }

  /** Internal constructor. */
  public QueueReceiver(QueueConnection connection, QueueSession session, javax.jms.Queue queue,
                       String selector, IMessageHandler messageHandler) throws JMSException {
    super(session);
    // A null queue is rejected before any connection is created, so nothing needs cleaning up.
    if (queue == null) {
      throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
    }
    String queueNode = DestinationNames.getRoutingName(queue);
    String myRoutingNodeName = session.connection.getRoutingNodeName();
    // A queue whose routing name names another node is refused; a null or empty routing name
    // counts as local.
    if (queueNode != null && !queueNode.equals(myRoutingNodeName) && !queueNode.equals("")) {
      throw new InvalidDestinationException(prAccessor.getString("QUEUERECEIVER_CANNOT_USE_REMOTE_QUEUE"));
    }
    long clientId = 0;
    String connTidentifier = null;
    // With no connection given, the receiver serves the session and uses its connection; otherwise
    // it serves a connection consumer, and the identifier prefix differs.
    if (connection == null) {
      this.connection = session.connection;
      clientId = session.zConnection.getClientId();
      connTidentifier = "$QR$";
    } else {
      connectionConsumer = true;
      this.connection = connection;
      clientId = connection.zConnection.getClientId();
      connTidentifier = "$CC$$QR$";
    }
    try {
      this.queue = queue;
      ((QueueConnection)this.connection).checkOpen();
      zMessageHandler = new ReceiverLink(this, !connectionConsumer);
      zMessageHandler.setGuaranteed(true);
      // The child connection is registered with the parent and connected under the parent's client
      // id before the broker is asked to open the receiver.
      zConnection = new progress.message.zclient.Connection(connTidentifier, null, zMessageHandler);
      this.connection.addConnection(zConnection);
      zConnection.connect(this.connection.zConnection, clientId);
      try {
        messageSelector = selector;
        openReceiver(selector);
      }
      catch (JMSException e) {
        // If the broker refuses the receiver, the child connection is unregistered and
        // disconnected before the error is rethrown, so nothing stays registered.
        this.connection.removeConnection(zConnection); 
        zConnection.disconnect(true);
        throw e;
      }

      // Binds the client-specific subject built from the effective uid and application id with a
      // trailing wildcard.
      String clientSubject = new StringBuffer().append("$QSYS.client.").append(zConnection.getEffectiveUid()).append(".").append(zConnection.getApplicationId()).append(".*").toString();
      zMessageHandler.bind(clientSubject);

      if (messageHandler != null) {
        this.messageHandler = messageHandler;
      } else { 
        this.messageHandler = new DefaultMessageHandler(this, null); 
      }

      queueName = DestinationNames.extractSubjectName(this.queue.getQueueName());
      String p = queueSubject(queueName);
      // For this one queue name the handler is bound to the wildcard "$Q.#", which spans every
      // queue subject, instead of to the queue's own subject.
      if (queueName.equals("SonicMQ.deadMessage")) {
        zMessageHandler.bind("$Q.#", this.messageHandler);
      } else {
        zMessageHandler.bind(p, this.messageHandler);
      }

      int prefetchCountFromProperty = ((QueueConnection)this.session.getJconnection()).getPrefetchCount();
      // Only a positive property overrides the count, while the threshold below accepts zero, so a
      // property threshold of 0 means a batch is requested only when nothing is buffered or
      // outstanding.
      if (prefetchCountFromProperty > 0) {
        prefetchCount = prefetchCountFromProperty;
      }

      int prefetchThresholdFromProperty = ((QueueConnection)this.session.getJconnection()).getPrefetchThreshold();
      if (prefetchThresholdFromProperty >= 0) {
        prefetchThreshold = prefetchThresholdFromProperty;
      }

      // With prefetch disabled, count 1 and threshold 0 leave at most one message requested at a
      // time.
      if (this.session.isPrefetchDisabled()) {
        prefetchCount = 1;
        prefetchThreshold = 0;
      }

      if (!connectionConsumer) {
        session.addReceiver(this);
      } else {
        connection.addReceiver(this);
      }

      // The envelopes must exist before resumeDelivery below, because makeGetRequest publishes
      // getRequestEnvelope.
      buildPrefetchRequests();

      if (!connectionConsumer) {
        synchronized (session.deliveryStarted) {
          // If delivery has already begun, the receiver only marks itself started with
          // startPending set, without calling startDeliveryInternal.
          if (session.deliveryStarted[0]) {
            resumeDelivery(false);
          }
        }
      } else {
        synchronized (connection.started2) {
          if (connection.started2[0]) {
            resumeDelivery(false);
          }
        }
      }
      if (this.connection.getEnableFaultTolerance()) {
        zConnection.setApplicationLevelResolver(this);
      }
    }
    catch (ESecurityPolicyViolation e) {
      // Each failure branch cleans up the child connection if one was made and converts the
      // zclient exception to a JMS one; a policy violation becomes a security exception naming the
      // queue.
      if (zConnection != null) {
        zConnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSSecurityException(new StringBuffer().append(prAccessor.getString("NOT_AUTH_RECV")).append(this.queue.getQueueName()).toString(), e);
    }
    catch (EParameterIsNull epin) {
      if (zConnection != null) zConnection.cleanUp();
      JMSException jms = JMSExceptionUtil.createJMSException(epin);
      throw jms;
    }
    catch (EInvalidSubjectSyntax eiss) {
      if (zConnection != null) zConnection.cleanUp();
      JMSException jms = JMSExceptionUtil.createJMSException(eiss);
      throw jms;
    }
    catch (ENetworkFailure enf) {
      if (zConnection != null) zConnection.cleanUp();
      JMSException jms = JMSExceptionUtil.createJMSException(enf);
      throw jms;
    }
    catch (EUnusableConnection euc) {
      if (zConnection != null) zConnection.cleanUp();
      JMSException jms = JMSExceptionUtil.createJMSException(euc);
      throw jms;
    }
    catch (EGeneralException egen) {
      if (zConnection != null) zConnection.cleanUp();
      JMSException jms = JMSExceptionUtil.createJMSException(egen);
      throw jms;
    }
    catch (JMSException j) {
      if (zConnection != null) zConnection.cleanUp();
      throw j;
    }
  }

  /** Closes the message consumer. */
  public void close() throws JMSException {
    super.close();
  }

  /**
   * Releases broker and client resources; while a session still holds this receiver queued, it
   * only stops delivery and sets closePending, leaving the close for later.
   */
  void closeResources() throws JMSException {
    if (!connectionConsumer) {
      if (session.isQueued(this)) {
        stop();
        closePending = true;
        return;
      }
    } else {
      // For a connection consumer, every session of the connection is checked unless the
      // connection itself is closing.
      if (!connection.isClosing()) {
        Enumeration eee = connection.getSessions();
        boolean nosession = true;
        while (eee.hasMoreElements()) {
          Session s = (Session)eee.nextElement();
          if (s.isQueued(this)) {
            nosession = false; 
            break;
          }
        }
        if (!nosession) {
          stop();
          closePending = true;
          return;
        }
      }
    }
    closePending = false;

    // Acknowledges earlier messages first; a failure caused by ENotConnected is ignored so close
    // still works on a broken connection.
    try {
      session.acknowledgePreviousAndQueue(null);
    }
    catch (JMSException e) {
      Exception x = e.getLinkedException();
      if (x == null || !(x instanceof ENotConnected)) {
        throw e;
      }
    }

    connection.removeConnection(zConnection);

    try {
      try {
        // A subscription that can no longer reach the broker is ignored here, as is a disconnect
        // below.
        if (subscription != null) {
          subscription.cancel();
        }
      } catch (ENotConnected enc2) {}

      String p = queueSubject(queue.getQueueName());
      // Both the plain subject binding and the handler binding are removed.
      zMessageHandler.unbind(p);
      zMessageHandler.unbind(p, messageHandler);
      // Marks the receiver stopped and wakes receive calls waiting on started without sending a
      // stop to the connection.
      pauseDelivery(false);
      if (!connectionConsumer) {
        // Buffered messages are dropped and waiters on the queue notified so a thread blocked in
        // receive wakes up.
        synchronized (getReceivedMessagesQueue()) {
          getReceivedMessagesQueue().removeAllMessages();
          getReceivedMessagesQueue().notifyAll();
        }
        ((QueueSession)session).removeReceiver(this);
      } else {
        ((QueueConnection)connection).removeReceiver(this);
      }
      try {
        zConnection.disconnect(false);
      } catch (ENotConnected enc) {}
    }
    catch (EParameterIsNull epin) {
      JMSException jms = JMSExceptionUtil.createJMSException(epin);
      throw jms;
    } catch (ENetworkFailure enf) {
      JMSException jms = JMSExceptionUtil.createJMSException(enf);
      throw jms;
    }
    catch (ESecurityPolicyViolation esecp) {
      JMSException jms = JMSExceptionUtil.createJMSSecurityException(esecp);
      throw jms;
    }
    catch (EGeneralException egen) {
      JMSException jms = JMSExceptionUtil.createJMSException(egen);
      throw jms;
    }
  }

  void start() throws JMSException {
    resumeDelivery(true);
  }

  /**
   * Called with true from start and with false during construction, where only startPending is
   * recorded.
   */
  void resumeDelivery(boolean callprStart) throws JMSException {
    try {
        synchronized (started) {
          if (callprStart) {
            startDeliveryInternal();
          } else {
            startPending = true;
          }
          started[0] = true;
          // Wakes receive calls waiting for the receiver to start.
          started.notifyAll();
        }
        // A batch is requested only if something will consume it: a connection consumer, a
        // listener or a thread blocked in receive; otherwise receive requests when called.
        if (connectionConsumer ||
            getMessageListener() != null ||
            hasReceivingThreads()) {
          makeGetRequest();
        }
    }
    catch (EUnusableConnection euc) {
      JMSException jms = JMSExceptionUtil.createJMSException(euc);
      throw jms;
    } catch (ENetworkFailure e) {
      JMSException jms = JMSExceptionUtil.createJMSException(e);
      throw jms;
    } catch (ESecurityPolicyViolation sec) {
      JMSException jms = JMSExceptionUtil.createJMSSecurityException(sec);
      throw jms;
    } catch (EGeneralException egen) {
      JMSException jms = JMSExceptionUtil.createJMSException(egen);
      throw jms;
    }
  }

  void stop() throws JMSException {
    pauseDelivery(true);
  }

  /**
   * Called with true from stop; close passes false so no stop is sent to the connection.
   */
  void pauseDelivery(boolean callprStop) throws JMSException {
    try {
      synchronized (started) {
        if (callprStop) {
          zConnection.stopDelivery();
        }
        started[0] = false;
        started.notifyAll();
      }
      // With the count at zero, the next makeGetRequest compares the threshold against buffered
      // messages alone.
      outstandingRequested = 0;
    }
    catch (EUnusableConnection euc) {
      JMSException jms = JMSExceptionUtil.createJMSException(euc);
      throw jms;
    } catch (ENetworkFailure e) {
      JMSException jms = JMSExceptionUtil.createJMSException(e);
      throw jms;
    } catch (ESecurityPolicyViolation sec) {
      JMSException jms = JMSExceptionUtil.createJMSSecurityException(sec);
      throw jms;
    } catch (EGeneralException egen) {
      JMSException jms = JMSExceptionUtil.createJMSException(egen);
      throw jms;
    }
  }

  /**
   * Gets the Queue associated with this queue receiver.
   */
  public javax.jms.Queue getQueue() throws javax.jms.JMSException {
    if (isClosing()) throw session.getClosedException();
    return queue;
  }

  /**
   * Acknowledges receipt of a message.
   */
  public void acknowledge(Envelope msg) throws JMSException {
    try {
      // The acknowledgement goes through the session's current zclient session with this
      // receiver's client id.
      session.getCurrentZSession().acknowledgeQmsg(msg, zConnection.getClientId());
    } catch (ENetworkFailure enf) {
      JMSException jms = JMSExceptionUtil.createJMSException(enf);
      throw jms;
    } catch (ETransactionFailure etf) {
      JMSException jms = JMSExceptionUtil.createJMSException(etf);
      throw jms;
    } catch (ESecurityPolicyViolation sec) {
      JMSException jms = JMSExceptionUtil.createJMSSecurityException(sec);
      throw jms;
    } catch (EGeneralException egen) {
      JMSException jms = JMSExceptionUtil.createJMSException(egen);
      throw jms;
    }
  }

  /** 
   * Notifies the connector that the message handler is done with a message.
   */
  public void release(Message msg) {
    // Reports the handler as finished, passing whether the handler is guaranteed.
    msg.getEnvelope().handlerDone(zMessageHandler.isGuaranteed(), true);
  }

  /** 
   * Notifies the connector that the message handler is done with the
   * message in the given envelope.
   */
   public void release(Envelope msgEnv) {
    msgEnv.handlerDone(zMessageHandler.isGuaranteed(), true);
  }

  /**
   * Receives the next message, blocking until one arrives.
   */
  public javax.jms.Message receive() throws JMSException {
    javax.jms.Message msg = null;
    // Switches the session to synchronous delivery, and acknowledges prior messages before taking
    // a new one.
    session.setDeliveryMode(Session.MODE_SYNC);

    if (isClosing() || session.isClosing()) throw session.getClosedException();
    session.acknowledgePreviousAndQueue(null); 

    synchronized (started) {
      // Blocks until started or closing; an interrupt becomes a JMSException with code "-24".
      while (!started[0] && !isClosing()) {
        try {
          started.wait();
        } catch (InterruptedException e) {
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", e);
        }
      }
    }

    try {
      // Asks for a batch only if buffered plus outstanding messages are at or below the threshold.
      makeGetRequest();
    } catch (EGeneralException egen) {
      throw JMSExceptionUtil.createJMSException(egen);
    }

    if (isClosing()) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("Q_RECEIVER_CLOSED"), "-5", null);
    }

    Message mymsg = null;
    // Registering first lets a start that comes during the wait see that a thread needs messages.
    registerReceiveThread();
    try {
      mymsg = getReceivedMessagesQueue().nextMessage();
    } finally {
      unregisterReceiveThread();
    }

    // A receiver closed while the thread waited returns null, not a message.
    if (isClosing()) {
        return null;
    }

    // generate java client side msg from zclient message
    msg = processReceived(mymsg);
    return msg;
  }

  /**
   * Receives the next message that arrives within the
   * specified timeout interval.
   */
  public javax.jms.Message receive(long timeOut) throws JMSException {
    // A timeout of zero means wait without limit, so it goes to the blocking receive.
    if (timeOut == 0) {
      return receive();
    }

    Message mymsg = null;
    javax.jms.Message msg = null;

    if (isClosing() || session.isClosing()) throw session.getClosedException();
    session.setDeliveryMode(Session.MODE_SYNC);

    session.acknowledgePreviousAndQueue(null); 

    long startTime = System.currentTimeMillis();

    synchronized (started) {
      // The wait for start is cut by the time already spent: with a 1000 ms timeout and a wake at
      // 400 ms the next wait is 600 ms, and at 1000 ms or more it returns null.
      long timeOutTerm = timeOut;
      while (!started[0] && !isClosing()) {
        try {
          started.wait(timeOutTerm);
          long actualSleepTime = System.currentTimeMillis() - startTime;
          if (actualSleepTime >= timeOut) {
            return null;
          }
          timeOutTerm = timeOut - actualSleepTime;
        } catch (InterruptedException e) {
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", e);
        }
      }
    }

    try {
      makeGetRequest();
    } catch (EGeneralException egen) {
      JMSException jms = JMSExceptionUtil.createJMSException(egen);
      throw jms;
    }

    // The queue wait gets only what is left of the timeout: after 300 ms spent starting and
    // requesting, a 1000 ms call waits at most 700 ms.
    long sleepTime = timeOut - (System.currentTimeMillis() - startTime);
    if (sleepTime <= 0) {
      return null;
    }
    if (isClosing()) {
      return null;
    }

    registerReceiveThread();
    try {
      mymsg = getReceivedMessagesQueue().nextMessage(sleepTime);
    } finally {
      unregisterReceiveThread();
    }

    // generate java client side msg from zclient message
    msg = processReceived(mymsg);
    return msg;
  }

  /**
   * Receives the next message if one is immediately available.
   */
  public javax.jms.Message receiveNoWait() throws JMSException {
    Message mymsg = null;

    if (isClosing() || session.isClosing()) throw session.getClosedException();
    session.setDeliveryMode(Session.MODE_SYNC);

    session.acknowledgePreviousAndQueue(null); 

    // A stopped receiver returns null at once; otherwise a buffered message is taken without
    // waiting.
    synchronized (started) {
      if (!started[0]) {
        return null;
      }
      mymsg = getReceivedMessagesQueue().nextMessageIfAny();
    }
    if (mymsg == null) {
      // Started is checked again before a single message is asked for, since delivery may have
      // stopped since the poll.
      synchronized (started) {
        if (!started[0]) {
          return null;
        }
      }
      try {
        // Publishes a one-message request and blocks until pendingLock is notified.
        requestOneAndWait();
      } catch (EGeneralException egen) {
        throw JMSExceptionUtil.createJMSException(egen);
      }

      // In noWaitMode the queue is polled once more; otherwise the call blocks until a message is
      // buffered.
      if (noWaitMode) {
        mymsg = getReceivedMessagesQueue().nextMessageIfAny();
      } else {
        mymsg = getReceivedMessagesQueue().nextMessage();
      }
    }
    // generate java client side msg from zclient message
    return processReceived(mymsg);
  }

  /**
   * Sets the message listener for this message consumer.
   */
  public void setMessageListener(MessageListener listener) throws javax.jms.JMSException {
    super.setMessageListener(listener);
    // A null listener is passed to the superclass and nothing is requested.
    if (listener == null) {
      return;
    }
    boolean go = false;
    synchronized (started) {
      go = started[0];
    }
    // If delivery has already started, a batch is requested at once so the new listener gets
    // messages.
    if (go) {
      try {
        makeGetRequest();
      } catch (EGeneralException egen) {
        JMSException jms = JMSExceptionUtil.createJMSException(egen);
        throw jms;
      }
    }
  }

  public void setPrefetchCount(int count) throws JMSException {
    // Silently ignored when the session disables prefetch or the receiver serves a connection
    // consumer.
    if (session.isPrefetchDisabled() || connectionConsumer) {
      return;
    }
    if (isClosing() || session.isClosing()) throw session.getClosedException();

    // We don't want to change the prefetchCount while another thread
    // is about to use it. So grab the lock on the queue.
    if ( (count >= 1) && (count >= prefetchThreshold) ) {
      synchronized (receivedQueue) {
        prefetchCount = count;
        // The envelopes are rebuilt under the same lock that guards the prefetch counters, since
        // each request carries the count.
        buildPrefetchRequests();
      }
    } else {
      throw new JMSException(prAccessor.getString("INVALID_PREFETCH_COUNT"));
    }
  }

  public int getPrefetchCount() {
    return prefetchCount;
  }

  public void setPrefetchThreshold(int threshold) throws JMSException {
    if (session.isPrefetchDisabled() || connectionConsumer) {
      return;
    }
    if (isClosing() || session.isClosing()) throw session.getClosedException();
    
    // We don't want to change the prefetchThreshold while another thread
    // is about to use it. So grab the lock on the queue.
    if (threshold <= prefetchCount) {
      synchronized (receivedQueue) {
        prefetchThreshold = threshold;
      }
    } else {
      throw new JMSException(prAccessor.getString("INVALID_PREFETCH_THRESHOLD"));
    }
  }

  public int getPrefetchThreshold() {
    return prefetchThreshold;
  }

  /**
   * Asks the broker to open a receiver for the queue with the selector, an empty string standing
   * for none, and waits with no timeout for the reply.
   */
  private void openReceiver(String newSelection) throws JMSException, EGeneralException {
    if (isClosing()) return;
    progress.message.zclient.Message request = new progress.message.zclient.Message(
      getOpenReceiverName());
    try {
      request.writeUTF(DestinationNames.getSubjectName(queue));
      request.writeUTF(newSelection == null ? "" : newSelection);
      Envelope envelope = new Envelope(request);

      progress.message.zclient.Message response = zMessageHandler.getSession().request(envelope, -1, requestResolver);
      boolean success = response.readBoolean();
      if (success == false) {
        String errorString = response.readUTF();
        int errorcode = response.readInt();
        // Failure code 1 becomes InvalidSelectorException and 2 a security exception naming the
        // queue; any other code becomes a generic JMSException with the broker's text.
        if (errorcode == 1) {     
          throw new InvalidSelectorException(errorString);
        } else if (errorcode == 2) {
          JMSException jms = JMSExceptionUtil.createJMSSecurityException(new StringBuffer().append(prAccessor.getString("NOT_AUTH_RECV")).append(DestinationNames.getSubjectName(queue)).toString(), null);
          throw jms;
        }
        else {
          JMSException jms = JMSExceptionUtil.createJMSException(errorString, null);
          throw jms;
        }
      }
    } 
    catch (IOException e) {
      JMSException jms = JMSExceptionUtil.createJMSException(e);
      throw jms;
    }
  }

  /**
   * Sends the close request for the queue subject and waits for the reply without reading it.
   */
  private void closeReceiver() throws JMSException, EGeneralException {
    progress.message.zclient.Message request = new progress.message.zclient.Message(
      getCloseReceiverName());
    try {
      request.writeUTF(DestinationNames.getSubjectName(queue));
    } 
    catch (IOException e) {
      JMSException jms = JMSExceptionUtil.createJMSException(e);
      throw jms;
    }
    Envelope envelope = new Envelope(request);
    zMessageHandler.getSession().request(envelope, -1, closeResolver);
  }

  public void makeGetRequest() throws EGeneralException {
    // requestLock orders competing callers, and the receivedQueue lock keeps the counters
    // consistent with decrementOutstandingRequested.
    synchronized (requestLock) {
      if (isClosing()) return;
      synchronized (receivedQueue) {
        // With count 3 and threshold 1, empty buffer and 3 outstanding gives 3 > 1, so nothing is
        // sent; after all 3 arrive and are consumed, 0 <= 1 sends a new batch.
        if ( (receivedQueue.size() + outstandingRequested) <= prefetchThreshold ) {
          zMessageHandler.getSession().publish(getRequestEnvelope, 0, false);
          outstandingRequested += prefetchCount;
        }
      } 
    }
  }

  void requestOneAndWait() throws EGeneralException, JMSException {
    if (isClosing()) return;
    synchronized (receivedQueue) {
      // The flag is set before the request goes out, so a reply that comes before the wait below
      // can clear it and the call then returns without waiting.
      awaitingRequest = true;
      zMessageHandler.getSession().publish(singleGetEnvelope, 0, false);
      outstandingRequested++;
    }
    synchronized (pendingLock) {
      if (awaitingRequest == true) {
        try {
          pendingLock.wait();
        } catch (InterruptedException ie) {
          JMSException jms = JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", ie);
          throw jms;
        }
      } else { 
        return; 
      }
    }
  }

  long getClientId() {
    return zConnection.getClientId();
  }

  /**
   * Prefixes the name with "$Q.", so "orders" becomes "$Q.orders".
   */
  String queueSubject(String n) {
    StringBuffer sb = new StringBuffer().append("$Q.").append(n);
    return sb.toString();
  }

  /**
   * The broker control subject is the admin prefix for this user and application plus
   * ".openReceiver"; getCloseReceiverName follows the same rule.
   */
  String getOpenReceiverName() {
    String user = zConnection.getEffectiveUid();
    String appID = zConnection.getApplicationId();
    String adminPrefix = SessionConfig.getAdminPrefix(user,appID);
    return new StringBuffer().append(adminPrefix).append(".openReceiver").toString();
  }

  String getCloseReceiverName() {
    String user = zConnection.getEffectiveUid();
    String appID = zConnection.getApplicationId();
    String adminPrefix = SessionConfig.getAdminPrefix(user,appID);
    return new StringBuffer().append(adminPrefix).append(".closeReceiver").toString();
  }

  /**
   * Both requests are addressed to the queue subject and carry a kind code then prefetchCount,
   * with the same point-to-point marker on their envelopes.
   */
  void buildPrefetchRequests() throws JMSException {
    String qName = null;
    try {
      qName = queueSubject(DestinationNames.getSubjectName(queue));
    } catch (JMSException j) {
      JMSException jms = JMSExceptionUtil.createJMSException(j);
      throw jms;
    }

    // Create an request message to publish.
    getRequestMessage = new progress.message.zclient.Message(qName);
    getRequestMessage.writeShort(1); // 1 is request to Q
    getRequestMessage.writeInt(prefetchCount);

    // Create an envelope for the request message.
    getRequestEnvelope = new Envelope(getRequestMessage);
    getRequestEnvelope.setPtp((byte)13);
  
    // Create a single get message to publish.
    singleGetMessage = new progress.message.zclient.Message(qName);
    singleGetMessage.writeShort(2); // 2 is request single message
    singleGetMessage.writeInt(prefetchCount);

    // Create an envelope for the single get message.
    singleGetEnvelope = new Envelope(singleGetMessage);
    singleGetEnvelope.setPtp((byte)13);
  }

  /**
   * This changes the tally under the same lock that makeGetRequest uses.
   */
  public void decrementOutstandingRequested() {
    // Uses the receivedQueue lock so the change cannot interleave with the check in
    // makeGetRequest.
    synchronized (receivedQueue) {
      outstandingRequested--;
    }
  }

  private void registerReceiveThread() {
    // Only the presence of the thread key is tested; the Integer value is never read.
    receivingThreads.put(Thread.currentThread(), new Integer(0));
  }

  private void unregisterReceiveThread() {
    receivingThreads.remove(Thread.currentThread());
  }

  private boolean hasReceivingThreads() {
    return (!receivingThreads.isEmpty());
  }

  // Accessors for ReceiverLink, which handles the broker's notices for this receiver.

  static void setNoWaitMode(QueueReceiver receiver, boolean noWaitMode) {
    // These static accessors let the link class reach private state of a given receiver.
    receiver.noWaitMode = noWaitMode;
  }

  static Object getPendingLock(QueueReceiver receiver) {
    return receiver.pendingLock;
  }

  static void setAwaitingRequest(QueueReceiver receiver, boolean awaitingRequest) {
    receiver.awaitingRequest = awaitingRequest;
  }

  static IMessageHandler getMessageHandler(QueueReceiver receiver) {
    return receiver.messageHandler;
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // IDoubtResolver
  //
  ///////////////////////////////////////////////////////////////////////////
  
  public void setCompletionListener(IDoubtResolverCompletionListener listener) {
    completionListener = listener;
  }

  /**
   * Run after a reconnect: a closing receiver only reports completion, while others reopen the
   * broker receiver with the stored selector and restore their delivery state.
   */
  public void initiateResolution() throws EGeneralException {
    if (isClosing()) {
      if (completionListener != null) {
        completionListener.completed(this, 0);
      }
      return;
    }
    // The count restarts at zero because any needed request is reissued below.
    outstandingRequested = 0;
    try {
      openReceiver(messageSelector); // recreate the selector on the broker
      if (started[0] == true) {
        zConnection.startDelivery();
        // A pending single get from receiveNoWait is resent first; otherwise a batch is sent only
        // when a consumer exists and the buffer is at or below the threshold.
        if (awaitingRequest) {
          zMessageHandler.getSession().publish(singleGetEnvelope, 0, false);
        } else { 
          if ((connectionConsumer ||
               (getMessageListener() != null) ||
               (hasReceivingThreads()))) {
            if (receivedQueue.size() <= prefetchThreshold) {
              zMessageHandler.getSession().publish(getRequestEnvelope, 0, false);
              outstandingRequested += prefetchCount;
            }
          }
        }
      } else {
        // A receiver that was stopped stays stopped on the new connection.
        zConnection.stopDelivery();
      }
    } catch (JMSException e) {
      // JMS errors are carried as EGeneralException with code 0, and the completion listener is
      // then not called.
      throw new EGeneralException(0, e.getMessage());
    }
    if (completionListener != null) {
      completionListener.completed(this, 0);
    }
  }

  /**
   * Takes no action when the connection drops during resolution.
   */
  public void onDisconnectDuringResolution() {
  }
}
