package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IFlowControlHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.StreamUtil;
import progress.message.zclient.SessionConfig;

/**
	Flow control payload: one byte, the lowest priority the receiver may still send.
*/

public final class FlowControlPayload extends Payload implements IFlowControlHandle
{
    private byte minPriority;

    public FlowControlPayload(Mgram parent)
    {
		super(parent);
    }


    /**
     * Sets the minimum send priority in the bytes of a flow control payload.
     */
    public static void setFlowControlType(byte minPriority, byte[] payload)
    {
		// Patches only byte 0 of serialized payload bytes; the array must have at least one byte.
		payload[0] = minPriority;
    }


    protected void readPayload(InputStream in, StreamUtilCounter counter) throws IOException
    {
		// A single signed byte, so the priority is in -128 to 127, and getMinPriority widens it
		// with its sign.
		minPriority = StreamUtil.readByte(in);
    }


    protected byte[] toByteArray()
    {
		return new byte[] { minPriority };
    }


    protected void writeTo(OutputStream out) throws IOException
    {
		out.write(minPriority);
    }


    public int length()
    {
		// Always one byte, matching writeTo and toByteArray.
		return 1;
    }


    protected int memoryLength()
    {
		return length();
    }


    protected boolean isDirty()
    {
		return false;
    }


    public IFlowControlHandle getFlowControlHandle()
    {
		return this;
    }


    public int getMinPriority()
    {
		return minPriority;
    }


    protected void dump()
    {
		SessionConfig.logln("Minimum Priority: " + minPriority);
    }
}
