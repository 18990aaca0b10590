/*
 * A Runnable that keeps an idle session alive. Whenever the socket has recorded no successful
 * receive for pingInterval milliseconds, it posts a one-byte ping to the new-connection URL with a
 * SONIC_CLIENT_PING header holding the connection id. HttpSendStream updates that receive time
 * after each accepted post, so ordinary traffic postpones pings. Repeated I/O failures or any
 * other exception close the socket and end the task.
 */
package progress.message.net.http.client.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Hashtable;

/**
* This class prevents client from becoming idle when no messages have been sent for
* long periods of time. When the client is idle, extra HTTP requests are generated
* periodically to keep the agent's session active. 
*/
class PingTask implements Runnable
{
  /**
   * In milliseconds, set to 30 seconds by the constructor; it is both the normal sleep and the
   * idle threshold.
   */
  long pingInterval;
  private final HttpClientSocket socket;


  PingTask(HttpClientSocket socket)
  {
    this.socket = socket;
    pingInterval = 30000;
  }


  public void run()
  {
    int retries = 0;
    long sleepTime = pingInterval;
    long curTime, idleTime;
    URLConnection conn = null;
    InputStream response = null;
    OutputStream request = null;
    int respCode;
    String connId = String.valueOf(HttpClientSocket.connectionIdOf(socket));

    // Poll headers are built once per socket from a clone of the base headers. Content-Length 1
    // matches the single byte written below.
    if (HttpClientSocket.pollHeadersOf(socket) == null)
    {
        HttpClientSocket.setPollHeaders(socket, (Hashtable) HttpClientSocket.baseHeadersOf(socket).clone());
        HttpClientSocket.pollHeadersOf(socket).put("Content-Length", "1");
        HttpClientSocket.pollHeadersOf(socket).put("SONIC_CLIENT_PING", connId);
    }

    // The closed flag is checked before each sleep and again right after it.
    while (!HttpClientSocket.isClosed(socket))
    {
      try { Thread.sleep(sleepTime); } catch (InterruptedException ex) {}

      // the socket may have been closed while sleeping
      if (HttpClientSocket.newConnectionUrlOf(socket) == null || HttpClientSocket.isClosed(socket))
      {
        socket.disconnect2(conn);
        break;
      }

      curTime = System.currentTimeMillis();
      idleTime = curTime - HttpClientSocket.lastReceiveTimeOf(socket);

      // Example: interval 30000 and last receive 12000 ms ago, so the task sleeps another 18000 ms
      // and checks again.
      if (idleTime < pingInterval)
      {
        // some one interrupted us, back to sleep
        sleepTime = pingInterval - idleTime;
        continue;
      }

      // Restores the normal sleep after a shortened one or a quick retry.
      sleepTime = pingInterval;

      try
      {
        conn = HttpClientSocket.openConnectionFor(socket, HttpClientSocket.newConnectionUrlOf(socket),
                                               HttpClientSocket.pollHeadersOf(socket));

        request = conn.getOutputStream();
        request.write((int)1);
        request.flush();
        socket.closeOutputStream(request);

        response = conn.getInputStream();

        respCode = socket.getResponseCode2(conn);

        if (HttpClientSocket.isDebugThread(socket))
        {
          String agent = conn.getHeaderField("AgentId");
          System.out.println(
              "HTTP_DEBUG_THREAD: " +
              Thread.currentThread().getName() +
              " ping response from agent " + agent +
              ", response status = " + respCode +
              (respCode == 200 ? "" : " , exiting ...")
              );
        }
        // A non-200 status becomes an IOException, so it takes the same retry path as a failed
        // connection.
        if (respCode != 200)
        {
          throw new IOException(Thread.currentThread() +
                                " exiting, status = " + respCode);
        }

        socket.closeInputStream(response, socket.getContentLength(conn));
        socket.drainConnection(conn);

        // Resetting after success makes the limit apply to consecutive failures only.
        retries = 0;
      } catch (IOException ex)
      {
        socket.disconnect2(conn);

        // Example with a limit of 3: the first three failures retry after 1000 ms, and the fourth
        // closes the socket and ends the task.
        if (++retries <= HttpClientSocket.maxRetryAttemptsOf(socket))
        {
          // try a quick retry
          sleepTime = 1000;
        }
        else
        {
          if (HttpClientSocket.isDebugConnect(socket) || HttpClientSocket.isDebugThread(socket))
          {
            System.out.println("HTTP_DEBUG_THREAD: " +
                               Thread.currentThread().getName() +
                               " exiting ... failed to ping the broker: " +
                               ex);
          }
          try { socket.close(); } catch (IOException ex1) {}
          return;
        }
      } catch (Exception ex)
      {
        // don't retry for other exceptions
        if (HttpClientSocket.isDebugConnect(socket) || HttpClientSocket.isDebugThread(socket))
        {
          System.out.println("HTTP_DEBUG_THREAD: " +
                             Thread.currentThread().getName() +
                             " exiting ... failed to ping the broker: " +
                             ex);
        }
        // Non-I/O exceptions close the socket at once, with no retry.
        try 
        {
          socket.disconnect2(conn);
          socket.close(); 
        } catch (IOException ex1) {}
        return;
      }
    } // while
  }
}
