/*
 * Base resource bundle whose entries are wrapper objects (TranslatableString, TranslatableFormat,
 * TranslatableChoice or TranslatableObject) rather than raw values. Subclasses supply the
 * key/value table that ListResourceBundle requires. The two lookup methods fetch an entry by key,
 * unwrap it by its exact class name, and return either its text form or a ready-to-use object. A
 * CannotCreateResourceException is printed to standard output and turned into a null result
 * instead of propagating.
 */
package progress.message.resources;

import java.util.ListResourceBundle;

public abstract class ProgressResources extends ListResourceBundle
{

    double lengthFactor;

    public ProgressResources()
    {
        lengthFactor = 1.0D;
    }

    /**
     * Returns the text form of a resource, or prints the message and returns null when it cannot
     * be built. A choice reads as its pattern. Types are matched by exact class name, so a subclass
     * falls through to the TranslatableObject cast, and any other type raises ClassCastException
     * there.
     */
    public String getTranString(String s)
    {
        Object obj = null;
        try
        {
            obj = getObject(s);
        }
        catch(CannotCreateResourceException cannotcreateresourceexception)
        {
            System.out.println(cannotcreateresourceexception.getMessage());
            return null;
        }
        String s1 = obj.getClass().getName();
        if(s1.equals("progress.message.resources.TranslatableString"))
            return ((TranslatableString)obj).getString();
        if(s1.equals("progress.message.resources.TranslatableFormat"))
            return ((TranslatableFormat)obj).getString();
        if(s1.equals("progress.message.resources.TranslatableChoice"))
            return ((TranslatableChoice)obj).getChoice().toPattern();
        try
        {
            return ((TranslatableObject)obj).getString();
        }
        catch(CannotCreateResourceException cannotcreateresourceexception1)
        {
            System.out.println(cannotcreateresourceexception1.getMessage());
            return null;
        }
    }

    /**
     * Unlike getTranString, returns what a caller can use directly: the string itself, the
     * MessageFormat or ChoiceFormat for formatting, or the object a TranslatableObject entry
     * builds. Failures print the message and return null.
     */
    public Object getTranObject(String s)
    {
        Object obj = null;
        try
        {
            obj = getObject(s);
        }
        catch(CannotCreateResourceException cannotcreateresourceexception)
        {
            System.out.println(cannotcreateresourceexception.getMessage());
            return null;
        }
        String s1 = obj.getClass().getName();
        if(s1.equals("progress.message.resources.TranslatableString"))
            return ((TranslatableString)obj).getString();
        if(s1.equals("progress.message.resources.TranslatableFormat"))
            return ((TranslatableFormat)obj).getMessageFormat();
        if(s1.equals("progress.message.resources.TranslatableChoice"))
            return ((TranslatableChoice)obj).getChoice();
        try
        {
            // Builds the object by reflection unless the entry holds a ready-made instance, so
            // each call may return a new object.
            return ((TranslatableObject)obj).getObject();
        }
        catch(CannotCreateResourceException cannotcreateresourceexception1)
        {
            System.out.println(cannotcreateresourceexception1.getMessage());
            return null;
        }
    }
}
