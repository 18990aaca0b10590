package progress.message.util;

import java.util.NoSuchElementException;

/**
 * Circular array queue: head is the next slot to read, tail the next slot to write, and head ==
 * tail always means empty, because a write that would make them meet grows the array first.
 */
public class Queue
{
	protected Object[] elements;
	protected int head = 0;
	protected int tail = 0;
	protected int count = 0;
	/**
	 * Shrinking starts once grow has taken the array past 50 slots and stops when a shrink brings
	 * it back to 50 or fewer.
	 */
	protected int shrinkThreshold = 0; // usually half of the array length
	protected boolean shrinkEnabled = false;

	public Queue()
	{
		elements = new Object[4];
		shrinkThreshold = elements.length*2/4;
	}

	public Queue(int qsize)
	{
		if(qsize < 1)
			qsize = 4;
		elements = new Object[qsize];
		// Multiplying by zero sets the threshold to 0, so until the first grow no count can fall
		// below it.
		shrinkThreshold = elements.length*0/4;
	}
	
	/**
	 * Returns true if queue is empty.
	 */
	public boolean isEmpty()
	{
		return (head == tail);
	}

	/**
	 * Appends object to end of queue.
	 * @returns the object added.
	 */
	public Object enqueue(Object p)
	{
		// The null check in shrink treats null slots as empty, so an enqueued null is dropped when
		// the array is compacted.
		elements[tail++] = p;
		count ++;

		if (tail == elements.length)
			tail = 0;

		// Wrapping tail onto head means the array is full; grow must run now, or the full queue
		// would read as empty.
		if (head == tail)
			grow();
		return(p);
	}

	/**
	 * Returns object at head of queue
	 * removing it from the queue.
	 * @returns object removed <p>
	 * @throws NoSuchElementException if queue is empty
	 */
	public Object dequeue() throws NoSuchElementException
	{
		if (head == tail)
			throw new NoSuchElementException("Queue:dequeue");

		Object ret = elements[head];
		elements[head++] = null;
		count -- ;

		if (head == elements.length)
			head = 0;

		if (shrinkEnabled)
			shrink();

		return ret;		
	}

	/**
	 * Removes the object at the tail of the queue if it
	 * equals the explicit object specified.
	 * 
	 * @returns object removed, or null if the tail object differs <p>
	 * @throws NoSuchElementException if queue is empty
	 */
	public Object dequeueFromEnd(Object delqp) throws NoSuchElementException
	{
		if (head == tail)
			throw new NoSuchElementException("Queue:dequeue");

		
		if (tail == 0)
			tail = elements.length;

		Object ret = elements[--tail];
		
		// Only the last element is compared; on a mismatch tail is put back, wrapping to 0 if it
		// had wrapped up from 0.
		if(!ret.equals(delqp))
		{
			++tail;
			if (tail == elements.length)
				tail = 0;
			return(null);
		}
		elements[tail] = null;
		
		count -- ;

		if (shrinkEnabled)
			shrink();

		return ret;		
	}


	/**
	 * Prepends objecct to head of queue.
	 * @returns the object added.
	 */
	public Object prepend(Object p)
	{
		if (--head < 0)
			head = elements.length -1;

		elements[head] = p;
		count++;

		// After moving head back, meeting tail means the array is full, the same test enqueue
		// uses.
		if (head == tail)
			grow();

		return p;
	}

	/**
	 * @returns true if object is in the queue.
	 * Compares queue elements via equals.
	 */
	public boolean contains(Object p)
	{
		int i = head;
		// Walks from head to tail with wraparound; the length bound only guards the first pass.
		while(i <elements.length && i != tail) {
			if (p.equals(elements[i]))
				return true;
			if (++i == elements.length)
				i = 0;
		}
		return false;
	}
	
	
	/**
	 * @return the size of the queue.
	 */
	public int size()
	{
		// Example: length 8, head 6, tail 2 gives 2 + 8 - 6 = 4 elements.
		return head <= tail ?
					tail-head : tail+elements.length-head;
	}

	public String toString()
	{
		int j = 0;
		int p = head;
		int l = head <= tail ? tail : elements.length;
		String r = "[";
		while(p < l)
			r = r+ " " + (elements[p++]).toString();
		if(l == elements.length)
			while(j < tail)
				r = r+ " " + (elements[j++]).toString();
		if(head != tail)
			r = r+ " ";
		r = r+ "]";	
		return r;
	}

	/**
	 * Grow the vector by doubling in size.
	 * Only called when queue is full.
	 */
	private void grow()
	{
		/* Must copy both parts into new domain. */
		int l = elements.length; 
		Object[] newElems = new Object[l*2];
		// The head part keeps its index and the wrapped part from 0 to tail is laid just after it.
		// Example: length 4, head 2, tail 2 leaves slots 2..3 in place, moves 0..1 to 4..5, and
		// sets tail to 6.
		System.arraycopy(elements, head, newElems, head, l-head);
		System.arraycopy(elements, 0, newElems, l, tail);
		tail += l; // update end
		elements = newElems;
		if(elements.length > 50)
			shrinkEnabled = true;
		shrinkThreshold = (int)(elements.length*0.50);
	}

	/**
	 * Reduces the array size once the element count drops
	 * below the shrink threshold.
	 */
	private void shrink()
	{
		/* don't shrink if > threshold and return */
		if(count >= shrinkThreshold) 
			return;
			
		/* new size is the threshold plus a small margin */
		int shrinkTo = (shrinkThreshold % 2 > 0 ? 
								shrinkThreshold+5 : shrinkThreshold+4);

		/* new threshold is 50% of the new size */
		shrinkThreshold = (int)(shrinkTo*0.50);
			
		/* new list of shrinkTo size */
		Object newelements[] = new Object[shrinkTo];

		/* copy elements from orig array to new array */
		int cnt = 0;
		// Copying stops at count elements in total, so null slots are skipped rather than kept.
		for(int i = head; i < elements.length; i++ ) {
			if(elements[i] != null) {
				newelements[cnt++] = elements[i];
				elements[i] = null;
			}
		}

		/* copy the wrapped part at the start of the array */
		int remaining = count - cnt;
		if(remaining > 0) {
			for(int i = 0; i < remaining; i++) {
				if(elements[i] != null) {
					newelements[cnt++] = elements[i];
					elements[i] = null;
				}
			}

		}

		/* overwrite existing with new trimmed list */
		elements = newelements;
		// Compacted elements start at index 0, so head resets and tail equals the number copied.
		head = 0;
		tail = cnt;

		if(elements.length <= 50)
			shrinkEnabled = false;
		
	}
}
