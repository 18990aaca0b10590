package progress.message.util;

/**
 * this class contains some utility methods for manipulating byte arrays.
 *
 */
public final class ArrayUtil {

  final private static int clearChunkSize = 500;
  /**
   * Shared read-only source of zeros; it must never be written to, or clear would copy non-zero
   * bytes.
   */
  private static byte[] zeroBuffer = new byte[clearChunkSize];

  private ArrayUtil() {}

  /** clears an array. */
  public static void clear(byte[] buffer) {

    clear(buffer, 0, buffer.length);
  }

  /** clears part of an array. */
  public static void clear(byte[] buffer, int start, int length) {

    // The logic is to use System.arraycopy() to do most of the work.

    // First put 500 zeros into the array (or the array length if it is less than
    // 500). The zero buffer has 500 zeros in it so we only need to move what
    // we need.
    // For example, if the array is 2000 bytes long we put the first 500 bytes into
    // the buffer. Then we do another copy, from place 0 to place 500, putting
    // another 500 bytes of zero in. In the next step we copy from place 0 to
    // place 1000, putting 1000 bytes of zero.

    if ( length > clearChunkSize) {
      // Doubling fill: the first 500 bytes are zeroed, then each copy duplicates the zeroed
      // prefix, so 2000 bytes take copies of 500, 1000 and 500 bytes.
      System.arraycopy(zeroBuffer, 0, buffer, start, clearChunkSize);
      int half = length/2;

      for (int i = clearChunkSize; i < length; i += i) {
        // Past the halfway mark only the remaining length - i bytes are copied, so the copy never
        // runs beyond start + length.
        System.arraycopy(buffer, start, buffer, start + i, i <= half ? i : length - i);
      }
    } else {
      // For length up to 500 a single copy from the zero buffer is enough.
      System.arraycopy(zeroBuffer, 0, buffer, start, length);
    }
  }

  /** reads a double from a byte array. */
  public static final double readDouble(byte[] buf, int off) {

    return Double.longBitsToDouble(readLong(buf,off));
  }

  /* reads a float from a byte array. */
  public static final float readFloat(byte[] buf, int off) {

    return Float.intBitsToFloat(readInt(buf,off));
  }

  /** reads a long from a byte array. */
  public static final long readLong(byte[] buf, int off) {

    // Big-endian: buf[off] is the most significant byte. The 0xFFL mask stops sign extension of
    // negative bytes.
    return ((buf[off++] & 0xFFL) << 56) |
           ((buf[off++] & 0xFFL) << 48) |
           ((buf[off++] & 0xFFL) << 40) |
           ((buf[off++] & 0xFFL) << 32) |
           ((buf[off++] & 0xFFL) << 24) |
           ((buf[off++] & 0xFFL) << 16) |
           ((buf[off++] & 0xFFL) << 8) |
           ((buf[off] & 0xFFL) );
  }

  public static void writeLong(byte[] buf, int off, long val) {

    buf[off++] = (byte)(val >>> 56);
    buf[off++] = (byte)(val >>> 48);
    buf[off++] = (byte)(val >>> 40);
    buf[off++] = (byte)(val >>> 32);
    buf[off++] = (byte)(val >>> 24);
    buf[off++] = (byte)(val >>> 16);
    buf[off++] = (byte)(val >>> 8);
    buf[off] = (byte)val;
  }

  /** reads an integer from a byte array. */
  public static final int readInt(byte[] buf, int off) {

    int intval = 0x00000000;
    intval |= (buf[off] & 0xff) << 24;
    off++;
    intval |= (buf[off] & 0xff) << 16;
    off++;
    intval |= (buf[off] & 0xff) << 8;
    off++;
    intval |= (buf[off] & 0xff);
    return intval;
  }

  public static void writeInt(byte[] buf, int off, int val) {

    buf[off++] = (byte)(val >>> 24);
    buf[off++] = (byte)(val >>> 16);
    buf[off++] = (byte)(val >>> 8);
    buf[off] = (byte)val;
  }

