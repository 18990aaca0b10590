package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ENonrepudiationFailed;
import progress.message.client.ENotImplemented;
import progress.message.client.EPrivacyCompromised;
import progress.message.resources.prMessageFormat;
import progress.message.util.CCLObjectInputStream;
import progress.message.util.EAssertFailure;

/**
 * A <code>Message</code> consists of a Subject line and a body that is a byte[].
 * 
 */
public class Message implements  ObjectInput, ObjectOutput, Cloneable, IMessage
{
    private String subject ;
    protected byte[] body ;
    protected int capacityIncrement ;
    protected int count ;
    protected int position ;
    private static int defaultCapacity = 256 ;

    private transient ByteArrayOutputStream outBuffer ;
    private transient BodyInput inBuffer ;
    private transient ObjectOutputStream objectOut ;
    private transient ObjectInputStream objectIn ;

    private boolean protectedState = false ;

    ///////////////////////////////////////////////////////////////////////////
    //	Meta
    ///////////////////////////////////////////////////////////////////////////

    /**
      * Create a new message instance
     **/
    public Message ()
    {
	capacityIncrement = 0 ;
	count = 0 ;
	position = 0 ;
    }

    /**
      * Create a new message instance
      * @param subject   The subject to set within the message
     **/
    public Message (String subject)
    {
	capacityIncrement = 0 ;
	count = 0 ;
	position = 0 ;
	this.subject = subject ;
    }

    /**
      * Create a new message instance
      * @param subject   The subject to set within the message
      * @param body      The body to set within the message
     **/
    public Message (String subject,
                                        byte body[])
    {
	this(body) ;
	this.subject = subject ;
    }

    /**
     * Create a Message from a raw byte array.
     */
    public Message (byte urByte[])
    {
	this.body = urByte ;
	capacityIncrement = 0 ;
	this.count = urByte == null ? 0 : urByte.length ;
	position = 0 ;
    }

    /**
     * Create a Message from a raw byte array.
     */
    public Message (byte urByte[], int offset, int length)
    {
	if (urByte == null) {
	    this.setBody(null) ;
	}
	else if (length != 0 && offset + length <= urByte.length) {
	    this.body = new byte[Math.max(defaultCapacity, length)] ;
	    System.arraycopy(urByte, offset, this.body, 0, length) ;
	    capacityIncrement = 0 ;
	    this.count = length ;
	    position = 0 ;
	}
	else {
	    this.body = new byte[defaultCapacity] ;
	    capacityIncrement = 0 ;
	    this.count = 0 ;
	    position = 0 ;
	}
    }


    /**
      * Not implemented; always throws ENotImplemented.
      * 
      * @return String[]
     **/
    public String[] getPublishers()
    {
	throw new ENotImplemented(prAccessor.getString("STR061")) ;
    }

    /**
      * Get the subject from the message.
      * @see #setSubject
      * 
      * @return String subject
     **/
    public String getSubject ()
    {
	return subject ;
    }

    /**
     * Set the subject for the message.
     * Will return the Message object.
     */
    public Message setSubject (String subject)
    {
	this.subject = subject ;
	return this ;
    }

    /**
     * Set the subject for the message.
     */
    public void setTheSubject (String subject)
    {
	this.subject = subject ;
    }

    /**
     * Get the body of the Message as a byte[]
     */
    public byte[] getBody ()
        throws EIntegrityCompromised,
	       EPrivacyCompromised,
	       ENonrepudiationFailed,
	       EGeneralException
    {
	if(this.body == null) return(null) ;

	byte[] res = new byte[this.count] ;
	System.arraycopy(this.body, 0, res, 0, this.count) ;

	return res ;
    }


    /**
     * Get the raw body of the Message.
     */
    public byte[] getRawBody ()
    {
	return(this.body) ;
    }


    /**
     * Get the length of the Message body.
     */
    public int getRawBodyLength ()
    {
	return(count) ;
    }


    /**
     * protect this Message from future changes
     */
    public void protect ()
    {
	this.protectedState = true ;
    }


    /**
     * Set the body of the Message as a byte array.
     * Will return the Message object.
     */
    public Message setBody (byte b[])
    {
        this.body = b ;
	this.protectedState = false ;
        capacityIncrement = 0 ;
        this.count = b == null ? 0 : b.length ;
        position = 0 ;
	return this ;
    }


    /**
     * Set the body of the Message to a copy of <code>length</code> bytes of
     * <code>b</code> starting at <code>offset</code>.
     * Will return the Message object.
     */
    public Message setBody (byte b[], int offset, int length)
    {
	this.protectedState = false ;
        if(b == null || b.length == 0 || length == 0 ||
	   offset + length > b.length)
        {
	    this.body = new byte[defaultCapacity] ;
            capacityIncrement = 0 ;
            this.count = 0 ;
            position = 0 ;
            return(this) ;
        }

        this.body = new byte[Math.max(defaultCapacity, length)] ;
	System.arraycopy(b, offset, this.body, 0, length) ;

        capacityIncrement = 0 ;
        this.count = length ;
        position = 0 ;
	return this ;
    }


    /**
     * True if the subject is set, i.e. neither null nor empty.
     */
    public boolean isSubjectSet()
    {
	return this.subject != null && subject.compareTo("") != 0 ;
    }


    public String toString()
    {
	return super.toString() + " Subject: " + this.subject ;
    }


