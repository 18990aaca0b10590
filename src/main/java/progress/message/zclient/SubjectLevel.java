package progress.message.zclient;

import java.io.Serializable;
import java.util.Vector;

/**
 * Represents a single node in the subject hierarchy.  Fields that end with
 * Child represents references to the root of subhierarchies (ie. subjects).
 */
public class SubjectLevel implements Serializable
{
    /** the list of subjects to search */
    private Vector children;
    
    /** index to use for the next insertion */
    private int insertIndex = -1;
    
    /** answer from call to computeSCode on this segment */
    private int segmentCode;
    
    /** segment of string that this SubjectLevel represents */
    private String segment;
    
    /** list of local objects that can be received from this subject */
    private Vector localValues;
    
    /** list of global objects that can be received from this subject */
    private Vector globalValues;
    
    /** child pointer to operator '*' if one exists */
    private SubjectLevel limitWildChild;
    
    /** child pointer to operator '#'if one exists */
    private SubjectLevel wildChild;
    
    /** defines the operator type */
    private short wildType;
    
    /** subject hierarchy parent if one exists. */
    private SubjectLevel parent;
    
    /** flag indicating normal type subject */
    public static final short NORMAL = 0;
    
    /** flag indicateing '*' operator */
    public static final short LIMITWILD = 1;
    
    /** flag indicating '#' operator */
    public static final short WILD = -1;
    
    /** used to determine if segment collisions exists */
    private boolean collisionFlag;
    
    /**
     * vector of SubjectLevels if collisions exist.  This list contains
     * SubjectLevels with the same segmentCode, but with differing Strings.  The
     * collisions list depends on the assumption of a well connected hash
     * function.  If the hash is faulty it can lead to long linear searches
     * through the list.  This should not be a problem, though.
     */
    private Vector collisions = null;
    
    /** if this node is a collision, this pointer points to it's owner. */
    private SubjectLevel collisionOwner = null;
    
    /**
     * Constructs an instance of this class using given parameters.
     * @param segmentCode the answer from <code>SubjectUtil.computeSCode</code>
     *      operating on subject represented by this instance.
     * @param segment the value corresponding to this segment.
     * @param value the first subject object associated with this instance.
     *      <code>value</code> will be added to the proper value list when
     *      instantiated.
     * @param collisionFlag <code>true</code> if this instance is involved in a
     *      collision, <code>false</code> otherwise.
     */
    public SubjectLevel (int segmentCode, String segment,
                         ISubjectMatchObject value, boolean collisionFlag)
    {
        // The value is filed by its localEffect() answer. A null value leaves both lists empty, so
        // the node starts with no subscribers.
        this(segmentCode, segment, collisionFlag);
        if(value != null)
        {
            if(value.localEffect())
                localValues.addElement(value);
            else
                globalValues.addElement(value);
        }
    }

    /**
     * Constructs an instance of this class using given parameters with no value
     * list.
     * @param segmentCode the answer from <code>SubjectUtil.computeSCode</code>
     *      operating on subject represented by this instance.
     * @param segment the value corresponding to this segment.
     * @param collisionFlag <code>true</code> if this instance is involved in a
     *      collision, <code>false</code> otherwise.
     */
    public SubjectLevel (int segmentCode, String segment, boolean collisionFlag)
    {
        // The value and child lists are always non-null. removeNamedChild only swaps in another
        // node's lists, which are non-null too.
        this.children = new Vector();
        this.segmentCode = segmentCode;
        this.segment = segment;
        
        localValues = new Vector();
        globalValues = new Vector();
        limitWildChild = null;
        wildChild = null;
        // wildType starts NORMAL. The wildType constructors overwrite it after this runs, and that
        // value decides where addSubLevel files the node.
        wildType = NORMAL;
        parent = null;
        this.collisionFlag = collisionFlag;
    }

    /**
     * Constructs an instance of this class with no value list that is not
     * involved in a collision.
     * @param segmentCode the answer from <code>SubjectUtil.computeSCode</code>
     *      operating on subject represented by this instance.
     * @param segment the value corresponding to this segment.
     */
    public SubjectLevel (int segmentCode, String segment)
    {
        this(segmentCode, segment, false);
    }

