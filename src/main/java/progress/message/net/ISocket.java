package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.security.cert.X509Certificate;

/**
 * A connected socket to the broker, as the connection's sender, listener and handshake see it.
 */
public interface ISocket
{
    /**
     * The listener and handshake read from this stream, and the sender writes to getOutputStream.
     */
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;

    /**
     * @return the certificate the peer presented, or null when the socket carries none
     */
    X509Certificate getPeerCertificate();

    /**
     * @return the session object of a secure socket, or null when the socket carries none
     */
    Object getCertificate();
}
