/*
 * Wraps an identifier used in a numeric context: null passes through, a non-numeric value is
 * rejected, and a Float is widened to Double.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;

public class NumericIdentifier extends SimpleNode {
    public NumericIdentifier(int id) {
        super(id);
    }

    public NumericIdentifier(Selector p, int id) {
        super(p, id);
    }

    public Object eval(Message message) throws JMSException {
        Object value = ((SimpleNode)children[0]).eval(message);
        
        if (value == null) {
            return null;
        }
        
        // A non-numeric value, such as a String property, is rejected with a JMSException carrying
        // the text found under PARSER_INVALID_NUMERIC rather than failing in a cast.
        if (!(value instanceof Number)) {
            throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("PARSER_INVALID_NUMERIC"), null);
        }

        // The nodes compare in double arithmetic only for Double, so a Float is widened to one.
        if (value instanceof Float) {
            return new Double(((Float)value).doubleValue());
        }

        // Other numbers pass unchanged, so Integer, Long, Short and Byte values reach the long
        // path of the arithmetic nodes.
        return value;
    }
}
