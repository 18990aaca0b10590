/*
 * Adds a security prefix to a wrapped dynamic header: one attribute byte, a length-prefixed
 * session key and length-prefixed extra bytes, then whatever the wrapped header writes. The
 * encoded form is cached in serializedBytes and rebuilt lazily by ensureSerialized whenever dirty
 * is set, which the setters and constructors do. The code treats the last four encoded bytes as
 * the payload length, so serialize and the fast path of writeHeaderFields patch in the wrapped
 * header's current length instead of rebuilding. protectedClone and protect mark the byte arrays
 * as possibly shared, and unprotectDynamicHeader copies them before setSessionKey or setExtraBytes
 * replace anything. readFrom parses the same layout back.
 */
package progress.message.msg.v25;

import com.bradetec.security.pcs.AbstractCipherSuite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.util.ArrayUtil;
import progress.message.util.EnhancedByteArrayOutputStream;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;

final class SecureDynamicHeader extends DynamicHeader
{
  /**
   * the security attributes of this header.
   */
  private byte                       securityAttribs       = SecurityLogic.getQueryAttribs();

  /**
   * This value represents the maximum amount of overhead which will be added by a
   * protection scheme.
   */
  private int                        protectionOverhead    = 0;

  /**
   * Supplies the key length for the zero-filled placeholder and the overhead computed in readFrom;
   * writeHeaderFields fills it from AbstractCipherSuite when it is still null.
   */
  private IMessageProtection         messageProtection     = null;

  /**
   * Number of valid bytes at the start of serializedBytes; it only means something while dirty is
   * false, and every copy of the cache is trimmed to it rather than to the array length.
   */
  private int                        serializedLength;
  private byte[]                     sessionKey            = null;
  private byte[]                     extraBytes            = null;
  private byte[]                     serializedBytes       = null;
  private DynamicHeader              wrappedHeader         = null;

  //indicates that serializedBytes has to be rebuilt before it can be used.
  private boolean                    dirty                 = true;

  /**
   * Static fields initialize in textual order, so cachedClass, declared further down, is still
   * null here; loadClass therefore runs once and its result is stored for reuse.
   */
  static final int                   baseSize              = MemoryUtil.estimateBaseSize(SecureDynamicHeader.cachedClass==null ? SecureDynamicHeader.cachedClass = loadClass("progress.message.msg.v25.SecureDynamicHeader") : SecureDynamicHeader.cachedClass);
  /**
   * Initial capacity of every new serialization buffer, shared by all instances and raised in
   * serializeInternal after an oversized header.
   */
  private static int                 maxBufferSize;

  /**
   * When true, serializedBytes, sessionKey and extraBytes may be referenced by another header, so
   * they are copied before this header changes them.
   */
  private boolean                    protectedFlag         = false;

  void dumpHeader()
  {
    final PrintStream log = SessionConfig.getLog();
    // Holding the log's monitor across both calls keeps the attribute line and the wrapped
    // header's output together; printSecurityAttributes takes the same monitor again, which Java
    // allows.
    synchronized (log)
    {
      this.printSecurityAttributes();
      this.wrappedHeader.dumpHeader();
    }
  }

  /**
   * prints this message's security attributes, if any
   */
  private void printSecurityAttributes()
  {
    final PrintStream log = SessionConfig.getLog();
    synchronized (log)
    {
      log.print("Security Attributes: ");
      if (this.mgram.isSecure())
      {
        SecurityLogic.debugPrintPrivate(this.securityAttribs);
      }
      else
      {
        log.println("NONE");
      }
    }
  }

  /**
   * @see java.lang.Object#clone()
   */
  public Object clone(Mgram newParent) throws CloneNotSupportedException
  {
    final SecureDynamicHeader ret = (SecureDynamicHeader) super.clone(newParent);
    ret.wrappedHeader = (DynamicHeader) this.wrappedHeader.clone(newParent);

    // A dirty cache is left alone because it is rebuilt on demand; a clean one is copied, so a
    // length of 40 gives a new 40-byte array even if the source array is longer.
    if (!this.dirty)
    {
      ret.serializedBytes = new byte[this.serializedLength];
      System.arraycopy(this.serializedBytes, 0, ret.serializedBytes, 0,
          this.serializedLength);
    }

    if (null != this.sessionKey)
    {
      ret.sessionKey = new byte[this.sessionKey.length];
      System.arraycopy(this.sessionKey, 0, ret.sessionKey, 0,
          this.sessionKey.length);
    }
    if (null != this.extraBytes)
    {
      ret.extraBytes = new byte[this.extraBytes.length];
      System.arraycopy(this.extraBytes, 0, ret.extraBytes, 0,
          this.extraBytes.length);
    }

    return ret;
  }

