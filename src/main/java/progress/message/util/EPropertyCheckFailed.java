package progress.message.util;

/**
 * Raised when a message property cannot be converted to the type asked for.
 */
public class EPropertyCheckFailed extends Exception
{
    /**
     * Checked; number parse errors in PropertyChecker come out as NumberFormatException instead.
     */
    public EPropertyCheckFailed(String msg)
    {
        super(msg);
    }
}
