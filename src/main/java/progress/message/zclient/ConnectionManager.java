package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;

//
// ConnectionManager
// 
// Keeps a broker connection and its tunnel connections connected on behalf
// of the application. A background thread periodically reconnects the broker
// and any tunnel that is not connected, and notifies the registered
// ConnectionListener of each connect and disconnect.
// 
public class ConnectionManager extends DebugThread {
    /**
     * Connect parameters kept so each reconnect pass repeats the last connect. Null means the
     * broker is not reconnected, as after requestDisconnect.
     */
    private String[] brokerHosts = null;

    private boolean forceConnect = false;

    private boolean useSecureTransport = false;

    int[] brokerPorts = null;

    ClientData clientInfo = null;

    // tunnel connections keyed by application id
    private Hashtable tunnelsByAppId = new Hashtable();

    /**
     * Connect timeouts per application id, using the same keys as tunnelsByAppId. A missing entry
     * means the tunnel is reconnected without a timeout.
     */
    private Hashtable tunnelConnectTimeouts = new Hashtable();

    private Hashtable tunnelRegistry = new Hashtable();

    /**
     * One listener per Connection. Setting another for the same Connection replaces it.
     */
    private Hashtable connectionListeners = new Hashtable();

    private Connection brokerConnection = null;

    /**
     * The default -1 is never reapplied after a reconnect. Only values above 0 are.
     */
    private long pingInterval = -1;

    private boolean reconnecting = false;

    /**
     * Pause before every pass of the reconnect loop, in milliseconds: 30 * 1000 is 30 seconds.
     */
    private long reconnectInterval = (30 * 1000);

    /**
     * 0 disables the timeout. Any other value is how many milliseconds the broker may stay down
     * after the last successful pass.
     */
    private long reconnectTimeout = 0;

    /**
     * This one Connection is reused for every connect and reconnect the manager makes.
     */
    public ConnectionManager(Connection brokerConnection) {
        super("ConnectionManager");
        this.brokerConnection = brokerConnection;
        this.brokerConnection.setDisableConnectException(true);
        this.brokerConnection.setFollowRedirect(true);
    }

    // Connects to the broker and starts the reconnect thread.
    public synchronized void requestConnect(String[] hosts, boolean forceRecon,
            boolean useSecTrans, int[] ports, ClientData data)
            throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
            ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
            EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker,
            EAnonymousConnectionDisallowed, EConnectionLimitExceeded,
            ENetworkFailure, EPasswordExpired, ESecurityPolicyViolation,
            ESecurityGeneralException, EBrokerRedirected, EGeneralException
    {
        // Stored so that each reconnect pass repeats this exact connect.
        brokerHosts = hosts;
        forceConnect = forceRecon;
        useSecureTransport = useSecTrans;
        brokerPorts = ports;
        clientInfo = data;

        brokerConnection.connect(brokerHosts, forceConnect,
                useSecureTransport, brokerPorts, clientInfo);
        // broker session version too old for this client
        if (brokerConnection.getBrokerSessionVer() < 23) {
        	// Thrown before the listener is notified and before the reconnect thread is started.
        	EBrokerVersionMismatch bvme = new EBrokerVersionMismatch
        	(prAccessor.getString("VERSION_MISMATCH"),brokerConnection.getBrokerSessionVer(),
        			25);
        	throw bvme;
        }

        ConnectionListener listener = (ConnectionListener) connectionListeners
                .get(brokerConnection);
        if (listener != null) {
            if (brokerConnection.isConnected())
                listener.connected(brokerConnection);
        }

        // Start the reconnect thread.
        startReconnectThread();
    }

    /**
     * The thread that runs the reconnect loop: this one at first, and a new one once that loop has
     * ended.
     */
    private Thread reconnectThread = this;

    /**
     * A Thread may be started only once, so a loop ended by stopReconnectThread runs again on a new
     * thread. The flag keeps a second request from starting one while the loop runs.
     */
    synchronized void startReconnectThread() {

        if (!reconnecting) {
            reconnecting = true;
            if (reconnectThread.getState() == Thread.State.TERMINATED)
                reconnectThread = new Thread(this, getName());
            if (!reconnectThread.isAlive())
                reconnectThread.start();
        }
    }

    public synchronized void stopReconnectThread() {

        // Cleared before the interrupt, so the loop sees false when woken from its sleep and
        // returns.
        reconnecting = false;
        try {
            reconnectThread.interrupt();
            // Waits at most one second. A loop blocked on this monitor can only leave after this
            // returns, through its reconnecting check.
            reconnectThread.join(1000);
        } catch (InterruptedException e) {
            // Ignore. Thread is shutting down.
        }
    }

