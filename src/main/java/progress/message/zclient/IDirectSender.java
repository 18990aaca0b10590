package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * Sends an mgram on the socket at once, bypassing the outgoing queues.
 */
public interface IDirectSender
{
    /**
     * Skips the queues, so neither flow control nor priority order holds it back.
     */
    public void sendDirect(IMgram mgram);
}
