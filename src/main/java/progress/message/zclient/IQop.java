package progress.message.zclient;

/**
 * A quality of protection held in the client QOP cache.
 */
public interface IQop
{
    /**
     * Returns the level last set, or the one given when the object was made.
     */
    public short getProtection();

    /**
     * @exception EUnknownQop if the protection level is not known
     */
    public void setProtection(short protection) throws EUnknownQop;
}
