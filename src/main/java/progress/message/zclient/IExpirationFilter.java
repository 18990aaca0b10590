package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * Decides, before its time to expire is looked at, whether a queued mgram
 * is to be dropped as expired.
 */
public interface IExpirationFilter
{
    /**
     * Returns 0 to keep the mgram, any other value to drop it.
     */
    public int precheck(IMgram mgram);
}
