package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EInvalidApplicationId.
 */
public class EInvalidApplicationId extends EGeneralException
{
    /**
     * Both constructors give one error id; a null msg leaves getMessage() null.
     */
    public EInvalidApplicationId()
    {
        super(ErrorCodes.ERROR_ID_EInvalidApplicationId, null);
    }

    public EInvalidApplicationId(String msg)
    {
        super(ErrorCodes.ERROR_ID_EInvalidApplicationId, msg);
    }
}
