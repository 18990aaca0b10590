/*
 * Adapts a lower-level zclient connection to the JMS Connection contract. The constructor
 * validates the user name and builds credentials. It then connects to one host or a broker list,
 * follows a broker redirect with a freshly built connection, and rejects brokers below session
 * version 25. Finally it subscribes under the client prefix and fetches the broker ids. After
 * that, start, stop and close move the shared started, closing and closed flags, and most public
 * calls check the closed flag first. Connection ids combine a counter with the broker's high id.
 * When fault tolerance is on, the object registers itself as the doubt resolver that restores
 * delivery state and the ping interval.
 */
package progress.message.jimpl;

import com.bradetec.security.pass.client.ILogin;

import java.applet.Applet;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;

import progress.message.client.Credentials;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EBrokerVersionMismatchNoSSL;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.RejectionListener;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.ClientData;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IDoubtResolverCompletionListener;

/**
 * Subclasses supply session tracking through contains and getSessions. The IDoubtResolver side is
 * registered with the zclient connection only when the faultTolerant property is true.
 */
public abstract class Connection implements progress.message.jclient.Connection,
    IDoubtResolver
{

    /**
     * Can be replaced during construction when the broker redirects. Every later delegate call
     * goes to whichever instance was stored last.
     */
    protected progress.message.zclient.Connection zConnection=null;
    MessageHandler messageHandler=null;
    ExceptionListener exceptionListener=null;
    ZConnectionFactory connectionFactory;
    private String clientID=null;

    /**
     * Both ids are filled by fetchBrokerIds from the first and second long of the broker's reply.
     */
    private long         brokerID;
    private long         brokerIdHigh;
    /**
     * Low part of the ids built by nextConnectionID. It counts up from zero after each
     * fetchBrokerIds, and 0xFFFF (65535) is the largest value it keeps before a refetch.
     */
    private long         connectionCounter=0;
    private static final int MAX_COUNTER_VALUE = 0x0000FFFF;

    boolean started=false;
    /**
     * close sets closing before it disconnects and sets closed only after the disconnect finishes.
     * checkNotClosing therefore rejects calls earlier than checkOpen does.
     */
    volatile boolean closed=false;
    volatile boolean closing=false;
    /**
     * Every zclient connection this object created and has not yet removed. addConnection keeps it
     * free of duplicates, and disconnectAll walks it.
     */
    private Vector connections = new Vector();

    private String  localStoreDirectory=null;
    private boolean secure = false;
    private boolean persistentDelivery = false;

    boolean busy = false;

    protected progress.message.zclient.Session session = null;

    static final int MODE_1 = 1;
    static final int MODE_2 = 2;
    static final int MODE_3 = 3;

    private boolean selectorAtBroker = false;
    private boolean faultTolerance = false;
    private boolean durableSubscriberMessageOrder = false;
    protected javax.jms.Session defaultJSession = null;
    protected IJobResolver jobResolver = null;
    /**
     * Kept so that initiateResolution can reapply the interval to the zclient connection after a
     * failover.
     */
    long pingInterval = 0;
    IDoubtResolverCompletionListener completionListener = null;

    protected boolean isSecure() {
        return secure;
    }

    /**
     * Throws JMSException for every failure mapped below. Each zclient failure after the zclient
     * connection exists first cleans that connection up, so a failed constructor does not leave it
     * running.
     */
    public Connection(String host, String idPrefix, String userName, String password, Applet applet, String clientID, Hashtable props)
        throws JMSException
    {
        Hashtable pCopy = null;
        if (props != null) {
            // Later reads use only this copy, so a caller changing its table after the call has no
            // effect here.
            pCopy = (Hashtable)props.clone(); // copy of parameters to protect from user changes...
        }

        try {
            // The check runs before '.' is turned into '$', so a name such as "a.b" passes and
            // becomes "a$b". A name that already contains '$' is rejected.
            if (userName != null &&
                     (userName.indexOf("*") != -1 || userName.indexOf("#") != -1 || userName.indexOf("$") != -1)) {
                throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("CONN_INVALID_USER"), null);
            }
            if (userName != null) userName  = userName.replace('.', '$');

            ILogin loginObj = null;
            if (pCopy != null) {
                // The value must be an ILogin. Without it, the credentials carry a null login SPI.
                if (pCopy.containsKey("login_spi_object")) {
                    loginObj= (ILogin)pCopy.get("login_spi_object");
                }
            }

            Credentials credentials =
                new Credentials(userName, password,
                                loginObj != null? loginObj.getLoginSPI():null);

            messageHandler = new ConnectionMessageHandler(this);

            // A null prefix becomes empty, and the suffix is always appended. For example, "app"
            // becomes "app$CONNECTION$" and null becomes "$CONNECTION$".
            if (idPrefix == null) {
                    idPrefix = "";
            }

            idPrefix = idPrefix+"$CONNECTION$";

            // A client id given here counts as already set, so a later setClientID call throws
            // IllegalStateException.
            if (clientID != null) {
                this.clientID = clientID;
            }
            connectionFactory = new ZConnectionFactory(this, pCopy);
            this.zConnection = connectionFactory.createZConnection(idPrefix,
                                                                   credentials,
                                                                   messageHandler,
                                                                   true);

            // The connection is registered before connect is attempted, so disconnectAll can reach
            // it even if connecting fails part way.
            addConnection(zConnection);
            session = messageHandler.getSession();
            if (applet != null)
                zConnection.setApplet(applet);

            Integer failoverReconnectTimeout = null;
            Integer monitorInterval  = null;
            // With no property table, connect goes straight to host. Fault tolerance, monitoring,
            // client data and the broker list are all left unset.
            if (pCopy == null) {
                zConnection.connect(host, false);
            } else {
                String temp = (String)pCopy.get("LocalStoreDirectory");
                localStoreDirectory = temp;

                // A brokerURL property takes precedence over the host argument. The chosen value
                // is used only when no brokerList is given.
                String tempURL = (String)pCopy.get("brokerURL");
                if (tempURL == null)
                {
                     tempURL = host;
                }

                // The value must be a Boolean object, not a string. An absent value leaves fault
                // tolerance off.
                Boolean temp4 = (Boolean)pCopy.get("faultTolerant");
                if (temp4 != null)
                    faultTolerance = temp4.booleanValue();
                else
                    faultTolerance = false;
                zConnection.setEnableFaultTolerance(faultTolerance);
                if (faultTolerance)
                    zConnection.setApplicationLevelResolver(this);
                failoverReconnectTimeout = (Integer)pCopy.get("failoverReconnectTimeout");
               if (failoverReconnectTimeout != null) {
		    // The property is in seconds and the zclient setter takes milliseconds. For example,
		    // 30 becomes 30000.
		    zConnection.setFailoverReconnectTimeout(failoverReconnectTimeout.intValue() * 1000);
		}

                String tempLoadBalancing = (String)pCopy.get("loadBalancing");
                // Boolean.valueOf is true only for "true" in any case after trimming, so " TRUE "
                // enables balancing and "yes" does not.
                boolean loadBalancing = (tempLoadBalancing != null ? Boolean.valueOf(tempLoadBalancing.trim()).booleanValue(): false);

                String temp2 = (String)pCopy.get("persistentDelivery");
                persistentDelivery = (temp2 != null ? Boolean.valueOf(temp2.trim()).booleanValue(): false);
                if (pCopy.containsKey("durableSubscriberMessageOrder")) {
                    Object temp3 = pCopy.get("durableSubscriberMessageOrder");
                    // When the key is present, its value must be a non-null Boolean. Otherwise the
                    // unboxing throws out of the constructor.
                    durableSubscriberMessageOrder = ((Boolean) temp3).booleanValue();
                }
		String monitorIntervalStr =  (String)pCopy.get("monitorInterval");
		// Parsed from a string in seconds. A non-numeric value throws NumberFormatException, which
		// none of the catch blocks below handle.
		monitorInterval  = monitorIntervalStr != null ? new Integer( monitorIntervalStr ) : null;
                if (monitorInterval != null) {
                    zConnection.setMonitorInterval(monitorInterval.intValue() * 1000);
                }
                // The client data carries the preferences, the client id known at this point and
                // the local host name. "localhost" is used when the name cannot be resolved.
                String clientPreferences = (String)pCopy.get("clientData");
                ClientData cd = new ClientData();
                cd.setClientPreferences(clientPreferences);
                cd.setClientID(this.clientID);
                String hostName;
                try {
                    hostName = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e1) {
                    hostName = "localhost";
                }
                cd.setClientHost(hostName);
                String brokerList = (String)pCopy.get("brokerList");
                // A comma-separated brokerList replaces the single URL. For example, "h1,h2"
                // yields two hosts and no brokerList yields just tempURL.
                String[] hostList = parseBrokerList(brokerList, tempURL);
                String tmpString = (String)pCopy.get("randomizeBrokers");

                boolean randomizeBrokers = (tmpString != null ?
                                            Boolean.valueOf(tmpString.trim()).booleanValue()
                                                              : false);

                tmpString = (String)pCopy.get("brokerRandomFactors");
                int[] brokerRandomFactors = null;
                if (tmpString != null) {
                    brokerRandomFactors = parseRandomFactors(tmpString);
                    // Giving random factors turns on randomizing even when randomizeBrokers is
                    // false or absent.
                    randomizeBrokers = true;
                }

                try {
                    zConnection.connect(hostList,
                                        loadBalancing,
                                        randomizeBrokers,
                                        brokerRandomFactors,
                                        cd);
                } catch (EBrokerRedirected e) {
                    // On redirect, the first connection is cleaned up and a new one is created.
                    // The settings applied before the first connect are set on it again, because
                    // they belong to the old instance.
                    zConnection.cleanUp();
                    zConnection = connectionFactory.createZConnection(idPrefix,
                                                                      credentials,
                                                                      messageHandler,
                                                                      true);
                    if (monitorInterval != null) {
                        zConnection.setMonitorInterval(monitorInterval.intValue() * 1000);
                    }
                    if (applet != null)
                        zConnection.setApplet(applet);
                    zConnection.setEnableFaultTolerance(faultTolerance);
                    if (faultTolerance)
                        zConnection.setApplicationLevelResolver(this);
                    if (failoverReconnectTimeout != null)
                        zConnection.setFailoverReconnectTimeout(failoverReconnectTimeout.intValue() * 1000);
                    zConnection.setClientData(cd);
                    addConnection(zConnection);
                    // The redirected connect goes to the single URL from the exception. The host
                    // list, load balancing and randomizing are not passed on.
                    zConnection.connect(e.getNewBrokerURL(), false);
                }
            }

            // reject brokers below the minimum supported session version
            if (this.zConnection.getBrokerSessionVer() < 25)
            {
                // This exception is caught by the EBrokerVersionMismatchNoSSL handler below, which
                // cleans up and wraps it as a JMSException.
                throw new EBrokerVersionMismatchNoSSL(prAccessor.getString("VERSION_MISMATCH"),
                                                  zConnection.getBrokerSessionVer(),
                                                  25 );
            }

            // subscribe to everything under the client prefix
            this.zConnection.getDefaultSession().subscribe(SessionConfig.getClientPrefix()+"#");

            // Read only after connecting, since the negotiated link decides the value.
            secure = zConnection.isSecure();
            // Needs the default session to be connected. It also resets the id counter to zero.
            fetchBrokerIds();
            if (pCopy != null) {
                Boolean tmp = (Boolean)pCopy.get("selectorAtBroker");
                if (tmp != null)
                    selectorAtBroker = tmp.booleanValue();
            }

            if (pCopy != null) {
                String pingIntervalStr =  (String)pCopy.get("pingInterval");
                // An empty or absent value leaves the ping interval unset. A non-numeric value
                // cleans up the connection and fails construction.
                if (pingIntervalStr != null && !pingIntervalStr.equals("")) {
                    try {
                        long pingInt = Long.parseLong(pingIntervalStr);
                        setPingInterval(pingInt);
                    }
                    catch (NumberFormatException e2) {
                        if (zConnection != null) {
                            zConnection.cleanUp();
                        }
                        throw JMSExceptionUtil.createJMSException(e2);
                    }
                }
            }
        } catch (JMSException e1) {
            // JMSExceptions, such as the invalid-user rejection or the ping parse failure, pass
            // through unchanged without a further cleanUp.
            throw e1;
        }
        catch (EDefaultHandlerNotSet e2) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e2);
        }
        catch (EInvalidSubjectSyntax e3) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e3);
        }
        catch (ENetworkFailure e4) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e4);
        }
        catch (EBrokerVersionMismatch e5) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e5);
        }
        catch (EBrokerVersionMismatchNoSSL up) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException( up );
        }
        catch (EParameterIsNull e6) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e6);
        }
        catch (EConnectionLimitExceeded e7) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            // A connection limit failure keeps the broker's message and is given the JMS error
            // code "-26".
            throw JMSExceptionUtil.createJMSException(e7.getMessage(), "-26", e7 );
        }
        catch (ECredentialInUse e8) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            // Credential, authenticity, password and policy failures become JMSSecurityException
            // rather than plain JMSException.
            throw JMSExceptionUtil.createJMSSecurityException(e8);
        }
        catch (EUnknownBrokerHost e9) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e9);
        }
        catch (EAlreadyConnected e10) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e10);
        }
        catch (EInauthenticBroker e11) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSSecurityException(e11);
        }
        catch (EUserAlreadyConnected e12) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            // The message is formatted with the suffixed prefix and the user name after '.' was
            // replaced. For example, "app$CONNECTION$" and "a$b" would appear.
            throw JMSExceptionUtil.createJMSException(prMessageFormat.format(prAccessor.getString("CONN_ALREADY_EXISTS"), new java.lang.Object[]{idPrefix, userName}), e12);
        }
        catch (EAnonymousConnectionDisallowed e13) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e13);
        }
        catch (EInvalidApplicationId e14) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e14);
        }
        catch (EInvalidUserId e15) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("CONN_INVALID_USER"), e15);
        }
        catch (EPasswordExpired e16) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSSecurityException(e16);
        }
        catch (EUnusableConnection e17) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e17);
        }
        catch (ESecurityPolicyViolation e18) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSSecurityException(e18);
        } catch (ESecurityGeneralException e19) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSSecurityException(e19);
        }        catch (EGeneralException e20) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            // Reached only by an EGeneralException that no earlier catch in this list matched.
            throw JMSExceptionUtil.createJMSException(e20);
        } catch (IOException e3) {
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            // Covers read failures while reading the two ids in fetchBrokerIds.
            throw JMSExceptionUtil.createJMSException(e3);
        }
    }

    /**
     * True only when a factory exists and reports its local store as enabled.
     */
    public boolean isPersistenceEnabled() {
        if (connectionFactory != null) {
            return connectionFactory.isLocalStoreEnabled();
        } else {
            return false;
        }
    }

    public progress.message.zclient.Connection getZConnection()
    {
        return this.zConnection;
    }

    /**
     * Lets callers refuse an operation while the local store is in use. The caller's name is
     * placed in the message.
     */
    public void checkPersistence(String caller) throws JMSException {
        if (isPersistenceEnabled()) {
            throw new javax.jms.IllegalStateException(prMessageFormat.format(prAccessor.getString("SF_NOT_ALLOWED"), new Object[]{caller}));
        }
    }

    /**
     * Tokens are not trimmed, so "a, b" gives "a" and " b". A list that is empty or holds only
     * commas has no tokens, and null is returned. A null list returns a one-element array holding
     * URL, even when URL is null.
     */
    protected String [] parseBrokerList(String BList, String URL) {
        int numHosts;
        String[] hostList = null;
        int i = 0;
        if (BList != null) {
            StringTokenizer tokens = new StringTokenizer(BList, ",");
            numHosts = tokens.countTokens();
            if (numHosts > 0) {
             hostList = new String[numHosts];
             for (i = 0; i < numHosts; i++)
                 hostList[i] = tokens.nextToken();
            }
        } else {
            hostList = new String[1];
            hostList[0] = URL;
        }
        return hostList;
    }

    /**
     * Factors are separated by whitespace. Each factor that is non-numeric or below 1 becomes 1,
     * so "3 0 x" gives {3, 1, 1}. A null argument gives an empty array.
     */
    int[] parseRandomFactors(String randomFactors) {
        if (randomFactors != null) {
            StringTokenizer tokens = new StringTokenizer(randomFactors);
            int numHosts = tokens.countTokens();
            int[] factors = new int[numHosts];
            for (int i = 0; i < numHosts; i++) {
                try {
                    factors[i] = Integer.parseInt(tokens.nextToken());
                    if (factors[i] < 1) {
                        factors[i] = 1;
                    }
                } catch(NumberFormatException e) {
                    factors[i] = 1;
                }
            }
            return factors;
        } else {
            return new int[0];
        }
    }


    public String getClientID() throws JMSException {
        checkOpen();
        return clientID;
    }

    /**
     * The id can be set once, whether here or in the constructor. Passing null is accepted and
     * leaves the id unset, so a later call may still set it.
     */
    public void setClientID(String clientID) throws JMSException
    {
        checkOpen();
        if (this.clientID != null) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_ID_ALREADY_SET"));
        }

        // A null id skips this check. Otherwise any of '#', '*', '$' or '.' causes rejection.
        if ( (clientID != null) && ((clientID.indexOf("#") != -1) || (clientID.indexOf("*") != -1) ||
                                    (clientID.indexOf("$") != -1) || (clientID.indexOf(".") != -1))) {
            throw new InvalidClientIDException(prAccessor.getString("CONN_INVALID_CLIENT_ID") + clientID);
        }

        this.clientID = clientID;
    }

    public ConnectionMetaData getMetaData() throws JMSException
    {
        checkOpen();
        // A new metadata object is built on every call.
        return new progress.message.jimpl.ConnectionMetaDataImpl();
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException
    {
        checkOpen();
        this.exceptionListener = listener;
    }

    public ExceptionListener getExceptionListener() throws JMSException
    {
        checkOpen();
        return exceptionListener;
    }

    /**
     * Registers a listener for rejections with the connection factory.
     * @param rejectListener listener to handle rejections.
     * @throws JMSException if connection is closed
     */

    public void setRejectionListener(RejectionListener rejectListener) throws JMSException
    {
        checkOpen();
        // Delegates to the per-connection factory, so the listener applies to the zclient
        // connections that factory serves.
        connectionFactory.setRejectionListener(rejectListener);
    }

    /**
     * Calling start when already started does nothing. The flag is set only after startDelivery
     * returns, so a failed start can be retried.
     */
    public synchronized void start() throws JMSException
    {
        checkOpen();
        if (started)
            return;
        try {
            this.zConnection.startDelivery();
        } catch (EUnusableConnection e1) {
            throw JMSExceptionUtil.createJMSException(e1);
        }
        catch (ENetworkFailure e2) {
            throw JMSExceptionUtil.createJMSException(e2);
        }
        catch (ESecurityPolicyViolation e3) {
            throw JMSExceptionUtil.createJMSSecurityException(e3);
        }
        catch (EGeneralException e4) {
            throw JMSExceptionUtil.createJMSException(e4);
        }
        this.started = true;
    }

    /**
     * Mirrors start: stopping a connection that is not started returns at once, and the flag is
     * cleared only once stopDelivery succeeds.
     */
    public synchronized void stop() throws JMSException
    {
        checkOpen();
        if (!started)
            return;
        try {
            this.zConnection.stopDelivery();
        } catch (EUnusableConnection ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        }
        catch (ENetworkFailure e2) {
            throw JMSExceptionUtil.createJMSException(e2);
        }
        catch (ESecurityPolicyViolation e3) {
            throw JMSExceptionUtil.createJMSSecurityException(e3);
        }
        catch (EGeneralException e4) {
            throw JMSExceptionUtil.createJMSException(e4);
        }
        this.started = false;
    }

    /**
     * Closing a closed connection does nothing. closing is set first, so checkNotClosing fails
     * from here on. ENotConnected still counts as closed, but any other failure leaves closed
     * false, so a later close tries again.
     */
    public synchronized void close() throws JMSException
    {
        if (closed)
            return;
        closing = true;
        // Removed before disconnecting, so disconnectAll will not disconnect it a second time.
        removeConnection(zConnection);
        try {
            zConnection.disconnect(true);
        }
        catch (ENotConnected ex) {
        } catch (ENetworkFailure e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (ESecurityPolicyViolation e2) {
            throw JMSExceptionUtil.createJMSException(e2);
        }
        catch (EGeneralException e3) {
            throw JMSExceptionUtil.createJMSException(e3);
        }
        this.closed = true;
    }


    public String getUsername()
    {
        return zConnection.getEffectiveUid();
    }


    public String getConnectID()
    {
        return zConnection.getApplicationId();
    }

    /**
     * The value is both applied now and remembered for initiateResolution.
     */
    public void setPingInterval(long interval)
    {
        this.pingInterval = interval;
        zConnection.setPingInterval(interval);
    }

    public String getBrokerURL()
    {
        return zConnection.getBrokerURL();
    }

    /** Returns the logical name of the router to which this
     * connection is currently connected.
     */
    public String getRoutingNodeName()
    {
        // Returns null when no zclient connection exists, instead of delegating.
        if (zConnection != null) {
            return zConnection.getRoutingNodeName();
        }
        return null;
    }

    void  addConnection(progress.message.zclient.Connection con)
    {
        if (!connections.contains(con))
            connections.addElement(con);
    }

    void  removeConnection(progress.message.zclient.Connection con)
    {
        if (connections.contains(con))
            connections.removeElement(con);
    }

    /**
     * Each connection is removed while a copy of the Vector is being walked. Disconnect errors
     * are swallowed, so a failure on one connection does not stop the others from being processed.
     */
    void disconnectAll()
    {
        Enumeration e = ((Vector)connections.clone()).elements();
        while (e.hasMoreElements()) {
            progress.message.zclient.Connection con =
                (progress.message.zclient.Connection)e.nextElement();
            try  {
                if (con  != null) {
                    removeConnection(con);
                    // Unlike close, this passes false to disconnect and leaves the closing and
                    // closed flags untouched.
                    con.disconnect(false);
                }
            }
            catch (Exception e2)
                {
                }
        }
    }
    abstract boolean  contains(Session session);

    boolean isStarted()
    {
        return started;
    }


    /**
     * With no listener, the exception is dropped. A RuntimeException from the listener is printed
     * and not rethrown, so the notifying code keeps running.
     */
    void notifyException(JMSException e) {
        if (exceptionListener != null) {
            try {
                exceptionListener.onException(e);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    public long getBrokerID()
    {
        return brokerID;
    }

    long getBrokerIdHigh()
    {
        return brokerIdHigh;
    }

    ZConnectionFactory getConnectionFactory()
    {
        return connectionFactory;
    }

    public String getLocalStoreDirectory() {
        return localStoreDirectory;
    }



    public boolean getEnableFaultTolerance()
    {
        return faultTolerance;
    }


    protected String getIdPrefix()
    {
        return "";
    }

    long nextConnectionID()throws EGeneralException,java.io.IOException
    {
        // The counter is incremented before it is used, so the first id after a fetch uses 1. Past
        // 65535, fetchBrokerIds resets it to 0, and that 0 is what goes into the id. 0xFFFFFFFF is
        // the int -1, which widens to all ones, so the counter passes through unmasked. For
        // example, high id 2 and counter 5 give 5 | (2 << 16) = 131077.
        connectionCounter++;
        if (connectionCounter > MAX_COUNTER_VALUE)
            // we are out of counter bits, refetch the broker part of the id...
            fetchBrokerIds();

        // combine the counter with the broker part of the id shifted above it
        return (connectionCounter & 0xFFFFFFFF) | (( brokerIdHigh & 0xFFFFFFFFL) << 16);
    }

    /**
     * Sends the same admin request as fetchBrokerIds with a timeout of -1. It returns the reply's
     * second long, which fetchBrokerIds stores as brokerIdHigh. A read failure is printed, and 0
     * is returned. No field or counter is changed.
     */
    public long getNewConnectionID() throws EGeneralException
    {
        progress.message.zclient.Message m =  new progress.message.zclient.Message(
            SessionConfig.getAdminPrefix(this.zConnection.getEffectiveUid(), this.zConnection.getApplicationId()) +
                                              ".getConnectionID");

        progress.message.zclient.Message reply = this.zConnection.
                                                 getDefaultSession().
                                                 request(m, -1, this.jobResolver);
        long id=0;
        try {
          /* brokerIDHigh is ignored */
          reply.readLong();
          long brokerIDLow  =  reply.readLong();
          id  =  brokerIDLow;
        } catch (IOException e){
            e.printStackTrace();
        }
        return id;
    }


    /**
     * The reply is read in a fixed order: first the broker id, then the high id. The counter
     * restarts so that ids built afterward use the new high id.
     */
    private void fetchBrokerIds() throws EGeneralException, java.io.IOException
    {
        progress.message.zclient.Message m = new progress.message.zclient.Message(
            SessionConfig.getAdminPrefix(this.zConnection.getEffectiveUid(), this.zConnection.getApplicationId()) +
                                              ".getConnectionID");
        progress.message.zclient.Message reply = this.zConnection.getDefaultSession().request(m, -1, this.jobResolver);

        brokerID  = reply.readLong();
        brokerIdHigh  =  reply.readLong();
        connectionCounter = 0;
    }

    public boolean isClosing()
    {
        return closing;
    }

    public boolean isClosed()
    {
        return closed;
    }


    protected void checkNotClosing() throws JMSException {
        if (isClosing())
            throw createClosedException();
    }

    protected void checkOpen() throws JMSException
    {
        if (isClosed())
            throw createClosedException();
    }

    protected JMSException createClosedException()
    {
        // Closed-state failures are reported as IllegalStateException with error code "-22".
        return new javax.jms.IllegalStateException(prAccessor.getString("CONNECTION_CLOSED"),
                                                   "-22");
    }

    progress.message.zclient.Session getSession()
    {
        return session;
    }

    public byte  getBrokerSessionVer()
    {
        // Without a zclient connection, it reports 25, the lowest version the constructor accepts.
        return zConnection == null ? (byte) 25 :
                zConnection.getBrokerSessionVer();
    }

    boolean getSelectorAtBroker()
    {
        return selectorAtBroker;
    }

    boolean getDurableSubscriberMessageOrderFlag()
    {
        return this.durableSubscriberMessageOrder;
    }

    public boolean isDefaultToPersistentDelivery()
    {
        return this.persistentDelivery;
    }

    abstract Enumeration getSessions();

    static Class sessionClass;
    /**
     * A missing class is turned into NoClassDefFoundError, so the failure surfaces while this
     * class initializes.
     */
    static Class classForName(String name) {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // loads the Session class when this class is initialized
    static {
        // Runs once when this class is initialized. It fails initialization if the Session class
        // cannot be loaded.
        Class c = sessionClass == null ? (sessionClass = classForName("progress.message.jimpl.Session")) : sessionClass;
    }

    /**
     * Returns the default JMS session.
     * @return javax.jms.Session session object
     */
    public javax.jms.Session getDefaultJSession()
    {
        return defaultJSession;
    }
    public void setDefaultJSession(javax.jms.Session session)
    {
        this.defaultJSession = session;
    }

    public void setCompletionListener(IDoubtResolverCompletionListener li)
    {
        this.completionListener = li;
    }

    /**
     * Called as the doubt resolver. When closing or closed, it only reports completion. Otherwise
     * it restores delivery to match started and reapplies a positive ping interval, then reports
     * completion. An exception from startDelivery or stopDelivery propagates before the listener
     * is told.
     */
    public void initiateResolution() throws EGeneralException
    {
        if (isClosing() || isClosed()) {
            if (this.completionListener != null) {
                completionListener.completed(this, 0);
            }
            return;
        }
        if (started)
                this.zConnection.startDelivery();
            else
                this.zConnection.stopDelivery();
            if (this.pingInterval > 0)
                this.zConnection.setPingInterval(this.pingInterval);
            if (this.completionListener != null) {
                completionListener.completed(this, 0);
            }
    }

    /**
     * A disconnect during resolution changes no flags and does not notify the completion listener.
     */
    public void onDisconnectDuringResolution()
    {

    }
}
