package progress.message.jimpl;

import javax.jms.InvalidSelectorException;

/**
 * Parses selector text into a message selector. The parser's factory is loaded by name.
 */
public interface ISelectorFactory
{
    /**
     * Throws InvalidSelectorException when the selector text does not parse.
     */
    public IMessageSelector createMessageSelector(String selector) throws InvalidSelectorException;
}
