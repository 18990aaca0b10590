/*
 * Decodes values written as a one-byte type code followed by the DataInput encoding of the value,
 * which is the layout TypedOutputStream produces. Each read method calls peekType, which reads the
 * code and caches it in peekedType, and then switches on it. A matching case calls clearPeek and
 * reads the payload, converting where the case allows: numbers are widened, strings are parsed,
 * and null or empty-string codes become a default. A mismatch throws without clearing the peek, so
 * the cached code still applies to the next call, which may use another read method for the same
 * value.
 */
package progress.message.util;

import java.io.DataInput;
import java.io.IOException;

/**
 * Provides a typed stream which wraps a DataInput 
 */
public class TypedInputStream 
{
    /**
     * Wire codes for the leading type byte. They must equal the constants in TypedOutputStream,
     * because only the number travels in the stream.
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

    /**
     * -1 means no type byte is buffered. Any other value is a code that peekType read and no read
     * method has consumed yet.
     */
    private int         peekedType     = -1;
    private DataInput   input          = null;

    public TypedInputStream(DataInput input)
    { 
        this.input = input;
    }

	public boolean readBoolean() throws IOException, EMessageFormatException
	{
		switch(peekType())
		{
			case BOOLEAN_TYPE:   clearPeek();return input.readBoolean();
			// Boolean(String) gives true only for "true" in any letter case, so any other text
			// gives false rather than an error.
			case STRING_TYPE:    clearPeek();return new Boolean(input.readUTF()).booleanValue();
			// Null and empty-string codes carry no payload bytes, so only the peek is cleared
			// before the default is returned.
			case NULL_TYPE:
            case EMPTY_STRING_TYPE: clearPeek(); return false;
			default:             throw new EMessageFormatException("");	 				
		}
	}
    
	public byte readByte() throws IOException, EMessageFormatException
	{
		switch(peekType())
		{
			case BYTE_TYPE:      clearPeek();return input.readByte();
			// The string is parsed as a decimal byte: "12" gives 12, while "300" or "x" throws
			// NumberFormatException after the string has been consumed.
			case STRING_TYPE:    clearPeek();return new Byte(input.readUTF()).byteValue();
            case NULL_TYPE:
			case EMPTY_STRING_TYPE: clearPeek(); return (byte) 0;
			default:             throw new EMessageFormatException("");	 				
		}
	}

	/**
	 * Copies at most value.length bytes of a byte-array entry into value and skips the rest, so
	 * the stream stays aligned on the next type code. For a stored length of 10 and a 4-byte
	 * buffer it reads 4, skips 6 and returns 4; the skipped bytes cannot be read later.
	 */
	public int readBytes(byte[] value) throws IOException, EMessageFormatException
	{
		int bytesToRead = 0;
		int actualLength = 0;
		
		switch(peekType())
		{
			case BYTES_TYPE:
			    clearPeek();
                actualLength = input.readInt();
                if (actualLength < 0)
                    throw new EMessageFormatException("");
				bytesToRead  = value.length > actualLength ? actualLength : value.length;
                input.readFully(value, 0, bytesToRead);
				input.skipBytes((actualLength - bytesToRead));
				
				return bytesToRead;
			default:
				throw new EMessageFormatException("");
	 				
		}
        
        
	}

	public char readChar() throws IOException, EMessageFormatException 
	{
		switch(peekType())
		{
			case CHAR_TYPE:      clearPeek();return input.readChar();
			case STRING_TYPE:      
                clearPeek();
                String tmp = input.readUTF();
                // An empty string maps to char 0 instead of letting charAt throw. Otherwise only
                // the first character is returned.
                return tmp.length() == 0 ? (char) 0 : tmp.charAt(0);
			case NULL_TYPE:
            case EMPTY_STRING_TYPE: clearPeek(); return (char) 0;
			default:             throw new EMessageFormatException("");							 				
		}		
	}

	public double readDouble() throws IOException, EMessageFormatException
	{
		switch(peekType())
		{
			case DOUBLE_TYPE:    clearPeek();return input.readDouble();
			case STRING_TYPE:    clearPeek();return Double.valueOf(input.readUTF()).doubleValue();
			case FLOAT_TYPE:     clearPeek();return new Float(input.readFloat()).doubleValue();
			default:             throw new EMessageFormatException("");	 				
		}
	}

	public float readFloat() throws IOException, EMessageFormatException
	{
		switch(peekType())
		{
			case FLOAT_TYPE:     clearPeek();return input.readFloat();
			case STRING_TYPE:    clearPeek();return Float.valueOf(input.readUTF()).floatValue();
			default:             throw new EMessageFormatException("");
		}
	}

	public int readInt() throws IOException, EMessageFormatException
	{
		switch(peekType())
		{
			case INT_TYPE:       clearPeek();return input.readInt();
			// Shorter integer codes are widened with their sign kept, so a stored byte 0xFF reads
			// back as -1.
			case SHORT_TYPE:     clearPeek();return input.readShort();
			case BYTE_TYPE:      clearPeek();return input.readByte();
			case STRING_TYPE:    clearPeek();return Integer.valueOf(input.readUTF()).intValue();
			default:             throw new EMessageFormatException("");
		}
	}

