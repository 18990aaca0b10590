/*
 * Each check method accepts its own wrapper type and any narrower wrapper it may widen from. It
 * parses a String or null with the target type's valueOf and otherwise throws the exception built
 * by failed.
 */
package progress.message.util;

/**
 * Reads message property values as a given type, following the property
 * conversion table of JMS 1.1 (3.5.4): a String is parsed with the type's
 * valueOf, byte widens to short, int and long, float widens to double, and
 * every type can be read as a String. Other conversions throw
 * EPropertyCheckFailed. A null value (no such property) is read as
 * valueOf(null) would read it.
 */
public class PropertyChecker
{
    private PropertyChecker()
    {
    }

    public static boolean checkBooleanProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        // Boolean.valueOf gives true only for "true" in any letter case, so null, "yes" or "1" all
        // read as false instead of failing.
        if (value == null || value instanceof String)
            return Boolean.valueOf((String) value).booleanValue();
        throw failed(value, "boolean");
    }

    public static byte checkByteProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Byte)
            return ((Byte) value).byteValue();
        // Text that does not parse, such as "300", which is outside the byte range, or a null
        // value makes Byte.valueOf throw NumberFormatException. That exception passes through
        // unchecked rather than as EPropertyCheckFailed.
        if (value == null || value instanceof String)
            return Byte.valueOf((String) value).byteValue();
        throw failed(value, "byte");
    }

    public static short checkShortProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Short || value instanceof Byte)
            return ((Number) value).shortValue();
        if (value == null || value instanceof String)
            return Short.valueOf((String) value).shortValue();
        throw failed(value, "short");
    }

    public static int checkIntProperty(Object value) throws EPropertyCheckFailed
    {
        // Byte and Short widen without loss through Number.intValue. A Long is refused even when
        // it would fit: checkIntProperty(Long.valueOf(5)) throws with "java.lang.Long cannot be
        // read as int".
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).intValue();
        if (value == null || value instanceof String)
            return Integer.valueOf((String) value).intValue();
        throw failed(value, "int");
    }

    public static long checkLongProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Long || value instanceof Integer
            || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value == null || value instanceof String)
            return Long.valueOf((String) value).longValue();
        throw failed(value, "long");
    }

    public static float checkFloatProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Float)
            return ((Float) value).floatValue();
        // Unlike the integer types, a null value makes Float.valueOf throw NullPointerException
        // rather than NumberFormatException.
        if (value == null || value instanceof String)
            return Float.valueOf((String) value).floatValue();
        throw failed(value, "float");
    }

    public static double checkDoubleProperty(Object value) throws EPropertyCheckFailed
    {
        // Float widens to double exactly, so 0.1f reads as 0.10000000149011612, not 0.1.
        if (value instanceof Double || value instanceof Float)
            return ((Number) value).doubleValue();
        if (value == null || value instanceof String)
            return Double.valueOf((String) value).doubleValue();
        throw failed(value, "double");
    }

    public static String checkStringProperty(Object value) throws EPropertyCheckFailed
    {
        // A null value comes back as null rather than failing.
        if (value == null || value instanceof String)
            return (String) value;
        // Only the boxed boolean and numeric types are converted here; any other object, Character
        // included, throws.
        if (value instanceof Boolean || value instanceof Byte || value instanceof Short
            || value instanceof Integer || value instanceof Long
            || value instanceof Float || value instanceof Double)
            return value.toString();
        throw failed(value, "String");
    }

    private static EPropertyCheckFailed failed(Object value, String type)
    {
        // Every check method handles null before calling this, so value is non-null and getClass
        // cannot fail.
        return new EPropertyCheckFailed(value.getClass().getName() + " cannot be read as " + type);
    }
}
