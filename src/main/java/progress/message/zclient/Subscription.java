/*
 * Holds the client-side state of one subscription to a subject: delivery label, selector, durable
 * option and a reference count. Label and expiration changes, and subscribe and unsubscribe
 * requests, run under the connection's lock and go through the connection's internal session.
 * While the status is positive, changing the label or expiration resends the subscribe request and
 * puts back the old value if that request throws EGeneralException. Cancelling removes the
 * subscription from the connection and sends an unsubscribe only when the reference count is below
 * one.
 */
package progress.message.zclient;

import java.io.IOException;
import java.util.Date;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidSelectorException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotImplemented;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnauthorizedClient;

/**
 * <P><B>Purpose:</B> Contains the client-side state or fields relating to a
 * subscription for a subject name.
 *
 **/

public class Subscription extends Job {

    /**
     * the subscribed-to address
     */
    private String subjectName;

    /**
     * the subscription reference count
     */
    private int subscribeCount;

    /**
     * the delivery Label
     */
    private Label deliveryLabel;

    /**
     * connection to which this subscription corresponds
     */
    private Connection connection;

    /**
     * special for durable subscribers
     */
    private boolean durableStrictMessageOrder = false;

    /**
     * Resolves this Subscription object
     */
    private IJobResolver resolver;

    /**
     * Name of this subscription
     */
    private String subscriptionName;

    Subscription() {
        super();
        subjectName = null;
        // The count starts at one for the creator. incrementCount and decrementCount adjust it,
        // and cancel sends an unsubscribe only once it is below one.
        subscribeCount = 1;
        messageSelector = null;
        selectorAtBroker = false;

        connection = null;

        subscriptionName = null;

        // Both constructors start with status 3, which is positive, so label and expiration
        // changes resend the subscribe request until cancel or resubscribe calls setStatus(0).
        status = 3;
    }

    Subscription(Connection connection,
                 String subjectName) {
        // Delegates with no selector, selectorAtBroker false, no subscription name and no
        // resolver, so resolve() does nothing for such a subscription.
        this(connection, subjectName, null, false, null, null);
    }

    /**
     * The delivery label is left unset here and must be set before setExpiration, getExpiration or
     * the TTL error path of sendSubscribeRequestNoLock read it.
     */
    Subscription(Connection connection,
                 String subjectName,
                 String messageSelector,
                 boolean selectorAtBroker,
                 String subscriptionName,
                 IJobResolver resolver) {
        this.subjectName = subjectName;
        subscribeCount = 1;
        this.connection = connection;

        status = 3;

        this.messageSelector = messageSelector;
        this.selectorAtBroker = selectorAtBroker;

        this.subscriptionName = subscriptionName;

        this.resolver = resolver;
    }

    /**
     * Resolves this Subscription object
     */
    public void resolve() {

        // Without a resolver the call only writes a debug line when debugging is on.
        if (this.resolver != null) {

            this.resolver.resolveJob(this);

            if (debugOn) {
                debug("Resolving Subscription: " + this);
            }
        }
        else if (debugOn) {
            debug("Not resolving Subscription: " + this);
        }
    }

    /**
     * Returns the subject name that this subscription corresponds to
     */
    public String getSubjectName() {
        return(subjectName);
    }

    public String toString() {
        return "Subscription: " + subjectName + " -- status=" + status;
    }

    /**
     * Associates this subscription with the specified label and, if the
     * subscription is active, resends the subscribe request. The previous
     * label is restored if the request fails.
     */
    public void setDeliveryLabel(Label newDeliveryLabel)
        throws EInvalidSubjectSyntax, ENetworkFailure, EInvalidTTLException,
            ESecurityPolicyViolation, EGeneralException {
        Label prevDeliveryLabel;

        // The swap and the resend happen under one hold of the connection lock, so no other locked
        // caller sees the new label before the subscribe response has been read.
        synchronized (connection.getLock()) {

            prevDeliveryLabel = deliveryLabel;

            // set it
            deliveryLabel = newDeliveryLabel;

            // With status 0 the label is only stored, and it goes out with the next subscribe
            // request.
            if (status > 0) {

                try {
                    sendSubscribeRequest();
                }
                catch (EGeneralException e) {
                    // restore it
                    deliveryLabel = prevDeliveryLabel;
                    throw e;
                }
            }
        }
    }