    /**
     * Constructs an instance of this class with given parameters.
     * @param segmentCode the answer from <code>SubjectUtil.computeSCode</code>
     *      operating on subject represented by this instance.
     * @param segment the value corresponding to this segment.
     * @param wildType the operator -1 or 1 if any.
     */
    public SubjectLevel (int segmentCode, String segment, short wildType)
    {
        this(segmentCode, segment, false);
        this.wildType = wildType;
    }
    
    /**
     * Constructs an instance of this class with given parameters.
     * @param segmentCode the answer from <code>SubjectUtil.computeSCode</code>
     *      operating on subject represented by this instance.
     * @param segment the value corresponding to this segment.
     * @param value the first subject object associated with this instance.
     *      <code>value</code> will be added to the proper value list when
     *      instantiated.
     * @param wildType the operator -1 or 1 if any.
     */
    public SubjectLevel (int segmentCode, String segment,
                         ISubjectMatchObject value, short wildType)
    {
        this(segmentCode, segment, value, false);
        this.wildType = wildType;
    }
    
    /**
     * Adds a <code>ISubjectMatchObject</code> object to the apropriate list.
     * @param value The object to add to the correct list.  Local objects are
     *      added to the localValues list and global objects are added to the
     *      globalValues list.
     */
    public void addValue(ISubjectMatchObject value)
    {
        // value must be non-null, since localEffect() is called on it. An object already present
        // (by equals) is not added again, so subscribing the same object twice has no effect.
        if(value.localEffect())
        {  
            if(!localValues.contains(value))
                localValues.addElement(value);
        }
        else if(!globalValues.contains(value))
            globalValues.addElement(value);
        
        return;
    }
    
    /**
     * Removes subject observation for <code>value</code> in the apropriate list.
     * @param value The subject observation to removes the correct list.  Local
     *      objects are removed from the localValues list and global objects are
     *      removed from the globalValues list.
     */
    public void removeValue(ISubjectMatchObject value)
    {
        // Only the first equal entry is removed, and an absent value is ignored. The list is
        // chosen by localEffect(), so the object must answer as it did when it was added.
        if(value.localEffect())
            localValues.removeElement(value);
        else
            globalValues.removeElement(value);
        
        return;
    }
    /**
     * Returns the localValues list belonging to this instance of SubjectLevel.
     * @return the localValues list for this node in the subject hierarchy
     */
    public Vector getLocalValues()
     {return localValues;}
    
    /**
     * Returns the globalValues list belonging to this instance of SubjectLevel.
     * @return the globalValues list for this node in the subject hierarchy
     */
    public Vector getGlobalValues()
     {return globalValues;}
    
    /**
     * Adds <code>subLevel</code> to the correct structure, based upon it's
     * wildType.
     * @param subLevel the level to add to the proper structure
     */
    public void addSubLevel(SubjectLevel subLevel)
    {
        // parent is set before filing so that remove() can unhook this node later. A new '#' or
        // '*' level replaces any existing one of that type. Normal levels go through insertChild,
        // which keeps children sorted by segmentCode.
        subLevel.parent = this;
        switch(subLevel.wildType)
        {
            case WILD:
                this.wildChild = subLevel;
                break;
            case LIMITWILD:
                this.limitWildChild = subLevel;
                break;
            default:
                insertChild(subLevel);
                break;
        }
    }
    
    /**
     * After recursively verifying that we're not a collision top, unhook
     * <code>this</code> from the subject hierarchy.
     * @param theName name of subject to remove
     */
    
    public void remove(String theName)
    {
        // A collision owner first tries to hand its place to a collision entry. If that succeeds,
        // this object stays in the parent's children under the promoted name and nothing is
        // unhooked.
        if(hasCollisions())
        {
            if(removeNamedChild(theName)) return;
        }
        
        // The root has no parent, which stops the upward cascade below. Unhooking is by identity:
        // a wild pointer is cleared if it is this node, a non-owner collision entry leaves its
        // owner's list, and otherwise the node leaves the children list.
        if(parent == null) return;
        else if(parent.limitWildChild == this)
            parent.limitWildChild = null;
        else if(parent.wildChild == this)
            parent.wildChild = null;
        else if(hasCollisions() && collisionOwner != this)
            collisionOwner.removeNamedChild(theName);
        else
            parent.children.removeElement(this);
        
        // An ancestor left with no children and no values is removed as well. Removing a leaf can
        // therefore prune a whole empty branch up to the root.
        if(parent.hasChildren() == false &&
           parent.localValues.isEmpty() &&
           parent.globalValues.isEmpty())
            parent.remove(parent.getSegment());
    }
    
