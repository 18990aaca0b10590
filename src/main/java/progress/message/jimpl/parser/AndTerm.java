package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * AND under three-valued logic: FALSE if either side is FALSE, unknown if one side is unknown and
 * the other TRUE. Both sides are always evaluated.
 */
public class AndTerm extends SimpleNode {
    public AndTerm(int id) {
        super(id);
    }

    public AndTerm(Selector p, int id) {
        super(p, id);
    }

    public Object eval(Message message) throws JMSException {
        // Both children are evaluated before any test, so there is no short-circuit: the right
        // side runs, and can throw, even when the left is FALSE.
        Object value1 = ((SimpleNode)children[0]).eval(message);
        Object value2 = ((SimpleNode)children[1]).eval(message);

        if (value1 == null && value2 == null) {
            return null;
        }

        // Unknown AND FALSE is FALSE, while unknown AND TRUE stays unknown.
        if (value1 == null) {
            return (((Boolean)value2).booleanValue()) ? null : new Boolean(false);
        }

        if (value2 == null) {
            return (((Boolean)value1).booleanValue()) ? null : new Boolean(false);
        }

        Boolean leftVal = (Boolean)value1;
        Boolean rightVal = (Boolean)value2;

        return new Boolean(leftVal.booleanValue() && rightVal.booleanValue());
    }
}
