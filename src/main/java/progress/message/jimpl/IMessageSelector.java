package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A message selector evaluated on the client.
 */
public interface IMessageSelector
{
    /**
     * @return true if the message matches; an unknown result does not match
     */
    public boolean match(javax.jms.Message message) throws JMSException;
}
