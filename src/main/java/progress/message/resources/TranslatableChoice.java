/*
 * Holds a java.text.ChoiceFormat for a translatable resource, with a description and a
 * translatable flag; ProgressResources reads it either as the ChoiceFormat or as its pattern text.
 */
package progress.message.resources;

import java.text.ChoiceFormat;

public class TranslatableChoice
{

    ChoiceFormat choiceFormat;
    String description;
    boolean translatable;

    public TranslatableChoice(double ad[], String as[], String s, boolean flag)
    {
        // A null description throws NullPointerException here, though setDescription stores null.
        description = new String(s);
        translatable = flag;
        // ChoiceFormat needs as many formats as limits, with the limits in ascending order.
        choiceFormat = new ChoiceFormat(ad, as);
    }

    public ChoiceFormat getChoice()
    {
        return choiceFormat;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean getTranslatable()
    {
        return translatable;
    }

    public void setChoiceFormat(double ad[], String as[])
    {
        choiceFormat = new ChoiceFormat(ad, as);
    }

    public void setDescription(String s)
    {
        description = s;
    }

    public void setTranslatable(boolean flag)
    {
        translatable = flag;
    }
}
