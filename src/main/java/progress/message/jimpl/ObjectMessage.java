package progress.message.jimpl;

import java.io.IOException;
import java.io.Serializable;

import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * The JMSObjectMessage class is used to send a message containing a
 * serializable Java object. It inherits and adds to the JMSMessage
 * interface.
 *
 * @see                javax.jms.ObjectMessage
 */

public class ObjectMessage extends Message implements progress.message.jclient.ObjectMessage
{
   public ObjectMessage()
   {
      super((short) 4);
   }


   ObjectMessage(Envelope envelope)
   {
      super(envelope);
   }



   /**
    * Sets the serializable object containing this messages body.
    * The object is written into a fresh message body if the current one
    * is not empty.
    *
    * @param		object - the java object to be written to the messages body.
    *
    * @exception	javax.jms.MessageNotWriteableException
    *    NOTE				- The message is in read-only mode, and hence
    *								the body cannot be written to.
    *
    * @exception	javax.jms.MessageFormatException
    *    NOTE				- The object cannot be converted to bytes.
    *
    */
   public void setObject(Serializable object) throws javax.jms.JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException(prAccessor.getString("OBJ_MSG_READ_ONLY"));
      else
         try
         {
            // A non-empty body is swapped for a fresh message, so the object is not written after
            // old bytes.
            if (envelope.getMessage().cap() != 0)
            {
               envelope.setMessage(new progress.message.zclient.Message());
            }
            envelope.getMessage().writeObject(object);
         }
         catch (IOException e)
         {
            // A serialization failure, such as an object graph that is not serializable, becomes a
            // MessageFormatException.
            throw new MessageFormatException(e.getMessage());
         }
   }


   /**
    * Returns the serializable object containing this messages data,
    * or null if the body is empty.
    * It creates a new copy of the object everytime this method is called.
    *
    * @exception	javax.jms.JMSException
    *    NOTE					- The class of the object cannot be found.
    *
    * @exception	javax.jms.MessageFormatException
    *    NOTE				- The object cannot be read from the bytes.
    *
    * @see	javax.jms.ObjectMessage
    */
   public Serializable getObject() throws javax.jms.JMSException
   {
      try
      {
         if (envelope.getMessage().cap() != 0)
         {
            // Rewinds to the start, so repeated calls each read and deserialize the whole body
            // again.
            envelope.getMessage().gotoByte(0);
            return (Serializable)envelope.getMessage().readObjectMessage();
         }
         else
            return null;
      }
      catch (IOException e)
      {
         MessageFormatException vException = new MessageFormatException(e.getMessage());
         vException.setLinkedException(e);
         throw vException;
      }
      catch (ClassNotFoundException e2)
      {
         // A class missing on this side becomes a JMSException with the cause linked.
         throw JMSExceptionUtil.createJMSException("Class not found: " + e2.getMessage(), e2);
      }
   }
}
