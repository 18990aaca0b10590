package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;

/**
 * Turns the client library's exceptions into JMS exceptions. The cause is kept as the linked
 * exception, and its error code as the JMS error code: the error id of an EGeneralException, or
 * the error code of a JMSException.
 */
public final class JMSExceptionUtil
{
    /**
     * Only static helpers; no instances.
     */
    private JMSExceptionUtil()
    {
    }

    /**
     * The message is that of the cause.
     */
    public static JMSException createJMSException(Exception e)
    {
        return createJMSException(e.getMessage(), null, e);
    }

    /**
     * The cause may be null.
     */
    public static JMSException createJMSException(String msg, Exception e)
    {
        return createJMSException(msg, null, e);
    }

    /**
     * A null error code is taken from the cause, where it has one.
     */
    public static JMSException createJMSException(String msg, String errorCode, Exception e)
    {
        // An explicit error code wins over the cause's. For example, a null code with an
        // EGeneralException of error id 42 gives the code "42".
        JMSException jmsEx = new JMSException(msg, errorCode == null ? errorCodeOf(e) : errorCode);
        // The cause stays reachable through getLinkedException.
        jmsEx.setLinkedException(e);
        return jmsEx;
    }

    /**
     * Returns a JMSSecurityException whose message is that of the cause.
     */
    public static JMSException createJMSSecurityException(Exception e)
    {
        return createJMSSecurityException(e.getMessage(), e);
    }

    /**
     * Returns a JMSSecurityException; the cause may be null.
     */
    public static JMSException createJMSSecurityException(String msg, Exception e)
    {
        // Security exceptions always take the cause's code; no form here overrides it.
        JMSException jmsEx = new JMSSecurityException(msg, errorCodeOf(e));
        jmsEx.setLinkedException(e);
        return jmsEx;
    }

    private static String errorCodeOf(Exception e)
    {
        // A null cause fails both instanceof tests and so gives a null code.
        if (e instanceof EGeneralException)
            return String.valueOf(((EGeneralException) e).getErrorId());
        if (e instanceof JMSException)
            return ((JMSException) e).getErrorCode();
        return null;
    }
}
