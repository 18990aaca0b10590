package progress.message.jclient;

import javax.jms.JMSException;

import org.w3c.dom.Document;

/**
 * A session: the JMS session plus the acknowledge mode and message types this client adds.
 */
public interface Session extends javax.jms.Session
{
    /**
     * Acknowledge mode in which Message.acknowledge() acknowledges that single message only. It is
     * the mode a message must come from to be acknowledged and forwarded.
     */
    public static final int SINGLE_MESSAGE_ACKNOWLEDGE = 1004;

    /** Creates an empty XML message. */
    public XMLMessage createXMLMessage() throws JMSException;

    /** Creates an XML message holding the given text. */
    public XMLMessage createXMLMessage(String text) throws JMSException;

    /** Creates an XML message holding the given document. */
    public XMLMessage createXMLMessage(Document document) throws JMSException;

    /** Creates an empty multipart message. */
    public MultipartMessage createMultipartMessage() throws JMSException;
}
