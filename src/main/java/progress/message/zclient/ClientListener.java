package progress.message.zclient;

import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.EInvalidCipherSuiteException;
import com.bradetec.security.pcs.IPluggableCipherSuite;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.EAssertFailure;

/**
   Accepts incoming network MGRAMs, turns them into IMgram objects and
   dispatches them based on channel number.
 */
public final class ClientListener extends Listener implements IErrorCodes
{
  /** ping state */
  private boolean pingEnabled = false;
    
  /**
     For listening handshake negotiation between clients and broker.
     Per connection information.
  */
  private ClientHandshake handshake = null;

  /**
     A connection context object associated to this client listener.
  */
  private ConnectionContext connectionContext = null;
    
  /** all connection channels for this multiplexed connection, indexed by
      channel number */
  private AutoVec connections = null;

  /** envelope dispatcher vector, indexed by channel number. Valid
      only if the corresponding connection is valid. */
  private AutoVec dispatchers = null;

  /** Session key for client <--> broker. Could be null if no security is with protection. 
  */
  byte[] sessionKey;

  /** digest key for client <--> broker.
      It could be null if no security is with protection. 
  */
  byte[] digestKey;

  /** session version negotiated with the broker */
  private byte sessionVersion = 25;

  private InputStream inputStream = null;
  // The secure input stream which wraps the inputstream.
  private ISecureInputStream secureInputStream = null;

  /** the mgram currently being processed */
  private IMgram currentMgram;

  /**
     supports multiple MGRAM versions
  */
  private IMgramConverter mgramConverter;
  
  // Used to handle incoming message protection
  // decryption and digest
  private IMessageProtection messageProtection;

  // pluggable cipher suite
  private IPluggableCipherSuite cipherSuite;
  
  /** the envelope currently being dispatched */
  private Envelope currentEnvelope = null;
  
  private static byte staticBuffer[];
 
  /** 
      Construct the listener thread but don't start it yet.

      @param connection the connection this listener will apply to
  */
  ClientListener(Connection connection) throws IOException
  {
    super("ClientListener", connection);

    if (DEBUG) debug("constructing");
    
    connections = new AutoVec();

    connections.setElementAt(connection, 0);
    
    dispatchers = new AutoVec();

    dispatchers.setElementAt(connection.getEnvelopeDispatcher(), 0);

    if (DEBUG) debug("constructor completed");

    // for debugging
    currentMgram = null;
  }

  /** Register a new channel. */
  public void newChannel(Connection connection, int id)
  {
    connections.setElementAt(connection, id);
    dispatchers.setElementAt(connection.getEnvelopeDispatcher(), id);
  }

  /** Release the specified channel */
  void releaseChannel(int channel) {
    connections.setElementAt(null, channel);
    dispatchers.setElementAt(null, channel);
  }
    
  public byte getBrokerSessionVer(){
      return this.sessionVersion;
  }

  /** Shared object for one clientlistener and its clientsenders: socket and clientsender. */
  public void setConnectionContext(ConnectionContext ctx)
  {
      this.connectionContext = ctx;
  }
    