    /**
     * Finds if there are collisions at this level and if so recurses until
     * found or if not found returns false.  This is necessary so that we
     * can tell "from" the subject which one is being sought after in the case
     * that there is a collision conflict.
     * @param theName segment to remove.
     * @return <code>true</code> if a subject was actually removed from the
     *      hierarchy, <code>false</code>.
     */
    private boolean removeNamedChild(String theName)
    {
        // There are two cases. If theName is a collision entry, that entry is simply dropped. If
        // it is this node's own name, the first collision entry takes this node's place.
        SubjectLevel temp = null;
        if(!theName.equals(getSegment()))
        {
            for(int i=0;i<collisions.size();i++)
            {
                SubjectLevel cur = (SubjectLevel)collisions.elementAt(i);
                if(cur.getSegment().equals(theName))
                {
                    collisions.removeElementAt(i);
                    // An emptied collision list is reset to null and the flag cleared, so
                    // hasCollisions() agrees with the list.
                    if(collisions.size() == 0)
                    {
                        collisions = null;
                        collisionFlag = false;
                    }
                    return true;
                }
            }
            return false;
        }
        else if(collisions != null)
        {
            if(collisions.size() > 0)
            {
                // Promotion copies the entry's name, values and children into this object instead
                // of replacing it in the parent's children. segmentCode and parent are kept, which
                // is valid because every entry shares this node's code and sorted position.
                // Example: owner "x" with entry "y", both code 7; removing "x" leaves this object
                // at code 7 carrying "y"'s name, values and children.
                temp = (SubjectLevel)collisions.elementAt(0);
                collisions.removeElementAt(0);
            }
            else
                return false;
            segment = temp.segment;
            globalValues = temp.globalValues;
            localValues = temp.localValues;
            wildChild = temp.wildChild;
            limitWildChild = temp.limitWildChild;
            wildType = temp.wildType;
            children = temp.children;
            if(collisions.size() == 0)
            {
                collisions = null;
                collisionFlag = false;
            }
            return true;
        }
        else
            return false;
        
    }
    
    /**
     * Insert the given SubjectLevel child into the sorted list of this
     * SubjectLevels children, respecting the order of the SubjectLevel's domain.
     * If the child is found, but in collision replace the other SubjectLevel
     * existing in the children list with this SubjectLevel.
     * @param child the subject level to insert as a child of this
     */
    private void insertChild(SubjectLevel child)
    {
        // insertIndex is trusted only when findExactChild(NORMAL) just set it on this node, with
        // children unchanged since. Otherwise it is -1 and the position is searched here.
        SubjectLevel curChild = null;
        if(insertIndex == -1)
        {
            findExactChild(child.segmentCode, child.getSegment(), NORMAL);
        }
        
        if(insertIndex < children.size())
        {
            curChild = (SubjectLevel)children.elementAt(insertIndex);
            // Same code and same name replaces the existing node, dropping its subtree. Same code
            // with another name becomes a collision entry of the existing node. Either way
            // children never holds two nodes with one code, which the binary searches depend on.
            if(child.segmentCode == curChild.segmentCode)
            {
                String curSegment = curChild.getSegment();
                String childSegment = child.getSegment();
                if(childSegment.equals(curSegment))
                {
                    children.removeElementAt(insertIndex);
                    children.insertElementAt(child, insertIndex);
                }
                else
                    //add child to the collision list of curChild
                    curChild.addCollision(child);
            }
            else
                children.insertElementAt(child, insertIndex);
        }
        else
        {
            // An index at or past the end means every existing code is smaller, so appending keeps
            // the order.
            children.addElement(child);
        }
        // Reset so that a later insert cannot reuse a stale position.
        insertIndex = -1;
    }
    
