package progress.message.zclient;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.EInterruptedByFailover;
import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.util.AutoVec;
import progress.message.util.LongHashTable;

/**
 * One thread writes mgrams for every channel that shares a broker socket. Each channel number
 * indexes its ConnectionInfo in connections, and channel 0 holds the primary connection.
 */
public class ClientSender extends Sender implements IErrorCodes, IDirectSender
{
	/**
	 * Indicates that this connection has been requested to be killed.
	 */
	boolean killRequested;

	/**
	 * If set, auto-flush the buffer after each message is sent over socket.
	 */
    private boolean autoFlush = false;

	protected void setAutoFlush(boolean autoFlush){
		this.autoFlush = autoFlush;
	}

	/**
	 * Connections that we are distributing messages over, indexed by channel.
	 */
	AutoVec connections = new AutoVec();

	/**
	 * If non-null a ConnectionContext for the most recent socket successfully
	 * used. Otherwise, we have no socket to use.
	 */
	ConnectionContext connectionContext = null;

	/**
	 * connection dropped flag
	 */
	private boolean connDropped;

	/**
	 * The text message protection object
	 */
	private IMessageProtection messageProtection = null;
	
	/**
	 * per-channel entries; an entry is dropped when its channel gets a new
	 * connection
	 */
	private LongHashTable channelTable;

	/**
	 * thread this sender uses to send ping msgs
	 */
	private PingThread pingThread = null;

	/**
	 * timer reinitialized to ping the broker at intervals
	 */
	private PingTimer pingTimer = new PingTimer(this,
	    false, 0);

	private IMgramConverter mgramConverter;

	/**
	 * contains reference to ISecureOutputStream
	 */
	private ISecureOutputStream secureOutputStream;
	
	/**
	 * If <= 0, JMS sessions are not flushed periodically. Otherwise, they are
	 * flushed every N milliseconds
	 */
	private long monitorInterval; 
	
	/**
	 * the version that this sender will use when sending data over the wire
	 */
	private byte mgramVersion = 25;

	/**
	 * 
	 * @param mgramVersion the version to set
	 */	
	public void setMgramVersion(byte mgramVersion) throws EUnsupportedMgramException {
		// The current version keeps its converter; any other version replaces it,
		// and an unsupported one throws before the version field changes.
		if (mgramVersion != this.mgramVersion) {
			mgramConverter = MgramFactory.getMgramConverter(mgramVersion);
		}
		this.mgramVersion = mgramVersion;
	}
	
	/**
	 * @return the version this sender uses on the wire
	 */
	public byte getMgramVersion() {
		return mgramVersion;
	}

	/**
	 * Constructor
	 */
    public ClientSender(Connection conn) throws IOException 
	{
		super("ClientSender", conn);
		super.debug(false);
		
		// put conn on channel zero
        connections.setElementAt(conn.getConnectionInfo(), 0);
        monitorInterval = conn.getMonitorInterval();
        mgramConverter = MgramFactory.getMgramConverter(25);
    }

	/**
	 * Install a new connection c on channel number chanNum. If connections
	 * vector does not have as many elements as chanNum, then pad it out.
	 *  
	 */
    public synchronized void newChannel(Connection conn, int chanNum)
	{
		// Vector accepts nulls
		connections.setElementAt(conn.getConnectionInfo(), chanNum);
		if (channelTable != null)
		{
			channelTable.remove(chanNum);
		}
    }


	/**
	 * gets the current message protection object
	 */
	IMessageProtection getMessageProtection()
	{
		return messageProtection;
	}
	  

	/**
	 * Remove connection on channel chanNum from list of active connections.
	 */
	void clearChannel(int chanNum) 
	{
		// Vector accepts nulls
		connections.setElementAt(null, chanNum);
	}

	/**
	 * Remove connection on channel chanNum from list of active connections. If
	 * there are no longer any active connections, then stop distributing
	 * messages until another connection is received.
	 * 
	 * @param waitForDrain
	 *            If waitForDrain is true, then if we are going to stop this
	 *            sender wait for the msg queue to drain else do not wait
	 * @ret true: message queue is stable; false message queue is not stable
	 */
    public synchronized boolean kill(boolean waitForDrain, int chanNum)
	{
		boolean stable = false;
		try
		{
			stable = kill(waitForDrain, chanNum, false);
		}
		catch (InterruptedException ie)
		{
			// Should never happen when specifying interruptible = false
		}
		return stable;
	}
	
