/*
 * Holds the variable part of a message. The header carries an optional message ID, the destination
 * and reply addresses, the reply fields, a tracking number, a transaction ID and an operation
 * type. Subject-bearing types then carry a flag byte, a subject, a sideband and a body.
 * readPayload parses these from a stream sized by the owning mgram, while writeMessage,
 * toByteArray and the crypto-part methods serialize them back through a header buffer that
 * buildRawBuffer rebuilds only while rawDirty is set. Setters mark that buffer dirty and first
 * copy any arrays flagged as shared by protect or protectedClone. Encryption makes the payload
 * read-only, and for type 25 the object also serves as the operation handle.
 */
package progress.message.msg.v25;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.util.LinkedList;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SidebandData;
import progress.message.zclient.SubjectUtil;
import progress.message.zclient.prAccessor;

class DefaultPayload extends Payload implements IOperationHandle {
	private static final boolean debugMode = false;

	/**
	 * Fixed per-instance cost added to every memoryLength estimate; the class is looked up once,
	 * cached in cachedClass, and resolved through loadClass.
	 */
	static final int baseMemorySize = MemoryUtil.estimateBaseSize(DefaultPayload.cachedClass == null
			? (DefaultPayload.cachedClass = loadClass("progress.message.msg.v25.DefaultPayload"))
			: DefaultPayload.cachedClass);

	/**
	 * Largest slice writeChunked passes to the stream in one write before flushing; a body shorter
	 * than this goes out in a single write.
	 */
	private static int writeChunkSize = 65536;

	/**
	 * Address format codes: 0 has no address bytes, 2 is a fixed 4-byte address, and 3 is a
	 * variable address led by two length bytes. Format 1, used as a literal in the switches, is
	 * read as a UTF string.
	 */
	private static final int ADDRESS_NONE = 0;

	private static final int ADDRESS_FIXED = 2;

	private static final int ADDRESS_VAR = 3;

	/**
	 * Bits of the flag byte that follows the header for subject-bearing types; the sections they
	 * announce appear on the wire in the order subject, sideband, payload.
	 */
	private static final byte FLAG_SUBJECT = 1;

	private static final byte FLAG_PAYLOAD = 2;

	private static final byte FLAG_SIDEBAND = 4;

	/**
	 * Serialized header plus flags and subject. Only the first rawLength bytes count, and only
	 * while rawDirty is false; readHeader leaves it dirty because a streamed read records only the
	 * byte count.
	 */
	private byte[] rawBuffer = null;

	private int rawLength = 0;

	private boolean rawDirty = true;

	/**
	 * Body bytes; only the first payloadLength of them belong to the message, because
	 * setBytesAndOffset can adopt a larger array.
	 */
	private byte[] payloadData = null;

	private int payloadLength = 0;

	private boolean hasPayloadFlag = false;

	private boolean hasMessageId = false;

	/**
	 * First and second halves of the 16-byte message ID, present on the wire only when the mgram
	 * reports an ID.
	 */
	private long messageIdFirst = 0;

	private long messageIdSecond = 0;

	private boolean hasSidebandFlag = false;

	private byte[] destinationAddress = null;

	private byte[] replyAddress = null;

	/**
	 * Reply address bytes, kept in the layout readAddress produces for replyAddressFormat, so
	 * format 3 arrays start with their two length bytes.
	 */
	private byte[] requestReplyBytes = null;

	/**
	 * Priority and format share one wire byte, with priority in the low nibble and format in the
	 * high nibble. Example: priority 5 and format 3 give 0x35.
	 */
	private int replyPriority;

	private int replyAddressFormat;

	/**
	 * Copied from the mgram by readReplyFields when the mgram is secure; this class never writes
	 * it back.
	 */
	private byte security;

	private String replyToName;

	private String subjectText;

	/**
	 * UTF-encoded subject as read or set; subjectText is decoded from it lazily by getSubject.
	 */
	private byte[] subjectBytes;

	/**
	 * Decides whether subject bytes are counted and written; it can be false while subjectBytes
	 * still holds an earlier value.
	 */
	private boolean hasSubjectFlag = false;

	private int transactionId;

	private long guaranteedTrackingNum;

	/**
	 * Tracks bytes consumed during readPayload; its total is compared with the mgram's message
	 * length to size the sideband and the body.
	 */
	private StreamUtilCounter streamCounter = null;

	private SidebandData sideband;

	/**
	 * Length-prefixed raw sideband, used until parseSideband turns it into the sideband object; at
	 * most one of the two forms is normally held.
	 */
	private byte[] sidebandBytes = null;

	/**
	 * Forces ensureParsed to recompute the memory estimate after raw sideband bytes arrive without
	 * the payload itself becoming dirty.
	 */
	private boolean sidebandBytesStale = false;

	private byte[] encryptedBytes = null;

	/**
	 * Copy-on-write flags, one per group of arrays; while set, the arrays may be shared with
	 * another payload and must be copied before any write.
	 */
	private boolean fieldsProtected = false;

	private boolean sidebandProtected = false;

	private boolean payloadProtected = false;

	/**
	 * Set by markEncrypted; checkReadOnly then rejects changes until clearReadOnly.
	 */
	private boolean readOnly = false;

	private boolean encrypted = false;

	/**
	 * -1 means the memory estimate has not been computed yet.
	 */
	private int cachedMemoryLength = -1;

	/**
	 * Stays -1 until set, or read from the header for type 25.
	 */
	private int operationType = -1;

	/**
	 * Created on the first addMgram, so getMgramList returns null before that.
	 */
	private LinkedList mgramList = null;

	public DefaultPayload(Mgram mgram) {
		super(mgram);
	}

	public Object clone(Mgram mgram) throws CloneNotSupportedException {
		// Deep copy: every array this payload holds is duplicated, so the copy starts with all
		// protection flags cleared and may write its arrays in place.
		DefaultPayload p = (DefaultPayload) super.clone(mgram);

		// A dirty raw buffer is rebuilt on demand anyway, so it is only worth copying while it is
		// current.
		if (!rawDirty) {
			p.rawBuffer = new byte[rawLength];
			System.arraycopy(rawBuffer, 0, p.rawBuffer, 0, rawLength);
		}
		if (sideband != null)
			p.sideband = (SidebandData) sideband.clone();
		if (sidebandBytes != null) {
			p.sidebandBytes = new byte[sidebandBytes.length];
			System.arraycopy(sidebandBytes, 0, p.sidebandBytes, 0,
					sidebandBytes.length);
		}
		if (payloadData != null) {
			// Only payloadLength bytes are copied, so the copy's body array is trimmed to the body
			// length.
			p.payloadData = new byte[payloadLength];
			System.arraycopy(payloadData, 0, p.payloadData, 0, payloadLength);
		}

		p.fieldsProtected = false;
		p.sidebandProtected = false;
		p.payloadProtected = false;

		return p;
	}

	public Object shallowClone(Mgram mgram) throws CloneNotSupportedException {
		// Shares every array with this payload and shallow-clones only the sideband object; unlike
		// protectedClone, no protection flags are set.
		DefaultPayload p = (DefaultPayload) super.clone(mgram);
		if (sideband != null)
			p.sideband = (SidebandData) sideband.shallowClone();
		return p;
	}

