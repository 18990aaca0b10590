/*
 * Decodes type-coded values from a DataInput that is also a zclient Message, and lets readBytes
 * return one byte array over several calls. As in TypedInputStream, peekType caches the type code
 * and a matching case clears it, while a mismatch leaves it cached for another read method. The
 * fields bytesInProgress, bytesLength and bytesRead hold the position inside a partly read array,
 * and while it is set every other read method throws MessageFormatException. String conversions
 * parse the text from peekUTF before readUTF and clearPeek run, so a parse failure consumes
 * nothing.
 */
package progress.message.util.jclient;

import java.io.DataInput;
import java.io.IOException;

import javax.jms.MessageFormatException;

import progress.message.zclient.Message;

/**
 * Provides a typed stream which wraps a DataInput and reads byte array
 * values in pieces.
 */
public class StreamMessageInputStream
{

	static final int BOOLEAN_TYPE = 0;

	static final int BYTE_TYPE = 1;

	static final int SHORT_TYPE = 2;

	static final int CHAR_TYPE = 3;

	static final int INT_TYPE = 4;

	static final int LONG_TYPE = 5;

	static final int FLOAT_TYPE = 6;

	static final int DOUBLE_TYPE = 7;

	static final int STRING_TYPE = 8;

	static final int BYTES_TYPE = 9;
    
    /**
     * Here 10 marks null. TypedInputStream uses 10 for empty strings and 11 for null, so the two
     * readers do not share these codes.
     */
    static final int NULL_TYPE = 10;

	private int peekedType = -1;

	private DataInput input = null;

	/**
	 * True while readBytes has started a byte array and not finished it.
	 */
	private boolean bytesInProgress = false;

	/**
	 * Stored length of the array being read, or -1 when none is started.
	 */
	private int bytesLength = -1;

	private int bytesRead = 0;

	public StreamMessageInputStream(DataInput input)
	{
		this.input = input;
	}

	public boolean readBoolean() throws IOException, MessageFormatException
	{
		if (bytesInProgress)
			throw new MessageFormatException("");
		
		switch (peekType())
		{
		case BOOLEAN_TYPE:
			clearPeek();
			return input.readBoolean();
		case STRING_TYPE:
			// Boolean(String) gives true only for "true" in any letter case; any other text gives
			// false.
			boolean z = new Boolean(( (Message) input ).peekUTF()).booleanValue();
			input.readUTF();
			clearPeek();
			return z;
		
		default:
			throw new MessageFormatException("");
		}
	}

	public byte readByte() throws IOException, MessageFormatException
	{
		if (bytesInProgress)
			throw new MessageFormatException("");
		
		switch (peekType())
		{
		case BYTE_TYPE:
			clearPeek();
			return input.readByte();
		case STRING_TYPE:
			// readUTFToByte does the conversion, and the peek is cleared only after it returns.
			byte b = ( (Message) input ).readUTFToByte();
			clearPeek();
			return b;
		default:
			throw new MessageFormatException("");
		}
	}

	/**
	 * Returns the next chunk of a byte-array entry, continuing across calls until the stored
	 * length is used up. With length 8 and a 4-byte buffer, calls return 4, 4, then -1, and the
	 * last call resets. With length 10 they return 4, 4, then 2. That short chunk resets the state
	 * at once, so the following call starts on the next entry's type code.
	 */
	public int readBytes(byte[] buffer) throws IOException,
			MessageFormatException
	{
		int bytesToRead = 0;

		if ( (bytesLength == bytesRead) && ( bytesLength != -1) )
		{
			resetBytesState();
			return -1;
		}

		if ( !bytesInProgress)
		{
			// Set before the type is checked. Each non-array branch resets it, so a failed call
			// does not lock out the other readers.
			bytesInProgress = true;
			switch (peekType())
			{
			case BYTES_TYPE:
				clearPeek();
				bytesLength = input.readInt();
				if (bytesLength < 0)
				{
					resetBytesState();
					throw new MessageFormatException("");
				}

				
				bytesToRead = buffer.length > bytesLength ? bytesLength
						: buffer.length;

				if (bytesToRead < buffer.length)
					// that's the end
					resetBytesState();

				input.readFully(buffer, 0, bytesToRead);
				bytesRead = bytesToRead;
				return bytesRead;
			case NULL_TYPE:
				clearPeek();
				// A null value returns -1 and leaves the stream outside the in-progress mode.
				resetBytesState();
				return -1;

			default:
				// The peek is kept, so the value can still be read by the method that matches its
				// type.
				resetBytesState();
				throw new MessageFormatException("");

			}
		} else
		{
			// already had some bytes
			bytesToRead = buffer.length > (bytesLength - bytesRead) ? (bytesLength - bytesRead)
					: buffer.length;
			if (bytesToRead < buffer.length)
				// that's the end
				resetBytesState();

			input.readFully(buffer, 0, bytesToRead);
			bytesRead += bytesToRead;
			return bytesToRead;
		}

	}

