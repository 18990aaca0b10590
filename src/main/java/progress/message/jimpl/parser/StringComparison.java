/*
 * Compares two string operands for equality or inequality chosen by token kind; null from either
 * side gives null.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class StringComparison extends SimpleNode {
    Token   token;
    String  firstValue = null;
    String  secondValue = null;
    
    public StringComparison(int id) {
        super(id);
    }

    public StringComparison(Selector p, int id) {
        super(p, id);
    }    

    public Object eval(Message message) throws JMSException {
        Object   value1 = null;
        Object   value2 = null;

        // A null left operand returns before the right child is evaluated; each value is cast to
        // String, so a non-string throws ClassCastException.
        if ((value1 = ((SimpleNode)children[0]).eval(message)) == null) {
            return null;
        }

        firstValue = (String)value1;

        if ((value2 = ((SimpleNode)children[1]).eval(message)) == null) {
            return null;
        }

        secondValue = (String)value2;

        // token kind 21 is '=', anything else is '<>'
        if (token.kind == 21) {
            // equals is case-sensitive, e.g. 'Red' = 'red' gives false.
            return new Boolean(secondValue.equals(firstValue));
        } else {
            return new Boolean(!(secondValue.equals(firstValue)));
        }
    }
}
