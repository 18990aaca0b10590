/*
 * Checks PropertyChecker, which converts a stored property value to a requested type. Strings are
 * parsed into each type, and a null string follows the matching valueOf behaviour: false for
 * boolean, null for String, NumberFormatException for int. Numeric values may only widen, and
 * every value reads as a string. Any other pairing throws EPropertyCheckFailed.
 */
package progress.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** JMS 1.1 property conversions (table 3-4). */
public class PropertyCheckerTest
{
    @Test
    public void stringsAreParsedAndNullReadsAsValueOfNull() throws Exception
    {
        assertTrue(PropertyChecker.checkBooleanProperty("true"));
        assertEquals(-5, PropertyChecker.checkByteProperty("-5"));
        assertEquals(300, PropertyChecker.checkShortProperty("300"));
        assertEquals(70000, PropertyChecker.checkIntProperty("70000"));
        // "1099511627776" is 1 << 40, beyond the int range.
        assertEquals(1L << 40, PropertyChecker.checkLongProperty("1099511627776"));
        assertEquals(1.5f, PropertyChecker.checkFloatProperty("1.5"), 0f);
        assertEquals(2.25, PropertyChecker.checkDoubleProperty("2.25"), 0d);
        // A null reads as false for boolean and as null for String.
        assertFalse(PropertyChecker.checkBooleanProperty(null));
        assertNull(PropertyChecker.checkStringProperty(null));
        try
        {
            // A null read as an int throws NumberFormatException, not EPropertyCheckFailed.
            PropertyChecker.checkIntProperty(null);
            fail();
        }
        catch (NumberFormatException expected)
        {
        }
    }

    @Test
    public void integersAndFloatsWidenAndAllReadAsString() throws Exception
    {
        Byte b = Byte.valueOf((byte) 7);
        // Byte to short, short to int, and int or byte to long are widening conversions and
        // succeed.
        assertEquals(7, PropertyChecker.checkShortProperty(b));
        assertEquals(7, PropertyChecker.checkIntProperty(Short.valueOf((short) 7)));
        assertEquals(7L, PropertyChecker.checkLongProperty(Integer.valueOf(7)));
        assertEquals(7L, PropertyChecker.checkLongProperty(b));
        // 0.5f widens to exactly 0.5 as a double.
        assertEquals(0.5, PropertyChecker.checkDoubleProperty(Float.valueOf(0.5f)), 0d);
        assertEquals("7", PropertyChecker.checkStringProperty(Long.valueOf(7)));
        assertEquals("true", PropertyChecker.checkStringProperty(Boolean.TRUE));
    }

    @Test
    public void otherConversionsAreRefused()
    {
        // Each pair is a value and the type it must not convert to. The pairs cover boolean and
        // numbers in either direction, each narrowing step, int to float, long to double, and an
        // arbitrary Object to String.
        Object[][] refused = {
            { Integer.valueOf(1), "boolean" }, { Boolean.TRUE, "byte" }, { Short.valueOf((short) 1), "byte" },
            { Integer.valueOf(1), "short" }, { Long.valueOf(1), "int" }, { Float.valueOf(1), "long" },
            { Double.valueOf(1), "float" }, { Integer.valueOf(1), "float" }, { Long.valueOf(1), "double" },
            { new Object(), "String" } };
        for (int i = 0; i < refused.length; i++)
        {
            try
            {
                check(refused[i][0], (String) refused[i][1]);
                // The failure message names the value and the target type; the AssertionError from
                // fail is not caught by this catch.
                fail(refused[i][0] + " as " + refused[i][1]);
            }
            catch (EPropertyCheckFailed expected)
            {
            }
        }
    }

    private static void check(Object value, String type) throws EPropertyCheckFailed
    {
        // The type name selects the checker; any name not listed, here "String", falls through to
        // checkStringProperty.
        if (type.equals("boolean"))
            PropertyChecker.checkBooleanProperty(value);
        else if (type.equals("byte"))
            PropertyChecker.checkByteProperty(value);
        else if (type.equals("short"))
            PropertyChecker.checkShortProperty(value);
        else if (type.equals("int"))
            PropertyChecker.checkIntProperty(value);
        else if (type.equals("long"))
            PropertyChecker.checkLongProperty(value);
        else if (type.equals("float"))
            PropertyChecker.checkFloatProperty(value);
        else if (type.equals("double"))
            PropertyChecker.checkDoubleProperty(value);
        else
            PropertyChecker.checkStringProperty(value);
    }
}
