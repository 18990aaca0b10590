package progress.message.util;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Holds the diagnostic settings that debug objects and threads look up by
 * their name.
 * <p>
 * The debug-name spec is a comma separated list of entries <code>name</code>
 * or <code>name=flags</code>; flags are decimal or <code>0x</code> hex.
 * A bare name gets the diagnostic level, or 0x80 (debug output) when the
 * level is 0. The callback spec is a comma separated list of
 * <code>name=className</code> entries. Malformed entries are skipped.
 * A name is looked up as given, then by its first token.
 */
public class DebugState
{
    /** Compile-time switch for all name-based diagnostics. */
    public static final boolean GLOBAL_DEBUG_ON = true;

    private static final int DEFAULT_FLAGS = 0x80;

    private static int diagnosticLevel = 0;

    private static boolean debugThreadName = false;

    private static Hashtable flagsByName = new Hashtable();

    private static Hashtable callbacksByName = new Hashtable();

    private DebugState()
    {
    }

    public static void setDiagnosticLevel(int level)
    {
        diagnosticLevel = level;
    }

    /**
     * Reads the debug-name spec; null leaves the settings as they are.
     */
    public static void parse(String debugNameSpec)
    {
        if (debugNameSpec == null)
            return;
        // Entries add to the table, and a name given again, here or in a later call, takes the
        // newer flags. "a, b=0x10, c=x" gives a the level (or 0x80), gives b 16, and skips c.
        StringTokenizer st = new StringTokenizer(debugNameSpec, ",");
        while (st.hasMoreTokens())
        {
            String entry = st.nextToken().trim();
            int eq = entry.indexOf('=');
            String name = (eq < 0 ? entry : entry.substring(0, eq)).trim();
            if (name.length() == 0)
                continue;
            int flags;
            if (eq < 0)
                flags = diagnosticLevel != 0 ? diagnosticLevel : DEFAULT_FLAGS;
            else
            {
                try
                {
                    // Integer.decode also takes "#" hex, a sign, and a leading 0 as octal, so
                    // "010" is 8.
                    flags = Integer.decode(entry.substring(eq + 1).trim()).intValue();
                }
                catch (NumberFormatException e)
                {
                    continue;
                }
            }
            flagsByName.put(name, Integer.valueOf(flags));
        }
    }

    /**
     * Reads the callback spec; null leaves the settings as they are.
     */
    public static void parseCallbacks(String spec)
    {
        if (spec == null)
            return;
        StringTokenizer st = new StringTokenizer(spec, ",");
        while (st.hasMoreTokens())
        {
            String entry = st.nextToken();
            int eq = entry.indexOf('=');
            if (eq < 0)
                continue;
            String name = entry.substring(0, eq).trim();
            String className = entry.substring(eq + 1).trim();
            if (name.length() > 0 && className.length() > 0)
                callbacksByName.put(name, className);
        }
    }

    /**
     * Returns the diagnostic flags (bits of zclient.DebugMasks) for the
     * object name, 0 when none are set.
     */
    public static int getDiagnosticFlags(String objectName)
    {
        Integer flags = (Integer) lookup(flagsByName, objectName);
        return flags == null ? 0 : flags.intValue();
    }

    /**
     * Returns the callback class name for the object name, or null.
     */
    public static String getCallback(String objectName)
    {
        return (String) lookup(callbacksByName, objectName);
    }

    /**
     * Returns the object name up to its first white space.
     */
    public static String getFirstToken(String objectName)
    {
        StringTokenizer st = new StringTokenizer(objectName);
        // A blank name has no token and comes back unchanged.
        return st.hasMoreTokens() ? st.nextToken() : objectName;
    }

    public static void setDebugThreadName(boolean flag)
    {
        debugThreadName = flag;
    }

    public static boolean getDebugThreadName()
    {
        return debugThreadName;
    }

    private static Object lookup(Hashtable table, String objectName)
    {
        // Empty tables return at once, so lookups cost little when no diagnostics are set.
        if (objectName == null || table.isEmpty())
            return null;
        Object value = table.get(objectName);
        // Falls back to the first token, so "Session 5" matches an entry "Session".
        if (value == null)
            value = table.get(getFirstToken(objectName));
        return value;
    }
}
