package progress.message.zclient;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.util.ArrayUtil;
import progress.message.util.LongHashTable;

/**
 * Static helpers for subject match vectors, segment hash codes and topic group names.
 * subStringCache is shared static state, used under the class lock by computeIntersectSubject.
 */
public class SubjectUtil {
    public static final boolean DEBUG_CRACK_ADDR = false;

    private static LongHashTable reserveCache;


    private static LongHashTable subStringCache;

    private static final int MAX_SEGMENT_LEN = 512;
    /**
     * Powers of 37 for the segment hash; the int multiply wraps on overflow, which is harmless
     * because only the low 16 bits of each sum are kept.
     */
    private static final int[] powers = new int[MAX_SEGMENT_LEN];

    static {
        int currentPower = 1;
        for(int i = 0; i < MAX_SEGMENT_LEN; i++) {
            powers[i] = currentPower;
            currentPower *= 37;
        }

        subStringCache = new LongHashTable();
    }

    private static final char[] SPECIAL_CHARS = new char[] { '$', '\\', '.', '*', '#', '[', ']' };

    public static final int MAX_GROUP_LEN = 64;

    public static final String TOPIC_GROUP_OPEN_PREFIX = "[[";
    public static final String TOPIC_GROUP_CLOSE_PREFIX = "]]";

    public static final int TOPIC_GROUP_INVALID_ROUTING_COMBINATION = -1;
    public static final int TOPIC_GROUP_NAME_TOO_LONG = -3;
    public static final int TOPIC_GROUP_INVALID_CHARS = -4;
    public static final int TOPIC_GROUP_INVALID_NAME = -9999;

    private SubjectUtil() {}

    /**
     * Computes an integer array to indicate order of wildcards and fragments
     * of the subject branch so we can find the compatibility of subscribers
     * quickly on the client.
     *
     * @param isSubscription true if the subject is in the subscription context.
     */

    public static int[] computeMatchVector(String subjectName, boolean isSubscription) {
        return buildMatchVector(subjectName, isSubscription, false);
    }

    /**
     * Encodes each dot-separated segment as one int: -2 for a lone "*", -1 for a lone "#" (only
     * when isSubscription), else its hash code. An empty name gives an empty vector. The array
     * grows by doubling from 32 slots.
     */
    private static int[] buildMatchVector(String subjectName, boolean isSubscription, boolean populateStrings) {
        int[] vector = new int[32];
        int vectorIndex = 0;

        // Be on the lookout for a trailing period at the end of a subject.
        boolean hasTrailingPeriod = false;

        int startIdx = 0;
        while(startIdx < subjectName.length()) {
            int len;
            int endIdx = subjectName.indexOf('.', startIdx);
            if(endIdx < 0) {
                endIdx = subjectName.length();
                len = endIdx - startIdx;
            } else {
                if(endIdx == subjectName.length() - 1) {
                    hasTrailingPeriod = true;
                }

                len = endIdx - startIdx;
            }

            if(vectorIndex == vector.length) {
                int[] temp = new int[vector.length * 2];
                System.arraycopy(vector, 0, temp, 0, vectorIndex);
                vector = temp;
            }

            // check for a wildcard.  * and # must be the only chars in a fragment.
            if(isSubscription && subjectName.charAt(startIdx) == '*' && len == 1) {
                vector[vectorIndex++] = -2;
            } else {
                if(isSubscription && subjectName.charAt(startIdx) == '#' && len == 1) {
                    vector[vectorIndex++] = -1;
                } else {
                    vector[vectorIndex++] = computeHashCode(subjectName, startIdx, len, populateStrings);
                }
            }

            startIdx = endIdx + 1;
        }

        // A trailing period adds an empty last segment, left as 0
        if(hasTrailingPeriod) {
            // The loop stops before the empty segment after a final dot; this slot keeps its
            // default 0, so "a." becomes two entries.
            vectorIndex++;
        }

        // Now compact it to proper size and return it
        int[] temp = new int[vectorIndex];
        System.arraycopy(vector, 0, temp, 0, vectorIndex);
        return temp;
    }

