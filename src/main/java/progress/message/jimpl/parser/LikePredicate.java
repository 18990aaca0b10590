package progress.message.jimpl.parser;

import gnu.regexp.RE;
import gnu.regexp.REException;

import javax.jms.JMSException;
import javax.jms.Message;

import progress.message.jimpl.JMSExceptionUtil;

/**
 * Matches a string against a LIKE pattern, where '_' matches one character and '%' any run. An
 * optional third child supplies the escape character.
 */
public class LikePredicate extends SimpleNode {
    boolean negated = false;

    public LikePredicate(int id) {
        super(id);
    }

    public LikePredicate(Selector p, int id) {
        super(p, id);
    }    

    public String toString() {  
        return SelectorTreeConstants.jjtNodeName[id] + " : " +             
            (negated ? "not like " : "like ") ;
    }

    public Object eval(Message message) throws JMSException {               
        Object leftVal = ((SimpleNode)children[0]).eval(message);     

        // Unknown input gives unknown, not false, so NOT LIKE on a missing property is also
        // unknown.
        if (leftVal == null) {
            return null;
        }

        String pattern = (String)(((SimpleNode)children[1]).eval(message));     
        Character escapeChar = null;
        if (children.length > 2) {
            escapeChar = (Character)(((SimpleNode)children[2]).eval(message));   
        }

        // first we have to convert the JMS style pattern sequence
        // to a GNU.regexp pattern

        StringBuffer patbuf = new StringBuffer();

        for (int i = 0; i < pattern.length(); i++) {

            switch(pattern.charAt(i)) {
            case '_':				
                patbuf.append('.');				
                break;


              
            case '%':
                patbuf.append('.');
                patbuf.append('*');
                break;

            // the escape character only counts when it is
            // followed by '%' or '_'

            default :
                // An escape followed by '%' or '_' emits that character literally: with escape
                // '\', the pattern "a\%" becomes "a%" rather than "a.*". Other characters are
                // copied literally, with regex metacharacters escaped by a backslash.
                if ((escapeChar != null) &&
                    (pattern.charAt(i) == escapeChar.charValue())
                    && (i + 1 < pattern.length())
                    && 
                    (pattern.charAt(i+1) == '%' ||
                     pattern.charAt(i+1) == '_')) {

                    // just move on to the next character

                    i++;
                }
                if ("\\^$.|?*+()[]{}".indexOf(pattern.charAt(i)) >= 0) {
                    patbuf.append('\\');
                }
                patbuf.append(pattern.charAt(i));              
            }

        }

        try {

            // The pattern is rebuilt and compiled on every evaluation; a malformed result is
            // reported as a JMSException.
            RE regexp = new RE(patbuf);

            if (negated) {
                return new Boolean(!(regexp.isMatch(leftVal)));
            } else {
                return new Boolean(regexp.isMatch(leftVal));
            }        

        } catch(REException e) {

            throw JMSExceptionUtil.createJMSException("Invalid Pattern." , e);
        }    
    }

  
}
