package progress.message.zclient;

import java.applet.Applet;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import progress.message.client.Credentials;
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
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.EInterruptedByFailover;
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
import progress.message.client.ErrorCodes;
import progress.message.msg.IAckHandle;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.ProgressHttpSocketFactory;
import progress.message.net.tcp.ProgressTcpSocketFactory;
import progress.message.security.cert.X509Certificate;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.xonce.IDoubtResolver;

/**
 * A client connection to the broker. Channel 0 owns the socket, the
 * ClientSender and the ClientListener; further channels (sessions,
 * consumers) are Connections that share that socket, each with its own
 * channel number, dispatcher, sessions, subscriptions and jobs.
 * <p>
 * The constructor takes the application id, the principal the connection
 * runs as (null for a channel, which takes its parent's) and the handler of
 * messages no other handler takes. connect opens the socket and waits until
 * the listener thread has done the handshake; connect(Connection) opens a
 * channel with an openChannel request on the parent channel.
 */
public class Connection extends BaseConnection
{
    /** the connection that skips the redundant URL exchange; none in this client */
    private static Connection adminConnection = null;

    /** most redirects followed by one connect */
    private static final int MAX_REDIRECTS = 10;

    // ----- identity
    private String applicationId;
    /**
     * Null for a channel until openChannel or setBrokerConnection takes the parent's principal.
     * Protected, so subclasses may set it too.
     */
    protected Principal principal;
    private MessageHandler defaultHandler;
    private ClientSecurityContext securityContext;
    /**
     * Assigned by the broker in the handshake (setSecurity). It is 0 before the first successful
     * connect.
     */
    private long clientId;
    protected byte[] clientAddr;
    protected String clientAddrSubject;

    // ----- local state of the channel
    /** all Connections on the socket, by channel */
    protected AutoVec brethren;
    /**
     * Keyed by subject name. Creation and iteration hold subscriptionLock.
     */
    private SubjectTree subjectTree = new SubjectTree();
    private Hashtable subscriptions = new Hashtable();
    private Object subscriptionLock = new Object();
    /**
     * Keyed by Long tracking number. Request ids are stored masked to their unsigned 32-bit value
     * (see addRequest).
     */
    private Hashtable jobs = new Hashtable();
    /**
     * Incremented only under this object's monitor in genPubTrackingNum, so the first number given
     * out is 1.
     */
    private long lastTrackingNum = 0;
    /** the last tracking number given out before the socket last dropped */
    private long doubtMark = 0;
    private Vector sessions = new Vector();
    private Vector messageHandlers = new Vector();
    private SubjectSpace subjectSpace;
    protected EnvelopeDispatcher ackSink;
    private RoutingMessageHandler routingHandler;
    private Session internalSession;
    private Session defaultSession;
    private ClientQopCache qopCache;
    private ConnectionInfo connectionInfo;
    private ConnectionFailoverStateManager failoverStateManager;
    private Reconnector reconnector = new Reconnector();
    private ConnectionRegistry registry = new ConnectionRegistry();
    private IDoubtResolver applicationLevelResolver;

    // ----- transport
    private ConnectionContext connectionContext;
    private Connection parent;
    /**
     * Channel 0 owns the socket. Any other number is a channel on channel 0's socket, given by the
     * broker in openChannel.
     */
    private int channel = 0;
    /** URL of the broker being connected to, read by ConnectionFailoverStateManager */
    String localURL;
    private String brokerURL;
    private String prefix;
    private String host;
    private int port;
    private String routingNodeName;
    private byte brokerSessionVer;
    private long socketId;
    private SocketDropHandler dropHandler;

    // ----- state
    private volatile boolean connected = false;
    private volatile boolean unusable = false;
    private volatile boolean recovering = false;
    /** set when the socket dropped, until the next connect */
    private volatile boolean socketDropped = false;
    /** set when a fault tolerant connection's socket dropped, until a new socket's handshake is done */
    private volatile boolean outage = false;
    private int dropReason;
    private boolean deliveryStarted = false;

    /** outcome of the handshake: 1 while it runs, 0 on success, else the failure code */
    private int connectStatus;
    /**
     * Detail sent with a failed handshake. It is the broker version when the code is -15.
     */
    private int connectInfo;
    /**
     * Set by the listener before it reports -34 or -37. openSocket clears it before each attempt,
     * so a stale URL cannot be followed.
     */
    private String redirectUrl;
    /**
     * Guards connectStatus, outage and redirect state. Channels wait on channel 0's lock while its
     * socket is replaced (awaitSocket).
     */
    private Object connectLock = new Object();
    private boolean disconnectReplied;
    private Object disconnectLock = new Object();

    // ----- options
    private boolean disableConnectException = false;
    private boolean followRedirect = false;
    private boolean faultTolerance = false;
    private boolean loadBalancing = false;
    private boolean flowControlDisabled = false;
    private ClientData clientData;
    private Applet applet;
    private Properties properties;
    private long monitorInterval = 0;
    private long pingInterval = 0;
    private int failoverReconnectTimeout;
    /** the broker list of the connect, tried again after a drop */
    private String[] brokerList;
    private long receiveLimit;
    private int minEnqueuePriority = 0;

    /**
     * @param appId the application id of the connection
     * @param principal who the connection runs as; null for a channel
     * @param handler receives the messages no other handler takes
     */
    public Connection(String appId, Principal principal, MessageHandler handler)
        throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId,
               EInvalidUserId
    {
        // The debug name is built only when global debugging is on; otherwise the base gets null.
        super(DebugState.GLOBAL_DEBUG_ON ? "Connection " + appId : null);
        // Checked first, so a missing handler is reported even when the application id is also
        // bad.
        if (handler == null)
            throw new EDefaultHandlerNotSet();
        // The id goes into the admin subject prefix, so '*' and '#' are refused. A null id is
        // reported as the text "null".
        if (appId == null || appId.indexOf('*') >= 0 || appId.indexOf('#') >= 0)
            throw new EInvalidApplicationId(String.valueOf(appId));
        // A null principal is allowed; a channel takes its parent's in openChannel.
        if (principal != null)
        {
            String name = principal.getName();
            // The user name follows the same rule as the application id, and an empty name is
            // refused as well.
            if (name == null || name.length() == 0 || name.indexOf('*') >= 0 || name.indexOf('#') >= 0)
                throw new EInvalidUserId(String.valueOf(name));
        }
        this.applicationId = appId;
        this.principal = principal;
        this.defaultHandler = handler;

        brethren = new AutoVec();
        // Slot 0 holds this until openChannel or shareDelegate replaces the table with the
        // parent's.
        brethren.setElementAt(this, 0);
        subjectSpace = new DefaultSubjectSpace();
        ackSink = new EnvelopeDispatcher(this, subjectSpace);
        ackSink.defaultHandler(handler);
        failoverStateManager = new ConnectionFailoverStateManager(this);
        connectionInfo = new ConnectionInfo(this);

        // the routing handler takes the messages directed to this client by address
        routingHandler = new RoutingMessageHandler(true);
        // Each prefix is bound with ".#", so every subject below it reaches the routing handler.
        routingHandler.bind(SessionConfig.getDirectedSubjectPrefix(SessionConfig.REPLY_OP) + ".#");
        routingHandler.bind(SessionConfig.getDirectedSubjectPrefix(SessionConfig.QOPCACHE_OP) + ".#");
        routingHandler.bind(SessionConfig.getDirectedSubjectPrefix(SessionConfig.SWIZZLE_OP) + ".#");
        // The default handler is attached before the routing handler. unusable is still false
        // here, so neither add can fail for that reason.
        addMessageHandler(handler);
        addMessageHandler(routingHandler);
    }

    // ==================================================================
    // Connect

