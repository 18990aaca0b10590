/*
 * Records which field a format call targets and the begin and end indexes found for it; both
 * indexes start at 0, and only classes in this package can set them.
 */
package progress.message.resources;

public class prFieldPosition
{

    int field;
    int endIndex;
    int beginIndex;

    public prFieldPosition(int i)
    {
        field = 0;
        endIndex = 0;
        beginIndex = 0;
        field = i;
    }

    public int getField()
    {
        return field;
    }

    public int getBeginIndex()
    {
        return beginIndex;
    }

    public int getEndIndex()
    {
        return endIndex;
    }

    void setBeginIndex(int i)
    {
        beginIndex = i;
    }

    void setEndIndex(int i)
    {
        endIndex = i;
    }
}
