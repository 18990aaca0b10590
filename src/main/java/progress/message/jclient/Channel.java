package progress.message.jclient;

/**
 * A channel: a point-to-point transfer that a message starts and that can be finished later.
 * Its operations belong to the channel implementation.
 */
public interface Channel
{
}
