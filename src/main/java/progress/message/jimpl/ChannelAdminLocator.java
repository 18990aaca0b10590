package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.jclient.Channel;

/**
 * This class locates and loads the implementation of ChannelAdmin.
 */
class ChannelAdminLocator
{
   private static ChannelAdminLocator instance = null;

   // The specific name of the ChannelAdmin Implementation class.
   private static final String CHANNEL_ADMIN_CLASS =
      "progress.message.jimpl.channel.ChannelAdmin";

   // ChannelAdmin implementation class, loaded on first use.
   private Class channelAdminClass = null;

   /**
    * Returns the one instance of this class.
    */
   static ChannelAdminLocator getInstance()
   {
      if (instance == null)
      {
         instance = new ChannelAdminLocator();
      }
      return instance;
   }

   // The constructor for this class is private so that instances come from getInstance().
   private ChannelAdminLocator()
   {
   }

   /**
    * Creates a ChannelAdmin and sets the given channel on it.
    */
   ChannelAdmin loadChannelAdmin(Channel newChannel)
      throws ClassNotFoundException, IllegalAccessException, InstantiationException
   {
      // Only load the class on the first request.
      if (channelAdminClass == null)
      {
         // If the class cannot be found, ClassNotFoundException reaches the caller and
         // channelAdminClass stays null, so the next call tries the load again.
         channelAdminClass = Class.forName(CHANNEL_ADMIN_CLASS);
      }

      // Only the Class object is cached; each call builds a new ChannelAdmin through its
      // no-argument constructor.
      ChannelAdmin channelAdmin = (ChannelAdmin) channelAdminClass.newInstance();

      channelAdmin.setChannel(newChannel);

      return channelAdmin;
   }

   /**
    * Creates a new ChannelAdmin.
    */
   ChannelAdmin newChannelAdmin()
      throws ClassNotFoundException, IllegalAccessException, InstantiationException, JMSException
   {
      // Only load the class on the first request.
      if (channelAdminClass == null)
      {
         channelAdminClass = Class.forName(CHANNEL_ADMIN_CLASS);
      }

      // Unlike loadChannelAdmin, no channel is set on the new instance.
      ChannelAdmin channelAdmin = (ChannelAdmin) channelAdminClass.newInstance();

      return channelAdmin;
   }
}
