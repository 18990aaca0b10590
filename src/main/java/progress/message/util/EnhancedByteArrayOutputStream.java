package progress.message.util;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream that gives access to its buffer without copying it.
 */
public class EnhancedByteArrayOutputStream extends ByteArrayOutputStream
{
    public EnhancedByteArrayOutputStream()
    {
        super();
    }

    public EnhancedByteArrayOutputStream(int size)
    {
        super(size);
    }

    /**
     * Returns the internal buffer itself; only the first getBufferSize() bytes are written.
     */
    public byte[] getBuffer()
    {
        // Later writes may grow into a new array, so fetch this after writing. Bytes past count
        // are stale.
        return buf;
    }

    /**
     * Returns the number of bytes written.
     */
    public int getBufferSize()
    {
        return count;
    }
}
