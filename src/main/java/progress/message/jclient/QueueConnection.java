package progress.message.jclient;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.JMSException;

/**
 * A point-to-point connection, with access to the channels left unfinished.
 */
public interface QueueConnection extends Connection, javax.jms.QueueConnection
{
    /** @return true if the channel with the given id is unfinished */
    public boolean hasUnfinishedChannel(String channelID) throws JMSException;

    /** @return true if this connection has unfinished channels */
    public boolean hasUnfinishedChannels() throws JMSException;

    /** @return the unfinished channels of this connection */
    public Enumeration getUnfinishedChannels() throws JMSException, IOException;

    /** @return the ids of the unfinished channels of this connection */
    public Enumeration getUnfinishedChannelIDs() throws JMSException, IOException;

    /** @return the unfinished channel with the given id, or null */
    public Channel getChannel(String channelID) throws JMSException, IOException;
}
