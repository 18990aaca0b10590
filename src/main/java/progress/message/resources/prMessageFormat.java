package progress.message.resources;

import java.text.MessageFormat;

public class prMessageFormat extends prFormat
{

    /**
     * Literal text with every placeholder removed and quote escapes resolved.
     */
    private String pattern;
    /**
     * argOffsets[j] is where the j-th placeholder stood in pattern and argNumbers[j] is its
     * argument number; only entries 0 to lastArgIndex count. Example: "Queue {0} has {1} msgs"
     * gives pattern "Queue  has  msgs", offsets {6, 11}, numbers {0, 1} and lastArgIndex 1.
     */
    private int argOffsets[];
    private int argNumbers[];
    /**
     * Stays -1 when the pattern has no placeholders.
     */
    private int lastArgIndex;

    public prMessageFormat(String s)
    {
        pattern = "";
        argOffsets = new int[10];
        argNumbers = new int[10];
        lastArgIndex = -1;
        applyPattern(s);
    }

    public void applyPattern(String s)
    {
        // The buffers hold, in order, the literal text and the current placeholder's number,
        // format type and style.
        StringBuffer astringbuffer[] = new StringBuffer[4];
        for(int i = 0; i < astringbuffer.length; i++)
            astringbuffer[i] = new StringBuffer();

        // i counts finished placeholders, k picks the buffer receiving characters, i1 is the depth
        // of nested braces inside a placeholder, and flag is true while inside single quotes.
        int i = 0;
        int k = 0;
        int i1 = 0;
        lastArgIndex = -1;
        boolean flag = false;
        for(int l = 0; l < s.length(); l++)
        {
            char c = s.charAt(l);
            if(k == 0)
            {
                // Outside a placeholder, a doubled quote yields one literal quote and a single
                // quote toggles quoting, so a quoted '{' stays literal text.
                if(c == '\'')
                    if(l + 1 < s.length() && s.charAt(l + 1) == '\'')
                    {
                        astringbuffer[k].append(c);
                        l++;
                    } else
                    {
                        flag = !flag;
                    }
                else
                if(c == '{' && !flag)
                    k = 1;
                else
                    astringbuffer[k].append(c);
            } else
            if(flag)
            {
                // Inside a placeholder, quoted text is copied with its quotes up to the closing
                // quote.
                astringbuffer[k].append(c);
                if(c == '\'')
                    flag = false;
            } else
            {
                switch(c)
                {
                case 39: // '\''
                    flag = true;
                    astringbuffer[k].append(c);
                    break;

                // Nested braces are counted so that only the matching closing brace ends the
                // placeholder.
                case 123: // '{'
                    i1++;
                    astringbuffer[k].append(c);
                    break;

                case 125: // '}'
                    if(i1 == 0)
                    {
                        k = 0;
                        // The placeholder's offset is the length of the literal text collected so
                        // far; text after it keeps going into the same buffer.
                        finishArgument(l, i, astringbuffer);
                        i++;
                    } else
                    {
                        i1--;
                        astringbuffer[k].append(c);
                    }
                    break;

                // Commas move from number to type to style; further commas stay in the style.
                case 44: // ','
                    if(k < 3)
                        k++;
                    else
                        astringbuffer[k].append(c);
                    break;

                default:
                    astringbuffer[k].append(c);
                    break;
                }
            }
        }

        // Only the literal buffer is kept, so a placeholder still open at the end of the pattern
        // is dropped.
        pattern = astringbuffer[0].toString();
    }

    /**
     * Rebuilds pattern text: literal '{' and quotes are escaped and each placeholder is written as
     * just its number, so "Queue  has  msgs" with offsets {6, 11} becomes "Queue {0} has {1}
     * msgs"; no type or style is written back.
     */
    public String toPattern()
    {
        int i = 0;
        StringBuffer stringbuffer = new StringBuffer();
        for(int j = 0; j <= lastArgIndex; j++)
        {
            appendQuotedPattern(pattern, i, argOffsets[j], stringbuffer);
            i = argOffsets[j];
            stringbuffer.append('{');
            stringbuffer.append(argNumbers[j]);
            stringbuffer.append('}');
        }

        appendQuotedPattern(pattern, i, pattern.length(), stringbuffer);
        return stringbuffer.toString();
    }

