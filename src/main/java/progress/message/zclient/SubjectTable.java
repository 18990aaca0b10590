package progress.message.zclient;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IntVectorTable;

/**
The SubjectTable is the repository for the hierarchy of subject levels and the
subject match objects registered on them.
*/

public class SubjectTable extends DebugObject implements Serializable
{
    /** the root of the subject hierarchy that this instance represents. */
    protected SubjectLevel rootLevel;
    
    /** map between integer vectors and subject objects */
    public IntVectorTable m_expressions;
    
    /** listing of all subjects for this universe */
    private Vector subjectNames;
    
    /**
     * field signifying whether of not the state of the subject tree has changed
     * during the course of an insertion.
     */
    private boolean changed = false;
    
    /**
     * Constructs a single instance of SubjectTable.
     */
    public SubjectTable()
    {
        // A debug name is given only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "SubjectTable" : null);

        // initialize the root subject
        rootLevel = new SubjectLevel(0, "$SonicMQ-Root-Subject", null, false);
        
        // The root is registered under its own name in m_expressions and subjectNames, so an exact
        // lookup of that name finds the root level.
        m_expressions = new IntVectorTable();
        subjectNames = new Vector();
        subjectNames.addElement("$SonicMQ-Root-Subject");
        int[] rootMV = SubjectUtil.computeMatchVector("$SonicMQ-Root-Subject",
                                                      false);
        m_expressions.put(rootMV, rootLevel, "$SonicMQ-Root-Subject");

    }
    
    /**
     * Adds the subject match object under the subject expression and records
     * the expression in the table of expressions.
     * @param subject the subject expression to add
     * @param matchObject the object to register for the expression
     * @return <code>true</code> if the subject hierarchy has changed,
     *      <code>false</code> otherwise.
     */
    public synchronized boolean put(String subject, ISubjectMatchObject matchObject)
                                    throws EInvalidSubjectSyntax
    {
        // Objects put under the root name go straight onto the root level. The hierarchy does not
        // change, and the name is not listed again.
        if(subject.equals("$SonicMQ-Root-Subject"))
        {
            rootLevel.addValue(matchObject);
            return false;
        }
        
        int[] mVector = SubjectUtil.computeMatchVector(subject, false);
        // insertPattern sets changed whenever it creates a level, so it is cleared first for this
        // call.
        changed = false;
        SubjectLevel newVal = insertPattern(subject, matchObject);
        SubjectLevel oldVal = (SubjectLevel)m_expressions.put(mVector, newVal,
                                                              subject);
        // If a different level was registered under the same vector and name, its values are
        // appended to the new level so no subscriber is lost. Duplicates are not removed.
        if(oldVal != null && oldVal != newVal)
        {
            appendValues(newVal.getLocalValues(), oldVal.getLocalValues());
            appendValues(newVal.getGlobalValues(), oldVal.getGlobalValues());
            oldVal = null;
        }
        // Appended on every put, including repeats of one expression, so the list and
        // numExpressions count puts.
        subjectNames.addElement(subject);
        return changed;
    }
    
    /**
     * Gets all the subject matchObjects that have been subscribed to with this
     * subject.
     * @param subject the subject to match against subscribed listeners.
     * @param results This param will contain the matched listeners in a
     *      <code>SearchResults</code> object
     */
    public synchronized void get(String subject, SearchResults results)
    {
        rootLevel.matchChildren(SubjectUtil.computeMatchVector(subject),
                                subject, 0, results);
    }
    
    /**
     * Retrieves the local and global subject matchObject vectors that have
     * been subscribed to with this subject.
     * @param mVector the match vector as computed by a call to
     *      <code>SubjectUtil.computeMatchVector</code>
     * @param subject the subject to match against subscribed listeners
     */
    public synchronized SubjectLevel getExact(int[] mVector, String subject)
    {
        return (SubjectLevel)m_expressions.get(mVector, subject);
    }
    
