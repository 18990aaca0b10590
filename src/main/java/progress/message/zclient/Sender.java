package progress.message.zclient;

import java.io.OutputStream;

import progress.message.msg.IMgram;

/**
 * Base of the thread that writes mgrams to the broker socket.
 */
public abstract class Sender extends DebugThread
{
    /** The connection this sender writes for. */
    protected Connection connection;

    /** Monitor for m_msgEnqueued. */
    protected Object m_enqueuedLock = new Object();

    /** Set when an mgram has been enqueued and the thread should write. */
    protected boolean m_msgEnqueued = false;

    /** Monitor for started. */
    protected Object sendLock = new Object();

    /** True while the thread is between writes, false while it writes. */
    protected boolean started = false;

    /** The socket's output stream, set when the thread starts. */
    protected OutputStream outputStream;

    /**
     * This only stores the connection. Read and write m_msgEnqueued while holding m_enqueuedLock,
     * and started while holding sendLock.
     */
    public Sender(String name, Connection connection)
    {
        super(name);
        this.connection = connection;
    }

    /**
     * Queues an mgram to be written.
     */
    public abstract void send(IMgram mgram);
}
