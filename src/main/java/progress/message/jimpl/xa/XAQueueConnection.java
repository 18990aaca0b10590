/*
 * Wraps an underlying queue connection that the XA factory creates on first need, and sends start,
 * stop, client ID, exception listener and connection consumer calls to it. getQueueConnection sets
 * the factory's connect ID to the unprefixed client ID, rejects load balancing, and asks the
 * factory for a plain connection with the stored user and password. The superclass itself is built
 * with the prefixed client ID. Sessions can only be created as XAQueueSession and are tracked in a
 * vector. Closing this connection closes the underlying connection and every tracked session, then
 * unregisters this connection from the factory.
 */
package progress.message.jimpl.xa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.xa.XAQueueConnectionFactory;
import progress.message.jimpl.Connection;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.QueueConnection;

/**
 * Represents an XAQueueConnection. Delegates to an underlying
 * QueueConnection created by the factory.
 */
public class XAQueueConnection extends QueueConnection implements progress.message.jclient.xa.XAQueueConnection
{
    /********** static **********/

    private static final boolean DEFAULT_TRANSACTED = true;

    private static final int DEFAULT_ACK_MODE = javax.jms.Session.AUTO_ACKNOWLEDGE;
    
    // Prefix the connectID at the JMS level with this.
    private static final String CLIENT_ID_PREFIX="XAQC_";
    
    /********** instance **********/

    // a vector of sessions associated with this connection
    private Vector sessions=null;

    // underlying connection
    private QueueConnection queueConnection=null;

    // creates queue connection
    private XAQueueConnectionFactory factory=null;

    //Original clientID without the prefix.
    private String clientId;
    
    /**
     * Kept so that getQueueConnection can open the underlying connection later and close can
     * unregister from the factory under the same user.
     */
    private String user;
    private String password;

    /**
     * The superclass receives the prefixed client ID, so opts "A" becomes "XAQC_A", while the raw
     * opts is kept for the underlying connection's connect ID. No underlying connection is opened
     * here.
     */
    public XAQueueConnection(String url,
                             String opts,
                             String userName,
                             String password,
                             XAQueueConnectionFactory factory)
        throws JMSException
    {
        super(url,
              prefixClientId(opts),
              userName,
              password);


        this.clientId = opts;
        this.user = userName;
        this.password = password;
             
        this.factory = factory;
    }

    /**
     * Same as the constructor above, plus settings and the factory's own client ID. The cast
     * throws ClassCastException if the factory is not also a QueueConnectionFactory.
     */
    public XAQueueConnection(String url,
                             String opts,
                             String userName,
                             String password,
                             XAQueueConnectionFactory factory,
                             Hashtable settings)
        throws JMSException
    {
        super(url,
              prefixClientId(opts),
              userName,
              password,
			  null,
			  ((QueueConnectionFactory)factory).getClientID(),
              settings);
        this.clientId = opts;
        this.user = userName;
        this.password = password;
             
        this.factory = factory;
    }
    
    /**
     * Create a XAQueueSession with transactions enabled 
     * and Session.AUTO_ACKNOWLEDGE acknowledge mode.
     */ 
    public javax.jms.XAQueueSession createXAQueueSession()
        throws JMSException
    {
        // Uses the defaults declared above: transacted true and AUTO_ACKNOWLEDGE.
        return createXAQueueSession(DEFAULT_TRANSACTED, DEFAULT_ACK_MODE);
    }

    public javax.jms.XASession createXASession() throws JMSException
    {
        return createXAQueueSession();
    }

    /**
     * protect this from user call.
     */
    public QueueSession createQueueSession(boolean transacted, 
                                           int    acknowledgeMode)
        throws JMSException 
    {
        // Always throws, so the only way to get a session is through createXAQueueSession.
        throw JMSExceptionUtil.createJMSException(
                  "can not return a created XAQueueSession as a " 
                   + "QueueSession.", null);
    }


    public synchronized void close()
        throws JMSException
    {
        // Order is superclass, underlying connection, sessions, then unregister. An exception from
        // any step skips all later steps.
        super.close();
        closeQueueConnection();
        closeSessions();
        factory.unRegistryXAQueueConnection(user, this);
    } 