  /**
     Main method for Client Listener thread. Exchanges version mgrams
     with the broker, negotiates the connection and then reads and
     dispatches incoming mgrams.

     <P>
     Unless the thread exits because of a ThreadDeath, all connections
     not already released are closed on exit.

     @see #negotiateConnect
     @see #processIncomingMgrams
  */
  public void threadMain() throws Exception
  {
    boolean exitingDueToThreadDeath = false;
    Connection connection = (Connection) connections.elementAt(0);
    
    try {
        // A buffered stream between mgrams allowing us to do reads
        // in large gulps.
        InputStream ins = connectionContext.getSocket().getInputStream();
        // The 10240-byte buffer lets mgram parsing read the socket in large blocks instead of byte
        // by byte; every later read in this class goes through this stream.
        inputStream = new BufferedInputStream(ins, 10240);

        // The client announces its own version first and only then blocks waiting for the broker's
        // version mgram, so this send must precede the read below.
        connectionContext.getClientSender().send(MgramFactory.getMgramFactory().buildVersionMgram(0));
            
        //Start waiting for broker's version mgram
        IMgram brokerVerMgram = null;
        try {
          brokerVerMgram = MgramFactory.getMgramFactory().createMgram(this.inputStream);
          if (CALLBACK) invokeCallback("ClientListener", 0, new Object[]{ connection, brokerVerMgram });
              
          try{
            // Besides checking the version, this installs the mgram converter used for every later
            // read, so it must succeed before any createMgram call on mgramConverter.
            validateMgramVersion(brokerVerMgram);
          }catch (EMgramVersionMismatch ex){
            dropConnection(connection);
            connection.reportFailure(-15, brokerVerMgram.getVersion());
            return;
          }
          byte brokerSessionVer = brokerVerMgram.getSessionVersion();
          if (DEBUG) debug("Incoming sessionVer = " + brokerSessionVer);
          boolean validBrokerSessionVer = false;
          // Scans the supported session versions from newest to oldest; only membership matters,
          // the direction just stops early on the common case.
          for (int i = SessionConfig.SUPPORTED_CLIENT_SESSION_VERS.length - 1; i > -1; i--) {
            if (brokerSessionVer == SessionConfig.SUPPORTED_CLIENT_SESSION_VERS[i]) {
              validBrokerSessionVer = true;
              break;
            }
          }
              
          // Strict version mode refuses any broker session version below 25 even if it is in the
          // supported list.
          if (connection.isStrictVersion() && brokerSessionVer < 25) {
            this.dropConnection(connection);
            connection.reportFailure(-36, 0);
            return;
          }else if (!validBrokerSessionVer) {//Not a broker session version we recognize: use our latest one.
            // An unknown broker session version falls back to the newest version this client
            // supports, which is the last entry of the table.
            this.sessionVersion = SessionConfig.SUPPORTED_CLIENT_SESSION_VERS[SessionConfig.SUPPORTED_CLIENT_SESSION_VERS.length - 1];
          } else {//Use broker's session version.
            this.sessionVersion = brokerSessionVer;
          }//end else
              
          if (DEBUG) debug("Proposed sessionVer = " + this.sessionVersion);
              
        } catch (EMgramVersionMismatch ex) {
          if (DEBUG) debug("received garbage from the broker");
          this.dropConnection(connection);
          connection.reportFailure(-5, 0);
          return;
        }
            
            
        IMgram connectMgram = null;
        // Failover is only advertised on a fresh connect; while recovering, the recovery flag is
        // sent instead.
        boolean failoverEnabled = connection.isFailoverEnabled() && !connection.inRecoveryState();
        boolean strictVersion = connection.isStrictVersion();
        boolean inFailoverRecovery = connection.inRecoveryState();
            
        // Only when one of these options applies is the richer connect mgram needed; otherwise the
        // plain initial mgram is sent.
        if (failoverEnabled || strictVersion || inFailoverRecovery) {
          String clientPreferences = null;
          ClientData clientData = connection.getClientData();
          // Client preferences are attached only when failover is advertised and client data
          // exists; otherwise null is passed.
          if (failoverEnabled && clientData != null) {
            clientPreferences = clientData.getClientPreferences();
          }
          // flags 1 load balancing (with the preferences), 2 fault tolerance, 4 resume
          connectMgram = ClientHandshake.buildFlagsMgram(this.sessionVersion,
            failoverEnabled, connection.isLoadBalancingEnabled(), inFailoverRecovery, clientPreferences);
        } else {
          connectMgram = ClientHandshake.buildSuiteSelectMgram(this.sessionVersion);
        }//end else
        connectionContext.getClientSender().send(connectMgram);
            
        // wait for and negotiate connection attempt
        Object connectResult = negotiateConnect();
          
        // Read before the redirect checks because the handshake object is cleared once the connect
        // succeeds.
        cipherSuite = handshake.getClientSideCipherSuiteInfo();
            
        // A redirect ends this listener: the channel is dropped, the new URL recorded and the
        // failure code tells the connection to reconnect there.
        if (connectResult instanceof FailoverRedirect) {
          FailoverRedirect failoverRedirect = (FailoverRedirect)connectResult;
          this.dropConnection(connection);
          connection.setRedirectUrl(failoverRedirect.getNewBrokerURL());
          connection.reportFailure(-37, 0);
          return;
        } else if (connectResult instanceof BrokerRedirect) {
          BrokerRedirect brokerRedirect = (BrokerRedirect)connectResult;
              
          this.dropConnection(connection);
          connection.setRedirectUrl(brokerRedirect.getNewBrokerURL());
          connection.reportFailure(-34, 0);
          return;
        }
          
        // Any result that is not a redirect is the ConnectData built by the handshake.
        ConnectData cd = (ConnectData)connectResult;
        ClientSecurityContext secCtx = cd.getSecurityContext();
        connection.setSocketId(cd.getSocketId());
        connection.setRoutingNodeName(cd.getCollectiveName());
        // if QOP is enabled then need to setup encryption digest checksum
        if ( secCtx.isSecurityEnabled() && cipherSuite == null) 
          {
            throw new EInvalidCipherSuiteException("Unable to get client side cipher suite information");
          }

        // With quality of protection on, keys are derived from the handshake key source and
        // installed on both the read side here and the sender, so both directions use the same
        // session key.
        if (secCtx.isQopSecurityEnabled()) 
          {
            try 
              {
                messageProtection = AbstractCipherSuite.getNewMessageProtectionInstance(cipherSuite);
                // establish the session and digest keys
                byte[] keySource = handshake.premasterSecret;
                sessionKey = messageProtection.generateSessionKey(keySource, SessionConfig.getKeyBits());
                digestKey = messageProtection.generateDigestKey(keySource); 
                secCtx.setSessionKey(sessionKey);
                secCtx.setDigestKey(digestKey);
                // Mode 2 is passed unchanged to init; both directions share sessionKey.
                messageProtection.init(2, sessionKey);
                // a sonic suite gets a fresh default protection instance, other suites one for the negotiated suite
                if ( cipherSuite.isSonicCipherSuite() == true )
                  connectionContext.getClientSender().initSecurity(AbstractCipherSuite.getNewMessageProtectionInstance(), sessionKey);
                else
                  connectionContext.getClientSender().initSecurity(AbstractCipherSuite.getNewMessageProtectionInstance(cipherSuite),sessionKey);
                  
                // create the buffer only if using sonic suites
                byte[] streamBuffer = messageProtection.isSonicCipherSuite() ? new byte[51200] : null;
                  
                // Creates the input stream based on the suite:
                // com.bradetec.security.pcs.PluggableSecureInputStream or
                // progress.message.crypto.SecureInputStream
                Class secureInputStreamClass = Class.forName( messageProtection.isSonicCipherSuite() ?
                        "progress.message.crypto.SecureInputStream" : "com.bradetec.security.pcs.PluggableSecureInputStream");
                // The stream class is loaded by name and must implement ISecureInputStream and
                // have a no-argument constructor; any failure here becomes an EAssertFailure.
                secureInputStream = (ISecureInputStream) secureInputStreamClass.newInstance();
                // initialize the streaming methods.
                secureInputStream.initSecureInputStream(inputStream, messageProtection, streamBuffer);
                    
              } 
            catch (Exception e) 
              {
                // Setup failures surface as an assertion failure, which the generic Exception
                // handler below reports as -22 and rethrows.
                throw new EAssertFailure(e);
              }
          }
          
        // The first mgram after negotiation must be a type 0 request, checked below, before the
        // connection is declared connected.
        IMgram m = mgramConverter.createMgram(inputStream);
        if (CALLBACK) invokeCallback("ClientListener", 0, new Object[]{ connection, m });

        if ((debugFlags & 1) > 0)
          {
            // synchronize on SessionConfig.log such that mgram
            // dumps are together in the Console's log window.
            synchronized (SessionConfig.getLog())
              {
                debug("RECEIVED Mgram:");
                m.dump();
              }
          }
        
        // connection completed OK, move the connection state
        // to the CONNECTED state
        if (m.getType() != 0)
          throw new EUnexpectedMgram(m);
        
        if (!m.isRequest() )
          throw new EUnexpectedMgram(m);
        
        // Only reached after a successful handshake and the first mgram check; every earlier
        // failure returns or throws instead.
        connection.connectSuccess(secCtx);

        // Set the handshake to null so that it can be garbage
        // collected if necessary 
        handshake = null;
      }
      catch (EClientErrorMgramReceived ex)
        {
          IMgram m = ex.getMgram();
          dropConnection(connection);
          connection.reportFailure(m.getErrorHandle().getErrCode(), 
                                   m.getErrorHandle().getErrInfo());
          return;
        }
      catch (EInauthenticBroker e)
        {
          dropConnection(connection);
          connection.reportFailure(-26, 0);
          return;
        }
      catch (EInauthenticClient e)
        {
          dropConnection(connection);
          connection.reportFailure(-25, 0);
          return;
        }
      catch (EMgramVersionMismatch e)
        { 
          if (DEBUG) debug("got mgram version mismatch");
          dropConnection(connection);
          connection.reportFailure(-15, e.getVersion());
          return;
        }
      catch (EUnexpectedMgram j)
        { 
          if (DEBUG) debug("got unexpected mgram");
          dropConnection(connection);
          connection.reportFailure(-19, 0);
          return;
        }
      catch (EMgramFormatError k)
        { 
          if (DEBUG) debug("got mgram format error");
          dropConnection(connection);
          connection.reportFailure(-20, 0);
          return;
        }
      catch (IOException e)
        {
          dropConnection(connection);
          connection.reportFailure(-5, 0);
          return;
        }
      catch (Exception e)
        {
          // Unexpected exceptions are reported as -22 and rethrown so the thread ends with the
          // cause.
          e.printStackTrace();

          dropConnection(connection);
          connection.reportFailure( -22 , 0 );
          throw e;
        }
      catch (Error e)
        {
          /* indicate the connect is a failure and close the socket */
          connection.reportFailure( -22 , 0 );
          // Here the failure is reported before the drop, unlike the other handlers.
          dropConnection(connection);
          throw e;
        }
        
    try
      {
      try
        {
          processIncomingMgrams();
        }
      catch (IOException e)
        {
          if (DEBUG) e.printStackTrace();
          if (DEBUG) debug("caught " + e);
          // true also sends a -5 error to the primary connection; the finally block then runs a
          // second pass with false.
          closeAllConnections(true);
          if (DEBUG) debug("cleanup done, thread exiting");
        }
      catch (InterruptedException e)
        {
          if (DEBUG) e.printStackTrace();
          if (DEBUG) debug("interrupted");
          closeAllConnections(true);
        }
      catch (Exception e) {
        if (DEBUG) e.printStackTrace();
        closeAllConnections(true);
        throw e;
      }
      catch (Error e) {
        // a ThreadDeath also ends up here; in that case the
        // connections are not closed.
        if (DEBUG) e.printStackTrace();
        // On ThreadDeath the connections are left open, and the flag makes the finally block skip
        // closing them too.
        if (e instanceof ThreadDeath) {
          exitingDueToThreadDeath = true;
        } else {
          closeAllConnections(true);
        }
        throw e;
      }
    }
    finally
      {
        // Every other exit, normal or exceptional, drops the remaining channels without reporting
        // another error.
        if (! exitingDueToThreadDeath) closeAllConnections(false);
      }
  }

