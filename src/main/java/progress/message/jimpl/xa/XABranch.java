package progress.message.jimpl.xa;

import java.util.LinkedList;

import javax.transaction.xa.XAException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotInTransaction;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.jimpl.UnacknowledgedMessagesQueue;
import progress.message.xa.XidImpl;
import progress.message.zclient.Session;

/**
 * One XA transaction branch: its xid, its own zclient session, which carries the branch's
 * broker transaction, and the queue of messages received in the branch. XAResource keeps one
 * per xid and calls it for each XA operation.
 */
class XABranch
{
    /** Not started yet. */
    static final int STATE_NONE = 0;
    /** Started, joined or resumed: the JMS session works in this branch. */
    static final int STATE_ACTIVE = 1;
    /** Ended with TMSUSPEND. */
    static final int STATE_SUSPENDED = 2;
    /** Ended with TMSUCCESS or TMFAIL. */
    static final int STATE_ENDED = 3;
    /** Prepared, or recovered from the broker's prepared list. */
    static final int STATE_PREPARED = 4;

    private XidImpl xid;
    private Session session;
    private XAResource owner;
    private UnacknowledgedMessagesQueue messages = new UnacknowledgedMessagesQueue();
    private int state = STATE_NONE;

    // set by an end with TMFAIL: the branch can only be rolled back
    private boolean rollbackOnly = false;

    /**
     * Nothing reaches the broker here. The branch exists there only after start, join or resume.
     */
    XABranch(XidImpl xid, int flags, Session session, XAResource owner)
    {
        this.xid = xid;
        this.session = session;
        this.owner = owner;
    }

    /**
     * start with TMNOFLAGS: begins the branch at the broker and associates the JMS session.
     */
    void start() throws EXADuplicateXidException, XAException
    {
        progress.message.jimpl.Session jSession = owner.getJmsSession();
        try
        {
            // The broker call comes first, so a duplicate xid or a failure leaves the JMS session
            // unassociated and the state unchanged.
            session.beginGlobalTransaction(xid);
        }
        catch (EXADuplicateXidException e)
        {
            // Rethrown as is, so the caller sees the duplicate xid itself rather than a generic
            // XAER_RMERR.
            throw e;
        }
        catch (EGeneralException e)
        {
            throw toXAException(e);
        }
        // From here on, the JMS session works through this branch's zclient session and message
        // queue.
        jSession.associateToXAtxn(session, messages);
        state = STATE_ACTIVE;
    }

    /**
     * start with TMJOIN: joins the ended branch and associates the JMS session.
     */
    void join() throws EXAThereIsNoXidException, XAException
    {
        progress.message.jimpl.Session jSession = owner.getJmsSession();
        try
        {
            session.joinGlobalTransaction(xid);
        }
        catch (EXAThereIsNoXidException e)
        {
            throw e;
        }
        catch (EGeneralException e)
        {
            throw toXAException(e);
        }
        jSession.associateToXAtxn(session, messages);
        state = STATE_ACTIVE;
    }

    /**
     * start with TMRESUME: resumes the suspended branch and associates the JMS session.
     */
    void resume() throws EXAThereIsNoXidException, XAException
    {
        progress.message.jimpl.Session jSession = owner.getJmsSession();
        try
        {
            session.resumeGlobalTransaction(xid);
        }
        catch (EXAThereIsNoXidException e)
        {
            throw e;
        }
        catch (EGeneralException e)
        {
            throw toXAException(e);
        }
        jSession.associateToXAtxn(session, messages);
        state = STATE_ACTIVE;
    }

    /**
     * end with TMSUCCESS.
     */
    void endSuccess() throws EXAThereIsNoXidException, XAException
    {
        end();
        state = STATE_ENDED;
    }

    /**
     * end with TMSUSPEND.
     */
    void suspend() throws EXAThereIsNoXidException, XAException
    {
        // The JMS session is dissociated first, so a deferred acknowledgement still goes into
        // this branch.
        dissociate();
        try
        {
            // If this call fails after an active branch was dissociated, the state stays
            // STATE_ENDED, not STATE_SUSPENDED.
            session.suspendGlobalTransaction(xid);
        }
        catch (EXAThereIsNoXidException e)
        {
            throw e;
        }
        catch (EGeneralException e)
        {
            throw toXAException(e);
        }
        state = STATE_SUSPENDED;
    }

    /**
     * end with TMFAIL: ends the branch and marks it rollback-only.
     */
    void endFail() throws EXAThereIsNoXidException, XAException
    {
        // This is set before end(), so the branch is rollback-only even if the broker end throws.
        rollbackOnly = true;
        end();
        state = STATE_ENDED;
    }

