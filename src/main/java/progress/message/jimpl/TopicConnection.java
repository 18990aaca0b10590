/*
 * Manages a topic connection that keeps track of its sessions, its plain and durable subscribers
 * and its temporary topics, so that start, stop and close reach every one of them. Durable
 * subscribers are stored by subscription name, and registering a second one under the same name
 * closes the first. start and stop act in a fixed order: first each session's consumers, then each
 * subscriber's delivery, then the underlying connection's delivery. Every step is attempted even
 * if an earlier one fails, and only the first failure is rethrown at the end. close stops the
 * connection, closes sessions and subscribers, deletes temporary topics and then closes the base
 * connection. Connection consumers come from a factory class that is loaded by name on each call.
 */
package progress.message.jimpl;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;

public class TopicConnection extends Connection implements progress.message.jclient.TopicConnection {

  /**
   * Loaded reflectively by both connection-consumer methods, and a new factory instance is created
   * on every call.
   */
  private static final String connectionConsumerFactoryClass =
      "progress.message.jimpl.aspi.CCFactory";

  /**
   * Delegates to the full constructor with no applet, client ID or properties.
   */
  public TopicConnection(String a_url, String a_connectID, String a_username, String a_password)
      throws JMSException {
    this(a_url, a_connectID, a_username, a_password, (Applet)null, (String)null, null);
  }

  public TopicConnection(String a_url, String a_connectID, String a_username, String a_password, Applet a_applet)
      throws JMSException {
    this(a_url, a_connectID, a_username, a_password, a_applet, null, null);
  }

  public TopicConnection(String a_url, String a_connectID, String a_username, String a_password, Applet a_applet,
                  String a_clientID, Hashtable a_properties)
      throws JMSException {
    super(a_url, a_connectID, a_username, a_password, a_applet, a_clientID, a_properties);
  }

  /**
   * The client ID can be set only while the sessions list is empty; once any session has been
   * registered through addSession, the call fails with IllegalStateException.
   */
  public void setClientID(String a_clientID) throws JMSException {
    checkOpen();

    if (sessions.isEmpty()) {
      super.setClientID(a_clientID);
    }
    else {
      throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_ID_ALREADY_SET"));
    }
  }

  /**
   * These registries are read by start, stop and close. Adding to sessions or topicSubscribers
   * ignores duplicates, and durableSubscribers is keyed by subscription name.
   */
  Vector sessions = new Vector();
  Hashtable durableSubscribers = new Hashtable();
  Vector topicSubscribers = new Vector();

  /**
   * Created on the first addTemporaryTopic and set back to null by deleteTemporaryTopics, so every
   * reader tests for null first.
   */
  private Hashtable temporaryTopics = null;

  public javax.jms.TopicSession createTopicSession(boolean a_transacted, int a_acknowledgeMode)
      throws JMSException {
    checkOpen();
    return new TopicSession(this, a_transacted, a_acknowledgeMode);
  }

  public javax.jms.Session createSession(boolean a_transacted, int a_acknowledgeMode)
      throws JMSException {
    return createTopicSession(a_transacted, a_acknowledgeMode);
  }

  public ConnectionConsumer createConnectionConsumer(javax.jms.Destination a_destination, String a_messageSelector,
                                                     ServerSessionPool a_sessionPool, int a_maxMessages)
      throws JMSException {
    // The cast means a destination that is not a Topic fails with ClassCastException.
    return createConnectionConsumer((javax.jms.Topic) a_destination, a_messageSelector, a_sessionPool, a_maxMessages);
  }

