package progress.message.jimpl;

/**
 * A class to store a JMS Message.
 */
class MessageHolder
{
   /**
    * JMS Message.
    */
   Message msg;

   /**
    * The session this holder belongs to.
    */
   private final Session session;

   /**
    * Constructs an empty holder for the specified session.
    */
   MessageHolder(Session session)
   {
      // A new holder starts empty, so getMessage returns null until setMessage is called.
      this.session = session;
      this.msg = null;
   }

   /**
    * Gets the message.
    */
   Message getMessage()
   {
      return msg;
   }

   /**
    * Sets the message.
    */
   void setMessage(Message msg)
   {
      this.msg = msg;
   }

}
