/*
 * Resolves a named operand of a selector expression against a message. The six JMS header names
 * are answered from the matching header getters, with int headers boxed as Integer and the
 * timestamp as Long. Any other name is looked up as a message property under the same name.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class Identifier extends SimpleNode {
    static final String DELIVERY_MODE_NAME = "JMSDeliveryMode".intern();
    static final String PRIORITY_NAME = "JMSPriority".intern();
    static final String MESSAGE_ID_NAME = "JMSMessageID".intern();
    static final String TIMESTAMP_NAME = "JMSTimestamp".intern();
    static final String CORRELATION_ID_NAME = "JMSCorrelationID".intern();
    static final String TYPE_NAME = "JMSType".intern();

    String identifierName = null;
    
    public Identifier(int id) {
        super(id);
    }

    public Identifier(Selector p, int id) {
        super(p, id);
    }

    public String toString() { 
        return SelectorTreeConstants.jjtNodeName[id] + " : " +  identifierName; 
    }
    
    public Object eval(Message message) throws JMSException {
        // identifierName must be set before eval, since intern is called on it; interning lets the
        // header names be matched with == against the interned constants above.
        String name = identifierName.intern();        
        
        if (name == DELIVERY_MODE_NAME) {
            return new Integer(message.getJMSDeliveryMode());
        }
        
        if (name == PRIORITY_NAME) {
            return new Integer(message.getJMSPriority());
        }
        
        if (name == MESSAGE_ID_NAME) {
            return message.getJMSMessageID();
        }
        
        if (name == TIMESTAMP_NAME) {
            return new Long(message.getJMSTimestamp());
        }
        
        if (name == CORRELATION_ID_NAME) {
            return message.getJMSCorrelationID();
        }
        
        if (name == TYPE_NAME) {
            return message.getJMSType();
        }

        // A name matching no header falls through to the property lookup, e.g. "color" returns
        // getObjectProperty("color"), which is null when the message has no such property.
        return message.getObjectProperty(identifierName);
    }
}
