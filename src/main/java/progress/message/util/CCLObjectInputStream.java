package progress.message.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream that loads classes through the context class loader of
 * the current thread, and through the default loader when that fails.
 */
public class CCLObjectInputStream extends ObjectInputStream
{
    public CCLObjectInputStream(InputStream in) throws IOException
    {
        super(in);
    }

    protected Class resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException
    {
        // A null context loader goes straight to the default resolution.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null)
        {
            try
            {
                // With false, the class is loaded but not initialized until first used.
                return Class.forName(desc.getName(), false, loader);
            }
            catch (ClassNotFoundException e)
            {
                // fall back to the default resolution
            }
        }
        // Reached when there is no context loader or it cannot find the class.
        return super.resolveClass(desc);
    }
}
