/*
 * Walks the SubjectLevel values of the table's m_expressions and hands out the elements of each
 * level's local values one by one, as a single flat enumeration. Once the enumeration moves to a
 * level, it holds that level's vector and looks the next element up in it.
 */
package progress.message.zclient;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Enumerates the local values of all subject levels of a SubjectTable.
 */
class SubjectEnumerator implements Enumeration {
   private Enumeration outerEnum;
   private Vector currentVector;
   private int currentSize;
   private int index;
   private final SubjectTable table;

   /**
    * Class Constructor.
    */
   SubjectEnumerator(SubjectTable table) 
   {	
      this.table	= table;		
      this.outerEnum = table.m_expressions.elements();
      // The index starts at -1, so advance moves it to 0. That equals the starting size of 0,
      // which makes advance load the first non-empty level.
      index = -1;
      advance();
   }

   public boolean hasMoreElements() {
      return index < currentSize;
   }
        
   public Object nextElement() {
      if (index == currentSize) {
         throw new NoSuchElementException();
      }
      Object next = currentVector.elementAt(index);
      advance();
      return next;
   }

   private void advance() {
      index += 1;
      // Skips levels whose vectors are empty. For example, with sizes 0 then 2, the index stops at
      // 0 of the second level. Once no levels remain, the index stays equal to currentSize, and
      // that ends the enumeration.
      while ((index == currentSize) && (outerEnum.hasMoreElements())) {
         // set up the current set of elements:
         currentVector = ((SubjectLevel)outerEnum.nextElement()).
            getLocalValues();
         currentSize = currentVector.size();
         index = 0;
      }
   }

}//class SubjectEnumerator