    ///////////////////////////////////////////////////////////////////////////
    // ObjectInput, DataInput, readFully and skipBytes
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Read exactly <code>byte[].length</code> bytes from this message.
     * Upon a successful return from this method, all of the bytes in the
     * argument <code>byte[]</code> will be written with data from the
     * Message body.
     *
     * @see java.io.DataInput#readFully
     */
    public void readFully(byte[] b)
	throws IOException,
	       EIntegrityCompromised,
	       EPrivacyCompromised,
	       ENonrepudiationFailed,
	       EGeneralException
    {
	this.readFullyAt(this.position, b) ;
	this.position += b.length ;
    }


    /**
     * Read exactly <code>b.length</code> bytes from this message starting
     * from the specified point in the message.
     */
    public void readFullyAt(int at, byte[] b)
	throws IOException,
	       EIntegrityCompromised,
	       EPrivacyCompromised,
	       ENonrepudiationFailed,
	       EGeneralException
    {
	this.ensureReadable(at, b.length) ;
	System.arraycopy(this.body, at, b, 0, b.length) ;
    }


    /**
     * Read bytes from this message at the current position.
     *
     * @see java.io.DataInput#readFully
     * @see IMessage#readFully
     */
    public void readFully(byte[] b, int len, int off)
	throws IOException,
	       EIntegrityCompromised,
	       EPrivacyCompromised,
	       ENonrepudiationFailed,
	       EGeneralException
    {
	this.readFullyAt(this.position, b, len, off) ;
	this.position += off ;
    }


    /**
     * Read bytes from this message at a specified position.
     */
    public void readFullyAt(int index, byte[] b, int len, int off)
	throws IOException,
	       EIntegrityCompromised,
	       EPrivacyCompromised,
	       ENonrepudiationFailed,
	       EGeneralException
    {
	if (b == null)
	    throw new NullPointerException();
	if ((len < 0) || (off < 0) || (len + off > b.length))
	    throw new IndexOutOfBoundsException();

	this.ensureReadable(index, off) ;
	System.arraycopy(this.body, index, b, len, off) ;
    }


    /** @see java.io.DataInput#skipBytes */
    public int skipBytes(int n)
	throws IOException,
	       EGeneralException
    {
	return (int)skip((long)n) ;
    }


    /**
     * Move the read position to the given byte index.
     */
    public void gotoByte(int n)
	throws IOException,
	       EGeneralException
    {
	if(n < 0 || n >= cap())
	    throw new EOFException("" + cap()) ;

	position = n ;
    }


    /** @see java.io.DataInput#readBoolean */
    public boolean readBoolean() throws IOException,
                                        EIntegrityCompromised,
                                        EPrivacyCompromised,
                                        ENonrepudiationFailed ,
				        EGeneralException
    {
	boolean ret = this.readBooleanAt(this.position) ;
	++this.position ;
	return ret ;
    }

    /**
     * Read a boolean from the Message at the given offset.
     */
    public boolean readBooleanAt(int at) throws IOException,
                                                EIntegrityCompromised,
                                                EPrivacyCompromised,
                                                ENonrepudiationFailed,
					        EGeneralException
    {
	this.ensureReadable(at, 1) ;
	return this.body[at] == (byte)1 ;
    }

    /** @see java.io.DataInput#readByte */
    public byte readByte() throws IOException,
                                        EIntegrityCompromised,
                                        EPrivacyCompromised,
                                        ENonrepudiationFailed,
					EGeneralException
    {
	this.ensureAvailable(1) ;
        return(this.body[this.position++]) ;
    }

    /**
     * Read a byte from the Message at the given offset.
     */
    public byte readByteAt(int at)
            throws IOException,
                   EIntegrityCompromised,
                   EPrivacyCompromised,
                   ENonrepudiationFailed,
	           EGeneralException
    {
	this.ensureReadable(at, 1) ;
        return(this.body[at]) ;
    }


    /** @see java.io.DataInput#readUnsignedByte */
    public int readUnsignedByte() throws IOException,
                                                EIntegrityCompromised,
                                                EPrivacyCompromised,
                                                ENonrepudiationFailed,
					        EGeneralException
    {
        return this.readByte() & 0xff ;
    }


    /**
     * Read unsigned byte at the given offset.
     */
    public int readUnsignedByteAt(int at) throws IOException,
                                                     EIntegrityCompromised,
                                                     EPrivacyCompromised,
                                                     ENonrepudiationFailed,
					             EGeneralException
    {
        return this.readByteAt(at) & 0xff ;
    }


    /** @see java.io.DataInput#readShort */
    public short readShort() throws IOException,
                         EIntegrityCompromised,
                         EPrivacyCompromised,
                         ENonrepudiationFailed,
                         EGeneralException
    {
        short ret = this.readShortAt(this.position) ;
        this.position += 2 ;
        return(ret) ;
    }


    /**
     * Read a short from the Message at the given offset.
     */
    public short readShortAt(int at) throws IOException,
                                          EIntegrityCompromised,
                                          EPrivacyCompromised,
                                          ENonrepudiationFailed,
					  EGeneralException
    {
	this.ensureReadable(at, 2) ;
	return((short)((this.body[at++] << 8) |
		       (this.body[at++] & 0xff))) ;
    }

    /** @see java.io.DataInput#readUnsignedShort */
    public int readUnsignedShort() throws IOException,
                                                EIntegrityCompromised,
                                                EPrivacyCompromised,
                                                ENonrepudiationFailed,
					        EGeneralException
    {
        return(this.readShort() & 0xffff) ;
    }


