package progress.message.jclient;

import javax.jms.JMSException;

import org.w3c.dom.Document;

/**
 * A text message whose text is an XML document.
 */
public interface XMLMessage extends Message, javax.jms.TextMessage
{
    /** Sets the body from the given document. */
    public void setDocument(Document document) throws JMSException;

    /** @return the body parsed as a document */
    public Document getDocument() throws JMSException;
}
