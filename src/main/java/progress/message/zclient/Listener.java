package progress.message.zclient;

/**
 * Base of the thread that reads mgrams from the broker socket.
 */
public abstract class Listener extends DebugThread
{
    /** The connection this listener reads for. */
    protected Connection connection;

    /**
     * Subclasses reach the connection through the protected field set here.
     */
    public Listener(String name, Connection connection)
    {
        super(name);
        this.connection = connection;
    }
}