    /**
     * Evaluates if subSubject is is a subset of superSubject
     *
     * @throws EInvalidSubjectSyntax
     */
    public static boolean isSubset(int[] superSubject, int[] subSubject) throws EInvalidSubjectSyntax {

        /*
         * note: superMatch and subMatch are arrays that
         * represent wildcard or segment matches in sequence.
         * This should make it fast and efficient to match
         * two subject names without getting expensive with
         * comparisons of lengths of strings, rules of wildcards
         * and where sub/superscriptions overlap.
         */

        // Actual vector match
        if(matchRecursive(subSubject, superSubject, 0, 0)) {
            // A direct match needs no rewrite; the retries below only cover a # at one end with
            // nothing but * segments beside it.
            return true;
        }

        if (subSubject.length > 1) {
            /*
             * at least 2 segments in the sub name. could be overlap of superscription and subscription
             */

            /*
             * A leading # followed only by * segments: retry with the # moved to the end.
             */
            if ( subSubject[0] == -1) {
                int i = 1;
                for (; i < subSubject.length; i++) {
                    if(subSubject[i] != -2) {
                        break;
                    }
                }
                if (i == subSubject.length) {
                    int[] cmpSubject = new int[subSubject.length];
                    // For example [#,*,*] is retried as [*,*,#].
                    System.arraycopy(subSubject, 1, cmpSubject, 0, subSubject.length -1);
                    cmpSubject[cmpSubject.length -1] = -1;
                    return matchRecursive(cmpSubject, superSubject, 0,0);
                }

            }

            // A trailing # preceded only by * segments: retry with the # moved to the front.
            if (subSubject[subSubject.length -1] == -1) {
                int i = subSubject.length -2;
                for (; i >=0; i--) {
                    if (subSubject[i] != -2) {
                        break;
                    }
                }
                if (i == -1) {
                    int[] cmpSubject = new int[subSubject.length];
                    // For example [*,*,#] is retried as [#,*,*].
                    System.arraycopy(subSubject, 0, cmpSubject, 1, subSubject.length -1);
                    cmpSubject[0] = -1;
                    return matchRecursive(cmpSubject, superSubject, 0,0);

                }
             }
        }
        return false;
    }

    /**
     * Does recursive index based sub-compare of int array segments.
     *
     * @throws EInvalidSubjectSyntax
     */
    private static boolean matchRecursive(int[] subArr, int[] matchArr, int subIndex, int matchIndex) throws EInvalidSubjectSyntax {
        // subArr is the subscription being tested, read left to right; a # may only be its first
        // or last entry.
        if(matchIndex == matchArr.length) {
            // match is no longer than the sub
            return subIndex == subArr.length;
        }
        if(subIndex == subArr.length) {
            // sub is shorter than the match
            return false;
        }

        if(subArr[subIndex] == -2 && matchArr[matchIndex] != -1) {
            // match is a wildcarded segment, so match with the sub regardless
            // of segment
            // unless its a multi wildcard match
            return matchRecursive(subArr, matchArr, ++subIndex, ++matchIndex);
        }

        if (subArr[subIndex] == -1) {
            /* content after multi wildcard match in superscription is not consumed */
            if (subIndex == subArr.length -1) {
                // A trailing # matches only when at least one segment is left to consume.
                return matchIndex != matchArr.length;
            } else if (subIndex != 0) {
                // A # in the middle of the vector is a syntax error.
                throw new EInvalidSubjectSyntax(prAccessor.getString("STR175"));
            }
            /* we have # in the beginning.we should do backward matching again*/
            return matchWildcardTail(subArr, matchArr);
        }

        if(subArr[subIndex++] == matchArr[matchIndex++]) {
            // segments match, check the next one
            return matchRecursive(subArr, matchArr, subIndex, matchIndex);
        }

        // segments don't match
        return false;
    }


