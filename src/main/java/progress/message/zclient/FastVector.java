package progress.message.zclient;

/**
 * A growable array without locking. Callers read m_data and m_count directly and may reset
 * m_count to 0 to empty it.
 */
public final class FastVector
{
    public Object[] m_data = new Object[10];
    public int m_count = 0;

    public void addElement(Object o)
    {
        if (m_count == m_data.length)
        {
            // Doubles when full: 10 slots, then 20, then 40.
            Object[] grown = new Object[m_data.length * 2];
            System.arraycopy(m_data, 0, grown, 0, m_count);
            m_data = grown;
        }
        m_data[m_count++] = o;
    }
}
