package progress.message.zclient;

/**
 * Raised when an mgram carries no reply tracking number.
 */
public class ENoTrackingNum extends Exception
{
    /**
     * Carries no message; the type alone says what went wrong.
     */
    public ENoTrackingNum()
    {
    }
}
