package progress.message.jimpl;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.jclient.RejectionListener;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Principal;

/**
 * The local store manager: it makes the zclient connections whose messages it keeps. The
 * implementation is loaded by name.
 */
public interface IPSControl
{
    /**
     * Returns a zclient connection to toAddress for the principal, whose messages this store
     * keeps; handler receives them.
     */
    public progress.message.zclient.Connection createZConnection(String toAddress, Principal principal,
                                                                 MessageHandler handler)
        throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, EInvalidUserId;

    /**
     * The listener is told of messages the store rejects.
     */
    public void setRejectionListener(RejectionListener rejectionListener);
}