  // ------------------------------------
    
  /**
     Initializes the mgram converter for the given version.
  */
  private void initMgramConverter(byte version)
    throws EUnsupportedMgramException
    {
    this.mgramConverter = MgramFactory.getMgramConverter(version);
    connectionContext.getClientSender().setMgramVersion(version);
    }
    
    
  /**
     Validates a broker Version Mgram.  Then initializes the mgram
     converter based on the version the broker supports.
     @throws EMgramVersionMismatch
  */
  private void validateMgramVersion(IMgram vMgram) throws
    EMgramVersionMismatch
    {
        // Outside the broker only mgram version 25 is accepted; inside it any version from 24 up
        // that the factory can convert.
        if ( !SessionConfig.IN_BROKER && vMgram.getVersion() != 25)
            throw new EMgramVersionMismatch(vMgram.getVersion());
        if ( vMgram.getVersion() >= 24)
            try{
            initMgramConverter(vMgram.getVersion());
            }catch (EUnsupportedMgramException j){
                throw new EMgramVersionMismatch(vMgram.getVersion());
            }
    
        else {
            throw new EMgramVersionMismatch(vMgram.getVersion());
        }
    }
    
  /**
   * Synchronized because it is called from the listener loop and from closeAllConnections.
   */
  private synchronized boolean dropConnection(Connection connection)
  {
    int channel = connection.getChannel();
    // The socket is closed only when kill reports that nothing was dropped; the result is returned
    // so the read loop can stop.
    boolean dropped = connectionContext.getClientSender().kill(false,channel);
    
    if (DEBUG) debug(this + " Removing Channel: " + channel);
    // The channel slot is cleared either way so later mgrams for it are ignored by the read loop.
    releaseChannel(channel);

    // Remove socket
    if( !dropped ) {
      try {
        connectionContext.getSocket().close();
      } catch (Exception ex) {}
    }
      
    return dropped;
  }

