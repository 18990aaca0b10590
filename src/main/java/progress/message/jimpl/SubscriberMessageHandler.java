/*
 * Turns each incoming envelope into a read-only JMS message for a TopicSubscriber and routes it.
 * If the message must not reach the subscriber's application queue, it is tagged with the
 * subscriber and added to the session's delivery helper. This covers a message published on this
 * same connection while noLocal is set, and one the selector rejects. Any other message goes onto
 * the subscriber's received-messages queue. If the subscriber is closing, the envelope is finished
 * instead.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/*
 * A MessageHandler object handles envelopes for a specified subject.
 *  
 */
class SubscriberMessageHandler implements IMessageHandler
  {

    private final TopicSubscriber subscriber;
    
    private SubscriberMessageHandler(TopicSubscriber subscriber)
    {
      this.subscriber = subscriber;
    }

    /**
     * Handles the specified envelope by putting it on the consumer's message queue.
     */
    public void handleMessage(
      progress.message.zclient.Session session,
      Envelope envelope)
    {
      Message jmsMsg = null;

      // A message is local when the broker IDs are equal and the connection-and-local ID shifted
      // right by 16 equals getBrokerIdHigh. For example, 0x30005 >> 16 = 3 matches a conID of 3.
      if (subscriber.noLocal)
      {
        if (envelope.getBrokerID() == subscriber.session.connection.getBrokerID())
        {
          long conID = subscriber.session.connection.getBrokerIdHigh();
          // Messages published on this same connection go to the delivery helper.
          if (envelope.getConnectionAndLocalID() >> 16 == conID)
          {
            try
            {
              jmsMsg = subscriber.createReadOnlyMessage(envelope);
              jmsMsg.setConsumer(subscriber);
              TopicMessageQueue deliveryHelper =
                ((TopicSession) subscriber.session).getDeliveryHelper();
              // The delivery helper is shared across the session, so additions to it are made
              // under its own lock.
              synchronized (deliveryHelper)
              {
                deliveryHelper.addMessage(jmsMsg);
              }
            }
            catch (Exception ex)
            {
              // Any failure is printed, and the method returns whether or not the message reached
              // the delivery helper.
              ex.printStackTrace();
            }
            return;
          }
        }
      }

      try
      {
        jmsMsg = subscriber.createReadOnlyMessage(envelope);

        // A null selector accepts every message; only a non-null selector that fails to match
        // diverts the message.
        if (subscriber.selector != null && !subscriber.selector.match(jmsMsg))
        {
          try
          {
            jmsMsg.setConsumer(subscriber);
            TopicMessageQueue deliveryHelper =
              ((TopicSession) subscriber.session).getDeliveryHelper();
            synchronized (deliveryHelper)
            {
              deliveryHelper.addMessage(jmsMsg);
            }
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
          return;
        }

        // Holding the queue's lock makes the closing check and the enqueue one step relative to
        // other code that synchronizes on the same queue.
        synchronized (subscriber.getReceivedMessagesQueue())
        {
          if (subscriber.isClosing())
          {
            // A closing subscriber gets nothing queued; its envelope is finished right here.
            envelope.handlerDone(subscriber.zMessageHandler.isGuaranteed(), false);
          }
          else
          {
            subscriber
              .getReceivedMessagesQueue()
              .receiveMessage(jmsMsg);
          }
        }
      }
      catch (JMSException ex)
      {
        // The envelope is dropped when no message can be made from it.
      }
    }

    // Lets the owning subscriber construct this handler.
    SubscriberMessageHandler(TopicSubscriber subscriber, EmptyPlaceholderB marker)
    {
      this(subscriber);
    }
  }
