package progress.message.zclient;

/**
 * The subject and body of a message, as an Envelope carries it.
 */
public interface IMessage
{
    public String getSubject();

    public boolean isSubjectSet();

    /**
     * Returns the body array itself; only the first getRawBodyLength() bytes are the body.
     */
    public byte[] getRawBody();

    /**
     * The number of bytes of getRawBody() that are the body; the array may be longer.
     */
    public int getRawBodyLength();

    /**
     * Returns the number of bytes the message takes.
     */
    public int length();
}
