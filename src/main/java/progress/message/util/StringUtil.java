package progress.message.util;

import java.io.UTFDataFormatException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class StringUtil {

	/**
	 * Appends a zero terminator byte. The deprecated getBytes keeps only the low 8 bits of each
	 * char.
	 */
	public static byte[] JToCStr(String j)
	{
		int l = j.length();
		byte[] b = new byte[l+1];
		(j+"\0").getBytes(0, l, b, 0);
		b[l] = 0;
		return(b);
	}
	
	public static byte[] StrToArray(String j)
	{
		byte[] b = new byte[j.length()];
		j.getBytes(0, j.length(), b, 0);
		return(b);
	}	
	
	/**
	 * Read a UTF String ...
	 */
	public static String UTFToString(byte[]	b, int off) throws UTFDataFormatException {
		 
		int c, char2, char3, utflen, count, stringlen;
		try {
			// The first two bytes give the encoded length; decoding starts right after them.
			int l1 = b[off++] & 0xFF;
			int l2 = b[off++] & 0xFF;
	
			utflen = l1 << 8 | l2;
			count = 0;
					
			char[] s = new char[utflen];		
			stringlen = 0;
			
			while(count < utflen) {
				c = b[off++] & 0xFF;
				switch ((c >>> 4) & 0x0F) {
					case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
					/* 0xxxxxxx*/
						count++;
						s[stringlen++] = (char)c;
						break;
					case 12: case 13:
					/* 110x xxxx   10xx xxxx*/
						count += 2;
						if (count > utflen) {
							throw new UTFDataFormatException();
						}
						char2 = b[off++] & 0xFF;
							if ((char2 & 0xC0) != 0x80) {
								throw new UTFDataFormatException();
							}
							s[stringlen++] = (char)(((c & 0x1F) << 6) | (char2 & 0x3F));
							break;
					case 14:
					/* 1110 xxxx  10xx xxxx  10xx xxxx */
						count += 3;
						if (count > utflen) {
							throw new UTFDataFormatException();
						}
						char2 = b[off++] & 0xFF;
						char3 = b[off++] & 0xFF;
						if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
							throw new UTFDataFormatException();
						}
						s[stringlen++] = (char)((((c & 0x0F) << 12) | 
								((char2 & 0x3F) << 6) | 
								((char3 & 0x3F) << 0)));
						break;
					default:
				    /* 10xx xxxx,  1111 xxxx */
								throw new UTFDataFormatException();
					}
				}
			// The number of chars produced may be less than utflen
			return new String(s, 0, stringlen);
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new UTFDataFormatException();
		}
	}
	
	/**
	 * Convert the string str to UTF encoded bytes, prefixed
	 * by the two-byte length.
	 */
	public static byte[] stringToUTF(String str) throws UTFDataFormatException {
		int strlen = str.length();
		int utflen = 0;
		int c, count = 0;

		for(int i = 0; i < strlen; i++) {
			c = str.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}
		
		if(utflen > 65535) {
			throw new UTFDataFormatException("String too long: " + str);
		}		
						
		byte[] bs = new byte[utflen+2];
																								
		bs[count++] = (byte)((utflen >>> 8) & 0xFF);
		bs[count++] = (byte)((utflen >>> 0) & 0xFF);
		for (int i = 0; i < strlen; i++) {
			c = str.charAt(i);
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
		return bs;
	}	


	/**
	 * Includes the two-byte length prefix, so it equals stringToUTF(str).length for strings that
	 * fit.
	 */
	public static int lengthUTF(String str) {
		int strlen = str.length();
		int utflen = 0;
		for(int i = 0; i < strlen; i++) {
			int c = str.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}
						
		return utflen + 2;
	}
	
   /**
     * Unpack string in the form of host:port such as host.example:9924 and returns
     * appropriate long value by piecing together the machine address
     *
     * @return ip/port info packed into a long value
     */
    public static long hostToLong(String host) throws UnknownHostException
    {
        // Used when the string has no ':' part.
        int port = 2506;

        int pos = host.lastIndexOf(":");
        if (pos >= 0)
        {
            // A port that is not a number throws NumberFormatException.
            port = Integer.parseInt(host.substring(pos+1));
            host = host.substring(0, pos);
        }

        // convert localhost to the local host's address
        if(host.equals("localhost")) 
            host = InetAddress.getLocalHost().getHostAddress();

        byte ip[] = InetAddress.getByName(host).getAddress();

        // shift upper bytes of ip address to most significant bit location  
        // and logical or with mask.
        return ((long)ip[0] & 0xff) << 56L | 
                ((long)ip[1] & 0xff) << 48L | 
                ((long)ip[2] & 0xff) << 40L | 
                ((long)ip[3] & 0xff) << 32L | (port & 0xffff);
    }
}
