package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.MgramConstants;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.QueueUtil;
import progress.message.util.StreamUtil;
import progress.message.xa.XidImpl;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.SecurityLogic;

/**
 * Converts <code>Mgram</code>s into their externalized forms, or vice-versa, and builds
 * the various kinds of mgrams.
 */
public class MgramCreator extends DebugObject implements IMgramConverter
{
  /*---------------------------------------------------------------------------------------
  * Pre-built Mgram Templates, static headers, etc.
  */
  private static Mgram ackTemplate = null;
  private static byte[] defaultStaticHeader;
  private static byte[] ackDynamicHeader;
  private static byte[] flowControlStaticHeader;
  private static byte[] flowControlDynamicHeader;
  private static byte[] flowControlPayloadBytes;
  private static Mgram pingRequestTemplate;
  private static Mgram pingReplyTemplate;
  private static Mgram spareMgram;
  private static int txnRequestBodyLength = 18;
  private static int txnReplyBodyLength = 10;

  /*---------------------------------------------------------------------------------------
  * The broker needs different logic for creating mgrams than the client library.  The broker adds
  *  the broker package to the classpath so we're able to get a reference to its
  * implementation of IBrokerMgramCreator.
  */
  private static final IBrokerMgramCreator brokerCreator;

  /*---------------------------------------------------------------------------------------
  * Various Instance Fields
  */
  private byte[] cachedBytes = null;
  private ISecureInputStream secureInputStream = null;
  private ISecureOutputStream secureOutputStream = null;
  private ClientSecurityContext clientSecurityContext = null;
  private IMessageProtection messageProtection = null;
  private IMgramStatusListener statusListener = null;
  private boolean tteTtlConvert = false;

  // This is used and reset for every mgram we receive.
  private StreamUtilCounter counter = null;

  // Buffer for the encrypted message key of outgoing MKey mgrams.
  private byte[] messageKey = null;

  // This field allows the user to bypass encrypt/decrypt
  private boolean ignoreSecurity = false;

  /*******************************************************************************************/
  /* S T A T I C    I N I T I A L I Z A T I O N    O P E R A T I O N S  ***********************/
  /*******************************************************************************************/

  static
  {
    // This header will be default values except priority and type
    defaultStaticHeader = StaticHeader.getDefaultByteArray();

    // Prebuild the ACK DynamicHeader
    DynamicHeader dh = new DefaultDynamicHeader(null);
    // The length of 16 is only a placeholder. buildAck overwrites the length with the real payload
    // size.
    dh.setMessageLength(16);
    ackDynamicHeader = dh.toByteArray();

    // Set the changing fields
    StaticHeader.setType((byte) 3, defaultStaticHeader);
    // These changes apply to defaultStaticHeader, which buildAck copies, so every ack gets type 3
    // and priority 11.
    StaticHeader.setPriority((byte) 11, defaultStaticHeader);

    // Prebuild the ACK Mgram - most of the fields will be the same each time
    MgramCreator.ackTemplate = new Mgram(false);
    // ackTemplate is built but never read in this class. buildAck builds from the byte arrays
    // instead.
    MgramCreator.ackTemplate.setStaticHeader( StaticHeader.getDefaultByteArray() );
    MgramCreator.ackTemplate.setDynamicHeader( new DefaultDynamicHeader(MgramCreator.ackTemplate) );
    MgramCreator.ackTemplate.setPayload(new AckPayload(MgramCreator.ackTemplate) );
    MgramCreator.ackTemplate.setGuarenteed(0L);
    MgramCreator.ackTemplate.setType((byte) 3);
    MgramCreator.ackTemplate.setPriority((byte) 11);
    MgramCreator.ackTemplate.sync();

    pingRequestTemplate = new Mgram(false);
    pingRequestTemplate.setStaticHeader( StaticHeader.getDefaultByteArray() );
    DefaultDynamicHeader pingDynamicHeader = new DefaultDynamicHeader(pingRequestTemplate);
    pingRequestTemplate.setDynamicHeader(pingDynamicHeader);
    DefaultPayload pingPayload = new DefaultPayload(pingRequestTemplate);
    pingPayload.setReplyToAddressFormat(0);
    pingRequestTemplate.setPayload(pingPayload);
    pingRequestTemplate.setType((byte) 0);
    pingRequestTemplate.setPriority((byte) 12);
    pingRequestTemplate.setRequestReplyType(2);
    pingRequestTemplate.sync();

    pingReplyTemplate = new Mgram(false);
    pingReplyTemplate.setStaticHeader( StaticHeader.getDefaultByteArray() );
    pingReplyTemplate.setDynamicHeader( new DefaultDynamicHeader(pingReplyTemplate) );
    DefaultPayload pingReplyPayload = new DefaultPayload(pingReplyTemplate);
    pingReplyPayload.setReplyToAddressFormat(0);
    pingReplyTemplate.setPayload(pingReplyPayload);
    pingReplyTemplate.setType((byte) 0);
    pingReplyTemplate.setPriority((byte) 12);
    pingReplyTemplate.setRequestReplyType(3);
    pingReplyTemplate.sync();

    MgramCreator.spareMgram = new Mgram(false);

    // This header will be default values except priority and type
    MgramCreator.flowControlStaticHeader = StaticHeader.getDefaultByteArray();

    // Prebuild the flow control DynamicHeader
    DynamicHeader dhFC = new DefaultDynamicHeader(null);
    // A flow-control payload is a single byte, the flow-control type set in buildFlowControlMgram.
    dhFC.setMessageLength(1);
    MgramCreator.flowControlDynamicHeader = dhFC.toByteArray();

    // Set the fields that will be changing
    StaticHeader.setType((byte) 6, MgramCreator.flowControlStaticHeader);
    StaticHeader.setPriority((byte) 12, MgramCreator.flowControlStaticHeader);
    StaticHeader.setRequestReplyType(0, MgramCreator.flowControlStaticHeader);

    // Prebuild the Payload for all Flow Control Messages
    FlowControlPayload fcPayload = new FlowControlPayload(null);
    flowControlPayloadBytes = fcPayload.toByteArray();

    // Get broker implementation
    IBrokerMgramCreator tempCreator = null;
    try
    {
      // The class is loaded by name so that the client library compiles and runs without the
      // broker package. If loading fails for any reason, brokerCreator is null.
      tempCreator = (IBrokerMgramCreator) Class.forName("progress.message.msg.v25.broker.MgramCreator").newInstance();
    }
    catch (Exception ignored)
    {
      // The client library has no broker implementation, so the reference stays null.
    }
    // Assigned once in a single statement so the field can be final. Every broker-only builder
    // checks it for null and throws EAssertFailure when it is missing.
    brokerCreator = tempCreator;
  }

