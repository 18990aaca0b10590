/*
 * Presents a List as an enumeration that can also report its element count, which is read once at
 * construction while elements are handed out through the list's iterator.
 */
package progress.message.util;

import java.util.Iterator;
import java.util.List;

/**
 * Implementation of ISizedEnumeration for a java.util.List.
 */

public class SizedEnumeration implements ISizedEnumeration
{
    private int total;
    private Iterator iterator;

    public SizedEnumeration(List origList)
    {
        // Fixed here, so later changes to the list do not alter size().
        this.total = origList.size();
        this.iterator = origList.iterator();
    }

    public int size()
    {
        return this.total;
    }

    public boolean hasMoreElements()
    {
        return iterator.hasNext();
    }

    public Object nextElement()
    {
        return iterator.next();
    }

}
