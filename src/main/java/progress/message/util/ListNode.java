package progress.message.util;

/**
 * A node of a circular doubly linked list; a lone node links to itself.
 */
class ListNode
{
    Object obj;

    ListNode nextNode = this;

    ListNode prevNode = this;

    ListNode(Object obj)
    {
        this.obj = obj;
    }

    ListNode next()
    {
        return nextNode;
    }
}
