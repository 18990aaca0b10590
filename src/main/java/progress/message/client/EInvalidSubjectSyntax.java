package progress.message.client;

/**
 * Raised by the client library; the error id is ERROR_ID_EInvalidSubjectSyntax.
 */
public class EInvalidSubjectSyntax extends EGeneralException
{
    /**
     * The no-argument form leaves getMessage() null; the error id is unchanged.
     */
    public EInvalidSubjectSyntax()
    {
        super(ErrorCodes.ERROR_ID_EInvalidSubjectSyntax, null);
    }

    public EInvalidSubjectSyntax(String msg)
    {
        super(ErrorCodes.ERROR_ID_EInvalidSubjectSyntax, msg);
    }
}
