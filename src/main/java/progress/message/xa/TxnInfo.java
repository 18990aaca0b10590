package progress.message.xa;

import javax.transaction.xa.Xid;

/**
 * A prepared transaction branch as the broker reports it: its xid and the
 * broker's transaction id for it.
 */
public class TxnInfo extends XidImpl
{
    private int tid;

    public TxnInfo(Xid xid, int tid)
    {
        super(xid);
        // tid takes no part in equals or hashCode, so two entries with the same xid are equal.
        this.tid = tid;
    }

    /**
     * @return the broker's transaction id of this branch
     */
    public int getTid()
    {
        return tid;
    }
}
