package progress.message.zclient;

/**
 * The quality of protection cached for a subject.
 */
class QOP implements IQop
{
    private short protection;

    QOP(int protection)
    {
        // The int is narrowed to short, so values outside the short range wrap.
        this.protection = (short) protection;
    }

    public short getProtection()
    {
        return protection;
    }

    public void setProtection(short protection)
    {
        // Accepts any level; it never throws the EUnknownQop that the interface allows.
        this.protection = protection;
    }
}
