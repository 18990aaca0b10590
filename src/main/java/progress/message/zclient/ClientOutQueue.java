/*
 * A priority queue whose only addition is reading back the inherited numPriorities count.
 */
package progress.message.zclient;

import progress.message.util.PriorityQueue;

public class ClientOutQueue extends PriorityQueue {
   public ClientOutQueue(int numPriorities) {
    super(numPriorities);
   }
   public int getNumPriorities() 
   {
      return numPriorities;
   }
}