    /**
     * Read an unsigned short from the Message at the given offset.
     */
    public int readUnsignedShortAt(int at) throws IOException,
                                                     EIntegrityCompromised,
                                                     EPrivacyCompromised,
                                                     ENonrepudiationFailed,
					             EGeneralException
    {
        return(this.readShortAt(at) & 0xffff) ;
    }


    /** @see java.io.DataInput#readChar */
    public char readChar() throws IOException,
                                        EIntegrityCompromised,
                                        EPrivacyCompromised,
                                        ENonrepudiationFailed,
					EGeneralException
    {
        char ret = this.readCharAt(this.position) ;
        this.position += 2 ;
        return(ret) ;
    }


    /**
     * Read a char from the Message at the given offset.
     */
    public char readCharAt(int at)
            throws IOException,
                   EIntegrityCompromised,
                   EPrivacyCompromised,
                   ENonrepudiationFailed,
	           EGeneralException
    {
	this.ensureReadable(at, 2) ;
	return((char)((this.body[at++] << 8) |
		      (this.body[at++] & 0xff))) ;
    }


    /** @see java.io.DataInput#readInt */
    public int readInt() throws IOException,
                                 EIntegrityCompromised,
                                 EPrivacyCompromised,
                                 ENonrepudiationFailed,
                                 EGeneralException
    {
        int ret = this.readIntAt(this.position) ;
        this.position += 4 ;
        return(ret) ;
    }


    /**
     * Read an int from the Message at the given offset.
     */
    public int readIntAt(int at) throws IOException,
                                      EIntegrityCompromised,
                                      EPrivacyCompromised,
                                      ENonrepudiationFailed,
				      EGeneralException
    {
	this.ensureReadable(at, 4) ;
	return((this.body[at++] << 24) |
	       ((this.body[at++] & 0xff) << 16) |
	       ((this.body[at++] & 0xff) << 8) |
	       (this.body[at++] & 0xff)) ;
    }


    /** @see java.io.DataInput#readLong */
    public long readLong() throws IOException,
                                  EIntegrityCompromised,
                                  EPrivacyCompromised,
                                  ENonrepudiationFailed,
                                  EGeneralException
    {
        long ret = this.readLongAt(this.position) ;
        this.position += 8 ;
        return(ret) ;
    }


    /**
     * Read a long from the Message at the given offset.
     */
    public long readLongAt(int at) throws IOException,
                                           EIntegrityCompromised,
                                           EPrivacyCompromised,
                                           ENonrepudiationFailed,
					   EGeneralException
    {
	this.ensureReadable(at, 8) ;
	return(((long)(this.body[at++] & 0xff) << 56) |
	       ((long)(this.body[at++] & 0xff) << 48) |
	       ((long)(this.body[at++] & 0xff) << 40) |
	       ((long)(this.body[at++] & 0xff) << 32) |
	       ((long)(this.body[at++] & 0xff) << 24) |
	       ((long)(this.body[at++] & 0xff) << 16) |
	       ((long)(this.body[at++] & 0xff) << 8) |
	       ((long)(this.body[at++] & 0xff))) ;
    }


    /** @see java.io.DataInput#readFloat */
    public float readFloat() throws IOException,
                             EIntegrityCompromised,
                             EPrivacyCompromised,
                             ENonrepudiationFailed,
                             EGeneralException
    {
        return Float.intBitsToFloat(this.readInt()) ;
    }


    /**
     * Read a float from the Message at the given offset.
     */
    public float readFloatAt(int at) throws IOException,
                                            EIntegrityCompromised,
                                            EPrivacyCompromised,
                                            ENonrepudiationFailed,
				            EGeneralException
    {
        return Float.intBitsToFloat(this.readIntAt(at)) ;
    }


    /** @see java.io.DataInput#readDouble */
    public double readDouble() throws IOException,
                             EIntegrityCompromised,
                             EPrivacyCompromised,
                             ENonrepudiationFailed,
                             EGeneralException
    {
        return Double.longBitsToDouble(this.readLong()) ;
    }


    /**
     * Read a double from the Message at the given offset.
     */
    public double readDoubleAt(int at) throws IOException,
                                              EIntegrityCompromised,
                                              EPrivacyCompromised,
                                              ENonrepudiationFailed,
					      EGeneralException
    {
        return Double.longBitsToDouble(this.readLongAt(at)) ;
    }

    /** @see java.io.DataInput#readLine */
    public String readLine() throws IOException,
				    EIntegrityCompromised,
				    EPrivacyCompromised,
				    ENonrepudiationFailed,
				    EGeneralException
    {
	String ret = this.readLineAt(this.position) ;
	if (ret == null)
	    return null ;
	this.position += ret.length() + 1 ;
	if (this.position > this.count)
	    this.position = this.count ;
	return(ret) ;
    }


    /**
     * Read a line from the Message at the given offset.
     */
    public String readLineAt(int at) throws IOException,
					    EIntegrityCompromised,
					    EPrivacyCompromised,
					    ENonrepudiationFailed,
					    EGeneralException
    {
	StringBuffer sb = new StringBuffer() ;
	int read ;

	while ((read = this.peekByte(at++)) != -1)
	{
	    if (read == '\n')
		break ;
	    sb.append((char)read) ;
	}

	if (read == -1 && sb.length() == 0)
	    return null ;
	return sb.toString() ;
    }


