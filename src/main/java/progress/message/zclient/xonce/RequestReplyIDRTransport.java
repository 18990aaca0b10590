/*
 * Carries IDR mgrams over a session using blocking request/reply. sendRequest solicits an
 * admin-subject message and then waits on this object's monitor until handleIDR, which runs from
 * TransportMessageHandler, clears busy, or until the connection's sender thread is no longer
 * alive. The busy flag and the failure exception are shared between these paths under the object
 * lock; abort waits for busy to clear before it closes. publishRequest and sendReply send without
 * waiting.
 */
package progress.message.zclient.xonce;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Solicitation;
import progress.message.zclient.prAccessor;

/**
 * A simple transport that uses blocking request/reply semantics.
 */
public class RequestReplyIDRTransport extends BaseIDRTransport implements IIDRTransport {

    /**
     * With this set to true, solicitRequest keeps one MessageHandler and swaps in a new inner
     * handler for each request.
     */
    private boolean sharedHandler = true;

    private Connection connection;
    private Session session;
    private MessageHandler messageHandler;
    private Solicitation solicitation;
    /**
     * Set by handleIDR when a reply cannot be interpreted, and rethrown by the waiting
     * sendRequest.
     */
    private EGeneralException failure;
    /**
     * True from the moment a request is solicited until its reply has been handled.
     */
    private boolean busy = false;
    private long idleSince;

    public RequestReplyIDRTransport(Connection connection, IIDROutboundSupport  outboundSupport, IIDRInboundSupport inboundSupport) {
        // Uses false with the connection's application id, whereas the session constructor passes
        // true with a log prefix and leaves connection unset.
        super(false, connection.getApplicationId(), outboundSupport, inboundSupport);
        busy = false;
        session = connection.getDefaultSession();
        this.connection = connection;
    }

    public RequestReplyIDRTransport(String logPrefix, Session session, IIDROutboundSupport  outboundSupport, IIDRInboundSupport inboundSupport) {
        super(true, logPrefix, outboundSupport, inboundSupport);
        busy = false;
        this.session = session;
    }

    ///////////////////////////////////////////////////////////////////////////
    // abstract method implementations
    ///////////////////////////////////////////////////////////////////////////

    public synchronized void close() {
        // Cancels any outstanding solicitation and unregisters the shared handler; a failure while
        // removing the handler is ignored.
        if (debugOn) debug("closing: " + applicationId);
        if (solicitation != null) solicitation.cancel();
        try {
            if (messageHandler != null) connection.removeMessageHandler(messageHandler);
        } catch (EGeneralException e) {}
        if (debugOn) debug("close complete: " + applicationId);
    }

    public synchronized void abort() {
        if (debugOn) debug("aborting: " + applicationId);
        boolean interrupted = false;
        // Blocks until any in-flight request finishes, so close never cancels a solicitation that
        // a sender is still waiting on.
        while (busy) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // An interrupt that arrives during the wait is remembered and restored, not lost.
        if (interrupted) Thread.currentThread().interrupt();
        close();
        notifyAll();
        if (debugOn) debug("abort complete: " + applicationId);
    }

    protected void publishRequest(IMgram mgram)
    throws EGeneralException {
        // One-way send: the raw mgram body goes to the qualified "idrReq" admin subject with
        // priority 10 and route limit 1, and no reply is awaited.
        Message message = new Message(qualifyAdminName("idrReq"));
        message.setBody(mgram.getRawBody());
        Label label = new Label();
        label.setPriority((byte) 10);
        label.setRouteLimit(1);
        session.publishInternal(new Envelope(message, label), 0, false, false);
    }

    protected void sendRequest(IMgram mgram)
    throws EGeneralException {
        Message message = new Message(qualifyAdminName("idrReq"));
        message.setBody(mgram.getRawBody());
        synchronized(this) {
            failure = null;
            // busy is raised before soliciting so that a reply arriving at once is not missed; it
            // is lowered again only if the solicit throws.
            busy = true;
            boolean sent = false;
            try {
                solicitRequest(message, new TransportMessageHandler(this));
                sent = true;
            } finally {
                if (!sent) busy = false;
            }
            // The wait ends when the reply has been handled or the connection's sender has died.
            boolean interrupted = false;
            // Waits in 500 ms slices so that the sender's liveness is checked again; if the sender
            // dies first, the loop ends with failure possibly still null.
            while (busy && connection.getClientSender().isAlive()) {
                try {
                    this.wait(500);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
            if (failure != null) throw failure;
        }
    }

    protected void sendReply(IMgram mgram, Envelope request) throws EGeneralException {
        Message replyMessage = new Message();
        replyMessage.setBody(mgram.getRawBody());
        session.reply(replyMessage, request);
    }

    protected void rejectOperation(IMgram mgram) throws EGeneralException {
        // Always throws, because this transport does not support the operation.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * Interprets a reply on the delivering thread; in every case the finally block clears busy and
     * wakes sendRequest and abort.
     */
    public void handleIDR(Envelope responseMessage) {

        try {
            super.interpretIDR(responseMessage);
        }
        catch (IOException e) {
            e.printStackTrace();
            // failure while reading or processing response message
            // client will abort
            synchronized(this) {
                // EGeneralException failures are kept as they are, while other I/O errors are
                // wrapped as ENetworkFailure with code 151.
                if (e instanceof EGeneralException) {
                    failure = (EGeneralException)e;
                }
                else {
                    if (debugOn) e.printStackTrace();
                    failure = new ENetworkFailure(151, e.toString());
                }
                // busy must be cleared before abort, since abort waits while busy and this thread
                // would otherwise wait on itself until the finally block, which never comes.
                busy = false;
                abort();
            }
        }
        finally {
            synchronized(this) {
                busy = false;
                notifyAll();
            }
        }
    }

    private void solicitRequest(Message message, IMessageHandler handler) throws EGeneralException {

        // set up the message handler
        MessageHandler mh = null;

        // In the non-shared branch, each request gets a new handler and the previous one is
        // removed from the connection.
        if (sharedHandler) {
            if (messageHandler == null) {
                // first time use
                messageHandler = new MessageHandler(handler, false, false);
            }
            else {
                messageHandler.replaceHandler(handler);
            }
            mh = messageHandler;
        }
        else {
            mh = new MessageHandler(handler, false, true);
            setMessageHandler(mh);
        }

        Label label = new Label();
        label.setPriority((byte) 10);
        label.setRouteLimit(1);

        // Any earlier solicitation is cancelled, so only the newest request can receive a reply.
        setSolicitation(session.solicitInternal(new Envelope(message, label), mh, 0));
    }

    /**
     * A removal failure is printed, and the new handler is installed anyway.
     */
    private void setMessageHandler(MessageHandler mh) {
        // remove replaced handler
        try {
            if (messageHandler != null) {
                connection.removeMessageHandler(messageHandler);
                messageHandler = null;
            }
        } catch (EGeneralException e) {
            e.printStackTrace();
        }
        messageHandler = mh;
    }

    private void setSolicitation(Solicitation solicitation) {
        if (this.solicitation != null) this.solicitation.cancel();
        this.solicitation = solicitation;
    }

    /**
     * Builds the admin prefix for the connection's effective uid and application id, then appends
     * "." and the name, for example prefix + ".idrReq".
     */
    private String qualifyAdminName(String adminName) {
        StringBuffer sb = new StringBuffer();
        sb.append(SessionConfig.getAdminPrefix(connection.getEffectiveUid(), connection.getApplicationId()));
        sb.append(".");
        sb.append(adminName);
        return sb.toString();
    }
}
