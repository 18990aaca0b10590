/*
 * Evaluates the three children against the message, then compares them as numbers, using double
 * arithmetic when any value is a Double or BigInteger and long arithmetic otherwise. The answer is
 * a Boolean, or null for unknown, and the negated flag inverts a known answer.
 */
package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Tests whether children[0] lies between children[1] and children[2], both ends included. Any of
 * the three being unknown makes the result unknown, for both BETWEEN and NOT BETWEEN.
 */
public class BetweenPredicate extends SimpleNode {
    /**
     * When true the node acts as NOT BETWEEN, and toString shows which form it is.
     */
    boolean negated = false;

    public BetweenPredicate(int id) {
        super(id);
    }

    public BetweenPredicate(Selector p, int id) {
        super(p, id);
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : " +
            (negated ? "not between" : "between");
    }

    public Object eval(Message message) throws JMSException {
        // All three children are evaluated before the null check, so each runs even when an
        // earlier one is unknown.
        Object value = ((SimpleNode)children[0]).eval(message);
        Object low = ((SimpleNode)children[1]).eval(message);
        Object high = ((SimpleNode)children[2]).eval(message);

        if (value == null || low == null || high == null) {
            return null;
        }

        // Every child must yield a Number here, or the cast fails.
        Number val = (Number)value;
        Number lowVal = (Number)low;
        Number highVal = (Number)high;
        boolean between;

        // For example, 5 between 1.5 and 10 takes this branch and tests 1.5 <= 5.0 <= 10.0, giving
        // TRUE; three Long values instead stay exact in long comparison.
        if (val instanceof Double || lowVal instanceof Double || highVal instanceof Double ||
            val instanceof BigInteger || lowVal instanceof BigInteger || highVal instanceof BigInteger) {
            between = lowVal.doubleValue() <= val.doubleValue() &&
                val.doubleValue() <= highVal.doubleValue();
        } else {
            between = lowVal.longValue() <= val.longValue() &&
                val.longValue() <= highVal.longValue();
        }

        return new Boolean(negated ? !between : between);
    }
}
