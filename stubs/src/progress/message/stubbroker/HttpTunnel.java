/*
 * Stand-in for the broker (test support, not part of the client library): the acceptor of the
 * HTTP tunnel, part of the stand-in broker.
 */
package progress.message.stubbroker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import progress.message.net.http.client.tunnel.HttpClientSocket;

/**
 * Stand-in for the broker: the server side of the client's HTTP tunnel on 127.0.0.1. Every
 * request is a POST: /SC/New opens a tunnel (answered with its ConnectionId) or, with the ping
 * header, only answers; /SC/Exist carries the client's bytes in numbered chunks, a resend
 * repeating the number; /SC/ReqData is a long poll for the broker's bytes (200 with them, 204
 * to poll again, 404 once the tunnel is closed); /SC/Close ends the tunnel. Each tunnel is a
 * socket whose streams carry those bytes, served by a Link like any TCP client.
 */
final class HttpTunnel implements HttpHandler
{
    /** How long a poll waits for the broker's bytes before it is answered 204. */
    private static final long POLL_HOLD = 20000;

    private final StubBroker broker;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map tunnels = new HashMap();   // Integer -> Tunnel, guarded by itself
    private int ids;

    HttpTunnel(StubBroker broker, int port) throws IOException
    {
        this.broker = broker;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.createContext("/SC/", this);
        // A held poll must not keep the client's sends waiting: one thread each.
        server.setExecutor(executor);
        server.start();
    }

    int getPort()
    {
        return server.getAddress().getPort();
    }

    /**
     * Stops the server and closes every tunnel.
     */
    void stop()
    {
        Object[] all;
        synchronized (tunnels)
        {
            all = tunnels.values().toArray();
        }
        for (int i = 0; i < all.length; i++)
            ((Tunnel) all[i]).close();
        server.stop(0);
        executor.shutdownNow();
    }

    public void handle(HttpExchange x) throws IOException
    {
        try
        {
            String path = x.getRequestURI().getPath();
            Headers h = x.getRequestHeaders();
            byte[] body = readAll(x.getRequestBody());
            if (path.equals(HttpClientSocket.NEW_CONNECTION_URI))
            {
                if (h.getFirst(HttpClientSocket.PING_REQUEST_HDR) == null)
                {
                    Tunnel t = new Tunnel();
                    synchronized (tunnels)
                    {
                        t.id = ++ids;
                        tunnels.put(Integer.valueOf(t.id), t);
                    }
                    x.getResponseHeaders().set("ConnectionId", String.valueOf(t.id));
                    new Link(broker, t).start();
                }
                x.sendResponseHeaders(200, -1);
                return;
            }
            Tunnel t;
            synchronized (tunnels)
            {
                String id = h.getFirst("ConnectionId");
                t = (id == null) ? null : (Tunnel) tunnels.get(Integer.valueOf(id.trim()));
            }
            if (t == null)
                x.sendResponseHeaders(404, -1);
            else if (path.equals(HttpClientSocket.EXISTIN_CONNECTION_URI))
            {
                t.received(Integer.parseInt(h.getFirst("SequenceNumber").trim()), body);
                x.sendResponseHeaders(200, -1);
            }
            else if (path.equals(HttpClientSocket.REQUEST_DATA_URI))
            {
                byte[] b = t.poll();
                if (b == null && t.closed)
                    forget(t);
                if (b == null)
                    x.sendResponseHeaders(t.closed ? 404 : 204, -1);
                else
                {
                    x.sendResponseHeaders(200, b.length);
                    x.getResponseBody().write(b);
                }
            }
            else if (path.equals(HttpClientSocket.CLOSE_CONNECTION_URI))
            {
                t.close();
                forget(t);
                x.sendResponseHeaders(200, -1);
            }
            else
                x.sendResponseHeaders(404, -1);
        }
        finally
        {
            x.close();
        }
    }

    private void forget(Tunnel t)
    {
        synchronized (tunnels)
        {
            tunnels.remove(Integer.valueOf(t.id));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            b.write(buf, 0, n);
        return b.toByteArray();
    }

    /**
     * One tunnel: the client's bytes are read from its input stream, the broker's bytes written
     * to its output stream wait for the next poll.
     */
    private final class Tunnel extends Socket
    {
        int id;
        boolean closed;                                   // guarded by this
        private int nextSeq;                              // guarded by this
        private final ByteArrayOutputStream fromClient = new ByteArrayOutputStream();
        private int readPos;
        private final ByteArrayOutputStream toClient = new ByteArrayOutputStream();

        private final InputStream in = new InputStream()
        {
            public int read() throws IOException
            {
                byte[] b = new byte[1];
                return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                synchronized (Tunnel.this)
                {
                    while (readPos == fromClient.size() && !closed)
                        waitOn(Tunnel.this, 0);
                    int n = Math.min(len, fromClient.size() - readPos);
                    if (n == 0)
                        return -1;
                    System.arraycopy(fromClient.toByteArray(), readPos, b, off, n);
                    readPos += n;
                    if (readPos == fromClient.size())
                    {
                        fromClient.reset();
                        readPos = 0;
                    }
                    return n;
                }
            }
        };

        private final OutputStream out = new OutputStream()
        {
            public void write(int b) throws IOException
            {
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                synchronized (Tunnel.this)
                {
                    if (closed)
                        throw new IOException("tunnel closed");
                    toClient.write(b, off, len);
                    Tunnel.this.notifyAll();
                }
            }
        };

        /**
         * This socket is never connected. Here it returns the tunnel's in-memory stream, whereas
         * java.net.Socket throws when it is not connected.
         */
        public InputStream getInputStream()
        {
            return in;
        }

        public OutputStream getOutputStream()
        {
            return out;
        }

        /**
         * A chunk of the client's bytes; a number already taken is a resend and is dropped.
         */
        synchronized void received(int seq, byte[] chunk)
        {
            if (seq != nextSeq || closed)
                return;
            nextSeq++;
            fromClient.write(chunk, 0, chunk.length);
            notifyAll();
        }

        /**
         * Waits a while for the broker's bytes; null if there are none (yet).
         */
        synchronized byte[] poll()
        {
            long end = System.currentTimeMillis() + POLL_HOLD;
            while (toClient.size() == 0 && !closed && System.currentTimeMillis() < end)
                waitOn(this, end - System.currentTimeMillis());
            if (toClient.size() == 0)
                return null;
            byte[] b = toClient.toByteArray();
            toClient.reset();
            return b;
        }

        /**
         * Ends the tunnel: the broker's reader sees the end of the stream, the polls get what
         * is left and then 404.
         */
        public synchronized void close()
        {
            // This only sets the flag. super.close() is never called, so isClosed() stays false,
            // unlike java.net.Socket after close.
            closed = true;
            notifyAll();
        }
    }

    private static void waitOn(Object lock, long millis)
    {
        try
        {
            lock.wait(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