    /**
     * Gets all the subject matchObjects that have been subscribed to with this
     * subject.
     * @param subject the subject to match against subscribed listeners.
     * @param results This param will contain the matched listeners in a
     *      <code>SearchResults</code> object
     */
    public synchronized void getVar(byte[] b, String subject, int start, SearchResults results)
    {
        // Note the parameter order: subject comes before start.
        int[] mVector = SubjectUtil.convertVarFmtToMatchVector(b, start);
        if(debugOn)
        {
            debug("getting matches for vector:");
            for(int i = 0; i < mVector.length; i++)
                debug(mVector[i]+"");
        }
        rootLevel.matchChildren(mVector, subject, 0, results);
    }
    
    
    /**
     * Gets all the subject matchObjects that have been subscribed to with this
     * subject.
     * @param subject the subject to match against subscribed listeners.
     * @param results This param will contain the matched listeners in a
     *      <code>SearchResults</code> object
     */
    public synchronized void getVar(int[] mVector, String subject, SearchResults results)
    {
        if(debugOn)
        {
            debug("getting matches for vector:");
            for(int i = 0; i < mVector.length; i++)
                debug(mVector[i]+"");
        }
        rootLevel.matchChildren(mVector, subject, 0, results);
    }
    
    /**
     * Called to insert a subject expression into the tree.
     * @param subject a <code>String</code> representation of the expression to
     *      insert into the hierarchy, which is to be of a hierarchical subject
     *      syntax.
     * @param matchObject the object to add at the level of the expression
     * @return the level to which <code>matchObject</code> was added.
     */
    private SubjectLevel insertPattern(String subject,
                                       ISubjectMatchObject matchObject)
                                       throws EInvalidSubjectSyntax
    {
        String subjectName = null;        
        // The local rootLevel is the walk cursor and shadows the field. Existing levels are reused
        // while they exist. From the first missing segment on, new levels form a detached chain
        // headed by subRootLevel. That chain is attached to prevLevel only after all checks pass,
        // so an invalid pattern leaves the hierarchy unchanged.
        SubjectLevel rootLevel = this.rootLevel;
        SubjectLevel subRootLevel = null;
        SubjectLevel prevLevel = rootLevel;
        int segmentCount = 0;
        int wildSegCount = -1;
        boolean sawPound = false;
        boolean endsWithPeriod = false;
        int hash;
        int segBegin = 0;
        int segEnd = 0;
        
        while(segBegin < subject.length())
        {
            segEnd = subject.indexOf('.', segBegin);
            // After a trailing period, one more pass runs with an empty segment at the end of the
            // string. Example: "a.b." has segments "a", "b" and "".
            if(endsWithPeriod)
                segBegin = segEnd = subject.length();
            else if(segEnd == -1)
                segEnd = subject.length();
            
            // check if this segment is just '*' or '#'
                
            int starIndex = indexOfChar(subject, '*', segBegin, segEnd);
            if(starIndex > segEnd)
                starIndex = -1;
            int poundIndex = indexOfChar(subject, '#', segBegin, segEnd);
            if(poundIndex > segEnd)
                poundIndex = -1;
            
            int segLen = segEnd - segBegin;
            
            boolean limitWildVal = false;
            // A '*' anywhere in a segment longer than one character is rejected, so '*' is valid
            // only as a whole segment.
            if(starIndex >= segBegin)
            {
                // then the segment starts with a '*'
                if(segLen > 1)
                    throw new EInvalidSubjectSyntax(prAccessor.getString("STR170"));
                else
                    limitWildVal = true;
            }
            
            // '#' follows the same whole-segment rule, and a pattern may hold only one '#'.
            // wildSegCount records its position.
            if(poundIndex >= segBegin)
            {
                // the segment starts with a '#'
                if(segLen > 1)
                    throw new EInvalidSubjectSyntax(prAccessor.getString("STR171"));
                else
                {
                    if(sawPound)
                        throw new EInvalidSubjectSyntax(prAccessor.getString("STR172"));
                    sawPound = true;
                    wildSegCount = segmentCount;
                }
            }

            SubjectLevel newLevel = null;
            if(limitWildVal)
            {
                // Lookups happen only while the walk is still on existing levels; inside the
                // detached chain every level is new.
                if(subRootLevel == null)
                    newLevel = rootLevel.findExactChild(0, "*",
                                                        SubjectLevel.LIMITWILD);
                if(newLevel == null)
                {
                    newLevel = new SubjectLevel(0, "*", SubjectLevel.LIMITWILD);
                    changed = true;
                    if(subRootLevel == null)
                    {
                        subRootLevel = newLevel;
                        // prevLevel is the last existing level, where the chain will be attached.
                        prevLevel = rootLevel;
                    }
                    else
                        rootLevel.addSubLevel(newLevel);
                }
            }
            else if(sawPound && wildSegCount == segmentCount)
            {
                // The current segment is the '#' one.
                if(subRootLevel == null)
                    newLevel = rootLevel.findExactChild(0, "#",
                                                        SubjectLevel.WILD);
                if(newLevel == null)
                {
                    newLevel = new SubjectLevel(0, "#", SubjectLevel.WILD);
                    changed = true;
                    if(subRootLevel == null)
                    {
                        subRootLevel = newLevel;
                        prevLevel = rootLevel;
                    }
                    else
                        rootLevel.addSubLevel(newLevel);
                }
            }
            else
            {
                subjectName = subject.substring(segBegin, segBegin + segLen);
                // Normal segments are looked up by computeSCode together with the name, so
                // colliding codes are told apart.
                hash = SubjectUtil.computeSCode(subjectName, 0, subjectName.length());
                //else the segment is an alphanumeric and the hash code suffices
                if(subRootLevel == null)
                    newLevel = rootLevel.findExactChild(hash, subjectName,
                                                        SubjectLevel.NORMAL);
                if(newLevel == null)
                {
                    newLevel = new SubjectLevel(hash, subjectName);
                    changed = true;
                    if(subRootLevel == null)
                    {
                        subRootLevel = newLevel;
                        prevLevel = rootLevel;
                    }
                    else
                        rootLevel.addSubLevel(newLevel);
                }
            }
            rootLevel = newLevel;
            segmentCount++;
            segBegin = segEnd + 1;
            // segBegin equal to the length means the subject ended with '.'. Stepping back one
            // keeps the loop running for the empty final segment.
            if(!endsWithPeriod && segBegin == subject.length())
            {
                //the subject ends in a period, so one more, empty segment
                //is processed
                endsWithPeriod = true;
                segBegin--;
            }
        }
        
        // '#' must be the first or the last segment. Example: "#.a" and "a.#" pass, while "a.#.b"
        // (wildSegCount 1, segmentCount 3) is rejected.
        if(sawPound && (wildSegCount != segmentCount - 1) && wildSegCount != 0)
            throw new EInvalidSubjectSyntax(prAccessor.getString("STR173"));

        // The object goes onto the final level before the new chain is attached.
        rootLevel.addValue(matchObject);
        if(subRootLevel != null)  //implies that rootLevel has changed too.
            prevLevel.addSubLevel(subRootLevel);
        return rootLevel;
    }
    
