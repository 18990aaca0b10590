package progress.message.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * Utility methods for writing and reading data types
 * to stream classes  ...
 */
public final class StreamUtil {


	/**
	 * Reads a <code>short</code> value from the input
	 * stream using network byte order.
	 *
	 * @param in the input stream to read from
	 * @returns the <code>short</code> value read
	 * @exception IOException if the stream throws an
	 * IOException
	 */
	public static short readShort(InputStream in) throws IOException {
		// The high byte keeps its sign; the low byte is masked so it cannot spread sign bits into
		// the result.
		return (short)(readByte(in) << 8 | (readByte(in) & 0xff));
	}

	/**
	 * Reads a <code>long</code> value from the input
	 * stream using network byte order.
	 *
	 * @param in the input stream to read from
	 * @returns the <code>long</code> value read
	 * @exception IOException if the stream throws an
	 * IOException or if an end of stream prematurely
	 * terminates the read.
	 */
	public static long readLong(InputStream in) throws IOException {
		return (
				((long)readByte(in) & 0xff) << 56 |
				((long)readByte(in) & 0xff) << 48 |
				((long)readByte(in) & 0xff) << 40 |
				((long)readByte(in) & 0xff) << 32 |
				((long)readByte(in) & 0xff) << 24 |
				((long)readByte(in) & 0xff) << 16 |
				((long)readByte(in) & 0xff) << 8 |
				((long)readByte(in) & 0xff)
			);
	}
	
	
	/**
	 * Reads six big-endian bytes into the low 48 bits of a long; the top two bytes are always
	 * zero. This matches write6ByteLong.
	 */
	public static long read6ByteLong(InputStream in) throws IOException {
		return (
				((long)readByte(in) & 0xff) << 40 |
				((long)readByte(in) & 0xff) << 32 |
				((long)readByte(in) & 0xff) << 24 |
				((long)readByte(in) & 0xff) << 16 |
				((long)readByte(in) & 0xff) << 8 |
				((long)readByte(in) & 0xff)
			);
	}

	/**
	 * Reads an int value from the input stream using network
	 * byte order.
	 *
	 * @param in the input stream to read from
	 * @returns the <code>int</code> value read
	 * @exception IOException if the stream throws an IOException
	 * or if an end of stream prematurely terminates the read.
	 */
	public static int readInt(InputStream in) throws IOException {
		return (
			((readByte(in) & 0xff) << 24) |
			((readByte(in) & 0xff) << 16) |
			((readByte(in) & 0xff) << 8)  |
			((readByte(in) & 0xff)));
	}
	
	/**
	 * Reads a length-prefixed UTF string and returns its raw bytes,
	 * including the two length bytes.
	 */
	public static byte[] readUTFString(InputStream in) throws IOException {
		byte l1 = readByte(in);
		byte l2 = readByte(in);
		// The length is an unsigned 16-bit byte count, 0 to 65535, not a character count.
		int len = ((l1 & 0xff) << 8) | (l2 & 0xff);
		
		// The two length bytes are kept at the front, so the array can be decoded by
		// StringUtil.UTFToString at offset 0.
		byte[] b = new byte[len+2];
		b[0] = l1;
		b[1] = l2;
		
		readBytes(in, b, 2, len);

		return b;
	}

