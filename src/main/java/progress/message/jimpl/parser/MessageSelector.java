/*
 * Root of a parsed selector tree: eval delegates to its single child, and match turns that result
 * into a yes or no for a message, with unknown counting as no.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

import progress.message.jimpl.IMessageSelector;

public class MessageSelector extends SimpleNode implements IMessageSelector {
    public MessageSelector(int id) {
        super(id);
    }

    public MessageSelector(Selector p, int id) {
        super(p, id);
    }    

    public Object eval(Message message) throws JMSException {
        return ((SimpleNode)super.children[0]).eval(message);
    }

    public boolean match(Message message) throws JMSException {
        Object result = eval(message);
        // an unknown (null) result never matches
        if (result == null) {
            return false;
        }

        // A non-null result is cast to Boolean, so the root expression must evaluate to a Boolean;
        // any other type throws ClassCastException.
        return ((Boolean) result).booleanValue();
    }
}