	public Object protectedClone(final Mgram mgram)
			throws CloneNotSupportedException {
		// Flags are set on this payload before the clone is taken, so its next write copies the
		// arrays it may share with the clone instead of changing them.
		fieldsProtected = true;
		sidebandProtected = true;
		payloadProtected = true;
		
		return (DefaultPayload) super.clone(mgram);
	}

	protected boolean isDirty() {
		// A parsed sideband can be edited without touching rawDirty, so its own dirty state counts
		// as well.
		if (rawDirty) {
			return true;
		}

		return sideband != null ? sideband.isDirty() : false;
	}

	//Clone On Write
	public void protect() {
		// mark protected
		fieldsProtected = true;
		sidebandProtected = true;
		payloadProtected = true;
	}

	//Clone On Write
	private void copyProtectedFields() {
		// Runs before any header field changes. While the flag is set each array is replaced by a
		// private copy once, and the flag is then cleared so later writes skip the copying.
		if (fieldsProtected) {
			checkReadOnly();

			if (rawBuffer != null) {
				// A dirty raw buffer will be rebuilt into a new array, so only a current one needs
				// copying.
				if (!rawDirty) {
					rawBuffer = copyBytes(rawBuffer);
				}
			}
			if (destinationAddress != null) {
				destinationAddress = copyBytes(destinationAddress);
			}
			if (replyAddress != null) {
				replyAddress = copyBytes(replyAddress);
			}
			if (requestReplyBytes != null) {
				requestReplyBytes = copyBytes(requestReplyBytes);
			}
			if (subjectBytes != null) {
				subjectBytes = copyBytes(subjectBytes);
			}

			fieldsProtected = false;
		}
	}

	//Clone On Write
	private void copyProtectedSideband() {
		if (sidebandProtected) {
			// Unlike the other copy methods, a read-only payload returns here instead of throwing,
			// leaving the flag set, so getSideband still works on an encrypted payload.
			if (readOnly)
				return;

			checkReadOnly();
			if (sideband != null) {
				sideband = (SidebandData) sideband.clone();
			}
			if (sidebandBytes != null) {
				byte[] sba = new byte[sidebandBytes.length];
				System.arraycopy(sidebandBytes, 0, sba, 0, sidebandBytes.length);
				sidebandBytes = sba;
			}
			sidebandProtected = false;
		}
	}
	
	public void checkReadOnly() {
		// Guard called at the start of the mutators; it throws EAssertFailure instead of returning
		// a status.
		if (readOnly) {
			throw new  EAssertFailure("Payload is read only");
		}
	}

	// Clone On Write
	private void copyProtectedPayload() {
		// Covers the body and the encrypted trailer, the two arrays the encryption methods hand on
		// to the protection object.
		if (payloadProtected) {
			checkReadOnly();
			if (payloadData != null) {
				payloadData = copyBytes(payloadData);
			}
			if (encryptedBytes != null) {
				encryptedBytes = copyBytes(encryptedBytes);
			}
			payloadProtected = false;
		}
	}

	private byte[] copyBytes(byte[] src) {
		byte[] target = new byte[src.length];
		System.arraycopy(src, 0, target, 0, target.length);
		return target;
	}

	/**
	 * Reads the message contents from given InputStream
	 * 
	 * @param in
	 *            InputStream to be read.
	 * @param counter
	 *            StreamUtilCounter object to be used instead of default.
	 * @throws IOException
	 * @throws EMgramFormatError
	 */
	protected void readPayload(InputStream in, StreamUtilCounter counter)
			throws IOException, EMgramFormatError {
		// Order matters here: header fields come first, then for subject types the flag byte and
		// the sections it announces, then padding. The mgram's message length bounds whatever
		// remains.
		checkReadOnly();
		// A caller-supplied counter is used as given, so any count it already holds becomes part
		// of the remaining-length arithmetic below.
		streamCounter = counter;
		if (streamCounter == null) {
			// Use a local counter to keep track of # bytes read
			streamCounter = new StreamUtilCounter();
		}

		readHeader(in);
		if (typeHasSubject()) {
			byte flags = streamCounter.readByte(in);
			// rawLength is updated after the flag byte and again after the subject, so the raw
			// section covers the header, the flags and the subject.
			rawLength = streamCounter.getCounter();

			if ((flags & FLAG_SUBJECT) != 0) {
				hasSubjectFlag = true;
				subjectBytes = streamCounter.readUTFString(in);
				subjectText = null;
				rawLength = streamCounter.getCounter();
			}
			if ((flags & FLAG_SIDEBAND) != 0) {
				hasSidebandFlag = true;
				sideband = null;
				int length = streamCounter.readInt(in);
				// The length int has already been consumed, so four bytes are added back to
				// compare against the full prefixed length. Example: with message length 100 and
				// counter 40, available is 64, so a length from 4 to 64 is accepted.
				int available = mgram.getMessageLength() - streamCounter.getCounter() + 4;
				if (length < 4 || length > available) {
					throw new EMgramFormatError("Invalid sideband length: " + length);
				}
				sidebandBytes = new byte[length];
				// Only length - 4 bytes remain to read, and they go in at offset 4. The length is
				// then written into the first four bytes, so the buffer holds a complete
				// length-prefixed sideband for SidebandData.fromByteArray.
				streamCounter.readBytes(in, sidebandBytes, 4, length - 4);
				ArrayUtil.writeInt(sidebandBytes, 0, length);
				// mark as stale - necessary for memoryLength() to get correct
				// value
				sidebandBytesStale = true;
			}
			if ((flags & FLAG_PAYLOAD) != 0) {
				hasPayloadFlag = true;
				// Figure out payload length
				int n = mgram.getMessageLength() - streamCounter.getCounter();
				if (n < 0) {
					throw new EMgramFormatError("Invalid payload length: " + n);
				}
				payloadData = new byte[n];
				payloadLength = n;
				StreamUtil.readBytes(in, payloadData, 0, n);
			}
		} else {
			// A type outside both lists is rejected here with a format error.
			if (!typeAllowsPayload()) {
				throw new EMgramFormatError(prMessageFormat.format(prAccessor
						.getString("STR071"), new Object[] { Byte
						.toString(mgram.getType()) }));
			}

			int n = mgram.getMessageLength() - streamCounter.getCounter();
			// On this path a zero or negative remainder means no body rather than an error.
			if (n > 0) {
				payloadData = new byte[n];
				payloadLength = n;
				streamCounter.readBytes(in, payloadData, 0, n);
				hasPayloadFlag = true;
			} else {
				hasPayloadFlag = false;
			}
		}

		// Skip past any padding
		if (mgram.isSecure()) {
			// Secure messages end with getMessagePad bytes of padding, which are skipped and not
			// stored.
			StreamUtil.skip(in, mgram.getMessagePad());
		}

		mgram.setStatus(3);
	}

