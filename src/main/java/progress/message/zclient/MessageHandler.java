package progress.message.zclient;

import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EParameterIsNull;
import progress.message.client.EUnusableConnection;

/**
 * The MessageHandler receives messages for a client application. Each client who would like
 * to receive messages creates one or more MessageHandler objects and attaches
 * those MessageHandlers to a Connection. The MessageHandler registers interest in the
 * Subjects of incoming messages it wishes to receive (bind()). Once bound, incoming
 * messages are passed to the handleMessage() method of the bound IMessageHandler.<BR>
 * <BR>
 * Subject binding is persistent in the MessageHandler. Once bound, a Subject stays bound until
 * it is removed (unbind()). If the MessageHandler is detached from the connection, all
 * Subjects of interest are unbound at the Server. The Subjects are not unbound in the
 * MessageHandler so the list of expressed interest is restored to the Server when the
 * MessageHandler is attached to another Connection.<BR>
 * <BR>
 * MessageHandlers support multiple Subject binding.
 *
 * @see IMessageHandler
 */
public class MessageHandler implements IMessageHandler {
    /**
     * The application specific IMessageHandler for this MessageHandler instance
     */
    private IMessageHandler userHandler;
    /**
     * SubjectBinding objects for all the Subjects currently bound to this
     * MessageHandler
     */
    private Vector      bindings;
    /**
     * HandlerEntry objects referenced by the current bindings.
     */
    private Vector      handlerEntries;
    /**
     * The single HandlerEntry inserted for all direct Subject binds (not tied to
     * any user IMessageHandler instance)
     */
    private HandlerEntry defaultEntry;
    /**
     * When true, dispatch skips handlerDone, so no guaranteed delivery indication is sent for any
     * envelope.
     */
    private boolean skipHandlerDone = false;    // true if the dispatchThread should not call handlerDone 
    /**
     * Synchronous handlers start no dispatch threads; messages go through deliverToClient on the
     * caller's thread.
     */
    private boolean synchronous = false;        // true if no dispatch threads are created
    /**
     * Thread numbers run from 1 to smpThreads and index sessions[tnum-1]. Zero means no threads,
     * and attachConnection then creates a single session.
     */
    private int smpThreads = 1;                 // how many dispatch threads to spawn on attach
    private int configuredThreads = 1;          // thread count restored by each attach
    /**
     * True if any incoming messages must support a guaranteed delivery protocol.
     */
    private boolean        guaranteed;
    /**
     * The incoming message queue, buffering envelopes and their handlers until
     * they are dispatched.
     */
    private MessageHandlerQueue messageQueue;
    /**
     * Flag to indicate if messages are being filtered at an infrastructure level
     */
    private boolean        filterStatus;
    /**
     * Connection currently (if ever) attached to this MessageHandler
     */
    private Connection connection;
    
    /**
     * the dispatch threads
     */
    private DispatchThread threads[];
    
    
    // prevent interrupting dispatch thread if false
    private boolean okToInterrupt = true;
    /**
     * Set instead of interrupting a dispatch thread when okToInterrupt is false at detach time.
     */
    private boolean interrupted = false;
    public boolean isOkToInterrupt() {
    	return okToInterrupt;
    }
    public void setOkToInterrupt(boolean b) {
    	okToInterrupt = b;
    }
    public boolean wasInterrupted() {
    	return interrupted;
    }
    public void setInterrupted(boolean b) {
    	interrupted = b;
    }

    /**
     * Constructor for a MessageHandler
     * 
     * @param userHandler
     *                Reference to the application specific IMessageHandler.
     * @param skipHandlerDone
     *                whether to call handlerDone or not
     */
    public MessageHandler(IMessageHandler userHandler, boolean skipHandlerDone, boolean synchronous) {
        // The base constructor runs first, so these flags override its defaults. A synchronous
        // handler forces smpThreads to 0 even after setNumSMPThreads.
        this(userHandler);
        this.skipHandlerDone = skipHandlerDone;
        this.synchronous = synchronous;
        if (synchronous) {
            smpThreads = 0;
            configuredThreads = 0;
        }
    }

