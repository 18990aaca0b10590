/*
 * Buffers written bytes and posts them to the server as HTTP requests through the owning
 * HttpClientSocket, one request per chunk of at most chunkSize bytes. write appends to a
 * ByteArrayOutputStream and calls flush once the buffer grows past chunkSize. flush empties the
 * whole buffer, tagging each chunk with a sequence number and a Content-Length in the socket's
 * shared session headers. A 204 reply resends the same chunk and a 200 moves on to the next; an
 * exception is retried after a pause until the socket's retry limit is reached. close flushes,
 * then disconnects the last connection, but only while the socket still has a new-connection URL.
 */
package progress.message.net.http.client.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Hashtable;

/** OutputStream to write into a message queue. Messages are sent using
* HTTP put method
*/
class HttpSendStream extends OutputStream
{
  /**
   * Created on the first write with initial capacity chunkSize; flush resets it instead of
   * replacing it.
   */
  private ByteArrayOutputStream buffer;
  /**
   * Sent as the SequenceNumber header and incremented only after a chunk gets a 200, so a resent
   * or retried chunk keeps its number.
   */
  private int sequenceNumber;
  private int chunkSize;
  /**
   * Allocated on the first single-byte write and reused for every later one.
   */
  private byte[] singleByte;
  /**
   * Holds the connection most recently opened by flush; close hands it to disconnect2, so it is
   * still null if nothing was ever flushed.
   */
  private URLConnection connection;
  private OutputStream requestStream;
  private final HttpClientSocket socket;

  /** Create new stream to a queue
  */
  HttpSendStream(HttpClientSocket socket, int chunkSize)
  {
    this.socket = socket;
    buffer = null;
    sequenceNumber = 0;
    connection = null;
    requestStream = null;
    this.chunkSize = chunkSize;
  }

  /** Writes the specified byte to this output stream.
  */
  public void write(int b) throws IOException
  {
    if (singleByte == null)
      singleByte = new byte[1];

    singleByte[0] = (byte)b;
    write(singleByte, 0, 1);
  }

  /** Write data to this stream
  */
  public void write(byte[] data) throws IOException
  {
    write(data, 0, data.length);
  }

  /** Write data to this stream
  */
  public synchronized void write(byte[] data, int offset,
                                 int length) throws IOException
  {
    // A null new-connection URL means the socket is closed, so writes fail with the localized
    // STR003 message.
    if (HttpClientSocket.newConnectionUrlOf(socket) == null)
      throw new IOException(prAccessor.getString("STR003"));

    if (buffer == null)
      buffer = new ByteArrayOutputStream(chunkSize);

    if (length > 0)
    {
      int pos = 0;
      while (pos < length)
      {
        // Copies at most chunkSize bytes per step and flushes when the buffer exceeds chunkSize.
        // Example: chunkSize 100 with 50 bytes buffered, writing 120 bytes copies 100 (buffer 150
        // > 100), and flush posts 100 then 50. The remaining 20 bytes stay buffered. A buffer
        // holding exactly chunkSize bytes is not flushed here.
        int toWrite = Math.min(chunkSize, length - pos);
        buffer.write(data, offset + pos, toWrite);
        pos += toWrite;

        if (buffer.size() > chunkSize)
          flush();
      }
    }
  }


