/*
 * Runs XA transaction branches against a live broker through the JMS XA queue API and checks what
 * the queues hold afterwards. A plain non-transacted session puts "in" on IN. In branch x, the
 * test receives "in" and sends "out" to OUT, and the branch is then prepared, committed, rolled
 * back or recovered. Each XA connection is recorded in xaOpened so that closeXA closes it after
 * the test. assertQueues closes those connections before it reads IN and OUT, so only outcomes the
 * broker has settled are seen.
 */
package progress.message.jclient;

import static org.junit.Assert.*;
import static javax.transaction.xa.XAResource.*;

import java.util.ArrayList;
import java.util.List;

import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Test;

import progress.message.jclient.xa.XAQueueConnectionFactory;
import progress.message.xa.XidImpl;

public class XATest extends BrokerCase
{
    /**
     * Every connection made by xaSession, in creation order; the recover test relies on index 0
     * being the first one.
     */
    private final List<XAQueueConnection> xaOpened = new ArrayList<XAQueueConnection>();
    /**
     * The one branch id every test uses; the recover test compares it by equals with the Xid the
     * broker returns.
     */
    private final Xid x = new XidImpl(new Xid()
    {
        public int getFormatId() { return 1; }
        public byte[] getGlobalTransactionId() { return "g".getBytes(); }
        public byte[] getBranchQualifier() { return "b".getBytes(); }
    });

    @After
    public void closeXA() throws Exception
    {
        // The list is not cleared here; assertQueues clears it so the After hook does not close
        // the same connections again.
        for (XAQueueConnection c : xaOpened)
            c.close();
    }

    XAQueueSession xaSession() throws Exception
    {
        XAQueueConnection c = new XAQueueConnectionFactory(url(), "Administrator", "Administrator").createXAQueueConnection();
        xaOpened.add(c);
        // The connection is started before the session is created so that receive inside a branch
        // can get messages.
        c.start();
        return c.createXAQueueSession();
    }

    /** Puts "in" on queue IN, then in branch x receives it and sends "out" to OUT; ends x. */
    XAResource work(XAQueueSession xs) throws Exception
    {
        // A non-transacted auto-acknowledge sender puts "in" outside any branch, so the message is
        // on IN before branch x begins.
        QueueSession ps = queueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        ps.createSender(ps.createQueue("IN")).send(ps.createTextMessage("in"));
        XAResource r = xs.getXAResource();
        QueueSession s = xs.getQueueSession();
        // The branch starts before the receive and send, so both the consumption of "in" and the
        // production of "out" belong to x.
        r.start(x, TMNOFLAGS);
        assertEquals("in", text(s.createReceiver(s.createQueue("IN")).receive(WAIT)));
        s.createSender(s.createQueue("OUT")).send(s.createTextMessage("out"));
        r.end(x, TMSUCCESS);
        return r;
    }

    /** Closes the XA connections, then checks what IN and OUT hold. */
    void assertQueues(String in, String... out) throws Exception
    {
        closeXA();
        xaOpened.clear();
        javax.jms.QueueConnection qc = queueConnection();
        qc.start();
        QueueSession s = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        // When no message is expected on IN, NONE is used so the check does not wait.
        assertEquals(in, text(s.createReceiver(s.createQueue("IN")).receive(in == null ? NONE : WAIT)));
        javax.jms.QueueReceiver o = s.createReceiver(s.createQueue("OUT"));
        for (String t : out)
            assertEquals(t, text(o.receive(WAIT)));
        // After the expected messages, OUT must hold nothing more.
        assertNull(o.receive(NONE));
    }

    interface XACall
    {
        void run() throws XAException;
    }

    /**
     * Passes only if the call throws an XAException with this error code; a normal return reaches
     * fail(), whose AssertionError is not caught here.
     */
    static void assertXAError(int code, XACall call)
    {
        try
        {
            call.run();
            fail();
        }
        catch (XAException e)
        {
            assertEquals(code, e.errorCode);
        }
    }

    @Test
    public void prepareAndCommitDeliverAndConsume() throws Exception
    {
        XAResource r = work(xaSession());
        assertEquals(XA_OK, r.prepare(x));
        // Passing false asks for a two-phase commit of the already prepared branch.
        r.commit(x, false);
        assertQueues(null, "out");
    }

    @Test
    public void rollbackAfterPrepareLeavesBoth() throws Exception
    {
        XAResource r = work(xaSession());
        r.prepare(x);
        // Rolling back the prepared branch puts "in" back on IN and discards "out".
        r.rollback(x);
        assertQueues("in");
    }

    @Test
    public void onePhaseCommit() throws Exception
    {
        // Passing true commits in one phase without a prepare.
        work(xaSession()).commit(x, true);
        assertQueues(null, "out");
    }

    @Test
    public void recoverFindsPreparedBranchAfterCloseAndCommitsItElsewhere() throws Exception
    {
        work(xaSession()).prepare(x);
        // The first connection, which prepared x, is closed, so a second connection must find the
        // prepared branch through recover.
        xaOpened.get(0).close();
        XAResource r = xaSession().getXAResource();
        Xid[] prepared = r.recover(TMSTARTRSCAN);
        assertEquals(1, prepared.length);
        assertEquals(x, prepared[0]);
        r.commit(x, false);
        // Once committed, x no longer appears in the recovery scan.
        assertEquals(0, r.recover(TMSTARTRSCAN).length);
        assertQueues(null, "out");
    }

    @Test
    public void duplicateAndUnknownXidsAreRefused() throws Exception
    {
        XAResource r = xaSession().getXAResource();
        final XAResource other = xaSession().getXAResource();
        r.start(x, TMNOFLAGS);
        // A resource on a second connection cannot start x while x is active on the first one.
        assertXAError(XAException.XAER_DUPID, () -> other.start(x, TMNOFLAGS));
        r.end(x, TMSUCCESS);
        r.rollback(x);
        // After the rollback the broker no longer knows x, so both end and commit report
        // XAER_NOTA.
        assertXAError(XAException.XAER_NOTA, () -> r.end(x, TMSUCCESS));
        assertXAError(XAException.XAER_NOTA, () -> r.commit(x, true));
    }

    @Test
    public void suspendAndResumeContinueOneBranch() throws Exception
    {
        XAQueueSession xs = xaSession();
        XAResource r = xs.getXAResource();
        QueueSession s = xs.getQueueSession();
        r.start(x, TMNOFLAGS);
        s.createSender(s.createQueue("OUT")).send(s.createTextMessage("a"));
        // TMSUSPEND followed by TMRESUME continues the same branch, so "a" and "b" commit together
        // and arrive in send order.
        r.end(x, TMSUSPEND);
        r.start(x, TMRESUME);
        s.createSender(s.createQueue("OUT")).send(s.createTextMessage("b"));
        r.end(x, TMSUCCESS);
        r.commit(x, true);
        assertQueues(null, "a", "b");
    }
}
