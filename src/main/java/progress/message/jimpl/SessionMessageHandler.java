/*
 * Handles session-level envelopes. When the subject is the transaction idle-timeout one, it marks
 * the session as timed out, closes it without waiting while holding closeLock, wakes waiters and,
 * if the connection has an exception listener, reports a JMSException with code "-23". Envelopes
 * with any other subject are only finished. The EmptyPlaceholderA constructor is the way to build
 * it.
 */
package progress.message.jimpl;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.SessionConfig;

class SessionMessageHandler implements IMessageHandler
  {
  	
    private final Session session;
    
    /**
     * Private, so the only way in is the constructor that takes the marker argument.
     */
    private SessionMessageHandler(Session session)
    {
    	this.session = session;
    }

    /**
     * Handles the specified envelope; a transaction idle timeout closes the session
     * and is reported to the connection's exception listener.
     */
    public void handleMessage(
      progress.message.zclient.Session jSession,
      Envelope envelope)
    {
      // Only this exact subject string starts the close; any other subject goes straight to
      // handlerDone.
      if (envelope.getMessage().getSubject().equals("$SYS.TRANSACTION.IDLE_TIMEOUT"))
      {
        try
        {
          // Setting the flag and closing inside closeLock, before notifyAll, means a thread woken
          // on closeLock already sees transactionTimedOut as true.
          synchronized (session.closeLock)
          {
            session.transactionTimedOut = true;
            session.closeNoWait();

            // wake threads waiting on the close lock
            session.closeLock.notifyAll();
          }

          // The listener is read and called after closeLock is released, so the callback does not
          // run under that lock.
          ExceptionListener excL = session.getJconnection().exceptionListener;
          if (excL != null)
          {
            JMSException je =
              JMSExceptionUtil.createJMSException(
                prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"),
                "-23",
                null);
            excL.onException(je);
          }
        }
        catch (JMSException ex)
        {
          // A JMSException from the close or the report is printed only in debug mode and is
          // otherwise swallowed.
          if (SessionConfig.DEBUG)
            ex.printStackTrace();
        }
      }
      // Reached after either branch, including the timeout one.
      envelope.handlerDone(session.messageHandler.isGuaranteed(), false);
    }

    // Lets the owning session construct this handler.
    SessionMessageHandler(Session session, EmptyPlaceholderA marker)
    {
      this(session);
    }
  }
