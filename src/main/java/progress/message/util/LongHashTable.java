/*
 * Wraps a Hashtable and boxes each long key with Long.valueOf, so callers use primitive keys.
 * Hashtable rejects null values.
 */
package progress.message.util;

import java.util.Hashtable;

/**
 * Hash table keyed by long values.
 */
public class LongHashTable
{
    private Hashtable table = new Hashtable();

    public void put(long key, Object value)
    {
        table.put(Long.valueOf(key), value);
    }

    public Object get(long key)
    {
        return table.get(Long.valueOf(key));
    }

    public void remove(long key)
    {
        table.remove(Long.valueOf(key));
    }

    public void clear()
    {
        table.clear();
    }
}
