/*
 * Pairs an object with a changeable primary weight and a separate secondary weight that starts at
 * zero. The item reference is fixed at construction, while both weights change only through their
 * setters.
 */
package progress.message.zclient;

public class WeightedItem
{
    private long   weight;

    /**
     * Secondary weight, kept separate from the primary weight.
     */
    private long   secondaryWeight = 0;
    private Object item;

    WeightedItem(Object item, long weight)
    {
        this.item   = item;
        this.weight = weight;
    }

    public long getWeight()
    {
        return weight;
    }

    public void setWeight(long weight)
    {
        this.weight = weight;
    }

    public long getSecondaryWeight()
    {
        return secondaryWeight;
    }

    public void setSecondaryWeight(long secondaryWeight)
    {
        this.secondaryWeight = secondaryWeight;
    }

    public Object getItem()
    {
        return item;
    }
}
