/*
 * Implements a JMS bytes message whose body is the byte stream returned by envelope.getMessage(),
 * with the envelope and the bodyReadOnly flag inherited from Message. Every reader first checks
 * that bodyReadOnly is true, and every writer checks that it is false. Calling reset() moves the
 * body from write mode to read mode and rewinds the stream. So the order of use is: write values,
 * call reset(), then read them back in the same order and with the same types. Stream failures are
 * turned into JMS exceptions through JMSExceptionUtil. ESecurityGeneralException becomes a JMS
 * security exception, and EGeneralException and IOException become a plain JMSException.
 */
package progress.message.jimpl;

import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * Represents a concrete (native) BytesMessage, which extends Message
 * by adding a byte array payload.
 * <p>
 * This class implements all the methods required by the JMS BytesMessage
 * interface.
 */
public class BytesMessage extends Message implements
        progress.message.jclient.BytesMessage {
    /**
     * Construct a BytesMessage.
     */
    public BytesMessage() {
        // The short code is passed to the Message superclass, which sets up the envelope whose
        // message stream every read and write below works on.
        super((short) 2);
    }

    /*
     * Package-level constructor for a message, used by
     * classes within the jimpl namespace.
     */
    BytesMessage(Envelope envelope) {
        // Package-private, so only jimpl classes can wrap an existing Envelope. The body is that
        // envelope's own message stream, not a new empty one.
        super(envelope);
    }

    /**
     * @return the number of bytes in the body; the body must have been reset.
     */
    public long getBodyLength() throws JMSException {
        // The length can only be read in read mode, so a body still being written throws here. The
        // value comes from the stream's count(), not from countUnread(), which the readBytes
        // methods use to detect the end.
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        }
        return envelope.getMessage().count();
    }

    /**
     * Read a <code>Boolean</code> from the bytes message stream.
     */
    public boolean readBoolean() throws JMSException {
        // Every reader uses this same guard. Until reset() sets bodyReadOnly, any read throws
        // MessageNotReadableException, with the text taken from prAccessor.
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        }
        try {
            // The value is read at the stream's current position. Security failures become a JMS
            // security exception, while general and I/O failures are wrapped as a plain
            // JMSException.
            return envelope.getMessage().readBoolean();
        } catch (ESecurityGeneralException se) {
            throw JMSExceptionUtil.createJMSSecurityException(se);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (IOException ioex) {
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * Read a signed 8-bit value from the bytes message stream.
     */
    public byte readByte() throws JMSException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        }
        try {
            return envelope.getMessage().readByte();
        } catch (ESecurityGeneralException se) {
            throw JMSExceptionUtil.createJMSSecurityException(se);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (IOException ioex) {
            // Only readByte turns an EOFException into MessageEOFException. The other typed
            // readers wrap every IOException, including end-of-stream, as a generic JMSException.
            if (ioex instanceof EOFException)
                throw new MessageEOFException(ioex.getMessage());
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * Read a unsigned 8-bit number from the bytes message stream.
     */
    public int readUnsignedByte() throws JMSException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        }
        try {
            // The unsigned value is returned as an int, so it fits into the wider return type.
            return envelope.getMessage().readUnsignedByte();
        } catch (ESecurityGeneralException se) {
            throw JMSExceptionUtil.createJMSSecurityException(se);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (IOException ioex) {
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * Read a signed 16-bit number from the bytes message stream.
     */
    public short readShort() throws JMSException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        }
        try {
            return envelope.getMessage().readShort();
        } catch (ESecurityGeneralException se) {
            throw JMSExceptionUtil.createJMSSecurityException(se);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (IOException ioex) {
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * Read an unsigned 16-bit number from the bytes message stream.
     */
    public int readUnsignedShort() throws JMSException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        }
        try {
            // The unsigned 16-bit value is returned as an int, in the same way as
            // readUnsignedByte.
            return envelope.getMessage().readUnsignedShort();
        } catch (ESecurityGeneralException se) {
            throw JMSExceptionUtil.createJMSSecurityException(se);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (IOException ioex) {
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * Read a Unicode character value from the bytes message stream.
     */
    public char readChar() throws JMSException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        }
        try {
            return envelope.getMessage().readChar();
        } catch (ESecurityGeneralException se) {
            throw JMSExceptionUtil.createJMSSecurityException(se);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (IOException ioex) {
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * Read a signed 32-bit integer from the bytes message stream.
     */
    public int readInt() throws JMSException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        }
        try {
            return envelope.getMessage().readInt();
        } catch (ESecurityGeneralException se) {
            throw JMSExceptionUtil.createJMSSecurityException(se);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (IOException ioex) {
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * Read a signed 64-bit integer from the bytes message stream.
     */
    public long readLong() throws JMSException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        }
        try {
            return envelope.getMessage().readLong();
        } catch (ESecurityGeneralException se) {
            throw JMSExceptionUtil.createJMSSecurityException(se);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (IOException ioex) {
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * Read a <code>float</code> from the bytes message stream.
     */
    public float readFloat() throws JMSException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        }
        try {
            return envelope.getMessage().readFloat();
        } catch (ESecurityGeneralException se) {
            throw JMSExceptionUtil.createJMSSecurityException(se);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (IOException ioex) {
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * Read a <code>double</code> from the bytes message stream.
     */
    public double readDouble() throws JMSException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        }
        try {
            return envelope.getMessage().readDouble();
        } catch (ESecurityGeneralException se) {
            throw JMSExceptionUtil.createJMSSecurityException(se);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (IOException ioex) {
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * Read a string that has been encoded using a modified UTF-8 format from
     * the bytes message stream.
     */
    public String readUTF() throws JMSException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        }
        try {
        	/*
        	 * if cts compliance mode use short utf encoding
        	 */
        	if ( getBooleanProperty("JMS_SonicMQ_CTS_Message") ) {
        		return envelope.getMessage().readShortUTF();	
        	} else {
        		return envelope.getMessage().readUTF();
        	}

        } catch (ESecurityGeneralException se) {
            throw JMSExceptionUtil.createJMSSecurityException(se);
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (IOException ioex) {
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * Read a portion of the bytes message stream.
     */
    public int readBytes(byte value[]) throws JMSException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        } else if (envelope.getMessage().countUnread() == 0){
        	return -1;
        } else  {
        	return envelope.getMessage().read(value, 0, value.length);
        }
    }

    /**
     * Read a portion of the bytes message stream.
     */
    public int readBytes(byte value[], int length) throws JMSException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException(prAccessor
                    .getString("MSG_BODY_WRITE_ONLY"));
        } else if ((length < 0) || (length > value.length)) {
            throw new IndexOutOfBoundsException();
        } else if (envelope.getMessage().countUnread() == 0) {
        	return -1;
        }
        // Reads at most length bytes into value starting at index 0, and returns the count the
        // stream reports.
        return envelope.getMessage().read(value, 0, length);
    }

    /**
     * Write a <code>boolean</code> to the bytes message stream.
     */
    public void writeBoolean(boolean value) throws JMSException {
        // Every writer uses this guard. After reset() has set the body read-only, any write throws
        // MessageNotWriteableException.
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor
                    .getString("MSG_BODY_READ_ONLY"));
        }
        envelope.getMessage().writeBoolean(value);
    }

    /**
     * Write a <code>byte</code> to the bytes message stream.
     */
    public void writeByte(byte value) throws JMSException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor
                    .getString("MSG_BODY_READ_ONLY"));
        }
        envelope.getMessage().writeByte(value);
    }

    /**
     * Write a <code>short</code> to the bytes message stream.
     */
    public void writeShort(short value) throws JMSException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor
                    .getString("MSG_BODY_READ_ONLY"));
        }
        envelope.getMessage().writeShort(value);
    }

    /**
     * Write a <code>char</code> to the bytes message stream.
     */
    public void writeChar(char value) throws JMSException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor
                    .getString("MSG_BODY_READ_ONLY"));
        }
        envelope.getMessage().writeChar(value);
    }

    /**
     * Write a <code>int</code> to the bytes message stream.
     */
    public void writeInt(int value) throws JMSException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor
                    .getString("MSG_BODY_READ_ONLY"));
        }
        envelope.getMessage().writeInt(value);
    }

    /**
     * Write a <code>long</code> to the bytes message stream.
     */
    public void writeLong(long value) throws JMSException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor
                    .getString("MSG_BODY_READ_ONLY"));
        }
        envelope.getMessage().writeLong(value);
    }

    /**
     * Write a <code>float</code> to the bytes message stream.
     */
    public void writeFloat(float value) throws JMSException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor
                    .getString("MSG_BODY_READ_ONLY"));
        }
        envelope.getMessage().writeFloat(value);
    }

    /**
     * Write a <code>double</code> to the bytes message stream.
     */
    public void writeDouble(double value) throws JMSException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor
                    .getString("MSG_BODY_READ_ONLY"));
        }
        envelope.getMessage().writeDouble(value);
    }

    /**
     * Write a <code>String</code> to the bytes message stream using UTF-8
     * encoding.
     */
    public void writeUTF(String value) throws JMSException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor
                    .getString("MSG_BODY_READ_ONLY"));
        } else if (value == null) {
            throw new NullPointerException();
        }
        try {
            envelope.getMessage().writeUTF(value);
        } catch (IOException ioex) {
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * Write a byte array to the bytes message stream.
     */
    public void writeBytes(byte[] value) throws JMSException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor
                    .getString("MSG_BODY_READ_ONLY"));
        } else if (value == null) {
            throw new NullPointerException();
        }
        envelope.getMessage().write(value);
    }

    /**
     * write a portion of a byte array to the bytes message stream
     */
    public void writeBytes(byte[] value, int offset, int length)
            throws JMSException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor
                    .getString("MSG_BODY_READ_ONLY"));
        } else if (value == null) {
            throw new NullPointerException();
        }
        // Only null is checked here. Offset and length go to the stream's write unchanged, so the
        // stream decides what happens when they are out of range.
        envelope.getMessage().write(value, offset, length);
    }

    /**
     * Write a Java object to the bytes message stream.
     */
    public void writeObject(Object value) throws JMSException {
        // The read-only check comes first, so a read-only body reports
        // MessageNotWriteableException even when value is null or of an unsupported type.
        if (bodyReadOnly) {
            throw new MessageNotWriteableException(prAccessor
                    .getString("MSG_BODY_READ_ONLY"));
        } else if (value instanceof Boolean) {
            writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            writeByte(((Byte) value).byteValue());
        } else if (value instanceof byte[]) {
            // A byte[] goes to writeBytes, so its raw contents are written as they are, not as a
            // boxed value.
            writeBytes((byte[]) value);
        } else if (value instanceof Short) {
            writeShort(((Short) value).shortValue());
        } else if (value instanceof Integer) {
            writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            writeLong(((Long) value).longValue());
        } else if (value instanceof Float) {
            writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            writeDouble(((Double) value).doubleValue());
        } else if (value instanceof String) {
            // Strings go through writeUTF, so they get the same null and IOException handling as a
            // direct call.
            writeUTF(value.toString());
		} else if (value == null) {
            throw new NullPointerException();        
        } else {
            throw new MessageFormatException(
                    prAccessor.getString("INVALID_OBJECT_TYPE"));
        }
    }

    /**
     * Reset the bytes message stream and place it in read-only mode.
     */
    public void reset() throws JMSException {
        try {
            // The flag is set before the stream is rewound. If gotoByte throws, the body still
            // stays read-only, and the failure is reported as a JMSException.
            bodyReadOnly = true;
            // When cap() is 0 the rewind is skipped. An empty body just becomes read-only, and the
            // first read then finds nothing to read.
            if (envelope.getMessage().cap() != 0) {
                envelope.getMessage().gotoByte(0);
            }
        } catch (EGeneralException ex) {
            throw JMSExceptionUtil.createJMSException(ex);
        } catch (IOException ioex) {
            throw JMSExceptionUtil.createJMSException(ioex);
        }
    }

    /**
     * A small check that builds a message, writes one string and prints it back with readUTF. Any
     * exception, including a read made while the body is not read-only, is printed rather than
     * rethrown.
     */
    public static void main(String[] args) {
        BytesMessage newMsg = new BytesMessage();
        System.out.println("Successfully instantiated BytesMessage.");

        try {
            newMsg.writeUTF("It is time for all good men to run");
            System.out.println("Marshalled and Unmarshalled Message String: "
                    + newMsg.readUTF());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