  /*******************************************************************************************/
  /*                   C L A S S    I N S T A N T I A T I O N    M E T H O D S                 */
  /*******************************************************************************************/

  public MgramCreator()
  {
    super("MgramCreator");
  }

  /*******************************************************************************************/
  /*                               I N T E R F A C E      M E T H O D S                       */
  /*******************************************************************************************/

  /**
   * The purpose of this method is to provide the converter with any objects that it might need
   * to perform the conversion, rather than passing them for every request.
   *
   * @param initializers The object containing all of the resources that are needed for
   * the IMgramConverter to successfully do its work.
   */
  public void initializeConverter(Hashtable initializers)
  {
    // Just set the security context up front because we do not expect it to change
    this.clientSecurityContext =
        (ClientSecurityContext) initializers.get(MgramConstants.CLIENT_SECURITY_CONTEXT);

    // MAY_BE_NULL
    this.secureInputStream =
        (ISecureInputStream) initializers.get(MgramConstants.SECURE_INPUT_STREAM);

    // MAY_BE_NULL
    this.secureOutputStream =
        (ISecureOutputStream) initializers.get(MgramConstants.SECURE_OUTPUT_STREAM);

    // MAY_BE_NULL
    this.messageProtection =
        (IMessageProtection) initializers.get(MgramConstants.MESSAGE_PROTECTION);

    // MAY_BE_NULL
    this.statusListener =
        (IMgramStatusListener) initializers.get(MgramConstants.MGRAM_STATUS_LISTENER);

    // MAY_BE_NULL
    Boolean tteTtlConvert = (Boolean) initializers.get(MgramConstants.TTE_TTL_CONVERT);

    // An absent key leaves the field at false.
    if (tteTtlConvert != null)
      this.tteTtlConvert = tteTtlConvert.booleanValue();

    // MAY_BE_NULL
    Boolean ignoreSecure = (Boolean) initializers.get(MgramConstants.IGNORE_SECURITY);

    if (ignoreSecure != null)
      this.ignoreSecurity = ignoreSecure.booleanValue();

    // Create the stream counter
    this.counter = new StreamUtilCounter();
  }

  /**
   * This method converts from a raw bytestream into a <code>Mgram</code> implementation.
   *
   * @param streamToReadFrom The stream where the bytestream might be read from.
   */
  public IMgram createMgram(InputStream streamToReadFrom)
      throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    // Operation mgrams whose nested mgrams are still being read, and how many nested
    // mgrams each of them still has to read.
    LinkedList open = new LinkedList();
    // The two lists are parallel stacks: the last entry of each describes the innermost operation
    // still being read. Each count is held in a one-element int array so it can be decremented in
    // place.
    LinkedList remaining = new LinkedList();

    // Create a mgram from the input stream.
    IMgram mgr = this.readNetworkMgram(streamToReadFrom);

