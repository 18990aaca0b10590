package progress.message.jimpl;

import progress.message.zclient.Envelope;

/**
 * The connection consumer that loaded a message into a session; the session hands it back the
 * messages it must deliver again.
 */
public interface IConnectionConsumer
{
    /**
     * Called on rollback or recover with a message the session got from this connection consumer.
     */
    public void redeliver(Envelope envelope);
}