  /** Flush the data buffered in the stream. Request is posted at this point
  */
  public synchronized void flush() throws IOException
  {
    if (buffer != null && buffer.size() > 0)
    {
      if (HttpClientSocket.newConnectionUrlOf(socket) == null)
        throw new IOException(prAccessor.getString("STR003"));

      // The buffer is emptied before any request is made, so after a thrown IOException it starts
      // out empty.
      byte[] data = buffer.toByteArray();
      buffer.reset();
      int pos = 0;
      // Counts failures across all chunks of this flush; it is not reset after a chunk succeeds.
      int retries = 0;
      InputStream response = null;

      while (pos < data.length)
      {
        try
        {
          int chunkLength = Math.min(chunkSize, data.length - pos);

          // Session headers are built once, by cloning the base headers and adding ConnectionId.
          // They are then shared and overwritten by every later flush.
          if(HttpClientSocket.sessionHeadersOf(socket) == null)
          {
            HttpClientSocket.setSessionHeaders(socket, (Hashtable) HttpClientSocket.baseHeadersOf(socket).clone());
            HttpClientSocket.sessionHeadersOf(socket).put("ConnectionId", String.valueOf(HttpClientSocket.connectionIdOf(socket)));
          }

          HttpClientSocket.sessionHeadersOf(socket).put("SequenceNumber", String.valueOf(sequenceNumber));
          HttpClientSocket.sessionHeadersOf(socket).put("Content-Length", String.valueOf(chunkLength));

          // Data goes to the existing-connection URL, while the closed check above uses the
          // new-connection URL.
          connection = HttpClientSocket.openConnectionFor(socket, HttpClientSocket.existConnectionUrlOf(socket),
                                                       HttpClientSocket.sessionHeadersOf(socket));

          if (HttpClientSocket.isDebugSend(socket))
          {
            System.out.println("HTTP_DEBUG_SEND: ConnId = " + HttpClientSocket.connectionIdOf(socket) + 
                " posting " + "/SC/Exist" + " request");
            System.out.println("HTTP_DEBUG_SEND: ConnectionId = " + 
              String.valueOf(HttpClientSocket.connectionIdOf(socket)));
            System.out.println("HTTP_DEBUG_SEND: SequenceNumber = " + 
              String.valueOf(sequenceNumber));
            System.out.println("HTTP_DEBUG_SEND: Content-Length = " + 
              String.valueOf(chunkLength));
          }

          // Post the data
          requestStream = connection.getOutputStream();
          requestStream.write(data, pos, chunkLength);
          requestStream.flush();
          // The request body is written and closed before getInputStream, which is where the reply
          // is read.
          socket.closeOutputStream(requestStream);

          // Get response code
          response = connection.getInputStream();

          if (HttpClientSocket.isDebugSend(socket))
          {
            System.out.println("HTTP_DEBUG_SEND: ConnId = " + HttpClientSocket.connectionIdOf(socket) + " " +
                               "/SC/Exist" + " getting response code  ");
          }
          int respCode = socket.getResponseCode2(connection);
          if (HttpClientSocket.isDebugSend(socket))
          {
            System.out.println("HTTP_DEBUG_SEND: ConnId = " + HttpClientSocket.connectionIdOf(socket) + " " +
                               "/SC/Exist" + " response code was " + respCode);
          }

          if (HttpClientSocket.isDebugThread(socket))
          {
            String agent = connection.getHeaderField("AgentId");
            System.out.println(
                "HTTP_DEBUG_THREAD: " +
                Thread.currentThread().getName() +
                " received put response from agent " + agent +
                ", response status = " + respCode
                );
          }

          // The response is closed and the connection drained, then the loop repeats with the same
          // pos and sequence number. That resends the identical chunk without counting a retry or
          // pausing.
          if (respCode == 204)
          {
            // repeat the request
            socket.closeInputStream(response, socket.getContentLength(connection));
            socket.drainConnection(connection);

            continue;
          }

          // Any other code is thrown as a plain Exception, so the catch below treats it like an
          // I/O failure.
          if (respCode != 200)
          {
            throw new Exception("flush() received response code of " +
                                respCode);
          }

          // We succeeded if we get this far
          HttpClientSocket.recordReceiveTime(socket, System.currentTimeMillis());
          // Only a 200 reply advances to the next chunk.
          pos += chunkLength;

          if (HttpClientSocket.isDebugSend(socket))
          {
            // Header indexes start at 1, and the dump stops at the first missing key or value.
            int i = 1;
            while (true)
            {
              String headerValue = connection.getHeaderField(i);
              String headerKey = connection.getHeaderFieldKey(i);
              if (headerValue == null || headerKey == null)
                break;
              System.out.println("HTTP_DEBUG_SEND: ConnId = " + HttpClientSocket.connectionIdOf(socket) +
                  " response headers were: " + headerKey +
                  ":" + headerValue);
              i++;
            }
          }
          sequenceNumber++;
          socket.closeInputStream(response, socket.getContentLength(connection));
          socket.drainConnection(connection);
        } catch (Exception ex)
        {
          if (HttpClientSocket.isDebugSend(socket))
          {
            System.out.println("HTTP_DEBUG_SEND: ConnId = " + HttpClientSocket.connectionIdOf(socket) +
                " SEND ATTEMPT " + (retries+1) + " of " +
                HttpClientSocket.maxRetryAttemptsOf(socket) +
                "  FAILED: " + ex.getMessage());
            ex.printStackTrace();
          }
          // The failed connection is dropped before deciding whether to retry.
          socket.disconnect2(connection);

          // Socket was closed while while in thread
          if (HttpClientSocket.newConnectionUrlOf(socket) == null)
            return;

          // Example with a limit of 3: the first and second failures sleep 500 ms and loop, and
          // the third throws an IOException carrying the original message.
          if (++retries == HttpClientSocket.maxRetryAttemptsOf(socket))
          {
            if (HttpClientSocket.isDebugThread(socket))
            {
              System.out.println(
                  "HTTP_DEBUG_THREAD: " +
                  Thread.currentThread().getName() +
                  " failed to send data : " + ex);
            }

            throw new IOException(ex.getMessage());
          }

          // Sleep for a bit before retrying
          try { Thread.sleep(500); } catch (Exception ex1) {}
        }
        catch (Error ex)
        {
          // Errors are not retried: the connection is dropped and the Error propagates.
          socket.disconnect2(connection);
          throw ex;
        }
      } // while
    } // if

  }


  public void close() throws IOException
  {
    // Closing an already closed socket does nothing here.
    if (HttpClientSocket.newConnectionUrlOf(socket) != null)
    {
      flush(); // Post any remaining data

      // kill connection
      socket.disconnect2(connection);
    }
  }

  /**
   * Closes the stream, then runs Object.finalize through super.
   */
  protected void dispose() throws Throwable
  {
    close();

    super.finalize();
  }
}
