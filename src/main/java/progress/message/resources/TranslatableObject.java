/*
 * Describes a resource that is an arbitrary object, either held ready-made or built by reflection
 * from a class name and constructor arguments. getObject picks the constructor from explicit type
 * names when they are given, otherwise from the runtime classes of the arguments. It wraps every
 * lookup or construction failure in CannotCreateResourceException. getString turns the result into
 * text, using the label for a Checkbox built by class name. A ready-made instance takes precedence
 * over the class name.
 */
package progress.message.resources;

import java.awt.Checkbox;
import java.lang.reflect.Constructor;

public class TranslatableObject
{

    /**
     * Set only by the first constructor; when non-null it is returned as is and nothing is built.
     */
    Object instance;
    String className;
    Object args[];
    String description;
    double maxLength;
    boolean translatable;
    /**
     * Parameter type names, one per entry in args; a name that Class.forName cannot load must be
     * one of the upper-case keywords BOOLEAN, INT, SHORT, LONG, FLOAT, DOUBLE, CHAR, BYTE or VOID,
     * which stand for primitive types.
     */
    String argTypes[];
    /**
     * Per-argument flags, filled only by the six-argument constructor or setTranslatable; the
     * constructors that take a single flag leave this null.
     */
    boolean translatableFlags[];

    public TranslatableObject(Object obj, String s, double d, boolean flag)
    {
        instance = null;
        className = null;
        args = null;
        description = null;
        argTypes = null;
        translatableFlags = null;
        instance = obj;
        description = s;
        maxLength = d;
        translatable = flag;
    }

    public TranslatableObject(String s, Object aobj[], String s1, double d, boolean flag)
    {
        instance = null;
        className = null;
        args = null;
        description = null;
        argTypes = null;
        translatableFlags = null;
        className = new String(s);
        args = aobj;
        description = new String(s1);
        maxLength = d;
        translatable = flag;
    }

    /**
     * This form sets argTypes and the per-argument flags, and leaves the single translatable flag
     * false.
     */
    public TranslatableObject(String s, Object aobj[], String as[], String s1, double d, boolean aflag[])
    {
        instance = null;
        className = null;
        args = null;
        description = null;
        argTypes = null;
        translatableFlags = null;
        className = new String(s);
        args = aobj;
        argTypes = as;
        description = new String(s1);
        maxLength = d;
        translatableFlags = aflag;
    }

