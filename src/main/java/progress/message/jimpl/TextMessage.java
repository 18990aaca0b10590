package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * A message whose body is one String. The text is kept here and written into the envelope by
 * marshal(); a null text is sent as an empty body.
 *
 * @see                javax.jms.TextMessage
 */
public class TextMessage extends Message implements javax.jms.TextMessage
{
   private String text = null;

   public TextMessage()
   {
      super((short) 6);
   }

   /**
    * Reads the text from a received envelope.
    */
   protected TextMessage(Envelope envelope) throws JMSException
   {
      super(envelope);
      try
      {
         // An empty body leaves the text null, so an empty text and a null text look the same.
         if (envelope.getMessage().count() > 0)
            text = envelope.getMessage().readUTF();
      }
      catch (IOException e)
      {
         throw JMSExceptionUtil.createJMSException(e);
      }
   }

   public void setText(String text) throws JMSException
   {
      if (bodyReadOnly)
         throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
      this.text = text;
   }

   public String getText() throws JMSException
   {
      // A write-only body can still be read; no read-only check applies here.
      return text;
   }

   public void marshal() throws JMSException
   {
      // The old body is cleared first, so marshalling twice does not append the text twice. A null
      // text leaves the body empty.
      envelope.getMessage().setBody(null);
      if (text != null)
      {
         try
         {
            envelope.getMessage().writeUTF(text);
         }
         catch (IOException e)
         {
            throw JMSExceptionUtil.createJMSException(e);
         }
      }
   }

   public void clearBody() throws JMSException
   {
      super.clearBody();
      // The text lives here, not in the envelope, so it is cleared as well.
      text = null;
   }
}
