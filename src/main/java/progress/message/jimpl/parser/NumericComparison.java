/*
 * Compares two numeric operands with the operator held in token and yields a Boolean, or null when
 * either operand is null. Each operator uses double comparison when either operand is a Double or
 * BigInteger and long comparison otherwise. The token must be set before eval is called.
 */
package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

public class NumericComparison extends SimpleNode {
    /**
     * Operator token; only its kind is read, and it selects the branch below.
     */
    Token   token;

    public NumericComparison(int id) {
        super(id);
    }

    public NumericComparison(Selector p, int id) {
        super(p, id);
    }    

    public Object eval(Message message) throws JMSException {

        Object   value1 = null;
        Object   value2 = null;

        // A null left operand returns before the right child is evaluated at all.
        if ((value1 = ((SimpleNode)children[0]).eval(message)) == null) {
            return null;
        }

        // Operands are cast to Number, so a non-numeric value throws ClassCastException here.
        Number leftVal = (Number)value1;

        if ((value2 = ((SimpleNode)children[1]).eval(message)) == null) {
            return null;
        }

        Number rightVal = (Number)value2;

        // token kinds: 21 '=', 22 '<>', 23 '>', 24 '>=', 25 '<', otherwise '<='
        if (token.kind == 21) {
            if (leftVal instanceof Double ||
                rightVal instanceof Double ||
                leftVal instanceof BigInteger ||
                rightVal instanceof BigInteger) {
                // In double mode, e.g. Long 2 = Double 2.0 compares 2.0 == 2.0 and gives true.
                return new Boolean(leftVal.doubleValue() == rightVal.doubleValue());
            } else {
                // In long mode, Integer and Long operands are both widened to long, e.g. Integer 7
                // = Long 7 gives true.
                return new Boolean(leftVal.longValue() == rightVal.longValue());
            }
		
        } else if (token.kind == 22) {
            if (leftVal instanceof Double ||
                rightVal instanceof Double ||
                leftVal instanceof BigInteger ||
                rightVal instanceof BigInteger) {
                return new Boolean(leftVal.doubleValue() != rightVal.doubleValue());
            } else {
                return new Boolean(leftVal.longValue() != rightVal.longValue());
            }
		
        } else if (token.kind == 23) {
            if (leftVal instanceof Double ||
                rightVal instanceof Double ||
                leftVal instanceof BigInteger ||
                rightVal instanceof BigInteger) {
                // e.g. Long 3 > Double 2.5 is compared as 3.0 > 2.5 and gives true.
                return new Boolean(leftVal.doubleValue() > rightVal.doubleValue());
            } else {
                return new Boolean(leftVal.longValue() > rightVal.longValue());
            }
		
        } else if (token.kind == 24) {
            if (leftVal instanceof Double ||
                rightVal instanceof Double ||
                leftVal instanceof BigInteger ||
                rightVal instanceof BigInteger) {
                return new Boolean(leftVal.doubleValue() >= rightVal.doubleValue());
            } else {
                return new Boolean(leftVal.longValue() >= rightVal.longValue());
            }		

        } else if (token.kind == 25) {
            if (leftVal instanceof Double ||
                rightVal instanceof Double ||
                leftVal instanceof BigInteger ||
                rightVal instanceof BigInteger) {
                return new Boolean(leftVal.doubleValue() < rightVal.doubleValue());
            } else {
                return new Boolean(leftVal.longValue() < rightVal.longValue());
            }
		
        } else { // less than or equal
            // Every kind other than 21 through 25 lands in this branch and is compared as <=.
            if (leftVal instanceof Double ||
                rightVal instanceof Double ||
                leftVal instanceof BigInteger ||
                rightVal instanceof BigInteger) {
                return new Boolean(leftVal.doubleValue() <= rightVal.doubleValue());
            } else {
                return new Boolean(leftVal.longValue() <= rightVal.longValue());
            }		
        }
    }
}
