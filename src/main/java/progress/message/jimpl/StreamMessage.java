/*
 * Implements a JMS stream message on top of the envelope's message: writes go through a
 * StreamMessageOutputStream made anew by out() on every call, reads through one
 * StreamMessageInputStream that in() creates on first read and keeps in input. The body starts
 * writable; reset() sets bodyReadOnly, drops the reader and rewinds the envelope's message to byte
 * 0, after which only reads are allowed. clearBody() and both clone methods also drop the reader
 * so the next read builds a fresh one. IOExceptions become JMSExceptions through JMSExceptionUtil,
 * except that reaching the end of the body while reading becomes MessageEOFException.
 */
package progress.message.jimpl;

import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.util.jclient.StreamMessageInputStream;
import progress.message.util.jclient.StreamMessageOutputStream;
import progress.message.zclient.Envelope;

/**
 * A message whose body is a stream of typed values, written in order and read back in order
 * after reset(). The values go straight into the envelope's message, each behind a type code.
 *
 * @see                javax.jms.StreamMessage
 */
public class StreamMessage extends Message implements javax.jms.StreamMessage
{
   /** The reader of the body; it keeps the type read ahead and the byte array in progress. */
   private transient StreamMessageInputStream input = null;

   public StreamMessage()
   {
      super((short) 5);
   }

   /**
    * Wraps a received envelope; its body is read later through in(), not parsed here.
    */
   StreamMessage(Envelope envelope)
   {
      super(envelope);
   }

   public Object clone()
   {
      // The clone shares no reader with the original: keeping input would let both advance one
      // reader's position and read-ahead state.
      StreamMessage c = (StreamMessage) super.clone();
      c.input = null;
      return c;
   }

   public Object protectedClone()
   {
      // Same dropping of the reader as clone(), for the protected copy.
      StreamMessage c = (StreamMessage) super.protectedClone();
      c.input = null;
      return c;
   }

   public boolean readBoolean() throws JMSException
   {
      // Each read method follows this pattern: in() rejects a writable body with
      // MessageNotReadableException before any byte is touched, and readFailed maps an
      // IOException, turning the end of the body into MessageEOFException.
      try
      {
         return in().readBoolean();
      }
      catch (IOException e)
      {
         throw readFailed(e);
      }
   }

   public byte readByte() throws JMSException
   {
      try
      {
         return in().readByte();
      }
      catch (IOException e)
      {
         throw readFailed(e);
      }
   }

   public short readShort() throws JMSException
   {
      try
      {
         return in().readShort();
      }
      catch (IOException e)
      {
         throw readFailed(e);
      }
   }

   public char readChar() throws JMSException
   {
      try
      {
         return in().readChar();
      }
      catch (IOException e)
      {
         throw readFailed(e);
      }
   }

   public int readInt() throws JMSException
   {
      try
      {
         return in().readInt();
      }
      catch (IOException e)
      {
         throw readFailed(e);
      }
   }

   public long readLong() throws JMSException
   {
      try
      {
         return in().readLong();
      }
      catch (IOException e)
      {
         throw readFailed(e);
      }
   }

   public float readFloat() throws JMSException
   {
      try
      {
         return in().readFloat();
      }
      catch (IOException e)
      {
         throw readFailed(e);
      }
   }

   public double readDouble() throws JMSException
   {
      try
      {
         return in().readDouble();
      }
      catch (IOException e)
      {
         throw readFailed(e);
      }
   }

   public String readString() throws JMSException
   {
      try
      {
         return in().readString();
      }
      catch (IOException e)
      {
         throw readFailed(e);
      }
   }

   /**
    * Reads a byte array in pieces; -1 follows its last piece.
    */
   public int readBytes(byte[] value) throws JMSException
   {
      try
      {
         return in().readBytes(value);
      }
      catch (IOException e)
      {
         throw readFailed(e);
      }
   }

   public Object readObject() throws JMSException
   {
      try
      {
         return in().readObject();
      }
      catch (IOException e)
      {
         throw readFailed(e);
      }
   }

   public void writeBoolean(boolean value) throws JMSException
   {
      try
      {
         // Each write method follows this pattern: out() refuses a read-only body with
         // MessageNotWriteableException, and any IOException from the writer is wrapped with its
         // message and linked cause; writes have no special end-of-body case.
         out().writeBoolean(value);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   public void writeByte(byte value) throws JMSException
   {
      try
      {
         out().writeByte(value);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   public void writeShort(short value) throws JMSException
   {
      try
      {
         out().writeShort(value);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   public void writeChar(char value) throws JMSException
   {
      try
      {
         out().writeChar(value);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   public void writeInt(int value) throws JMSException
   {
      try
      {
         out().writeInt(value);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   public void writeLong(long value) throws JMSException
   {
      try
      {
         out().writeLong(value);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   public void writeFloat(float value) throws JMSException
   {
      try
      {
         out().writeFloat(value);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   public void writeDouble(double value) throws JMSException
   {
      try
      {
         out().writeDouble(value);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   public void writeString(String value) throws JMSException
   {
      try
      {
         out().writeString(value);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   public void writeBytes(byte[] value) throws JMSException
   {
      // Writes the whole array; a null array throws NullPointerException here from value.length.
      writeBytes(value, 0, value.length);
   }

   public void writeBytes(byte[] value, int offset, int length) throws JMSException
   {
      try
      {
         // offset and length are passed to the writer unchanged.
         out().writeBytes(value, offset, length);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   /**
    * Writes a boxed primitive, a String, a byte[] or null; any other object is refused with
    * MessageFormatException.
    */
   public void writeObject(Object value) throws JMSException
   {
      try
      {
         out().writeObject(value);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   /**
    * Makes the body read-only and puts the reader back at the first value.
    */
   public void reset() throws JMSException
   {
      // The flag is set first so that any write after reset fails in out(), and input is cleared
      // so that the next in() builds a new reader for the body.
      bodyReadOnly = true;
      input = null;
      try
      {
         // When cap() is 0 the message is not repositioned; otherwise gotoByte(0) moves it back to
         // the first byte before the next reader is made.
         if (envelope.getMessage().cap() != 0)
            envelope.getMessage().gotoByte(0);
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   public void clearBody() throws JMSException
   {
      super.clearBody();
      // A reader kept from before would belong to the old body, so it is dropped as well.
      input = null;
   }

   private StreamMessageInputStream in() throws JMSException
   {
      if (!bodyReadOnly)
         throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
      // Created once per read pass and kept, so that consecutive reads continue where the last one
      // stopped; reset(), clearBody() and the clones set it back to null.
      if (input == null)
         input = new StreamMessageInputStream(envelope.getMessage());
      return input;
   }

   private StreamMessageOutputStream out() throws JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
      // A new writer per call holds no state between writes, so nothing has to be dropped when the
      // body is cleared or reset.
      return new StreamMessageOutputStream(envelope.getMessage());
   }

   /**
    * The end of the body becomes MessageEOFException; a value of the wrong type is already a
    * MessageFormatException, which is a JMSException and not caught here.
    */
   private JMSException readFailed(IOException e)
   {
      // Only EOFException is singled out; the original exception stays linked for callers that
      // inspect it.
      if (e instanceof EOFException)
      {
         MessageEOFException eof = new MessageEOFException(prAccessor.getString("MSG_BODY_END"));
         eof.setLinkedException(e);
         return eof;
      }
      return JMSExceptionUtil.createJMSException(e);
   }
}