	/**
	 * Returns to the state with no array in progress. It is called when an array is finished, on
	 * null, and on errors.
	 */
	private void resetBytesState()
	{
		bytesInProgress = false;
		bytesRead = 0;
		bytesLength = -1;
	}

	public char readChar() throws IOException, MessageFormatException
	{
		if (bytesInProgress)
			throw new MessageFormatException("");		
		
		switch (peekType())
		{
		case CHAR_TYPE:
			clearPeek();
			return input.readChar();
        case NULL_TYPE:
            // A null entry throws NullPointerException and stays peeked.
            throw new NullPointerException();

		default:
			throw new MessageFormatException("");
		}
	}

	public double readDouble() throws IOException, MessageFormatException
	{
		if (bytesInProgress)
			throw new MessageFormatException("");
		
		switch (peekType())
		{
		case DOUBLE_TYPE:
			clearPeek();
			return input.readDouble();
		case STRING_TYPE:
			// The text is parsed by Double.valueOf, so "1.5" gives 1.5. A bad string throws before
			// anything is consumed.
			double d = Double.valueOf(( (Message) input ).peekUTF()).doubleValue();
			input.readUTF();
			clearPeek();
			return d;
		case FLOAT_TYPE:
			clearPeek();
			return new Float(input.readFloat()).doubleValue();
		default:
			throw new MessageFormatException("");
		}
	}

	public float readFloat() throws IOException, MessageFormatException
	{
		if (bytesInProgress)
			throw new MessageFormatException("");
		
		switch (peekType())
		{
		case FLOAT_TYPE:
			clearPeek();
			return input.readFloat();
		case STRING_TYPE:
			float f = Float.valueOf(( (Message) input ).peekUTF()).floatValue();
			input.readUTF();
			clearPeek();
			return f;
		default:
			throw new MessageFormatException("");
		}
	}

	public int readInt() throws IOException, MessageFormatException
	{
		if (bytesInProgress)
			throw new MessageFormatException("");
		
		switch (peekType())
		{
		case INT_TYPE:
			clearPeek();
			return input.readInt();
		case SHORT_TYPE:
			clearPeek();
			return input.readShort();
		case BYTE_TYPE:
			clearPeek();
			return input.readByte();
		case STRING_TYPE:
			// Integer.valueOf takes decimal text only, so "0x10" throws NumberFormatException and
			// leaves the string unread.
			int i = Integer.valueOf(( (Message) input ).peekUTF()).intValue();
			input.readUTF();
			clearPeek();
			return i;
		default:
			throw new MessageFormatException("");
		}
	}

	public long readLong() throws IOException, MessageFormatException
	{
		if (bytesInProgress)
			throw new MessageFormatException("");
		
		switch (peekType())
		{
		case LONG_TYPE:
			clearPeek();
			return input.readLong();
		case INT_TYPE:
			clearPeek();
			return input.readInt();
		case SHORT_TYPE:
			clearPeek();
			return input.readShort();
		case BYTE_TYPE:
			clearPeek();
			return input.readByte();
		case STRING_TYPE:
			long l = Long.valueOf(( (Message) input ).peekUTF()).longValue();
			input.readUTF();
			clearPeek();
			return l;
		default:
			throw new MessageFormatException("");
		}
	}

