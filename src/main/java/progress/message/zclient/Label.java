package progress.message.zclient;

import java.io.IOException;
import java.util.Date;

/**
 * The delivery attributes of a message or subscription: priority, reply
 * priority, route limit, persistence and expiration.
 * <p>
 * Its serialized form has a fixed size of {@link #length()} bytes:
 * [byte priority][byte replyPriority][int routeLimit][boolean persistent]
 * [long expiration in ms, 0 = none].
 */
public class Label implements Cloneable
{
    private byte priority = 0;
    private byte replyPriority = 0;
    private int routeLimit = 7;
    private boolean persistent = false;
    private Date expiration = null;

    public Label()
    {
    }

    /**
     * The number of bytes serialize writes.
     */
    public static int length()
    {
        // 1 + 1 + 4 + 1 + 8 = 15 bytes, the sizes serialize writes. Change both together.
        return 15;
    }

    /**
     * Writes the label to the message in its fixed-size form.
     */
    public void serialize(Message msg) throws IOException
    {
        msg.writeByte(priority);
        msg.writeByte(replyPriority);
        msg.writeInt(routeLimit);
        msg.writeBoolean(persistent);
        // An expiration at exactly time 0 is written the same as none, and it reads back as null.
        msg.writeLong(expiration == null ? 0 : expiration.getTime());
    }

    /**
     * Reads a label written by serialize.
     */
    public static Label deserialize(Message msg) throws IOException
    {
        Label label = new Label();
        // Fields must be read in the order serialize writes them.
        label.priority = msg.readByte();
        label.replyPriority = msg.readByte();
        label.routeLimit = msg.readInt();
        label.persistent = msg.readBoolean();
        long exp = msg.readLong();
        label.expiration = (exp == 0) ? null : new Date(exp);
        return label;
    }

    public Object clone()
    {
        try
        {
            // This is a shallow copy. The clone shares the mutable expiration Date, so changing
            // that Date through one label changes it for the other.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // This cannot happen, because the class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

    public byte getPriority()
    {
        return priority;
    }

    public void setPriority(byte priority)
    {
        this.priority = priority;
    }

    public byte getReplyPriority()
    {
        return replyPriority;
    }

    public void setReplyPriority(byte replyPriority)
    {
        this.replyPriority = replyPriority;
    }

    public int getRouteLimit()
    {
        return routeLimit;
    }

    public void setRouteLimit(int routeLimit)
    {
        this.routeLimit = routeLimit;
    }

    public boolean isPersistent()
    {
        return persistent;
    }

    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    /**
     * Returns the absolute expiration time, or null if the message does not expire.
     */
    public Date getExpiration()
    {
        return expiration;
    }

    public void setExpiration(Date expiration)
    {
        this.expiration = expiration;
    }
}
