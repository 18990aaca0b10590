/*
 * Abstract base for the payload part of an Mgram, holding a reference to the owning mgram that
 * subclasses read from. Almost every accessor here throws EAssertFailure with the
 * INVALID_OPERATION message, so a subclass overrides only the ones its payload kind supports, and
 * calling any other fails at run time, not at compile time. Subclasses must supply the abstract
 * sizing, serialization, dirty-check and dump methods. Input flows readFromStream to readPayload,
 * output flows writeMessage to writeTo, and clone copies fields shallowly and then reassigns the
 * owner. The only defaults that do not throw are the three status checks returning false and
 * setRawBytes.
 */
package progress.message.msg.v25;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.IBrokerHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SidebandData;
import progress.message.zclient.prAccessor;

/**
 * Implementing Cloneable is what lets super.clone() in clone(Mgram) succeed instead of throwing
 * CloneNotSupportedException.
 */
public abstract class Payload implements Cloneable
{

    public Object clone(Mgram m) throws CloneNotSupportedException
    {
		// Object.clone copies fields one by one, so the copy shares any arrays with the original;
		// NackPayload overrides clone to give its copy separate tracking bytes.
		Payload p = (Payload) super.clone();
		// Reassigning the owner matters because subclasses consult mgram while parsing, for
		// example QueueFlowControlPayload.readPayload switches on mgram.getType().
		p.mgram = m;
		return p;
    }


    public Object shallowClone(Mgram m) throws CloneNotSupportedException
    {
		// Dispatches to the subclass clone(Mgram), so a subclass that deep-copies buffers in clone
		// also deep-copies them here.
		return this.clone(m);
    }


    protected abstract boolean isDirty();


    /**
     * performs a safe clone operation.
     * Not supported by default.
     */
    public Object protectedClone(Mgram m) throws CloneNotSupportedException
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    /**
     * protects the cached state of this payload.
     * Not supported by default.
     */
    public void protect()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    //
    // owning mgram
    //
    protected Mgram mgram = null;

    public Payload(Mgram mgram)
    {
		// The owner is stored as given; a subclass whose readPayload calls mgram.getType() will
		// fail on a payload built with a null mgram.
		this.mgram = mgram;
    }


    //
    // read payload from the specified input stream.
    //  
    protected void readFromStream(InputStream in) throws IOException,
							 EMgramFormatError
    {
		// The counter passed on is always null from this path, so any readPayload that uses its
		// counter must accept null; both shown subclasses ignore it.
		readPayload(in, null);
    }


    protected void readPayload(
	InputStream in,
	StreamUtilCounter counter)
	throws IOException, EMgramFormatError
    {
		// Any payload kind that is read from a stream must override this, or readFromStream ends
		// in EAssertFailure.
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }





    //
    // Support for implemented interfaces, always fails
    //

    IQueueFlowControlHandle getQueueFlowControlHandle()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    IFlowControlHandle getFlowControlHandle()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    /**
     * Package-private here; NackPayload widens it to public and returns itself, so only payloads
     * that override it can act as an ack handle.
     */
    IAckHandle getAckHandle()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    IIDRHandle getIDRHandle()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    public IBrokerHandle getBrokerHandle()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    IErrorHandle getErrorHandle()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    protected IStateEventHandle getStateEventHandle()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    /* --- IOperationHandle support --- */
    IOperationHandle getOperationHandle()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    boolean hasOperationHandle()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }

    
    byte[] getRawBytes()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    /**
     * Unlike getRawBytes, this silently drops its argument, so on a payload that overrides
     * neither, a set followed by a get still throws.
     */
    void setRawBytes(byte[] data)
    {
			// intentionally a no-op
    }


    void setIntValue(int val)
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    int getIntValue()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    void flushState()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    byte[] getByteArrayA()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    void setStringBytes(byte[] data, String encoding)
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    void setStringValue(String val)
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    void setReplyToAddressFormat(int val)
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    int getReplyToAddressFormat()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    String getReplyToAddressString()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    void setDestinationAddress(byte[] data)
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    byte[] getDestinationAddress()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    boolean hasDestinationAddress()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    byte[] getReplyToAddress()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    /**
     * NackPayload widens this to public and returns a fresh six-byte copy, while
     * QueueFlowControlPayload builds a new array of one routing byte plus the destination bytes.
     */
    protected abstract byte[] toByteArray();


    byte[] getSidebandBuffer()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    byte[] getEncryptedBuffer()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    byte[] getBody()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    protected abstract void writeTo(OutputStream out) throws IOException;


    /**
     * Writes this payload as it goes on the network.
     */
    protected void writeMessage(OutputStream out) throws IOException
    {
		// Subclasses that need a different wire form override this; otherwise the network form is
		// exactly what writeTo produces.
		writeTo(out);
    }


    protected void writeExtra(
	OutputStream out,
	StreamUtilCounter counter_) throws IOException
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    int getReplyPriority()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    void setReplyPriority(int val)
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    boolean isSecured()
    {
		// These status checks return false instead of throwing, so callers may query them on any
		// payload kind without first checking its type.
		return false;
    }


    boolean isEncrypted()
    {
		return false;
    }


    SidebandData getSidebandData()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    boolean isCompressed()
    {
		return false;
    }


    String getSubject()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    void setSubject(String val)
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    /**
     * Both guaranteed-tracking accessors fail unless overridden; NackPayload keeps its tracking
     * number through getTrackingNumber instead and does not override these.
     */
    public long getGuarenteedTrackingNum()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    public void setGuarenteed(long seq)
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    boolean hasBody()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    int getRawLength()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    void resetState()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    void clearState()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    int getBodyLength()
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    void setBytesAndOffset(byte[] data, int offset)
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    void setSidebandData(SidebandData data)
    {
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    //
    // implemented by subclasses
    //
    public abstract int length();


    /**
     * Expected to be a per-class base size plus the variable data held; NackPayload adds a fixed 6
     * to its estimated base size.
     */
    protected abstract int memoryLength();


    protected void ensureParsed()
    {
		// The default throws, yet subclasses call ensureParsed at the start of toByteArray,
		// writeTo and memoryLength, so every such subclass must override it; the shown ones
		// override it with an empty body because they decode their fields while reading.
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }


    void resetCache()
    {
		// Like the other cache and state methods, this fails unless a subclass that keeps a cache
		// overrides it.
		throw new EAssertFailure(
		    prAccessor.getString("INVALID_OPERATION"));
    }
    
    //Encryption
	CryptoInfoLinkedList getCryptoInfoList(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	byte[] encryptMessageWithMessageKey(IMessageProtection msgProtect) throws ESecurityGeneralException{
		// Encryption entry points throw by default, so only payload kinds that carry a protectable
		// body can be encrypted.
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	void encryptMessage(IMessageProtection msgProtect)	throws ESecurityGeneralException{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
    
    
    /**
     * Subclasses write their fields to the SessionConfig log while holding its lock, so lines from
     * concurrent dumps do not interleave.
     */
    protected abstract void dump();
    
	public DataInput getPayloadDataInputStreamHandle(){
		// Stream handles over the payload are unavailable unless a subclass overrides these two
		// methods.
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public DataOutput getPayloadDataOutputStreamHandle(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

}
