/*
 * Stand-in for the broker (test support, not part of the client library): XA transaction branches.
 */
package progress.message.stubbroker;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.transaction.xa.Xid;

import progress.message.msg.IMgram;
import progress.message.stubbroker.StubBroker.Txn;
import progress.message.xa.TxnInfo;
import progress.message.xa.XidImpl;
import progress.message.zclient.Message;

/**
 * Stand-in for the broker: the XA branches. Each branch is a transaction of the broker (its
 * sends and acks are held as for a local one) with an xid and a state. A prepared branch
 * outlives its socket, and any socket may then commit or roll it back by xid. Called with the
 * broker locked.
 */
final class XaBranches
{
    static final int ACTIVE = 0;
    static final int SUSPENDED = 1;
    static final int ENDED = 2;
    static final int PREPARED = 3;

    private final StubBroker broker;
    private final Map branches = new LinkedHashMap();   // XidImpl -> Branch

    private static final class Branch
    {
        final XidImpl xid;
        final Txn txn;
        int state = ACTIVE;

        Branch(XidImpl xid, Txn txn)
        {
            this.xid = xid;
            this.txn = txn;
        }
    }

    XaBranches(StubBroker broker)
    {
        this.broker = broker;
    }

    /**
     * A type 26 request: [int op][short reenter][int reqId][int txnId][long clientId][xid], xid as
     * [int formatId][int gtridLen][gtrid][int bqualLen][bqual]. The reply is type 8:
     * [short status][int reqId][int newTxnId]. Status: 0 done; 11 begin of a known xid; 12 end of
     * an unknown one; 2 prepare or commit of an unknown one; 3 the branch is in the wrong state.
     */
    void request(Link link, int channel, IMgram m) throws IOException
    {
        Message body = new Message(m.getRawBody());
        int op = body.readInt();
        boolean reenter = body.readShort() != 0;
        int reqId = body.readInt();
        body.readInt();
        body.readLong();
        final int formatId = body.readInt();
        final byte[] gtrid = new byte[body.readInt()];
        body.readFully(gtrid);
        final byte[] bqual = new byte[body.readInt()];
        body.readFully(bqual);
        XidImpl xid = new XidImpl(new Xid()
        {
            public int getFormatId()
            {
                return formatId;
            }

            public byte[] getGlobalTransactionId()
            {
                return gtrid;
            }

            public byte[] getBranchQualifier()
            {
                return bqual;
            }
        });
        Branch b = (Branch) branches.get(xid);
        int st;
        int newId = 0;
        if (op == 0)
        {
            st = (b != null) ? 11 : 0;
            if (b == null)
            {
                b = new Branch(xid, broker.newTxn(link));
                branches.put(xid, b);
                newId = b.txn.id;
            }
        }
        else if (op == 1)
            st = move(b, ACTIVE, SUSPENDED, ENDED);
        else if (op == 2)
            st = (b == null) ? 2 : move(b, ENDED, ENDED, PREPARED);
        else if (b == null)
            st = 2;
        else if (b.state != ENDED && b.state != PREPARED)
            st = 3;
        else
        {
            // two-phase if prepared, one-phase if only ended
            branches.remove(xid);
            st = broker.commit(b.txn.id, b.txn.owner);
        }
        if (op == 3 && reenter)
            newId = broker.newTxn(link).id;
        link.send(StubBroker.F.buildTxnReply((short) st, newId, reqId, channel));
    }

    /**
     * The admin requests join, resume, suspend and abortGlobalTransaction ([Object xid][int
     * txnId], abort also [bool reenter]; reply [short status], abort also [int newTxnId] when
     * reentered), getPreparedGlobalTransactions (reply [int n][n x Object TxnInfo]) and isThereXid.
     */
    void admin(Link link, String op, Message in, Message out) throws Exception
    {
        if (op.equals("getPreparedGlobalTransactions"))
        {
            int n = 0;
            for (Iterator it = branches.values().iterator(); it.hasNext();)
            {
                if (((Branch) it.next()).state == PREPARED)
                    n++;
            }
            out.writeInt(n);
            for (Iterator it = branches.values().iterator(); it.hasNext();)
            {
                Branch b = (Branch) it.next();
                if (b.state == PREPARED)
                    out.writeObject(new TxnInfo(b.xid, b.txn.id));
            }
            return;
        }
        XidImpl xid = new XidImpl((Xid) in.readObject());
        Branch b = (Branch) branches.get(xid);
        if (op.equals("isThereXid"))
            out.writeBoolean(b != null);
        else if (op.equals("joinGlobalTransaction"))
            out.writeShort(move(b, ENDED, ENDED, ACTIVE));
        else if (op.equals("resumeGlobalTransaction"))
            out.writeShort(move(b, SUSPENDED, SUSPENDED, ACTIVE));
        else if (op.equals("suspendGlobalTransaction"))
            out.writeShort(move(b, ACTIVE, ACTIVE, SUSPENDED));
        else if (op.equals("abortGlobalTransaction"))
        {
            in.readInt();
            boolean reenter = in.readBoolean();
            if (b != null)
            {
                branches.remove(xid);
                broker.rollback(b.txn);
            }
            out.writeShort((b != null) ? 0 : 2);
            if (reenter)
                out.writeInt(broker.newTxn(link).id);
        }
    }

    /**
     * Moves the branch to the state if it is in one of the two states given.
     *
     * @return 0 done, 3 wrong state, 12 unknown xid
     */
    private static int move(Branch b, int from1, int from2, int to)
    {
        if (b == null)
            return 12;
        if (b.state != from1 && b.state != from2)
            return 3;
        b.state = to;
        return 0;
    }

    /**
     * For a transaction of a lost socket: a prepared branch survives for recover; any other
     * branch is forgotten, and the caller rolls its transaction back.
     *
     * @return true if the transaction is to be kept
     */
    boolean survives(Txn t)
    {
        for (Iterator it = branches.values().iterator(); it.hasNext();)
        {
            Branch b = (Branch) it.next();
            if (b.txn != t)
                continue;
            if (b.state == PREPARED)
                return true;
            it.remove();
        }
        return false;
    }
}
