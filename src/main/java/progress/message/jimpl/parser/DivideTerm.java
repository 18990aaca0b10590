package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Divides two numbers using the same promotion as multiplication; two whole numbers give a whole
 * quotient. Either operand being unknown makes the result unknown.
 */
public class DivideTerm extends SimpleNode {
    public DivideTerm(int id) {
        super(id);
    }

    public DivideTerm(Selector p, int id) {
        super(p, id);
    }

    public Object eval(Message message) throws JMSException {
        Object value1 = null;
        Object value2 = null;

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

            // A zero divisor here gives Infinity or NaN, not unknown: 1 / 0.0 is Infinity and 0 /
            // 0.0 is NaN.
            return new Double(leftVal.doubleValue() / rightVal.doubleValue());

        } else {

            // A whole-number zero divisor makes the result unknown. Without this test, long
            // division would throw ArithmeticException.
            if (rightVal.longValue() == 0) {
                return null;
            }
            // Long division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
            return new Long(leftVal.longValue() / rightVal.longValue());
        }
    }
}