  /** reads a char from a byte array. */
  public static final char readChar(byte[] buf, int off) {

    // Bytes are masked, so a low byte of 0x80 or above is not sign-extended into the high
    // byte of the result.
    return (char) ( ((buf[off++] & 0xff) << 8) | (buf[off] & 0xff) );
  }

  public static final long read6ByteLong(byte[] buf, int off)
  {

    return ((buf[off++] & 0xFFL) << 40) |
           ((buf[off++] & 0xFFL) << 32) |
           ((buf[off++] & 0xFFL) << 24) |
           ((buf[off++] & 0xFFL) << 16) |
           ((buf[off++] & 0xFFL) << 8) |
           ((buf[off] & 0xFFL) );
  }

  /**
   * Returns the length of a string encoded into a byte array.
   * First two bytes are Length of the string.
   *
   * @param b Byte array to read string length from
   * @param offset Where string length begins in b.
   * @return Length of the string plus the two length bytes
   */
  public static final int getUTFStringLength(byte[] b, int offset) {

    // Two-byte big-endian length prefix; the result includes the prefix, e.g. bytes 0x00 0x05 give
    // 7.
    int length = ((b[offset++] & 0xFF) << 8);
    length |= (b[offset++] & 0xFF);
    return length + 2; // +2B for length indicator
  }

  /**
   * Given a pointer to a type code, gets the size of the object in bytes
   */
  public static int getObjectSize(byte[] typeCodedObj, int ip)
  {
    // One type-code byte precedes the payload, which is why retSize starts at 1; for example an
    // int gives 1 + 4 = 5.
    byte typeCode = typeCodedObj[ip++];
    int retSize = 1;
    switch (typeCode)
    {
      case 0: // boolean
        retSize++;
        break;
      case 1: // byte
        retSize++;
        break;
      case 2: // short
        retSize += 2;
        break;
      case 3: // char
        // A char counts as two payload bytes, matching readChar.
        retSize += 2;
        break;
      case 4: // int
        retSize += 4;
        break;
      case 5: // long
        retSize += 8;
        break;
      case 6: // float
        retSize += 4;
        break;
      case 7: // double
        retSize += 8;
        break;
      case 8: // string
        retSize += ArrayUtil.getUTFStringLength(typeCodedObj, ip);
        break;
      case 9: // byte array
        // like the string, we need 4 bytes to record length
        retSize += ArrayUtil.readInt(typeCodedObj, ip) + 4; // +4B for length indicator
        break;
      case 10:
      case 11:
        // no allocation required
        retSize += 0;
        break;
      default:
        // Object should be bracketed by a type code
        throw new EAssertFailure("Unexpected type code found in stream");
    }
    return retSize;
  }


  /**
    * Reads an object from a byte stream and returns that object in its basic wrapper form
    * @param typeCodedObj The byte array containing the object to read
    * @param ip The byte offset of the object in typeCodedObj
    */
  public static Object readObject(byte[] typeCodedObj, int ip)
  {
    byte typeCode = typeCodedObj[ip++];
    switch (typeCode)
    {
      case 0:
      {
        // return the boolean value as a Boolean object
        return new Boolean(typeCodedObj[ip] != 0);
      }
      case 1:
      {
        // return the byte value as a Byte object
        return new Byte(typeCodedObj[ip]);
      }
      case 2:
      {
        // return the short value as a Short object
        return new Short(readShort(typeCodedObj,ip));
      }
      case 3:
      {
        // return the character value as a Character object
        return new Character(readChar(typeCodedObj, ip));
      }
      case 4:
      {
        // return the int value as a Integer object
        return new Integer(readInt(typeCodedObj,ip));
      }
      case 5:
      {
        // return the long value as a Long object
        return new Long(readLong(typeCodedObj,ip));
      }
      case 6:
      {
        // return the float value as a Float object
        return new Float(readFloat(typeCodedObj,ip));
      }
      case 7:
      {
        // return the double value as a Double object
        return new Double(readDouble(typeCodedObj,ip));
      }
      case 8:
      {
        // return the string value as a String object
        return (String)getString(typeCodedObj, ip);
      }
      case 9:
      {
        // return the array as a byte array object
        // like the string, we need 4 bytes to record length
        int length = readInt(typeCodedObj,ip);
        ip += 4;
        byte[] retObj = new byte[length];
        System.arraycopy(typeCodedObj, ip, retObj, 0, length);
        return retObj;
      }
      case 10:
      case 11:
      {
        // no allocation required - null string is just an empty string
        return "";
      }
      default:
      {
        // Object should be bracketed by a type code
        throw new EAssertFailure("Unexpected type code found in stream");
      }
    }
  }