    public MessageHandler(IMessageHandler userHandler, boolean skipHandlerDone) {
        this(userHandler);
        this.skipHandlerDone = skipHandlerDone;        
    }
    /**
     * Constructor for a MessageHandler
     * 
     * @param userHandler
     *                Reference to the application specific IMessageHandler.
     */
    public MessageHandler(IMessageHandler userHandler) {

        this.userHandler = userHandler;

        bindings = new Vector();
        handlerEntries = new Vector();
        guaranteed = false;
        messageQueue = new MessageHandlerQueue();
        filterStatus = false;
        connection = null;

        // The default entry wraps this handler itself. It holds an extra reference taken here, so
        // bind/unbind never take its count to zero and it stays in handlerEntries.
        defaultEntry = new HandlerEntry(this, this);
        defaultEntry.incrementRef();
        handlerEntries.addElement(defaultEntry);

        // This starts with filtering off, since filterStatus was just set to false.
        filterInternal(filterStatus);
    }

    /**
     * Constructor for a MessageHandler
     * 
     */
    public MessageHandler() {
        this(null);
    }
    
    
    
    /**
     * This only takes effect at the next attachConnection, which sizes the threads and sessions
     * arrays from it. Detach resets smpThreads to 0 until the next attach.
     */
    public void setNumSMPThreads(int n) {
    	smpThreads = n;    	
    	configuredThreads = n;
    }

    
    /**
     * Runs one dispatch step for thread tnum, which is 1-based. The envelope and its handler come
     * out under the queue lock so the pair stays matched, because they sit in two parallel
     * priority queues. The take calls block while the queue is empty.
     */
    public void doNextWorkItem (int tnum) throws InterruptedException
    {

    	Envelope envelopeX;
    	IMessageHandler iMessageHandlerY;
    	synchronized (messageQueue)
    	{
    		// extract the next envelope and its handler
    		envelopeX = messageQueue.takeEnvelope();
    		iMessageHandlerY = messageQueue.takeHandler();
    	}

    	try
    	{
    		// A RuntimeException from the user handler is printed and swallowed so the dispatch
    		// thread keeps running. handlerDone is still called afterwards.
    		iMessageHandlerY.handleMessage(sessions[tnum-1], envelopeX);
    	}
    	catch (RuntimeException re)
    	{
    		re.printStackTrace();
    	}
    	// An interrupted thread, for example after detach, skips handlerDone, so the message is
    	// not acknowledged.
    	if (!skipHandlerDone && !Thread.currentThread().isInterrupted())
    	{
    		// call handlerDone on the envelope (handles guaranteed delivery indications)
    		envelopeX.handlerDone(guaranteed);
    	}

    	// These references are cleared so the thread does not hold the last message while it
    	// blocks for the next one.
    	iMessageHandlerY = null;
    	envelopeX = null;
    }

    /**
     * This is the synchronous delivery path. It always uses sessions[0], which is the only session
     * when smpThreads is 0.
     */
    public void deliverToClient(Envelope env, IMessageHandler iMessageHandlerY) {
    	try
    	{
    		iMessageHandlerY.handleMessage(sessions[0], env);
    	}
    	catch (RuntimeException re)
    	{
    		re.printStackTrace();
    	}
    	if (!skipHandlerDone)
    	{
    		// call handlerDone on the envelope (handles guaranteed delivery indications)
    		env.handlerDone(guaranteed);
    	}
    	
    }
    /**
     * Binds to a subject on the list subject list. The filtering is enforced on the server
     * 
     * @param subject -
     *                a valid Subject string used as a filter on sending host.
     * @return nothing.
     */
    public final void bind(String subject) throws EGeneralException,
        EInvalidSubjectSyntax {
        bind(subject, this);
    }