    /**
     * Recursively matches the vector components to elements of the hierarchy.
     * <code>this</code> is the current <code>SubjectLevel</code> for this search.
     * <code>matchVector[depth]</code> will be used as the search key.
     * <code>merge</code> will contain all of the unique ( in terms of state
     * dependencies ) subject objects which match any matching portions of the
     * vector.
     * @param matchVector the array against which to match this subtree.
     * @param subject the subject of the message ( necessary to match post
     *      matching segments )
     * @param depth the current component in the subject and vector to match
     * @param results merge object to recieve the matching subject objects
     */
    public void matchChildren(int[] matchVector, String subject, int depth,
                              SearchResults results)
    {
        // Stays true only if no deeper branch was followed: no '#' with children, no '*' and no
        // exact child. In that case this node's values are delivered below as a partial match.
        boolean transferAllValues = true;
        
        // Prefix matches are reported at every level visited, before it is known whether the whole
        // subject matches.
        collectPrefixMatches(results);
        
        // All segments are consumed, so this node is a complete match: locals are delivered and
        // globals are told of a full match.
        if ( depth == matchVector.length )
        {
            // we are done, return
            collectValues(results, true);
            return;
        }

        if ( wildChild != null )
        {                    
            // A childless '#' absorbs all remaining segments, so its values match outright.
            if ( !wildChild.hasChildren() )
            {                        
                wildChild.collectPrefixMatches(results);
                wildChild.collectValues(results, true);
            }
            else
            {
                //search for any children of wildChild
                transferAllValues = false;
                // Its children are tried at later positions by matchWildChildren.
                wildChild.matchWildChildren(matchVector, subject, depth,
                                            results);
            }
        }
        
        if ( limitWildChild != null )
        {
            // recurse on the child at the next depth
            transferAllValues = false;
            // '*' stands for exactly one segment of any value, so it is followed without checking
            // matchVector[depth].
            limitWildChild.matchChildren(matchVector, subject, depth+1, results);
        }
        
        // Binary search the tree for a match
        int left = 0;
        // Binary search over children, which insertChild keeps in ascending segmentCode order. The
        // midpoint form avoids int overflow of left + right.
        int right = children.size();
        int curMid = 0;
        SubjectLevel curChild = null;        
        while( left < right  )
        {
            curMid = ((right - left)/2) + left;
            curChild = (SubjectLevel)children.elementAt(curMid);
            if ( curChild.segmentCode > matchVector[depth] )
            {
                // time to move the right side marker
                right = curMid;
            }
            else if(curChild.segmentCode < matchVector[depth])
            {
                // time to move the left side marker
                left = curMid + 1;
            }
            else if(curChild.segmentCode == matchVector[depth])
            {
                // check to see if we have a matching key
                
                SubjectLevel matchChild = curChild.findChildAtDepth(subject,
                                                                    depth);
                
                // An equal code is not proof of a match. findChildAtDepth compares the actual
                // segment text against this child and its collision entries, and gives null when
                // none has it.
                if(matchChild != null)
                {
                    transferAllValues = false;
                    matchChild.matchChildren(matchVector, subject, depth+1,
                                             results);
                }
                // At most one child carries a given code, so the search ends at the first equal
                // code.
                break;
            }
        }
         
        // if nothing further matched
        if(transferAllValues) collectValues(results, false);
    }
    
    /**
     * This recursive function contains the search logic for matching any
     * '#' type children properly.  N.B. It is not necessary to match the
     * parent of a '#' type object because the matchChild method will handle
     * it.
     * @param matchVector the array against which to match this subtree.
     * @param subject the subject of the message ( necessary to match post
     *      matching segments )
     * @param depth the current component in the subject and vector to match
     * @param results merge object to recieve the matching subject objects
     */
    private void matchWildChildren(int[] matchVector, String subject, int depth,
                                   SearchResults results)
    {
        // This node is a '#'. Reaching the end means it covered all the remaining segments.
        if(depth == matchVector.length)
        {
            // we are done, return
            collectValues(results, true);
            return;
        }
        // A '#' also matches by covering every remaining segment, so its values are delivered
        // before its children are tried.
        collectValues(results, true);

        if(limitWildChild != null)
            matchFromLevel(matchVector, subject, depth, results, limitWildChild);
        
        // Each child is tried at every later position, which lets '#' cover a varying number of
        // segments.
        for(int i = 0; i < children.size(); i++)
        {
            SubjectLevel curChild = (SubjectLevel)children.elementAt(i);
            matchFromLevel(matchVector, subject, depth, results, curChild);
        }
    }
    
