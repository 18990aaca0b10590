package progress.message.zclient.xonce;

import progress.message.client.EGeneralException;
import progress.message.zclient.Connection;

/**
 * Coordinates in-doubt resolution by contacting
 * the broker and resolving all write channel jobs
 * that were sent prior to the failure.
 *
 */
public class JobResolver implements IDoubtResolver
{

    //---------------------- Instance data --------------------------->

    //------------------------------------------------------------------
    private IDoubtResolverCompletionListener completionListener = null;
    private Connection connection = null;

    public JobResolver(Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Initiate the resolution via the
     * Connection
     */
    public void initiateResolution() throws EGeneralException
    {
        // resolveJobs runs to completion before the listener hears of it; if it throws, completed
        // is never called and the exception goes to the caller.
        connection.resolveJobs();
        // The listener is optional; with none set, completion is simply not reported.
        if (completionListener != null)
        {
            completionListener.completed(this, 0);
        }

    }

    /**
     * called by the ClientChannel on disconnect during resolution
     * to abort the resolution.
     */
    public void onDisconnectDuringResolution()
    {
        // do nothing
    }

    public void setCompletionListener(IDoubtResolverCompletionListener completionListener)
    {
        this.completionListener = completionListener;
    }


}
