package progress.message.jimpl.xmessage;

import progress.message.zclient.Envelope;

/**
 * A multipart message. It has the base body type; the sender marks it with the multipart
 * extended type, by which Message.createMessage brings it back as a MultipartMessage.
 */
public class MultipartMessage extends progress.message.jimpl.Message
    implements progress.message.jclient.MultipartMessage
{
    public MultipartMessage()
    {
        super();
    }

    /**
     * XMessageFactory builds a received multipart message from its envelope through this
     * package-private constructor.
     */
    MultipartMessage(Envelope envelope)
    {
        super(envelope);
    }
}