    /*
     * Defines the ConnectionListener that is invoked when either the tunnels or
     * broker Connections connect or disconnect.
     */
    public synchronized void setConnectionListener(
            ConnectionListener connectionListener, Connection connection) {
        connectionListeners.put(connection, connectionListener);
    }

    /*
     * Requests this Connection to connect by way of a broker URL. Returns true
     * if the connection successfully connected, false otherwise.
     */
    public synchronized boolean requestConnect(String brokerURL)
            throws EAlreadyConnected, EUnusableConnection, EParameterIsNull,
            ECredentialInUse, EUnknownBrokerHost, EUserAlreadyConnected,
            EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker,
            EAnonymousConnectionDisallowed, EConnectionLimitExceeded,
            ENetworkFailure, EPasswordExpired, ESecurityPolicyViolation,
            ESecurityGeneralException, EBrokerRedirected, EGeneralException
    {

        boolean status = false;

        // A URL connect replaces the stored parameters. Reconnect passes then use this URL as the
        // only host, with default options.
        brokerHosts = new String[] { brokerURL };
        forceConnect = false;
        useSecureTransport = false;
        brokerPorts = null;
        clientInfo = null;

        status = brokerConnection.connect(brokerURL);

	// broker session version too old for this client - return mismatch
	if (status && (brokerConnection.getBrokerSessionVer() < 23)) {
        	// Checked only after a successful connect. A failed connect returns false instead.
        	EBrokerVersionMismatch bvme = new EBrokerVersionMismatch
        	(prAccessor.getString("VERSION_MISMATCH"),brokerConnection.getBrokerSessionVer(),
        			25);
        	throw bvme;
        }

        // notify the application of connect
        ConnectionListener listener = (ConnectionListener) connectionListeners
                .get(brokerConnection);
        if ((listener != null) && (status == true)) {
            listener.connected(brokerConnection);
        }

        // start the reconnect thread
        startReconnectThread();

        // return status
        return status;
    }

    /*
     * Requests a tunnel connection by defining the Connection to attach to
     * the broker connection. If the broker connection is connected, the
     * tunnel is connected now, otherwise the reconnect thread connects it
     * once the broker connection is made.
     * 
     * This requestTunnel is without tunnel connection timeout.
     */
    public synchronized void requestTunnel(Connection tunnelConnection)
            throws EAlreadyConnected, EAnonymousConnectionDisallowed,
            EConnectionLimitExceeded, EGeneralException, ENetworkFailure,
            ENoSubscribersFound, ESecurityPolicyViolation,
            EUserAlreadyConnected {

        // Attach the tunnel to the broker connection and put it on the
        // tunnel requested list.

        attachToBroker(tunnelConnection);
        // Drops a timeout left by an earlier timed request for the same application id, so this
        // tunnel reconnects without one.
        tunnelConnectTimeouts.remove(tunnelConnection.getApplicationId()); // Just in case

        // Keyed by application id. A second tunnel with the same id replaces the first, which is
        // then no longer reconnected.
        tunnelsByAppId.put(tunnelConnection.getApplicationId(),
                tunnelConnection);

        // Connect the tunnel connection with the default connection properties.
        // If the tunnel connection fails, then the
        // reconnectThread will attempt a reconnect.
        if (brokerConnection.isConnected()) {
            try {
                // Only a network failure is swallowed, and the loop retries the tunnel. Any other
                // failure propagates with the tunnel still registered.
                tunnelConnection.connect(brokerConnection);
            } catch (ENetworkFailure ne) {
                // Ignore connection exception - the requestTunnel is always for non-blocking
            }
        }

        // Inform the connectionListner of the connect.
        ConnectionListener listener = (ConnectionListener) connectionListeners
                .get(tunnelConnection);
        if ((listener != null) && tunnelConnection.isConnected()) {
            listener.connected(tunnelConnection);
        }
    }

