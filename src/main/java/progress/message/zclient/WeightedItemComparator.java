package progress.message.zclient;

import java.util.Comparator;

/**
 * Compares two weighted items for use in a sorted table.
 * The actual sort is done according to two numbers, a primary weight and
 * a secondary weight. The primary weight sorts in descending order.
 * Among elements with the same weight, the secondary weight sorts in
 * ascending order.
 */
class WeightedItemComparator implements Comparator
{
  private final static int LESS    = -1;
  private final static int GREATER =  1;
  private final static int EQUAL   =  0;

  private final WeightedItemTable table;

  WeightedItemComparator( WeightedItemTable table )
  {
    this.table = table;
  }

  /**
   * Compare two weighted items.
   *
   * Criteria (in order):
   *  1. Weight (Higher wins)
   *  2. Secondary weight (Lower wins)
   */
  public int compare( Object obj1, Object obj2 )
  {
    // Items that are not WeightedItem cause a ClassCastException.
    final WeightedItem weightItem1 = (WeightedItem) obj1;
    final WeightedItem weightItem2 = (WeightedItem) obj2;

    final long weight1 = weightItem1.getWeight();
    final long weight2 = weightItem2.getWeight();

    // Values are compared directly, not subtracted, so large long weights cannot overflow the
    // result. For example, weight 5 sorts before 3, and at equal weight secondary 2 sorts before
    // 7.
    if ( weight1 > weight2 )
      return LESS;
    else if ( weight1 == weight2 )
    {
      // Falls back on secondary key to provide comparison.
      final long seq1 = weightItem1.getSecondaryWeight();
      final long seq2 = weightItem2.getSecondaryWeight();

      if ( seq1 < seq2 )
        return LESS;
      else if ( seq1 == seq2 )
        return EQUAL;
      else
        return GREATER;
    }
    else
      return GREATER;
  }
}
