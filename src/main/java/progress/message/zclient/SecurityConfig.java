package progress.message.zclient;

/**
 * Texts of the security errors the broker reports for a subscription.
 */
public class SecurityConfig
{
    /**
     * The first two end in a space, so the subject can be appended directly.
     */
    public static final String ERRMSG_NO_SUBSCRIBE_PERM = "Not permitted to subscribe to ";
    public static final String ERRMSG_NO_GUARANTEE_PERM = "Not permitted to receive guaranteed messages on ";
    public static final String ERRMSG_GENERAL_ERROR = "General security error";
}