  public static void write6ByteLong(byte[] buf, int off, long val) {

    buf[off++] = (byte)(val >>> 40);
    buf[off++] = (byte)(val >>> 32);
    buf[off++] = (byte)(val >>> 24);
    buf[off++] = (byte)(val >>> 16);
    buf[off++] = (byte)(val >>> 8);
    buf[off] = (byte)val;
  }

  public static short readShort(byte[] buf, int off)
  {

    // Inner parens are essential, to get sign-extension correct.
    short sval = (short)((buf[off++] << 8) | (buf[off] & 0xff));
    return sval;
  }

  public static void writeShort(byte[] buf, int off, short val) {

    buf[off++] = (byte)(val >>> 8);
    buf[off] = (byte)val;
  }

  /**
   * Given a pointer to a length-prefixed string, reads the string
   * using the platform default charset.
   *
   * @param b
   * @param offset
   * @return the string.
   */
  public static String getString( byte[] b ,int offset)
  {
    int length = ((b[offset++] & 0xFF) << 8);
    length |= (b[offset] & 0xFF);

    // offset now points at the second length byte, so the text starts at offset+1. Bytes are
    // decoded with the platform default charset.
    return new String(b,offset+1,length);
  }


  public static String getHexString(byte[] buf)
  {
    String msg = "";

    for (int i = 0; i < buf.length; i++)
    {
      // Each byte gives two hex digits and a space, so the result ends with a trailing space.
      msg += getHexChar(buf[i]) + " ";
    }
    return msg;
  }


  public static String getHexChar (byte val)
  {
    return hexDigit((byte)(val>>4)) + hexDigit(val);
  }

  private static String hexDigit (byte nybble)
  {
    switch  (nybble & 0x0F)
    {
      case 0: return "0";
      case 1: return "1";
      case 2: return "2";
      case 3: return "3";
      case 4: return "4";
      case 5: return "5";
      case 6: return "6";
      case 7: return "7";
      case 8: return "8";
      case 9: return "9";
      case 10: return "A";
      case 11: return "B";
      case 12: return "C";
      case 13: return "D";
      case 14: return "E";
      case 15: return "F";
      default: return "?";
    }
  }

  /** returns an integer that has the specified shorts as its high and low
      16 bits */
  public static int toInt(short low, short high) {

    // Despite the parameter order, the first argument becomes the low 16 bits, e.g. toInt(1, 2)
    // gives 0x00020001.
    return ((low & 0xffff) | ((high & 0xffff) << 16));
  }

  public static byte[] IntToByte( int inta[] ){
    // Layout is a two-byte count and then four bytes per int; the count is cut to a short, so more
    // than 32767 entries do not read back as the same count.
    byte out[] = new byte[4 * inta.length + 2];
    writeShort(out, 0, (short)inta.length);
    for(int i = 0; i<inta.length; i++){
      writeInt(out,i*4+2,inta[i]);
    }

    return out;
  }

  /** returns the short that has the specified bytes as its low and high
      8 bits */
  public static short toShort(byte low, byte high) {

    // The first argument is the low byte, e.g. toShort(0x34, 0x12) gives 0x1234.
    return (short)((low & 0xff) | ((high & 0xff) << 8));
  }


  public static byte[] toBytes(int val) {
    byte [] tmp = new byte[4];
    writeInt(tmp,0,val);
    return tmp;
  }

  public static byte[] toBytes(short shorts[], int startIndex, int count)
  {
    byte[] bytes = new byte[count*2];
    int b = 0;

    for (int s=startIndex; s < startIndex+count; s++) {
        // high byte first
       bytes[b++] = (byte)(shorts[s] >>>8 & 0xff);
       bytes[b++] = (byte)(shorts[s] & 0xff);
    }

    return bytes;
  }

