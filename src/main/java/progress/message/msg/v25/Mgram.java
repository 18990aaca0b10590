package progress.message.msg.v25;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.IBrokerHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IJMSClientHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SidebandData;
import progress.message.zclient.prAccessor;

/**
 * A message of wire version 25: a 20-byte static header, a dynamic header that ends with the
 * payload length, and a payload whose class depends on the type (see
 * MgramCreator.getPayloadObject). A secure mgram has a SecureDynamicHeader and a padded payload.
 * <p>
 * Besides the StaticHeader fields, byte 3 of the static header holds the session version (when
 * byte 2 has the session version bit) and byte 5 bit 0x40 the discardable flag.
 * <p>
 * The reply tracking number of a request is appended as one more int to its reply-to address (a
 * VAR vector); a reply built with setReply carries that vector as its destination.
 */
public class Mgram implements IMgram, IMgramConverterHandle, IJMSClientHandle, Cloneable
{
  /**
   * DISCARDABLE is bit 0x40 of byte 5 and MESSAGE_ID bit 0x40 of byte 6: equal values, different
   * bytes.
   */
  private static final int DISCARDABLE = 0x40;
  private static final int MESSAGE_ID = 0x40;

  private byte[] staticHeader;
  private DynamicHeader dynamicHeader;
  private Payload payload;

  private int status = 0;
  private IMgramStatusListener statusListener;
  private boolean jmsAsynchronous;
  /**
   * -1 means no enqueued size has been set; see isEnqueuedSizeSet.
   */
  private int enqueuedSize = -1;

  /**
   * @param useDefaultHeaders true gives a version 25, type 2 mgram with an empty DefaultPayload;
   *        false leaves headers and payload for the caller to set
   */
  public Mgram(boolean useDefaultHeaders)
  {
    // With false the fields stay null until read or MgramCreator sets them; most methods assume
    // they are set.
    if (useDefaultHeaders)
    {
      staticHeader = StaticHeader.getDefaultByteArray();
      dynamicHeader = new DefaultDynamicHeader(this);
      payload = new DefaultPayload(this);
    }
  }