  public ConnectionConsumer createConnectionConsumer(javax.jms.Topic a_topic, String a_messageSelector,
                                                     ServerSessionPool a_sessionPool, int a_maxMessages)
      throws JMSException {
    // Any reflection failure, such as a missing class, no usable no-arg constructor, or a class
    // that is not an ICCFactory, is wrapped in a JMSException that names the class.
    checkNotClosing();
    ICCFactory aspiFactoryTmp = null;
    try {
      aspiFactoryTmp = (ICCFactory) Class.forName(connectionConsumerFactoryClass).newInstance();
    }
    catch (Exception e) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + connectionConsumerFactoryClass, e);
    }

    if (aspiFactoryTmp == null) return null;

    return aspiFactoryTmp.createConnectionConsumer(this, a_topic, a_messageSelector, a_sessionPool, a_maxMessages);
  }

  public ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic a_topic, String a_subscriptionName, String a_messageSelector,
                                                            ServerSessionPool a_sessionPool, int a_maxMessages) throws JMSException {

    checkNotClosing();
    ICCFactory aspiFactoryTmp = null;
    try {
      aspiFactoryTmp = (ICCFactory) Class.forName(connectionConsumerFactoryClass).newInstance();
    }
    catch (Exception e) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + connectionConsumerFactoryClass, e);
    }

    if (aspiFactoryTmp == null) return null;

    return aspiFactoryTmp.createDurableConnectionConsumer(this, a_topic, a_subscriptionName, a_messageSelector,
                                                          a_sessionPool, a_maxMessages);
  }

  /**
   * If the connection is already started the call returns at once. started becomes true only when
   * startDelivery returns normally, so a failed start can be retried by calling start again.
   */
  public synchronized void start() throws JMSException {
    checkOpen();

    if (started) {
      return;
    }

    JMSException jmse = null;

    // Walks a clone of the list, so sessions added or removed while consumers resume do not
    // disturb the enumeration.
    Enumeration sessionsTmp = ((Vector) sessions.clone()).elements();
    while (sessionsTmp.hasMoreElements()) {
      TopicSession _session = (TopicSession) sessionsTmp.nextElement();
      try {
        _session.resumeConsumers();
      }
      catch (JMSException e) {
        if (jmse == null) {
          jmse = e;
        }
      }
    }

    if (this.hasSubscribers()) {
      try {
        // Action 1 calls startDeliveryInternal on every plain and durable subscriber.
        dispatchSubscriberAction(1);
      }
      catch (JMSException e) {
        if (jmse == null) {
          jmse = e;
        }
      }
    }

    try {
      zConnection.startDelivery();
      started = true;
    }
    catch (EUnusableConnection e) {
      if (jmse == null) {
        jmse = JMSExceptionUtil.createJMSException(e);
      }
    }
    catch (ENetworkFailure e) {
      if (jmse == null) {
        jmse = JMSExceptionUtil.createJMSException(e);
      }
    }
    catch (ESecurityPolicyViolation e) {
      if (jmse == null) {
        jmse = JMSExceptionUtil.createJMSException(e);
      }
    }
    catch (EGeneralException e) {
      if (jmse == null) {
        jmse = JMSExceptionUtil.createJMSException(e);
      }
    }

    if (jmse != null) {
      throw jmse;
    }
  }

  /**
   * Sessions are paused while holding each session's close lock, and any session already closing
   * is skipped, so a pause cannot overlap that session's close.
   */
  public synchronized void stop() throws JMSException {
    checkOpen();

    if (!started) {
      return;
    }

    JMSException jmse = null;

    Enumeration sessionsTmp = ((Vector) sessions.clone()).elements();
    while (sessionsTmp.hasMoreElements()) {
      TopicSession _session = (TopicSession) sessionsTmp.nextElement();
      try {
        synchronized (_session.getCloseLock()) {
          if (!_session.isClosing()) {
            _session.pauseConsumers();
          }
        }
      }
      catch (JMSException e) {
        if (jmse == null) {
          jmse = e;
        }
      }
    }

    if (this.hasSubscribers()) {
      try {
        // Action 2 calls stopDeliveryInternal on every subscriber.
        dispatchSubscriberAction(2);
      }
      catch (JMSException e) {
        if (jmse == null) {
          jmse = e;
        }
      }
    }

    try {
      // started is cleared only if stopDelivery succeeds; after a failure the connection still
      // counts as started.
      zConnection.stopDelivery();
      started = false;
    }
    catch (EUnusableConnection e) {
      if (jmse == null) {
        jmse = JMSExceptionUtil.createJMSException(e);
      }
    }
    catch (ENetworkFailure e) {
      if (jmse == null) {
        jmse = JMSExceptionUtil.createJMSException(e);
      }
    }
    catch (ESecurityPolicyViolation e) {
      if (jmse == null) {
        jmse = JMSExceptionUtil.createJMSException(e);
      }
    }
    catch (EGeneralException e) {
      if (jmse == null) {
        jmse = JMSExceptionUtil.createJMSException(e);
      }
    }

    if (jmse != null) {
      throw jmse;
    }
  }

  /**
   * The order is stop, close sessions, close subscribers, delete temporary topics, then close the
   * base connection. closing is raised before any of these steps. closed is set even when a step
   * failed, so a second call returns immediately, and the first failure is rethrown.
   */
  public synchronized void close() throws JMSException {
    if (closed) return;
    
    closing = true;
    
    JMSException jmse = null;

    try {
      stop();
    }
    catch (JMSException e) {
      jmse = e;
    }

    if (sessions != null) {
      Enumeration sessionsTmp = ((Vector) sessions.clone()).elements();
      while (sessionsTmp.hasMoreElements()) {
        TopicSession _session = (TopicSession) sessionsTmp.nextElement();
        try {
          _session.close();
        }
        catch (JMSException e) {
          if (jmse == null) {
            jmse = e;
          }
        }
      }
    }

    if (hasSubscribers()) {
      try {
        dispatchSubscriberAction(3);
      }
      catch (JMSException e) {
        if (jmse == null) {
          jmse = e;
        }
      }
    }

    // Failures from deleting individual topics are swallowed, so this step never adds to jmse.
    deleteTemporaryTopics();
    
    try {
      super.close();
    }
    catch (JMSException e) {
      if (jmse == null) {
        jmse = e;
      }
    }
    
    closed = true;

    if (jmse != null) {
      throw jmse;
    }
  }

  public boolean contains(Session a_session) {
    return sessions.contains(a_session);
  }

  void addSession(TopicSession _session) {
    // Locking the vector makes the contains check and the add one atomic step.
    synchronized (sessions) {
      if (!sessions.contains(_session)) {
        sessions.addElement(_session);
      }
    }
  }

  void removeSession(TopicSession _session) {
    sessions.removeElement(_session);
  }

  /**
   * put returns the subscriber previously stored under the name. For example, registering "orders"
   * twice leaves only the second subscriber in the map and closes the first. A failure while
   * closing the old one propagates, but the new one stays registered.
   */
  synchronized void addDurableSubscriber(String a_name, progress.message.jimpl.DurableSubscriber a_durableSubscriber)
      throws JMSException {

    // If already exists, then close previous one.
    DurableSubscriber ds = (DurableSubscriber) (durableSubscribers.put(a_name, a_durableSubscriber));

    if (ds != null) {
      closeDurableSubscriber(ds);
    }
  }

  /**
   * Internal
   */
  synchronized void removeDurableSubscriber(String a_name) {
    durableSubscribers.remove(a_name);
  }

  synchronized void addTopicSubscriber(TopicSubscriber a_topicSubscriber) {
    if (!topicSubscribers.contains(a_topicSubscriber)) {
      topicSubscribers.addElement(a_topicSubscriber);
    }
  }

  synchronized void removeTopicSubscriber(TopicSubscriber a_topicSubscriber) {
    topicSubscribers.removeElement(a_topicSubscriber);
  }

  /**
   * Converts each client-layer exception from internalClose into a JMSException.
   */
  private void closeDurableSubscriber(DurableSubscriber a_durableSubscriber) throws JMSException {
    try {
      a_durableSubscriber.internalClose();
    }
    catch (ENotConnected e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (ENetworkFailure e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (ESecurityPolicyViolation e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (EGeneralException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Returns true when either registry has at least one entry.
   */
  private boolean hasSubscribers() {
    boolean rc = false;

    if ((topicSubscribers != null && !topicSubscribers.isEmpty()) ||
        (durableSubscribers != null && !durableSubscribers.isEmpty())) {
      rc = true;
    }

    return rc;
  }

  // actionID: 1 = start, 2 = stop, 3 = close
  private void dispatchSubscriberAction(int actionID) throws JMSException {
    if (topicSubscribers != null) {
      Enumeration subscribers = ((Vector) topicSubscribers.clone()).elements();
      while (subscribers.hasMoreElements()) {
        TopicSubscriber subscriber = (TopicSubscriber) subscribers.nextElement();
        switch (actionID) {
          case 1:
            subscriber.startDeliveryInternal();
            break;
          case 2:
            subscriber.stopDeliveryInternal();
            break;
          case 3:
            subscriber.close();
            break;
          default:
            ;
        }
      }
    }

    if (durableSubscribers != null) {
      Enumeration durableSubscribersTmp = ((Hashtable) durableSubscribers.clone()).elements();
      while (durableSubscribersTmp.hasMoreElements()) {
        DurableSubscriber durableSubscriber = (DurableSubscriber)
            durableSubscribersTmp.nextElement();
        switch (actionID) {
          case 1:
            durableSubscriber.startDeliveryInternal();
            break;
          case 2:
            durableSubscriber.stopDeliveryInternal();
            break;
          case 3:
            durableSubscriber.close();
            break;
          default:
            ;
        }
      }
    }
  }

  /**
   * Adding a topic under a name that is already present replaces the earlier entry.
   */
  synchronized void addTemporaryTopic(String name, TemporaryTopic temporaryTopic) throws JMSException {
    if (temporaryTopics == null) {
      temporaryTopics = new Hashtable();
    }
    temporaryTopics.put(name, temporaryTopic);
  }

  synchronized void removeTemporaryTopic(String name) throws JMSException {
    if (temporaryTopics == null || temporaryTopics.isEmpty()) {
      return;
    }
    temporaryTopics.remove(name);
  }

  /**
   * Returns null when no topics are registered or the name is unknown.
   */
  synchronized TemporaryTopic getTemporaryTopic(String name) {
    if (temporaryTopics == null || temporaryTopics.isEmpty()) {
      return null;
    }
    return (TemporaryTopic)temporaryTopics.get(name);
  }

  /**
   * Calls delete on every registered temporary topic, ignoring any exception, then empties the
   * table and drops it, so a later addTemporaryTopic creates a new one. It locks the table itself
   * rather than the connection.
   */
  void deleteTemporaryTopics() {
    if (temporaryTopics == null || temporaryTopics.isEmpty()) {
      temporaryTopics = null;
      return;
    }

    synchronized (temporaryTopics) {
      TemporaryTopic temporaryTopic = null;

      Enumeration enumeration = temporaryTopics.elements();
      while (enumeration.hasMoreElements()) {
        temporaryTopic = (TemporaryTopic)enumeration.nextElement();
        try {
          temporaryTopic.delete();
        }
        catch (Exception e) {
        }
      }
      temporaryTopics.clear();
      temporaryTopics = null;
    }
  }

  /**
   * Returns an enumeration over a snapshot, so later session changes do not affect it.
   */
  public Enumeration getSessions () {
    return ((Vector) sessions.clone()).elements();
  }
}
