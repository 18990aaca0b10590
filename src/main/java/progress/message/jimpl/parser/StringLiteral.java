/*
 * Leaf node for a quoted string constant; eval ignores the message and returns the stored value,
 * which stays null unless it is set.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class StringLiteral extends SimpleNode {
    String value = null;
    
    public StringLiteral(int id) {
        super(id);
    }

    public StringLiteral(Selector p, int id) {
        super(p, id);
    }

    public String toString() { 
        return SelectorTreeConstants.jjtNodeName[id] + " : '" + value + "'"; 
    }

    public Object eval(Message message) throws JMSException {
        return value;
    }
}
