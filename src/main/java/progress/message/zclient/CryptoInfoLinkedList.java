package progress.message.zclient;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A linked list of CryptoInfo items.
 * 
 */
public class CryptoInfoLinkedList {
    
    /**
     * A plain LinkedList with no locking here. Callers sharing one list across threads must lock
     * around every call.
     */
    private LinkedList items = new LinkedList();
    
    /**
     * Constructor for CryptoInfoLinkedList 
     */
    public CryptoInfoLinkedList() {
    }
    
    /**
     * Returns the first item from the list, or null if the list is empty.
     */
    public CryptoInfo getFirst() {
        try {
            // null also comes back when the head element itself is null, because addFirst and
            // addLast accept null. Use size() to test for an empty list.
            Object o = items.getFirst();
            if( o != null) {
                return (CryptoInfo) o;
            }
        } catch( NoSuchElementException x) {
        }
        return null;
    }
    
    /**
     * Returns the last item from the list.
     */
    public CryptoInfo getLast() {
        try {
            // Returns null on an empty list, the same as getFirst.
            Object o = items.getLast();
            if( o != null) {
                return (CryptoInfo) o;
            }
        } catch( NoSuchElementException x) {
        }
        return null;
    }
    
    /**
     * Removes the first item from the list and returns it.
     * Returns null if there are no items in the list
     */
    public CryptoInfo removeFirst() {
        try {
            // On an empty list nothing is removed and null is returned.
            Object o = items.removeFirst();
            if( o != null) {
                return (CryptoInfo) o;
            }
        } catch( NoSuchElementException x) {
        }
        return null;
    }
    
    /**
     * Inserts item at the head of the queue
     */
    public void addFirst(CryptoInfo o) {
        items.addFirst(o);
    }
    
    /**
     * Inserts item at the tail of the queue
     */
    public void addLast(CryptoInfo o) {
        items.addLast(o);
    }
    
    /**
     * Get the size
     */
    public int size() {
        return items.size();
    }
    
    /**
     * Get a ListIterator for the list
     */
    public ListIterator listIterator() {
        // A live view: changes made through it change this list. Changing the list by other means
        // during iteration makes the iterator throw ConcurrentModificationException.
        return items.listIterator();
    }

    /**
     * Compare this list to the passed list
     */
    public boolean equals(CryptoInfoLinkedList other) {
        throw new UnsupportedOperationException("Method equals() not yet implemented.");
    }
    
}