    /**
     * prepare. A rollback-only branch, or one the broker rolled back, is rolled back and gives
     * XA_RBROLLBACK.
     */
    void prepare() throws EXAThereIsNoXidException, XAException
    {
        // rollbackAndThrow always throws, so a rollback-only branch never reaches prepareWork.
        if (rollbackOnly)
            rollbackAndThrow();
        try
        {
            session.prepareWork(xid);
        }
        catch (EXAThereIsNoXidException e)
        {
            throw e;
        }
        catch (ETransactionRollbackByBroker e)
        {
            // The broker has already dropped the transaction, so the received messages go back for
            // redelivery before the error is reported.
            requeueMessages();
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        catch (EGeneralException e)
        {
            throw toXAException(e);
        }
        // The state becomes STATE_PREPARED only when prepareWork succeeded.
        state = STATE_PREPARED;
    }

    /**
     * commit; with onePhase the branch need not be prepared. A branch that was rolled back
     * gives XA_RBROLLBACK.
     */
    void commit(boolean onePhase) throws EXAThereIsNoXidException, XAException
    {
        if (rollbackOnly)
            rollbackAndThrow();
        try
        {
            session.commitWork(false, xid);
        }
        catch (EXAThereIsNoXidException e)
        {
            throw e;
        }
        catch (ETransactionRollbackByBroker e)
        {
            requeueMessages();
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        catch (ENotInTransaction e)
        {
            // already rolled back, by an earlier prepare
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        catch (EUnknownTransaction e)
        {
            throw new XAException(XAException.XAER_NOTA);
        }
        catch (EGeneralException e)
        {
            throw toXAException(e);
        }
        // the received messages are consumed
        messages.removeAllMessages();
    }

    /**
     * rollback: the broker drops the branch's sends and acknowledgements, and the messages
     * received in the branch go back to their consumers.
     */
    void rollback() throws EXAThereIsNoXidException, XAException
    {
        try
        {
            session.rollbackWork(false, xid);
        }
        catch (EXAThereIsNoXidException e)
        {
            throw e;
        }
        catch (ENotInTransaction e)
        {
            // already rolled back, by an earlier prepare or commit
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        catch (EUnknownTransaction e)
        {
            throw new XAException(XAException.XAER_NOTA);
        }
        catch (EGeneralException e)
        {
            throw toXAException(e);
        }
        // Requeueing follows only a successful broker rollback. On any exception above, the
        // messages stay in this branch's queue.
        requeueMessages();
    }

    /**
     * recover: sets up a branch rebuilt from the broker's prepared list. Its session was made
     * for the prepared broker transaction.
     */
    void recover(int flags)
    {
        state = STATE_PREPARED;
    }

    /**
     * release: dissociates the JMS session if this branch still holds it and closes the
     * branch's zclient session.
     */
    void release()
    {
        try
        {
            dissociate();
        }
        catch (XAException e)
        {
            // the XA session is gone; there is nothing to dissociate
        }
        // The zclient session is closed even if dissociate failed.
        session.close();
    }

    int getState()
    {
        return state;
    }

    UnacknowledgedMessagesQueue getMessages()
    {
        return messages;
    }

    Session getSession()
    {
        return session;
    }

    // dissociates the JMS session, then ends the branch at the broker
    private void end() throws EXAThereIsNoXidException, XAException
    {
        dissociate();
        try
        {
            session.endGlobalTransaction(xid);
        }
        catch (EXAThereIsNoXidException e)
        {
            throw e;
        }
        catch (EGeneralException e)
        {
            throw toXAException(e);
        }
    }

    private void dissociate() throws XAException
    {
        // Only an active branch holds the JMS session. Moving to STATE_ENDED makes a second call
        // do nothing, and callers set the final state afterwards.
        if (state == STATE_ACTIVE)
        {
            owner.getJmsSession().dissociateToXAtxn();
            state = STATE_ENDED;
        }
    }

    private void rollbackAndThrow() throws EXAThereIsNoXidException, XAException
    {
        try
        {
            rollback();
        }
        catch (XAException e)
        {
            // XA_RBROLLBACK from rollback means the transaction is already rolled back, which is
            // the outcome wanted here, so it is swallowed. Any other error is passed on, and
            // otherwise the caller always gets XA_RBROLLBACK.
            if (e.errorCode != XAException.XA_RBROLLBACK)
                throw e;
        }
        throw new XAException(XAException.XA_RBROLLBACK);
    }

    // hands the messages received in the branch back to their consumers for redelivery
    private void requeueMessages() throws XAException
    {
        // With no received messages the JMS session is not touched.
        if (messages.isEmpty())
            return;
        LinkedList undelivered = new LinkedList();
        LinkedList unacknowledged = new LinkedList();
        // Drains the queue into the two lists, which recoverReceivedMessageQueue takes in this
        // order.
        messages.removeAllMessages(undelivered, unacknowledged);
        owner.getJmsSession().recoverReceivedMessageQueue(undelivered, unacknowledged);
    }

    private static XAException toXAException(EGeneralException e)
    {
        // A lost or unusable connection maps to XAER_RMFAIL, meaning the resource manager is
        // unavailable. Every other broker error is XAER_RMERR.
        if (e instanceof ENetworkFailure || e instanceof EUnusableConnection)
            return new XAException(XAException.XAER_RMFAIL);
        return new XAException(XAException.XAER_RMERR);
    }
}