    /**
     * Connects to the first broker of the list that can be reached. The
     * list is tried in order, or from a random start when randomize is set;
     * the random factors weigh the start.
     */
    public void connect(String[] brokerList, boolean loadBalancing, boolean randomize,
                        int[] randomFactors, ClientData cd)
        throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
               ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
               EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker,
               EAnonymousConnectionDisallowed, EConnectionLimitExceeded,
               ENetworkFailure, EPasswordExpired, ESecurityPolicyViolation,
               ESecurityGeneralException, EBrokerRedirected, EGeneralException
    {
        // An empty list is reported like a null one.
        if (brokerList == null || brokerList.length == 0)
            throw new EParameterIsNull("brokerList");
        this.loadBalancing = loadBalancing;
        // Kept so that a dropped connection can try the same list again.
        this.brokerList = brokerList;
        // A null argument keeps the client data set earlier.
        if (cd != null)
            clientData = cd;
        int first = randomize ? randomStart(brokerList.length, randomFactors) : 0;
        WeightedConnectionTable table = new WeightedConnectionTable();
        // The table starts from index first. Exactly brokerList.length attempts are made, in the
        // order the iterator yields.
        table.loadInitialItems(brokerList, first, WeightedConnectionTable.standbyWeight);
        Iterator urls = new ContinuousWeightedItemIterator(table);
        EGeneralException failure = null;
        for (int i = 0; i < brokerList.length; i++)
        {
            String url = (String) ((WeightedItem) urls.next()).getItem();
            // Only a network failure or an unknown host moves on to the next URL. Any other
            // failure, a redirect among them, ends the connect at once.
            try
            {
                connectURL(url);
                return;
            }
            catch (ENetworkFailure e)
            {
                failure = e;
            }
            catch (EUnknownBrokerHost e)
            {
                failure = e;
            }
        }
        // The loop runs at least once, and each pass returns, throws or stores a failure, so this
        // is never null. The last failure is reported.
        throw failure;
    }

    /**
     * Index of the broker to try first: uniform, or weighed by the factors
     * when there is one per broker.
     */
    private static int randomStart(int n, int[] factors)
    {
        // Worked example: factors {1, 3} give sum 4 and r in 0..3. r = 0 picks index 0, and r =
        // 1..3 picks index 1, a chance of 1/4 against 3/4.
        Random random = new Random();
        // With no factors, or a count that differs from the list, every broker is equally likely.
        if (factors == null || factors.length != n)
            return random.nextInt(n);
        long sum = 0;
        // Negative factors count as 0.
        for (int i = 0; i < n; i++)
            sum += Math.max(0, factors[i]);
        // If every factor is 0 or negative, the start falls back to uniform.
        if (sum <= 0)
            return random.nextInt(n);
        // nextDouble() is below 1, so r lies in [0, sum).
        long r = (long) (random.nextDouble() * sum);
        for (int i = 0; i < n; i++)
        {
            r -= Math.max(0, factors[i]);
            if (r < 0)
                return i;
        }
        // Reached only if r came out equal to sum by rounding; the last broker is then picked.
        return n - 1;
    }

    /**
     * Connects to one broker.
     *
     * @return false instead of an exception if connect exceptions are disabled
     */
    public boolean connect(String url)
        throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
               ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
               EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker,
               EAnonymousConnectionDisallowed, EConnectionLimitExceeded,
               ENetworkFailure, EPasswordExpired, ESecurityPolicyViolation,
               ESecurityGeneralException, EBrokerRedirected, EGeneralException
    {
        // Any EGeneralException becomes false when connect exceptions are disabled. This includes
        // EParameterIsNull and EAlreadyConnected.
        try
        {
            connectURL(url);
            return true;
        }
        catch (EGeneralException e)
        {
            if (disableConnectException)
                return false;
            throw e;
        }
    }

    /**
     * Connects to one broker.
     *
     * @param loadBalancing whether the broker may balance the connection
     */
    public void connect(String url, boolean loadBalancing)
        throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
               ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
               EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker,
               EAnonymousConnectionDisallowed, EConnectionLimitExceeded,
               ENetworkFailure, EPasswordExpired, ESecurityPolicyViolation,
               ESecurityGeneralException, EBrokerRedirected, EGeneralException
    {
        // The flag stays set even if the connect fails.
        this.loadBalancing = loadBalancing;
        connectURL(url);
    }

    /**
     * Opens the socket to the broker, runs the handshake and, on success,
     * the post connect operations. A broker redirect is followed if
     * redirects are followed or the connection recovers from a drop, else
     * reported as EBrokerRedirected.
     */
    private void connectURL(String url) throws EGeneralException
    {
        if (url == null)
            throw new EParameterIsNull("url");
        if (unusable)
            throw new EUnusableConnection();
        // After a drop, connected can still be true; socketDropped then allows a new connect.
        if (connected && !socketDropped)
            throw new EAlreadyConnected();
        for (int redirects = 0; ; redirects++)
        {
            // Each attempt parses its URL again, so brokerURL, host and port follow the redirects.
            int code = openSocket(url);
            if (code == 0)
                break;
            // -34 and -37 count as redirects only when the listener supplied a URL; otherwise they
            // go to connectFailure like any other code.
            if ((code == -34 || code == -37) && redirectUrl != null)
            {
                // A connection that is recovering follows redirects even when followRedirect is
                // off. After 10 redirects have been followed, the 11th is reported as
                // EBrokerRedirected.
                if ((!followRedirect && !recovering) || redirects >= MAX_REDIRECTS)
                    throw new EBrokerRedirected(redirectUrl);
                url = redirectUrl;
                continue;
            }
            throw connectFailure(code, connectInfo, null);
        }
        // Cleared only after a handshake succeeded, so a failed attempt leaves the drop state as
        // it was.
        socketDropped = false;
        // after a drop of a fault tolerant connection the resolvers do these
        if (!recovering)
            performPostConnectOperations(false);
    }

    /**
     * Opens a socket through the factory of the URL's protocol, starts the
     * sender and listener on it and waits for the outcome of the handshake.
     *
     * @return 0 on success, else the failure code the listener reported
     */
    private int openSocket(String url) throws EGeneralException
    {
        parseURL(url);
        if (!prefix.equals("tcp") && !prefix.equals("http"))
            throw new ENetworkFailure(ErrorCodes.ERROR_ID_ENetworkFailure,
                                      SessionConfig.BAD_HOST_FORMAT + ": " + url);
        ProgressSocketFactory factory = prefix.equals("http")
            ? (ProgressSocketFactory) new ProgressHttpSocketFactory()
            : (ProgressSocketFactory) new ProgressTcpSocketFactory();
        // An applet context is preferred. properties stays null unless setProperties was called.
        Object context = (applet != null) ? (Object) applet : (Object) properties;
        ISocket socket;
        try
        {
            socket = factory.createProgressSocket(principal, host, port, context);
        }
        catch (UnknownHostException e)
        {
            // UnknownHostException is an IOException, so it is caught first to be reported as
            // EUnknownBrokerHost rather than as a network failure.
            throw new EUnknownBrokerHost(host);
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(ErrorCodes.ERROR_ID_ENetworkFailure,
                                      SessionConfig.CONNECT_LOW_LEVEL_ERR + ": " + url + ": " + e);
        }

        ClientSender sender;
        ClientListener listener;
        try
        {
            sender = new ClientSender(this);
            listener = new ClientListener(this);
        }
        catch (IOException e)
        {
            // The socket is closed when the sender or listener cannot be built, so it is not left
            // open.
            try { socket.close(); } catch (IOException ex) {}
            throw new ENetworkFailure(ErrorCodes.ERROR_ID_ENetworkFailure, e.toString());
        }
        // The context is complete before either thread starts, so both threads see the same
        // socket.
        connectionContext = new ConnectionContext(socket, sender, listener);
        sender.setConnectionContext(connectionContext);
        listener.setConnectionContext(connectionContext);
        channel = 0;
        brethren.setElementAt(this, 0);
        // a recovery keeps the drop handler chain; the drop of a socket whose handshake failed is ignored
        if (!recovering)
            dropHandler = null;
        connectionInfo.dropped = false;
        // Status 1 is set before the threads start. A listener report can therefore never arrive
        // before it, and reportFailure ignores reports made once the status has left 1.
        synchronized (connectLock)
        {
            connectStatus = 1;
            redirectUrl = null;
        }
        sender.setDaemon(true);
        listener.setDaemon(true);
        // what channel 0 queued meanwhile goes out after the handshake, not ahead of it
        Vector leftovers = connectionInfo.takeQueued();
        // The sender starts before the listener.
        sender.start();
        listener.start();
        synchronized (connectLock)
        {
            try
            {
                // The loop guards against spurious wakeups. There is no timeout, so the wait ends
                // only when the listener calls connectSuccess or reportFailure, or when the thread
                // is interrupted.
                while (connectStatus == 1)
                    connectLock.wait();
            }
            catch (InterruptedException e)
            {
                // On interrupt the socket is closed, and the finally block still requeues the
                // leftovers.
                try { socket.close(); } catch (IOException ex) {}
                throw new EInterrupted();
            }
            finally
            {
                // The held mgrams go back to the queue whatever the outcome, success or failure.
                connectionInfo.requeue(leftovers);
            }
            return connectStatus;
        }
    }

