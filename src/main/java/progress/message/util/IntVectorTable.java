/*
 * Maps a pair of an int array and a subject string to a value. Both are wrapped in a Key whose
 * equality compares array contents rather than array identity, so two distinct arrays with equal
 * elements and the same subject reach the same entry.
 */
package progress.message.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table keyed by a subject's match vector together with the subject text.
 */
public class IntVectorTable
{
    private Hashtable table = new Hashtable();

    /**
     * Stores the value and returns the one it replaces, or null.
     */
    public Object put(int[] matchVector, Object value, String subject)
    {
        return table.put(new Key(matchVector, subject), value);
    }

    public Object get(int[] matchVector, String subject)
    {
        return table.get(new Key(matchVector, subject));
    }

    public void remove(int[] matchVector, String subject)
    {
        table.remove(new Key(matchVector, subject));
    }

    /**
     * Enumerates the values.
     */
    public Enumeration elements()
    {
        return table.elements();
    }

    private static final class Key
    {
        private final int[] vector;

        private final String subject;

        private final int hash;

        Key(int[] vector, String subject)
        {
            this.vector = vector;
            this.subject = subject;
            // The hash is computed once from the array contents and the subject, and a null
            // subject throws NullPointerException here. The array is stored as given, so its
            // elements must not change while it is a key.
            this.hash = Arrays.hashCode(vector) * 31 + subject.hashCode();
        }

        public int hashCode()
        {
            return hash;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof Key))
                return false;
            Key k = (Key) o;
            // Comparing the stored hashes first rejects most non-matching keys before the string
            // and array comparisons.
            return hash == k.hash && subject.equals(k.subject) && Arrays.equals(vector, k.vector);
        }
    }
}
