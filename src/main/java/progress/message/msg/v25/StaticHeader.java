package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.SessionConfig;

/**
 * The static header fields of a message
 * 
 * @see Mgram
 * @see DynamicHeader
 */
public final class StaticHeader implements Cloneable
{
  ////////////////////////////////////
  //
  // Constants/fields/attributes
  //
  ////////////////////////////////////

  private static final byte FLAG_MASK_4  = (byte) 0x04;
  /**
   * Bits of byte 5: 0x04 persistent, 0x08 transactional, 0x10 successor, 0x20 routed. FLAG_MASK_16
   * and FLAG_MASK_32 are also used on byte 6 for the secure and compressed flags.
   */
  private static final byte FLAG_MASK_8  = (byte) 0x08;
  private static final byte FLAG_MASK_16 = (byte) 0x10;
  private static final byte FLAG_MASK_32 = (byte) 0x20;

  /**
   * Mask for the low two bits
   */
  private static final int  LOW_BITS_MASK_3                              = 0x00000003;

  /**
   * Mask for the postSV22 bit
   */
  private static final int  LOW_BIT_MASK_1                               = 0x00000001;

  /**
   * Bits of byte 6: 0x03 request/reply type, 0x04 guaranteed, 0x08 expiration, 0x10 secure, 0x20
   * compressed, 0x40 message id, 0x80 the low bit of the route limit.
   */
  private static final byte STATUS_MASK_4                                = (byte) 0x04;
  private static final byte STATUS_MASK_8                                = (byte) 0x08;
  private static final int  STATUS_MASK_16                               = 0x00000010;
  private static final byte STATUS_MASK_32                               = (byte) 0x20;
  private static final byte STATUS_MASK_64                               = (byte) 0x40;

  /**
   * Mask for the request/reply type (low two bits)
   */
  private static final byte TYPE_MASK_3                                  = 0x03;

  private static final int  FLAG_MASK_128                                = 0x00000080;
  private static final int   ADDRESS_MASK_7                               = 0x00000007;

  private static final byte ROUTE_MASK_1                                 = 0x01;
  /**
   * Mask for the session version bit
   */
  private static final byte ROUTE_MASK_2                                 = 0x02;

  /**
   * size of everything but the dynamic header fields.
   */
  public static final int   HEADER_LEN                                   = 20;
  private static final int  TYPE_PING                                    = 0;
  private static final int  TYPE_CONNECT                                 = 1;
  private static final int  TYPE_NORMAL                                  = 2;
  private static final int  ADDRESS_FORMAT_FIXED                         = 0x00000002;
  private static final int  ROUTE_LIMIT_COLLECTIVE                       = 2;
  private static final int  TYPE_IB_CONVERT                              = 5;
  private static final int  TYPE_FLOW_CONTROL                            = 6;
  private static final int  TYPE_DISCONNECT                              = 7;

  private static final int  FIELD_MASK_8                                 = 0x00000008;
  private static final int  FIELD_MASK_16                                = 0x00000010;
  /**
   * Template for new headers. The 20-byte layout is: byte 0 version, byte 1 type, byte 2 priority
   * (or, for type 4, the postSV22 and session-version bits), bytes 5 and 6 flags, the low four
   * bits of byte 7 the destination address format, bytes 8 to 15 the expiration, bytes 16 to 19
   * the channel.
   */
  private static byte[]     DEFAULT_HEADER_BYTES = StaticHeader.createDefaultHeader();
  
  ////////////////////////////////////
  //
  // accessors
  //
  ////////////////////////////////////

  /**
   * Writes a static header to an output stream
   * 
   * @param ostream
   *          the output stream
   * @param hdr
   *          the header
   * @param channel
   *          the channel to use
   * @param relExp
   *          true use relative expiration, false use epoch timestamp
   * 
   * @throws IOException
   */
  /*package*/static void writeHeader(final OutputStream ostream, final byte[] hdr,
      final int channel, final boolean relExp) throws IOException
  {
    // Bytes 0 to 7 are copied unchanged; only the expiration and the channel can be rewritten. The
    // output is always 20 bytes, so hdr must hold at least that many.
    ostream.write(hdr, 0, 8);
    final long expiration = StaticHeader.getExpirationDate(hdr);
    if (relExp && StaticHeader.isExpiration(hdr))
    {
      // The relative form sends the milliseconds remaining, which is negative once the time has
      // passed. For example, an expiration 10000 ms ahead is written as 10000.
      StreamUtil.writeLong(expiration - System.currentTimeMillis(), ostream);
    }
    else
    {
      // With the flag clear, the stored bytes 8 to 15 are written as they are.
      StreamUtil.writeLong(expiration, ostream);
    }
    // A channel of -1 keeps the one stored in the header.
    if (channel != -1)
    {
      StreamUtil.writeInt(channel, ostream);
    }
    else
    {
      ostream.write(hdr, 16, 4);
    }
  }

