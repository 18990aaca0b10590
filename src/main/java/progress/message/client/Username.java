package progress.message.client;

import progress.message.zclient.Principal;
import progress.message.zclient.SubjectUtil;

/** 
 * Username represents an individual user name. 
 */ 
public class Username implements Principal
{ 
    private String name; 

    /** 
     * @param userName name of the user 
     */ 
    public Username( String userName ) 
    { 
        // A null name is stored as given. hashCode then throws NullPointerException, and so does
        // equals when it is called with this instance as the argument.
        this.name = userName; 
    } 

    /** 
     * Compares the equality of this object with the given object. 
     * @return true if the objects have equal user names
     */ 
    public boolean equals( Object o ) 
    { 
        if ( o instanceof Username ) { 
            if ( ( (Username)o).getName().equals( this.name ) ) 
                return true; 
        } 

        return false; 
    } 

    public String toString() 
    { 
        return this.name; 
    } 

    /** 
     * Return a hash code for this Username 
     */ 
    public final int hashCode( ) 
    { 
        // setName changes this value, so a Username must not be renamed while it is a key in a
        // hash-based collection.
        return SubjectUtil.computeSCode( this.name, 0, this.name.length() ); 
    }

    /**
     * @return the name of the user
     */
    public final String getName()
    {
        return name;
    }

    protected final void setName( String userName )
    {
        this.name = userName;
    }
}
