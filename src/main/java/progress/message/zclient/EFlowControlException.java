package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.ErrorCodes;

/**
 * Raised when a send is held back by the broker's flow control past its timeout.
 */
public class EFlowControlException extends EGeneralException
{
    public EFlowControlException(String msg)
    {
        // Carries the flow control error id, so callers can tell it from other general errors.
        super(ErrorCodes.ERROR_ID_EFlowControlException, msg);
    }
}