    public final StringBuffer format(Object aobj[], StringBuffer stringbuffer, prFieldPosition prfieldposition)
    {
        return formatInternal(aobj, stringbuffer, prfieldposition, 0);
    }

    /**
     * Uses the JDK MessageFormat rather than this class, so its format types apply; if the pattern
     * or arguments make it throw, the pattern is returned unformatted.
     */
    public static String format(String s, Object aobj[])
    {
        try
        {
            MessageFormat messageformat = new MessageFormat(s);
            return messageformat.format(aobj);
        }
        catch(Exception _ex)
        {
            return s;
        }
    }

    /**
     * obj must be an Object array; anything else fails the cast.
     */
    public final StringBuffer format(Object obj, StringBuffer stringbuffer, prFieldPosition prfieldposition)
    {
        return formatInternal((Object[])obj, stringbuffer, prfieldposition, 0);
    }

    /**
     * Matches literal text and takes each argument as the text up to the first occurrence of the
     * literal that follows its placeholder. With pattern "Queue  has  msgs" and input "Queue Q1
     * has 5 msgs", " has " is found at 8, giving Q1, " msgs" is found at 14, giving 5, and the
     * index ends at 19. On a mismatch it returns null and leaves the index unchanged.
     */
    public Object[] parse(String s, prParsePosition prparseposition)
    {
        int k = prparseposition.index;
        // Indexed by argument number, not placeholder order; numbers not used stay null.
        Object aobj[] = new Object[10];
        int i = 0;
        prParsePosition prparseposition1 = new prParsePosition(0);
        for(int j = 0; j <= lastArgIndex; j++)
        {
            int l = argOffsets[j] - i;
            if(l != 0 && !pattern.regionMatches(i, s, k, l))
                return null;
            k += l;
            i += l;
            // If the next placeholder or the end of the pattern comes right after this one, the
            // following literal is empty, indexOf returns k and the argument is the empty string.
            int i1 = j == lastArgIndex ? pattern.length() : argOffsets[j + 1];
            String s1 = pattern.substring(i, i1);
            int j1 = s.indexOf(s1, k);
            if(j1 < 0)
                return null;
            aobj[argNumbers[j]] = s.substring(k, j1);
            // k stays at the start of the found literal, so the next round or the final check
            // matches it again.
            k = j1;
        }

        int k1 = pattern.length() - i;
        if(k1 != 0 && !pattern.regionMatches(i, s, k, k1))
            return null;
        // Ends just past the last literal; any input after it is not examined.
        prparseposition.index = k + k1;
        return aobj;
    }

    public Object[] parse(String s)
        throws ParseException
    {
        prParsePosition prparseposition = new prParsePosition(0);
        Object aobj[] = parse(s, prparseposition);
        if(prparseposition.index == 0)
            throw new ParseException("prMessageFormat parse error!", 0);
        else
            return aobj;
    }

    public Object parseObject(String s, prParsePosition prparseposition)
    {
        return parse(s, prparseposition);
    }

