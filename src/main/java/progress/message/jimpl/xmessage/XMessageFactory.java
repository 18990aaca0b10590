package progress.message.jimpl.xmessage;

import javax.jms.JMSException;

import progress.message.jimpl.IXMessageFactory;
import progress.message.zclient.Envelope;

/**
 * Creates the XML and multipart messages, empty for a session or from a received envelope.
 * Session and Message load this class by name.
 */
public class XMessageFactory implements IXMessageFactory
{
    public progress.message.jclient.XMLMessage createXMLMessage() throws JMSException
    {
        return new XMLMessage();
    }

    public progress.message.jclient.MultipartMessage createMultipartMessage() throws JMSException
    {
        return new MultipartMessage();
    }

    /**
     * The envelope forms serve received messages; the no-argument forms give empty messages for a
     * session to fill.
     */
    public progress.message.jclient.XMLMessage createXMLMessage(Envelope envelope) throws JMSException
    {
        return new XMLMessage(envelope);
    }

    public progress.message.jclient.MultipartMessage createMultipartMessage(Envelope envelope) throws JMSException
    {
        return new MultipartMessage(envelope);
    }
}
