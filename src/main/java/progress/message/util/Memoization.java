package progress.message.util;

import java.util.Vector;

/**
 * Bounded cache of results kept in an IntVectorTable, keyed by match vector
 * and subject. Once it holds maxEntries entries it refuses new ones, and the
 * owner starts a fresh cache.
 */
public class Memoization
{
    private IntVectorTable table;

    private int maxEntries;

    /** The keys this cache has put in the table, as {int[], String} pairs. */
    private Vector stack = new Vector();

    public Memoization(IntVectorTable table, int maxEntries)
    {
        this.table = table;
        this.maxEntries = maxEntries;
    }

    /**
     * Returns the cached value, or null. The value does not depend on
     * onlyParents, so the lookup is by vector and subject in either case.
     */
    public synchronized Object get(int[] matchVector, String subject, boolean onlyParents)
    {
        return table.get(matchVector, subject);
    }

    /**
     * Caches the value and returns it, or returns null when the cache is
     * full and the key is not in it yet.
     */
    public synchronized Object put(int[] matchVector, Object value, String subject)
    {
        // Only a new key counts against maxEntries; replacing a value already cached always
        // succeeds, even when full.
        if (table.get(matchVector, subject) == null)
        {
            // With maxEntries 100 and 100 keys recorded, a new key gets null back and is not
            // cached.
            if (stack.size() >= maxEntries)
                return null;
            stack.addElement(new Object[] { matchVector, subject });
        }
        table.put(matchVector, value, subject);
        return value;
    }

    /**
     * Removes every entry of this cache from the table.
     */
    public synchronized void clearLRUStack()
    {
        for (int i = 0; i < stack.size(); i++)
        {
            Object[] key = (Object[]) stack.elementAt(i);
            // Removes only the keys this cache recorded; entries others put into the shared table
            // stay.
            table.remove((int[]) key[0], (String) key[1]);
        }
        stack.removeAllElements();
    }

    public int getMaxEntries()
    {
        return maxEntries;
    }
}
