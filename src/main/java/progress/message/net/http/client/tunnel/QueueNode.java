package progress.message.net.http.client.tunnel;

/** Node object in queue linked structure
*/
class QueueNode
{
  /**
   * May be null; SafeQueue stores null items as ordinary entries.
   */
  Object item;
  QueueNode next;
}
