package progress.message.zclient;

/**
 * Represents the RedirectEvent. <code>getNewBrokerURL</code> can be
 * used to get the URL of the Broker to be redirected to.
 */
class BrokerRedirect {

    /**
     * Mutable: setNewBrokerURL replaces the URL given at construction, and the getter returns the
     * latest value.
     */
    private String brokerUrl;

    BrokerRedirect(String redirectionUrl) {
	brokerUrl = redirectionUrl;
    }
	
    /**
     * Sets the new broker URL to reconnect to.
     * @param redirectionUrl  redirection URL broker
     */
    public void setNewBrokerURL(String redirectionUrl) {
	brokerUrl = redirectionUrl;
    }

    /**
     * Gets the new broker URL to reconnect to.
     *
     * @return redirection URL broker
     */
    public String getNewBrokerURL() {
	return brokerUrl;
    }
}
