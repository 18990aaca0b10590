/*
 * Holds one translatable text with its description, maximum length, error number string and
 * translatable flag; ProgressResources returns the text itself for entries of this type.
 */
package progress.message.resources;

public class TranslatableString
{

    String string;
    String description;
    double maxLength;
    String errNumber;
    boolean translatable;

    public TranslatableString(String s, String s1, double d, String s2, boolean flag)
    {
        // Copying with new String means none of the three strings may be null here, although the
        // setters store null.
        string = new String(s);
        description = new String(s1);
        maxLength = d;
        errNumber = new String(s2);
        translatable = flag;
    }

    public String getString()
    {
        return string;
    }

    public String getDescription()
    {
        return description;
    }

    public double getMaxLength()
    {
        return maxLength;
    }

    public String getErrNumber()
    {
        return errNumber;
    }

    public boolean getTranslatable()
    {
        return translatable;
    }

    public void setString(String s)
    {
        string = s;
    }

    public void setDescription(String s)
    {
        description = s;
    }

    public void setMaxLength(double d)
    {
        maxLength = d;
    }

    public void setErrNumber(String s)
    {
        errNumber = s;
    }

    public void setTranslatable(boolean flag)
    {
        translatable = flag;
    }
}
