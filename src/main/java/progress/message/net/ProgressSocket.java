package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import progress.message.security.cert.X509Certificate;

/**
 * A socket made by a ProgressSocketFactory. Subclasses store the connected socket in
 * <code>socket</code> (for HTTP tunneling, an HttpClientSocket); streams and close go to it.
 */
public abstract class ProgressSocket implements ISocket
{
    /**
     * Subclasses set this before any stream or close call, because the methods here do not check
     * it for null.
     */
    protected Socket socket;

    public InputStream getInputStream()
        throws IOException
    {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        return socket.getOutputStream();
    }

    public void close()
        throws IOException
    {
        socket.close();
    }

    /**
     * Does nothing here: sockets without a read timeout of their own (the HTTP tunnel) ignore it.
     * TcpSocket applies it to its socket.
     */
    public void setSoTimeout(int timeout)
        throws IOException
    {
    }

    /**
     * Plain sockets carry no certificate.
     */
    public X509Certificate getPeerCertificate()
    {
        return null;
    }

    /**
     * Plain sockets carry no session object.
     */
    public Object getCertificate()
    {
        return null;
    }
}