	void setRawBuffer(byte[] buf) {
		// Adopts buf as the current header, so buildRawBuffer will not overwrite it; rawLength
		// becomes its full length.
		checkReadOnly();
		rawBuffer = buf;
		rawDirty = false;
		rawLength = buf.length;
	}

	void setSidebandBuffer(byte[] buf) {
		checkReadOnly();
		// An already parsed sideband takes the bytes itself; otherwise they are kept raw and
		// marked stale so the memory estimate is recomputed.
		if (sideband != null) {
			sideband.setSidebandBuffer(buf);
		} else {
			sidebandBytes = buf;
			sidebandBytesStale = true;
		}
	}

	void setEncryptedBuffer(byte[] buf) {
		checkReadOnly();
		encryptedBytes = buf;
	}

	byte[] getEncryptedBuffer() {
		return encryptedBytes;
	}

	private void readHeader(InputStream in) throws IOException, EMgramFormatError {
		// Each field is present only when the mgram's flags say so, and they are read in the order
		// writeRawBuffer and writeRawTo write them.
		rawDirty = true; // We don't build up a raw buffer here

		if (mgram.hasID()) {
			messageIdFirst = streamCounter.readLong(in);
			messageIdSecond = streamCounter.readLong(in);
			hasMessageId = true;
		}
		destinationAddress = readAddress(in, mgram.getDestinationAddressFormat());
		// The reply address is read with format 0, so readAddress returns null here and consumes
		// nothing.
		replyAddress = readAddress(in, ADDRESS_NONE);
		readReplyFields(in);

		if (mgram.isGuarenteed()) {
			guaranteedTrackingNum = streamCounter.read6ByteLong(in);
		}
		if (mgram.hasTxn()) {
			transactionId = streamCounter.readInt(in);
		}
		if (mgram.getType() == 25) {
			operationType = streamCounter.readInt(in);
		}

		rawLength = streamCounter.getCounter();
	}

	private byte[] readAddress(InputStream in, int flags)
			throws IOException, EMgramFormatError {
		byte[] buffer = null;

		// Returns null for format 0; any code above 3 is a format error.
		switch (flags) {
		case ADDRESS_NONE:
			break;

		case 1:
			buffer = streamCounter.readUTFString(in);
			break;

		case ADDRESS_FIXED:
			buffer = new byte[4];
			streamCounter.readBytes(in, buffer, 0, 4);
			break;

		case ADDRESS_VAR:
			byte b1 = streamCounter.readByte(in);
			byte b2 = streamCounter.readByte(in);

			// The two length bytes are kept at the front of the buffer so that addressLength and
			// writeAddress can recover the length later. Example: bytes 0x00 and 0x03 give 3 << 2
			// = 12 data bytes and a 14-byte buffer.
			int len = (((int) b1) & 0xff) << 10 | (((int) b2) & 0xff) << 2;
			// A zero length still yields a two-byte buffer holding only the length bytes.
			buffer = new byte[len + 2];
			streamCounter.readBytes(in, buffer, 2, len);
			buffer[0] = b1;
			buffer[1] = b2;
			break;

		default:
			throw new EMgramFormatError(prMessageFormat.format(prAccessor
					.getString("STR079"), new Object[] { Integer
					.toString(flags) }));
		}

		return buffer;
	}

	private int addressLength(byte[] addryBytes, int formatFlag) {
		// Mirrors readAddress: formats 1 and 2 count the whole array, and format 3 decodes the
		// leading bytes and adds 2. Format 0 or any other code adds nothing and never touches the
		// array, so it may be null.
		int length = 0;
		switch (formatFlag) {
		case 1:
        case ADDRESS_FIXED:
			length += addryBytes.length;
			break;

		case ADDRESS_VAR:
			length = (((int) addryBytes[0]) & 0xff) << 10
					| (((int) addryBytes[1]) & 0xff) << 2;
			length += 2;
			break;
		}
		return length;
	}

	private int writeAddress(byte[] buffer, int offset, byte[] addryBytes,
			int formatFlag) {
		// Returns the count of bytes copied so callers can advance their index; for format 3 only
		// the decoded length plus two are copied, even if the array is longer.
		int start = offset;

		switch (formatFlag) {
		case 1:
        case ADDRESS_FIXED:
			System.arraycopy(addryBytes, 0, buffer, offset, addryBytes.length);
			offset += addryBytes.length;
			break;

		case ADDRESS_VAR:
			int n = (((int) addryBytes[0]) & 0xff) << 10
					| (((int) addryBytes[1]) & 0xff) << 2;
			n += 2;

			System.arraycopy(addryBytes, 0, buffer, offset, n);
			offset += n;
			break;
		}

		return offset - start;
	}

	private void writeAddressTo(OutputStream out, byte[] addryBytes, int formatFlag)
			throws IOException {
		// Stream counterpart of writeAddress with the same per-format byte counts.
		switch (formatFlag) {
		case 1:
        case ADDRESS_FIXED:
			out.write(addryBytes, 0, addryBytes.length);
			break;

		case ADDRESS_VAR:
			int n = (((int) addryBytes[0]) & 0xff) << 10
					| (((int) addryBytes[1]) & 0xff) << 2;
			n += 2;

			out.write(addryBytes, 0, n);
			break;
		}
	}

	private void readReplyFields(InputStream in) throws IOException, EMgramFormatError {
		// Field type 0 carries nothing, and type 3 only takes the security value from the mgram.
		// Type 2 adds a flag byte, the reply address and, except for types 0, 4 and 7, a UTF
		// reply-to name; any other field type is a format error.
		switch (mgram.getRequestReplyFieldType()) {
		case 0:
			break;

		case 2:
			// priority and reply-to format flags
			byte flags = streamCounter.readByte(in);
			// Splits the shared byte. Example: 0x35 gives priority 5 and format 3.
			replyPriority = flags & 0x0f;
			replyAddressFormat = (flags & 0xf0) >>> 4;
			requestReplyBytes = readAddress(in, replyAddressFormat);

			byte msgType = mgram.getType();
			if (!(msgType == 0 || msgType == 7 || msgType == 4)) {
				byte[] replyToNameBytes = streamCounter.readUTFString(in);
				replyToName = StringUtil.UTFToString(replyToNameBytes, 0);
			}

			if (mgram.isSecure()) {
				security = mgram.getSecurity();
			}
			break;

		case 3:
			if (mgram.isSecure()) {
				security = mgram.getSecurity();
			}
			break;

		default:
			throw new EMgramFormatError(prMessageFormat.format(prAccessor
					.getString("STR067"), new Object[] { Integer
					.toString(mgram.getRequestReplyFieldType()) }));
		}
	}

	private int replyFieldsLength() {
		// Must count exactly what writeReplyFields writes, because buildRawBuffer sizes rawBuffer
		// from it. Example: field type 2 with a format 3 address of 12 data bytes adds 1 + 14 plus
		// the encoded name.
		int length = 0;

		switch (mgram.getRequestReplyFieldType()) {
		case 0:
			break;

		case 2:
			byte flags = (byte) ((byte) (replyPriority & 0x0f)
					| (byte) ((replyAddressFormat & 0x0f) << 4));
			length += 1;
			length += addressLength(requestReplyBytes, replyAddressFormat);

			byte msgType = mgram.getType();
			if (!(msgType == 0 || msgType == 7 || msgType == 4)) {
				try {
					byte[] stringBytes = StringUtil.stringToUTF(replyToName);
					length += stringBytes.length;
				} catch (UTFDataFormatException e) {
				}
			}
			break;

		case 3:
			break;
		}
		return length;
	}

