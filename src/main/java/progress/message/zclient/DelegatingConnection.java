/*
 * Provides an abstract Connection that forwards most job, property and broker-identity calls to an
 * inner Connection, while connecting and disconnecting go through a ConnectionManager built around
 * that inner connection. The constructor creates the inner connection with a handler bound to a
 * BrokerDropListener on this object. The broker-URL and broker-id connects create the manager when
 * it is missing, using the reconnect interval and timeout set earlier. The two tunnel connects
 * instead borrow another DelegatingConnection's manager and brethren vector. After each connect,
 * the client address and reply subject are recomputed from the principal and this object is stored
 * in brethren at the delegate's channel; disconnect clears that slot. Ack, flow-control, QoS and
 * several other transport calls throw RuntimeException, and subclasses must supply send.
 */
package progress.message.zclient;

import java.applet.Applet;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.msg.IMgram;
import progress.message.util.AutoVec;

public abstract class DelegatingConnection extends Connection
{
  /**
   * Most calls are forwarded here. setDelegate can swap it or set it to null after construction,
   * which is why delegateConnected checks for null.
   */
  private Connection delegate = null;          // our delegate
  /**
   * Stays null until a connect call sets it. setPingInterval and disconnect call into it, so they
   * need a prior connect.
   */
  private ConnectionManager delegateManager = null; // manager used by delegate
  /**
   * Read only when connect builds a new manager, so changing it after the first broker-URL or
   * broker-id connect does not reach the existing manager; the same holds for reconnectTimeout.
   */
  private long reconnectInterval = 30000L;     // re-connection interval for
                                               //   manager
  private long reconnectTimeout = 0L;          // re-connection timeout for
                                               //   manager
  private ConnectionListener delegateListener = null; // connection listener for
                                               //   delegate managers
  
  public DelegatingConnection(String brokerURL, Principal principal,
                              MessageHandler handler)
    throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, 
           EInvalidUserId
  {
    // The caller's handler goes to the superclass, not to the inner connection.
    super(brokerURL, principal, handler);

    // set the delegate connection; provides all functions for composite
    // to access. 
    MessageHandler hdl = handler;
    // The inner connection gets its own handler wrapping a BrokerDropListener that points back at
    // this object, so events on the inner connection reach this wrapper.
    BrokerDropListener dropListener = new BrokerDropListener(this);
    MessageHandler dropHandler = new MessageHandler(dropListener,true,true);
    delegate = new Connection(brokerURL, principal, dropHandler);
  }

  /**
   * The listener is applied to the manager inside each connect call, so it must be set before
   * connecting to take effect.
   */
  public void setDelegateConnectionListener(ConnectionListener listener) 
  {
    delegateListener = listener;
  }
  public ConnectionListener getDelegateConnectionListener() 
  {
    return delegateListener;
  }

  public boolean delegateConnected() 
  {
    return delegate != null && delegate.isConnected();
  }

  /**
   * The manager is constructed from the delegate present at the first connect. Replacing the
   * delegate afterwards does not rebuild the manager.
   */
  public void setDelegate(Connection proxy) 
  {
    delegate = proxy;
  }

  public Connection getDelegate() 
  {
    return delegate;
  }

  public ConnectionManager getDelegateManager()
  {
    return delegateManager;
  }

  public void setReconnectInterval(long reconnectInterval) 
  {
    this.reconnectInterval = reconnectInterval;
  }
  public long getReconnectInterval() 
  {
    return reconnectInterval;
  }
  public void setReconnectTimeout(long reconnectTimeout) 
  {
    this.reconnectTimeout = reconnectTimeout;
  }
  public long getReconnectTimeout() 
  {
    return reconnectTimeout;
  }

  //
  // Mutator
  //

  public long genPubTrackingNum() 
  {
    // Tracking numbers and jobs are kept in the delegate. Jobs added through this object are
    // therefore the ones handleReplyEnvelope finds through getJob.
    return delegate.genPubTrackingNum();
  }

