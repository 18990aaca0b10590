/*
 * Builds a message selector by parsing the selector text with the Selector parser, whose
 * MessageSelector production returns the root node. Parse and token errors are both rethrown as
 * InvalidSelectorException.
 */
package progress.message.jimpl.parser;

import java.io.StringReader;

import javax.jms.InvalidSelectorException;

import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.ISelectorFactory;

public class SelectorFactory implements ISelectorFactory {
    public IMessageSelector createMessageSelector(String selectorString) throws InvalidSelectorException {        
        IMessageSelector messageSelector = null;

        try {
            StringReader reader = new StringReader(selectorString);
            messageSelector = new Selector(reader).MessageSelector();
        } catch(ParseException e) {
            // The parser's message, listing the expected tokens and the position, is kept, and the
            // ParseException is linked for callers.
            InvalidSelectorException e1 = new InvalidSelectorException(e.getMessage());
            e1.setLinkedException(e);
            throw e1;
        } catch (TokenMgrError e) {
            // Only the message of the token error is carried; no exception is linked.
            throw new InvalidSelectorException(e.getMessage());
        }
        
        return messageSelector;
    }
}