    /**
     * Binds to a subject on the list subject list. The filtering is enforced on the server
     * 
     * @param subject -
     *                a valid Subject string used as a filter on sending host.
     * @param iMessageHandlerX -
     *                IMessageHandler to forward this session's incoming messages going to this
     *                subject
     * @return nothing.
     */

    public final synchronized void bind(String subject,
            IMessageHandler iMessageHandlerX) throws EGeneralException,
        EInvalidSubjectSyntax {
        // A null subject is ignored silently, and no binding is recorded.
        if (subject == null)
            return;

        if (iMessageHandlerX == null)
            iMessageHandlerX = this;

        // A probe entry is used for lookup. If an equal entry already exists, that shared instance
        // is reused so its reference count covers every binding to the same handler.
        HandlerEntry handlerEntryX = new HandlerEntry(this, iMessageHandlerX);
        int index = handlerEntries.indexOf(handlerEntryX);
        if (index > -1)
            handlerEntryX = (HandlerEntry) handlerEntries.elementAt(index);

        SubjectBinding subjectBindingX = new SubjectBinding(subject,
                handlerEntryX);

        // A duplicate subject/handler pair is a no-op. The server bind happens before the local
        // record, so if connection.bindSubject throws, nothing is recorded.
        if (!bindings.contains(subjectBindingX)) {
            if (connection != null) {
                connection.bindSubject(subject, handlerEntryX);
            }

            bindings.addElement(subjectBindingX);

            // A first reference means the entry is new and must be tracked in handlerEntries.
            if (handlerEntryX.incrementRef() == 1) {
                handlerEntries.addElement(handlerEntryX);
            }
        }

    }

    /**
     * Unbind from a subject that matches a previous bind operation.
     * 
     * @param subject -
     *                a valid Subject string that was previously bound on the current server instance.
     * @return nothing.
     */

    public final synchronized void unbind(String subject) {
        // The loop walks backwards so removeElementAt does not skip elements. Every binding with
        // this subject is removed, whatever its handler.
        for (int i = bindings.size() - 1; i >= 0; i--) {
            SubjectBinding subjectBindingX = (SubjectBinding) bindings.elementAt(i);

            if (subjectBindingX.getName().equals(subject)) {

                bindings.removeElementAt(i);

                HandlerEntry handlerEntryX = subjectBindingX.getTarget();
                // The binding's reference is released; the entry goes when none is left.
                if (handlerEntryX.decrementRef() == 0)
                    handlerEntries.removeElement(handlerEntryX);

                if (connection != null) {
                    connection.unbindSubject(subject, handlerEntryX);
                }
            }
        }
    }

    /**
     * Unbind from a subject that matches a previous bind operation.
     * 
     * @param subject -
     *                a valid Subject string that was previously bound on the current server instance.
     * @param iMessageHandlerX -
     *                IMessageHandler going to this subject
     * @return nothing.
     */

    public final synchronized void unbind(String subject,
            IMessageHandler iMessageHandlerX) {
        // Lookup relies on SubjectBinding equality, which matches on subject plus an equal
        // HandlerEntry for the same handler. At most one binding is removed.
        SubjectBinding subjectBindingX = new SubjectBinding(subject,
                new HandlerEntry(this, iMessageHandlerX));
        int index = bindings.indexOf(subjectBindingX);
        if (index > -1) {
            HandlerEntry handlerEntryX = ((SubjectBinding) bindings
                    .elementAt(index)).getTarget();

            bindings.removeElementAt(index);

            if (handlerEntryX.decrementRef() == 0)
                handlerEntries.removeElement(handlerEntryX);

            if (connection != null) {
                connection.unbindSubject(subject, handlerEntryX);
            }
        }
    }

