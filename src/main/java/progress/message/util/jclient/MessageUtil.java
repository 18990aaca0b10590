/*
 * Converts any JMS message into this provider's message type. It asks the session for a message of
 * the same body kind and copies the body in the way that kind allows. It then copies the
 * correlation ID, type, reply-to and all properties. The session-created messages are cast to the
 * progress.message.jimpl classes, so the session must be one that creates them. Headers other than
 * those three are not copied here.
 */
package progress.message.util.jclient;

import java.util.Enumeration;

import javax.jms.JMSException;

public class MessageUtil
{
    /** Copy a JMS message into a SonicMQ message.
     */
    public static progress.message.jimpl.Message
        copyMessage(javax.jms.Message msg, javax.jms.Session ls)
        throws JMSException
    {
        progress.message.jimpl.Message newMsg = null;
        if (msg instanceof javax.jms.TextMessage)
        {
            progress.message.jimpl.TextMessage txtMsg = (progress.message.jimpl.TextMessage)ls.createTextMessage();
            txtMsg.setText(((javax.jms.TextMessage) msg).getText());
            newMsg = txtMsg;
        } else if (msg instanceof javax.jms.MapMessage) {
            progress.message.jimpl.MapMessage mapMsg = (progress.message.jimpl.MapMessage)ls.createMapMessage();
            javax.jms.MapMessage oldMap = (javax.jms.MapMessage) msg;
            // Map values are copied with getObject, so each keeps its stored type.
            for (Enumeration e = oldMap.getMapNames(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                mapMsg.setObject(key, oldMap.getObject(key));
            }
            newMsg = mapMsg;
        } else if (msg instanceof javax.jms.StreamMessage) {
            progress.message.jimpl.StreamMessage streamMsg = (progress.message.jimpl.StreamMessage)ls.createStreamMessage();
            javax.jms.StreamMessage oldStream = (javax.jms.StreamMessage) msg;
            // reset rewinds the source to its first value, so copying works even if the message
            // was partly read.
            oldStream.reset();

            Object obj = null;
            for (;;) {
                try {
                    obj = oldStream.readObject();
                    streamMsg.writeObject(obj);
                } catch (javax.jms.MessageEOFException e) {
                    break;
                }
            }
            newMsg = streamMsg;
        } else if (msg instanceof javax.jms.ObjectMessage) {
            progress.message.jimpl.ObjectMessage objMsg = (progress.message.jimpl.ObjectMessage)ls.createObjectMessage();
            objMsg.setObject(((javax.jms.ObjectMessage)msg).getObject());
            newMsg = objMsg;
        } else if (msg instanceof javax.jms.BytesMessage) {
            progress.message.jimpl.BytesMessage bytesMsg = (progress.message.jimpl.BytesMessage)ls.createBytesMessage();
            javax.jms.BytesMessage oldBytes = (javax.jms.BytesMessage) msg;

            // Reads in 2048-byte chunks and grows actualBuf by each count n. A 5000-byte body
            // gives reads of 2048, 2048 and 904 and then -1, with arrays of 2048, 4096 and 5000
            // bytes.
            byte[] buf = new byte[2048];
            byte[] actualBuf = new byte[0];
            oldBytes.reset();
            for (;;) {
                int n = oldBytes.readBytes(buf);
                if (n == -1)
                    break;
                else {
                    byte[] newBuf = new byte[actualBuf.length + n];
                    System.arraycopy(actualBuf, 0, newBuf, 0, actualBuf.length);
                    System.arraycopy(buf, 0, newBuf, actualBuf.length, n);
                    actualBuf = newBuf;
                }
            }
            bytesMsg.writeBytes(actualBuf);
            newMsg = bytesMsg;
        } else {
            // Any other message type gets a message with no body.
            newMsg = (progress.message.jimpl.Message)ls.createMessage();
        }

        newMsg.setJMSCorrelationID(msg.getJMSCorrelationID());
        newMsg.setJMSType(msg.getJMSType());
        newMsg.setJMSReplyTo(msg.getJMSReplyTo());

        //now poke in any properties
        for (Enumeration e = msg.getPropertyNames();
            e.hasMoreElements();) {
            String key = (String) e.nextElement();
            newMsg.setObjectProperty(key, msg.getObjectProperty(key));
        }

        // flag messages coming from the CTS test classes
        String clsName = msg.getClass().getName();
        // Marks copies of messages whose class lies in that test package with a boolean property.
        if (clsName.startsWith("com.sun.cts.tests.jms.common")) {
            newMsg.setBooleanProperty("JMS_SonicMQ_CTS_Message", true);
        }

        return newMsg;
    }
}
