/*
 * Encodes each value as one type-code byte followed by its DataOutput encoding, which is the
 * layout TypedInputStream decodes. The only state is the wrapped output, and each public call
 * writes one complete entry. Entries are read back in the order they were written.
 */
package progress.message.util;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Provides a TypedOutputStream which wraps a DataOutput
 */
public class TypedOutputStream 
{
    /**
     * These codes must stay equal to TypedInputStream's, which decodes by number alone.
     */
    static final int BOOLEAN_TYPE 		= 0;
    static final int BYTE_TYPE    		= 1;
    static final int SHORT_TYPE   		= 2;
    static final int CHAR_TYPE    		= 3;
    static final int INT_TYPE     		= 4;
    static final int LONG_TYPE    		= 5;
    static final int FLOAT_TYPE   		= 6;
    static final int DOUBLE_TYPE  		= 7;
    static final int STRING_TYPE  		= 8;
    static final int BYTES_TYPE   		= 9;
    static final int EMPTY_STRING_TYPE = 10;
    static final int NULL_TYPE         = 11;

    private DataOutput  output    = null;

    public TypedOutputStream(DataOutput output)
    { this.output = output; }

	public void writeBoolean(boolean value) throws IOException
	{
	     output.writeByte(BOOLEAN_TYPE);
	     output.writeBoolean(value);
	}

	public void writeByte(byte value) throws IOException
	{
	     output.writeByte(BYTE_TYPE);
	     output.writeByte(value);
	}

	public void writeBytes(byte[] value) throws IOException
	{
	    output.writeByte(BYTES_TYPE);
        // The int length prefix tells the reader how many array bytes follow before the next type
        // code.
        output.writeInt(value.length);
        output.write(value); 
	}

	public void writeBytes(byte[] value, int offset, int length) throws IOException
	{
	    output.writeByte(BYTES_TYPE);
        // Only the slice is sent, and the prefix is the slice length, so the reader sees an array
        // of exactly length bytes.
        output.writeInt(length);
        output.write(value, offset, length);        
	}

	public void writeChar(char value) throws IOException 
	{
	     output.writeByte(CHAR_TYPE);
	     output.writeChar(value);
	}

	public void writeDouble(double value) throws IOException
	{
	    output.writeByte(DOUBLE_TYPE);
	    output.writeDouble(value);
	}

	public void writeFloat(float value) throws IOException
	{
	    output.writeByte(FLOAT_TYPE);
	    output.writeFloat(value);
	}

	public void writeInt(int value) throws IOException
	{
	    output.writeByte(INT_TYPE);
	    output.writeInt(value);
	}

	public void writeLong(long value) throws IOException
	{
	    output.writeByte(LONG_TYPE);
	    output.writeLong(value);
	}

	public void writeObject(Object value) 
        throws IOException, EMessageFormatException 
	{
        // Dispatches on the runtime class; the checked classes are unrelated, so their order does
        // not matter. A null value matches none of them and throws EMessageFormatException before
        // anything is written, as any other class does. writeString(null) is the way to write the
        // null code.
        if (value instanceof Boolean)
            writeBoolean(((Boolean)value).booleanValue());
        else if (value instanceof Byte)
            writeByte(((Byte)value).byteValue());
        else if (value instanceof byte[])
            writeBytes((byte[])value);            
        else if (value instanceof Character)
            writeChar(((Character)value).charValue());
        else if (value instanceof Double)
            writeDouble(((Double)value).doubleValue());
        else if (value instanceof Float)
            writeFloat(((Float)value).floatValue());
        else if (value instanceof Integer)
            writeInt(((Integer)value).intValue());
        else if (value instanceof Long)
            writeLong(((Long)value).longValue());
        else if (value instanceof Short)
            writeShort(((Short)value).shortValue());
        else if (value instanceof String)
            writeString((String)value);
        else
            throw new EMessageFormatException("");                
	}

	public void writeShort(short value) throws IOException 
	{
	    output.writeByte(SHORT_TYPE);
	    output.writeShort(value);
	}
    
	public void writeString(String value) throws IOException
	{
        // Null and empty strings get their own codes with no payload, so writeUTF is never called
        // on them. TypedInputStream reads both back as "".
        if (value == null)
		{
		    output.writeByte(NULL_TYPE);
		}
        else if (value.length() == 0)
		{
		    output.writeByte(EMPTY_STRING_TYPE);
		}
		else
		{
		    output.writeByte(STRING_TYPE);	    
		    // writeUTF prefixes a two-byte length, so the modified UTF-8 form must fit in 65535
		    // bytes or UTFDataFormatException is thrown.
		    output.writeUTF(value);
		}
	}
}
