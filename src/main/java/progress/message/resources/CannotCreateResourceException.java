package progress.message.resources;

/**
 * Raised when a translatable resource cannot be built.
 */
public class CannotCreateResourceException extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it; the message is kept as given.
     */
    public CannotCreateResourceException(String msg)
    {
        super(msg);
    }
}
