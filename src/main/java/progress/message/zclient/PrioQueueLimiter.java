package progress.message.zclient;

import progress.message.msg.MgramConstants;

/**
 * Counts the bytes held in a queue per priority and tells its quencher the
 * lowest priority that may still be enqueued.
 * <p>
 * Below the capacity every priority may be enqueued. Above it, the lowest
 * user priorities are shut off one by one, from 0 upwards, as long as each
 * already holds its minimum share; the first one holding less, and every
 * priority above it, stay open. Once the capacity plus the reserve is
 * reached, all user priorities are shut off and only the system priorities
 * above them stay open.
 */
public class PrioQueueLimiter
{
    private final int capacity;
    private final int minPerPriority;
    private final int priorityReserve;
    private final IQuencher quencher;

    /**
     * Holds one count for each priority from 0 to MAX_PRIORITY. The user priorities are the first
     * USER_PRIORITIES of them.
     */
    private final int[] counts = new int[MgramConstants.MAX_PRIORITY + 1];
    /**
     * This is a long, so the sum of the int counts cannot overflow.
     */
    private long total = 0;
    private int level = 0;

    /**
     * @param capacity the bytes all priorities may hold before quenching starts
     * @param minPerPriority the bytes each user priority may hold in any case
     *        below the hard limit
     * @param priorityReserve the bytes above the capacity kept for the open priorities
     * @param quencher told each time the lowest open priority changes
     */
    public PrioQueueLimiter(int capacity, int minPerPriority, int priorityReserve, IQuencher quencher)
    {
        this.capacity = capacity;
        this.minPerPriority = minPerPriority;
        this.priorityReserve = priorityReserve;
        this.quencher = quencher;
    }

    /**
     * Adds delta bytes (negative when bytes leave the queue) at the priority.
     */
    public synchronized void add(int delta, int priority)
    {
        // A priority outside 0..MAX_PRIORITY throws ArrayIndexOutOfBoundsException before total is
        // changed.
        counts[priority] += delta;
        total += delta;
        setLevel(computeLevel());
    }

    /**
     * Forgets all counted bytes and opens every priority.
     */
    public synchronized void reset()
    {
        for (int i = 0; i < counts.length; i++)
            counts[i] = 0;
        total = 0;
        setLevel(0);
    }

    private int computeLevel()
    {
        if (total < capacity)
            return 0;
        // Widened to long so that capacity plus reserve cannot overflow int.
        if (total >= (long) capacity + priorityReserve)
            return MgramConstants.USER_PRIORITIES;
        int p = 0;
        // For example, with a minimum of 100 and counts 150, 120, 80, priorities 0 and 1 are shut
        // off and the level is 2.
        while (p < MgramConstants.USER_PRIORITIES && counts[p] >= minPerPriority)
            p++;
        return p;
    }

    private void setLevel(int newLevel)
    {
        // The quencher hears only of changes, not of every add.
        if (newLevel != level)
        {
            level = newLevel;
            quencher.setMinEnqueuePriority(newLevel);
        }
    }
}
