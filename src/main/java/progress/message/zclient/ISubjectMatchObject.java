package progress.message.zclient;

/**
 * A value stored in the subject space under a subject expression.
 */
public interface ISubjectMatchObject
{
    /**
     * Called for each level of a search that passes this object's level.
     */
    public void prefixMatch(SearchResults results);

    /**
     * Called when a search has matched this object; more is true if the search goes on.
     */
    public void doneMatch(SearchResults results, boolean more);

    /**
     * True if the object is collected as a local value, false if as a global one.
     */
    public boolean localEffect();
}
