/*
 * Evaluates an IN or NOT IN test: the first child gives the tested value and each later child a
 * string candidate, compared in order with equals until one matches.
 */
package progress.message.jimpl.parser;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;

public class InPredicate extends SimpleNode {
    boolean negated = false;
    String candidate = null;
    Vector values = new Vector();
    
    public InPredicate(int id) {
        super(id);
    }

    public InPredicate(Selector p, int id) {
        super(p, id);
    }

    public String toString() { 
        return SelectorTreeConstants.jjtNodeName[id] + " : " + (negated ? "not in" : "in") ; 
    }

    public Object eval(Message message) throws JMSException {
        Object leftVal = ((SimpleNode)children[0]).eval(message);     

        // A null tested value yields null for both IN and NOT IN, so MessageSelector.match treats
        // the message as not matching.
        if (leftVal == null) {
            return null;
        }

        // NOT IN returns false on the first equal candidate and true only after every candidate
        // differs, e.g. 'b' against ('a','b') gives false at the second child.
        if (negated) {
            for (int i = 1; i < children.length; i++) {
                candidate = (String)(((SimpleNode)children[i]).eval(message));
                if (candidate.equals(leftVal)) {			
                    return new Boolean(false);
                }
            }
            return new Boolean(true);
        } else {
            for (int i = 1; i < children.length; i++) {
                candidate = (String)(((SimpleNode)children[i]).eval(message));
                if (candidate.equals(leftVal)) {			
                    return new Boolean(true);
                }    
            }
            return new Boolean(false);
        }     
    }
}
