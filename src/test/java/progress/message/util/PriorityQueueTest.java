/*
 * Checks that PriorityQueue dequeues the highest level first and in FIFO order within a level. It
 * also checks dequeue at one exact level and at or above a level, with null returned whenever
 * nothing qualifies.
 */
package progress.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PriorityQueueTest
{
    @Test
    public void highestPriorityFirstAndFifoWithinALevel()
    {
        PriorityQueue q = new PriorityQueue(10);
        q.enqueue("low", 1);
        q.enqueue("high1", 9);
        q.enqueue("mid", 4);
        q.enqueue("high2", 9);
        assertEquals(4, q.getEnqueued());
        assertEquals("high1", q.dequeue());
        // Both items at level 9 leave in the order they were enqueued.
        assertEquals("high2", q.dequeue());
        assertEquals("mid", q.dequeue());
        assertEquals("low", q.dequeue());
        assertTrue(q.isEmpty());
        // An empty queue returns null rather than throwing.
        assertNull(q.dequeue());
    }

    @Test
    public void dequeueByLevelAndAtOrAbove()
    {
        PriorityQueue q = new PriorityQueue(10);
        q.enqueue("a", 2);
        q.enqueue("b", 5);
        q.enqueue("c", 7);
        // dequeue(3) takes only from level 3 exactly, which is empty here.
        assertNull(q.dequeue(3));
        assertEquals("b", q.dequeue(5));
        assertEquals("c", q.dequeueAtOrAbove(3));
        // With only "a" left, at level 2, nothing is at or above 3.
        assertNull(q.dequeueAtOrAbove(3));
        assertEquals("a", q.dequeueAtOrAbove(0));
        assertEquals(0, q.getEnqueued());
    }
}
