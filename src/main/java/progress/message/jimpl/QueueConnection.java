/*
 * Implements a JMS queue connection on top of the inherited connection state. It tracks its queue
 * sessions and queue receivers in vectors. On start, stop and close it walks copies of those
 * lists, then switches broker delivery on zConnection, keeping the first JMSException and throwing
 * it only after every step has run. Temporary queues are registered and deleted through
 * request/reply messages sent by the internal session to an admin topic, and the ones the broker
 * accepts are cached by ID until close deletes them all. Channel queries use a fresh ChannelAdmin
 * per call, connection consumers come from a factory class loaded by name, and prefetch settings
 * come from the optional properties table.
 */
package progress.message.jimpl;

import java.applet.Applet;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.jclient.Channel;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.SessionConfig;

/**
 * JMS connection API javax.jms.QueueConnection
 * @see javax.jms.QueueConnection
 */
public class QueueConnection extends Connection implements progress.message.jclient.QueueConnection {
    /**
     * Loaded reflectively on every createConnectionConsumer call; the class must implement
     * ICCFactory and have a public no-argument constructor.
     */
    private static final String CC_FACTORY_CLASS_NAME = "progress.message.jimpl.aspi.CCFactory";

    /**
     * Sessions registered through addSession. start, stop, close and getSessions walk a clone, so
     * changes to the list during those walks don't affect them, and setClientID is refused once
     * this list is non-empty.
     */
    Vector sessions = new Vector();
    /**
     * Counters read back as strings by getSessionSerial and getTempQueueSerial; only the
     * increments are synchronized.
     */
    private int sessionSerial = 0;
    private int tempQueueSerial = 0;
    /**
     * Temporary queues keyed by ID, created lazily by addTempQueueWithLimit and set back to null
     * by clearTempQueues, so every reader checks for null first.
     */
    private Hashtable tempQueues;

    Vector receivers = new Vector();
    /**
     * One-element array that is both the delivery-started flag and the lock held while delivery is
     * switched on zConnection, so the flag and the broker call change together.
     */
    boolean[] started2 = {false};

    /**
     * Both stay -1 unless set from the constructor properties or the setters.
     */
    private int prefetchCount = -1;
    private int prefetchThreshold = -1;

    /**
     * Passed to the admin requests that create and delete temp queues; both start null and are
     * protected so subclasses can set them.
     */
    protected IJobResolver createResolver = null;
    protected IJobResolver deleteResolver = null;

    public QueueConnection(String brokerURL, String connectID, String user, String password) throws JMSException {
	super(brokerURL, connectID, user, password, null, null, null);
    }

    public QueueConnection(String brokerURL, String connectID, String user, String password, Applet applet) throws JMSException {
	super(brokerURL, connectID, user, password, applet, null, null);
    }

    public QueueConnection(String brokerURL, String connectID, String user, String password, Applet applet,
                           String clientId, Hashtable properties) throws JMSException {
	super(brokerURL, connectID, user, password, applet, clientId, properties);

	// Values are parsed with new Integer, so a non-numeric string such as "ten" throws
	// NumberFormatException out of the constructor. A prefetchCount of "20" sets the field to 20,
	// and an absent key leaves -1.
	if(properties != null) {
	    String sPrefetchCount = (String)properties.get("prefetchCount");
	    Integer prefetchCount = (sPrefetchCount != null) ? new Integer(sPrefetchCount) : null;
	    if(prefetchCount != null) {
		setPrefetchCount(prefetchCount);
	    }
	    String sPrefetchThreshold = (String)properties.get("prefetchThreshold");
	    Integer prefetchThreshold = (sPrefetchThreshold != null) ? new Integer(sPrefetchThreshold) : null;
	    if(prefetchThreshold != null) {
		setPrefetchThreshold(prefetchThreshold);
	    }
	}

    }

    // Override Connection.setClientID
    public void setClientID(String newID) throws JMSException {
	checkOpen();
	
	// The client ID may change only while no session is registered.
	if (sessions.isEmpty()) {
	    super.setClientID(newID);
	} else {
	    throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_ID_ALREADY_SET"));
	}
    }

    public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
	checkOpen();
	
