package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.zclient.IMessageProtection;

/**
 * The dynamic header of a message, between the static header and the payload. Its serialized
 * form always ends with the payload length as a 4-byte int.
 *
 * @see DefaultDynamicHeader
 * @see SecureDynamicHeader
 */
public abstract class DynamicHeader implements Cloneable
{
  /**
   * the owning message
   */
  Mgram mgram;

  DynamicHeader(final Mgram mgram)
  {
    this.mgram = mgram;
  }

  /**
   * @return a copy of this header that belongs to newParent
   */
  public Object clone(final Mgram newParent) throws CloneNotSupportedException
  {
    // super.clone copies field references only; subclasses that hold arrays copy them after
    // calling this.
    final DynamicHeader ret = (DynamicHeader) super.clone();
    ret.mgram = newParent;
    return ret;
  }

  /**
   * @return a copy of this header that may share its arrays with this one
   */
  public Object shallowClone(final Mgram newParent) throws CloneNotSupportedException
  {
    // Here just a full clone.
    return this.clone(newParent);
  }

  /**
   * @return a copy of this header; both copy their shared arrays before changing them
   */
  public Object protectedClone(final Mgram newParent) throws CloneNotSupportedException
  {
    return this.clone(newParent);
  }

  /**
   * Marks the arrays of this header as shared, so they are copied before the next change.
   */
  public void protect()
  {
  }

  abstract void dumpHeader();

  /**
   * @return the length of the payload that follows this header
   */
  abstract int getPayloadLength();

  /**
   * @return the estimated memory this header takes
   */
  abstract int getTotalLength();

  /**
   * @return the serialized header
   */
  public abstract byte[] toByteArray();

  /**
   * Writes the header as it stands, with no overrides.
   */
  abstract void writeTo(OutputStream ostream) throws IOException;

  /**
   * Writes the header, optionally replacing the session key and the extra bytes of a secure
   * header.
   */
  abstract void writeHeaderFields(OutputStream ostream, IMessageProtection protection,
                                  byte[] keyOverride, byte[] extraBytesOverride) throws IOException;

  abstract void readFrom(InputStream istream) throws IOException;

  /**
   * @return the header that holds the payload length: this one, or the one a secure header wraps
   */
  abstract DynamicHeader getWrappedHeader();

  /**
   * Sets the length of the payload that follows this header.
   */
  void setMessageLength(final int length)
  {
    // Goes through the wrapped header, since in a secure header the length lives in the header it
    // wraps.
    this.getWrappedHeader().setMessageLength(length);
  }
}
