package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Acknowledges and releases, on its own thread, the messages a topic session's subscribers
 * dropped: those published on the same connection to a noLocal subscriber, and those the
 * client-side selector refused. The subscriber handlers put them in the session's delivery
 * helper. The thread ends once the session is closing.
 */
class SessionAcknowledgeProcessor extends Thread
{
    private final TopicSession session;

    SessionAcknowledgeProcessor(TopicSession session)
    {
        super("SessionAcknowledgeProcessor");
        this.session = session;
    }

    public void run()
    {
        TopicMessageQueue dropped = session.getDeliveryHelper();
        for (;;)
        {
            // Waits for a dropped message; null ends the thread, which happens once the session is
            // closing.
            Message message = dropped.nextMessage();
            if (message == null)
                return;

            MessageConsumer consumer = message.getConsumer();
            try
            {
                consumer.acknowledge(message.getEnvelope());
            }
            catch (JMSException e)
            {
                // A failed acknowledgement is reported on the connection and the loop goes on.
                session.connection.notifyException(e);
            }
            // Released whether or not the acknowledgement succeeded.
            consumer.release(message);
        }
    }
}
