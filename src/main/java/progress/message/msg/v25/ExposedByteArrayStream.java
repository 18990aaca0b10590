package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;

/**
 * simple subclass to expose the underlying byte array in the Base class
 */
class ExposedByteArrayStream extends ByteArrayOutputStream
{
  private final DefaultPayloadDataOutputWrapper wrapper;

  ExposedByteArrayStream(final DefaultPayloadDataOutputWrapper wrapper)
  {
    this.wrapper = wrapper;
  }

  public byte[] getUnderlyingByteArray()
  {
    // Returns the live internal buffer, not a copy. Only the first size() bytes are valid, and a
    // later write may replace the array.
    return this.buf;
  }
}