	private int writeReplyFields(byte[] buffer, int offset) {
		// Returns the bytes written so writeRawBuffer can advance; a name that fails to encode is
		// left out.
		int start = offset;

		switch (mgram.getRequestReplyFieldType()) {
		case 0:
			break;

		case 2:
			byte flags = (byte) ((byte) (replyPriority & 0x0f) | (byte) ((replyAddressFormat & 0x0f) << 4));
			buffer[offset] = (byte) (flags & 0xff);
			offset++;

			offset += writeAddress(buffer, offset, requestReplyBytes,
					replyAddressFormat);

			byte msgType = mgram.getType();
			if (!(msgType == 0 || msgType == 7 || msgType == 4)) {
				try {
					byte[] stringBytes = StringUtil.stringToUTF(replyToName);
					System.arraycopy(stringBytes, 0, buffer, offset,
							stringBytes.length);
					offset += stringBytes.length;
				} catch (UTFDataFormatException e) {
				}
			}
			break;

		case 3:
			break;
		}

		return offset - start;
	}

	private void writeReplyFieldsTo(OutputStream out) throws IOException {
		// Stream counterpart of writeReplyFields. Here an encoding failure is thrown, since
		// UTFDataFormatException is an IOException.
		switch (mgram.getRequestReplyFieldType()) {
		case 0:
			break;

		case 2:
			byte flags = (byte) ((byte) ((byte) (replyPriority & 0x0f) | (byte) (((replyAddressFormat) & 0x0f) << 4)));
			out.write(flags);
			writeAddressTo(out, requestReplyBytes, replyAddressFormat);

			byte msgType = mgram.getType();
			if (!(msgType == 0 || msgType == 7 || msgType == 4)) {
				byte[] stringBytes = StringUtil.stringToUTF(replyToName);
				out.write(stringBytes);
			}
			break;

		case 3:
			break;
		}
	}

	boolean hasOperationHandle() {
		// True once readHeader has read an ID; clearState resets it.
		return hasMessageId;
	}

	/**
	 * Return the 16-byte message handle built from the message ID
	 * 
	 * @return 16 bytes of message handle
	 */
	byte[] getRawBytes() {
		// A new array on each call, with the first long at offset 0 and the second at offset 8, so
		// changing it does not affect this payload.
		byte[] op = new byte[16];
		ArrayUtil.writeLong(op, 0, messageIdFirst);
		ArrayUtil.writeLong(op, 8, messageIdSecond);
		return op;
	}

	/**
	 * Override the default operation handle for this message. 
	 * 
	 * @param op non-null 16 byte array representing operation handle
	 */
	void setRawBytes(byte[] op) {
		checkReadOnly();
		markDirty();
		copyProtectedFields();
		// Reads two longs at offsets 0 and 8, so op needs at least 16 bytes.
		messageIdFirst = ArrayUtil.readLong(op, 0);
		messageIdSecond = ArrayUtil.readLong(op, 8);
	}

	/**
	 * Whether this message is encrypted.
	 * 
	 * @return true if this message is encrypted
	 */
	public boolean isEncrypted() {
		return encrypted;
	}

	void markEncrypted() {
		// Freezes the payload and its parsed sideband before flagging it as encrypted.
		readOnly = true;
		if (sideband != null) {
			sideband.setReadOnly();
		}
		encrypted = true;
	}

	void unmarkEncrypted() {
		/* Set to false. Do not set sideband readOnly false. */
		encrypted = false;

	}

	void clearReadOnly() {
		// Lifts read-only at both levels; encryptMessage calls it first so that the copy-on-write
		// steps, which check read-only, can run.
		readOnly = false;
		if (sideband != null) {
			sideband.disableReadOnly();
		}
	}

	/**
	 * Set integer value for this message. The interpretation of the integer
	 * value depends on the Message-Type. This value is used to store the
	 * transaction ID in a message.
	 * 
	 * @param intval
	 *            int value for this message
	 */
	void setIntValue(int intval) {
		checkReadOnly();
		// Pattern shared by the header setters: mark the raw buffer dirty, take private copies of
		// any shared arrays, then assign. The rebuild happens lazily on the next buildRawBuffer.
		markDirty();
		copyProtectedFields();
		transactionId = intval;
	}

	void resetState() {
		// Clears the transaction ID through setIntValue, so it throws on a read-only payload.
		setIntValue(0);
	}

	/**
	 * Returns int value in this message. The interpretation of the integer
	 * value depends on the Message-Type. This value is used to retrieve the
	 * transaction ID from a message.
	 * 
	 * @return int value
	 */
	int getIntValue() {
		return transactionId;
	}

	private void markDirty() {
		// Dirtiness is only recorded here; the buffer is rebuilt later by buildRawBuffer.
		checkReadOnly();
		rawDirty = true;
	}

	/**
	 * Reset operation handle state.
	 */
	void clearState() {
		checkReadOnly();

		// Marks dirty and copies only when something actually changes, so clearing an empty ID
		// keeps a current raw buffer.
		if (messageIdFirst != 0 || messageIdSecond != 0 || hasMessageId) {
			markDirty();
			copyProtectedFields();
		}
		messageIdFirst = 0;
		messageIdSecond = 0;
		hasMessageId = false;
	}

	void flushState() {
		checkReadOnly();
		// Same change check as clearState, applied to the destination and reply address fields.
		if (replyAddressFormat != 0 || destinationAddress != null || requestReplyBytes != null) {
			markDirty();
			copyProtectedFields();
		}

		replyAddressFormat = 0;
		requestReplyBytes = null;
		destinationAddress = null;
	}

	/**
	 * Returns the raw header buffer, building it first if needed
	 * 
	 * @return raw header buffer
	 */
	byte[] getByteArrayA() {
		// Building first ensures the returned array matches the current fields unless the payload
		// is encrypted.
		buildRawBuffer();
		return rawBuffer;
	}

	public void setGuarenteed(long trackingNum) {
		checkReadOnly();
		markDirty();
		copyProtectedFields();
		guaranteedTrackingNum = trackingNum;
	}

	/**
	 * Set string-bytes and string value for this message. The string value
	 * should be the string from which the string-bytes were derived.
	 * 
	 * @param strBytes
	 *            byte[] to store in Mgram
	 * @param str
	 *            String to store in Mgram
	 */
	void setStringBytes(byte[] strBytes, String str) {
		// Forces variable format, so strBytes must begin with the two length bytes that
		// addressLength decodes.
		checkReadOnly();
		markDirty();
		copyProtectedFields();
		requestReplyBytes = strBytes;
		replyToName = str;
		replyAddressFormat = ADDRESS_VAR;
	}

