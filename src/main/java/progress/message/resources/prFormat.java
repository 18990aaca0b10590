/*
 * Abstract base for the package's formatters: subclasses format into a buffer and parse from a
 * position, and this class adds string-only convenience forms and a field-by-field clone.
 */
package progress.message.resources;

public abstract class prFormat
    implements Cloneable
{

    public prFormat()
    {
    }

    public final String format(Object obj)
    {
        return format(obj, new StringBuffer(), new prFieldPosition(0)).toString();
    }

    public abstract StringBuffer format(Object obj, StringBuffer stringbuffer, prFieldPosition prfieldposition);

    public abstract Object parseObject(String s, prParsePosition prparseposition);

    public Object parseObject(String s)
        throws ParseException
    {
        prParsePosition prparseposition = new prParsePosition(0);
        Object obj = parseObject(s, prparseposition);
        // A parse that leaves the index at 0 counts as failure, including one that succeeds by
        // matching nothing.
        if(prparseposition.index == 0)
            throw new ParseException("prFormat.parseObject(String) failed", 0);
        else
            return obj;
    }

    public Object clone()
    {
        try
        {
            return (prFormat)super.clone();
        }
        catch(CloneNotSupportedException cloneNotSupportedException)
        {
            // Cannot be reached for subclasses, since this class implements Cloneable.
            return null;
        }
    }
}