  /**
     Drops all still valid channels; if requested, reports an error
     on the primary connection. */
  private void closeAllConnections(boolean valuable)
  {
    // Locks the channel table so slots are not added or released during the scan; released slots
    // are null and skipped.
    synchronized (connections){
      Enumeration e = connections.elements();
      Connection primary = (Connection) connections.elementAt(0);
      while (e.hasMoreElements()){
        Connection connection = (Connection) e.nextElement();
        if (connection == null) continue;
        dropConnection(connection);
      } //end while
      if (valuable && primary != null){//Send the error only to the primary one
        // Only the primary channel, slot 0, receives the close error so the client is notified
        // once.
        primary.closeWithError(-5, 0, connectionContext.getSocket());
      }//End if
    }
  }

  /**
     Negotiates the connection with the broker.

     @return a FailoverRedirect or BrokerRedirect if the broker redirects
     the client, otherwise the result of the handshake.
  */
  private Object negotiateConnect() throws EClientErrorMgramReceived,
    EInauthenticClient, EIntegrityCompromised, EMgramVersionMismatch,
    EUnexpectedMgram, EMgramFormatError, IOException
  {
    Connection connection = (Connection) connections.elementAt(0);
    // create the handshake for this connection
    this.handshake = new ClientHandshake(connection);
        
    // The redundant URL exchange needs session version 25 or later and is skipped for the admin
    // connection.
    boolean supportFailover = this.sessionVersion >= 25
            && connection != Connection.getAdminConnection();
        
    if (supportFailover) {
      boolean redundantMsgReceived = false;
      // begin redundant url handshake loop
      // note: the initial connect request was already sent
      // in the main listen method
      while (!redundantMsgReceived) {
        // Loops until a type 21 failover status arrives; pings are answered meanwhile and other
        // types ignored.
        IMgram clientMgram = mgramConverter.createMgram(this.inputStream);
        if (CALLBACK) invokeCallback("ClientListener", 0, new Object[]{ connection, clientMgram });
        switch (clientMgram.getType())
          {
          case -1:
            throw new EClientErrorMgramReceived(clientMgram);
          case 21:
            ConnectionFailoverStateManager connectionFailoverStateManager =
              connection.getConnectionFailoverStateManager();
                        
            connectionFailoverStateManager.update(clientMgram.getFailoverStatusNotificationHandle());
                        
            ConnectionFailoverStatus connectionFailoverStatus =
              connectionFailoverStateManager.getConnectionFailoverStatus();
                        
                        
            // A redirect happens only when redirects are allowed and the local state is not 1, 2
            // or 3; the first redundant URL is used.
            if (!connection.isRedirectDisabled() && connectionFailoverStatus.getLocalState() != 2 &&
              connectionFailoverStatus.getLocalState() != 3 &&
              connectionFailoverStatus.getLocalState() != 1) {
              String urls[] = connectionFailoverStatus.getRedundantURLs();
              return new FailoverRedirect(urls[0]);
            }
            redundantMsgReceived = true;
            break;
          case 0:
            handlePingMgram(clientMgram, connection);
            break;
          default:
            break;
          }
      }
    }
    // With failover enabled the broker sends a type 1 connect mgram first, which may carry a
    // redirect URL.
    if (connection.isFailoverEnabled())
      {
        boolean connectMsgReceived = false;
        while(!connectMsgReceived) {
          IMgram clientMgram = mgramConverter.createMgram(this.inputStream);
          if (CALLBACK) invokeCallback("ClientListener", 0, new Object[]{ connection, clientMgram });
          switch (clientMgram.getType())
            {
            case 0:
              handlePingMgram(clientMgram, connection);
              break;
            case 1:
              this.handshake.handleConnectMgram(clientMgram);
              String newBrokerURL = this.handshake.serverMessage;
              if (newBrokerURL != null) {
                return new BrokerRedirect(newBrokerURL);
              }
              connectMsgReceived = true;
              break;
            default:
              break;						
            }						
        }				
      }
    
    // From here any type other than -1, 0 or 1 aborts the handshake as unexpected.
    this.handshake.beginHandshake(true, false);

    while(true) {
      // complete the handshake
      IMgram clientMgram = this.mgramConverter.createMgram(this.inputStream);
      if (CALLBACK) invokeCallback("ClientListener", 0, new Object[]{ connection, clientMgram });
      switch (clientMgram.getType()) {
      case -1: 
        throw new EClientErrorMgramReceived(clientMgram);
      case 0:
        handlePingMgram(clientMgram, connection);
        break;
      case 1:
        // Type 1 mgrams feed the handshake until it reports done; after that only a connect reply
        // is accepted and it ends negotiation.
        if (!this.handshake.isDone()) {
          this.handshake.handleConnectMgram(clientMgram);
        }
        else {
          if (ClientHandshake.isAuthResponse(clientMgram)) {
            return this.handshake.parseConnectData(clientMgram);
          }
          throw new EUnexpectedMgram(clientMgram);
        }
        break;
      default:
        throw new EUnexpectedMgram(clientMgram);
      }
    }			
  }