	void setStringValue(String str) {
		checkReadOnly();
		// Marks dirty only on a real change, including a change to or from null.
		if (str != null) {
			if (!str.equals(replyToName)) {
				markDirty();
				copyProtectedFields();
			}
		} else {
			if (replyToName != null) {
				markDirty();
				copyProtectedFields();
			}
		}
		replyToName = str;
	}

	/**
	 * Returns string-bytes in this message.
	 * 
	 * @return byte[] string bytes
	 */
	byte[] getReplyToAddress() {
		return requestReplyBytes;
	}

	int getReplyToAddressFormat() {
		return replyAddressFormat;
	}

	void setReplyToAddressFormat(int val) {
		checkReadOnly();
		// An unchanged format leaves a current raw buffer alone.
		if (replyAddressFormat != val) {
			replyAddressFormat = val;
			markDirty();
			copyProtectedFields();
		}
	}

	String getReplyToAddressString() {
		checkReadOnly();
		return replyToName;
	}

	/**
	 * Set destination string-bytes for message.
	 * 
	 * @param b
	 *            byte[] to store in Mgram
	 */
	void setDestinationAddress(byte[] b) {
		checkReadOnly();
		markDirty();
		copyProtectedFields();
		destinationAddress = b;
	}

	/**
	 * Returns destination string-bytes in this message.
	 * 
	 * @return byte[] string bytes
	 */
	byte[] getDestinationAddress() {
		return destinationAddress;
	}

	/**
	 * Determines whether the destination address holds at least four bytes.
	 * 
	 * @return boolean value for flag
	 */
	boolean hasDestinationAddress() {
		// Any array shorter than four bytes counts as no address.
		return destinationAddress != null
				&& destinationAddress.length >= 4;
	}

	protected byte[] toByteArray() {
		// ensureParsed runs first so rawBuffer and rawLength are current before the total is
		// sized. The bytes are concatenated as header, sideband and body; no padding or encrypted
		// trailer is added.
		this.ensureParsed();
		int len = 0;
		len += rawLength;

		if (hasSidebandFlag) {
			if (sideband != null) {
				len += getSideband().getSerializedLength();
			} else {
				len += sidebandBytes.length;
			}
		}
		if (getBody() != null) {
			len += getBodyLength();
		}

		byte[] bb = new byte[len];
		int targetOffset = 0;
		if (rawBuffer != null) {
			System.arraycopy(rawBuffer, 0, bb, targetOffset, rawLength);
			targetOffset += rawLength;
		}

		if (hasSidebandFlag) {
			byte[] sb;
			int slen;
			if (sideband != null) {
				sb = sideband.getRawSidebandBuffer();
				slen = sideband.getSerializedLength();
			} else {
				sb = sidebandBytes;
				slen = sidebandBytes.length;
			}
			System.arraycopy(sb, 0, bb, targetOffset, slen);
			targetOffset += slen;
		}
		if (hasPayloadFlag) {
			System.arraycopy(payloadData, 0, bb, targetOffset, payloadLength);
			targetOffset += payloadLength;
		}
		return bb;
	}

	void syncSideband() {
		// Only a parsed sideband that is dirty is synced. On a writable payload it is first copied
		// if it is still shared.
		if (hasSidebandFlag && sideband != null && sideband.isDirty()) {
			if (!readOnly) {
				copyProtectedSideband();
			}
			if (sideband != null) {
				sideband.sync();
			}
		}
	}

	byte[] getSidebandBuffer() {
		// Returns the parsed sideband's buffer when one exists, otherwise the raw bytes, which may
		// be null.
		return sideband != null ? sideband.getRawSidebandBuffer() : sidebandBytes;
	}

	byte[] getBody() {
		return payloadData;
	}

	private void buildRawBuffer() {
		// An encrypted payload keeps whatever rawBuffer it had. Otherwise the length is computed
		// first, and writeRawBuffer must fill exactly that many bytes.
		if (rawDirty && !isEncrypted()) {
			checkReadOnly();
			copyProtectedFields();

			rawLength = computeRawLength();
			rawBuffer = new byte[rawLength];

			writeRawBuffer(rawBuffer);

			rawDirty = false;
		}
	}

	private int computeRawLength() {
		// When the buffer is current or the payload is encrypted, the stored array length is
		// returned without recomputing.
		if (!rawDirty || isEncrypted()) {
			return rawBuffer.length;
		}
		// Example: an ID, a format 2 destination, reply field type 0, guaranteed with a
		// transaction, and type 2 with a 7-byte subject give 16 + 4 + 6 + 4 + 1 + 7 = 38.
		int len = 0;

		/* Add size of message ID */
		if (mgram.hasID()) {
			len += 16;
		}

		/* Calculate length of Mgram Routing info */
		len += addressLength(destinationAddress, mgram.getDestinationAddressFormat());
		len += addressLength(replyAddress, ADDRESS_NONE);
		len += replyFieldsLength();

		/* Calculate length of Guaranteed Tracking # if necessary */
		if (mgram.isGuarenteed()) {
			len += 6;
		}
		if (mgram.hasTxn()) {
			len += 4;
		}

		/* Calculate length of flags and subject if necessary */
		if (typeHasSubject()) {
			// 1 byte of flags
			len += 1;

			// Has subject?
			if (isSecured()) {
				len += subjectBytes.length;
			}
		}

		/* Calculate length of operation type if necessary */
		if (mgram.getType() == 25) {
			len += 4;
		}

		return len;
	}

	private void writeRawBuffer(byte[] rawBuf) {
		// Writes in the order readHeader and readPayload read: ID, addresses, reply fields,
		// tracking number, transaction, operation type, then flags and subject.
		int idx = 0;

		/* Add message ID */
		if (mgram.hasID()) {
			ArrayUtil.writeLong(rawBuf, idx, messageIdFirst);
			idx += 8;
			ArrayUtil.writeLong(rawBuf, idx, messageIdSecond);
			idx += 8;
		}

		/* Add Mgram Routing info */
		idx += writeAddress(rawBuf, idx, destinationAddress, mgram
				.getDestinationAddressFormat());
		idx += writeAddress(rawBuf, idx, replyAddress, ADDRESS_NONE);
		idx += writeReplyFields(rawBuf, idx);

		/* Add Guaranteed Tracking # value if necessary */
		if (mgram.isGuarenteed()) {
			ArrayUtil.write6ByteLong(rawBuf, idx, guaranteedTrackingNum);
			idx += 6;
		}
		if (mgram.hasTxn()) {
			ArrayUtil.writeInt(rawBuf, idx, transactionId);
			idx += 4;
		}

		/* Add type of operation if necessary */
		if (mgram.getType() == 25) {
			ArrayUtil.writeInt(rawBuf, idx, operationType);
			idx += 4;
		}

		/* Add flags and subject if necessary */
		if (typeHasSubject()) {
			byte flags = 0;
			if (isSecured()) {
				flags |= FLAG_SUBJECT;
			}
			if (hasSidebandFlag) {
				flags |= FLAG_SIDEBAND;
			}
			if (hasPayloadFlag) {
				flags |= FLAG_PAYLOAD;
			}
			rawBuf[idx] = flags;
			idx += 1;

			if (isSecured()) {
				System.arraycopy(subjectBytes, 0, rawBuf, idx,
						subjectBytes.length);
			}
		}
	}

