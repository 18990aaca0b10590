package progress.message.util;

import java.util.Hashtable;

/**
 * List of objects in the order they were appended, each also found by its
 * long key (a tracking number).
 */
public class IndexedList
{
    /** First node of the circular list, null while the list is empty. */
    private ListNode head = null;

    /** ListEntry by Long key. */
    private Hashtable index = new Hashtable();

    /**
     * Appends the value under the key, unless the key is already in the list.
     */
    public synchronized void appendNoDup(long key, Object value)
    {
        Long k = Long.valueOf(key);
        if (index.containsKey(k))
            return;
        ListNode node = new ListNode(value);
        if (head == null)
            head = node;
        else
        {
            node.prevNode = head.prevNode;
            node.nextNode = head;
            head.prevNode.nextNode = node;
            head.prevNode = node;
        }
        index.put(k, new ListEntry(value, node));
    }

    /**
     * Returns the value appended under the key, or null.
     */
    public synchronized Object get(long key)
    {
        ListEntry entry = (ListEntry) index.get(Long.valueOf(key));
        return entry == null ? null : entry.value;
    }

    /**
     * Removes the value appended under the key and returns it, or null.
     */
    public synchronized Object remove(long key)
    {
        ListEntry entry = (ListEntry) index.remove(Long.valueOf(key));
        if (entry == null)
            return null;
        ListNode node = entry.node;
        if (node.nextNode == node)
            head = null;
        else
        {
            node.prevNode.nextNode = node.nextNode;
            node.nextNode.prevNode = node.prevNode;
            if (head == node)
                head = node.nextNode;
        }
        return entry.value;
    }
}
