package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.util.jclient.StreamMessageInputStream;
import progress.message.util.jclient.StreamMessageOutputStream;
import progress.message.zclient.Envelope;

/**
 * Body of a map message, held as a Hashtable from name to value. marshal writes it into the
 * envelope as a count followed by name/value pairs, and the envelope constructor reads the same
 * layout back.
 */
public class MapMessage extends Message implements progress.message.jclient.MapMessage
{
   /**
    * Hashtable accepts neither null names nor null values, which is why the setters remove an
    * entry instead of storing null.
    */
   private transient Hashtable map = new Hashtable();

   MapMessage(Envelope envelope) throws java.io.IOException, javax.jms.MessageFormatException
   {
      super(envelope);

      // The layout must match marshal: an int count first, then count pairs of name and value. If
      // a name repeats in the stream, the later value wins.
      int length = this.envelope.getMessage().readInt();
      StreamMessageInputStream vStream = new StreamMessageInputStream(this.envelope.getMessage());
      for (int x=0;x<length;x++)
      {
         String key = vStream.readString();
         Object value = vStream.readObject();
         map.put(key,value);
      }
   }

   public MapMessage()
   {
      super((short) 3);
   }

   public Object clone()
   {
      // super.clone leaves the copy pointing at this map, so the table is cloned to keep the two
      // messages' entries apart. The values themselves, byte arrays included, stay shared.
      MapMessage c = (MapMessage)super.clone();
      c.map = (Hashtable)map.clone();
      return c;
   }

   public Object protectedClone()
   {
      // Same as clone: without its own table, the protected copy and this message would see each
      // other's puts and removes.
      MapMessage rc = (MapMessage)super.protectedClone();
      rc.map = (Hashtable)map.clone();
      return rc;
   }

   public boolean getBoolean(String arg) throws JMSException
   {
      // A missing name reaches Boolean.valueOf(null) and gives false. Any String other than "true"
      // (ignoring case) also gives false.
      Object vValue = map.get(arg);
      if (vValue instanceof Boolean)
      {
         return ((Boolean)vValue).booleanValue();
      }
      else
      if (vValue == null || vValue instanceof String)
      {
         return Boolean.valueOf((String)vValue).booleanValue();
      }
      else
         throw new MessageFormatException("");
   }

   public byte getByte(String arg) throws JMSException
   {
      // A missing name is neither Byte nor String, so it ends in MessageFormatException.
      Object vValue = map.get(arg);
      if (vValue instanceof Byte)
      {
         return ((Byte)vValue).byteValue();
      }
      else
      if (vValue instanceof String)
      {
         // Unparseable or out-of-range text, such as "200", throws NumberFormatException, which is
         // not a JMSException.
         return Byte.parseByte((String)vValue);
      }
      else
         throw new MessageFormatException("");
   }

   public short getShort(String arg) throws JMSException
   {
      // Only a Byte widens to short. An Integer is rejected even when it would fit.
      Object vValue = map.get(arg);
      if (vValue instanceof Short)
      {
         return ((Short)vValue).shortValue();
      }
      else
      if (vValue instanceof Byte)
      {
         return ((Byte)vValue).byteValue();
      }
      else
      if (vValue instanceof String)
      {
         return Short.parseShort((String)vValue);
      }
      else
         throw new MessageFormatException("");
   }

   public char getChar(String arg) throws JMSException
   {
      // Only a Character is accepted; no String conversion is done. A missing name throws
      // NullPointerException rather than MessageFormatException.
      Object vValue = map.get(arg);
      if (vValue instanceof Character)
      {
         return ((Character)vValue).charValue();
      }
      else
      if (vValue == null)
         throw new NullPointerException();
      else
         throw new MessageFormatException("");
   }