  public void addJob(long trackingNum, Job job)
  {
    delegate.addJob(trackingNum, job);
  }

  public Job getJob(long trackingNum)
  {
    return delegate.getJob(trackingNum);
  }

  public Job removeJob(long trackingNum)
  {
    return delegate.removeJob(trackingNum);
  }

  Object getJobObject(long trackingNum, Class expectedClass) 
  {
    return delegate.getJobObject(trackingNum, expectedClass);
  }

  public void terminateJob(long trackingNum, int exceptionType)
  {
    delegate.terminateJob(trackingNum, exceptionType);
  }

  void resetChannel(int channel)
  {
    delegate.resetChannel(channel);
  }

  public int addRequest(Job job)
  {
    return delegate.addRequest(job);
  }

  /**
   * Returns the inherited vector. The tunnel connects replace it with the source connection's
   * vector.
   */
  public AutoVec getBrethren()
  {
    return brethren;
  }

  public synchronized Solicitation[]
  getSolicitations() 
    throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  { 
    // Solicitations are not offered through this wrapper; callers get a RuntimeException.
    throw new RuntimeException("DelegatingConnection.getSolicitations(): unsupported");
  }
  public Solicitation getSolicitation(Envelope env) 
  {
    throw new RuntimeException("DelegatingConnection.getSolicitation(): unsupported");
  }
  public Subscription[] getSubscriptions(String subject)
    throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation, 
           EGeneralException
  { 
    // Subscriptions are kept in this object's own superclass state rather than in the delegate.
    return super.getSubscriptions(subject);
  }
  void removeSubscription(String checkpointName) 
  { 
    super.removeSubscription(checkpointName);
  }
  Subscription findSubscription(String checkpointName) 
  {
    return super.findSubscription(checkpointName);
  }

  public void setApplet(Applet applet)
  {
    delegate.setApplet(applet);
  }

  public void setProperties(Hashtable props)
  {
    delegate.setProperties(props);
  }

  public Properties getProperties()
  {
    return delegate.getProperties();
  }

  public boolean isAppletConnection()
  {
    return delegate.isAppletConnection();
  }

  public synchronized void setPingInterval(long pingInterval)
  {
    // Goes to the manager, not the delegate, so a connect must already have set delegateManager.
    delegateManager.requestSetPingInterval(pingInterval);
  }

  public void setClientData(ClientData cdata)
  {
    delegate.setClientData(cdata);
  }

  ClientData getDelegateClientData() 
  {
    return delegate.getDelegateClientData();
  }

  public void setEnableLoadBalancing(boolean value)
  {
    delegate.setEnableLoadBalancing(value);
  }

  boolean isLoadBalancingEnabled()
  {
    return delegate.isLoadBalancingEnabled();
  }

  public void setEnableFaultTolerance(boolean value)
  {
    delegate.setEnableFaultTolerance(value);
  }

  boolean isFaultToleranceEnabled()
  {
    return delegate.isFaultToleranceEnabled();
  }

  void setRedirectedHost(String redirectedHost)
  {
    throw new RuntimeException("DelegatingConnection.setRedirectedHost(): unsupported");
  }

  public void setDisableConnectException(boolean disableConnectException)
  {
    throw new RuntimeException("DelegatingConnection.setDisableConnectException(): unsupported");
  }

  public void setFollowRedirect(boolean followRedirect)
  {
    delegate.setFollowRedirect(followRedirect);
  }

  public boolean getFollowRedirect()
  {
    return delegate.getFollowRedirect();
  }

  public byte getBrokerSessionVer()
  {
    return delegate.getBrokerSessionVer();
  }

  public String getBrokerURL()
  {
    return delegate.getBrokerURL();
  }

  public String getHost()
  {
    return delegate.getHost();
  }

  public int getPort()
  {
    return delegate.getPort();
  }

  public String getPrefix()
  {
    return delegate.getPrefix();
  }

