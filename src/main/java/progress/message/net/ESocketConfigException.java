package progress.message.net;

import progress.message.client.EGeneralException;
import progress.message.client.ErrorCodes;

/**
 * Raised when a socket or its certificates cannot be set up.
 */
public class ESocketConfigException extends EGeneralException
{
    public ESocketConfigException(String msg)
    {
        // Every instance carries this same error id; only the message differs.
        super(ErrorCodes.ERROR_ID_ESocketConfigException, msg);
    }
}
