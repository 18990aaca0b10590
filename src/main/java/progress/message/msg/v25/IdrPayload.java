package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import progress.message.msg.IIDRHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.SessionConfig;

/**
	In-doubt resolution payload: a sub type byte (MgramConstants IDR_REQ, IDR_RSP, IDR_ACK), a flags
	byte (1 more, 2 sender has doubt, 4 response required), then the tracking number lists
	DNR pub/sub, DNR PTP, UGA pub/sub and UGA PTP, each an int count and that many longs.
*/

public final class IdrPayload extends Payload implements IIDRHandle
{
    private static final int MORE = 1;
    private static final int SENDER_HAS_DOUBT = 2;
    private static final int RESPONSE_REQUIRED = 4;

    private byte subType;
    private int flags;
    private List dnrPubSub;
    private List dnrPTP;
    private List ugaPubSub;
    private List ugaPTP;

    public IdrPayload(Mgram parent)
    {
		super(parent);
    }


    protected void readPayload(InputStream in, StreamUtilCounter counter) throws IOException
    {
		subType = StreamUtil.readByte(in);
		// The flags byte may sign-extend into the int; only bits 1, 2 and 4 are tested, so higher
		// bits do not matter.
		flags = StreamUtil.readByte(in);
		// The four lists are read in a fixed order, DNR pub/sub, DNR PTP, UGA pub/sub, UGA PTP;
		// writeTo must keep the same order.
		dnrPubSub = readList(in);
		dnrPTP = readList(in);
		ugaPubSub = readList(in);
		ugaPTP = readList(in);
    }


    private static List readList(InputStream in) throws IOException
    {
		int n = StreamUtil.readInt(in);
		// A negative count is rejected before the loop rather than read as an empty list.
		if (n < 0)
		    throw new IOException("Invalid list count: " + n);
		List list = new ArrayList();
		for (int i = 0; i < n; i++)
		    list.add(Long.valueOf(StreamUtil.readLong(in)));
		return list;
    }


    protected void writeTo(OutputStream out) throws IOException
    {
		out.write(subType);
		// Writes the low byte of flags only, which holds all three bits.
		out.write(flags);
		writeList(dnrPubSub, out);
		writeList(dnrPTP, out);
		writeList(ugaPubSub, out);
		writeList(ugaPTP, out);
    }


    private static void writeList(List list, OutputStream out) throws IOException
    {
		// A null list is written as a count of 0, so it reads back as an empty list, not null.
		StreamUtil.writeInt(list == null ? 0 : list.size(), out);
		for (int i = 0; list != null && i < list.size(); i++)
		    StreamUtil.writeLong(((Long) list.get(i)).longValue(), out);
    }


    protected byte[] toByteArray()
    {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
		    writeTo(out);
		}
		catch (IOException e)
		{
		    throw new EAssertFailure(e);
		}
		return out.toByteArray();
    }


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


    public IIDRHandle getIDRHandle()
    {
		return this;
    }


    private void setFlag(int flag, boolean b)
    {
		// Sets or clears one bit and leaves the others, e.g. flags 5 with MORE cleared gives 4.
		flags = b ? flags | flag : flags & ~flag;
    }


    public void setSubType(byte t)
    {
		subType = t;
    }


    public byte getSubType()
    {
		return subType;
    }


    public void setMore(boolean b)
    {
		setFlag(MORE, b);
    }


    public boolean getMore()
    {
		return (flags & MORE) != 0;
    }


    public void setSenderHasDoubt(boolean b)
    {
		setFlag(SENDER_HAS_DOUBT, b);
    }


    public boolean getSenderHasDoubt()
    {
		return (flags & SENDER_HAS_DOUBT) != 0;
    }


    public void setResponseRequired(boolean b)
    {
		setFlag(RESPONSE_REQUIRED, b);
    }


    public boolean getResponseRequired()
    {
		return (flags & RESPONSE_REQUIRED) != 0;
    }


    public void setUGAPubSub(List l)
    {
		ugaPubSub = l;
    }


    public List getUGAPubSub()
    {
		return ugaPubSub;
    }


    public void setUGAPTP(List l)
    {
		ugaPTP = l;
    }


    public List getUGAPTP()
    {
		return ugaPTP;
    }


    public void setDNRPubSub(List l)
    {
		dnrPubSub = l;
    }


    public List getDNRPubSub()
    {
		return dnrPubSub;
    }


    public void setDNRPTP(List l)
    {
		dnrPTP = l;
    }


    public List getDNRPTP()
    {
		return dnrPTP;
    }


    public String summaryString()
    {
		return "subType=" + subType + " more=" + getMore() + " doubt=" + getSenderHasDoubt()
		    + " respReq=" + getResponseRequired() + " dnrPubSub=" + dnrPubSub + " dnrPTP=" + dnrPTP
		    + " ugaPubSub=" + ugaPubSub + " ugaPTP=" + ugaPTP;
    }


    protected void dump()
    {
		SessionConfig.logln("IDR: " + summaryString());
    }
}
