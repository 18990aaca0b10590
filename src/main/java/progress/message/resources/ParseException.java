/*
 * Checked exception for a failed parse, carrying the offset where parsing stopped; prFormat and
 * prMessageFormat pass 0.
 */
package progress.message.resources;

public class ParseException extends Exception
{

    private int errorOffset;

    public ParseException(String s, int i)
    {
        super(s);
        errorOffset = i;
    }

    public int getErrorOffset()
    {
        return errorOffset;
    }
}
