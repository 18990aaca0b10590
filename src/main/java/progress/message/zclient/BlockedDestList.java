package progress.message.zclient;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;
import java.util.Vector;

/**
 * Holds the messages for a destination the broker has blocked until it
 * resumes: those not yet sent, and those sent and then nacked.
 * The stacks it builds pop the messages in the order to send them.
 */
class BlockedDestList
{
    private String destination;
    private Vector unsent = new Vector();
    private Vector nacked = new Vector();
    private boolean resuming = false;
    private boolean forRoutingQueue = false;

    BlockedDestList(String destination)
    {
        this.destination = destination;
    }

    synchronized void addUnsent(PayloadWrapper pw)
    {
        unsent.addElement(pw);
    }

    synchronized void addNacked(PayloadWrapper pw)
    {
        nacked.addElement(pw);
    }

    /**
     * Returns the unsent messages, the first added on top, and forgets them.
     */
    synchronized Stack buildOrderedUnsentStack()
    {
        Stack stack = new Stack();
        // Pushed from last to first, so the first message added ends on top and pops first.
        for (int i = unsent.size() - 1; i >= 0; i--)
            stack.push(unsent.elementAt(i));
        // Cleared once read, so a second call returns an empty stack.
        unsent.removeAllElements();
        return stack;
    }

    /**
     * Returns the nacked messages, the lowest tracking number on top, and forgets them.
     */
    synchronized Stack buildOrderedNackStack()
    {
        PayloadWrapper[] pws = new PayloadWrapper[nacked.size()];
        nacked.copyInto(pws);
        Arrays.sort(pws, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                long ta = ((PayloadWrapper) a).getTrackingNum();
                long tb = ((PayloadWrapper) b).getTrackingNum();
                // Sorts the highest tracking number first, and pushing in that order leaves the
                // lowest on top. For example, 7, 3, 5 sorts to 7, 5, 3 and pops 3, 5, 7.
                return (ta < tb) ? 1 : ((ta == tb) ? 0 : -1);
            }
        });
        Stack stack = new Stack();
        for (int i = 0; i < pws.length; i++)
            stack.push(pws[i]);
        // Cleared once read, so each nacked message goes into one stack.
        nacked.removeAllElements();
        return stack;
    }

    synchronized void emptyBlockedList()
    {
        unsent.removeAllElements();
        nacked.removeAllElements();
    }

    boolean isResuming()
    {
        return resuming;
    }

    void setResuming(boolean resuming)
    {
        this.resuming = resuming;
    }

    /**
     * Marks the destination as a routing queue.
     */
    void setForRoutingQueue()
    {
        forRoutingQueue = true;
    }

    public String toString()
    {
        return "BlockedDestList: " + destination + (forRoutingQueue ? " (routing queue)" : "");
    }
}