    public synchronized void removePattern(String pattern)
    {
        // The expression leaves the table, and one matching entry leaves the name list, before the
        // walk starts. This holds even if the walk later stops early.
        int[] mVector = SubjectUtil.computeMatchVector(pattern, false);
        m_expressions.remove(mVector, pattern);
        subjectNames.removeElement(pattern);
        SubjectLevel rootLevel = this.rootLevel;
        SubjectLevel newLevel = null;
        int segmentCount = 0;
        int wildSegCount = -1;
        boolean sawPound = false;
        String subjectName = null;
        int segBegin = 0;
        int segEnd = 0;
        
        while(segBegin < pattern.length())
        {
            segEnd = pattern.indexOf('.', segBegin);
            if(segEnd == -1)
                segEnd = pattern.length();

            int starIndex = indexOfChar(pattern, '*', segBegin, segEnd);
            if(starIndex > segEnd)
                starIndex = -1;
            int poundIndex = indexOfChar(pattern, '#', segBegin, segEnd);
            if(poundIndex > segEnd)
                poundIndex = -1;

            int segLen = segEnd - segBegin;

            boolean limitWildVal = false;
            // Malformed segments and missing levels end the removal silently, leaving the tree
            // unchanged.
            if(starIndex >= segBegin)
            {
                // then the segment starts with a '*'
                if(segLen > 1)
                    return;
                else
                    limitWildVal = true;
            }

            if(poundIndex >= segBegin)
            {
                // the segment starts with a '#'
                if(segLen > 1 || sawPound)
                    return;
                else
                {
                    sawPound = true;
                    wildSegCount = segmentCount;
                }
            }

            if(limitWildVal)
            {
                subjectName = "*";
                newLevel = rootLevel.findExactChild(0, subjectName,
                                                    SubjectLevel.LIMITWILD);
            }
            else if(sawPound && wildSegCount == segmentCount)
            {
                subjectName = "#";
                newLevel = rootLevel.findExactChild(0, "#", SubjectLevel.WILD);
            }
            else
            {
                subjectName = pattern.substring(segBegin, segLen + segBegin);
                newLevel = rootLevel.findExactChild(SubjectUtil.computeSCode(subjectName, 0, subjectName.length()),
                                                    subjectName,
                                                    SubjectLevel.NORMAL);
            }
            
            if(newLevel == null)
                return;
            else
            {
                rootLevel = newLevel;
                segmentCount++;
                segBegin = segEnd + 1;
            }
        }
      
        // Only child links are checked here, so values still on the level go with it. remove()
        // also prunes ancestors left empty. subjectName is the last segment's name, "*" or "#" for
        // wild levels.
        if(rootLevel.hasChildren() == false)
            rootLevel.remove(subjectName);
    }
    
