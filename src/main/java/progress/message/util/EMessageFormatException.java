package progress.message.util;

/**
 * Raised when a typed stream holds a value of another type than the one read.
 */
public class EMessageFormatException extends Exception
{
    /**
     * Checked, so every caller reading a typed stream must handle or declare it.
     */
    public EMessageFormatException(String msg)
    {
        super(msg);
    }
}