  /**
     After the connect negotiation successfully completes, the
     Listener spends all its time in this method reading MGRAMs and
     dispatching them.
  */
  private void processIncomingMgrams()
    throws IOException, InterruptedException,
    EMgramFormatError
  {
    boolean forever = true;
    Connection connection = null;

    // The converter receives the secure stream, protection, security context and TTE/TTL flag only
    // after negotiation, since they exist only then.
    Hashtable params = new Hashtable(); // used to initialize the mgram converter
    if (this.secureInputStream != null) {
      params.put(MgramConstants.SECURE_INPUT_STREAM, this.secureInputStream);
    }
    if (this.messageProtection != null) {
      params.put(MgramConstants.MESSAGE_PROTECTION, this.messageProtection);
    }

    // grab the ClientSecurityContext from the primary connection
    // in order to initialize the mgramConverter
    Connection anyConnection = (Connection)this.connections.elementAt(0);
    ClientSecurityContext anySecurityContext = anyConnection.getSecurityContext();
    if (anySecurityContext != null) {
      params.put(MgramConstants.CLIENT_SECURITY_CONTEXT, anySecurityContext);
    }

    // by default convert tte and ttl during digest check and decryption.
    params.put(MgramConstants.TTE_TTL_CONVERT, new Boolean(true));

    this.mgramConverter.initializeConverter(params);

    // main listener loop
    while (forever)
      { 
        try
          {
            currentMgram = null; // for debugging

            // Blocks until a full mgram is read; an IOException here ends the loop and closes all
            // channels.
            currentMgram = this.mgramConverter.createMgram(this.inputStream);

            connection = (Connection) connections.elementAt(currentMgram.getChannel());

            // Mgrams for released or unknown channels are silently discarded.
            if (connection == null) continue;

            // Any received mgram counts as liveness for the sender's ping tracking when pinging is
            // on.
            if(this.pingEnabled) {connection.getClientSender().notifyMgramReceived();
            }

            
            if (CALLBACK) invokeCallback("ClientListener", 0, new Object[]{ connection, currentMgram });
                
            switch (currentMgram.getType())
              {
              case 2:
              case 12:
                {
                  // The dispatcher slot is filled together with the connection slot, so it is
                  // present whenever the connection is.
                  EnvelopeDispatcher dispatcher = (EnvelopeDispatcher)dispatchers.elementAt(currentMgram.getChannel());

                  // create a new Envelope
                  try
                    {
                      currentEnvelope = new Envelope(currentMgram, true, connection, messageProtection);

                      dispatcher.dispatchRemoteEnv(currentEnvelope);
                    }
                  catch(UTFDataFormatException uDFE)
                    {
                      // A bad UTF string inside an envelope is treated as a malformed mgram, which
                      // ends the listener loop.
                      throw new EMgramFormatError(prAccessor.getString("STR002"));
                    }
                  
                  currentEnvelope = null; // for debugging
                  currentMgram = null;
                }
                break;
              case 5:
              case 16:
              case 22:
                connection.handleAckMgram();
                break;
              case 8: 
                if (!currentMgram.isReply()) {
                  throw new EUnexpectedMgram(currentMgram);
                }
                connection.handleReplyMgram(currentMgram);																
                break;
              case 19:
                if (currentMgram.isRequest())
                  {
                    connection.handleRequestMgram(currentMgram);
                  }
                else
                  {
                    // Non-request type 19 mgrams are forwarded only when they are not marked as
                    // replies; replies are ignored.
                    if (!currentMgram.isReply()) {
                      connection.handleOtherReply(currentMgram);
                    }
                  }
                break;
              case 18:
                connection.handleType18(currentMgram);
                break;
              case 6:
                connection.flowControlMgramReceived(currentMgram);
                break;
              case 0:
                handlePingMgram(currentMgram, connection);
                break;
              case 7:
                if (!currentMgram.isReply()) {
                  throw new EUnexpectedMgram(currentMgram);
                }
                connection.handlePingReply();
                break;
              case -1: 
                throw new EClientErrorMgramReceived(currentMgram);                                                                                            
              case 23:
                connection.handleType23(currentMgram);
                break;
              case 3:
              case 14:
              case 20:
                connection.handleDataMgram(currentMgram);
                break;
              case 1:
                throw new EUnexpectedMgram(currentMgram);
              default:
                throw new EUnexpectedMgram(currentMgram);
              }
          } catch (EIntegrityCompromised e) {
          // The security of this connection has been breached: notify the
          // remote party and drop the connection.

          if (DEBUG) e.printStackTrace();					
          // send a error mgram to the remote party indicating there was a 
          // problem with the entire connection.
          connection.getClientSender().send(MgramFactory.getMgramFactory().buildErrorMgram(-3, 0, null, connection.getChannel()));
          // The loop continues only when dropConnection returns true; a false return means the
          // socket was closed and no more reads are possible.
          forever = dropConnection(connection);
          connection.reportCompromise(-3, 0);
        } 
      catch (EClientErrorMgramReceived e) {
          if (DEBUG) e.printStackTrace();						
          forever = dropConnection(connection);
          connection.reportCompromise(-20, 0);
        } catch (EUnexpectedMgram e) {
          if (DEBUG) e.printStackTrace();						
          forever = dropConnection(connection);
          connection.reportCompromise(-20, 0);
        }
      } // end main while(forever) loop
  }