    public Label getDeliveryLabel() {

        synchronized(connection.getLock()) {
            return(deliveryLabel);
        }
    }

    /**
     * Reads without taking the connection lock.
     */
    public Label getDeliveryLabelNoLock() {
        return deliveryLabel;
    }

    void setDurableStrictMessageOrder(boolean b) {
        this.durableStrictMessageOrder = b;
    }

    public boolean getDurableStrictMessageOrder() {
        return this.durableStrictMessageOrder;
    }

    public void setExpiration(Date newExpiration)
        throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation,
            EInvalidTTLException, EGeneralException {
    Date prevExpiration;

        synchronized (connection.getLock()) {

            // The label is changed in place, so the old expiration is saved first to be put back
            // if the resend fails.
            prevExpiration = deliveryLabel.getExpiration();

            // set it
            deliveryLabel.setExpiration(newExpiration);

            if (status > 0) {
                try {
                    sendSubscribeRequest();
                }
                catch (EGeneralException e) {
                    // restore it
                    deliveryLabel.setExpiration(prevExpiration);
                    throw e;
                }
            }
        }
    }

    public Date getExpiration() {

        synchronized (connection.getLock()) {
            return(deliveryLabel.getExpiration());
        }
    }

    /**
     * Sends an unsubscribe for the subject, removes the subscription from the connection and sets
     * status 0. With first true the count is forced to 1 before the decrement, so in that case it
     * always ends at 0.
     */
    void resubscribe(boolean first)
        throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {

        synchronized (connection.getLock() ) {

            try {
                if (first) {
                    subscribeCount = 1;
                }
                subscribeCount--;
                Session internalSession = connection.getInternalSession();

                internalSession.request(
                        internalSession.buildUnsubscribeMessage( subjectName ),
                         -1, requestResolver);

                connection.removeSubscription( subjectName );
                setStatus(0);
            }
            catch (ENoSubscribersFound nsbexc) {
                // A missing subscriber for the internal request is reported as ENetworkFailure
                // code 176 with the ADMIN_CLIENT_DEAD text, as in cancel and
                // sendSubscribeRequestNoLock.
                throw new ENetworkFailure(176,SessionConfig.ADMIN_CLIENT_DEAD);
            }
            catch (EGeneralException exc ) {
                throw exc;
            }
        }
    }

    public void start() {}
    public void suspend() { throw new ENotImplemented("Subscription.suspend()"); }

    public void cancel() throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException {


        synchronized (connection.getLock() ) {

            try {
                // The subscription is removed from the connection on every cancel, even while the
                // count is one or more.
                connection.removeSubscription( subjectName );

                // The count is not lowered here. A subscription created with count 1 needs
                // decrementCount (count 0) before cancel sends the unsubscribe; at 1 or above only
                // the local removal happens.
                if( subscribeCount < 1 )  {
                    Session internalSession = connection.getInternalSession();

                    internalSession.request(
                        internalSession.buildUnsubscribeMessage( subjectName ),
                         -1, requestResolver);
                }
                // Status 0 stops later label or expiration changes from resending the subscribe
                // request.
                setStatus(0);
            } catch( ENoSubscribersFound nsbexc) {
                throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
            } catch ( EGeneralException exc ) {
                throw exc;
            }
        }
    }

    /**
     * Synchronized on this object, not on the connection lock, so count changes do not wait for
     * the locked request methods.
     */
    synchronized int incrementCount() {
        return( ++subscribeCount );
    }

    synchronized int decrementCount() {
        return( --subscribeCount );
    }

    /**
     * Takes the connection lock and stores the label without sending any request, whatever the
     * status.
     */
    void setDeliveryLabelNoLock(Label deliveryLabel)
    {
        synchronized (connection.getLock()) {
            this.deliveryLabel = deliveryLabel;
        }
    }

