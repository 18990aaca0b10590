package progress.message.jimpl.xa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import progress.message.client.ENetworkFailure;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.jimpl.UnacknowledgedMessagesQueue;
import progress.message.util.DebugState;
import progress.message.xa.TxnInfo;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Session;

/**
 * The progress.message.jimpl.xa.XAResource extends progress.message.zclient.DebugObject
 * class. It uses the functionality provided by the
 * progress.message.xa.XidImpl and progress.message.jimpl.xa.XABranch classes.
 */
public class XAResource extends DebugObject
                             implements javax.transaction.xa.XAResource
{
    /** Transaction is not associated with jms session object. */
    private final static int STATE_NOT_ASSOCIATED = 0;
    /** Transaction is currently associated with jms session object.*/
    private final static int STATE_ASSOCIATED = 1;
    /** Transaction association is suspended */
    private final static int STATE_SUSPENDED = 2;

    /** key Xid.equals() function to contain the objects in this Hashtable.
     * XidImpl is implemented to meet this requirement.
     * This member is transient because xa objects should not be serialized.
     * list of pending/prepared/etc transactions.
     */
    private transient Hashtable txnBranches = new Hashtable();

    /*
     * our creator. either instance of XAQueueSession or
     * instance of XATopicSession, depending who created us.
     *
     * NOTE: this member is marked transient since we shouldn't serialize
     *       XA stuff.
     */
    private transient XASession xaSession = null;

    /**
     * This session will be used only to call
     * {@link progress.message.zclient.Session#getPreparedGlobalTransactions()}.
     * XABranch instances get their own sessions.
     */
    private transient Session session = null;

    /**
     * Keeps the XA transaction state for this XAResource.
     * T0: no transaction is associated or not associated
     * T1: transaction is associated
     * T2: transaction is suspended.
     */
    private int txnState = STATE_NOT_ASSOCIATED;


    /**
     * This is created by factory method.
     *
     * @exception XAException XAER_RMERR
     */
    XAResource(XASession xaSession) throws javax.transaction.xa.XAException
    {
        // A debug name is given only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON? "XAResource" : null);
        this.xaSession = xaSession;

        // This session is used only by recover(). Branches made by start() and recover() each get
        // their own session.
        this.session = acquireSession();
    }

    /***************************************
     * Interface java.transaction.XAResource
     ***************************************
     */

    /**
     * Start work on behalf of a transaction branch specified in xid.
     * Where:
     * TMNOFLAGS   = if a new txn has not been specified on this XAResource, then
     *               a new txn will be created. Otherwise XAException will be thrown.
     * TMRESUME    = If a txn is associated with this XAResource in suspended state
     *               resume the work. Otherwise throw XAException.
     * TMJOIN      = If a txn is associated with this XAResource in not-associated state
     *               perform the necessary processing to continue the work.
     * Any other flag is rejected with XAER_INVAL.
     * An explanation of the state transisions for this function is:
     * T0: transaction is not associated
     * T1: transaction is associated
     * T2: transaction is suspended.
     * TMNOFLAGS T0->T1
     * TMJOIN T0->T1
     * TMRESUME T2->T1.
     *
     *@param xid the global transactionId
     *@param flags one of TMNOFLAGS, TMRESUME, TMJOIN.
     *@exception XAException XAER_INVAL = error in the input parameters.
     */
    public void start(Xid xid, int flags) throws javax.transaction.xa.XAException
    {
    	if(debugOn) {
	    	printXid(xid, "original");
    		printFlag(flags);
    	}

        // Branches are keyed by XidImpl, so any caller's Xid is wrapped in one. The table relies
        // on XidImpl equality to match the same transaction.
        XidImpl m_xid = new XidImpl(xid);

        XABranch btxn = null;

        switch (flags) {

        case TMNOFLAGS:
            if (txnState != STATE_NOT_ASSOCIATED) {
                XAException xaexc = new XAException(
                     "TMNOFLAGS: XAResource.start is invoked on a"
                     + " connection that is currently associated"
                        + " with a different transaction."
                        + " XAResource Transaction State is T"+ txnState);
                throw xaexc;
            }

            // A new branch may not reuse an xid that this resource already holds, even one that is
            // ended or prepared.
            if(containsBranch(m_xid)){
                XAException xaexc = new XAException(XAException.XAER_DUPID);
                throw xaexc;
            }

            Session session = this.acquireSession();
            
            //register this new branch.
            btxn = new XABranch(m_xid, TMNOFLAGS, session, this);
            try
            {
                // The branch is registered only after its start call succeeds. If the broker
                // reports a duplicate, the session just acquired is released through release() and
                // the branch is never stored.
                btxn.start();
                registerBranch(m_xid, btxn);
            }
            catch(EXADuplicateXidException e)
            {
                btxn.release(); //release session
                if(debugOn) {
                    e.printStackTrace();
                }

                XAException xaex = new XAException(XAException.XAER_DUPID);
                throw xaex;
            }
            txnState = STATE_ASSOCIATED;
            return;

        case TMJOIN:
            if (txnState != STATE_NOT_ASSOCIATED) {
                XAException xaexc = new XAException(
                     "TMJOIN: XAResource.start is invoked on a "
                     + "connection that is currently associated"
                        + " with a different transaction."
                     + " XAResource Transaction State is T"+ txnState);
                throw xaexc;
            }

            // Join and resume work only on a branch this resource already holds. If the xid is
            // unknown, XAER_NOTA is thrown. If the table holds a null for it, XAER_PROTO is
            // thrown.
            if(!containsBranch(m_xid)){
                XAException xaexc = new XAException(XAException.XAER_NOTA);
                throw xaexc;
            }

            btxn = getBranch(m_xid);
            if(btxn == null){
                XAException xaexc = new XAException(XAException.XAER_PROTO);
                throw xaexc;
            }

            try
            {
                btxn.join();
            }
            catch(EXAThereIsNoXidException e)
            {
                // If the broker no longer knows the xid, the branch's resources are released, but
                // the entry stays in the table.
                btxn.release();

                if(debugOn) {
                    e.printStackTrace();
                }
                XAException xaex = new XAException(XAException.XAER_NOTA);
                throw xaex;
            }
            txnState = STATE_ASSOCIATED;
            return;

        case TMRESUME:
            // Resume is allowed only from the suspended state (T2). Its message reuses the TMJOIN
            // text.
            if (txnState != STATE_SUSPENDED) {
                XAException xaexc = new XAException(
                     "TMJOIN: XAResource.start is not invoked on a"
                     + " Suspended Association."
                     + " XAResource Transaction State is T"+ txnState);
                throw xaexc;
            }

            if(!containsBranch(m_xid)){
                XAException xaexc = new XAException(XAException.XAER_NOTA);
                throw xaexc;
            }

            btxn = getBranch(m_xid);
            if(btxn == null){
                XAException xaexc = new XAException(XAException.XAER_PROTO);
                throw xaexc;
            }

            try
            {
                btxn.resume();
            }
            catch(EXAThereIsNoXidException e)
            {
                btxn.release();

                if(debugOn) {
                    e.printStackTrace();
                }

                XAException xaex = new XAException(XAException.XAER_NOTA);
                throw xaex;
            }
            txnState =STATE_ASSOCIATED;
            return;

        default:
            XAException xaexc1 = new XAException(XAException.XAER_INVAL);
            throw xaexc1;
        }
    }


    /**
     * End the work on behalf of a transaction branch specified in xid.
     * After this phase, further JMS operation cannot be performed
     * in this connection with the txn branch specified in xid
     * associated with it.
     * TMSUCCESS   = Down call from TM to XA indicate that it has
     *               finished exeuting this transaction branch. This does
     *               not mean that xa_end has succeeded.
     *               only prepare(),commit(), and, rollback() can be
     *               called to finish associating this txn
     *               with the RM.
     * TMFAIL      = Failure to complete functions in this txn branch.
     *               Only prepare(), commit(), and, rollback() can be
     *               called to complete associating this txn
     *               with the RM.
     * TMSUSPEND   = Suspend the association of this txn in this RM.
     * An explanation of the state transisions for this function is:
     * TMSUSPEND T1->T2
     * TMSUCCESS T1->T0
     * TMFAIL T1->T0
     *
     *@param xid the global transactionId
     *@param flags one of  TMSUCCESS, TMFAIL, TMSUSPEND
     *@exception XAException This function is called at wrong state.
     */
    public void end(Xid xid, int flags) throws XAException
    {
        XidImpl m_xid = new XidImpl(xid);

        //error occurs.
        if(!containsBranch(m_xid)) {
            XAException xaexc = new XAException(XAException.XAER_NOTA);
            throw xaexc;
        }
        XABranch btxn = getBranch(m_xid);
        if(btxn == null)
        {
            XAException xaexc = new XAException(XAException.XAER_PROTO);
            throw xaexc;
        }

        try
        {
            switch (flags) {
            case TMSUSPEND:
                if(txnState != STATE_ASSOCIATED)
                {
                    XAException xaexc = new XAException(
                      "TMSUSPEND: XAResource.end is invoked when transaction is "
                      + "not Associated or Association Suspended."
                      + " XAResource Transaction State is T"+ txnState);
                    throw xaexc;
                }
                btxn.suspend();
                txnState = STATE_SUSPENDED;
                return;

            case TMSUCCESS:
                // Success and fail are also accepted from the suspended state (T2), which moves to
                // T0.
                if(txnState ==STATE_NOT_ASSOCIATED)
                {
                    XAException xaexc = new XAException(
                      "TMSUCCESS: XAResource.end is invoked when transaction "
                       + "is not Associated. XAResource Transaction State is T0.");
                    throw xaexc;
                }
                btxn.endSuccess();
                txnState = STATE_NOT_ASSOCIATED;
                return;

            case TMFAIL: {
                if(txnState ==STATE_NOT_ASSOCIATED)
                {
                    XAException xaexc = new XAException(
                      "TMFAIL: XAResource.end is invoked when transaction "
                      + "is not Associated."
                         + " XAResource Transaction State is T0.");
                    throw xaexc;
                }
                btxn.endFail();
                txnState = STATE_NOT_ASSOCIATED;
                return;
            }
            default:{
                XAException xaexc = new XAException(XAException.XAER_INVAL);
                throw xaexc;
            }
            }
        }
        catch(EXAThereIsNoXidException e)
        {
            if(debugOn) {
                e.printStackTrace();
            }

            XAException xaex = new XAException(XAException.XAER_NOTA);
            throw xaex;
        }
    }

    /**
     * Commit the global transaction.
     *@param xid the global transactionId
     *@param onePhase if true perform one phase commit
     *@exception XAException XA_RBROLLBACK and other commit failures
     */
    public void commit(Xid xid, boolean onePhase)
                                   throws javax.transaction.xa.XAException
    {
        XidImpl m_xid = new XidImpl(xid);

        if (!containsBranch(m_xid)) {
            XAException xaex = new XAException(XAException.XAER_NOTA);
            throw xaex;
        }
        try {
            XABranch branch = getBranch(m_xid);
            if( branch == null) {
                XAException xaexc = new XAException(XAException.XAER_PROTO);
                throw xaexc;
            }
            // A failed call leaves the branch in the table, except in the cases handled below, so
            // the transaction manager can retry or roll back.
            branch.commit(onePhase);

        } catch(EXAThereIsNoXidException e) {
            if(debugOn) {
                e.printStackTrace();
            }
            // the broker does not know this xid, although it is registered here.
            throw new XAException(XAException.XAER_NOTA);
        } catch (javax.transaction.xa.XAException xaexc) {
            switch(xaexc.errorCode) {
            // A read-only result falls out of the switch and reaches resetBranch, like a normal
            // commit.
            case XAException.XA_RDONLY:
                // read-only branch; processed as a successful commit below.
                break;

            case XAException.XA_RBROLLBACK:
                // A one-phase rollback result means the branch is finished, so it is removed
                // before the exception is rethrown. In two-phase commit the branch is kept.
                if(onePhase) {
                    resetBranch(m_xid);

                    if(debugOn) {
                       xaexc.printStackTrace();
                    }
                    throw xaexc;
                }
                // else fall through
            default:
                if(debugOn) {
                    xaexc.printStackTrace();
                }
                throw xaexc;
            }
        }

        //all cases: one phase commit end with success/fail,
        //and, two phase commit end with success.
        resetBranch(m_xid);
    }

    /**
     * Prepare specified transaction branch to be committed.
     *@param xid the global transactionId
     *@exception XAException on prepare failure
     *@return XA_OK no error. XA_RDONLY.
     */
    public int prepare(Xid xid) throws javax.transaction.xa.XAException
    {
        XidImpl m_xid = new XidImpl(xid);
        if (!containsBranch(m_xid)) {
            XAException xaex = new XAException(XAException.XAER_NOTA);
            throw xaex;
        }
        try {
            XABranch btxn = getBranch(m_xid);
            if( btxn ==null)
            {
                XAException xaexc = new XAException(XAException.XAER_PROTO);
                throw xaexc;
            }
            btxn.prepare();
        } catch(EXAThereIsNoXidException e) {
            if(debugOn) {
                e.printStackTrace();
            }
            // the broker does not know this xid, although it is registered here.
            throw new XAException(XAException.XAER_NOTA);
        } catch(javax.transaction.xa.XAException xaexc) {
            if(debugOn) {
                xaexc.printStackTrace();
            }

            switch (xaexc.errorCode) {
            case XAException.XA_RDONLY:
                // A read-only branch needs no commit, so it is removed now and XA_RDONLY is
                // returned.
                resetBranch(m_xid);
                return XAException.XA_RDONLY;

            default:
                throw xaexc;
            }
        }
        return XA_OK;
    }

    /**
     * Rollback the global transaction.
     *@param xid the global transactionId
     *@exception XAException on rollback failure
     */
    public void rollback(Xid xid) throws javax.transaction.xa.XAException
    {
        XidImpl m_xid = new XidImpl(xid);

        if (!containsBranch(m_xid)) {
            XAException xaex = new XAException(XAException.XAER_NOTA);
            throw xaex;
        }
        XABranch btxn = getBranch(m_xid);

        if( btxn == null) {
            XAException xaexc = new XAException(XAException.XAER_PROTO);
            throw xaexc;
        }

        try {
            btxn.rollback();
        } catch(EXAThereIsNoXidException e) {
            if(debugOn) {
                e.printStackTrace();
            }

        } catch(javax.transaction.xa.XAException xaexc)
        {
            if(debugOn) {
                xaexc.printStackTrace();
            }

            switch(xaexc.errorCode)
            {
            case XAException.XA_RDONLY:
            // These outcomes mean the branch has already ended, so it is removed as if the
            // rollback succeeded. Other errors keep the branch.
            case XAException.XA_RBROLLBACK:
                break;
                //any other error is rethrown
            default:
                throw xaexc;
            }
        }
        resetBranch(m_xid);
    }

    /**
     * Forget about specified heuristically completed transaction.
     */
    public void forget(Xid xid) throws javax.transaction.xa.XAException
    {
        XidImpl m_xid = new XidImpl(xid);
        // forget always throws, and holds no heuristic state.
        throw new XAException( "forget() not supported yet");
    }

    /**
     * Obtain the prepared global transactions and register a
     * transaction branch for each one not yet known.
     *@param flags one of TMSTARTRSCAN, TMENDRSCAN, TMNOFLAGS.
     * TMNOFLAGS is used when no other flags are set in flags.
     *@exception XAException XAER_RMFAIL XAER_RMERR
     *@return a list of global transaction Ids that are in the prepared state currently.
     */
    public Xid[] recover(int flags) throws XAException
    {
        Vector prepTxnList = null;
        try {
            prepTxnList = session.getPreparedGlobalTransactions();
        } catch(ETransactionFailure e) {

            if(debugOn) {
                e.printStackTrace();
            }
            // A transaction failure maps to XAER_RMERR. A lost or unusable connection maps to
            // XAER_RMFAIL.
            throw new XAException(XAException.XAER_RMERR);

        } catch(EUnusableConnection e) {
            //network failure, connection closed
            if(debugOn) {
                e.printStackTrace();
            }
            throw new XAException(XAException.XAER_RMFAIL);
        } catch(ENetworkFailure e) {
            if(debugOn) {
                   e.printStackTrace();
            }
            throw new XAException(XAException.XAER_RMFAIL);
        }

        if(prepTxnList == null)
        {
            // A null list from the broker means no prepared transactions.
            return new XidImpl[0];
        }

        int length = prepTxnList.size();
        // fails if this resource has been released
        getJmsSession();
        for(int i = 0; i < length; i++)
        {
            TxnInfo txnInfo = (TxnInfo)prepTxnList.elementAt(i);

            // Only prepared transactions not yet held get a new branch. Each gets a session bound
            // to its broker transaction id.
            if(!containsBranch(txnInfo)) {
                //create this entry
                Session session = acquireSessionById(txnInfo.getTid());

                XABranch txn = new XABranch(txnInfo, flags, session, this);

                // The branch is set up before it is registered. On a duplicate, its session is
                // released and the whole recover fails with XAER_DUPID.
                txn.recover(flags);

                try
                {
                    registerBranch(txnInfo, txn);
                }
                catch(EXADuplicateXidException e)
                {
                    txn.release();

                    if(debugOn) {
                        e.printStackTrace();
                    }

                    XAException xaex = new XAException(XAException.XAER_DUPID);
                    throw xaex;
                }
            }
        }

        // All prepared xids are returned, including ones already held, whatever the scan flags.
        XidImpl[] recoveredXids = new XidImpl[length];
        prepTxnList.copyInto(recoveredXids);

        return recoveredXids;
    }

    public boolean isSameRM(javax.transaction.xa.XAResource xaRes) throws XAException
    {
        // The same resource manager means the same object, so two resources on the same broker
        // still count as different.
        if(xaRes.equals(this))
            return true;
        return false;
    }

    /**
     * Transaction timeouts are not supported; always returns false
     * without error.
     *@param seconds the timeout in seconds.
     *@return true if succeed, else false.
     */
    public boolean setTransactionTimeout(int seconds)
                                     throws javax.transaction.xa.XAException
    {
        // Timeouts are never applied, so a transaction manager keeps its own timing.
        return false;
    }

    /**
     * Get the current transaction timeout value.
     *@return the timeout value.
     */
    public int getTransactionTimeout() throws javax.transaction.xa.XAException
    {
        return 0;
    }


    /*
     * the following methods are not exposed to customer.
     * only framework calls it.
     */


    /**
     * this method is called to let go of all resources so
     * the system can reclaim resource. no more communication
     * with broker is allowed using this object. i.e., for
     * all the XAResource methods shown above.
     * Following sequence will be performed by this method.
     *    1. close XABranch objects resided in the txnBranches
     *       will free up all session resources.
     *    2. nullify session and xaSession to make sure
     *       no further communication with broker can be done.
     */
    void releaseResources()
    {
        // Every branch is closed before the references are cleared. After this, recover and
        // getJmsSession fail, and any call that needs a session fails with XAER_RMERR.
        closeTxnBranches();
        clearSession();

        this.xaSession = null;
    }

    /** iterate through XABranch classes, and,
     * closes up all associated underlying objects
     * including session objects.
     */
    private void closeTxnBranches()
    {
        if (txnBranches == null) {
            return;
        }
        // iterate the TxnBranches, and close TxnBranch
        // one by one
        Enumeration eEls;
        Xid xid;
        synchronized (txnBranches) {
            eEls = txnBranches.keys();
            // Entries are removed while walking keys(). This depends on Hashtable's enumeration,
            // which does not fail fast.
            while(eEls.hasMoreElements()) {
                xid = (Xid) eEls.nextElement();
                XABranch txnBranch =
                                           (XABranch)txnBranches.get(xid);
                txnBranch.release();
                txnBranches.remove(xid);
            }
        }
    }

    // nullify session
    private void clearSession()
    {
        this.session  = null;
    }



    /**
     * get jSession through xaSession pointer.
     */
    progress.message.jimpl.Session getJmsSession()
      throws javax.transaction.xa.XAException
    {
        if (xaSession == null) {
            // XAER_OUTSIDE marks a resource whose session was released.
            throw new XAException(XAException.XAER_OUTSIDE);
        }

        progress.message.jimpl.Session jSession = null;

        try
        {
        	// throws JMSException object
            if (xaSession instanceof javax.jms.XAQueueSession) {
                jSession =
                  (progress.message.jimpl.Session)
                    ((javax.jms.XAQueueSession) xaSession).getQueueSession();
            } else if (xaSession instanceof javax.jms.XATopicSession) {
                jSession =
                  (progress.message.jimpl.Session)
                   ((javax.jms.XATopicSession) xaSession).getTopicSession();
            } else {
                throw new XAException("m_xaSession is a wrong type: "+
                                              xaSession.getClass().getName());
            }
        } catch(JMSException e) {
            throw new XAException("fail to get jSession because of the "
                                  + "JMSException");
        }

        return jSession;

    }


    //a few methods to manage the txnBranch objects.

    //get txnBranch for xid
    private XABranch getBranch(Xid xid)
    {
        return ((XABranch)txnBranches.get(xid));
    }


    // true txnBranches contains the XidImpl object.
    private boolean containsBranch(XidImpl xid)
                                throws javax.transaction.xa.XAException
    {
        // Lookup uses XidImpl or subclass equality. For example, TxnInfo from recover is passed
        // here as an xid key.
        return(txnBranches.containsKey(xid));
    }

    /** registers a txn branch; fails if the xid is already registered.
     */
    private void registerBranch(XidImpl xid, XABranch txn)
                 throws EXADuplicateXidException
    {
        if(txnBranches.containsKey(xid)) {
            //it should not happen.
            throw new EXADuplicateXidException(
                "registerTxnBranch: " + xid.toString());
        }

        txnBranches.put(xid, txn);

        if(debugOn)
        {
            System.out.println("txnBranch registry: "
                                   + txnBranches.toString());
        }
    }

    private void removeBranch(Xid xid)
    {
        XABranch txn = getBranch(xid);
        // This assumes the xid is present. An unknown xid would throw NullPointerException here.
        txn.release();
        txnBranches.remove(xid);
    }

    private  int getBranchState(XidImpl xid)
                    throws javax.transaction.xa.XAException
    {
        XABranch txn = getBranch(xid);
        if(txn == null) {
            throw new XAException("null txnBranch for "
                                          + "existing xid");
        }
        return txn.getState();
    }

    private UnacknowledgedMessagesQueue getBranchMessages(Xid xid)
                    throws javax.transaction.xa.XAException
    {
        XABranch txn = getBranch(xid);
        if (txn == null) {
            throw new XAException("null txnBranch for "
                   + "existing xid");
        }

        return txn.getMessages();
    }

    private Session getBranchSession(Xid xid)
                    throws javax.transaction.xa.XAException
    {
        XABranch txn = getBranch(xid);
        if(txn == null) {
            throw new XAException("null txnBranch for existing xid");
        }

        return txn.getSession();
    }


    /**
     * Acquires a session from the owning XASession.
     */
    private Session acquireSession()
        throws javax.transaction.xa.XAException
    {
        try
        {
            // A JMS failure while getting a session maps to XAER_RMERR.
            return xaSession.acquireSession();
        }
        catch (JMSException e)
        {
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    /**
     * This will be called when xa recover() would like to create txn branch.
     */
    private Session acquireSessionById(int tid)
        throws javax.transaction.xa.XAException
    {
        try
        {
            return xaSession.acquireSession(tid);
        }
        catch (JMSException e)
        {
            throw new XAException(XAException.XAER_RMERR);

        }
    }



    /**
     * After a transaction ends, this is called to set the XAResource to initial
     * state. unregister the current txn branch.
     */
    private void resetBranch(XidImpl xid)
    {
        removeBranch(xid);
        txnState = STATE_NOT_ASSOCIATED;
    }


    static void printXid(Xid xid, String xidName)
    {
        // The ids are decoded with the platform charset only for debug output, so the result may
        // not be readable.
        String sGTID = new String(xid.getGlobalTransactionId());
        int iGTIDSize= xid.getGlobalTransactionId().length;
        String sBrID = new String( xid.getBranchQualifier());
        int iBrIDSize= xid.getBranchQualifier().length;
        String sXid = new String(
              "{Xid: formatID="+xid.getFormatId()+", gtrid["+iGTIDSize+"] = "+sGTID+
              ", brid["+iBrIDSize+"] = "+ sBrID+"}"
              );


        System.out.println("========> "+xidName+" Xid = "+sXid);
    }

    static void printFlag(int flag)
    {
        switch(flag) {
            case javax.transaction.xa.XAResource.TMFAIL :{
                System.out.println("flag = TMFAIL");
                break;
            }
            case javax.transaction.xa.XAResource.TMONEPHASE :{
                System.out.println("flag = TMONEPHASE");
                break;
            }
            case javax.transaction.xa.XAResource.TMJOIN :{
                System.out.println("flag = TMJOIN");
                break;
            }
            case javax.transaction.xa.XAResource.TMNOFLAGS :{
                System.out.println("flag = TMNOFLAGS");
                break;
            }
            case javax.transaction.xa.XAResource.TMRESUME :{
                System.out.println("flag = TMRESUME");
                break;
            }
            case javax.transaction.xa.XAResource.TMSTARTRSCAN :{
                System.out.println("flag = TMSTARTRSCAN");
                break;
            }
            case javax.transaction.xa.XAResource.TMSUCCESS :{
                System.out.println("flag = TMSUCCESS");
                break;
            }
            case javax.transaction.xa.XAResource.TMSUSPEND :{
                System.out.println("flag = TMSUSPEND");
                break;
            }

            default :{
                System.out.println("flag is unknown");
                break;
            }
        }
    }

}