    /** @see java.io.DataInput#readUTF */
    public String readUTF() throws IOException,
				   EIntegrityCompromised,
				   EPrivacyCompromised,
				   ENonrepudiationFailed,
				   EGeneralException
    {
        String ret = this.readUTFAt(this.position) ;
	this.position += this.lengthUTFAt(this.position) + 4 ;
        return ret ;
    }


    /**
     * Read a UTF string with a two byte length at the current position.
     */
    public String readShortUTF() throws IOException,
					EIntegrityCompromised,
					EPrivacyCompromised,
					ENonrepudiationFailed,
					EGeneralException
    {
        String ret = this.readShortUTFAt(this.position) ;
	this.position += this.readShortAt(this.position) + 2 ;
        return ret ;
    }


    /**
     * Read a UTF string at the current position without moving past it.
     */
    public String peekUTF() throws IOException,
                                   EIntegrityCompromised,
                                   EPrivacyCompromised,
                                   ENonrepudiationFailed,
                                   EGeneralException
    {
        return this.readUTFAt(this.position) ;
    }


    /**
     * Read a UTF string at the current position and parse it as a byte.
     */
    public byte readUTFToByte() throws IOException,
                                       EIntegrityCompromised,
                                       EPrivacyCompromised,
                                       ENonrepudiationFailed,
				       EGeneralException
    {
        byte ret = Byte.valueOf(this.readUTFAt(this.position)).byteValue() ;
	this.position += this.lengthUTFAt(this.position) + 4 ;
        return ret ;
    }


    /**
     * Read a String from the Message at the given offset.
     */
    public String readUTFAt(int at)
            throws IOException,
                   EIntegrityCompromised,
                   EPrivacyCompromised,
                   ENonrepudiationFailed,
	           EGeneralException
    {
	return this.readUTFInternal(at, false) ;
    }


    /**
     * Read a short UTF string from the Message at the given offset.
     */
    private String readShortUTFAt(int at)
            throws IOException,
                   EIntegrityCompromised,
                   EPrivacyCompromised,
                   ENonrepudiationFailed,
	           EGeneralException
    {
	return this.readUTFInternal(at, true) ;
    }


    /**
     * Read UTF string from message at specified index.  This is used to handle
     * regular UTF and short UTF which differ in the number of bytes used to
     * describe the length of the string: long uses four bytes (int) and short
     * uses two (short).
     * 
     * @param int index
     * @param boolean useShort - if true the string is a shortUTF else not
     * @return String
     * @exception IOException
     * @exception EIntegrityCompromised
     * @exception EPrivacyCompromised
     * @exception ENonrepudiationFailed
     * @exception EGeneralException
     */
    private String readUTFInternal(int index, boolean useShort)
            throws IOException,
                   EIntegrityCompromised,
                   EPrivacyCompromised,
                   ENonrepudiationFailed,
                   EGeneralException
    {
        int utflen ;
        if (useShort)
            utflen = this.readShortAt(index) ;
        else
            utflen = this.readIntAt(index) ;

        /* increment index to after the length */
        index += useShort ? 2 : 4 ;
        char[] chararr = new char[utflen] ;
        int c, char2, char3 ;
        int count = 0 ;
        int chararr_count = 0 ;

        while(count < utflen)
	{
	    /*
	     * WARNING: The byte buffer is used as an unsigned buffer and char2
	     * as well as some other things (such as bytes added to the buffer as
	     * shifted) depend on this.  Thus we use bitmasks to ensure that the
	     * sign bit is cleared across a byte or word.
	     */
	    c = this.readByteAt(index++) & 0xff ;

	    switch (c >> 4)
	    {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
		    /* 0xxxxxxx */
		    count++ ;
		    chararr[chararr_count++] = (char)c ;
		    break ;

                case 12:
                case 13:
		    /* 110x xxxx   10xx xxxx */
		    count += 2 ;
		    if (count > utflen)
			throw new UTFDataFormatException() ;
		    char2 = this.readByteAt(index++) & 0xff ;
		    if ((char2 & 0xC0) != 0x80)
			throw new UTFDataFormatException() ;
		    chararr[chararr_count++] = (char)(((c & 0x1F) << 6) |
						      (char2 & 0x3F)) ;
		    break ;

                case 14:
		    /* 1110 xxxx  10xx xxxx  10xx xxxx */
		    count += 3 ;
		    if (count > utflen)
			throw new UTFDataFormatException() ;
		    char2 = this.readByteAt(index++) & 0xff ;
		    char3 = this.readByteAt(index++) & 0xff ;
		    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
			throw new UTFDataFormatException() ;
		    chararr[chararr_count++] = (char)(((c & 0x0F) << 12) |
						      ((char2 & 0x3F) << 6) |
						      ((char3 & 0x3F) << 0)) ;
		    break ;

                default:
		    /* 10xx xxxx,  1111 xxxx */
		    throw new UTFDataFormatException() ;
	    }
	}

	return new String(chararr, 0, chararr_count) ;
    }


    /**
     * Read the UTF length at the current position.
     */
    public int lengthUTF() throws IOException,
					EIntegrityCompromised,
					EPrivacyCompromised,
					ENonrepudiationFailed,
					EGeneralException

    {
	return this.lengthUTFAt(this.position) ;
    }


