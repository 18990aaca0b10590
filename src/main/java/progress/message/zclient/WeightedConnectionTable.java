package progress.message.zclient;

/** A WeightedConnectionTable for connections, with one designated connection. */
public class WeightedConnectionTable extends WeightedItemTable
{
    // Weights designating functional roles in the table:
    static long connectKey = 3;
    static long defaultWeight = 2;
    static long standbyWeight = 1;

    // the item currently holding the connect weight
    private WeightedItem connectItem = null;

    // This differs from super by being sure to clobber connectItem as well:
    public void loadInitialItems( Object item, long weight )
    {
        // Resetting connectItem keeps it from pointing at an item that is no longer in the table.
        connectItem = null;
        super.loadInitialItems( item, weight );
    }

    /**
     * This overload leaves connectItem as it was.
     */
    public void loadInitialItems( Object items[], int initialCount, long weight )
    {
        super.loadInitialItems( items, initialCount, weight );
    }

    public void loadInitialItems( Object items[], long weight )
    {
        loadInitialItems( items, 0, weight );
    }

    public WeightedItem updateItem( Object anItem, long weight )
    {
        if ( weight == connectKey )
        {
            if ( connectItem != null )
            {
                connectItem.setWeight( standbyWeight );
            }

            connectItem = super.updateItem( anItem, weight );

            return connectItem;
        }
        else
        {
            return super.updateItem( anItem, weight );
        }
    }

    public String toString()
    {
        return "WeightedConnectionTable:" + "CONNECT_WEIGHT=" +
                    ((connectItem != null) ? connectItem.getItem().toString()
                                            : "EMPTY");
    }

}
