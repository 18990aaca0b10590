/*
 * Holds a fixed TRUE or FALSE and returns it unchanged on every evaluation, whatever the message.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The literal TRUE or FALSE.
 */
public class BooleanLiteral extends SimpleNode {
    /**
     * While this is null, eval returns null, the unknown value.
     */
    Boolean value = null;

    public BooleanLiteral(int id) {
        super(id);
    }

    public BooleanLiteral(Selector p, int id) {
        super(p, id);
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : " + value;
    }

    public Object eval(Message message) throws JMSException {
        return value;
    }
}
