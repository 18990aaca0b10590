/*
 * Negates a numeric operand, returning null for a null operand.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class NegativeUnaryExpression extends SimpleNode {
    
    public NegativeUnaryExpression(int id) {
        super(id);
    }

    public NegativeUnaryExpression(Selector p, int id) {
        super(p, id);
    }

    public Object eval(Message message) throws JMSException {
        Object val = ((SimpleNode)children[0]).eval(message);
        if (val == null) {
            return null;
        }

        Number number = (Number)val;

        // Only a Long keeps an integer type; every other Number, Integer included, comes back as a
        // negated Double, e.g. Integer 5 becomes Double -5.0.
        if (number instanceof Long) {

            long longval = number.longValue();
            return new Long(-longval);
        } 
           
        double doubleval = number.doubleValue();
        return new Double(-doubleval);
    }
}
