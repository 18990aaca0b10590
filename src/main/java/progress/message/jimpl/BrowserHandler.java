package progress.message.jimpl;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;

/**
 * A BrowserHandler object handles envelopes for a specified subject.
 */
class BrowserHandler extends MessageHandler
{
   private final QueueBrowser browser;

   /**
    * Creates the handler for the given QueueBrowser.
    */
   BrowserHandler(QueueBrowser browser)
   {
      // The guaranteed flag is always true for a browser, unlike ReceiverLink, whose caller
      // chooses it.
      super(null, true, true);
      this.browser = browser;
   }

   /**
    * Handles the specified envelope.
    *
    * <P>Real JMS messages are passed on to the browser's message handler. System
    * messages sent by the broker are not passed on; their envelope is finished here.</P>
    */
   public void handleMessage(progress.message.zclient.Session session, Envelope envelope)
   {
      // If the message is a control message sent by the broker...
      if (SessionConfig.isSystemSubject(envelope.getMessage().getSubject()))
      {
         if (QueueBrowser.getQueueConnection(browser).exceptionListener != null)
         {
         }

         // Since we don't deliver this to the client, the envelope is finished here.
         envelope.handlerDone(QueueBrowser.getBrowserHandler(browser).isGuaranteed(), false);
         // System envelopes stop here and are never passed to the browser's handler.
         return;
         
      }
      // else (if the message *is* a real JMS message) hand it to the browser's message handler.
      else
      {
         // This branch does not call handlerDone; finishing the envelope is left to the browser's
         // handler.
         IMessageHandler realBrowserHandler = QueueBrowser.getMessageHandler(browser);
         realBrowserHandler.handleMessage(session, envelope);
      }
   }
}