  public void setFlowControlDisabled(boolean value)
  {
    // Only false is passed on to the delegate; true is refused with a RuntimeException.
    if (value == true)
      throw new RuntimeException("setFlowControlDisabled: cannot disable");
    delegate.setFlowControlDisabled(value);
  }

  public boolean isFlowControlDisabled()                
  {                                                     
    return delegate.isFlowControlDisabled();            
  } 

  public synchronized void cleanUp()
  {
    delegate.cleanUp();
  }

  /**
   * Starting and stopping delivery do nothing here. Both methods return without contacting the
   * delegate.
   */
  public void startDelivery()
    throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, 
           EGeneralException
  {
  }
  public void stopDelivery()
    throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, 
           EGeneralException
  {
  }

  //
  // Accessor
  //
  public long getClientId()
  {
    // Unlike most accessors, the client id and address come from the superclass.
    // updateClientIdentity writes the address and reply subject there after each connect.
    return super.getClientId();
  }

  public byte[] getClientAddr() 
  {
    return super.getClientAddr();               
  }

  public String getClientAddrSubject() 
  {
    return super.getClientAddrSubject();               
  }

  public String getApplicationId()
  {
    return delegate.getApplicationId();
  }

  public int getChannel()
  {
    // This channel indexes the brethren vector. disconnect treats channel 0 as the direct broker
    // link and any other channel as a tunnel.
    return delegate.getChannel();
  }

  protected void shareDelegate(Connection conn) 
  {
    // conn must be a DelegatingConnection, otherwise the cast throws ClassCastException. Sharing
    // happens between the two inner connections.
    Connection share = ((DelegatingConnection)conn).getDelegate();
    delegate.shareDelegate(share);
  }

  public Session getInternalSession()
  {
    return super.getInternalSession();
  }

  public Session getDefaultSession()
  {
    return super.getDefaultSession();
  }

  //
  // Transport
  //

  public boolean isSecure()
  {
    // Reports false without asking the delegate.
    return false;
  }

  public void connect(String[] urls, boolean balanceFlag, boolean faultFlag,
		      int[] byteorders, ClientData cdata)
    throws EAlreadyConnected, EUnusableConnection, EParameterIsNull, 
           ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected, 
           EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker, 
           EAnonymousConnectionDisallowed, EConnectionLimitExceeded, 
           ENetworkFailure, EPasswordExpired, ESecurityPolicyViolation,
	   ESecurityGeneralException, EBrokerRedirected, 
           EGeneralException
  {
    // The manager is created once and reused by later connects. Interval and timeout are copied
    // only at this point.
    if (delegateManager == null) {
      delegateManager = new ConnectionManager(getDelegate());
      delegateManager.setReconnectInterval(reconnectInterval);
      delegateManager.setReconnectTimeout(reconnectTimeout);
    }
    // Re-registered on every connect so that a listener set between connects is picked up.
    if (delegateListener != null) {
      delegateManager.setConnectionListener(delegateListener, getDelegate());
    }
    delegateManager.requestConnect(urls, balanceFlag, faultFlag, byteorders,
                                   cdata);
    // Identity is recomputed after the request returns, from the principal and the delegate's
    // application id. Registration in brethren then uses the delegate's channel at that moment.
    updateClientIdentity();
    brethren.setElementAt(this,getChannel());
  }

  public boolean connect(String currentBrokerId)
    throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
    ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
    EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker,
    EAnonymousConnectionDisallowed, EConnectionLimitExceeded,
    ENetworkFailure, EPasswordExpired, ESecurityPolicyViolation,
    ESecurityGeneralException, EBrokerRedirected, EGeneralException
  {
    if (delegateManager == null) {
      delegateManager = new ConnectionManager(getDelegate());
      delegateManager.setReconnectInterval(reconnectInterval);
      delegateManager.setReconnectTimeout(reconnectTimeout);
    }
    if (delegateListener != null) {
      delegateManager.setConnectionListener(delegateListener, getDelegate());
    }
    delegateManager.requestConnect(currentBrokerId);
    updateClientIdentity();
    brethren.setElementAt(this,getChannel());
    // Always returns true; failures surface only as exceptions.
    return true;
  }

