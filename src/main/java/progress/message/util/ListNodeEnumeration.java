package progress.message.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

//enumerates node values from current up to, but not including, end
class ListNodeEnumeration implements Enumeration
{

    private ListNode current;
    private ListNode end;
    
    /**
     * Enumeration stops at end without returning it; a null next node also ends it.
     */
    ListNodeEnumeration(ListNode current, ListNode end)
    {
	this.end = end;
	this.current = current;
    }

    public boolean hasMoreElements()
    {
	return (current != null);
    }

    public Object nextElement()
    {
	if (current == null) 
	    throw new NoSuchElementException();

	Object obj = current.obj;
	current = current.next();

	//if we made it all the way around, we are done
	//OR if the list is empty, the next element is null, so we are finished
	if (current == end) 
	    current = null;
	    
	return obj;
    }
}
