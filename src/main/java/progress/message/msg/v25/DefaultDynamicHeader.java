package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SessionConfig;

/**
 * The dynamic header of a message that is not secure: exactly the payload length, a 4-byte int.
 */
final class DefaultDynamicHeader extends DynamicHeader
{
  /**
   * The serialized header, which is also its only state. An mgram built from cached header bytes
   * keeps that array here, so patching the array changes the header.
   */
  byte[] serializedBytes = new byte[4];

  DefaultDynamicHeader(final Mgram parent)
  {
    super(parent);
  }

  /**
   * Patches the payload length into a serialized header.
   */
  static void setMessageLength(final int length, final byte[] serialized)
  {
    // The length is written over the last 4 bytes, so the same patch works on any serialized
    // header that ends with the length.
    ArrayUtil.writeInt(serialized, serialized.length - 4, length);
  }

  void setMessageLength(final int length)
  {
    DefaultDynamicHeader.setMessageLength(length, this.serializedBytes);
  }

  int getPayloadLength()
  {
    return ArrayUtil.readInt(this.serializedBytes, this.serializedBytes.length - 4);
  }

  int getTotalLength()
  {
    return this.serializedBytes.length;
  }

  public byte[] toByteArray()
  {
    // A copy, so callers cannot change this header through the returned array.
    return this.serializedBytes.clone();
  }

  void writeTo(final OutputStream ostream) throws IOException
  {
    ostream.write(this.serializedBytes);
  }

  /**
   * A header that is not secure has no key or extra bytes, so the overrides are ignored.
   */
  void writeHeaderFields(final OutputStream ostream, final IMessageProtection protection,
                         final byte[] keyOverride, final byte[] extraBytesOverride) throws IOException
  {
    this.writeTo(ostream);
  }

  void readFrom(final InputStream istream) throws IOException
  {
    // Reads exactly as many bytes as the array holds, 4 for a new header.
    StreamUtil.readBytes(istream, this.serializedBytes, 0, this.serializedBytes.length);
  }

  DynamicHeader getWrappedHeader()
  {
    return this;
  }

  void dumpHeader()
  {
    SessionConfig.logln("Payload Length: " + this.getPayloadLength());
  }

  public Object clone(final Mgram newParent) throws CloneNotSupportedException
  {
    final DefaultDynamicHeader ret = (DefaultDynamicHeader) super.clone(newParent);
    // The copy gets its own array; otherwise patching one mgram's length would change the other's.
    ret.serializedBytes = this.serializedBytes.clone();
    return ret;
  }
}
