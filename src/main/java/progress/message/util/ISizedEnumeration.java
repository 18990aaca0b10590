package progress.message.util;

import java.util.Enumeration;

/**
 * An Enumeration that also tells how many elements it holds in all.
 */
public interface ISizedEnumeration extends Enumeration
{
    /**
     * Counts every element, whatever the enumeration has already handed out.
     */
    int size();
}