    /**
     * Splits [protocol://]host[:port]; tcp and SessionConfig.PORT are the defaults.
     */
    private void parseURL(String url)
    {
        brokerURL = url;
        localURL = url;
        prefix = "tcp";
        String rest = url;
        int i = url.indexOf("://");
        if (i >= 0)
        {
            prefix = url.substring(0, i).toLowerCase();
            rest = url.substring(i + 3);
        }
        port = SessionConfig.PORT;
        // The last colon is used. i > 0 leaves ":2506" whole as the host, with the default port.
        i = rest.lastIndexOf(':');
        if (i > 0)
        {
            try
            {
                // A text after the colon that is not a number keeps the whole text as the host:
                // "host:x" stays "host:x".
                port = Integer.parseInt(rest.substring(i + 1));
                rest = rest.substring(0, i);
            }
            catch (NumberFormatException e)
            {
                // no port: the whole rest is the host
            }
        }
        host = rest;
    }

    /**
     * The exception a failed connect is reported with.
     *
     * @param code the failure code: a negative code of the listener or an
     *        error id the broker refused the connect with
     * @param info the broker version for -15
     * @param text detail from the broker, or null
     */
    static EGeneralException connectFailure(int code, int info, String text)
    {
        // Detail from the broker replaces the generic message, except for the codes below that
        // build their own.
        String msg = (text != null) ? text : SessionConfig.CONNECT_REJECTED + ": " + code;
        switch (code)
        {
            case -3:
                return new EIntegrityCompromised(msg);
            case -5:
            case -19:
            case -20:
                // The failure code is reported and any broker detail is dropped.
                return new ENetworkFailure(ErrorCodes.ERROR_ID_ENetworkFailure,
                                           SessionConfig.CONNECT_LOW_LEVEL_ERR + ": " + code);
            case -15:
            case ErrorCodes.ERROR_ID_EBrokerVersionMismatch:
                return new EBrokerVersionMismatch(info, 25);
            case -36:
                return new EBrokerVersionMismatch(SessionConfig.CONNECT_REJECTED, info, 25);
            case -25:
                return new EInauthenticClient(msg);
            case -26:
                return new EInauthenticBroker(msg);
            case ErrorCodes.ERROR_ID_EUnknownBrokerHost:
                return new EUnknownBrokerHost(msg);
            case ErrorCodes.ERROR_ID_EInvalidApplicationId:
                return new EInvalidApplicationId(msg);
            case ErrorCodes.ERROR_ID_EAlreadyConnected:
                return new EAlreadyConnected(msg);
            case ErrorCodes.ERROR_ID_EUserAlreadyConnected:
                return new EUserAlreadyConnected(msg);
            case ErrorCodes.ERROR_ID_EUnusableConnection:
                return new EUnusableConnection(msg);
            case ErrorCodes.ERROR_ID_EConnectionLimitExceeded:
                return new EConnectionLimitExceeded(msg);
            case ErrorCodes.ERROR_ID_EIPAddressLimitExceeded:
                return new EConnectionLimitExceeded(SessionConfig.IP_ADDRESS_MAX_EXCEEDED);
            case ErrorCodes.ERROR_ID_EInvalidUserId:
                return new EInvalidUserId(msg);
            // Codes not listed here are reported as a connect failure that carries the code.
            default:
                return new EGeneralException(ErrorCodes.ERROR_ID_EConnectFailure,
                                             SessionConfig.CONNECT_UNKNOWN_CODE + ": " + code);
        }
    }

    /**
     * Called by the listener when the handshake succeeded.
     */
    public void connectSuccess(ClientSecurityContext secCtx)
    {
        // The identity is stored before connected is published, so a woken connect already sees
        // the client id and the address.
        setSecurity(secCtx);
        brokerSessionVer = connectionContext.getClientListener().getBrokerSessionVer();
        synchronized (connectLock)
        {
            // connected, outage and status change together under connectLock. notifyAll wakes both
            // the waiting connect and any send blocked in awaitSocket.
            connected = true;
            outage = false;
            connectStatus = 0;
            connectLock.notifyAll();
        }
    }

    /**
     * Takes the identity the broker gave this channel: uid, application
     * id, client id and the directed address replies come back to.
     */
    private void setSecurity(ClientSecurityContext secCtx)
    {
        securityContext = secCtx;
        // The broker's values replace the ones given to the constructor, so getApplicationId and
        // getAdminPrefix can change at connect.
        applicationId = secCtx.getAppid();
        clientId = secCtx.getClientId();
        clientAddr = secCtx.getDirectedAddr();
        clientAddrSubject = secCtx.getDirectedAddrString();
        // The cache is created once and kept across reconnects.
        if (secCtx.isQopSecurityEnabled() && qopCache == null)
            createQopCache();
    }

    /**
     * Called by the listener when the handshake failed.
     *
     * @param code the failure code (see connectFailure)
     * @param info detail, the broker version for -15
     */
    public void reportFailure(int code, int info)
    {
        synchronized (connectLock)
        {
            // Only the first report of an attempt counts. Later reports, and reports after
            // success, are ignored.
            if (connectStatus != 1)
                return;
            // A code of 0 is mapped to -22, so a failure is never read as success.
            connectStatus = (code == 0) ? -22 : code;
            connectInfo = info;
            connectLock.notifyAll();
        }
    }

    /**
     * Called by the listener after a protocol or integrity failure on this
     * channel: the channel is given up.
     */
    public void reportCompromise(int code, int info)
    {
        connected = false;
        // This is permanent: connect, openChannel and addMessageHandler refuse the connection from
        // now on.
        unusable = true;
        // Every job, publications included, fails with the listener's code.
        terminateSyncOps(code, true);
    }

    public void setRedirectUrl(String url)
    {
        // Both setters write the same field. connectURL reads it only after the listener's report.
        redirectUrl = url;
    }

    void setRedirectedHost(String redirectedHost)
    {
        redirectUrl = redirectedHost;
    }

    /**
     * The socket is up: create the sessions, re-send the subscriptions and,
     * on channel 0, install the drop handler chain and the ping interval.
     *
     * @param recovery true after a failover, when the resolvers re-send the subscriptions
     */
    public void performPostConnectOperations(boolean recovery)
        throws EGeneralException
    {
        // Sessions are created once and reused by every later connect and recovery.
        if (internalSession == null)
            internalSession = new Session(this);
        if (defaultSession == null)
            defaultSession = new Session(this);
        if (!recovery)
        {
            synchronized (subscriptionLock)
            {
                for (Enumeration e = subscriptions.elements(); e.hasMoreElements();)
                {
                    Subscription s = (Subscription) e.nextElement();
                    // Only subscriptions with a positive status are sent again. The NoLock variant
                    // is used because subscriptionLock is already held.
                    if (s.getStatus() > 0)
                        s.sendSubscribeRequestNoLock();
                }
            }
        }
        // A fresh connect of channel 0 always builds a new drop handler chain. A recovery builds
        // one only if none exists, and the ping interval is applied only when a chain is built.
        if (channel == 0 && (!recovery || dropHandler == null))
        {
            dropHandler = new DefaultSocketDropHandlerChainFactory().create(this);
            if (pingInterval > 0)
                getClientSender().setPingInterval(pingInterval);
        }
    }

    // ==================================================================
    // Channels on a shared socket

    /**
     * Opens a channel for this connection on the parent's socket.
     */
    public void connect(Connection parent)
        throws EAlreadyConnected, EAnonymousConnectionDisallowed,
               EConnectionLimitExceeded, EGeneralException, ENetworkFailure,
               ENoSubscribersFound, ESecurityPolicyViolation, EUserAlreadyConnected
    {
        openChannel(parent, parent.getClientId(), false);
    }

    /**
     * Opens a channel for this connection on the parent's socket.
     *
     * @param parentId the client id the broker files the channel under (the
     *        client id of the JMS session it belongs to)
     */
    public void connect(Connection parent, long parentId)
        throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
               ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
               EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker,
               EAnonymousConnectionDisallowed, EConnectionLimitExceeded,
               ENetworkFailure, EPasswordExpired, ESecurityPolicyViolation,
               ESecurityGeneralException, EGeneralException
    {
        openChannel(parent, parentId, false);
    }

    /**
     * Opens the channel again after a failover, in resume mode if recovery is set.
     */
    public void connectWithRecoveryOpt(Connection parent, boolean recovery)
        throws EGeneralException
    {
        openChannel(parent, parent.getClientId(), recovery);
    }

    /**
     * Records the broker connection a tunnel is opened on.
     */
    public void setBrokerConnection(Connection broker)
    {
        parent = broker;
        // Only a missing principal is replaced; one given to the constructor is kept.
        if (principal == null)
            principal = broker.getPrincipal();
    }

