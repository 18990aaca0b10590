package progress.message.net.http.client.tunnel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
* InputStream to read binary data from a message queue. Messages are
* received using HTTP get method
*/
class HttpReceiveStream extends InputStream
{
  private SafeQueue incoming;
  private InputStream currentStream;
  private int offset;
  private final HttpClientSocket socket;


  /** Create new stream from a queue
  */
  HttpReceiveStream(HttpClientSocket socket)
  {
    this.socket = socket;
    incoming = new SafeQueue();
    currentStream = null;
    offset = 0;
  }

  /** Adds data to stream from get response */
  protected void enqueue(byte[] data) throws IOException
  {
    if (HttpClientSocket.isDebugThread(socket))
    {
      if (data == null)
      {
        System.out.println("HTTP_DEBUG_THREAD: " +
                           Thread.currentThread() +
                           " adding null to incoming queue.");
      }
      else if (data.length == 0)
      {
        System.out.println("HTTP_DEBUG_THREAD: " +
                           Thread.currentThread() +
                           " adding 0 bytes to incoming queue.");
      }
    }
    incoming.add(data);
  }

  /** Reads the next byte of data from the input stream
  */
  public int read() throws IOException
  {
    byte[] dataByte = new byte[1];

    switch (read(dataByte, 0, 1))
    {
      case 1:
        // Masked so that byte values map to 0..255 and -1 stays reserved for end of stream.
        return dataByte[0] & 0xFF;
      default:
        return -1;
    }
  }

  /** Reads some number of bytes from the input stream
  */
  public int read(byte[] data) throws IOException
  {
    return read(data, 0, data.length);
  }

  /** Reads up to length bytes into data, starting at offset
  */
  public int read(byte[] data, int offset, int length) throws IOException
  {
    InputStream stream = fetchStream(true);

    if (stream == null)
      return -1;

    // fetchStream returned currentStream, so reading it here reads the same stream.
    int numBytesRead = currentStream.read(data, offset, length);

    if (numBytesRead < 0)
    {
      currentStream.close();
      currentStream = null;

      // An exhausted buffer is discarded and the read retried on the next queued array.
      return read(data, offset, length);
    }
    else
    {
      // The stream is dropped as soon as it is empty, so the next read goes to the queue.
      if (currentStream.available() <= 0)
      {
        currentStream.close();
        currentStream = null;
      }
    }

    return numBytesRead;
  }

  private InputStream fetchStream(boolean blocking) throws IOException
  {
    if (currentStream != null)
      return currentStream;

    byte[] byteData = null;

    if (blocking)
    {
      // Non-synchronous socket gets data if available immediately
      // in queue, otherwise returns no data to caller so read()
      // can return immediately.
      // Reads block while the requester thread can still deliver data.
      if (!socket.isRequesterAlive())
      {
        // Returns null at once if nothing is queued, so read() returns -1 instead of blocking.
        byteData = (byte[]) incoming.removeNonBlocking();
      }
      else
      {
        byteData = (byte[]) incoming.remove();
      }

      if (byteData != null && byteData.length > 0)
      {
        currentStream = new ByteArrayInputStream(byteData);
        return currentStream;
      }

      // A null or empty array means end of data. A null is pushed back so that later reads see end
      // of stream too, and a non-blocking read that found nothing leaves one behind.
      enqueue(null);

      return null;
    }

    return null;
  }

  /** Returns number of bytes the stream can return without blocking*/
  public int available() throws IOException
  {
    // Non-blocking, so this never takes from the queue; -1 means no buffered array is in use.
    InputStream stream = fetchStream(false);
    if (stream == null)
    {
      return -1;
    }

    return stream.available();
  }

  /** Closes this input stream and releases any system resources
      associated with the stream.
  */
  public void close() throws IOException
  {
    while (incoming.removeNonBlocking() != null);
    // After draining, a single null is left so any blocked or later read returns -1.
    enqueue(null);
  }

  void addEndMarker()
  {
    // A null item marks end of data for readers.
    incoming.add(null);
  }
}