    /**
     * Backward compare for a vector that starts with a multi-segment wildcard.
     */
    private static boolean matchWildcardTail(int[] subArr, int[] matchArr) {
        // Compares from the right. A * in subArr matches any single segment except a #; the loop
        // stops at subArr index 0, the leading #.
        if (subArr.length > matchArr.length) {
            return false;
        }
        int subArrIdx = (subArr.length -1);
        int matchArrIdx = (matchArr.length -1);

        // compare from the end down to the segment after the leading #
        while (subArrIdx > 0 && matchArrIdx >= 0) {
            if (subArr[subArrIdx] != matchArr[matchArrIdx]) {
                if (subArr[subArrIdx] != -2 || matchArr[matchArrIdx] == -1) {
                    return false;
                }
            }

            matchArrIdx--;
            subArrIdx--;
        }
        return (subArrIdx == 0); /* every segment after the leading # must have matched */
    }


    /**
     * method crackDestAddr
     * @return String
     */
    public static String crackDestAddr(byte[] buf, int offset) {
        // Debug form of a serialized vector: a 2-byte count, then 4-byte ints, printed as
        // "[n].[m]".
        StringBuffer sbuf = new StringBuffer();

        int vectorLen = ArrayUtil.readShort(buf, offset);
        int vptr = offset + 2;
        Integer value;

        for(int i =0 ; i < vectorLen; i++) {
            if(i > 0) {
                sbuf.append('.');
            }
            value = ArrayUtil.readInt(buf, vptr);
            sbuf.append("[" + value + "]");
            vptr += 4;
        }
        return sbuf.toString();
    }


    /**
     * Computes a 32-bit code for a subject segment: the low 16 bits hash the
     * characters forwards and the high 16 bits backwards, using powers of 37.
     */
    public static int computeSCode(String pubDest, int start, int len) {
        return computeHashCode(pubDest, start, len, false);
    }

    /**
     * Segments are cut to 511 characters. Example for "ab": forward = 'a' + 'b'*37, backward = 'b'
     * + 'a'*37, each masked to 16 bits. Different segments can share a code.
     */
    private static int computeHashCode(String pubDest, int start, int len, boolean populateStrings) {



        int hash1 = 0;
        int hash2 = 0;
        if(len > MAX_SEGMENT_LEN -1) { len = MAX_SEGMENT_LEN -1; }

        for(int i =start, k = start + len -1, num = len; num > 0; i++ ,k--,num--) {
            char a = pubDest.charAt(i);
            char b = pubDest.charAt(k); // pick from back
            // multiply with powers of 37
            hash1 += a * powers[i -start];
            hash2 += b * powers[len - (k - start +1)];
        }
        hash1 &= 0xFFFF; // forward hash keeps the low 16 bits
        hash2 &= 0xFFFF;

        hash1 |= hash2 << 16; // backward hash goes into the high 16 bits
        if(populateStrings) {
            // The substring is kept so matchVectorToString can turn the code back into text; two
            // segments with one code keep only the last string.
            subStringCache.put(hash1, pubDest.substring(start, start + len));
        }

        return hash1;
    }

    /**
     * returns the match vector that the session uses to compare subject in the bytes
     */
    public static int[] computeMatchVector(String subjectName) {
        return computeMatchVector(subjectName, false);
    }

    /**
     * converts our session varfmt excoded int vector to int array.
     */
    public static int[] convertVarFmtToMatchVector(byte[] vectorBuf, int startIdx) {
        // 2-byte big-endian count, then one 4-byte int per entry, as IntToByte writes them.
        int numEntries = (vectorBuf[startIdx++] & 0xff) << 8 | vectorBuf[startIdx++] & 0xff;
        int[] arr = new int[numEntries];
        for(int i = 0; i < numEntries; i++) {
            arr[i] = ArrayUtil.readInt(vectorBuf, startIdx);
            startIdx += 4;
        }
        return arr;
    }