    /**
     * Shares the socket of another connection.
     */
    protected void shareDelegate(Connection conn)
    {
        // Shares the socket, channel table and registry, but not the channel number.
        parent = conn;
        connectionContext = conn.connectionContext;
        brethren = conn.brethren;
        registry = conn.registry;
    }

    /**
     * Asks the broker, with an openChannel request on the parent channel,
     * for a channel for this application id. The reply gives the channel
     * number and its security context, and for a durable subscriber its
     * subscriptions.
     */
    private void openChannel(Connection parent, long parentId, boolean recovery)
        throws EGeneralException
    {
        if (parent == null)
            throw new EParameterIsNull("parent");
        if (unusable)
            throw new EUnusableConnection();
        // A recovery may reopen a channel that still counts as connected.
        if (connected && !recovery)
            throw new EAlreadyConnected();
        if (!parent.isConnected())
            throw new ENotConnected();
        this.parent = parent;
        if (principal == null)
            principal = parent.getPrincipal();
        // Copied so that the getters answer for the channel as for the parent.
        brokerURL = parent.brokerURL;
        localURL = parent.localURL;
        prefix = parent.prefix;
        host = parent.host;
        port = parent.port;
        routingNodeName = parent.routingNodeName;
        brokerSessionVer = parent.brokerSessionVer;
        socketId = parent.socketId;
        faultTolerance = parent.faultTolerance;
        recovering = recovery;

        // Request: [UTF appId][long parentId][boolean recovery], then [int old channel] on
        // recovery.
        Message request = new Message(parent.getAdminPrefix() + ".openChannel");
        Vector durables = new Vector();
        int ch;
        ClientSecurityContext secCtx;
        try
        {
            request.writeUTF(applicationId);
            request.writeLong(parentId);
            request.writeBoolean(recovery);
            if (recovery)
                request.writeInt(channel);
            // The request goes through the parent's internal session, which must exist, so the
            // parent must have completed its post connect operations.
            Message reply = parent.getInternalSession().request(request, -1, null);
            // A refusal carries [UTF reason][int code]. The reason becomes the exception text, and
            // the broker version is passed as 0.
            if (!reply.readBoolean())
            {
                String reason = reply.readUTF();
                throw connectFailure(reply.readInt(), 0, reason);
            }
            // Success carries [int channel], the security context and, for a durable application
            // id, [int n] followed by n entries of [UTF subject][UTF selector][boolean atBroker].
            ch = reply.readInt();
            secCtx = ClientSecurityContext.getClientSecurityContext(reply, (short) -1);
            if (applicationId.startsWith(SessionConfig.JMS_DURABLE_APPID_PREFIX))
            {
                for (int n = reply.readInt(); n > 0; n--)
                {
                    Subscription s = new Subscription(this, reply.readUTF(), null, false, null, null);
                    String selector = reply.readUTF();
                    // An empty selector means no selector.
                    s.setMessageSelector(selector.length() > 0 ? selector : null);
                    s.setSelectorAtBroker(reply.readBoolean());
                    durables.addElement(s);
                }
            }
        }
        catch (EGeneralException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(ErrorCodes.ERROR_ID_ENetworkFailure, e.toString());
        }

        // Shared state is taken only after a successful reply, so a refused open leaves the
        // connection as it was.
        connectionContext = parent.connectionContext;
        brethren = parent.brethren;
        registry = parent.registry;
        // The broker may give a recovered channel a new number. The old slot is freed only if it
        // still holds this.
        if (recovery && ch != channel && brethren.elementAt(channel) == this)
            brethren.setElementAt(null, channel);
        channel = ch;
        setSecurity(secCtx);
        connectionInfo.dropped = false;
        // Registered in the table before the listener is told, and security is set up for the new
        // number.
        brethren.setElementAt(this, ch);
        connectionContext.notifyNewChannel(this, ch);
        connectionContext.getClientListener().setupSecurity(secCtx, ch);
        connected = true;
        performPostConnectOperations(recovery);

        // a durable's subscriptions are held by the broker; they count as
        // unused here, so cancel() unsubscribes them
        synchronized (subscriptionLock)
        {
            for (int i = 0; i < durables.size(); i++)
            {
                Subscription s = (Subscription) durables.elementAt(i);
                // A subscription already held here for the subject is kept, and the broker's copy
                // is discarded.
                if (!subscriptions.containsKey(s.getSubjectName()))
                {
                    s.decrementCount();
                    subscriptions.put(s.getSubjectName(), s);
                }
            }
        }
    }

    // ==================================================================
    // Disconnect and drops