	/**
	 * Unlike TypedInputStream, the null code yields null. Array entries are read whole here, not
	 * in readBytes chunks.
	 */
	public Object readObject() throws IOException, MessageFormatException
	{
		byte[] bytes = null;
		int length = 0;

		if (bytesInProgress)
			throw new MessageFormatException("");
		
		switch (peekType())
		{
		case BOOLEAN_TYPE:
			clearPeek();
			return new Boolean(input.readBoolean());
		case BYTE_TYPE:
			clearPeek();
			return new Byte(input.readByte());
		case SHORT_TYPE:
			clearPeek();
			return new Short(input.readShort());
		case CHAR_TYPE:
			clearPeek();
			return new Character(input.readChar());
		case INT_TYPE:
			clearPeek();
			return new Integer(input.readInt());
		case LONG_TYPE:
			clearPeek();
			return new Long(input.readLong());
		case FLOAT_TYPE:
			clearPeek();
			return new Float(input.readFloat());
		case DOUBLE_TYPE:
			clearPeek();
			return new Double(input.readDouble());
		case STRING_TYPE:
			clearPeek();
			return input.readUTF();
		case BYTES_TYPE:
			clearPeek();
			length = input.readInt();
			bytes = readByteArray(length);
			return bytes;
        case NULL_TYPE:
            clearPeek();
            return null;
		default:
			throw new IOException("Unexpected type code found in stream");
		}
	}

	public short readShort() throws IOException, MessageFormatException
	{
		if (bytesInProgress)
			throw new MessageFormatException("");
		
		switch (peekType())
		{
		case SHORT_TYPE:
			clearPeek();
			return input.readShort();
		case BYTE_TYPE:
			clearPeek();
			return (short) input.readByte();
		case STRING_TYPE:
			short h = Short.valueOf(( (Message) input ).peekUTF()).shortValue();
			input.readUTF();
			clearPeek();
			return h;
		default:
			throw new MessageFormatException("");
		}
	}
	
    /** returns null when NULL_TYPE is peek type
     */
	public String readString() throws IOException, MessageFormatException
	{
		if (bytesInProgress)
			throw new MessageFormatException("");
		
		switch (peekType())
		{
		case STRING_TYPE:
			clearPeek();
			return input.readUTF();
		case BOOLEAN_TYPE:
			clearPeek();
			return String.valueOf(input.readBoolean());
		case BYTE_TYPE:
			clearPeek();
			return String.valueOf(input.readByte());
		case SHORT_TYPE:
			clearPeek();
			return String.valueOf(input.readShort());
		case CHAR_TYPE:
			clearPeek();
			return String.valueOf(input.readChar());
		case INT_TYPE:
			clearPeek();
			return String.valueOf(input.readInt());
		case LONG_TYPE:
			clearPeek();
			return String.valueOf(input.readLong());
		case FLOAT_TYPE:
			clearPeek();
			return String.valueOf(input.readFloat());
		case DOUBLE_TYPE:
			clearPeek();
			return String.valueOf(input.readDouble());
		case NULL_TYPE:
			clearPeek();
			return null;
		default:
			throw new MessageFormatException("");
		}
	}

	/**
	 * Uses the same growth as TypedInputStream: a buffer of at most 8192 bytes, doubled as data
	 * arrives. For a length of 10000 it goes 8192, then 10000, so a stated length alone cannot
	 * force a large allocation.
	 */
	private byte[] readByteArray(int length) throws IOException
	{
		if (length < 0)
			throw new IOException("Invalid byte array length found in stream");
		byte[] bytes = new byte[Math.min(length, 8192)];
		int read = 0;
		while (read < length)
		{
			if (read == bytes.length)
			{
				byte[] grown = new byte[(int) Math.min((long) length, 2L * bytes.length)];
				System.arraycopy(bytes, 0, grown, 0, read);
				bytes = grown;
			}
			int n = bytes.length - read;
			input.readFully(bytes, read, n);
			read += n;
		}
		return bytes;
	}

	/**
	 * Reads a new code only when none is cached. Bytes above 127 become negative and fall to each
	 * switch's default.
	 */
	private int peekType() throws IOException
	{
		if (peekedType == -1)
			peekedType = input.readByte();
		return peekedType;
	}

	/**
	 * Each matching case calls this, before or after the payload read depending on the method, so
	 * the next call reads a new type byte.
	 */
	private void clearPeek()
	{
		peekedType = -1;
	}

}
