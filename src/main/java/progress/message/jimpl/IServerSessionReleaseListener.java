package progress.message.jimpl;

/**
 * Told when a session has delivered the message a connection consumer loaded, so that its
 * ServerSession may be released.
 */
public interface IServerSessionReleaseListener
{
    /**
     * Called with the session once the loaded message has been delivered there.
     */
    public void okToClose(javax.jms.Session session);
}
