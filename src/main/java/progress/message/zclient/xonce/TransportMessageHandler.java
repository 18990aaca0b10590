/*
 * Passes each received reply envelope straight to the owning RequestReplyIDRTransport's handleIDR,
 * which wakes the sender blocked in sendRequest.
 */
package progress.message.zclient.xonce;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

/**
 * Notifies transport if a message is received.
 */
class TransportMessageHandler implements IMessageHandler {

    private final RequestReplyIDRTransport transport;
    
    TransportMessageHandler(RequestReplyIDRTransport transport) {
        this.transport = transport;
    }
    
    /**
     * The session argument is not used; the transport relies only on the envelope.
     */
    public void handleMessage(Session session, Envelope replyMessage) {
        transport.handleIDR(replyMessage);
    }
}
