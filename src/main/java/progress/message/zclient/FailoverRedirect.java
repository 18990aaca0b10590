package progress.message.zclient;

/**
 * Represents a fail-over redirection event.
 */
class FailoverRedirect extends BrokerRedirect {

    /**
     * Only the type marks a fail-over; it adds no state to BrokerRedirect.
     */
    FailoverRedirect(String redirectionUrl) {
	super(redirectionUrl);
    }
}