    /**
     * Perform match for a particular level
     * @param matchVector the array against which to match this subtree.
     * @param subject the subject of the message ( necessary to match post
     *      matching segments )
     * @param depth the current component in the subject and vector to match
     * @param results merge object to recieve the matching subject objects
     * @param curChild the current SubjectLevel to test
     */
    private void matchFromLevel( int[] matchVector, String subject, int depth,
                                 SearchResults results, SubjectLevel curChild)
    {
        // Skipping one position makes the '#' cover at least one segment before a child can match.
        // Example: "#.c" matches "x.c" (c at position 1) and "x.y.c" (c at 2), but not "c", which
        // has no later position to try.
        depth++;
        for( int i = depth; i < matchVector.length; i++ )
        {
            // A '*' child passes the code test at every position and matches any segment there.
            if( curChild.wildType == LIMITWILD ||
                 curChild.segmentCode == matchVector[i] )
            {
                
                // A hit continues matching from the position after that segment.
                SubjectLevel matchChild = curChild.wildType == LIMITWILD ? curChild :
                    curChild.findChildAtDepth(subject, i);
                if(matchChild != null)
                    matchChild.matchChildren(matchVector, subject, i+1, results);
            }
        }
    }

    /**
     * gathers all of the objects (taking into account local vs global state-
     * multiplicity ) for this node in the subject tree.
     * @param results merge object to receive the objects.
     * @param transferGlobals whether the local objects are added; also passed
     *      on to each global object's <code>doneMatch</code>
     */
    private void collectValues(SearchResults results, boolean transferGlobals)
    {
        // Locals are delivered only on a full match. Globals are always told, and the flag says
        // whether the match was full or partial.
        if(transferGlobals)
            results.addLocalObjects(localValues);
        
        for(int i = 0; i < globalValues.size(); i++)
            ((ISubjectMatchObject)globalValues.elementAt(i)).doneMatch(results,
                                                                    transferGlobals);
    }
    
    private void collectPrefixMatches(SearchResults results)
    {
        // Every global value at a visited level gets prefixMatch, whether or not the walk goes
        // deeper.
        for(int i = 0; i < globalValues.size(); i++)
            ((ISubjectMatchObject)globalValues.elementAt(i)).prefixMatch(results);
    }
    
    /**
     * Returns the child of this SubjectLevel with the same name.  Uses a binary
     * search through the children vector to find the match.
     * @param segmentCode answer form <code>SubjectUtil.computeSCode</code>
     *      used as the search key.
     * @param segment the segment value to search for
     * @return the child whose name matches this or <code>null</code> if no
     *      child node exists with the same name.  If there is a collision where
     *      two different names hash to the same segmentCode, the entire
     *      collision list will be searched for a match.
     */
    public SubjectLevel findExactChild(int segmentCode, String segment,
                                       int wildType)
    {
        boolean found = false;
        SubjectLevel toRet = null;
        
        // Each wild type has a single slot, so no search is needed and insertIndex is left
        // untouched.
        switch(wildType)
        {
            case WILD:
                toRet = wildChild;
                break;
            case LIMITWILD:
                toRet = limitWildChild;
                break;
            default:
                int left = 0;
                int right = children.size();
                int curMid = 0;
                SubjectLevel curChild = null;
                // insertIndex ends at the child with an equal code, or else where the code belongs
                // in the sorted list. Example: codes [3, 8, 12] with key 9: mid 1 (8 < 9) gives 2,
                // then mid 2 (12 > 9) gives 2, so 9 goes at index 2. An empty list gives 0.
                insertIndex = 0; //used to speed up reinserts
                while(!found && left < right)
                {
                    curMid = ((right - left)/2) + left;
                    curChild = (SubjectLevel)children.elementAt(curMid);
                    if(curChild.segmentCode > segmentCode)
                    {
                        right = curMid;
                        insertIndex = curMid;
                    }
                    else if(curChild.segmentCode < segmentCode)
                    {
                        left = curMid + 1;
                        insertIndex = curMid + 1;
                    }
                    else if(curChild.segmentCode == segmentCode)
                    {
                        insertIndex = curMid;
                        found = true;
                        // When the code matches but no name does, this returns null while
                        // insertIndex still points at that child. insertChild then files the new
                        // node as its collision.
                        toRet = curChild.findChildNamed(segment);
                    }
                }
                break;
        }
        
        return toRet;
    }
    
