package progress.message.zclient.xonce;

import java.io.IOException;

import progress.message.client.EGeneralException;

/**
 * Resolves what was in doubt when a connection failed over, and reports the
 * outcome to its completion listener.
 */
public interface IDoubtResolver
{
    /**
     * Set the completion listener first; ChannelDoubtResolver does this for its JobResolver.
     */
    public void initiateResolution() throws EGeneralException, IOException;

    /**
     * Called when the connection drops again before the resolution is complete.
     */
    public void onDisconnectDuringResolution();

    /**
     * The listener that is told of completion or failure.
     */
    public void setCompletionListener(IDoubtResolverCompletionListener completionListener);
}
