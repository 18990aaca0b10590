/*
 * Checks Memoization over an IntVectorTable. Puts beyond the entry limit are refused, replacing a
 * present key is allowed, and clearing empties the underlying table so a new cache over it can
 * fill again.
 */
package progress.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MemoizationTest
{
    @Test
    public void putIsRefusedPastMaxEntriesAndClearEmptiesTheTable()
    {
        IntVectorTable table = new IntVectorTable();
        Memoization cache = new Memoization(table, 2);
        assertEquals("A", cache.put(new int[] { 1 }, "A", "a"));
        assertEquals("B", cache.put(new int[] { 2 }, "B", "b"));
        // With 2 entries stored, a third distinct key is refused and null is returned.
        assertNull(cache.put(new int[] { 3 }, "C", "c"));
        // Replacing an existing key does not add an entry, so it succeeds at the limit.
        assertEquals("A2", cache.put(new int[] { 1 }, "A2", "a"));
        assertEquals("A2", cache.get(new int[] { 1 }, "a", false));
        // The lookup needs both parts of the key to match; "other" misses.
        assertNull(cache.get(new int[] { 1 }, "other", false));

        cache.clearLRUStack();
        // clearLRUStack also removes the entries from the table itself.
        assertNull(table.get(new int[] { 1 }, "a"));
        cache = new Memoization(table, cache.getMaxEntries());
        assertEquals("C", cache.put(new int[] { 3 }, "C", "c"));
    }
}