    public synchronized boolean removeSubjectObject(String subject, ISubjectMatchObject object)
    {
        boolean superfluousVal = false;
        int[] matchVector = SubjectUtil.computeMatchVector(subject, false);
        SubjectLevel sVal = (SubjectLevel)m_expressions.get(matchVector, subject);
        Vector local = null;
        Vector global = null;
        if(sVal != null)
        {
            local = sVal.getLocalValues();
            global = sVal.getGlobalValues();
        }
        // With no registered level, the pattern is treated as unused and removePattern still runs
        // to clear its name.
        if(local == null && global == null)
            superfluousVal = true;
        else
        {
            if(object.localEffect())
            {
                if(local != null)
                    local.removeElement(object);
            }
            else if(global != null)
                global.removeElement(object);
            
            // The pattern goes only when both value lists are empty. A true result tells
            // SubjectSpace to drop its cache.
            superfluousVal = (local.isEmpty() && global.isEmpty());
        }
        
        if(superfluousVal && !subject.equals("$SonicMQ-Root-Subject"))
            removePattern(subject);
            
        return superfluousVal;
    }
    
    public synchronized Vector getAllSubjects()
    {
        // The live list is returned, including the root name and any repeated expressions.
        return subjectNames;
    }
    
    public synchronized int numExpressions()
    {
        return subjectNames.size();
    }
    
    private void appendValues(Vector vec1, Vector vec2)
    {
        // vec2's values are added to vec1 in order; vec2 itself is not changed.
        for(int i = 0; i < vec2.size(); i++)
            vec1.addElement(vec2.elementAt(i));
    }
    
    /**
     * Returns the index of the given character in <code>vec1</code> between
     * <code>start</code> (inclusive) and <code>end</code> (exclusive), or -1
     * if it does not occur there.
     */
    private int indexOfChar(String vec1, int vec1Index, int start, int end)
    {
        while(start < end)
        {
            // vec1Index holds the character sought, compared by char value.
            if(vec1.charAt(start) == vec1Index)
                return start;
            start++;
        }
        return -1;
    }
    
    public Enumeration getLocalObjects() throws NoSuchElementException
    {
        return new SubjectEnumerator(this);
    }
    
    public synchronized Enumeration elements()
    throws NoSuchElementException
    {
        throw new EAssertFailure( prAccessor.getString("STR174") );
    }
}
