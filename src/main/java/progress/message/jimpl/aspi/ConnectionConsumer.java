package progress.message.jimpl.aspi;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

import progress.message.client.EGeneralException;
import progress.message.jimpl.Connection;
import progress.message.jimpl.DurableSubscriber;
import progress.message.jimpl.IConnectionConsumer;
import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.Message;
import progress.message.jimpl.MessageConsumer;
import progress.message.jimpl.QueueConnection;
import progress.message.jimpl.QueueReceiver;
import progress.message.jimpl.QueueSession;
import progress.message.jimpl.Session;
import progress.message.jimpl.TopicConnection;
import progress.message.jimpl.TopicSession;
import progress.message.jimpl.TopicSubscriber;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * A connection consumer. It receives through a QueueReceiver, TopicSubscriber or
 * DurableSubscriber made for it on the connection, each on its own channel, and is that
 * consumer's message handler, called on the channel's dispatch thread. Each message goes to a
 * ServerSession taken from the pool: the message is loaded into the server session's Session and
 * the ServerSession is started, so that Session.run() gives it to the session's MessageListener
 * and acknowledges it in that session.
 */
public class ConnectionConsumer implements javax.jms.ConnectionConsumer, IConnectionConsumer, IMessageHandler
{
    private ServerSessionPool sessionPool;

    /** The consumer that receives the messages; null until it is open. */
    private MessageConsumer consumer = null;

    /**
     * Set once by close(); read and written only under this object's lock.
     */
    private boolean closed = false;

    ConnectionConsumer(ServerSessionPool sessionPool)
    {
        this.sessionPool = sessionPool;
    }

    /**
     * Opens a receiver on the queue. It asks the broker for more messages as they are handed on.
     */
    void openReceiver(QueueConnection connection, javax.jms.Queue queue, String selector) throws JMSException
    {
        // The default session is fetched before this lock is taken, so the connection's lock is
        // not held inside it here.
        QueueSession session = (QueueSession) getDefaultSession(connection);
        // Messages may arrive before the constructor returns; the handler waits for this lock.
        synchronized (this)
        {
            consumer = new QueueReceiver(connection, session, queue, selector, this);
        }
    }

    /**
     * Opens a subscriber to the topic, a durable one when a subscription name is given.
     */
    void openSubscriber(TopicConnection connection, javax.jms.Topic topic, String name, String selector)
        throws JMSException
    {
        TopicSession session = (TopicSession) getDefaultSession(connection);
        // This is the same lock as in openReceiver, so the handler sees either null or the
        // finished consumer.
        synchronized (this)
        {
            if (name == null)
                consumer = new TopicSubscriber(connection, session, topic, selector, this);
            else
                consumer = new DurableSubscriber(connection, session, name, topic, selector, this);
        }
    }

    /**
     * The consumers belong to the connection's default session, made on first use. The messages
     * themselves are acknowledged in the server sessions.
     */
    private static Session getDefaultSession(Connection connection) throws JMSException
    {
        // Locked on the connection so that two consumers opened at once do not both make a default
        // session.
        synchronized (connection)
        {
            if (connection.getDefaultJSession() == null)
            {
                // Non-transacted and AUTO_ACKNOWLEDGE; the session type follows the connection's
                // type.
                if (connection instanceof QueueConnection)
                    connection.setDefaultJSession(
                        ((QueueConnection) connection).createQueueSession(false, Session.AUTO_ACKNOWLEDGE));
                else
                    connection.setDefaultJSession(
                        ((TopicConnection) connection).createTopicSession(false, Session.AUTO_ACKNOWLEDGE));
            }
            return (Session) connection.getDefaultJSession();
        }
    }

    /**
     * Synchronized, so a handler called while an open still holds the lock waits until the
     * consumer is assigned.
     */
    private synchronized MessageConsumer getConsumer()
    {
        return consumer;
    }

    private synchronized boolean isClosed()
    {
        return closed;
    }

