package progress.message.resources;

/**
 * Equality helpers that compare nested arrays element by element rather than by identity.
 */
final class ArrayEquality
{
    /**
     * Are two Object arrays equal?
     *
     * @param a1 object array to be checked for equality.
     * @param obj object to be compared for equality to a1.
     *
     * @return true if both are null, or obj is an Object array of the same
     *         length whose elements are deeply equal to those of a1.
     */
    static final boolean objectArrayEquals(Object[] a1, Object obj) {
        if (a1 == null) { return obj == null; }
        if (!(obj instanceof Object[])) { return false; }
        Object[] a2 = (Object[])obj;
        // Lengths are checked first, so the range check never reads past either array.
        return ((a1.length == a2.length) &&
                (objectArrayRangeEquals(a1, 0, a2, 0, a1.length) == true));
    }

    /**
     * Are two int arrays equal?
     *
     * @param a1 int array to be checked for equality.
     * @param obj object to be compared for equality to a1.
     *
     * @return true if both are null, or obj is an int array with the same
     *         elements as a1.
     */
    static final boolean intArrayEquals(int[] a1, Object obj) {
        if (a1 == null) { return obj == null; }
        if (!(obj instanceof int[])) { return false; }
        int[] a2 = (int[])obj;
        return ((a1.length == a2.length) &&
                (intArrayRangeEquals(a1, 0, a2, 0, a1.length) == true));
    }

    /**
     * Are two double arrays equal?
     *
     * @param a1 double array to be checked for equality.
     * @param obj object to be compared for equality to a1.
     *
     * @return true if both are null, or obj is a double array with the same
     *         elements as a1.
     */
    static final boolean doubleArrayEquals(double[] a1, Object obj) {
        if (a1 == null) { return obj == null; }
        if (!(obj instanceof double[])) { return false; }
        double[] a2 = (double[])obj;
        return ((a1.length == a2.length) &&
                (doubleArrayRangeEquals(a1, 0, a2, 0, a1.length) == true));
    }

    /**
     * Are two objects deeply equal?
     *
     * @param obj1 first object to be compared for equality.
     * @param obj2 second object to be compared for equality to obj1.
     *
     * @return true if obj1 and obj2 are equal, comparing arrays element by element.
     */
    static final boolean deepEquals(Object obj1, Object obj2) {
        if (obj1 == null) { return obj2 == null; }
        // Only Object, int and double arrays are compared by content. Other array types such as
        // long[] reach equals and compare by identity. An Object array that contains itself
        // recurses without end.
        if (obj1 instanceof Object[])
            return objectArrayEquals((Object[])obj1, obj2);
        if (obj1 instanceof int[]) return intArrayEquals((int[])obj1, obj2);
        if (obj1 instanceof double[])
            return doubleArrayEquals((double[])obj1, obj2);
        return obj1.equals(obj2);
    }

    /**
     * Are two ranges of Object elements deeply equal?
     *
     * @param a the array containing the elements to be compared for equality.
     * @param aFromIndex the beginning index, inclusive, of the specified
     *                   range of <tt>a</tt>.
     * @param b the array to be tested for equality against <tt>a</tt>.
     * @param bFromIndex the beginning index, inclusive, of the specified
     *                   range of <tt>b</tt>.
     * @param length the number of elements to be tested for equality.
     *
     * @return true if every pair of elements in the two ranges is deeply equal.
     */
    static final boolean objectArrayRangeEquals(Object[] a, int aFromIndex,
                                        Object[] b, int bFromIndex, int length)
    {
        // The range in b is walked at a fixed offset. Example: aFromIndex 2 and bFromIndex 5 give
        // offset 3, so a[2] is compared with b[5]. Callers must keep both ranges in bounds.
        int end = aFromIndex + length;
        int offset = bFromIndex-aFromIndex;
        // A length of zero or less compares nothing and returns true.
        for (int i = aFromIndex; i<end; i++) {
            if (deepEquals(a[i], b[i+offset]) == false) return false;
        }
        return true;
    }

    /**
     * Are two ranges of int elements equal?
     *
     * @param a the array containing the elements to be compared for equality.
     * @param aFromIndex the beginning index, inclusive, of the specified
     *                   range of <tt>a</tt>.
     * @param b the array to be tested for equality against <tt>a</tt>.
     * @param bFromIndex the beginning index, inclusive, of the specified
     *                   range of <tt>b</tt>.
     * @param length the number of elements to be tested for equality.
     *
     * @return true if the two ranges hold the same values.
     */
    static final boolean intArrayRangeEquals(int[] a, int aFromIndex,
                                             int[] b, int bFromIndex, int length)
    {
        int end = aFromIndex + length;
        int offset = bFromIndex-aFromIndex;
        for (int i = aFromIndex; i<end; i++) {
            if (a[i] != b[i+offset]) return false;
        }
        return true;
    }

    /**
     * Are two ranges of double elements equal?
     *
     * @param a the array containing the elements to be compared for equality.
     * @param aFromIndex the beginning index, inclusive, of the specified
     *                   range of <tt>a</tt>.
     * @param b the array to be tested for equality against <tt>a</tt>.
     * @param bFromIndex the beginning index, inclusive, of the specified
     *                   range of <tt>b</tt>.
     * @param length the number of elements to be tested for equality.
     *
     * @return true if the two ranges hold the same values.
     */
    static final boolean doubleArrayRangeEquals(double[] a, int aFromIndex,
                                                double[] b, int bFromIndex, int length)
    {
        int end = aFromIndex + length;
        int offset = bFromIndex-aFromIndex;
        for (int i = aFromIndex; i<end; i++) {
            // Primitive comparison: NaN never equals NaN, while 0.0 and -0.0 are equal.
            if (a[i] != b[i+offset]) return false;
        }
        return true;
    }

    /** Null-safe variant of deepEquals. */
    static final boolean nullSafeEquals(Object obj1, Object obj2) {
        // Gives the same result as deepEquals, which already treats null this way.
        if (obj1 == null) { return obj2 == null; }
        return deepEquals(obj1, obj2);
    }

}
