package progress.message.msg.v25;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes typed values to the body of a DefaultPayload. Each write is appended to the body already
 * present, and the payload's body is updated after every write.
 */
class DefaultPayloadDataOutputWrapper implements DataOutput
{
  private final DefaultPayload payload;
  private final ExposedByteArrayStream stream = new ExposedByteArrayStream(this);
  /**
   * Writes are big-endian, as DataOutputStream defines them.
   */
  private final DataOutputStream out = new DataOutputStream(stream);

  /**
   * Writing through the wrapper never drops the payload's current body; the body grows from it.
   */
  DefaultPayloadDataOutputWrapper(final DefaultPayload payload)
  {
    this.payload = payload;
    // Start from the body already present, so writes append to it.
    final byte[] body = payload.getBody();
    if (body != null)
    {
      // Only the first getBodyLength bytes count; the body array can be longer than the body.
      stream.write(body, 0, payload.getBodyLength());
    }
  }

  /**
   * Hands the bytes written so far to the payload as its body.
   */
  private void update()
  {
    // Called after every write so the payload never lags behind; the length passed is the count
    // written, which bounds the body within the array.
    payload.setBytesAndOffset(stream.getUnderlyingByteArray(), stream.size());
  }

  public void write(int b) throws IOException
  {
    out.write(b);
    update();
  }

  public void write(byte[] b) throws IOException
  {
    out.write(b);
    update();
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    out.write(b, off, len);
    update();
  }

  public void writeBoolean(boolean v) throws IOException
  {
    out.writeBoolean(v);
    update();
  }

  public void writeByte(int v) throws IOException
  {
    out.writeByte(v);
    update();
  }

  public void writeShort(int v) throws IOException
  {
    out.writeShort(v);
    update();
  }

  public void writeChar(int v) throws IOException
  {
    out.writeChar(v);
    update();
  }

  public void writeInt(int v) throws IOException
  {
    out.writeInt(v);
    update();
  }

  public void writeLong(long v) throws IOException
  {
    out.writeLong(v);
    update();
  }

  public void writeFloat(float v) throws IOException
  {
    out.writeFloat(v);
    update();
  }

  public void writeDouble(double v) throws IOException
  {
    out.writeDouble(v);
    update();
  }

  public void writeBytes(String s) throws IOException
  {
    out.writeBytes(s);
    update();
  }

  public void writeChars(String s) throws IOException
  {
    out.writeChars(s);
    update();
  }

  public void writeUTF(String s) throws IOException
  {
    out.writeUTF(s);
    update();
  }
}