  /**
   * Reads an mgram from the bytes toByteArray gives.
   */
  public Mgram(byte[] buf) throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    // toByteArray writes an absolute expiration, and with tteTtlConvert false it is read back
    // unchanged.
    read(new ByteArrayInputStream(buf), null, null, null, null, false);
  }

  //////////////////////////////////////
  // reading
  //////////////////////////////////////

  /**
   * Reads one mgram from the network.
   *
   * @param in the stream to read from
   * @param body the decrypting stream over in for encrypted payloads, or null
   * @param protection the protection of the connection, or null
   * @param context the security context, whose digest key checks MACs; or null
   * @param listener told how far the read has got, or null
   * @param counter counts the payload bytes read, or null
   * @param tteTtlConvert true if the expiration on the wire is relative and is made absolute
   */
  public static IMgram createMgram(InputStream in, ISecureInputStream body, IMessageProtection protection,
                                   ClientSecurityContext context, IMgramStatusListener listener,
                                   StreamUtilCounter counter, boolean tteTtlConvert)
      throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    // The listener is set before reading so that it sees each stage as read completes it.
    Mgram m = new Mgram(false);
    m.statusListener = listener;
    m.read(in, body, protection, context, counter, tteTtlConvert);
    return m;
  }

  /**
   * As createMgram, for a stream whose first byte (the version) has already been read.
   */
  public static IMgram createMgram(byte version, InputStream in, ISecureInputStream body,
                                   IMessageProtection protection, ClientSecurityContext context,
                                   IMgramStatusListener listener, StreamUtilCounter counter,
                                   boolean tteTtlConvert)
      throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    // Puts the version byte back in front of the stream so that read sees a whole static header.
    return createMgram(new SequenceInputStream(new ByteArrayInputStream(new byte[] { version }), in),
                       body, protection, context, listener, counter, tteTtlConvert);
  }

  public static IMgram createMgramNonSecure(byte version, InputStream in, IMgramStatusListener listener,
                                            StreamUtilCounter counter, boolean tteTtlConvert)
      throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    return createMgram(version, in, null, null, null, listener, counter, tteTtlConvert);
  }

  /**
   * Reading the broker's persistent form is not supported by the client.
   */
  public static IMgram unserialize(InputStream in) throws IOException
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  private void read(InputStream in, ISecureInputStream body, IMessageProtection protection,
                    ClientSecurityContext context, StreamUtilCounter counter, boolean tteTtlConvert)
      throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    staticHeader = new byte[StaticHeader.HEADER_LEN];
    StreamUtil.readBytes(in, staticHeader, 0, StaticHeader.HEADER_LEN);
    // A version mgram is accepted whatever its version, so that the reader can report it.
    if (getType() != 4 && getVersion() != 25 && getVersion() != 24)
      throw new EMgramVersionMismatch(getVersion());
    // Turns the relative expiration on the wire into an absolute time; e.g. 30000 read at time t
    // becomes t + 30000.
    if (tteTtlConvert && isTTE())
      StaticHeader.setExpirationDate(System.currentTimeMillis() + getTTE(), staticHeader);
    setStatus(1);

    // A secure header wraps a default one, because the payload length lives in the wrapped header
    // (see getWrappedHeader).
    dynamicHeader = new DefaultDynamicHeader(this);
    if (isSecure())
      dynamicHeader = new SecureDynamicHeader(protection, dynamicHeader);
    dynamicHeader.readFrom(in);
    setStatus(2);

    // The type decides the payload class; a type with no payload class is skipped by its length,
    // so the stream stays aligned on the next mgram.
    payload = MgramCreator.getPayloadObject(getType(), this);
    if (payload == null)
    {
      StreamUtil.skip(in, getMessageLength());
      setStatus(3);
      return;
    }
    // Only a session key with encryption reads the payload through body; otherwise it comes
    // straight from in.
    boolean decrypt = body != null && isSecure() && SecurityLogic.isSKeyEncryption(getSecurity());
    payload.readPayload(decrypt ? (InputStream) body : in, counter);
    setStatus(3);

    // Checked only when both context and protection are given: the MAC of the payload bytes,
    // without pad, must equal the secure header's extra bytes, or EIntegrityCompromised is thrown.
    if (context != null && protection != null && isSecure() && SecurityLogic.isSKeyDigest(getSecurity())
        && !Arrays.equals(calculateMac(context.getDigestKey(), protection), secureHeader().getExtraBytes()))
      throw new EIntegrityCompromised();
  }

  public void initMgramFromStream(InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    read(in, null, null, null, null, false);
  }

  public void initMgramFromStream(InputStream in, ISecureInputStream body, IMessageProtection protection,
                                  ClientSecurityContext context, boolean deep, StreamUtilCounter counter)
      throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    read(in, body, protection, context, counter, false);
  }

  public void initMgramFromStreamNonSecure(byte version, InputStream in, boolean deep, StreamUtilCounter counter)
      throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    read(new SequenceInputStream(new ByteArrayInputStream(new byte[] { version }), in),
         null, null, null, counter, false);
  }

  //////////////////////////////////////
  // writing
  //////////////////////////////////////

  public void writeMgramToNetworkStream(OutputStream out, ClientSecurityContext context,
                                        ISecureOutputStream body, IMessageProtection protection)
      throws IOException
  {
    writeMgramToNetworkStream(out, -1, context, body, protection);
  }

  /**
   * Writes the mgram with a relative expiration.
   *
   * @param channel the channel to write, or -1 for the one in the header
   * @param body the encrypting stream over out for encrypted payloads, or null
   */
  public void writeMgramToNetworkStream(OutputStream out, int channel, ClientSecurityContext context,
                                        ISecureOutputStream body, IMessageProtection protection)
      throws IOException
  {
    // sync first so the written length matches the payload; the pad is then computed from that
    // payload length.
    sync();
    if (isSecure())
      recalculatePad(protection != null ? protection : getMessageProtection());
    // Passes true where toByteArray passes false; this is what gives this form its relative
    // expiration and that one an absolute one.
    StaticHeader.writeHeader(out, staticHeader, channel, true);
    dynamicHeader.writeTo(out);
    writePayloadToStream(out, body);
  }

  public void writeMgramToStream(OutputStream out) throws IOException
  {
    writeMgramToNetworkStream(out, -1, null, null, null);
  }

  public void writeMgramToStreamNonSecure(OutputStream out, boolean eos) throws IOException
  {
    writeMgramToNetworkStream(out, -1, null, null, null);
  }

  public void writeMgramToStream(OutputStream out, boolean eos) throws IOException
  {
    writeMgramToNetworkStream(out, -1, null, null, null);
  }

  public void writeMgramToStream(OutputStream out, ClientSecurityContext context, ISecureOutputStream body,
                                 IMessageProtection protection, boolean eos) throws IOException
  {
    writeMgramToNetworkStream(out, -1, context, body, protection);
  }

  public void writeStaticHeaderToStream(OutputStream out, boolean clearBuffer) throws IOException
  {
    StaticHeader.writeHeader(out, staticHeader, -1, true);
  }

  public void writeDynamicHeaderToStream(OutputStream out, ClientSecurityContext config,
                                         IMessageProtection protection) throws IOException
  {
    dynamicHeader.writeTo(out);
  }

  /**
   * Writes the payload; an encrypted one goes through body when there is one.
   */
  public void writePayloadToStream(OutputStream out, ISecureOutputStream body) throws IOException
  {
    // An mgram with no payload writes only its headers.
    if (payload == null)
      return;
    // Must match the read side: encryption here pairs with decryption there under the same
    // security attributes.
    boolean encrypt = body != null && isSecure() && SecurityLogic.isSKeyEncryption(getSecurity());
    payload.writeMessage(encrypt ? (OutputStream) body : out);
  }

  /**
   * @return the mgram as written to the network, but with an absolute expiration
   */
  public byte[] toByteArray()
  {
    // sync first so the dynamic header's length matches the payload written after it.
    sync();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      StaticHeader.writeHeader(out, staticHeader, -1, false);
      dynamicHeader.writeTo(out);
      writePayloadToStream(out, null);
    }
    catch (IOException e)
    {
      throw new EAssertFailure(e);
    }
    return out.toByteArray();
  }

  public int serializedLength()
  {
    // Both lengths serialize the whole mgram to count it.
    return toByteArray().length;
  }

  public int networkLength()
  {
    return toByteArray().length;
  }

  public int memoryLength()
  {
    // The header estimate plus payload memory; a skipped payload of unknown type counts as 0.
    return StaticHeader.HEADER_LEN + dynamicHeader.getTotalLength()
        + (payload == null ? 0 : payload.memoryLength());
  }

  /**
   * Brings the payload's header bytes and the payload length in the dynamic header up to date.
   */
  public void sync()
  {
    if (payload == null)
      return;
    // Flags in the static header and in the payload decide the payload's header bytes; setting
    // the transaction id to itself marks them for rebuilding.
    if (payload instanceof DefaultPayload && !payload.isEncrypted())
      payload.setIntValue(payload.getIntValue());
    // Must follow the payload rebuild so that the length counts the new header bytes.
    dynamicHeader.setMessageLength(payload.length());
  }

  //////////////////////////////////////
  // construction by MgramCreator
  //////////////////////////////////////

  void setStaticHeader(byte[] hdr)
  {
    staticHeader = hdr;
  }

  void setDynamicHeader(DynamicHeader dh)
  {
    dynamicHeader = dh;
  }

  void setPayload(Payload p)
  {
    payload = p;
  }

  /**
   * Uses serialized dynamic header bytes; later changes to the array change the header.
   */
  void setDynamicHeaderCache(byte[] bytes)
  {
    // The array is kept, not copied, so patching the cached bytes later (e.g. with
    // DefaultDynamicHeader.setMessageLength) changes this header.
    DefaultDynamicHeader dh = new DefaultDynamicHeader(this);
    dh.serializedBytes = bytes;
    dynamicHeader = dh;
  }

  /**
   * Sets the payload from its serialized bytes; the static header must already be set.
   */
  void setPayloadCache(byte[] bytes)
  {
    // The payload class comes from the static header type, which is why that header must be set
    // first.
    payload = MgramCreator.getPayloadObject(getType(), this);
    try
    {
      // A format error in cached bytes is raised as an assertion failure, not as a checked error.
      payload.readPayload(new ByteArrayInputStream(bytes), null);
    }
    catch (IOException e)
    {
      throw new EAssertFailure(e);
    }
    catch (EMgramFormatError e)
    {
      throw new EAssertFailure(e);
    }
  }

  void setReplyToAddressFormat(int format)
  {
    payload.setReplyToAddressFormat(format);
  }

  void setVersion(byte version)
  {
    StaticHeader.setVersion(version, staticHeader);
  }

  void setPostV22()
  {
    StaticHeader.setPostSV22(true, staticHeader);
  }

  void checkOperationHandle()
  {
    // Operation handles belong to type 25 only; any other type is an invalid operation.
    if (getType() != 25)
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  //////////////////////////////////////
  // IMgramConverterHandle
  //////////////////////////////////////

  public DynamicHeader getInternalDynamicHeader()
  {
    return dynamicHeader;
  }

  public byte[] getInternalStaticHeader()
  {
    return staticHeader;
  }

  public Payload getInternalPayload()
  {
    return payload;
  }

  /**
   * Sets the pad that follows the payload of a secure mgram: what the protection adds to the
   * payload length.
   */
  public void recalculatePad(IMessageProtection protection)
  {
    if (!isSecure())
      return;
    // The pad is the protection's output size minus the payload length, e.g. 100 bytes that grow
    // to 112 give 12; without a protection it is 0.
    int len = payload.length();
    secureHeader().setProtectionOverhead(protection == null ? 0 : protection.getOutputSize(len) - len);
  }

  /**
   * @return the MAC of the payload bytes (without pad) under the digest key
   */
  public byte[] calculateMac(byte[] digestKey, IMessageProtection protection) throws ESecurityGeneralException
  {
    // Uses the serialized payload, not the padded wire form, so that writer and reader MAC the
    // same bytes.
    byte[] data = payload.toByteArray();
    byte[] mac = new byte[protection.getHashSize()];
    protection.mac(data, 0, data.length, digestKey, 0, digestKey.length, mac, 0, mac.length);
    return mac;
  }

  //////////////////////////////////////
  // copies
  //////////////////////////////////////

  public Object clone() throws CloneNotSupportedException
  {
    Mgram m = (Mgram) super.clone();
    // Each copy gets its own static header, so flags set on one never show in the other.
    m.staticHeader = staticHeader.clone();
    m.dynamicHeader = (DynamicHeader) dynamicHeader.clone(m);
    if (payload != null)
      m.payload = (Payload) payload.clone(m);
    return m;
  }

  public Object shallowClone() throws CloneNotSupportedException
  {
    Mgram m = (Mgram) super.clone();
    m.staticHeader = staticHeader.clone();
    // The dynamic header and payload may share arrays with this mgram here.
    m.dynamicHeader = (DynamicHeader) dynamicHeader.shallowClone(m);
    if (payload != null)
      m.payload = (Payload) payload.shallowClone(m);
    return m;
  }

  /**
   * A copy that shares the payload and header arrays until one side changes them. The static
   * header is always copied.
   */
  public Object protectedClone() throws CloneNotSupportedException
  {
    Mgram m = (Mgram) super.clone();
    m.staticHeader = staticHeader.clone();
    m.dynamicHeader = (DynamicHeader) dynamicHeader.protectedClone(m);
    if (payload != null)
      m.payload = (Payload) payload.protectedClone(m);
    return m;
  }

  public void protect()
  {
    dynamicHeader.protect();
    payload.protect();
  }

  /**
   * Nothing is left to unprotect: protectedClone gives each copy its own static header, and the
   * payload copies its shared arrays before changing them.
   */
  public void unprotectSuccessor()
  {
  }

  //////////////////////////////////////
  // security
  //////////////////////////////////////

  /**
   * @return the secure header, or null if the mgram is not secure
   */
  private SecureDynamicHeader secureHeader()
  {
    // The cast holds only while the secure flag and the header class agree; setMgramSecure and
    // setMgramNonSecure change both together.
    return isSecure() ? (SecureDynamicHeader) dynamicHeader : null;
  }

  public boolean isSecure()
  {
    return StaticHeader.isSecure(staticHeader);
  }

  public byte getSecurity()
  {
    return isSecure() ? secureHeader().getSecurityAttribs() : 0;
  }

  public int getMessagePad()
  {
    return isSecure() ? secureHeader().getProtectionOverhead() : 0;
  }

  public IMessageProtection getMessageProtection()
  {
    return isSecure() ? secureHeader().getMessageProtection() : null;
  }

  public void setSecurityAttribute(byte attribs)
  {
    if (isSecure())
      secureHeader().setSecurityAttribs(attribs);
  }

  public void setMessageKey(byte[] key)
  {
    if (isSecure())
      secureHeader().setSessionKey(key);
  }

  public byte[] getMessageKey()
  {
    return isSecure() ? secureHeader().getSessionKey() : null;
  }

  public void setMgramSecure(IMessageProtection protection)
  {
    if (isSecure())
    {
      secureHeader().setMessageProtection(protection);
      return;
    }
    // Wraps the current header, keeping its payload length, then sets the flag so that
    // secureHeader's cast holds.
    dynamicHeader = new SecureDynamicHeader(protection, dynamicHeader);
    StaticHeader.setSecure(true, staticHeader);
  }

  public void setMgramNonSecure()
  {
    if (!isSecure())
      return;
    // Unwraps back to the plain header with the same payload length; the session key and extra
    // bytes go with the wrapper.
    dynamicHeader = dynamicHeader.getWrappedHeader();
    StaticHeader.setSecure(false, staticHeader);
  }

  //////////////////////////////////////
  // static header fields
  //////////////////////////////////////

  public byte getVersion()
  {
    return StaticHeader.getVersion(staticHeader);
  }

  public byte getType()
  {
    return StaticHeader.getType(staticHeader);
  }

  /**
   * Changes the type only; the payload object stays as it is.
   */
  public void setType(byte type)
  {
    // The payload class is chosen from the type only when reading, so a type that needs another
    // payload class needs a new payload set as well.
    StaticHeader.setType(type, staticHeader);
  }

  public byte getPriority()
  {
    return StaticHeader.getPriority(staticHeader);
  }

  /**
   * Not for version mgrams, whose byte 2 holds flags.
   */
  public void setPriority(byte priority)
  {
    StaticHeader.setPriority(priority, staticHeader);
  }

  public int getChannel()
  {
    return StaticHeader.getChannel(staticHeader);
  }

  public void setChannel(int channel)
  {
    StaticHeader.setChannel(channel, staticHeader);
  }

  public int getRouteLimit()
  {
    return StaticHeader.getRouteLimit(staticHeader);
  }

  public void setRouteLimit(int limit)
  {
    StaticHeader.setRouteLimit(limit, staticHeader);
  }

  public boolean isSuccessor()
  {
    return StaticHeader.isSuccessor(staticHeader);
  }

  public void setSuccessor(boolean isSuccessor)
  {
    StaticHeader.setSuccessor(isSuccessor, staticHeader);
  }

  public boolean isJMSPersistent()
  {
    return StaticHeader.isPersistent(staticHeader);
  }

  public void setJMSPersistent(boolean isPersistent)
  {
    StaticHeader.setPersistent(isPersistent, staticHeader);
  }

  public boolean isDiscardable()
  {
    return (staticHeader[5] & DISCARDABLE) != 0;
  }

  public void setDiscardable(boolean isDiscardable)
  {
    // Sets or clears only bit 0x40 of byte 5; the other flags in that byte stay.
    staticHeader[5] = (byte) (isDiscardable ? staticHeader[5] | DISCARDABLE : staticHeader[5] & ~DISCARDABLE);
  }

  public boolean isTTE()
  {
    return StaticHeader.isExpiration(staticHeader);
  }

  /**
   * @return the expiration time in ms since the epoch, or 0 if there is none
   */
  public long getTTE()
  {
    // Without the expiration flag the stored date is not read, so 0 means no expiration.
    return isTTE() ? StaticHeader.getExpirationDate(staticHeader) : 0;
  }

  /**
   * @param tte the expiration time in ms since the epoch; 0 removes it
   */
  public void setTTE(long tte)
  {
    StaticHeader.setExpirationDate(tte, staticHeader);
  }

  public void removeTTE()
  {
    StaticHeader.setExpirationDate(0, staticHeader);
  }

  public int getRequestReplyFieldType()
  {
    return StaticHeader.getRequestReplyType(staticHeader);
  }

  /**
   * @param type 0 send, 2 request, 3 reply
   */
  public void setRequestReplyType(int type)
  {
    StaticHeader.setRequestReplyType(type, staticHeader);
  }

  public void setRequestReplySend()
  {
    setRequestReplyType(0);
  }

  public void setRequestReplyReply()
  {
    setRequestReplyType(3);
  }

  public boolean isRequest()
  {
    return StaticHeader.isRequest(staticHeader);
  }

  public boolean isReply()
  {
    return StaticHeader.isReply(staticHeader);
  }

  public boolean isSend()
  {
    return StaticHeader.isSend(staticHeader);
  }

  public int getDestinationAddressFormat()
  {
    return StaticHeader.getDestinationAddressFormat(staticHeader);
  }

  public void setDestinationAddressFormat(int format)
  {
    StaticHeader.setDestinationAddressFormat(format, staticHeader);
  }

  public boolean isPostSV22()
  {
    return StaticHeader.isPostSV22(staticHeader);
  }

  public boolean hasSessionVer()
  {
    return StaticHeader.isSessionVersion(staticHeader);
  }

  /**
   * @return the session version of a version mgram, or 0 if it has none
   */
  public byte getSessionVersion()
  {
    // Byte 3 counts only when the session version bit is set.
    return hasSessionVer() ? staticHeader[3] : 0;
  }

  public void setSessionVer(byte val)
  {
    // Sets the flag through StaticHeader, then stores the value in byte 3 directly.
    StaticHeader.setSessionVersion(val, staticHeader);
    staticHeader[3] = val;
  }

  //////////////////////////////////////
  // payload fields
  //////////////////////////////////////

  public int getMessageLength()
  {
    return dynamicHeader.getPayloadLength();
  }

  public int getPayloadLength()
  {
    return dynamicHeader.getPayloadLength();
  }

  public int getBodyLength()
  {
    return payload.getBodyLength();
  }

  public boolean isGuarenteed()
  {
    return StaticHeader.isGuaranteed(staticHeader);
  }

  public long getGuarenteedTrackingNum()
  {
    return payload.getGuarenteedTrackingNum();
  }

  public void setGuarenteed(long gtn)
  {
    // The guaranteed flag goes in the static header and the tracking number in the payload; both
    // must change together.
    StaticHeader.setGuaranteed(true, staticHeader);
    payload.setGuarenteed(gtn);
  }

  public void setReliable()
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public boolean hasTxn()
  {
    return StaticHeader.isTransactional(staticHeader);
  }

  public int getTxnId()
  {
    return payload.getIntValue();
  }

  public void setTxn(int txnID)
  {
    // The flag is in the static header and the id in the payload; removeTxn clears both.
    StaticHeader.setTransactional(true, staticHeader);
    payload.setIntValue(txnID);
  }

  public void removeTxn()
  {
    StaticHeader.setTransactional(false, staticHeader);
    payload.resetState();
  }

  public boolean hasID()
  {
    return StaticHeader.isMessageId(staticHeader);
  }

  public byte[] getID()
  {
    return payload.getRawBytes();
  }

  /**
   * Only a DefaultPayload carries a message id; other payloads ignore it.
   */
  public void setID(byte[] newID)
  {
    if (payload instanceof DefaultPayload)
      StaticHeader.setMessageId(staticHeader);
    payload.setRawBytes(newID);
  }

  public void clearID()
  {
    // Clears the message id bit, 0x40 of byte 6, then drops the payload's id.
    staticHeader[6] &= ~MESSAGE_ID;
    payload.clearState();
  }

  public byte[] getDestinationAddress()
  {
    return payload.getDestinationAddress();
  }

  public void setDestinationAddress(byte[] addr)
  {
    payload.setDestinationAddress(addr);
  }

  public void clearAddresses()
  {
    payload.flushState();
  }

  public byte[] getReplyToAddress()
  {
    return payload.getReplyToAddress();
  }

  public int getReplyToAddressFormat()
  {
    return payload.getReplyToAddressFormat();
  }

  public String getReplyToAddressString()
  {
    return payload.getReplyToAddressString();
  }

  public void setReplyToString(String str)
  {
    payload.setStringValue(str);
  }

  public int getReplyPriority()
  {
    return payload.getReplyPriority();
  }

  public void setReplyPriority(int priority)
  {
    payload.setReplyPriority(priority);
  }

  /**
   * Makes this mgram a request whose reply-to address is replyToAddr (a VAR vector) with the
   * tracking number appended as one more int.
   */
  public void setRequest(long replyTrackingNum, byte[] replyToAddr, String replyToAddrString)
  {
    // A VAR vector is a short count n followed by n ints. E.g. count 2 with two ints, 10 bytes,
    // becomes count 3 with three ints, 14 bytes, with the tracking number last.
    int n = ArrayUtil.readShort(replyToAddr, 0);
    byte[] addr = new byte[2 + 4 * (n + 1)];
    System.arraycopy(replyToAddr, 2, addr, 2, 4 * n);
    ArrayUtil.writeShort(addr, 0, (short) (n + 1));
    // Only the low 32 bits of the tracking number fit.
    ArrayUtil.writeInt(addr, addr.length - 4, (int) replyTrackingNum);
    setRequestReplyType(2);
    payload.setStringBytes(addr, replyToAddrString);
  }

  /**
   * Makes this mgram the reply to request: its destination is the request's reply-to address.
   */
  public void setReply(IMgram request)
  {
    setRequestReplyType(3);
    // The request's reply-to vector, tracking number included, becomes this destination, so
    // getReplyTracking reads the number back from its last int.
    setDestinationAddress(request.getReplyToAddress());
    // Format 3 is the format getReplyToAddressTracking requires before it reads the tracking int.
    setDestinationAddressFormat(3);
  }

  public int getReplyTracking() throws ENoTrackingNum
  {
    return trackingOf(StaticHeader.isAckWithVarAddress(staticHeader) ? getDestinationAddress() : null);
  }

  public int getReplyToAddressTracking() throws ENoTrackingNum
  {
    return trackingOf(isRequest() && getReplyToAddressFormat() == 3 ? getReplyToAddress() : null);
  }

  /**
   * @return the last int of a VAR vector
   */
  private static int trackingOf(byte[] vector) throws ENoTrackingNum
  {
    // 6 bytes is the smallest vector that holds a tracking number: the 2-byte count and one int.
    if (vector == null || vector.length < 6)
      throw new ENoTrackingNum();
    return ArrayUtil.readInt(vector, vector.length - 4);
  }

  public boolean hasSubject()
  {
    return payload.isSecured();
  }

  public String getSubject()
  {
    return payload.getSubject();
  }

  public void setSubject(String subject)
  {
    payload.setSubject(subject);
  }

  public boolean hasBody()
  {
    return payload.hasBody();
  }

  public void setBody(byte[] body)
  {
    setBody(body, body == null ? 0 : body.length);
  }

  public void setBody(byte[] body, int len)
  {
    payload.setBytesAndOffset(body, len);
  }

  /**
   * @return the body, exactly as long as it is, or null if there is none
   */
  public byte[] getRawBody()
  {
    // A payload other than DefaultPayload has no separate body, so its whole serialized form is
    // returned.
    if (payload != null && !(payload instanceof DefaultPayload))
      return payload.toByteArray();
    byte[] body = payload.getBody();
    int len = payload.getBodyLength();
    // The body array can be longer than the body; only then is a trimmed copy made, otherwise the
    // same array is returned.
    if (body == null || body.length == len)
      return body;
    byte[] ret = new byte[len];
    System.arraycopy(body, 0, ret, 0, len);
    return ret;
  }

  /**
   * @return the body of a DefaultPayload, the serialized payload otherwise
   */
  public byte[] getPayload()
  {
    if (payload instanceof DefaultPayload)
      return getRawBody();
    return payload == null ? null : payload.toByteArray();
  }

  public boolean hasSidebandData()
  {
    return payload.isCompressed();
  }

  public SidebandData getSidebandData()
  {
    // Sideband data is tied to the compressed flag; the cast assumes only a DefaultPayload reports
    // compressed.
    return payload.isCompressed() ? ((DefaultPayload) payload).getSideband() : null;
  }

  public void setSidebandData(SidebandData sb)
  {
    payload.setSidebandData(sb);
  }

  public void createSidebandDataIfNeeded()
  {
    payload.resetCache();
  }

  public String getRouting()
  {
    SidebandData sb = getSidebandData();
    return sb == null ? null : sb.getRouting();
  }

  public boolean forRemoteNode(String nodeName)
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public DataInput getPayloadDataInputStreamHandle()
  {
    return payload.getPayloadDataInputStreamHandle();
  }

  public DataOutput getPayloadDataOutputStreamHandle()
  {
    return payload.getPayloadDataOutputStreamHandle();
  }

  //////////////////////////////////////
  // handles
  //////////////////////////////////////

  public IQueueFlowControlHandle getQueueFlowControlHandle()
  {
    return payload.getQueueFlowControlHandle();
  }

  public IFlowControlHandle getFlowControlHandle()
  {
    return payload.getFlowControlHandle();
  }

  public IAckHandle getAckHandle()
  {
    return payload.getAckHandle();
  }

  public IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle()
  {
    return payload.getFailoverStatusNotificationHandle();
  }

  public IIDRHandle getIDRHandle()
  {
    return payload.getIDRHandle();
  }

  public IBrokerHandle getBrokerHandle()
  {
    return payload.getBrokerHandle();
  }

  public IErrorHandle getErrorHandle()
  {
    return payload.getErrorHandle();
  }

  public IStateEventHandle getStateEventHandle()
  {
    return payload.getStateEventHandle();
  }

  public IOperationHandle getOperationHandle()
  {
    return payload.getOperationHandle();
  }

  public IMgramConverterHandle getMgramConverterHandle()
  {
    return this;
  }

  public IJMSClientHandle getJMSClientHandle()
  {
    return this;
  }

  /**
   * Kept in memory only; it is not part of the wire form.
   */
  public boolean isJMSAsynchronous()
  {
    return jmsAsynchronous;
  }

  public void setJMSAsynchronous(boolean bool)
  {
    jmsAsynchronous = bool;
  }

  //////////////////////////////////////
  // session level data
  //////////////////////////////////////

  /**
   * @param status 1 static header read, 2 dynamic header read, 3 payload read
   */
  public void setStatus(int status)
  {
    this.status = status;
    // The listener runs synchronously inside the read, so it sees the mgram as read so far.
    if (statusListener != null)
      statusListener.mgramStatusChanged(this, status);
  }

  public int getStatus()
  {
    return status;
  }

  public void setEnqueuedSize(int size)
  {
    enqueuedSize = size;
  }

  public int getEnqueuedSize()
  {
    return enqueuedSize;
  }

  public boolean isEnqueuedSizeSet()
  {
    // -1 is the unset marker, so a real size of -1 cannot be stored.
    return enqueuedSize != -1;
  }

  public void removeEnqueuedSize()
  {
    enqueuedSize = -1;
  }

  public void dump()
  {
    StaticHeader.printHeader(staticHeader);
    dynamicHeader.dumpHeader();
    // A skipped payload of unknown type leaves payload null.
    if (payload != null)
      payload.dump();
  }
}