  /**
   * Requests get an immediate ping reply; replies carry an 8-byte tracking cookie at body offset 0
   * that identifies a pending job.
   */
  private void handlePingMgram(IMgram pingMgram, Connection channel)
    throws EUnexpectedMgram
  {
    if (pingMgram.isRequest()) {
      channel.getClientSender().send(MgramFactory.getMgramFactory().buildPingReply(pingMgram));
    } else {//reply
      if (!pingMgram.isReply()) {
        throw new EUnexpectedMgram(pingMgram);
      }
      // For example a body starting with the long 42 completes job 42, if that job is a
      // publication.
      long cookie = ArrayUtil.readLong(pingMgram.getRawBody(),0);
      if (DEBUG) debug("ping response tracking number is " + cookie);
      Job job = channel.removeJob(cookie);
			
      // the job may already have been removed
      if (job == null) return;
			
      // only publications are completed by a ping reply
      if (!(job instanceof Publication)) {
        // Add it back 
        channel.addJob(cookie, job);
        return;
      }
      job.setStatus(0);
    }
  }

  
  /**
   * Copies the negotiated session key and digest key into 'secCtx'.
   */
  public void setupSecurity(ClientSecurityContext secCtx, int channel)
  {
    try {
      secCtx.setSessionKey(this.sessionKey);                    
      secCtx.setDigestKey(this.digestKey);
    } catch (Exception e) {
      throw new EAssertFailure(e);
    }
  }
  
    public void setPingState(boolean state){
        this.pingEnabled = state;
        
    }
} // end class ClientListener
