package progress.message.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Rough memory sizes of objects, for buffer accounting.
 */
public class MemoryUtil
{
    private static final int HEADER_SIZE = 8;

    private static final int REFERENCE_SIZE = 4;

    private MemoryUtil()
    {
    }

    /**
     * Estimates the shallow size of an instance of the class: an object
     * header plus its instance fields and those of its superclasses, rounded
     * up to 8 bytes.
     */
    public static int estimateBaseSize(Class cls)
    {
        int size = HEADER_SIZE;
        for (Class c = cls; c != null; c = c.getSuperclass())
        {
            Field[] fields = c.getDeclaredFields();
            for (int i = 0; i < fields.length; i++)
            {
                if (!Modifier.isStatic(fields[i].getModifiers()))
                    size += fieldSize(fields[i].getType());
            }
        }
        // Rounds up to a multiple of 8: one long and one byte give 8 + 8 + 1 = 17, which becomes
        // 24.
        return (size + 7) & ~7;
    }

    private static int fieldSize(Class type)
    {
        if (type == long.class || type == double.class)
            return 8;
        if (type == int.class || type == float.class)
            return 4;
        if (type == short.class || type == char.class)
            return 2;
        if (type == byte.class || type == boolean.class)
            return 1;
        // Every object or array field counts as one 4-byte reference.
        return REFERENCE_SIZE;
    }
}