   public int getInt(String arg) throws JMSException
   {
      // Byte and Short widen to int. A Long is rejected whatever its value.
      Object vValue = map.get(arg);
      if (vValue instanceof Integer)
      {
         return ((Integer)vValue).intValue();
      }
      else
      if (vValue instanceof Byte)
      {
         return ((Byte)vValue).intValue();
      }
      else
      if (vValue instanceof Short)
      {
         return ((Short)vValue).intValue();
      }
      else
      if (vValue instanceof String)
      {
         return Integer.parseInt((String)vValue);
      }
      else
         throw new MessageFormatException("");
   }

   public long getLong(String arg) throws JMSException
   {
      // Every integral type up to Integer widens to long.
      Object vValue = map.get(arg);
      if (vValue instanceof Long)
      {
         return ((Long)vValue).longValue();
      }
      else
      if (vValue instanceof Byte)
      {
         return ((Byte)vValue).longValue();
      }
      else
      if (vValue instanceof Short)
      {
         return ((Short)vValue).longValue();
      }
      else
      if (vValue instanceof Integer)
      {
         return ((Integer)vValue).longValue();
      }
      else
      if (vValue instanceof String)
      {
         return Long.parseLong((String)vValue);
      }
      else
         throw new MessageFormatException("");
   }

   public float getFloat(String arg) throws JMSException
   {
      // A Double is not narrowed to float and throws MessageFormatException.
      Object vValue = map.get(arg);
      if (vValue instanceof Float)
      {
         return ((Float)vValue).floatValue();
      }
      else
      if (vValue instanceof String)
      {
        return Float.valueOf((String)vValue).floatValue();
      }
      else
         throw new MessageFormatException("");
   }

   public double getDouble(String arg) throws JMSException
   {
      Object vValue = map.get(arg);
      // Float widens without rounding back, so 0.1f comes out as 0.10000000149011612.
      if (vValue instanceof Double)
      {
         return ((Double)vValue).doubleValue();
      }
      else
      if (vValue instanceof Float)
      {
         return ((Float)vValue).doubleValue();
      }
      else
      if (vValue instanceof String)
      {
         return Double.valueOf((String)vValue).doubleValue();
      }
      else
          throw new MessageFormatException("");
   }

   public String getString(String arg) throws JMSException
   {
      // Every wrapper type converts through String.valueOf, and a missing name gives null. A
      // byte[] value throws.
      Object vValue = map.get(arg);

      if (vValue instanceof String)
         return (String)vValue;
      else
      if (vValue instanceof Boolean)
         return String.valueOf((Boolean)vValue);
      else
      if (vValue instanceof Byte)
         return String.valueOf((Byte)vValue);
      else
      if (vValue instanceof Character)
         return String.valueOf((Character)vValue);
      else
      if (vValue instanceof Double)
         return String.valueOf((Double)vValue);
      else
      if (vValue instanceof Float)
         return String.valueOf((Float)vValue);
      else
      if (vValue instanceof Integer)
         return String.valueOf((Integer)vValue);
      else
      if (vValue instanceof Long)
         return String.valueOf((Long)vValue);
      else
      if (vValue instanceof Short)
         return String.valueOf((Short)vValue);
      else
      if (vValue == null)
         return null;
      else
         throw new MessageFormatException("");
   }

   public byte[] getBytes(String arg) throws JMSException
   {
      // Returns the stored array itself, so changes the caller makes to it change the message
      // body.
      Object vValue = map.get(arg);
      if (vValue == null)
         return null;
      else
      if (vValue instanceof byte[])
      {
         return (byte[])vValue;
      }
      else
         throw new MessageFormatException("");
   }

   public Object getObject(String arg) throws JMSException
   {
      // Returns the stored object without conversion or copying, and null for a missing name.
      return map.get(arg);
   }

   public Enumeration getMapNames() throws JMSException
   {
      // Enumerates the keys of the live table; the order is whatever Hashtable gives.
      return map.keys();
   }