	return (new QueueSession(this, transacted, acknowledgeMode));
    }

    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
	// Routed through createQueueSession so the open check applies here too.
	return createQueueSession(transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination,
						       String messageSelector,
						       ServerSessionPool sessionPool,
						       int maxMessages)
	throws JMSException {
	// A destination that is not a Queue fails this cast with ClassCastException rather than a
	// JMSException.
	return createConnectionConsumer((javax.jms.Queue) destination, messageSelector, sessionPool, maxMessages);
    }

    /**
     * Durable subscriptions are for topics; a queue connection refuses them.
     */
    public ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic,
							      String subscriptionName,
							      String messageSelector,
							      ServerSessionPool sessionPool,
							      int maxMessages)
	throws JMSException {
	throw new javax.jms.IllegalStateException(prAccessor.getString("INVALID_METHOD_FOR_QUEUE_CONNECTION"));
    }
 
    /*
     * adapter to allow clients to support the generic javax.jms interfaces;
     * the consumer is created by a factory class loaded by name.
     */
    public ConnectionConsumer createConnectionConsumer(javax.jms.Queue queue,
						       String messageSelector,
						       ServerSessionPool sessionPool,
						       int maxMessages)
	throws JMSException {
	// a ConnectionConsumer consumes messages and dispatches them 
	// to session.run
	ConnectionConsumer cc = null;
	checkNotClosing();
	ICCFactory ccFactory = null;
	try {
	    // A missing class, a failed instantiation or a class that does not implement ICCFactory
	    // all land in the catch and become a JMSException whose message ends with the class name.
	    ccFactory = (ICCFactory) Class.forName(QueueConnection.CC_FACTORY_CLASS_NAME).newInstance();
	} catch (Exception e) {
	    throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + QueueConnection.CC_FACTORY_CLASS_NAME, null);
	}

	if (null == ccFactory) return null;
	cc = ccFactory.createConnectionConsumer(this,
						queue,
						messageSelector,
						sessionPool,
						maxMessages);
	return (cc);
    }

    public synchronized void start() throws JMSException {
        checkOpen();
	// If delivery is already started, the method returns without touching sessions or receivers,
	// so repeated calls are harmless.
	if(started2[0]) {
	    return;
	}

	// Holds only the first failure; later steps still run, so one failing session doesn't keep the
	// rest from starting.
	JMSException ce = null;

	Enumeration e = ((Vector)sessions.clone()).elements();

	while (e.hasMoreElements()) {
	    QueueSession s = null;
	    try {
		s = (QueueSession) e.nextElement();
		s.start();
	    } catch (JMSException jex) {
		if(ce == null)
		    ce = jex;
	    }
	}

	if (hasReceivers()) {
	    try {
		// Receivers start after every session has been tried; their failure is kept only if
		// nothing failed before.
		dispatchReceiverAction(1);
	    } catch(JMSException jex) {
		if(ce == null)
		    ce = jex;
	    } 
	}

	try {
	    // The flag is set only after startDelivery returns. On any of the four client exceptions
	    // it stays false and the inherited started flag is left unchanged, so a later start tries
	    // again.
	    synchronized(started2) {
		zConnection.startDelivery();
		started2[0] = true;
	    }
	    started = true;
	} catch (EUnusableConnection ex) {
	    if(ce == null)
		ce = JMSExceptionUtil.createJMSException(ex);
	} catch (ENetworkFailure ex) {
	    if(ce == null)
		ce = JMSExceptionUtil.createJMSException(ex);
	} catch (ESecurityPolicyViolation ex) {
	    if(ce == null)
		ce = JMSExceptionUtil.createJMSException(ex);
	} catch (EGeneralException ex) {
	    if(ce == null)
		ce = JMSExceptionUtil.createJMSException(ex);
	}

	if(ce != null) {
	    throw ce;
	}
    }

    /*
     * Sessions that are already closing are not stopped; the first
     * JMSException encountered is thrown after all steps are done.
     */ 
    public synchronized void stop() throws JMSException {
	checkOpen();
	// Nothing to do unless delivery was started; the null check guards the array field itself.
	if(started2 == null || started2[0]==false) {
	    return;
	}

	JMSException ce = null;

	if(sessions != null) {
	    Enumeration e = ((Vector)sessions.clone()).elements();
	    while (e.hasMoreElements()) {
		QueueSession s = null;
		try {
		    s = (QueueSession) e.nextElement();
		    // The session's close lock is held across the isClosing test and the stop, so a
		    // session cannot begin closing between the check and the stop.
		    synchronized(s.getCloseLock()) {
			if(!s.isClosing()) {
			    s.stop();
			}
		    }
		} catch (JMSException jex) {
		    if(ce == null)
			ce = jex;
		}
	    }
	}

	if (hasReceivers()) {
	    try {
		// Receivers stop after the sessions, with the same first-error rule.
		dispatchReceiverAction(2);
	    } catch(JMSException jex) {
		if(ce == null)
		    ce = jex;
	    } 
	}

	try {
	    if(started2 != null) {
		synchronized(started2) {
		    // Broker delivery stops last; if stopDelivery throws, started2 stays true.
		    zConnection.stopDelivery();
		    started2[0] = false;
		}
	    }
            started = false;
	} catch (EUnusableConnection ex) {
	    if(ce == null)
		ce = JMSExceptionUtil.createJMSException(ex);
	} catch (ENetworkFailure ex) {
	    if(ce == null)
		ce = JMSExceptionUtil.createJMSException(ex);
	} catch (ESecurityPolicyViolation ex) {
	    if(ce == null)
		ce = JMSExceptionUtil.createJMSException(ex);
	} catch (EGeneralException ex) {
	    if(ce == null)
		ce = JMSExceptionUtil.createJMSException(ex);
	}

	if(ce != null) {
	    throw ce;
	}
    }

    public synchronized void close() throws JMSException {
	// A second close returns at once; closed is set only after every teardown step has run.
	if (closed) return;

	closing = true;

	JMSException e = null;

	// stop the connection before closing sessions
	try {
	    // Any failure from stop becomes the first recorded error, and teardown continues
	    // regardless.
	    stop();
	} catch (JMSException ex) {
	    e = ex;
	} 

	if(sessions != null) {
	    // Iterating a copy keeps the walk intact if a session is removed from sessions, for
	    // example through removeSession, while the sessions are being closed.
	    Enumeration sEnum = ((Vector)sessions.clone()).elements();
	    while (sEnum.hasMoreElements()) {
		QueueSession s = null;
		try {
		    s = (QueueSession)sEnum.nextElement();
		    s.close();
		} catch (JMSException jex) {
		    if(e == null)
			e = jex;
		}
	    }
	}

	if(hasReceivers()) {
	    try {
		// Receivers still registered after the sessions closed are closed here.
		dispatchReceiverAction(3);
	    } catch(JMSException jex) {
		if(e == null)
		    e = jex;
	    } 
	}

	// Cached temp queues are deleted before super.close; failures there are swallowed and never
	// reach e.
	clearTempQueues();		

	try {
	    // The inherited close runs last; its failure is recorded only if nothing failed earlier.
	    super.close();
	} catch (JMSException ce) {
	    if(e == null)
		e = ce;
	}

	closed = true;

	if(e != null) {
	    throw e;
	}
    }

    /*
     * This method increments the session serial
     */
    synchronized void incrementSessionSerial(){
        // Synchronized on the connection so concurrent increments are not lost; for example, three
        // calls make getSessionSerial return "3".
        sessionSerial++;
    }

    /*
     * @return the current session serial as a string
     */
    String getSessionSerial(){
	return String.valueOf(sessionSerial);
    }

    /*
     * This method increments the temp queue serial
     */
    synchronized void incrementTempQueueSerial(){
        tempQueueSerial++;
    }

    /*
     * @return the current temp queue serial as a string
     */
    String getTempQueueSerial(){
	return String.valueOf(tempQueueSerial);
    }

    /**
     * Membership uses Vector.contains, which compares with equals.
     */
    public boolean contains(Session session) {
	return (sessions.contains(session));
    }

    void addSession(QueueSession s) {
	synchronized(sessions) {
	  // Duplicate registrations are ignored. The check and the add run under the vector's lock, so
	  // two threads can't both add the same session.
	  if (!sessions.contains(s)) {
	    sessions.addElement(s);
	  }
	}
    }

    void removeSession(QueueSession s) {
	// Removing a session that is not in the list does nothing.
	sessions.removeElement(s);
    }

    /**
     * Does this connection have the unfinished channel with the
     * specified channel ID?
     *
     * @param channelID  The channel ID.
     *
     * @return <code>true</code> if this connection has the unfinished channel;
     *         <code>false</code> otherwise.
     *
     * @exception JMSException  JMS (MS) internal error.
     */
    public boolean hasUnfinishedChannel(String channelID) throws JMSException {
	ChannelAdmin m;
	int errCode = 0;
	try {
	    // A new ChannelAdmin is obtained on every call. Reflective loading failures from the
	    // locator are mapped to JMSExceptions, each with its own message key and error code.
	    m = ChannelAdminLocator.getInstance().newChannelAdmin();
	    return m.hasUnfinishedChannel(channelID, this);
	} catch (ClassNotFoundException cnfex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),
				 "-2000", cnfex);
	} catch (IllegalAccessException iaex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),
				 "-2003",
				 iaex);
	} catch (InstantiationException iex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),
				 "-2002", iex);
	}
    }

    /**
     * Does this connection have unfinished <code>Channel</code>s?
     *
     * @return <code>true</code> if this connection has unfinished
     *         <code>Channel</code>s; <code>false</code> otherwise.
     *
     * @exception JMSException  JMS (MS) internal error.
     */
    public boolean hasUnfinishedChannels() throws JMSException {
	ChannelAdmin m;
	int errCode = 0;
	try {
	    // Same per-call lookup and error mapping as hasUnfinishedChannel.
	    m = ChannelAdminLocator.getInstance().newChannelAdmin();
	    return m.hasUnfinishedChannels(this);
	} catch (ClassNotFoundException cnfex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),
				 "-2000", cnfex);
	} catch (IllegalAccessException iaex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),
				 "-2003",
				 iaex);
	} catch (InstantiationException iex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),
				 "-2002", iex);
	}
    }

    /**
     * Get the unfinished channels of this connection.
     *
     * @return  <code>Enumeration</code> the unfinished channels.
     *
     * @exception JMSException  JMS (MS) internal error.
     */
    public Enumeration getUnfinishedChannels() throws JMSException, IOException {
	ChannelAdmin m;
	try {
	    // Same per-call lookup and error mapping; IOException from the admin passes through
	    // unchanged.
	    m = ChannelAdminLocator.getInstance().newChannelAdmin();
	    return m.getUnfinishedChannels(this);
	} catch (ClassNotFoundException cnfex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),
				 "-2000",
				 cnfex);
	} catch (IllegalAccessException iaex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),
				 "-2003",
				 iaex);
	} catch (InstantiationException iex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),
				 "-2002",
				 iex);
	}

    }

    /**
     * Get the IDs of the unfinished channels of this connection.
     *
     * @return  <code>Enumeration</code> of channel ID strings.
     *
     * @exception JMSException  JMS (MS) internal error.
     */
    public Enumeration getUnfinishedChannelIDs() throws JMSException, IOException {
	ChannelAdmin m;
	try {
	    // Same lookup and error mapping as getUnfinishedChannels.
	    m = ChannelAdminLocator.getInstance().newChannelAdmin();
	    return m.getUnfinishedChannelIDs(this);
	} catch (ClassNotFoundException cnfex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),
				 "-2000",
				 cnfex);
	} catch (IllegalAccessException iaex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),
				 "-2003",
				 iaex);
	} catch (InstantiationException iex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),
				 "-2002",
				 iex);
	}

    }

    /*
     * Returns null when no unfinished channel with the given ID exists.
     */
    public Channel getChannel(String channelID) throws JMSException, IOException {
	ChannelAdmin m;
	Channel channel = null;
	try {
	    m = ChannelAdminLocator.getInstance().newChannelAdmin();
	    // The channel is restored only after the existence check succeeds.
	    if(m.hasUnfinishedChannel(channelID, this)) {
		channel = m.restoreChannel(channelID, this);
	    } else {
		channel = null;
	    }
	    return channel;
	} catch (ClassNotFoundException cnfex) {
	    throw JMSExceptionUtil.createJMSException(
				       prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),
				       "-2000",
				       cnfex);
	} catch (IllegalAccessException iaex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),
				 "-2003",
				 iaex);
	} catch (InstantiationException iex) {
	    throw JMSExceptionUtil.createJMSException(
				 prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),
				 "-2002",
				 iex);
	}
    }

    synchronized void addTempQueue(String tempQueueID, TemporaryQueue tq) throws JMSException {
	// A limit of -1 means no maxQueueSize option is sent.
	addTempQueueWithLimit(tempQueueID, tq, -1);
    }

    /*
     * Registers the temp queue with the broker; a maxQueueSize of -1 means no limit.
     */
    synchronized void addTempQueueWithLimit(String tempQueueID, TemporaryQueue tq, int maxQueueSize) throws JMSException {
      // Created lazily so the cache exists before a successful reply is stored in it.
      if(tempQueues == null) 
	tempQueues = new Hashtable();

      progress.message.zclient.Message reply = null;
      progress.message.zclient.Message request = null;
      
      String adminTopic = null;
      try{
	// The request goes to the admin topic derived from the effective user ID and application ID,
	// with the .setTempQueue suffix.
	adminTopic = SessionConfig.getAdminPrefix(zConnection.getEffectiveUid(), zConnection.getApplicationId());
	request = new progress.message.zclient.Message(adminTopic + 
						       ".setTempQueue");
          try {
              request.writeUTF(tempQueueID);
              // Writes an option count, then that many name/value pairs. A global queue with limit
              // 500 writes 2, then "global"/true, then "maxQueueSize"/500; a non-global queue with
              // no limit writes 0 and no pairs.
              request.writeInt(((tq.isGlobal()) ? 1 : 0) +
                               ((maxQueueSize != -1) ? 1 : 0));
              if (tq.isGlobal()) {
                  request.writeUTF("global");
                  request.writeBoolean(true);
              }
              if(maxQueueSize != -1) {
                  request.writeUTF("maxQueueSize");
                  request.writeInt(maxQueueSize);
              }
          }catch(Exception e) {
              throw JMSExceptionUtil.createJMSException(e);
          }
          // Synchronous request on the internal session using createResolver; any failure while
          // building or sending it becomes a JMSException.
          reply = zConnection.getInternalSession().request(request, -1, createResolver);
      }catch(Exception e){
          throw JMSExceptionUtil.createJMSException(e);
      }
      
      boolean status = false;
      String errorString = null;
      int errorCode = 0;

      try{
          // The reply begins with a success flag; when the flag is false, an error string and an
          // int code follow.
          status = reply.readBoolean();
      }catch(Exception e){
          throw JMSExceptionUtil.createJMSException(e);
      }

      if(status){
          // Only queues the broker accepted are cached, so getTempQueue and clearTempQueues see
          // only those.
          tempQueues.put(tempQueueID, tq); 
      }else{
          try{
              errorString = reply.readUTF();
              errorCode = reply.readInt();
              // Whatever is thrown in this block, including a failure while reading the error
              // fields, reaches the caller as a JMSException.
              throw JMSExceptionUtil.createJMSException(errorString, null);
          }catch(Exception e){
	      throw JMSExceptionUtil.createJMSException(e);
          }      
      } 
    }

    /*
     * Asks the broker to delete the temp queue and removes it from the cache.
     */
    synchronized void deleteTempQueue(String tempQueueID) throws JMSException {
      // With no cached temp queues no request is sent at all, so deleting any ID while the cache
      // is empty does nothing.
      if (tempQueues != null && !tempQueues.isEmpty()){
	progress.message.zclient.Message reply = null;
	progress.message.zclient.Message request = null;
      
	String adminTopic = null;
	try{
	  adminTopic = SessionConfig.getAdminPrefix(zConnection.getEffectiveUid(), zConnection.getApplicationId());
	  // Uses the same admin topic as creation, with the .delTempQueue suffix and only the ID as
	  // payload.
	  request = new progress.message.zclient.Message(adminTopic + 
						       ".delTempQueue");
	  try {
              request.writeUTF(tempQueueID);
	  }catch(Exception e){
              throw JMSExceptionUtil.createJMSException(e);	
	  }
          // The delete reply is resolved with deleteResolver.
          reply = zConnection.getInternalSession().request(request, -1, deleteResolver);
	}catch(Exception e){
          throw JMSExceptionUtil.createJMSException(e);
	}

	boolean status = false;
	String errorString = null;
	int errorCode = 0;

	try{
	  status = reply.readBoolean();
	}catch(Exception e){
            throw JMSExceptionUtil.createJMSException(e);
	}

	if(status){
	    // The entry leaves the cache only when the broker confirms the delete; on failure it stays
	    // cached and a JMSException is thrown.
	    tempQueues.remove(tempQueueID); 
	}else{
	  try{
	    errorString = reply.readUTF();
	    errorCode = reply.readInt();
            throw JMSExceptionUtil.createJMSException(errorString, null);
	  }catch(Exception e){
              throw JMSExceptionUtil.createJMSException(e);
	  }      
	}
      }
    }


    public Enumeration getSessions() {
	// Callers get an enumeration over a copy, so later additions or removals don't show in it.
	return ((Vector)sessions.clone()).elements();
    }

    synchronized TemporaryQueue getTempQueue(String tempQueueID) {
      // Returns null when the cache is absent or empty, or when it lacks the ID.
      if (tempQueues != null && !tempQueues.isEmpty()){
	return (TemporaryQueue) tempQueues.get(tempQueueID);
      }
      return null;
    }

    /*
     * Deletes all cached temp queues, ignoring failures.
     */
    void clearTempQueues(){
      if (tempQueues != null && !tempQueues.isEmpty()){
	synchronized(tempQueues){
	  // Each cached queue's delete is attempted and its errors are ignored, so one failure doesn't
	  // stop the rest; the cache is emptied afterwards.
	  Enumeration tempQueueEnum = tempQueues.elements();
	  TemporaryQueue tq = null;
	  while (tempQueueEnum.hasMoreElements()){
	    tq = (TemporaryQueue) tempQueueEnum.nextElement();
	    try{
	      tq.delete();
	    }catch(Exception e){
	      //nothing to be done...
	    }
	  }
	  tempQueues.clear();
	  tq = null;
	}
      }
      // Reset to null so a later addTempQueueWithLimit builds a fresh table.
      tempQueues = null;
    }

    synchronized void addReceiver(QueueReceiver qr) {
	// Duplicates are ignored; add and remove are synchronized on the connection.
	if(!receivers.contains(qr)) {
	    receivers.addElement(qr);
	}
    }

    synchronized void removeReceiver(QueueReceiver qr) {
	receivers.removeElement(qr);
    }

    /*
     * access to the receiver list is not synchronized here
     */
    private boolean hasReceivers() {
	// True only when the receiver list is non-null and non-empty.
	if(receivers == null || receivers.isEmpty()) {
	    return false;
	} else {
	    return true;
	}
    }

    /*
     * action: 1 = start, 2 = stop, 3 = close each receiver
     */
    private void dispatchReceiverAction(int action) throws JMSException {
	if (null == receivers) return;
	// Walks a copy so the loop is unaffected if receivers are added or removed meanwhile. A
	// JMSException from one receiver ends the loop and is thrown to the caller, and any action
	// other than 1 to 3 does nothing.
	Enumeration e = ((Vector)receivers.clone()).elements();
        QueueReceiver qr = null;
	while (e.hasMoreElements()) {
	    qr = (QueueReceiver) e.nextElement();

	    switch (action) {
	    case 1 :
		qr.start();
		break;
	    case 2 :
		qr.stop();
		break;
	    case 3 :
		qr.close();
		break;
	    }
	}
    }

    void setPrefetchCount(int sz) {
	// Set from the prefetchCount property at construction or by package code.
	this.prefetchCount = sz;
    }

    int getPrefetchCount() {
	return prefetchCount;
    }

    void setPrefetchThreshold(int sz) {
	// Set from the prefetchThreshold property at construction or by package code.
	this.prefetchThreshold = sz;
    }

    int getPrefetchThreshold() {
	return prefetchThreshold;
    }

}
