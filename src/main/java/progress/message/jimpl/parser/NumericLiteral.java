package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A number written in the selector: a Long, a BigInteger for a whole number beyond the long range,
 * or a Double for a number with a point or an exponent.
 */
public class NumericLiteral extends SimpleNode {
    /**
     * eval returns this object itself, so the type held here (Long, BigInteger or Double) decides
     * the promotion in the arithmetic nodes.
     */
    Number value = null;

    public NumericLiteral(int id) {
        super(id);
    }

    public NumericLiteral(Selector p, int id) {
        super(p, id);
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : " + value;
    }

    public Object eval(Message message) throws JMSException {
        return value;
    }
}
