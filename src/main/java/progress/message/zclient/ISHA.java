package progress.message.zclient;

/**
 * The SHA-1 digest used by the connect handshake.
 */
public interface ISHA extends IMessageDigest
{
}
