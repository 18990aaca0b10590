package progress.message.zclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A WeightedItemTable makes use of a couple of properties of WeightedItems
 * in order to sort by weight.  The WeightedItem must contain some 
 * secondary unique piece of information so that identical weighting does
 * not cause duplicate rejection. A unique key of some sort MUST exist here
 * so that duplicate rejection in the table works properly.
 */
public class WeightedItemTable extends DebugObject 
{
   private HashMap items;
   private WeightedItemComparator comparator;

   public WeightedItemTable() 
   {
      items = new HashMap();
      comparator = new WeightedItemComparator(this);
   }

   public void removeItem(Object obj) {
       items.remove(obj);
   }
   
   public void loadInitialItems(Object item, long weight) 
   {
      // Remove any items from before
      items.clear();

      WeightedItem wi = new WeightedItem(item, weight);
      // A lone initial item takes secondary weight 0, the same as the first item of an array load.
      wi.setSecondaryWeight(0);
      items.put(item, wi);
   }

   public void loadInitialItems(Object[] items, long weight)
   {
       loadInitialItems(items, 0, weight);
   }
   
   /**
    * Rotates the starting point so a different item comes first on each load. The secondary weight
    * is the position in that rotated order. For example, with three items and rrIndex 1, item[1]
    * gets 0, item[2] gets 1 and item[0] gets 2. rrIndex must not be negative, or the index goes
    * below zero. An empty array just clears the table.
    */
   public void loadInitialItems(Object[] item, int rrIndex, long weight) 
   {
      // Remove any items from before
      items.clear();

      // preload the items
      for (int ii = 0, ll = item.length; ii < ll; ii++) {
         Object nextItem = item[(ii+rrIndex) % ll];
         WeightedItem wi = new WeightedItem(nextItem, weight);
         wi.setSecondaryWeight(ii);
         items.put(nextItem, wi);
      }
   }

   public WeightedItem updateItem(Object item, long weight)
   {
      WeightedItem retval = (WeightedItem)items.get(item);
      if (retval != null){
         retval.setWeight(weight);
      }
      else {
         retval = new WeightedItem(item, weight);
         // An existing item keeps its secondary weight and only its weight changes. A new item is
         // numbered after the current count: with 3 entries it gets 4.
         retval.setSecondaryWeight(items.size()+1);
         items.put(item, retval);
      }

      return retval;
   }

   public long totalWeight() 
   {
      long retval = 0;
      
      Map.Entry loadinfo = null;
      for (Iterator it = items.entrySet().iterator(); it.hasNext();) {
         loadinfo = (Map.Entry)it.next();
         // The sum is plain long arithmetic and wraps silently if the weights are very large.
         retval += ((WeightedItem)loadinfo.getValue()).getWeight();
      }
      return retval;
   }

   public long size() 
   {
      return items.size();
   }
	
   public void clear() {
      items.clear();
   }
	
   public Collection sort() 
   {
      // Returns a fresh list, so sorting or changing it never touches the table.
      ArrayList retval = new ArrayList();
      retval.addAll(items.values());
      Collections.sort(retval, comparator);
      return retval;
   }

   public String dump()
   {
      StringBuffer buf = new StringBuffer("WeightedItemTable Dump\n");
      Iterator iter = sort().iterator();
      while (iter.hasNext()){
         WeightedItem temp = (WeightedItem)iter.next();
         buf.append(
            "WEIGHT="+temp.getWeight()+
            ",ITEM="+temp.getItem()+"\n");
      }
      buf.append("End Of Dump\n");
      return buf.toString();
            
   }
}
