package progress.message.util;

/**
 * A node of a circular linked list; a lone node links to itself.
 */
class ListNode
{
    Object obj;

    /**
     * next() on a fresh node returns the node itself.
     */
    ListNode nextNode = this;

    ListNode next()
    {
        return nextNode;
    }
}
