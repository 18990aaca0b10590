package progress.message.zclient;

/**
 * Raised when an mgram read from the wire is not well formed.
 */
public class EMgramFormatError extends Exception
{
    /**
     * The message describes what in the mgram was not well formed.
     */
    public EMgramFormatError(String msg)
    {
        super(msg);
    }
}
