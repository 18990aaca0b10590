package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IAckHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.SessionConfig;

/**
	Ack payload, for acks and queue acks.

	The payload is a 6-byte tracking number, a short error code and a long client id, 16 bytes.
	A block sequence number (long) follows when static header flag two is set, then an ack type
	(int) when flag one is set, then the transaction id (int) when the mgram is transactional.
*/

public final class AckPayload extends Payload implements IAckHandle
{
    private long trackingNumber;
    private short err;
    private long clientID;
    private long bsnl;
    private int ackType;
    private int txnId;

    public AckPayload(Mgram parent)
    {
		super(parent);
    }


    /**
     * Builds the bytes of an ack payload; isBatch adds the ack type and isBsnl the block sequence
     * number, matching static header flags one and two.
     */
    public static byte[] buildPayloadBytes(long trackingNumber, long clientID, short err,
	boolean isBatch, long bsnl, boolean isBsnl, int ackType)
    {
		// 16 fixed bytes, plus 8 for the block sequence number and 4 for the ack type: a batch ack
		// with a bsnl is 28 bytes.
		byte[] data = new byte[16 + (isBsnl ? 8 : 0) + (isBatch ? 4 : 0)];
		ArrayUtil.write6ByteLong(data, 0, trackingNumber);
		ArrayUtil.writeShort(data, 6, err);
		ArrayUtil.writeLong(data, 8, clientID);
		if (isBsnl)
		    ArrayUtil.writeLong(data, 16, bsnl);
		if (isBatch)
		    ArrayUtil.writeInt(data, data.length - 4, ackType);
		return data;
    }


    /**
     * Optional fields are read in the order flag two, flag one, transactional; toByteArray writes
     * them in the same order, and the two must stay in step.
     */
    protected void readPayload(InputStream in, StreamUtilCounter counter) throws IOException
    {
		byte[] hdr = mgram.getInternalStaticHeader();
		trackingNumber = StreamUtil.read6ByteLong(in);
		err = StreamUtil.readShort(in);
		clientID = StreamUtil.readLong(in);
		if (StaticHeader.isFlagTwo(hdr))
		    bsnl = StreamUtil.readLong(in);
		if (StaticHeader.isFlagOne(hdr))
		    ackType = StreamUtil.readInt(in);
		if (StaticHeader.isTransactional(hdr))
		    txnId = StreamUtil.readInt(in);
    }


    protected byte[] toByteArray()
    {
		byte[] hdr = mgram.getInternalStaticHeader();
		// The flags come from the current static header, so changing a flag changes the layout and
		// length written.
		byte[] data = buildPayloadBytes(trackingNumber, clientID, err, StaticHeader.isFlagOne(hdr), bsnl,
					 StaticHeader.isFlagTwo(hdr), ackType);
		if (!StaticHeader.isTransactional(hdr))
		    return data;
		// The transaction id is appended as the last 4 bytes, after everything buildPayloadBytes
		// lays out.
		byte[] withTxn = new byte[data.length + 4];
		System.arraycopy(data, 0, withTxn, 0, data.length);
		ArrayUtil.writeInt(withTxn, data.length, txnId);
		return withTxn;
    }


    /** The transaction id of a transacted ack. */
    void setIntValue(int val)
    {
		txnId = val;
    }


    int getIntValue()
    {
		return txnId;
    }


    protected void writeTo(OutputStream out) throws IOException
    {
		out.write(toByteArray());
    }


    /**
     * Rebuilds the bytes on every call so the length follows the current flags.
     */
    public int length()
    {
		return toByteArray().length;
    }


    protected int memoryLength()
    {
		return length();
    }


    protected boolean isDirty()
    {
		return false;
    }


    /**
     * The tracking number of an ack is the guaranteed tracking number it acknowledges.
     */
    public void setGuarenteed(long seq)
    {
		trackingNumber = seq;
    }


    public IAckHandle getAckHandle()
    {
		return this;
    }


    public long getTrackingNumber()
    {
		return trackingNumber;
    }


    public void setTrackingNumber(long x)
    {
		trackingNumber = x;
    }


    public short getErr()
    {
		return err;
    }


    public void setErr(short x)
    {
		err = x;
    }


    public long getClientID()
    {
		return clientID;
    }


    public void setClientID(long x)
    {
		clientID = x;
    }


    protected void dump()
    {
		SessionConfig.logln("Ack Tracking Number: " + trackingNumber + " Error: " + err
				    + " Client ID: " + clientID);
    }
}
