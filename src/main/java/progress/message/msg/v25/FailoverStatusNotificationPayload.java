package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.SessionConfig;

/**
	Failover status notification payload: an int state (a FailoverStatus value), an int count of
	redundant broker URLs, then each URL as a UTF string.
*/

public final class FailoverStatusNotificationPayload extends Payload
    implements IFailoverStatusNotificationHandle
{
    private int state;
    private String[] redundantURLs;

    public FailoverStatusNotificationPayload(Mgram parent)
    {
		super(parent);
    }


    protected void readPayload(InputStream in, StreamUtilCounter counter) throws IOException
    {
		state = StreamUtil.readInt(in);
		// The count read here sizes the array; each URL then follows as a UTF string.
		redundantURLs = new String[StreamUtil.readInt(in)];
		for (int i = 0; i < redundantURLs.length; i++)
		    redundantURLs[i] = StreamUtil.readUTF(in);
    }


    protected void writeTo(OutputStream out) throws IOException
    {
		StreamUtil.writeInt(state, out);
		// A null URL array is written as a count of 0, so it reads back as an empty array, not
		// null.
		StreamUtil.writeInt(redundantURLs == null ? 0 : redundantURLs.length, out);
		for (int i = 0; redundantURLs != null && i < redundantURLs.length; i++)
		    StreamUtil.writeUTF(redundantURLs[i], out);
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
		// Serializes the payload to measure it, so the cost grows with the number of URLs.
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


    public IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle()
    {
		return this;
    }


    public int getState()
    {
		return state;
    }


    public void setState(int state)
    {
		this.state = state;
    }


    public String[] getRedundantURLs()
    {
		return redundantURLs;
    }


    public void setRedundantURLs(String[] urls)
    {
		redundantURLs = urls;
    }


    public String summaryString()
    {
		StringBuffer sb = new StringBuffer("state=").append(state);
		// Gives, for example, "state=2 urls=a,b"; with no URLs only the state is shown.
		for (int i = 0; redundantURLs != null && i < redundantURLs.length; i++)
		    sb.append(i == 0 ? " urls=" : ",").append(redundantURLs[i]);
		return sb.toString();
    }


    protected void dump()
    {
		SessionConfig.logln("Failover Status: " + summaryString());
    }
}