	/**
	 * Reads a UTF string from an input stream using
	 * network byte order, in the same format as
	 * DataInputStream.readUTF().
	 *
	 * @param in the input stream to read from.
	 * @returns the read string in UTF format
	 */
	public static final String readUTF(InputStream in) throws IOException {
		// The buffers are sized by bytes; multibyte sequences make fewer chars, so only strlen
		// chars are used.
		int len = ((readByte(in) & 0xff) << 8) | (readByte(in) & 0xff);
		char[] buf = new char[len];
		byte[] b = new byte[len];
		
		
		int c, char2, char3;
		int count = 0;
		int strlen = 0;

		readBytes(in, b, 0, len);
		while (count < len) {
			c = (int) b[count] & 0xff;
			switch (c >> 4) {
				case 0: case 1: case 2: case 3:
				case 4: case 5: case 6: case 7:
					/* 0xxxxxxx*/
					count++;
					buf[strlen++] = (char)c;
					break;
				case 12: case 13:
					/* 110x xxxx   10xx xxxx*/
					count += 2;
					if (count > len)
						throw new UTFDataFormatException();
					// Continuation bytes are checked only through their top two bits, so their
					// sign extension does not matter.
					char2 = (int) b[count-1];
					if ((char2 & 0xC0) != 0x80)
						throw new UTFDataFormatException();
					buf[strlen++] = (char)(((c & 0x1F) << 6) |
					(char2 & 0x3F));										
					break;
				case 14:
					/* 1110 xxxx  10xx xxxx  10xx xxxx */
					count += 3;
					if (count > len)
						throw new UTFDataFormatException();
					char2 = (int) b[count-2];
					char3 = (int) b[count-1];
					if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
						throw new UTFDataFormatException();
						buf[strlen++] = (char)(((c & 0x0F) << 12) |
						((char2 & 0x3F) << 6)  |
						((char3 & 0x3F) << 0));					
					break;
				default:
					/* 10xx xxxx,  1111 xxxx */
					throw new UTFDataFormatException();
			}
		}
		// The number of chars produced may be less than len
		return new String(buf, 0, strlen);
	}
	
	
	public static void writeUTF(String str, OutputStream out) throws IOException {
		int strlen = str.length();
		int utflen = 0;
		char[] charr = new char[strlen];
		int c, count = 0;

		str.getChars(0,strlen,charr,0);

		for (int i = 0; i < strlen; i++) {
			c = charr[i];
			// Char 0 is not in the one-byte range, so it takes two bytes, the modified UTF-8 form
			// used by DataOutputStream.
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}

		// The length has to fit in the two-byte prefix.
		if (utflen > 65535)
			throw new UTFDataFormatException();
		
		byte[] bs = new byte[utflen+2];
																								
		bs[count++] = (byte)((utflen >>> 8) & 0xFF);
		bs[count++] = (byte)((utflen >>> 0) & 0xFF);
		for (int i = 0; i < strlen; i++) {
			c = charr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				bs[count++] = (byte) c;
			} else if (c > 0x07FF) {
				bs[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				bs[count++] = (byte) (0x80 | ((c >>  6) & 0x3F));
				bs[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
			} else {
				bs[count++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
				bs[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
			}
		}
		out.write(bs);
	}
		

	/**
	 * Reads a boolean value from the input stream.
	 *
	 * @param in the input stream to read from.
	 * @returns the boolean value.
	 */
	public static final boolean readBoolean (InputStream in) throws IOException {
		return (readByte(in) == 1) ? true : false;
	}

	/**
	 * Reads a byte value from an input stream.
	 *
	 * @param in the input stream to read from.
	 * @returns the byte value read.
	 */
	 public static final byte readByte(InputStream in) throws IOException {
		// Ending the stream with an exception means a short read can never be read as byte 0xFF.
		int ch = in.read();
		if(ch == -1) {
			throw new EOFException();
		}

		return (byte)(ch & 0xff);
	}
	
	
	/**
	 * Reads an array of bytes from an input stream.
	 *
	 * @param in the input stream to read from.
	 */
	public static void readBytes(InputStream in, byte[] buf, int off, int len) throws IOException {

		int bytesRead;

		// InputStream.read may return fewer bytes than asked for, so the loop repeats until len
		// bytes have arrived.
		for (int count = 0; count < len; count += bytesRead) {
			bytesRead = in.read(buf, off + count, len - count);
			if (bytesRead == -1) {
				throw new EOFException();
			}
		}
	}	

	/**
	 * Shared scratch buffer; the data read into it is thrown away.
	 */
	static byte[] skipBuffer = new byte[255];
	
	public static void skip(InputStream is, int len) throws IOException {


		int count = 0;

		int bytesRead;

		// Zero or negative len reads nothing.
		if(len > 0) {

			do {
				if(len - count > skipBuffer.length) {
					bytesRead = is.read(skipBuffer, 0, skipBuffer.length);
				} else {
					bytesRead = is.read(skipBuffer, 0, len - count);
				}

				if (bytesRead == -1) {
					throw new EOFException();
				}
				count += bytesRead;
			} while ( count < len );

		}
	}
		
	/**
	 * Writes a <code>long</code> value to an output stream, 
	 * in network byte order
	 *
	 * @param v the	<code>long</code> value to write to the stream
	 * @param out the <code>OutputStream</code> to write to. 
	 *
	 * @exception IOException if the output stream throws exception.
	 */
	public static void writeLong(long v, OutputStream out) throws IOException {
		out.write((byte)(v >>> 56));
		out.write((byte)(v >>> 48));
		out.write((byte)(v >>> 40));
		out.write((byte)(v >>> 32));
		out.write((byte)(v >>> 24));
		out.write((byte)(v >>> 16));
		out.write((byte)(v >>> 8));
		out.write((byte)(v));
	}

	/**
	 * Writes an <code>int</code> value to an output stream, 
	 * in network byte order
	 *
	 * @param v the	<code>int</code> value to write to the stream
	 * @param out the <code>OutputStream</code> to write to. 
	 *
	 * @exception IOException if the output stream throws exception.
	 */
	public static void writeInt(int v, OutputStream out) throws IOException {
		out.write((byte)(v >>> 24));
		out.write((byte)(v >>> 16));
		out.write((byte)(v >>> 8));
		out.write((byte)(v));
	}

	/**
	 * Writes a <code>byte</code> value to an output stream.
	 *
	 * @param v the 
	 * <code>byte</code> value to write to the stream
	 * @param out the <code>OutputStream</code> to write to.
	 *
	 * @exception IOException if the output stream throws exception.
	 */
	public static void writeByte(byte v, OutputStream out) throws IOException {
		out.write(v);
	}

	public static void writeShort(short v, OutputStream out) throws IOException {
		out.write((byte)(v >>> 8));
		out.write((byte)(v));
	}

	/**
	 * Writes a 6 byte <code>long</code> value to an output stream.
	 *
	 * @param v the 
	 * <code>long</code> value to write to the stream
	 * @param out the <code>OutputStream</code> to write to.
	 *
	 * @exception IOException if the output stream throws exception.
	 */
	public static void write6ByteLong(long v, OutputStream out) throws IOException {
		out.write((byte)(v >>> 40));
		out.write((byte)(v >>> 32));
		out.write((byte)(v >>> 24));
		out.write((byte)(v >>> 16));
		out.write((byte)(v >>> 8));
		out.write((byte)(v));
	}	
	
	public static void writeBoolean(boolean arg, OutputStream out) throws IOException {
		out.write(arg ? 1 : 0);
	}
}