	/**
	 * Remove connection on channel chanNum from list of active connections. If
	 * there are no longer any active connections, then stop distributing
	 * messages until another connection is received.
	 * 
	 * @param waitForDrain
	 *            If waitForDrain is true, then if we are going to stop this
	 *            sender wait for the msg queue to drain else do not wait
	 * @param interruptible
	 *            Indicates if we want to be interruptible during waits
	 * @ret true: message queue is stable; false message queue is not
	 *          stable
	 */
	public synchronized boolean kill(boolean waitForDrain, int chanNum,
			boolean interruptible) throws InterruptedException
	{
		boolean interrupted = false;

		if (DEBUG)
			debug("stop sending on channel " + chanNum);

		clearChannel(chanNum);
		if (connections.numElements() == 0)
		{
			synchronized (pingTimer)
			{
				pingTimer.setEnabled(false);

				// kill ping thread and exit
				if (pingThread != null)
				{
					pingThread.shutdown();
					pingThread = null;
				}
			}

			if (waitForDrain == true)
			{
				synchronized (m_enqueuedLock)
				{
					// Waits first until nothing is enqueued, then until the current send pass
					// finishes (started == true). Each wait re-checks every 60 seconds, and both
					// loops give up once the thread is dead.
					while (interrupted == false && (m_msgEnqueued == true)
							&& isAlive() == true)
					{
						try
						{
							m_enqueuedLock.wait(60000L);
						}
						catch (InterruptedException ie)
						{
							// When not interruptible, the interrupt is swallowed and the wait
							// continues.
							if (interruptible)
							{
								interrupted = true;
							}
						}
					}
				}
				synchronized (sendLock)
				{
					while (interrupted == false && (started == false)
							&& isAlive() == true)
					{
						try
						{
							sendLock.wait(60000L);
						}
						catch (InterruptedException ie)
						{
							if (interruptible)
							{
								interrupted = true;
							}
						}
					}
				}
			}
			if (DEBUG)
				debug("thread exiting");
			this.interrupt();
			// The interrupt is reported only after the sender thread has been signalled, so
			// shutdown still happens.
			if (interrupted)
			{
				throw new InterruptedException();
			}
			return false;
		}
		// else
		return true;
	}

	/**
	 * Marks that this connection has been requested to be killed.
	 */
	void requestKill()
	{
		this.killRequested = true;
	}

	/**
	 * Called by the listener for every mgram received while pinging is on:
	 * the broker is alive, so a ping that times out meanwhile does not drop
	 * the socket (PingThread runs the cleanup only if no kill was requested).
	 */
	void notifyMgramReceived()
	{
		this.killRequested = true;
	}

	/**
	 * sets the message protection implementation to use for text message
	 * stream
	 * 
	 * @param clientPlugin
	 *            contains the implementation protection class
	 * @param protInfo
	 *            the instanced security init data sent from the broker
	 * @exception ClassNotFoundException
	 *                thrown if the secure output stream class is not found
	 * @exception IllegalAccessException
	 *                thrown if this class or nested classes are not accessible
	 * 							
	 * @exception InstantiationException
	 *                thrown if an instantiation error occurs
	 */
		void initSecurity(IMessageProtection clientPlugin, byte[] protInfo)
				throws ClassNotFoundException, IllegalAccessException,
				InstantiationException {
				
			// save the ref
			messageProtection = clientPlugin;
	
			// first initialize the MessageProtection object
			messageProtection.init(1,
					protInfo);

			// Only the product's own cipher suites get a 10240-byte buffer; the pluggable stream
			// receives null.
			byte[] buffer = null;

			// only Sonic cipher suites get a buffer
			if (messageProtection.isSonicCipherSuite() == true) {
				buffer = new byte[10240];
			}

			// now, instantiate the secure output stream
			String streamName = null;
			if (messageProtection.isSonicCipherSuite() == true) {
				streamName = "progress.message.crypto.SecureOutputStream";
			} else {
				streamName = "com.bradetec.security.pcs.PluggableSecureOutputStream";
			}

			// The stream wraps outputStream, so this must run after threadMain has created that
			// stream.
			secureOutputStream = (ISecureOutputStream) Class.forName(streamName)
					.newInstance();

			// now, finally initialize
			secureOutputStream.initSecureOutputStream(outputStream,
					messageProtection, buffer);

			Hashtable h = new Hashtable();

			// put the pipeline objects into the params hash
			h.put(MgramConstants.MESSAGE_PROTECTION, messageProtection);
			h.put(MgramConstants.SECURE_OUTPUT_STREAM, secureOutputStream);
		  

			// now have the converter configure the pipeline
			mgramConverter.initializeConverter(h);
		}