	private void writeRawTo(OutputStream out) throws IOException {
		// A stale buffer is streamed field by field without building rawBuffer; a current or
		// encrypted one is written as stored.
		if (rawDirty && !isEncrypted()) {
			/* Add message ID */
			if (mgram.hasID()) {
				StreamUtil.writeLong(messageIdFirst, out);
				StreamUtil.writeLong(messageIdSecond, out);
			}

			/* Add Mgram Routing info */
			writeAddressTo(out, destinationAddress, mgram.getDestinationAddressFormat());
			writeAddressTo(out, replyAddress, ADDRESS_NONE);
			writeReplyFieldsTo(out);

			/* Add Guaranteed Tracking # value if necessary */
			if (mgram.isGuarenteed()) {
				StreamUtil.write6ByteLong(guaranteedTrackingNum, out);
			}
			if (mgram.hasTxn()) {
				StreamUtil.writeInt(transactionId, out);
			}

			if (mgram.getType() == 25) {
				StreamUtil.writeInt(operationType, out);
			}

			/* Add flags and subject if necessary */
			if (typeHasSubject()) {
				int flags = 0;
				if (isSecured()) {
					flags |= FLAG_SUBJECT;
				}
				if (hasSidebandFlag) {
					flags |= FLAG_SIDEBAND;
				}
				if (hasPayloadFlag) {
					flags |= FLAG_PAYLOAD;
				}
				// OutputStream.write(int) writes only the low byte, which holds all three flag
				// bits.
				out.write(flags);

				if (isSecured()) {
					out.write(subjectBytes);
				}
			}
		} else {
			out.write(rawBuffer, 0, rawLength);
		}
	}

	protected void writeTo(OutputStream out) throws IOException {
		writeMessage(out);
	}

	// serialize this mgram to the outputStream in the correct format for network
	// transmission
	protected void writeMessage(OutputStream out) throws IOException {
		// The wire order is header, then sideband for subject types only, then body, then padding
		// or the encrypted trailer for secure messages.
		writeRawTo(out);
		if (typeHasSubject() && hasSidebandFlag) {
			if (sideband != null) {
				sideband.writeToStream(out);
			} else {
				out.write(sidebandBytes);
			}
		}

		/* Add payload if necessary */
		if ((typeHasSubject() || typeAllowsPayload()) && hasPayloadFlag) {
			writeChunked(out, payloadData, 0, payloadLength, writeChunkSize);
		}

		/* Add cipher padding for secured messages */
		if (mgram.isSecure()) {
			// Plaintext secure messages get getMessagePad zero bytes, except on an
			// ISecureOutputStream whose protection reports false from its cipher-suite check.
			// doFinal is then called on any secure stream.
			if (!isEncrypted()) {
				boolean addPadding = true;
				ISecureOutputStream secureStream = null;
				
				if (out instanceof ISecureOutputStream) {
					secureStream = (ISecureOutputStream) out;
					if (!secureStream.getMessageProtection()
							.isSonicCipherSuite()) {
						addPadding = false;
					}
				}

				if (addPadding) {
					// Write padding for block ciphers
					byte[] padBuf = new byte[mgram.getMessagePad()];
					out.write(padBuf);
				}

				// Flush cipher explicitly
				if (secureStream != null) {
					secureStream.doFinal();
				}
			} else if (encryptedBytes != null) {
				// An encrypted payload appends its stored encrypted bytes instead of padding.
				out.write(encryptedBytes);
			}
		}
	}

	private boolean typeHasSubject() {
		boolean result = false;

		// Types 2, 11, 12, 13, 25, 30 and 31 carry the flag byte that gates the subject, sideband
		// and body.
		switch (mgram.getType()) {
		case 2:
		case 11:
		case 12:
		case 13:
		case 25:
		case 30:
		case 31:
            result = true;
			break;
		}

		return result;
	}

	private boolean typeAllowsPayload() {
		boolean result = false;

		// Types without a flag byte that may still carry a body taking up all remaining bytes.
		switch (mgram.getType()) {
		case -2:
		case -1:
		case 0:
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 14:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 26:
			result = true;
			break;
		}

		return result;
	}

	private void writeChunked(OutputStream out, byte[] bytes, int offset,
			int length, int chunkSize) throws IOException {
		// Example: a length of 150000 with chunk 65536 gives two full chunks, each followed by a
		// flush, then a tail of 18928 bytes at offset + 131072.
		int tail = length % chunkSize;
		int numChunks = length / chunkSize;
		if (numChunks == 0) {
			out.write(bytes, offset, length);
		} else {
			int curOffset = offset;
			for (int i = 0; i < numChunks; i++) {
				out.write(bytes, curOffset, chunkSize);
				curOffset += chunkSize;
				out.flush();
			}
			if (tail != 0) {
				out.write(bytes, length - tail + offset, tail);
			}
		}
	}

	int getReplyPriority() {
		return replyPriority;
	}

	/**
	 * Sets the reply priority
	 */
	void setReplyPriority(int val) {
		checkReadOnly();
		// Only the low four bits survive serialization. Example: 18 is stored, but it is written
		// as 2.
		if (val != replyPriority) {
			replyPriority = val;
			markDirty();
			copyProtectedFields();
		}
	}

	/**
	 * Is subject on message?
	 * 
	 * @return true if subject exists in this message
	 */
	boolean isSecured() {
		// Returns the subject flag, which decides whether subject bytes are counted and written.
		return hasSubjectFlag;
	}

	SidebandData getSideband() {
		// Gives this payload its own sideband before the caller can change it; on a read-only
		// payload the shared object stays in place.
		copyProtectedSideband();

		// Need to parse Sideband so that this mGram will use a NEW SidebandData object. 
		parseSideband();
		return sideband;
	}

	/**
	 * Is sideband data included as part of mGram data?
	 * 
	 * @return true if sideband is included
	 */
	boolean isCompressed() {
		// Returns the sideband presence flag.
		return hasSidebandFlag;
	}

	/**
	 * Initialize sideband caching. If there are existing sideband bytes then
	 * parse those bytes
	 */
	void resetCache() {
		// With no sideband in either form, the payload gets an empty SidebandData and the flag;
		// otherwise any raw bytes are parsed. The new object belongs only to this payload, so it
		// is unprotected.
		if (sideband == null && sidebandBytes == null) {
			checkReadOnly();
			hasSidebandFlag = true;
			sideband = new SidebandData();
			sidebandProtected = false;
		} else {
			parseSideband();
		}
	}

	private void parseSideband() {
		// Check if sideband bytes need to be parsed yet
		if (sidebandBytes != null) {
			sideband = new SidebandData();
			sideband.fromByteArray(sidebandBytes, 0);
			sidebandBytes = null;
			sidebandProtected = false;
			sidebandBytesStale = false;
		}
	}