    /**
     * Create an underlying queue connection to do the actual work.
     */
    public javax.jms.QueueConnection getQueueConnection() 
        throws JMSException
    {
        // Once this wrapper is closed, the current field is returned as is, possibly null or
        // closed, and no new connection is created.
        if (isClosed()) {
           return queueConnection;
        }

        if ((queueConnection == null)
              || queueConnection.isClosing()
              || queueConnection.isClosed()
           ) 
        {
            // Load balancing is checked before any connection is made, so a factory with it on
            // never yields an underlying connection.
            if(factory.getLoadBalancing())
            {
                throw JMSExceptionUtil.createJMSException(
                         "load-balancing should not be turned on for XA client.", null);
            }
            // set the connect ID used by the underlying connection
            factory.setConnectID(clientId);
            
            // Only reached when the field is null, closing or closed, so a dead underlying
            // connection is replaced here.
            queueConnection =
                (QueueConnection)
                factory.superCreateQueueConnection(
                                                                    user,
                                                                    password);
            
        }
		return queueConnection;
    }

    public ConnectionConsumer createConnectionConsumer(
        Queue destination,
        String messageSelector,
        ServerSessionPool sessionPool,
        int maxMessages)
        throws JMSException
    {
        // This method and the delegating methods below test only for null, so a closed underlying
        // connection is used without being replaced.
        if(queueConnection==null){
            queueConnection = (QueueConnection)getQueueConnection();
        }
        return queueConnection.createConnectionConsumer(
            destination, messageSelector, sessionPool, maxMessages);
    }

    /**
     * Start the underlying connection to start the flow of messages.
     */
    public synchronized void start()
        throws JMSException
    {
        if(queueConnection == null){
            queueConnection = (QueueConnection)getQueueConnection();
        }
        queueConnection.start();
    }

    /**
     * Stop the underlying connection to stop the flow of messages.
     */
    public synchronized void stop()
        throws JMSException
    {
        if(queueConnection == null){
            queueConnection = (QueueConnection)getQueueConnection();
        }
        queueConnection.stop();
    }

    /**
     * Returns the client ID of the underlying queue connection.
     */
    public String getClientID() throws JMSException
    {
        if (queueConnection == null) {
            queueConnection = (QueueConnection)getQueueConnection();
        }
		return queueConnection.getClientID();
    }

    /**
     * Sets the client ID on the underlying queue connection.
     */
	public void setClientID(String id) throws JMSException
    {
        if (queueConnection == null) {
            queueConnection = (QueueConnection)getQueueConnection();
        }

		queueConnection.setClientID(id);
	}

	/**
	 * Set the exceptionListener for this connection. we also
	 * set it in the underlying queueConnection.
	 */
    public void setExceptionListener(ExceptionListener l)
		throws JMSException
	{
		// The listener is set on this wrapper and on the underlying connection, which may be
		// created by this call.
		super.setExceptionListener(l);

		if (queueConnection == null) {
			queueConnection = (QueueConnection)getQueueConnection();
		}

		((Connection) queueConnection).setExceptionListener(l);
	}


    /**
     * Create an XAQueueSession and register it with this connection.
     */
    public javax.jms.XAQueueSession 
      createXAQueueSession(boolean isXATransacted, int acknowledgeMode) 
        throws JMSException
	{
		XAQueueSession xaQueueSession = new XAQueueSession(
                                         this, 
                                         isXATransacted, 
                                         acknowledgeMode);
		// Tracked so that close() can close every session still open on this connection.
		addSession(xaQueueSession);
        return xaQueueSession;
	}

    /**
     * The vector is created on first use, and a session already present is not added a second
     * time.
     */
    private void addSession(XAQueueSession s) {
		if (sessions == null) {
			sessions = new Vector();
		}
		synchronized (sessions) {
			if (!sessions.contains(s))
				sessions.addElement(s);
		}
	}

    /**
     * Called from XAQueueSession.close. Does nothing if no session was ever added.
     */
    void removeSession(XAQueueSession s) {
		if (sessions == null) {
			return;
		}
		synchronized (sessions) {
			sessions.removeElement(s);
		}
	}

    private synchronized void closeQueueConnection() 
        throws JMSException 
    {
        if (queueConnection == null) {
            return;
        }
        queueConnection.close();
    }

    private void closeSessions() 
        throws JMSException 
    {
		if (sessions == null) {
			return;
		}
        synchronized (sessions) {
            // Iterates over a copy because each session's close calls removeSession, which removes
            // entries from the vector being walked.
            Enumeration eEls = ((Vector) sessions.clone()).elements();
            while (eEls.hasMoreElements()) {
                ((XAQueueSession) eEls.nextElement()).close();
            }
        }
    }
    
    /**
     * 
     * @param clientId clientid, may be null or empty
     * @return prefixed clientId, or null if clientId is null or empty
     */
    private static String prefixClientId(String clientId) {
        // For example, null or "" gives null, and "abc" gives "XAQC_abc".
        String retval = null;
        if(clientId != null && clientId.length() != 0)
        {
            retval = new StringBuffer().append(CLIENT_ID_PREFIX).append(clientId).toString();
        }
        return retval;
    }
}
