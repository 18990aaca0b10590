package progress.message.zclient;

import java.util.Collection;
import java.util.Iterator;

/*
 * ContinuousWeightedItemIterator - iterate through WeightedItems in their
 * weighted order - this iterator does not stop iterating, it starts over
 * once the items are exhausted, so the caller must exit (break) the loop
 * when it has taken enough items
 */
public class ContinuousWeightedItemIterator implements Iterator {

    private Collection sortedItems = null;

    private Iterator   sortedIterator = null;

    private WeightedItemTable itemTable = null;

    private WeightedItem currentItem = null;

    private long remainingWeight = 0;

    ContinuousWeightedItemIterator(WeightedItemTable items){
        
        itemTable = items;
        // sort() is called only here, so the order is fixed when the iterator is built.
        sortedItems = itemTable.sort();
    }

    /**
     * Never false for a non-empty table, so a loop on hasNext must break on its own.
     */
    public boolean hasNext(){
       if (sortedItems.size() > 0)
            return true;
 
        return false;
    }
    
    /**
     * Each item is returned getWeight() times in a row before the next one. Weights A=2, B=1 give
     * A, A, B, A, A, B, ... An item with a weight of 0 or less is still returned once.
     */
    public Object next(){
               
        // if still have a remainingWeight, just decrement and return
        // the current item object
        if (remainingWeight > 0) {
            remainingWeight--;
            return currentItem;
        }

        // check for empty or exhausted iterator - establish iterator
        if (sortedIterator == null || !sortedIterator.hasNext()) 
            sortedIterator = sortedItems.iterator();

        // get the next item
        currentItem = (WeightedItem) sortedIterator.next();

        // set the weight management variable;
        remainingWeight = currentItem.getWeight();

        // return the item
        remainingWeight--;
        return currentItem;
    }

    /**
     * Does nothing. Items are never removed through this iterator.
     */
    public void remove() {}

}
