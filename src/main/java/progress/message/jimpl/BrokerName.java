package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.SessionConfig;

/**
 * The BrokerName class incapsulates parsing
 * and formatting of broker name/protocol/port presentation.
 */
public final class BrokerName {

    /**
     * public protocol constants.
     */
    public static final String TCP    = "tcp";
    public static final String HTTP   = "http";
    public static final String HTTPS  = "https";

    /**
     * SSL protocol. */
    public static final String SSL    = "ssl";

    /**
     * specifies "ssl.iaik" form of url.<br>
     * Parsing accepts "ssl.iaik://" as an alias for "ssl://". */
    public static final String SSL_IAIK = "ssl.iaik";

    /**
     * Null until parseURL is given a non-empty URL, so a null or empty constructor argument leaves
     * it null and the other fields at their defaults.
     */
    private String brokerURL;
    private String hostName = "localhost";
    private String protocol = TCP;
    /**
     * Stays 0 when no URL was parsed; otherwise it starts as SessionConfig.PORT and is replaced
     * only by an explicit ":port" suffix.
     */
    private int    port;


    /**
     * BrokerName<br>
     * <p>This is the constructor for the
     * BrokerName class.
     *
     */
    public BrokerName(String url) throws JMSException {
        parseURL(url);
    }

    /**
     * BrokerName<br>
     * <p>This creates a broker name
     * from the inputs.
     *
     * @param host
     * @param port
     * @param protocol
     */
    public BrokerName(String host, int port, String protocol) throws JMSException {
        // The built URL is parsed again, so host, port and protocol are set by the same rules as a
        // URL string, including the default port when port is 0 or negative.
        parseURL(buildURL(host, port, protocol));
    }

    /**
     * getBrokerURL<br>
     * <p>This method gets the broker url.
     *
     * @return String
     */
    public String getBrokerURL() {
        return brokerURL;
    }

    /**
     * getBrokerHostName<br>
     * <p>This method gets the
	 * broker host name.
     *
     * @return String
     */
    public String getBrokerHostName() {
        return hostName;
    }

    /**
     * getBrokerProtocol<br>
     * <p>This method gets the
	 * broker protocol.
     *
     * @return String
     */
    public String getBrokerProtocol() {
        return protocol;
    }

    /**
     * getBrokerPort<br>
     * <p>This method returns the
	 * broker port.
     *
     * @return int
     */
    public int getBrokerPort() {
        return port;
    }

    /**
     * buildURL(implementation)<br>
     * <p>This method assembles a URL
	 * from the input parameters.
     *
     * @param host
     * @param port
     * @param protocol
     */
    private String buildURL(String host, int port, String protocol) {

        String url = "";


        // TCP gets no scheme prefix because parseURL keeps protocol as TCP when no prefix is
        // recognised. For example, ("broker1", 2506, "tcp") gives "broker1:2506".
        if ((null == protocol) || (protocol.equals("")) || protocol.equalsIgnoreCase(TCP))
            protocol = "";
        else
            protocol += "://";

        if ((null == host) || host.equals(""))
            host = "localhost";

        url = protocol + host;

        // Zero or a negative port adds no suffix, so parseURL falls back to SessionConfig.PORT.
        if (port > 0)
            url += ":" + String.valueOf(port);

        return url;
    }

    /**
     * parseURL(implementation)<br>
     * <p>This method parses a URL. If the URL
	 * inputs are invalid, a JMS excption is thrown.
     *
     * @param url
     */
    private void parseURL(String url) throws JMSException {
        int index;
        String portStr, host;
        // An empty URL returns before anything is assigned, so brokerURL stays null and the host
        // and protocol defaults stay in place.
        if (null == url || url.equals(""))
            return;
		brokerURL = url;

        port = SessionConfig.PORT;

        // A URL without a recognised scheme is treated as host[:port] and keeps the current
        // protocol, TCP unless set earlier.
        host = url;
        if ((url.length()>=6) && (url.substring(0, 6).equalsIgnoreCase("tcp://")))
        {
            this.protocol = TCP;
            host = url.substring(6);
        }
        else if ((url.length()>=7) && url.substring(0, 7).equalsIgnoreCase("http://"))
        {
            this.protocol = HTTP;
            host = url.substring(7);
        }
        else if ((url.length()>=8) && url.substring(0, 8).equalsIgnoreCase("https://"))
        {
            this.protocol = HTTPS;
            host = url.substring(8);
        }
        else if ((url.length()>=6) && url.substring(0, 6).equalsIgnoreCase("ssl://"))
        {
            this.protocol = SSL;
            host = url.substring(6);
        }
        else if ((url.length()>=11) && url.substring(0, 11).equalsIgnoreCase("ssl.iaik://"))
        {
            this.protocol = SSL;
            host = url.substring(11);
        }

        // only the first of a comma-separated list of names is used
        if ((index = host.indexOf(',')) > 0) {
            String firstName = host.substring(0, index);
            // The result of this call is discarded, so the names after the first comma have no
            // effect.
            host.substring(index + 1);
            host = firstName;
        }
        // A colon at index 0 means there is no host name, which is rejected below. Example:
        // "h:abc" throws, because "abc" is not an integer.
        if ((index = host.indexOf(':')) > 0) {
            portStr = host.substring(index + 1);

            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException nfe) {
                // The message uses the host text that still includes the port part, so the bad
                // input can be seen.
                throw JMSExceptionUtil.createJMSException(SessionConfig.BAD_HOST_FORMAT + ": " + host, nfe);
            }
            host = host.substring(0, index);
        } else if (index == 0) {
            throw JMSExceptionUtil.createJMSException(SessionConfig.BAD_HOST_FORMAT + ": " + host, null);
        }
        hostName = host;
    }

}
