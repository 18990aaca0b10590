package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.JMSException;

import progress.message.jclient.Channel;

/**
 * Drives the lifecycle of a Channel that is bound to a QueueConnection. A channel is set up from
 * message properties or restored by ID, then connected and completed. preSend and preReceive run
 * before the channel is used for sending and receiving, and connectionMade is called once the
 * connection can be used. Unfinished channels are listed so they can be restored with
 * restoreChannel. The reflective exceptions on initChannelFromMessage and restoreChannel mean a
 * channel class may be loaded and instantiated from a name.
 */
public interface ChannelAdmin {
    
    /**
     * set the channel object
     */
    public void setChannel(Channel channel);
    
    /**
     * get channel
     */
    public Channel getChannel();
    
    
    /**
     * perform a channel connect
     * 
     * @throws JMSException
     */
    public void connect(Message msg, QueueConnection conn) throws JMSException;

    /**
     * init channel from msg properties.
     */
    public void initChannelFromMessage(Message msg, QueueConnection conn)
            throws JMSException, ClassNotFoundException,
            java.lang.IllegalAccessException,
            java.lang.InstantiationException;
    
    /**
     * Finish channel connection.
     */
    public void internalCompleteConnection() throws JMSException;
    
    /**
     * check for unfinished channel
     */
    public boolean hasUnfinishedChannel(String chanID, QueueConnection conn)
            throws JMSException;

    /**
     * check if there are unfinished channels.
     */
    public boolean hasUnfinishedChannels(QueueConnection conn)
            throws JMSException;

    /**
     * get unfinished channels
     */
    public Enumeration getUnfinishedChannels(QueueConnection conn)
            throws JMSException, IOException;
    
    /**
     * get unfinished channel ids
     */
    public Enumeration getUnfinishedChannelIDs(QueueConnection conn)
            throws JMSException, IOException;

    /**
     * Restore channel by id
     */
    public Channel restoreChannel(String id, QueueConnection conn)
            throws JMSException, ClassNotFoundException,
            java.lang.IllegalAccessException,
            java.lang.InstantiationException, IOException;
    
    /**
     * pre send processing to do
     * @throws JMSException
     */
    public void preSend() throws JMSException;
    
    /**
     * pre receive processing to do
     * @throws JMSException
     */
    public void preReceive() throws JMSException;
    
    /**
     * callback to notify channel when a connection has been made
     * and can be used
     * 
     * @throws JMSException
     */
    public void connectionMade() throws JMSException;
}