    /**
     * Returns the current list of Subjects that this MessageHandler is bound to
     * at the server. The strings are returned are unique
     * 
     * @return array of Subject strings this MessageHandler its bound to
     */
    public synchronized String[] getBindings() {
        // Build a vector with no duplicate subject strings
        Vector vector = new Vector();
        // Subjects can repeat when they are bound to several handlers. Only the first occurrence,
        // scanning from the end, is kept.
        for( int loop = bindings.size() -1; loop >= 0; loop-- )
        {
            String id = ((SubjectBinding)bindings.elementAt(loop)).getName();
            if (vector.contains(id) == false)
                vector.addElement(id);
        }
        // Return the strings that are unique  
        String[] issues = new String[vector.size()];
        vector.copyInto(issues);
        return issues;
    }

    /**
     * Indication of whether incoming messages need guaranteed delivery
     * protocol support when the handler is done with them.
     */
    public final synchronized void setGuaranteed(boolean guarIndicationX) {
        guaranteed = guarIndicationX;
    }

    public final synchronized boolean isGuaranteed() {
        return guaranteed;
    }

    /**
     * Replace the user specific IMessageHandler for this MessageHandler with a
     * new IMessageHandler.
     *
     * @return the previous user specific IMessageHandler
     */
    public final synchronized IMessageHandler replaceHandler(IMessageHandler userMessageHandler)
            throws EParameterIsNull, EGeneralException {
        // A null replacement is rejected, although the constructor accepts a null user handler.
        if (userMessageHandler == null)
            throw new EParameterIsNull("userMessageHandler");

        IMessageHandler oldHandler = userHandler;
        userHandler = userMessageHandler;

        return oldHandler;
    }

    public IMessageHandler getHandler() {
    	return userHandler;
    }

    /**
     * Set infra-structure filtering of incoming messages. This is an
     * infra-structure property.
     */
    public final synchronized void filterInternal(boolean filteredX) {
        filterStatus = filteredX;
    }

    public boolean getFilterStatus() {
        return filterStatus;
    }

    /**
     * Processing incoming messages. The default handleMessage calls the user
     * specified IMessageHandler's handleMessage method, if any, with the
     * Session and the Envelope.
     * 
     * @param sessionX
     *                the Session between the client and the server.
     * @param envelopeX
     *                the Envelope being handled.
     */
    public void handleMessage(Session sessionX, Envelope envelopeX) {
        // call user handler
        if (userHandler != null)
            userHandler.handleMessage(sessionX, envelopeX);
    }

    /**
     * Dispatch an incoming message through the default entry.
     */
    void dispatchToEntry(Envelope incoming, int handlerEntry) {
        // All dispatch goes through the single default entry, whichever entry a binding refers to.
        defaultEntry.deliverIfChanged(incoming, handlerEntry);
    }

    /**
     * Deliver a message to the default entry, implemented by the containing
     * MessageHandler itself.
     * 
     * @param incoming
     *                the Envelope to deliver to the single MessageHandler
     *                instance (this)
     */
    void dispatchDefault(Envelope incoming) {
        defaultEntry.deliver(incoming);
    }

