/*
 * Declares the full contract of an Mgram. It includes cloning and security, static and dynamic
 * header fields, payload, subject and sideband data, IDs and request/reply addressing,
 * session-level values, and reading and writing the message as a stream. Typed handle getters
 * expose special header sections through the other handle interfaces in this package. Writing has
 * secure, non-secure and network variants, and reading has a matching set. The piecewise writers
 * at the end split output into static header, dynamic header and payload.
 */
package progress.message.msg;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.SidebandData;

/**
 * The IMgram interface describes what an Mgram object needs to have.
 * 
 */
public interface IMgram
{
	// General Mgram items
	public Object clone() throws CloneNotSupportedException;
	/**
	 * The clone variants all return Object and declare CloneNotSupportedException, so callers must
	 * cast and catch.
	 */
	public Object shallowClone() throws CloneNotSupportedException;
	public Object protectedClone() throws CloneNotSupportedException;
	public void protect();
	public void unprotectSuccessor();
	public boolean isSecure();
	public byte getSecurity();
	public int getMessagePad();
	public IMessageProtection getMessageProtection();
	public void setSecurityAttribute(byte _securityAttr);
	public void setMessageKey(byte[] _messageKey);
	public byte[] getMessageKey();
	/**
	 * Switching to secure mode needs an IMessageProtection; switching back to non-secure takes no
	 * argument.
	 */
	public void setMgramSecure(IMessageProtection _messageProtection);
	public void setMgramNonSecure();
	/**
	 * Pairs with setGuarenteed(long), which takes the tracking number read back here.
	 */
	public boolean isGuarenteed();
	public long getGuarenteedTrackingNum();
	public void setSuccessor(boolean _isSuccessor);
	public int getMessageLength();
	public int getBodyLength();
	/**
	 * An address is held as raw bytes with a separate int format, and each has its own setter.
	 */
	public byte[] getDestinationAddress();
	public int getDestinationAddressFormat();
	public void setDestinationAddress(byte[]	addr);
	public void setDestinationAddressFormat(int	format);
	public int getRequestReplyFieldType();
	public byte getType();
	public void setType(byte type);
	public int getChannel();
	public void setChannel(int channel);
	public boolean isReply();
	public boolean isRequest();
	public boolean isSend();
	/**
	 * The payload can be read as a whole byte array or through DataInput/DataOutput stream
	 * handles.
	 */
	public byte[] getPayload();
	public DataInput getPayloadDataInputStreamHandle();
	public DataOutput getPayloadDataOutputStreamHandle();
	
	// special header handles.
	public IQueueFlowControlHandle getQueueFlowControlHandle();
	/**
	 * Each getter returns a typed view on one header section, which lets callers work through a
	 * narrow interface.
	 */
	public IFlowControlHandle getFlowControlHandle();
	public IAckHandle getAckHandle();
	public IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle();
	public IIDRHandle getIDRHandle();
	public IBrokerHandle getBrokerHandle();
	public IErrorHandle getErrorHandle();
	public IMgramConverterHandle getMgramConverterHandle();
	public IStateEventHandle getStateEventHandle();
	public IOperationHandle getOperationHandle();
	public IJMSClientHandle getJMSClientHandle();

	// Modifies Static Length Header
	public int getRouteLimit();
	/**
	 * These accessors act on the fixed-length header part.
	 */
	public void setRouteLimit(int limit);
	public boolean isSuccessor();
	public boolean isJMSPersistent();
	public int getReplyPriority();
	public void setRequestReplyType(int type);
	public void setReplyPriority(int priority);

	// Modifies Dynamic Length Header
	public boolean isTTE();
	/**
	 * The time-to-expire value has a presence test, getter, setter and remover, so a caller can
	 * tell an absent value apart from a set one.
	 */
	public long getTTE();
	public void setTTE(long tte);
	public void removeTTE();
	public void setJMSPersistent(boolean isPersistent);
	public void setDiscardable(boolean isDiscardable);
	public boolean isDiscardable();
	public byte getPriority();
	public void setPriority(byte priority);

	// Modifies Payload
	public boolean hasSubject();
	/**
	 * hasSubject lets callers test for a subject before calling getSubject.
	 */
	public String getSubject();
	public void setSubject(String subject);
	public boolean hasBody();
	public void setBody(byte[] _body);
	/**
	 * This overload takes an explicit length along with the array.
	 */
	public void setBody(byte[] _body, int len);
	public int getPayloadLength();
	/**
	 * Sideband data can be set directly, or created on demand through createSidebandDataIfNeeded,
	 * and it has its own presence test.
	 */
	public void setSidebandData(SidebandData sb);
	public SidebandData getSidebandData();
	public boolean hasSidebandData();
	public void createSidebandDataIfNeeded();
	public String getRouting();
	public boolean forRemoteNode(String nodeName);
	public byte[] getRawBody();