    /**
     * Read a length of a String from the Message at the given offset.
     * This does not return the length of the string but rather the length of
     * its UTF representation.
     */
    public int lengthUTFAt(int at)
	    throws IOException,
	           EIntegrityCompromised,
	           EPrivacyCompromised,
	           ENonrepudiationFailed,
	           EGeneralException
    {
        return this.readIntAt(at) ;
    }


    /**
     * Returns the (signed) byte at the given offset, or -1 past the end
     * of the body.
     */
    private int peekByte(int at)
    {
	if (this.body != null && at < this.count)
	    return this.body[at] ;
	return -1 ;
    }


    ///////////////////////////////////////////////////////////////////////////
    //	ObjectOutput, DataOutput, write
    ////////////////////////////////////////////////////////////////////////////


    /** @see java.io.DataOutput#write(int) */
    public void write(int iByte) {
	this.ensureCapacity(4) ;
        this.body[this.count++] = (byte)((iByte>>>24) & 0xff) ;
        this.body[this.count++] = (byte)((iByte>>>16) & 0xff) ;
        this.body[this.count++] = (byte)((iByte>>>8) & 0xff) ;
        this.body[this.count++] = (byte)(iByte & 0xff) ;
    }


    /** @see java.io.DataOutput#write(byte[]) */
    public void write(byte[] urByte_)  {
        this.ensureCapacity(urByte_.length) ;
	for (int counter = 0; counter < urByte_.length; ++counter)
	  this.body[this.count++] = urByte_[counter] ;
    }

    /** @see java.io.DataOutput#write(byte[], int, int) */
    public void write(byte[] urByte_, int offset, int length)
    {
	if (urByte_ == null)
	    throw new NullPointerException();
	if ((offset < 0) || (length < 0) || (offset + length > urByte_.length))
	    throw new IndexOutOfBoundsException();
        this.ensureCapacity(length) ;
	for (int counter = 0; counter < length; ++counter)
	  this.body[this.count++] = urByte_[offset + counter] ;
    }


    /** @see java.io.DataOutput#writeBoolean */
    public void writeBoolean(boolean v) {
	if (v)
	    this.write((byte)1) ;
	else
	    this.write((byte)0) ;
    }

    /** @see java.io.DataOutput#writeByte */
    public void writeByte(int v) {
	this.write((byte)v) ;
    }

    /** @see java.io.DataOutput#writeShort */
    public void writeShort(int v) {
	this.write((short)v) ;
    }

    /** @see java.io.DataOutput#writeChar */
    public void writeChar(int v) {
	this.write((char)v) ;
    }

    /** @see java.io.DataOutput#writeInt */
    public void writeInt(int v) {
	this.write(v) ;
    }

    /** @see java.io.DataOutput#writeLong */
    public void writeLong(long v) {
	this.write(v) ;
    }

    /** @see java.io.DataOutput#writeFloat */
    public void writeFloat(float v) {
	this.write(v) ;
    }

    /** @see java.io.DataOutput#writeDouble */
    public void writeDouble(double v) {
	this.write(v) ;
    }


    /** @see java.io.DataOutput#writeBytes */
    public void writeBytes(String s) {
        int len = s.length();
	for (int i = 0 ; i < len ; ++i) {
	    this.write((byte)s.charAt(i));
	}
    }


    /** @see java.io.DataOutput#writeChars */
    public void writeChars(String s) {
        this.write(s);
    }


