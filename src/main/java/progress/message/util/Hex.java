package progress.message.util;

/**
 * Hexadecimal text of byte arrays, for debug output.
 */
public class Hex
{
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex()
    {
    }

    /**
     * Returns two lower-case hex digits per byte.
     */
    public static String toString(byte[] data)
    {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++)
        {
            // The mask drops the sign bits a negative byte brings: 0xa5 >> 4 is -6, and masked it
            // is 0xa.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[data[i] & 0xf];
        }
        return new String(out);
    }
}
