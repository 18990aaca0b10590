package progress.message.net.http.client.tunnel;

/** Input queue with thread safety semantics
*/
public class SafeQueue
{
  /**
   * head and tail are either both null or both set; the node at tail always has a null next.
   */
  private QueueNode tail = null;
  private QueueNode head = null;
  /**
   * Counts threads parked in remove(), so add() and remove() only notify when someone is actually
   * waiting.
   */
  private int waitingThreads = 0;
  private Object lock = new Object();
  private int elementCount = 0;

  /** Test to see if the queue is empty
  */
  public boolean isEmpty() { return head == null; }

  /** Returns number of threads currently waiting on queue
  */
  public int getNWaitingThreads() { synchronized(lock) { return waitingThreads; } } 

  /** Increments number of threads currently waiting on queue
  */
  public void addToNWaitingThreads(int incr)
  { 
    synchronized(lock) 
    { 
      waitingThreads += incr; 
    } 
  } 

  /** Reteives the number of items currently on the queue
  */
  public int getNElements() { return elementCount; }

  /** Adds item to end of queue
  */
  public void add(Object item)
  {
    // The monitor is this queue object, the same one remove() waits on, so notify calls here are
    // legal and reach those waiters.
    synchronized (this)
    {
      QueueNode container = new QueueNode();

      container.item = item;
      container.next = null;

      // Add to queue, breaking out anyone waiting
      elementCount ++;
      // A non-empty queue needs no wake-up, because waiters only exist while head is null.
      if (tail != null)
      {
        tail.next = container;
        tail = container;
      }
      else
      {
        // queue was empty
        tail = container;
        head = container;

        // Waiters re-check head in a loop, so waking more threads than there are items just sends
        // the extras back to wait().
        if (getNWaitingThreads() != 0)
        {
          // wake up all waiting threads 1st, followed
          // by a single waiting thread (if any)
          notifyAll();
          notify();
        }
      }
    } // synchronized
  }

  /** Remove item from beginning of queue if it already has data
      ie. does not wait for data to arrive in queue if needed.
  */
  public Object removeNonBlocking()
  {
    // Do a quick check outside of synch in case nothing to do
    if ( getNElements() == 0 )
      return null;

    // Do a second check in case queue was emptied by another thread
    // between 1st check and before can obtain lock.
    synchronized (this)
    {
      // Re-checked under the monitor so the remove() below finds data and never blocks.
      if ( getNElements() == 0 )
        return null;

      return remove();
    } // synchronized
  }


  /** Remove item from beginning of queue, which is blocking if the 
      queue is currently empty.
  */
  public synchronized Object remove()
  {
    // A loop rather than an if, because a woken thread may find the item already taken by another
    // remover.
    while (head == null)
    {
      addToNWaitingThreads(1);

      // An interrupt is swallowed and the thread goes back to waiting, so remove() cannot be
      // cancelled by interruption.
      try
      {
        wait(); // Queue is empty, wait for something to be put in it.
      }
      catch (InterruptedException ex) {}

      addToNWaitingThreads(-1);
    }

    QueueNode container = head;
    head = container.next;
    elementCount --;

    if (head != null)
    {
      // More items remain, so pass the wake-up on to one more waiter.
      if (getNWaitingThreads() != 0)
      {
        // wake up only one thread if queue is not empty
        notify();

        // Give thread we just woke up time to actually return from
        // notify() before this thread processes more data and enters wait()
        try { Thread.sleep(1); } catch (Exception ex) {}
      }
    }
    else
      tail = null;

    // May return null, because null is itself a valid queued item used as an end marker.
    return container.item;
  }
}
