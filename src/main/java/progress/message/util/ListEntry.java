/*
 * Pairs a value with a ListNode; the constructor sets both.
 */
package progress.message.util;

class ListEntry 
{
    Object   value;
    ListNode node;

    //package
    ListEntry(Object value, ListNode node)
    {
	this.value = value;
	this.node = node;
    }
}
