package progress.message.zclient;

import java.util.Vector;

/**
 * Collects the values found by a subject space search.
 */
public abstract class SearchResults
{
    /**
     * Returns a new, empty collector of the same kind.
     */
    public abstract SearchResults newResults();

    /**
     * Makes the other collector hold these results.
     */
    public abstract void copyInto(SearchResults results);

    /**
     * Adds the local values of one matched level.
     */
    public abstract void addLocalObjects(Vector elements);
}
