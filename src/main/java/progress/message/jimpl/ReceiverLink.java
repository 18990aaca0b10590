package progress.message.jimpl;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;

/**
 * A ReceiverLink object handles Messages for a specified subject. This
 * class is used by the QueueReceiver class and is implemented as a
 * MessageHandler subclass.
 */
class ReceiverLink extends MessageHandler
{
   private final QueueReceiver receiver;

   /**
    * Creates the link for the given QueueReceiver.
    */
   ReceiverLink(QueueReceiver receiver, boolean guaranteed)
   {
   	  // Unlike BrowserHandler, the guaranteed flag here is chosen by the caller.
   	  super(null, true, guaranteed);
   	  this.receiver = receiver;
   }
   
   /**
    * Handles the specified envelope.
    *
    *    <P>This handler takes the following actions:
    *
    *    <UL>
    *    <LI>On a queue-empty or queue-not-empty notification, or a dropped broker connection, it
    *        updates the receiver's state and wakes a thread waiting on the pending lock.</LI>
    *    <LI>Other system messages sent by the broker are not passed on.</LI>
    *    <LI>A real JMS message is handed to the receiver's message handler.</LI>
    *    </UL>
    *    </P>
    */
   public void handleMessage(progress.message.zclient.Session session, Envelope envelope)
   {
      // Subjects are matched by suffix, so a queueEmpty or queueNotEmpty notice for any queue name
      // is handled here.
      String strSubject = envelope.getMessage().getSubject();

      // On queue empty, the receiver switches to no-wait mode and drops one outstanding request;
      // for example, 2 becomes 1 and 0 stays 0.
      if (strSubject.endsWith(".queueEmpty"))
      {
         QueueReceiver.setNoWaitMode(receiver, true);

         // Decrement the outstanding request count, never below zero.
         synchronized (receiver.receivedQueue)
         {
            receiver.outstandingRequested = receiver.outstandingRequested >= 1? receiver.outstandingRequested - 1 : 0;
         }

         // Free up a thread waiting on the pending lock.
         synchronized (QueueReceiver.getPendingLock(receiver))
         {
            QueueReceiver.setAwaitingRequest(receiver, false);
            // notify wakes only one waiting thread, not all of them.
            QueueReceiver.getPendingLock(receiver).notify() ;
         }
      }
      else
         if (strSubject.endsWith(".queueNotEmpty"))
         {
            QueueReceiver.setNoWaitMode(receiver, false);

            synchronized (QueueReceiver.getPendingLock(receiver))
            {
               QueueReceiver.setAwaitingRequest(receiver, false);
               // Free up a thread waiting on the pending lock.
               QueueReceiver.getPendingLock(receiver).notify() ;
            }
         }
      else
         if (strSubject.equals("$SYS.client.brokerConnectionDropped"))
         {
            // closed is set before notifyAll inside the same lock, so every woken waiter sees the
            // receiver as closed.
            synchronized (receiver.getReceivedMessagesQueue())
            {
               // Mark the receiver as closed.
               receiver.closed = true;
               // Free up any thread waiting on the received messages queue.
               receiver.getReceivedMessagesQueue().notifyAll();
            }

            // A dropped connection also ends the wait for new requests, in the same way as the
            // queue-empty path.
            QueueReceiver.setNoWaitMode(receiver, true);

            synchronized (QueueReceiver.getPendingLock(receiver))
            {
               QueueReceiver.setAwaitingRequest(receiver, false);
               // Free up a thread waiting on the pending lock.
               QueueReceiver.getPendingLock(receiver).notify() ;
            }
         }
      // If the message is a control message sent by the broker
      else if (SessionConfig.isSystemSubject(strSubject))
      {
         if (receiver.connection.exceptionListener != null)
         {
         }
      }
      else
      {
         IMessageHandler msgHandler = QueueReceiver.getMessageHandler(receiver);
         // Deliver the envelope to the message handler, which will put an actual JMS Message on the consumer's queue.
         msgHandler.handleMessage(session, envelope);
         // The return skips the handlerDone below, so only the message handler deals with a
         // delivered envelope.
         return;
      }
      // Every system-subject envelope, including the three notices above, is finished here and
      // never delivered.
      envelope.handlerDone(isGuaranteed(), false);
   }
}
