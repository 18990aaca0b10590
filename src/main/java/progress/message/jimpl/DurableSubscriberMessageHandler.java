package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/*
 * A MessageHandler object handles envelopes for a specified subject.
 *  
 */
  class DurableSubscriberMessageHandler implements IMessageHandler
  {

  	private final DurableSubscriber subscriber;
  	
    private DurableSubscriberMessageHandler(DurableSubscriber subscriber)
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

      // With noLocal set, a message published on this same connection is never queued for receipt;
      // it goes to the session's delivery helper.
      if (subscriber.noLocal)
      {
        if (envelope.getBrokerID() == subscriber.connection.getBrokerID())
        {
          // The connection ID sits above the low 16 bits of the envelope's combined ID; for
          // example (5 << 16) | 3 shifted right by 16 gives 5.
          long conID = subscriber.connection.getBrokerIdHigh();
          // Messages published on this same connection go to the delivery helper.
          if (envelope.getConnectionAndLocalID() >> 16 == conID)
          {
            try
            {
              jmsMsg = subscriber.createReadOnlyMessage(envelope);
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
        }
      }

      try
      {
        jmsMsg = subscriber.createReadOnlyMessage(envelope);

        // A message the filter rejects goes to the delivery helper, not to the subscriber's queue.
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

        // Unlike the non-durable handler, the message is queued without taking the queue's lock or
        // checking whether the subscriber is closing.
        subscriber.getReceivedMessagesQueue().receiveMessage(jmsMsg);
      }
      catch (JMSException ex)
      {
        // The envelope is dropped when no message can be made from it.
      }
    }

    // Lets the owning subscriber construct this handler.
    DurableSubscriberMessageHandler(DurableSubscriber subscriber, EmptyPlaceholderD marker)
    {
      this(subscriber);
    }
  }