  /**
   * Clones the wrapped header as clone does, but makes no copies of serializedBytes, sessionKey or
   * extraBytes.
   */
  public Object shallowClone(Mgram newParent) throws CloneNotSupportedException
  {
    final SecureDynamicHeader ret = (SecureDynamicHeader) super.clone(newParent);
    ret.wrappedHeader = (DynamicHeader) this.wrappedHeader.clone(newParent);

    return ret;
  }

  public Object protectedClone(Mgram newParent) throws CloneNotSupportedException
  {
    // The flag is set on this header before cloning, so a later setSessionKey or setExtraBytes
    // here copies the arrays first; no array is copied at this point.
    this.protectedFlag=true;
    final SecureDynamicHeader ret = (SecureDynamicHeader) super.clone(newParent);
    ret.wrappedHeader = (DynamicHeader) this.wrappedHeader.protectedClone(newParent);

    return(ret);
  }

  public void protect()
  {
    this.protectedFlag = true;
  }
  
  public void unprotectDynamicHeader()
  {
    // Does nothing unless protect or protectedClone was called; the flag is cleared afterwards, so
    // the copying happens at most once per protection.
    if (this.protectedFlag)
    {
      if (!this.dirty)
      {
        byte[] newBuf = new byte[this.serializedLength];
        System.arraycopy(this.serializedBytes,0,newBuf,0,this.serializedLength);
        this.serializedBytes=newBuf;
      }
      else
      {
        // A dirty cache is dropped instead of copied, since serializeInternal replaces it anyway.
        this.serializedBytes=null;
      }

      if (null!=this.sessionKey)
      {
        byte[] newBuf=new byte[this.sessionKey.length];
        System.arraycopy(this.sessionKey,0,newBuf,0,newBuf.length);
        this.sessionKey=newBuf;
      }

      if (null!=this.extraBytes)
      {
        byte[] newBuf=new byte[this.extraBytes.length];
        System.arraycopy(this.extraBytes,0,newBuf,0,this.extraBytes.length);
        this.extraBytes=newBuf;
      }
      this.protectedFlag = false;
    }
  }

  ////////////////////////////////////
  //
  // Constructors
  //
  ////////////////////////////////////

  /**
   * wraps an existing dynamic header
   */
  SecureDynamicHeader(final IMessageProtection messageProtection,
      final DynamicHeader wrappedHeader)
  {
    // The parent message comes from the wrapped header, and dirty is set so the first use builds
    // the encoded form with the new protection.
    super(wrappedHeader.mgram);
    this.messageProtection = messageProtection;
    this.wrappedHeader = wrappedHeader;
    this.dirty = true;
  }

  /**
   * creates a header for the given message
   * 
   * @param parent
   *          the owning message
   * @param messageProtection
   *          the message protection scheme
   */
  SecureDynamicHeader(final Mgram parent,
      final IMessageProtection messageProtection) throws IOException
  {
    super(parent);
    // A fresh DefaultDynamicHeader under the same parent becomes the wrapped part.
    this.wrappedHeader = new DefaultDynamicHeader(parent);
    this.messageProtection = messageProtection;
  }

  private SecureDynamicHeader() throws IOException
  {
    super(null);
    this.wrappedHeader = new DefaultDynamicHeader(null);
  }

  /**
   * Associates a new message protection instance with this header.
   * 
   * @param messageProtection
   *          the message protection scheme
   */
  public void setMessageProtection(IMessageProtection messageProtection)
  {
    this.messageProtection = messageProtection;
  }

  ////////////////////////////////////
  //
  // Accessors
  //
  ////////////////////////////////////
  
  /**
   * delegate.
   * 
   * @return returns the length of the payload.
   */
  /*package*/int getPayloadLength()
  {
    return this.wrappedHeader.getPayloadLength();
  }

  /**
   * @return returns the maximum potential overhead (in bytes) of the selected
   *         message protection scheme.
   */
  /* package */int getProtectionOverhead()
  {
    return this.protectionOverhead;
  }

  /**
   * @return returns the message protection scheme to be used for this message.
   */
  /*package*/IMessageProtection getMessageProtection()
  {
    return this.messageProtection;
  }

  /*package*/byte getSecurityAttribs()
  {
    return this.securityAttribs;
  }

  /**
   * @return returns the session key. May be null if there is no session key.
   */
  /*package*/byte[] getSessionKey()
  {
    return this.sessionKey;
  }

  /**
   * @return returns extra bytes
   */
  /*package*/byte[] getExtraBytes()
  {
    return this.extraBytes;
  }