	/**
	 * Sets the interval for the ping timer thread that pings the broker. Ping
	 * interval granularity is seconds. If 0 or < 0 is passed in the broker is
	 * no longer pinged.
	 */
	void setPingInterval(long pingInterval)
	{
		// If channel 0 has no connection, nothing is changed. connectionContext must be set before
		// this runs, because cc is dereferenced without a check.
		ConnectionInfo connectionInfo = null;
		ConnectionContext cc = connectionContext;
		synchronized (pingTimer)
		{
			connectionInfo = (ConnectionInfo) connections.elementAt(0);
			if (connectionInfo == null)
			{
				return;
			}
			
			// create ping thread if necessary
			if (pingThread == null)
			{
				pingThread = new PingThread(this,
				    pingTimer, "Ping Thread for " + cc.toString());
			}

			// indicate that this thread is to send a ping
			if (pingInterval <= 0)
			{
				pingTimer.setEnabled(false);
				cc.getClientListener().setPingState(false);
			}
			else
			{
				pingTimer.setEnabled(true);
				// The interval is given in seconds and the timer takes milliseconds: 30 becomes
				// 30000.
				pingTimer.setValue(pingInterval * 1000);
				cc.getClientListener().setPingState(true);
			}
			pingTimer.notifyAll();
		}
	}
	
	public PayloadWrapper nack(long msgId, IMgram mgram) {		
		int index = mgram.getChannel();
		ConnectionInfo connectionInfo = (ConnectionInfo) connections.elementAt(index);
	
		if (connectionInfo == null) {
			return null;
		}
		
		return connectionInfo.nack(msgId);
	}


	public IMgram ack(long msgId, IMgram mgram) {
		int index = mgram.getChannel();
		ConnectionInfo connectionInfo = (ConnectionInfo) connections.elementAt(index);
		if (connectionInfo == null) {
			return null;
		}
		return connectionInfo.ack(msgId, mgram);
	}
	
	public void onResumeBegin(IMgram mgram) throws EMgramFormatError {
		
		int index = mgram.getChannel();
		ConnectionInfo connectionInfo = (ConnectionInfo) connections.elementAt(index);
		if (connectionInfo == null) {
			return;
		}
		String name = mgram.getQueueFlowControlHandle().getFlowDestination();
		boolean routingBit = mgram.getQueueFlowControlHandle().getFlowRoutingBit();

		/* Always allow commands through, even if blocked */
		mgram.setRequestReplyReply();
		send(mgram);

		if (name == null) {
			return;
		}

		connectionInfo.onResumeBegin(name, routingBit);
		notifyMsgEnqueued();
	}

	public void onResumeComplete(IMgram mgram) throws EMgramFormatError {
		
		int index = mgram.getChannel();
		ConnectionInfo connectionInfo = (ConnectionInfo) connections.elementAt(index);
		if (connectionInfo == null) {
			return;
		}
		String name = mgram.getQueueFlowControlHandle().getFlowDestination();
		boolean routingBit = mgram.getQueueFlowControlHandle().getFlowRoutingBit();

		if (name == null) {
			return;
		}

		connectionInfo.onResumeComplete(name, routingBit);
		notifyMsgEnqueued();
	}



	public void onBlock(IMgram mgram) throws EMgramFormatError {
		int index = mgram.getChannel();
		ConnectionInfo connectionInfo = (ConnectionInfo) connections.elementAt(index);
		if (connectionInfo == null) {
			return;
		}
		String name = mgram.getQueueFlowControlHandle().getFlowDestination();
		if (name == null) {
			return;
		}
		connectionInfo.onBlock(name, mgram.getQueueFlowControlHandle().getFlowRoutingBit());
	}

	public boolean isAsyncDelivery(long msgId, IMgram mgram) {
		int index = mgram.getChannel();
		ConnectionInfo connectionInfo = (ConnectionInfo) connections.elementAt(index);
		boolean ack = false;
		// Unlike the other channel lookups, an unregistered channel is not checked here and causes
		// a NullPointerException.
		ack = connectionInfo.isAsyncDelivery(msgId);
		return ack;
	}

	public void notifyBlockedSenders(int chan) {
		ConnectionInfo connectionInfo = (ConnectionInfo) connections.elementAt(chan);
		if (connectionInfo == null) {
			return;
		}
		connectionInfo.notifyBlockedSenders();
	}

	public PayloadWrapper removeNackedMsg(long msgId, IMgram mgram) {
		int index = mgram.getChannel();
		ConnectionInfo connectionInfo = (ConnectionInfo) connections.elementAt(index);
		PayloadWrapper wrapper = null;

		if (connectionInfo == null) {
			return null;
		}
		wrapper = connectionInfo.removeNackedMsg(msgId);

		return wrapper;
	}
	
