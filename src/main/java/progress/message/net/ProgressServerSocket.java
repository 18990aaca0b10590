package progress.message.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A listening socket made by a ProgressSocketFactory; subclasses store it in
 * <code>serverSocket</code>.
 */
public abstract class ProgressServerSocket
{
    /**
     * Subclasses must set this before close is called, because close does not check it for null.
     */
    protected ServerSocket serverSocket;

    /**
     * Waits for the next connection and returns it as a ProgressSocket.
     */
    public abstract ProgressSocket accept()
        throws IOException;

    public void close()
        throws IOException
    {
        serverSocket.close();
    }
}