  /**
   * @param extraBytes
   *          new extra bytes
   */
  /*package*/void setExtraBytes(byte[] extraBytes)
  {
    // Copies any shared arrays first so that a clone holding the old ones is unaffected by the
    // replacement.
    this.unprotectDynamicHeader();
    this.extraBytes = extraBytes;
    this.dirty = true;
  }

  /**
   * @return returns a serialized copy of the message header.
   */
  public byte[] toByteArray()
  {
    return this.serialize(null);
  }

  byte[] serialize(final IMessageProtection messageProtection)
  {
    this.ensureSerialized();
    // Returns a new array on each call; for a 40-byte header the cached bytes are copied and bytes
    // 36 to 39 are overwritten with the wrapped header's current payload length, so payload
    // changes never force a rebuild.
    final byte[] buf = new byte[this.serializedLength];
    System.arraycopy(this.serializedBytes, 0, buf, 0, this.serializedLength);

    //The length value will almost always have changed
    final int payloadLength = this.wrappedHeader.getPayloadLength();
    ArrayUtil.writeInt(buf, this.serializedLength - 4, payloadLength);
    return buf;
  }

  /**
   * @return returns the length of the header when serialized.
   */
  /*package*/int getSerializedLength()
  {
    this.ensureSerialized();
    return this.serializedLength;
  }

  /*package*/int getTotalLength()
  {
    // Memory estimate: the fixed per-object size from MemoryUtil plus the encoded header bytes;
    // calling it may trigger serialization.
    return SecureDynamicHeader.baseSize + this.getSerializedLength();
  }
  
  ////////////////////////////////////
  //
  // Mutators
  //
  ////////////////////////////////////

  /**
   * @param securityAttribs
   *          new security attributes
   */
  /*package*/void setSecurityAttribs(final byte securityAttribs)
  {
    // Only a real change marks the cache dirty, so setting the same value keeps the cached bytes.
    if (this.securityAttribs != securityAttribs)
    {
      this.securityAttribs = securityAttribs;
      this.dirty = true;
    }
  }

  /**
   * @param sessionKey
   *          new session key
   */
  /*package*/void setSessionKey(final byte[] sessionKey)
  {
    this.unprotectDynamicHeader();
    this.sessionKey = sessionKey;
    this.dirty = true;
  }

  /* package */void setProtectionOverhead(final int protectionOverhead)
  {
    this.protectionOverhead = protectionOverhead;
  }

  ////////////////////////////////////
  //
  // Misc, support
  //
  ////////////////////////////////////

  void ensureSerialized()
  {
    if (this.dirty)
    {
      this.serializeInternal();
    }
  }

  /**
   * Serialize this object, placing the results in serializedBytes. Clears dirty
   * and sets serializedLength.
   */
  private void serializeInternal()
  {
    // The buffer starts at maxBufferSize bytes, so a header no bigger than earlier ones should not
    // need to grow it.
    final EnhancedByteArrayOutputStream bOStream = new EnhancedByteArrayOutputStream(SecureDynamicHeader.maxBufferSize);
    Object placeholder = null;
    try
    {
      this.writeWithProtection(bOStream, this.messageProtection);

      bOStream.flush();
      // dirty is cleared only after the write, because writeHeaderFields takes its cached path
      // when dirty is false; clearing it earlier would write from the stale cache.
      this.dirty = false;
      this.serializedBytes = bOStream.getBuffer();
      this.serializedLength = bOStream.getBufferSize();
      if (this.serializedLength > SecureDynamicHeader.maxBufferSize)
      {
        // Example: with maxBufferSize 64 and a 70-byte header, later buffers start at 140 bytes.
        SecureDynamicHeader.maxBufferSize = this.serializedLength * 2;
      }
    }
    catch (IOException ioex)
    {
      // On failure the stack trace is printed and dirty stays true, so the next ensureSerialized
      // tries again and serializedBytes keeps its old value.
      ioex.printStackTrace();
    }
  }
  
  //////////////////////////
  //
  // serialization
  //
  //////////////////////////
  
  void writeTo(final OutputStream ostream) throws IOException
  {
    this.writeWithProtection(ostream, null);
  }

  void writeWithProtection(final OutputStream ostream,
                           final IMessageProtection protection) throws IOException
  {
    this.writeHeaderFields(ostream, protection, null, null);
  }