  /**
   * Sets postSV22 bit
   * 
   * @param boolPostSV22
   *          the boolean to set it to
   * 
   * @param hdr
   *          the header
   */
  /*package*/static void setPostSV22(final boolean boolPostSV22, final byte[] hdr)
  {
    if (boolPostSV22)
    {
      // Byte 2 also holds the priority; setPriority replaces the whole byte, including this bit.
      hdr[2] |= LOW_BIT_MASK_1;
    }
    else
    {
      hdr[2] &= ~LOW_BIT_MASK_1;
    }
  }

  /**
   * Sets sessionVer bit
   * 
   * @param syncVer
   *          ignored, the bit is always set
   * 
   * @param hdr
   *          the header
   */
  /*package*/static void setSessionVersion(final byte syncVer, final byte[] hdr)
  {
    hdr[2] |= ROUTE_MASK_2;
  }

  /**
   * Is this message a request
   * 
   * @return true if request, false otherwise
   */
  /*package*/static boolean isRequest(final byte[] hdr)
  {
    // Request/reply codes: 0 send, 2 request, 3 reply. Code 1 matches none of these predicates.
    if (StaticHeader.getRequestReplyType(hdr) == 2)
    {
      return true;
    }
    return false;
  }

  /**
   * Is this message a send
   * 
   * @return true if send, false otherwise
   */
  /*package*/static boolean isSend(final byte[] hdr)
  {
    if (StaticHeader.getRequestReplyType(hdr) == 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Is this message on a post 22 channel
   * 
   * @param hdr
   *          the header
   * @return true if post 22, false otherwise
   */
  /*package*/static boolean isPostSV22(final byte[] hdr)
  {
    return (hdr[2] & LOW_BIT_MASK_1) > 0 ? true : false;
  }

  /**
   * Is this message on a SessionVersion channel.
   * 
   * @param hdr
   *          the header
   * @return true if the session version bit is set
   */
  /*package*/static boolean isSessionVersion(final byte[] hdr)
  {
    return (hdr[2] & ROUTE_MASK_2) > 0 ? true : false;
  }

  /**
   * Is this message a reply
   * 
   * @return true if reply, false otherwise
   */
  /*package*/static boolean isReply(final byte[] hdr)
  {
    if (StaticHeader.getRequestReplyType(hdr) == 3)
    {
      return true;
    }
    return false;
  }

  /**
   * @return returns the value of the secure flag.
   */
  /*package*/static boolean isSecure(final byte[] hdr)
  {
    return ((hdr[6] & FLAG_MASK_16) != 0);
  }

  /**
   * Sets the security flag of the message.
   * 
   * @param s
   *          new value for the flag
   */
  /*package*/static void setSecure(final boolean s, final byte[] hdr)
  {
    // Clearing first means the flag follows s whether it was set before or not; the other setters
    // follow the same pattern.
    hdr[6] &= ~FLAG_MASK_16;
    if (s)
    {
      hdr[6] |= FLAG_MASK_16;
    }
  }

  /**
   * Sets the priority of a message header
   * 
   * @param priority
   *          initialized priority for this message
   */
  public static final void setPriority(final byte priority, final byte hdr[])
  {
    // Writes all of byte 2, including the postSV22 and session-version bits.
    hdr[2] = priority;
  }

  /**
   * @return returns the messageId flag.
   */
  /*package*/static boolean isMessageId(final byte[] hdr)
  {
    return ((hdr[6] & STATUS_MASK_64) != 0);
  }

  /**
   * sets the messageId flag of the message.
   */
  /*package*/static void setMessageId(final byte[] hdr)
  {
    hdr[6] |= STATUS_MASK_64;
  }

  /**
   * @return returns the value of the expiration date flag
   */
  /*package*/static boolean isExpiration(final byte[] hdr)
  {
    return ((hdr[6] & STATUS_MASK_8) != 0);
  }

  /**
   * Sets the expiration flag of the message.
   * 
   * @param flag
   *          new value for the flag
   */
  /*package*/static void setExpiration(final boolean flag,
                                              final byte[] hdr)
  {
    hdr[6] &= ~STATUS_MASK_8;
    if (flag)
    {
      hdr[6] |= STATUS_MASK_8;
    }
  }

  /**
   * @return returns the value of the guaranteed flag
   */
  /*package*/static boolean isGuaranteed(final byte[] hdr)
  {
    return (hdr[6] & STATUS_MASK_4) > 0 ? true : false;
  }

  /**
   * Sets the guaranteed flag of the message.
   * 
   * @param gflag
   *          new value for the flag
   */
  /*package*/static void setGuaranteed(final boolean gflag, final byte[] hdr)
  {
    hdr[6] &= ~STATUS_MASK_4;
    if (gflag)
    {
      hdr[6] |= STATUS_MASK_4;
    }
  }

  /**
   * @return returns the value of the transactional flag
   */
  /*package*/static boolean isTransactional(final byte[] hdr)
  {
    return ((hdr[5] & FLAG_MASK_8) != 0);
  }

  /**
   * Sets the expirationDate of the message; 0 clears the expiration flag.
   * 
   * @param expirationDate
   *          new expiration date for this message. Should be the milliseconds
   *          since 0:00 GMT, January 1, 1970
   */
  /*package*/static void setExpirationDate(final long expirationDate,
                                                  final byte[] hdr)
  {
    // Zero clears only the flag. Bytes 8 to 15 keep their old value, which getExpirationDate still
    // returns.
    if (expirationDate == 0)
    {
      StaticHeader.setExpiration(false, hdr);
    }
    else
    {
      StaticHeader.setExpiration(true, hdr);
      ArrayUtil.writeLong(hdr, 8, expirationDate);
    }
  }

  /**
   * Sets the transactional flag of the message to t
   */
  /*package*/static void setTransactional(final boolean t, final byte[] hdr)
  {
    hdr[5] &= ~FLAG_MASK_8;
    if (t)
    {
      hdr[5] |= FLAG_MASK_8;
    }
  }

  /**
   * Sets the routable flag of the message to t
   */
  /*package*/static void setRouted(final boolean t, final byte[] hdr)
  {
    hdr[5] &= ~FLAG_MASK_32;
    if (t)
    {
      hdr[5] |= FLAG_MASK_32;
    }
  }

  /**
   * @return returns the routable flag
   */
  /*package*/static boolean isRouted(final byte[] hdr)
  {
    return ((hdr[5] & FLAG_MASK_32) != 0);
  }

  //===============================================================
  // fixed fields: DST (Destination)
  //===============================================================

  /**
   * Get the format for the destination
   * 
   * @return the format
   */
  /*package*/static int getDestinationAddressFormat(final byte[] hdr)
  {
    // Values range from 0 to 15; printAddressFormat names 0 to 3.
    return hdr[7] & 0xf;
  }

  /*package*/static void resetDestinationAddressFormat(final byte[] hdr)
  {
    StaticHeader.setDestinationAddressFormat(0,hdr);
  }

  /**
   * @return returns the requestReplyType of the message.
   */
  /*package*/static int getRequestReplyType(final byte[] hdr)
  {
    // The result is always 0 to 3.
    return(((hdr[6]&TYPE_MASK_3)&0xff));
  }

  /**
   * @return returns the routeLimit.
   */
  /*package*/static int getRouteLimit(final byte[] hdr)
  {
    // The route limit is a 3-bit value. Bits 2 and 1 come from the low bits of byte 5, and bit 0
    // from the top bit of byte 6. Masking with 0x80 before the shift yields 0 or 1 despite sign
    // extension. For example, low bits 01 in byte 5 and the top bit set in byte 6 give (1<<1)|1 =
    // 3.
    return ((hdr[5] & LOW_BITS_MASK_3) << 1) | ((hdr[6]&0x80)>>>7);
  }
  
  /**
   * @return the expirationDate
   */
  /*package*/static long getExpirationDate(final byte[] hdr)
  {
    return ArrayUtil.readLong(hdr, 8);
  }

  ////////////////////////////////////
  //
  // mutators
  //
  ////////////////////////////////////

  /**
   * Sets the routeLimit e.g., LOCAL, COLLECTIVE, EXTERNAL, etc.
   * 
   * @param routeLimit
   *          new route Limit
   */
  /*package*/static void setRouteLimit(final int routeLimit,
                                                  final byte[] hdr)
  {
    // Both parts are cleared first, and only the low three bits of routeLimit are kept. For
    // example, 7 sets the low bits of byte 5 to 3 and sets 0x80 in byte 6; 2 sets byte 5 to 1 and
    // leaves 0x80 clear.
    hdr[5] &= ~LOW_BITS_MASK_3;
    hdr[6] &= ~(0x80);
    hdr[5] |= (routeLimit&0x00000006)>>1;
    hdr[6] |= (routeLimit&0x00000001)<<7;
  }

  /**
   * @return returns the value of the successor flag
   */
  /*package*/static boolean isSuccessor(final byte[] hdr)
  {
    return ((hdr[5] & FLAG_MASK_16) != 0);
  }

  /*package*/static void setSuccessor(final boolean s, final byte[] hdr)
  {
    hdr[5] &= ~FLAG_MASK_16;
    if (s)
    {
      hdr[5] |= FLAG_MASK_16;
    }
  }

  /**
   * @return returns the value of the persistent flag
   */
  /*package*/static boolean isPersistent(final byte[] hdr)
  {
    return ((hdr[5] & FLAG_MASK_4) != 0);
  }

  /*package*/static void setPersistent(final boolean persistent,
                                               final byte[] hdr)
  {
    hdr[5] &= ~FLAG_MASK_4;
    if (persistent)
    {
      hdr[5] |= FLAG_MASK_4;
    }
  }
  
  /**
   * Sets the compressed flag of the message.
   * 
   * @param compress
   *          new value for the flag
   */
  /*package*/static void setCompressed(final boolean compress,
                                               final byte[] hdr)
  {
    hdr[6] &= ~FLAG_MASK_32;
    if (compress)
    {
      hdr[6] |= FLAG_MASK_32;
    }
  }

  /**
   * @return returns the value of the compressed flag
   */
  /*package*/static boolean isCompressed(final byte[] hdr)
  {
    return ((hdr[6] & FLAG_MASK_32) != 0);
  }

  ////////////////////////////////////
  //
  // misc and support
  //
  ////////////////////////////////////

   /**
     * @return returns the type
     */
   /*package*/final static byte getType(final byte[] hdr)
    {
      return hdr[1];
    }

  /**
   * @return returns the Channel (aka, connectionId).
   */
  /*package*/static int getChannel(final byte[] hdr)
  {
    // The channel occupies bytes 16 to 19, the last field of the header.
    return ArrayUtil.readInt(hdr, 16);
  }

  
  /**
   * Sets the channel (aka connectionId) of the message.
   * 
   * @param channel
   *          new connectionId
   */
  public final static void setChannel(final int channel, final byte[] hdr)
  {
    ArrayUtil.writeInt(hdr, 16, channel);
  }

  
  /**
   * @param type
   *          new type
   */
  public final static void setType(final byte type, final byte[] hdr)
  {
    hdr[1] = type;
  }

  /*package*/static byte getPriority(final byte[] hdr)
  {
    return hdr[2];
  }

  /**
   * Sets the requestReplyType of a message header.
   * 
   * @param requestReplyType
   *          initialized requestReplyType for this message
   */
  public static final void setRequestReplyType(final int requestReplyType,
                                               final byte[] hdr)
  {
    hdr[6] &= ~TYPE_MASK_3;
    hdr[6] |= requestReplyType & TYPE_MASK_3;
  }

  /*package*/static void setDestinationAddressFormat(final int af, final byte[] hdr)
  {
    hdr[7] = (byte) ((hdr[7] & 0xf0) | (af & 0xf));
  }

  /**
   * Sets flag one (byte 5, bit 0x80); an ack with it set carries an ack type.
   */
  /*package*/static void setFlagOne(final boolean flag, final byte[] hdr)
  {
    hdr[5] &= ~FLAG_MASK_128;
    if (flag)
    {
      hdr[5] |= FLAG_MASK_128;
    }
  }

  /*package*/static boolean isFlagOne(final byte[] hdr)
  {
    return (hdr[5] & FLAG_MASK_128) != 0;
  }

  /**
   * Sets flag two (byte 7, bit 0x10); an ack with it set carries a block sequence number.
   */
  /*package*/static void setFlagTwo(final boolean flag, final byte[] hdr)
  {
    hdr[7] &= ~FIELD_MASK_16;
    if (flag)
    {
      hdr[7] |= FIELD_MASK_16;
    }
  }

  /*package*/static boolean isFlagTwo(final byte[] hdr)
  {
    return (hdr[7] & FIELD_MASK_16) != 0;
  }

  /**
   * Test to see if this is a reply (requestReplyType 3) whose format is varying
   * @param hdr
   * @return true if this is an ack.
   */
  /*package*/static boolean isAckWithVarAddress(final byte[] hdr)
  {
    // True only for reply type 3 combined with address format 3, which printAddressFormat names
    // AF_VAR.
    final int requestReplyType = StaticHeader.getRequestReplyType(hdr);
    final int format = StaticHeader.getDestinationAddressFormat(hdr);
    return (((requestReplyType == 3) &&
             (format == 3))?true:false);
  }

  
  private static byte[] createDefaultHeader()
  {
    // Builds 20 bytes: the version, TYPE_NORMAL, six zero bytes, a zero expiration and a zero
    // channel. The result must not exceed HEADER_LEN, because getDefaultByteArray copies all of it
    // into a HEADER_LEN array.
    final ByteArrayOutputStream ostr = new ByteArrayOutputStream();
    try
    {
      ostr.write(25);
      ostr.write(StaticHeader.TYPE_NORMAL);
      ostr.write(0);
      ostr.write(0);
      ostr.write(0);
      ostr.write(0);
      ostr.write(0);
      ostr.write(0);
      StreamUtil.writeLong(0, ostr);
      // channel
      StreamUtil.writeInt(0, ostr);
    }
    catch (IOException e) {}
    return ostr.toByteArray();
  }
  
  public static byte[] getDefaultByteArray()
  {
    // A fresh copy on each call, so callers can change it without altering the shared template.
    final byte[] ret = new byte[HEADER_LEN];
    System.arraycopy(DEFAULT_HEADER_BYTES, 0, ret, 0, DEFAULT_HEADER_BYTES.length);
    return ret;
  }

  /**
   * @return version of this message
   */
  /*package*/static byte getVersion(final byte[] hdr)
  {
    return hdr[0];
  }

  static void setVersion(final byte version, final byte[] hdr)
  {
    hdr[0] = version;
  }

  /**
   * prints this message's header fields to the session log
   */
  static void printHeader(final byte[] hdr)
  {
    final PrintStream log = SessionConfig.getLog();
    synchronized (log)
    {
      log.println("Mgram Version: " + StaticHeader.getVersion(hdr));
      StaticHeader.printType(hdr);
      // Type 4 headers use byte 2 for flags rather than priority, and only their channel is
      // printed after that.
      if (StaticHeader.getType(hdr) == 4)
      {
        StaticHeader.printV22Flags(hdr);
        log.println("Channel: " + StaticHeader.getChannel(hdr));
        return;
      }
      log.println("Mgram Priority: " + StaticHeader.getPriority(hdr));
      StaticHeader.printFlags(hdr);
      // destination
      StaticHeader.printDestinationAddressFormat(hdr);

      StaticHeader.printExpiration(hdr);
      log.println("Channel: " + StaticHeader.getChannel(hdr));

      log.println(StaticHeader.isSecure(hdr) ? "Mgram is Secure" : "Mgram is NOT secure");
    }
  }

  /**
   * Prints the message type to the session log
   */
  private static void printType(final byte[] hdr)
  {
    final PrintStream log = SessionConfig.getLog();
    synchronized (log)
    {
      log.print("Mgam Type: ");
      switch (StaticHeader.getType(hdr))
      {
        case 2:
          log.println("NORMAL");
          break;
        case 0:
          log.println("PING");
          break;
        case 3:
          log.println("ACK");
          break;
        case 1:
          log.println("CONNECT");
          break;
        case 4:
          log.println("VERSION");
          break;
        case 13:
          log.println("QUEUE_GET");
          break;
        case 14:
          log.println("QUEUE_ACK");
          break;
        case 12:
          log.println("QUEUE_NORMAL");
          break;
        case 11:
          log.println("QUEUE_ACKFORWARD");
          break;
        case (TYPE_DISCONNECT):
          log.println("DISCONNECT");
          break;
        case (TYPE_IB_CONVERT):
          log.println("IB_CONVERT");
          break;
        case (TYPE_FLOW_CONTROL):
          log.println("FLOW_CONTROL_TYPE");
          break;
        case 18:
          log.println("BLOCK_TYPE");
          break;
        case 19:
          log.println("RESUME_TYPE");
          break;
        case 20:
          log.println("NACK_TYPE");
          break;
        case -1:
          log.println("ERROR");
          break;
        default:
          log.println("UNKNOWN TYPE");
          break;
      }
    }
  }

  /**
   * prints the address format of destination to the session log
   */
  private static void printDestinationAddressFormat(final byte[] hdr)
  {
    final PrintStream log = SessionConfig.getLog();
    final int format = StaticHeader.getDestinationAddressFormat(hdr);
    synchronized (log)
    {
      log.print("Destination Address Format: ");
      StaticHeader.printAddressFormat(format);
    }
  }

  /**
   * @param ref
   *          the format to print
   */
  private static void printAddressFormat(final int ref)
  {
    final PrintStream log = SessionConfig.getLog();
    synchronized (log)
    {
      switch (ref)
      {
        case 0:
          log.println("NONE");
          break;
        case 1:
          log.println("AF_STRING");
          break;
        case ADDRESS_FORMAT_FIXED:
          log.println("AF_FIXED");
          break;
        case 3:
          log.println("AF_VAR");
          break;

        default:
          log.println("UNKNOWN");
          break;
      }
    }
  }

  private static void printV22Flags(final byte[] hdr)
  {
    final PrintStream log = SessionConfig.getLog();
    synchronized (log)
    {
      log.print("Flags: ");
      if (StaticHeader.isPostSV22(hdr))
      {
        log.print("postSV22 ");
      }
      if (StaticHeader.isSessionVersion(hdr))
      {
        log.print("sessionVersion ");
      }
    }
  }  
    
  /**
   * Prints the set flags to the session log
   */
  private static void printFlags(final byte[] hdr)
  {
    final PrintStream log = SessionConfig.getLog();
    synchronized (log)
    {
      log.print("Flags: ");
      if (StaticHeader.isSuccessor(hdr))
      {
        log.print("successor ");
      }
      if (StaticHeader.isTransactional(hdr))
      {
        log.print("transactional ");
      }
      if (StaticHeader.isPersistent(hdr))
      {
        log.print("persistent ");
      }
      // Route limits 3 to 6 have no name and print nothing.
      switch (StaticHeader.getRouteLimit(hdr))
      {
        case 7:
          log.print("route_limit_global ");
          break;
        case 2:
          log.print("route_limit_collective ");
          break;
        case 1:
          log.print("route_limit_local ");
          break;
        case 0:
          log.print("route_limit_broker ");
          break;
      }
      if (StaticHeader.isMessageId(hdr))
      {
        log.print("message_id ");
      }
      if (StaticHeader.isSecure(hdr))
      {
        log.print("secure ");
      }
      if (StaticHeader.isExpiration(hdr))
      {
        log.print("expiration ");
      }
      if (StaticHeader.isGuaranteed(hdr))
      {
        log.print("guaranteed ");
      }
      if (StaticHeader.isSend(hdr))
      {
        log.print("send ");
      }
      if (StaticHeader.isRequest(hdr))
      {
        log.print("request ");
      }
      if (StaticHeader.isReply(hdr))
      {
        log.print("reply ");
      }
      log.println();
    }
  }

  /**
   * Prints the expiration date header value, if active.
   */
  private static void printExpiration(final byte[] hdr)
  {
    final PrintStream log = SessionConfig.getLog();
    synchronized (log)
    {
      log.print("Expiration Date: ");
      if (StaticHeader.isExpiration(hdr))
      {
        // Printed as the raw long value, with no date formatting.
        log.println(StaticHeader.getExpirationDate(hdr));
      }
      else
      {
        log.println("NONE");
      }
    }
  }
  
}