    /**
     * Returns the held instance, or else builds a new object on each call without storing it.
     * Example: className java.awt.Checkbox, argTypes {java.lang.String, BOOLEAN} and args {"OK",
     * Boolean.TRUE} resolve to the Checkbox(String, boolean) constructor, and
     * Constructor.newInstance unwraps Boolean.TRUE for the primitive parameter.
     */
    public Object getObject()
        throws CannotCreateResourceException
    {
        Object obj = null;
        Object obj1 = null;
        Class class1 = null;
        Class aclass[] = null;
        if(instance != null)
            return instance;
        try
        {
            class1 = Class.forName(className);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new CannotCreateResourceException((new StringBuffer()).append(className).append(": Invalid class name for Resource").toString());
        }
        if(argTypes != null && argTypes.length > 0)
        {
            aclass = new Class[argTypes.length];
            for(int i = 0; i < argTypes.length; i++)
                try
                {
                    aclass[i] = Class.forName(argTypes[i]);
                }
                catch(ClassNotFoundException _ex)
                {
                    // An unknown name here ends the whole build with
                    // CannotCreateResourceException.
                    if(argTypes[i].equals("BOOLEAN"))
                        aclass[i] = Boolean.TYPE;
                    else
                    if(argTypes[i].equals("INT"))
                        aclass[i] = Integer.TYPE;
                    else
                    if(argTypes[i].equals("SHORT"))
                        aclass[i] = Short.TYPE;
                    else
                    if(argTypes[i].equals("LONG"))
                        aclass[i] = Long.TYPE;
                    else
                    if(argTypes[i].equals("FLOAT"))
                        aclass[i] = Float.TYPE;
                    else
                    if(argTypes[i].equals("DOUBLE"))
                        aclass[i] = Double.TYPE;
                    else
                    if(argTypes[i].equals("CHAR"))
                        aclass[i] = Character.TYPE;
                    else
                    if(argTypes[i].equals("BYTE"))
                        aclass[i] = Byte.TYPE;
                    else
                    if(argTypes[i].equals("VOID"))
                        aclass[i] = Void.TYPE;
                    else
                        throw new CannotCreateResourceException((new StringBuffer()).append(argTypes[i]).append(": Invalid class name for Resource initializer").toString());
                }

        } else
        if(args != null && args.length > 0)
        {
            // Without type names, each argument's runtime class selects the constructor, so every
            // element must be non-null, and an Integer argument matches only an Integer parameter,
            // not int; argTypes with INT is needed to reach an int parameter.
            aclass = new Class[args.length];
            for(int j = 0; j < args.length; j++)
                aclass[j] = args[j].getClass();

        }
        // With neither types nor arguments, aclass stays null, which getConstructor treats as an
        // empty list, so the public no-argument constructor is chosen.
        Constructor constructor = findConstructor(class1, aclass);
        Object obj2 = null;
        try
        {
            if(constructor != null)
                obj2 = constructor.newInstance(args);
            else
                obj2 = class1.newInstance();
        }
        catch(Exception _ex)
        {
            // Any construction failure, including an exception thrown by the constructor or
            // arguments that do not fit, is reported with the class name only.
            throw new CannotCreateResourceException((new StringBuffer()).append(className).append(": Couldn't create instance of this resource").toString());
        }
        return obj2;
    }

    /**
     * Matches only a public constructor whose parameter types equal aclass exactly; there is no
     * widening or subclass matching, and it throws instead of returning null.
     */
    Constructor findConstructor(Class class1, Class aclass[])
        throws CannotCreateResourceException
    {
        Constructor constructor = null;
        try
        {
            constructor = class1.getConstructor(aclass);
        }
        catch(NoSuchMethodException nosuchmethodexception)
        {
            throw new CannotCreateResourceException((new StringBuffer()).append(className).append(": Valid constructor could not be found for this class and its initializers").toString());
        }
        return constructor;
    }

    public String getString()
        throws CannotCreateResourceException
    {
        Object obj = null;
        if(instance == null)
            obj = getObject();
        else
            obj = instance;
        // className is null for a ready-made object, so such a Checkbox falls through to toString
        // instead of returning its label.
        if("java.awt.Checkbox".equals(className))
            return ((Checkbox)obj).getLabel();
        else
            return obj.toString();
    }

    public String getDescription()
    {
        return description;
    }

    public double getMaxLength()
    {
        return maxLength;
    }

    /**
     * Returns the per-argument flags, not the single translatable flag.
     */
    public boolean[] getTranslatable()
    {
        return translatableFlags;
    }

    /**
     * Changes only the recipe; a ready-made instance from the first constructor still takes
     * precedence in getObject and getString.
     */
    public void setObject(String s, Object aobj[])
        throws ClassNotFoundException
    {
        className = s;
        args = aobj;
    }

    public void setDescription(String s)
    {
        description = s;
    }

    public void setMaxLength(double d)
    {
        maxLength = d;
    }

    /**
     * Allocates the array on first use at aflag's length. Later calls copy exactly as many flags
     * as the existing array holds, so aflag must be at least that long and its extra entries are
     * dropped.
     */
    public void setTranslatable(boolean aflag[])
    {
        if(translatableFlags == null)
            translatableFlags = new boolean[aflag.length];
        for(int i = 0; i < translatableFlags.length; i++)
            translatableFlags[i] = aflag[i];

    }
}