    /**
     * Hands a message that arrived on the consumer's channel to a ServerSession. A queue receiver
     * then asks for more.
     */
    public void handleMessage(progress.message.zclient.Session zSession, Envelope envelope)
    {
        MessageConsumer consumer = getConsumer();
        // A message that arrives with no consumer assigned is ignored.
        if (consumer == null)
            return;
        // The outstanding request count drops as each message arrives.
        if (consumer instanceof QueueReceiver)
            ((QueueReceiver) consumer).decrementOutstandingRequested();

        // Delivery comes first, so a queue receiver asks for more only after this message is
        // handed on or released.
        deliver(consumer, envelope, false);

        if (consumer instanceof QueueReceiver && !isClosed())
        {
            try
            {
                ((QueueReceiver) consumer).makeGetRequest();
            }
            catch (EGeneralException e)
            {
                // the receiver's channel is gone, so nothing more will arrive
            }
        }
    }

    /**
     * Hands a message that a server session gave back on rollback or recover to a ServerSession
     * again, marked redelivered. It runs on a thread of its own, because the caller may hold the
     * pool's last ServerSession.
     */
    public void redeliver(final Envelope envelope)
    {
        // Read on the calling thread. deliver() releases the message if close has run by the time
        // it checks.
        final MessageConsumer consumer = getConsumer();
        Thread thread = new Thread("ConnectionConsumer redelivery")
        {
            public void run()
            {
                deliver(consumer, envelope, true);
            }
        };
        // Daemon, so a pending redelivery does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * One message for one ServerSession. A message the consumer's client-side selector refuses, or
     * one that arrives after close, is released instead.
     */
    private void deliver(MessageConsumer consumer, Envelope envelope, boolean redelivered)
    {
        try
        {
            // The first delivery read the body; a redelivery reads it again from the start.
            if (redelivered && envelope.getMessage().count() > 0)
                envelope.getMessage().gotoByte(0);
            Message message = Message.createMessage(envelope);
            if (redelivered)
                message.setJMSRedelivered(true);
            // Both parts are read-only, as for any received message.
            message.setPropertiesReadOnly(true);
            message.setBodyReadOnly(true);

            IMessageSelector filter = consumer.getSelector();
            // Checked before a ServerSession is taken, so no session is taken for a message that
            // is released.
            if (isClosed() || (filter != null && !filter.match(message)))
            {
                consumer.release(envelope);
                return;
            }

            // May block until the pool has a free ServerSession, which holds up this dispatch or
            // redelivery thread.
            ServerSession serverSession = sessionPool.getServerSession();
            javax.jms.Session jmsSession = serverSession.getSession();
            // An XA server session hands over its plain Session, which must be this provider's
            // Session class.
            if (jmsSession instanceof javax.jms.XASession)
                jmsSession = ((javax.jms.XASession) jmsSession).getSession();
            Session session = (Session) jmsSession;

            // A copy of the consumer bound to the server session acknowledges the message there.
            MessageConsumer sessionConsumer = (MessageConsumer) consumer.clone();
            sessionConsumer.bindSession(session);
            // Ties the message to this consumer and the server session, so that a rollback or
            // recover there calls redeliver here.
            message.setConnectionConsumer(this, session, sessionConsumer);
            // The message is loaded before start(), so that Session.run() finds it.
            session.setServerSession(serverSession);
            session.loadMsgFromCC(message);
            serverSession.start();
        }
        catch (JMSException e)
        {
            // the message cannot be handed on, so it is dropped
            consumer.release(envelope);
        }
        catch (IOException e)
        {
            // Same as for a JMSException: released and not retried.
            consumer.release(envelope);
        }
    }

    public ServerSessionPool getServerSessionPool() throws JMSException
    {
        return sessionPool;
    }

    /**
     * Stops receiving and closes the consumer and its channel. Messages already loaded into
     * server sessions are still delivered there.
     */
    public void close() throws JMSException
    {
        // The consumer is closed outside the lock, so a handler waiting in getConsumer or isClosed
        // is not held up by the close.
        MessageConsumer consumer;
        synchronized (this)
        {
            // A second close does nothing.
            if (closed)
                return;
            closed = true;
            consumer = this.consumer;
        }
        // Null when close comes before any open.
        if (consumer != null)
            consumer.close();
    }
}