  /** Converts a short array to byte array */
  public static byte[] toBytes(short shorts[])
  {
    return toBytes(shorts, 0, shorts.length);
  }

  public static short[] toShorts(byte bytes[], int startIndex, int count)
  {
    // With an odd count the last byte is dropped, e.g. count 5 gives 2 shorts.
    short shorts[] = new short[count/2];
    int s = 0;

    for (int b=startIndex; b < startIndex+count-1; b+=2) {
       // high byte first
       shorts[s++] = (short)(((short)(bytes[b] & 0xff) <<8) |
                              (bytes[b+1] & 0xff));
    }

    return shorts;
  }

  /** Converts a byte array to short array */
  public static short[] toShorts(byte bytes[])
  {
    return toShorts(bytes, 0, bytes.length);
  }

  public static boolean areEqual(byte[] thisarr, byte[] otherarr) {

    int tlen;
    if ((tlen = thisarr.length) != otherarr.length) {

      return false;
    }

    for (int i = 0; i < tlen; i++ ) {

      if (thisarr[i] != otherarr[i]) {

        return false;
      }
    }

    return true;
  }

  public static boolean areEqual(int[] thisarr, int[] otherarr) {

    int tlen;
    if ((tlen = thisarr.length) != otherarr.length) {

      return false;
    }

    for (int i = 0; i < tlen; i++ ) {

      if (thisarr[i] != otherarr[i]) {

        return false;
      }
    }

    return true;
  }



  /**
   * Compares two byte arrays.
   * A shorter array is less than a longer one. Arrays of equal length are
   * compared by the unsigned values of their bytes one byte at a time,
   * starting with the last byte if bigendian is set and with the first otherwise.
   *
   * @return -1 if thisarr is less than otherarr,
   *         0 if thisarr is equal to otherarr,
   *         1 if thisarr is greater than otherarr.
   */
  public static int compared(byte[] thisarr, byte[] otherarr, boolean bigendian) {

    int tlen;

    // Length decides first, so any shorter array is less whatever its content.
    if ((tlen = thisarr.length) < otherarr.length) {

      return -1;
    }

    if (tlen > otherarr.length) {

      return 1;
    }

    if (bigendian) {
      // When bigendian is set the scan starts from the last index, as the method's own
      // documentation states.
      for (int i = tlen - 1; i >= 0; i-- ) {

        int thisval  = (int)thisarr[i]  & 0xff;
        int otherval = (int)otherarr[i] & 0xff;

        if (thisval < otherval) {

          return -1;
        }

        if (thisval > otherval) {

          return 1;
        }
      }
    } else {
      for (int i = 0; i < tlen; i++ ) {

        int thisval  = (int)thisarr[i]  & 0xff;
        int otherval = (int)otherarr[i] & 0xff;

        if (thisval < otherval) {

          return -1;
        }

        if (thisval > otherval) {

          return 1;
        }
      }
    }

    return 0;
  }


  /**
   * Check if bytes in the provided byte[] are text or not.
   * @param bytes the bytes that are checked
   * @return true if the bytes contain general non-controlchar text, false
   * otherwise
   */
  public static boolean isText(byte[] bytes)
  {
    int size = bytes.length;
    if (size == 0) {
      return false;
    }

    for (int i=0; i<size; i++) {
      // Printable ASCII 0x20 to 0x7F is accepted, plus the listed control bytes; an empty array
      // reports false.
      int bi = bytes[i] & 0xFF;
      if (!(bi >= 0x20 && bi <= 0x7F)) {
        switch (bi) {
          case 0x07:  // BEL
          case 0x08:  // BS
          case 0x09:  // TAB
          case 0x1a:  // Substitute
          case 0x0a:  // LF
          case 0x0b:  // VT
          case 0x0c:  // FF
          case 0x0d:  // CR
          case 0x1b:  // ESC
          case 0x9b:  // CSI
            break;
          default:
            return false;
        }
      }
    }
    return true;
  }
}
