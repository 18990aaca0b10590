package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.jclient.MultipartMessage;
import progress.message.jclient.XMLMessage;
import progress.message.zclient.Envelope;

/**
 * Creates XML and multipart messages, new or from a received envelope. The implementation is
 * loaded by name.
 */
public interface IXMessageFactory
{
    /**
     * New, empty messages for sending.
     */
    public XMLMessage createXMLMessage() throws JMSException;

    public MultipartMessage createMultipartMessage() throws JMSException;

    /**
     * These forms build the message from a received envelope.
     */
    public XMLMessage createXMLMessage(Envelope envelope) throws JMSException;

    public MultipartMessage createMultipartMessage(Envelope envelope) throws JMSException;
}