  public void connect(Connection connection)
    throws EAlreadyConnected, EAnonymousConnectionDisallowed,  
	   EConnectionLimitExceeded, EGeneralException, ENetworkFailure, 
           ENoSubscribersFound, ESecurityPolicyViolation, 
	   EUserAlreadyConnected
  {
    // Borrows the manager of an already connected DelegatingConnection. If that connection never
    // connected, its manager is null and the calls below fail.
    delegateManager = ((DelegatingConnection) connection).getDelegateManager();
    if (delegateListener != null) {
      // Registers the listener for this delegate on the shared manager.
      delegateManager.setConnectionListener(delegateListener, getDelegate());
    }
    // The principal is copied before updateClientIdentity, so the address and reply subject derive
    // from the source connection's principal.
    principal = connection.getPrincipal();
    // Opens this delegate as a tunnel over the borrowed manager instead of making a new broker
    // connection.
    delegateManager.requestTunnel(delegate);
    updateClientIdentity();
    // Adopts the source's brethren vector, so both connections register in one shared table at
    // their own channels.
    brethren = connection.brethren;
    brethren.setElementAt(this,getChannel());
  }

  /**
   * Same as the tunnel connect above, but bounds the tunnel request with the given timeout.
   */
  public void connect(Connection connection, long timeout) 
    throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,        
	   ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,    
	   EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker, 
	   EAnonymousConnectionDisallowed, EConnectionLimitExceeded, 
           ENetworkFailure, EPasswordExpired, ESecurityPolicyViolation, 
	   ESecurityGeneralException, EGeneralException
  {
    delegateManager = ((DelegatingConnection) connection).getDelegateManager();
    if (delegateListener != null) {
      delegateManager.setConnectionListener(delegateListener, getDelegate());
    }
    principal = connection.getPrincipal();
    delegateManager.requestTunnel(delegate, timeout);
    updateClientIdentity();
    brethren = connection.brethren;
    brethren.setElementAt(this,getChannel());
  }

  public void disconnect(boolean logoff)
    throws ENotConnected, ENetworkFailure, ESecurityPolicyViolation, 
	   EGeneralException
  {
    try {
      // A delegate on channel 0 owns the manager's link, so the whole connection is disconnected.
      // Any other channel, or a null delegate, closes just that tunnel.
      if (delegate != null && delegate.getChannel() == 0)
        delegateManager.requestDisconnect(logoff);
      else 
        delegateManager.requestTunnelClosed(delegate, logoff); 
    }
    finally {
      // Runs even when the request throws, so this object never stays registered in brethren after
      // a disconnect attempt.
      brethren.setElementAt(null,getChannel()); // insures removal from array
    }
  }

  //
  // Virtual
  //

  // recomputes the client address and reply subject from the principal
  private void updateClientIdentity()
  {
    // With no principal, clientAddr and clientAddrSubject keep their previous values.
    Principal pr = getPrincipal();
    String clientIdPrefix = null;
    if (pr != null) {
      clientIdPrefix = pr.getName();
      // The address is built from the principal name plus the delegate's application id, with 0
      // and null as the remaining directedAddr arguments.
      clientAddr = AddrHelper.
        directedAddr(SessionConfig.stringToClientId(clientIdPrefix, 
                                                    getApplicationId()), 0, 
                     null);
      // The reply subject uses the principal name both as client prefix and as a later argument,
      // with the empty subject and "reply" as the final part.
      clientAddrSubject = 
        SessionConfig.getDirectedSubject(clientIdPrefix, getApplicationId(), 
                                         AddrHelper.emptySubject, 
                                         clientIdPrefix,
                                         "reply");
    }
  }

