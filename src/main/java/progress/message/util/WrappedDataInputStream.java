/*
 * Presents a DataInput as an InputStream. Every bulk read uses readFully, so it returns the full
 * requested count or throws EOFException, never a short count or -1.
 */
package progress.message.util;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

public final class WrappedDataInputStream extends InputStream 
{

    private DataInput input = null;

    public WrappedDataInputStream(DataInput input) 
    { this.input = input; }
    
    /**
     * Masking maps the signed byte to 0..255, as InputStream.read requires.
     */
    public int read() throws IOException
    { return input.readByte() & 0xff; }

    public int read(byte[] b) throws IOException
    {
        input.readFully(b);
        return(b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        input.readFully(b, off, len);
        return len;
    }

    /**
     * Skips in Integer.MAX_VALUE chunks plus a remainder, since skipBytes takes an int; 2^32 bytes
     * become two full chunks and then 2. It returns the requested count, not what skipBytes
     * reports.
     */
    public long skip(long bytes) throws IOException
	{
        int skipInts = (int) (bytes % Integer.MAX_VALUE);
        int skipBytes = (int) (bytes / Integer.MAX_VALUE);
        
	    for (int i = 0; i < skipBytes; i++)
            input.skipBytes(Integer.MAX_VALUE);
        
        input.skipBytes(skipInts);
        return bytes;
	}

    public int available() throws IOException
	{ return 0; }

    public void close() throws IOException
	{ }

    public synchronized void mark(int readlimit)
	{ }

    public synchronized void reset() throws IOException
	{ throw new IOException("mark/reset not supported"); }

    public boolean markSupported ()
	{ return false; }

}
