/*
 * Presents a DataOutput as an OutputStream by forwarding every write. Flush and close do nothing,
 * so the code that owns the DataOutput must flush or close it.
 */
package progress.message.util;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class WrappedDataOutputStream extends OutputStream 
{
    private DataOutput output = null;
    
    public WrappedDataOutputStream(DataOutput output) 
    { this.output = output; }
    
    public void write(int b) throws IOException
    { output.write(b); }

    public void write(byte[] b) throws IOException
    { output.write(b); }

    public void write(byte[] b, int off, int len) throws IOException
    { output.write(b, off, len); }

    public void flush() throws IOException
	{ }

    public void close() throws IOException
	{ }
}
