/*
 * Wraps an identifier used in a string context, passing null through and requiring every other
 * value to be a String.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

import progress.message.jimpl.JMSExceptionUtil;

public class StringIdentifier extends SimpleNode {
    public StringIdentifier(int id) {
        super(id);
    }

    public StringIdentifier(Selector p, int id) {
        super(p, id);
    }

    public Object eval(Message message) throws JMSException {
        Object value = ((SimpleNode)children[0]).eval(message);

        if (value == null) {
            return null;
        }

        // e.g. an Integer property used here is rejected with a JMSException.
        if (!(value instanceof String)) {
            throw JMSExceptionUtil.createJMSException(
                "Invalid String Identifier", null);
        }

        return value;
    }
}
