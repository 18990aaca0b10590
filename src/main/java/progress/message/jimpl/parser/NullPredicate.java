/*
 * Tests its single operand with IS NULL or IS NOT NULL; unlike the other predicates it never
 * returns null, because it is itself the test for absence.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class NullPredicate extends SimpleNode {
    boolean negated = false;

    public NullPredicate(int id) {
        super(id);
    }

    public NullPredicate(Selector p, int id) {
        super(p, id);
    }    

    public String toString() { 
        return SelectorTreeConstants.jjtNodeName[id] + " : " +
            (negated ? "is not null" : "is null");
    }

    public Object eval(Message message) throws JMSException {      
        Object leftVal = ((SimpleNode)children[0]).eval(message);
       
        // An absent property evaluates to null, so "x IS NULL" gives true and "x IS NOT NULL"
        // gives false.
        if (negated) {
            return new Boolean(leftVal != null);
        } else {
            return new Boolean(leftVal == null);			
        }
    }
}
