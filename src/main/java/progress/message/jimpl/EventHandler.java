package progress.message.jimpl;

import java.util.EventObject;

/**
 * Receives the events a session fires, such as SessionCloseEvent.
 */
public interface EventHandler
{
    /**
     * Called with each event the session fires; a SessionCloseEvent carries the closing session as
     * its source.
     */
    public void handleEvent(EventObject event);
}
