/*
 * Client-side session over one Connection. It turns publish, request, reply, solicit and subscribe
 * calls into Envelopes sent through that connection, and it drives a small transaction state
 * machine for local and XA transactions. The begin, prepare, commit and abort steps of that state
 * machine are requests to the broker. Most send paths check the connection and subject, build or
 * clone an Envelope, then pass it to publishInternal, which stamps the current transaction id, may
 * track the send as a Publication job and waits according to pTimeout. Requests register a
 * ResponseWaiter under a request id and block on it after publishing. Guaranteed acknowledgements
 * and solicitations made inside an active transaction are kept in ackedEnvelopes and
 * solicitations, and commit or rollback later releases, drops or cancels them; transactionState
 * and transactionId are shared by every one of these paths.
 */
package progress.message.zclient;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EChannelTransactionFailure;
import progress.message.client.EEmptyEnvelope;
import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.EMessageTypeMismatch;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionAlreadyPrepared;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUsage;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.xa.XidImpl;

/**
 * Each instance registers with its Connection when constructed and unregisters in close. Every
 * session keeps its own transactionState, transactionId and lists, so sessions on one connection
 * do not share transaction bookkeeping.
 */
public class Session {
    
    /**
     * Values held in transactionState. In ACTIVE a broker-issued transactionId is held. In
     * PREPARING and PREPARED, publishes, solicits and guaranteed acknowledgements throw
     * ETransactionAlreadyPrepared. In PENDING, the next publish, solicit or guaranteed acknowledge
     * calls beginTransaction first and then proceeds as in ACTIVE.
     */
    private static final short
        STATE_NONE = 0,
        STATE_PENDING = 1,
        STATE_ACTIVE = 2,
        STATE_PREPARING = 3,
        STATE_PREPARED = 4;
    
    /**
     * Every send, request id, subject label and subscription goes through this connection. The
     * constructor rejects null, so it is never null afterwards.
     */
    protected Connection connection;
    /**
     * Passed to request() as the job resolver for abort, local prepare and the XA resume, join,
     * suspend and query requests.
     */
    protected IJobResolver txnResolver;
    /**
     * Passed to request() by beginTransaction and by the admin-message forms of commitWork.
     */
    protected IJobResolver adminResolver;
    /**
     * Passed to request() only by checkPermission.
     */
    protected IJobResolver permissionResolver;
    /**
     * Starts at STATE_NONE, or at STATE_PREPARED for a session built with a transaction id. Every
     * transaction method branches on it.
     */
    private short transactionState;
    /**
     * Broker-assigned id of the current transaction. It is stamped on published envelopes and sent
     * with every transaction request. A reentering commit or rollback replaces it with the
     * follow-up id returned by the broker.
     */
    private int transactionId;
    /**
     * Holds the solicitations started while the state is ACTIVE. rollbackWork cancels each one
     * before clearing the list, while commit clears it without cancelling.
     */
    private Vector solicitations;
    /**
     * Guaranteed envelopes acknowledged inside the current transaction. The code reads its m_count
     * and m_data fields directly and always under the list's own monitor. Commit acknowledges
     * these envelopes on the connection; rollback drops them.
     */
    private FastVector ackedEnvelopes;
    /**
     * Selects the XA wire formats in rollbackWork, prepareWork and commitWork. It must be true
     * before beginGlobalTransaction is accepted.
     */
    private boolean xaTxn = false;

    /**
     * Flag value indicating a non-blocking operation.
     * Use this with publish or reply on the instance to
     * return immediately.
     */    
    public static final int ASYNC = 0 ;

    /**
     * Flag value indicating a blocking operation.
     * Use this with publish or reply on the instance to
     * block the call until the message is actually sent.
     */    
    public static final int SYNC = -1 ;

    /**
     * A null parent is reported before the usability check, so EParameterIsNull wins when both
     * could apply.
     */
    public Session(Connection parent)
        throws EGeneralException, EParameterIsNull, EUnusableConnection {
        
        if ( parent == null )
            throw new EParameterIsNull ("parent");

        if ( parent.isUnusable() ) 
            throw new EUnusableConnection ();
        
        connection=parent;
        
        transactionState = STATE_NONE;
        solicitations = new Vector ();
        ackedEnvelopes = new FastVector ();
        
        // Registration comes last, after both collections exist, so the connection is handed a
        // fully initialized session.
        connection.registerSession(this);
    }

    public Session(Connection parent, boolean xaTxn) 
        throws EGeneralException, EParameterIsNull, EUnusableConnection 
    {
        // The one-argument constructor, including registration with the connection, runs
        // completely before the XA flag is assigned.
        this(parent);
        this.xaTxn = xaTxn;
    }

    /**
     * Check whether this is Xa transaction
     */
    public boolean isXATxn() 
    {
        return xaTxn;
    }

    /**
     * Creates an XA session bound to an existing, already prepared transaction.
     */
    public Session(Connection parent, int transId)
        throws EGeneralException, EParameterIsNull, EUnusableConnection {
        // Starts as an XA session already in PREPARED with the given id, without asking the
        // broker. commitWork and rollbackWork can finish it from here. Publish, solicit,
        // guaranteed acknowledge and prepareWork throw ETransactionAlreadyPrepared until then.
        this(parent, true);
        transactionId = transId;
        transactionState = STATE_PREPARED;
    }

    /*
     * Closes the Session and Unregisters itself from the Connection
     */
    
    public void close ()
    {
        // Only unregisters from the connection. A transaction that is still open stays as it is,
        // and so do its recorded envelopes and solicitations.
        connection.unregisterSession (this);
    }
    
    public Connection getConnection() {
         return connection;
    }
    
    /**
     * Delivers a message to all subscribers.
     *
     * @param msg Message to send 
     * @exception EParameterIsNull <var>msg</var> is <b>null</b>
     * @exception ENetworkFailure connection to server lost
     * @exception EGeneralException encapsulated exception
     * @exception ESecurityPolicyViolation user not allowed to publish
     * @see progress.message.zclient.IMessage
     */

    public void publish (IMessage msg)
        throws EParameterIsNull, ESubjectNotSet, 
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, 
      EGeneralException 
    {
           // With SYNC, publishInternal waits on the tracked Publication before returning. Because
           // waitForServerAck is false, that Publication is not handed back.
           publish (msg, SYNC, false);
    }

    public void publish (Envelope msg)
        throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet,
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, 
      EGeneralException 
    {
           // The three-argument overload stamps the envelope's timestamp, then clones it and sends
           // the clone.
           publish (msg, SYNC, false);
    }

