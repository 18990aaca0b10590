package progress.message.zclient.xonce;

import java.io.IOException;

/**
 * Told when an IDoubtResolver is done.
 */
public interface IDoubtResolverCompletionListener
{
    /**
     * resolver is the one reporting; both ChannelDoubtResolver and ConnectionIDRSupport pass
     * themselves. ConnectionIDRSupport reports status 0.
     */
    public void completed(IDoubtResolver resolver, int status);

    public void failed(IDoubtResolver resolver, IOException failure);
}
