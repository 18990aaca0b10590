/*
 * Turns the broker's connection-dropped system message into a JMS exception for the connection's
 * exception listener, then tears the connection down. The constructor registers this object
 * through replaceHandler and converts registration failures into JMSException. For each envelope,
 * handleMessage checks the subject, reads an error byte, an int and a UTF string from the message,
 * maps the byte to an underlying exception and notifies the listener. It then closes the
 * connection if needed, disconnects, and marks the envelope done.
 */
package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.msg.IMgram;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;

class ConnectionMessageHandler extends MessageHandler
  implements IMessageHandler {

  private final Connection connection2;

  public ConnectionMessageHandler(Connection connection2)
    throws JMSException {
    super(null, true, true);
    this.connection2 = connection2;
    try {
      replaceHandler(this);
    } catch (EInvalidSubjectSyntax e) {
      JMSException jmsEx = JMSExceptionUtil.createJMSException(e);
      throw jmsEx;
    } catch (EGeneralException e) {
      JMSException jmsEx = JMSExceptionUtil.createJMSException(e);
      throw jmsEx;
    }
  }

  public void handleMessage(progress.message.zclient.Session sess, Envelope env) {

    if (connection2.exceptionListener != null
        && 
        env.getMessage().getSubject().equals(
          "$SYS.client.brokerConnectionDropped")) {

      JMSException jmsEx;
      // These defaults survive only as far as reading gets: if readByte succeeds but a later read
      // throws, the broker's byte is kept with the default text.
      byte error         = -5;
      String errorString = "Connection dropped";
      Exception orgEx;
      try{
        error = env.getMessage().readByte();
        int brokerErrorCode     = env.getMessage().readInt();
        errorString = env.getMessage().readUTF(); //use the error string that comes from the broker
      }catch(Exception e){
        //We failed to read the values out of the event. Go with the defaults
      }
      orgEx = null;
      // Maps the error byte to a cause: -20 gives EUnexpectedMgram, -3 gives
      // EIntegrityCompromised, and anything else, including the default -5, gives IOException.
      switch (error) {
        case -20:
          orgEx = new EUnexpectedMgram((IMgram) null);
          break;

        case -3:
          orgEx = new EIntegrityCompromised();
          break;

        default:
          orgEx = new IOException();
          break;
      }

      // The code is passed as its decimal text, so an error byte of -3 becomes "-3".
      jmsEx = JMSExceptionUtil.createJMSException(errorString,
        new Integer(error).toString(), orgEx);
      connection2.exceptionListener.onException(jmsEx);
    }

    // Teardown is checked separately so that it happens even when no exception listener is
    // registered.
    if (env.getMessage().getSubject().equals(
      "$SYS.client.brokerConnectionDropped")) {
      try {
        // check connection status first
        if (!connection2.closing && !connection2.closed)
          connection2.close();
      } catch (JMSException exJmsClose) {
        // ignore a failed close
      } finally {
        // In finally so disconnectAll runs even when close throws or was skipped.
        connection2.disconnectAll();
      }
    }

    // Reached for every envelope, dropped-connection or not, using the guarantee setting of the
    // connection's own handler.
    env.handlerDone(connection2.messageHandler.isGuaranteed(), false);
  }
}
