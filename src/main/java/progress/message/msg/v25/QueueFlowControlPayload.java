package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.prAccessor;

/**
 * Payload for queue flow control: one routing byte followed by the flow destination bytes. Fields
 * are filled eagerly when read, so ensureParsed does nothing.
 */
public final class QueueFlowControlPayload
    extends Payload
    implements IQueueFlowControlHandle
{

    public QueueFlowControlPayload(Mgram mgram)
    {
		super(mgram);
    }


    protected boolean isDirty()
    {
		return this.dirty;
    }


    protected void readPayload(
	InputStream in,
	StreamUtilCounter counter_) throws IOException, EMgramFormatError
    {
		// Only mgram types 18 and 19 carry this layout; any other type throws.
		switch (mgram.getType())
		{
	    case 18:
	    case 19:
		{
		    // Any positive byte counts as true; zero or a negative byte counts as false.
		    this.flowRoutingBit = (StreamUtil.readByte(in) > 0);
	
	
		    // Make a cached copy in a byte array
		    flowDestinationBytes = StreamUtil.readUTFString(in);
		    destinationLength = flowDestinationBytes.length;
		    // Marks the bytes as not yet turned into a String; getFlowDestination does that on
		    // first use.
		    destinationDecoded = true;
		    break;
		}


	    default:
		{
		    throw new EAssertFailure(
			prAccessor.getString("INVALID_OPERATION"));
		}
		}
    }


    protected byte[] toByteArray()
    {
		ensureParsed();
	
		return createPayload(
		    flowRoutingBit,
		    flowDestinationBytes,
		    destinationLength);
    }


    protected void ensureParsed()
    {
		// Nothing is done here. This payload is eagerly evaluated
    }


    protected void writeTo(OutputStream out) throws IOException
    {
	
		// Make sure we really have what we say we have
		ensureParsed();
	
		out.write(flowRoutingBit ? 1 : 0);
		// Writes only destinationLength bytes, which may be fewer than the array holds after
		// setFlowDestination.
		out.write(flowDestinationBytes, 0, destinationLength);
    }


    public int length()
    {
		// One routing byte plus the destination bytes, such as 1 + 10 = 11 for a 10-byte
		// destination.
		return 1 + destinationLength;
    }


    protected int memoryLength()
    {
		ensureParsed();
	
		// Counts both the decoded String and the byte array, since both may be held at once.
		return baseMemorySize
		    + (flowDestination == null ? 0 : flowDestination.length())
		    +
		    (flowDestinationBytes == null ? 0 : flowDestinationBytes.length);
    }


    /**
     * Creates the binary form of a queue flow control payload.
     *
     * @param routingBit
     *                  Flow routing bit.
     * @param destinationBytes
     *                  Encoded flow destination.
     * @param destinationLength
     *                  Number of destination bytes to copy.
     *
     * @return
     *                  Binary data representing this object.
     */
    public static byte[] createPayload(
	boolean routingBit,
	byte[] destinationBytes,
	int destinationLength)
    {
		/*
		 * 1 byte for the routing bit,
		 * followed by the destination bytes.
		 */
	
		byte[] data = new byte[1 + destinationLength];
	
	
		/*
		 * Set the Routing bit
		 */
		data[0] = routingBit ? (byte) 1 : (byte) 0;
	
		// destinationBytes must hold at least destinationLength bytes, or arraycopy throws.
		System.arraycopy(destinationBytes, 0, data, 1, destinationLength);
	
		return data;
    }


    public IQueueFlowControlHandle getQueueFlowControlHandle()
    {
		return this;
    }

    
	/*
	 * destination of flow that this flow control begins or ends.
	 * 
	 * cached only if user calls getFlowDestination
	 */
	private String flowDestination = null;
	private byte[] flowDestinationBytes = null;
	private int destinationLength
	= 0;

	private boolean destinationDecoded = false;
	/**
	 * Get the logical destination associated with this object.
	 *
	 * @return
	 *                  Logical destination.
	*/
	public String getFlowDestination()
	{
		// Decodes once and caches the result; later calls return the cached String until new bytes
		// are set.
		if (destinationDecoded)
		{
	
		    try
			{
			flowDestination =
			    progress.message.util.StringUtil.UTFToString(
				flowDestinationBytes,
				0);
			}
		catch (java.io.UTFDataFormatException uex)
			{
			}
		// Cleared even when decoding fails, so a bad encoding leaves the destination null, or the
		// earlier value, and is not retried.
		destinationDecoded = false;
		}
	
		return flowDestination;
	}
	
	
	private boolean flowRoutingBit = false;
	
	
	public void setFlowDestination(byte[] dest, int length)
	{
		// Marks the new bytes for decoding on the next getFlowDestination; the array is stored as
		// given, so later changes by the caller show through.
		destinationDecoded = true;
		dirty = true;
		flowDestinationBytes = dest;
		destinationLength = length;
	
	}
	
	
	/**
	 * Starts true and only setFlowDestination sets it; setFlowRoutingBit leaves it unchanged.
	 */
	private boolean dirty = true;
	
	
	public boolean getFlowRoutingBit()
	{
		return flowRoutingBit;
	}
	
	
	public void setFlowRoutingBit(boolean routingBit)
	{
		flowRoutingBit = routingBit;
	}
	
	
	static final int baseMemorySize =
	MemoryUtil.estimateBaseSize(	(QueueFlowControlPayload.classCache == null)
									? QueueFlowControlPayload.classCache = loadClass("progress.message.msg.v25.QueueFlowControlPayload")
									: QueueFlowControlPayload.classCache  );
	
	static Class classCache;
	protected void dump()
	{
		PrintStream out = SessionConfig.getLog();
	
		synchronized (out)
		{
	
		    StringBuffer sb =
			new StringBuffer(
			    "Flow Destination: ");
		    sb.append(getFlowDestination());
		    out.print(sb);
	
		    sb =
			new StringBuffer(
			    "Flow Routing: ").append(
			    getFlowRoutingBit());
		    out.print(sb);
		}
	}

	
	static Class loadClass(String className)
	{
				Class theClass = null;
				try{
				               
							theClass =Class.forName(className);
							 	
					}catch (java.lang.ClassNotFoundException e){
					
						// Turns a missing class into an Error so it can be raised while static
						// fields are being set up.
						throw new java.lang.NoClassDefFoundError(e.getMessage());
					}
					return theClass;
	}
	
	
}
