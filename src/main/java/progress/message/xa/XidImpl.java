package progress.message.xa;

import javax.transaction.xa.Xid;

import progress.message.util.ArrayUtil;
import progress.message.util.Hex;

/**
 * A transaction branch identifier that can be used as a table key and sent
 * to the broker. Two XidImpl objects are equal when their format id, global
 * transaction id and branch qualifier are equal.
 */
public class XidImpl implements Xid, java.io.Serializable
{
    private int formatId;
    private byte[] gtrid;
    private byte[] bqual;

    public XidImpl(Xid xid)
    {
        formatId = xid.getFormatId();
        gtrid = xid.getGlobalTransactionId();
        bqual = xid.getBranchQualifier();
    }

    public int getFormatId()
    {
        return formatId;
    }

    public byte[] getGlobalTransactionId()
    {
        // Returns a copy, so callers cannot change the array this xid is keyed by.
        return (byte[]) gtrid.clone();
    }

    public byte[] getBranchQualifier()
    {
        return (byte[]) bqual.clone();
    }

    /**
     * @return the number of bytes writebody writes
     */
    public int getMemorySize()
    {
        // 12 is the three 4-byte ints, so a 3-byte gtrid and a 2-byte bqual take 17 bytes.
        return 12 + gtrid.length + bqual.length;
    }

    /**
     * Writes [int formatId][int gtrid length][gtrid][int bqual length][bqual].
     */
    public void writebody(byte[] buf, int offset)
    {
        // buf must hold getMemorySize() bytes from offset.
        ArrayUtil.writeInt(buf, offset, formatId);
        offset += 4;
        ArrayUtil.writeInt(buf, offset, gtrid.length);
        offset += 4;
        System.arraycopy(gtrid, 0, buf, offset, gtrid.length);
        offset += gtrid.length;
        ArrayUtil.writeInt(buf, offset, bqual.length);
        offset += 4;
        System.arraycopy(bqual, 0, buf, offset, bqual.length);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof XidImpl))
            return false;
        XidImpl x = (XidImpl) o;
        return formatId == x.formatId && java.util.Arrays.equals(gtrid, x.gtrid)
            && java.util.Arrays.equals(bqual, x.bqual);
    }

    public int hashCode()
    {
        // * binds before ^, so only the bqual hash is scaled by 31. Equal xids hash alike.
        return formatId ^ java.util.Arrays.hashCode(gtrid) ^ 31 * java.util.Arrays.hashCode(bqual);
    }

    public String toString()
    {
        return "Xid(" + formatId + "," + Hex.toString(gtrid) + "," + Hex.toString(bqual) + ")";
    }
}
