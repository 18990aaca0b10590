package progress.message.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Objects appended under a long key (a tracking number), each found and
 * removed by its key.
 */
public class IndexedList
{
    /** Value by Long key. */
    private Hashtable index = new Hashtable();

    /**
     * Appends the value under the key, unless the key is already in the list.
     */
    public synchronized void appendNoDup(long key, Object value)
    {
        Long k = Long.valueOf(key);
        // A duplicate key keeps its first value, and the new one is dropped silently.
        if (!index.containsKey(k))
            index.put(k, value);
    }

    /**
     * Returns the value appended under the key, or null.
     */
    public synchronized Object get(long key)
    {
        return index.get(Long.valueOf(key));
    }

    /**
     * Returns the keys (Long) of the list.
     */
    public synchronized Vector keys()
    {
        // This is a copy, so later changes to the list do not show in it. Hashtable keeps no
        // order.
        return new Vector(index.keySet());
    }

    /**
     * Removes the value appended under the key and returns it, or null.
     */
    public synchronized Object remove(long key)
    {
        return index.remove(Long.valueOf(key));
    }
}
