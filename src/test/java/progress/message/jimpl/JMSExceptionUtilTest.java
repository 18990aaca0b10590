/*
 * Checks that JMSExceptionUtil carries the message, the error code and the linked cause into the
 * JMSException it builds, and that its security variant returns a JMSSecurityException with the
 * same code and cause.
 */
package progress.message.jimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import org.junit.Test;

import progress.message.client.EGeneralException;

public class JMSExceptionUtilTest
{
    @Test
    public void errorCodeAndCauseAreKept()
    {
        EGeneralException cause = new EGeneralException(42, "broken");
        JMSException e = JMSExceptionUtil.createJMSException(cause);
        assertEquals("broken", e.getMessage());
        // The integer error code of the EGeneralException appears as its decimal string.
        assertEquals("42", e.getErrorCode());
        assertSame(cause, e.getLinkedException());

        // An explicit code such as "-26" replaces the cause's own code.
        assertEquals("-26", JMSExceptionUtil.createJMSException("limit", "-26", cause).getErrorCode());
        // Wrapping a JMSException keeps its code.
        assertEquals("-22", JMSExceptionUtil.createJMSException(new JMSException("closed", "-22")).getErrorCode());
        IOException io = new IOException("io");
        // A cause without an error code, such as an IOException, gives a null code; a null cause
        // gives no linked exception.
        assertNull(JMSExceptionUtil.createJMSException("x", io).getErrorCode());
        assertNull(JMSExceptionUtil.createJMSException("x", null).getLinkedException());

        JMSException sec = JMSExceptionUtil.createJMSSecurityException("denied", cause);
        assertTrue(sec instanceof JMSSecurityException);
        assertEquals("42", sec.getErrorCode());
        assertSame(cause, sec.getLinkedException());
    }
}
