/*
 * Encodes each value as one type-code byte, taken from StreamMessageInputStream's constants,
 * followed by the value in DataOutput's big-endian binary form, so the reader knows what to decode
 * next. writeObject sends a boxed value to the matching typed writer. writeString and writeObject
 * route null to writeNull, which writes the code alone. Every call writes straight to the wrapped
 * DataOutput, and the class keeps no state besides it.
 */
package progress.message.util.jclient;

import java.io.DataOutput;
import java.io.IOException;

import javax.jms.MessageFormatException;

/**
 * Provides a typed stream which wraps a DataOutput; it writes what
 * StreamMessageInputStream reads: a type code byte, then the value.
 */
public class StreamMessageOutputStream
{
	private DataOutput output = null;

	public StreamMessageOutputStream(DataOutput output)
	{
		this.output = output;
	}

	public void writeBoolean(boolean value) throws IOException
	{
		output.writeByte(StreamMessageInputStream.BOOLEAN_TYPE);
		output.writeBoolean(value);
	}

	public void writeByte(byte value) throws IOException
	{
		output.writeByte(StreamMessageInputStream.BYTE_TYPE);
		output.writeByte(value);
	}

	public void writeShort(short value) throws IOException
	{
		output.writeByte(StreamMessageInputStream.SHORT_TYPE);
		output.writeShort(value);
	}

	public void writeChar(char value) throws IOException
	{
		output.writeByte(StreamMessageInputStream.CHAR_TYPE);
		output.writeChar(value);
	}

	public void writeInt(int value) throws IOException
	{
		output.writeByte(StreamMessageInputStream.INT_TYPE);
		output.writeInt(value);
	}

	public void writeLong(long value) throws IOException
	{
		output.writeByte(StreamMessageInputStream.LONG_TYPE);
		output.writeLong(value);
	}

	public void writeFloat(float value) throws IOException
	{
		output.writeByte(StreamMessageInputStream.FLOAT_TYPE);
		output.writeFloat(value);
	}

	public void writeDouble(double value) throws IOException
	{
		output.writeByte(StreamMessageInputStream.DOUBLE_TYPE);
		output.writeDouble(value);
	}

	/**
	 * A null string is written as the null code, which readString returns as null.
	 */
	public void writeString(String value) throws IOException
	{
		if (value == null)
		{
			// The null code carries no payload, so nothing follows it.
			writeNull();
			return;
		}
		output.writeByte(StreamMessageInputStream.STRING_TYPE);
		// writeUTF uses modified UTF-8 with a two-byte length prefix. A string whose encoding
		// exceeds 65535 bytes raises UTFDataFormatException after the type byte has already been
		// written.
		output.writeUTF(value);
	}

	/**
	 * Writes length bytes from offset as one byte array: its int length, then the bytes.
	 */
	public void writeBytes(byte[] value, int offset, int length) throws IOException
	{
		output.writeByte(StreamMessageInputStream.BYTES_TYPE);
		// The count written is length, not value.length. For example, writeBytes(buf, 2, 3) on a
		// 10-byte array emits the code, the int 3, then buf[2] to buf[4].
		output.writeInt(length);
		output.write(value, offset, length);
	}

	public void writeNull() throws IOException
	{
		output.writeByte(StreamMessageInputStream.NULL_TYPE);
	}

	/**
	 * Writes a boxed primitive, String, byte[] or null; any other object
	 * throws MessageFormatException.
	 */
	public void writeObject(Object value) throws IOException, MessageFormatException
	{
		// The instanceof tests run in order. Character goes out as a char, and a byte[] is written
		// whole through writeBytes with offset 0. Any other array type, such as int[], falls
		// through to MessageFormatException.
		if (value == null)
			writeNull();
		else if (value instanceof Boolean)
			writeBoolean(((Boolean) value).booleanValue());
		else if (value instanceof Byte)
			writeByte(((Byte) value).byteValue());
		else if (value instanceof Short)
			writeShort(((Short) value).shortValue());
		else if (value instanceof Character)
			writeChar(((Character) value).charValue());
		else if (value instanceof Integer)
			writeInt(((Integer) value).intValue());
		else if (value instanceof Long)
			writeLong(((Long) value).longValue());
		else if (value instanceof Float)
			writeFloat(((Float) value).floatValue());
		else if (value instanceof Double)
			writeDouble(((Double) value).doubleValue());
		else if (value instanceof String)
			writeString((String) value);
		else if (value instanceof byte[])
			writeBytes((byte[]) value, 0, ((byte[]) value).length);
		else
			throw new MessageFormatException("Unsupported object type: " + value.getClass().getName());
	}
}