    /**
     * Writes a string as modified UTF-8 preceded by a four byte length.
     */
    public void writeUTF(String str) throws IOException {
        int strlen = str.length();
        int utflen = 0;
        int c;

        for (int i = 0; i < strlen; i++) {
            c = (int)str.charAt(i);
	    if ((c >= 0x0001) && (c <= 0x007F))
		utflen++;
	    else if (c > 0x07FF)
		utflen += 3;
	    else
		utflen += 2;
        }

        if (utflen > Integer.MAX_VALUE)
            throw new UTFDataFormatException(
		prMessageFormat.format(prAccessor.getString("STR062"),
		                       new Object[] {str}));

        this.ensureCapacity(utflen + 4) ;

        this.body[this.count++] = (byte)(0xFF & (utflen >> 24));
        this.body[this.count++] = (byte)(0xFF & (utflen >> 16));
        this.body[this.count++] = (byte)(0xFF & (utflen >>  8));
        this.body[this.count++] = (byte)(0xFF & (utflen >>  0));
        for (int i = 0; i < strlen; i++) {
	    c = str.charAt(i) ;
	    if ((c >= 0x0001) && (c <= 0x007F)) {
		this.body[this.count++] = (byte)c ;
	    }
	    else if (c > 0x07FF) {
		this.body[this.count++] = (byte)(0xE0 | ((c >> 12) & 0x0F)) ;
		this.body[this.count++] = (byte)(0x80 | ((c >>  6) & 0x3F)) ;
		this.body[this.count++] = (byte)(0x80 | ((c >>  0) & 0x3F)) ;
	    }
	    else {
		this.body[this.count++] = (byte)(0xC0 | ((c >>  6) & 0x1F)) ;
		this.body[this.count++] = (byte)(0x80 | ((c >>  0) & 0x3F)) ;
	    }
	}
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Write Byte
    ///////////////////////////////////////////////////////////////////////////

    /** Writes a single byte. */
    public void write(byte byte_) {
	this.ensureCapacity(1) ;
	this.body[this.count++] = byte_ ;
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Write Char
    ///////////////////////////////////////////////////////////////////////////

    /** Writes a char as two big-endian bytes. */
    public void write(char char_)  {
	this.ensureCapacity(2) ;
        this.body[this.count++] = (byte)((char_>>>8) & 0xff) ;
        this.body[this.count++] = (byte)(char_ & 0xff) ;
    }

    /** Writes each char as two big-endian bytes. */
    public void write(char[] mChar_)  {
        this.ensureCapacity(mChar_.length * 2) ;
	for (int counter = 0; counter < mChar_.length; ++counter) {
	  this.body[this.count++] = (byte)((mChar_[counter]>>>8) & 0xff);
	  this.body[this.count++] = (byte)(mChar_[counter] & 0xff);
	}
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Write Shorts
    ///////////////////////////////////////////////////////////////////////////

    /** Writes a short as two big-endian bytes. */
    public void write(short iShort_)  {
	this.ensureCapacity(2) ;
        this.body[this.count++] = (byte)((iShort_>>>8) & 0xff) ;
        this.body[this.count++] = (byte)(iShort_ & 0xff) ;
    }


    /** Writes each short as two big-endian bytes. */
    public void write(short[] mShort_)  {
        this.ensureCapacity(mShort_.length * 2) ;
	for (int counter = 0; counter < mShort_.length; ++counter) {
	  this.body[this.count++] = (byte)((mShort_[counter]>>>8) & 0xff);
	  this.body[this.count++] = (byte)(mShort_[counter] & 0xff);
	}
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Write Ints
    ///////////////////////////////////////////////////////////////////////////

    /** Writes each int as four big-endian bytes. */
    public void write(int[] mInt_)  {
        this.ensureCapacity(mInt_.length * 4) ;
	for (int counter = 0; counter < mInt_.length; ++counter) {
	  this.body[this.count++] = (byte)((mInt_[counter]>>>24) & 0xff) ;
	  this.body[this.count++] = (byte)((mInt_[counter]>>>16) & 0xff) ;
	  this.body[this.count++] = (byte)((mInt_[counter]>>>8) & 0xff) ;
	  this.body[this.count++] = (byte)(mInt_[counter] & 0xff) ;
	}
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Write Longs
    ///////////////////////////////////////////////////////////////////////////

    /** Writes a long as eight big-endian bytes. */
    public void write(long lLong_)  {
	this.ensureCapacity(8) ;
        this.body[this.count++] = (byte)((lLong_>>>56) & 0xffL) ;
        this.body[this.count++] = (byte)((lLong_>>>48) & 0xffL) ;
        this.body[this.count++] = (byte)((lLong_>>>40) & 0xffL) ;
        this.body[this.count++] = (byte)((lLong_>>>32) & 0xffL) ;
        this.body[this.count++] = (byte)((lLong_>>>24) & 0xffL) ;
        this.body[this.count++] = (byte)((lLong_>>>16) & 0xffL) ;
        this.body[this.count++] = (byte)((lLong_>>>8) & 0xffL) ;
        this.body[this.count++] = (byte)(lLong_ & 0xffL) ;
    }

    /** Writes each long as eight big-endian bytes. */
    public void write(long[] lLong_)  {
        this.ensureCapacity(lLong_.length * 8) ;
	for (int counter = 0; counter < lLong_.length; ++counter) {
	  this.body[this.count++] = (byte)((lLong_[counter]>>>56) & 0xffL);
	  this.body[this.count++] = (byte)((lLong_[counter]>>>48) & 0xffL);
	  this.body[this.count++] = (byte)((lLong_[counter]>>>40) & 0xffL);
	  this.body[this.count++] = (byte)((lLong_[counter]>>>32) & 0xffL);
	  this.body[this.count++] = (byte)((lLong_[counter]>>>24) & 0xffL);
	  this.body[this.count++] = (byte)((lLong_[counter]>>>16) & 0xffL);
	  this.body[this.count++] = (byte)((lLong_[counter]>>>8) & 0xffL);
	  this.body[this.count++] = (byte)(lLong_[counter] & 0xffL);
	}
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Write Floats
    ///////////////////////////////////////////////////////////////////////////

    /** Writes a float as its int bits. */
    public void write(float flFloat_)  {
        this.write(Float.floatToIntBits(flFloat_));
    }

    /** Writes each float as its int bits. */
    public void write(float[] flFloat_) throws IOException   {
	for (int counter = 0; counter < flFloat_.length; ++counter)
	  this.write(flFloat_[counter]);
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Write Doubles
    ///////////////////////////////////////////////////////////////////////////

    /** Writes a double as its long bits. */
    public void write(double dlDouble_)  {
	this.write(Double.doubleToLongBits(dlDouble_));
    }

    /** Writes each double as its long bits. */
    public void write(double[] dlDouble_)  {
	for (int counter = 0; counter < dlDouble_.length; ++counter)
	    this.write(dlDouble_[counter]);
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Write String
    ///////////////////////////////////////////////////////////////////////////

    /** Writes each char of the string as two big-endian bytes. */
    public void write(String strText_)  {
	int length = strText_.length();
        this.ensureCapacity(length * 2) ;
	for (int counter = 0; counter < length; ++counter) {
          char charFrac = strText_.charAt(counter) ;
          this.body[this.count++] = (byte)((charFrac>>>8) & 0xff) ;
          this.body[this.count++] = (byte)(charFrac & 0xff) ;
	}
    }




    ///////////////////////////////////////////////////////////////////////////
    //	Capacity Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Ensure that the specified number of additional bytes can be written
     * to this <code>Message</code>.
     *
     * @param nBytes The number of additional bytes that need to be written to
     * this <code>Message</code>.
     */
    protected void ensureCapacity(int nBytes) {

	this.copyIfProtected() ;

        if(this.body == null) {
	  this.body = new byte[ this.defaultCapacity ] ;
	}

	int oldCapacity = this.body.length;
	int needed = this.count + nBytes ;

	if (oldCapacity < needed) {
	    byte[] oldBody = this.body ;

	    int newCapacity = this.capacityIncrement > 0 ?
		oldCapacity + this.capacityIncrement : oldCapacity * 2 ;

	    if (newCapacity < needed) {
		newCapacity = needed ;
	    }

	    this.body = new byte[newCapacity] ;
	    System.arraycopy(oldBody, 0, this.body, 0, this.count) ;
	}

    }


    /**
     * Ensure that at least nBytes bytes are available to be read.
     * If not an EOFException is thrown.
     */
    protected void ensureAvailable(int nBytes)
            throws EOFException {

	if(this.countUnread() < nBytes)
	    throw new EOFException() ;
    }


    /**
     * Ensure that nBytes can be read from the Message starting at pos.
     * If not an EOFException is thrown.
     */
    protected void ensureReadable(int pos, int nBytes)
            throws EOFException {


	if (pos + nBytes > this.count)
	    throw new EOFException() ;
    }


    /**
     * Returns the number of unread bytes left in this <code>Message</code>.
     */
    public int countUnread() {
	return this.count - this.position ;
    }


    /**
     * Returns the current capacity of this <code>Message</code>.
     */
    public int cap() {
        if(this.body == null) {
	    return(0) ;
	}
	return this.body.length ;
    }


    public int capInc() {
	return this.capacityIncrement ;
    }


    public int count() {
	return this.count ;
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Read Arrays
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Reads exactly <code>b.length</code> bytes of data from this message into
     * the array of bytes, or throws an EOFException if not enough are left.
     */
    public final int read(byte[] b_)  throws EOFException  {
	this.ensureAvailable(b_.length);
	int counter = 0;
	for (; counter < b_.length; ++counter)
	  b_[counter] = (byte)this.body[this.position++];
	return counter;
    }

    /**
     * Reads exactly <code>char[].length</code> chars of data from this message
     * into the array of chars, or throws an EOFException if not enough are
     * left.
     */
    public final void read(char[] c_)  throws EOFException  {
	this.ensureAvailable(c_.length * 2);
	for (int counter = 0; counter < c_.length; ++counter)
	  c_[counter] = (char)((this.body[this.position++] << 8) |
			(this.body[this.position++] & 0xff) );
    }

    /**
     * Reads exactly <code>short[].length</code> shorts of data from this
     * message into the array of shorts, or throws an EOFException if not
     * enough are left.
     */
    public final void read(short[] s_)  throws EOFException {
	this.ensureAvailable(s_.length * 2);
	for (int counter = 0; counter < s_.length; ++counter)
	  s_[counter] = (short)((this.body[this.position++] << 8) |
			(this.body[this.position++] & 0xff) );
    }

    /**
     * Reads exactly <code>int[].length</code> ints of data from this message
     * into the array of ints, or throws an EOFException if not enough are
     * left.
     */
    public final void read(int[] inInt) throws EOFException {
	this.ensureAvailable(inInt.length * 4);
	for (int counter = 0; counter < inInt.length; ++counter)
	  inInt[counter] = (int)((this.body[this.position++] << 24)  |
			(this.body[this.position++] & 0xff)  <<  16                    |
			(this.body[this.position++] & 0xff)  <<  8                     |
			(this.body[this.position++] & 0xff) );
    }


    /**
     * Reads exactly <code>long[].length</code> longs of data from this message
     * into the array of long, or throws an EOFException if not enough are
     * left.
     */
    public final void read(long[] lnLong) throws EOFException  {
	this.ensureAvailable(lnLong.length * 8);
	for (int counter = 0; counter < lnLong.length; ++counter)
	  lnLong[counter] = ((long)(this.body[this.position++] & 0xff) << 56) |
			((long)(this.body[this.position++] & 0xff) << 48)            |
			((long)(this.body[this.position++] & 0xff) << 40)            |
			((long)(this.body[this.position++] & 0xff) << 32)            |
			((long)(this.body[this.position++] & 0xff) << 24)            |
			((long)(this.body[this.position++] & 0xff) << 16)            |
			((long)(this.body[this.position++] & 0xff) << 8)             |
			((long)(this.body[this.position++] & 0xff));
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Clone the Message
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Clones the message.
     * Creates a <code>new Message</code> and copies the existing
     * <code>Message</code> body to the newly created <code>Message</code>.
     */
    public Object clone() {
	try {
	    Message clone = (Message)super.clone() ;
	    if(this.body != null)
		clone.body = (byte[])this.body.clone() ;
	    this.protectedState = true ;
	    return clone ;
	}
	catch (CloneNotSupportedException e) {
	    // this should never happen
	    throw new EAssertFailure(e.toString(), e) ;
	}
    }

    /**
     * Creates a shallow copy of Message
     */
    public Object shallowClone() {
	try {
	    return super.clone() ;
	}
	catch (CloneNotSupportedException e) {
	    // this should never happen
	    throw new EAssertFailure(e.toString(), e) ;
	}

    }

    /**
     * Creates a shallow copy of a message and marks this message as
     * protected, so that its body is copied before the next write.
     */
    public Object protectedClone() {
        Object o = null;
        try {
	    this.protectedState = true ;
            o = super.clone();
        }
	catch (CloneNotSupportedException e) {
	    // this should never happen
	    throw new EAssertFailure(e.toString(), e) ;
        }
        return o;
    }


    /**
     * If the message is protected this routine makes a copy of the byte
     * array of the message.
     */
    private void copyIfProtected() {
        if (this.protectedState) {
	    if (this.body != null) {
                this.body = (byte[])this.body.clone();
	    }
            this.protectedState = false;
	}
    }


    public int length() {
	return (this.body != null ? this.body.length : 0) +
               (this.subject != null ? this.subject.length() : 0) ;
    }


    public int available() {
        return(this.countUnread()) ;
    }


    public void close() {
    }


    public int read() throws IOException {
	if (this.countUnread() < 1)
	    return -1 ;
	return this.readByte() & 0xff ;
    }


    public int read(byte[] b0,
                    int off,
                    int len)
    {
	if (this.countUnread() < 1)
	    return -1 ;
	int ret = this.readAt(this.position, b0, off, len) ;
	this.position += ret ;
	return ret ;
    }


    public int readAt(int pos, byte[] b0, int off, int len) {

	int count = this.count - pos ;
	if (count > b0.length) {
	    count = b0.length ;
	}
	if (count > len) {
	    count = len ;
	}
	System.arraycopy(this.body, pos, b0, off, count) ;
	return count ;
    }



    /*
     * A stream over a body that can be pointed at the body as it is now, so
     * that a body grown or replaced since the stream was made is read.
     */
    private static class BodyInput extends ByteArrayInputStream {
	BodyInput(byte[] body) { super(body) ; }
	void follow(byte[] body) { this.buf = body ; this.count = body.length ; }
    }


    /*
     * Reads an object at the current position through a reused
     * ObjectInputStream over the body and advances the position by the
     * number of bytes consumed.
     */
    public Object readObject()
        throws ClassNotFoundException,
	       IOException
    {
	int avail ;

	if(this.inBuffer == null) {
	    this.inBuffer = new BodyInput(this.body) ;
	    this.inBuffer.reset() ;
	    this.inBuffer.skip(this.position) ;
	    avail = this.inBuffer.available() ;
	    this.objectIn = new ObjectInputStream(this.inBuffer) ;
	}
	else {
	    this.inBuffer.follow(this.body) ;
	    this.inBuffer.reset() ;
	    this.inBuffer.skip(this.position) ;
	    avail = this.inBuffer.available() ;
	}

	Object ret = this.objectIn.readObject() ;

	this.position += avail - this.inBuffer.available() ;
	return ret ;
    }


    /**
     * Reads an object at the current position with a new ObjectInputStream
     * and advances the position by the number of bytes consumed.
     */
    public Object readObjectMessage()
        throws ClassNotFoundException,
	       IOException
    {
	if (this.inBuffer == null)
	    this.inBuffer = new BodyInput(this.body) ;
	this.inBuffer.follow(this.body) ;

	int avail = 0 ;
	Object ret = null ;

	try {
	    this.inBuffer.reset() ;
	    this.inBuffer.skip(this.position) ;
	    avail = this.inBuffer.available() ;
	    this.objectIn = new ObjectInputStream(this.inBuffer) ;
	    ret = this.objectIn.readObject() ;
	}
	catch (ClassNotFoundException e) {

	    /*
	     * Use CCLObjectInputStream as a last resort on JDK 1.2 and greater.
	     */
	    String version = System.getProperty("java.version") ;
	    if (version == null || version.startsWith("1.1.") ||
		version.startsWith("1.0."))
	    {
		throw e ;
	    }

	    this.inBuffer.reset() ;
	    this.inBuffer.skip(this.position) ;
	    avail = this.inBuffer.available() ;
	    this.objectIn = new CCLObjectInputStream(this.inBuffer) ;
	    ret = this.objectIn.readObject() ;
	}

	this.position += avail - this.inBuffer.available() ;
        return ret ;
    }


    public long skip(long n)  {

        if ((this.position + n <= this.count)
            && ((this.position + n) >= 0)) {
            this.position += (int)n ;
        }
        else if (n != 0) {
            n = this.count - this.position ;
            this.position = this.count ;
        }

	return n ;
    }


    public void flush() throws IOException {}


    /*
     * Serializes the object through one ObjectOutputStream that is reused
     * for this Message, and appends only the newly written bytes to the body.
     */
    public void writeObject(Object obj) throws IOException {
	int pos = 0 ;
	if(this.outBuffer == null) {
	    this.outBuffer = new ByteArrayOutputStream() ;
	    this.objectOut = new ObjectOutputStream(this.outBuffer) ;
	}
	else {
	    pos = this.outBuffer.size() ;
	}

	// Try to make objectOut flush its output stream so we can copy the
	// bytes into the body.
	try {
	    this.objectOut.writeObject(obj) ;
	    this.objectOut.flush() ;
	}
	finally {
	    byte[] b = this.outBuffer.toByteArray() ;
	    this.write(b, pos, b.length - pos) ;
	}
    }




}
