/*
 * Three-valued OR over two Boolean operands, with null standing for unknown.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class OrTerm extends SimpleNode {
    public OrTerm(int id) {
        super(id);
    }

    public OrTerm(Selector p, int id) {
        super(p, id);
    }    

    public Object eval(Message message) throws JMSException {
        // Both children are always evaluated; a true left side does not skip the right.
        Object value1 = ((SimpleNode)children[0]).eval(message);
        Object value2 = ((SimpleNode)children[1]).eval(message);

        if (value1 == null && value2 == null) {
            return null;
        } 

        // With one side unknown, true on the other gives true and false gives unknown, e.g. null
        // OR false yields null.
        if (value1 == null) {
            return (((Boolean)value2).booleanValue()) ? new Boolean(true) : null;
        }

        if (value2 == null) {
            return (((Boolean)value1).booleanValue()) ? new Boolean(true) : null;
        }
        
        Boolean leftVal = (Boolean)value1;
        Boolean rightVal = (Boolean)value2;

        return new Boolean(leftVal.booleanValue() || rightVal.booleanValue());
    }
}