    /**
     * Check if two arrays are equal.
     */
    public static boolean Equal(int[] a1, int[] a2) {
        if(a1.length == a2.length) {
            for(int i = a1.length; i-- > 0; ) {
                if(a1[i] != a2[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Convert int array into 4 byte array.
     */
    public static byte[] IntToByte(int[] intArr) {
        // Layout: a 2-byte count, then 4 bytes per entry. The count is cast to short, so only
        // lengths up to 32767 come out as written.
        byte[] byteArr = new byte[intArr.length * 4 + 2];
        ArrayUtil.writeShort(byteArr, 0, (short)intArr.length);
        for(int i = 0; i < intArr.length; i++) {
            ArrayUtil.writeInt(byteArr, ((i * 4) + 2), intArr[i]);
        }
        return byteArr;
    }

    /**
     * @return result of merging of input subjects, or null if they cannot be merged
     */
    public static synchronized String computeIntersectSubject(String primarySubject, String topicSubject) {

        // Both vectors keep their wildcards and cache segment strings so the merged vector can be
        // turned back into text.
        boolean populateStrings = true;

        boolean preserveWildcards = true;
        int[] matchVectorPrimary = buildMatchVector(primarySubject, preserveWildcards, populateStrings);
        int[] matchVectorTopic = buildMatchVector(topicSubject, preserveWildcards, populateStrings);

        int[] finalVector = null;

        if(matchVectorPrimary.length == matchVectorTopic.length) {
            finalVector = mergeMatchVectors(matchVectorPrimary,matchVectorTopic);
        } else if(matchVectorPrimary.length < matchVectorTopic.length) {
            // multifrag wildcards at start/end of primary subject
            if(matchVectorPrimary[0] == -1 || matchVectorPrimary[matchVectorPrimary.length -1] == -1) {
                finalVector = mergeMatchVectors(expandMatchVector(matchVectorPrimary,matchVectorTopic.length),
                                                matchVectorTopic);
            }
        } else if(matchVectorTopic.length < matchVectorPrimary.length) {
            if(matchVectorTopic[0] == -1 || matchVectorTopic[matchVectorTopic.length -1] == -1) {
                finalVector = mergeMatchVectors(expandMatchVector(matchVectorTopic,matchVectorPrimary.length),
                                                matchVectorPrimary);
            }
        }

        String resultSubject = (finalVector == null) ? null : matchVectorToString(finalVector);
        // The cache is static; this method is synchronized so no other call uses it meanwhile.
        subStringCache.clear(); // the cached segment strings are no longer needed
        return resultSubject;
    }

    /**
     * Per position, equal entries are kept, and a # or * gives way to the other side; two
     * different literals cannot merge, giving null.
     */
    private static int[] mergeMatchVectors(int[] matchPrimary, int[] matchTopic) {
        // vectors of different lengths cannot be merged
        if(matchTopic.length != matchPrimary.length) {
            return null;
        }

        int[] result = new int[matchPrimary.length]; // len always ==> primary == topic length

        for(int i = 0; i < result.length; i++) {
            if(matchPrimary[i] == matchTopic[i]) {
                result[i] = matchPrimary[i];
            } else if(matchPrimary[i] == -1) {
                result[i] = matchTopic[i];
            } else if(matchTopic[i] == -1) {
                result[i] = matchPrimary[i];
            } else if(matchPrimary[i] == -2) {
                result[i] = matchTopic[i];
            } else if(matchTopic[i] == -2) {
                result[i] = matchPrimary[i];
            } else {
                return null;
            }
        }

        return result;
    }

    private static int[] expandMatchVector(int[] matchVector, int expandedSize) {
        if(expandedSize <= matchVector.length) {
            return matchVector;
        }
        int[] result = new int[expandedSize];
        // A leading # is repeated to fill the front. Example: [#,a] expanded to 4 gives [#,#,#,a].
        if(matchVector[0] == -1) {
            // pad wildcards at start and shift

            for(int i = result.length - 1, k = matchVector.length -1; i > 0 && k >= 0; i--, k--) {
                result[i] = matchVector[k];
            }
            // pad the remainder to start
            for(int i = 0, padlen = expandedSize - matchVector.length; i < padlen; i++) {
                result[i] = -1;
            }
            return result;
        } else if(matchVector[matchVector.length - 1] == -1) {
            // copy till end - and pad wildcards to end
            int i =0;
            for(; i < matchVector.length; i++) {
                result[i] = matchVector[i];
            }
            // A trailing # is repeated to fill the end: [a,#] to 3 gives [a,#,#].
            for(i= matchVector.length; i < expandedSize; i++) {
                result[i] = -1;
            }
            return result;
        }
        return matchVector;
    }

    private static String matchVectorToString(int[] fragments) {
        StringBuffer sb = new StringBuffer();
        for(int i =0; i < fragments.length; i++) {
            if(i > 0) {
                sb.append('.');
            }
            if(fragments[i] == -1) {
                sb.append("#");
            } else if(fragments[i] == -2) {
                sb.append("*");
            } else {
                sb.append((String)subStringCache.get(fragments[i]));
            }
        }
        return sb.toString();
    }

    /**
     * String interface into isSubset(int[],int[]) which also gives potential for caching computed match vectors
     * that can be directly given to the first variant.
     *
     * @throws EInvalidSubjectSyntax
     */
    public static boolean isSubset(String superstr, String subStr) throws EInvalidSubjectSyntax {
        return isSubset(computeMatchVector(superstr, true), computeMatchVector(subStr, true));
    }

    /**
     * Validate the group name if the subject refers to an alias topic name.
     * This method also checks if the topic name combines more than one level
     * in the routing hierarchy, and the combination is invalid.
     *
     * @return the error code, if there is an error. Otherwise, 0.
     */
    public static int validateGroupName(String subject) {
        int retval = 0;
        int gidx = -1;

        if(subject.startsWith(TOPIC_GROUP_OPEN_PREFIX)) {
            gidx = subject.lastIndexOf(TOPIC_GROUP_CLOSE_PREFIX);
            if(gidx > 2 && gidx + 2 != subject.length()) {
                // Encountered an invalid combination in the routing hierarchy
                if(subject.lastIndexOf("::") != -1) {
                    retval = TOPIC_GROUP_INVALID_ROUTING_COMBINATION;
                } else {
                    // Examine the group name
                    String groupName = subject.substring(TOPIC_GROUP_OPEN_PREFIX.length(), gidx);

                    // Check if group name too long
                    if(groupName.length() > MAX_GROUP_LEN) {
                        retval = TOPIC_GROUP_NAME_TOO_LONG;
                    }

                    // Check if the group name contains special charcters
                    if(retval == 0) {
                        for(int i = 0; i < SPECIAL_CHARS.length; i++) {
                            if(groupName.indexOf(SPECIAL_CHARS[i]) != -1) {
                                retval = TOPIC_GROUP_INVALID_CHARS;
                                break;
                            }
                        }
                    }
                }
            } else {
                retval = TOPIC_GROUP_INVALID_NAME;
            }
        }

        return retval;
    }

    public static String getSubjectGroup(String subjectName) {
        String retval = subjectName;

        int idx = retval.indexOf(TOPIC_GROUP_CLOSE_PREFIX);
        if(retval.startsWith(TOPIC_GROUP_OPEN_PREFIX) && idx > 0) {
            return retval.substring(TOPIC_GROUP_OPEN_PREFIX.length(), idx);
        } else {
            return null;
        }
    }

    public static String getSubjectTopic(String subjectName) {
        String retval = subjectName;

        int idx = retval.indexOf(TOPIC_GROUP_CLOSE_PREFIX);
        // Removes the "[[group]]" prefix using the first "]]", whereas validateGroupName uses the
        // last one.
        if(idx > 0) {
            if(retval.startsWith(TOPIC_GROUP_OPEN_PREFIX)) {
                retval = retval.substring(idx+2);
            }
        }

        return retval;
    }

    public static void main(String args[]) {
        new SubjectUtil();
    }

}