    /*
     * Requests a tunnel connection by defining the Connection to attach to
     * the broker connection. The connectTimeout is used when the reconnect
     * thread connects the tunnel.
     */
    public synchronized void requestTunnel(Connection tunnelConnection,
            long connectTimeout) throws EAlreadyConnected, EUnusableConnection,
            EParameterIsNull, ECredentialInUse, EUnknownBrokerHost,
            EUserAlreadyConnected, EBrokerVersionMismatch, EInauthenticClient,
            EInauthenticBroker, EAnonymousConnectionDisallowed,
            EConnectionLimitExceeded, ENetworkFailure, EPasswordExpired,
            ESecurityPolicyViolation, ESecurityGeneralException,
            EGeneralException {

        // Attach the tunnel to the broker connection and put it on the
        // tunnel requested list.

        attachToBroker(tunnelConnection);

        // Used only by the reconnect loop. The immediate connect below takes no timeout.
        tunnelConnectTimeouts.put(tunnelConnection.getApplicationId(),
                new Long(connectTimeout));
        tunnelsByAppId.put(tunnelConnection.getApplicationId(),
                tunnelConnection);

        // Connect the tunnel connection with the default connection properties.
        // If the tunnel connection fails, then the
        // reconnectThread will attempt a reconnect.
        if (brokerConnection.isConnected()) {
            try {
                tunnelConnection.connect(brokerConnection);
            } catch (ENetworkFailure ne) {
                // Ignore connection exception - the requestTunnel is always for non-blocking
            }
        }

        // Inform the connectionListner of the connect.
        ConnectionListener listener = (ConnectionListener) connectionListeners
                .get(tunnelConnection);
        if ((listener != null) && tunnelConnection.isConnected()) {
            listener.connected(tunnelConnection);
        }

    }

    /*
     * Attaches the connection to the broker connection.
     */
    private void attachToBroker(Connection connection) {
        connection.setBrokerConnection(brokerConnection);
    }

    /**
     * Applied now, whatever the value, if connected. After a reconnect the loop reapplies it only
     * when it is above 0.
     */
    public synchronized void requestSetPingInterval(long interval) {

        pingInterval = interval;
        if (brokerConnection.isConnected())
            brokerConnection.setPingInterval(pingInterval);

        // The ping interval is set again after a reconnect.

    }

    public synchronized void requestDisconnect(boolean disconnectTunnels)
            throws ENotConnected, ENetworkFailure, ESecurityPolicyViolation,
            EGeneralException {

        // Cleared first, so the loop stops reconnecting the broker even before the thread has
        // ended.
        brokerHosts = null;

        // Clean up the tunnels and their other data informations.
        tunnelsByAppId.clear();
        // Tunnels are forgotten before the disconnect, so no pass reconnects them.
        tunnelConnectTimeouts.clear();

        // Disconnect the broker.
        try {
            // On ENotConnected the listener is not told, but finally still stops the thread. Other
            // failures also propagate only after the thread is stopped.
            brokerConnection.disconnect(disconnectTunnels);
            ConnectionListener listener = (ConnectionListener) connectionListeners
                    .get(brokerConnection);
            if (listener != null) {
                listener.disconnected(brokerConnection, null, 0);
            }
        } catch (ENotConnected e) {
            // The broker connection is already disconnected - just return
            return;
        } finally {
            // Shut down the reconnect thread.
            stopReconnectThread();
        }
    }

    /*
     * Method to close a tunnel and stop it from being reconnected.
     */
    public synchronized void requestTunnelClosed(Connection connection,
            boolean request) throws ENotConnected, ENetworkFailure,
            ESecurityPolicyViolation, EGeneralException {

        // Remove the application tunnel from the tunnel data set.
        synchronized (this) {

            // Removed before disconnecting, so the loop never brings this tunnel back, even if the
            // disconnect throws.
            tunnelsByAppId.remove(connection.getApplicationId());
            tunnelConnectTimeouts.remove(connection.getApplicationId());
            
        }

        // Disconnect the tunnel connection.
        try {
            connection.disconnect(request);
            ConnectionListener listener = (ConnectionListener) connectionListeners
                    .get(connection);
            if (listener != null) {
                listener.disconnected(connection, null, 0);
            }
        } catch (ENotConnected e) {
            // The tunnel connection is already disconnected
        }

    }

