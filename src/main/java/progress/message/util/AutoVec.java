package progress.message.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * acts like a vector but grows to a given size upon assignment of an element
 * beyond the current size, and shrinks when its last filled element is
 * cleared.  it keeps track of the number of non-null entries and of the first
 * empty index.
 */

public class AutoVec
{
  private Vector items                = new Vector();     // backing storage
  private int count                   = 0;                // number of non-null items in array
  private int firstEmptyIndex = -1;  // this is the index of the first null element in the array
  private int lastFilledIndex = -1;

  public synchronized void setElementAt(Object obj,int ix)
  {
    // Setting beyond the end grows the vector with nulls up to ix.
    items.ensureCapacity(ix+1); // ensure that there is room
    if (items.size() < ix+1) {
      items.setSize(ix+1);
    }

    try
    {
      //get the current entry at the index
      Object oldObj = items.elementAt(ix);

      //store the new entry
      items.setElementAt(obj,ix);

      if (obj == null) // if you are removing an item
      {
        if (oldObj != null) // decrement the count if you enter null
        {
          count--;

          // case1 the index you emptied is before than the firstEmpty
          if ((firstEmptyIndex == -1) || (ix < firstEmptyIndex)) {
            firstEmptyIndex = ix;
          }

          // case three the index you emptied is the last filled
          if (ix == lastFilledIndex) {
            int i = ix - 1;
            // The scan stops at index 0 without testing it, so lastFilledIndex can land on 0 even
            // when slot 0 is null.
            while ((i > 0) && (items.elementAt(i) == null)) {i--;}
            lastFilledIndex = i;

            // now truncate the vector
            items.setSize(lastFilledIndex+1);

            // integrity check
            if (firstEmptyIndex >= items.size()) {
              firstEmptyIndex = -1;
            }
          }
        }
      }
      else // if you are inserting a non-null object
      {
        if (oldObj == null) // increment the count if entering an item and oldObj is null
        {
          count++;
          //case 1 : This is the first item in the empty vector
          if ((lastFilledIndex == -1) || (ix > lastFilledIndex)) {
            lastFilledIndex = ix;
          }

          // case 2: the index you inserted is the one you lost
          if (ix == firstEmptyIndex) {
            int i = ix+1;
            int size = items.size();
            // Filling the first empty slot forces a scan forward for the next null; -1 means every
            // slot up to size() is filled.
            while ((i < size) && (items.elementAt(i) != null)) {i++;}

            // case 1 : you got till the end
            if (i == size) {
              firstEmptyIndex = -1;
            } else {
              firstEmptyIndex = i;
            }
          }
        }
      }
    }
    catch (ArrayIndexOutOfBoundsException aio)
    {
      aio.printStackTrace();
    }
  }

   public synchronized Object elementAt(int ix)
   {
      if ((ix < items.size()) && (ix >= 0))
      {
        Object obj = null;
        try
        {
          obj = items.elementAt(ix);
          return obj;
        }
        catch (ArrayIndexOutOfBoundsException Aio)
        {
          Aio.printStackTrace();
          return null;
        }
      }
      else
      {
        return null;
      }
   }

   public synchronized Enumeration elements()
   {
     return items.elements();
   }

  /** gets the number of non-null items in this vector */
  public synchronized int numElements()
  {
    return count;
  }

  /** gets the number of elements in this vector, both null and non-null */
  public synchronized int size()
  {
    return items.size();
  }

  /**
   * With no gap this returns size(), the next index to append at. The method is not synchronized,
   * unlike the rest of the class.
   */
  public int getFirstEmpty() {

    if (firstEmptyIndex == -1) {
      //there is no empty entry
      return items.size();
    }
    return firstEmptyIndex;
  }

  public Object clone() {

    AutoVec copy = new AutoVec ();

    synchronized (this) {

      // Only non-null references are copied, so the clone keeps the same counts and indexes while
      // sharing its element objects with the original.
      for (int i = 0; i < this.size(); i++) {

        //note : copies references not the elements
        Object ref = this.elementAt(i);
        if (ref != null) {
          copy.setElementAt(ref, i);
        }
      }
      return copy;
    }
  }

}
