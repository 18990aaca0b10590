/*
 * Logical NOT over a Boolean operand; null stays null, so NOT unknown is still unknown.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class NotUnaryExpression extends SimpleNode {
    public NotUnaryExpression(int id) {
        super(id);
    }

    public NotUnaryExpression(Selector p, int id) {
        super(p, id);
    }

    public Object eval(Message message) throws JMSException {

        Object val = ((SimpleNode)children[0]).eval(message);
        if (val == null) {
            return null;
        }

        // The operand must be a Boolean, otherwise the cast throws ClassCastException.
        Boolean boolean_ = (Boolean)val;

        return new Boolean(!((boolean_).booleanValue()));
    }
}