    /**
     * Read when the loop goes to sleep, so a change takes effect from the next sleep.
     */
    public void setReconnectInterval(long reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public long getReconnectInterval() {
        return reconnectInterval;
    }

    public void setReconnectTimeout(long reconnectTimeout) {
        this.reconnectTimeout = reconnectTimeout;
    }

    public long getReconnectTimeout() {
        return reconnectTimeout;
    }

    /**
     * Example: with a timeout of 60000 and the last success at 10000, the check is true at 70001
     * and still false at 70000.
     */
    private boolean hasReconnectTimedOut(long lastSuccess) {
        boolean timedOut = false;
        if (reconnectTimeout == 0)
            return timedOut;

        long now = System.currentTimeMillis();
        if (now - lastSuccess > reconnectTimeout) {
            timedOut = true;
        }

        return timedOut;
    }

    /**
     * Main ConnectionManager Loop - reconnects the broker and the tunnel
     * connections and notifies their listeners when they connect.
     */
    public void threadMain() {

        // The timeout counts from thread start until the first pass that finds the broker
        // connected.
        long lastSuccess = System.currentTimeMillis();

        while (reconnecting) {
            try {
                // The sleep comes first, so the first retry happens one interval after start.
                Thread.sleep(reconnectInterval);
                synchronized (this) {

                    // stopReconnectThread may have run during the sleep.
                    if (!reconnecting) {
                        break;
                    }

                    // Enumerate the tunnel keys before any reconnect
                    Enumeration tunnels = tunnelsByAppId.keys();

                    // brokerHosts is null after requestDisconnect. Then only the timeout check
                    // below runs.
                    if (brokerHosts != null && brokerConnection.isConnected() == false) {
                        // The broker isn't connected.
                        // Attempt to reconnect it with the stored connect
                        // parameters.
                        brokerConnection.connect(brokerHosts,
                                forceConnect, useSecureTransport,
                                brokerPorts, clientInfo);

                        // broker session version too old for this client
                        if (brokerConnection.getBrokerSessionVer() < 23) {
                    	EBrokerVersionMismatch bvme = new EBrokerVersionMismatch(prAccessor.getString("VERSION_MISMATCH"),
                    			brokerConnection.getBrokerSessionVer(),25);
                    	throw bvme;
                        }

                        if (brokerConnection.isConnected()) {
                            if (pingInterval > 0) { // only when there is
                                // a ping interval set
                                // ( <= 0 - does not set)
                                brokerConnection.setPingInterval(pingInterval);
                            }
                        }

                        ConnectionListener listener = (ConnectionListener) connectionListeners
                                .get(brokerConnection);
                        if (listener != null)
                            if (brokerConnection.isConnected())
                                listener.connected(brokerConnection);
                    }
                    if (brokerConnection.isConnected() == false) {
                        // Check to see if the broker has timed out.
                        if (hasReconnectTimedOut(lastSuccess)) {
                            // lastSuccess is not reset here. Every later pass with the broker
                            // still down reports another disconnect with code -1.
                            throw new EGeneralException(-1,
                                    prAccessor.getString("CONNECTION_MANAGER_TIMEOUT"));
                        }
                        // Tunnels are not attempted while the broker is down.
                        continue;
                    }
                    // We only get here when broker is successfully
                    // connected.
                    lastSuccess = System.currentTimeMillis();

                    // Go through the Tunel list and connect any tunnel that is
                    // not connected. If the tunnel has a connect timeout set it
                    // is used for the connect.
                    String key;
                    Connection conn;
                    Long timeout;
                    ConnectionListener listener;

                    // A network failure on one tunnel ends this pass. The remaining tunnels wait
                    // for the next pass.
                    while (tunnels.hasMoreElements()) {
                        key = (String) tunnels.nextElement();
                        conn = (Connection) tunnelsByAppId.get(key);
                        // With no stored timeout the tunnel uses the plain connect.
                        timeout = (Long) tunnelConnectTimeouts.get(key);
                        if (brokerConnection.isConnected()
                                && !conn.isConnected()) {
                            // This tunnel isn't connected.
                            // Attempt to reconnect it with the reconnection
                            // properties.
                            if (timeout == null)
                                conn.connect(brokerConnection);
                            else
                                conn.connect(brokerConnection, timeout
                                        .longValue());

                            listener = (ConnectionListener) connectionListeners
                                    .get(conn);

                            // Notify the application of connect.
                            if (listener != null) {
                                if (conn.isConnected()) {
                                    listener.connected(conn);
                                }
                            }
                        }
                    }

                } // synchronized

            }// try
            catch (ENetworkFailure ne) {
                // Caught this - just want the thread to come around again
                // and see if we can connect this time
            } catch (InterruptedException e) {
                // An interrupt while reconnecting is still true just starts another pass.
                if (reconnecting == false)
                    return;
            } catch (EGeneralException e) {
                ConnectionListener listener = (ConnectionListener) connectionListeners
                .get(brokerConnection);
                if (listener != null) {
                    // Code -1 with a message marks a failure found by the manager, unlike the 0
                    // and null used for requested disconnects.
                    listener.disconnected(brokerConnection, e.getMessage(), -1);
                }
             }   
        }// while
    }

}
