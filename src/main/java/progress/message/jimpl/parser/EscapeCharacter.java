package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The character after ESCAPE in a LIKE predicate; LikePredicate reads it as a Character.
 */
public class EscapeCharacter extends SimpleNode {
    /**
     * eval returns this object itself, or null if it was never set.
     */
    Character value = null;

    public EscapeCharacter(int id) {
        super(id);
    }

    public EscapeCharacter(Selector p, int id) {
        super(p, id);
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : '" + value + "'";
    }

    public Object eval(Message message) throws JMSException {
        return value;
    }
}