    /**
     * Publishes a request and returns a message and blocks until
     * a message is returned.
     *
     * @param msg Message to send 
     * @exception ENetworkFailure connection to server lost
     * @exception EGeneralException encapsulated exception
     * @exception ESubjectNotSet the subject for this message is not set
     * @exception ESecurityPolicyViolation user not allowed to request
     * @return a message
     * @see progress.message.zclient.IMessage
     */
    public Message request (IMessage msg) 
        throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure, 
      ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        // A null resolver is passed on. The SYNC overload then waits for the reply without a time
        // limit.
        return request (msg, (IJobResolver) null);
    }

    public Message request (IMessage msg, IJobResolver r) 
        throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure, 
      ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        return request (msg, SYNC, r);
    }

    public Envelope requestEnvelope (IMessage msg)
        throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException {

        // Unlike request, the reply comes back wrapped in a new Envelope instead of as the bare
        // message.
        return requestEnvelope (msg, (IJobResolver) null);

    }

    public Envelope requestEnvelope (IMessage msg, IJobResolver r)
        throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException {

        return requestEnvelope (msg, SYNC, r);
    }

    /**
     * Publishes a request and returns a message and blocks until
     * a message is returned.
     *
     * @param env Envelope to send 
     * @exception ENetworkFailure connection to server lost
     * @exception EGeneralException encapsulated exception
     * @exception ESubjectNotSet the subject for msg is not set
     * @exception ESecurityPolicyViolation user not allowed to request
     * @return a message
     * @see progress.message.zclient.Envelope
     */
    public Message request (Envelope env)
        throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, 
      ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, 
      EGeneralException 
    {
        return request (env, null);
    }
    
    public Message request (Envelope env, IJobResolver r)
        throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, 
      ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, 
      EGeneralException 
    {
        return request (env, SYNC, r);
    }

    public Envelope requestEnvelope (Envelope env)
        throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, 
      ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        return requestEnvelope (env, (IJobResolver) null);        
    }

    public Envelope requestEnvelope (Envelope env, IJobResolver r)
        throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, 
      ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        return requestEnvelope (env, SYNC, r);        
    }

    /**
     * Sends a Request and blocks until an ACK is received.
     * 
     * @param msg The Message
     * @exception ESubjectNotSet msg does not have subject
     * @exception ENoSubscribersFound no hierarchical subscribers
     * @exception ENetworkFailure connection broken
     * @exception ESecurityPolicyViolation client not allowed to publish
     * @exception ENotConnected connection broken
     * @exception ETransactionFailure transaction already prepared
     */

    public Solicitation solicit (IMessage msg, MessageHandler handler)
            throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure,
                   ESecurityPolicyViolation, ETransactionFailure,
                   EGeneralException 
    {
        // The connection is checked before the subject, so a disconnected session reports
        // ENotConnected even for a message that has no subject.
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();
         
        if (!msg.isSubjectSet()) throw new ESubjectNotSet ();
         
        // The envelope uses the subject node's shared publish label as is. Its data is synced
        // before solicitInternal writes the request tracking into it.
        Envelope env = createPublishEnvelope (msg);
        env.syncEnvelopeData ();
        // With SYNC, the Solicitation is returned only after the publish has waited on its tracked
        // Publication.
        return solicitInternal (env, handler, SYNC);
    }

    /**
     * Sends a reply to a request.
     *
     * @param elongatedResp the reply message to send 
     * @param msg the request Envelope
     * @exception EEnvelopeIsNotRequest envelope not a request
     * @exception EParameterIsNull the reply message is null
     * @exception ENetworkFailure connection to server lost
     * @see progress.message.zclient.Envelope
     */

    public void reply (final IMessage elongatedResp, 
               final Envelope msg) 
        throws EParameterIsNull, EEnvelopeIsNotRequest, 
      ENetworkFailure, ESecurityPolicyViolation, 
      ETransactionFailure, EGeneralException     
    {
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();

        // The request check runs before the null check, so a non-request envelope is reported even
        // when the reply message is also null.
        if (!msg.isRequest()) 
            throw new EEnvelopeIsNotRequest ();
         
        if (elongatedResp == null) 
            throw new EParameterIsNull ("reply.responseMessage");

        // The reply gets a clone of the request's label, so the received request envelope and the
        // outgoing reply never share a Label object.
        Envelope resp = new Envelope (elongatedResp, 
                      (Label)msg.getLabel().clone());
        // SYNC with no wait flag: the call blocks on the tracked send and returns nothing.
        replyInternal (resp, msg, SYNC, false);
    }
    
    /**
     * Sends a reply to a request.
     *
     * @param elongatedResp the reply Envelope to send 
     * @param msg the request Envelope
     * @exception EEmptyEnvelope the reply envelope has no message
     * @exception ENetworkFailure connection to server lost
     * @see progress.message.zclient.Envelope
     */
    
    public void reply (final Envelope elongatedResp, 
               final Envelope msg) 
        throws EEmptyEnvelope, EEnvelopeIsNotRequest, 
      ENetworkFailure, ESecurityPolicyViolation, 
      ETransactionFailure, EGeneralException 
    {
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();

        // An envelope with no message is rejected before it is stamped or cloned.
        if (elongatedResp.getMessage() == null) 
            throw new EEmptyEnvelope ();
         
        // The caller's envelope receives the timestamp and is then cloned. setReply, the
        // transaction id and the tracking number are later applied to the clone, not to the
        // caller's object.
        elongatedResp.setTimestamp (System.currentTimeMillis ());
        Envelope resp = (Envelope)elongatedResp.clone ();

        // The label is cloned on its own so the reply has its own Label object. A null label stays
        // null.
        if (elongatedResp.getLabel() != null)
        resp.setLabel((Label)elongatedResp.getLabel().clone());

        replyInternal (resp, msg, SYNC, false);
    }

    public Subscription subscribe (String subjectExp)
        throws EInvalidSubjectSyntax, ENetworkFailure, 
      ESecurityPolicyViolation, EGeneralException
    {
        // Defaults: no selector, no broker-side selection, no strict ordering.
        return subscribe (subjectExp, null, false);
    }
    
    public Subscription subscribe (String subjectExp, String selector, 
                       boolean selectorAtBroker)
    
        throws EInvalidSubjectSyntax, ENetworkFailure, 
      ESecurityPolicyViolation, EGeneralException
    {             
        // Null and empty expressions are rejected with a resource-text message before the
        // connection check.
        if (subjectExp == null || subjectExp.equals ("")) 
            throw new EInvalidSubjectSyntax (prAccessor.getString("STR128"));
         
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();
         
        // The delivery label is taken from the subject-tree node for this expression.
        Label lab = connection.getSubjectTree ().
            getSubjectNode (subjectExp).getDeliveryLabel ();

        return subscribeInternal (subjectExp, lab, selector, selectorAtBroker, false);
             
    }

    /**
     * Subscribes with the given delivery label; the subject is not validated.
     */
    public Subscription submitSubscription (String subjectExp, Label lab)
        throws EInvalidSubjectSyntax, ENetworkFailure, 
      ESecurityPolicyViolation, EGeneralException
    {
        // Also skips the connection check. The label passed in is used unchanged.
        return subscribeInternal  (subjectExp, lab, null, false, false);
    }

    public Subscription submitSubscription (String subjectExp, Label lab,
                        String selector, boolean selectorAtBroker,
                        boolean guar)
        throws EInvalidSubjectSyntax, ENetworkFailure, 
      ESecurityPolicyViolation, EGeneralException
    {
        if (subjectExp == null || subjectExp.equals ("")) 
            throw new EInvalidSubjectSyntax (prAccessor.getString("STR128"));

        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();

        // Unlike subscribe, the caller supplies the label, and guar is passed through as the
        // strict-order flag.
        return subscribeInternal (subjectExp, lab, selector, selectorAtBroker, guar);    
    }

    public Subscription submitSubscription (String subjectExp)
        throws EInvalidSubjectSyntax, ENetworkFailure, 
      ESecurityPolicyViolation, EGeneralException
    {
        // This overload does no null, empty or connection check before reading the label from the
        // subject tree.
        Subject sub = connection.getSubjectTree().getSubjectNode(subjectExp);                
        return subscribeInternal 
            (subjectExp, sub.getDeliveryLabel(), null, false, false);
    }     

    public Subscription submitSubscription (String subjectExp, String selector, 
                       boolean selectorAtBroker, boolean guar)
        throws EInvalidSubjectSyntax, ENetworkFailure, 
      ESecurityPolicyViolation, EGeneralException
    {              
                
        if (subjectExp == null || subjectExp.equals ("")) 
            throw new EInvalidSubjectSyntax (prAccessor.getString("STR128"));
         
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();
         
        Subject sub = connection.getSubjectTree().getSubjectNode(subjectExp);                
        return subscribeInternal
            (subjectExp, sub.getDeliveryLabel(), selector, selectorAtBroker, false);        
    }
    
    /**
     * Unsubscribes all subscriptions matching the subject expression.
     */


    public void unsubscribe (String subjectExp)
        throws EParameterIsNull, ENetworkFailure, 
      ESecurityPolicyViolation, EGeneralException 
    {
        // Only null is rejected. An empty expression is passed to getSubscriptions unchanged.
        if (subjectExp == null) 
            throw new EParameterIsNull ("subjectExp");
         
        // When disconnected, the matching subscriptions are removed locally, and ENotConnected is
        // thrown only afterwards, still inside the lock. The local removal therefore has already
        // happened when the caller sees the exception.
        if (!connection.hierarchicallyConnected()) {
            synchronized (connection.subscriptionLock()) {
                Subscription subs[] = connection.getSubscriptions(subjectExp);
                for (int i = 0; i < subs.length; i++) {
                    connection.removeSubscription(subs[i].getSubjectName());
                }
                throw new ENotConnected();
            }
        } else {
            // When connected, each match is asked to resubscribe with true. The connection's
            // subscription lock is held throughout; subscribeInternal takes the same lock.
            synchronized (connection.subscriptionLock()) {
                Subscription[] subs = connection.getSubscriptions(subjectExp);
                for (int i=0; i<subs.length; i++) {
                    subs[i].resubscribe(true);
                }
            }
        }
    }
       
    public void unsubscribe (String subjectExp, boolean guar) 
    throws EParameterIsNull, ENetworkFailure, 
           ESecurityPolicyViolation, EGeneralException
    {
        // The guar argument is ignored. The call behaves exactly like unsubscribe(subjectExp).
        unsubscribe(subjectExp);
    }   
    
    /**
     * Swiftly acknowledges a guaranteed message.
     * 
     * @param m The Envelope to Acknowledge
     * @exception ENetworkFailure connection broken
     * @exception ESecurityPolicyViolation client not allowed to acknowledge
     */
    public void acknowledgeQmsg(Envelope m, long timeToLiveSeconds)
                    throws ENetworkFailure, ESecurityPolicyViolation, 
                           ETransactionFailure, EGeneralException
             
    {
        // Non-guaranteed, already-acknowledged and forward-acknowledged envelopes return before
        // any connection or transaction check, so a repeated call does nothing.
        if (!m.isGuaranteedMessage() || m.isAckSent() || m.forwardAcknowledged())
        {
           // Nothing to do.
               return ;
            }
         
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();
        
        // The prepared states are tested first. A state value outside the listed cases reaches
        // default and does nothing.
        switch (transactionState) 
        {
        case STATE_PREPARING:
        case STATE_PREPARED:
            throw new ETransactionAlreadyPrepared ("");
         
        case STATE_NONE:
            // Outside a transaction the tracking value is acknowledged directly, with transaction
            // id 0 and the given time to live. The envelope is not recorded.
            long guarInfo = m.getGuarTracking();
            ResponseWaiter rw = null;
            connection.acknowledgeDirect (guarInfo, false, 0, timeToLiveSeconds);
            break;
         
        // No break here: once beginTransaction has set ACTIVE and a new id, control falls into the
        // ACTIVE case, so the acknowledgement joins the new transaction.
        case STATE_PENDING:
            beginTransaction ();

        case STATE_ACTIVE:
            long guarInfo2 = m.getGuarTracking();
            // The envelope is recorded before the queued acknowledgement goes out, so a later
            // commit or rollback sees it. The list's monitor is the same one that releaseAcked and
            // markUserAcked take.
            synchronized (ackedEnvelopes) {
                ackedEnvelopes.addElement (m);
            }
            // Queued under the current transactionId. acknowledge uses the asynchronous queued
            // variant instead.
            connection.acknowledgeQueued (
                guarInfo2, 
                true, 
                transactionId,
                timeToLiveSeconds );
            break;
         
        default:
            break;        
        }
    }

    /**
     * Swiftly acknowledges a guaranteed message.
     * 
     * @param m The Envelope to Acknowledge
     * @exception ENetworkFailure connection broken
     * @exception ESecurityPolicyViolation client not allowed to acknowledge
     */
    public void acknowledge (Envelope m)
                    throws ENetworkFailure, ESecurityPolicyViolation, 
                           ETransactionFailure, EGeneralException
    {
        acknowledge (m, false);
    }

    public void acknowledge (Envelope m, boolean consumeOnly)
                    throws ENetworkFailure, ESecurityPolicyViolation, 
                    ETransactionFailure, EGeneralException
    {
        // SYNC (-1) is passed through as the timeToLiveSeconds value.
        acknowledge (m, consumeOnly, SYNC);
    }

    public void acknowledge (Envelope m, boolean consumeOnly, 
                 long timeToLiveSeconds)
                    throws ENetworkFailure, ESecurityPolicyViolation, 
                    ETransactionFailure, EGeneralException
    {
        // An envelope whose acknowledgement was already sent returns at once, before any other
        // check.
        if (m.isAckSent()) 
        {
            // Nothing to do.
            return ;
        }
         
        // Non-guaranteed envelopes are acknowledged right away, whatever the transaction state,
        // and without the connection check.
        if (!m.isGuaranteedMessage()) 
        {
            m.acknowledgeOnConnection (connection, consumeOnly, false);
            return;
        }

        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();
        
        switch (transactionState) 
        {
        case STATE_NONE:
            // With no transaction, guaranteed envelopes are also acknowledged immediately and are
            // not recorded.
            m.acknowledgeOnConnection (connection, consumeOnly, false);
            break;
         
        // Falls through into ACTIVE after beginTransaction has set the state and the id.
        case STATE_PENDING:
            beginTransaction ();

        case STATE_ACTIVE:
            long guarInfo = m.getGuarTracking();
            synchronized (ackedEnvelopes) {
                ackedEnvelopes.addElement (m);
            }
            // Asynchronous queued acknowledgement tagged with transactionId. The envelope stays in
            // ackedEnvelopes until commit releases it or rollback drops it.
            connection.acknowledgeQueuedAsync (guarInfo, true, transactionId,
                               timeToLiveSeconds);
            break;
         
        case STATE_PREPARING:
        case STATE_PREPARED:
            throw new ETransactionAlreadyPrepared ("");
        }
    }
    
    /**
     * Starts transaction scope.
     */    
    public void beginWork ()
        throws EUnusableConnection, EAlreadyInTransaction, ETransactionFailure, EGeneralException {
        
        // Accepted only from NONE; PENDING, ACTIVE, PREPARING and PREPARED all throw
        // EAlreadyInTransaction. beginTransaction then obtains an id from the broker and sets
        // ACTIVE.
        if (connection.isUnusable ()) throw new EUnusableConnection (); 
        
        if (transactionState != STATE_NONE)  
            throw new EAlreadyInTransaction ();

        beginTransaction ();
    }
    
    public void rollbackWork ()
        throws ENotInTransaction, EUnusableConnection, EUnknownTransaction, 
      ETransactionFailure, ENetworkFailure, ESecurityPolicyViolation, 
      EGeneralException
    {
        // reenter false: after the abort, no follow-up transaction is opened.
        rollbackWork (false);
    }

    public void rollbackWork (boolean reenter)
        throws ENotInTransaction, EUnusableConnection, EUnknownTransaction, 
      ETransactionFailure, ENetworkFailure, ESecurityPolicyViolation, 
      EGeneralException
    {
        rollbackWork(reenter, null);
    }

    /**
     * Synchronized on the session, like the commitWork overloads that take arguments, so a
     * rollback and a commit on one session cannot interleave. prepareWork and beginWork are not
     * synchronized.
     */
    public synchronized void rollbackWork(boolean reenter, Object xid)
        throws ENotInTransaction, EUnusableConnection, EUnknownTransaction, 
      ETransactionFailure, ENetworkFailure, ESecurityPolicyViolation, 
      EGeneralException
    {
        String errMsg = prAccessor.getString("STR131");
        
        // Usability is checked before the state, so an unusable connection reports
        // EUnusableConnection even when no transaction exists.
        if (connection.isUnusable ()) throw new EUnusableConnection (); 
        
        // restore: the broker opened a follow-up transaction; newtxn: its id
        int restore = 0;
        int newtxn = 0;
         
        switch (transactionState) 
        {
        case STATE_NONE:  
            throw new ENotInTransaction (prAccessor.getString("STR132"));
         
        // These two states are left by a local reset to NONE, with no request to the broker.
        // Solicitations and recorded envelopes are still cleared after the switch.
        case STATE_PREPARING:
        case STATE_PENDING:
            transactionState = STATE_NONE;
            break; 
         
        case STATE_PREPARED:
        case STATE_ACTIVE:
            try {                  
                Message reqMsg;
                // XA aborts require a non-null xid and write the xid object ahead of the id. Local
                // aborts write only the id. Both forms then write the reenter flag.
                if (isXATxn()) {
                    if (xid == null)
                        throw new EParameterIsNull("xid");
                    reqMsg = new Message(connection.getAdminPrefix() + ".abortGlobalTransaction");
                    reqMsg.writeObject(xid);
                } else {
                    reqMsg = new Message(connection.getAdminPrefix() + ".abortTransaction"); 
                }
                
                reqMsg.writeInt(transactionId);
            	if (reenter)
                    reqMsg.writeBoolean (true);
                else
                    reqMsg.writeBoolean (false);
               
                // Blocks until the admin reply arrives. Its first short is the result code.
                Message respMsg = ((Message)request(reqMsg, txnResolver));
                switch (respMsg.readShort()) {
                case 3:
                    throw new ETransactionFailure 
                        (125, 
                         prAccessor.getString("STR132"));   
                // Code 2 on a PREPARED transaction resets to NONE and throws EUnknownTransaction.
                // On an ACTIVE transaction it falls through to case 0 and is handled as a
                // completed abort.
                case 2:
                    if (transactionState == STATE_PREPARED) {
                        transactionState = STATE_NONE;
                        throw new EUnknownTransaction ("");
                    }
                case 0:
                    break;
                case 6:
                    throw new ETransactionFailure(158, 
                                SessionConfig.ERRMSG_TXN_ACC_VIOL);                                          
                // Codes 11 and 12 carry the xid's text, or the literal "null" when no xid was
                // given.
                case 11:
                    if (xid == null)
                         throw new EXADuplicateXidException("null");
                    else
                        throw new EXADuplicateXidException(xid.toString());            
                case 12:
                    if (xid == null)
                        throw new EXAThereIsNoXidException("null");
                    else
                        throw new EXAThereIsNoXidException(xid.toString());
                // Apart from code 2 on PREPARED, every code that throws leaves transactionState,
                // the solicitations and the recorded envelopes unchanged.
                default:          
                    throw new ETransactionFailure 
                        (124, 
                         errMsg);
                    
                }
                // Reached only after a completed abort. With reenter, the reply also carries the
                // follow-up transaction id after the code. Example: code 0 followed by id 42 gives
                // restore 1 and newtxn 42.
                transactionState = STATE_NONE;
                if (reenter) {
                    newtxn = respMsg.readInt ();
                    restore = 1;
                }
            } catch (ENoSubscribersFound e) {
                throw new ENetworkFailure (176, 
                               SessionConfig.ADMIN_CLIENT_DEAD) ;
            }
            catch (EGeneralException e) {
                throw e;
            }
            catch (IOException e){
                throw new ETransactionFailure (124,
                               errMsg);        
            }
            break; 
        }
         
        // Each solicitation from the aborted transaction is cancelled before the list is emptied.
        // Commit, by contrast, only empties the list.
        for (int i=0; i<solicitations.size(); i++) 
            ((Solicitation)solicitations.elementAt(i)).cancel();
         
        solicitations.removeAllElements ();
         
        // Recorded envelopes are dropped without being acknowledged on the connection.
        synchronized (ackedEnvelopes) {
            // reset without re-allocating the FastVector
            ackedEnvelopes.m_count = 0;
        }
         
        // Applied last, after the cleanup, so the follow-up transaction starts with empty lists.
        // In the example above the session ends ACTIVE with transactionId 42.
        if (restore != 0) 
        {
            transactionId = newtxn;
            transactionState = STATE_ACTIVE;
        }
                 
    }

    /**
     * Returns true whenever it returns normally; every failure is reported as an exception.
     */
    public boolean prepareWork (Object xid)
        throws ENotInTransaction, ETransactionAlreadyPrepared, 
      ETransactionRollbackByBroker, EUnusableConnection, 
      ETransactionFailure, ENetworkFailure, ESecurityPolicyViolation, 
      EGeneralException
    {
        String errMsg = prAccessor.getString("STR133");
        String rollbackErrMsg = prAccessor.getString("STR134");
        if (connection.isUnusable ()) throw new EUnusableConnection (); 
        
        switch (transactionState) {
        case STATE_NONE: 
            throw new ENotInTransaction (prAccessor.getString("STR132"));
         
        // PENDING moves to PREPARING locally, with no broker request. A later commit or rollback
        // from PREPARING simply resets to NONE.
        case STATE_PENDING:
            transactionState = STATE_PREPARING;
            break; 
         
        case STATE_ACTIVE:
            try {
                int rc;
                // XA prepare is sent as an extended binary request of kind 2, and its result is
                // the short at offset 0 of the raw body. The local form is an admin message
                // carrying the id and the xid written with writeUTF, and the (String) cast there
                // means any other xid type fails with ClassCastException.
                if (isXATxn()) {
                    if (xid == null)
                        throw new EParameterIsNull("xid");

                    byte[] respMsg = (byte[])sendXaRequest(false, xid, 2); 
                    rc = ArrayUtil.readShort(respMsg, 0);
                } else {
                    Message reqMsg = new Message(connection.getAdminPrefix() + ".prepareTransaction"); 
                    reqMsg.writeInt (transactionId);
                    reqMsg.writeUTF((String)xid);
                    Message respMsg = (Message)request(reqMsg, txnResolver);
                    rc = respMsg.readShort();
                }

                // Only code 0 advances the state, to PREPARED.
                switch(rc)
                {
                    case 0:
                        transactionState = STATE_PREPARED;
                        break;

                    case 3:
                        throw new ETransactionFailure 
                            (125,
                             rollbackErrMsg);

                    case 6:
                        throw new ETransactionFailure(158,
                                   SessionConfig.ERRMSG_TXN_ACC_VIOL);                                          

                    // Both codes are handled as a rollback by the broker: the state is reset to
                    // NONE before ETransactionRollbackByBroker is thrown.
                    case 4:
                    case 2:
                        transactionState = STATE_NONE;
                        throw new ETransactionRollbackByBroker  
                            ("");

                    case 12:
                        if (xid == null)
                           throw new EXAThereIsNoXidException("null");
                        else
                           throw new EXAThereIsNoXidException(xid.toString());

                    // Codes 3, 6, 12 and any unlisted code throw with the state still ACTIVE.
                    default:
                        throw new ETransactionFailure 
                            (124, errMsg);
                }
            }
            catch (ENoSubscribersFound e) 
            {
                throw new ENetworkFailure 
                    (176, 
                     SessionConfig.ADMIN_CLIENT_DEAD) ;
            }
            catch (EGeneralException e)
            {
                throw e;
            }
            catch (IOException e)
            {
                throw new ETransactionFailure 
                    (124, errMsg) ;
            }
            break;

        // A second prepare is refused.
        case STATE_PREPARING:        
        case STATE_PREPARED:
            throw new ETransactionAlreadyPrepared ("");
        }
        return true;
    }

    // XA related
    private byte[] sendXaRequest(boolean m_XATxn, Object xid, int request) 
        throws EInterrupted, ENetworkFailure, 
            ESecurityPolicyViolation, EGeneralException 
    {
        // The waiter is registered first, so the request id exists before the mgram carrying it is
        // built and sent. The call then blocks with no time limit and returns the reply's raw
        // body. Every caller in this class passes false as the first flag. The cast requires xid
        // to be an XidImpl, and the current transactionId is sent whatever value it holds.
        ResponseWaiter w = new ResponseWaiter ();
        int reqId = connection.addRequest (w);
        IMgram mGram = MgramFactory.getMgramFactory().buildExtendedTxnRequest(
                                                          m_XATxn,
                                                          transactionId,
                                                          reqId,
                                                          connection.getClientId(), 
                                                          connection.getChannel(),
                                                          (XidImpl)xid, 
                                                          request);
        connection.send (mGram);

        w.join ();

        return w.getReply().getRawBody();
    }

    public void commitWork ()
        throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
      ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException
    {
        // No reenter and no duplicate id, which selects the binary request path. The sequence
        // number is -1 and there is no xid.
        commitWork (false, null, -1, null);
    }


    public synchronized void commitWork (boolean reenter, String dupID, long guarSeqNum)
        throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
      ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException
    {
        commitWork (reenter, dupID, guarSeqNum, null);
    }

    public synchronized void commitWork (boolean reenter, String dupID, long guarSeqNum,
			 boolean checkChannel, int checkRegionID, String channelName)
        throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
      ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException
    {
        commitWork (reenter, dupID, guarSeqNum, null, checkChannel, checkRegionID,channelName);
    }

    public synchronized void commitWork (boolean reenter, Object xid)
        throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
      ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException
    {
        // XA commit. dupID is null, so the binary extended request carrying the xid is used.
        commitWork (reenter, null, -1, xid);
    }
    
    public synchronized void commitWork (boolean reenter, String dupID, long guarSeqNum, Object xid)
        throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
      ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException
    {
       // No channel check. The region id and channel name passed here are written only when dupID
       // is set and checkChannel is true.
       commitWork (reenter, dupID, guarSeqNum, xid, false, 14,"");
    }

    public synchronized void commitWork (boolean reenter, String dupID, long guarSeqNum, Object xid,
                                         boolean checkChannel, int checkRegionID,String channelName)
        throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
      ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
      ESecurityPolicyViolation, EGeneralException
    {
        String errMsg = prAccessor.getString("STR135");
        String rollbackErrMsg = prAccessor.getString("STR136");
        
        if (connection.isUnusable ()) throw new EUnusableConnection (); 
        
        // restore: the broker opened a follow-up transaction; newtxn: its id
        int restore = 0;
        int newtxn = 0;
         
        switch (transactionState) {
        case STATE_NONE:
            throw new ENotInTransaction (prAccessor.getString("STR132"));
         
        // These states end locally, with no request. releaseAcked still runs after the switch and
        // acknowledges any recorded envelopes.
        case STATE_PREPARING:
        case STATE_PENDING:        
            transactionState = STATE_NONE;
            break; 
         
        case STATE_PREPARED:
        case STATE_ACTIVE:
            try {
                boolean isMgram = false;
                Message reqMsg = null;
                Message respMsg = null;
                IMgram mGram = null;
                ResponseWaiter w = null; 

                // With dupID null, a binary transaction request is sent under a freshly registered
                // request id; the XA form uses kind 3 and includes the xid. Otherwise an admin
                // message is sent carrying the id, the reenter flag, dupID and guarSeqNum. When
                // checkChannel is set, the region id and channel name are appended and a different
                // admin subject is used.
                if (dupID == null) { 
                    isMgram = true;
                    w = new ResponseWaiter ();
                    int reqId = connection.addRequest (w);
                    if(isXATxn())
                        mGram = MgramFactory.getMgramFactory().buildExtendedTxnRequest(
                                                          reenter,
                                                          transactionId,
                                                          reqId,
                                                          connection.getClientId(), 
                                                          connection.getChannel(),
                                                          (XidImpl)xid, 
                                                          3);
                    else
                        mGram = MgramFactory.getMgramFactory().buildTxnRequest(
                                                          reenter,
                                                          transactionId,
                                                          reqId,
                                                          connection.getClientId(), 
                                                          connection.getChannel());
                }
                else if(!checkChannel) {
                    reqMsg = new Message(connection.getAdminPrefix() + ".commitTransactionNoDup");
                    reqMsg.writeInt (transactionId);
                    reqMsg.writeBoolean (reenter);
                    reqMsg.writeUTF (dupID);
                    reqMsg.writeLong (guarSeqNum);
                }
		else {
                    reqMsg = new Message(connection.getAdminPrefix() + ".commitChannelTransactionNoDup");
                    reqMsg.writeInt (transactionId);
                    reqMsg.writeBoolean (reenter);
                    reqMsg.writeUTF (dupID);
                    reqMsg.writeLong (guarSeqNum);
                    reqMsg.writeInt(checkRegionID);
                    reqMsg.writeUTF(channelName);
                }
                
                short rc = 0;

                // Binary reply layout: the result short is at offset 0, four bytes are skipped,
                // and with reenter the follow-up id is read as an int at offset 6.
                if (isMgram)
                {
                    connection.send (mGram);

                    w.join ();

                    IMgram mGramResp = w.getReply();
                    int offset = 0;
                    byte[] rawBody = mGramResp.getRawBody();

                    rc = (short)ArrayUtil.readShort(rawBody, offset);
                    offset += 2;

                    offset += 4;

                    if (reenter)
                    {
                        newtxn = ArrayUtil.readInt(rawBody, offset);
                        offset += 4; 
                        restore = 1;
                    }
                }
                else
                {
                   // Admin reply: the result short comes first, then the follow-up id when
                   // reenter. Case 13 reads one more long from this same reply.
                   respMsg = (Message)request(reqMsg, adminResolver);
                   rc = respMsg.readShort();
                   if (reenter)
                   {
                       newtxn = respMsg.readInt ();
                       restore = 1;
                   }            
                }

                long new_time;

                switch(rc)
                {
                // On success every recorded envelope is marked user-acknowledged. releaseAcked
                // after the switch then acknowledges and clears them, and any follow-up
                // transaction is resumed.
                case 0:
                    transactionState = STATE_NONE;
                    markUserAcked ();
                    break;
               
                // Codes 3, 6, 11, 12, 13 and unlisted codes throw with the state, both lists and
                // the follow-up id all left unapplied.
                case 3:
                    throw new ETransactionFailure 
                        (125,
                         rollbackErrMsg);   
                     
                case 6:
                    throw new ETransactionFailure(158,
                               SessionConfig.ERRMSG_TXN_ACC_VIOL);                                          

                // Code 2 on a PREPARED transaction is reported as unknown; otherwise it joins the
                // rollback handling below.
                case 2:
                    if (transactionState == STATE_PREPARED)
                    {
                        transactionState = STATE_NONE;
                        throw new EUnknownTransaction ("");
                    }
                    // else fall through! 
                case 4:
	        case 7:                        
            	case 8:
               	case 9:            
            	case 10:
                    // Rollback handling: the state becomes NONE, recorded envelopes are
                    // acknowledged and cleared, and the follow-up transaction is resumed if
                    // reenter produced one, all before the exception. Example: rc 8 throws
                    // ETransactionFailure with code 8. rc 4, or 2 on a non-prepared transaction,
                    // throws ETransactionRollbackByBroker.
                    transactionState = STATE_NONE; 
                    releaseAcked ();
                    if(restore != 0) 
                        resumeTransaction (newtxn);              
                    if (rc >= 7 
                        && rc <= 10)
                        throw new ETransactionFailure (rc, "Duplicate Transaction Detection exception");
                    throw new ETransactionRollbackByBroker
                        ("");
                case 11:
                    if (xid == null)
                        throw new EXADuplicateXidException("null");
                    else
                        throw new EXADuplicateXidException(xid.toString());            
                case 12:
                    if (xid == null)
                        throw new EXAThereIsNoXidException("null");
                    else
                        throw new EXAThereIsNoXidException(xid.toString());
          	// Turns the long read from the reply into an absolute time. A positive value is added
          	// to now, so 2000 gives now plus 2000 ms; zero or a negative value gives now. The
          	// result travels to the caller inside EChannelTransactionFailure.
          	case 13:
             	    new_time =  respMsg.readLong(); 
		    long guar_time;
                    if(new_time > 0)
		     guar_time = System.currentTimeMillis() + new_time;
		    else
                    guar_time = System.currentTimeMillis(); 
                    EChannelTransactionFailure te =  
                        new EChannelTransactionFailure(rc, "Channel active");
		    // set the time in the exception
                    te.setTime(guar_time);
                    throw te;
                default:
                    throw new ETransactionFailure 
                        (124, errMsg);
                }
            }
            catch (ENoSubscribersFound e) 
            {
                // Exceptions are mapped the same way as in rollbackWork and prepareWork.
                throw new ENetworkFailure 
                    (176, 
                     SessionConfig.ADMIN_CLIENT_DEAD);
            }
            catch (EGeneralException e)
            {
                throw e;
            }
            catch (IOException e)
            {
                throw new ETransactionFailure 
                    (124, 
                     errMsg);
            }
            break;           
        }
        // Reached after success or after a local reset from PENDING or PREPARING. The rollback
        // branch did this same work before throwing, and every other exception path skips it.
        releaseAcked ();
        if(restore != 0) resumeTransaction (newtxn);     
    }

    /**
     * Adopts the follow-up transaction returned by a reentering commit, without a broker call.
     */
    private void resumeTransaction (int transId)
    {
        transactionId = transId;
        transactionState = STATE_ACTIVE;
    }
    
    private void releaseAcked ()
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        // Runs after a commit finished or failed: drops pending solicitations
        // and releases the envelopes acknowledged within the transaction.
        solicitations.removeAllElements ();
                    
        // Each recorded envelope is acknowledged on the connection with the last argument true.
        // The count is then reset so the backing array is reused.
        synchronized (ackedEnvelopes) {
            for (int i=0; i<ackedEnvelopes.m_count; i++) 
                ((Envelope)(ackedEnvelopes.m_data[i])).acknowledgeOnConnection(connection, false, true);

            ackedEnvelopes.m_count = 0;
        }
    }

    /**
     * Only sets the flag on each envelope and leaves the list intact for releaseAcked, which
     * commitWork runs next.
     */
    private void markUserAcked ()
    {
        synchronized (ackedEnvelopes) {
            for (int i=0; i<ackedEnvelopes.m_count; i++) 
                ((Envelope)(ackedEnvelopes.m_data[i])).setUserAcked ();
        }
    }
    
    public boolean isInWorkScope  ()
    {
        // True in every state except NONE, including PENDING and PREPARED.
        return transactionState != STATE_NONE;
    }

    /**
     * Extended Interface with pTimeout
     *
     */

    public Publication publish (
	    IMessage msg, int pTimeout, boolean waitForServerAck)
        throws EParameterIsNull, ESubjectNotSet, ETimeout, 
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, 
      EGeneralException 
    { 
        // The null check comes before the connection and subject checks.
        if (msg == null) 
            throw new EParameterIsNull (SessionConfig.PARAM_IS_NULL);
         
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();
        
        if (!msg.isSubjectSet()) 
            throw new ESubjectNotSet ();

        // A fresh envelope is built with the subject's publish label, and its data is synced
        // before sending.
        Subject sub = connection.getSubjectTree().getSubjectNode(msg.getSubject());
        Envelope env = new Envelope (msg, sub.getPublishLabel());
        env.syncEnvelopeData ();
        // pTimeout values: SYNC blocks on the tracked send; ASYNC returns after sending; any other
        // value waits up to that many seconds. The Publication is returned only when
        // waitForServerAck is true.
        return publishInternal (env, pTimeout, waitForServerAck, false);
    }
     
    public Publication publish (
	    Envelope env, int pTimeout, boolean waitForServerAck) 
        throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet, ETimeout,
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, 
      EGeneralException 
    {
        if (env == null) 
            throw new EParameterIsNull ("envelope");
         
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();

        IMessage msg = env.getMessage();
        if (msg == null) 
            throw new EEmptyEnvelope ();
        
        if (!msg.isSubjectSet()) 
            throw new ESubjectNotSet ();
         
        // The caller's envelope receives the timestamp; a synced clone is what gets sent. The
        // transaction id and tracking number therefore land on the clone.
        env.setTimestamp (System.currentTimeMillis ());
        env = (Envelope) env.clone ();
        env.syncEnvelopeData ();

        return publishInternal (env, pTimeout, waitForServerAck, false);
    }

    /**
     * Publishes the given envelope as it is, without cloning it
     * or preparing it for sending.
     */
    public Publication publishAsIs (
        Envelope env, int pTimeout, boolean waitForServerAck)
        throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet, ETimeout,
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
      EGeneralException
    {
        if (env == null)
            throw new EParameterIsNull ("envelope");

        if (!connection.hierarchicallyConnected())
            throw new ENotConnected ();

        IMessage msg = env.getMessage();
        if (msg == null)
            throw new EEmptyEnvelope ();

        if (!msg.isSubjectSet())
            throw new ESubjectNotSet ();

        // Because nothing is cloned or synced, the transaction id and tracking number set later
        // are written into the caller's own envelope.
        env.setTimestamp (System.currentTimeMillis ());
        return publishInternal (env, pTimeout, waitForServerAck, false);
    }

    /**
     * Subscribes with the given delivery label, which expires at the
     * given date.
     */
    public Subscription submitSubscription (
	    String subjectExp, Label lab, 
        Date ttl) 
        throws EInvalidSubjectSyntax, ENetworkFailure, 
      ESecurityPolicyViolation, EGeneralException, EInvalidTTLException
    {
        // Rejected before the connection check, using a different resource string from the other
        // overloads.
        if (subjectExp == null || subjectExp.equals ("")) 
            throw new EInvalidSubjectSyntax (prAccessor.getString("STR130"));
         
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();

        // The caller's label is modified in place, and the two-argument overload then subscribes
        // with it.
        lab.setExpiration (ttl);                
        return submitSubscription (subjectExp, lab);
    }

    
    /**
     * API with pTimeout mechanism 
     */


    public Message request (IMessage msg, 
            int pTimeout) 
        throws ESubjectNotSet, ENoSubscribersFound, ETimeout, 
      ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, 
      EGeneralException 
    {
        return request (msg, pTimeout, null);
    }

    public Message request (IMessage msg, 
            int pTimeout, IJobResolver callback) 
        throws ESubjectNotSet, ENoSubscribersFound, ETimeout, 
      ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, 
      EGeneralException 
    {
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();
         
        if (!msg.isSubjectSet ()) 
            throw new ESubjectNotSet ();

        // Uses the subject's shared publish label. requestInternal clones it before changing the
        // reply priority, so the shared label is left unchanged.
        Subject sub = connection.getSubjectTree().
            getSubjectNode(msg.getSubject());


        Envelope env = new Envelope (msg, sub.getPublishLabel());
        // requestInternal returns IMessage. A reply that is not a Message fails this cast with
        // ClassCastException.
        return (Message) requestInternal (env, pTimeout, callback);
    }

    /**
     * Sends a request with the admin request priority.
     */     
    public Message requestAdmin (IMessage msg, int pTimeout) 
        throws ESubjectNotSet, ENoSubscribersFound, ETimeout, 
      ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, 
      EGeneralException 
    {
        return requestAdmin (msg, pTimeout, null);
    }

    public Message requestAdmin (IMessage msg, 
            int pTimeout, IJobResolver callback) 
        throws ESubjectNotSet, ENoSubscribersFound, ETimeout, 
      ENetworkFailure, ESecurityPolicyViolation,
      EMessageTypeMismatch, EGeneralException 
    {
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();
         
        if (!msg.isSubjectSet ()) 
            throw new ESubjectNotSet ();

        Subject sub = connection.getSubjectTree().
            getSubjectNode(msg.getSubject());

        // The label is cloned before its priority is set to 12. Otherwise the subject's shared
        // publish label would change for every later publish on that subject.
        Envelope env = new Envelope (
                msg, (Label)sub.getPublishLabel().clone());

        env.getLabel().setPriority((byte) 12);
        return (Message) requestInternal (env, pTimeout, callback);
    }

    public Envelope requestEnvelope (IMessage msg, 
            int pTimeout) 
        throws ESubjectNotSet, ENoSubscribersFound, ETimeout, 
      ENetworkFailure, ESecurityPolicyViolation, EGeneralException 
    {
        return requestEnvelope (msg, pTimeout, null);
    }

    public Envelope requestEnvelope (IMessage msg,
                     int pTimeout, IJobResolver callback) 
        throws ESubjectNotSet, ENoSubscribersFound, ETimeout, 
      ENetworkFailure, ESecurityPolicyViolation, EGeneralException 
    {
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();

        if (!msg.isSubjectSet ()) 
            throw new ESubjectNotSet ();

        Subject sub = connection.getSubjectTree().
            getSubjectNode(msg.getSubject());


        Envelope env = new Envelope (msg, sub.getPublishLabel());
        // The reply message is wrapped in a new Envelope.
        return new Envelope (requestInternal (env, pTimeout, callback));
    }


    public Message request (Envelope msg,
            int pTimeout) 
        throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, 
      ETimeout,
      ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch,
      EGeneralException {
        return request (msg, pTimeout, null);
    }
    
    public Message request (Envelope msg, 
            int pTimeout, IJobResolver callback)
        throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, 
      ETimeout, ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, 
      EGeneralException 
    {
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();
         
        IMessage intMsg = msg.getMessage();

        if (intMsg == null) 
            throw new EEmptyEnvelope ();
         
        if (!intMsg.isSubjectSet ()) 
            throw new ESubjectNotSet ();
         
        // The debug trace prints the caller's envelope before it is stamped and cloned.
        if (SessionConfig.DEBUG) 
            System.out.println ("request: "+msg.toString());

        // The caller's envelope receives the timestamp; the clone is what requestInternal changes
        // and sends.
        msg.setTimestamp (System.currentTimeMillis ());
        msg = (Envelope) msg.clone ();        
        return (Message) requestInternal (msg, pTimeout, callback);
    }

    public Envelope requestEnvelope (Envelope msg, 
            int pTimeout) 
        throws EEmptyEnvelope, ESubjectNotSet, 
               ENoSubscribersFound, ETimeout, 
               ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        return requestEnvelope (msg, pTimeout, null);
    }
    
    public Envelope requestEnvelope (Envelope msg, 
            int pTimeout, 
                     IJobResolver callback)
        throws EEmptyEnvelope, ESubjectNotSet, 
               ENoSubscribersFound, ETimeout, 
               ENetworkFailure, ESecurityPolicyViolation, EGeneralException {

        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();
         
        IMessage intMsg = msg.getMessage();

        if (intMsg == null) 
            throw new EEmptyEnvelope ();
         
        if (!intMsg.isSubjectSet ()) 
            throw new ESubjectNotSet ();
         
        if (SessionConfig.DEBUG) 
            System.out.println ("request: "+msg.toString());

        msg.setTimestamp (System.currentTimeMillis ());
        msg = (Envelope) msg.clone ();

        return new Envelope (
                             requestInternal (
                                 msg, pTimeout, callback));
    }

    public Solicitation solicit (Envelope msg, MessageHandler handler)
        throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, 
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, 
      EGeneralException 
    {
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();
        
        IMessage intMsg = msg.getMessage();

        if (intMsg == null) 
               throw new EEmptyEnvelope ();
            
            if (!intMsg.isSubjectSet ()) 
               throw new ESubjectNotSet ();
            
        // The clone is synced and solicited, so the solicitation's tracking is written into the
        // clone only.
        msg.setTimestamp (System.currentTimeMillis ());
        Envelope clone = (Envelope) msg.clone ();
        clone.syncEnvelopeData ();
        return solicitInternal (clone, handler, SYNC);
    }

    public Publication reply (
	    IMessage msg, Envelope env, boolean waitForReply)
        throws EEnvelopeIsNotRequest,ENetworkFailure, ESecurityPolicyViolation, 
      ETransactionFailure, EGeneralException 
    {
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();

        // The reply reuses a clone of the request's label. With ASYNC and waitForReply false it is
        // a plain send returning null. With waitForReply true the send is tracked and the
        // Publication is returned without waiting.
        Envelope reply = new Envelope (msg, (Label)env.getLabel().clone());
        return replyInternal (reply, env, ASYNC, waitForReply);
    }

    public Publication reply (
	    Envelope replMsg, Envelope env, boolean waitForReply)
        throws EEmptyEnvelope, EEnvelopeIsNotRequest, ENetworkFailure, 
      ESecurityPolicyViolation, ETransactionFailure, EGeneralException 
    {
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();

        if (!env.isRequest()) 
            throw new EEnvelopeIsNotRequest ();

        // The caller's envelope is timestamped; a clone with its own label is what gets sent.
        replMsg.setTimestamp (System.currentTimeMillis ());
        replMsg = (Envelope) replMsg.clone ();
        if (replMsg.getLabel () != null)
        replMsg.setLabel ((Label)replMsg.getLabel().clone());
        return replyInternal (replMsg, env, ASYNC, waitForReply);
    }
     
    /*
     *  InternalLand
     */


    Subscription subscribeInternal (String subjectExp, Label lab, String selector,
                    boolean selectorAtBroker,
                    boolean guar) 
        throws ENetworkFailure, ESecurityPolicyViolation, 
      EInvalidTTLException, EGeneralException
    {
        // Lookup, configuration and the status change all happen under the connection's
        // subscription lock, the same lock unsubscribe holds.
        synchronized (connection.subscriptionLock()) {
            // May return an existing subscription for this expression. A null selector leaves that
            // subscription's selector settings as they were.
            Subscription sub = connection.getOrCreateSubscription(subjectExp);
            if (selector != null) {
                sub.setMessageSelector (selector);
                sub.setSelectorAtBroker (selectorAtBroker);
            }
            sub.setDurableStrictMessageOrder(guar); 
               
            // If setting the label fails and the subscription then reports status 3, it is reset
            // to 0 and removed from the connection; otherwise it is kept. The exception is
            // rethrown in both cases.
            try {
                sub.setDeliveryLabel(lab);
                sub.setStatus(1);
            } catch (EGeneralException ex) {
                if (sub.getStatus() == 3) {
                    sub.setStatus(0);
                    connection.removeSubscription(subjectExp);
                }
                throw ex;
            }
            return sub;
        }
    }

    /*
     * build a subscribe request message for sending to the broker.
     */
    protected Message buildSubscribeMessage(String subjectExp, Label lab, String selString, 
                        boolean selectorAtBroker, boolean durDynamic) 
        throws EInvalidSubjectSyntax 
    {
        // Addressed with the admin prefix built from the effective user id and application id, not
        // with connection.getAdminPrefix().
        Message sMsg = new Message(SessionConfig.getAdminPrefix(connection.getEffectiveUid(),
                                connection.getApplicationId()) + ".subscribe" );

        // Written in this order: subject, label, selector (an empty string for null), broker-side
        // flag, durable-dynamic flag.
        try {
            sMsg.writeUTF (subjectExp);
            lab.serialize (sMsg);
            sMsg.writeUTF(  ((selString == null) ? "" :
                        selString)                          );
            sMsg.writeBoolean( selectorAtBroker );
            sMsg.writeBoolean( durDynamic );
            return sMsg;
        } catch (final java.io.IOException ex) {
            throw new EInvalidSubjectSyntax (prMessageFormat.format (
                prAccessor.getString("STR138"),
                      new Object[]{ex.toString ()} ) );
        }
    }

    /*
     * build an unsubscribe request message for sending to the broker.
     */
    protected Message buildUnsubscribeMessage(String subjectExp) 
        throws EInvalidSubjectSyntax 
    {
        // Body: an int 0 followed by the subject expression.
        Message uMsg = new Message(SessionConfig.getAdminPrefix(connection.getEffectiveUid(),
                                connection.getApplicationId()) + ".unsubscribe" );
        try {
            uMsg.writeInt (0);
            uMsg.writeUTF (subjectExp);
            return uMsg;
        } catch (final java.io.IOException ex) {
            throw new EInvalidSubjectSyntax (prMessageFormat.format (
                prAccessor.getString("STR138"),
                      new Object[]{ex.toString ()} ) );
        }
    }
     
    public Publication publishInternal (
	    Envelope env, int pTimeout, boolean waitForServerAck, boolean noTxnCheck)
        throws EInterrupted, ETimeout, ENoSubscribersFound, 
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, 
      EGeneralException 
    {
        // noTxnCheck skips the transaction handling. requestInternal sets it, so requests never
        // carry a transaction id. It also means the request that beginTransaction sends cannot
        // call beginTransaction again while the state is PENDING.
        if (!noTxnCheck) {
            switch (transactionState) {
            // PENDING opens the transaction first, so the envelope is stamped with the fresh id.
            case STATE_PENDING:
                beginTransaction ();
                env.setTxnId (transactionId);
                break;
            case STATE_PREPARING:
            case STATE_PREPARED:
                throw new ETransactionAlreadyPrepared ("");         
            case STATE_ACTIVE:
                env.setTxnId (transactionId);
                break;         
            default:
                break;         
            }
        }

        // Fire and forget: ASYNC without waitForServerAck sends once and returns null, with no
        // tracking number and no Publication job.
        if (pTimeout == 0 && !waitForServerAck) {
            connection.send (env);
            return null;
        }
         
        /*
         * process pTimeout: obtain a tracking number and block
         * until the send is confirmed.
         */
         
        long tnum = connection.genPubTrackingNum();
        // Every other combination tracks the send. The envelope carries a new tracking number, and
        // a Publication is registered under that number before the send, so a confirmation that
        // arrives quickly finds its job.
        env.setGuaranteedTracking(tnum);
         
        Publication pub = new Publication(connection, env.getMessage().getSubject());

        if (connection.isUnrecoverable())
            pub.setUnrecoverable (true);
    
        connection.addJob (tnum, pub);

        // the connection may have dropped meanwhile, so recheck just here
        if (!connection.hierarchicallyConnected()) {
            connection.removeJob (tnum);
            throw new ENotConnected ();
        }

        // A failed send removes the job before rethrowing. SYNC waits for the Publication with no
        // limit. ASYNC, reached here only with waitForServerAck, returns right after sending. Any
        // other value is a number of seconds, used both as the send timeout and as an overall
        // deadline.
        switch (pTimeout)
        {
        case Session.SYNC: 
	    try{
		connection.send (env);
            }
            catch(EGeneralException ge)
            {
                connection.removeJob(tnum);
                throw ge;
            }
            pub.join();
            break;
                     
        case Session.ASYNC:
	    try{
		connection.send (env);
            }
            catch(EGeneralException ge)
            {
                connection.removeJob(tnum);
                throw ge;
            }        
            break;
                     
        default:
            // Example: pTimeout 5 gives 5000 ms. If the send takes 1800 ms, joinMillis then waits
            // at most about 3200 ms more.
            long timeOutMiliSeconds = (long)pTimeout * 1000 ;
            long timeOutAbsoluteMiliSeconds = 
                System.currentTimeMillis () + timeOutMiliSeconds;                                                               
            try{
		connection.send (env,timeOutMiliSeconds);
            }
            catch(EGeneralException ge)
            {
                connection.removeJob(tnum);
                throw ge;
            }        
               
            pub.joinMillis (timeOutAbsoluteMiliSeconds - System.currentTimeMillis ());
            break;
        }

        // A Publication status of -3 becomes EIntegrityCompromised, including after an ASYNC send
        // that did not wait.
        if (pub.getStatus() == -3)
        {
            throw new EIntegrityCompromised ();
        }
            
        // With waitForServerAck false the Publication was used only for waiting and is not
        // returned.
        if (waitForServerAck) {
            return pub;
        } else {
            return null;
        }
    }

     
    private Publication replyInternal (
                       Envelope env, Envelope msg, 
                       int pTimeout,
                       boolean wait) throws EEnvelopeIsNotRequest, 
                                            ETimeout, 
                                            EInterrupted,
                                            ENetworkFailure,
                                            ESecurityPolicyViolation,
                                            ETransactionFailure,
                                            EGeneralException {

        // The data is synced before setReply links the envelope to the request. The normal
        // transaction handling applies, so a reply sent inside a transaction carries its id.
        env.syncEnvelopeData ();
        env.setReply (msg);
        return publishInternal (env, pTimeout, wait, false);
    }
     
    private IMessage requestInternal (
                    Envelope env,
                    int pTimeout,
                    IJobResolver callback) throws ETimeout,
                                                  EInterrupted,
                                                  ENoSubscribersFound,
                                                  ENetworkFailure, 
                                                  ESecurityPolicyViolation,
                                                  EGeneralException 
    {           
        env.syncEnvelopeData ();
         
        // The waiter is registered before publishing so a fast reply finds it. Its id goes into
        // the envelope together with the client's reply address and subject.
        ResponseWaiter w = new ResponseWaiter (env.getMgram (), callback);
        int req_id = connection.addRequest(w);

        env.setRequest (req_id,
                        connection.getClientAddr (), 
                        connection.getClientAddrSubject());

        // The label is cloned before the reply priority is changed, so the label shared with the
        // subject node or the caller is not modified.
        Label lab = (Label)env.getLabel().clone();
        lab.setReplyPriority ((byte) 10);
        env.setLabel (lab);
                 
        boolean timedout = false;
        long timeOutAbsoluteMiliSeconds = 0;
        
        // For a timed request, the start time is taken before publishing, so the publish counts
        // against the same time budget.
        if (pTimeout != Session.SYNC && pTimeout != Session.ASYNC) {
            timeOutAbsoluteMiliSeconds = System.currentTimeMillis ();
            timedout = true;
        }
        
        // waitForServerAck is false, so nothing is returned here. For SYNC the call still waits on
        // the tracked Publication, and for a timed request publishInternal can itself wait up to
        // pTimeout seconds.
        publishInternal (env, pTimeout, false, true);

        // Example: with pTimeout 10 and a publish that took 4000 ms, timeLeft is 6000 and the
        // waiter gets that long. If the publish used the whole 10 s, ETimeout is thrown before
        // waiting. SYNC and ASYNC wait for the reply with no limit.
        if (timedout) {
            long timeLeft = pTimeout * 1000L 
                - (System.currentTimeMillis () - timeOutAbsoluteMiliSeconds);
            if (timeLeft > 0)
                w.joinMillis (timeLeft);
            else 
                throw new ETimeout (SessionConfig.REQ_TIMEOUT);
        }
        else 
            w.join();
        
        // The reply envelope's message is what the caller receives.
        Envelope resp = w.getEnvelope ();
        return resp.getMessage (); 
    }

    public Solicitation solicitInternal (Envelope msg, MessageHandler handler, 
                                         int pTimeout)
        throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, 
      ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, 
      EGeneralException 
    {             

        // The checks are repeated because this public method can also be called directly with an
        // envelope.
        if (!connection.hierarchicallyConnected()) 
            throw new ENotConnected ();

        IMessage intMsg = msg.getMessage();

        if (intMsg == null)
            throw new EEmptyEnvelope ();
         
        if (!intMsg.isSubjectSet ()) 
            throw new ESubjectNotSet ();

        // PENDING begins the transaction, and the prepared states refuse. The state is tested
        // before the handler is added, so a refused solicit registers nothing.
        switch (transactionState) {
        case STATE_PENDING:
            beginTransaction();
            break;         
        case STATE_PREPARING:
        case STATE_PREPARED:
            throw new ETransactionAlreadyPrepared("");
        }
         
        connection.addMessageHandler(handler);
         
        // The solicitation's tracking number fills the request-id slot of the envelope, the same
        // slot requestInternal fills with its waiter id.
        Solicitation sol = connection.createSolicitation (msg, handler);
        msg.setRequest (sol.getTracking(), 
                        connection.getClientAddr(), 
                        connection.getClientAddrSubject ());
                        
        // Only solicitations started inside an active transaction are kept, so rollbackWork can
        // cancel them.
        if (transactionState == STATE_ACTIVE)
            solicitations.addElement (sol);
        
        try {
            // Published with the transaction check on, so the envelope carries the transaction id.
            // If the send fails, the solicitation is cancelled before the exception is rethrown.
            publishInternal (msg, pTimeout, false, false);
        } catch (EGeneralException e) {
            sol.cancel();
            throw e;
        }

        return sol;
    }
    
    protected Envelope createPublishEnvelope (IMessage msg) {
        // The subject tree's shared publish label is used without cloning.
        Subject sub = connection.getSubjectTree ().
            getSubjectNode (msg.getSubject());
        return new Envelope (msg, sub.getPublishLabel());
    }

    public boolean isPublishAllowed(String subjectName)
    {
        return checkPermission("PUBLISH", subjectName);
    }

    public boolean isSubscribeAllowed(String subjectName)
    {
        return checkPermission("SUBSCRIBE", subjectName);
    }

    public boolean isGuaranteedAllowed(String subjectName)
    {
        return checkPermission("GUARANTEE", subjectName);
    }

    /**
     * Returns false unless the connection is usable and connected and the subject is non-empty.
     * Any exception from the admin request, such as a network failure, also yields false instead
     * of propagating.
     */
    private boolean checkPermission(String operation, String subjectName)
    {
        boolean permission = false;

        if (!connection.isUnusable () && connection.hierarchicallyConnected() &&
           (subjectName != null) && (subjectName.compareTo("") != 0))
        {
             try {
                // Admin request isOperationAllowed, carrying the operation name and the subject.
                // The reply is a single boolean.
                Message reqMsg = new Message(connection.getAdminPrefix() + "."
                                             + "isOperationAllowed");
                reqMsg.writeUTF(operation);
                reqMsg.writeUTF(subjectName);
                Message respMsg = (Message)request(reqMsg, permissionResolver);
                permission = respMsg.readBoolean();
            } catch (Exception ex) {
              permission = false;
            }

        }

        return permission;
    }

    /**
     * Sends an admin beginTransaction request and takes the new id from the first int of the
     * reply. ACTIVE is set only after the id is read, so a failed request or unreadable reply
     * leaves the state unchanged.
     */
    private void beginTransaction  ()
        throws ENetworkFailure, ESecurityPolicyViolation, 
           ETransactionFailure, EGeneralException
    {
        try
        { 
            Message reqMsg = new Message(connection.getAdminPrefix() + ".beginTransaction"); 
                
            Message respMsg = (Message)request(reqMsg, adminResolver);
                    
            transactionId = respMsg.readInt ();
            transactionState = STATE_ACTIVE;
        } 
        catch (ENoSubscribersFound e) {
          // No responder for the admin request is reported as ENetworkFailure with code 176.
          throw new ENetworkFailure (176, 
                     SessionConfig.ADMIN_CLIENT_DEAD) ;
        }
        catch (EGeneralException e){
            throw e;
        }
        catch (IOException e) {
            // A reply that cannot be read becomes ETransactionFailure 126.
            throw new ETransactionFailure (126,
                       SessionConfig.INVALID_BEG_TXN_REPLY);
        }
    }

    /*
     * Xa related.
     */
    public void beginGlobalTransaction (Object xid)
        throws EUnusableConnection, EAlreadyInTransaction, ETransactionFailure, 
               EXADuplicateXidException, EGeneralException
    {     
        // Only XA sessions are accepted. The checks run in order: XA flag, xid, usability, state.
        if (!isXATxn())
            throw new EUsage(99, "non XA txn should not start by this method.");

        if (xid == null) 
            throw new EParameterIsNull ("xid");  

        if (connection.isUnusable ()) 
            throw new EUnusableConnection (); 
        
        if (transactionState != STATE_NONE) 
            throw new EAlreadyInTransaction ();

        try{
            // Extended request of kind 0. Reply: the result short at offset 0, four bytes skipped,
            // then the id as an int at offset 6. Only result 0 stores that id and sets ACTIVE.
            byte[] bx = (byte[])sendXaRequest(false, xid, 0); 

            int offset = 0;    
            int result = ArrayUtil.readShort(bx, offset);
            offset += 2;
            switch(result) {
            case 0:
                offset += 4;
                transactionId = ArrayUtil.readInt(bx, offset);
                transactionState = STATE_ACTIVE;
                break;
            // Code 11 reports a duplicate xid, and the state stays NONE.
            case 11:
                throw new EXADuplicateXidException(xid.toString());            
            default:
                throw new ETransactionFailure (126,
                SessionConfig.INVALID_BEG_TXN_REPLY);
            }
        } 
        catch (ENoSubscribersFound e) {
            throw new ENetworkFailure (176, 
                       SessionConfig.ADMIN_CLIENT_DEAD) ;
        }
        catch (EGeneralException e){
            throw e;
        }
        catch (IOException e) {
            throw new ETransactionFailure (126,
                           SessionConfig.INVALID_BEG_TXN_REPLY);
        } 
    }

    public void resumeGlobalTransaction (Object xid)
        throws EUnusableConnection, ETransactionFailure, 
        EXAThereIsNoXidException, EGeneralException
    {
        // There is no state check: this runs in any state, and success forces ACTIVE.
        if (xid == null) 
            throw new EParameterIsNull ("xid");  
            
        if (connection.isUnusable ()) 
            throw new EUnusableConnection (); 
            
        try {              
            Message reqMsg = null;
            // The current transactionId is sent with the xid; this method does not change the id.
            reqMsg = new Message(connection.getAdminPrefix() + ".resumeGlobalTransaction");
            reqMsg.writeObject(xid);
            reqMsg.writeInt(transactionId);
               
            Message respMsg = (Message)request(reqMsg, txnResolver);
            // Codes 2 and 3 embed the id in the message. For example, id 42 gives "txn(42) not
            // found in broker.".
            switch(respMsg.readShort()) {
            case 0:
                transactionState = STATE_ACTIVE;
                break;
            case 2:
                throw new ETransactionFailure (126,
                                                "txn(" + transactionId 
                                                + ") not found in broker.");
            case 3:
                throw new ETransactionFailure (126,
                                                    "txn(" + transactionId 
                                                    + ") sequence error in broker.");
            case 12:
                throw new EXAThereIsNoXidException(xid.toString());
            default:
                throw new ETransactionFailure(126,
                                              SessionConfig.INVALID_BEG_TXN_REPLY);
            }
        } 
        catch (ENoSubscribersFound e) {
          throw new ENetworkFailure (176, 
                     SessionConfig.ADMIN_CLIENT_DEAD);
        }
        catch (IOException e) {
            throw new ETransactionFailure(126,
                                                   prAccessor.getString("INVALID_END_TXN_REPLY"));
        } 
    }

    public void joinGlobalTransaction(Object xid) 
        throws EUnusableConnection, ETransactionFailure, 
        EXAThereIsNoXidException, EGeneralException
    {
        if (xid == null) 
            throw new EParameterIsNull ("xid");  
            
        if (connection.isUnusable()) 
            throw new EUnusableConnection (); 
            
        // Same request shape and result handling as resumeGlobalTransaction, sent as
        // joinGlobalTransaction. Success sets ACTIVE.
        try {              
            Message reqMsg = null;
            reqMsg = new Message(connection.getAdminPrefix() + ".joinGlobalTransaction");
            reqMsg.writeObject(xid);
            reqMsg.writeInt(transactionId);
               
            Message respMsg = (Message)request(reqMsg, txnResolver);
            switch(respMsg.readShort())
            {
            case 0:
                transactionState = STATE_ACTIVE;
                break;
            case 2:
                throw new ETransactionFailure (126,
                                               "txn(" + transactionId
                                               + ") not found in broker.");
            case 3:
                throw new ETransactionFailure (126,
                                               "txn(" + transactionId
                                                + ") sequence error in broker.");
            case 12:
                throw new EXAThereIsNoXidException(xid.toString());
            default:
                throw new ETransactionFailure(126,
                                               SessionConfig.INVALID_BEG_TXN_REPLY);
            }
        } 
        catch (ENoSubscribersFound e) {
            throw new ENetworkFailure (176, 
                                       SessionConfig.ADMIN_CLIENT_DEAD);
        }
        catch (IOException e) {
            throw new ETransactionFailure (126,
          	                               prAccessor.getString("INVALID_END_TXN_REPLY"));
        } 
    }

    public void endGlobalTransaction (Object xid) 
        throws EParameterIsNull, EUnusableConnection, ENetworkFailure, 
            EXAThereIsNoXidException, ETransactionFailure
    {
        if (xid == null) 
            throw new EParameterIsNull ("xid");  
            
        if (connection.isUnusable ()) 
            throw new EUnusableConnection (); 
            
        try {                
            // Extended request of kind 1. Only the result short at offset 0 is read, and success
            // leaves transactionState as it was.
            byte[] bx = (byte[])sendXaRequest(false, xid, 1); 

            switch(ArrayUtil.readShort(bx, 0))
            {
            case 0:
                break;
            case 2:
                throw new ETransactionFailure (126,
                                               "txn(" + transactionId + ") not found in broker.");
            case 3:
                throw new ETransactionFailure (126,
                                               "txn(" + transactionId + ") sequence error in broker.");
            case 12:
                throw new EXAThereIsNoXidException(xid.toString());
            default:
                throw new ETransactionFailure(126,
                                              SessionConfig.INVALID_BEG_TXN_REPLY);
            }
        } 
        catch (ENoSubscribersFound e) {
                throw new ENetworkFailure (176, 
                                           SessionConfig.ADMIN_CLIENT_DEAD);
        }
        catch (IOException e) {
            throw new ETransactionFailure(126,
                                          prAccessor.getString("INVALID_END_TXN_REPLY"));
        } 
    }

    public void suspendGlobalTransaction(Object xid)
    throws EParameterIsNull, EUnusableConnection, ENetworkFailure, 
           EXAThereIsNoXidException, ETransactionFailure
    {
        if (xid == null) 
            throw new EParameterIsNull ("xid");  
            
        if (connection.isUnusable ()) 
            throw new EUnusableConnection (); 
            
        try {              
            Message reqMsg = null;
            // Same admin message shape as resume, but success leaves the state unchanged.
            reqMsg = new Message(connection.getAdminPrefix() + ".suspendGlobalTransaction");
            reqMsg.writeObject(xid);
            reqMsg.writeInt(transactionId);
               
            Message respMsg = (Message)request(reqMsg, txnResolver);
            switch(respMsg.readShort()) {
            case 0:
                break;
            case 2:
                throw new ETransactionFailure (126,
                                               "txn(" + transactionId + ") not found in broker.");
            case 3:
                throw new ETransactionFailure (126,
                                               "txn(" + transactionId + ") sequence error in broker.");
            case 12:
                throw new EXAThereIsNoXidException(xid.toString());
            default:
                throw new ETransactionFailure(126, 
                                              SessionConfig.INVALID_BEG_TXN_REPLY);
            }
        } 
	    catch (ENoSubscribersFound e) {
                throw new ENetworkFailure (176, 
                                           SessionConfig.ADMIN_CLIENT_DEAD);
        }
        catch (IOException e) {
            throw new ETransactionFailure(126,
                                          prAccessor.getString("INVALID_END_TXN_REPLY"));
        } 
    }

    public Vector getPreparedGlobalTransactions() 
        throws EUnusableConnection, ENetworkFailure, ETransactionFailure
    {
        if (connection.isUnusable ()) 
            throw new EUnusableConnection (); 
            
        Vector xids = new Vector();
           
        try {              
            Message reqMsg = null;
            reqMsg = new Message(connection.getAdminPrefix() + ".getPreparedGlobalTransactions");
               
            Message respMsg = (Message)request(reqMsg, txnResolver);
            // Reply: an int count followed by that many serialized objects, collected in order. A
            // count of 0 or less returns an empty Vector.
            int cnt = respMsg.readInt();
            for (int i=0;i<cnt;i++)
                xids.addElement(respMsg.readObject());
            return xids;
        } 
	    catch (ENoSubscribersFound e) {
            throw new ENetworkFailure (176, 
                                       SessionConfig.ADMIN_CLIENT_DEAD);
        }
	    catch (ClassNotFoundException cne) {
            throw new ENetworkFailure (176, 
                                	       "ClassNotFound from rep.readObject()");
        }
        catch (IOException e) {
            throw new ETransactionFailure(126,
                                          prAccessor.getString("INVALID_END_TXN_REPLY"));
        } 
    }
    
    public boolean isThereXid(Object xid) 
        throws EParameterIsNull, EUnusableConnection, ENetworkFailure, ETransactionFailure 
    {
        if (xid == null)
            throw new EParameterIsNull ("xid");  
        
        if (connection.isUnusable ()) 
            throw new EUnusableConnection ();   
        
        boolean result = false;
            
        try {              
            Message reqMsg = null;
            reqMsg = new Message(connection.getAdminPrefix() + ".isThereXid");
            // The reply is a single boolean, returned as is.
            reqMsg.writeObject(xid);
               
            Message respMsg = (Message)request(reqMsg, txnResolver);
            result = respMsg.readBoolean();              
            return result;               
        }
	    catch (ENoSubscribersFound e) {
            throw new ENetworkFailure (176, 
            	                       SessionConfig.ADMIN_CLIENT_DEAD);                                    
        }
        catch (IOException e) {
            throw new ETransactionFailure(126,
                                          prAccessor.getString("INVALID_END_TXN_REPLY"));
        } 
    }
}