    /**
     * Attach the MessageHandler to the provided connection. The MessageHandler
     * and it's IMessageHandler are not able to receive client-server protocol
     * messages until attached.
     */
    synchronized void attachConnection(Connection connection)
        throws EUnusableConnection, EGeneralException {
        // A handler is attached to at most one connection. The old one is told to drop this
        // handler before switching.
        if (this.connection != null)
            this.connection.removeMessageHandler(this);

        this.connection = connection;
        smpThreads = configuredThreads;

        // Each dispatch thread gets its own Session on the new connection. The thread name is
        // "uid:applicationId" when a security context exists, and otherwise just the application
        // id.
        if (smpThreads != 0) {
        threads = new DispatchThread[smpThreads];
        sessions = new Session[smpThreads];
        for (int i = 0; i < smpThreads; i++) {
            threads[i] = new DispatchThread(this, i+1, 
                this.connection.getSecurityContext() != null ? this.connection
                    .getSecurityContext().getUid() + ":" + this.connection.getApplicationId() 
                    : this.connection
                            .getApplicationId());
            sessions[i] = new Session(connection);
            threads[i].start();
        }
        }

        else {
            sessions = new Session[1];
            sessions[0] = new Session(connection);        	
        }

        // rebind all subjects on the new connection; invalid ones are unbound
        FastVector errorBindings = null;
        // Bindings persist across connections, so all of them are replayed here. Subjects the new
        // connection rejects as invalid syntax are collected first, then unbound after the loop.
        // This avoids changing bindings while iterating over it.
        for (int i = bindings.size() - 1; i >= 0; i--) {
            SubjectBinding subjectBindingX = (SubjectBinding) bindings.elementAt(i);
            try {
                connection.bindSubject(subjectBindingX.getName(), subjectBindingX
                        .getTarget());
            } catch (EInvalidSubjectSyntax ex) {
                if (errorBindings == null)
                    errorBindings = new FastVector();
                errorBindings.addElement(subjectBindingX);
            }
        }

        if (errorBindings != null)
            for (int i = 0; i < errorBindings.m_count; i++) {
                SubjectBinding invalidBinding = (SubjectBinding) errorBindings.m_data[i];
                // unbind is synchronized, but re-entering is fine because this thread already
                // holds the lock.
                unbind(invalidBinding.getName(), invalidBinding.getTarget()
                        .getHandler());
            }
    }

    /**
     * Detach the MessageHandler from the provided connection. The MessageHandler
     * and it's IMessageHandler are not able to receive client-server protocol
     * messages once detached.
     */
    synchronized void detachConnection() {
        // Only the server side is unbound. The local bindings are kept so that the next
        // attachConnection can restore them.
        if (connection != null) {
            for (int i = bindings.size() - 1; i >= 0; i--) {
                SubjectBinding subjectBindingX = (SubjectBinding) bindings.elementAt(i);
                connection.unbindSubject(subjectBindingX.getName(),
                        subjectBindingX.getTarget());
            }
            
        if (smpThreads != 0) {
            for (int i = 0; i < smpThreads; i++) {
                // When interrupts are disallowed, the interrupted flag records the request
                // instead.
                if (isOkToInterrupt())
                    threads[i].interrupt();
                else
                	setInterrupted(true);
                sessions[i] = null;
            }
        }
        else { 
            sessions[0] = null;
        }
        if (messageQueue != null) {
        	synchronized(messageQueue)
        	{
        		// This wakes dispatch threads blocked in takeEnvelope so they can see the
        		// interrupt.
        		messageQueue.notifyAll();
        	}
        }


            connection = null;
            // smpThreads is reset to 0 here; a later attach restores the configured thread
            // count.
            smpThreads = 0;
            threads = null;
        }
    }


    /**
     * return the queue for handling this this handler
     */
    public MessageHandlerQueue getMessageQueue ()
    {
    	return messageQueue;
    }

    public int getQueueSize() {
        return messageQueue.getEnvelopeCount(); 
    }
    
    /**
     * Session for this MessageHandler
     */
    private Session sessions[]; 
    
    /**
     * Returns previously established Session.
     * 
     * @return Session.
     */
    public synchronized Session getSession() {
    	// A single session exists only with at most one thread. With several threads, this prints
    	// a stack trace and returns null, and the caller must use the per-thread sessions.
    	if (smpThreads <= 1) {
               return sessions[0];
    	} else {
               Thread t = Thread.currentThread();
               t.dumpStack();
               return null;
    	}
    }
    
    boolean canDeliver() {
        return true;
    }
    
    boolean isSynchronous() {
    	return synchronous;
    }
    
    boolean isSkipHandlerDone() {
    	return skipHandlerDone;
    }
    
    boolean hasValidSubject(Envelope msg) {
        return msg.m_subject_ok; 
    }
}
