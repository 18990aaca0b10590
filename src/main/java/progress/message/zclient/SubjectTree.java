/*
 * Keeps a tree of subject nodes under one root, where each segment of a subject name, split on
 * SessionConfig.defaultDOT, is one level. Adding walks the name from the root segment by segment,
 * reusing a child found by getChild or creating a new Subject under the parent, and returns the
 * node for the last segment. Lookups walk the same way without creating nodes. Public accessors
 * synchronize on the tree, so the recursive helpers run under that lock.
 */
package progress.message.zclient;

import progress.message.client.ENotImplemented;

public class SubjectTree {
    private Subject root;

    SubjectTree() {
        // Loads the session configuration only when it has not been loaded yet.
        if( !SessionConfig.CONFIGURED) {
            SessionConfig.sessionLoadConfig();
        }

        root = new Subject();
    }

    public synchronized Subject getRoot() {
        return root;
    }

    public synchronized Subject addSubjectName(String subjectName) {
        return addSubjectRecursive(subjectName, root, 0);
    }

    public synchronized Subject getSubjectNode(String subjectName) {
        return findSubjectRecursive(subjectName, root, 0, false);
    }

    public synchronized Subject getExactSubjectNode(String subjectName) {
        return findSubjectRecursive(subjectName, root, 0, true);
    }

    public static void unserialize(Connection connection, Message message) {
        throw new ENotImplemented("SubjectTree.unserialize()");
    }

    public Message serialize() {
        throw new ENotImplemented("SubjectTree.serialize");
    }

    /**
     * Each call handles one segment and recurses from just past the separator. A trailing
     * separator, as in "a" followed by the separator, yields a final empty segment on the next
     * call, which is then looked up or created as a child.
     */
    private Subject addSubjectRecursive(String subjectName, Subject parent, int startIndex) {
        Subject retval = null;
        try {
            boolean lastSegment;
            int periodIndex = subjectName.indexOf(SessionConfig.defaultDOT, startIndex);

            // With no separator left, the segment runs to the end of the name and the recursion
            // stops after it.
            if(periodIndex < 0) {
                lastSegment = true;
                periodIndex = subjectName.length();
            } else {
                lastSegment = false;
            }

            String segmentName = subjectName.substring(startIndex, periodIndex);

            retval = parent.getChild(segmentName);
            if(retval == null) {
                retval = new Subject(segmentName, parent);
            }

            if( !lastSegment) {
                retval = addSubjectRecursive(subjectName, retval, periodIndex + 1);
            }
        } catch(Exception e) {
        }

        return retval;
    }

    /**
     * In non-exact mode a missing segment returns the deepest node already matched. With a dot
     * separator and only a.b in the tree, "a.b.c" returns node b and "x" returns the root. Exact
     * mode returns null in both cases.
     */
    private Subject findSubjectRecursive(String subjectName, Subject parent, int startIndex, boolean exact) {
        Subject retval = null;
        Subject node = null;
        try {
            boolean lastSegment;
            int periodIndex = subjectName.indexOf(SessionConfig.defaultDOT, startIndex);

            if(periodIndex < 0) {
                lastSegment = true;
                periodIndex = subjectName.length();
            } else {
                lastSegment = false;
            }

            node = parent.getChild(subjectName.substring(startIndex, periodIndex));
            if(node == null) {
                if(exact) {
                    return null;
                }
                return parent;
            }

            if( !lastSegment) {
                retval = findSubjectRecursive(subjectName, node, periodIndex + 1, exact);
            } else {
                retval = node;
            }
        } catch(Exception e) {
        }

        return retval;
    }
}