   /**
    * Sets a <CODE>boolean</CODE> value with the given name, into the JMSMapMessage.
    *
    * @param		key - the name of the <CODE>boolean</CODE>
    * @param		value - the <CODE>boolean</code> value to set in the JMSMapMessage.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- JMS operation fails due to a JMS error.
    */
   public void setBoolean(String key, boolean value) throws JMSException
   {
      // The read-only check comes first, so a rejected call leaves the map unchanged.
      if (bodyReadOnly)
         throw new MessageNotWriteableException(prAccessor.getString("MAP_MSG_BODY_READ_ONLY"));
      else
      map.put(key, new Boolean(value));

   }


   /**
    * Sets a <CODE>byte</CODE> value with the given name, into the JMSMapMessage.
    *
    * @param		key - the name of the <CODE>byte</CODE>

    * @param		value - the <CODE>byte</code> value to set in the JMSMapMessage.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- JMS operation fails due to a JMS error.
    */

   public void setByte(String key, byte value) throws JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException("Message body is Read-Only");
      else
      map.put(key, new Byte(value));
   }


   /**
    * Sets a <CODE>short</CODE> value with the given name, into the JMSMapMessage.
    *
    * @param		key - the name of the <CODE>short</CODE>
    * @param		value - the <CODE>short</code> value to set in the JMSMapMessage.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- JMS operation fails due to a JMS error.
    */

   public void setShort(String key, short value) throws JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException("Message body is Read-Only");
      else
      map.put(key, new Short(value));
   }


   /**
    * Sets a <CODE>Unicode character</CODE> value with the given name, into the JMSMapMessage.
    *
    * @param		key - the name of the <CODE>Unicode character</CODE>
    *
    * @param		value - the <CODE>Unicode character</code> value to set in the JMSMapMessage.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- JMS operation fails due to a JMS error.
    */

   public void setChar(String key, char value) throws JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException("Message body is Read-Only");
      else
      map.put(key, new Character(value));

   }


   /**
    * Sets a <CODE>int</CODE> with the given name, into the JMSMapMessage.
    *
    * @param		key - the name of the <CODE>int</CODE>
    * @param		value - the <CODE>int</code> value to set in the JMSMapMessage.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- JMS operation fails due to a JMS error.
    */

   public void setInt(String key, int value) throws JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException("Message body is Read-Only");
      else
      map.put(key, new Integer(value));

   }


   /**
    * Sets a <CODE>long</CODE> value with the given name, into the JMSMapMessage.
    *
    * @param		key - the name of the <CODE>long</CODE>
    * @param		value - the <CODE>long</code> value to set in the JMSMapMessage.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- JMS operation fails due to a JMS error.
    */

   public void setLong(String key, long value) throws JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException("Message body is Read-Only");
      else
      map.put(key, new Long(value));
   }


   /**
    * Sets a <CODE>float</CODE> value with the given name, into the JMSMapMessage.
    *
    * @param		key - the name of the <CODE>float</CODE>
    * @param		value - the <CODE>float</code> value to set in the JMSMapMessage.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- JMS operation fails due to a JMS error.
    */

   public void setFloat(String key, float value) throws JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException("Message body is Read-Only");
      else
      map.put(key, new Float(value));

   }


   /**
    * Sets a <CODE>double</CODE> value with the given name, into the JMSMapMessage.
    *
    * @param		key - the name of the <CODE>double</CODE>
    *
    * @param		value - the <CODE>double</code> value to set in the JMSMapMessage.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- JMS operation fails due to a JMS error.
    */

   public void setDouble(String key, double value) throws JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException("Message body is Read-Only");
      else
      map.put(key, new Double(value));

   }


   /**
    * Sets a <CODE>String</CODE> with the given name, into the JMSMapMessage.
    *
    * @param		key - the name of the <CODE>String</CODE>
    *
    * @param		value - the <CODE>String</code> value to set in the JMSMapMessage.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- JMS operation fails due to a JMS error.
    */

   public void setString(String key, String value) throws JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException("Message body is Read-Only");
      else if (value == null)
      {
         // A null String cannot be put into the Hashtable, so it removes the name instead.
         // getString then returns null for it.
         if (map.get(key)!= null)
            map.remove(key);
      }
      else
      map.put(key, value);
   }



   /**
    * Sets a <CODE>bytes</CODE> with the given name, into the JMSMapMessage.
    *
    *
    * @param		key - the name of the <CODE>bytes</CODE>
    * @param		value - the <CODE>bytes</code> value to set in the JMSMapMessage.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- JMS operation fails due to a JMS error.
    */

   public void setBytes(String key, byte[] value) throws JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException("Message body is Read-Only");
      else if (value == null)
      {
         // A non-null array is stored without copying, so later changes to the caller's array show
         // up in the message.
         if (map.get(key)!= null)
            map.remove(key);
      }
      else
      map.put(key, value);
   }



   /**
    * Sets a <CODE>bytes</CODE> with the given name, into the JMSMapMessage.
    *
    * @param		key - the name of the <CODE>bytes</CODE>
    * @param		value - the <CODE>bytes</code> value to set in the JMSMapMessage.
    *
    * @param		offset - the initial offset within the byte array.
    *
    * @param		length - the number of bytes to use.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- JMS operation fails due to a JMS error.
    */

   public void setBytes(String key, byte[] value, int offset, int length) throws JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException("Message body is Read-Only");
      else if (value == null || length == 0)
      {
         // A zero length also removes the name rather than storing an empty array, so getBytes
         // then returns null.
         if (map.get(key)!= null)
            map.remove(key);
      }
      else
      {
         // Only the slice is kept. For example, offset 2 and length 3 of a 10-byte array stores
         // bytes 2 to 4. A negative length throws NegativeArraySizeException here, and a range
         // past the array end throws IndexOutOfBoundsException from arraycopy.
         byte[] bytes = new byte[length];
         System.arraycopy(value, offset, bytes, 0, length);
         map.put(key, bytes);
      }
   }



   /**
    * Sets a Java object value with the given name, into the JMSMapMessage.
    *
    * @param		key - the name of the <CODE>String</CODE>
    * @param		value - the <CODE>Object</code> value to set in the JMSMapMessage.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- JMS operation fails due to a JMS error.
    */

   public void setObject(String key, Object value) throws JMSException
   {
      // No type check is made here on the value.
      if (bodyReadOnly)
         throw new MessageNotWriteableException("Message body is Read-Only");
      else if (value == null)
      {
         if (map.get(key)!= null)
            map.remove(key);
      }
      else
      map.put(key, value);
   }


   /**
    * This method is used to check if the Map contains an item with
    * the specified name.
    */
   public boolean itemExists(String key) throws JMSException
   {
      // Unlike the setters, this check ignores the read-only state.
      return map.containsKey(key);
   }

   public void marshal() throws JMSException
   {
      envelope.getMessage().setBody(null);
      // The count is written before the pairs, in the same order the envelope constructor reads
      // them.
      envelope.getMessage().writeInt(map.size());
      StreamMessageOutputStream vStream = new StreamMessageOutputStream(envelope.getMessage());
      // Hashtable order is unspecified. The reader rebuilds a map, so order does not matter.
      Enumeration vEnum = map.keys();
      while (vEnum.hasMoreElements())
      {
         try
         {
            String key = (String)vEnum.nextElement();
            vStream.writeString(key);
            vStream.writeObject(map.get(key));
         }
         catch (IOException e)
         {
            // By this point the count and any earlier pairs are already written.
            throw JMSExceptionUtil.createJMSException(e);
         }
      }
   }

   public void clearBody() throws JMSException
   {
      super.clearBody();
      // Replacing the table rather than clearing it leaves an enumeration taken from getMapNames
      // still walking the old table.
      map = new Hashtable();
   }
}
