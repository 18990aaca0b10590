/*
 * Mutable parse cursor; the parse methods read and advance index directly and leave it unchanged
 * when they fail.
 */
package progress.message.resources;

public class prParsePosition
{

    int index;

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int i)
    {
        index = i;
    }

    public prParsePosition(int i)
    {
        index = 0;
        index = i;
    }
}
