package progress.message.zclient;

/**
 * The ping settings of a ClientSender: whether pinging is on and the
 * interval in milliseconds. The ping thread waits on it.
 */
class PingTimer extends SenderStatus
{
    /**
     * All the state lives in SenderStatus; this type only gives it the ping role.
     */
    PingTimer(ClientSender sender, boolean enabled, long intervalMillis)
    {
        super(sender, enabled, intervalMillis);
    }
}