	public long readLong() throws IOException, EMessageFormatException
	{
		switch(peekType())
		{
			case LONG_TYPE:      clearPeek();return input.readLong();
			case INT_TYPE:       clearPeek();return input.readInt();
			case SHORT_TYPE:     clearPeek();return input.readShort();
			case BYTE_TYPE:      clearPeek();return input.readByte();
			case STRING_TYPE:    clearPeek();return Long.valueOf(input.readUTF()).longValue();
			default:             throw new EMessageFormatException("");
		}
	}

	/**
	 * Returns the next value boxed in its matching wrapper type, without converting it. Both the
	 * null and the empty-string codes come back as "", so a null written with writeString is read
	 * back as an empty string. An unknown code raises IOException and stays peeked.
	 */
	public Object readObject() 
        throws IOException
	{
        byte[]    bytes      = null;
        int       length     = 0;
        
		switch(peekType())
		{
			case BOOLEAN_TYPE:   clearPeek(); return new Boolean(input.readBoolean());
			case BYTE_TYPE:      clearPeek(); return new Byte(input.readByte());
			case SHORT_TYPE:     clearPeek(); return new Short(input.readShort());
			case CHAR_TYPE:      clearPeek(); return new Character(input.readChar());
			case INT_TYPE:       clearPeek(); return new Integer(input.readInt());
			case LONG_TYPE:      clearPeek(); return new Long(input.readLong());
			case FLOAT_TYPE:     clearPeek(); return new Float(input.readFloat());
			case DOUBLE_TYPE:    clearPeek(); return new Double(input.readDouble());
			case STRING_TYPE:    clearPeek(); return input.readUTF();
			case BYTES_TYPE:     clearPeek(); 
                length = input.readInt();
				bytes  = readByteArray(length);
				return bytes;                
			case NULL_TYPE:
			case EMPTY_STRING_TYPE: clearPeek(); return "";
			default:
				throw new IOException("Unexpected type code found in stream");	 				
		}
	}

	public short readShort() throws IOException, EMessageFormatException	 	
	{
		switch(peekType())
		{
			case SHORT_TYPE:     clearPeek();return input.readShort();
			case BYTE_TYPE:      clearPeek();return (short) input.readByte();
			case STRING_TYPE:    clearPeek();return Short.valueOf(input.readUTF()).shortValue();
			default:             throw new EMessageFormatException("");
		}
	}
    
	public String readString() throws IOException, EMessageFormatException
	{
		switch(peekType())
		{
			case STRING_TYPE:    clearPeek();return input.readUTF();
			case BOOLEAN_TYPE:   clearPeek();return String.valueOf(input.readBoolean());
			case BYTE_TYPE:      clearPeek();return String.valueOf(input.readByte());
			case SHORT_TYPE:     clearPeek();return String.valueOf(input.readShort());
			case CHAR_TYPE:      clearPeek();return String.valueOf(input.readChar());
			case INT_TYPE:       clearPeek();return String.valueOf(input.readInt());
			case LONG_TYPE:      clearPeek();return String.valueOf(input.readLong());
			case FLOAT_TYPE:     clearPeek();return String.valueOf(input.readFloat());
			case DOUBLE_TYPE:    clearPeek();return String.valueOf(input.readDouble());
			case NULL_TYPE:
            case EMPTY_STRING_TYPE: clearPeek(); return "";
			default:             throw new EMessageFormatException("");
		}
	}
	
    /**
     * Reads exactly length bytes. It starts with a buffer of at most 8192 bytes and doubles it
     * only as data arrives, so a large stated length does not cause a large allocation before the
     * bytes exist. For length 20000 the buffer goes 8192, 16384, then 20000, reading 8192, 8192
     * and 3616 bytes. Length 0 returns an empty array without reading.
     */
    private byte[] readByteArray(int length)
        throws IOException
    {
        if (length < 0)
            throw new IOException("Invalid byte array length found in stream");
        byte[] bytes = new byte[Math.min(length, 8192)];
        int read = 0;
        while (read < length)
        {
            if (read == bytes.length)
            {
                // Computed in long so that doubling a large buffer cannot overflow int; the result
                // never exceeds length.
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
     * Reads a new type byte only when none is cached, so repeated attempts after a mismatch see
     * the same code. readByte is signed, so a byte above 127 becomes negative and falls to each
     * switch's default.
     */
    private int peekType() 
        throws IOException
    {
        if (peekedType == -1)
            peekedType = input.readByte();
        return peekedType;        
    }

    /**
     * Each matching case calls this before reading the payload, so the next call reads a fresh
     * type byte even if the payload read then fails.
     */
    private void clearPeek()
    { peekedType = -1; }
   
}
