package progress.message.jimpl;

import java.util.EventObject;

/**
 * Fired to a session's event handlers when the session closes; the source is the session.
 */
public class SessionCloseEvent extends EventObject
{
    public SessionCloseEvent(Session session)
    {
        // The session becomes the event source; EventObject refuses a null source with
        // IllegalArgumentException.
        super(session);
    }
}
