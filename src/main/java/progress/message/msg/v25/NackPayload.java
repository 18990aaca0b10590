package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.msg.IAckHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.prAccessor;

/**
	Nack payload.
	
	The payload is a fixed six bytes that hold the tracking number.
*/

public final class NackPayload extends Payload implements IAckHandle
{


    /**
     * Cached value of the six tracking bytes; readPayload and setTrackingNumber keep it equal to
     * tracking_, so getTrackingNumber never re-decodes.
     */
    private long tracking;
    /**
     * Always exactly NACK_PAYLOAD_LENGTH bytes; writeTo writes the whole array, so a shorter or
     * longer array would change the wire length that length() reports.
     */
    private byte[] tracking_;
    /**
     * Six bytes hold the low 48 bits of the tracking number; higher bits of a long are not kept.
     */
    public static final int NACK_PAYLOAD_LENGTH = 6;

    protected void dump()
    {
		PrintStream out = SessionConfig.getLog();
	
		// Locks the shared log stream so the line is not interleaved with output from other
		// threads.
		synchronized (out)
		{
		    StringBuffer sb;
	
		    out.println(
			sb = new StringBuffer("Nacked Tracking Number: ")
			    .append(getTrackingNumber()));
		}
    }


    /**
     	construct a empty nackpayload and initalize the byte array
     	that will hold the nack array.
     */
    public NackPayload(Mgram parent)
    {
		super(parent);
		// Allocated up front so setTrackingNumber and writeTo can work before any read; a fresh
		// payload writes six zero bytes.
		tracking_ = new byte[NACK_PAYLOAD_LENGTH];
    }


    public int length()
    {
		return NACK_PAYLOAD_LENGTH;
    }


    protected int memoryLength()
    {
		ensureParsed();
		// Fixed size: the estimated object size plus the six tracking bytes, whatever the content.
		return baseMemorySize + NACK_PAYLOAD_LENGTH;
    }


    protected boolean isDirty()
    {
		// Never reports changes, even after setTrackingNumber, because the bytes are kept current
		// on every set.
		return false;
    }


    protected void readPayload(
	InputStream in, StreamUtilCounter counter) throws IOException,
							  EMgramFormatError
    {
		// Reads exactly six bytes into tracking_ before decoding, so the byte form and the long
		// agree.
		StreamUtil.readBytes(in, tracking_, 0, NACK_PAYLOAD_LENGTH);
	
		// Decode the tracking number from the bytes just read
		tracking = ArrayUtil.read6ByteLong(tracking_, 0);
    }


    public byte[] toByteArray()
    {
		// Checking the status of the contents
		ensureParsed();
	
		// Returns a copy so callers cannot alter the bytes this payload writes.
		byte[] ret = new byte[NACK_PAYLOAD_LENGTH];
		System.arraycopy(tracking_, 0, ret, 0, NACK_PAYLOAD_LENGTH);
		return ret;
    }


    /**
     * Clones this payload for the given mgram, with its own
     * copy of the tracking bytes.
     */
    public Object clone(Mgram m) throws CloneNotSupportedException
    {
		NackPayload np = (NackPayload) super.clone();
	
		// point the clone at the new mgram
		np.mgram = m;
	
		// After super.clone the clone shares the parent's array; copying it keeps a later
		// setTrackingNumber on one from changing the other.
		if (tracking_ != null)
		{
		    np.tracking_ = new byte[tracking_.length];
		    System.arraycopy(tracking_, 0, np.tracking_, 0,
				     tracking_.length);
		}
	
		return np;
    }


    /**
     * Overrides the base version, which throws; this payload is complete once read or set, so
     * there is nothing to parse.
     */
    protected void ensureParsed()
    {
	}


    /**
     * Get the tracking bytes without copying them.
     */
    byte[] getTrackingBytes()
    {
		ensureParsed();
		// Returns the live array; writing to it changes what writeTo sends without updating the
		// cached tracking number.
		return tracking_;
    }


    protected void writeTo(OutputStream out) throws IOException
    {
	
		// Check if the data is in order to write it out.
		ensureParsed();
	
		out.write(tracking_);

    }

    /* Client id and error accessors are not supported by this payload. */
    public void setClientID(long clientID)
    {
		// This payload carries only a tracking number, so the client id and error accessors of
		// IAckHandle always throw.
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }


    public long getClientID()
    {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }


    public void setErr(short err)
    {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }


    public short getErr()
    {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }


    /**
     * Returns the tracking number held in the
     * first six bytes of the payload.
     */
    public long getTrackingNumber()
    {
		return tracking;
    }


    /**
     * Set the tracking number to the value passed in.
     * It takes the low order six bytes from the long.
     *
     * @param sid
     */
    public void setTrackingNumber(long sid)
    {
		tracking = sid;
		// Updates the long and the bytes together; setting only one would make getTrackingNumber
		// and writeTo disagree.
		setTrackingNumber(sid, tracking_);
    }


    public static void setTrackingNumber(long sid, byte[] data)
    {
		// Writes six bytes at offset 0; data must hold at least six bytes.
		ArrayUtil.write6ByteLong(data, 0, sid);
    }


    public IAckHandle getAckHandle()
    {
		return this;
    }

	static Class loadClass(String className)
	{
	Class theClass = null;
	try{
        

		// Turns a missing class into an Error so it can be raised while static fields are being
		// set up.
		theClass =Class.forName(className);
			
	}catch (java.lang.ClassNotFoundException e){
	
	throw new java.lang.NoClassDefFoundError(e.getMessage());
	}
	return theClass;
	}

    static final int baseMemorySize = 
                      MemoryUtil.estimateBaseSize( NackPayload.classCache==null ? (NackPayload.classCache = loadClass("progress.message.msg.v25.NackPayload")) : NackPayload.classCache);
    static Class classCache;
}
