package progress.message.zclient;

/**
 * A store of the users that may connect.
 */
public interface IUser
{
    /**
     * Returns the ProgressPasswordUser of that name, or null if there is none.
     */
    public Object getUser(String name);
}
