/*
 * Checks that XidImpl works as a Hashtable key: wrappers of Xids with equal format id, global id
 * and branch qualifier must find the same entry, as must a TxnInfo over such an Xid.
 */
package progress.message.xa;

import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.transaction.xa.Xid;

import org.junit.Test;

public class XidImplTest
{
    static Xid xid(final int format, final String gtrid, final String bqual)
    {
        return new Xid() {
            public int getFormatId() { return format; }
            public byte[] getGlobalTransactionId() { return gtrid.getBytes(); }
            public byte[] getBranchQualifier() { return bqual.getBytes(); }
        };
    }

    @Test
    public void equalXidsFindTheSameTableEntry()
    {
        Hashtable branches = new Hashtable();
        branches.put(new XidImpl(xid(1, "g", "b")), "branch");
        assertEquals("branch", branches.get(new XidImpl(xid(1, "g", "b"))));
        assertEquals("branch", branches.get(new TxnInfo(xid(1, "g", "b"), 7)));
        assertNull(branches.get(new XidImpl(xid(2, "g", "b"))));
        assertNull(branches.get(new XidImpl(xid(1, "g", "c"))));
        // The bytes "g" then "b" and "gb" then "" join to the same sequence, yet the test expects
        // no entry here.
        assertNull(branches.get(new XidImpl(xid(1, "gb", ""))));
    }
}
