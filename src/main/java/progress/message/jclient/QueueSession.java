package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A point-to-point session.
 */
public interface QueueSession extends Session, javax.jms.QueueSession
{
    /**
     * Creates a temporary queue under the given name that other connections can reach.
     */
    public javax.jms.TemporaryQueue createGlobalTemporaryQueue(String name) throws JMSException;

    /** Disables or enables flow control for the messages this session sends. */
    public void setFlowControlDisabled(boolean disabled);
}
