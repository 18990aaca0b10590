package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;

import progress.message.util.StreamUtil;

/**
 * Utility class to maintain a sequential counter to track the read position.
 */
public final class StreamUtilCounter {
    /**
     * Running count of bytes consumed through this object; it is only correct if every read of the
     * stream goes through these methods or through incrementCounter.
     */
    private int counter = 0;
    public short readShort(InputStream is) throws IOException {
        // The counter is bumped before the read, so if the read throws it already includes bytes
        // that may not have been consumed.
        counter += 2;
        return StreamUtil.readShort(is);
    }
    
    public long readLong(InputStream is) throws IOException {
        counter += 8;
        return StreamUtil.readLong(is);
    }
    
    public long read6ByteLong(InputStream is) throws IOException {
        counter += 6;
        return StreamUtil.read6ByteLong(is);
    }
    
    public int readInt(InputStream is) throws IOException {
        counter += 4;
        return StreamUtil.readInt(is);
    }
    
    public byte[] readUTFString(InputStream is) throws IOException {
        byte[] buf = StreamUtil.readUTFString(is);
        // Counts only the bytes returned; any length prefix read by StreamUtil is not included
        // here and must be added with incrementCounter if it matters.
        counter += buf.length;
        return buf;
    }
    
    public void readBytes(InputStream is, byte[] buf, int off, int len)
    throws IOException {
        counter += len;
        StreamUtil.readBytes(is, buf, off, len);
    }
    
    public byte readByte(InputStream is)
    throws IOException {
        counter += 1;
        return StreamUtil.readByte(is);
    }
    
    /**
     * Reset counter.
     */
    public void resetCounter() {
        counter = 0;
    }
    
    /**
     * Return the current counter value.
     * @return Value of the counter
     */
    public int getCounter() {
        return counter;
    }

    /**
     * Increment the current counter value with the number bytes read.
     * @param val number of bytes to increment the counter
     */
    public void incrementCounter(int val) {
        counter += val;
    }
}