    /**
     * Sends the subscribe request while holding the connection lock.
     */
    public void sendSubscribeRequest() throws EInvalidSubjectSyntax,
                                              EInvalidSelectorException,
                                              EInvalidTTLException,
                                              EInterrupted,
                                              EGeneralException,
                                              ENetworkFailure,
                                              ESecurityPolicyViolation {
        // sendSubscribeRequestNoLock does the same work without taking the lock.
        synchronized (connection.getLock()) {
            sendSubscribeRequestNoLock();
        }
    }

    public void sendSubscribeRequestNoLock() throws EInvalidSubjectSyntax,
                                                    EInvalidSelectorException,
                                                    EInvalidTTLException,
                                              EInterrupted,
            EGeneralException,
            ENetworkFailure,
            ESecurityPolicyViolation
    {
        // Failures map as follows: ENoSubscribersFound becomes ENetworkFailure 176, an IOException
        // becomes ENetworkFailure 177 with its text appended, and EGeneralException passes through
        // unchanged.
        try {

            Session internalSession = connection.getInternalSession();

            // The subscribe message carries the current label, selector, selectorAtBroker flag and
            // strict-order flag, so each setter takes effect only with the next request.
            Message subRequest =
                    internalSession.buildSubscribeMessage( subjectName,
                                                            deliveryLabel,
                                                            messageSelector,
                                                            selectorAtBroker,
                                                            durableStrictMessageOrder
                                                            );


            // The request returns the response message, whose first int is a status code. Codes
            // not listed below are treated as success.
            Message response =
                    internalSession.request( subRequest, -1, requestResolver);

            // assumed ok here if no exceptions

            switch( response.readInt( )) {

                case -1:
                    throw new EInvalidSubjectSyntax( prAccessor.getString("STR176" ));

                case -7:
                    throw new EUnauthorizedClient(  SecurityConfig.ERRMSG_NO_SUBSCRIBE_PERM+subjectName);

                case -8:
                    throw new EUnauthorizedClient( SecurityConfig.ERRMSG_NO_GUARANTEE_PERM+subjectName);

                case -22:
                    throw new EInvalidSelectorException( prAccessor.getString("STR191"));

                // The TTL error carries the label's expiration in milliseconds since the epoch, so
                // both the label and its expiration must be non-null on this path.
                case -24:
                    throw new EInvalidTTLException( deliveryLabel.getExpiration().getTime());

        case -10:
                    throw new ESecurityGeneralException( SecurityConfig.ERRMSG_GENERAL_ERROR);

                default:
                    break;

            }
        }
        catch (ENoSubscribersFound nsbexc) {
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        }
        catch ( EGeneralException exc ) {
            // rethrown
            throw exc;
        }
        catch( IOException ioe) {
            // wrapped into ENetworkFailure
            throw new ENetworkFailure(177, SessionConfig.SUB_REQ_ERROR+": "+ioe);
        }
    }

    /**
     * Message selector expression of this subscription.
     */
    private String  messageSelector;

    /**
     * The flag indicates whether selector is stored and processed on the broker side or not.
     */
    private boolean selectorAtBroker;

    /**
     * Only stores the selector and, with the next setter, the broker flag; they are sent with the
     * next subscribe request.
     */
    void setMessageSelector(String messageSelector) {
        this.messageSelector = messageSelector;
    }

    void setSelectorAtBroker(boolean selectorAtBroker) {
        this.selectorAtBroker = selectorAtBroker;
    }

    void setSubscriptionName( String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }

    ////////////////////////
    // Interface
    ///////////////////////
    public String getMessageSelector() {
        return messageSelector;
    }

    /**
     * Returns true if the selector shall be processed at broker side.
     * Check getMessageSelector to get the selector expression string.
     */
    public boolean getSelectorAtBroker() {
        return selectorAtBroker;
    }

    /**
     * This method returns the name of the subscription used for durable subscriptions.
     * @return the name of this durable subscription.
     */
    public String getSubscriptionName() {
        return subscriptionName;
    }

    /**
     * Resolver passed with the subscribe and unsubscribe requests.
     */
    protected IJobResolver requestResolver;
}
