/*
 * Wraps a java.text.MessageFormat pattern for a translatable message, together with sample
 * arguments, a description, a maximum length, an error number string and a translatable flag.
 * ProgressResources hands out either the MessageFormat or its pattern text. The other fields are
 * metadata set by the constructor or the setters.
 */
package progress.message.resources;

import java.text.MessageFormat;

public class TranslatableFormat
{

    MessageFormat messageFormat;
    Object sampleArgs[];
    String description;
    double maxLength;
    String errNumber;
    boolean translatable;

    public TranslatableFormat(String s, Object aobj[], String s1, double d, String s2, boolean flag)
    {
        // A bad pattern makes MessageFormat throw IllegalArgumentException. Description and error
        // number are copied with new String, so neither may be null here, while the setters accept
        // null.
        messageFormat = new MessageFormat(s);
        sampleArgs = aobj;
        description = new String(s1);
        maxLength = d;
        errNumber = new String(s2);
        translatable = flag;
    }

    public MessageFormat getMessageFormat()
    {
        return messageFormat;
    }

    public String getString()
    {
        // MessageFormat regenerates this text, so its quoting may differ from the constructor's
        // input, though it yields the same format.
        return messageFormat.toPattern();
    }

    public Object[] getSampleArgs()
    {
        return sampleArgs;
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

    public void setMessageFormat(String s)
    {
        messageFormat = new MessageFormat(s);
    }

    public void setSampleArgs(Object aobj[])
    {
        // Stored by reference, so later changes to the caller's array show through getSampleArgs.
        sampleArgs = aobj;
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