	/**
	 * Get subject text.
	 * 
	 * @return subject text
	 */
	String getSubject() {
		// Need to delay reading subject string until requested
		if (subjectText == null && subjectBytes != null) {
			try {
				subjectText = StringUtil.UTFToString(subjectBytes, 0);
			} catch (UTFDataFormatException e) {
				e.printStackTrace();
			}
		}
		return subjectText;
	}

	/**
	 * Set subject given string.
	 * 
	 * @param str
	 *            String to store in mgram
	 */
	void setSubject(String str) {
		checkReadOnly();
		// A non-null string sets the flag and re-encodes only when the text differs from the
		// cached text. Null clears the flag but keeps the old bytes, which are then neither
		// counted nor written.
		if (str != null) {
			markDirty();
			copyProtectedFields();

			hasSubjectFlag = true;
			if (str != null && str.equals(subjectText)) {
				// Don't set subject if it hasn't changed
				return;
			}
			subjectText = str;

            try {
                subjectBytes = StringUtil.stringToUTF(str);
            } catch (UTFDataFormatException e) {
                // An encoding failure surfaces as EAssertFailure rather than a checked exception.
                throw new EAssertFailure("UTF Format Exception in given subject");
            }
		} else {
			markDirty();
			copyProtectedFields();
			hasSubjectFlag = false;
		}
	}

	public long getGuarenteedTrackingNum() {
		return guaranteedTrackingNum;
	}

	boolean hasBody() {
		return hasPayloadFlag;
	}

	/**
	 * Use this method to set the payload directly.
	 */
	void setBytesAndOffset(byte[] bytes, int offset) {
		checkReadOnly();
		markDirty();
		// The offset argument serves as the body length: a null array or a length of zero or less
		// clears the body. The array is adopted as given, so it is marked unprotected.
		if (bytes != null && offset > 0) {
			payloadData = bytes;
			payloadLength = offset;
			hasPayloadFlag = true;
			payloadProtected = false;
		} else {
			hasPayloadFlag = false;
			payloadData = null;
			payloadLength = 0;
			payloadProtected = false;
		}
	}

	int getBodyLength() {
		return payloadLength;
	}

	int getRawLength() {
		// Building first ensures the length matches the current fields.
		buildRawBuffer();
		return rawLength;
	}

	/**
	 * Sets the sideband data.
	 */
	void setSidebandData(SidebandData sideband) {
		checkReadOnly();
		// A null argument clears the flag but keeps any existing sideband object or bytes.
		if (sideband != null) {
			this.sideband = sideband;
			sidebandBytes = null;
			sidebandBytesStale = false;
			hasSidebandFlag = true;
			sidebandProtected = false;
		} else {
			hasSidebandFlag = false;
		}
	}

	public int length() {
		// The total serialized size without padding: sideband, header and body. Example: a 38-byte
		// header, a 20-byte sideband and a 100-byte body give 158.
		syncSideband();
		buildRawBuffer();

		int len = 0;

		if (hasSidebandFlag) {
			len += sideband != null ? sideband.getSerializedLength()
					: sidebandBytes.length;
		}
		len += rawLength;
		if (hasPayloadFlag) {
			len += payloadLength;
		}

		return len;
	}

	static Class cachedClass;

	protected int memoryLength() {
		// The estimate is refreshed by ensureParsed whenever the fields or sideband have changed
		// since it was last computed.
		ensureParsed();
        return cachedMemoryLength;
	}

	protected void ensureParsed() {
		// The need to recompute is decided before syncSideband and buildRawBuffer run, because
		// they clear the dirty state that triggered it.
		boolean calculate = cachedMemoryLength == -1 || sidebandBytesStale || isDirty();

		syncSideband();
		buildRawBuffer();

		if (calculate) {
			// Sums the array lengths held, and counts replyToName in characters rather than bytes.
			cachedMemoryLength = baseMemorySize +
			// base
					(payloadData == null ? 0 : payloadData.length) +
					(rawBuffer == null ? 0 : rawBuffer.length) +
					(sideband == null ? 0 : sideband.memoryLength()) +
					(sidebandBytes == null ? 0 : sidebandBytes.length) +
					(destinationAddress == null ? 0 : destinationAddress.length)
					+ (encryptedBytes == null ? 0 : encryptedBytes.length)
					+ (requestReplyBytes == null ? 0 : requestReplyBytes.length)
					+ (replyToName == null ? 0 : replyToName.length())
					+ (replyAddress == null ? 0 : replyAddress.length)
					+ (subjectBytes == null ? 0 : subjectBytes.length);
		}
	}

	/**
	 * Encrypt mgram individually with a given message key
	 * 
	 * Set mgram read only and return array of encrypted bytes.
	 */
	public byte[] encryptMessageWithMessageKey(IMessageProtection iProtection)
			throws ESecurityGeneralException {
		// Setup appropriate fields
		checkReadOnly();
		// Private copies are taken before the parts reach the protection object, so a payload
		// sharing these arrays is not affected.
		copyProtectedFields();
		copyProtectedSideband();
		copyProtectedPayload();

		ensureParsed();

		// Copy session key to passed reference
		int mkLen = mgram.getMessageKey().length;
		// The key is copied so the protection object never receives the mgram's own array.
		byte[] messageKey = new byte[mkLen];
		System.arraycopy(mgram.getMessageKey(), 0, messageKey, 0, mkLen);

		// Padding is computed before encryption; markEncrypted afterwards freezes the payload.
		CryptoInfoLinkedList parts = getPaddedCryptoParts(iProtection);

		// Encrypt payload
		encryptedBytes = iProtection.encrypt(messageKey, parts);

		// Mark mgram read only
		markEncrypted();

		return encryptedBytes;
	}

	/**
	 * Decrypt an encrypted message in place
	 * 
	 * Makes modifications to raw payload.
	 */
	void encryptMessage(IMessageProtection iProtection)
			throws ESecurityGeneralException {
		// Does nothing unless the payload is encrypted. Read-only is lifted first so the copy
		// steps can run; the trailer is then dropped and the encrypted flag cleared.
		if (!isEncrypted()) {
			return;
		}

		// Setup appropriate fields
		clearReadOnly();
		copyProtectedFields();
		copyProtectedSideband();
		copyProtectedPayload();

		ensureParsed();

		// Copy session key to passed reference
		int mkLen = mgram.getMessageKey().length;
		byte[] messageKey = new byte[mkLen];
		System.arraycopy(mgram.getMessageKey(), 0, messageKey, 0, mkLen);

		CryptoInfoLinkedList parts = getPaddedCryptoParts(iProtection);

		// Decrypt payload
		iProtection.decrypt(messageKey, parts);

		encryptedBytes = null;

		unmarkEncrypted();
	}

	CryptoInfoLinkedList getCryptoInfoList() {
		// Unpadded list of the header, then the sideband and body when present.
		ensureParsed();
		parseSideband();

		// Fill CryptoInfoList with byte arrays for crypto-ing
		CryptoInfoLinkedList parts = new CryptoInfoLinkedList();
		parts.addLast(new CryptoInfo(rawBuffer, 0, rawLength));
		byte[] sideb = getSidebandBuffer();
		if (sideb != null) {
			parts.addLast(new CryptoInfo(sideb, 0, sideband
					.getSerializedLength()));
		}
		if (payloadData != null) {
			parts.addLast(new CryptoInfo(payloadData, 0, payloadLength));
		}

		return parts;
	}