  /**
   * writes the header fields, optionally replacing the session key and the
   * extra bytes
   */
  /*package*/void writeHeaderFields(final OutputStream ostream,
                                   final IMessageProtection protection,
                                   final byte[] keyOverride,
                                   final byte[] extraBytesOverride) throws IOException
  {
    // Fast path for a clean cache with no overrides: everything except the trailing four bytes is
    // reused, and the current payload length is written after it.
    if (!this.dirty && null == keyOverride && null == extraBytesOverride)
    {
      final int payloadLength = this.wrappedHeader.getPayloadLength();
      ostream.write(this.serializedBytes, 0, this.serializedLength - 4);
      StreamUtil.writeInt(payloadLength, ostream);
      return;
    }

    ostream.write(this.securityAttribs);

    if (null != keyOverride)
    {
      // Override, own key, then placeholder are tried in that order; each length is written as a
      // short, so it must stay within 32767 for readFrom to restore it, and an empty array is read
      // back as null.
      StreamUtil.writeShort((short) keyOverride.length, ostream);
      ostream.write(keyOverride);
    }
    else
      if (null != this.sessionKey)
      {
        StreamUtil.writeShort((short) this.sessionKey.length, ostream);
        ostream.write(this.sessionKey);
      }
      else
      {
        //no session key: write a zero-filled place holder of the key length.
        if (null == this.messageProtection)
        {
          try
          {
            this.messageProtection = AbstractCipherSuite.getNewMessageProtectionInstance();
          }
          catch (ClassNotFoundException e)
          {
            e.printStackTrace();
          }
          catch (ClassCastException e)
          {
            e.printStackTrace();
          }
          catch (IllegalAccessException e)
          {
            e.printStackTrace();
          }
          catch (InstantiationException e)
          {
            e.printStackTrace();
          }
        }

        // The placeholder has the protection's secret key length, so the header is the same size
        // as one carrying a real key of that length, and readFrom reads it back as a non-null
        // session key.
        StreamUtil.writeShort((short) this.messageProtection.getSecretKeyLength(),
            ostream);
        ostream.write(new byte[this.messageProtection.getSecretKeyLength()]);
      }

    if (null != extraBytesOverride)
    {
      StreamUtil.writeShort((short) extraBytesOverride.length, ostream);
      ostream.write(extraBytesOverride);
    }
    else
      if (null != this.extraBytes)
      {
        StreamUtil.writeShort((short) this.extraBytes.length, ostream);
        ostream.write(this.extraBytes);
      }
      else
      {
        // A zero length with no bytes marks absent extra bytes; readFrom turns it back into null.
        StreamUtil.writeShort((short) 0, ostream);
      }
    // The wrapped header goes last, so the trailing four bytes patched by serialize and by the
    // fast path come from its output.
    this.wrappedHeader.writeTo(ostream);
  }

  //////////////////////////////
  //
  // deserialization
  //
  //////////////////////////////

  void readFrom(final InputStream istream) throws IOException
  {
    this.securityAttribs = StreamUtil.readByte(istream);
    short l = StreamUtil.readShort(istream);

    // A length of zero or below leaves the field null rather than holding an empty array.
    if (l > 0)
    {
      this.sessionKey = new byte[l];
      StreamUtil.readBytes(istream, this.sessionKey, 0, l);
    }
    else
    {
      this.sessionKey = null;
    }
    
    l = StreamUtil.readShort(istream);

    if (l > 0)
    {
      this.extraBytes = new byte[l];
      StreamUtil.readBytes(istream, this.extraBytes, 0, l);
    }
    else
    {
      this.extraBytes = null;
    }

    this.wrappedHeader.readFrom(istream);
    if (null != this.messageProtection)
    {
      // Overhead is how much the protection enlarges the payload: if getOutputSize(100) returns
      // 116, protectionOverhead becomes 16. It is computed only when a protection is set;
      // otherwise the previous value stays.
      this.protectionOverhead = this.messageProtection.getOutputSize(this.wrappedHeader.getPayloadLength()) - this.wrappedHeader.getPayloadLength();
    }
    this.mgram.setStatus(2);
  }

  ////////////////////////////////////
  //
  // Misc
  //
  ////////////////////////////////////
  
  boolean isDirty()
  {
    return dirty;
  }
  
  DynamicHeader withProtection(final IMessageProtection protection)
  {
    // Returns this same header whatever protection is passed, since it already carries the
    // security fields.
    return this;
  }
  
  DynamicHeader getWrappedHeader()
  {
    return this.wrappedHeader;
  }

  /**
   * @param cl
   *          classname to load
   * 
   * @return the class object, having loaded it through the class's classloader.
   */
  static Class loadClass(String cl)
  {
    try
    {
      return Class.forName(cl);
    }
    catch (ClassNotFoundException ce)
    {
      // The checked exception becomes an Error, so the call can be used in the baseSize static
      // initializer.
      throw new NoClassDefFoundError(ce.getMessage());
    }
  }

  static Class cachedClass;
}
