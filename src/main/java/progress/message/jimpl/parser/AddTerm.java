package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Adds two numbers using the same promotion as multiplication. Either operand being unknown makes
 * the result unknown.
 */
public class AddTerm extends SimpleNode {
    public AddTerm(int id) {
        super(id);
    }

    public AddTerm(Selector p, int id) {
        super(p, id);
    }

    public Object eval(Message message) throws JMSException {
        Object value1 = null;
        Object value2 = null;

        // The right side is not evaluated once the left is unknown, so the right child's eval, and
        // any exception it throws, is skipped.
        if ((value1 = ((SimpleNode)children[0]).eval(message)) == null) {
            return null;
        }

        Number leftVal = (Number)value1;

        if ((value2 = ((SimpleNode)children[1]).eval(message)) == null) {
            return null;
        }

        Number rightVal = (Number)value2;

        // pick the more "expensive" return of the two
        if (leftVal instanceof Double ||
            rightVal instanceof Double ||
            leftVal instanceof BigInteger ||
            rightVal instanceof BigInteger) {

            // A BigInteger operand is added as a double, so whole values beyond 2^53 may not keep
            // every digit.
            return new Double(leftVal.doubleValue() + rightVal.doubleValue());

        } else {

            // Any Number that is neither Double nor BigInteger, a Float included, is added through
            // longValue(). Long addition wraps on overflow: Long.MAX_VALUE + 1 gives
            // Long.MIN_VALUE.
            return new Long(leftVal.longValue() + rightVal.longValue());
        }
    }
}