	CryptoInfoLinkedList getPaddedCryptoParts(IMessageProtection iProtection) {
		ensureParsed();
		parseSideband();

		// Calculate message pad size
		mgram.recalculatePad(iProtection);

		int pad = mgram.getMessagePad();
		CryptoInfoLinkedList parts = new CryptoInfoLinkedList();

		// Add data from mgram that requires encryption
		if (rawLength > 0) {
			parts.addLast(new CryptoInfo(rawBuffer, 0, rawLength));
		}

		byte[] sideb = getSidebandBuffer();
		if (sideb != null) {
			parts.addLast(new CryptoInfo(sideb, 0, sideband
					.getSerializedLength()));
		}
		// payload will be used if non-null
		if (payloadData != null) {
			parts.addLast(new CryptoInfo(payloadData, 0, payloadLength));
		}

		// Pad last part (payload, sideband or raw)
		if (!isEncrypted()) {
			parts.getLast().setPad(pad);
		} else {
			// append the encrypted bytes, if any
			if (encryptedBytes != null) {
				parts.addLast(new CryptoInfo(encryptedBytes, 0,
						encryptedBytes.length));
			}
			// do not set a pad !
			parts.getLast().setPad(0);
		}

		return parts;
	}

	/**
	 * Dumps out raw contents of mgram.
	 */
	protected void dump() {
		PrintStream log = SessionConfig.getLog();
		// Holds the log lock so the lines of one dump are not interleaved with other output.
		synchronized (log) {
			dumpMessageId();
			dumpDestination();
			dumpReplyFormat();
			dumpReplyPriority();
			dumpReplyAddress();
			dumpGuaranteed();
			printMgramTransactionID();

			if (isSecured()) {
				log.println("Subject: " + getSubject());
			}
		}
	}

	private void dumpMessageId() {
		PrintStream log = SessionConfig.getLog();
		synchronized (log) {
			log.print("Message ID: ");
			if (hasOperationHandle()) {
				byte[] messageID = getRawBytes();
				// Prints each of the 16 ID bytes in hex with no separator.
				for (int i = 0; i < messageID.length; i++) {
					log.print(Integer.toHexString(messageID[i]));
				}
				log.println();
			} else {
				log.println("NONE");
			}
		}
	}

	private void dumpDestination() {
		PrintStream log = SessionConfig.getLog();
		synchronized (log) {
			log.print("Destination Address: ");
			dumpAddress(mgram.getDestinationAddressFormat(), getDestinationAddress());
		}
	}

	private void dumpAddress(int format, byte[] addryBytes) {
		PrintStream log = SessionConfig.getLog();
		synchronized (log) {
			// Format 1 prints a string, format 2 a four-byte int, and format 3 goes through
			// SubjectUtil; other codes print nothing.
			switch (format) {
			case ADDRESS_NONE:
				log.println("NONE");
				break;

			case 1:
				log.println(ArrayUtil.getString(addryBytes, 0));
				break;

			case ADDRESS_FIXED:
				log.println(ArrayUtil.readInt(addryBytes, 0));
				break;

			case ADDRESS_VAR:
				log.println(SubjectUtil.crackDestAddr(addryBytes, 0));
				break;
			}
		}
	}

	private void dumpReplyFormat() {
		PrintStream log = SessionConfig.getLog();
		synchronized (log) {
			log.print("Reply Address Format: ");
			if (mgram.isRequest()) {
				dumpReplyFormatName(getReplyToAddressFormat());
			} else {
				log.println("NONE");
			}
		}
	}

	private void dumpReplyFormatName(int format) {
		PrintStream log = SessionConfig.getLog();
		synchronized (log) {
			switch (format) {
			case ADDRESS_NONE:
				log.println("NONE");
				break;

			case 1:
				log.println("AF_STRING");
				break;

			case ADDRESS_FIXED:
				log.println("AF_FIXED");
				break;

			case ADDRESS_VAR:
				log.println("AF_VAR");
				break;

			default:
				log.println("UNKNOWN");
				break;
			}
		}
	}

	private void dumpReplyPriority() {
		PrintStream log = SessionConfig.getLog();
		synchronized (log) {
			log.print("Reply Priority: ");
			if (mgram.isRequest()) {
				log.println(getReplyPriority());
			} else {
				log.println("NONE");
			}
		}
	}

	private void dumpReplyAddress() {
		PrintStream log = SessionConfig.getLog();
		synchronized (log) {
			log.print("Reply Address: ");
			if (mgram.isRequest()) {
				dumpAddress(mgram.getReplyToAddressFormat(), getReplyToAddress());
			} else {
				log.println("NONE");
			}
		}
	}

	private void dumpGuaranteed() {
		PrintStream log = SessionConfig.getLog();
		synchronized (log) {
			log.print("Guaranteed Tracking #: ");
			if (mgram.isGuarenteed()) {
				log.println(getGuarenteedTrackingNum());
			} else {
				log.println("NONE");
			}
		}
	}

	/**
	 * Prints the Transaction ID.
	 */
	public void printMgramTransactionID() {
		PrintStream log = SessionConfig.getLog();
		synchronized (log) {
			log.print("Transaction ID: ");
			if (mgram.hasTxn()) {
				log.println(getIntValue());
			} else {
				log.println("NONE");
			}
		}
	}

	public DataInput getPayloadDataInputStreamHandle() {
		// Wraps the body array directly, without copying.
		return new DataInputStream(new ByteArrayInputStream(getBody()));
	}

	public DataOutput getPayloadDataOutputStreamHandle() {
		// Writes through a wrapper that refers back to this payload.
		return new DefaultPayloadDataOutputWrapper(this);
	}

	final IOperationHandle getOperationHandle() {
		// Each operation-handle method checks through the mgram first.
		mgram.checkOperationHandle();
		return this;
	}

	public void setOperationType(int operationType) {
		mgram.checkOperationHandle();
		checkReadOnly();
		markDirty();
		copyProtectedFields();
		this.operationType = operationType;
	}

	public int getOperationType() {
		mgram.checkOperationHandle();
		return operationType;
	}

	public void addMgram(IMgram m) {
		mgram.checkOperationHandle();
		checkReadOnly();
		// The list is created on the first add, and mgrams are kept in the order they were added.
		if (mgramList == null) {
			mgramList = new LinkedList();
		}
		mgramList.addLast(m);
	}

	public LinkedList getMgramList() {
		mgram.checkOperationHandle();
		return mgramList;
	}

	
	static Class loadClass(String className) {
		Class _class;
		try {
			// A missing class is rethrown as NoClassDefFoundError, so the static initializer fails
			// instead of caching null.
			_class = Class.forName(className);
		}
		catch(ClassNotFoundException e) {
			throw new  NoClassDefFoundError(e.getMessage());
		}
		return _class;		
	}
}