    // Nested operations are handled with explicit stacks instead of recursion, so deep nesting
    // cannot grow the call stack.
    while (true)
    {
      // If the mgram is an operation then there is additional processing steps to perform.
      if (mgr.getType() == 25)
      {
        // How many mgrams are nested?
        open.addLast(mgr);
        // The nested count is read right after the operation's own bytes, so the stream must be
        // positioned there. A count of zero or less means the operation is complete at once, with
        // no further read.
        remaining.addLast(new int[] { StreamUtil.readInt(streamToReadFrom) });
      }
      else if (open.isEmpty())
      {
        // Return the mgram that we've read.
        return mgr;
      }
      else
      {
        ((IMgram) open.getLast()).getOperationHandle().addMgram(mgr);
      }

      // Complete every operation mgram whose nested mgrams have all been read.
      while (!open.isEmpty() && ((int[]) remaining.getLast())[0] <= 0)
      {
        // Pops an operation whose count has reached zero. If it was the outermost, it is the
        // result; otherwise it becomes a nested mgram of its parent, and the parent's count may
        // reach zero in turn.
        IMgram done = (IMgram) open.removeLast();
        remaining.removeLast();
        if (open.isEmpty())
          return done;
        ((IMgram) open.getLast()).getOperationHandle().addMgram(done);
      }

      // Create the next mgram in the operation handle.
      ((int[]) remaining.getLast())[0]--;
      // Every mgram read after the first belongs to the innermost open operation, whose count was
      // just decremented. For example, an operation with count 2 reads two more mgrams; after the
      // second the count is zero and the operation closes.
      mgr = this.readNetworkMgram(streamToReadFrom);
    }
  }

  /**
   * Reads a single mgram from the network stream, without its nested mgrams.
   */
  private IMgram readNetworkMgram(InputStream streamToReadFrom)
      throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    // Reset the counter
    if (this.counter != null)
      this.counter.resetCounter();

    // The shared counter is reset before every mgram, including each nested one, so it only ever
    // reflects the mgram being read.
    return Mgram.createMgram(streamToReadFrom,
                             this.secureInputStream,
                             this.messageProtection,
                             this.clientSecurityContext,
                             this.statusListener,
                             this.counter, tteTtlConvert);
  }

  /**
   * The method will cause a <code>Mgram</code> to be created from the supplied bytestream,
   * bypassing security when security is ignored.
   *
   * @param streamToReadFrom The stream from which the body of the mgram should be read.
   */
  public IMgram createMgram(byte priority, InputStream streamToReadFrom)
      throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    // Reset the counter
    if (this.counter != null)
      this.counter.resetCounter();

    // When security is ignored, the secure stream, protection and context are not passed, so no
    // decryption or MAC check can take place.
    if (ignoreSecurity)
    {
      return Mgram.createMgramNonSecure(priority, streamToReadFrom, this.statusListener, this.counter, tteTtlConvert);
    }
    else
    {
      return Mgram.createMgram(priority, streamToReadFrom,
                               this.secureInputStream, this.messageProtection, this.clientSecurityContext, this.statusListener,
                               this.counter, tteTtlConvert);
    }
  }

  /**
   * This method will write the supplied <code>Mgram</code> to the supplied stream.
   */
  private void writeMgram(IMgram mgramToWrite, OutputStream streamToWriteTo)
      throws IOException
  {
    // The mgramToWrite implementation is responsible for managing the encryption, etc.
    mgramToWrite.writeMgramToNetworkStream(streamToWriteTo,
        clientSecurityContext, secureOutputStream, messageProtection);
  }

  /**
   * Writes the mgram without specifying a channel.
   */
  public void deliver(IMgram mgramToWrite, OutputStream streamToWriteTo)
      throws IOException
  {
    // A channel of -1 means no channel is given.
    this.deliver(mgramToWrite, -1, streamToWriteTo);
  }

  /**
   * This method will write the supplied <code>Mgram</code>, and the nested mgrams of an
   * operation mgram, to the supplied stream.
   */
  public void deliver(IMgram mgramToWrite, int channel, OutputStream streamToWriteTo)
      throws IOException
  {
    // The mgramToWrite implementation is responsible for managing the encryption, etc.
    mgramToWrite.writeMgramToNetworkStream(streamToWriteTo, channel,
        clientSecurityContext, secureOutputStream, messageProtection);

    // The nested list is written after the operation's own bytes and is preceded by its size,
    // which matches what createMgram(InputStream) reads back.
    if (mgramToWrite.getType() == 25)
    {
      // Write all of the nested mgrams.
      LinkedList list = mgramToWrite.getOperationHandle().getMgramList();
      // A null list is written as a count of 0, so the reader can still parse it. An empty list
      // also gives 0.
      if (list != null)
      {
        // Write the size of the internal mgram list.
        StreamUtil.writeInt(list.size(), streamToWriteTo);

        // Write all of the mgrams in the list.
        for (int i = 0; i < list.size(); i++)
          this.deliver((IMgram) list.get(i), channel, streamToWriteTo);
      }
      else
      {
        // Indicate to the reader that there are not inner mgrams to read.
        StreamUtil.writeInt(0, streamToWriteTo);
      }
    }
  }

  /**
   * This method is similar to the non-secure <code>deliver()</code> method, but writes
   * the mgram using the supplied security context.
   */
  public void secureDeliver(IMgram mgramToWrite, int channel,
                            ClientSecurityContext securityContext, OutputStream streamToWriteTo)
      throws IOException
  {
    // Must handle security in the following different cases:
    // 1] Mgram is MKey:
    //    The message key is encrypted and written into the dynamic header.
    //
    if (mgramToWrite.isSecure() &&
        (SecurityLogic.isMKeyMacHeader(mgramToWrite.getSecurity()) ||
         SecurityLogic.isMKeyDigest(mgramToWrite.getSecurity())))
    {
      // MKey mgrams carry their own pad, key and header writing, and then handle any nested mgrams
      // themselves. They must not also fall through to the plain write below.
      secureDeliverMKey(mgramToWrite, channel, securityContext, streamToWriteTo);
    }

    // 2] Mgram is SKey:
    //    The headers are rewritten, with a new MAC for digests.
    else if (mgramToWrite.isSecure() &&
             (SecurityLogic.isSKeyDigest(mgramToWrite.getSecurity()) ||
              SecurityLogic.isSKeyEncryption(mgramToWrite.getSecurity())))
    {
      // SKey for both cases
      secureDeliverSKey(mgramToWrite, channel, securityContext, streamToWriteTo);
    }

    // 3] Otherwise the mgram is written as is.
    //
    else
    {
      // Nested mgrams go back through secureDeliver, so each inner mgram gets its own MKey/SKey
      // handling.
      mgramToWrite.writeMgramToNetworkStream(streamToWriteTo, channel, securityContext,
          this.secureOutputStream, this.messageProtection);

      // Look for inner operation mgrams.
      secureDeliverOperation(mgramToWrite, channel, securityContext, streamToWriteTo);
    }
  }

  /**
   * This method handles the work for MKey mgrams.
   */
  private void secureDeliverMKey(IMgram mgramToWrite,
                                 int channel,
                                 ClientSecurityContext context,
                                 OutputStream streamToWriteTo)
    throws IOException
  {
    // Keep track of variable fields
    IMgramConverterHandle converterHandle = mgramToWrite.getMgramConverterHandle();

    // Recalculate the size of the pad bytes before writing.
    converterHandle.recalculatePad(messageProtection);

    // Get the encrypted message key. The byte array is lazily allocated.
    if (messageKey == null)
    {
      // The buffer size depends only on messageProtection, so it is allocated once and reused for
      // every MKey mgram from this converter. This assumes the protection object stays the same
      // for the converter's lifetime.
      int keySize = (messageProtection.getSecretKeyLength() );
      int modulusSize = messageProtection.getOutputSize(keySize);
      messageKey = new byte[modulusSize];
    }

    // The key is encrypted into the shared buffer before the headers are written, because
    // writeHeaderFields reads it from that buffer.
    mgramToWrite.getBrokerHandle().
        encryptMessageKey(messageKey, messageProtection);

    // ---- Now with variable fields reset write the full mgram ----

    // Write the full mgram to the network
    StaticHeader.writeHeader(streamToWriteTo,
        converterHandle.getInternalStaticHeader(), channel, true);

    // Only the message key is passed and the MAC argument is null; the SKey path does the
    // opposite.
    converterHandle.getInternalDynamicHeader().
        writeHeaderFields(streamToWriteTo, messageProtection, messageKey, null);

    // Write the payload.
    converterHandle.getInternalPayload().writeMessage(streamToWriteTo);

    // Look for inner operation mgrams.
    this.secureDeliverOperation(mgramToWrite, channel, context, streamToWriteTo);
  }

  /**
   * Write the inner mgrams to the stream.
   */
  private void secureDeliverOperation(IMgram mgramToWrite,
                                      int channel,
                                      ClientSecurityContext context,
                                      OutputStream streamToWriteTo)
    throws IOException
  {
    // Look for inner operation mgrams.
    if (mgramToWrite.getType() == 25)
    {
      // Write all of the nested mgrams.
      LinkedList list = mgramToWrite.getOperationHandle().getMgramList();
      // The same count-then-mgrams layout is used as in deliver, so the receiving side reads
      // secure and non-secure operations alike.
      if (list != null)
      {
        // Write the size of the internal mgram list.
        StreamUtil.writeInt(list.size(), streamToWriteTo);

        // Write all of the mgrams in the list.
        for (int i = 0; i < list.size(); i++)
          this.secureDeliver((IMgram) list.get(i), channel, context, streamToWriteTo);
      }
      else
      {
        // Indicate to the reader that there are not inner mgrams to read.
        StreamUtil.writeInt(0, streamToWriteTo);
      }
    }
  }

  /**
   * The SKey processing involves writing a new header, with a new MAC for digests.
   */
  private void secureDeliverSKey(IMgram mgramToWrite,
                                 int channel,
                                 ClientSecurityContext context,
                                 OutputStream streamToWriteTo)
    throws IOException
  {
    // Keep track of variable fields
    IMgramConverterHandle converterHandle = mgramToWrite.getMgramConverterHandle();

    // Recalculate the size of the pad bytes before writing.
    converterHandle.recalculatePad(messageProtection);

    // The MAC is recomputed only for SKey digests, and only after the pad is recalculated, since
    // the pad changes the bytes it covers. SKey encryption writes a null MAC.
    byte[] newMac = null;
    if (SecurityLogic.isSKeyDigest(mgramToWrite.getSecurity()))
    {
      newMac = converterHandle.calculateMac(context.getDigestKey(), messageProtection);
    }

    // ---- Now with variable fields reset write the full mgram ----

    // Write the full mgram to the network
    StaticHeader.writeHeader(streamToWriteTo,
        converterHandle.getInternalStaticHeader(), channel, true);

    // Write the header
    converterHandle.getInternalDynamicHeader().
        writeHeaderFields(streamToWriteTo, messageProtection, null, newMac);

    // Write the payload.
    mgramToWrite.writePayloadToStream(streamToWriteTo, secureOutputStream);

    // Look for inner operation mgrams.
    this.secureDeliverOperation(mgramToWrite, channel, context, streamToWriteTo);
  }

  /**
   * Reads a serialized mgram, including the nested mgrams of an operation mgram.
   *
   * @param unserializeStream
   */
  public IMgram unserialize(InputStream unserializeStream)
      throws IOException
  {
    // Operation mgrams whose nested mgrams are still being read, and how many nested
    // mgrams each of them still has to read.
    LinkedList open = new LinkedList();
    // These are the same parallel stacks as in createMgram(InputStream), used here for the
    // serialized form.
    LinkedList remaining = new LinkedList();

    // Create a mgram from the input stream.
    IMgram mgr = Mgram.unserialize(unserializeStream);

    while (true)
    {
      // If the mgram is an operation then there is additional processing steps to perform.
      if (mgr.getType() == 25)
      {
        // How many mgrams are nested?
        open.addLast(mgr);
        remaining.addLast(new int[] { StreamUtil.readInt(unserializeStream) });
      }
      else if (open.isEmpty())
      {
        // Return the mgram that we've read.
        return mgr;
      }
      else
      {
        ((IMgram) open.getLast()).getOperationHandle().addMgram(mgr);
      }

      // Complete every operation mgram whose nested mgrams have all been read.
      while (!open.isEmpty() && ((int[]) remaining.getLast())[0] <= 0)
      {
        IMgram done = (IMgram) open.removeLast();
        remaining.removeLast();
        if (open.isEmpty())
          return done;
        ((IMgram) open.getLast()).getOperationHandle().addMgram(done);
      }

      // Create the next mgram in the operation handle.
      ((int[]) remaining.getLast())[0]--;
      // One byte is skipped before each nested mgram, but not before the first. The serialized
      // layout is expected to hold a one-byte prefix before each nested mgram, which
      // Mgram.unserialize does not consume.
      StreamUtil.readByte(unserializeStream);
      mgr = Mgram.unserialize(unserializeStream);
    }
  }

  /**
   * Serializes the mgram, including the nested mgrams of an operation mgram.
   *
   * @param serializeMgram
   */
  public void serialize(OutputStream os, IMgram serializeMgram)
      throws IOException
  {
    // Serialize the mgram handle.
    serializeMgram.getBrokerHandle().serialize(os);

    // Look for inner operation mgrams.
    if (serializeMgram.getType() == 25)
    {
      // Write all of the nested mgrams.
      LinkedList list = serializeMgram.getOperationHandle().getMgramList();
      // As in deliver, a null list is written as a count of 0, so unserialize can still parse it.
      if (list != null)
      {
        // Write the size of the internal mgram list.
        int listSize = list.size();
        // The size is cached so the count written and the number of mgrams written cannot differ.
        StreamUtil.writeInt(listSize, os);

        // Write all of the mgrams in the list.
        for (int i = 0; i < listSize; i++)
          this.serialize(os, (IMgram) list.get(i));
      }
      else
      {
        // Indicate to the reader that there are not inner mgrams to read.
        StreamUtil.writeInt(0, os);
      }
    }
  }

  /*******************************************************************************************/
  /*            M G R A M    B U I L D E R     F A C T O R Y     M E T H O D S                */
  /*******************************************************************************************/

  /**
   * Creates a mgram from the supplied buffer.
   */
  public IMgram createMgram(byte[] bufferToWrapIn)
      throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    return new Mgram(bufferToWrapIn);
  }

  /**
   * Is used to create an empty mgram implementation.
   */
  public IMgram createMgram(boolean useDefaultHeaders)
  {
    return new Mgram(useDefaultHeaders);
  }

  /**
   * This method will cause a mgram of the appropriate type to be built for the supplied
   * sequenceNumber.
   */
  public static IMgram buildAck(long sequenceNumber, long ip, short ipType, int channel)
  {
    return MgramCreator.buildAck(sequenceNumber, ip, ipType, false, 0L, false, 0, channel);
  }

  /**
   * Builds an ack mgram from the prebuilt ack headers and a freshly built payload.
   */
  public static IMgram buildAck(long sequenceNumber, long ip, short ipType,
                                boolean flagX, long blockId, boolean flagY, int bitmask, int channel)
  {
    Mgram mgram = null;

    mgram = new Mgram(false);

    // The static arrays are shared by every ack, so each ack works on copies. Writing to the
    // shared arrays would change all later acks.
    byte[] myStaticHeader = new byte[MgramCreator.defaultStaticHeader.length];
    byte[] myDynamicHeader = new byte[MgramCreator.ackDynamicHeader.length];
    System.arraycopy(MgramCreator.defaultStaticHeader, 0, myStaticHeader, 0,
                     MgramCreator.defaultStaticHeader.length);
    System.arraycopy(MgramCreator.ackDynamicHeader, 0, myDynamicHeader, 0,
                     MgramCreator.ackDynamicHeader.length);
    // The channel and the flags below are set on the copy only; the shared template keeps its
    // defaults.
    StaticHeader.setChannel(channel, myStaticHeader);

    // Populate it with default values
    mgram.setStaticHeader(myStaticHeader);
    mgram.setDynamicHeaderCache(myDynamicHeader);

    byte[] payload = AckPayload.buildPayloadBytes(
        sequenceNumber, ip, ipType, flagX, blockId, flagY, bitmask);

    // Set the correct length
    DefaultDynamicHeader.setMessageLength(payload.length, myDynamicHeader);

    // Set the corresponding flags
    if (flagX)
      StaticHeader.setFlagOne(flagX, myStaticHeader);
    // Flags are set only when true. The copied default header supplies false otherwise.
    if (flagY)
      StaticHeader.setFlagTwo(flagY, myStaticHeader);

    // Include the actual payload
    mgram.setPayloadCache(payload);

    return mgram;
  }

  /**
   * Builds an ack mgram and marks it as a queue ack.
   */
  public IMgram buildQAck(long sequenceNumber, long ip, short ipType,
                          boolean flagX, long blockId, boolean flagY,
                          int bitmask, int channel)
  {
    Mgram mgram = null;

    // Set the parameterized mutable fields
    mgram = (Mgram) buildAck(
        sequenceNumber, ip, ipType, flagX, blockId, flagY, bitmask, channel);
    // The queue ack reuses the ack layout. getPayloadObject maps both type 3 and type 14 to
    // AckPayload.
    mgram.setType((byte) 14);
    return mgram;
  }

  /**
   * This method will cause a mgram of the appropriate type to be built
   */
  public IMgram buildQueueGetRequestMgram(boolean namedOnly, int channel,
                                          short mode, int batchSize, String destination)
  {
    /**
     * The body of the mgram contains:
     * [mode - short]
     * [batch size - int]
     */
    byte[] body = new byte[2 + 4];
    // Layout: mode as 2 bytes at offset 0, then the batch size as 4 bytes at offset 2, 6 bytes in
    // all.
    int next = 0;
    ArrayUtil.writeShort(body, next, mode);
    next += 2;
    ArrayUtil.writeInt(body, next, batchSize);

    Mgram getMgram = new Mgram(true);
    getMgram.setType((byte) 13);
    getMgram.setChannel(channel);
    getMgram.setSubject(destination);
    getMgram.setDestinationAddressFormat(3);
    getMgram.setDestinationAddress(ArrayUtil.IntToByte(
        QueueUtil.queueNameToMatchVector(destination)));
    getMgram.setBody(body);
    // namedOnly strips security, so the request goes out unprotected.
    if (namedOnly)
    {
      getMgram.setMgramSecure(null);
      getMgram.setSecurityAttribute((byte) 0);
    }
    getMgram.sync();
    return getMgram;
  }


  /**
   * This method will cause a mgram of the appropriate type to be built be sent from the
   * remote qm consumer to queuemgr that owns the subscription
   */

  public IMgram buildQueueOpenRemoteReceiverMgram(boolean nonSecure, int channelID, String subject,
                                                  String durableName)
  {
    Mgram mgram = new Mgram(true);
    mgram.setType((byte) 30);
    mgram.setChannel(channelID);
    mgram.setSubject(subject);
    mgram.setDestinationAddressFormat(3);
    mgram.setDestinationAddress(ArrayUtil.IntToByte(
        QueueUtil.queueNameToMatchVector(subject)));
    mgram.setRouteLimit(1);
    ByteArrayOutputStream b = null;
    b = new ByteArrayOutputStream();
    try
    {
      // A null durableName is written as an empty UTF string, so the body always holds one UTF
      // string.
      String str = durableName == null ? "" : durableName;
      StreamUtil.writeUTF(str, b);
    }
    catch (IOException e)
    {
      // A write failure is only printed, and the mgram is still built with whatever body the
      // buffer holds.
      e.printStackTrace();
    }
    byte[] body = b.toByteArray();
    mgram.setBody(body);
    if (nonSecure)
    {
      mgram.setMgramSecure(null);
      mgram.setSecurityAttribute((byte) 0);
    }
    mgram.sync();
    return mgram;
  }

  /**
   * This method will cause a mgram of the appropriate type to be built be sent from the queuemgr to
   * the currenlty owner queueman that owns a local but not a remote consumer.
   */
    public IMgram buildQueueCloseRemoteReceiverMgram(boolean nonSecure, int channelID, String subject,
                                                    String durableName)
    {
      Mgram mgram = new Mgram(true);
      mgram.setType((byte) 31);
      mgram.setChannel(channelID);
      mgram.setSubject(subject);
      mgram.setDestinationAddressFormat(3);
      mgram.setDestinationAddress(ArrayUtil.IntToByte(
          QueueUtil.queueNameToMatchVector(subject)));
      mgram.setRouteLimit(1);
      ByteArrayOutputStream b = null;
      b = new ByteArrayOutputStream();
      try
      {
        String str = durableName == null ? "" : durableName;
        StreamUtil.writeUTF(str, b);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      byte[] body = b.toByteArray();
      mgram.setBody(body);
      if (nonSecure)
      {
        mgram.setMgramSecure(null);
        mgram.setSecurityAttribute((byte) 0);
      }
      mgram.sync();
      return mgram;
    }


  /**
   * This method will cause a mgram of the appropriate type to be built
   */
  public IMgram buildPingRequest(byte[] body, int channel)
  {
    IMgram ret = null;
    try
    {
      // Cloning keeps the shared template unchanged. If clone throws, ret stays null and the next
      // line throws NullPointerException.
      ret = (IMgram) pingRequestTemplate.clone();
    }
    catch (CloneNotSupportedException e)
    {}
    ret.setChannel(channel);
    ret.setBody(body);
    return ret;
  }

  /**
   * This method will cause a mgram of the appropriate type to be built for the supplied
   * request mgram.
   */
  public IMgram buildPingReply(IMgram request)
  {
    IMgram ret = null;
    try
    {
      ret = (IMgram) pingReplyTemplate.clone();
    }
    catch (CloneNotSupportedException e)
    {}
    ret.setChannel(request.getChannel());
    // The reply echoes the request's raw body.
    ret.setBody(request.getRawBody());
    return ret;
  }

  /**
   * This method will cause a disconnect request mgram to be built. It will have the correct
   * type and priority already set.
   */
  public IMgram buildDisconnectRequest(int channel, boolean enableAutoReconnect)
  {
    Mgram disconnect = new Mgram(true);
    disconnect.setType((byte) 7);
    disconnect.setPriority((byte) 0);
    disconnect.setRequestReplyType(2);
    disconnect.setChannel(channel);
    disconnect.setReplyToAddressFormat(0);
    byte[] body = new byte[1];
    // The body is a single byte: 1 if auto-reconnect is enabled, otherwise 0.
    body[0] = enableAutoReconnect ? (byte) 1 : (byte) 0;
    disconnect.setBody(body);
    return disconnect;
  }

  /**
   * This method will cause a flow control mgram of the appropriate type as dictated by the
   * pause parameter.
   */
  public IMgram buildFlowControlMgram(byte paused, int channel)
  {
    // See the note about the ACK Mgram.
    Mgram mgram = new Mgram(false);

    // Each of the three shared templates is copied, so the per-message type and channel never leak
    // into other flow-control mgrams.
    byte[] myPayload = new byte[MgramCreator.flowControlPayloadBytes.length];
    byte[] myDynamicHeader = new byte[MgramCreator.flowControlDynamicHeader.length];
    byte[] myStaticHeader = new byte[MgramCreator.flowControlStaticHeader.length];

    System.arraycopy(MgramCreator.flowControlPayloadBytes, 0, myPayload, 0,
                     MgramCreator.flowControlPayloadBytes.length);
    System.arraycopy(MgramCreator.flowControlDynamicHeader, 0, myDynamicHeader, 0,
                     MgramCreator.flowControlDynamicHeader.length);
    System.arraycopy(MgramCreator.flowControlStaticHeader, 0, myStaticHeader, 0,
                     MgramCreator.flowControlStaticHeader.length);
    FlowControlPayload.setFlowControlType(paused, myPayload);
    StaticHeader.setChannel(channel, myStaticHeader);

    // Populate it with default values
    mgram.setStaticHeader(myStaticHeader);
    mgram.setDynamicHeaderCache(myDynamicHeader);
    mgram.setPayloadCache(myPayload);

    return mgram;
  }

  /**
   * This method will cause a version mgram of the appropriate type to be built.
   */
  public IMgram buildVersionMgram(int channel, byte protocolVersion)
  {
    Mgram toolbox = new Mgram(true);
    toolbox.setType((byte) 4);
    toolbox.setVersion(protocolVersion);
    toolbox.setChannel(channel);
    // setPostV22 is applied in both version builders. The only difference between them is the
    // session version.
    toolbox.setPostV22();
    return toolbox;
  }

  /**
   * This method will cause a version mgram of the appropriate type to be built.
   */
  public IMgram buildVersionMgram(int channel, byte protocolVersion, byte sessionVersion)
  {
    Mgram toolbox = new Mgram(true);
    toolbox.setType((byte) 4);
    toolbox.setVersion(protocolVersion);
    toolbox.setChannel(channel);
    toolbox.setPostV22();
    toolbox.setSessionVer(sessionVersion);
    return toolbox;
  }

  /**
   * This method will cause a connect mgram of the appropriate type to be built.
   */
  public IMgram buildConnectMgram(byte[] subject, int channel)
  {
    Mgram mgram = new Mgram(true);
    mgram.setType((byte) 1);
    mgram.setRequestReplyType(0);
    mgram.setChannel(channel);
    mgram.setBody(subject);
    return mgram;
  }

  /**
   * This method will cause a error mgram of the appropriate type to be built for the supplied
   * request mgram. It will have the correct type and priority already set.
   */
  public IMgram buildErrorMgram(int errCode, int errInfo, IMgram requestMgram, int channel)
  {
    Mgram mgr = new Mgram(false);
    mgr.setStaticHeader(StaticHeader.getDefaultByteArray());
    mgr.setDynamicHeader(new DefaultDynamicHeader(mgr));
    mgr.setPayload(new ErrorPayload(mgr));
    // The request's ID is copied only when it has one, so the error can be matched to its request.
    // A null request gives an error with no ID.
    if (requestMgram != null && requestMgram.hasID())
      mgr.setID(requestMgram.getID());
    mgr.setType((byte) -1);
    mgr.setChannel(channel);
    mgr.getErrorHandle().setErrCode(errCode);
    mgr.getErrorHandle().setErrInfo(errInfo);
    return mgr;
  }

  /**
   * This method will cause a client request mgram of the appropriate type to be built.
   */
  public IMgram buildTxnRequest(boolean prepare, int convertDirection, int timeout,
                                long txnId, int channel)
  {
    Mgram mgram = new Mgram(true);
    mgram.setType((byte) 8);
    mgram.setRequestReplyType(0);
    mgram.setPriority((byte) 0);
    mgram.setChannel(channel);

    // txnRequestBodyLength (18) = 2 for prepare + 4 for timeout + 4 for convertDirection + 8 for
    // txnId.
    byte[] body = new byte[txnRequestBodyLength];
    int next = 0;

    ArrayUtil.writeShort(body, next, prepare ? (short) 1 : (short) 0);
    next += 2;
    ArrayUtil.writeInt(body, next, timeout);
    next += 4;
    ArrayUtil.writeInt(body, next, convertDirection);
    next += 4;
    ArrayUtil.writeLong(body, next, txnId);

    mgram.setBody(body);

    return mgram;
  }

  /**
   * This method will cause a client reply mgram of the appropriate type to be built.
   */
  public IMgram buildTxnReply(short replyCode, int convertDirection, int timeout, int channel)
  {
    Mgram mgram = new Mgram(true);
    mgram.setType((byte) 8);
    mgram.setRequestReplyType(3);
    mgram.setPriority((byte) 10);
    mgram.setChannel(channel);

    // txnReplyBodyLength (10) = 2 for replyCode + 4 for timeout + 4 for convertDirection.
    byte[] body = new byte[txnReplyBodyLength];
    int next = 0;

    ArrayUtil.writeShort(body, next, replyCode);
    next += 2;
    ArrayUtil.writeInt(body, next, timeout);
    next += 4;
    ArrayUtil.writeInt(body, next, convertDirection);

    mgram.setBody(body);

    return mgram;
  }

  /**
   * This method will cause a client request mgram of the appropriate type to be built.
   */
  public IMgram buildExtendedTxnRequest(boolean prepare, int convertDirection,
                                        int timeout, long txnId, int channel,
                                        XidImpl xid, int preferredFormatId)
  {
    Mgram mgram = new Mgram(true);
    mgram.setType((byte) 26);
    mgram.setRequestReplyType(0);
    mgram.setPriority((byte) 0);
    mgram.setChannel(channel);

    // Layout: the format id (4 bytes) comes first, then the 18-byte standard request fields, then
    // the xid from offset 22. For example, an xid of memory size 30 gives 52 bytes.
    byte[] body = new byte[txnRequestBodyLength + 4 + xid.getMemorySize()];
    int next = 0;

    ArrayUtil.writeInt(body, next, preferredFormatId);
    next += 4;
    ArrayUtil.writeShort(body, next, prepare ? (short) 1 : (short) 0);
    next += 2;
    ArrayUtil.writeInt(body, next, timeout);
    next += 4;
    ArrayUtil.writeInt(body, next, convertDirection);
    next += 4;
    ArrayUtil.writeLong(body, next, txnId);
    next += 8;

    xid.writebody(body, next);

    mgram.setBody(body);
    return mgram;
  }

  public IMgram buildGRConvertMgram(long distributionIFI, long steeringIFI,
                                    int destinationXm, long destinationIFI)
  {
    if (brokerCreator != null)
    {
      return brokerCreator.buildGRConvertMgram(distributionIFI, steeringIFI,
                                               destinationXm, destinationIFI);
    }
    // The broker-only builders throw EAssertFailure when the broker class could not be loaded.
    throw new EAssertFailure("Cannot create GR convert mgram without broker");
  }

  /**
   * Builds a failover status notification mgram on the system channel.
   */
  public IMgram buildFailoverStatusNotification(int state, String[] redundantURLs)
  {
    Mgram mgram = new Mgram(true);
    mgram.setType((byte) 21);
    mgram.setPriority((byte) 10);
    mgram.setChannel(0); // system channel number
    mgram.setRouteLimit(1);
    // Failover and IDR mgrams are always sent without security, limited to one route.
    mgram.setMgramNonSecure();
    mgram.setPayload(new FailoverStatusNotificationPayload(mgram));
    IFailoverStatusNotificationHandle handle = mgram.getFailoverStatusNotificationHandle();
    handle.setState(state);
    handle.setRedundantURLs(redundantURLs);
    mgram.sync();
    return mgram;
  }

  /**
   * @param operationType The type of operation to build.
   */
  public IMgram buildOperationMgram(int operationType)
  {
    Mgram operationMgram = new Mgram(true);

    // Set the type to an operation mgram.
    operationMgram.setType((byte) 25);

    // Set the operation type.
    operationMgram.getOperationHandle().setOperationType(operationType);

    // Return the mgram.
    return operationMgram;
  }

  /**
   * This method will cause an IDR ack mgram to be built.
   */
  public IMgram buildIDRAckMgram()
  {
    Mgram mgram = new Mgram(true);
    mgram.setType((byte) 23);
    mgram.setPriority((byte) 10);
    mgram.setRouteLimit(1);
    mgram.setMgramNonSecure();
    mgram.setPayload(new IdrPayload(mgram));

    IIDRHandle handle = mgram.getIDRHandle();
    handle.setSubType((byte) 3);
    mgram.sync();
    return mgram;
  }

  /**
   * This method will create a list of mgram of the appropriate type to be built.
   */
  public List buildIDRMgramList(boolean isRequest, boolean responseRequested, boolean senderHasDoubt,
                                List dnrPubSub, List dnrPtp, List ugaPubSub, List ugaPtp)
  {
    List mgramList = new Vector();
    // The IDR subtype is 1 for a request and 2 for a reply; buildIDRAckMgram uses 3.
    byte subType = (byte) ((isRequest) ? 1 : 2);

    Mgram mgram = new Mgram(true);
    mgram.setType((byte) 23);
    mgram.setPriority((byte) 10);
    mgram.setRouteLimit(1);
    mgram.setMgramNonSecure();
    mgram.setPayload(new IdrPayload(mgram));

    IIDRHandle handle = mgram.getIDRHandle();
    handle.setSubType(subType);
    handle.setMore(false);
    handle.setSenderHasDoubt(senderHasDoubt);
    handle.setResponseRequired(responseRequested);
    handle.setDNRPTP(dnrPtp);
    handle.setDNRPubSub(dnrPubSub);
    handle.setUGAPTP(ugaPtp);
    handle.setUGAPubSub(ugaPubSub);
    mgram.sync();

    // The list always holds exactly one mgram, with more set to false.
    mgramList.add(mgram);
    return mgramList;
  }

  // --------------------------------------------------------------------------------
  // Operation Builders Additional
  // --------------------------------------------------------------------------------

  public IMgram buildFirstMessageNotification(long storageId)
  {
    IMgram operationMgram = this.buildOperationMgram(1);
    try
    {
      DataOutput os = operationMgram.getPayloadDataOutputStreamHandle();
      os.writeLong(storageId);
    }
    catch (IOException ignored)
    {
      ignored.printStackTrace();
    }
    return operationMgram;
  }

  /**
   * @param storageId The destination's storageId
   */
  public IMgram buildDeliveryFinished(long storageId)
  {
    IMgram operationMgram = this.buildOperationMgram(21);
    try
    {
      DataOutput os = operationMgram.getPayloadDataOutputStreamHandle();
      os.writeLong(storageId);
    }
    catch (IOException ignored)
    {
      ignored.printStackTrace();
    }
    return operationMgram;
  }

  /**
   * @param storageId The destination's storageId.
   */
  public IMgram buildLastMessageNotification(long storageId)
  {
    IMgram operationMgram = this.buildOperationMgram(2);
    try
    {
      DataOutput os = operationMgram.getPayloadDataOutputStreamHandle();
      os.writeLong(storageId);
    }
    catch (IOException ignored)
    {
      ignored.printStackTrace();
    }
    return operationMgram;
  }

  /**
   * @param storageId   The destination's storageId.
   * @param messageMgram The mgram to deliver to the destination.
   */
  public IMgram buildSingleTargetMessage(long storageId, IMgram messageMgram)
  {
    if (debugOn)
      this.debug("building single target op mgram");

    // Determine the storage type.
    int storageType = 3;

    // Build an operation mgram.
    IMgram operationMgram = this.buildOperationMgram(storageType);

    try
    {
      // Write the necessary data into the payload.
      DataOutput os = operationMgram.getPayloadDataOutputStreamHandle();

      // Write the storage id.
      os.writeLong(storageId);

      // Add the mgram to the operation mgram.
      operationMgram.getOperationHandle().addMgram(messageMgram);

      // Set the priority, discardable.
      operationMgram.setPriority(messageMgram.getPriority());
      // The operation copies priority, discardability and TTE from the wrapped mgram, so it is
      // queued and expired like the mgram it carries.
      operationMgram.setDiscardable(messageMgram.isDiscardable());
      operationMgram.setTTE(messageMgram.getTTE());
    }
    catch (IOException ignored)
    {
      ignored.printStackTrace();
    }

    // Return the operation mgram.
    return operationMgram;
  }

  /**
   * @param messageMgram  The mgram to deliver to the destination.
   * @param vComponents A vector of components. vComponents[0] = # of storageIds.
   *                      vComponents[1..n] = storage ids: vComponents[n..length] = the subscription names.
   */
  public IMgram buildLBSTargetMessage(IMgram messageMgram, FastVector vComponents)
  {
    if (debugOn)
      this.debug("building LBS op mgram");
    // Determine the storage type.
    int numStorageIds = ((Integer) vComponents.m_data[0]).intValue();
    // Operation type 13 is used for a single storage id, and 14 for more than one.
    int storageType = (numStorageIds == 1) ? 13 : 14;

    // Build an operation mgram.
    IMgram operationMgram = this.buildOperationMgram(storageType);

    // Get the payload data outputstream
    DataOutput os = operationMgram.getPayloadDataOutputStreamHandle();

    operationMgram.setRouteLimit(messageMgram.getRouteLimit());

    operationMgram.setPriority(messageMgram.getPriority());
    operationMgram.setDiscardable(messageMgram.isDiscardable());
    operationMgram.setTTE(messageMgram.getTTE());

    if (messageMgram.isGuarenteed())
    {
      operationMgram.setGuarenteed(messageMgram.getGuarenteedTrackingNum());
    }

    if (messageMgram.isSecure())
    {
      operationMgram.setMgramSecure(messageMgram.getMessageProtection());
      try
      {
        // The operation inherits the wrapped mgram's protection and public attributes. An invalid
        // combination is turned into an assertion failure.
        operationMgram.setSecurityAttribute(SecurityLogic.AttribsFromPublic((byte) 4, SecurityLogic.getPubAttr(messageMgram.getSecurity())));
      }
      catch (ESecurityInvalidLogistics e2)
      {
        throw new EAssertFailure(e2.getMessage());
      }
    }
    try
    {
      // Payload layout: count n, then n longs, then the subscription count, then the UTF names.
      // vComponents holds [n, ids 1..n, names from n+1].
      os.writeInt(numStorageIds);
      // Write all of the storageIds
      for (int i = 1; i <= numStorageIds; i++)
        os.writeLong(((Long) vComponents.m_data[i]).longValue());

      // Skip the # of storageIds and write all of the subscription names.
      int numSubs = vComponents.m_count - (++numStorageIds);
      // Incrementing numStorageIds turns it into the index of the first name. For example, m_count
      // 6 with n=2 gives 6-3 = 3 names, at indexes 3 to 5.
      os.writeInt(numSubs);
      for (int i = numStorageIds; i < vComponents.m_count; i++)
        os.writeUTF((String) vComponents.m_data[i]);
    }
    catch (IOException ignored)
    {
      ignored.printStackTrace();
    }

    // Add the mgram to the operation mgram.
    operationMgram.getOperationHandle().addMgram(messageMgram);

    // Return the operation mgram.
    return operationMgram;
  }


  /**
   * This method builds a disconnect reply mgram through the broker implementation.
   */
  public IMgram buildDisconnectReply(int channel, boolean enableTimeoutConversion)
  {
    if (brokerCreator != null)
    {
      return brokerCreator.buildDisconnectReply(channel, enableTimeoutConversion);
    }
    throw new EAssertFailure("Cannot create DisconnectReply without broker");
  }

  /**
   * Build a PayloadOnly mgram with an EOF marker
   * <p/>
   */
  public IMgram buildTxnEOFMarker()
  {
    if (brokerCreator != null)
    {
      return brokerCreator.buildTxnEOFMarker();
    }
    throw new EAssertFailure("Cannot create TxnEOFMarker without broker");
  }


  public IMgram buildRemoteRestorePhasesDoneMgram(long xmId)
  {
    IMgram operationMgram = this.buildOperationMgram(20);
    try
    {
      DataOutput os = operationMgram.getPayloadDataOutputStreamHandle();
      os.writeLong(xmId);
    }
    catch (IOException ignored)
    {
      ignored.printStackTrace();
    }
    return operationMgram;
  }

  /**
   * This method creates a resume mgram of the appropriate type.
   */
  public IMgram buildResumeMgram(int channel, byte[] data, int logLevel, boolean privateConnections)
  {
    if (brokerCreator != null)
    {
      return brokerCreator.buildResumeMgram(channel, data, logLevel, privateConnections);
    }
    throw new EAssertFailure("Cannot create Resume without broker");
  }

  /**
   * This method creates a block mgram of the appropriate type.
   */
  public IMgram buildBlockMgram(int channel, byte[] data, int logLevel, boolean privateConnections)
  {
    if (brokerCreator != null)
    {
      return brokerCreator.buildBlockMgram(channel, data, logLevel, privateConnections);
    }
    throw new EAssertFailure("Cannot create Block without broker");
  }

  /**
   * Build an Nack in response to a received mgram.
   */
  public IMgram buildNack(long badStorageId, int badType)
  {
    if (brokerCreator != null)
    {
      return brokerCreator.buildNack(badStorageId, badType);
    }
    throw new EAssertFailure("Cannot create Nack without broker");
  }

  /**
   * Build a route request mgram.
   */
  public IMgram buildRouteRequest(int channel,
                                  int desiredPort,
                                  long clientID,
                                  int desiredChannel,
                                  byte[] password)
  {
    if (brokerCreator != null)
    {
      return brokerCreator.buildRouteRequest(channel, desiredPort, clientID, desiredChannel, password);
    }
    throw new EAssertFailure("Cannot create Route Request without broker");
  }

  /**
   * This method creates an IB convert mgram.
   */
  public IMgram buildIBConvertMgram(long targetXmStorageId, int xmPort)
  {
    if (brokerCreator != null)
    {
      return brokerCreator.buildIBConvertMgram(targetXmStorageId, xmPort);
    }
    throw new EAssertFailure("Cannot create IB Convert without broker");
  }

  /**
   * This method creates a state event mgram.
   */
  public IMgram buildStateEventMgram(IStateEvent evt, boolean setUnnamedReceiverDurableID)
  {
    if (brokerCreator != null)
    {
      return brokerCreator.buildStateEventMgram(evt, setUnnamedReceiverDurableID);
    }
    throw new EAssertFailure("Cannot create StateEvent without broker");
  }

  /*******************************************************************************************/
  /*                      H E L P E R         M E T H O D S                                  */
  /*******************************************************************************************/

  /**
   * This method serves as a map between the type id for the mgram and the typed Payload
   * class that should be instantiated. Version mgrams have no payload and get null; types
   * not known here or to the broker get a DefaultPayload.
   */
  public static Payload getPayloadObject(byte type, Mgram mgr)
  {
    // Declare the payload.
    Payload payload;
    // Types not matched here fall to the broker's mapping, then to DefaultPayload.
    switch (type)
    {
      case 3:
      case 14:
      {
        payload = new AckPayload(mgr);
      }
      break;

      case 6:
      {
        payload = new FlowControlPayload(mgr);
      }
      break;

      case 4:
      {
        // Version mgrams return null directly, skipping the broker and default fallbacks.
        return null;
      }

      case 21:
      {
        payload = new FailoverStatusNotificationPayload(mgr);
      }
      break;

      case -1:
      {
        payload = new ErrorPayload(mgr);
      }
      break;

      case 23:
      {
        payload = new IdrPayload(mgr);
      }
      break;

      case 20:
      {
        payload = new NackPayload(mgr);
      }
      break;

      case 18:
      case 19:
      {
        payload = new QueueFlowControlPayload(mgr);
      }
      break;

      default:
      {
        payload = null;
      }
    }

    // The broker is only asked when the type is not mapped here, so the client's mapping wins for
    // shared types.
    if ((payload == null) && (brokerCreator != null))
    {
      payload = brokerCreator.getPayloadObject(type, mgr);
    }

    if (payload == null)
    {
      // The result is non-null for every type except 4.
      payload = new DefaultPayload(mgr);
    }

    return payload;
  }
}