    /**
     * Tests whether this level has any children.
     * @return <code>true</code> if this node has one or more children node),
     *      <code>false</code> otherwise.
     */
    public boolean hasChildren()
    {return (children.isEmpty() == false ||
            limitWildChild != null ||
            wildChild != null);}
    
    /**
     * Used to indicate that another subject segment hashes to the same
     * <code>segmentCode</code> and that the value isn't equal to this segment.
     * Will add it to the collisions vector (creating it if necessary).
     * @param child the subject segment node in collision with this one
     */
    private void addCollision(SubjectLevel child)
    {
        // The owner link is set even when the names are equal; in that case nothing is added.
        child.collisionOwner = this;
        if(!getSegment().equals(child.getSegment()))
        {
            //we have a collision on a non-trivial structure
            if(collisions == null)
                collisions = new Vector();
            for(int i = 0; i < collisions.size(); i++)
            {
                SubjectLevel cur = (SubjectLevel)collisions.elementAt(i);
                if(cur.getSegment().equals(child.getSegment()))
                {
                    collisions.removeElementAt(i);
                    collisions.insertElementAt(child, i);
                    return;
                }
            }            
            // Both owner and entry are flagged. remove() uses the entry's flag to route removal
            // through collisionOwner.
            collisionFlag = true;
            child.setCollisionFlag(true);
            collisions.addElement(child);
        }
    }
    
    /**
     * Returns the child whose segment equals <code>name</code>.  Called only
     * after a child hash has been matched.
     * @param name the name of the subjest segment to search for
     * @return the subject segment named <code>name</code> if one exists.
     */
    private SubjectLevel findChildNamed(String name)
    {
        int size;
        SubjectLevel curChild;
        // The owner's own name is checked before its collision entries.
        if(getSegment().equals(name))
            return this;
        else if(collisions != null)
        {
            size = collisions.size();
            for(int i = 0; i < size; i++)
            {
                curChild = (SubjectLevel)collisions.elementAt(i);
                if(curChild.getSegment().equals(name))
                    return curChild;
            }
            return null;
        }
        else
            return null;
    }
    
    /**
     * Convenience function which finds the segment delimiting the area we need
     * to hash at depth "depth" and then returns the resulting SubjectLevel.
     * @param subject the subject of the message ( necessary to match post
     *      matching segments )
     * @param depth the current component in the subject and vector to match
     * @return the matched SubjectLevel if exists, null otherwise.
     */
    private SubjectLevel findChildAtDepth(String subject, int depth)
    {
        // Walks the '.' separators to the 0-based segment number depth. Example: "a.bc.d" at depth
        // 1 gives "bc". If the subject has fewer segments, the last one is used, so "a.b" at depth
        // 2 gives "b".
        int segBegin = 0;
        int segEnd = -1;
        for(int x=0;x<=depth;x++)
        {
            segBegin = segEnd + 1;
            segEnd = subject.indexOf('.', segBegin);
            if(segEnd == -1)
            {
                segEnd = subject.length();
                break;
            }
        }
        return findChildNamed(subject.substring(segBegin, segEnd));
    }
    
    /**
     * Convenience function
     * @return subject value of this segment
     */
    private String getSegment()
    {
        return segment;
    }
    
    /**
     * Convenience function
     * @return <code>true</code> if this node has one or more collision,
     *      <code>false</code> otherwise.
     */
    private boolean hasCollisions()
    {
        return collisionFlag;
    }
    
    /**
     * Convenience function
     * @param flag flag indicating collision status of this node.
     */
    private void setCollisionFlag(boolean flag)
    {
        collisionFlag = flag;
    }
}