	// manipulating Mgram header and fields
	public boolean hasID();
	/**
	 * The ID is raw bytes with a presence test and a clear method.
	 */
	public void setID(byte[] newID);
	public byte[] getID();
	public void clearID();
	public void clearAddresses();
	public void setRequestReplySend();
	public void setRequestReplyReply();
	public void setGuarenteed(long gtn);
	public void setReliable();
	public void setTxn(int txnID);
	public int getTxnId();
	public void removeTxn();
	public boolean hasTxn();
	/**
	 * A request carries a reply tracking number and the reply-to address in both byte and string
	 * form.
	 */
	public void setRequest(long replyTrackingNum, byte[] replyToAddr, String replyToAddrString);
	/**
	 * Three distinct length measures are declared: serialized, in-memory and network.
	 */
	public int serializedLength();
	public int memoryLength();
	public int networkLength();
	public byte[] getReplyToAddress();
	public int getReplyToAddressFormat();
	public String getReplyToAddressString();
	public void setReplyToString(String str);
	/**
	 * Builds this Mgram as a reply from the given request Mgram.
	 */
	public void setReply(IMgram request);
	/**
	 * Both tracking getters declare ENoTrackingNum, so callers must handle a message that has no
	 * tracking number.
	 */
	public int getReplyTracking() throws ENoTrackingNum;
	public int getReplyToAddressTracking() throws ENoTrackingNum;
	public byte[] toByteArray();

	// Session level Data
	public byte getVersion();
	/**
	 * These are session-level values: version bytes, status and session-version presence.
	 */
	public byte getSessionVersion();
	public void setStatus(int status);
	public int getStatus();
	public void sync();
	public boolean isPostSV22();
	public boolean hasSessionVer();
	public void setSessionVer(byte val);
	/**
	 * The enqueued size has a setter, getter, presence test and remover.
	 */
	public void setEnqueuedSize(int size);
	public int	getEnqueuedSize();
	public boolean isEnqueuedSizeSet();
	public void removeEnqueuedSize();

	// Diagnostic Functions
	public void dump();

	// streaming out to stream.
	public void writeMgramToNetworkStream (OutputStream out, ClientSecurityContext context, ISecureOutputStream body, IMessageProtection protection) throws java.io.IOException;
	/**
	 * The same as the previous overload, but with an explicit int version for the target.
	 */
	public void writeMgramToNetworkStream (OutputStream out, int version, ClientSecurityContext context, ISecureOutputStream body, IMessageProtection protection) throws java.io.IOException;
	public void writeMgramToStream (OutputStream out) throws java.io.IOException;
	/**
	 * The non-secure writer takes no security context, and its eos flag is passed explicitly.
	 */
	public void writeMgramToStreamNonSecure (OutputStream out, boolean eos) throws java.io.IOException;
	public void writeMgramToStream (OutputStream out, boolean eos) throws java.io.IOException;
	public void writeMgramToStream (OutputStream out, ClientSecurityContext context, ISecureOutputStream body, IMessageProtection protection, boolean eos) throws java.io.IOException;

	// Building from stream
	public void initMgramFromStream(InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError;
	/**
	 * The full reader takes a secure body stream, protection, a security context, a deep flag and
	 * a StreamUtilCounter, and it declares version-mismatch and format errors.
	 */
	public void initMgramFromStream(InputStream in, ISecureInputStream body, IMessageProtection protection, ClientSecurityContext context, boolean deep, StreamUtilCounter counter) throws IOException, EMgramVersionMismatch, EMgramFormatError;
	public void initMgramFromStreamNonSecure(byte mgramType, InputStream in, boolean deep, StreamUtilCounter counter) throws IOException, EMgramVersionMismatch, EMgramFormatError;

	/**
	 * Piecewise writers: the static header takes a clearBuffer flag, the dynamic header takes the
	 * security context and protection, and the payload takes the secure body stream.
	 */
	public void writeStaticHeaderToStream(OutputStream asos, boolean clearBuffer) throws IOException;
	public void writeDynamicHeaderToStream(OutputStream asos, ClientSecurityContext config, IMessageProtection protection) throws IOException;
	public void writePayloadToStream(OutputStream asos, ISecureOutputStream body) throws IOException;
	
}