  /**
   * Subclasses provide the actual sending; this class has no transport of its own.
   */
  public abstract void send(Envelope env) 
    throws ENetworkFailure, EInterrupted, EFlowControlException;
  public abstract void send(Envelope env, long timeout) 
    throws ENetworkFailure, ETimeout, EInterrupted, EFlowControlException;
  public void flowControlMgramReceived(IMgram mgram)
  {
    // From here down to setSocketId, the ack, flow-control, integrity, QoS, certificate and socket
    // operations are rejected with RuntimeException.
    throw new RuntimeException("DelegatingConnection.flowControlMgramReceived(): unsupported");
  }
  void sendAckMessage(long seq)
  {
    throw new RuntimeException("DelegatingConnection.sendAck(): unsupported");
  }
  void sendAckWithSequence(long seq, boolean isQueue, int chanAndExcp, 
                           long ordSeqNum)
  {
    throw new RuntimeException("DelegatingConnection.sendAck(): unsupported");
  }
  void sendQueueAck(long seq, boolean isQueue, int chanAndExcp, 
                    long ackAckNum)
  {                                             
    throw new RuntimeException("DelegatingConnection.sendQAck(): unsupported");
  }

  void sendSynchronousAck(long seq, boolean isQueue, int chanAndExcp)
    throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  {
    throw new RuntimeException("DelegatingConnection.sendSynchronousAck(): unsupported");
  }
  void sendSynchronousQueueAck(long trackingNumber, 
                               boolean isQueue, int chanAndExcp)
    throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  {                                             
    throw new RuntimeException("DelegatingConnection.sendSynchronousQAck(): unsupported");
  }
  void sendSynchronousQueueAckExtended(long trackingNumber, boolean isRoutable,
                                       int channelAndException, 
                                       long ackAckNum)
    throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  {                                             
    throw new RuntimeException("DelegatingConnection.sendSynchronousQAck(): unsupported");
  }

  void sendFlowControlMessage(int slots)
  {
    throw new RuntimeException("DelegatingConnection.sendFlowControlMgram(): unsupported");
  }
  void sendIntegrityFailure(long trackingNumber)
  {
    throw new RuntimeException("DelegatingConnection.sendIntegrityFailure(): unsupported");
  }
  public byte getInternalQop(int[] outQop, String subject)
  {
    throw new RuntimeException("DelegatingConnection.getInternalQop(): unsupported");
  }
  public ClientQopCache getQopCache()
  {
    throw new RuntimeException("DelegatingConnection.getQopCache(): unsupported");
  }
  protected void createQopCache()
  {
    throw new RuntimeException("DelegatingConnection.createQopCache(): unsupported");
  }
  public Certificate getPeerCertificate()
  {
    throw new RuntimeException("DelegatingConnection.getPeerCertificate(): unsupported");
  }
  public void setSocketId(long socketId)
  {
    throw new RuntimeException("DelegatingConnection.setSocketId(): unsupported");
  }

  protected void handleReplyEnvelope(Envelope reply) throws ENoTrackingNum
  {
    // Only the low 32 bits of the reply tracking number are used as the job key. For example,
    // 0x100000005 masks to 5. The job found must be a ResponseWaiter.
    ResponseWaiter waiter=(ResponseWaiter)getJob(reply.getReplyTracking() & 0xffffffffL);
    waiter.setEnvelope(reply);
  }

  protected void handleEnvelopeForJob(Job job, Envelope env) 
    throws ENoTrackingNum
  {
    // Every job passed here is assumed to be a ResponseWaiter; any other type throws
    // ClassCastException.
    ResponseWaiter waiter = (ResponseWaiter)job;
    waiter.setEnvelope(env);
  }

  protected void dispatchLocalEnvelope(Envelope env)
  {
    // Local envelopes go to the inherited ackSink rather than to the delegate.
    ackSink.dispatchLocalEnv(env);
  }

  /**
   * Static accessors let package code read the private listener and delegate fields of a given
   * instance.
   */
  static ConnectionListener getDelegateListener(DelegatingConnection connection) 
  {
    return connection.delegateListener;
  }
  static Connection getDelegateConnection(DelegatingConnection connection) 
  {
    return connection.delegate;
  }
}