    public Object clone()
    {
        // super.clone copies fields one by one; the arrays are then duplicated so that a change to
        // one copy's layout cannot alter the other's.
        prMessageFormat prmessageformat = (prMessageFormat)super.clone();
        prmessageformat.argOffsets = new int[argOffsets.length];
        for(int i = 0; i < argOffsets.length; i++)
            prmessageformat.argOffsets[i] = argOffsets[i];

        prmessageformat.argNumbers = new int[argNumbers.length];
        for(int j = 0; j < argNumbers.length; j++)
            prmessageformat.argNumbers[j] = argNumbers[j];

        return prmessageformat;
    }

    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;
        prMessageFormat prmessageformat = (prMessageFormat)obj;
        // Compares all slots of both arrays, including those past lastArgIndex.
        return lastArgIndex == prmessageformat.lastArgIndex && pattern.equals(prmessageformat.pattern) && ArrayEquality.intArrayEquals(argOffsets, prmessageformat.argOffsets) && ArrayEquality.intArrayEquals(argNumbers, prmessageformat.argNumbers);
    }

    public int hashCode()
    {
        // The pattern alone is enough, since equal objects have equal patterns.
        return pattern.hashCode();
    }

    /**
     * Appends each literal segment and then the argument for its placeholder; "Queue  has  msgs"
     * with {"Q1", "5"} yields "Queue Q1 has 5 msgs". An argument number at or past the array
     * length raises IllegalArgumentException, and so does a non-String argument after its type is
     * printed.
     */
    private StringBuffer formatInternal(Object aobj[], StringBuffer stringbuffer, prFieldPosition prfieldposition, int i)
    {
        int l = 0;
        for(int j = 0; j <= lastArgIndex; j++)
        {
            stringbuffer.append(pattern.substring(l, argOffsets[j]));
            l = argOffsets[j];
            int k = argNumbers[j];
            if(k >= aobj.length)
                throw new IllegalArgumentException("Argument # > Arg length");
            try
            {
                // A null argument fails on getClass with NullPointerException, which the catch
                // below swallows, so its placeholder adds no text.
                Object obj = aobj[k];
                boolean flag = false;
                String s;
                if(obj instanceof String)
                {
                    s = (String)obj;
                } else
                {
                    System.out.println((new StringBuffer()).append("Unknown object of type:").append(obj.getClass().getName()).toString());
                    throw new IllegalArgumentException("Unknown argument");
                }
                if(flag && s.indexOf('{') >= 0)
                {
                    prMessageFormat prmessageformat = new prMessageFormat(s);
                    prmessageformat.formatInternal(aobj, stringbuffer, prfieldposition, i);
                } else
                {
                    stringbuffer.append(s);
                }
            }
            catch(NullPointerException _ex) { }
        }

        stringbuffer.append(pattern.substring(l, pattern.length()));
        return stringbuffer;
    }

    /**
     * Accepts only an argument number from 0 to 9 with no spaces. A missing, padded or
     * out-of-range number, or an eleventh placeholder that overflows the ten-slot arrays, becomes
     * IllegalArgumentException.
     */
    private void finishArgument(int i, int j, StringBuffer astringbuffer[])
    {
        try
        {
            int k = Integer.parseInt(astringbuffer[1].toString());
            if(k < 0 || k > 9)
                throw new NumberFormatException();
            lastArgIndex = j;
            argOffsets[j] = astringbuffer[0].length();
            argNumbers[j] = k;
        }
        catch(Exception _ex)
        {
            throw new IllegalArgumentException("argument number too large at ");
        }
        // Type and style are cleared without being used, so "{0,number}" behaves as "{0}".
        astringbuffer[1].setLength(0);
        astringbuffer[2].setLength(0);
        astringbuffer[3].setLength(0);
    }

    private static final int indexOfIgnoreCase(String s, String as[])
    {
        String s1 = s.trim().toLowerCase();
        for(int i = 0; i < as.length; i++)
            if(s1.equals(as[i]))
                return i;

        return -1;
    }

    /**
     * Escapes s from i up to j so the text reads back as literal: '{' is written inside quotes, a
     * single quote is doubled and '}' is copied unchanged.
     */
    private static final void appendQuotedPattern(String s, int i, int j, StringBuffer stringbuffer)
    {
        for(int k = i; k < j; k++)
        {
            char c = s.charAt(k);
            if(c == '{')
                stringbuffer.append("'{'");
            else
            if(c == '\'')
                stringbuffer.append("''");
            else
                stringbuffer.append(c);
        }

    }
}