	public void setMinSendPriority(int minSendPriority, int channel) {
		ConnectionInfo connectionInfo = (ConnectionInfo) connections.elementAt(channel);

		if (connectionInfo == null) {
			return;
		}

		connectionInfo.setMinSendPriority(minSendPriority);
		notifyMsgEnqueued();
	}
	

	/* creates an mgram from raw bytes and sends it */
	public void send(byte[] data) {
		try {
			IMgram mgram = MgramFactory.getMgramFactory().createMgram(data);
			send(mgram);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (EMgramVersionMismatch e) {
			e.printStackTrace();
		} catch (EMgramFormatError e) {
			e.printStackTrace();
		}
	}

	/**
	 * for directed delivers
	 * 
	 * @see progress.message.zclient.IDirectSender#send(progress.message.msg.IMgram)
	 */
	public void sendDirect(IMgram mgram) {
		send(mgram);
	}

	/**
	 * This is invoked by client threads to enqueue msgs for delivery on
	 * specific broker connections.
	 * 
	 * @param mgram
	 *            The mgram to write
	 */
	public void send(IMgram mgram) {
		int index = mgram.getChannel();

		ConnectionInfo connectionInfo = (ConnectionInfo) connections.elementAt(index);

		// Unregistered channel
		if (connectionInfo == null) {
			return;
		}
		// A send interrupted by failover is dropped silently; failover recovery takes over.
		try {
			connectionInfo.send(mgram);
		} catch (EInterruptedByFailover ebf) {
			// Nothing to do
		}
		return;
	}

	/**
	 * notifies thread that a message has been enqueued
	 */
	public void notifyMsgEnqueued() {
		synchronized (m_enqueuedLock) {
			m_msgEnqueued = true;
			m_enqueuedLock.notifyAll();
		}
	}

	/**
	 * @return true if connection has been dropped
	 */
	public boolean getConnDropped() {
		return connDropped;
	}

	/**
	 * Flushes the connections that belong to JMS sessions.
	 */
	private void flushJmsSessions() {
		ConnectionInfo connectionInfo;
		for (int j = 0; j < connections.size(); j++) {
			connectionInfo = (ConnectionInfo) connections.elementAt(j);
			if (connectionInfo != null) {
				// Only do this for JMS sessions
				if (SessionConfig.isJMSSession(connectionInfo.getConnection()
						.getApplicationId())) {
					connectionInfo.flushAcks();
				}
			}
		}
	}

	public void setConnectionContext(ConnectionContext aConnectionContext) {
		connectionContext = aConnectionContext;
	}

	/**
	 * All types of msgs: Confirms, Nacks, Msgs, etc. potentially go through
	 * here.
	 * 
	 * @see progress.message.zclient.Sender#threadMain() 
	 */
	public void threadMain() {
		if (DEBUG) {
			debug("thread starting");
		}
		try {
			// wrap output stream around a socket obtained from the connection
			ConnectionContext cc = connectionContext;
			// The socket is taken from the most recent connection context, so setConnectionContext
			// must run before this thread starts.
			outputStream = new BufferedOutputStream(cc.getSocket()
					.getOutputStream(), 10240);
			boolean somethingSent = false;
			// JMS sessions are flushed once before the first wait
			boolean timeCheck = true;

			long noClientAckTime = System.currentTimeMillis();

			while (true) {
				// wait until there's stuff to send or the monitor interval
				// has elapsed
				synchronized (m_enqueuedLock) {
					while (!m_msgEnqueued) {
						if (monitorInterval <= 0) {
							m_enqueuedLock.wait();
						} else {
							// The remaining time until the next flush is the monitor interval
							// minus the time since the last flush. With an interval of 5000 and
							// 3200 ms elapsed, the thread waits 1800 ms.
							long tmpCount = noClientAckTime
									+ monitorInterval
									- System.currentTimeMillis();
							if (tmpCount > 0) {
								m_enqueuedLock.wait(tmpCount);
							}
							// Time to do the deferred client-acks ?
							if ((System.currentTimeMillis() - noClientAckTime) >= monitorInterval) {
								timeCheck = true;
								break;
							}
						}
					}
					m_msgEnqueued = false;

					// mark the send pass as in progress
					synchronized (sendLock) {
						started = false;
					}
					m_enqueuedLock.notifyAll();
				}

				if (timeCheck) {
					flushJmsSessions();
					noClientAckTime = System.currentTimeMillis();
					timeCheck = false;
				}

				// Takes at most one mgram per channel in each round and repeats until a full round
				// sends nothing, so channels take turns.
				boolean didSend = true;
				while (didSend == true) {
					// go through each connection and send its mgrams
					ConnectionInfo connectionInfo;
					didSend = false;
					Object outObj;
					for (int j = 0; j < connections.size(); j++) {
						connectionInfo = (ConnectionInfo) connections
								.elementAt(j);
						// Unregistered channel
						if (connectionInfo == null) {
							continue;
						}

						// Get the next mgram from the connection info
						outObj = connectionInfo.getNextMgram();

						// Did we get the next one to send?
						if (outObj != null) {
							didSend = true;
							somethingSent = true;

							IMgram mgram = (IMgram) outObj;
							// The value is always -1 here; setMinSendPriority acts through
							// ConnectionInfo, not through this argument.
							int minSendPriority = -1;

							// notify the callback before the mgram is delivered
							if (CALLBACK == true) {
								Connection conn = connectionInfo.getConnection();
								Object[] args = new Object[2];
								args[0] = conn;
								args[1] = mgram;
								invokeCallback("ClientSender", 0, args);
							}
							
							ClientSecurityContext scz = connectionInfo.getConnection().getSecurityContext();

							boolean secure = mgram.isSecure();
							if (secure)
								mgramConverter.secureDeliver(mgram, minSendPriority, scz, outputStream);
							else
								mgramConverter.deliver(mgram, minSendPriority, outputStream);

							// if we are flushing after msgs are sent, go
							// ahead and flush...
							if (autoFlush == true) {
								outputStream.flush();
							}
						}
					}
					if (!didSend) {
						// nothing's left to do. flush and break back out
						// to the thread loop...
						if (somethingSent) {
							if (DEBUG) {
								debug("flushing buffered output");
							}
							outputStream.flush();
						}

						synchronized (sendLock) {
							started = true;
							sendLock.notifyAll();
						}
						break;
					}
				}
			}
		} catch (IOException e) {
			if (SessionConfig.DEBUG)
				SessionConfig.logln(e.toString());
			if (DEBUG) {
				debug("caught " + e);
			}
			// want to make sure the thread wakes up to detect
			// the condition.
			connDropped = true;
			wakeAllChannels();

			} catch (InterruptedException e)
			{
			if (SessionConfig.DEBUG)
				SessionConfig.logln(e.toString());
			if (DEBUG)
				{
				debug("caught " + e);
			}
			connDropped = true;
			wakeAllChannels();
			} 
		finally {
			synchronized (m_enqueuedLock) {
				m_msgEnqueued = false;
				m_enqueuedLock.notifyAll();
			}
			synchronized (sendLock) {
				started = true;
				sendLock.notifyAll();
			}
			
			cleanupChannels();
		}
	}


	/**
	 * Cleanup all remaining channels, close the socket once none is left and
	 * report the socket failure to the connection on channel zero
	 */
	void cleanupChannels() 
	{
 		// Channel 0 is captured before cleanup clears it, so the socket failure can still be
 		// reported to it afterwards.
 		ConnectionInfo connectionInfo = (ConnectionInfo) connections.elementAt(0);
		synchronized (connections) 
		{			
 			// Walk through the list of active connections and
 			// dead the connection
 			ConnectionInfo c;
 			for (Enumeration e = connections.elements(); 
 				e.hasMoreElements() == true; )
 			{
 				c = (ConnectionInfo) e.nextElement();
 				if (c == null)
 				{
 					continue;
 				}
 				int chanNum = c.getConnection().getChannel();
 				// Clears the slot by the connection's own channel number. The socket is closed
 				// once no channel is left.
 				connections.setElementAt(null, chanNum);
 				if (connections.numElements() == 0)
 				{
 					try 
					{
 						connectionContext.getSocket().close();
					} 
 					catch (Exception e1)
					{
					}
 				}
 			}
		}
 		if (connectionInfo != null)
		{
 			// connectionContext must be non-null here; it was already used to obtain the socket.
 			connectionInfo.getConnection().notifySocketFailure(-5, 
						0, connectionContext.getSocket());
		}
	}

	/**
	 * Wake up all threads waiting on the connections.
	 */
	private void wakeAllChannels() 
	{
		ConnectionInfo   connectionInfo;
		for (int j = 0; j < connections.size(); j++) 
		{
			connectionInfo = (ConnectionInfo) connections.elementAt(j);
			if (connectionInfo == null)
			{
				continue;
			}
			synchronized (connectionInfo) 
			{
				connectionInfo.notifyAll();
			}
		}
	}
}
