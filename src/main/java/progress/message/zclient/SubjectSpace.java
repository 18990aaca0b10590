package progress.message.zclient;

import java.util.Date;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.util.DebugState;
import progress.message.util.IntVectorTable;
import progress.message.util.Memoization;

/**
 * Subject space matches subjects against a hierarchy of subject listeners.
 * This object contains a hierarchy of subjects and produces matches for a
 * subject against subscribers through calls to get().  Caching is used to
 * increase performance, the caching utilized is a LRU cache.
 */
public class SubjectSpace extends DebugObject
{    
    /** object that provides caching */
    private Memoization cache;
    
    /** bank that map subject strings to match vectors */
    private IntVectorTable vectorTable = null;

    /** system subject string hash */
    static int systemSubjectHash = SubjectUtil.computeSCode(
                                        "$ISYS",
                                        0,
                                        "$ISYS".length());
    
    /** object used to organize the subjects and listeners */
    protected SubjectTable subjects = new SubjectTable();
    /**
     * Constructs an instance of this class and sets the maxSize of the cache.
     * @param maxNumEntries the maximum size for this instance's cache
     */
    public SubjectSpace(int maxNumEntries)
    {
        // A debug name is given only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "SubjectSpace" : null);
        vectorTable = new IntVectorTable();
        // Cache lookups go through vectorTable, and maxNumEntries bounds the cache size.
        cache = new Memoization(vectorTable, maxNumEntries);
    }
    
    /**
     * We need to ensure that any entries that may already exist in the cache
     * are marked as referencing invalid data.
     */
    public void resetCache()
    {
        // The old cache's stack is cleared, then a fresh cache over the same vectorTable with the
        // same size replaces it. No result computed before a hierarchy change can therefore be
        // returned after it.
        cache.clearLRUStack();
        cache = new Memoization(vectorTable, cache.getMaxEntries());
    }
    
    /**
     * Adds <code>subject</code> as a subject in this space of subjects.
     * @param subject The subject to add
     * @param so The object to notify on receipt of a message matching the
     *      subject.
     * @exception EInvalidSubjectSyntax subject has illegal syntax.
     */    
    public synchronized void put(String subject, ISubjectMatchObject so)
                                throws EInvalidSubjectSyntax
    {
        // The cache is dropped only when put reports that the hierarchy gained new levels.
        if(subjects.put(subject, so))
            resetCache();
    }
    
    /**
     * Delivers a message to the listeners who have subscribed to the message's
     * topic.
     * @param subject The topic of the message
     * @param results The place to put the delivered message object
     */
    public synchronized void get(String subject,
                                 SearchResults results)
    {
        getVar(SubjectUtil.computeMatchVector(subject),
               subject, results, false);
    }
    
    /**
     * Delivers a message to the listeners who have subscribed to the message's
     * topic, with collisions allowed in the cache lookup.
     * @param subject The topic of the message
     * @param results The place to put the delivered message object
     */
    public synchronized void getCollisionOK(String subject,
                                 SearchResults results)
    {
        getVar(SubjectUtil.computeMatchVector(subject),
               subject, results, true);
    }
    
    /**
     * Delivers a message to the listeners who have subscribed to the
     * message's topic.
     * @param subject The topic of the message
     * @param results The place to put the delivered message object
     * @param onlyCollections flag passed on to the cache lookup
     */
    public synchronized void get(String subject,
                                 SearchResults results, boolean onlyCollections)
    {
        getVar(SubjectUtil.computeMatchVector(subject),
               subject, results, onlyCollections);
    }
    
    /**
     * returns the set of objects associated with all expressions which match
     * the given subject.  And any objects which match any prefixes of this 
     * subject.
     * @param b the subject codes in variable format
     * @param start the offset of the codes in <code>b</code>
     * @param subject the subject of the message ( necessary to match post
     *      matching segments )
     * @param results merge object to receive the objects from the matching
     *      subtree(s)
     */
    public synchronized void getVar(byte[] b, int start, String subject,
                                    SearchResults results)
    {
        getVar(b, start, subject, results, false);
    }
    
    /**
     * Gets the results of this subject, with collisions allowed in the cache
     * lookup.
     * @param b the subject codes in variable format
     * @param start the offset of the codes in <code>b</code>
     * @param subject the subject of the message
     * @param results merge object to receive the objects
     */
    public void getVarCollisionOK( byte[] b, int start, String subject,
                                    SearchResults results)
    {
        // Not synchronized itself; the lock is taken in the getVar it delegates to.
        getVar(b, start, subject, results, true);
    }
    
    /**
     * Returns the set of <code>SubjectMatchObject</code>s associated with all
     * expressions which match the given subject and any objects which match any
     * prefixes of this subject.
     * @param b the subject codes in variable format
     * @param start the offset of the codes in <code>b</code>
     * @param subject the subject of the message ( necessary to match post
     *      matching segments )
     * @param results merge object to receive the objects from the matching
     *      subtree(s)
     * @param onlyParents flag passed on to the cache lookup
     */
    public synchronized void getVar(byte[] b, int start, String subject,
                                    SearchResults results, boolean onlyParents)
    {
        // The variable-format codes starting at offset start are turned into a match vector, then
        // matched like any other.
        getVar(SubjectUtil.convertVarFmtToMatchVector(b, start), subject,
               results, onlyParents);
    }
    