    /**
     * Closes the channel: the broker is told and its reply awaited; on
     * channel 0 the other channels are cleaned up and the socket is closed.
     *
     * @param logoff whether the client logs off; the broker treats both alike
     */
    public void disconnect(boolean logoff)
        throws ENotConnected, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        if (!connected)
            throw new ENotConnected();
        // Cleared first, so the socket closing below is not taken for a drop (notifySocketFailure
        // returns without a handler).
        dropHandler = null;
        ClientSender sender = getClientSender();
        // The other channels are cleaned up before channel 0 tells the broker and closes the
        // socket.
        if (channel == 0)
            closeChannels();
        // The request is sent while holding the lock that handlePingReply needs, so the reply
        // cannot set the flag before the wait starts.
        synchronized (disconnectLock)
        {
            disconnectReplied = false;
            sender.send(MgramFactory.getMgramFactory().buildDisconnectRequest(channel, false));
            // DISCONNECT_TIMEOUT is in seconds, scaled here to milliseconds.
            long deadline = System.currentTimeMillis() + SessionConfig.DISCONNECT_TIMEOUT * 1000L;
            try
            {
                long wait;
                // The wait ends on a reply, on the listener thread's death, or at the deadline.
                // The wait > 0 check keeps wait(0) from waiting forever.
                while (!disconnectReplied && connectionContext.getClientListener().isAlive()
                       && (wait = deadline - System.currentTimeMillis()) > 0)
                    disconnectLock.wait(wait);
            }
            catch (InterruptedException e)
            {
                // connected stays true when interrupted.
                throw new EInterrupted();
            }
        }
        // Cleared whether or not the broker replied.
        connected = false;
        if (channel == 0)
        {
            // The sender is stopped before the socket is closed. A close failure is ignored.
            sender.requestKill();
            sender.kill(true, 0);
            try
            {
                connectionContext.getSocket().close();
            }
            catch (IOException e)
            {
            }
        }
        else
        {
            // Only this channel's traffic stops on the shared sender; the socket stays open.
            sender.kill(true, channel);
            connectionContext.notifyChannelClosed(channel);
            // The slot is freed only if it still holds this.
            if (brethren.elementAt(channel) == this)
                brethren.setElementAt(null, channel);
        }
        // Whatever is still waiting fails with -5, not connected.
        terminateSyncOps(-5, true);
    }

    /**
     * Cleans up the other channels of channel 0's socket.
     */
    private void closeChannels()
    {
        // A snapshot is taken because cleanUp clears slots of the shared table. Slot 0 is skipped.
        AutoVec all = cloneBrethren();
        for (int i = 1; i < all.size(); i++)
        {
            Connection c = (Connection) all.elementAt(i);
            if (c != null && c != this)
                c.cleanUp();
        }
    }

    /**
     * Called by the listener when the broker replied to a disconnect request.
     */
    public void handlePingReply()
    {
        synchronized (disconnectLock)
        {
            disconnectReplied = true;
            disconnectLock.notifyAll();
        }
    }

    /**
     * Tears the channel down locally, without waiting for the broker. A
     * channel still tells the broker it is closed; channel 0 closes the
     * socket. The connection cannot be used afterwards.
     */
    public synchronized void cleanUp()
    {
        dropHandler = null;
        // Read before clearing; it decides below whether the broker is told.
        boolean wasConnected = connected;
        connected = false;
        unusable = true;
        // outage is cleared with a notifyAll so that sends blocked in awaitSocket wake up.
        synchronized (connectLock)
        {
            outage = false;
            connectLock.notifyAll();
        }
        ConnectionContext ctx = connectionContext;
        if (ctx != null)
        {
            ClientSender sender = ctx.getClientSender();
            // Channel 0 asks the sender to stop, cleans up the channels, then kills the sender and
            // closes the socket. Any close failure is ignored.
            if (channel == 0)
            {
                sender.requestKill();
                closeChannels();
                sender.kill(false, 0);
                try
                {
                    ctx.getSocket().close();
                }
                catch (Exception e)
                {
                }
            }
            else if (brethren.elementAt(channel) == this)
            {
                // the broker is told on channel 0's queue, which outlives this channel's
                Connection primary = (Connection) brethren.elementAt(0);
                // The broker is not told if the channel never connected or the socket already
                // dropped. A failover interruption of the request is ignored.
                if (wasConnected && !socketDropped && primary != null)
                {
                    try
                    {
                        primary.connectionInfo.send(MgramFactory.getMgramFactory().buildDisconnectRequest(channel, false));
                    }
                    catch (EInterruptedByFailover e)
                    {
                    }
                }
                // A second cleanUp, or a slot already taken over, skips this branch.
                sender.kill(false, channel);
                ctx.notifyChannelClosed(channel);
                brethren.setElementAt(null, channel);
            }
        }
        // Runs in every branch, even when there was never a context.
        terminateSyncOps(-5, true);
    }

    /**
     * Called by the listener when the socket is gone.
     */
    public void closeWithError(int code, int info, ISocket socket)
    {
        notifySocketFailure(code, info, socket);
    }

    /**
     * Called by the sender or listener when the socket is gone: runs the
     * drop handler chain (once per drop; DefaultDropHandler ignores repeats).
     */
    public void notifySocketFailure(int code, int info, ISocket socket)
    {
        // Read before the lock; disconnect and cleanUp set it to null.
        SocketDropHandler handler = dropHandler;
        synchronized (connectLock)
        {
            // A drop counts only while a drop handler is installed, on the current socket, after a
            // successful handshake. Stale sockets and failed handshakes are ignored.
            if (handler == null || socket != getSocket() || connectStatus != 0)
                return;
            socketDropped = true;
            // For a fault tolerant connection, sends on every channel now block in awaitSocket
            // until a handshake succeeds or cleanUp runs.
            if (isFaultTolerant())
                recovering = outage = true;
        }
        // Each channel marks its last tracking number. resolveJobs later fails requests at or
        // below the mark with -5.
        for (Enumeration e = cloneBrethren().elements(); e.hasMoreElements();)
        {
            Connection c = (Connection) e.nextElement();
            if (c != null)
                c.doubtMark = c.lastTrackingNum;
        }
        // The handler runs outside connectLock, so it can reconnect, which waits on that lock.
        handler.socketDropped(code, info, socket);
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * @return true if this channel and the channels it was opened on are connected
     */
    public boolean hierarchicallyConnected()
    {
        // Checks every parent up the chain; a channel opened on a dropped parent counts as
        // unconnected.
        return connected && (parent == null || parent.hierarchicallyConnected());
    }

    public boolean isUnusable()
    {
        return unusable;
    }

    /**
     * @return true if publications in flight are lost with the socket (no fault tolerance)
     */
    public boolean isUnrecoverable()
    {
        return !isFaultTolerant();
    }

    /**
     * The channel is connected again (after a failover).
     */
    public void setConnected()
    {
        // outage is left alone here; only connectSuccess and cleanUp clear it.
        connected = true;
        recovering = false;
        socketDropped = false;
        connectionInfo.dropped = false;
    }

    public void setUnconnected()
    {
        connected = false;
    }

    public void setDropReason(int reason)
    {
        dropReason = reason;
    }

    /**
     * The socket dropped for good: the waiting jobs fail and the handlers
     * get a $SYS.client.brokerConnectionDropped message
     * ([byte reason][int state][UTF text]).
     */
    public void notifyDropped(int state, int reason)
    {
        // An integrity failure (-3) is passed on as it is; every other reason fails the jobs as
        // not connected (-5).
        terminateSyncOps(reason == -3 ? -3 : -5, true);
        try
        {
            Message m = new Message(SessionConfig.getClientPrefix() + "brokerConnectionDropped");
            m.writeByte(reason);
            m.writeInt(state);
            m.writeUTF(SessionConfig.CONNECT_DROPPED);
            Envelope env = new Envelope(m);
            env.syncEnvelopeData();
            // Dispatched locally to this connection's handlers; nothing goes to the broker.
            dispatchLocalEnvelope(env);
        }
        catch (IOException e)
        {
            // On an IOException the handlers get no drop message; the trace is printed only in
            // debug mode.
            if (SessionConfig.DEBUG)
                e.printStackTrace();
        }
    }

    // ==================================================================
    // Socket, sender, listener, channel

    public ISocket getSocket()
    {
        ConnectionContext ctx = connectionContext;
        return (ctx == null) ? null : ctx.getSocket();
    }

    public ClientSender getClientSender()
    {
        // Requires a context, which connect or openChannel sets.
        return connectionContext.getClientSender();
    }

    public Sender getSender()
    {
        return getClientSender();
    }

    public ConnectionInfo getConnectionInfo()
    {
        return connectionInfo;
    }

    public EnvelopeDispatcher getEnvelopeDispatcher()
    {
        return ackSink;
    }

    public EnvelopeDispatcher getDispatcher()
    {
        return ackSink;
    }

    public int getChannel()
    {
        return channel;
    }

    void resetChannel(int channel)
    {
        this.channel = channel;
    }

    public AutoVec getBrethren()
    {
        return brethren;
    }

    public AutoVec cloneBrethren()
    {
        // A snapshot for iteration while channels open and close.
        return (AutoVec) brethren.clone();
    }

    public synchronized void setPingInterval(long pingInterval)
    {
        this.pingInterval = pingInterval;
        // Only channel 0 pings, and only while connected. Otherwise the value is applied by the
        // next post connect operations.
        if (connected && channel == 0)
            getClientSender().setPingInterval(pingInterval);
    }

    public long getMonitorInterval()
    {
        return monitorInterval;
    }

    /**
     * @param monitorInterval milliseconds between flushes of the JMS
     *        sessions' held acks, 0 for none
     */
    public void setMonitorInterval(int monitorInterval)
    {
        this.monitorInterval = monitorInterval;
    }

    public void setSocketId(long socketId)
    {
        this.socketId = socketId;
        // Requires a context; the id is also written to the shared context.
        connectionContext.setSocketId(socketId);
    }

    public long getSocketId()
    {
        return socketId;
    }

    /**
     * The name of the routing node of the broker, from its connect reply.
     */
    void setRoutingNodeName(String routingNodeName)
    {
        this.routingNodeName = routingNodeName;
    }

    public String getRoutingNodeName()
    {
        return routingNodeName;
    }

    // ==================================================================
    // Incoming mgrams (called by the listener)

    /**
     * An ack, queue ack or nack of a guaranteed mgram sent on this channel.
     * An ack releases the mgram and completes the publication waiting for
     * it (status 0, or the error id the broker acked with); a nack queues
     * the mgram again.
     */
    public void handleDataMgram(IMgram mgram)
    {
        IAckHandle ack = mgram.getAckHandle();
        long id = ack.getTrackingNumber();
        // A nack (type 20) queues the mgram again and leaves the job registered for a later ack.
        if (mgram.getType() == 20)
        {
            getClientSender().nack(id, mgram);
            return;
        }
        getClientSender().ack(id, mgram);
        // The job gets the ack's error code as its status.
        terminateJob(id, ack.getErr());
    }

    /**
     * A convert mgram (types 5, 16, 22): they concern the broker's own
     * bookkeeping and need nothing from this client.
     */
    public void handleAckMgram()
    {
    }

    /**
     * A transaction reply: [short status][int reqId][int newTxnId]. It goes
     * to the waiter registered under reqId.
     */
    public void handleReplyMgram(IMgram mgram)
    {
        // reqId sits after the 2-byte status and is read unsigned, to match the key addRequest
        // stored. The int -1 becomes 4294967295.
        long reqId = ArrayUtil.readInt(mgram.getRawBody(), 2) & 0xffffffffL;
        Job job = removeJob(reqId);
        if (job instanceof ResponseWaiter)
            ((ResponseWaiter) job).setReply(mgram);
    }

    /**
     * The broker resumes a blocked destination.
     */
    public void handleRequestMgram(IMgram mgram) throws EMgramFormatError
    {
        getClientSender().onResumeBegin(mgram);
    }

    /**
     * The resume of a blocked destination is complete.
     */
    public void handleOtherReply(IMgram mgram) throws EMgramFormatError
    {
        getClientSender().onResumeComplete(mgram);
    }

    /**
     * The broker blocks a destination.
     */
    public void handleType18(IMgram mgram) throws EMgramFormatError
    {
        getClientSender().onBlock(mgram);
    }

    /**
     * An in-doubt resolution mgram. This client resolves doubt through
     * requests and replies (RequestReplyIDRTransport), so it is dropped.
     */
    public void handleType23(IMgram mgram)
    {
    }

    /**
     * The broker sets the lowest priority this channel may send.
     */
    public void flowControlMgramReceived(IMgram mgram)
    {
        // Applies to this channel only, on the sender shared with the other channels.
        getClientSender().setMinSendPriority(mgram.getFlowControlHandle().getMinPriority(), channel);
    }

    /**
     * A reply envelope goes to the job waiting under its reply tracking number.
     */
    protected void handleReplyEnvelope(Envelope reply) throws ENoTrackingNum
    {
        // Masked to unsigned to match the keys stored by addRequest.
        long id = reply.getReplyTracking() & 0xffffffffL;
        Job job = getJob(id);
        // A ResponseWaiter takes one reply and is removed. A Solicitation stays registered and
        // receives every reply.
        if (job instanceof ResponseWaiter)
            removeJob(id);
        if (job != null)
            handleEnvelopeForJob(job, reply);
    }

    protected void handleEnvelopeForJob(Job job, Envelope env) throws ENoTrackingNum
    {
        if (job instanceof ResponseWaiter)
            ((ResponseWaiter) job).setEnvelope(env);
        else if (job instanceof Solicitation)
            ((Solicitation) job).deliver(env);
    }

    protected void dispatchLocalEnvelope(Envelope env)
    {
        ackSink.dispatchLocalEnv(env);
    }

    // ==================================================================
    // Sessions

    public void registerSession(Session session)
    {
        sessions.addElement(session);
    }

    public void unregisterSession(Session session)
    {
        sessions.removeElement(session);
    }

    public Session getDefaultSession()
    {
        return defaultSession;
    }

    public Session getInternalSession()
    {
        return internalSession;
    }

    // ==================================================================
    // Subscriptions and subject binding

    public Object subscriptionLock()
    {
        return subscriptionLock;
    }

    public Object getLock()
    {
        return subscriptionLock;
    }

    /**
     * @return the subscription to the subject, created if there is none,
     *         else counted once more
     */
    public Subscription getOrCreateSubscription(String subject)
    {
        synchronized (subscriptionLock)
        {
            // The first caller creates the subscription; each later caller adds one to its count.
            Subscription s = (Subscription) subscriptions.get(subject);
            if (s == null)
            {
                s = new Subscription(this, subject);
                subscriptions.put(subject, s);
            }
            else
                s.incrementCount();
            return s;
        }
    }

    /**
     * @return the subscriptions whose subject the pattern covers
     */
    public Subscription[] getSubscriptions(String pattern)
        throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        Vector found = new Vector();
        synchronized (subscriptionLock)
        {
            for (Enumeration e = subscriptions.elements(); e.hasMoreElements();)
            {
                Subscription s = (Subscription) e.nextElement();
                String subject = s.getSubjectName();
                // Exact subjects and subjects covered by the pattern both match. The result is a
                // snapshot, and is empty when nothing matches.
                if (subject.equals(pattern) || SubjectUtil.isSubset(subject, pattern))
                    found.addElement(s);
            }
        }
        Subscription[] result = new Subscription[found.size()];
        found.copyInto(result);
        return result;
    }

    void removeSubscription(String subject)
    {
        subscriptions.remove(subject);
    }

    Subscription findSubscription(String subject)
    {
        return (Subscription) subscriptions.get(subject);
    }

    public Hashtable getLocalSubscriptionTable()
    {
        return subscriptions;
    }

    public SubjectTree getSubjectTree()
    {
        return subjectTree;
    }

    /**
     * Binds a handler entry to a subject expression.
     *
     * @exception EInvalidSubjectSyntax if the subject is empty or has a '#' level
     *            other than the first or the last
     */
    public void bindSubject(String subject, HandlerEntry entry)
        throws EInvalidSubjectSyntax, EGeneralException
    {
        if (subject == null || subject.length() == 0)
            throw new EInvalidSubjectSyntax(String.valueOf(subject));
        // Entries 1 to length-2 are the inner levels; -1 there refuses the subject, as in "a.#.b",
        // while "#.a" and "a.#" pass.
        int[] v = SubjectUtil.computeMatchVector(subject, true);
        for (int i = 1; i < v.length - 1; i++)
            if (v[i] == -1)
                throw new EInvalidSubjectSyntax(subject);
        subjectSpace.put(subject, entry);
    }

    public void unbindSubject(String subject, HandlerEntry entry)
    {
        subjectSpace.removeSubjectObject(subject, entry);
    }

    /**
     * Attaches a handler to this connection (once).
     */
    public void addMessageHandler(MessageHandler handler)
        throws EParameterIsNull, EUnusableConnection, EGeneralException
    {
        if (handler == null)
            throw new EParameterIsNull("handler");
        if (unusable)
            throw new EUnusableConnection();
        synchronized (messageHandlers)
        {
            // The check and the add hold the same lock, so a handler is attached only once.
            // attachConnection runs before the handler is listed.
            if (messageHandlers.contains(handler))
                return;
            handler.attachConnection(this);
            messageHandlers.addElement(handler);
        }
    }

    public void removeMessageHandler(MessageHandler handler) throws EGeneralException
    {
        messageHandlers.removeElement(handler);
        handler.detachConnection();
    }

    // ==================================================================
    // Sending

    /**
     * Queues an mgram built for this channel.
     */
    public void send(IMgram mgram) throws ENetworkFailure
    {
        // A send first waits out a socket replacement, then checks connected.
        awaitSocket();
        if (!connected)
            throw new ENetworkFailure(ErrorCodes.ERROR_ID_ENetworkFailure, SessionConfig.CONNECT_DROPPED);
        try
        {
            connectionInfo.send(mgram);
        }
        catch (EInterruptedByFailover e)
        {
            // An interruption by failover is reported as a dropped connection.
            throw new ENetworkFailure(ErrorCodes.ERROR_ID_ENetworkFailure, SessionConfig.CONNECT_DROPPED);
        }
    }

    /**
     * Sends an envelope; waits as long as flow control holds its priority back.
     *
     * @exception EFlowControlException if flow control holds it back and is disabled
     */
    public void send(Envelope env) throws ENetworkFailure, EInterrupted, EFlowControlException
    {
        try
        {
            // A timeout of 0 waits without limit, so an ETimeout here is unexpected and is raised
            // as an assertion failure.
            send(env, 0L);
        }
        catch (ETimeout e)
        {
            throw new EAssertFailure(e);
        }
    }

    /**
     * Sends an envelope; waits at most timeout milliseconds while flow
     * control holds its priority back.
     */
    public void send(Envelope env, long timeout)
        throws ENetworkFailure, ETimeout, EInterrupted, EFlowControlException
    {
        awaitSocket();
        // Envelopes need the whole parent chain connected; plain mgrams check only this channel.
        if (!hierarchicallyConnected())
            throw new ENetworkFailure(ErrorCodes.ERROR_ID_ENetworkFailure, SessionConfig.CONNECT_DROPPED);
        try
        {
            // Protection is applied before the mgram, and with it its priority, is taken for flow
            // control.
            env.syncAll(this, getClientSender().getMessageProtection());
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(ErrorCodes.ERROR_ID_ENetworkFailure, e.toString());
        }
        IMgram mgram = env.getMgram();
        // Waits while flow control holds back this priority. When flow control is disabled, it
        // raises EFlowControlException instead of waiting.
        connectionInfo.waitToEnqueue(mgram.getPriority(), timeout, flowControlDisabled);
        try
        {
            connectionInfo.send(mgram, env.isAsyncDelivery());
        }
        catch (EInterruptedByFailover e)
        {
            throw new ENetworkFailure(ErrorCodes.ERROR_ID_ENetworkFailure, SessionConfig.CONNECT_DROPPED);
        }
    }

    /**
     * While the socket of a fault tolerant connection is replaced, a send waits for the new
     * socket's handshake, or until the drop handler gives up.
     */
    private void awaitSocket() throws ENetworkFailure
    {
        // Every channel waits on channel 0's lock and outage flag, because they share its socket.
        // With no channel 0 in the table there is nothing to wait for.
        Connection primary = (Connection) brethren.elementAt(0);
        if (primary == null)
            return;
        synchronized (primary.connectLock)
        {
            try
            {
                // The loop guards against spurious wakeups; connectSuccess and cleanUp clear
                // outage and notify.
                while (primary.outage)
                    primary.connectLock.wait();
            }
            catch (InterruptedException e)
            {
                throw new ENetworkFailure(ErrorCodes.ERROR_ID_ENetworkFailure, SessionConfig.CONNECT_DROPPED);
            }
        }
    }

    // ==================================================================
    // Jobs and requests

    /**
     * @return the next tracking number of this channel (publications,
     *         pings and request ids share them)
     */
    public synchronized long genPubTrackingNum()
    {
        // Publications, pings and request ids share this sequence, so an ack, reply or ping answer
        // matches exactly one job.
        return ++lastTrackingNum;
    }

    public void addJob(long trackingNum, Job job)
    {
        // A second job under the same number replaces the first.
        jobs.put(new Long(trackingNum), job);
    }

    public Job getJob(long trackingNum)
    {
        return (Job) jobs.get(new Long(trackingNum));
    }

    public Job removeJob(long trackingNum)
    {
        return (Job) jobs.remove(new Long(trackingNum));
    }

    /**
     * @return the job, if it is of the expected class, else null
     */
    Object getJobObject(long trackingNum, Class expectedClass)
    {
        Job job = getJob(trackingNum);
        return expectedClass.isInstance(job) ? job : null;
    }

    /**
     * Ends a job with the given status.
     */
    public void terminateJob(long trackingNum, int status)
    {
        Job job = removeJob(trackingNum);
        if (job != null)
            job.setStatus(status);
    }

    /**
     * Registers a job waiting for a reply.
     *
     * @return the request id, which the reply tracking number carries
     */
    public int addRequest(Job job)
    {
        // Truncated to int and keyed unsigned. Tracking 4294967295 gives id -1 and key 4294967295,
        // and 4294967297 gives id 1 and key 1.
        int id = (int) genPubTrackingNum();
        addJob(id & 0xffffffffL, job);
        return id;
    }

    public Solicitation createSolicitation(Envelope env, MessageHandler handler)
    {
        Solicitation s = new Solicitation(this, env, handler);
        // The solicitation is registered before it is returned, so a reply cannot arrive
        // unmatched.
        s.setTracking(addRequest(s));
        return s;
    }

    public synchronized Solicitation[] getSolicitations()
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        Vector found = new Vector();
        for (Enumeration e = jobs.elements(); e.hasMoreElements();)
        {
            Object job = e.nextElement();
            if (job instanceof Solicitation)
                found.addElement(job);
        }
        Solicitation[] result = new Solicitation[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * @return the solicitation the envelope replies to, or null
     */
    public Solicitation getSolicitation(Envelope env)
    {
        try
        {
            return (Solicitation) getJobObject(env.getReplyTracking() & 0xffffffffL, Solicitation.class);
        }
        catch (ENoTrackingNum e)
        {
            return null;
        }
    }

    /**
     * After a failover every pending job resolves itself; a publication whose
     * mgram is no longer kept for resending is done, and a request sent before
     * the drop fails as not connected (-5).
     */
    public void resolveJobs()
    {
        // The keys are copied first because terminateJob removes entries during the loop.
        Vector ids = new Vector(jobs.keySet());
        for (int i = 0; i < ids.size(); i++)
        {
            long id = ((Long) ids.elementAt(i)).longValue();
            Job job = getJob(id);
            // A publication whose mgram is no longer pending is done with 0. A request at or below
            // doubtMark fails with -5. Any other job resolves itself.
            if (job instanceof Publication && !connectionInfo.isPending(id))
                terminateJob(id, 0);
            else if (job instanceof ResponseWaiter && id <= doubtMark)
                terminateJob(id, -5);
            else if (job != null)
                job.resolve();
        }
    }

    /**
     * Fails the jobs waiting on this channel with the status (-5: not connected).
     *
     * @param all true for every job, false for the requests only (the
     *        publications of a fault tolerant connection are confirmed after
     *        the failover)
     */
    public void terminateSyncOps(int status, boolean all)
    {
        Vector ids = new Vector();
        // The keys are copied first because jobs are removed in the loop.
        for (Enumeration e = jobs.keys(); e.hasMoreElements();)
            ids.addElement(e.nextElement());
        for (int i = 0; i < ids.size(); i++)
        {
            Long id = (Long) ids.elementAt(i);
            Job job = (Job) jobs.get(id);
            // With all false, the publications stay registered and only the requests fail.
            if (job != null && (all || job instanceof ResponseWaiter))
            {
                jobs.remove(id);
                job.setStatus(status);
            }
        }
    }

    // ==================================================================
    // Acks

    /**
     * Acks a guaranteed message received on this channel.
     *
     * @param isQueue true for a queue ack (type 14), else an ack (type 3)
     * @param chanAndExcp the error code the ack carries (0)
     */
    public void sendAck(long guar, boolean isQueue, int chanAndExcp)
    {
        // Sent without waiting, without a receiver id (-1) and without a sequence. It is skipped
        // before the first connect.
        sendMgram(buildAck(guar, isQueue, -1, chanAndExcp, 0, false));
        // Every channel on the socket forgets the message, since a queue message may be recorded
        // on another channel.
        forgetReceived(guar);
    }

    /**
     * The received message is acked: the channel it came on (queue messages
     * are acked on the session's channel) no longer records it.
     */
    private void forgetReceived(long guar)
    {
        AutoVec all = brethren;
        for (int i = 0; i < all.size(); i++)
        {
            Connection c = (Connection) all.elementAt(i);
            if (c != null)
            {
                c.connectionInfo.removeQMsgPendingAck(guar);
                c.connectionInfo.removeMsgPendingAck(guar);
            }
        }
    }

    /**
     * The ack of a message the user acknowledged explicitly; the broker
     * takes it as any other ack.
     */
    public void sendExplicitAck(long guar)
    {
        sendAck(guar, false, 0);
    }

    /**
     * Acks a message outside a transaction, at once.
     *
     * @param receiverId the client id of the receiver the message was delivered to
     */
    public void acknowledgeDirect(long guar, boolean isQueue, int txnId, long receiverId)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        send(buildTxnAck(guar, isQueue, txnId, receiverId));
        forgetReceived(guar);
    }

    /**
     * Acks a message in a transaction and waits until the broker has it.
     */
    public void acknowledgeQueued(long guar, boolean isQueue, int txnId, long receiverId)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        acknowledgeDirect(guar, isQueue, txnId, receiverId);
        syncPoint();
    }

    /**
     * Acks a message in a transaction without waiting; with a monitor
     * interval the ack is held until the next flush (or the next send).
     */
    public void acknowledgeQueuedAsync(long guar, boolean isQueue, int txnId, long receiverId)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        // Held only while connected with a monitor interval; otherwise it is sent at once.
        if (monitorInterval > 0 && connected)
            connectionInfo.deferAck(buildTxnAck(guar, isQueue, txnId, receiverId));
        else
            send(buildTxnAck(guar, isQueue, txnId, receiverId));
        // Forgotten at once, even while the ack is still held.
        forgetReceived(guar);
    }

    private IMgram buildTxnAck(long guar, boolean isQueue, int txnId, long receiverId)
    {
        IMgram ack = buildAck(guar, isQueue, receiverId, 0, 0, false);
        // A txnId of 0 means no transaction.
        if (txnId != 0)
            ack.setTxn(txnId);
        return ack;
    }

    /**
     * An ack (type 3) or queue ack (type 14) for this channel.
     *
     * @param seq the ack's sequence number (its [long] after the client id), if withSeq
     */
    private IMgram buildAck(long guar, boolean isQueue, long cid, int err, long seq, boolean withSeq)
    {
        MgramFactory f = MgramFactory.getMgramFactory();
        // The error code is narrowed to a short.
        return isQueue ? f.buildQAck(guar, cid, (short) err, false, seq, withSeq, 0, channel)
                       : f.buildAck(guar, cid, (short) err, false, seq, withSeq, 0, channel);
    }

    /**
     * Waits until the broker has processed everything sent on this channel
     * so far: a ping answered in order.
     */
    private void syncPoint() throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        // The ping's 8-byte payload carries the cookie. join waits until the job gets a status,
        // which terminateSyncOps also sets on a disconnect or drop.
        long cookie = genPubTrackingNum();
        Publication ping = new Publication(this, null);
        addJob(cookie, ping);
        byte[] payload = new byte[8];
        ArrayUtil.writeLong(payload, 0, cookie);
        send(MgramFactory.getMgramFactory().buildPingRequest(payload, channel));
        ping.join();
    }

    private void sendMgram(IMgram mgram)
    {
        // Skipped before the first connect, when there is no context.
        if (connectionContext != null)
            getClientSender().send(mgram);
    }

    void sendAckMessage(long seq)
    {
        sendAck(seq, false, 0);
    }

    void sendAckWithSequence(long seq, boolean isQueue, int chanAndExcp, long ordSeqNum)
    {
        sendMgram(buildAck(seq, isQueue, -1, chanAndExcp, ordSeqNum, true));
    }

    void sendQueueAck(long seq, boolean isQueue, int chanAndExcp, long ackAckNum)
    {
        sendMgram(buildAck(seq, true, -1, chanAndExcp, ackAckNum, true));
    }

    void sendSynchronousAck(long seq, boolean isQueue, int chanAndExcp)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        send(buildAck(seq, isQueue, -1, chanAndExcp, 0, false));
        syncPoint();
    }

    void sendSynchronousQueueAck(long trackingNumber, boolean isQueue, int chanAndExcp)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        send(buildAck(trackingNumber, true, -1, chanAndExcp, 0, false));
        syncPoint();
    }

    void sendSynchronousQueueAckExtended(long trackingNumber, boolean isRoutable,
                                         int chanAndExcp, long ackAckNum)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        send(buildAck(trackingNumber, true, -1, chanAndExcp, ackAckNum, true));
        syncPoint();
    }

    /**
     * Tells the broker the lowest priority it may deliver on this channel.
     */
    void sendFlowControlMessage(int slots)
    {
        // The value is narrowed to a byte.
        sendMgram(MgramFactory.getMgramFactory().buildFlowControlMgram((byte) slots, channel));
    }

    /**
     * Tells the broker a message failed its integrity check (error -3).
     */
    void sendIntegrityFailure(long trackingNumber)
    {
        // The tracking number is narrowed to an int.
        sendMgram(MgramFactory.getMgramFactory().buildErrorMgram(-3, (int) trackingNumber, null, channel));
    }

    // ==================================================================
    // Delivery and flow control

    /**
     * Delivery is gated by the JMS layer; the connection keeps the state
     * (restored after a failover).
     */
    public void startDelivery()
        throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        if (unusable)
            throw new EUnusableConnection();
        deliveryStarted = true;
    }

    public void stopDelivery()
        throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        if (unusable)
            throw new EUnusableConnection();
        deliveryStarted = false;
    }

    public boolean getDeliveryStarted()
    {
        return deliveryStarted;
    }

    /**
     * Called by the dispatcher's limiter: the broker is told to hold back
     * deliveries below this priority until the received messages are handled.
     */
    public void setMinEnqueuePriority(int priority)
    {
        // Only a change is sent. While disconnected it is stored but never sent.
        if (priority != minEnqueuePriority)
        {
            minEnqueuePriority = priority;
            if (connected)
                sendFlowControlMessage(priority);
        }
    }

    public void setReceiveLimit(long limit)
    {
        receiveLimit = limit;
    }

    public void setFlowControlDisabled(boolean value)
    {
        flowControlDisabled = value;
    }

    public boolean isFlowControlDisabled()
    {
        return flowControlDisabled;
    }

    // ==================================================================
    // Fault tolerance and load balancing

    public void setEnableFaultTolerance(boolean value)
    {
        faultTolerance = value;
    }

    boolean isFaultToleranceEnabled()
    {
        return faultTolerance;
    }

    public boolean isFailoverEnabled()
    {
        return faultTolerance;
    }

    public boolean isFaultTolerant()
    {
        return faultTolerance;
    }

    public void setEnableLoadBalancing(boolean value)
    {
        loadBalancing = value;
    }

    boolean isLoadBalancingEnabled()
    {
        return loadBalancing;
    }

    /**
     * @return true while the connection reconnects after a failover
     */
    public boolean inRecoveryState()
    {
        return recovering;
    }

    public void setFailoverReconnectTimeout(int timeout)
    {
        failoverReconnectTimeout = timeout;
    }

    /**
     * @return how long, in milliseconds, a dropped fault tolerant connection tries to reconnect
     */
    int getFailoverReconnectTimeout()
    {
        return failoverReconnectTimeout;
    }

    /**
     * @return the broker list of the connect, or null
     */
    String[] getBrokerList()
    {
        return brokerList;
    }

    public ConnectionFailoverStateManager getConnectionFailoverStateManager()
    {
        return failoverStateManager;
    }

    Reconnector getReconnector()
    {
        return reconnector;
    }

    public void setApplicationLevelResolver(IDoubtResolver resolver)
    {
        applicationLevelResolver = resolver;
    }

    public IDoubtResolver getApplicationLevelResolver()
    {
        return applicationLevelResolver;
    }

    ConnectionRegistry getConnectionRegistry()
    {
        return registry;
    }

    /**
     * @return the id a channel is registered under: its client id
     */
    static Object registrationIdOf(Connection connection)
    {
        return new Long(connection.getClientId());
    }

    // ==================================================================
    // Handshake options

    public void setDisableConnectException(boolean disableConnectException)
    {
        this.disableConnectException = disableConnectException;
    }

    public void setFollowRedirect(boolean followRedirect)
    {
        this.followRedirect = followRedirect;
    }

    public boolean getFollowRedirect()
    {
        return followRedirect;
    }

    /**
     * This client has no strict version mode: it takes any session version
     * it supports.
     */
    public boolean isStrictVersion()
    {
        return false;
    }

    /**
     * Failover redirects are always followed or reported (see getFollowRedirect).
     */
    public boolean isRedirectDisabled()
    {
        return false;
    }

    public void setClientData(ClientData clientData)
    {
        this.clientData = clientData;
    }

    public ClientData getClientData()
    {
        return clientData;
    }

    ClientData getDelegateClientData()
    {
        return clientData;
    }

    public static Connection getAdminConnection()
    {
        return adminConnection;
    }

    // ==================================================================
    // Security

    public ClientSecurityContext getSecurityContext()
    {
        return securityContext;
    }

    public Principal getPrincipal()
    {
        return principal;
    }

    /**
     * @return the principal as the credentials the handshake logs in with
     */
    public Credentials getCredentials()
    {
        // The principal must be a Credentials or the cast fails; a null principal gives null.
        return (Credentials) principal;
    }

    /**
     * @return true if the broker protects the messages of this connection
     */
    public boolean isSecure()
    {
        return securityContext != null && securityContext.isQopSecurityEnabled();
    }

    /**
     * @return the security attributes of a message to the subject: the
     *         cached protection, or a query for it if none is cached
     */
    public byte getInternalQop(int[] matchVector, String subject)
    {
        IQop qop = (qopCache != null) ? qopCache.find(matchVector, subject) : null;
        // With no cache, or no entry for the subject, the attributes ask for the protection
        // instead.
        if (qop == null)
            return SecurityLogic.getQueryAttribs();
        return SecurityLogic.getPubAttr((byte) qop.getProtection());
    }

    public ClientQopCache getQopCache()
    {
        return qopCache;
    }

    protected void createQopCache()
    {
        qopCache = new ClientQopCache();
    }

    public Certificate getPeerCertificate()
    {
        ISocket socket = getSocket();
        X509Certificate cert = (socket == null) ? null : socket.getPeerCertificate();
        // Each call makes a new wrapper. The result is null when there is no socket or no
        // certificate.
        return (cert == null) ? null : new Certificate(cert);
    }

    /**
     * @return the user id the broker knows this connection by
     */
    public String getEffectiveUid()
    {
        // Once connected, the broker's uid takes precedence over the principal's name.
        if (securityContext != null)
            return securityContext.getUid();
        return (principal == null) ? null : principal.getName();
    }

    // ==================================================================
    // Accessors

    public String getApplicationId()
    {
        return applicationId;
    }

    public String getAdminPrefix()
    {
        // Both parts can change at connect (see setSecurity), so the prefix is computed on each
        // call.
        return SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId());
    }

    public byte getBrokerSessionVer()
    {
        return brokerSessionVer;
    }

    public String getBrokerURL()
    {
        return brokerURL;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * @return the protocol of the broker URL (tcp, http)
     */
    public String getPrefix()
    {
        return prefix;
    }

    public long getClientId()
    {
        return clientId;
    }

    public byte[] getClientAddr()
    {
        return clientAddr;
    }

    public String getClientAddrSubject()
    {
        return clientAddrSubject;
    }

    public void setApplet(Applet applet)
    {
        this.applet = applet;
    }

    public boolean isAppletConnection()
    {
        return applet != null;
    }

    /**
     * @param props settings read by the sockets (HTTP tunnelling)
     */
    public void setProperties(Hashtable props)
    {
        // Each call replaces the settings with a copy; null gives an empty set.
        properties = new Properties();
        if (props != null)
            properties.putAll(props);
    }

    public Properties getProperties()
    {
        return properties;
    }

}