    /**
     * Gets the results for the given subject, with collisions allowed in the
     * cache lookup.
     * @see #getVar(int[], String, SearchResults, boolean)
     */
    public void getVarCollisionOK(int[] matchVector, String subject,
                                           SearchResults results)
    {
        // Not synchronized itself; the lock is taken in the getVar it delegates to.
        getVar(matchVector, subject, results, true);
    }
    
    /**
     * Returns the set of <code>SubjectMatchObject</code>s associated with all
     * expressions which match the given subject and any objects which match any
     * prefixes of this subject.
     * @param matchVector the precomputed sequence of codes in the form
     *      generated by the method <code>SubjectUtil.computeMatchVector</code>
     *      all of which are to be matched against subject objects.
     * @param subject the subject of the message ( necessary to match post
     *      matching segments )
     * @param results merge object to receive the objects from the matching
     *      subtree(s)
     */
    public synchronized void getVar(int[] matchVector,
                                    String subject,
                                    SearchResults results)
    {
        getVar(matchVector, subject, results, false);
    }
    
    /**
     * Returns the set of <code>SubjectMatchObject</code>s associated with all
     * expressions which match the given subject and any objects which match any
     * prefixes of this subject.
     * @param matchVector the precomputed sequence of codes in the form
     *      generated by the method <code>SubjectUtil.computeMatchVector</code>
     *      all of which are to be matched against subject objects.
     * @param subject the subject of the message ( necessary to match post
     *      matching segments )
     * @param results merge object to receive the objects from the matching
     *      subtree(s)
     * @param onlyParents flag passed on to the cache lookup
     */
    public synchronized void getVar(int[] matchVector,
                                    String subject,
                                    SearchResults results,
                                    boolean onlyParents)
    {
        //check to see if this is a system subject
        if(matchVector.length >= 3 &&
           matchVector[0] == systemSubjectHash &&
           matchVector[2] == -1836570336)
        {
            // System subjects, whose first code equals the hash of "$ISYS", bypass the cache. They
            // are matched into a fresh results object every time and never stored.
            SearchResults tempElements = results.newResults();
            subjects.getVar(matchVector, subject, tempElements);
            tempElements.copyInto(results);
            return;
        }
        
        // Entries are keyed by both the match vector and the subject text. onlyParents is passed
        // to the lookup unchanged.
        SearchResults tempElements = (SearchResults)cache.get(matchVector,
                                                              subject,
                                                              onlyParents);
        if(tempElements == null)
        {
            // get the node for the cache
            tempElements = results.newResults();
            // On a miss, matching fills a separate results object, and that object is what the
            // cache keeps. The caller's results object is never stored.
            subjects.getVar(matchVector, subject, tempElements);
            // A null answer from put is taken as a refusal, so the cache is rebuilt and the entry
            // stored again. The second answer is not checked.
            if(cache.put(matchVector, tempElements, subject) == null)
            {
                if(debugOn)
                    debug("Resetting cache " + (new Date()));
                resetCache();
                cache.put(matchVector, tempElements, subject);
            }
        }
        
        // Hits and misses both reach the caller only through copyInto.
        tempElements.copyInto(results);
    }
    
    /**
     * Get the local objects that are associated with exactly this subject name.
     * @param desiredSubject the subject to look up
     * @return the vector of locally effective subject objects
     */
    public synchronized Vector getExactLocals(String desiredSubject)
    {
        return getExactLocals(SubjectUtil.computeMatchVector(desiredSubject),
                              desiredSubject);
    }
    
    /**
     * Get the global objects that are associated with exactly this subject name.
     * @param desiredSubject the subject to look up
     * @return the vector of globally effective subject objects
     */
    public synchronized Vector getExactGlobals(String desiredSubject)
    {
        return getExactGlobals(SubjectUtil.computeMatchVector(desiredSubject),
                              desiredSubject);
    }
    
    /**
     * Get the local objects that are associated with exactly this subject name
     * using a precomputed matchvector.
     * @param matchVector precomputed matchVector for this subject
     * @param desiredSubject the subject to look up
     * @return the vectors of locally effective subject objects
     */
    public synchronized Vector getExactLocals(int[] matchVector,
                                              String desiredSubject)
    {
        // Returns the level's own list, not a copy, so the caller's changes affect the hierarchy.
        // null means no expression is registered under exactly this subject.
        SubjectLevel match = subjects.getExact(matchVector, desiredSubject);
        if(match != null)
            return match.getLocalValues();
        else
            return null;
    }
    
    /**
     * Get the global objects that are associated with exactly this subject name
     * @param matchVector precomputed matchVector for this subject
     * @param desiredSubject the subject to look up
     * @return the vector of globally effective subject objects
     */
    public synchronized Vector getExactGlobals(int[] matchVector,
                                              String desiredSubject)
    {
        // Returns the level's own list, not a copy. null means no expression is registered under
        // exactly this subject.
        SubjectLevel match = subjects.getExact(matchVector, desiredSubject);
        if(match != null)
            return match.getGlobalValues();
        else
            return null;
    }
    
    /**
     * Removes the subject object from the subject hierarchy and resets the
     * cache if the subject pattern was removed.
     * @param subject the name of the message listener to remove
     * @param object the <code>ISubjectMatchObject</code> subscribed.
     */
    public synchronized void removeSubjectObject(String subject, ISubjectMatchObject object)
    {
        // The cache is dropped only when the last object left and the pattern itself was removed.
        if(subjects.removeSubjectObject(subject, object))
            resetCache();
    }
}
